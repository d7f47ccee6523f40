package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import org.junit.Test;
import org.w3c.dom.Node;

public class JpegDecoderTest {

    private static final int W = 128;
    private static final int H = 96;

    private static BufferedImage gradient() {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                img.setRGB(x, y, (x * 2) << 16 | (y * 2) << 8 | (x + y));
            }
        }
        return img;
    }

    /** Writes a JPEG with ImageIO's standard tables, with a DRI segment if restartInterval > 0. */
    private static byte[] jpeg(BufferedImage img, int restartInterval) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.9f);
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
        if (restartInterval > 0) {
            String format = "javax_imageio_jpeg_image_1.0";
            IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree(format);
            Node sequence = tree.getElementsByTagName("markerSequence").item(0);
            IIOMetadataNode dri = new IIOMetadataNode("dri");
            dri.setAttribute("interval", Integer.toString(restartInterval));
            sequence.insertBefore(dri, sequence.getFirstChild());
            meta.setFromTree(format, tree);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        writer.setOutput(out);
        writer.write(null, new IIOImage(img, null, meta), param);
        out.close();
        writer.dispose();
        return bytes.toByteArray();
    }

    /** Decodes into the box and checks the size and each pixel against the source sampled by the scale. */
    private static void assertDecodes(byte[] jpeg, int boxW, int boxH, int outW, int outH, int scale) {
        BufferedImage src = gradient();
        JpegDecoder decoder = new JpegDecoder();
        decoder.setOutputSize(boxW, boxH);
        decoder.decode(new ByteArrayInputStream(jpeg));
        assertEquals(outW, decoder.getOutputWidth());
        assertEquals(outH, decoder.getOutputHeight());
        int[] pixels = decoder.getPixels();
        long total = 0;
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                int a = pixels[y * outW + x];
                int b = src.getRGB(x * scale, y * scale);
                for (int shift = 0; shift < 24; shift += 8) {
                    int d = Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF));
                    assertTrue("pixel " + x + "," + y + " off by " + d, d <= 12);
                    total += d;
                }
            }
        }
        assertTrue("mean difference " + total / (3.0 * outW * outH), total <= 3L * outW * outH * 2);
    }

    @Test
    public void decodesFullSize() throws Exception {
        assertDecodes(jpeg(gradient(), 0), W, H, W, H, 1);
    }

    @Test
    public void decodesWithRestartInterval() throws Exception {
        for (int interval = 1; interval <= 4; interval++) {
            assertDecodes(jpeg(gradient(), interval), W, H, W, H, 1);
        }
    }

    @Test
    public void scalesDown() throws Exception {
        assertDecodes(jpeg(gradient(), 0), 64, 64, 64, 48, 2);
    }

    /** Grey rings, whose blocks have high vertical frequencies, come out close to ImageIO's decoding. */
    @Test
    public void matchesStandardDecoder() throws Exception {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                img.setRGB(x, y, (x * x + 3 * y * y) % 256 * 0x010101);
            }
        }
        byte[] jpeg = jpeg(img, 0);
        BufferedImage standard = ImageIO.read(new ByteArrayInputStream(jpeg));
        JpegDecoder decoder = new JpegDecoder();
        decoder.setOutputSize(W, H);
        decoder.decode(new ByteArrayInputStream(jpeg));
        int[] pixels = decoder.getPixels();
        long total = 0;
        for (int i = 0; i < pixels.length; i++) {
            int d = Math.abs((pixels[i] & 0xFF) - (standard.getRGB(i % W, i / W) & 0xFF));
            assertTrue("pixel " + i + " off by " + d, d <= 32);
            total += d;
        }
        assertTrue("mean difference " + (double) total / pixels.length, total <= 5L * pixels.length);
    }

    /** A file cut off inside the scan fails at once instead of decoding on. */
    @Test(timeout = 10000, expected = Exception.class)
    public void truncatedFails() throws Exception {
        byte[] jpeg = jpeg(gradient(), 0);
        JpegDecoder decoder = new JpegDecoder();
        decoder.setOutputSize(W, H);
        decoder.decode(new ByteArrayInputStream(jpeg, 0, jpeg.length / 2));
    }
}
