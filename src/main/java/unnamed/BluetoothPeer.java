/*
 * Keeps what is known about one remote Bluetooth device: its address, a name, up to two service
 * records and a failure count that decides when a record is dropped. A key number picks the
 * record, 0 for the primary and any other value for the secondary. A static vector of peers is a
 * list shared by all instances, which the static methods read by index, by address or by whether a
 * peer holds a record. getConnectionUrl can only build a URL from a record that setRecord stored
 * and onConnectionFailed has not cleared since.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public class BluetoothPeer {
    public static boolean enabled = false;
    /**
     * Every static method uses this list. setClient recreates it if it was set to null, and the
     * lookups treat null as an empty list.
     */
    public static Vector clients = new Vector();
    private RemoteDevice device;
    private ServiceRecord primaryRecord;
    private ServiceRecord secondaryRecord;
    private String address;
    private boolean server;
    String name;    
    /**
     * Counts non-absolute connection failures since the last setRecord, summed over both keys.
     */
    private int failures = 0;

    public BluetoothPeer(RemoteDevice remoteDevice, int service) {
        device = remoteDevice;
        address = device.getBluetoothAddress();
        server = (service == 12);        
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Returns null when the chosen record is absent; key 0 selects the primary record and any
     * other key the secondary one.
     */
    public String getConnectionUrl(byte keyNumber) {
        ServiceRecord serviceRecord;
        String connectionUrl = null;

        if (keyNumber == 0) {
            serviceRecord = primaryRecord;
        } else {
            serviceRecord = secondaryRecord;
        }

        if (serviceRecord != null) {
            // Requests a URL with neither authentication nor encryption, and with false so the
            // local device need not be master.
            connectionUrl = serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            if (connectionUrl.toLowerCase().startsWith("btl2cap")) {
                // For an L2CAP URL both MTUs are fixed at 628, so the URL gains the suffix
                // ";ReceiveMTU=628;TransmitMTU=628"; other schemes are returned unchanged.
                connectionUrl = connectionUrl + ";ReceiveMTU=" + 628 + ";TransmitMTU=" + 628;
            }
        }

        return connectionUrl;
    }    

    public RemoteDevice getDevice() {
        return device;
    }

    public ServiceRecord getRecord(byte keyNumber) {        
        return keyNumber == 0 ? primaryRecord : secondaryRecord;
    }

    public boolean hasRecord() {
        return (primaryRecord == null && secondaryRecord == null) ? false : true;
    }

    public boolean isServer() {
        return server;
    }    

    public void setRecord(ServiceRecord serviceRecord, byte keyNumber) {
        if (keyNumber == 0) {
            primaryRecord = serviceRecord;
        } else {
            secondaryRecord = serviceRecord;
        }
        failures = 0;
    }

    /**
     * The first three non-absolute failures are only counted. After that, or when absolute, the
     * record for that key is dropped. The count is shared by both keys and reset by setRecord.
     */
    public void onConnectionFailed(byte keyNumber, boolean absolutely) {
        // With failures at 0, 1 and 2 the call only increments. The fourth non-absolute failure
        // finds failures == 3 and clears the record for keyNumber. failures stays at 3, so each
        // later failure clears a record until setRecord runs again.
        if (failures < 3 && !absolutely) {
            failures++; // mark as failed                        
        } else {
            if (keyNumber == 0) {
                primaryRecord = null;
            } else {
                secondaryRecord = null;
            }
        }
    }

    /**
     * A negative index appends the peer. Any other index replaces the entry there, and Vector
     * throws ArrayIndexOutOfBoundsException unless that index is below the current size.
     */
    public static void setClient(final BluetoothPeer client, int index) {
        if (clients == null) {
            clients = new Vector();
        }

        if (index < 0) {
            clients.addElement(client);
        } else {
            clients.setElementAt(client, index);
        }
    }

    public static BluetoothPeer getClient(int index) {
        // Unlike the other static methods, this does not check clients for null, and an index
        // outside the list throws.
        return (BluetoothPeer) clients.elementAt(index);
    }

    /**
     * returns the number of clients that have a service record
     */
    public static int countConnected() {
        if (clients == null) {
            return 0;
        }

        int count = 0;
        int size = clients.size();
        BluetoothPeer client;
        for (int i = 0; i < size; i++) {
            client = getClient(i);
            // Same test as hasRecord: a peer counts once whether it holds one record or both.
            if (client.secondaryRecord != null || client.primaryRecord != null) {
                count++;
            }
        }

        return count;
    }

    public static int indexOfAddress(String address) {
        if (clients == null) {
            return -1;
        }

        int size = clients.size();
        for (int i = 0; i < size; i++) {
            // Matching is exact and case-sensitive, unlike filterClients, and the first matching
            // index is returned.
            if (getClient(i).getAddress().equals(address)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * @param addresses BT addresses to filter or null
     * @param connectedOnly true if only clients having a service record are to be returned
     * @return vector of integer objects, each holding the index of a matching client
     */
    public static Vector filterClients(Vector addresses, boolean connectedOnly) {
        Vector list = new Vector();
        if (clients == null) {
            return list;
        }

        int size = clients.size();
        for (int i = 0; i < size; i++) {
            BluetoothPeer client = getClient(i);

            if (addresses != null) {
                String address = client.getAddress();
                int psize = addresses.size();
                for (int j = 0; j < psize; j++) {
                    // Addresses match regardless of letter case. The break stops at the first
                    // match, so a peer listed twice in addresses is still added only once; for
                    // example, clients [A, B] with addresses ["a", "a"] and connectedOnly false
                    // give [0].
                    if (((String) addresses.elementAt(j)).equalsIgnoreCase(address)) {
                        if (connectedOnly) {
                            if (client.hasRecord()) {
                                list.addElement(new Integer(i));
                            }
                        } else {
                            list.addElement(new Integer(i));
                        }

                        break;
                    }
                }
            } else if (client.hasRecord()) {
                list.addElement(new Integer(i));
            }
        }

        return list;
    }
}
