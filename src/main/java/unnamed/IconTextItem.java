package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.sensor.Config;
import com.nokia.mid.appl.sensor.ResourceNames;
import com.nokia.mid.appl.sensor.Resources;

/**
 * List row that draws one MenuEntry as an icon beside up to one text line per font, plus
 * flag-driven overlay icons; the entry's flags hold its selected state.
 */
public final class IconTextItem extends CustomItem implements ListItem {
    private int index;
    private ItemOwner owner;
    private int contentHeight;
    private int contentWidth;
    private Font[] fonts;
    private Image image;
    private int textX;
    private int iconX;
    private int iconY;
    private int anchor;
    private int textMaxWidth;
    private String prefix;
    private MenuEntry item;
    private int thumbnailSize;
    
    private static int leftIconX;
    private static int secondIconX;
    private static int rightIconX;
    private static int statusIconX;
    private static int badgeX;
    private static int topIconY;
    private static int topY;
    private static int statusIconY;
    private static int ledgeIconX;

    static {
        // Overlay positions are computed once per class load from the shared image table and
        // screen width, so every row uses the same columns and direction.
        if (Config.rightToLeft) {
            IconTextItem.leftIconX = 0;
            IconTextItem.topY = 0;
            // Right-to-left places icons from the left edge outward: the second icon sits right of
            // image 20 and the right icon right of image 22.
            IconTextItem.rightIconX = (IconTextItem.secondIconX = IconTextItem.leftIconX + Resources.images[20].getWidth()) + Resources.images[22].getWidth();
            IconTextItem.badgeX = 0;
            IconTextItem.statusIconY = (IconTextItem.topIconY = 0 + Resources.images[20].getHeight());
            IconTextItem.statusIconX = Resources.images[23].getWidth();
            IconTextItem.ledgeIconX = Config.screenWidth - Resources.images[19].getWidth();
        }
        else {
            IconTextItem.leftIconX = Config.screenWidth;
            IconTextItem.topY = 0;
            // Left-to-right places icons inward from the screen edge, each shifted left by the
            // width of the image drawn there.
            IconTextItem.rightIconX = (IconTextItem.secondIconX = IconTextItem.leftIconX - Resources.images[22].getWidth()) - Resources.images[21].getWidth();
            IconTextItem.badgeX = Config.screenWidth - Resources.images[23].getWidth();
            IconTextItem.statusIconY = (IconTextItem.topIconY = 0 + Resources.images[20].getHeight());
            IconTextItem.statusIconX = IconTextItem.badgeX - Resources.images[24].getWidth();
            IconTextItem.ledgeIconX = Resources.images[19].getWidth();
        }
    }
    
    public IconTextItem(final MenuEntry item) {
        this(item, null, null);
    }
    
    /**
     * Owner may be null only when the entry has a non-negative depth; otherwise it is read for
     * useTextImage.
     */
    public IconTextItem(final MenuEntry item, final String prefix, final ItemOwner owner) {
        super("");
        this.item = item;
        this.prefix = prefix;
        this.owner = owner;
        this.contentWidth = Config.screenWidth;
        if (this.owner != null) {
            this.thumbnailSize = this.owner.sizeSpec;
        }
        else {
            this.thumbnailSize = StorageHelper.getPreferredSize(0, 0);
        }
        // A non-negative depth indexes the shared image table directly; a negative depth renders
        // the display text into an image instead.
        if (this.item.depth > -1) {
            this.image = Resources.images[this.item.depth];
            this.layoutContent(-1);
        }
        else {
            final String text = this.item.getDisplayText();
            String displayText;
            if (this.prefix != null) {
                displayText = this.prefix + text;
            }
            else {
                displayText = text;
            }
            this.setTextImage(displayText, this.owner.useTextImage);
        }
        // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so coordinates below measure from the left
        // edge or the right edge by direction.
        if (Config.rightToLeft) {
            this.anchor = 20;
        }
        else {
            this.anchor = 24;
        }
    }
    
