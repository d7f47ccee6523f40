package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.nokia.mid.appl.sensor.Config;

public class XmlBuilder {
    public static String xmlHeader = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r";
    public static final String[] htmlTags;
    public static final String[] attributeNames;
    public static final String[] protocolTags;
    public Vector children;
    
    public boolean checkElement(final String s, final Hashtable hashtable, final int n) throws ParseException {
        return true;
    }
    
    public boolean checkValue(final String s, final int n) throws ParseException {
        return true;
    }
    
    public void reset() {
    }
    
    public boolean checkName(final String s) {
        return true;
    }
    
    /**
     * Case-insensitive lookup; returns -1 when absent, and the byte result limits tables to 127
     * entries.
     */
    public static byte indexOf(final String s, final String[] array) {
        for (byte b = 0; b < array.length; ++b) {
            if (array[b].equalsIgnoreCase(s)) {
                return b;
            }
        }
        return -1;
    }
    
    public static String getRequired(final Hashtable hashtable, final String s) throws ParseException {
        final String s2;
        if ((s2 = (String)hashtable.get(s)) != null) {
            return s2;
        }
        throw new ParseException("content missing", -1, -1);
    }
    
    protected static void appendNamedContent(final StringBuffer sb, final byte[] array, final String[] array2) {
        appendNamedContentIndexed(sb, array, array2, false, -1);
    }
    
    /**
     * When b is false the entries are wrapped in head tags; when b is true and n is non-negative,
     * each name gets an "n-" prefix.
     */
    protected static void appendNamedContentIndexed(final StringBuffer sb, final byte[] array, final String[] array2, final boolean b, final int n) {
        if (array != null && array2 != null) {
            if (!b) {
                appendSimpleTag(sb, 1, (byte)1);
            }
            for (int length = array.length, i = 0; i < length; ++i) {
                String s;
                if (b) {
                    if (n > -1) {
                        s = new StringBuffer().append(n).append("-").append(attributeNames[array[i]]).toString();
                    }
                    else {
                        s = attributeNames[array[i]];
                    }
                }
                else {
                    s = attributeNames[array[i]];
                }
                // Each entry becomes a self-closing meta tag, pairing the name at array[i] with
                // the content at array2[i], so both arrays must be equally long.
                appendTagWithAttributes(sb, 2, (byte)6, "name", s, "content", array2[i]);
            }
            if (!b) {
                appendSimpleTag(sb, 1, (byte)4);
            }
        }
    }
    
    public static void appendMessageHeader(final StringBuffer sb, final String localAddr, final String localNick, final String remoteAddr) {
        appendTag(sb, 3, false, true);
        appendElement(sb, 6, null, "1.0");
        appendElement(sb, 7, null, StorageHelper.getCurrentTimestamp());
        appendTag(sb, 3, true, true);
        appendTag(sb, 4, false, true);
        appendElement(sb, 8, null, "");
        appendElement(sb, 9, null, remoteAddr);
        appendElement(sb, 10, null, remoteAddr);
        appendElement(sb, 11, null, "");
        appendTag(sb, 4, true, true);
        appendTag(sb, 5, false, true);
        appendElement(sb, 8, null, localNick);
        appendElement(sb, 9, null, localAddr);
        appendElement(sb, 10, " source=\"1\"", localAddr);
        appendElement(sb, 11, " source=\"1\" lonely=\"0\"", "-");
        appendElement(sb, 12, null, StorageHelper.buildPidString(localAddr, localNick));
        appendElement(sb, 13, null, "");
        // The unbuddy element is "0" when remoteAddr is a buddy and "1" otherwise.
        if (AddressUtil.isBuddy(remoteAddr)) {
            appendElement(sb, 14, null, "0");
        }
        else {
            appendElement(sb, 14, null, "1");
        }
        appendElement(sb, 15, null, Config.platformName);
        appendTag(sb, 5, true, true);
    }
    
    /**
     * When b is set, entries before the first type-3 entry go under my-pages and the rest under
     * recent-diary; empty sections are still written.
     */
    public static void appendFileList(final StringBuffer sb, final Vector vector, final String s, final boolean b) throws IOException {
        appendTag(sb, 18, false, true);
        if (b) {
            appendTag(sb, 37, false, true);
        }
        boolean b2 = true;
        for (int size = vector.size(), i = 0; i < size; ++i) {
            final MenuEntry menuEntry = (MenuEntry)vector.elementAt(i);
            String[] array;
            if ((array = menuEntry.getDisplayTexts()) == null) {
                final String displayText;
                if ((displayText = menuEntry.getDisplayText()) == null) {
                    continue;
                }
                array = new String[] { displayText };
            }
            if (b && menuEntry.type == 3 && b2) {
                b2 = false;
                appendTag(sb, 37, true, true);
                appendTag(sb, 38, false, true);
            }
            for (int i2 = 0; i2 < array.length; ++i2) {
                String fileName = array[i2];
                // Each file is opened just to read its size, and the element content is the bare
                // file name.
                final FileConnection open = (FileConnection)Connector.open(new StringBuffer().append(s).append(fileName).toString());
                try {
                    appendElement(sb, 19, new StringBuffer().append(" size=\"").append(open.fileSize()).append("\"").toString(), fileName);
                }
                finally {
                    open.close();
                }
            }
        }
        if (b) {
            if (b2) {
                appendTag(sb, 37, true, true);
                appendTag(sb, 38, false, true);
            }
            appendTag(sb, 38, true, true);
            appendTag(sb, 39, false, true);
            appendTag(sb, 39, true, true);
        }
        appendTag(sb, 18, true, true);
        if (b) {
            appendTag(sb, 41, false, true);
            appendTag(sb, 41, true, true);
        }
    }
    
