package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The message document (durian-message): a short XHTML page with the sender's nickname and
 * address as meta tags, a subject, a text and any pictures.
 *
 * A message is a Vector of ListItem rows, as in a folio: type 31 the subject (label), type 20
 * the text (label), type 10 a picture (label = file name under the base path). A message read
 * back also holds a type-8 row whose label is the sender's nickname (meta "durian-name").
 *
 * writeTagRequest writes the protocol message (root durian-message-xhtml) that sends it, with the
 * pictures listed in durian-images. On the receiving side HtmlTagParser hands the xhtml section
 * to a CharHandler, whose pending list then holds the rows; saveMessage stores them as
 * Message.txt in the message's folder, where the pictures are written afterwards.
 */
public final class CharHandler extends XmlWriter
{
    private static String[] fieldIds = new String[]{"subject", "free_text", "image"};
    private char box;
    private int role;

    /**
     * box is the message box the document is read into ('I' inbox); the rows do not depend on it.
     */
    public CharHandler(Vector v, char box)
    {
        pending = v;

        if (pending == null)
        {
            pending = new Vector();
        }

        this.box = box;
        role = -1;
    }

    public boolean onItem(String key, Hashtable h, int lineNumber) throws ParseException
    {
        byte keyIdx = findIndex(key, tagNames);

        if (keyIdx < 0)
        {
            throw new ParseException("Message error:UNKNOWN TAG KEY:" + key, -1, -1);
        }

        switch (keyIdx)
        {
            case 2:
                String name = (String)h.get("name");
                String content = (String)h.get("content");

                // Only the durian-name meta becomes a row; the address meta is not read back.
                if (name != null && content != null && name.equalsIgnoreCase(attributeNames[0]))
                {
                    pending.addElement(new ListItem(8, 1, content, null, 0));
                }

                break;
            case 8:
                String id = (String)h.get("id");

                if (fieldIds[0].equals(id))
                {
                    role = 31;
                }
                else if (fieldIds[1].equals(id))
                {
                    role = 20;
                }
                else
                {
                    role = -1;
                }

                break;
            case 9:
                String src = (String)h.get("src");

                if (src != null)
                {
                    pending.addElement(new ListItem(10, 1, src, null, 0));
                }

                break;
        }

        return true;
    }

    /**
     * A closing tag that is not an XHTML tag (the enclosing xhtml) is left to the caller.
     */
    public boolean onStatus(String value, int lineNumber) throws ParseException
    {
        byte keyIdx = findIndex(value, tagNames);

        if (keyIdx < 0)
        {
            return false;
        }

        if (keyIdx == 8)
        {
            role = -1;
        }

        return true;
    }

    public boolean onName(String value)
    {
        if (value != null && (value = value.trim()).length() > 0 && role > -1)
        {
            pending.addElement(new ListItem(role, 1, value, null, 0));
            role = -1;
        }

        return true;
    }

    /**
     * Writes the message protocol document: head, the message page inside durian-message, and
     * the list of the pictures' files, which are sent afterwards in the same order.
     */
    public static void writeTagRequest(StringBuffer sb, String localAddr, String localNick, String remoteAddr, String remoteNick, Vector list, String basePath) throws IOException
    {
        appendTag(sb, 2, false, true);
        appendHead(sb, localAddr, localNick, remoteAddr, remoteNick);
        appendTag(sb, 16, false, true);
        appendTag(sb, 17, false, true);
        writeMessage(sb, localNick, localAddr, list);
        appendTag(sb, 17, true, true);
        appendTag(sb, 16, true, true);
        appendFiles(sb, localAddr, remoteAddr, list, basePath, false);
        appendTag(sb, 2, true, true);
    }

    /**
     * Writes the message page. Rows of other types (such as the type-8 sender row) are skipped;
     * the nickname and address given are written as meta tags.
     */
    static void writeMessage(StringBuffer sb, String nick, String addr, Vector msg)
    {
        sb.append(doctype);
        appendShortTag(sb, 0, (byte)1);
        appendAttributes(sb, new byte[]{0, 2}, new String[]{nick == null ? null : MediaHelper.escapeXml(nick), addr});
        appendShortTag(sb, 3, (byte)1);
        int size = msg.size();

        for (int i = 0; i < size; ++i)
        {
            ListItem e = (ListItem)msg.elementAt(i);

            switch (e.type)
            {
                case 31:
                case 20:
                    appendTagWithAttribute(sb, 8, (byte)0, "id", e.type == 31 ? fieldIds[0] : fieldIds[1]);
                    sb.append(MediaHelper.escapeXmlRange(new StringBuffer(e.label), 0, e.label.length()).toString());
                    appendShortTag(sb, 8, (byte)5);
                    break;
                case 10:
                    appendTagWithAttributes(sb, 9, (byte)6, "id", fieldIds[2], "src", e.label);
                    break;
                default:
            }
        }

        appendShortTag(sb, 3, (byte)4);
        appendShortTag(sb, 0, (byte)4);
    }

    /**
     * The sender's Bluetooth address, from the parsed protocol records (ItemInfo code 10).
     */
    public static String getSender(Vector items)
    {
        return FolioWriter.getSenderId(items);
    }

    /**
     * The sender's nickname, from the message's type-8 row.
     */
    public static String getSessionId(Vector msg)
    {
        return getLabel(msg, 8);
    }

    public static String getTitle(Vector msg)
    {
        return getLabel(msg, 31);
    }

    public static String getText(Vector msg)
    {
        return getLabel(msg, 20);
    }

    private static String getLabel(Vector msg, int type)
    {
        ListItem e;
        return (e = FolioWriter.findElement(msg, 0, type, 1)) != null ? e.label : null;
    }

    /**
     * Creates the message folder dir and saves the message page there as Message.txt. title and
     * text are not read (the caller passes null); the message's own rows give them.
     */
    public static void saveMessage(String dir, String title, String text, String nick, String addr, Vector msg) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        writeMessage(sb, nick, addr, msg);
        FileStore.saveBuffer(dir, true, "Message.txt", sb);
    }
}
