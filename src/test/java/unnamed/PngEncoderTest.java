package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

public class PngEncoderTest {

    private static final int[] COLOURS = {0x000000, 0xF80000, 0x00F800, 0x0000F8, 0x808040, 0x102030, 0xFFFFFF};

    /**
     * Encodes and reads back a few-colour image (exact under quantisation). The large sizes need
     * two or more row groups, and the first group is so long that it needs two deflate blocks.
     */
    private static void assertRoundTrip(int w, int h, byte colourType) throws Exception {
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = 0xFF000000 | COLOURS[(i % w / 11 + i / w / 13) % COLOURS.length];
        }
        assertRoundTrip(argb, w, h, colourType);
    }

    private static void assertRoundTrip(int[] argb, int w, int h, byte colourType) throws Exception {
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(PngEncoder.encode(argb, w, h, colourType)));
        assertEquals(w, read.getWidth());
        assertEquals(h, read.getHeight());
        for (int i = 0; i < argb.length; i++) {
            assertEquals("pixel " + i, argb[i], read.getRGB(i % w, i / w));
        }
    }

    @Test
    public void indexedSmall() throws Exception {
        assertRoundTrip(16, 16, (byte) 3);
    }

    @Test
    public void indexedLarge() throws Exception {
        assertRoundTrip(100, 400, (byte) 3);
    }

    @Test
    public void rgbLarge() throws Exception {
        assertRoundTrip(40, 300, (byte) 2);
    }

    /** A group of 11000 one-pixel rows is 44000 bytes; its last rows repeat its first, 40000 bytes back. */
    @Test
    public void rgbMatchBeyondWindow() throws Exception {
        int[] argb = new int[11000];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = 0xFF000000 | (i % 10000 < 20 ? COLOURS[i % COLOURS.length] : 0x808080);
        }
        assertRoundTrip(argb, 1, argb.length, (byte) 2);
    }

    @Test
    public void greyAlpha() throws Exception {
        int[] argb = new int[16 * 16];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (255 - i) << 24 | i * 0x010101;
        }
        WritableRaster read = ImageIO.read(new ByteArrayInputStream(PngEncoder.encode(argb, 16, 16, (byte) 4))).getRaster();
        for (int i = 0; i < argb.length; i++) {
            assertEquals("grey " + i, i, read.getSample(i % 16, i / 16, 0));
            assertEquals("alpha " + i, 255 - i, read.getSample(i % 16, i / 16, 1));
        }
    }
}
