/*
 * Shows a Vector of MenuEntry rows on a canvas and lets the user move through them, select them
 * and edit them. What it does depends on kind. Kind 2 is a layered view: only entries whose code
 * equals the current level (1..maxLevel) are shown. Kinds 3 and 4 are small editors of up to three
 * fields, and index 2 holds an image file. Key presses and commands become numeric action codes
 * for dispatchAction, which changes pending, scrollIndex or scrollOffset, resyncs currentItem and
 * repaints. Text edits come back from a TextBox as action 7, and images come from a camera
 * snapshot (15) or a picked file (8); both are written by saveImage, and each entry's stored size
 * is checked so that the list total stays at or below 59000.
 */
package unnamed;

import com.nokia.mid.appl.sensor.Config;
import com.nokia.mid.appl.sensor.ResourceNames;
import com.nokia.mid.appl.sensor.Resources;
import com.nokia.mid.appl.sensor.Sensor;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

// \u5206\u7ea7\u6761\u76ee\u6d4f\u89c8\u753b\u5e03
public final class ItemBrowserCanvas extends Canvas implements CommandListener, ItemHost
{
  /**
   * Command listener given to the child screens this canvas opens, and the target of updateItems
   * and returnToScreen calls.
   */
  private Resources controller;
  /**
   * Compared against 11, 12, 14 and 24; after a save in mode 24 it is switched to 11.
   */
  private int mode;
  public int tag;
  private Displayable parentScreen;
  /**
   * Highest entry code seen by buildLevelItems; it only grows there.
   */
  public int maxLevel;
  /**
   * Index of the focused row in levelItems for kind 2, or in items for other kinds.
   */
  public int pending;
  private int level;
  /**
   * Taken once from the initial items; setItem and removeItem do not update it, and setState
   * places the scroll window with it.
   */
  private int lastIndex;
  private int width;
  private int height;
  /**
   * Set only when a kind 2 view is at its last level; everywhere else it stays 0.
   */
  private int visibleRows;
  private int kind;
  /**
   * Index of the first row that paint lays out.
   */
  private int scrollIndex;
  /**
   * Index of the last row laid out by the most recent paint; hasMore and setState compare against
   * it.
   */
  private int lastDrawn;
  /**
   * Height of a type 3 row. paintSmallIconItem also overwrites it with its own strip height.
   */
  private int rowHeight;
  /**
   * Y coordinate where the content starts. paint recomputes it for kind 2, and it grows as the
   * header parts are drawn.
   */
  private int headerBottom;
  /**
   * Pixel shift of free-form content; it moves in steps of 30 and never goes above 0.
   */
  private int scrollOffset;
  private int centerX;
  private Vector levelItems;
  private Vector items;
  /**
   * paint lays rows out only while this is set.
   */
  private boolean repositionRequired;
  /**
   * Set by paint, and read by the next down action to decide whether the window also scrolls.
   */
  private boolean hasMore;
  /**
   * Tile drawn down both side edges in kind 2; the add-image command also saves it to a file.
   */
  private Image background;
  private boolean editable;
  /**
   * When set, the focused row gets a highlight box and paint forces scrollOffset to 0, so rows
   * scroll by index.
   */
  private boolean selecting;
  public boolean dirty;
  public String basePath;
  public MenuEntry currentItem;
  /**
   * Entry in the parent canvas that a kind 4 editor writes its fields back into (action 9) and
   * whose size it recomputes (action 10).
   */
  private MenuEntry editedItem;
  private TextBox textBox;
  /**
   * Selects which branch updateMenuState takes; the constructor sets it only for non-editable
   * canvases of a kind other than 3.
   */
  private boolean browsable;
  private boolean busy = false;
  public static int padding;
  /**
   * Static, so every construction recomputes it for all instances; it is the high 16 bits of the
   * packed preferred size.
   */
  private static int offsetX;
  private static int rightEdge;
  /**
   * Equals width minus offsetX on both sides; paint uses it as the width of the framed content.
   */
  private static int contentWidth;

  public ItemBrowserCanvas(final String s, final Resources controller,
                           final int mode, final Displayable parentScreen,
                           final Vector items, final int kind,
                           final String basePath, final boolean editable)
  {
    // A null title gets a fixed placeholder text.
    if (s != null)
      this.setTitle(s);
    else
      this.setTitle("XXX");
    this.controller = controller;
    this.mode = mode;
    this.parentScreen = parentScreen;
    this.items = items;
    this.kind = kind;
    this.basePath = basePath;
    this.editable = editable;
    this.selecting = false;
    // browsable ends true only when the canvas is not editable and kind is not 3.
    if (this.editable || this.kind != 3)
      this.browsable = !this.editable;
    else
      this.browsable = false;
    this.width = this.getWidth();
    this.centerX = this.width >> 1;
    this.height = this.getHeight();
    // getPreferredSize packs width in the high 16 bits and height in the low 16 bits. A packed
    // value of 0x00280020 gives offsetX 40, so on a 240-pixel-wide screen rightEdge is 200 and
    // contentWidth 160.
    offsetX = ImageFileUtil.getPreferredSize(-1, 33) >> 16;
    contentWidth = (rightEdge = this.width - offsetX) - offsetX;
    this.scrollOffset = 0;
    // A null list becomes empty, so the size checks below and in dispatchAction work.
    if (this.items == null)
      this.items = new Vector();
    this.pending = 0;
    if (this.items.size() > 0)
      this.currentItem = (MenuEntry)this.items.elementAt(this.pending);
    // Kind 2 needs at least one entry at the start level, because elementAt(pending) on an empty
    // level list throws.
    if (this.kind == 2)
    {
      this.level = Resources.startLevel;
      this.levelItems = buildLevelItems(this.items);
      this.currentItem = (MenuEntry)this.levelItems.elementAt(this.pending);
      // A kind 2 canvas that is editable and opened on folder 4 starts in selecting mode. That
      // call already repaints through action 0.
      if (this.basePath.equals(FileUtil.getFolderPath(4)) && this.editable)
        this.setEditingState(true);
      // Last-level rows are one title-font line with padding above and below. With font height 18,
      // padding 2 and height 320, rowHeight is 22 and visibleRows is 14.
      if (this.level == this.maxLevel)
      {
        this.rowHeight = Config.titleFont.getHeight() + 2 * padding;
        this.visibleRows = (this.height - this.headerBottom) / this.rowHeight;
      }
      try
      {
        // A numeric header value 0..14 picks resource string 252+n, and any other number picks 252
        // like 0; the result is looked up under folder 7. A non-numeric value makes parseInt
        // throw, and the inner catch treats the value as a file name under basePath.
        String fieldValue = FolioBuilder.getHeader(this.items);
        try
        {
          switch (Integer.parseInt(fieldValue))
          {
          default:
            fieldValue = ResourceNames.getString(252);
            break;
          case 0:
            fieldValue = ResourceNames.getString(252);
            break;
          case 1:
            fieldValue = ResourceNames.getString(253);
            break;
          case 2:
            fieldValue = ResourceNames.getString(254);
            break;
          case 3:
            fieldValue = ResourceNames.getString(255);
            break;
          case 4:
            fieldValue = ResourceNames.getString(256);
            break;
          case 5:
            fieldValue = ResourceNames.getString(257);
            break;
          case 6:
            fieldValue = ResourceNames.getString(258);
            break;
          case 7:
            fieldValue = ResourceNames.getString(259);
            break;
          case 8:
            fieldValue = ResourceNames.getString(260);
            break;
          case 9:
            fieldValue = ResourceNames.getString(261);
            break;
          case 10:
            fieldValue = ResourceNames.getString(262);
            break;
          case 11:
            fieldValue = ResourceNames.getString(263);
            break;
          case 12:
            fieldValue = ResourceNames.getString(264);
            break;
          case 13:
            fieldValue = ResourceNames.getString(265);
            break;
          case 14:
            fieldValue = ResourceNames.getString(266);
            break;
          }
          fieldValue = new StringBuffer().append(FileUtil.getFolderPath(7)).append(fieldValue).toString();
        }
        catch (final Exception ex2)
        {
          fieldValue = new StringBuffer().append(this.basePath).append(fieldValue).toString();
        }
        // The background is scaled to the thumbnail size. If loading fails, the stack trace is
        // printed and background stays unset.
        this.background = ImageFileUtil.loadScaledImage(fieldValue,
                                                        Config.thumbWidth,
                                                        Config.thumbHeight);
      }
      catch (final Exception ex)
      {
        ex.printStackTrace();
      }
    }
    else if (this.kind != 3 || !this.editable)
      this.levelItems = null;
    // From here on the scroll window starts at the top, and the first paint lays rows out.
    this.lastIndex = this.items.size() - 1;
    this.scrollIndex = 0;
    this.dirty = false;
    this.repositionRequired = true;
  }

  public final Vector getItems()
  {
    return this.items;
  }

  /**
   * Builds the list shown for the current level. For kind 2 it scans every entry: code 100000 is
   * rewritten in place to the maxLevel seen so far, and other codes raise maxLevel. It keeps
   * entries whose code equals level and whose type is not 33. With codes [1, 100000, 3] and
   * maxLevel 0, the second entry becomes 1 and maxLevel ends at 3. Other kinds get the argument
   * vector itself back, not a copy.
   */
  private Vector buildLevelItems(final Vector vector)
  {
    Vector vector2 = new Vector();
    if (this.kind == 2)
    {
      for (int i = vector.size(), j = 0; j < i; ++j)
      {
        final MenuEntry menuEntry = (MenuEntry)vector.elementAt(j);
        if (menuEntry.code == 100000)
        {
          // Order matters here: a 100000 entry that comes before a higher code gets the maximum
          // reached so far, not the final one.
          menuEntry.code = this.maxLevel;
        }
        else if (menuEntry.code > this.maxLevel)
        {
          this.maxLevel = menuEntry.code;
        }
        if (menuEntry.code == this.level && menuEntry.type != 33)
          vector2.addElement(menuEntry);
      }
    }
    else
    {
      vector2 = vector;
    }
    return vector2;
  }

