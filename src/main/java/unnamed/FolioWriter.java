/*
 * Turns folio markup into a flat list of ListItem entries and writes such a list back out as
 * markup. As the FolioParser handler, onItem, onStatus and onName receive opening tags, closing
 * tags and text in document order. They share fields for the current section, the open photo group
 * and the kind of text expected next. They append entries to pending, each tagged with a type code
 * and a section code (sectionIdx plus one, so zero before any section). writeFolio walks the
 * entries in order and opens and closes section containers whenever the section code changes,
 * while loadFolio either parses Folio.txt or builds a default folio.
 */
package unnamed;

import com.nokia.mid.appl.sensor.TextResources;
import com.nokia.mid.appl.sensor.Sensor;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Parser state lives in instance fields and is never reset between documents; loadFolio creates a
 * fresh instance for each parse, while the writing and lookup helpers are static and work on any
 * entry vector.
 */
public final class FolioWriter extends XmlWriter
{
    /**
     * Folder prefix joined directly to image file names with no separator added, so it must end
     * with one. When null, image files are not checked and their size counts as zero.
     */
    private String baseDir;
    /**
     * Section table ids: onItem stores the matching index in sectionIdx, and writeFolio names the
     * table it opens with section code minus one.
     */
    private static String[] sectionIds = new String[]{"durian_content_table", "subpage2_content_table", "subpage3_content_table", "subpage4_content_table", "subpage5_content_table"};
    /**
     * Field ids. Indexes 2 and 3 are matched with endsWith because writeFolio prefixes photo-group
     * ids with section and image numbers, as in 2_1_subject, while index 0 must match exactly.
     */
    private static String[] fieldIds = new String[]{"durian_name", "durian_image", "subject", "free_text", "image", "gsm_number"};
    private static String fontStart = "<font face=\"Verdana, Arial, Helvetica, sans-serif\" size=\"2\">";
    private static String fontEnd = "</font>";
    private static String firstPage = "subpage1";
    private static String dividerImage = "divider.png";
    private byte lastKey;
    private byte keyIdx;
    /**
     * Index into sectionIds of the section being read, -1 before the first one.
     */
    private byte sectionIdx;
    /**
     * 1 while a photo group is open, -1 otherwise; it decides whether images and text become
     * entries of their own or are buffered.
     */
    private byte photoGroup;
    /**
     * Index into fieldIds of the field the next text belongs to (0, 2 or 3), or -1 for none.
     * Outside a photo group it is not cleared after use, so later text keeps the same kind until
     * another id changes it.
     */
    private byte inputType;
    /**
     * True between opening and closing tag 7; passed to each text entry created meanwhile.
     */
    private boolean inBold;
    /**
     * Buffered parts of the open photo group, filled by onItem and onName and cleared when the
     * group closes.
     */
    private String photoUrl;
    private String subject;
    private String message;
    /**
     * Indexes passed to appendAttributes together with the five header values in writeFolio, in
     * the same order.
     */
    private static byte[] HEADER_TAGS;

    /**
     * v receives the entries. When it is null a new vector is created, which only this instance
     * holds. dir is the image folder prefix, or null to skip file checks.
     */
    public FolioWriter(Vector v, String dir)
    {
        pending = v;
        lastKey = -1;
        keyIdx = -1;

        if (pending == null)
        {
            pending = new Vector();
        }

        inBold = false;
        sectionIdx = -1;
        photoGroup = -1;
        inputType = -1;
        baseDir = dir;
    }

