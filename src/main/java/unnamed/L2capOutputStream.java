/*
 * Wraps an L2CAP connection as an OutputStream, so each write call goes out as one packet through
 * send.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connection;

/**
 * An output stream to write L2CAP frames
 */
public final class L2capOutputStream extends OutputStream {

    private L2CAPConnection l2capConn = null;

    public L2capOutputStream(final Connection conn) {
        // The cast throws ClassCastException unless the connection is an L2CAP one.
        l2capConn = (L2CAPConnection) conn;
    }

    /**
     * Closing the stream leaves the connection open.
     */
    public final void close() {}

    public final void write(final byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public final void write(final byte[] b, final int off, final int len) throws IOException {
        // Copies the requested slice because send takes a whole array, so the slice becomes one
        // packet.
        final byte[] data = new byte[len];
        System.arraycopy(b, off, data, 0, len);
        l2capConn.send(data);
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < len; i++) {
            buffer.append(Integer.toHexString(data[i]));
            buffer.append(" ");
        }
    }

    public final void write(final int b) throws IOException {
        final byte[] data = { (byte) b };
        // Only the low eight bits of b are sent, as a one-byte packet.
        l2capConn.send(data);
    }
}