    /**
     * Splits the row into an icon column of width n and a text area; a negative n uses the icon's
     * own width, and n is capped at the row width.
     */
    public final void layoutContent(final int n) {
        Image image;
        if (this.hasFlag(MenuEntry.FLAG_BLOCKED)) {
            image = Resources.images[16];
        }
        else {
            image = this.image;
        }
        int n2 = n;
        if (n2 < 0) {
            n2 = image.getWidth();
        }
        else if (n2 > this.getMinContentWidth()) {
            n2 = this.getMinContentWidth();
        }
        if (image != null) {
            // With a 240-wide row, a 40 icon column and gap 4, the text area is 196 wide.
            this.textMaxWidth = this.getMinContentWidth() - n2 - Config.gap;
            if (Config.rightToLeft) {
                this.textX = this.getMinContentWidth() - this.textMaxWidth;
            }
            else {
                this.textX = this.textMaxWidth;
            }
            this.iconY = (this.getMinimumHeight() >> 1) - (image.getHeight() >> 1);
        }
        else {
            this.textX = 0;
            this.textMaxWidth = this.getMinContentWidth();
        }
        // A column wider than the icon centres the icon in it, for example column 60 and icon 20
        // gives an offset of 20, mirrored from the right edge in left-to-right mode.
        if (n2 > image.getWidth()) {
            this.iconX = (n2 >> 1) - (image.getWidth() >> 1);
            if (!Config.rightToLeft) {
                this.iconX = this.getMinContentWidth() - this.iconX;
            }
        }
        else if (Config.rightToLeft) {
            this.iconX = 0;
        }
        else {
            this.iconX = this.getMinContentWidth();
        }
    }
    
    /**
     * thumbnailSize packs width in the high 16 bits and height in the low 16; rotating swaps width and
     * height, so the new image is height by width.
     */
    public final void setTextImage(final String path, final boolean rotate) {
        this.image = StorageHelper.loadScaledImage(path, this.thumbnailSize >> 16, this.thumbnailSize & 0xFFFF);
        if (rotate) {
            final int height = this.image.getHeight();
            final int[] array = new int[(this.image.getWidth() * height)];
            this.image.getRGB(array, 0, this.image.getWidth(), 0, 0, this.image.getWidth(), height);
            this.image = Image.createRGBImage(StorageHelper.rotateImagePixels(array, this.image.getWidth(), height), height, this.image.getWidth(), true);
        }
        // The packed width becomes the icon column, so the text lays out beside the rendered text
        // image.
        this.layoutContent(this.thumbnailSize >> 16);
    }
    
    public final Vector getItems() {
        return this.item.getItems();
    }
    
    public final int getKind() {
        return this.item.getType();
    }
    
    public final String getText() {
        return this.item.getDisplayText();
    }
    
    public final String[] getTextLines() {
        return this.item.getDisplayTexts();
    }
    
    /**
     * Heights add to contentHeight without resetting it, so calling this twice makes the row
     * taller each time; the icon height is the floor.
     */
    public final void setFonts(final Font[] fonts) {
        this.fonts = fonts;
        for (int i = 0; i < this.fonts.length; ++i) {
            this.contentHeight += this.fonts[i].getHeight() + Config.lineSpacing;
        }
        if (this.image != null && this.image.getHeight() > this.contentHeight) {
            this.contentHeight = this.image.getHeight();
        }
        this.iconY = (this.getMinimumHeight() >> 1) - (this.image.getHeight() >> 1);
    }
    
    protected final int getMinContentWidth() {
        return this.contentWidth;
    }
    
    protected final int getMinContentHeight() {
        return this.contentHeight;
    }
    
    protected final int getPrefContentWidth(final int n) {
        return this.contentWidth;
    }
    
    protected final int getPrefContentHeight(final int n) {
        return this.contentHeight;
    }
    
    /**
     * The first traversal marks the row selected and returns true to keep focus here; a later one
     * returns false so focus moves on.
     */
    protected final boolean traverse(final int n, final int n2, final int n3, final int[] array) {
        this.owner.selectIndex(this.index);
        if (!this.hasFlag(MenuEntry.FLAG_FOCUSED)) {
            this.setFlag(true, MenuEntry.FLAG_FOCUSED);
            return true;
        }
        return false;
    }
    
    protected final void traverseOut() {
        this.owner.selectIndex(this.index);
        this.setFlag(false, MenuEntry.FLAG_FOCUSED);
    }
    