    /**
     * Handles an opening tag. The key must be in tagNames, and its index picks the action. Entries
     * get section code sectionIdx + 1 and a size estimate made of text length, any image file size
     * and name length, and a fixed markup overhead. Always returns true unless it throws.
     */
    public final boolean onItem(String key, Hashtable h, int lineNumber) throws ParseException
    {
        ListItem e = null;
        keyIdx = findIndex(key, tagNames);

        if (keyIdx < 0)
        {
            throw new ParseException("Folio error:UNKNOWN TAG KEY:" + key, -1, -1);
        }
        else
        {
            switch (keyIdx)
            {
                case 2:
                    String name;

                    // Only a tag 2 whose name attribute equals attributeNames[6], case ignored,
                    // yields the header entry (type 33). A tag 2 without a name attribute throws
                    // NullPointerException from toLowerCase.
                    if ((name = ((String)h.get("name")).toLowerCase()).equalsIgnoreCase(attributeNames[6]))
                    {
                        String content = (String)h.get("content");
                        pending.addElement(e = new ListItem(33, sectionIdx + 1, content, null, 0));
                        int length = 0;

                        // Numeric content counts only its digits, e.g. 12 gives 2 + 33 = 35. Other
                        // content counts frame.png, when baseDir is set, as its size plus its
                        // nine-character name, e.g. a 1000-byte file gives 1000 + 9 + 33 = 1042.
                        try
                        {
                            Integer.parseInt(content);
                            length += content.length();
                        }
                        catch (NumberFormatException ex)
                        {
                            if (baseDir != null)
                            {
                                int size = 0;
                                String imgFName = baseDir + "frame.png";

                                if ((size = FileStore.getFileSize(imgFName)) == -1)
                                {
                                    throw new ParseException("Folio, image not found:" + "frame.png", (byte)1, -1, -1);
                                }

                                length += size + "frame.png".length();
                            }
                        }

                        length += 33;
                        e.setSize(length);
                    }

                    break;
                case 5:
                    String id;
                    int idx;

                    // Only an id found in sectionIds starts a section, and doing so drops any open
                    // photo group. For example subpage3_content_table sets sectionIdx 2, so the
                    // entries that follow get code 3.
                    if ((id = (String)h.get("id")) != null && (idx = findIndex(id, sectionIds)) > -1)
                    {
                        sectionIdx = (byte)idx;
                        photoGroup = -1;
                    }
                    break;
                case 6:
                    id = (String)h.get("id");

                    // A tag 6 with no id inside any section after the first opens a photo group
                    // (photoGroup 1). Until it closes, images, subject and message are buffered
                    // instead of becoming entries of their own.
                    if (sectionIdx > 0 && id == null)
                    {
                        photoGroup = 1;
                    }
                    else
                    {
                        photoGroup = -1;
                    }

                    // falls through: the id also selects the input type
                case 8:
                    // An id ending in fieldIds[2] or fieldIds[3] selects subject or free text, and
                    // fieldIds[0] must match exactly. Any other id, or none, keeps the previous
                    // inputType.
                    if ((id = (String)h.get("id")) != null)
                    {
                        if (id.endsWith(fieldIds[2]))
                        {
                            inputType = 2;
                        }
                        else if (id.endsWith(fieldIds[3]))
                        {
                            inputType = 3;
                        }
                        else if (id.equals(fieldIds[0]))
                        {
                            inputType = 0;
                        }
                    }

                    break;
                case 7:
                    inBold = true;
                    break;
                case 9:
                    id = (String)h.get("id");
                    String iSrc = (String)h.get("src");
                    int length;
                    int size;

                    // Outside a photo group each image becomes a type-10 entry sized as file size
                    // plus name length plus 34, e.g. a 2000-byte a.png gives 2000 + 5 + 34 = 2039.
                    // Inside a group only the source is kept, and a later image replaces an
                    // earlier one.
                    if (photoGroup == -1)
                    {
                        pending.addElement(e = new ListItem(10, sectionIdx + 1, iSrc, null, 0));
                        size = 0;

                        if (baseDir != null)
                        {
                            if ((size = FileStore.getFileSize(baseDir + iSrc)) == -1)
                            {
                                throw new ParseException("Folio, image not found:" + iSrc, (byte)1, -1, -1);
                            }
                        }

                        length = size + iSrc.length();
                        length += 34;
                        e.setSize(length);
                    }
                    else
                    {
                        photoUrl = iSrc;
                    }

                    break;
                case 10:
                    // Tag 10 adds a type-11 divider entry naming dividerImage; unlike the other
                    // entries it gets no size.
                    pending.addElement(e = new ListItem(11, sectionIdx + 1, dividerImage, null, 0));
            }

            lastKey = keyIdx;
            return true;
        }
    }

