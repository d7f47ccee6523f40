/*
 * Runs the local Bluetooth server. registerService makes the device discoverable, registers push
 * entries for both URLs, opens an L2CAP notifier and an sppUrl notifier, and fills their service
 * records; publishFolio also copies the files of a folder into the secondary record. Two threads
 * share run(): the constructor starts the first, waits until it sets ready, then starts the
 * second. The ready and registered flags send the first thread to the secondary notifier and the
 * second to the primary. Each accepted connection is checked for blocked buddies and, for L2CAP,
 * for busy sessions before ReceiveWorker.enqueue takes it, and shutdown sets stopped, closes both
 * notifiers and cancels that queue.
 */
package unnamed;

import com.nokia.mid.appl.sensor.ErrorCodeException;
import com.nokia.mid.appl.sensor.TextResources;
import com.nokia.mid.appl.sensor.Sensor;
import com.nokia.mid.appl.sensor.SensorConfig;
import com.nokia.mid.appl.sensor.SensorMidlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.io.file.FileConnection;

public class BluetoothServer extends BluetoothTransfer implements Runnable {

    public static boolean enabled2 = false;
    private Connection primaryNotifier;
    private Connection secondaryNotifier;
    public ServiceRecord primaryRecord;
    public ServiceRecord secondaryRecord;
    private boolean stopped;
    private Thread initThread;
    private Thread serverThread;
    /**
     * Set by the first thread once registration has failed or once it has claimed the secondary
     * notifier. The constructor waits on it, and run() uses it to tell the two threads apart;
     * volatile makes the write visible across threads.
     */
    volatile boolean ready = false;
    /**
     * Read by the second thread, which serves nothing when registration failed.
     */
    volatile boolean registered;
    private ReceiveWorker handler;

    public BluetoothServer(SensorMidlet sensorMIDlet) {
        super(sensorMIDlet);
        handler = new ReceiveWorker(this);

        initThread = new Thread(this);
        initThread.start();
        // Polls every 100 ms, so the constructor does not return until registration has finished
        // one way or the other; interruptions are ignored.
        while (!ready) {
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {
            }
        }

        // Started only after ready is true, so this thread takes the other branch of run().
        serverThread = new Thread(this);
        serverThread.start();
    }

    public void run() {
        Connection notifier;

        if (!ready) {
            // On failure ready is still set, so that the constructor stops waiting.
            if (!registerService()) {
                ready = true;
                return;
            }
        } else if (!registered) {
            return;
        }

        // The first thread still sees ready false here and takes the secondary notifier, setting
        // ready only after that choice; the second thread arrives with ready true and takes the
        // primary notifier.
        if (!ready) {
            notifier = secondaryNotifier;
            ready = true;
        } else {
            notifier = primaryNotifier;
        }

        // True after an accept on a stream notifier and false after an L2CAP accept, which decides
        // whether the busy check below applies.
        boolean isStream = false;

        while (!isStopped()) {
            Connection connection = null;
            RemoteDevice peer = null;
            String mac = "";
            String name = "";

            try {
                if (notifier instanceof StreamConnectionNotifier) {
                    // Blocks until a client connects. An IOException restarts the loop, and the
                    // loop ends once shutdown has set stopped.
                    connection = ((StreamConnectionNotifier) notifier).acceptAndOpen();
                    isStream = true;
                } else if (notifier instanceof L2CAPConnectionNotifier) {
                    connection = ((L2CAPConnectionNotifier) notifier).acceptAndOpen();
                    isStream = false;
                }

                try {
                    // An IOException from this lookup or from the name query is swallowed below,
                    // so the connection is still passed on with whatever mac and name were read by
                    // then.
                    peer = RemoteDevice.getRemoteDevice(connection);
                    if (peer == null) {
                        connection.close();
                        throw new ErrorCodeException(31, "remote device is null, canceling connection");
                    }

                    mac = peer.getBluetoothAddress();
                    // Only buddies found in the collection list can be blocked; unknown devices
                    // pass.
                    ListItem buddy = CollectionList.findBuddy(mac);
                    if (buddy != null && buddy.hasFlag(ListItem.FLAG_BLOCKED)) {
                        // connections from blocked users are refused
                        connection.close();
                        throw new ErrorCodeException(20, "BTServer.run(), User blocked");
                    }


                    // true makes the name query go to the remote device instead of using a cached
                    // name.
                    name = peer.getFriendlyName(true);
                } catch (java.io.IOException exception) {
                }

                if (!isStream) {
                    // L2CAP connections are refused while busy
                    if ((Sensor.bluetoothServer.requestSuspend(-1) || Sensor.transferSession.requestSuspend(-1))) {
                        connection.close();
                        throw new ErrorCodeException(30, "BTServer.run(), already bussy");
                    }
                }
            } catch (java.io.IOException exception) {
                continue;
            } catch (ErrorCodeException exception) {
                continue;
            }

            // Checked again because acceptAndOpen may return after shutdown set stopped; such a
            // connection is not queued.
            if (!isStopped()) {
                handler.enqueue(connection, mac, name, peer, isStream);
            }
        }
    }

