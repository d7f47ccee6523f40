package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import com.nokia.mid.appl.sensor.SensorConfig;
import com.nokia.mid.appl.sensor.TextResources;

/**
 * A list screen: a Form of ListItemView rows over ListItems, the host of its rows.
 */
public class FileListScreen extends Form implements UiHost
{
    private Displayable parent;
    private String prefix;
    private Vector items;
    private Font[] fonts;
    private int thumbnailSize;
    /** Row pictures loaded from a file are turned a quarter. */
    public boolean rotateThumbnails;
    private int focused;

    /**
     * @param parent the screen that Back returns to
     * @param titleId the text number of the title
     * @param prefix put before each row's picture path, or null
     * @param lines how many text lines each row shows
     */
    public FileListScreen(Displayable parent, int titleId, String prefix, int barImage, int lines,
            Vector items, int thumbnailSize, boolean rotateThumbnails)
    {
        super(TextResources.get(titleId));
        this.parent = parent;
        this.prefix = prefix;
        this.items = items;
        this.thumbnailSize = thumbnailSize;
        this.rotateThumbnails = rotateThumbnails;
        fonts = new Font[lines];
        fonts[0] = SensorConfig.boldFont;
        for (int i = 1; i < lines; i++) {
            fonts[i] = SensorConfig.labelFont;
        }
        refresh();
    }

    private ListItemView createRow(ListItem item, int index)
    {
        ListItemView row = new ListItemView(item, prefix, this);
        row.setFonts(fonts);
        row.setItemIndex(index);
        return row;
    }

    public int getThumbnailSize()
    {
        return thumbnailSize;
    }

    /** A row reports that it has the focus. */
    public void onItemTraversed(int index)
    {
        focused = index;
    }

    public int getMenuIndex()
    {
        return focused;
    }

    public void setMenuIndex(int index)
    {
        focused = index;
    }

    public Vector getItems()
    {
        return items;
    }

    public EntryHolder getCurrentPage()
    {
        return focused < size() ? (EntryHolder) get(focused) : null;
    }

    public void refresh()
    {
        deleteAll();
        for (int i = 0; i < items.size(); i++) {
            append(createRow((ListItem) items.elementAt(i), i));
        }
    }

    /** Inserts a row at the index, or appends it past the end. */
    public void showPage(EntryHolder page, int index)
    {
        ListItem item = page.getListItem();
        if (index < items.size()) {
            items.insertElementAt(item, index);
        } else {
            items.addElement(item);
        }
        refresh();
    }

    public Alert createAlert(boolean indeterminate, int code)
    {
        return null;
    }

    public Alert createAlertWithButtons(boolean indeterminate, int code, String[] args, AlertType alertType)
    {
        return null;
    }

    public void hideAlert()
    {
    }

    public boolean isAlertShowing()
    {
        return false;
    }

    public Displayable getCurrentDisplayable()
    {
        return parent;
    }

    public int getMode()
    {
        return 0;
    }

    public int getTimeout()
    {
        return -1;
    }

    public Vector getAlerts()
    {
        return null;
    }

    public int getItemCount()
    {
        return items.size();
    }
}