    /**
     * Handles a closing tag. Closing tag 7 ends bold text. Closing tag 6 while a photo group is
     * open turns the buffered parts into one type-21 entry whose values hold image, subject and
     * message at indexes 0, 1 and 2. It then clears all group state.
     */
    public final boolean onStatus(String value, int lineNumber) throws ParseException
    {
        ListItem e = null;
        // Here the value is a closing tag name, and an unknown one is rejected the same way an
        // unknown opening tag is in onItem.
        lastKey = findIndex(value, tagNames);

        if (lastKey < 0)
        {
            throw new ParseException("FOLIO, UNKNOWN TAG KEY:" + value, -1, -1);
        }
        else
        {
            if (lastKey == 7)
            {
                inBold = false;
            }
            else if (lastKey == 6 && photoGroup > -1)
            {
                Vector v = new Vector();
                v.addElement(photoUrl);
                int length = 0;
                int fileSize = 0;

                // The image part is counted only when both a folder and an image are known: file
                // size, name length and 31.
                if (baseDir != null && photoUrl != null)
                {
                    fileSize = 0;

                    if ((fileSize = FileStore.getFileSize(baseDir + photoUrl)) == -1)
                    {
                        throw new ParseException("Folio, image not found:" + photoUrl, (byte)1, -1, -1);
                    }

                    length += fileSize + photoUrl.length();
                    length += 31;
                }

                v.addElement(subject);

                if (subject != null && subject.length() > 0)
                {
                    length += MediaHelper.escapeXml(subject).length();
                }

                // Fixed overheads are added even for empty parts: 33 here, then 28 and 24 below.
                // For example no image, subject Hi and message Ok give 2 + 33 + 2 + 28 + 24 = 89.
                length += 33;
                v.addElement(message);

                if (message != null && message.length() > 0)
                {
                    length += MediaHelper.escapeXml(message).length();
                }

                length += 28;
                length += 24;

                // A group without message text yields no entry even if it had an image or subject,
                // though its state is still cleared below.
                if (message != null)
                {
                    pending.addElement(e = new ListItem(21, sectionIdx + 1, null, v, inBold, true, -1, 0));
                    e.setSize(length);
                }

                photoGroup = -1;
                inputType = -1;
                subject = null;
                message = null;
                photoUrl = null;
            }

            return true;
        }
    }

    /**
     * Nothing is left to do at the end, because each entry is appended while its tag or text is
     * handled.
     */
    public final void onEnd()
    {
    }

