/*
 * Draws one list row: an image, status icons picked by the model's flags, and one text line per
 * font from the model's values. The image is either a shared one from AppController.images, chosen
 * when model.extra is non-negative, or a thumbnail loaded from the item's text path and optionally
 * rotated. The constructor lays the image out through setTextImage and layoutImage. setFonts must
 * then run before paint, because it sets the row height and paint reads the fonts array. Icon
 * positions are static and computed once at class load. Focus is kept as FLAG_FOCUSED on the model
 * and toggled by traverse and traverseOut, which also notify the host.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.sensor.AppController;
import com.nokia.mid.appl.sensor.SensorConfig;
import com.nokia.mid.appl.sensor.TextResources;

/**
 * List row that draws an optional image beside up to one text line per font, mirrored
 * left-to-right by SensorConfig.leftToRight. Selection state lives in the model's FLAG_FOCUSED.
 */
public class ListItemView extends CustomItem implements EntryHolder {
	/**
	 * hasFlag and setFlag delegate here, so focus and status flags are stored on the item rather
	 * than in this view.
	 */
	public ListItem model;

	/**
	 * Prepended to the item's text to build the image path when no shared image index is set.
	 */
	public String prefix;

	private FileListScreen host;
	/**
	 * Passed to host.onItemTraversed on every traversal in and out; assigned through setItemIndex.
	 */
	public int itemIndex;

	private Image image;

	/**
	 * Fixed at the screen width and returned as both the minimum and the preferred width.
	 */
	private int contentWidth;
	/**
	 * setFonts adds to this value rather than resetting it, so each call grows the row.
	 */
	private int contentHeight;

	/**
	 * The text and image coordinates are set by layoutImage. Under a TOP|RIGHT anchor they are
	 * right edges, not left edges.
	 */
	private int textX;
	private int imageX, imageY;
	private int textWidth;
	/**
	 * Set in the constructor from SensorConfig.leftToRight and used for every image and string
	 * that paint draws.
	 */
	private int anchor;

	private Font[] fonts;

	// packed image size: width in the upper 16 bits, the other dimension in
	// the lower 16 bits
	private int thumbnailSize;

	/**
	 * Builds a row with no path prefix and no host.
	 */
	public ListItemView(ListItem item) {
		this(item, null, null);
	}

	/**
	 * thumbnailSize must be known before setTextImage runs, because that method unpacks it for
	 * both the load size and the column width.
	 */
	public ListItemView(ListItem item, String prefix, FileListScreen host) {
		super("");
		this.model = item;
		this.prefix = prefix;
		this.host = host;
		contentWidth = SensorConfig.screenWidth;

		if (this.host != null) {
			thumbnailSize = this.host.getThumbnailSize();
		} else {
			thumbnailSize = MediaHelper.getThumbnailSize(0, 0);
		}

		// A non-negative extra picks a shared image from AppController.images; otherwise the item's text is
		// loaded as an image path.
		if (this.model.extra > -1) {
			this.image = AppController.images[this.model.extra];
			layoutImage(-1);
		} else {
			String path = item.getText();
			if (this.prefix != null) {
				path = new StringBuffer().append(this.prefix).append(path)
						.toString();
			}
			setTextImage(path, this.host.rotateThumbnails);
		}

		if (SensorConfig.leftToRight) {
			anchor = Graphics.TOP | Graphics.LEFT;
		} else {
			anchor = Graphics.TOP | Graphics.RIGHT;
		}

	}

	/**
	 * width is the image column's width. A negative value means the image's own width, and a value
	 * above the content width is clamped to it. Text takes what is left after the column and the
	 * gap. In a mirrored layout the text sits on the left and the image sits at the right edge.
	 */
	public void layoutImage(int width) {
		Image image;
		if (hasFlag(ListItem.FLAG_BLOCKED)) {
			image = AppController.images[16];
		} else {
			image = this.image;
		}

		if (width < 0) {
			width = image.getWidth();
		} else if (width > getMinContentWidth()) {
			width = getMinContentWidth();
		}

		if (image != null) {
			// Text gets what remains after the image column and SensorConfig.gap. For example, 240
			// - 64 - 4 gives 176.
			textWidth = getMinContentWidth() - width - SensorConfig.gap;
			if (SensorConfig.leftToRight) {
				// Left-to-right text starts just past the column and gap. For example, with a 176
				// width, a 48 column and a gap of 4, textWidth is 124 and textX is 52.
				textX = getMinContentWidth() - textWidth;
			} else {
				// With the right anchor this is the text's right edge, so the text spans 0 to
				// textWidth.
				textX = 0 + textWidth;
			}
			// Centres the image vertically. For example, a minimum height of 60 and an image 40
			// high give 30 - 20 = 10. setFonts repeats this once contentHeight is known.
			imageY = (getMinimumHeight() >> 1) - (image.getHeight() >> 1);

		} else {
			textX = 0;
			textWidth = getMinContentWidth();
		}

		if (width > image.getWidth()) {
			// Centres a narrower image in its column: a 64 column and a 48 image give 32 - 24 = 8.
			// Mirrored, this becomes 240 - 8 = 232 on a 240-wide row, used as a right edge.
			imageX = (width >> 1) - (image.getWidth() >> 1);
			if (!SensorConfig.leftToRight) {
				imageX = getMinContentWidth() - imageX;
			}
		} else {
			if (SensorConfig.leftToRight) {
				imageX = 0;
			} else {
				imageX = getMinContentWidth();
			}
		}
	}

