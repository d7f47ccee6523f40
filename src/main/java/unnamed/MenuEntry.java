/*
 * Holds one menu row, whose numeric type decides where its display text lives, either in the items
 * vector or in label. A bit set of flags and a running count carry per-entry state. The text
 * getters and setters switch on the same type codes, so callers must fill items at the index each
 * type expects.
 */
package unnamed;

import java.util.Vector;

public final class MenuEntry implements FileRecord {

    /**
     * Single bits that setFlag combines into flags and hasFlag tests; they are public static but
     * not final.
     */
    public static int FLAG_FOCUSED = 1;
    public static int FLAG_2 = 2;
    public static int FLAG_BLOCKED = 4;
    public static int FLAG_BUDDY = 8;
    public static int FLAG_BUDDY_ALERT = 16;
    public static int FLAG_BLOCK_PENDING = 32;
    public static int FLAG_64 = 64;
    public static int FLAG_128 = 128;
    public static int FLAG_STORED = 256;
    public int type;
    public int code;
    public boolean active;
    public boolean checked;
    private int count;
    public String label;
    public Vector items;
    public boolean hidden;
    public boolean locked = false;
    public boolean bold;
    public int depth;
    private int flags = 0;

    public MenuEntry(int type, int code, String label, Vector v, int count) {
        // Leaves depth at -1 and bold and hidden false.
        this(type, code, label, v, false, false, -1, count);
    }

    public MenuEntry(int type, int code, int depth, Vector v, int count) {
        // Leaves label null, so types that read label show nothing until setLabel is called.
        this(type, code, null, v, false, false, depth, count);
    }

    public MenuEntry(int type, int code, String label, Vector v, boolean bold, boolean hidden, int depth, int count) {
        this.flags = 0;
        this.type = type;
        this.code = code;
        this.label = label;
        this.items = v;
        this.bold = bold;
        this.hidden = hidden;
        this.depth = depth;
        this.count = count;
        this.active = true;
        this.checked = false;
    }

    public final void replaceItems(Vector v) {
        // A null vector is ignored here, unlike setItems, which stores it.
        if (v != null)
            this.items = v;
    }

    public final Vector getItems() {
        return this.items;
    }

    public final void setItems(Vector v) {
        this.items = v;
    }

    public final int getType() {
        return type;
    }

    public final void setLabel(String l) {
        label = l;
    }

    public final String getDisplayText() {
        switch (type) {
            case 1:
            case 2:
            case 21:
                // Types 1, 2 and 21 keep their text at index 0, and types 0 and 3 at index 3. A
                // short vector, null items or a non-String element throws.
                return (String) items.elementAt(0);
            case 0:
            case 3:
                return (String) items.elementAt(3);
            case 10:
            case 11:
            case 33:
                return label;
            default:
                return null;
        }
    }

    public final String[] getDisplayTexts() {
        switch (type) {
            case 3:
                // Index 3 comes first and index 2 second. A null part is dropped, and null is
                // returned when both are null.
                final String firstPart = (String) items.elementAt(3);
                final String secondPart = (String) items.elementAt(2);
                if (firstPart != null && secondPart != null) {
                    return new String[] { firstPart, secondPart };
                } else if (firstPart != null) {
                    return new String[] { firstPart };
                } else if (secondPart != null) {
                    return new String[] { secondPart };
                } else {
                    return null;
                }
            default:
                return null;
        }
    }

    public final void setDisplayText(String s) {
        switch (type) {
            case 1:
            case 2:
            case 21:
                items.setElementAt(s, 0);
                replaceItems(items);
                return;
            case 0:
            case 3:
                items.setElementAt(s, 3);
                replaceItems(items);
                return;
            // Type 11 is not listed here, so like any other unlisted type it leaves the entry
            // unchanged.
            case 10:
            case 33:
                label = s;
                return;
        }
    }

    public final MenuEntry getItem() {
        return this;
    }

    public final boolean hasFlag(final int n) {
        // True only when every bit of n is set. With flags 9 (FOCUSED and BUDDY), hasFlag(9) is
        // true and hasFlag(12) is false, and n of 0 always gives true.
        if ((flags & n) == n) {
            return true;
        }
        return false;
    }

    public final void setFlag(final boolean b, final int n) {
        if (b) {
            flags |= n;
        } else {
            // Clears only the bits of n and leaves the other flags as they were.
            flags &= ~n;
        }
    }

    public final int getFlags() {
        return flags;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void addToCount(int tmp) {
        count += tmp;
    }
}
