package unnamed;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.nokia.mid.appl.sensor.SensorConfig;
import com.nokia.mid.appl.sensor.SensorMidlet;

/**
 * The Bluetooth client session: the program's side that connects to other devices. Its thread
 * searches for nearby devices that run the program and lists their published folios; send runs
 * one exchange with one of them.
 */
public class TransferSession extends BluetoothTransfer implements Runnable, DiscoveryListener
{
    /** The folio canvas that a received diary entry refreshes. */
    public ItemListCanvas owner;

    /** The devices the running inquiry has found. */
    private Vector found = new Vector();

    public TransferSession(SensorMidlet midlet)
    {
        super(midlet);
    }

    /** Shows the entries on the owner canvas again after they changed. */
    public void refreshEntries(ItemListCanvas canvas, Vector entries)
    {
        if (canvas != null) {
            canvas.refresh();
        }
    }

    /** Searches for nearby devices again and again. */
    public void run()
    {
        while (true) {
            search();
            try {
                Thread.sleep(30000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One inquiry, then a search for the program's service on each device found. Every device with
     * the service is kept in BluetoothPeer's list, and the folio published in its record is stored
     * and reported as a received folio (status 11).
     */
    public void search()
    {
        try {
            DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            synchronized (found) {
                found.removeAllElements();
                agent.startInquiry(DiscoveryAgent.GIAC, this);
                found.wait();
                for (int i = 0; i < found.size(); i++) {
                    agent.searchServices(new int[] {0x4444, 0x4445, 0x4446}, new UUID[] {SensorConfig.serviceUuid},
                            (RemoteDevice) found.elementAt(i), this);
                    found.wait();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
    {
        found.addElement(device);
    }

    public void inquiryCompleted(int discoveryType)
    {
        synchronized (found) {
            found.notify();
        }
    }

    public void serviceSearchCompleted(int transactionId, int responseCode)
    {
        synchronized (found) {
            found.notify();
        }
    }

    /** The L2CAP record is kept under key 0, the SPP record under 1; the SPP record holds the folio. */
    public void servicesDiscovered(int transactionId, ServiceRecord[] records)
    {
        for (int i = 0; i < records.length; i++) {
            String address = records[i].getHostDevice().getBluetoothAddress();
            int index = BluetoothPeer.indexOfAddress(address);
            if (index < 0) {
                BluetoothPeer.setClient(new BluetoothPeer(records[i].getHostDevice(), 12), -1);
                index = BluetoothPeer.indexOfAddress(address);
            }
            String url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            BluetoothPeer.getClient(index).setRecord(records[i], (byte) (url.startsWith("btl2cap") ? 0 : 1));
            if (records[i].getAttributeValue(0x4444) != null) {
                saveFolio(records[i], address);
            }
        }
    }

    /**
     * Writes the files of the record's folio (names 0x4444, contents in 16-byte rows 0x4445,
     * sizes 0x4446) into the device's folder, as a received folio is stored, and lists the device.
     */
    void saveFolio(ServiceRecord record, String address)
    {
        String path = FileStore.getCollectionPath(CollectionList.findCollection(null, address) == null ? 11 : 12, address);
        try {
            FileStore.createFolder(path, true);
            Enumeration names = (Enumeration) record.getAttributeValue(0x4444).getValue();
            Enumeration contents = (Enumeration) record.getAttributeValue(0x4445).getValue();
            Enumeration sizes = (Enumeration) record.getAttributeValue(0x4446).getValue();
            while (names.hasMoreElements()) {
                String name = (String) ((DataElement) names.nextElement()).getValue();
                byte[] data = new byte[(int) ((DataElement) sizes.nextElement()).getLong()];
                Enumeration rows = (Enumeration) ((DataElement) contents.nextElement()).getValue();
                for (int offset = 0; offset < data.length; offset += 16) {
                    byte[] row = (byte[]) ((DataElement) rows.nextElement()).getValue();
                    System.arraycopy(row, 0, data, offset, Math.min(16, data.length - offset));
                }
                FileConnection file = (FileConnection) Connector.open(path + name);
                if (file.exists()) {
                    file.delete();
                }
                file.create();
                OutputStream output = file.openOutputStream();
                output.write(data);
                output.close();
                file.close();
            }
            Vector folio = new Vector();
            FolioWriter.loadFolio(path, folio);
            SensorMidlet.listFolio(FolioWriter.getFolioTitle(folio), address, path + FolioWriter.getFolioName(folio));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects to a device found nearby and runs one command with it as the connecting side, under
     * the suspend lock: for command 1 the folio that the device answers with is received and
     * reported (status 11). Answers the command's status.
     */
    public int send(int command, Vector list, String basePath, String address, String nick) throws Exception
    {
        while (requestSuspend(1)) {
            Thread.sleep(1000L);
        }
        setCancelled(false);
        try {
            remoteAddress = address;
            remoteNick = nick;
            BluetoothPeer peer = BluetoothPeer.getClient(BluetoothPeer.indexOfAddress(address));
            connection = Connector.open(peer.getConnectionUrl((byte) 0));
            openInput(connection);
            openOutput(connection);
            handshake(true, false);
            int status = sendCommand(command, list, basePath, false);
            if (command == 1) {
                Vector result = receiveMessage(false);
                status = ((Integer) result.elementAt(0)).intValue();
                sensorCallback.notifyStatus(remoteNick, remoteAddress, null, result.elementAt(1), status);
            }
            return status;
        } finally {
            closeStreams();
            setSuspended(false);
        }
    }
}
