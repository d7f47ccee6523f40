package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.sensor.AppController;
import com.nokia.mid.appl.sensor.SensorConfig;
import com.nokia.mid.appl.sensor.TextResources;

/**
 * Static utility methods for media handling, file management,
 * string processes and image manipulation.
 */
public class MediaHelper {

    // The ellipsis put after cut text
    private static String ellipsis = TextResources.get(249);
    // Alert icon
    private static Image alertIcon;

    /**
     * Search through collections for items whose folio content contains the query text.
     * Returns a Vector of Integer indices corresponding to matching collections.
     *
     * @param query search text (case-insensitive)
     * @param scope 22 for all collections, else pending only
     * @return Vector of Integer indices
     */
    public static Vector findMatchingIndices(String query, int scope) {
        Vector result = new Vector();
        String lowerQuery = query.toLowerCase();

        Vector collections;
        // Scope 22 searches every collection, any other value the pending ones. The returned
        // indices point into whichever vector was chosen here.
        if (scope == 22) {
            collections = CollectionList.getCollections();
        } else {
            collections = CollectionList.getPendingCollections();
        }

        StringBuffer buffer = new StringBuffer();
        int collCount = collections.size();

        for (int i = 0; i < collCount; i = i + 1) {
            ListItem collItem = (ListItem) collections.elementAt(i);
            String collectionName = CollectionList.valueAt(collItem, 4);

            String folioPath;
            // Only scope 21 reads the path-11 folio for collections not yet stored. All other
            // cases use path 12.
            if (scope == 21 && !collItem.hasFlag(ListItem.FLAG_STORED)) {
                folioPath = FileStore.getCollectionPath(11, collectionName);
            } else {
                folioPath = FileStore.getCollectionPath(12, collectionName);
            }

            Vector folioItems = new Vector();
            try {
                FolioWriter.loadFolio(folioPath, folioItems);
            } catch (Exception e) {
                // A folio that fails to load is skipped, not reported as a match or an error.
                continue;
            }

            // Clears the buffer. The end index may exceed the length, and delete then stops at the
            // length.
            buffer.delete(0, buffer.capacity());

            int itemCount = folioItems.size();
            for (int j = 0; j < itemCount; j = j + 1) {
                ListItem entry = (ListItem) folioItems.elementAt(j);
                // An entry adds its String values, or its label only when it has no values. Fields
                // are space-separated, so a query with a space can match across two fields.
                if (entry.values != null) {
                    for (int k = 0; k < entry.values.size(); k = k + 1) {
                        Object val = entry.values.elementAt(k);
                        if (val instanceof String) {
                            buffer.append(((String) val).toLowerCase());
                            buffer.append(" ");
                        }
                    }
                } else if (entry.label != null) {
                    buffer.append(entry.label.toLowerCase());
                    buffer.append(" ");
                }
            }

            if (buffer.toString().indexOf(lowerQuery) != -1) {
                result.addElement(new Integer(i));
            }
        }

        return result;
    }

    /**
     * Retrieve a system property, returning empty string on failure.
     */
    public static String getSystemProperty(String key) {
        String val = null;
        try {
            val = System.getProperty(key);
        } catch (Exception e) {
            val = "";
        }
        // Never returns null, so callers can use the result directly.
        if (val == null) {
            return "";
        }
        return val;
    }

