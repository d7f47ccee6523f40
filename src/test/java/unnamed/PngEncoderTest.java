package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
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
}