    /**
     * Returns true only when every step succeeds, and reports status 6. On failure it reports
     * status 8 with a message: text 30 for code 32 (discoverable mode refused), text 115 for any
     * other ErrorCodeException such as code 8, and text 29 for any other exception.
     */
    public boolean registerService() {
        String message = null;
        registered = false;

        try {
            LocalDevice ld = getLocalDevice();
            if (ld == null) {
                throw new ErrorCodeException(8, "BT IS OFF");
            }

            // The discoverable mode is changed only when it is not already GIAC, and a refusal
            // aborts with code 32.
            if (ld.getDiscoverable() != DiscoveryAgent.GIAC) {
                if (!ld.setDiscoverable(DiscoveryAgent.GIAC)) {
                    throw new ErrorCodeException(32, "GIAC COULD NOT BE SET");
                }
            }

            // Both push entries are registered before the notifiers open; an entry that is already
            // registered is left as it is.
            registerPushConnection(SensorConfig.sppUrl, false, false, false);
            registerPushConnection(SensorConfig.l2capUrl, false, false, false);
            
            // Existing notifiers are reused, so calling registerService again only rewrites the
            // records.
            if(primaryNotifier == null) {
                primaryNotifier = Connector.open(SensorConfig.l2capUrl);
            }

            primaryRecord = getLocalDevice().getRecord(primaryNotifier);            
            DataElement serviceClassIdList = new DataElement(DataElement.DATSEQ);
            serviceClassIdList.addElement(new DataElement(DataElement.UUID, new UUID("00001201", true)));
            primaryRecord.setAttributeValue(1, serviceClassIdList);
            primaryRecord.setAttributeValue(3, new DataElement(DataElement.UUID, SensorConfig.serviceUuid));
            // The primary record is updated here; the secondary record is updated by publishFolio
            // when it finishes.
            getLocalDevice().updateRecord(primaryRecord);
            
            if(secondaryNotifier == null) {
                secondaryNotifier = Connector.open(SensorConfig.sppUrl);
            }
            secondaryRecord = getLocalDevice().getRecord(secondaryNotifier);            
            DataElement secondaryClassIdList = new DataElement(DataElement.DATSEQ);
            secondaryClassIdList.addElement(new DataElement(DataElement.UUID, new UUID("00001201", true)));            
            secondaryRecord.setAttributeValue(1, secondaryClassIdList);

            secondaryRecord.setAttributeValue(3, new DataElement(DataElement.UUID, SensorConfig.serviceUuid));
            // Attribute 17479 holds l2capParams as a string, next to attributes 17476 to 17478,
            // which publishFolio fills.
            secondaryRecord.setAttributeValue(17479, new DataElement(DataElement.STRING, SensorConfig.l2capParams));

            // An exception here skips registered = true: the folder-size ErrorCodeException (code
            // 16) leads to text 115, and an I/O failure leads to text 29.
            publishFolio(secondaryRecord, null);
            registered = true;
        } catch (ErrorCodeException ecx) {
            if (ecx.getCode() == 32) {
                message = TextResources.get(30);
            } else {
                message = TextResources.get(115);
            }
        } catch (Exception exception) {
            message = TextResources.get(29);
        }

        if (!registered) {
            sensorCallback.notifyStatus(null, null, message, null, 8);
            return false;
        }

        sensorCallback.notifyStatus(null, null, null, null, 6);
        return true;
    }