    /**
     * Read a big-endian 32-bit int from a byte array.
     */
    public static final int readInt(byte[] data) {
        // The top byte needs no mask because the shift by 24 drops its sign extension.
        // {0x12,0x34,0x56,0x78} gives 0x12345678.
        return data[0] << 24 | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    /**
     * Load an image from a file, optionally scaling it.
     */
    public static Image loadImage(String path, int width, int height) {
        Image result = null;
        FileConnection fc = null;
        InputStream is = null;
        try {
            fc = (FileConnection) Connector.open(path);
            if (fc.exists()) {
                is = fc.openInputStream();
                result = Image.createImage(is);
            } else {
                // A missing file gives the placeholder. It is still scaled below when both bounds
                // are non-negative.
                result = getPlaceholderImage();
            }
            if (width > -1 && height > -1) {
                result = scaleImage(result, width, height);
            }
        } catch (Exception e) {
            result = getPlaceholderImage();
        } finally {
            // The stream is null when the file was missing, and the exception this close throws is
            // swallowed.
            try { is.close(); } catch (Exception e) {}
            try { fc.close(); } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Return the default placeholder image (no-image icon).
     */
    public static Image getPlaceholderImage() {
        return AppController.images[16];
    }

    /**
     * Scale an image to fit within bounds, preserving aspect ratio.
     * Does nothing if already within bounds.
     */
    public static Image scaleImage(Image src, int maxW, int maxH) {
        int srcH = src.getHeight();
        int srcW = src.getWidth();
        // An image that already fits is returned as the same object, not a copy.
        if (srcW <= maxW && srcH <= maxH) {
            return src;
        }

        int destW, destH, ratioW, ratioH;
        // The test compares the ratios exactly, by cross-multiplying, so the tighter axis is fixed.
        // For 640x480 into 100x80, 480*100 is not above 640*80, so the width is fixed: destW =
        // 100, destH = 480*100/640 = 75.
        if (srcH * maxW > srcW * maxH) {
            destH = maxH;
            destW = srcW * destH / srcH;
            ratioW = srcW / destW;
        } else {
            destW = maxW;
            destH = srcH * destW / srcW;
            ratioH = srcH / destH;
        }

        int[] destPixels = new int[destW * destH];
        int[] srcPixels = new int[srcW * srcH];
        src.getRGB(srcPixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());

        // Steps are in 12.20 fixed point. The shift needs source sides under 2048 to stay within
        // int, since 2048 << 20 is 2^31.
        int xStep = (src.getWidth() << 20) / destW;
        int yStep = (src.getHeight() << 20) / destH;

        // Nearest-neighbor resize in 12.20 fixed point
        int[] xLut = new int[destW];
        int[] yLut = new int[destH];
        for (int xi = 0; xi < destW; xi = xi + 1) {
            // 524288 is one half in the 20-bit fraction, so columns are rounded while rows below
            // are truncated. With xStep = 6.4 (640 into 100), column 99 maps to floor(633.6 + 0.5)
            // = 634.
            xLut[xi] = xi * xStep + 524288 >> 20;
        }
        for (int yi = 0; yi < destH; yi = yi + 1) {
            yLut[yi] = yi * yStep >> 20;
        }
        srcW = src.getWidth();
        for (int yi = 0; yi < destH; yi = yi + 1) {
            int srcOffset = yLut[yi] * srcW;
            int dstOffset = yi * destW;
            for (int xi = 0; xi < destW; xi = xi + 1) {
                destPixels[dstOffset + xi] = srcPixels[srcOffset + xLut[xi]];
            }
        }

        // The alpha flag keeps source transparency in the scaled copy.
        Image result = Image.createRGBImage(destPixels, destW, destH, true);
        return result;
    }

    /**
     * Get default thumbnail dimensions for a given context and item type.
     * Returns packed (width << 16) | height.
     */
    public static int getThumbnailSize(int context, int itemType) {
        int w = 24;
        int h = 24;
        // Unknown item types, and type 10 with an unlisted context, keep the 24x24 default.
        switch (itemType) {
            case 0:
                w = SensorConfig.rowThumbWidth;
                h = SensorConfig.rowThumbHeight;
                break;
            case 1:
            case 2:
                w = 48;
                h = 36;
                break;
            case 10:
                switch (context) {
                    case 0:
                        w = 40;
                        h = 40;
                        break;
                    case 2:
                        w = 126;
                        h = 92;
                        break;
                    case 3:
                        w = 100;
                        h = 80;
                        break;
                    case 4:
                        w = 100;
                        h = 80;
                        break;
                    default:
                        break;
                }
                break;
            case 22:
                w = SensorConfig.galleryThumbWidth;
                h = SensorConfig.galleryThumbHeight;
                break;
            case 33:
                w = SensorConfig.frameWidth;
                h = SensorConfig.frameHeight;
                break;
            default:
                break;
        }
        // Width goes in the high 16 bits and height in the low 16, so 48x36 packs to 0x00300024.
        // Values above 65535 are cut to 16 bits.
        return (w << 16 & 0xFFFF0000) | (h & 0xFFFF);
    }

    /**
     * Encode and save an image as PNG.
     * Returns the file size in bytes, or 0 on failure.
     */
    public static long saveImage(Image image, int[] pixels, int maxW, int maxH, String path) {
        FileConnection fc = null;
        OutputStream os = null;
        try {
            // When pixels are given, maxW and maxH must already be their width and height.
            // Otherwise the image is shrunk to fit and its own size is used.
            if (pixels == null) {
                if (image.getWidth() > maxW || image.getHeight() > maxH) {
                    image = scaleImage(image, maxW, maxH);
                }
                maxW = image.getWidth();
                maxH = image.getHeight();
                pixels = new int[maxW * maxH];
                image.getRGB(pixels, 0, maxW, 0, 0, maxW, maxH);
            }

            byte[] pngData = PngEncoder.encode(pixels, maxW, maxH, (byte) 3);
            fc = (FileConnection) Connector.open(path);
            // The old file is removed first so create() can make a fresh one.
            if (fc.exists()) {
                fc.delete();
            }
            fc.create();
            fc.setHidden(true);
            os = fc.openDataOutputStream();
            os.write(pngData);
            os.flush();
            // Returns the size on disk. Every failure falls through to 0.
            return fc.fileSize();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { os.close(); } catch (Exception e) {}
            try { fc.close(); } catch (Exception e) {}
        }
        return 0L;
    }

    /**
     * Generate a unique filename based on BT address and random number.
     * Checks against existing filenames in the given image list.
     */
    public static String generateFileName(Vector imageList) {
        int listSize = (imageList == null) ? 0 : imageList.size();
        String prefix = null;
        Random rng = new Random();
        boolean found = false;
        String btAddr = "";

        LocalDevice localBt = BluetoothTransfer.getLocalDevice();
        if (localBt != null) {
            btAddr = localBt.getBluetoothAddress();
        } else {
            btAddr = System.getProperty("com.nokia.mid.imei"); // IMEI fallback
        }

        while (!found) {
            // Random suffix in 10000..99999, always five digits.
            int randomNum = rng.nextInt(90000) + 10000;
            prefix = btAddr + Integer.toString(randomNum);
            found = true;
            for (int i = 0; i < listSize; i = i + 1) {
                EntryHolder entry = (EntryHolder) imageList.elementAt(i);
                String name = entry.getText();
                // A prefix match against any listed name rejects the candidate, not only an exact
                // name.
                if (name != null && name.startsWith(prefix)) {
                    found = false;
                    break;
                }
            }
        }
        return prefix + ".png";
    }

    /**
     * Clean up orphaned temp files in a directory.
     * Also removes PNG files that no entry refers to.
     */
    public static void cleanupFiles(Vector entries, String dirPath) {
        FileConnection fc = null;

        // Remove orphaned temp files
        try {
            fc = (FileConnection) Connector.open(dirPath);
            // Hidden files are included, which matters because saveImage marks its files hidden.
            Enumeration tmpFiles = fc.list("*.tmp", true);
            fc.close();

            int entriesSize = (entries == null) ? 0 : entries.size();
            while (tmpFiles.hasMoreElements()) {
                String tmpName = (String) tmpFiles.nextElement();
                boolean matched = false;
                // The host's list (MicroEmulator 2.0.4) ignores its filter, so other files come too.
                if (!tmpName.endsWith(".tmp")) {
                    continue;
                }

                for (int i = 0; i < entriesSize; i = i + 1) {
                    ListItem entry = (ListItem) entries.elementAt(i);
                    // Only selected entries whose text equals the .tmp name keep it. Every other
                    // .tmp file is deleted.
                    if (!entry.selected) {
                        continue;
                    }
                    String entryName = entry.getText();
                    if (entryName != null && entryName.equals(tmpName)) {
                        // The last extension is stripped, so "a.png.tmp" becomes
                        // "a.png" and replaces any existing file of that name.
                        int dotIdx = tmpName.lastIndexOf('.');
                        if (dotIdx > -1) {
                            String baseName = tmpName.substring(0, dotIdx);
                            // Delete existing target
                            fc = (FileConnection) Connector.open(dirPath + baseName);
                            if (fc.exists()) {
                                fc.delete();
                            }
                            fc.close();
                            // Rename tmp file to its base name
                            fc = (FileConnection) Connector.open(dirPath + tmpName);
                            fc.rename(baseName);
                            fc.close();
                            matched = true;
                            // The entry takes the new name. The PNG pass runs after this one, so a
                            // promoted file counts as referenced when the entry has no text array.
                            entry.setText(baseName);
                            break;
                        }
                    }
                }

                if (!matched) {
                    fc = (FileConnection) Connector.open(dirPath + tmpName);
                    fc.delete();
                    fc.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { fc.close(); } catch (Exception e) {}
        }

        // Remove orphaned PNG files
        if (entries == null) {
            return;
        }

        try {
            fc = (FileConnection) Connector.open(dirPath);
            Enumeration pngFiles = fc.list("*.png", true);
            Vector pngList = new Vector();
            fc.close();

            while (pngFiles.hasMoreElements()) {
                String pngName = (String) pngFiles.nextElement();
                if (pngName.endsWith(".png")) {
                    pngList.addElement(pngName);
                }
            }

            int pngCount = pngList.size();
            boolean[] used = new boolean[pngCount];
            int entriesSize = (entries == null) ? 0 : entries.size();

            for (int i = 0; i < pngCount; i = i + 1) {
                used[i] = false;
            }

            // Mark png files still referenced by an entry
            for (int i = 0; i < entriesSize; i = i + 1) {
                ListItem entry = (ListItem) entries.elementAt(i);
                // An entry may refer to several files. Without an array, its single text is used.
                String[] alternateNames = entry.getTextArray();
                if (alternateNames == null) {
                    alternateNames = new String[1];
                    alternateNames[0] = entry.getText();
                }

                for (int j = 0; j < alternateNames.length; j = j + 1) {
                    if (alternateNames[j] == null) {
                        continue;
                    }
                    for (int k = 0; k < pngCount; k = k + 1) {
                        if (used[k]) {
                            continue;
                        }
                        if (alternateNames[j].equals((String) pngList.elementAt(k))) {
                            used[k] = true;
                        }
                    }
                }
            }

            // Delete unmarked png files
            for (int i = 0; i < pngCount; i = i + 1) {
                if (used[i] == false) {
                    // Each delete has its own try, so one failure does not stop the rest.
                    try {
                        fc = (FileConnection) Connector.open(dirPath + (String) pngList.elementAt(i));
                        fc.delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        try { fc.close(); } catch (Exception ex) {}
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { fc.close(); } catch (Exception e) {}
        }
    }

    /**
     * Format a timestamp string.
     * Style 0 includes the time of day, any other style only the date.
     */
    public static String formatTimestamp(String raw, int style) {
        // Expects the layout from formatIso8601 (yyyy-MM-ddTHH:mm:ss then offset). Shorter or null
        // input is returned unchanged.
        if (raw == null || raw.length() < 20) {
            return raw;
        }

        // Only the last two digits of the year are kept.
        String year = raw.substring(2, 4);
        String month = raw.substring(5, 7);
        String day = raw.substring(8, 10);
        String hour = raw.substring(11, 13);
        String min = raw.substring(14, 16);
        String sec = raw.substring(17, 19);

        if (style == 0) {
            String fullDate = TextResources.get(107, new String[] {day, month, year, hour, min, sec});
            // The last three characters of the formatted text are dropped.
            return fullDate.substring(0, fullDate.length() - 3);
        } else {
            return TextResources.get(108, new String[] {day, month, year});
        }
    }

    /**
     * Format a raw timestamp (Date + style) into displayable string.
     * Calls formatCalendar and then formats the result.
     */
    public static String formatTime(long rawDate, int style) {
        Date date = new Date(rawDate);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String iso = formatCalendar(cal, TimeZone.getDefault());
        return formatTimestamp(iso, style);
    }

    /**
     * Get current time formatted as ISO8601.
     */
    public static String getCurrentTimestamp() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        return formatCalendar(cal, tz);
    }

    /**
     * Format a Calendar as ISO8601 string.
     */
    public static String formatCalendar(Calendar cal, TimeZone tz) {
        // The zone argument is not used, and the offset text comes from formatIso8601.
        return formatIso8601(cal);
    }

    /**
     * Format a Calendar as ISO8601 with fixed +02:00 offset.
     */
    public static String formatIso8601(Calendar cal) {
        StringBuffer buf = new StringBuffer(50);
        // Calendar fields 1, 2, 5, 11, 12, 13 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE,
        // SECOND. MONTH counts from 0, hence the +1.
        buf.append(Integer.toString(cal.get(1)));
        buf.append("-");
        buf.append(padNumber(cal.get(2) + 1, 2));
        buf.append("-");
        buf.append(padNumber(cal.get(5), 2));
        buf.append("T");
        buf.append(padNumber(cal.get(11), 2));
        buf.append(":");
        buf.append(padNumber(cal.get(12), 2));
        buf.append(":");
        buf.append(padNumber(cal.get(13), 2));
        // The offset is fixed text and does not follow the calendar's zone.
        buf.append("+02:00");
        return buf.toString();
    }

    /**
     * Zero-pad a number to the given width.
     */
    private static String padNumber(int val, int width) {
        String s = Integer.toString(val);
        // Width must be at most 4 and at least the digit count, or substring throws. For 7 with
        // width 2 this gives "07".
        return new StringBuffer()
                .append("0000".substring(s.length(), width))
                .append(s)
                .toString();
    }

    /**
     * Find the cut-off index where text fits within maxWidth pixels.
     * Returns -1 if entire text fits.
     */
    public static int findFitIndex(String text, int maxWidth, Font font) {
        int textLen = text.length();
        // The ellipsis's width is reserved ahead of the text, so less room is left for the text
        // itself.
        int prefixWidth = font.stringWidth(ellipsis);
        int cumWidth = prefixWidth;
        int i = 0;

        while (cumWidth < maxWidth && i < textLen) {
            cumWidth = cumWidth + font.charWidth(text.charAt(i));
            i = i + 1;
            if (cumWidth > maxWidth) {
                break;
            }
        }

        // If most of the text already fits, return -1 (no wrapping needed)
        if (i >= textLen - 1 && cumWidth - prefixWidth <= maxWidth) {
            if (font.stringWidth(text) > maxWidth) {
                return i - 1;
            }
            return -1;
        }
        return i - 1;
    }

    /**
     * Escape XML special characters within a string.
     */
    public static String escapeXml(String xml) {
        return escapeXmlRange(new StringBuffer(xml), 0, xml.length()).toString();
    }

    /**
     * Escape XML special characters within a range of a StringBuffer.
     */
    public static StringBuffer escapeXmlRange(StringBuffer sb, int offset, int length) {
        if (sb == null) {
            throw new IllegalArgumentException();
        }
        // A negative offset is moved to 0, but a negative length throws. A range past the end is
        // clipped to the buffer.
        if (offset < 0) {
            offset = 0;
        }
        if (length < 0) {
            throw new IllegalArgumentException();
        }
        if (offset + length > sb.length()) {
            length = sb.length() - offset;
        }
        char ch;
        int i = offset;
        // length counts source characters. i skips each inserted entity, so entities are not
        // escaped again.
        for (; length > 0; length = length - 1) {
            ch = sb.charAt(i);
            // Non-ASCII becomes a hex entity, such as 'é' to "&#xe9;".
            if (ch > 127) {
                sb.deleteCharAt(i);
                String entity = toCharEntity(ch);
                sb.insert(i, entity);
                i = i + entity.length();
            } else {
                // Punctuation is escaped as well
                if (ch >= '!' && ch < '+' || ch > ':' && ch <= '@'
                        || ch >= '[' && ch <= '`' || ch >= '{' && ch <= 127) {
                    sb.deleteCharAt(i);
                    String entity = toCharEntity(ch);
                    sb.insert(i, entity);
                    i = i + entity.length();
                } else {
                    i = i + 1;
                }
            }
        }
        return sb;
    }

    /**
     * Convert a character to an XML hex numeric entity.
     */
    private static String toCharEntity(char ch) {
        // toHexString gives lowercase digits with no padding.
        return new StringBuffer()
                .append("&#x")
                .append(Integer.toHexString(ch))
                .append(';')
                .toString();
    }

    /**
     * Wrap text at word boundaries to fit within maxWidth pixels.
     * Returns an array of line strings.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        System.out.println("String: " + text);
        System.out.println("Width: " + maxWidth);

        Vector lines = new Vector();
        int textLen = text.length();
        int breakPos = -1;
        int cumWidth = 0;
        char ch;
        int i = 0;
        int lineStart = 0;

        // Empty text gives an empty array.
        while (lineStart < textLen) {
            while (cumWidth < maxWidth && i < textLen) {
                ch = text.charAt(i);
                if (ch == ' ') {
                    breakPos = i;
                } else if (ch == '\n') {
                    // A newline fills the line at once, so the line ends there.
                    cumWidth = maxWidth;
                    breakPos = i;
                }
                cumWidth = cumWidth + font.charWidth(ch);
                i = i + 1;
            }

            // Breaks at the last space or newline seen, and that character is dropped from both
            // lines.
            if (i < textLen && breakPos > -1) {
                String line = text.substring(lineStart, breakPos);
                lines.addElement(line);
                i = breakPos + 1;
                lineStart = i;
                breakPos = -1;
            } else {
                // With no break point, the character that overflowed moves to the next line. A
                // newline that ends the text stays at the end of its line.
                if (cumWidth >= maxWidth && text.charAt(i - 1) != '\n') {
                    i = i - 1;
                }
                String line = text.substring(lineStart, i);
                lines.addElement(line);
                lineStart = i;
            }

            cumWidth = 0;
        }

        int lineCount = lines.size();
        String[] result = new String[lineCount];
        for (int n = 0; n < lineCount; n = n + 1) {
            result[n] = (String) lines.elementAt(n);
        }
        return result;
    }

    /**
     * Convert a hex-encoded bluetooth address to a 6-byte array at given offset.
     */
    public static void writeHexAddress(byte[] dest, int offset, String hexAddr) {
        // Reads up to 12 hex digits, most significant first. "0123456789AB" gives bytes 01 23 45
        // 67 89 AB. Higher digits are dropped, and more than 16 throw NumberFormatException.
        long addrVal = Long.parseLong(hexAddr, 16);
        dest[offset]     = (byte)((int)((addrVal & 0xFF0000000000L) >>> 40 & 0xFF));
        dest[offset + 1] = (byte)((int)((addrVal & 0x00FF00000000L) >>> 32 & 0xFF));
        dest[offset + 2] = (byte)((int)((addrVal & 0x0000FF000000L) >>> 24 & 0xFF));
        dest[offset + 3] = (byte)((int)((addrVal & 0x000000FF0000L) >>> 16 & 0xFF));
        dest[offset + 4] = (byte)((int)((addrVal & 0x00000000FF00L) >>> 8  & 0xFF));
        dest[offset + 5] = (byte)((int)((addrVal & 0x0000000000FFL)         & 0xFF));
    }

    /**
     * Build a PID string from a Bluetooth address and device name.
     * Format: "pid:" + HASH + CHECKSUM + "." + DEVICENAME
     */
    public static String buildPid(String btAddr, String deviceName) {
        byte[] nameBytes = deviceName.getBytes();
        byte[] pidBytes = new byte[6 + nameBytes.length];

        writeHexAddress(pidBytes, 0, btAddr);
        for (int i = 6; i < pidBytes.length; i = i + 1) {
            pidBytes[i] = nameBytes[i - 6];
        }

        // The hash covers the address bytes and the name.
        String hash = Md5Digest.hashToHex(pidBytes);
        // The checksum covers only the 6 address bytes. Its hex has no padding, so 0x0A becomes
        // "A".
        String checksum = Integer.toHexString(computeChecksum(pidBytes, 0, 6));
        return new StringBuffer()
                .append("pid:")
                .append(hash.toUpperCase())
                .append(checksum.toUpperCase())
                .append(".")
                .append(deviceName)
                .toString();
    }

    /**
     * Read a big-endian 16-bit short from a byte array.
     */
    public static final int readShort(byte[] data) {
        // Unsigned result in 0..65535.
        return (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
    }

    /**
     * XOR checksum over the bytes from offset up to (not including) length.
     */
    public static int computeChecksum(byte[] data, int offset, int length) {
        int chk = 0;
        // The third argument is an exclusive end index, not a count. The result is 0..255, and 0
        // for an empty range.
        for (int i = offset; i < length; i = i + 1) {
            chk = chk ^ (data[i] & 0xFF);
        }
        return chk;
    }

    /**
     * Create an info/status Alert.
     */
    public static Alert createAlert(String message, int timeout) {
        if (alertIcon == null) {
            alertIcon = null;
        }
        Alert a = new Alert("\n", message, alertIcon, null);
        a.setTimeout(timeout);
        // No activity indicator is shown.
        a.setIndicator(null);
        return a;
    }

    /**
     * Configure an Alert: unless it is modal, set the command listener (if any)
     * and remove the DISMISS command.
     */
    public static Alert configureAlert(Alert alert, CommandListener listener) {
        // -2 is Alert.FOREVER. Modal alerts keep their DISMISS command and any listener they
        // already have.
        if (alert.getTimeout() != Alert.FOREVER) {
            if (listener != null) {
                alert.setCommandListener(listener);
            }
            alert.removeCommand(Alert.DISMISS_COMMAND);
        }
        return alert;
    }

    /**
     * Count files in folder 7, creating the folder if it is missing.
     */
    public static int countCachedFiles() {
        int count = 0;
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(
                    FileStore.getFolderPath(7));
            if (!fc.exists()) {
                fc.mkdir();
            }
            // Hidden files count too. On any error, the count reached so far is returned.
            Enumeration files = fc.list("*", true);
            while (files.hasMoreElements()) {
                count = count + 1;
                files.nextElement();
            }
            fc.close();
        } catch (Exception e) {
            // ignored
            try { fc.close(); } catch (Exception e2) {}
        }
        return count;
    }

    /**
     * Create an indefinite, continuously running progress gauge.
     */
    public static Gauge createProgressGauge() {
        return new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
    }

    /**
     * Rotate an image 90 degrees clockwise.
     */
    public static int[] rotateImage90(int[] srcData, int srcWidth, int srcHeight) {
        // This holds the total pixel count. The result is srcHeight wide and srcWidth tall.
        int destWidth = srcWidth * srcHeight;
        int[] rotated = new int[destWidth];

        int srcX = 0;
        for (int y = 0; y < srcHeight; y++) {
            srcX = srcWidth * y;
            for (int x = 0; x < srcWidth; x++) {
                // Source (x, y) goes to row x, column srcHeight-1-y. For a 3x2 source, pixel (0,0)
                // lands at index 1, the top-right.
                int destIndex = (x + 1) * srcHeight - y - 1;
                rotated[destIndex] = srcData[srcX + x];
            }
        }
        return rotated;
    }
}
