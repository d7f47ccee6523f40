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

import com.nokia.mid.appl.sensor.Config;
import com.nokia.mid.appl.sensor.ResourceNames;
import com.nokia.mid.appl.sensor.Resources;

public final class StorageHelper {

    /**
     * Resource text loaded once in the static block below; getTruncationIndex reserves its pixel
     * width before it measures any characters of the text.
     */
    private static String ellipsis;
    private static Image alertImage;

    static {
        ellipsis = ResourceNames.getString(0xf9);
    }

    public StorageHelper() {
    }

    /**
     * Returns Integer positions into the chosen entry list (all entries for type 0x16, the
     * selected ones otherwise) whose stored folio text contains the query, ignoring case. An empty
     * query matches every entry whose folio loads, since indexOf("") is 0.
     */
    public static Vector findMatchingIndexes(String query, int entryType) {
        Vector matchingIndexes = new Vector();
        String lowerQuery = query.toLowerCase();
        Vector entries;
        if (entryType == 0x16) {
            entries = AddressUtil.getAllEntries();
        } else {
            entries = AddressUtil.getSelectedEntries();
        }
        StringBuffer textBuilder = new StringBuffer();
        int entryCount = entries.size();

        for (int i = 0; i < entryCount; i++) {
            MenuEntry entry = (MenuEntry) entries.elementAt(i);
            String defaultLabel = AddressUtil.formatEntry(entry, 4);
            String filePath;
            // Only type 0x15 entries without FLAG_STORED are read from session path 11; every
            // other entry, including all entries for other types, is read from path 12.
            if (entryType == 0x15 && !entry.hasFlag(MenuEntry.FLAG_STORED)) {
                filePath = FileUtil.getSessionPath(11, defaultLabel);
            } else {
                filePath = FileUtil.getSessionPath(12, defaultLabel);
            }

            Vector folioEntries = new Vector();
            try {
                // A folio that fails to load is skipped, so its entry is never reported as a
                // match.
                FolioBuilder.loadFolio(filePath, folioEntries);
            } catch (Exception e) {
                continue;
            }

            // The buffer is reused across entries and must be emptied here; delete clamps the end
            // to the current length, so passing the capacity clears everything.
            textBuilder.delete(0, textBuilder.capacity());

            int folioSize = folioEntries.size();
            for (int j = 0; j < folioSize; j++) {
                MenuEntry folioEntry = (MenuEntry) folioEntries.elementAt(j);
                // An entry with an item list contributes only its String items, and its label is
                // then ignored; the label is used only when items is null.
                if (folioEntry.items != null) {
                    for (int k = 0; k < folioEntry.items.size(); k++) {
                        Object item = folioEntry.items.elementAt(k);
                        if (item instanceof String) {
                            textBuilder.append(((String) item).toLowerCase());
                            textBuilder.append(" ");
                        }
                    }
                } else if (folioEntry.label != null) {
                    textBuilder.append(folioEntry.label.toLowerCase());
                    textBuilder.append(" ");
                }
            }

            // Each piece is followed by a space, so a query can span two neighbouring pieces but
            // cannot match across two entries.
            String combinedText = textBuilder.toString();
            if (combinedText.indexOf(lowerQuery) != -1) {
                matchingIndexes.addElement(new Integer(i));
            }
        }

        return matchingIndexes;
    }

    /**
     * Both a missing property (null) and a security or other exception come back as the empty
     * string, so callers never get null.
     */
    public static String getSystemProperty(String propertyName) {
        String value = null;
        try {
            value = System.getProperty(propertyName);
        } catch (Exception e) {
            value = "";
        }

        if (value != null) {
            return value;
        }
        return "";
    }

    /**
     * Big-endian, with the first byte keeping its sign: {0x00,0x00,0x01,0x02} gives 258 and
     * {0xFF,0xFF,0xFF,0xFF} gives -1. Needs at least four bytes.
     */
    public static final int bytesToInt(byte[] data) {
        return data[0] << 24
                | (data[1] & 0xFF) << 16
                | (data[2] & 0xFF) << 8
                | (data[3] & 0xFF);
    }