    /**
     * Handles text between tags. Null text, and text that is empty after trimming, is ignored.
     * Outside a photo group, text for fieldIds[0] becomes a type-31 entry and any other text a
     * type-20 entry. Inside a group the text is stored as subject or message, and inputType is
     * then cleared, so only the first text after a field id is kept.
     */
    public final boolean onName(String value)
    {
        ListItem e = null;

        try
        {
            if (value != null && (value = value.trim()).length() > 0)
            {
                if (photoGroup == -1)
                {
                    switch (inputType)
                    {
                        case 0:
                            pending.addElement(e = new ListItem(31, sectionIdx + 1, value, null, inBold, true, -1, 0));
                            // The name entry adds fixed amounts to the 33 overhead, e.g. name Bob
                            // gives 33 + 3 + 38 + 512 + 168 = 754.
                            int length = 33 + MediaHelper.escapeXml(value).length();
                            length += 38;
                            length += 512;
                            length += 168;
                            e.setSize(length);
                            break;
                        default:
                            pending.addElement(e = new ListItem(20, sectionIdx + 1, value, null, inBold, true, -1, 0));
                            // Plain text costs 24 plus its escaped length, e.g. Hello gives 24 + 5
                            // = 29.
                            e.setSize(24 + MediaHelper.escapeXml(value).length());
                    }
                }
                else
                {
                    if (inputType == 2)
                    {
                        this.subject = value;
                    }
                    else if (inputType == 3)
                    {
                        this.message = value;
                    }

                    inputType = -1;
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception is printed and swallowed, and true is still returned, so parsing goes
            // on.
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Writes the entries as folio markup into sb. It works on a new vector holding the same
     * entries, so removing blank rows leaves the caller's vector unchanged. Only entries with
     * active set are written.
     */
    public static void writeFolio(StringBuffer sb, Vector items, boolean removeBlanks)
    {
        Vector v = new Vector();
        int size = items.size();

        for (int i = 0; i < size; ++i)
        {
            v.addElement(items.elementAt(i));
        }

        if (removeBlanks)
        {
            removeBlankRows(v);
        }

        sb.append(doctype);
        appendShortTag(sb, 0, (byte)1);
        // A type-33, code-0 header entry must be present. Otherwise getText on null throws.
        ListItem h = findElement(v, 0, 33, 0);
        String heading = h.getText();
        // Header values: the header entry's text, 0, an empty value and the current timestamp
        // twice.
        String[] headerVals = new String[]{heading, "0", "", MediaHelper.getCurrentTimestamp(), MediaHelper.getCurrentTimestamp()};
        appendAttributes(sb, HEADER_TAGS, headerVals);
        appendShortTag(sb, 3, (byte)1);
        appendShortTag(sb, 4, (byte)1);
        sb.append(fontStart);
        int entryNumber = 0;
        int imageNumber = 0;
        size = v.size();

        for (int i = 0; i < size; ++i)
        {
            ListItem e;

            if ((e = (ListItem)v.elementAt(i)).active)
            {
                // Each change of section code closes the markup of the previous section and opens
                // the table of the new code, which may skip a section left out. Codes above 3 only
                // record the new section and emit no container.
                if (entryNumber != e.index)
                {
                    // Image numbers restart in every section, so ids such as 2_1_image are unique
                    // only together with the section number.
                    imageNumber = 0;
                    // entryNumber still holds the previous code here. For example codes 0, 1, 2 in
                    // turn: the change to 1 opens sectionIds[0] and the firstPage cell, and the
                    // change to 2 closes that cell and opens sectionIds[1].
                    if (entryNumber == 0)
                    {
                        appendTagWithAttribute(sb, 5, (byte)1, "id", sectionIds[0]);
                        appendTagWithAttribute(sb, 6, (byte)2, "id", firstPage);
                        appendShortTag(sb, 11, (byte)2);
                    }
                    else if (entryNumber == 1)
                    {
                        appendShortTag(sb, 11, (byte)4);
                        appendShortTag(sb, 6, (byte)4);

                        appendShortTag(sb, 6, (byte)1);
                        appendTagWithAttribute(sb, 5, (byte)2, "id", sectionIds[e.index - 1]);
                    }
                    else if (entryNumber == 2)
                    {
                        appendShortTag(sb, 5, (byte)4);
                        appendShortTag(sb, 6, (byte)4);
                        appendShortTag(sb, 6, (byte)1);
                        appendTagWithAttribute(sb, 5, (byte)2, "id", sectionIds[e.index - 1]);
                    }
                    else if (entryNumber == 3)
                    {
                        appendShortTag(sb, 5, (byte)4);
                        appendShortTag(sb, 6, (byte)4);
                        appendShortTag(sb, 6, (byte)1);
                        appendTagWithAttribute(sb, 5, (byte)2, "id", sectionIds[e.index - 1]);
                    }

                    entryNumber = e.index;
                }

                switch (e.type)
                {
                    case 10:
                        // Only a section-1 image gets the fieldIds[1] id; elsewhere a plain image
                        // tag is written.
                        if (entryNumber == 1)
                        {
                            appendTagWithAttributes(sb, 9, (byte)6, "id", fieldIds[1], "src", e.label);
                        }
                        else
                        {
                            appendTagWithAttribute(sb, 9, (byte)6, "src", e.label);
                        }

                        break;
                    case 11:
                        appendShortTag(sb, 10, (byte)6);
                        break;
                    case 20:
                    case 31:
                        // In section 1 the text tag gets fieldIds[0] for type 31 and fieldIds[3]
                        // otherwise, ids that onItem maps to inputType 0 and 3 on reload.
                        if (entryNumber == 1)
                        {
                            if (e.type == 31)
                            {
                                appendTagWithAttribute(sb, 8, (byte)0, "id", fieldIds[0]);
                            }
                            else
                            {
                                appendTagWithAttribute(sb, 8, (byte)0, "id", fieldIds[3]);
                            }
                        }
                         else
                        {
                            appendShortTag(sb, 8, (byte)0);
                        }

                        if (e.bold)
                        {
                            appendShortTag(sb, 7, (byte)0);
                        }

                        // The label must be non-null, since new StringBuffer(null) throws
                        // NullPointerException.
                        StringBuffer escaped = MediaHelper.escapeXmlRange(new StringBuffer(e.label), 0, e.label.length());
                        sb.append(escaped.toString());

                        if (e.bold)
                        {
                            appendShortTag(sb, 7, (byte)3);
                        }

                        appendShortTag(sb, 8, (byte)5);
                        break;
                    case 21:
                        // Each photo group becomes its own cell, with ids from section and image
                        // number. For example the second group in section 3 writes 3_2_subject,
                        // 3_2_free_text and 3_2_image. The subject is always bold, and the message
                        // is bold only when the entry is.
                        ++imageNumber;
                        appendShortTag(sb, 6, (byte)2);
                        appendShortTag(sb, 11, (byte)2);
                        String subject;

                        // Each part is written only when present, in the order subject, message,
                        // image, though values store image first.
                        if ((subject = (String)e.values.elementAt(1)) != null)
                        {
                            appendTagWithAttribute(sb, 8, (byte)0, "id", entryNumber + "_" + imageNumber + "_" + fieldIds[2]);
                            appendShortTag(sb, 7, (byte)0);
                            escaped = MediaHelper.escapeXmlRange(new StringBuffer(subject), 0, subject.length());
                            sb.append(escaped.toString());
                            appendShortTag(sb, 7, (byte)3);
                            appendShortTag(sb, 8, (byte)5);
                        }

                        String message;

                        if ((message = (String)e.values.elementAt(2)) != null)
                        {
                            appendTagWithAttribute(sb, 8, (byte)0, "id", entryNumber + "_" + imageNumber + "_" + fieldIds[3]);

                            if (e.bold)
                            {
                                appendShortTag(sb, 7, (byte)0);
                            }

                            escaped = MediaHelper.escapeXmlRange(new StringBuffer(message), 0, message.length());
                            sb.append(escaped.toString());

                            if (e.bold)
                            {
                                appendShortTag(sb, 7, (byte)3);
                            }

                            appendShortTag(sb, 8, (byte)5);
                        }

                        String img;

                        if ((img = (String)e.values.elementAt(0)) != null)
                        {
                            appendTagWithAttributes(sb, 9, (byte)6, "id", entryNumber + "_" + imageNumber + "_" + fieldIds[4], "src", img);
                        }

                        appendShortTag(sb, 11, (byte)4);
                        appendShortTag(sb, 6, (byte)4);
                        break;
                    // Other types, such as the header types 33 and 34, produce no output in the
                    // loop; the type-33 text went into the header attributes above.
                    default:
                }
            }
        }

        // These closing tags undo the last section's opening (the first page's cell, or a later
        // section's table; nothing when only section 0 was written), then the font, body and
        // root, in reverse order of how they were opened.
        if (entryNumber > 0)
        {
            appendShortTag(sb, entryNumber == 1 ? 11 : 5, (byte)4);
            appendShortTag(sb, 6, (byte)4);
            appendShortTag(sb, 5, (byte)4);
        }
        sb.append(fontEnd);
        appendShortTag(sb, 4, (byte)4);
        appendShortTag(sb, 3, (byte)4);
        appendShortTag(sb, 0, (byte)4);
    }

    /**
     * Writes a full document: the head with both parties' addresses and nicknames, the
     * modification time of Folio.txt, the folio markup with blank rows removed, the diary entries
     * from DiaryWriter, and whatever appendFiles writes for items and prefix. When Folio.txt is
     * missing, getFolioModified returns null and StringBuffer.append writes the text null.
     */
    public static void writeSection(StringBuffer sb, String localAddr, String localNick, String remoteAddr, String remoteNick, Vector items, String prefix) throws IOException
    {
        appendTag(sb, 0, false, true);
        appendHead(sb, localAddr, localNick, remoteAddr, remoteNick);
        appendTag(sb, 1, false, true);
        appendTag(sb, 40, false, true);
        sb.append(getFolioModified(FileStore.getFolderPath(4), 0));
        appendTag(sb, 40, true, true);
        appendTag(sb, 17, false, true);
        writeFolio(sb, items, true);
        appendTag(sb, 17, true, true);
        appendTag(sb, 1, true, true);
        appendTag(sb, 25, false, true);
        appendTag(sb, 17, false, true);
        DiaryWriter.writeEntries(sb, items, true);
        appendTag(sb, 17, true, true);
        appendTag(sb, 25, true, true);
        appendFiles(sb, localAddr, remoteAddr, items, prefix, true);
        appendTag(sb, 0, true, true);
    }

    /**
     * Writes only the head inside tag 23, with no folio or diary content.
     */
    public static void writeSimpleSection(StringBuffer sb, String localAddr, String localNick, String remoteAddr, String remoteNick)
    {
        appendTag(sb, 23, false, true);
        appendHead(sb, localAddr, localNick, remoteAddr, remoteNick);
        appendTag(sb, 23, true, true);
    }

    /**
     * Writes all entries, blank rows included, to Folio.txt in folderPath; static synchronized, so
     * two saves never run at once.
     */
    public static synchronized void saveFolio(String folderPath, Vector v) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        writeFolio(sb, v, false);
        FileStore.saveBuffer(folderPath, true, "Folio.txt", sb);
    }

    /**
     * Fills v by parsing Folio.txt from folderPath with a fresh FolioWriter that checks images in
     * the same folder. A parse error, such as a missing image, propagates after the finally block
     * has reset the parser. Without a file it appends a default folio instead: header entries in
     * code 0, a title, note and picture in code 1, and five photo-group entries in each of codes 2
     * and 3.
     */
    public static void loadFolio(String folderPath, Vector v) throws IOException, ParseException
    {
        try
        {
            StringBuffer sb = FileStore.loadBuffer(folderPath, "Folio.txt", null);

            if (sb != null)
            {
                FolioWriter csb = new FolioWriter(v, folderPath);
                FolioParser.setHandler(csb);
                FolioParser.parse(sb);
            }
            else
            {
                if (v == null)
                {
                    v = new Vector();
                }

                // The header entry goes first; writeFolio and getHeaderTitle find it by type 33
                // and code 0.
                v.addElement(new ListItem(33, 0, "frame.png", null, true, true, -1, 0));
                v.addElement(new ListItem(34, 0, TextResources.get(236), null, false, true, -1, 0));
                v.addElement(new ListItem(31, 1, TextResources.get(235), null, true, true, -1, 0));
                v.addElement(new ListItem(20, 1, TextResources.get(236), null, false, true, -1, 0));
                v.addElement(new ListItem(10, 1, "image1.png", null, 0));

                // Its picture is the placeholder until the user sets one: a saved folio names the
                // file, and the parser refuses a folio whose picture file is missing.
                if (FileStore.getFileSize(folderPath + "image1.png") == -1)
                {
                    MediaHelper.saveImage(MediaHelper.getPlaceholderImage(), null, 1000, 1000, folderPath + "image1.png");
                }
                String[] menuItems;

                // Language 0 uses texts 14 to 18 and any other language uses 237 to 241 as the
                // subjects of the five section-2 groups.
                if (Sensor.language == 0)
                {
                    menuItems = new String[]{TextResources.get(14), TextResources.get(15), TextResources.get(16), TextResources.get(17), TextResources.get(18)};
                }
                else
                {
                    menuItems = new String[]{TextResources.get(237), TextResources.get(238), TextResources.get(239), TextResources.get(240), TextResources.get(241)};
                }

                Vector items;
                int i;

                for (i = 0; i < menuItems.length; ++i)
                {
                    items = new Vector();
                    // Values follow the photo-group order: no image, a subject, and default text
                    // 233 as the message. removeBlankRows drops such a row when writing a section
                    // if the entry's getText returns null.
                    items.addElement(null);
                    items.addElement(menuItems[i]);
                    items.addElement(TextResources.get(233));
                    v.addElement(new ListItem(21, 2, null, items, false, true, -1, 0));
                }

                if (Sensor.language == 0)
                {
                    menuItems = new String[]{TextResources.get(19), TextResources.get(20), TextResources.get(21), TextResources.get(22), TextResources.get(23)};
                }
                else
                {
                    menuItems = new String[]{TextResources.get(242), TextResources.get(243), TextResources.get(244), TextResources.get(245), TextResources.get(246)};
                }

                // Same as above for section 3, with texts 19 to 23 or 242 to 246.
                for (i = 0; i < menuItems.length; ++i)
                {
                    items = new Vector();
                    items.addElement(null);
                    items.addElement(menuItems[i]);
                    items.addElement(TextResources.get(233));
                    v.addElement(new ListItem(21, 3, null, items, false, true, -1, 0));
                }
            }
        }
        finally
        {
            // The static parser hook is cleared even if parsing throws, so no builder stays
            // attached to FolioParser.
            FolioParser.reset();
        }
    }

    /**
     * Linear search from index start for an entry with the given type and section code, e.g. type
     * 33 and code 0 finds the header.
     */
    public static ListItem findElement(Vector v, int start, int type, int code)
    {
        int size = v.size();

        for (int i = start; i < size; ++i)
        {
            Object cmp;
            ListItem e;

            // Non-ListItem elements are skipped. This returns the first match, or null when none
            // is found.
            if ((cmp = v.elementAt(i)) instanceof ListItem && (e = (ListItem)cmp).type == type && e.index == code)
            {
                return e;
            }
        }

        return null;
    }

    /**
     * Text of the first type-10 image entry in section 1, or null when there is none.
     */
    public static String getFolioName(Vector v)
    {
        ListItem e;
        return (e = findElement(v, 0, 10, 1)) != null ? e.getText() : null;
    }

    /**
     * Label of the first type-31 entry in section 1, the field written with fieldIds[0], or null.
     */
    public static String getFolioTitle(Vector v)
    {
        ListItem e;
        return (e = findElement(v, 0, 31, 1)) != null ? e.label : null;
    }

    /**
     * Label of the first type-20 text entry in section 1, or null.
     */
    public static String getFolioNote(Vector v)
    {
        ListItem e;
        return (e = findElement(v, 0, 20, 1)) != null ? e.label : null;
    }

    /**
     * Returns the title of the first ItemInfo whose code is 10. If none has it, including for an
     * empty vector, the fixed text ADDRESS NOT FOUND is returned instead of null.
     */
    public static String getSenderId(Vector items)
    {
        int length = items.size();
        ItemInfo t;

        for (int i = 0; i < length; ++i)
        {
            // Every element here is cast to ItemInfo, so a vector holding anything else throws
            // ClassCastException.
            if ((t = (ItemInfo)items.elementAt(i)).code == 10)
            {
                return t.title;
            }
        }

        return "ADDRESS NOT FOUND";
    }

    /**
     * Formats the last-modified time of Folio.txt in folderPath. Returns null when the file does
     * not exist or an IOException occurs.
     */
    public static String getFolioModified(String folderPath, int format)
    {
        FileConnection fc = null;

        String result;

        try
        {
            fc = (FileConnection)Connector.open(folderPath + "Folio.txt");

            if (!fc.exists())
            {
                return null;
            }

            result = MediaHelper.formatTime(fc.lastModified(), format);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                // fc is still null if Connector.open threw; the resulting exception, like any
                // failure to close, is ignored.
                fc.close();
            }
            catch (Exception ignored)
            {
            }
        }

        return result;
    }

    /**
     * True when Folio.txt exists in the folder FileStore.getFolderPath(4) gives, the same folder
     * writeSection reads the time from.
     */
    public static boolean folioExists()
    {
        return getFolioModified(FileStore.getFolderPath(4), 0) != null;
    }

    /**
     * Throws NullPointerException when there is no type-33, code-0 entry.
     */
    public static String getHeaderTitle(Vector items)
    {
        ListItem e = findElement(items, 0, 33, 0);
        return e.getText();
    }

    /**
     * Removes, in place, each type-21 entry that has values, a null getText, and a value equal to
     * default text 233. Walking backwards keeps removals from shifting entries not yet visited.
     * Setting k to the size ends the inner loop after one removal, so the same index is never
     * removed twice. Every element must be a ListItem, or the cast throws.
     */
    private static Vector removeBlankRows(Vector items)
    {
        int size = items.size();

        for (int i = size - 1; i >= 0; --i)
        {
            ListItem e = (ListItem)items.elementAt(i);

            if (e.getType() == 21 && e.values != null && e.getText() == null)
            {
                for (int k = 0; k < e.values.size(); ++k)
                {
                    Object o;

                    if ((o = e.values.elementAt(k)) instanceof String && o.equals(TextResources.get(233)))
                    {
                        items.removeElementAt(i);
                        k = e.values.size();
                    }
                }
            }
        }

        return items;
    }

    static
    {
        HEADER_TAGS = new byte[]{6, 7, 8, 9, 4};
    }
}
