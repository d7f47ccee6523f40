/*
 * Converts the diary between an in-memory vector of entries and an XML-like text file. During
 * load, FolioReader drives startElement, characters and endElement. Numbered meta tags first
 * create entries with nine value slots. Each entry body then fills the earliest still-pending
 * entry with its sender, text and images, and pendingEntries links these two phases. writeEntries
 * does the reverse: it emits an index of meta values, then one body per active entry. save and
 * load wrap both steps around the backed-up Diary.txt, and unread totals live in synchronized
 * static fields.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import com.nokia.mid.appl.sensor.TextResources;

/**
 * Reads and writes the diary file and parses its entries.
 */
public final class ElementWriter extends XmlBuilder {

    /**
     * nextId continues after the last entry already in the vector, so it is that entry's id plus
     * one. A null vector is replaced by an empty one and leaves nextId at 0. In single-entry mode,
     * the date and subject given here are copied into the entry that is built when the body
     * closes.
     */
    public ElementWriter(String directory, Vector entries, String date, String subject, String extraValue,
            boolean singleEntry) {
        this.entries = entries;
        this.directory = directory;
        this.subject = subject;
        this.extraValue = extraValue;
        this.date = date;
        this.singleEntry = singleEntry;
        lastTag = -1;
        openedTag = -1;
        if (this.entries == null) {
            this.entries = new Vector();
        } else if (this.entries.size() > 0) {
            nextId = ((MenuEntry) this.entries.elementAt(this.entries.size() - 1)).id + 1;
        }
        innerTagOpen = false;
        tableDepth = 0;
        rowDepth = 0;
        entryDepth = 0;
        pendingEntries = 0;
        textTarget = -1;
        entrySize = 0;
    }

