/*
 * Adapts an L2CAP connection to an InputStream by keeping one received packet in a 628-byte buffer
 * and handing it out across read calls, receiving a new packet only once position reaches count.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connection;

/**
 * Reads from an L2CAP connection: a call takes what is left of the last received packet, or
 * receives the next packet when none is left.
 */
public class L2capInputStream extends InputStream
{
    public static boolean enabled = false;

    L2CAPConnection connection;
    boolean open;        
    byte[] buffer;
    int position;
    int count;
    
    public L2capInputStream( Connection connection )
    {
        this.connection = (L2CAPConnection)connection;        
        this.open       = true;
        
		buffer = new byte[ 628 ];
        
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        read(b, 0, 1);
        return b[0] & 0xFF;
    }
    public int read(byte[] b) throws IOException
    {
        return read( b, 0, b.length );
    }    

    /**
     * Returns at most what is left of the current packet, so a call can return fewer than len
     * bytes and never spans two packets; len 0 receives nothing and returns 0.
     */
    public int read(byte[]b, int off, int len) throws IOException
    {
        if( position == count && len > 0 )
        {
            count = connection.receive(buffer);
            position = 0;
        }
        len = Math.min( len, count - position );
        System.arraycopy( buffer, position, b, off, len );
        position += len;
        return len;
    }
   
    public void close()
    {      
        // Only the flag changes; the connection itself is not closed here.
        open = false;
      
    }
}
