package unnamed;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import org.junit.Test;

public class Md5DigestTest {

    @Test
    public void knownValues() {
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", Md5Digest.hashToHex(new byte[0]));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Md5Digest.hashToHex("abc".getBytes()));
    }

    @Test
    public void longInputMatchesJdk() throws Exception {
        byte[] input = new byte[200];
        for (int i = 0; i < input.length; i++) {
            input[i] = (byte) (i * 31 + 7);
        }
        StringBuilder expected = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(input)) {
            expected.append(String.format("%02X", b & 0xFF));
        }
        assertEquals(expected.toString(), Md5Digest.hashToHex(input));
    }
}