    /**
     * Always returns null, and every failure is swallowed. With clear set, a matching entry is
     * unregistered and then registered again with the current blocked list; without clear a
     * matching entry is left alone.
     */
    public Connection registerPushConnection(String connectionUrl, boolean clear,
            boolean force, boolean verbose) {
        try {
            boolean alreadyRegistered = false;
            String connections[] = PushRegistry.listConnections(false);
            if (connections != null) {
                for (int i = 0; i < connections.length; i++) {
                    if (connections[i].equals(connectionUrl)) {
                        if (clear) {
                            PushRegistry.unregisterConnection(connections[i]);                            
                            break;
                        }

                        alreadyRegistered = true;
                        break;
                    }
                }
            }

            if (!alreadyRegistered) {
                StringBuffer appRestriction = new StringBuffer();
                // collectBuddies appends the blocked buddies to the buffer, and an empty buffer
                // means the filter is just "*".
                CollectionList.collectBuddies(appRestriction, ListItem.FLAG_BLOCKED);
                if (appRestriction.length() > 0) {
                    // Any sender is allowed except the blocked buddies written by collectBuddies.
                    appRestriction.insert(0, "*;blacklist=");
                } else {
                    appRestriction.append("*");
                }

                // Push activation starts the class of the running MIDlet.
                PushRegistry.registerConnection(connectionUrl, Sensor.midlet.getClass().getName(), appRestriction.toString());            
            }
        } catch (Exception exception) {
        }

        return null;
    }

    public void shutdown(boolean unregister) {
        // When the buddy list changed and the server is neither unregistering nor inactive, both
        // entries are registered again with clear=true, so their filters pick up the new blocked
        // list; the folio is published again as well.
        if (CollectionList.buddiesChanged() && !unregister && SensorConfig.isActive) {
            try {
                registerPushConnection(SensorConfig.sppUrl, true, false, false);
                registerPushConnection(SensorConfig.l2capUrl, true, false, false);
                publishFolio(secondaryRecord, null);
            } catch (Exception exception) {
            }
        }

        // stopped is set before the notifiers close, so an accept loop woken by an exception sees
        // isStopped and ends.
        setStopped(true);

        try {
            notifyAll();
        } catch (Exception exception) {
        }

        if (primaryNotifier != null) {
            try {
                primaryNotifier.close();
            } catch (IOException ioe) {
            }
        }
        
        if (secondaryNotifier != null) {
            try {
                secondaryNotifier.close();
            } catch (IOException ioe) {
            }
        }
        
        // The L2CAP push entry is always removed; the sppUrl entry is removed only when unregister
        // is true.
        PushRegistry.unregisterConnection(SensorConfig.l2capUrl);
        
        if (unregister) {
            PushRegistry.unregisterConnection(SensorConfig.sppUrl);
        }

        if (handler != null) {
            ReceiveWorker.cancelQueue(handler, false);
        }

        sensorCallback.notifyStatus(null, null, null, null, 7);
    }

