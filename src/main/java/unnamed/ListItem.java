/*
 * An entry in a displayed list, with a numeric type, a label, a vector of values, a size and a
 * bitmask of state flags. The type decides where the entry's text is kept. Types 1, 2 and 21 use
 * values[0], types 10, 11 and 33 use the label, and types 0 and 3 use values[3]. getText reads
 * from these places and setText writes to them. The flag methods combine the FLAG_ constants as
 * bits in one int.
 */
package unnamed;

import java.util.Vector;

public class ListItem
    implements EntryHolder
{

    /**
     * Each constant is a distinct power of two, so the constants can be combined with '|' in
     * flags.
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
    private int flags;
    public int type;
    public int index;
    public boolean active;
    public boolean selected;
    public int size;
    public String label;
    public Vector values;
    public boolean bold;
    public boolean hidden;
    /**
     * Receives the action code from the action constructor, and -1 from the label constructor.
     */
    public int extra;
    public boolean expanded;

    public ListItem(int type1, int index1, String label1, Vector value1, int size1)
    {
        // Label form: the item is not bold, not hidden, and extra is -1.
        this(type1, index1, label1, value1, false, false, -1, size1);
    }

    public ListItem(int type1, int index1, int action, Vector value1, int size1)
    {
        // Action form: the label is null and the action code is kept in extra.
        this(type1, index1, null, value1, false, false, action, size1);
    }

    public ListItem(int type1, int index1, String label1, Vector value1, boolean bold1, boolean hidden1, int extra1, int size1)
    {
        // New items start with no flags, collapsed, active and unselected.
        flags = 0;
        expanded = false;
        type = type1;
        index = index1;
        label = label1;
        values = value1;
        bold = bold1;
        hidden = hidden1;
        extra = extra1;
        size = size1;
        active = true;
        selected = false;
    }

    /**
     * A null argument is ignored, so the current vector stays.
     */
    public void setValuesNonNull(Vector value)
    {
        if(value != null)
            values = value;
    }

    public Vector getValues()
    {
        return values;
    }

    public void setValues(Vector values)
    {
        this.values = values;
    }

    public int getType()
    {
        return type;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * Any type not listed returns null; the element read must be a String, or the cast throws.
     */
    public String getText()
    {
        String text = null;
        switch(getType())
        {
        case 1:
        case 2:
        case 21:
            Vector values = getValues();
            text = (String)values.elementAt(0);
            break;

        case 10:
        case 11:
        case 33:
            text = getLabel();
            break;

        case 0:
        case 3:
            text = (String)getValues().elementAt(3);
            break;
        }
        return text;
    }

    /**
     * Only type 3 gives an array: values[3] then values[2], with null elements skipped. For
     * example, values[3]="A" and values[2]=null give {"A"}. The result is null when both are null
     * or for any other type.
     */
    public String[] getTextArray()
    {
        if(getType() == 3)
        {
            String t1 = (String)values.elementAt(3);
            String t2 = (String)values.elementAt(2);
            String items[] = null;
            if(t1 != null && t2 != null)
                items = (new String[] {
                    t1, t2
                });
            else
            if(t1 != null)
                items = (new String[] {
                    t1
                });
            else
            if(t2 != null)
                items = (new String[] {
                    t2
                });
            return items;
        }
        return null;
    }

    /**
     * The existing vector is changed in place, and setElementAt throws if it has too few elements.
     * Types 10 and 33 write the label, and any other type not listed is ignored.
     */
    public void setText(String text)
    {
        switch(getType())
        {
        case 1:
        case 2:
        case 21:
            {
                Vector values = getValues();
                values.setElementAt(text, 0);
                setValuesNonNull(values);
                break;
            }

        case 10:
        case 33:
            setLabel(text);
            break;

        case 0:
        case 3:
            {
                Vector values = getValues();
                values.setElementAt(text, 3);
                setValuesNonNull(values);
                break;
            }
        }
    }

    public ListItem getListItem()
    {
        return this;
    }

    /**
     * True only when every bit of the mask is set. For example, with flags 5, hasFlag(FLAG_FOCUSED
     * | FLAG_BLOCKED) is true but hasFlag(FLAG_FOCUSED | FLAG_2) is false.
     */
    public boolean hasFlag(int flag)
    {
        return (flags & flag) == flag;
    }

    /**
     * Sets or clears every bit of the mask at once; other bits keep their values.
     */
    public void setFlag(boolean value, int flag)
    {
        if(value)
            flags |= flag;
        else
            flags &= ~flag;
    }

    public int getFlags()
    {
        return flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    /**
     * No bounds are checked, and a negative amount shrinks the size.
     */
    public void increaseSize(int amount)
    {
        size += amount;
    }    
}
