package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Tag parser that converts markup tags into a flat list of ItemInfo records.
 * Uses a state machine with an internal XmlWriter for nested subsections.
 */
public class HtmlTagParser extends XmlWriter {

    private int currentTag;                    // currently open top-level tag
    private int tagType;                       // temporary tag index during parsing
    private int nestedTag;                     // currently open nested section tag
    private boolean inNested;                   // true while inside a nested section
    private XmlWriter nestedHandler;            // handler for nested sections
    private Vector results;                    // list of parsed records (pending list wrapper)
    String senderAddress;               // last text of tag 9, passed to the tag 31 writer
    String senderNick;                  // last text of tag 8, passed to the tag 31 writer

    public HtmlTagParser(Vector pending) {
        // pending is set before the null check, which then swaps in an empty Vector.
        super.pending = pending;
        currentTag = -1;
        tagType = -1;
        nestedTag = -1;
        inNested = false;
        results = new Vector();
        // Slot 0 is reserved for the pending list, which getResults fills in. Nested sections are
        // appended from slot 1.
        results.addElement(null);
        if (pending == null) {
            super.pending = new Vector();
        }
    }

    public boolean onItem(String s, Hashtable hashtable, int index) throws ParseException {
        String lower = s.toLowerCase();

        // While nested, every tag goes to the handler last created by tag 1, 16, 25, 31 or 34. Tag
        // 17 relies on one of those having run first.
        if (inNested) {
            // Delegate to the active nested writer
            return nestedHandler.onItem(lower, hashtable, index);
        }

        // Unknown names give -1, which falls to the default case and still becomes currentTag.
        tagType = indexOf(lower, elementNames);

        switch (tagType) {
            case 0:
            case 2:
                // currentTag is -1 only before the first tag or after an unrecognised one, because
                // onStatus sets it to the tag just closed.
                if (currentTag != -1) {
                    throw new ParseException("XML ERROR IN HTML", -1, -1);
                }
                pending.addElement(new ItemInfo(tagType, null, null));
                break;

            case 1:
                nestedHandler = new FolioWriter(null, null);
                break;

            case 3:
                nestedTag = 3;
                break;

            case 4:
                nestedTag = 4;
                break;

            case 5:
                nestedTag = 5;
                break;

            case 16:
                nestedHandler = new CharHandler(null, 'I');
                break;

            case 17: // opens a nested section
                inNested = true;
                break;

            case 18:
                nestedTag = 18;
                break;

            case 19: { // step with a size attribute
                // size is null when the attribute is absent, and totalSize then skips that record.
                String size = (String) hashtable.get("size");
                // Element 0 holds the size, and text read inside section 18 is appended after it.
                Vector sizes = new Vector(2);
                sizes.addElement(size);
                pending.addElement(new ItemInfo(tagType, null, sizes));
                break;
            }

            case 20:
            case 21:
            case 22:
            case 23:
                pending.addElement(new ItemInfo(tagType, null, null));
                break;

            case 25:
                nestedHandler = new DiaryWriter(null, null, null, null, null, false);
                break;

            case 26:
                pending.addElement(new ItemInfo(tagType, null, null));
                break;

            case 27:
                pending.addElement(new ItemInfo(tagType, null, null));
                break;

            case 30:
                pending.addElement(new ItemInfo(tagType, null, null));
                break;

            case 31: { // writer with the current timestamp
                String timestamp = MediaHelper.getCurrentTimestamp();
                // senderAddress and senderNick are the last texts seen for tags 9 and 8 in section
                // 5, or null if none were seen.
                DiaryWriter writer = new DiaryWriter(null, null, timestamp, senderAddress, senderNick, true);
                nestedHandler = writer;
                break;
            }

            case 32:
            case 33:
                pending.addElement(new ItemInfo(tagType, null, null));
                break;

            case 34:
                nestedHandler = new DiaryWriter(null, null, null, null, null, false);
                break;

            default:
                break;
        }

        currentTag = tagType;
        return true;
    }

    public boolean onStatus(String s, int i) {
        String lower = s.toLowerCase();

        if (inNested) {
            try {
                // A true result means the nested handler consumed this close. Otherwise, or on a
                // parse error, the switch below sees it, so tag 17 can end the section.
                boolean result = nestedHandler.onStatus(lower, i);
                if (result) {
                    return result;
                }
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
            // else fall through to handle nested section close
        }

        byte tag = indexOf(lower, elementNames);
        currentTag = tag;

        switch (tag) {
            case 17: // close nested section
                inNested = false;
                nestedHandler.onEnd();
                // The nested writer's records become the next entry of results.
                results.addElement(nestedHandler.pending);
                nestedHandler = null;
                break;

            case 3:
            case 4:
            case 5:
            case 18:
                nestedTag = -1;
                break;

            default:
                break;
        }

        // Returns false while a nested section is still open.
        return !inNested;
    }

    public void onStart() {
    }

    public void onEnd() {
    }

    public boolean onName(String s) {
        if (inNested) {
            // Truncate long text for nested context
            if (s != null && s.length() > 600) {
                // s is reassigned, so the cut also applies to the records added below, which are
                // still built while nested.
                s = s.substring(0, 600);
            }
            nestedHandler.onName(s);
        }

        if (s != null) {
            String trimmed = s.trim();
            if (trimmed.length() > 0) {
                if (currentTag == 14) {
                    pending.addElement(new ItemInfo(14, trimmed, null));
                } else if (nestedTag == 18 && currentTag == 19) {
                    // step inside section 18: append text to the last record
                    ItemInfo stepInfo = (ItemInfo) pending.elementAt(pending.size() - 1);
                    stepInfo.children.addElement(trimmed);
                } else if (nestedTag == 5) {
                    // child tags of section 5
                    switch (currentTag) {
                        case 8: {
                            senderNick = trimmed;
                            pending.addElement(new ItemInfo(8, trimmed, null));
                            break;
                        }
                        case 9: {
                            senderAddress = trimmed;
                            pending.addElement(new ItemInfo(9, trimmed, null));
                            break;
                        }
                        case 10: {
                            pending.addElement(new ItemInfo(10, trimmed, null));
                            break;
                        }
                        default:
                            break;
                    }
                } else if (currentTag == 28) {
                    pending.addElement(new ItemInfo(28, trimmed, null));
                }
            }
        }
        return true;
    }

    /**
     * Returns the final list of parsed records (index 0 = pending list, subsequent
     * indices = nested sections).
     */
    public Vector getResults() {
        results.setElementAt(pending, 0);
        return results;
    }

    /**
     * Case-insensitive string lookup in an array.
     */
    public static byte indexOf(String s, String[] names) {
        // The byte counter limits names to 127 entries.
        for (byte i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first ItemInfo with the given code in a vector.
     */
    public static int indexOfType(Vector vector, byte type) {
        if (vector == null) {
            return -1;
        }
        int size = vector.size();
        for (int i = 0; i < size; i++) {
            ItemInfo info = (ItemInfo) vector.elementAt(i);
            if (info.code == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sums the size values of all records with code 19; unparsable sizes are skipped.
     */
    public static int totalSize(Vector vector) {
        int size = vector.size();
        int total = 0;
        for (int j = 0; j < size; j++) {
            ItemInfo item = (ItemInfo) vector.elementAt(j);
            if (item.code == 19) {
                // Element 0 is the size string from onItem. parseInt also throws
                // NumberFormatException for null, so missing sizes are skipped.
                String sizeStr = (String) item.children.elementAt(0);
                try {
                    total += Integer.parseInt(sizeStr);
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        }
        return total;
    }
}