    public static Image loadScaledImage(String filePath, int maxWidth, int maxHeight) {
        Image resultImage = null;
        FileConnection fileConn = null;
        InputStream imageStream = null;

        try {
            fileConn = (FileConnection) Connector.open(filePath);
            if (fileConn.exists()) {
                imageStream = fileConn.openInputStream();
                resultImage = Image.createImage(imageStream);
            } else {
                // A missing file yields the shared placeholder, which is still scaled below like a
                // loaded image.
                resultImage = Resources.images[16];
            }

            // Passing -1 for either bound skips scaling and returns the image at its own size.
            if (maxWidth > -1 && maxHeight > -1) {
                resultImage = scaleImage(resultImage, maxWidth, maxHeight);
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable path or undecodable data, falls back to the
            // placeholder instead of throwing.
            resultImage = Resources.images[16];
        } finally {
            try {
                // A stream or connection that was never opened is null here; the
                // NullPointerException from close is swallowed along with real close errors.
                imageStream.close();
            } catch (Exception e) {
            }
            try {
                fileConn.close();
            } catch (Exception e) {
            }
        }

        return resultImage;
    }

    public static Image getPlaceholderImage() {
        return Resources.images[16];
    }

    public static Image scaleImage(Image source, int maxWidth, int maxHeight) {
        int sourceHeight = source.getHeight();
        int sourceWidth = source.getWidth();

        // Images already inside both bounds are returned as the same object, never enlarged.
        if (sourceWidth <= maxWidth && sourceHeight <= maxHeight) {
            return source;
        } else {
            // These are the ratios, each multiplied by both bounds so they compare exactly.
            // Whichever side overflows by the larger factor is fitted exactly; the other side is
            // scaled to match. When the ratios are equal, the width is the side fitted exactly.
            int widthRatio = sourceWidth * maxHeight;
            int heightRatio = sourceHeight * maxWidth;
            int newWidth = maxWidth;
            int newHeight = maxHeight;
            if (heightRatio > widthRatio) {
                // Example: a 100x200 source with bounds 100x100 gives heightRatio 20000 against
                // widthRatio 10000, so the height becomes 100 and the width 100*100/200 = 50.
                newWidth = sourceWidth * maxHeight / sourceHeight;
            } else {
                // Example: a 200x100 source with bounds 100x100 gives widthRatio 20000 against
                // heightRatio 10000, so the width stays 100 and the height becomes 100*100/200 =
                // 50.
                newHeight = sourceHeight * maxWidth / sourceWidth;
            }

            int resultSize = newWidth * newHeight;
            int[] resultPixels = new int[resultSize];
            int[] sourcePixels = new int[sourceHeight * sourceWidth];

            source.getRGB(sourcePixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());

            // sampling steps in fixed point with 20 fractional bits
            int xPosition = (source.getWidth() << 20) / newWidth;
            // The shift by 20 keeps within int range only while each source side is below 2048
            // pixels. For 200 to 100 the step is 2<<20, so every second source pixel is taken.
            int yPosition = (source.getHeight() << 20) / newHeight;
            int sourceOffset = source.getWidth();

            for (int y = 0; y < newHeight; y++) {
                // Rows are picked by truncating, so row y reads source row floor(y * step).
                int sourceRow = y * yPosition >> 20;
                int sourceBase = sourceRow * sourceOffset;
                int destBase = y * newWidth;

                for (int x = 0; x < newWidth; x++) {
                    // Adding 524288, which is one half in this fixed point, rounds columns to the
                    // nearest source pixel where rows are truncated.
                    int pixelIndex = x * xPosition + 524288 >> 20;
                    resultPixels[destBase + x] = sourcePixels[sourceBase + pixelIndex];
                }
            }

            // The pixels are copied as ARGB with alpha processing on, so transparency survives the
            // scale.
            Image scaledImage = Image.createRGBImage(resultPixels, newWidth, newHeight, true);
            return scaledImage;
        }
    }

    // Returns the width in the high 16 bits and the height in the low 16 bits.
    public static int getPreferredSize(int context, int itemType) {
        // Item types not listed below, and type 10 with a context other than 0, 2, 3 or 4, keep
        // this 24x24 default.
        int width = 24;
        int height = 24;
        switch (itemType) {
            case 0:
                width = Config.defaultWidth;
                height = Config.defaultHeight;
                break;
            case 1:
            case 2:
                width = 48;
                height = 36;
                break;
            // Only type 10 depends on the context argument; every other type ignores it.
            case 10:
                switch (context) {
                    case 0:
                        width = 40;
                        height = 40;
                        break;
                    case 2:
                        width = 126;
                        height = 92;
                        break;
                    case 3:
                        width = 100;
                        height = 80;
                        break;
                    case 4:
                        width = 100;
                        height = 80;
                }
                break;
            case 22:
                width = Config.wideWidth;
                height = Config.wideHeight;
                break;
            case 33:
                width = Config.largeWidth;
                height = Config.largeHeight;
        }

        // Example: type 1 gives 48<<16 | 36 = 0x00300024. Callers recover the width with >>> 16
        // and the height with & 0xFFFF, so each side must fit in 16 bits.
        return width << 16 & 0xFFFF0000 | height & 0xFFFF;
    }

    /**
     * Writes the image as PNG to filePath, replacing any existing file, and returns the new file
     * size, or 0 if any step fails.
     */
    public static long saveImageToFile(Image sourceImage, int[] precomputedPixels, int targetWidth, int targetHeight, String filePath) {
        OutputStream outputStream = null;
        FileConnection fileConn = null;
        long fileSize = 0L;

        try {
            Image resizedImage = sourceImage;
            int[] pixelData = precomputedPixels;
            int imageWidth = targetWidth;
            int imageHeight = targetHeight;

            // When precomputed pixels are supplied, they are taken as exactly targetWidth by
            // targetHeight and no scaling happens; otherwise the image is shrunk to fit the target
            // and read back as ARGB.
            if (precomputedPixels == null) {
                if (sourceImage.getWidth() > targetWidth || sourceImage.getHeight() > targetHeight) {
                    resizedImage = scaleImage(sourceImage, targetWidth, targetHeight);
                }

                imageWidth = resizedImage.getWidth();
                imageHeight = resizedImage.getHeight();
                pixelData = new int[imageWidth * imageHeight];
                resizedImage.getRGB(pixelData, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            }

            // Encoding comes before the file is opened, so an encoding failure leaves an existing
            // file untouched.
            byte[] encodedImage = PngEncoder.encode(pixelData, imageWidth, imageHeight, (byte) 3);
            fileConn = (FileConnection) Connector.open(filePath);
            if (fileConn.exists()) {
                // The old file is deleted and a new one created rather than overwritten, so no
                // stale bytes remain past the new data.
                fileConn.delete();
            }

            fileConn.create();
            fileConn.setHidden(true);
            outputStream = fileConn.openDataOutputStream();
            outputStream.write(encodedImage);
            outputStream.flush();
            // The size is read after flush so that it counts the bytes just written.
            fileSize = fileConn.fileSize();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            try {
                fileConn.close();
            } catch (Exception e) {
            }
        }

        return fileSize;
    }

    /**
     * Builds a name from the device's Bluetooth address, or from the IMEI property when no local
     * device is available, followed by a random five-digit number and ".png".
     */
    public static String generateUniqueFileName(Vector existingFiles) {
        int fileCount = existingFiles == null ? 0 : existingFiles.size();
        FileRecord fileRecord = null;
        boolean isUnique = false;

        String fileName;
        Random randomGenerator = new Random();
        String baseName = "";
        LocalDevice localDevice = BluetoothTransfer.getLocalDevice();
        String deviceAddress = null;

        if (localDevice != null) {
            deviceAddress = localDevice.getBluetoothAddress();
        } else {
            deviceAddress = System.getProperty("com.nokia.mid.imei");
        }

        fileName = deviceAddress;
        while (!isUnique) {
            // nextInt(90000) + 10000 always gives 10000..99999, so the random part is exactly five
            // digits long.
            int randomSuffix = randomGenerator.nextInt(90000) + 10000;
            baseName = Integer.toString(randomSuffix);
            fileName = deviceAddress + baseName;
            isUnique = true;

            for (int i = 0; i < fileCount; i++) {
                fileRecord = (FileRecord) existingFiles.elementAt(i);
                String existingFileName = fileRecord.getFileName();
                // A prefix test rather than equality, so an existing name that differs only by an
                // added ending such as ".png" or ".png.tmp" also forces a new draw.
                if (existingFileName != null && existingFileName.startsWith(fileName)) {
                    isUnique = false;
                    break;
                }
            }
        }

        String finalFileName = fileName + ".png";
        return finalFileName;
    }

    /**
     * Two passes over folderPath. First every .tmp file is either promoted to its final name, when
     * a checked entry refers to it, or deleted. Then, when entries are given, every .png that no
     * entry refers to is deleted.
     */
    public static void cleanupTempFiles(Vector menuEntries, String folderPath) {
        FileConnection fileConn = null;
        Enumeration fileEnum;
        int entryCount;
        String fileName;
        boolean matched = false;
        try {
            fileConn = (FileConnection) Connector.open(folderPath);
            // The true argument includes hidden files, which matters because saveImageToFile marks
            // the files it writes as hidden.
            fileEnum = fileConn.list("*.tmp", true);
            fileConn.close();
            // With a null list no entry can match, so the first pass deletes every .tmp file in
            // the folder.
            entryCount = menuEntries == null ? 0 : menuEntries.size();

            while (fileEnum.hasMoreElements()) {
                fileName = (String) fileEnum.nextElement();
                matched = false;

                for (int i = 0; i < entryCount; i++) {
                    MenuEntry menuEntry = (MenuEntry) menuEntries.elementAt(i);
                    if (menuEntry.checked) {
                        String tempName = menuEntry.getDisplayText();
                        if (tempName != null && tempName.equals(fileName)) {
                            // Example: "abc.png.tmp" becomes "abc.png". Any file already holding
                            // that name is removed first, so the rename cannot collide.
                            int dotIndex = fileName.lastIndexOf('.');
                            if (dotIndex > -1) {
                                String baseName = fileName.substring(0, dotIndex);
                                fileConn = (FileConnection) Connector.open(folderPath + baseName);
                                if (fileConn.exists()) {
                                    fileConn.delete();
                                }
                                fileConn.close();

                                fileConn = (FileConnection) Connector.open(folderPath + fileName);
                                fileConn.rename(baseName);
                                fileConn.close();

                                matched = true;
                                // The entry is updated to the new name, so the second pass sees it
                                // as referring to the renamed .png and keeps it.
                                menuEntry.setDisplayText(baseName);
                                break;
                            }
                        }
                    }
                }

                if (!matched) {
                    fileConn = (FileConnection) Connector.open(folderPath + fileName);
                    fileConn.delete();
                    fileConn.close();
                }
            }
        } catch (Exception e) {
            // An exception stops the whole first pass; the .tmp files not yet visited stay on
            // disk.
            e.printStackTrace();
        } finally {
            try {
                fileConn.close();
            } catch (Exception e) {
            }
        }

        // The .png pass needs the entry list to know which files are in use, so a null list
        // returns here to avoid deleting every image.
        if (menuEntries == null) {
            return;
        }

        try {
            fileConn = (FileConnection) Connector.open(folderPath);
            fileEnum = fileConn.list("*.png", true);
            Vector pngFiles = new Vector();
            fileConn.close();

            while (fileEnum.hasMoreElements()) {
                pngFiles.addElement(fileEnum.nextElement());
            }

            int pngCount = pngFiles.size();
            boolean[] fileMatches = new boolean[pngCount];
            entryCount = menuEntries == null ? 0 : menuEntries.size();

            for (int i = 0; i < pngCount; i++) {
                fileMatches[i] = false;
            }

            for (int i = 0; i < entryCount; i++) {
                MenuEntry menuEntry = (MenuEntry) menuEntries.elementAt(i);
                // An entry may refer to several files through getDisplayTexts; when it returns
                // null, the single display text is checked instead.
                String[] displayTexts = menuEntry.getDisplayTexts();
                if (displayTexts == null) {
                    displayTexts = new String[1];
                    displayTexts[0] = menuEntry.getDisplayText();
                }

                for (int j = 0; j < displayTexts.length; j++) {
                    if (displayTexts[j] != null) {
                        for (int k = 0; k < pngCount; k++) {
                            // Files already marked are not compared again; a file counts as in use
                            // if any entry refers to it.
                            if (!fileMatches[k]) {
                                String pngName = (String) pngFiles.elementAt(k);
                                if (displayTexts[j].equals(pngName)) {
                                    fileMatches[k] = true;
                                }
                            }
                        }
                    }
                }
            }

            for (int i = 0; i < pngCount; i++) {
                if (!fileMatches[i]) {
                    // Each deletion has its own try, so one failure is printed and the remaining
                    // unreferenced files are still processed.
                    try {
                        String pngName = (String) pngFiles.elementAt(i);
                        fileConn = (FileConnection) Connector.open(folderPath + pngName);
                        fileConn.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            fileConn.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fileConn.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Expects the layout built by formatIsoDateTime ("yyyy-MM-ddTHH:mm:ss" and more); null or
     * anything shorter than 20 characters is returned unchanged. The year is cut to its last two
     * digits.
     */
    public static String shortenDateString(String fullDate, int dateFormat) {
        if (fullDate == null || fullDate.length() < 20) {
            return fullDate;
        }

        String year = fullDate.substring(2, 4);
        String month = fullDate.substring(5, 7);
        String day = fullDate.substring(8, 10);
        String hour = fullDate.substring(11, 13);
        String minute = fullDate.substring(14, 16);
        String second = fullDate.substring(17, 19);

        if (dateFormat == 0) {
            String formattedDate = ResourceNames.getFormatted(107, new String[]{day, month, year, hour, minute, second});
            // Format 0 passes all six fields to resource 107 and then drops the last three
            // characters of the result, which the local name calls removing the seconds.
            String dateWithoutSeconds = formattedDate.substring(0, formattedDate.length() - 3);
            return dateWithoutSeconds;
        } else {
            // Every other format value uses resource 108 with day, month and two-digit year only.
            String mediumDate = ResourceNames.getFormatted(108, new String[]{day, month, year});
            return mediumDate;
        }
    }

    /**
     * Converts milliseconds since the epoch to the default calendar's local fields, then shortens
     * the ISO text with the same dateFormat rules as shortenDateString.
     */
    public static String formatDate(long timestamp, int dateFormat) {
        Date date = new Date(timestamp);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        TimeZone timeZoneInstance = TimeZone.getDefault();
        String isoDateTime = formatIsoDateTime(calendar);
        String result = shortenDateString(isoDateTime, dateFormat);
        return result;
    }

    /**
     * Returns the full ISO-style text for now, including seconds and the offset suffix.
     */
    public static String getCurrentTimestamp() {
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = TimeZone.getDefault();
        String isoDateTime = formatIsoDateTime(calendar);
        return isoDateTime;
    }

    /**
     * Fields 1, 2, 5, 11, 12 and 13 are Calendar YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE
     * and SECOND; MONTH counts from 0, hence the +1. The offset text appended at the end is always
     * "+02:00".
     */
    private static String formatIsoDateTime(Calendar calendar) {
        Calendar cal = calendar;
        StringBuffer dateBuffer = new StringBuffer(50);
        dateBuffer.append(Integer.toString(cal.get(1)));
        dateBuffer.append("-");
        dateBuffer.append(padNumber(cal.get(2) + 1, 2));
        dateBuffer.append("-");
        dateBuffer.append(padNumber(cal.get(5), 2));
        dateBuffer.append("T");
        dateBuffer.append(padNumber(cal.get(11), 2));
        dateBuffer.append(":");
        dateBuffer.append(padNumber(cal.get(12), 2));
        dateBuffer.append(":");
        dateBuffer.append(padNumber(cal.get(13), 2));
        dateBuffer.append("+02:00");

        String isoDateTime = dateBuffer.toString();
        return isoDateTime;
    }

    private static String padNumber(int value, int minDigits) {
        String numberStr = Integer.toString(value);
        // The zeros come from substring(length, 2): 7 gives "07", 12 stays "12", and a value of
        // three or more digits makes substring throw, whatever minDigits says.
        String paddedNumber = "0000".substring(numberStr.length(), 2) + numberStr;
        return paddedNumber;
    }

    /**
     * Returns -1 when the whole text fits in maxWidth; otherwise the number of leading characters
     * to keep before the ellipsis is drawn.
     */
    public static int getTruncationIndex(String text, int maxWidth, Font font) {
        int textLength = text.length();
        int currentWidth = font.stringWidth(ellipsis);
        int charIndex;

        // Measuring starts from the ellipsis width, so the count found leaves room for it.
        // Example: ellipsis 6 px, characters 5 px, maxWidth 20: the widths run 11, 16, 21, the
        // third exceeds 20, and 2 is returned, since "ab" plus the ellipsis is 16 px.
        for (charIndex = 0; currentWidth < maxWidth && charIndex < textLength; charIndex++) {
            int charWidth = font.charWidth(text.charAt(charIndex));
            currentWidth += charWidth;
            if (currentWidth > maxWidth) {
                charIndex++;
                break;
            }
        }

        // Near the end of the text a second check decides whether the whole string fits without an
        // ellipsis; only then is -1 returned.
        if (charIndex >= textLength - 1 && currentWidth - font.stringWidth(ellipsis) <= maxWidth) {
            if (font.stringWidth(text) > maxWidth) {
                int truncateIndex = charIndex - 1;
                return truncateIndex;
            }
            return -1;
        } else {
            int truncateIndex = charIndex - 1;
            return truncateIndex;
        }
    }

    /**
     * Escapes the whole string with escapeXmlBuffer; an empty input yields "" and a null input
     * throws.
     */
    public static String escapeXml(String input) {
        StringBuffer buffer = new StringBuffer(input);
        buffer = escapeXmlBuffer(buffer, 0, input.length());
        String result = buffer.toString();
        return result;
    }

    /**
     * Characters above 127 become hex character references. So do the ASCII punctuation ranges
     * 33..42, 59..64, 91..96 and 123..127. Space, letters, digits and + , - . / : are kept.
     * Example: 'é' becomes "&#xe9;". Scanning always begins at index 0.
     */
    public static StringBuffer escapeXmlBuffer(StringBuffer sb, int start, int length) {
        if (length < 0) {
            throw new IllegalArgumentException();
        } else {
            // length counts source characters still to examine and is clamped to the buffer size;
            // start is not used to move the scan.
            if (length + 0 > sb.length()) {
                length = sb.length();
            }

            int position = 0;

            while (length > 0) {
                char currentChar = sb.charAt(position);
                if (currentChar > 127) {
                    sb.deleteCharAt(position);
                    String hexEntity = toHexEntity(currentChar);
                    sb.insert(position, hexEntity);
                    // Jumping past the inserted reference keeps its own '&', '#' and ';', which
                    // lie in the escaped ranges, from being escaped again, while length still
                    // drops by one source character.
                    position += hexEntity.length();
                } else if (currentChar >= 33 && currentChar < 43
                        || currentChar > 58 && currentChar <= 64
                        || currentChar >= 91 && currentChar <= 96
                        || currentChar >= 123 && currentChar <= 127) {
                    sb.deleteCharAt(position);
                    String hexEntity = toHexEntity(currentChar);
                    sb.insert(position, hexEntity);
                    position += hexEntity.length();
                } else {
                    position++;
                }

                --length;
            }

            return sb;
        }
    }

    private static String toHexEntity(char character) {
        // Lowercase hex with no padding: '<' becomes "&#x3c;".
        String hexEntity = "&#x" + Integer.toHexString(character) + ';';
        return hexEntity;
    }

    /**
     * Splits input into lines no wider than maxWidth in font, breaking at the last space or
     * newline when possible and dropping that separator. Example with 5 px characters and maxWidth
     * 12: "aa bb" becomes "aa" and "bb".
     */
    public static String[] wrapText(String input, int maxWidth, Font font) {
        System.out.println("String: " + input);
        System.out.println("Width: " + maxWidth);

        Vector lines = new Vector();
        int inputLength = input.length();
        int lineStartIndex = 0;
        int currentWidth = 0;

        int spaceIndex = -1;
        int currentIndex = 0;

        while (lineStartIndex < inputLength) {
            while (currentWidth < maxWidth && currentIndex < inputLength) {
                char currentChar;
                if ((currentChar = input.charAt(currentIndex)) == ' ') {
                    spaceIndex = currentIndex;
                } else if (currentChar == '\n') {
                    // A newline fills the line at once, ending the inner loop so the text breaks
                    // there.
                    currentWidth = maxWidth;
                    spaceIndex = currentIndex;
                }

                currentWidth += font.charWidth(currentChar);
                currentIndex++;
            }

            int endIndex = currentIndex;
            // A break at the last space is used only when text remains; once the input is used up,
            // the remainder becomes the last line even if it contains a space.
            if (currentIndex < inputLength && spaceIndex > -1) {
                endIndex = spaceIndex;
                currentIndex = spaceIndex + 1;
                spaceIndex = -1;
            } else if (currentWidth >= maxWidth && currentIndex - 1 > lineStartIndex) {
                // the overflowing character starts the next line; each line keeps at least one character
                currentIndex--;
                endIndex = currentIndex;
            }

            lines.addElement(input.substring(lineStartIndex, endIndex));
            // The next line starts after the consumed space or newline, or at the overflowing
            // character when no separator was found.
            lineStartIndex = currentIndex;
            currentWidth = 0;
        }

        int lineCount = lines.size();
        String[] resultLines = new String[lineCount];

        for (int i = 0; i < lineCount; i++) {
            resultLines[i] = (String) lines.elementAt(i);
        }

        return resultLines;
    }

    /**
     * Parses the address as hexadecimal and writes its low six bytes big-endian: "0123456789AB"
     * gives 01 23 45 67 89 AB. Non-hex text throws NumberFormatException and the buffer is left
     * unchanged.
     */
    public static void writeMacAddress(byte[] buffer, int startIndex, String macAddress) {
        long macValue = Long.parseLong(macAddress, 16);
        buffer[startIndex] = (byte) (int) ((macValue & 0xFF0000000000L) >>> 40 & 255L);
        buffer[startIndex + 1] = (byte) (int) ((macValue & 0xFF00000000L) >>> 32 & 255L);
        buffer[startIndex + 2] = (byte) (int) ((macValue & 0xFF000000L) >>> 24 & 255L);
        buffer[startIndex + 3] = (byte) (int) ((macValue & 0xFF0000L) >>> 16 & 255L);
        buffer[startIndex + 4] = (byte) (int) ((macValue & 0xFF00L) >>> 8 & 255L);
        buffer[startIndex + 5] = (byte) (int) (macValue & 255L);
    }

    /**
     * Hashes the six address bytes followed by the suffix's bytes in the default encoding, then
     * appends a one-byte XOR of the address bytes and the suffix itself after a dot.
     */
    public static String buildPidString(String macAddress, String suffix) {
        byte[] suffixBytes = suffix.getBytes();
        byte[] pidData = new byte[6 + suffixBytes.length];
        writeMacAddress(pidData, 0, macAddress);

        for (int i = 6; i < pidData.length; i++) {
            pidData[i] = suffixBytes[i - 6];
        }

        String md5Hash = Md5.hexDigest(pidData);
        byte[] macBytes = pidData;
        int checksum = 0;

        // XOR of the six address bytes
        for (int i = 0; i < 6; i++) {
            checksum ^= macBytes[i] & 255;
        }

        int checksumValue = checksum;
        // The checksum is unpadded hex: address bytes 01 02 03 04 05 06 XOR to 7 and give "7", so
        // this part is one or two characters long.
        String checksumHex = Integer.toHexString(checksum);
        String pidString = "pid:" + md5Hash.toUpperCase() + checksumHex.toUpperCase() + "." + suffix;
        return pidString;
    }

    /**
     * Unsigned big-endian from the first two bytes: {0x12,0x34} gives 4660 and {0xFF,0xFF} gives
     * 65535.
     */
    public static final int readUint16(byte[] buffer) {
        return (buffer[0] & 0xFF) << 8 | buffer[1] & 0xFF;
    }

    public static Alert createAlert(String message, int delay) {
        alertImage = null;
        // The title is a line break, with no image and no alert type; the default activity
        // indicator is removed as well.
        Alert alert = new Alert("\n", message, null, null);
        alert.setTimeout(delay);
        alert.setIndicator(null);
        return alert;
    }

    public static Alert configureAlert(Alert alert, CommandListener listener) {
        // Modal alerts are returned untouched; only timed alerts get the listener and lose the
        // default dismiss command.
        if (alert.getTimeout() != Alert.FOREVER) {
            if (listener != null) {
                alert.setCommandListener(listener);
            }

            alert.removeCommand(Alert.DISMISS_COMMAND);
        }

        return alert;
    }

    /**
     * Counts every entry, hidden ones included, in the folder for key 7, creating the folder first
     * if it is missing. On an error it returns the count reached so far.
     */
    public static int countFiles() {
        int fileCount = 0;
        FileConnection fileConn = null;

        try {
            fileConn = (FileConnection) Connector.open(FileUtil.getFolderPath(7));
            if (!fileConn.exists()) {
                fileConn.mkdir();
            }

            Enumeration fileEnum = fileConn.list("*", true);

            while (fileEnum.hasMoreElements()) {
                fileCount++;
                fileEnum.nextElement();
            }

            fileConn.close();
        } catch (Exception e) {
            try {
                fileConn.close();
            } catch (Exception ex) {
            }
        }

        return fileCount;
    }

    public static Gauge createGauge() {
        // a spinning busy indicator
        return new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
    }

    // Rotates the pixel array by 90 degrees clockwise.
    public static int[] rotateImagePixels(int[] pixels, int width, int height) {
        // The result is height pixels wide and width pixels tall, so callers must swap the
        // dimensions when they build an image from it.
        int[] rotatedImage = new int[width * height];

        for (int y = 0; y < height; y++) {
            int row = y * width;

            for (int x = 0; x < width; ++x) {
                // Source pixel (x, y) goes to row x, column height-1-y. Example: a 2x2 image A B /
                // C D becomes C A / D B.
                rotatedImage[(x + 1) * height - y - 1] = pixels[row + x];
            }
        }

        return rotatedImage;
    }
}