  /**
   * action is one of these codes: 1 and 2 move down and up, 3 and 4 change level, 5 selects, 7 accepts
   * text, 8 loads a file, 9 saves the sub-editor, 10 removes the third field, 12 and 13 add, 14
   * lists files and 15 saves a snapshot. 0 only resyncs and repaints.
   */
  public final void dispatchAction(int action, final Displayable displayable)
  {
    // Left true except when action 7 rejects the text or action 8 loads nothing; then the screen
    // shown on top is not repainted over.
    boolean redraw = true;
    // Navigation works on the per-level list for kind 2 and on the whole list otherwise.
    final Vector vector = (this.kind == 2) ? this.levelItems : this.items;
    if (action == 1)
    {
      // At the last level, focus moves one row down and the window follows once focus passes its
      // bottom. With visibleRows 5 and scrollIndex 0, going from pending 5 to 6 makes scrollIndex
      // 1.
      if (this.kind == 2 && this.level == this.maxLevel)
      {
        if (this.pending < vector.size() - 1)
          ++this.pending;
        if (this.pending > this.scrollIndex + this.visibleRows)
          ++this.scrollIndex;
        this.syncCurrentItem();
        this.updateMenuState();
      }
      else if (this.selecting && this.pending < vector.size() - 1)
      {
        final MenuEntry e = (MenuEntry)vector.elementAt(this.pending + 1);
        if (e.type != 11)
        {
          ++this.pending;
        }
        else if (vector.size() > this.pending + 2)
        {
          this.pending += 2;
        }
      }
      // hasMore comes from the previous paint, so the window only scrolls when that layout left
      // rows or pixels below the screen.
      if (this.hasMore)
      {
        // Kind 4, and selecting below the last level, scroll by whole entries, as the else branch
        // does.
        if (this.kind != 4 && (!this.selecting || this.level == this.maxLevel))
        {
          if (this.kind == 2 && this.level == this.maxLevel)
          {
            this.scrollOffset = 0;
            ++this.scrollIndex;
          }
          else
          {
            // Free-form lists scroll by pixels in steps of 30, while lists of selectable rows
            // scroll by whole entries through scrollIndex.
            this.scrollOffset -= 30;
          }
        }
        else
        {
          this.scrollOffset = 0;
          ++this.scrollIndex;
        }
      }
    }
    else if (action == 2)
    {
      // Mirrors the down move: focus goes up one row and the window follows once focus moves above
      // scrollIndex.
      if (this.kind == 2 && this.level == this.maxLevel)
      {
        if (this.pending > 0)
          --this.pending;
        if (this.pending < this.scrollIndex)
          --this.scrollIndex;
        this.syncCurrentItem();
        this.updateMenuState();
      }
      else if (this.selecting && this.pending > 0)
      {
        final MenuEntry previous = (MenuEntry)vector.elementAt(this.pending - 1);
        if (previous.type != 11)
        {
          --this.pending;
        }
        else if (this.pending > 1)
        {
          this.pending -= 2;
        }
      }
      // Keeps the focused row inside the window while selecting.
      if (this.selecting && this.pending < this.scrollIndex)
        --this.scrollIndex;
      // Unscrolls free-form content 30 pixels at a time until the offset is back at 0.
      if (!this.selecting && this.scrollOffset < 0)
        this.scrollOffset += 30;
      // A type 1 or 2 entry at index 0 is the icon strip drawn by paintSmallIconItem and never
      // takes focus. If no row 1 exists, syncCurrentItem leaves currentItem unchanged.
      if (this.pending == 0 && vector.size() > 0)
        if (((MenuEntry)vector.elementAt(0)).type == 2 ||
            ((MenuEntry)vector.elementAt(0)).type == 1)
          this.pending = 1;
    }
    else if (action == 4 && this.kind == 2)
    {
      // Right key: goes one level deeper, rebuilds the level list and resets focus and scroll. At
      // maxLevel only the commands are refreshed.
      if (this.level < this.maxLevel)
      {
        this.scrollOffset = 0;
        ++this.level;
        this.levelItems = this.buildLevelItems(this.items);
        this.pending = 0;
        this.scrollIndex = 0;
      }
      this.syncCurrentItem();
      // Row metrics are recomputed on arriving at the last level, because only those rows use
      // rowHeight and visibleRows.
      if (this.level == this.maxLevel)
      {
        this.rowHeight = Config.titleFont.getHeight() + 2 * padding;
        this.visibleRows = (this.height - this.headerBottom) / this.rowHeight;
      }
      MenuEntry item = null;
      // The parent must be an ItemHost. Its focused entry is passed to updateCommands, which needs
      // a non-null entry in modes 12 and 14.
      if (this.getDisplayable() != null)
        item = ((ItemHost)this.getDisplayable()).getCurrentItem().getItem();
      this.updateCommands(item);
    }
    else if (action == 3 && this.kind == 2)
    {
      // Left key: goes back one level, never below 1.
      if (this.level > 1)
      {
        this.scrollOffset = 0;
        --this.level;
        this.levelItems = this.buildLevelItems(this.items);
        this.pending = 0;
        this.scrollIndex = 0;
      }
      this.syncCurrentItem();
      MenuEntry item = null;
      if (this.getDisplayable() != null)
        item = ((ItemHost)this.getDisplayable()).getCurrentItem().getItem();
      this.updateCommands(item);
    }
    else if (action == 5)
    {
      // Kind 3 select forces focus to row 1 and resyncs through action 0 before openItem, so
      // currentItem is row 1. Selecting mode is then switched off.
      if (this.kind == 3)
      {
        this.pending = 1;
        this.dispatchAction(0, null);
        this.openItem(this.currentItem, displayable, action);
        this.setEditingState(false);
      }
      else if (this.selecting)
      {
        this.openItem(this.currentItem, displayable, action);
      }
      else
      {
        this.setEditingState(true);
      }
    }
    else if (action == 7)
    {
      // Applies the text from the TextBox that openItem opened.
      boolean accepted = true;
      String s = this.textBox.getString().trim();
      // Empty text becomes a default string. Level 1 rows 0 and 1 each get their own, other levels
      // get 233, and other level 1 rows stay empty.
      if (s.length() == 0)
      {
        if (this.level == 1)
        {
          if (this.pending == 0)
            s = ResourceNames.getString(235);
          else if (this.pending == 1)
            s = ResourceNames.getString(236);
        }
        else
        {
          s = ResourceNames.getString(233);
        }
      }
      int n2;
      // n2 is the stored size of the entry once written out. The fixed numbers are overheads added
      // to the escaped text length; a level 1 entry of type 31 with the 5-character escaped label
      // "ab&lt;" costs 33+5+38+512+168 = 756.
      if (this.level == 1)
      {
        if (this.currentItem.type == 31)
        {
          n2 = 33;
          if (s != null && s.length() > 0)
            n2 = 33 + ImageFileUtil.escapeXml(s).length();
          n2 += 38;
          n2 += 512;
          n2 += 168;
        }
        else
        {
          // Level 1 entries other than type 31 cost 24 plus the escaped text.
          n2 = 24;
          if (s != null && s.length() > 0)
            n2 = 24 + ImageFileUtil.escapeXml(s).length();
        }
      }
      else
      {
        // Deeper entries cost a base that depends on kind, plus the escaped text; for kind 3,
        // "abc" costs 32+3 = 35.
        if (this.kind == 4)
          n2 = 28;
        else if (this.kind == 3)
          n2 = 32;
        else
          n2 = 25;
        if (s != null && s.length() > 0)
          n2 += ImageFileUtil.escapeXml(s).length();
      }
      // The new size replaces the entry's old one in the total. With total 58990, old count 20 and
      // n2 35, the result is 59005, which is over 59000, so the text is rejected and message 115
      // is shown over the TextBox.
      final int total = sumItemSizes(this.items);
      // \u603b\u5927\u5c0f\u4e0a\u9650
      if (total - this.currentItem.getCount() + n2 > 59000)
      {
        accepted = false;
        Resources.displayManager.showMessageByCode(115, this.textBox);
      }
      else
      {
        // On acceptance the label, checked flag and size are stored together, and the canvas is
        // shown again in place of the TextBox.
        this.dirty = true;
        this.currentItem.label = s;
        this.currentItem.checked = true;
        this.currentItem.setCount(n2);
        DisplayManager.showScreenStatic(this);
      }
      // A rejected edit skips the repaint because the TextBox is still on screen.
      redraw = accepted;
    }
    else if (action == 15)
    {
      // The displayable must be the VideoCanvas whose snapshot is being saved. saveImage decides
      // from its previous screen where the image goes.
      final VideoCanvas videoCanvas = (VideoCanvas)displayable;
      try
      {
        final Image snapshot = videoCanvas.takeSnapshot();
        this.saveImage(videoCanvas.previous,
                       snapshot,
                       null,
                       videoCanvas.width,
                       videoCanvas.height);
        // In mode 24 the controller takes the updated items, focus resets and message 56 is shown.
        // Mode then becomes 11, so this runs only for the first save.
        if (this.mode == 24)
        {
          Resources.cachedCanvas = null;
          this.controller.updateItems(this, this.items, false);
          this.pending = 0;
          Resources.displayManager.showMessageByCode(56, videoCanvas.previous);
          this.mode = 11;
        }
        else
        {
          DisplayManager.showScreenStatic(videoCanvas.previous);
        }
      }
      catch (final Exception ex3)
      {
        ex3.printStackTrace();
        Resources.displayManager.showTimedMessage(ResourceNames.getString(40), videoCanvas.previous);
      }
      finally
      {
        // The player is released whether or not the snapshot was saved.
        videoCanvas.releasePlayer();
      }
    }
    else if (action == 8)
    {
      redraw = this.loadImageFile(displayable);
    }
    else if (action == 9)
    {
      // A kind 4 editor writes its three fields back into editedItem as [image file or null,
      // title, text]. The size sums an image field with count 1200 and name "a.jpg" as 1200+5+31 =
      // 1236, a title "Hi" as +2+37, a text "x" as +1+28, and then adds 20, giving 1324.
      final Vector vector2 = new Vector();
      int n3 = 0;
      if (this.items.size() > 2 &&
          this.items.elementAt(2) != null)
      {
        final String label = ((MenuEntry)this.items.elementAt(2)).label;
        vector2.addElement(label);
        n3 = ((MenuEntry)this.items.elementAt(2)).getCount() + label.length();
        n3 += 31;
      }
      else
      {
        vector2.addElement(null);
      }
      if (this.items.size() > 0 &&
          this.items.elementAt(0) != null)
      {
        final String label = ((MenuEntry)this.items.elementAt(0)).label;
        vector2.addElement(label);
        if (label != null && label.length() > 0)
          n3 += ImageFileUtil.escapeXml(label).length();
        n3 += 37;
      }
      if (this.items.size() > 1 &&
          this.items.elementAt(1) != null)
      {
        final String label = ((MenuEntry)this.items.elementAt(1)).label;
        vector2.addElement(label);
        if (label != null && label.length() > 0)
          n3 += ImageFileUtil.escapeXml(label).length();
        n3 += 28;
      }
      n3 += 20;
      // The parent must be an ItemBrowserCanvas, and its total is checked the same way as in
      // action 7.
      final int parentTotal = sumItemSizes(((ItemBrowserCanvas)this.getDisplayable()).items);
      if (parentTotal - this.editedItem.getCount() + n3 > 59000)
      {
        Resources.displayManager.showMessageByCode(115, displayable);
      }
      else
      {
        // On success the parent is marked dirty and shown, so the editor closes.
        this.editedItem.replaceItems(vector2);
        this.editedItem.setCount(n3);
        this.editedItem.checked = true;
        ((ItemBrowserCanvas)this.getDisplayable()).dirty = true;
        DisplayManager.showScreenStatic(this.getDisplayable());
      }
    }
    else if (action == 10)
    {
      // Removes the image field at index 2. If that field has focus, focus first moves to row 1 so
      // currentItem stays inside the list.
      if ((this.kind == 4 || this.kind == 3) && this.items.size() > 2)
      {
        if (this.pending == 2)
        {
          this.pending = 1;
          this.currentItem = (MenuEntry)this.items.elementAt(this.pending);
        }
        this.items.removeElementAt(2);
        if (this.kind == 4)
        {
          // Kind 4 recomputes the packed size without the image field; each non-empty label is
          // counted once, escaped.
          int n4 = 0;
          if (this.items.size() > 1 && this.items.elementAt(1) != null)
          {
            final String label = ((MenuEntry)this.items.elementAt(1)).label;
            if (label != null && label.length() > 0)
              n4 += ImageFileUtil.escapeXml(label).length();
            n4 += 28;
          }
          if (this.items.size() > 0 && this.items.elementAt(0) != null)
          {
            final String label = ((MenuEntry)this.items.elementAt(0)).label;
            if (label != null && label.length() > 0)
              n4 += ImageFileUtil.escapeXml(label).length();
            n4 += 33;
          }
          n4 += 20;
          this.editedItem.setCount(n4);
        }
        // The field commands give way to the add command again, except at level 4.
        this.removeCommand(Resources.cmdAddField);
        this.removeCommand(Resources.cmdRemoveField);
        if (this.level != 4)
          this.addCommand(Resources.cmdAdd);
        this.dirty = true;
      }
    }
    else if (action == 12 || action == 13)
    {
      this.handleAddAction(displayable, action);
    }
    else if (action == 14)
    {
      this.loadFileList();
    }
    // Every action ends with a resync, because pending may have changed.
    this.syncCurrentItem();
    if (redraw)
    {
      // serviceRepaints makes the paint happen before this returns.
      this.repositionRequired = true;
      this.repaint();
      this.serviceRepaints();
    }
  }

