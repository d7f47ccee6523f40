/*
 * Holds one discovered Bluetooth device with its address, an optional label and up to two service
 * records. A service byte of 0 selects the primary record, and any other value selects the
 * secondary. Connection URLs are built from whichever record is chosen, and clearRecord lets a
 * record survive a few failures before it is dropped. The public static peers vector is a shared
 * registry: addPeer appends to it, while getPeer, indexOfAddress, countConnected and filterPeers
 * read it by position.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Wrapper for storing remote device properties
 */
public final class DeviceRecord {

    /**
     * Constructor
     *
     * @param device remote device
     * @param service service type, 12 marks an outgoing device
     */
    public DeviceRecord( final RemoteDevice device, final int service ) {
        // The address is read once here and reused by every lookup, and only a service of 12 marks
        // the device as outgoing.
        this.device = device;
        address = this.device.getBluetoothAddress();
        outgoing = service == 12;
    }

    /**
     * Gets the label of the device
     *
     * @return the label of the device
     */
    public synchronized String getLabel() {
        return label;
    }

    /**
     * Sets the label of the device
     *
     * @param label new label
     */
   public synchronized void setLabel( final String label ) {
        this.label = label;
    }

    /**
     * Gets the bluetooth address
     *
     * @return the bluetooth address
     */
    public String getAddress() {
        return address;
    }

    /**
     * Gets the url for a remote connection
     *
     * @param service 0 for the primary record, otherwise the secondary record
     * @return the url for a remote connection
     */
    public String getConnectionUrl( final byte service ) {
        String url = null;
        // Returns null when the selected record is missing.
        final ServiceRecord record = (service == 0) ? primaryRecord : secondaryRecord;

        if( record != null ) {
            url = record.getConnectionURL( ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false );
            // L2CAP URLs get fixed receive and transmit MTUs of 628 appended. Other protocols keep
            // the record's URL, which is requested without authentication or encryption.
            if( url.toLowerCase().startsWith( "btl2cap" )) {
                url +=  ";" + "ReceiveMTU=" + 628 +
                        ";" + "TransmitMTU=" + 628;
            }
        }
        return url;
    }

    /**
     * Gets the device of the remote host
     *
     * @return the device of the remote host
     */
    public RemoteDevice getDevice() {
        return device;
    }

    /**
     * Gets the secondary ServiceRecord
     *
     * @param service unused
     * @return the secondary ServiceRecord
     */
    public ServiceRecord getSecondaryRecord( final byte service ) {
        return secondaryRecord;
    }

    /**
     * Whether this device contains discovered records
     *
     * @return whether this device contains discovered records
     */
    public boolean hasRecords() {
        // True when either record is set, the same test that countConnected applies.
        return !(primaryRecord == null && secondaryRecord == null);
    }

    /**
     * Whether this is a bidirectional or an outgoing record
     *
     * @return whether this is a bidirectional or an outgoing record
     */
    public boolean isOutgoing() {
        return outgoing;
    }

    /**
     * Sets a ServiceRecord
     *
     * @param record  ServiceRecord
     * @param service 0 for the primary record, otherwise the secondary record
     */
    public void setRecord( final ServiceRecord record, final byte service ) {

        if( service == 0 ) primaryRecord = record;
        else secondaryRecord = record;
        retryCount = 0;
    }

    /**
     * clear a ServiceRecord
     *
     * @param service 0 for the primary record, otherwise the secondary record
     * @param force clears the record without waiting for the retries to run out
     */
    public void clearRecord( final byte service, final boolean force ) {

        // One retry counter serves both records. Without force, three calls only raise it from 0
        // to 3, and the fourth call clears the record. Once the counter reaches 3, every later
        // call clears at once, until setRecord sets a record again.
        if( retryCount >= RETRIES || force ) {
            if( service == 0) primaryRecord = null;
            else secondaryRecord = null;
        } else {
            retryCount++;
        }
    }

    /**
     * Add a new peer for reuse
     *
     * @param record remote peer
     */
    public static void addPeer( final DeviceRecord record, int index) {
        // Appends at the end of the list, recreating the vector if peers was set to null.
        if (DeviceRecord.peers == null) peers = new Vector();
            peers.addElement(record);
    }

    /**
     * Get a remote peer
     *
     * @param index internal index
     * @return the remote peer
     */
    public static DeviceRecord getPeer( final int index ) {
        // Throws for an index outside the vector or when peers is null.
        return ( DeviceRecord ) peers.elementAt( index );
    }

    public static int countConnected() {
        if (peers == null) return 0;
        int size = peers.size();
        DeviceRecord record;
        int numConnected = 0;
        for (int i = 0; i < size; i++) {
            record = getPeer( i );
            if (record.secondaryRecord != null || record.primaryRecord != null ) numConnected++;
        }
        return numConnected;
    }

    /**
     * peer exists with address?
     *
     * @param address the address
     * @return index if peer is found, -1 if it is not
     */
    public static int indexOfAddress( final String address ) {
        // Compares addresses exactly, unlike filterPeers, which ignores case.
        if( peers == null ) return -1;
        final int size =  peers.size();
        DeviceRecord record;
        for( int loop = 0; loop < size; loop++ ) {
            record = getPeer( loop );
            if( record.getAddress().equals( address )) {
                return loop;
            }
        }
        return -1;
    }

    /**
     * gets items chosen by the user to send
     *
     * @param include addresses of the peers to include, or null for all peers with records
     * @param validOnly whether to only return devices with bluetoothservice records
     * @return indices of the chosen peers
     */
    public static Vector filterPeers( final Vector include, final boolean validOnly ) {

        Vector vector = new Vector();
        if( peers == null ) return vector;
        int size = peers.size();
        String internalAddr, includedAddr;
        // for each remote device, investigate for requested users
        DeviceRecord unit = null;
        for( int loop = 0; loop < size; loop++ ) {
            unit = getPeer( loop );
            // Returns Integer positions in peers. With an include list, a peer is taken once at
            // its first matching address, and validOnly drops peers without records. Without a
            // list, only peers with records are returned, whatever validOnly says.
            if( include != null ) {
                internalAddr = unit.getAddress();
                int indexSize = include.size();
                // check user list to see if this has been included
                for( int loop2 = 0; loop2 < indexSize; loop2++ ) {
                    includedAddr = (String)include.elementAt( loop2 );
                    if( includedAddr.equalsIgnoreCase( internalAddr )) {
                        if (!validOnly || unit.hasRecords() ) {
                            vector.addElement(new Integer(loop));
                                }
                        break;
                                }
                            }
            } else {
                if( unit.hasRecords() ) vector.addElement(new Integer(loop));
                        }
                    }
        return vector;
        }

    public static Vector peers = new Vector();
    private ServiceRecord primaryRecord, secondaryRecord;
    private RemoteDevice device;
    private String label, address;
    private boolean outgoing;
    private final static int RETRIES = 3;
    /**
     * Counts clearRecord calls that did not clear, shared by both of this device's records, and
     * reset by setRecord.
     */
    private int retryCount = 0;
}