    /**
     * Text lines stack downward from y 0 in font order; only as many lines are drawn as there are
     * both fonts and items.
     */
    public final void paint(final Graphics graphics, final int n, final int n2) {
        int n3 = 0;
        if (this.hasFlag(MenuEntry.FLAG_FOCUSED)) {
            if (Config.useBackgroundColor) {
                graphics.setColor(Config.backgroundColor);
                graphics.fillRect(0, 0, this.getMinContentWidth(), this.getMinContentHeight());
            }
            else {
                graphics.drawImage(Resources.images[28], 0, 0, 20);
            }
        }
        if (this.hasFlag(MenuEntry.FLAG_BLOCKED)) {
            graphics.drawImage(Resources.images[16], this.iconX, this.iconY, this.anchor);
        }
        else if (this.image != null) {
            graphics.drawImage(this.image, this.iconX, this.iconY, this.anchor);
        }
        if (this.hasFlag(MenuEntry.FLAG_BUDDY)) {
            graphics.drawImage(Resources.images[20], IconTextItem.leftIconX, 0, this.anchor);
            if (this.hasFlag(MenuEntry.FLAG_BUDDY_ALERT)) {
                graphics.drawImage(Resources.images[22], IconTextItem.secondIconX, 0, this.anchor);
            }
        }
        if (this.hasFlag(MenuEntry.FLAG_STORED)) {
            graphics.drawImage(Resources.images[24], IconTextItem.statusIconX, IconTextItem.statusIconY, this.anchor);
        }
        if (this.hasFlag(MenuEntry.FLAG_BLOCK_PENDING)) {
            graphics.drawImage(Resources.images[21], IconTextItem.rightIconX, 0, this.anchor);
        }
        if (this.hasFlag(MenuEntry.FLAG_64)) {
            graphics.drawImage(Resources.images[23], IconTextItem.badgeX, IconTextItem.topIconY, this.anchor);
        }
        if (this.hasFlag(MenuEntry.FLAG_FOCUSED)) {
            graphics.setColor(Config.selectedColor);
        }
        else {
            graphics.setColor(Config.normalColor);
        }
        if (this.item.items != null) {
            final int length = this.fonts.length;
            final int size = this.item.items.size();
            for (int i = 0; i < length; ++i) {
                if (size > i) {
                    graphics.setFont(this.fonts[i]);
                    String s = (String) this.item.items.elementAt(i);
                    // The third line is shortened as a date string before width truncation.
                    if (i == 2) {
                        s = StorageHelper.shortenDateString(s, 0);
                    }
                    final int truncationIndex;
                    // Text wider than the text area is cut at the returned index and wrapped in
                    // the format text with code 248.
                    if ((truncationIndex = StorageHelper.getTruncationIndex(s, this.textMaxWidth, this.fonts[i])) > -1) {
                        s = ResourceNames.format(248, new String[] { s.substring(0, truncationIndex) });
                    }
                    graphics.drawString(s, this.textX, n3, this.anchor);
                    n3 += this.fonts[i].getHeight() + Config.lineSpacing;
                }
            }
        }
        else if (this.item.label != null) {
            graphics.drawString(this.item.label, this.textX, 0, this.anchor);
        }
        if (this.hasFlag(MenuEntry.FLAG_2)) {
            graphics.drawImage(Resources.images[19], IconTextItem.ledgeIconX, 0, this.anchor);
        }
    }
    
    public final void setOwner(final ItemOwner owner) {
        this.owner = owner;
    }
    
    public final void setIndex(final int index) {
        this.index = index;
    }
    
    /**
     * The vector's order sets which font draws each string in paint.
     */
    public static Vector makeVector(final String s, final String s2, final String s3, final String s4) {
        final Vector vector = new Vector(4);
        vector.addElement(s);
        vector.addElement(s2);
        vector.addElement(s3);
        vector.addElement(s4);
        return vector;
    }
    
    public final MenuEntry getItem() {
        return this.item;
    }
    
    public final boolean hasFlag(final int n) {
        return this.item.hasFlag(n);
    }
    
    private void setFlag(final boolean b, final int n) {
        this.item.setFlag(b, n);
    }
    
    public final void refreshIcon() {
        if (this.item.depth > -1) {
            this.image = Resources.images[this.item.depth];
        }
    }
}