    public static void appendTag(final StringBuffer sb, final int n, final boolean b, final boolean b2) {
        if (b) {
            sb.append("</");
        }
        else {
            sb.append("<");
        }
        sb.append(XmlBuilder.protocolTags[n]);
        sb.append(">");
        if (b2) {
            sb.append("\r");
        }
    }
    
    private static void appendElement(final StringBuffer sb, final int n, final String s, final String s2) {
        sb.append("<");
        sb.append(XmlBuilder.protocolTags[n]);
        if (s != null) {
            sb.append(s);
        }
        sb.append(">");
        sb.append(s2);
        sb.append("</");
        sb.append(XmlBuilder.protocolTags[n]);
        sb.append(">");
        sb.append("\r");
    }
    
    static void appendSimpleTag(final StringBuffer sb, final int n, final byte b) {
        appendTagWithAttributes(sb, n, b, null, null, null, null);
    }
    
    static void appendAttributeTag(final StringBuffer sb, final int n, final byte b, final String s, final String s2) {
        appendTagWithAttributes(sb, n, b, s, s2, null, null);
    }
    
    static void appendTagWithAttributes(final StringBuffer sb, final int n, final byte b, final String s, final String s2, final String s3, final String s4) {
        // Kinds 0, 1, 2 and 6 open a tag; any other kind closes it, and kind 6 is self-closing.
        if (b != 0 && b != 1 && b != 2 && b != 6) {
            sb.append("</");
        }
        else {
            sb.append("<");
        }
        sb.append(XmlBuilder.htmlTags[n]);
        if (s != null && s2 != null) {
            sb.append(" ");
            sb.append(s);
            sb.append("=");
            sb.append("\"");
            sb.append(s2);
            sb.append("\"");
        }
        if (s3 != null && s4 != null) {
            sb.append(" ");
            sb.append(s3);
            sb.append("=");
            sb.append("\"");
            sb.append(s4);
            sb.append("\"");
        }
        if (b == 6) {
            sb.append(" />");
        }
        else {
            sb.append(">");
        }
        // Kinds 1 and 4 end with a line break; kinds 2, 5 and 6 add a tab for the next line.
        switch (b) {
            case 1:
            case 4: {
                sb.append("\r");
                return;
            }
            case 2:
            case 5:
            case 6: {
                sb.append("\r\t");
                break;
            }
            default:
                break;
        }
    }
    
    public static void appendWrappedBody(final StringBuffer sb, final String localAddr, final String localNick, final String remoteAddr, final String remoteNick) {
        appendTag(sb, 22, false, true);
        appendMessageHeader(sb, localAddr, localNick, remoteAddr);
        appendTag(sb, 22, true, true);
    }
    
    public static void appendErrorCode(final StringBuffer sb, final String localAddr, final String localNick, final String remoteAddr, final String remoteNick) {
        appendTag(sb, 20, false, true);
        appendMessageHeader(sb, localAddr, localNick, remoteAddr);
        appendTag(sb, 24, false, true);
        sb.append("ERROR CODE");
        appendTag(sb, 24, true, true);
        appendTag(sb, 20, true, true);
    }
    
    public static void appendWrappedSection(final StringBuffer sb, final String localAddr, final String localNick, final String remoteAddr, final String remoteNick) {
        appendTag(sb, 21, false, true);
        appendMessageHeader(sb, localAddr, localNick, remoteAddr);
        appendTag(sb, 21, true, true);
    }
    
    static {
        htmlTags = new String[] { "html", "head", "meta", "body", "center", "table", "tr", "b", "p", "img", "hr", "td", "text", "font", "br" };
        attributeNames = new String[] { "durian-name", "durian-id", "bt-mac-address", "bt-antwerp-address", "creation_time", "match-code", "frame", "download_count", "group_code", "update_time", "receiving-time", "new-item", "anonymous", "total_diary_count", "read-status", "creation-time" };
        protocolTags = new String[] { "durian-pages-xhtml", "durian-pages", "durian-message-xhtml", "durian-protocol-info", "durian-receiver-info", "durian-sender-info", "version", "time", "durian-name", "durian-id", "bt-mac-address", "antwerp-bt-mac-address", "durian-peer-id", "antwerp-peer-id", "unbuddy", "platform", "durian-message", "xhtml", "durian-images", "image", "durian-nak", "durian-binary-data-ack", "durian-xhtml-received", "durian-pages-download", "error-code", "durian-recent-diary", "durian-become-buddy", "durian-pages-become-buddy-resp", "status", "pages-required", "durian-diary-entry-xhtml", "durian-diary-entry", "durian-full-diary-xhtml", "durian-full-diary", "full-diary", "accepted", "rejected", "my-pages", "recent-diary", "shared-folder", "update-time", "block-list" };
    }
}
