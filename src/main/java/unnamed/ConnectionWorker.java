package unnamed;

import com.nokia.mid.appl.sensor.Sensor;
import com.nokia.mid.appl.sensor.SensorException;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connection;

// The ConnectionWorker takes queued incoming connections and processes them
// one at a time in its own thread.

final class ConnectionWorker implements Runnable
{

	private Vector queue;
	private Thread thread;

	private final BluetoothServer owner;


	ConnectionWorker(BluetoothServer server) {
		owner = server;
		queue = new Vector();
		thread = new Thread(this);
		thread.start();
	}


	// Each queued connection takes five consecutive entries in the queue.
	public final synchronized void enqueue(
		Connection connection,
		String remoteAddress,
		String recipient,
		RemoteDevice remoteDevice,
		boolean isMobex
	)
	{
		queue.addElement(connection);
		queue.addElement(remoteAddress);
		queue.addElement(recipient);
		queue.addElement(remoteDevice);
		queue.addElement(new Boolean(isMobex));
		notify();
	}


	public final void run()
	{
		while (!owner.isStopped()) {

			synchronized (this) {

				// Waits only when empty; a notify that arrives with nothing queued, such as from
				// closePendingConnections or a stop, falls through to the stop check and waits again.
				if (queue.size() == 0) {
					try {
						wait();
					} catch (InterruptedException e) {
						// An interrupt ends the worker after closing every connection still
						// queued.
						closePendingConnections();
						return;
					}
				}

				if (owner.isStopped()) return;
				if (queue.size() == 0) continue;

				Connection conn = null;
				String errorMessage = "";
				boolean reportError = false;

				owner.connection = (Connection) queue.firstElement();
				queue.removeElementAt(0);
				String remote = (String) queue.firstElement();
				queue.removeElementAt(0);
				String recipient = (String) queue.firstElement();
				queue.removeElementAt(0);
				RemoteDevice dev = (RemoteDevice) queue.firstElement();
				queue.removeElementAt(0);
				boolean isMobex =
					((Boolean) queue.firstElement()).booleanValue();
				// All five entries of a record are removed before any processing, so an exception
				// below never leaves the queue misaligned for the next record.
				queue.removeElementAt(0);

				// Wait while the sensor is busy.
				long start = System.currentTimeMillis();
				final long max_wait = 60000L;
				// Polls once a second for at most max_wait; a stop request returns without closing
				// the dequeued connection.
				while (Sensor.state.isBusy(1)) {
					try {
						Thread.sleep(1000L);
						if (owner.isStopped()) return;
					} catch (InterruptedException ex) {
						closePendingConnections();
						return;
					}
					if (System.currentTimeMillis() - start > max_wait) {
						break;
					}
				}

				conn = owner.connection;

				try {
					if (recipient == null || remote == null) {
						throw new SensorException(31,
							"processConnection, remote device is null");
					}
					owner.openStreams(conn);
					if (dev != null && !isMobex) {
						owner.authenticate(conn);
					}
					owner.remoteAddress = remote;
					owner.recipient = recipient;
					if (KnownDevices.contains(owner.remoteAddress)) {
						StatusIndicator.setKnownPeer(true);
					} else {
						StatusIndicator.setKnownPeer(false);
					}
					if (!isMobex) {
						owner.initSession(false, false);
					}
					// First element is the notification type, the optional
					// second one its payload.
					Vector received = owner.receiveData(isMobex);
					int type = ((Integer) received.elementAt(0)).intValue();
					Object payload = null;
					if (received.size() > 1) {
						payload = received.elementAt(1);
					}
					owner.notifier.sendNotification(owner.recipient,
						owner.remoteAddress, null, payload, type);
				} catch (IOException e) {
					errorMessage = e.getMessage();
					reportError = true;
				} catch (ParseException e) {
					errorMessage = e.getMessage();
					reportError = true;
				} catch (SensorException e) {
					errorMessage = e.getMessage();
					try {
						owner.reportError(19, null, null, true);
					} catch (Exception f) {}
					reportError = true;
				} catch (NullPointerException e) {
					errorMessage = e.getMessage();
					reportError = true;
				} finally {
					// Runs on every outcome, so streams are closed before any error notification
					// is sent.
					owner.closeConnections();
				}

				if (reportError) {
					owner.notifier.sendNotification(owner.recipient,
						owner.remoteAddress,
						"error receiving data" + errorMessage,
						null, 14);
				}

				// Cleared after every processed record, whether it succeeded or failed.
				Sensor.state.setBusy(false);

			} // synchronized (this)
		} // while

	} // run


	private void closePendingConnections()
	{
		synchronized (this) {
			notify();
			// Removes whole five-entry records and closes only the connection in the first slot;
			// the other four entries are dropped.
			while (queue.size() != 0) {
				Connection c = (Connection) queue.firstElement();
				queue.removeElementAt(0);
				queue.removeElementAt(0);
				queue.removeElementAt(0);
				queue.removeElementAt(0);
				queue.removeElementAt(0);
				try {
					c.close();
				} catch (IOException e) {}
			}
		}
	}


	static void shutdown(ConnectionWorker worker, boolean wait)
	{
		worker.closePendingConnections();
	}


} // class ConnectionWorker