  /**
   * Shows the indeterminate wait alert for message 77, whatever arguments are passed.
   */
  public final synchronized Alert createAlert(final boolean indeterminate, final int code)
  {
    return this.createAlertWithOptions(true, 77, null, null);
  }

  /**
   * Saves this canvas as the screen to return to. The indeterminate path builds a modal alert
   * (timeout -2 is Alert.FOREVER) with a gauge indicator and an OK command handled by
   * Sensor.commandListener; otherwise the display manager builds the alert.
   */
  public final synchronized Alert createAlertWithOptions(final boolean indeterminate, final int code, final String[] args, final AlertType alertType)
  {
    DisplayManager.setSavedScreen(this);
    if (indeterminate)
    {
      final Alert alert = new Alert("\n");
      alert.setString(ResourceNames.getString(code, args));
      alert.setTimeout(-2);
      alert.setCommandListener(Sensor.commandListener);
      alert.addCommand(Resources.cmdAlertOk);
      alert.setIndicator(ImageFileUtil.createGauge());
      Resources.displayManager.showAlert(alert, alertType);
      return alert;
    }
    return Resources.displayManager.showAlertMessage(code, args);
  }

  public final synchronized void clearAlerts()
  {
    this.busy = false;
  }

  public final void paint(final Graphics graphics)
  {
    // Selecting mode scrolls by index only, so any leftover pixel offset is dropped.
    if (this.selecting)
      this.scrollOffset = 0;
    if (Config.nativeFill)
    {
      // 16777215 is 0xFFFFFF, so the screen is filled white.
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, this.width, this.height);
    }
    Vector vector;
    // The kind 2 header is the "level/max" text from resource 208, centred, with arrow icons 10
    // pixels beyond each side. The right arrow appears when a deeper level exists, and the left
    // one when level is above 1. With centerX 120 and text width 60, the arrows sit at x 160 and x
    // 80.
    if (this.kind == 2)
    {
      vector = this.levelItems;
      graphics.setFont(Config.headerFont);
      graphics.setColor(Config.textColor);
      final String str = ResourceNames.getString(208, new String[] {String.valueOf(this.level), String.valueOf(this.maxLevel)});
      final int stringWidth = Config.headerFont.stringWidth(str);
      final int n = this.centerX + stringWidth / 2 + 10;
      final int arrowY = Config.headerFont.getHeight() / 2;
      if (this.level < this.maxLevel)
        graphics.drawImage(Resources.icons[26], n, arrowY, 3);
      final int n2 = this.centerX - stringWidth / 2 - 10;
      if (this.level > 1)
        graphics.drawImage(Resources.icons[25], n2, arrowY, 3);
      graphics.drawString(ResourceNames.getString(208, new String[] {String.valueOf(this.level), String.valueOf(this.maxLevel)}), this.centerX, 0, 17);
      // The header height is recomputed on each paint and then grows as the parts below are drawn.
      this.headerBottom = Config.headerFont.getHeight();
      // Clips to a strip under the header so the separator icon 18 cannot spill over.
      graphics.setClip(offsetX, this.headerBottom, contentWidth, this.headerBottom + 5);
      graphics.drawImage(Resources.icons[18], this.centerX, this.headerBottom + padding, 17);
      final int n3 = this.headerBottom + (padding << 1);
      // Rows are clipped to the area below the separator, one pixel wider on each side for the
      // selection outline.
      graphics.setClip(offsetX - 1, n3, contentWidth + 2, this.height - n3);
      // The last level also shows label 103 and a position line from resource 102. Pending 2 of 7
      // gives "3/7 ". A single entry that is not type 3 counts as 0.
      if (this.level == this.maxLevel)
      {
        this.headerBottom += 2 * padding;
        graphics.setFont(Config.emptyFont);
        graphics.drawString(ResourceNames.getString(103), this.centerX, this.headerBottom, 17);
        this.headerBottom += Config.emptyFont.getHeight() + 2 * padding;
        final int size = vector.size();
        String s;
        if (size == 1 &&
            ((MenuEntry)vector.elementAt(0)).type != 3)
        {
          s = ResourceNames.getString(102, new String[] { String.valueOf(0) });
        }
        else
        {
          s = ResourceNames.getString(102, new String[] { new StringBuffer().append(this.pending + 1).append("/").append(size).append(" ").toString() });
        }
        graphics.setFont(Config.footerFont);
        graphics.drawString(s, this.centerX, this.headerBottom, 17);
        this.headerBottom += 10;
      }
    }
    else
    {
      vector = this.items;
    }
    // Rows are laid out only when a repaint was asked for with repositionRequired.
    if (this.repositionRequired)
    {
      int index = this.scrollIndex;
      int n4 = 0;
      int n5;
      // At the last level one row height is kept free at the bottom, so a partial row is not
      // started.
      if (this.kind == 2 && this.level == this.maxLevel)
        n5 = this.rowHeight;
      else
        n5 = 0;
      // The first row starts 10 pixels below the header.
      int n6 = this.headerBottom + 10;
      // n4 carries the height of the row just drawn and moves n6 down by it. lastDrawn ends as the
      // last row laid out, which hasMore reads below.
      for (int size2 = vector.size(); index < size2 && n6 + this.scrollOffset < this.height - n5; n6 += n4, ++index)
      {
        final MenuEntry item = (MenuEntry)vector.elementAt(index);
        this.lastDrawn = index;
        graphics.setColor(Config.textColor);
        if (item.type == 21)
        {
          n4 = this.paintTextItem(graphics, item, index, n6, n4);
        }
        else if (item.type == 32)
        {
          n4 = this.paintTitleItem(graphics, item, n6, n4);
        }
        else if (item.type == 2 || item.type == 1)
        {
          n4 = this.paintSmallIconItem(graphics, item);
        }
        else if (item.type == 3)
        {
          // Type 3 rows have a fixed rowHeight. The focused one gets lines along its bottom and
          // right edge plus a fill, either solid or tiled by fillRepeatedBar.
          if (index == this.pending)
          {
            graphics.setColor(Config.borderColor);
            graphics.drawLine(offsetX + 3 * padding, n6 + this.rowHeight, rightEdge - 2 * padding, n6 + this.rowHeight);
            graphics.drawLine(this.width - offsetX - 2 * padding, n6 + 1, rightEdge - 2 * padding, n6 + this.rowHeight);
            if (Config.nativeFill)
            {
              graphics.setColor(Config.selectionFill);
              graphics.fillRect(offsetX + 2 * padding, n6, contentWidth - 4 * padding, this.rowHeight);
            }
            else
            {
              this.fillRepeatedBar(graphics, offsetX + 2 * padding, n6, contentWidth - 4 * padding, this.rowHeight);
            }
            graphics.setColor(Config.focusColor);
          }
          else
          {
            graphics.setColor(Config.textColor);
          }
          // The row text is the shortened date from field 7 followed by field 0.
          String substring = new StringBuffer().append(ImageFileUtil.shortenDateString((String)item.items.elementAt(7), 1)).append(" ").append((String)item.items.elementAt(0)).toString();
          // Rows past the window are not drawn, and n4 keeps the previous row's height, so n6
          // still moves down.
          if (index < this.scrollIndex + this.visibleRows)
          {
            Font textFont;
            // A field 8 value of "1" draws the row in the title font.
            if (((String)item.items.elementAt(8)).equals("1"))
              textFont = Config.titleFont;
            else
              textFont = Config.textFont;
            graphics.setFont(textFont);
            // An index of -1 means the text fits. Otherwise the text is cut at that index and
            // wrapped in the resource 248 pattern.
            final int truncationIndex = ImageFileUtil.getTruncationIndex(substring, this.width - 6 * padding - 2 * offsetX, textFont);
            if (truncationIndex > -1)
              substring = ResourceNames.getString(248, new String[] {substring.substring(0, truncationIndex)});
            // Anchor 20 is TOP|LEFT and anchor 24 is TOP|RIGHT, so leftAlignText flips the side
            // the text hugs.
            if (Config.leftAlignText)
              graphics.drawString(substring, offsetX + 3 * padding, n6 + 2, 20);
            else
              graphics.drawString(substring, this.width - (offsetX + 3 * padding), n6 + 2, 24);
            n4 = this.rowHeight;
          }
        }
        else if (item.type == 20 || item.type == 31)
        {
          n4 = 0;
          Font font;
          if (item.bold)
            font = Config.itemFont;
          else
            font = Config.headerFont;
          graphics.setFont(font);
          final int lineHeight = font.getHeight();
          int wrapWidth;
          int boxX;
          int boxWidth;
          // In kind 2 the block stays inside the side margins; other kinds use the full width.
          if (this.kind == 2)
          {
            wrapWidth = contentWidth - (padding << 2);
            boxX = offsetX + 1;
            boxWidth = contentWidth - 3;
          }
          else
          {
            wrapWidth = this.width - (padding << 2);
            boxX = padding;
            boxWidth = this.width - (padding << 1);
          }
          final String[] lines = ImageFileUtil.wrapText(item.label, wrapWidth, font);
          final int lineCount = lines.length;
          final int top = n6 + this.scrollOffset;
          // The box is one line height plus padding per line; 3 lines of 16 pixels with padding 2
          // give 54.
          final int boxHeight = (lineHeight + padding) * lineCount;
          if (this.selecting && index == this.pending)
          {
            if (Config.nativeFill)
            {
              graphics.setColor(Config.selectionFill);
              graphics.fillRect(boxX, top, boxWidth, boxHeight);
              graphics.setColor(Config.borderColor);
              graphics.drawRect(boxX, top, boxWidth, boxHeight);
            }
            else
            {
              this.fillRepeatedBar(graphics, boxX, top, boxWidth, boxHeight);
            }
            graphics.setColor(Config.focusColor);
          }
          else
          {
            graphics.setColor(Config.textColor);
          }
          int textX = padding << 1;
          if (this.kind == 2)
            textX += offsetX;
          for (int i = 0; i < lineCount; ++i)
          {
            if (item.centered)
              graphics.drawString(lines[i], this.centerX, top + n4, 17);
            else if (Config.leftAlignText)
              graphics.drawString(lines[i], textX, top + n4, 20);
            else
              graphics.drawString(lines[i], this.width - textX, top + n4, 24);
            n4 += lineHeight + padding;
          }
          // The gap after a block is padding at the last level and in kind 3, and 20 pixels
          // elsewhere.
          if (this.kind == 2 && this.level == this.maxLevel)
            n4 += padding;
          else if (this.kind == 3)
            n4 += padding;
          else
            n4 += 20;
        }
        else if (item.type == 10 || item.type == 11)
        {
          n4 = this.paintImageFileItem(graphics, item, index, n6);
        }
      }
      // Decides whether content remains below, which the next down action uses. Kind 3 checks
      // whether the layout ran past the bottom; kind 4 and non-last levels while selecting check
      // whether focus is before the last entry.
      if (this.selecting)
      {
        if (this.kind == 3)
        {
          if (n6 + this.scrollOffset > this.height)
            this.hasMore = true;
          else
            this.hasMore = false;
        }
        else if (this.kind == 4 || this.level != this.maxLevel)
        {
          if (this.pending < vector.size() - 1)
            this.hasMore = true;
          else
            this.hasMore = false;
        }
        else if (this.pending < vector.size() - 1 && this.lastDrawn < vector.size() - 1 && this.pending >= this.lastDrawn)
          this.hasMore = true;
        else
          this.hasMore = false;
      }
      else if (this.kind == 3)
      {
        if (n6 + this.scrollOffset > this.height)
          this.hasMore = true;
        else
          this.hasMore = false;
      }
      else if (this.level == this.maxLevel)
      {
        if (this.pending < vector.size() - 1 && this.lastDrawn < vector.size() - 1 && this.pending >= this.lastDrawn)
          this.hasMore = true;
        else
          this.hasMore = false;
      }
      else if (this.lastDrawn < vector.size() - 1 || n6 + this.scrollOffset > this.height)
      {
        this.hasMore = true;
      }
      else
      {
        this.hasMore = false;
      }
      // The side tiles are drawn last, over any row overflow, with the full-screen clip restored
      // first.
      if (this.kind == 2)
      {
        graphics.setClip(0, 0, this.width, this.height);
        final int tileHeight = this.background.getHeight();
        for (int i = 0; i < this.height; i += tileHeight)
        {
          graphics.drawImage(this.background, 0, i, 20);
          graphics.drawImage(this.background, this.width, i, 24);
        }
      }
    }
  }

  /**
   * Draws a type 21 entry centred: field 1 wrapped in the item font, field 2 in the header font,
   * then the optional image named by its display text under basePath at full size. The incoming
   * height is ignored. Two 16-pixel lines, one 14-pixel line (padding 2) and a 40-pixel image make
   * a 92-pixel box, and 112 is returned after the 20-pixel gap.
   */
  private int paintTextItem(final Graphics graphics, final MenuEntry menuEntry, final int n, final int n2, int n3)
  {
    n3 = 0;
    final int n4 = contentWidth - (padding << 2);
    final int height = Config.itemFont.getHeight();
    final String[] wrapText = ImageFileUtil.wrapText((String)menuEntry.items.elementAt(1), n4, Config.itemFont);
    final int length = wrapText.length;
    final int textLineHeight = Config.headerFont.getHeight();
    final String[] textLines = ImageFileUtil.wrapText((String)menuEntry.items.elementAt(2), n4, Config.headerFont);
    final int textLineCount = textLines.length;
    Image loadScaledImage = null;
    final String displayText;
    if ((displayText = menuEntry.getDisplayText()) != null)
      loadScaledImage = ImageFileUtil.loadScaledImage(new StringBuffer().append(this.basePath).append(displayText).toString(), -1, -1);
    if (this.selecting && n == this.pending)
    {
      int n5 = (height + padding) * length + (textLineHeight + padding) * textLineCount;
      if (loadScaledImage != null)
        n5 += loadScaledImage.getHeight();
      if (Config.nativeFill)
      {
        graphics.setColor(Config.selectionFill);
        graphics.fillRect(offsetX + 1, n2 + this.scrollOffset, contentWidth - 3, n5);
        graphics.setColor(Config.borderColor);
        graphics.drawRect(offsetX + 1, n2 + this.scrollOffset, contentWidth - 3, n5);
      }
      else
      {
        this.fillRepeatedBar(graphics, offsetX + 1, n2 + this.scrollOffset, contentWidth - 3, n5);
      }
      graphics.setColor(Config.focusColor);
    }
    else
    {
      graphics.setColor(Config.textColor);
    }
    graphics.setFont(Config.itemFont);
    int i = 0;
    while (i < length)
    {
      graphics.drawString(wrapText[i], this.centerX, n2 + this.scrollOffset + n3, 17);
      n3 += height + padding;
      ++i;
    }
    graphics.setFont(Config.headerFont);
    for (int j = 0; j < textLineCount; ++j)
    {
      graphics.drawString(textLines[j], this.centerX, n2 + this.scrollOffset + n3, 17);
      n3 += textLineHeight + padding;
    }
    if (loadScaledImage != null)
    {
      graphics.drawImage(loadScaledImage, this.centerX, n2 + this.scrollOffset + n3, 17);
      n3 += loadScaledImage.getHeight();
    }
    n3 += 20;
    return n3;
  }

  /**
   * Draws a type 32 label wrapped to contentWidth and centred. It ignores scrollOffset, so it does
   * not move with pixel scrolling, and returns lines times (height + padding).
   */
  private int paintTitleItem(final Graphics graphics, final MenuEntry menuEntry, final int n, int n2)
  {
    n2 = 0;
    graphics.setFont(Config.headerFont);
    final int height = Config.headerFont.getHeight();
    final String[] wrapText = ImageFileUtil.wrapText(menuEntry.label, contentWidth, Config.headerFont);
    for (int length = wrapText.length, i = 0; i < length; ++i)
    {
      graphics.drawString(wrapText[i], this.centerX, n + n2, 17);
      n2 += height + padding;
    }
    return n2;
  }

  /**
   * Draws the type 1 or 2 icon strip at the top of the screen, whatever the current y. Its height
   * is both fonts plus 3 paddings, but at least the preferred icon height (low 16 bits) plus 2
   * paddings. It also overwrites rowHeight, which later type 3 rows use.
   */
  private int paintSmallIconItem(final Graphics graphics, final MenuEntry menuEntry)
  {
    this.rowHeight = Config.headerFont.getHeight() + Config.itemFont.getHeight() + 3 * padding;
    final int preferredSize = ImageFileUtil.getPreferredSize(3, 2);
    final int n4 = (preferredSize & 0xFFFF) + (padding << 1);
    if (this.rowHeight < n4)
      this.rowHeight = n4;
    final int n5 = this.rowHeight >> 1;
    int n6;
    // Type 2 puts the icon on the left with text to its right; type 1 puts it on the right with
    // text ending just left of it.
    if (menuEntry.type == 2)
      n6 = padding;
    else
      n6 = this.width - Config.iconWidth - padding;
    graphics.setColor(Config.textColor);
    // Clips to the strip so nothing is drawn below it; the clip is moved below the strip before
    // returning.
    graphics.setClip(0, 0, this.width, this.rowHeight + 10);
    final Image image = ImageFileUtil.loadScaledImage(new StringBuffer().append(this.basePath).append(menuEntry.getDisplayText()).toString(),
                                                      Config.iconWidth,
                                                      Config.iconHeight);
    graphics.drawImage(image, n6, n5, 6);
    final int width = image.getWidth();
    // \u7ed8\u5236\u5206\u9694\u7ebf
    graphics.drawImage(Resources.icons[18], this.centerX, this.rowHeight + 5, 33);
    int n7;
    int n8;
    if (menuEntry.type == 2)
    {
      n7 = n6 + width + padding;
      n8 = this.width - n7;
    }
    else
    {
      // For type 1 the text runs leftwards from the icon, so the available width equals that x
      // position.
      n8 = n7 = n6 - padding;
    }
    final int n9 = padding;
    graphics.setFont(Config.itemFont);
    final Vector items = menuEntry.items;
    if (items.size() > 1)
    {
      items.elementAt(1);
      String s;
      int n10;
      // Type 2 shows field 1 with pattern 182 and type 1 shows field 3 with pattern 183. Anchors
      // 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) set the line just above the middle.
      if (menuEntry.type == 2)
      {
        s = ResourceNames.getString(182, new String[] { (String)items.elementAt(1) });
        n10 = 36;
      }
      else
      {
        s = ResourceNames.getString(183, new String[] { (String)items.elementAt(3) });
        n10 = 40;
      }
      final int truncationIndex = ImageFileUtil.getTruncationIndex(s, n8, Config.itemFont);
      if (truncationIndex > -1)
        s = ResourceNames.getString(248, new String[] {s.substring(0, truncationIndex)});
      graphics.drawString(s, n7, n5 - n9, n10);
    }
    graphics.setFont(Config.headerFont);
    if (items.size() > 2)
    {
      // The shortened date from field 2 goes just below the middle, on the same side as the line
      // above.
      final String shortenDateString = ImageFileUtil.shortenDateString((String)items.elementAt(2), 0);
      if (menuEntry.type == 2)
        graphics.drawString(shortenDateString, n7, n5 + n9, 20);
      else
        graphics.drawString(shortenDateString, n7, n5 + n9, 24);
    }
    // Returns the strip height plus 5 for the separator, and limits the clip to the area below it.
    final int n3 = this.rowHeight + 5;
    graphics.setClip(0, n3, this.width, this.height - n3);
    return n3;
  }

  /**
   * Draws the file named by the entry's display text at full size, centred. A focused entry gets
   * an outline, or a tiled bar, starting 2 pixels higher.
   */
  private int paintImageFileItem(final Graphics graphics, final MenuEntry menuEntry, final int n, final int n2)
  {
    final Image loadScaledImage = ImageFileUtil.loadScaledImage(new StringBuffer().append(this.basePath).append(menuEntry.getDisplayText()).toString(), -1, -1);
    if (this.selecting && n == this.pending)
    {
      if (Config.nativeFill)
      {
        graphics.setColor(Config.borderColor);
        graphics.drawRect(offsetX + 1, n2 - 2 + this.scrollOffset, contentWidth - 3, loadScaledImage.getHeight() + 2);
      }
      else
      {
        this.fillRepeatedBar(graphics, offsetX + 1, n2 - 2 + this.scrollOffset, contentWidth - 3, loadScaledImage.getHeight() + 2);
      }
      graphics.setColor(Config.focusColor);
    }
    else
    {
      graphics.setColor(Config.textColor);
    }
    graphics.drawImage(loadScaledImage, this.centerX, n2 + this.scrollOffset, 17);
    int n3;
    // Kind 3 packs images tightly; other kinds add a 10-pixel gap.
    if (this.kind == 3)
      n3 = loadScaledImage.getHeight();
    else
      n3 = loadScaledImage.getHeight() + 10;
    return n3;
  }

  public final void refresh()
  {
    this.dispatchAction(0, null);
  }

  protected final void showNotify()
  {
    // Forces a full layout whenever the canvas becomes visible again.
    this.repositionRequired = true;
    this.repaint();
    this.serviceRepaints();
  }

  protected final void hideNotify()
  {
  }

  // \u68c0\u67e5\u4e0a\u4e0b\u5de6\u53f3\u952e
  public final void keyPressed(final int keyCode)
  {
    // UP and DOWN map to actions 2 and 1. LEFT and RIGHT change level only in kind 2. Any other
    // key sends 0, which only repaints.
    final int gameAction = this.getGameAction(keyCode);
    int code = 0;
    if (gameAction == Canvas.UP)
      code = 2;
    else if (gameAction == Canvas.DOWN)
      code = 1;
    else if (gameAction == Canvas.RIGHT && this.kind == 2)
      code = 4;
    else if (gameAction == Canvas.LEFT && this.kind == 2)
      code = 3;
    this.dispatchAction(code, null);
  }

  public final void keyReleased(final int n)
  {
  }

  public final int getState()
  {
    return this.pending;
  }

  public final FileRecord getCurrentItem()
  {
    return this.currentItem;
  }

  /**
   * Only changes currentItem when pending is inside the list; an out-of-range index keeps the
   * previous entry.
   */
  private void syncCurrentItem()
  {
    if (this.kind == 2)
    {
      if (this.levelItems != null && this.levelItems.size() > this.pending)
        this.currentItem = (MenuEntry)this.levelItems.elementAt(this.pending);
    }
    else if (this.items != null && this.items.size() > this.pending)
    {
      this.currentItem = (MenuEntry)this.items.elementAt(this.pending);
    }
  }

  /**
   * Sets focus, then moves the window.
   */
  public final void setState(final int pending)
  {
    this.pending = pending;
    // At the last level the window steps back one row in most cases. When pending equals the list
    // size (one past the end, for example after a removal), focus moves back onto the last row.
    if (this.kind == 2 &&
        this.level == this.maxLevel)
    {
      if (this.pending == this.lastDrawn && this.scrollIndex != 0)
      {
        --this.scrollIndex;
        --this.pending;
      }
      else if (this.pending == this.levelItems.size())
      {
        --this.pending;
        if (this.scrollIndex != 0)
          --this.scrollIndex;
      }
      else if (this.scrollIndex != 0)
      {
        --this.scrollIndex;
      }
    }
    else if (this.pending < this.visibleRows)
    {
      this.scrollIndex = 0;
    }
    else if (this.pending >= this.visibleRows && this.pending <= this.lastIndex - this.visibleRows)
    {
      this.scrollIndex = this.pending;
    }
    else if (this.pending > this.lastIndex - this.visibleRows)
    {
      this.scrollIndex = this.lastIndex - this.visibleRows + 1;
    }
    this.dispatchAction(0, null);
  }

  /**
   * Removes the entry and rebuilds the kind 2 level list so both lists stay consistent.
   */
  public final void removeItem(final FileRecord fileRecord)
  {
    this.items.removeElement(fileRecord);
    if (this.kind == 2)
      this.levelItems = this.buildLevelItems(this.items);
    this.dispatchAction(0, null);
  }

  /**
   * Inserts before index n. An out-of-range n, such as -1 from indexOf, appends instead.
   */
  public final void setItem(final FileRecord fileRecord, final int n)
  {
    if (n >= 0 && n < this.items.size())
      this.items.insertElementAt(fileRecord, n);
    else
      this.items.addElement(fileRecord);
    if (this.kind == 2)
      this.levelItems = this.buildLevelItems(this.items);
    this.dispatchAction(0, null);
  }

  /**
   * Looks for a type 3 entry whose field 7 equals the argument's field 7 and stops at the first
   * match.
   */
  public final boolean containsItem(final MenuEntry menuEntry)
  {
    final int size = this.items.size();
    boolean found = false;
    for (int i = 0; i < size; ++i)
    {
      final MenuEntry entry = (MenuEntry)this.items.elementAt(i);
      if (entry.type == 3 &&
          ElementWriter.getFieldValue(entry, 7).equals(ElementWriter.getFieldValue(menuEntry, 7)))
      {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * Entering selecting mode pulls the window up to include focus and moves focus off a type 1 or 2
   * strip at index 0 when a row 1 exists. Leaving it in kind 2 resets to the top. Both paths
   * repaint through action 0.
   */
  private void setEditingState(final boolean selecting)
  {
    this.selecting = selecting;
    if (this.selecting)
    {
      if (this.pending < this.scrollIndex)
        this.scrollIndex = this.pending;
      if (this.pending == 0 && this.items.size() > 1)
        if (((MenuEntry)this.items.elementAt(0)).type == 2 ||
            ((MenuEntry)this.items.elementAt(0)).type == 1)
          this.pending = 1;
    }
    else if (this.kind == 2)
    {
      this.scrollIndex = 0;
      this.pending = 0;
    }
    this.dispatchAction(0, null);
  }

  /**
   * Opens the right editor for an entry. An image field (type 10) opens a file picker for action
   * 12 and a camera otherwise. A type 21 entry opens a kind 4 sub-editor. Anything else opens a
   * TextBox whose OK comes back as action 7.
   */
  private void openItem(final MenuEntry menuEntry, final Displayable displayable, final int action)
  {
    if (menuEntry.type == 10)
    {
      if (action == 12)
      {
        Resources.displayManager.showAlertMessage(77, null);
        final FileBrowser p = new FileBrowser(this, 0, "", 2);
        p.setCommandListener(this.controller);
        p.addCommand(Resources.cmdDone);
        DisplayManager.showScreenStatic(p);
        return;
      }
      // The displayable must be an ItemBrowserCanvas. Its packed preferred size gives the camera
      // width (high 16 bits) and height (low 16 bits).
      final ItemBrowserCanvas itemBrowserCanvas = (ItemBrowserCanvas)displayable;
      final int preferredSize = ImageFileUtil.getPreferredSize(itemBrowserCanvas.kind, itemBrowserCanvas.currentItem.type);
      final int n3 = preferredSize >> 16;
      final int n4 = preferredSize & 0xFFFF;
      try
      {
        final VideoCanvas videoCanvas = new VideoCanvas(ResourceNames.getString(133),
                                                        n3,
                                                        n4,
                                                        displayable);
        videoCanvas.setCommandListener(this.controller);
        DisplayManager.showScreenStatic(videoCanvas);
      }
      catch (final Exception ex)
      {
        if (!this.currentItem.locked && this.level != 1)
        {
          displayable.removeCommand(Resources.cmdAddField);
          displayable.removeCommand(Resources.cmdRemoveField);
          displayable.addCommand(Resources.cmdAdd);
          this.items.removeElement(this.currentItem);
          this.setState(0);
        }
        if (Resources.getCurrentMode() != 24)
        {
          Resources.displayManager.showTimedMessage(ResourceNames.getString(40), displayable);
        }
        else
        {
          Resources.displayManager.showTimedMessage(ResourceNames.getString(40), displayable);
          try
          {
            Thread.sleep(2000L);
          }
          catch (final Exception ex2)
          {
          }
          Resources.setCurrentMode(11);
          Resources.launching = false;
          this.controller.returnToScreen(24, displayable, false, 0);
        }
      }
    }
    else
    {
      if (menuEntry.type == 21)
      {
        // The editor's fields are built in the order the sub-editor relies on: bold title, text or
        // default 233, then an optional image at index 2 with its file size (-1 counts as 0).
        final Vector vector = new Vector();
        vector.addElement(new MenuEntry(20, -1,
                                        (String)menuEntry.items.elementAt(1),
                                        null, true, false, -1, 0));
        if (menuEntry.items.size() > 2 && menuEntry.items.elementAt(2) != null)
        {
          vector.addElement(new MenuEntry(20, -1,
                                          (String)menuEntry.items.elementAt(2),
                                          null, false, false, -1, 0));
        }
        else
        {
          vector.addElement(new MenuEntry(20, -1,
                                          ResourceNames.getString(233),
                                          null, false, false, -1, 0));
        }
        final String displayText = menuEntry.getDisplayText();
        if (displayText != null)
        {
          int n5 = FileUtil.getFileSize(this.basePath + displayText);
          if (n5 == -1)
            n5 = 0;
          vector.addElement(new MenuEntry(10, -1,
                                          displayText,
                                          null, n5));
        }
        // The sub-editor is kind 4 and editable with this canvas as parent. Setting editedItem
        // lets its action 9 write back into the focused entry here.
        final ItemBrowserCanvas editor = new ItemBrowserCanvas(ResourceNames.getString(146), this.controller, -1, this, vector, 4, this.basePath, true);
        editor.addCommand(Resources.cmdSelect);
        editor.addCommand(Resources.cmdEdit);
        editor.addCommand(Resources.cmdCancel);
        // Three fields allow field add and remove; otherwise only adding is offered, except at
        // level 4.
        if (vector.size() > 2)
        {
          editor.addCommand(Resources.cmdAddField);
          editor.addCommand(Resources.cmdRemoveField);
        }
        else if (this.level != 4)
        {
          editor.addCommand(Resources.cmdAdd);
        }
        editor.setCommandListener(this.controller);
        editor.setEditingState(true);
        editor.editedItem = this.currentItem;
        DisplayManager.showScreenStatic(editor);
        return;
      }
      // The TextBox title depends on kind. When a sub-editor edits row 1 it becomes the title
      // field's text, and level 1 rows 0 and 1 get fixed titles.
      String title;
      if (this.kind == 3)
        title = ResourceNames.getString(111);
      else
        title = ResourceNames.getString(110);
      final ItemBrowserCanvas canvas = (ItemBrowserCanvas)displayable;
      if (canvas.pending == 1 && this.level != 1 &&
          canvas.editedItem != null)
      {
        title = ((MenuEntry)canvas.items.elementAt(0)).label;
      }
      else if (this.level == 1)
      {
        if (this.pending == 0)
          title = ResourceNames.getString(250);
        else if (this.pending == 1)
          title = ResourceNames.getString(236);
      }
      int n6 = 127;
      String label;
      // Placeholder labels 233 and 247 open as empty text, so the user starts blank.
      if (menuEntry.label.equals(ResourceNames.getString(233)) ||
          menuEntry.label.equals(ResourceNames.getString(247)))
      {
        label = "";
      }
      else
      {
        label = menuEntry.label;
      }
      // Type 31 labels are limited to 20 characters and others to 127. The initial text is cut to
      // that length because TextBox rejects text longer than its maximum size.
      if (this.currentItem.type == 31)
      {
        n6 = 20;
      }
      if (label.length() > n6)
        label = label.substring(0, n6);
      // Constraint 0 is TextField.ANY. The TextBox reports to this canvas, so its OK arrives here
      // as cmdOkText.
      this.textBox = new TextBox(title, label, n6, 0);
      this.textBox.addCommand(Resources.cmdOkText);
      this.textBox.addCommand(Resources.cmdCancel);
      this.textBox.setCommandListener(this);
      DisplayManager.setSavedScreen(this);
      DisplayManager.showScreenStatic(this.textBox);
    }
  }

  public final void commandAction(final Command command, final Displayable displayable)
  {
    boolean redisplay = false;
    // Back with unsaved kind 3 changes in mode 11 goes to the controller. Otherwise the parent's
    // menu is refreshed and the parent is shown.
    if (command == Resources.cmdBack)
    {
      if (Resources.getCurrentMode() == 11 &&
          this.kind == 3 && this.dirty)
      {
        this.controller.dispatchCommand(command, displayable);
        return;
      }
      final ItemHost itemHost = (ItemHost)((ItemHost)displayable).getDisplayable();
      if (itemHost instanceof ItemBrowserCanvas)
      {
        final ItemBrowserCanvas itemBrowserCanvas = (ItemBrowserCanvas)itemHost;
        itemBrowserCanvas.updateMenuState();
      }
      DisplayManager.showScreenStatic((Displayable)itemHost);
    }
    else if (command == Resources.cmdDone)
    {
      // Leaving the picker or camera with Done drops an image field that was never saved.
      // saveImage locks saved fields, so those are kept.
      if (!this.currentItem.locked && this.level != 1)
      {
        this.removeCommand(Resources.cmdAddField);
        this.removeCommand(Resources.cmdRemoveField);
        if (this.level != this.maxLevel)
        {
          this.addCommand(Resources.cmdAdd);
          if (this.mode == 11 && this.editable)
            this.removeCommand(Resources.cmdAdd);
        }
        this.items.removeElement(this.currentItem);
        this.setState(0);
      }
      // Returns to where the picker or camera came from; a camera has its player released first.
      if (this.mode == 24)
      {
        this.controller.returnToScreen(24, displayable, true, 0);
      }
      else if (displayable instanceof FileBrowser)
      {
        DisplayManager.showScreenStatic(((FileBrowser)displayable).getPreviousScreen());
      }
      else
      {
        final VideoCanvas videoCanvas = (VideoCanvas)displayable;
        videoCanvas.releasePlayer();
        DisplayManager.showScreenStatic(videoCanvas.previous);
      }
    }
    else if (command == Resources.cmdOkText)
    {
      redisplay = true;
      this.dispatchAction(7, null);
    }
    else if (command == Resources.cmdEdit)
    {
      this.dispatchAction(9, null);
    }
    else if (command == Resources.cmdLoadImage)
    {
      this.dispatchAction(8, displayable);
    }
    else if (command == Resources.cmdCopy)
    {
      // The copy of folder 4 into folder 10 goes ahead only if free space covers the difference of
      // their sizes. With a 500 KB source and a 200 KB target, 300 KB must be free. On success the
      // canvas switches to editing and selecting, and the controller takes its commands.
      if (Config.copyEnabled)
      {
        Resources.displayManager.showAlertByCode(77);
        final String folderPath = FileUtil.getFolderPath(4);
        final long directorySize = FileUtil.getDirectorySize(folderPath);
        final long targetSize = FileUtil.getDirectorySize(FileUtil.getFolderPath(10));
        if (FileUtil.getAvailableSize() < directorySize - targetSize)
        {
          Resources.displayManager.showMessageByCode(120, displayable);
          return;
        }
        try
        {
          FileUtil.copyDirectory(folderPath, FileUtil.getFolderPath(10), true);
        }
        catch (final Exception ex)
        {
          Resources.displayManager.showMessageByCode(120, displayable);
          return;
        }
        this.editable = true;
        this.selecting = true;
        this.browsable = false;
        if (this.level == this.maxLevel)
          this.updateMenuState();
        else
          this.updateCommands(null);
        this.setCommandListener(this.controller);
        redisplay = true;
      }
      else
      {
        Resources.displayManager.showTimedMessage(ResourceNames.getString(29), displayable);
      }
    }
    else if (command == Resources.cmdCapture)
    {
      // Capturing is refused once 25 files exist.
      if (ImageFileUtil.countFiles() < 25)
      {
        final int preferredSize = ImageFileUtil.getPreferredSize(-1, 33);
        final int n = preferredSize >> 16;
        final int n2 = preferredSize & 0xFFFF;
        try
        {
          final VideoCanvas videoCanvas = new VideoCanvas(ResourceNames.getString(133),
                                                          n,
                                                          n2,
                                                          displayable);
          videoCanvas.setCommandListener(this.controller);
          DisplayManager.showScreenStatic(videoCanvas);
        }
        catch (final Exception ex2)
        {
          // Same cleanup as the camera failure in openItem.
          if (!this.currentItem.locked && this.level != 1)
          {
            displayable.removeCommand(Resources.cmdAddField);
            displayable.removeCommand(Resources.cmdRemoveField);
            if (this.level != 4)
              displayable.addCommand(Resources.cmdAdd);
            this.items.removeElement(this.currentItem);
            this.setState(0);
          }
          Resources.displayManager.showTimedMessage(ResourceNames.getString(40), displayable);
        }
      }
      else
      {
        Resources.displayManager.showTimedMessage(ResourceNames.getString(116), displayable);
      }
    }
    else if (command == Resources.cmdSelect)
    {
      // Kind 3 selection needs copyEnabled; otherwise message 29 is shown.
      if (this.kind != 3 || Config.copyEnabled)
      {
        this.dispatchAction(5, displayable);
      }
      else
      {
        Resources.displayManager.showMessage(ResourceNames.getString(29));
      }
    }
    else if (command == Resources.cmdSavePhoto)
    {
      // Shows the wait alert before the snapshot, which may take time.
      Resources.displayManager.showAlertByCode(231);
      this.dispatchAction(15, displayable);
    }
    else if (command == Resources.cmdPaste)
    {
      this.dispatchAction(5, displayable);
    }
    else if (command == Resources.cmdImport)
    {
      Resources.displayManager.showAlertMessage(77, null);
      this.dispatchAction(14, null);
    }
    else if (command == Resources.cmdNewFile)
    {
      // Shares the 25-file limit with capture.
      if (ImageFileUtil.countFiles() < 25)
      {
        Resources.displayManager.showAlertMessage(77, null);
        final FileBrowser p = new FileBrowser(displayable, 0, "", 2);
        p.setCommandListener(this.controller);
        p.addCommand(Resources.cmdDone);
        DisplayManager.showScreenStatic(p);
      }
      else
      {
        Resources.displayManager.showTimedMessage(ResourceNames.getString(116), displayable);
      }
    }
    else if (command == Resources.cmdNewRow)
    {
      // A new type 21 row at the current level has placeholder fields [no image, 247, 233] and is
      // inserted before the focused entry, or appended when that entry is not in items.
      final Vector vector = new Vector(3);
      vector.addElement(null);
      vector.addElement(ResourceNames.getString(247));
      vector.addElement(ResourceNames.getString(233));
      final MenuEntry menuEntry = new MenuEntry(21,
                                                this.level,
                                                null,
                                                vector,
                                                0);
      menuEntry.checked = true;
      this.setItem(menuEntry, this.items.indexOf(this.currentItem));
      this.dirty = true;
    }
    else if (command == Resources.cmdAddImage)
    {
      // Saves the background tile to a uniquely named file in folder 7, within the same 25-file
      // limit.
      if (ImageFileUtil.countFiles() < 25)
      {
        final String generateUniqueFileName = ImageFileUtil.generateUniqueFileName(null);
        ImageFileUtil.saveImageToFile(this.background, null,
                                      this.background.getWidth(), this.background.getHeight(),
                                      new StringBuffer().append(FileUtil.getFolderPath(7)).append(generateUniqueFileName).toString());
        Resources.displayManager.showConfirmation(ResourceNames.getString(80), displayable);
      }
      else
      {
        Resources.displayManager.showTimedMessage(ResourceNames.getString(116), displayable);
      }
    }
    else
    {
      // Any other command only redisplays this canvas.
      redisplay = true;
    }
    if (redisplay)
    {
      // The screen is shown before layout is forced, so the repaint lands on the visible canvas.
      DisplayManager.showScreenStatic(this);
      this.repositionRequired = true;
      this.repaint();
      this.serviceRepaints();
    }
  }

  public final Displayable getDisplayable()
  {
    return this.parentScreen;
  }

  public final int getKind()
  {
    return this.kind;
  }

  public final int getMode()
  {
    return this.mode;
  }

  public final int getIndex()
  {
    return -1;
  }

  public final Vector getCommands()
  {
    return null;
  }

  public final synchronized boolean isAlertActive()
  {
    return false;
  }

  public final void setBackground(final Image image)
  {
    // The image is stored scaled to the thumbnail size used for the side tiles.
    this.background = ImageFileUtil.scaleImage(image, Config.thumbWidth, Config.thumbHeight);
  }

  /**
   * Fills a rectangle by tiling icon 28 downwards in steps of its height minus 5, clipping each
   * piece. The last piece covers what is left. With height 50 and step 20, pieces start at 0 and
   * 20 with height 20 and at 40 with height 10.
   */
  private void fillRepeatedBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4)
  {
    final int n5 = Resources.icons[28].getHeight() - 5;
    for (int n6 = n4 / n5, i = 0; i <= n6; ++i)
    {
      final int n7 = n2 + n5 * i;
      int n8;
      if (i < n6)
        n8 = n5;
      else
        n8 = n2 + n4 - n7;
      graphics.setClip(n, n7 - 1, n3, n8 + 1);
      // Each piece draws the icon 5 pixels higher, so the icon's top 5 rows never show. The full
      // clip is restored after every piece.
      graphics.drawImage(Resources.icons[28], n, n7 - 5, 20);
      graphics.setClip(0, 0, this.width, this.height);
    }
  }

  /**
   * Writes a picked or captured image. A FileListCanvas destination gets a new uniquely named file
   * in folder 7 and an entry appended with the byte count returned. Otherwise the focused field's
   * file, ending in ".tmp", is written under basePath.
   */
  private void saveImage(final Displayable displayable, final Image image, final int[] array, final int n, final int n2)
  {
    if (displayable instanceof FileListCanvas)
    {
      final FileListCanvas fileListCanvas = (FileListCanvas)displayable;
      final Vector items = fileListCanvas.getItems();
      final String fileName = new StringBuffer().append(FileUtil.getFolderPath(7)).append(ImageFileUtil.generateUniqueFileName(items)).toString();
      final int n3 = (int)ImageFileUtil.saveImageToFile(image, array, n, n2, fileName);
      final Vector textVector = IconTextItem.makeVector("", "", "", fileName);
      // The first file in an empty list also brings the rename and delete commands.
      if (items.size() == 0)
      {
        fileListCanvas.addCommand(Resources.cmdRenameFile);
        fileListCanvas.addCommand(Resources.cmdDelete);
      }
      fileListCanvas.insertItem(new MenuEntry(0,
                                              -1,
                                              -1,
                                              textVector,
                                              n3), fileListCanvas.getItemCount());
      return;
    }
    String s;
    // The ".tmp" suffix is added only once, so repeated saves reuse the same name.
    if (!(s = this.currentItem.getDisplayText()).endsWith(".tmp"))
    {
      s = new StringBuffer().append(s).append(".tmp").toString();
    }
    final int n4 = (int)ImageFileUtil.saveImageToFile(image, array, n, n2, new StringBuffer().append(this.basePath).append(s).toString());
    this.currentItem.setDisplayText(s);
    this.currentItem.setCount(n4);
    this.currentItem.checked = true;
    this.dirty = true;
    // Locking marks the field as saved, so Done and camera failures no longer remove it.
    this.currentItem.locked = true;
  }

  public final int getLevelCount()
  {
    return this.levelItems.size();
  }

  /**
   * Lists folder 7 (creating it if needed) into a FileListCanvas. Files whose name contains the
   * resource 252 name, cut at its last '.' and 3 characters more, go to the front and are counted
   * in Config.matchCount; others are appended.
   */
  private void loadFileList()
  {
    Config.matchCount = 0;
    FileConnection fileConnection = null;
    final Vector vector = new Vector();
    try
    {
      fileConnection = (FileConnection)Connector.open(FileUtil.getFolderPath(7));
      if (!fileConnection.exists())
        fileConnection.mkdir();
      final Enumeration e = fileConnection.list("*", true);
      fileConnection.close();
      String substring = ResourceNames.getString(252);
      // 46 is '.'. For a made-up name "name_001.png" the dot is at index 8, so the prefix is
      // "name_".
      final int lastIndex = substring.lastIndexOf(46);
      if (lastIndex > 3)
        substring = substring.substring(0, lastIndex - 3);
      while (e.hasMoreElements())
      {
        final String s = (String)e.nextElement();
        final Vector textVector = IconTextItem.makeVector("", "", "", new StringBuffer().append(FileUtil.getFolderPath(7)).append(s).toString());
        if (s.indexOf(substring) > -1)
        {
          Config.matchCount++;
          // Inserting at index 0 puts matching files in reverse listing order.
          vector.insertElementAt(new MenuEntry(0, -1, -1, textVector, 0), 0);
        }
        else
        {
          vector.addElement(new MenuEntry(0, -1, -1, textVector, 0));
        }
      }
    }
    catch (final Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      // The second close is wrapped because the connection may already be closed or never opened.
      try
      {
        fileConnection.close();
      }
      catch (final Exception ex2)
      {
      }
    }
    final FileListCanvas fileListCanvas = new FileListCanvas(this, 128,
                                                             null,
                                                             28, 2,
                                                             vector,
                                                             ImageFileUtil.getPreferredSize(0, 22),
                                                             true);
    fileListCanvas.addCommand(Resources.cmdFileList);
    if (vector.size() > 0)
    {
      fileListCanvas.addCommand(Resources.cmdDelete);
      fileListCanvas.addCommand(Resources.cmdRenameFile);
    }
    fileListCanvas.addCommand(Resources.cmdNewFile);
    fileListCanvas.addCommand(Resources.cmdCapture);
    fileListCanvas.setCommandListener(this.controller);
    DisplayManager.showScreenStatic(fileListCanvas);
  }

  /**
   * Adds or reopens the image field. Kinds 3 and 4 with fewer than three fields append a type 10
   * entry at index 2 with a unique file name, checked against the parent's list where there is
   * one, and open it. With three fields, the existing field is reopened and locked.
   */
  private void handleAddAction(final Displayable displayable, final int action)
  {
    if (this.kind == 4 || this.kind == 3)
    {
      if (this.items.size() < 3)
      {
        int n2;
        String s;
        if (this.kind == 3)
        {
          if (this.parentScreen != null)
          {
            if (this.parentScreen instanceof ItemBrowserCanvas)
              s = ImageFileUtil.generateUniqueFileName(((ItemBrowserCanvas)this.parentScreen).items);
            else
              s = ImageFileUtil.generateUniqueFileName(null);
          }
          else
          {
            s = ImageFileUtil.generateUniqueFileName(this.items);
          }
          // The new field's code is 2 for kind 3 and -1 for kind 4.
          n2 = 2;
        }
        else
        {
          s = ImageFileUtil.generateUniqueFileName(((ItemBrowserCanvas)this.parentScreen).items);
          n2 = -1;
        }
        final MenuEntry entry = new MenuEntry(10,
                                              n2,
                                              s,
                                              null,
                                              0);
        this.items.addElement(entry);
        this.pending = 2;
        this.currentItem = (MenuEntry)this.items.elementAt(this.pending);
        this.openItem(entry, displayable, action);
        entry.checked = true;
        // With the image field present, the field commands replace the add command.
        this.addCommand(Resources.cmdAddField);
        this.addCommand(Resources.cmdRemoveField);
        this.removeCommand(Resources.cmdAdd);
      }
      else
      {
        this.pending = 2;
        this.currentItem = (MenuEntry)this.items.elementAt(this.pending);
        this.openItem(this.currentItem, displayable, action);
        this.currentItem.checked = true;
        this.currentItem.locked = true;
      }
      this.dirty = true;
    }
    else if (this.kind == 2)
    {
      // Kind 2 opens the first type 10 entry of the current level and moves focus to its index.
      this.currentItem = FolioBuilder.findElement(this.levelItems, 10, 1);
      for (int size = this.levelItems.size(), i = 0; i < size; ++i)
      {
        if (this.currentItem == this.levelItems.elementAt(i))
        {
          this.pending = i;
          break;
        }
      }
      this.openItem(this.currentItem, displayable, action);
      this.currentItem.checked = true;
    }
  }

  /**
   * Loads the file picked in the FileBrowser that is passed in. JPEG files are decoded to the
   * preferred size into a pixel array; other formats become an Image at full size. A decode error
   * or exception uses a placeholder image. Returns false when nothing is picked or reading fails,
   * so dispatchAction does not repaint.
   */
  private boolean loadImageFile(final Displayable displayable)
  {
    boolean b = true;
    Resources.displayManager.showAlertMessage(77, null);
    final FileBrowser fileBrowser = (FileBrowser)displayable;
    final FileConnection fileConnection = fileBrowser.selectItem(2);
    if (fileConnection != null)
    {
      final Displayable previousScreen;
      int preferredSize;
      // A FileListCanvas destination uses the generic size; a field uses the size for this kind
      // and entry type.
      if ((previousScreen = fileBrowser.getPreviousScreen()) instanceof FileListCanvas)
        preferredSize = ImageFileUtil.getPreferredSize(-1, 33);
      else
        preferredSize = ImageFileUtil.getPreferredSize(this.kind, this.currentItem.type);
      int n = preferredSize >> 16;
      int n2 = preferredSize & 0xFFFF;
      try
      {
        final InputStream openInputStream = fileConnection.openInputStream();
        Image image = null;
        int[] array = null;
        try
        {
          final String lowerCase = fileConnection.getName().toLowerCase();
          if (!lowerCase.endsWith(".jpg") && !lowerCase.endsWith(".jpeg"))
          {
            image = Image.createImage(openInputStream);
          }
          else
          {
            final JpegDecoder jpegDecoder = new JpegDecoder();
            jpegDecoder.setTargetSize(n, n2);
            jpegDecoder.decode(openInputStream);
            array = jpegDecoder.getPixels();
            // The decoder may change the size, and saveImage must receive the real pixel
            // dimensions.
            n = jpegDecoder.getTargetWidth();
            n2 = jpegDecoder.getTargetHeight();
          }
        }
        catch (final Error error)
        {
          error.printStackTrace();
          image = ImageFileUtil.getPlaceholderImage();
        }
        catch (final Exception ex)
        {
          ex.printStackTrace();
          image = ImageFileUtil.getPlaceholderImage();
        }
        openInputStream.close();
        fileConnection.close();
        // Streams are closed before saving. Mode 24 is handled the same way as after a camera
        // snapshot.
        this.saveImage(previousScreen, image, array, n, n2);
        if (this.mode == 24)
        {
          Resources.cachedCanvas = null;
          this.controller.updateItems(this, this.items, false);
          this.pending = 0;
          Resources.displayManager.showMessageByCode(56, previousScreen);
          this.mode = 11;
        }
        else
        {
          DisplayManager.showScreenStatic(previousScreen);
        }
        fileBrowser.release();
        this.dispatchAction(0, null);
      }
      catch (final Exception ex2)
      {
        // An unreadable file leaves the wait alert for the browser, to pick another.
        ex2.printStackTrace();
        try { fileConnection.close(); } catch (final Exception ex3) {}
        DisplayManager.showScreenStatic(fileBrowser);
        b = false;
      }
    }
    else
    {
      DisplayManager.showScreenStatic(fileBrowser);
      b = false;
    }
    return b;
  }

  /**
   * Only kind changes; level, levelItems and maxLevel keep their values.
   */
  public final void switchToLevelMode(final int n)
  {
    this.kind = 2;
  }

  public final int getLevel()
  {
    return this.level;
  }

  public final void setMode(final int mode)
  {
    this.mode = mode;
  }

  /**
   * Adds up the stored sizes of all entries, 0 for an empty list; checked against the 59000 limit.
   */
  public static int sumItemSizes(final Vector vector)
  {
    int n = 0;
    for (int i = 0; i < vector.size(); ++i)
      n += ((MenuEntry)vector.elementAt(i)).getCount();
    return n;
  }

  public final int getItemCount()
  {
    return this.items.size();
  }

  public final void setBasePath(final String basePath)
  {
    this.basePath = basePath;
  }

  /**
   * Rebuilds the command set. In mode 11, a read-only canvas gets browse commands, with paste only
   * at the last level while ElementWriter reports pending entries; an editable canvas gets editing
   * commands and defers to updateMenuState at the last level. Modes 12 and 14 derive commands from
   * the entry's flags and need a non-null entry. Other modes change nothing.
   */
  public final void updateCommands(final MenuEntry menuEntry)
  {
    final int mode = this.mode;
    final boolean editable = this.editable;
    final int level = this.level;
    final int maxLevel = this.maxLevel;
    if (mode == 11)
    {
      if (!editable)
      {
        if (level == maxLevel && ElementWriter.countPending() > 0)
          this.addCommand(Resources.cmdPaste);
        else
          this.removeCommand(Resources.cmdPaste);
        this.addCommand(Resources.cmdOptions);
        this.addCommand(Resources.cmdCopy);
        this.removeCommand(Resources.cmdSelect);
        this.removeCommand(Resources.cmdSaveItem);
        this.removeCommand(Resources.cmdImport);
        this.removeCommand(Resources.cmdRemoveField);
      }
      else
      {
        this.addCommand(Resources.cmdImport);
        this.addCommand(Resources.cmdBack);
        this.removeCommand(Resources.cmdCopy);
        this.removeCommand(Resources.cmdOptions);
        if (level != maxLevel)
        {
          this.addCommand(Resources.cmdSelect);
          this.addCommand(Resources.cmdSaveItem);
          this.addCommand(Resources.cmdImport);
          this.addCommand(Resources.cmdAdd);
          this.removeCommand(Resources.cmdAdd);
          // Level 1 offers field removal; deeper levels offer new rows and sending, and drop the
          // entry-specific commands.
          if (level == 1)
          {
            this.addCommand(Resources.cmdRemoveField);
            this.removeCommand(Resources.cmdNewRow);
            this.removeCommand(Resources.cmdSendFolio);
          }
          else
          {
            this.addCommand(Resources.cmdNewRow);
            this.addCommand(Resources.cmdSendFolio);
            this.removeCommand(Resources.cmdLock);
            this.removeCommand(Resources.cmdUnlock);
            this.removeCommand(Resources.cmdRemoveField);
            this.removeCommand(Resources.cmdPaste);
            this.removeCommand(Resources.cmdBrowse);
            this.removeCommand(Resources.cmdStopBrowse);
            this.removeCommand(Resources.cmdInfo);
            this.removeCommand(Resources.cmdShare);
          }
        }
        else
        {
          this.removeCommand(Resources.cmdImport);
          this.removeCommand(Resources.cmdNewRow);
          this.removeCommand(Resources.cmdSendFolio);
          this.removeCommand(Resources.cmdSaveItem);
          this.removeCommand(Resources.cmdSelect);
          this.removeCommand(Resources.cmdAdd);
          this.updateMenuState();
        }
      }
    }
    else if (mode == 12 || mode == 14)
    {
      final boolean b = menuEntry.hasFlag(MenuEntry.FLAG_LOCKED);
      final boolean b2 = menuEntry.hasFlag(MenuEntry.FLAG_SUGGESTED);
      final boolean b3 = menuEntry.hasFlag(MenuEntry.FLAG_PROTECTED);
      this.addCommand(Resources.cmdOptions);
      this.addCommand(Resources.cmdAddImage);
      if (this.level == this.maxLevel)
      {
        // Paste is offered only if a type 3 entry exists at maxLevel.
        if (ElementWriter.findIndex(this.items, 3, this.maxLevel) > -1)
          this.addCommand(Resources.cmdPaste);
      }
      else
      {
        this.removeCommand(Resources.cmdPaste);
      }
      // FLAG_LOCKED swaps lock for unlock. With extended commands, unlocked entries also get cut,
      // copy and info, and FLAG_SUGGESTED picks select-all over clear.
      if (Config.extendedCommands)
      {
        if (b)
        {
          this.addCommand(Resources.cmdUnlock);
          this.removeCommand(Resources.cmdLock);
          this.removeCommand(Resources.cmdCutItem);
          this.removeCommand(Resources.cmdCopyItem);
          if (mode == 12)
            this.removeCommand(Resources.cmdShowInfo);
          this.removeCommand(Resources.cmdSelectAll);
          this.removeCommand(Resources.cmdClear);
        }
        else
        {
          this.addCommand(Resources.cmdLock);
          this.removeCommand(Resources.cmdUnlock);
          this.addCommand(Resources.cmdCutItem);
          this.addCommand(Resources.cmdCopyItem);
          if (mode == 12)
            this.addCommand(Resources.cmdShowInfo);
          if (b2)
            this.addCommand(Resources.cmdSelectAll);
          else
            this.addCommand(Resources.cmdClear);
        }
      }
      else if (b)
      {
        this.removeCommand(Resources.cmdLock);
        this.addCommand(Resources.cmdUnlock);
      }
      else
      {
        this.removeCommand(Resources.cmdUnlock);
        this.addCommand(Resources.cmdLock);
      }
      // Mode 12 adds next, while mode 14 adds remove-all unless the entry has FLAG_PROTECTED.
      if (mode == 12)
      {
        this.addCommand(Resources.cmdNext);
      }
      else if (!b3)
      {
        this.addCommand(Resources.cmdRemoveAll);
      }
    }
  }

  /**
   * Adds commands from three codes: n2 values 7 and 8 get no lock commands, n2 6 adds append-row,
   * n 68 adds set-editing commands, and n 73 adds search.
   */
  public final void updateCommandsFor(final int n, final boolean b, final int n2)
  {
    this.addCommand(Resources.cmdOptions);
    if (n2 != 7 && n2 != 8)
    {
      if (b)
      {
        this.addCommand(Resources.cmdUnlock);
        this.removeCommand(Resources.cmdLock);
      }
      else
      {
        this.addCommand(Resources.cmdLock);
        this.removeCommand(Resources.cmdUnlock);
      }
    }
    if (n2 == 6)
    {
      this.addCommand(Resources.cmdAppendRow);
    }
    if (n == 68)
    {
      this.addCommand(Resources.cmdNewSet);
      this.addCommand(Resources.cmdSelect);
      // Three fields allow field add and remove (only when copyEnabled); fewer allow add.
      if (this.items.size() > 2)
      {
        if (Config.copyEnabled)
        {
          this.addCommand(Resources.cmdAddField);
          this.addCommand(Resources.cmdRemoveField);
        }
      }
      else
      {
        this.addCommand(Resources.cmdAdd);
      }
      if (Config.extendedCommands)
      {
        if (b)
          this.removeCommand(Resources.cmdSync);
        else
          this.addCommand(Resources.cmdSync);
      }
    }
    else if (n == 73)
    {
      this.addCommand(Resources.cmdSearch);
      if (Config.extendedCommands)
      {
        if (b)
          this.removeCommand(Resources.cmdSearchOff);
        else
          this.addCommand(Resources.cmdSearchOff);
      }
    }
  }

  /**
   * Refreshes the menu for the focused entry. A non-browsable canvas with entries pending in
   * ElementWriter offers browse, paste and info. It then offers lock or unlock from the address in
   * field 4 of a type 3 entry, when that address differs from BluetoothTransfer.bluetoothAddress.
   */
  public final void updateMenuState()
  {
    if (!this.browsable)
    {
      this.addCommand(Resources.cmdImport);
      this.addCommand(Resources.cmdBack);
      this.removeCommand(Resources.cmdCopy);
      this.removeCommand(Resources.cmdOptions);
      if (ElementWriter.countPending() > 0)
      {
        this.removeCommand(Resources.cmdStopBrowse);
        this.addCommand(Resources.cmdBrowse);
        this.addCommand(Resources.cmdPaste);
        this.addCommand(Resources.cmdInfo);
        try
        {
          FileRecord fileRecord;
          if (this.kind == 3)
          {
            fileRecord = ((ItemBrowserCanvas)this.parentScreen).currentItem;
          }
          else
          {
            fileRecord = this.currentItem;
            // Besides reading the focused entry, this branch sets kind to 2 on any canvas that is
            // not kind 3.
            this.kind = 2;
          }
          String s = null;
          final MenuEntry menuEntry;
          if ((menuEntry = fileRecord.getItem()).type == 3)
            s = ElementWriter.getFieldValue(menuEntry, 4);
          if (s != null && !s.equals(BluetoothTransfer.bluetoothAddress))
          {
            if (Config.extendedCommands)
            {
              if (AddressUtil.isBlocked(s))
              {
                this.addCommand(Resources.cmdUnlock);
                this.removeCommand(Resources.cmdLock);
                this.removeCommand(Resources.cmdShare);
              }
              else
              {
                this.removeCommand(Resources.cmdShare);
                this.addCommand(Resources.cmdLock);
                this.removeCommand(Resources.cmdUnlock);
              }
            }
          }
          else
          {
            this.removeCommand(Resources.cmdLock);
            this.removeCommand(Resources.cmdUnlock);
            if (Config.extendedCommands)
              this.removeCommand(Resources.cmdShare);
          }
        }
        catch (final NullPointerException ex)
        {
          ex.printStackTrace();
          this.removeCommand(Resources.cmdLock);
          this.removeCommand(Resources.cmdUnlock);
          if (Config.extendedCommands)
            this.removeCommand(Resources.cmdShare);
        }
      }
      else
      {
        // With nothing pending, the browse commands give way to stop-browse.
        this.removeCommand(Resources.cmdBrowse);
        this.removeCommand(Resources.cmdInfo);
        this.removeCommand(Resources.cmdPaste);
        this.removeCommand(Resources.cmdShare);
        this.removeCommand(Resources.cmdLock);
        this.removeCommand(Resources.cmdUnlock);
        this.addCommand(Resources.cmdStopBrowse);
      }
    }
    else
    {
      // A browsable canvas only gains paste while entries are pending.
      if (ElementWriter.countPending() > 0)
        this.addCommand(Resources.cmdPaste);
    }
  }

  /**
   * Adds commands for a newly built screen. n2 of 1 gets the top-level set. Otherwise back is
   * added, plus editing commands when b2 is set and the parent is not browsable, or lock and share
   * commands chosen by b when n is 11 and the parent is browsable with extended commands.
   */
  public final void setupCommands(final boolean b, final boolean b2, final boolean b3, final int n, final int n2)
  {
    ItemBrowserCanvas itemBrowserCanvas;
    if (n2 == 1)
    {
      this.addCommand(Resources.cmdMore);
      this.addCommand(Resources.cmdSelect);
      if (this.level != 4)
        this.addCommand(Resources.cmdAdd);
      if (b3)
        this.addCommand(Resources.cmdEnable);
      else
        this.addCommand(Resources.cmdDisable);
    }
    else
    {
      this.addCommand(Resources.cmdBack);
      if (b2)
      {
        itemBrowserCanvas = (ItemBrowserCanvas)this.parentScreen;
        if (!itemBrowserCanvas.browsable)
        {
          this.addCommand(Resources.cmdOption);
          this.addCommand(Resources.cmdBrowse);
          this.addCommand(Resources.cmdEnable);
          this.addCommand(Resources.cmdSelect);
          // Three fields allow field add and remove; otherwise add is offered except at level 4.
          if (this.items.size() > 2)
          {
            this.addCommand(Resources.cmdAddField);
            this.addCommand(Resources.cmdRemoveField);
          }
          else if (this.level != 4)
          {
            this.addCommand(Resources.cmdAdd);
          }
        }
      }
      else if (n == 11)
      {
        itemBrowserCanvas = (ItemBrowserCanvas)this.parentScreen;
        if (itemBrowserCanvas.browsable && Config.extendedCommands)
        {
          this.addCommand(Resources.cmdOption);
          if (b)
          {
            this.addCommand(Resources.cmdUnlock);
            this.removeCommand(Resources.cmdLock);
            this.removeCommand(Resources.cmdShare);
          }
          else
          {
            this.addCommand(Resources.cmdShare);
            this.addCommand(Resources.cmdLock);
            this.removeCommand(Resources.cmdUnlock);
          }
        }
      }
    }
  }
}
