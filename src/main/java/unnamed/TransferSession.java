package unnamed;

import java.util.Vector;

import com.nokia.mid.appl.sensor.SensorMidlet;

/**
 * The Bluetooth client session: the program's side that connects to other devices.
 */
public class TransferSession extends BluetoothTransfer
{
    /** The folio canvas that a received diary entry refreshes. */
    public ItemListCanvas owner;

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
}