	/**
	 * Loads the image at the packed size. For example, 0x00400030 unpacks to 64 and 48. When
	 * rotate is set, it copies the ARGB pixels, turns them 90 degrees and rebuilds the image with
	 * alpha.
	 */
	public void setTextImage(String str, boolean rotate) {
		image = MediaHelper.loadImage(str, (thumbnailSize & 0xffff0000) >> 16, thumbnailSize
				& 0x0000ffff);
		if (rotate) {
			int height = image.getHeight();
			int width = image.getWidth();
			int pixels[] = new int[width * height];
			image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(),
					image.getHeight());
			// A 90-degree turn swaps the dimensions, so the new width is the old height.
			int w = height;
			int h = width;
			image = Image.createRGBImage(MediaHelper.rotateImage90(pixels, width,
					height), w, h, true);
		}
		// Uses the packed width rather than the loaded image's width, so every thumbnail gets a
		// column of the same width.
		layoutImage((thumbnailSize & 0xffff0000) >> 16);
	}

	/**
	 * These accessors pass straight through to the model to satisfy EntryHolder.
	 */
	public Vector getEntries() {
		return model.getValues();
	}

	public int getType() {
		return model.getType();
	}

	public String getText() {
		return model.getText();
	}

	public String[] getTextLines() {
		return model.getTextArray();
	}

	/**
	 * Each font adds one text line plus SensorConfig.lineSpacing spacing, matching the y step in
	 * paint. The row is never shorter than the image.
	 */
	public void setFonts(Font[] fonts) {
		this.fonts = fonts;
		for (int i = 0; i < this.fonts.length; i++) {
			contentHeight += this.fonts[i].getHeight() + SensorConfig.lineSpacing;
		}
		if (image != null && image.getHeight() > contentHeight) {
			contentHeight = image.getHeight();
		}

		// Recomputed here because getMinimumHeight now reflects the new contentHeight.
		imageY = (getMinimumHeight() >> 1) - (image.getHeight() >> 1);

	}

	/**
	 * Minimum and preferred sizes are equal, and the preferred ones ignore the other dimension.
	 */
	protected int getMinContentHeight() {
		return contentHeight;
	}

	protected int getPrefContentWidth(int height) {
		return contentWidth;
	}

	protected int getPrefContentHeight(int width) {
		return contentHeight;
	}

	protected int getMinContentWidth() {
		return contentWidth;
	}

	/**
	 * The first call while unfocused sets the flag and returns true, which keeps focus on this
	 * row. A later call returns false, so the form moves focus on. The host hears of every call.
	 */
	protected boolean traverse(int dir, int viewportWidth, int viewportHeight,
			int[] visRect) {
		host.onItemTraversed(itemIndex);

		if (!hasFlag(ListItem.FLAG_FOCUSED)) {
			setFlag(true, ListItem.FLAG_FOCUSED);
			return true;
		}

		return false;

	}

	/**
	 * Clears focus when the form moves away, after telling the host.
	 */
	protected void traverseOut() {
		host.onItemTraversed(itemIndex);
		setFlag(false, ListItem.FLAG_FOCUSED);
	}

	/**
	 * Paints from back to front: highlight, row image, status icons, text, then image 19 on top.
	 */
	public void paint(Graphics g, int w, int h) {
		int y = 0;

		if (hasFlag(ListItem.FLAG_FOCUSED)) {
			// Either fills the content area with the highlight colour or draws shared image 28 as
			// the selection bar.
			if (SensorConfig.plainSelectionBar) {
				g.setColor(SensorConfig.highlightBackgroundColor);
				g.fillRect(0, 0, getMinContentWidth(), getMinContentHeight());

			} else {
				g.drawImage(AppController.images[28], 0, 0,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		// A blocked row shows shared image 16 in the row image's place.
		if (hasFlag(ListItem.FLAG_BLOCKED)) {
			g.drawImage(AppController.images[16], imageX, imageY, anchor);
		} else if (image != null) {
			g.drawImage(image, imageX, imageY, anchor);
		}

		// Icons use the static positions from the class initializer and the same anchor as the row
		// image.
		if (hasFlag(ListItem.FLAG_BUDDY)) {
			g.drawImage(AppController.images[20], leftIconX, topY, anchor);

			if (hasFlag(ListItem.FLAG_BUDDY_ALERT)) {
				g.drawImage(AppController.images[22], secondIconX, topY,
						anchor);
			}
		}

		if (hasFlag(ListItem.FLAG_STORED)) {
			g.drawImage(AppController.images[24], bottomIconX, bottomTextY,
					anchor);
		}

		if (hasFlag(ListItem.FLAG_BLOCK_PENDING)) {
			g.drawImage(AppController.images[21], thirdIconX, topY,
					anchor);
		}

		if (hasFlag(ListItem.FLAG_64)) {
			g.drawImage(AppController.images[23], rightIconX,
					bottomY, anchor);
		}

		if (hasFlag(ListItem.FLAG_FOCUSED)) {
			g.setColor(SensorConfig.highlightForegroundColor);
		} else {
			g.setColor(SensorConfig.foregroundColor);
		}

		String text;
		if (model.values != null) {
			// Draws as many lines as the smaller of fonts.length and values.size(). For example, 3
			// fonts and 2 values give two lines. y steps by font height plus lineSpacing.
			for (int i = 0, stopAt = fonts.length, max = model.values.size(); i < stopAt; y += fonts[i]
					.getHeight()
					+ SensorConfig.lineSpacing, i++) {
				if (max <= i) {
					break;
				}
				g.setFont(fonts[i]);
				text = (String) model.values.elementAt(i);
				// The third value goes through MediaHelper.formatTimestamp before it is measured
				// and drawn.
				if (i == 2) {
					text = MediaHelper.formatTimestamp(text, 0);
				}
				// A non-negative index means the text is too wide for textWidth; it is cut there
				// and passed through TextResources.get.
				int cutIndex = MediaHelper.findFitIndex(text, textWidth, fonts[i]);
				if (cutIndex > -1) {
					text = TextResources.get(248,
							new String[] { text.substring(0, cutIndex) });
				}
				g.drawString(text, textX, y, anchor);
			}
		} else if (model.label != null) {
			// Without values, only the label is drawn, at the top.
			g.drawString(model.label, textX, y, anchor);
		}

		if (hasFlag(ListItem.FLAG_2)) {
			g.drawImage(AppController.images[19], rightEdgeX, 0, anchor);
		}
	}

	public void setHost(FileListScreen host) {
		this.host = host;
	}

	public void setItemIndex(int itemIndex) {
		this.itemIndex = itemIndex;
	}

	/**
	 * The order matters: paint draws the values by index, so the third argument is the one it
	 * formats as a timestamp.
	 */
	public static Vector createVector(String name, String id, String pages,
			String stub) {
		Vector values = new Vector(4);
		values.addElement(name);
		values.addElement(id);
		values.addElement(pages);
		values.addElement(stub);

		return values;
	}

	public ListItem getListItem() {
		return model;
	}

	// icon positions, set for the left-to-right or the mirrored layout
	private static int leftIconX, secondIconX, thirdIconX, bottomIconX;
	private static int rightIconX, bottomY, topY, bottomTextY;
	private static int rightEdgeX;

	public boolean hasFlag(int flag) {
		return model.hasFlag(flag);

	}

	public void setFlag(boolean newVal, int flag) {
		model.setFlag(newVal, flag);
	}

	static {
		// Runs once when the class loads, so AppController.images must already be filled.
		// Left-to-right icons step rightwards from 0 by image widths. Mirrored icons step
		// leftwards from the screen width and act as right edges under the right anchor.
		if (SensorConfig.leftToRight) {
			leftIconX = 0;
			topY = 0;
			secondIconX = leftIconX + AppController.images[20].getWidth();
			thirdIconX = secondIconX
					+ AppController.images[22].getWidth();
			rightIconX = 0;
			bottomY = topY + AppController.images[20].getHeight();
			bottomTextY = bottomY;
			bottomIconX = AppController.images[23].getWidth();
			rightEdgeX = SensorConfig.screenWidth
					- AppController.images[19].getWidth();
		} else {
			leftIconX = SensorConfig.screenWidth;
			topY = 0;
			secondIconX = leftIconX
					- AppController.images[22].getWidth();
			thirdIconX = secondIconX
					- AppController.images[21].getWidth();
			rightIconX = SensorConfig.screenWidth
					- AppController.images[23].getWidth();
			bottomY = topY + AppController.images[20].getHeight();
			bottomTextY = bottomY;
			bottomIconX = rightIconX
					- AppController.images[24].getWidth();
			rightEdgeX = AppController.images[19].getWidth();
		}
	}

	/**
	 * Only re-reads a shared image. It neither lays the row out again nor asks for a repaint.
	 */
	public void refreshImage() {
		if (model.extra > -1) {
			image = AppController.images[model.extra];
		}

	}
}