    /**
     * Copies every image and .txt file of folder 4 into three parallel attributes of
     * serviceRecord: names (17476), contents (17477) and sizes (17478), all in the same order. A
     * null interactions is loaded from folders 4 and 6 when Folio.txt is reached. Every exception
     * leaves unchecked through sneakyThrow.
     */
    public void publishFolio(ServiceRecord serviceRecord, Vector interactions) {
        try {
            // A folder larger than 60000 bytes is rejected with code 16 before any file is opened.
            if (FileStore.getDirectorySize(FileStore.getFolderPath(4)) > 60000L) {
                throw new ErrorCodeException(16, "Folio too big");
            }

            FileConnection connection = null;
            InputStream stream = null;

            try {
                connection = (FileConnection) Connector.open(FileStore.getFolderPath(4));
                // The true argument includes hidden files. The directory connection is closed
                // right after listing, since the enumeration is already held.
                Enumeration files = connection.list("*", true);
                connection.close();

                DataElement folioFilenames = new DataElement(DataElement.DATSEQ);
                DataElement folioFiles = new DataElement(DataElement.DATSEQ);
                DataElement folioFileSizes = new DataElement(DataElement.DATSEQ);

                DataElement fileSeq = null;

                while (files.hasMoreElements()) {
                    String filename = (String) files.nextElement();
                    String lowerCase = filename.toLowerCase();
                    if (!lowerCase.endsWith(".png") && !lowerCase.endsWith(".gif") && !lowerCase.endsWith(".jpg") && !lowerCase.endsWith(".jpeg")
                            && !lowerCase.endsWith(".bmp") && !lowerCase.endsWith(".jfif") && !lowerCase.endsWith(".txt")) {
                        continue;
                    }

                    byte[] buffer = null;
                    // Folio.txt is rebuilt from interactions instead of read from disk. writeUTF
                    // puts the text's two-byte length in front, so the published size counts those
                    // two bytes.
                    if (filename.equals("Folio.txt")) {
                        StringBuffer sb = new StringBuffer();
                        if (interactions == null) {
                            interactions = new Vector();
                            FolioWriter.loadFolio(FileStore.getFolderPath(4), interactions);                        
                            DiaryWriter.load(FileStore.getFolderPath(6), interactions);
                        }
                        FolioWriter.writeFolio(sb, interactions, true);

                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        DataOutputStream dataStream = new DataOutputStream(byteStream);
                        dataStream.writeUTF(sb.toString());

                        buffer = byteStream.toByteArray();
                        dataStream.close();
                        byteStream.close();                    
                    } else {
                        connection = (FileConnection) Connector.open(FileStore.getFolderPath(4) + filename);                    
                        // The whole file is read into memory, and readFully throws if fewer than
                        // fileSize bytes arrive.
                        buffer = new byte[(int) connection.fileSize()];
                        stream = connection.openInputStream();
                        new DataInputStream(stream).readFully(buffer);
                    }

                    folioFilenames.addElement(new DataElement(DataElement.STRING, filename));
                    // The real length is stored separately because the last row is padded with
                    // zeros.
                    folioFileSizes.addElement(new DataElement(DataElement.INT_4, buffer.length));

                    // file content is split into 16 byte rows
                    fileSeq = new DataElement(DataElement.DATSEQ);
                    // For example, 37 bytes give rowCount 2 (37 >> 4) and mod 5, so the rows are
                    // bytes 0-15, bytes 16-31, then bytes 32-36 followed by 11 zero bytes. Each
                    // U_INT_16 element takes a 16-byte array.
                    int rowCount = buffer.length >> 4;
                    int mod = buffer.length % 16;

                    for (int k = 0; k < rowCount; k++) {
                        byte[] rowBytes = new byte[16];
                        System.arraycopy(buffer, k << 4, rowBytes, 0, 16);
                        fileSeq.addElement(new DataElement(DataElement.U_INT_16, rowBytes));
                    }

                    if (mod != 0) {
                        byte[] rowBytes = new byte[16];
                        System.arraycopy(buffer, buffer.length - mod, rowBytes, 0, mod);
                        fileSeq.addElement(new DataElement(DataElement.U_INT_16, rowBytes));
                    }

                    folioFiles.addElement(fileSeq);

                    if (stream != null) {
                        stream.close();
                    }
                    connection.close();
                }

                // The attributes are set and the record is updated only after every file has been
                // processed, so a failure partway through the list changes nothing in the record.
                serviceRecord.setAttributeValue(17476, folioFilenames);
                serviceRecord.setAttributeValue(17477, folioFiles);
                serviceRecord.setAttributeValue(17478, folioFileSizes);            
                getLocalDevice().updateRecord(serviceRecord);
            } catch (Exception exception) {
                // Closing is best-effort: a null stream or connection throws inside these tries
                // and is ignored, and then the original exception is rethrown.
                try {
                    stream.close();
                } catch (Exception x) {
                }

                try {
                    connection.close();
                } catch (Exception x) {
                }

                throw exception;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Synchronized, so the accept threads see a stop that shutdown sets from another thread.
     */
    public synchronized boolean isStopped() {
        return stopped;
    }

    public synchronized void setStopped(boolean value) {
        stopped = value;
    }

    // rethrows any exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so the original exception leaves unchanged.
        // The RuntimeException return type only lets callers write throw sneakyThrow(...), because
        // this method never returns.
        throw (T) thrown;
    }
}