    public final boolean startElement(String tag, Hashtable attributes, int depth) throws ParserException {
        // The tag's position in tagNames selects the case below, and any name not in that table
        // aborts the parse with a ParserException.
        openedTag = indexOfTag(tag, tagNames);
        if (openedTag < 0) {
            throw new ParserException("Diary error:UNKNOWN TAG KEY:" + tag, -1, -1);
        }
        switch (openedTag) {
            case 2: {
                // Meta tags are grouped by their leading number. When it exceeds pendingEntries,
                // the values collected so far become an entry (unless this is the first group) and
                // a fresh vector starts. For example, names 1_a, 1_b and 2_a give levels 1, 1 and
                // 2, so the first group is stored when 2_a arrives and pendingEntries ends at 2.
                String metaName = ((String) attributes.get("name")).toLowerCase();
                // the leading number of a meta name tells which entry it belongs to
                int level = parseLeadingNumber(metaName);
                if (level > pendingEntries) {
                    if (level > 1) {
                        entries.addElement(new MenuEntry(3, nextId, null, entryValues, innerTagOpen, true, -1, 0));
                    }
                    // Nine null slots, indices 0 to 8, are needed because setElementAt cannot grow
                    // a Vector; the initial capacity of 8 simply expands.
                    entryValues = new Vector(8);
                    for (int loop = 0; loop <= 8; loop++) {
                        entryValues.addElement(null);
                    }
                    pendingEntries = level;
                }
                String content = (String) attributes.get("content");
                // entrySize estimates the file space this group takes: each meta adds its content
                // length, its name length and a fixed 28. It is reset only after the final group
                // is stored when tag 1 closes.
                entrySize += content.length();
                entrySize += metaName.length();
                entrySize += 28;
                // The first key in metaNames contained in the name picks the slot, so key order
                // decides overlapping matches. Keys at positions 0, 1, 2, 10 and 14 map to slots
                // 5, 4, 6, 7 and 8; any other match counts toward entrySize but is not stored.
                switch (indexOfContained(metaName, metaNames)) {
                    case 0:
                        entryValues.setElementAt(content, 5);
                        break;
                    case 1:
                        entryValues.setElementAt(content, 4);
                        break;
                    case 2:
                        entryValues.setElementAt(content, 6);
                        break;
                    case 10:
                        entryValues.setElementAt(content, 7);
                        break;
                    case 14:
                        // Slot 8 holds the read flag, and a value of "0" counts toward the static
                        // unreadCount that load publishes.
                        if (content.equals("0")) {
                            unreadCount++;
                        }
                        entryValues.setElementAt(content, 8);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 5:
                tableDepth++;
                break;
            case 6:
                rowDepth++;
                break;
            case 7:
                innerTagOpen = true;
                break;
            case 8: {
                // Element ids decide where the following character data goes. An id containing
                // _sender_name routes it to senderName, and one containing _text_ routes it to
                // text; these are the ids writeEntries produces.
                String id = (String) attributes.get("id");
                if (id != null) {
                    if (id.indexOf("_sender_name") > -1) {
                        textTarget = 1;
                    } else if (id.indexOf("_text_") > -1) {
                        textTarget = 2;
                    }
                }
                break;
            }
            case 9: {
                // Image elements are told apart the same way, and their src is kept until the
                // entry body closes.
                String id = (String) attributes.get("id");
                if (id != null) {
                    String src = (String) attributes.get("src");
                    if (id.indexOf("_sender_image") > -1) {
                        senderImage = src;
                    } else if (id.indexOf("_image_") > -1) {
                        image = src;
                    }
                }
                break;
            }
            case 11:
                entryDepth++;
                break;
            default:
                break;
        }
        lastTag = openedTag;
        return true;
    }

    public final boolean endElement(String tag, int depth) throws ParserException {
        // Unknown closing tags abort the parse, just as unknown opening tags do.
        lastTag = indexOfTag(tag, tagNames);
        if (lastTag < 0) {
            throw new ParserException("DIARY, UNKNOWN TAG KEY:" + tag, -1, -1);
        }
        switch (lastTag) {
            case 1:
                // Closing tag 1 stores the last meta group, which startElement never stores
                // because no higher level follows it, and attaches the accumulated entrySize.
                if (pendingEntries > 0) {
                    MenuEntry entry = new MenuEntry(3, nextId, null, entryValues, innerTagOpen, true, -1, 0);
                    entries.addElement(entry);
                    entry.setSize(entrySize);
                    entrySize = 0;
                }
                break;
            case 5:
                tableDepth--;
                break;
            case 6:
                rowDepth--;
                break;
            case 7:
                innerTagOpen = false;
                break;
            case 11: {
                entryDepth--;
                // Outside single-entry mode, only a body that closes at the outermost level while
                // header entries are pending is processed. Nested closes and bodies without a
                // waiting header are passed over.
                if (!singleEntry && (entryDepth != 0 || pendingEntries <= 0)) {
                    break;
                }
                // The sender name was written with Globals.namePrefix in front, so a longer name
                // has its first six characters removed before it is stored.
                if (senderName.length() > Globals.namePrefix.length()) {
                    senderName = senderName.substring(6, senderName.length());
                }
                // In single-entry mode, the whole entry is built here from the parsed body plus
                // the constructor's date and subject, and no header is consumed.
                if (singleEntry) {
                    if (text == null) {
                        text = "";
                    }
                    entryValues = buildValues(text, date, image, subject, senderImage, senderName);
                    MenuEntry entry = new MenuEntry(3, nextId, null, entryValues, innerTagOpen, true, -1, 0);
                    entries.addElement(entry);
                    break;
                }
                int size = 0;
                // entries.size() - pendingEntries is the earliest header still waiting for a body.
                // With three pending headers at the end of a ten-entry vector, it picks index 7,
                // and the decrement below makes the next body fill index 8.
                MenuEntry entry = (MenuEntry) entries.elementAt(entries.size() - pendingEntries);
                entryValues = entry.getValues();
                entryValues.setElementAt(senderImage, 2);
                // When a directory is given, each image's file size is added to the entry size,
                // and a negative size from FileUtil.getFileSize aborts the parse. Without a
                // directory, only string lengths and fixed amounts count.
                if (directory != null) {
                    int fileSize = 0;
                    if (senderImage != null) {
                        fileSize = FileUtil.getFileSize(directory + senderImage);
                        size += senderImage.length();
                    }
                    if (fileSize <= -1) {
                        throw new ParserException("Diary, image not found:" + senderImage, (byte) 1, -1, -1);
                    }
                    size += fileSize;
                }
                // The fixed amounts added after each value sit alongside the value lengths, and
                // the total replaces the header-based size that was set earlier.
                size += 36;
                entryValues.setElementAt(image, 3);
                if (directory != null) {
                    int fileSize = 0;
                    if (image != null) {
                        fileSize = FileUtil.getFileSize(directory + image);
                        size += image.length();
                    }
                    if (fileSize <= -1) {
                        throw new ParserException("Diary, image not found:" + image, (byte) 1, -1, -1);
                    }
                    size += fileSize;
                }
                size += 30;
                entryValues.setElementAt(senderName, 0);
                // Name and text are measured after XML escaping, the same form in which
                // writeEntries writes them.
                size += TextUtil.escapeXml(senderName).length();
                size += 35;
                entryValues.setElementAt(text, 1);
                size += TextUtil.escapeXml(text).length();
                size += 30;
                size += 30;
                // Resetting the body fields keeps one entry's images, name and text from carrying
                // over into the next body.
                text = "";
                image = null;
                senderName = null;
                senderImage = null;
                entry.setValues(entryValues);
                entry.setSize(size);
                pendingEntries--;
                break;
            }
            default:
                break;
        }
        return true;
    }

    public final void endDocument() {}

    public final boolean characters(String s) {
        try {
            String trimmed;
            if (s != null && (trimmed = s.trim()).length() > 0) {
                // Blank runs are skipped, and any other text is trimmed. It becomes the sender
                // name only while textTarget is 1; otherwise it is message text. A later non-blank
                // run overwrites an earlier one rather than appending to it.
                if (textTarget == 1) {
                    senderName = trimmed;
                } else {
                    text = trimmed;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Index of the first key that is contained in the given string
     */
    private static byte indexOfContained(String s, String[] keys) {
        // Returns -1 when no key is contained, and the byte index limits the search to 127 keys.
        for (byte index = 0; index < keys.length; index++) {
            if (s.indexOf(keys[index]) > -1) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Parses the digits at the start of the string
     *
     * @return the number, or -1 if the string does not start with a digit
     */
    private static int parseLeadingNumber(String s) {
        // Scans digits from the start: "12_name" gives 12 and "name" gives -1. A string made only
        // of digits also gives -1, because the loop ends before anything is parsed.
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                i++;
                continue;
            }
            if (i > 0) {
                return Integer.parseInt(s.substring(0, i));
            }
            break;
        }
        return -1;
    }

    /**
     * Save the strings as xml elements
     *
     * @param showRead whether to write the document frame and the entry index
     * @return number of unread entries
     */
    public static int writeEntries(StringBuffer sb, Vector entries, boolean showRead) {
        // Unread entries are counted only when showRead is true; otherwise the method returns 0.
        int numUnread = 0;
        int firstIndex;
        if (showRead) {
            sb.append(xmlHeader);
            appendSimpleTag(sb, 0, (byte) 1);
            appendSimpleTag(sb, 1, (byte) 2);
            FileRecord record;
            MenuEntry elem;
            int size = entries.size();
            firstIndex = -1;
            int numEntries = 0;
            // The first pass finds the first type-3 record, which becomes index 1 in the written
            // ids, and counts how many such records there are for the header.
            for (int loop = 0; loop < size; loop++) {
                record = (FileRecord) entries.elementAt(loop);
                elem = record.getEntry();
                if (elem.type == 3) {
                    numEntries++;
                    if (firstIndex == -1) {
                        firstIndex = loop;
                    }
                }
            }
            // entry count
            appendNamedContentIndexed(sb, new byte[]{13}, new String[]{"" + numEntries}, true, -1);
            String replied;
            if (numEntries > 0) {
                // Header entries are numbered by position from firstIndex, so a record at loop 4
                // with firstIndex 2 gets index 3, matching the body ids written below. The values
                // pair in order with sectionCodes.
                for (int loop = firstIndex; loop < size; loop++) {
                    record = (FileRecord) entries.elementAt(loop);
                    elem = record.getEntry();

                    if (elem.type == 3) {
                        // Only entries are checked for a "0" flag; other records may have no values.
                        replied = valueAt(elem, 8);
                        if (replied.equals("0")) numUnread++;
                        String[] values = {valueAt(elem, 5), valueAt(elem, 4), valueAt(elem, 6), valueAt(elem, 6),
                                valueAt(elem, 7), replied};
                        appendNamedContentIndexed(sb, sectionCodes, values, true, loop - firstIndex + 1);
                    }
                }
            }
            appendSimpleTag(sb, 1, (byte) 4);
            appendSimpleTag(sb, 3, (byte) 1);
            // The frame opened here stays open while the bodies are written and is closed in
            // reverse order at the end.
            appendAttributeTag(sb, 5, (byte) 1, "id", "diary_entry_content_table");
            appendSimpleTag(sb, 6, (byte) 1);
        } else {
            firstIndex = 0;
        }
        // start writing entries
        int size = entries.size(), index;
        // With no type-3 entries, firstIndex is still -1, so it is moved to size and no bodies are
        // written; without showRead it is 0.
        if (firstIndex < 0) firstIndex = size;
        for (int loop = firstIndex; loop < size; loop++) {
            FileRecord record = (FileRecord) entries.elementAt(loop);
            MenuEntry elem = record.getEntry();
            // Skipped entries still use up a number, because index comes from the position, so the
            // written ids can have gaps.
            if (!elem.active || elem.type != 3) continue;
            index = loop - firstIndex + 1;
            appendAttributeTag(sb, 11, (byte) 2, "id", "diary_entry_" + index);
            appendAttributesTag(sb, 9, (byte) 6, "id", index + "_sender_image", "src", valueAt(elem, 2));
            appendAttributeTag(sb, 8, (byte) 0, "id", index + "_sender_name");
            appendSimpleTag(sb, 7, (byte) 0);
            // sender
            sb.append(Globals.namePrefix);
            String escapeStr = valueAt(elem, 0);
            sb.append(TextUtil.escapeXmlBuffer(new StringBuffer(escapeStr), 0, escapeStr.length()).toString());
            appendSimpleTag(sb, 7, (byte) 3);
            appendSimpleTag(sb, 8, (byte) 5);
            // message
            appendAttributeTag(sb, 8, (byte) 0, "id", index + "_text_" + "1");
            appendSimpleTag(sb, 7, (byte) 0);
            final String message = valueAt(elem, 1);
            sb.append(TextUtil.escapeXmlBuffer(new StringBuffer(message), 0, message.length()).toString());
            appendSimpleTag(sb, 7, (byte) 3);
            appendSimpleTag(sb, 8, (byte) 5);
            // image
            appendAttributesTag(sb, 9, (byte) 6, "id", index + "_image_" + "2", "src", valueAt(elem, 3));
            appendSimpleTag(sb, 11, (byte) 4);
        }

        if (showRead) {
            appendSimpleTag(sb, 6, (byte) 5);
            appendSimpleTag(sb, 5, (byte) 5);
            appendSimpleTag(sb, 3, (byte) 4);
            appendSimpleTag(sb, 0, (byte) 4);
        }
        return numUnread;
    }

    public static void writeDocument(StringBuffer sb, String localAddr, String localNick, String remoteAddr, String remoteNick,
            Vector entries, boolean full, String trailer) {
        // The full flag chooses between two outer and two inner wrapper tags, and it also decides
        // whether writeEntries writes the index frame. The closing tags mirror the opening ones in
        // reverse order.
        if (full) {
            appendTag(sb, 32, false, true);
        } else {
            appendTag(sb, 30, false, true);
        }
        appendHead(sb, localAddr, localNick, remoteAddr);
        if (full) {
            appendTag(sb, 34, false, true);
        } else {
            appendTag(sb, 31, false, true);
        }
        appendTag(sb, 17, false, true);
        writeEntries(sb, entries, full);
        appendTag(sb, 17, true, true);
        if (full) {
            appendTag(sb, 34, true, true);
        } else {
            appendTag(sb, 31, true, true);
        }
        // The list section follows the entry block inside the outer wrapper and uses the same
        // entries vector.
        appendListSection(sb, entries, trailer, false);
        if (full) {
            appendTag(sb, 32, true, true);
            return;
        }
        appendTag(sb, 30, true, true);
    }

    /**
     * Saves the diary entries to the diary file in the given directory
     * and stores the number of unread entries
     *
     * @param directory folder to write to
     * @param entries    vector of Menu  Entries
     */
    public static synchronized void save( final String directory, final Vector entries ) {
        // The whole file is rebuilt from the vector on each save, and the unread count found while
        // writing becomes the global total. Because the method is static synchronized, saves are
        // serialized on the class.
        StringBuffer content = new StringBuffer();
        int numUnread = writeEntries(content, entries, true);
        FileUtil.writeBackedUpString( directory, true, "Diary.txt", content );
        setUnreadTotal( numUnread );
    }

    public static void load(String directory, Vector entries) {
        try {
            // When no content comes back, nothing is parsed and the vector is left untouched.
            StringBuffer sb = FileUtil.readBackedUpString( directory, "Diary.txt", null);
            if (sb != null) {
                // unreadCount is static and shared with the handler, so it is cleared before
                // parsing, and parsed entries are appended to the caller's vector. Only the folder
                // returned by getFolderPath(4) updates the global unread total.
                unreadCount = 0;
                FolioReader.handler = new ElementWriter(directory, entries, null, null, null, false);
                FolioReader.parse(sb);
                if (directory.equals(FileUtil.getFolderPath(4))) {
                    setUnreadTotal(unreadCount);
                }
            }
        } finally{
            // The handler slot is static, so it is cleared even when parsing throws.
            FolioReader.handler = null;
        }
    }

    /**
     * Slots hold Strings or null, and elementAt throws for an index past the end.
     */
    public static String valueAt(MenuEntry entry, int index) {
        return (String) entry.values.elementAt(index);
    }

    public static int indexOfEntry(Vector entries, int type, int id) {
        if (entries == null) {
            return -1;
        }
        int size = entries.size();
        for (int loop = 0; loop < size; loop++) {
            MenuEntry entry = (MenuEntry) entries.elementAt(loop);
            if (entry.type == type && entry.id == id) {
                return loop;
            }
        }
        return -1;
    }

    /**
     * Ids continue from the last entry, or start at 1 for an empty vector; a null vector gives
     * null.
     */
    public static MenuEntry createEntry(Vector entries) {
        if (entries != null) {
            int id = 1;
            if (entries.size() > 0) {
                id = ((MenuEntry) entries.elementAt(entries.size() - 1)).id + 1;
            }
            MenuEntry entry = new MenuEntry(32, id, TextResources.get(131), null, 0);
            entry.setOptions(276);
            return entry;
        }
        return null;
    }

    public static void selectMatchingEntry(EntryList list) {
        Vector entries = list.getEntries();
        // Looks for a type-32 entry whose id equals the last entry's id, the kind createEntry
        // builds, and selects it in the list.
        int id = ((MenuEntry) entries.elementAt(entries.size() - 1)).id;
        int index = indexOfEntry(entries, 32, id);
        if (index > -1) {
            list.selectEntry((FileRecord) (MenuEntry) entries.elementAt(index));
        }
    }

    /**
     * Slot layout: 0 and 5 sender name, 1 text, 2 sender image, 3 image, 4 and 6 subject, 7 date,
     * and 8 the read flag, which starts at "0".
     */
    public static Vector buildValues(String text, String date, String image, String subject, String senderImage,
            String senderName) {
        Vector values = new Vector(8);
        for (int loop = 0; loop <= 8; loop++) {
            values.addElement(null);
        }
        values.setElementAt(subject, 4);
        values.setElementAt(subject, 6);
        values.setElementAt(senderName, 5);
        values.setElementAt("0", 8);
        values.setElementAt(text, 1);
        values.setElementAt(date, 7);
        values.setElementAt(image, 3);
        values.setElementAt(senderImage, 2);
        values.setElementAt(senderName, 0);
        return values;
    }

    public static void markRead(MenuEntry entry) {
        // Setting slot 8 to "1" leaves the entry out of the unread count on the next save.
        entry.getValues().setElementAt("1", 8);
    }

    public static synchronized int getEntryCount() {
        return entryCount;
    }

    public static synchronized void setEntryCount( final int entryCount ) {
        ElementWriter.entryCount = entryCount;
    }

    public static synchronized int getUnreadTotal() {
        return unreadTotal;
    }

    public static synchronized void setUnreadTotal(final int aUnreadTotal) {
        unreadTotal = aUnreadTotal;
    }

    private static int entryCount;
    /**
     * The parser fills unreadCount during load, while unreadTotal is the published value read
     * through the synchronized accessors.
     */
    private static int unreadTotal, unreadCount;
    private boolean singleEntry;
    private byte lastTag;
    private byte openedTag;
    private boolean innerTagOpen;
    private int nextId;
    private String directory;
    private Vector entryValues;
    private String senderImage;
    private String senderName;
    private String image;
    private String text = "";
    private String date;
    private String subject;
    private String extraValue;
    /**
     * Number of header entries created from meta tags whose body has not been read yet.
     */
    private int pendingEntries;
    private int tableDepth;
    private int rowDepth;
    private int entryDepth;
    // 1 while reading the sender name, 2 while reading the text
    private int textTarget;
    /**
     * Running size estimate for the current meta group.
     */
    private int entrySize;
    /**
     * Section codes written with each header entry, paired in order with the values that
     * writeEntries builds.
     */
    private static byte[] sectionCodes = new byte[]{0, 1, 2, 3, 10, 14};
}
