/*
 * Adapts an L2CAP connection to the OutputStream interface, so that each write call goes out as
 * exactly one packet through send. The stream holds the connection it was built with and a flag
 * that close clears.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connection;

public class BluetoothOutputStream extends OutputStream
{
    public static boolean traceEnabled = false;
    boolean open;
    L2CAPConnection connection;

    public BluetoothOutputStream(Connection src)
    {
        // The cast throws ClassCastException when the given connection is not an L2CAP connection.
        connection = (L2CAPConnection)src;
        open = true;
    }

    public void close()
    {
        open = false;
    }

    public void write(byte bt[]) throws IOException
    {
        write(bt, 0, bt.length);
    }

    public void write(byte buffer[], int offset, int length) throws IOException
    {
        // send takes a whole array, so the requested slice is copied into an array of exactly that
        // length first.
        byte actualData[] = new byte[length];
        System.arraycopy(buffer, offset, actualData, 0, length);
        connection.send(actualData);
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < length; i++)
        {
            sb.append(Integer.toHexString(actualData[i]));
            sb.append(" ");
        }

    }

    public void write(int i) throws IOException
    {
        // Only the low eight bits of the int are sent, as a one-byte packet.
        connection.send(new byte[] {
            (byte)i
        });
    }
}
