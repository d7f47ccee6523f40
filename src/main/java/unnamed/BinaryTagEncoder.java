package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encodes metadata into a binary tag stream. The tag format uses a simple
 * tag-length-value encoding with variable-length integer support.
 */
public class BinaryTagEncoder {

    public int kind;
    public int count;
    public byte[] keyBytes = null;   // encoded key
    public byte[] valueBytes = null; // encoded value

    // Binary tag constants for the output format
    static final byte[] HEADER_MAGIC = new byte[]{0x41, 0x44, 0x53, 0x06};
    static final byte[] TAG_1A = new byte[]{0x1A};
    static final byte[] TAG_1B = new byte[]{0x1B};
    static final byte[] TAG_1C = new byte[]{0x1C};
    static final byte[] TAG_1F = new byte[]{0x1F};
    static final byte[] TAG_NAME_11 = new byte[]{0x04, 0x11};
    static final byte[] TAG_NAME_12 = new byte[]{0x04, 0x12};
    static final byte[] TAG_NAME_15 = new byte[]{0x04, 0x15};
    static final byte[] TAG_10 = new byte[]{0x10};
    static final byte[] TAG_11 = new byte[]{0x11};
    static final byte[] TAG_12 = new byte[]{0x12};
    static final byte[] TAG_13 = new byte[]{0x13};
    static final byte[] TAG_14 = new byte[]{0x14};
    static final byte[] TAG_15 = new byte[]{0x15};
    static final byte[] TAG_16 = new byte[]{0x16};
    static final byte[] TAG_17 = new byte[]{0x17};
    static final byte[] TAG_HEADER_TAIL = new byte[]{0x63, 0x01, 0x04, 0x02};

    /**
     * Encodes all metadata into a binary tag byte array.
     *
     * @param count count value written after TAG_1C
     * @param key   hex-encoded key string, stored as 6 bytes
     * @param value value string, stored as its bytes
     * @param kind  kind value written after TAG_1B
     * @return encoded binary tag data
     */
    public byte[] encode(int count, String key, String value, int kind) throws IOException {
        this.count = count;
        this.keyBytes = new byte[6];
        MediaHelper.writeHexAddress(keyBytes, 0, key);
        this.kind = kind;
        // getBytes uses the platform default charset, so the output can differ between platforms.
        // A null value throws here.
        this.valueBytes = value.getBytes();

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(buffer);

        dos.write(HEADER_MAGIC);
        dos.write(TAG_1A);
        dos.write(TAG_1B);
        writeVarInt(dos, kind);
        dos.write(TAG_1C);
        writeVarInt(dos, count);
        dos.write(TAG_1F);
        // 0x00010402 needs three bytes, so this emits 0x63 0x01 0x04 0x02, the same bytes as
        // TAG_HEADER_TAIL.
        writeVarInt(dos, 0x00010402);

        // Write name tags
        if (keyBytes != null) {
            dos.write(TAG_NAME_11);
            writeBytes(dos, keyBytes);
        }
        dos.write(TAG_NAME_12);
        writeVarInt(dos, 0);
        dos.write(TAG_NAME_15);

        // Write image/media tags
        dos.write(TAG_10);
        dos.write(TAG_11);
        // Emits 0x62 0x20 0x01.
        writeVarInt(dos, 0x00002001);
        if (keyBytes != null) {
            dos.write(TAG_12);
            writeBytes(dos, keyBytes);
        }
        dos.write(TAG_13);
        writeVarInt(dos, 0);
        dos.write(TAG_16);
        writeVarInt(dos, 0);
        if (valueBytes != null) {
            dos.write(TAG_14);
            writeBytes(dos, valueBytes);
        }
        dos.write(TAG_15);

        byte[] result = buffer.toByteArray();
        return result;
    }

    /**
     * Writes a variable-length integer (up to 4 bytes) to the output stream.
     * Values up to 31 are packed into a single byte.
     */
    void writeVarInt(DataOutputStream dos, int value) throws IOException {
        // Negative values also take this branch, and the OR then sets the upper bits, so -1
        // becomes 0xFF. Example: 5 becomes 0x45.
        if (value <= 0x1F) {
            // Small value fits in a single byte with 0x40 prefix
            dos.write((byte) (0x40 | value));
            return;
        }

        // Determine how many bytes are needed
        int numBytes = 1;
        // Values from 0x20 to 0xFF keep one byte and are written as 0x61 followed by the value.
        if ((value & 0xFF000000) != 0) numBytes = 4;
        else if ((value & 0x00FF0000) != 0) numBytes = 3;
        else if ((value & 0x0000FF00) != 0) numBytes = 2;

        // First byte indicates length with 0x60 prefix
        dos.write((byte) (0x60 | numBytes));

        // Write the integer value in big-endian order
        if (numBytes >= 4) dos.write((byte) (value >>> 24));
        if (numBytes >= 3) dos.write((byte) (value >>> 16));
        if (numBytes >= 2) dos.write((byte) (value >>> 8));
        dos.write((byte) value);
    }

    /**
     * Writes a byte array with length prefix.
     * Short arrays (<=127 bytes) use a compact length byte; longer arrays
     * use a variable-length encoding.
     */
    void writeBytes(DataOutputStream dos, byte[] data) throws IOException {
        int length = data.length;
        // Example: the 6-byte key gets the prefix 0x86, while a 200-byte value gets 0x20 0x61
        // 0xC8.
        if (length <= 0x7F) {
            // Short: single byte with high bit set
            dos.write((byte) (0x80 | length));
        } else {
            // Long: prefix byte + varint length
            dos.write((byte) 0x20);
            writeVarInt(dos, length);
        }
        dos.write(data);
    }
}
