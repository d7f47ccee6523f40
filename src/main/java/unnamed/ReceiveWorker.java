/*
 * Runs one background thread that serves incoming connections one at a time. enqueue appends five
 * entries per connection to a flat Vector and notifies the thread. run removes the entries in the
 * same order while holding the monitor, then polls Sensor.bluetoothServer.requestSuspend. It then
 * drives the connection through the manager's stream, handshake and receive methods and reports
 * the result through the manager's sensorCallback. The worker writes the manager's connection,
 * remoteAddress and remoteNick fields. cancelQueue closes every queued connection not yet taken.
 */
package unnamed;

import com.nokia.mid.appl.sensor.ErrorCodeException;
import com.nokia.mid.appl.sensor.Sensor;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connection;

class ReceiveWorker implements Runnable {
	private Thread thread;
	/**
	 * Holds five entries per connection, in order: connection, address, name, remote device and
	 * the mobex flag as a Boolean. run and drainAndClose remove entries by position, so this order
	 * must be kept.
	 */
	private Vector queue;
	private final BluetoothServer manager;

	ReceiveWorker(BluetoothServer manager) {
		this.manager = manager;
		this.queue = new Vector();
		this.thread = new Thread(this);
		this.thread.start();
	}

	public synchronized void enqueue(Connection connection, String address,
			String name, javax.bluetooth.RemoteDevice remoteDevice,
			boolean isMobex) {
		this.queue.addElement(connection);
		this.queue.addElement(address);
		this.queue.addElement(name);
		this.queue.addElement(remoteDevice);
		this.queue.addElement(new Boolean(isMobex));
		// Wakes the worker if it is waiting on an empty queue.
		notify();
	}

	public void run() {
		while (true) {
			if (this.manager.isStopped()) {
				return;
			}
			// Processing, including the one-second sleeps, happens inside the monitor, so enqueue
			// blocks until the current connection is finished.
			synchronized (this) {
				int size = this.queue.size();

				if (size == 0)
					try {
						wait();
					} catch (InterruptedException e) {
						drainAndClose(false);
						return;
					}

				if (this.manager.isStopped())
					return;
				// A wake with nothing queued, as from drainAndClose, waits again.
				if (this.queue.size() == 0)
					continue;

				this.manager.connection = (Connection) this.queue.firstElement();
				this.queue.removeElementAt(0);
				String address = (String) this.queue.firstElement();
				this.queue.removeElementAt(0);
				String name = (String) this.queue.firstElement();
				this.queue.removeElementAt(0);
				RemoteDevice remoteDevice = (RemoteDevice) this.queue.firstElement();
				this.queue.removeElementAt(0);
				boolean isMobex = ((Boolean) this.queue.firstElement())
						.booleanValue();
				this.queue.removeElementAt(0);
				long start = System.currentTimeMillis();
				// Polls once per second until requestSuspend(1) returns false, for at most 60 s. The
				// stop flag is checked between polls.
				while (Sensor.bluetoothServer.requestSuspend(1)) {
					try {
						Thread.sleep(1000L);
						if (this.manager.isStopped())
							return;
					} catch (InterruptedException ex) {
						drainAndClose(false);
						return;
					}
					// After 60000 ms the loop stops polling and the connection is processed
					// anyway.
					if (System.currentTimeMillis() - start > 60000L) {
						break;
					}
				}
				processConnection(this.manager.connection, address, name,
						remoteDevice, isMobex);

				// Runs after every connection, failed ones included, because processConnection
				// catches the exceptions it handles.
				Sensor.bluetoothServer
						.setSuspended(false);
			}
		}
	}

	/**
	 * Each caught exception becomes a type-14 delivery that carries its message. closeStreams() always
	 * runs, and it runs before that delivery.
	 */
	private void processConnection(Connection connection, String address,
			String name, RemoteDevice remoteDevice, boolean isMobex) {
		boolean reportError = false;
		String errorMessage = "";
		try {
			// A missing name or address raises error code 31, which takes the ErrorCodeException
			// path, so command 19 is sent before the error is reported.
			if ((name == null) || (address == null)) {
				throw new ErrorCodeException(31,
						"processConnection, remote device is null");
			}
			this.manager.openInput(connection);
			// Output is opened only for non-mobex connections with a known remote device, and
			// mobex connections also skip the handshake.
			if ((remoteDevice != null) && (!isMobex)) {
				this.manager.openOutput(connection);
			}
			this.manager.remoteAddress = address;
			this.manager.remoteNick = name;

			if (CollectionList.isBlocked(this.manager.remoteAddress)) {
				BluetoothTransfer.setSenderBlocked(true);
			} else {
				BluetoothTransfer.setSenderBlocked(false);
			}
			if (!isMobex) {
				this.manager.handshake(false, false);
			}

			Vector received = this.manager.receiveMessage(isMobex);
			// The first element is the type passed to notifyStatus, and the optional second
			// element is its payload.
			int type = ((Integer) received.elementAt(0)).intValue();
			Object payload = null;
			if (received.size() > 1) {
				payload = received.elementAt(1);
			}
			this.manager.sensorCallback.notifyStatus(this.manager.remoteNick,
					this.manager.remoteAddress, null, payload, type);
		} catch (IOException ex) {
			errorMessage = ex.getMessage();
			reportError = true;
		} catch (ParseException ex) {
			errorMessage = ex.getMessage();
			reportError = true;
		} catch (ErrorCodeException ex) {
			errorMessage = ex.getMessage();
			try {
				this.manager.sendCommand(19, null, null, true);
				reportError = true;
			} catch (Exception e) {
				reportError = true;
			}
		} catch (NullPointerException ex) {
			errorMessage = ex.getMessage();
			reportError = true;
		} finally {
			this.manager.closeStreams();
		}
		if (reportError) {
			this.manager.sensorCallback
					.notifyStatus(this.manager.remoteNick,
							this.manager.remoteAddress, "error receiving data"
									+ errorMessage, null, 14);
		}
	}

	/**
	 * Wakes a waiting run loop, which finds the queue empty and waits again. It then closes each
	 * queued connection and discards the other four entries of that connection.
	 */
	private void drainAndClose(boolean wait) {
		synchronized (this) {
			notify();
			while (this.queue.size() != 0) {
				Connection connection = (Connection) this.queue
						.firstElement();
				this.queue.removeElementAt(0);
				this.queue.removeElementAt(0);
				this.queue.removeElementAt(0);
				this.queue.removeElementAt(0);
				this.queue.removeElementAt(0);
				try {
					connection.close();
				} catch (IOException e) {
					;
				}
			}
		}
	}

	static void cancelQueue(ReceiveWorker worker,
			boolean wait) {
		worker.drainAndClose(wait);
	}
}
