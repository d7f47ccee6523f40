/*
 * Shows a vector of ListItem rows on a canvas, handles keys and commands for them, and edits items
 * through text boxes, a file browser or the camera. The type field picks the layout: type 2 is a
 * leveled view with a header, an arrow pair and tiled side images, and types 3 and 4 are short
 * detail lists. keyPressed and commandAction turn input into action codes for dispatchAction,
 * which runs a move, zoom, edit or save helper, re-reads current from cursor and repaints. paint
 * starts at scrollIndex, picks a painter by item type and recomputes hasMore, which the next
 * moveDown reads. Item sizes are summed and held to 59000 by applyText and saveSummary.
 */
package unnamed;

import com.nokia.mid.appl.sensor.AppController;
import com.nokia.mid.appl.sensor.Sensor;
import com.nokia.mid.appl.sensor.SensorConfig;
import com.nokia.mid.appl.sensor.TextResources;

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

/**
 * Implements UiHost so other screens can ask it for its parent displayable and its current item,
 * and CommandListener so the text boxes it opens report their save and cancel commands back to
 * commandAction.
 */
public class ItemListCanvas extends Canvas implements CommandListener,
		UiHost {

	private static boolean loaded = false;
	public AppController owner;
	/**
	 * Compared with 11, 12, 14 and 24 when choosing commands and after an image is captured; the
	 * mode 24 capture path switches it to 11.
	 */
	private int mode;
	public int position;
	private Displayable parent;
	/**
	 * Highest item level seen by filterByLevel; items whose index is 100000 are pulled to whatever
	 * value this holds when they are reached.
	 */
	public int maxLevel;
	/**
	 * Index into visibleItems for type 2 and into items otherwise; updateCurrent reads current
	 * from it.
	 */
	public int cursor;
	/**
	 * Level shown in type 2; it starts at AppController.startLevel and zoomIn and zoomOut keep it
	 * between 1 and maxLevel.
	 */
	private int level;
	/**
	 * Set once in the constructor to the last index of items; setMenuIndex pages against it.
	 */
	private int lastIndex;
	private int width;
	private int height;
	/**
	 * Number of label rows that fit below the header; it is only computed when the level equals
	 * maxLevel.
	 */
	private int pageSize;
	private int type;
	/**
	 * Index of the first row that paint draws.
	 */
	private int scrollIndex;
	/**
	 * Index of the last row drawn by the latest paint; setMenuIndex and the hasMore tests compare
	 * cursor with it.
	 */
	private int lastDrawn;
	/**
	 * Row height for label rows, set from labelFont at the deepest level; paintImageItem also
	 * overwrites it with its own row height.
	 */
	private int itemHeight;
	/**
	 * Built up in paint for type 2 as header parts are drawn; the constructor's pageSize is
	 * computed before any paint, while this is still 0.
	 */
	private int headerHeight;
	/**
	 * Pixel offset for free scrolling, moved in steps of 30; moveUp only raises it while it is
	 * negative, so it never goes above 0, and paint resets it in select mode.
	 */
	private int scrollY;
	private int centerX;

	private Vector visibleItems;
	private Vector items;

	/**
	 * paint draws rows only while this is set; every repaint in this class sets it first.
	 */
	private boolean needsRepaint;
	/**
	 * Set by paint and read by the next moveDown, so each scroll decision uses the result of the
	 * previous paint.
	 */
	private boolean hasMore;
	/**
	 * Side image tiled down both edges for type 2; paint reads its height there, so a type 2
	 * canvas needs it loaded.
	 */
	private Image background;
	private boolean readOnly;

	public boolean selectMode;
	public boolean dirty;
	public String basePath;
	public ListItem current;
	/**
	 * On a child detail canvas, the parent's item that saveSummary writes the edited title, text
	 * and image back to.
	 */
	public ListItem summaryItem;

	private TextBox textBox;
	/**
	 * refreshCommands and updateSummaryCommands branch on this; the constructor shows details only
	 * on a writable canvas whose type is not 3.
	 */
	private boolean detailsVisible;
	/**
	 * Only cleared by hideAlert and read by isAlertShowing.
	 */
	boolean busy = false;

	/**
	 * These layout values are static, so every instance shares them and each constructor
	 * overwrites the last three for its own width; padding is not assigned in this class.
	 */
	public static int padding;
	static int iconWidth;
	/**
	 * rightEdge is width minus iconWidth and contentWidth takes iconWidth off both sides: with
	 * width 240 and iconWidth 20 they are 220 and 200.
	 */
	static int rightEdge;
	static int contentWidth;

	/**
	 * Every argument is stored before any layout is measured, because the type 2 setup below reads
	 * type, readOnly and basePath through filterByLevel, isRootPath and loadHeaderImage.
	 */
	public ItemListCanvas(String title, AppController owner, int mode, Displayable parent,
			Vector items, int type, String basePath, boolean readOnly) {

		if (title != null) {
			setTitle(title);
		} else {
			setTitle("XXX");
		}
		this.owner = owner;
		this.mode = mode;
		this.parent = parent;
		this.items = items;
		this.type = type;
		this.basePath = basePath;
		this.readOnly = readOnly;
		
		selectMode = false;
		// A writable canvas whose type is not 3 shows its details; read-only and type 3 writable
		// canvases start with them hidden.
		if (this.readOnly == false && getType() == 3) {
			setDetailsVisible(false);
		} else if (this.readOnly == true) {
			setDetailsVisible(false);
		} else {
			setDetailsVisible(true);
		}
		width = getWidth();
		// Half the width, used as the anchor for all centred text and images.
		centerX = width >> 1;
		height = getHeight();
		
		// the upper 16 bits of the packed thumbnail size hold the width
		iconWidth = (MediaHelper.getThumbnailSize(-1, 33) & ~0xffff) >> 16;
		rightEdge = width - iconWidth;
		contentWidth = rightEdge - iconWidth;

		scrollY = 0;

		// A null vector is replaced by an empty one so the size calls below and in every helper
		// work.
		if (this.items == null) {
			this.items = new Vector();
		}

		cursor = 0;
		// current starts at the first item when there is one; for an empty list it stays null.
		if (this.items.size() > 0) {
			this.current = (ListItem) this.items.elementAt(cursor);
		}
		// Type 2 shows only the items at the current level, so current is re-read from the
		// filtered list; at least one item must sit at the start level, or elementAt(0) throws.
		if (this.type == 2) {
			this.level = AppController.startLevel;
			this.visibleItems = filterByLevel(this.items);
			this.current = (ListItem) this.visibleItems.elementAt(cursor);

			// A read-only canvas on the root folder opens straight into selection mode.
			if(isRootPath() == true && this.readOnly == true){
				setSelectMode(true);
			}
			// Row height is one labelFont line plus padding above and below; with font 14 and
			// padding 2 it is 18, and a 300 px screen gives 16 rows while headerHeight is still 0.
			if (this.level == this.maxLevel) {
				itemHeight = SensorConfig.labelFont.getHeight() + 2 * padding;
				pageSize = (height - headerHeight) / itemHeight;
			}
			loadHeaderImage();
			
		} else if (this.type != 3 || !this.readOnly) {
			this.visibleItems = null;
		}

		// With an empty list this is -1.
		lastIndex = this.items.size() - 1;
		scrollIndex = 0;

		dirty = false;

		needsRepaint = true;
	}

	public Vector getItems() {
		return items;
	}

	/**
	 * Builds the visible rows for type 2 and records the highest level seen; other types get the
	 * source vector itself. Because 100000 is replaced by maxLevel as it stands at that point,
	 * order matters: indexes [1, 100000, 3] leave maxLevel 3 but move the middle item to level 1.
	 * Type 33 items update levels but are never shown.
	 */
	public Vector filterByLevel(Vector source) {
		
		Vector vector = new Vector();
		ListItem listItem = null;
		int count;
		if (this.type == 2) {
			count = source.size();
			for (int i = 0; i < count; i++) {
				listItem = (ListItem) source.elementAt(i);
				if (listItem.index == 100000) {
					listItem.index = this.maxLevel;
				} else if (listItem.index > this.maxLevel) {
					this.maxLevel = listItem.index;
				}
				if (listItem.index == this.level
						&& listItem.type != 33) {
					vector.addElement(listItem);
				}
			}
		} else {
			vector = source;
		}
		return vector;
	}

	/**
	 * Action codes: 0 only refreshes, 1 and 2 move down and up, 4 and 3 zoom in and out in type 2,
	 * 5 opens or edits, 7 applies a text box, 8 loads a picked file, 9 saves a summary, 10 removes
	 * the image row, 12 and 13 create an image item, 14 browses files, 15 saves a camera snapshot.
	 */
	public void dispatchAction(int action, Displayable screen) {
		Vector list;
		boolean redraw = true;
		
		// Navigation works on the filtered rows in type 2 and on all items otherwise.
		if (this.type == 2) {
			list = this.visibleItems;
		} else {
			list = this.items;
		}
		if (action == 1) {
			moveDown(screen, list);
		} else if (action == 2) {
			moveUp(screen, list);
		} else if (action == 4 && this.type == 2) {
			zoomIn(screen, list);
		} else if (action == 3 && this.type == 2) {
			zoomOut(screen, list);
		} else if (action == 5) {
			// A type 3 list always acts on row 1: the cursor moves there, the nested action 0
			// refreshes current, the item is acted on and selection mode ends.
			if (this.type == 3) {
				cursor = 1;
				dispatchAction(0, null);
				
				handleItemAction(current, screen, action);
				setSelectMode(false);
			} else if (this.selectMode) {
				handleItemAction(current, screen, action);
			} else {
				setSelectMode(true);
			}
		} else if (action == 7) {
			// applyText returns false when the new text would exceed the size limit; then no
			// repaint happens, so the text box and its message stay.
			redraw = applyText(screen);
		} else if (action == 15) {
			// Action 15 expects the screen to be the VideoCanvas that holds the camera view.
			VideoCanvas viewFinder = (VideoCanvas) screen;
			
			try {
				Image imageTaken = viewFinder.takeSnapshot();
				
				saveImage(viewFinder.getReturnDisplayable(), imageTaken, null, viewFinder.width,
						viewFinder.height);
				
				// In mode 24 the pending entry is cleared, the entry list is shown, message 56 is
				// displayed over the camera's return screen and the canvas moves to mode 11; other
				// modes just go back to that screen.
				if(getMode() == 24){
					AppController.pendingEntry = null;
					owner.showEntries(null, this, getItems(), false);
					cursor = 0;
					 
					AppController.alerts.showCodedMessage(
							56, viewFinder.getReturnDisplayable());
					setMode(11);
				}else{
					MainCanvas.switchScreen(viewFinder.getReturnDisplayable());
				}
			} catch (Exception ioe) {
				ioe.printStackTrace();
				AppController.alerts.showMessage(TextResources.get(40),
						viewFinder.getReturnDisplayable());
			} finally {
				// The player is closed whether the save succeeded or failed.
				viewFinder.closePlayer();
			}
		} else if (action == 8) {
			redraw = loadImageFile(screen);
		} else if (action == 9) {
			saveSummary(screen);
		} else if (action == 10) {
			removeExtraItem(screen);
		} else if(action == 12 || action == 13){
			createItem(screen, action);
		} else if (action == 14) {
			browseFiles(screen);
		}  
		// The argument is ignored; updateCurrent reads cursor itself.
		updateCurrent(getMenuIndex());
		
		if (type == 2 && getCurrentPage() != null && level == maxLevel
				&& (action == 2 || action == 1 || action == 4)
				|| getMode() != 4 || type != 3) {
		}
		
		if (redraw) {
			needsRepaint = true;
			repaint();
			serviceRepaints();
		}
	}
	
	
	/**
	 * A busy alert stays until cancelled and carries a progress gauge; its cancel command goes to
	 * Sensor.commandListener.
	 */
	public synchronized Alert createAlert(boolean indeterminate, int bundleId) {
		return createAlertWithButtons(indeterminate, bundleId, null, null);
	}
	
	/**
	 * The busy branch builds its own endless alert with a gauge; the other branch lets
	 * AppController.alerts build a coded alert with the given arguments. Either way this canvas
	 * becomes the default screen before the alert is shown.
	 */
	public synchronized Alert createAlertWithButtons(boolean indeterminate,
			int bundleId, String[] variables, AlertType alertType) {
		MainCanvas.setDefaultScreen(this);
		
		Alert alert = null;
		if(indeterminate){
		alert = new Alert("\n");
		alert.setString(TextResources.get(bundleId, variables));	
		alert.setTimeout(Alert.FOREVER);
		alert.setCommandListener(Sensor.commandListener);
		alert.addCommand(AppController.alertCancelCommand);	
		try {
			alert.setIndicator(MediaHelper.createProgressGauge());
		} catch (IllegalArgumentException e) {
			// MicroEmulator 2.0.4 refuses every gauge as an alert's indicator.
		}
		AppController.alerts.showAlert(alert, alertType);
		}else{
			alert = AppController.alerts.showCodedAlertWithArgs(bundleId, variables);
		}
		return alert;
	}
	
	
	
	/**
	 * Only clears the flag read by isAlertShowing; it dismisses no alert.
	 */
	public synchronized void hideAlert() {
		busy = false;
	}
	
	/**
	 * Draws the type 2 header, then the rows when needsRepaint is set, then recomputes hasMore
	 * and, for type 2, tiles the side images over both margins.
	 */
	public void paint(Graphics g) {
				
		Vector list;
		Font font;		
		int startY;
		int endY;
		int i;		
		int itemY;
		int rowHeight = 0;		
		String text;
		int textIndent;
		int lineCount;		
		// In selection mode scrolling is done by scrollIndex, so the pixel offset is dropped.
		if (this.selectMode) {
			scrollY = 0;
		}
		// The screen is only cleared to white with the plain selection bar; otherwise rows are
		// drawn over what was there.
		if (SensorConfig.plainSelectionBar) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, width, height);
		}

		if (this.type == 2) {
			list = this.visibleItems;
			g.setFont(SensorConfig.headerFont);
			g.setColor(SensorConfig.foregroundColor);

			String levelText = TextResources.get(
					208, new String[] { String.valueOf(this.level),
							String.valueOf(this.maxLevel) });

			int textWidth = SensorConfig.headerFont.stringWidth(levelText);
			// Arrows sit 10 px beyond each end of the centred level text: with centerX 120 and
			// text width 60 they are at 160 and 80.
			int ix = centerX + textWidth / 2 + 10;
			int iy = SensorConfig.headerFont.getHeight() / 2;

			// The right arrow shows only while a deeper level exists, the left one only above
			// level 1.
			if (this.level < this.maxLevel) {
				g.drawImage(AppController.images[26], ix, iy, Graphics.HCENTER
						| Graphics.VCENTER);
			}

			ix = centerX - textWidth / 2 - 10;
			if (this.level > 1) {
				g.drawImage(AppController.images[25], ix, iy, Graphics.HCENTER
						| Graphics.VCENTER);
			}

			g.drawString(TextResources.get(
					208, new String[] { String.valueOf(this.level),
							String.valueOf(this.maxLevel) }), this.centerX, 0, Graphics.HCENTER
					| Graphics.TOP);

			headerHeight = SensorConfig.headerFont.getHeight();

			// The separator image is clipped to the content column, then the clip is set to the
			// whole area below the header for the rows.
			g.setClip(iconWidth, headerHeight, contentWidth, headerHeight + 5);
			g.drawImage(AppController.images[18], this.centerX, headerHeight + padding,
					Graphics.HCENTER | Graphics.TOP);
			startY = headerHeight + (padding << 1);
			g.setClip(iconWidth - 1, startY, contentWidth + 2, height - startY);
			
			// At the deepest level two more header lines are added: title 103 and a position line,
			// each pushing headerHeight down.
			if (this.level == this.maxLevel) {
				headerHeight = headerHeight + 2 * padding;
				g.setFont(SensorConfig.menuFont);
				g.drawString(TextResources.get(103),
						this.centerX, headerHeight, Graphics.HCENTER
								| Graphics.TOP);
				headerHeight = headerHeight + SensorConfig.menuFont.getHeight() + 2
						* padding;
				endY = headerHeight;
				int size = list.size();
				// A single row that is not a label counts as 0; otherwise the line shows cursor +
				// 1 over the size, so cursor 2 of 5 rows gives "3/5 ".
				if (size == 1 && ((ListItem) list.elementAt(0)).type != 3) {
					text = TextResources.get(102,
							new String[] { String.valueOf(0) });
				} else {
					text = TextResources.get(102,
							new String[] { new StringBuffer().append(this.cursor + 1)
									.append("/").append(size).append(" ")
									.toString() });
				}
				g.setFont(SensorConfig.smallFont);
				g.drawString(text, this.centerX, endY, Graphics.HCENTER
						| Graphics.TOP);
				headerHeight = headerHeight + 10;
			}
		} else {
			list = this.items;
		}
		if (needsRepaint) {
			// Outside type 2 headerHeight is never raised in this method, so rows start 10 px
			// down.
			itemY = headerHeight + 10;

			i = this.scrollIndex;
			
			// At the deepest level one row height is held back at the bottom so the last row drawn
			// fits entirely.
			if (this.type == 2
					&& this.level == this.maxLevel) {
				endY = this.itemHeight;
			} else {
				endY = 0;
			}

			// Rows are drawn while their top, shifted by scrollY, is above the bottom limit; each
			// painter returns the height that moves itemY to the next row. rowHeight is passed
			// from row to row, and a painter that draws nothing returns it unchanged.
			while (i < list.size()) {
				if (itemY + this.scrollY < height - endY) {
					ListItem item = (ListItem) list.elementAt(i);					
					this.lastDrawn = i;
					g.setColor(SensorConfig.foregroundColor);
					if (item.type == 21) {
						rowHeight = paintMultiLine(g, item, i, itemY,
								rowHeight);
					} else if (item.type == 32) {
						rowHeight = paintHeading(g, item, itemY, rowHeight);
					} else if (item.type == 2
							|| item.type == 1) {
						// paintImageItem gets rowHeight in its y parameter, returns itemHeight + 5
						// as this row's height and leaves the clip set to below that row.
						rowHeight = paintImageItem(g, item, rowHeight);
					} else if (item.type == 3) {
						rowHeight = paintLabelItem(g, item, i, itemY,
								rowHeight);
					} else if (item.type == 20 || item.type == 31) {
						rowHeight = 0;
						if (item.bold) {
							font = SensorConfig.boldFont;
						} else {
							font = SensorConfig.headerFont;
						}
						g.setFont(font);
						startY = font.getHeight();
						int boxX;
						int boxWidth;
						// Type 2 keeps text inside the icon margins; other types use the full
						// width less padding on each side.
						if (this.type == 2) {
							textIndent = contentWidth - (padding << 2);
							boxX = iconWidth + 1;
							boxWidth = contentWidth - 3;
						} else {
							textIndent = width - (padding << 2);
							boxX = padding;
							boxWidth = width - (padding << 1);
						}
						String[] lines = MediaHelper.wrapText(
								item.label, textIndent, font);
						lineCount = lines.length;
						int boxY = itemY + scrollY;
						int boxHeight = (startY + padding) * lineCount;
						if (this.selectMode && i == this.cursor) {
							if (SensorConfig.plainSelectionBar) {
								g.setColor(SensorConfig.highlightBackgroundColor);

								g.fillRect(boxX, boxY, boxWidth,
										boxHeight);
								g.setColor(SensorConfig.highlightBorderColor);
								g.drawRect(boxX, boxY, boxWidth,
										boxHeight);
							} else {
								fillPattern(g, boxX, boxY, boxWidth,
										boxHeight);
							}
							g.setColor(SensorConfig.highlightForegroundColor);
						} else {
							g.setColor(SensorConfig.foregroundColor);
						}
						// textIndent now holds the x offset instead of the wrap width;
						// right-to-left text is anchored at the same distance from the right edge.
						textIndent = padding << 1;
						if (this.type == 2) {
							textIndent = textIndent + iconWidth;
						}
						for (int j = 0; j < lineCount; j++) {
							text = lines[j];
							 // Hidden items are drawn centred whatever the text direction.
							 if (item.hidden) {
								g.drawString(text, centerX,
										boxY + rowHeight, Graphics.HCENTER
												| Graphics.TOP);
							} else if (SensorConfig.leftToRight) {
								g.drawString(text, textIndent, boxY
										+ rowHeight, Graphics.TOP
										| Graphics.LEFT);
							} else {
								g.drawString(text, width - textIndent, boxY
										+ rowHeight, Graphics.TOP
										| Graphics.RIGHT);
							}
							rowHeight = rowHeight + startY + padding;

						}

					    // Spacing after a text row is only padding at the deepest level or in type
					    // 3, and 20 px elsewhere.
					    if(this.type == 2 && this.level == this.maxLevel) {
							rowHeight = rowHeight + padding;
						}else if(type == 3){
							rowHeight = rowHeight + padding;
						} else{
							rowHeight = rowHeight + 20;
							}
					} else if (item.type == 10 || item.type == 11) {
						rowHeight = paintImage(g, item, i, itemY, rowHeight);
					}
					itemY = itemY + rowHeight;
					i++;
					
				} else {
					break;
				}
				
			}
						
			// In type 3, more remains when the last row drawn ended below the screen. At the
			// deepest level, more remains only when the cursor has reached the last drawn row and
			// neither is at the end. Outside type 2 this class leaves level and maxLevel at 0, so
			// that test also covers types other than 3 and 4.
			if (this.selectMode) {
				if (this.type == 3) {
					if (itemY + this.scrollY > height) {
						this.hasMore = true;
					} else {
						this.hasMore = false;
					}
				}else if (this.type != 4
						&& this.level == this.maxLevel) {
					if (this.cursor < list.size() - 1
							&& this.lastDrawn < list.size() - 1
							&& this.cursor >= this.lastDrawn) {
						this.hasMore = true;
					} else {
						this.hasMore = false;
					}
				} else if (this.type == 4) {
					if (this.cursor < list.size() - 1) {
						this.hasMore = true;
					} else {
						this.hasMore = false;
					}
				} else {
					if (this.cursor < list.size() - 1) {
						this.hasMore = true;
					} else {
						this.hasMore = false;
					}
				}
			}else if(this.type == 3){
				if (itemY + this.scrollY > height) {
					this.hasMore = true;
				} else {
					this.hasMore = false;
				}					
					}else {
				// Outside selection mode, free scrolling keeps going until the last row is drawn
				// and its bottom fits on the screen.
				if (this.level == this.maxLevel) {
					if (this.cursor < list.size() - 1
							&& this.lastDrawn < list.size() - 1
							&& this.cursor >= this.lastDrawn) {
						this.hasMore = true;
					} else {
						this.hasMore = false;
					}
				} else {
					if (this.lastDrawn >= list.size() - 1
							&& itemY + this.scrollY <= height) {
						this.hasMore = false;
					} else {
						this.hasMore = true;
					}
				}
			}
			// The side image is tiled down both edges after the rows so it covers anything drawn
			// in the margins: a 40 px tile on a 320 px screen is drawn 8 times per side.
			if (this.type == 2) {
				g.setClip(0, 0, width, height);
				Image smallImage = background;
				int dy = smallImage.getHeight();
				for (i = 0; i < height; i = i + dy) {
					g.drawImage(smallImage, 0, i, Graphics.TOP
							| Graphics.LEFT);
					g.drawImage(smallImage, width, i, Graphics.TOP
							| Graphics.RIGHT);
				}
			}
		}
	}

	/**
	 * Uses values 1 as the bold title and values 2 as the text; getText names an image under
	 * basePath. The incoming rowHeight is discarded. For example, 2 bold lines at 14 + 2 padding
	 * (32), 3 text lines at 12 + 2 (42) and a 60 px image give 134, plus a 20 px gap gives 154.
	 * The selection box covers the 134.
	 */
	public int paintMultiLine(Graphics g, ListItem item, int i, int y,
			int rowHeight) {
		int boldHeight;
		int normalHeight;
		String[] titleLines;
		String text;
		int titleLineCount;
		int textLineCount = 0;

		Image image = null;
		rowHeight = 0;
		// Text is wrapped to the column less two paddings on each side.
		int maxWidth = contentWidth - (padding << 2);
		boldHeight = SensorConfig.boldFont.getHeight();
		titleLines = MediaHelper.wrapText((String) item.values.elementAt(1), maxWidth,
				SensorConfig.boldFont);
		titleLineCount = titleLines.length;

		normalHeight = SensorConfig.headerFont.getHeight();
		String[] lines = MediaHelper.wrapText((String) item.values.elementAt(2),
				maxWidth, SensorConfig.headerFont);
		textLineCount = lines.length;

		text = item.getText();

		if (text != null) {
			image = MediaHelper.loadImage(new StringBuffer().append(this.basePath)
					.append(text).toString(), -1, -1);
		}
		
		if (this.selectMode && i == this.cursor) {
			int selectedHeight = (boldHeight + padding) * titleLineCount
					+ (normalHeight + padding) * textLineCount;
			if (image != null) {
				selectedHeight = selectedHeight + image.getHeight();
			}

			if (SensorConfig.plainSelectionBar) {
				g.setColor(SensorConfig.highlightBackgroundColor);
				g.fillRect(iconWidth + 1, y + scrollY, contentWidth - 3,
						selectedHeight);
				g.setColor(SensorConfig.highlightBorderColor);
				g.drawRect(iconWidth + 1, y + scrollY, contentWidth - 3,
						selectedHeight);
			} else {

				fillPattern(g, iconWidth + 1, y + scrollY,
						contentWidth - 3, selectedHeight);
			}
			g.setColor(SensorConfig.highlightForegroundColor);
		} else {
			g.setColor(SensorConfig.foregroundColor);

		}

		g.setFont(SensorConfig.boldFont);
		for (int j = 0; j < titleLineCount; j++) {			
			// Every line is centred on centerX whatever the text direction.
			g.drawString(titleLines[j], this.centerX, y + scrollY
					+ rowHeight, Graphics.HCENTER | Graphics.TOP);
			rowHeight = rowHeight + boldHeight + padding;
		}

		g.setFont(SensorConfig.headerFont);
		for (int j = 0; j < textLineCount; j++) {
			g.drawString(lines[j], this.centerX, y + scrollY
					+ rowHeight, Graphics.HCENTER | Graphics.TOP);
			rowHeight = rowHeight + normalHeight + padding;
		}

		if (image != null) {
			g.drawImage(image, this.centerX, y + scrollY
					+ rowHeight, Graphics.HCENTER | Graphics.TOP);
			rowHeight = rowHeight + image.getHeight();
		}
		rowHeight = rowHeight + 20;
		return rowHeight;
	}

	/**
	 * Wraps the label to the content width and centres each line at y, ignoring scrollY and the
	 * incoming rowHeight. The result is the sum of line height plus padding per line: two 12 px
	 * lines with padding 2 give 28.
	 */
	public int paintHeading(Graphics g, ListItem item, int y, int rowHeight) {
		String text;
		String[] lines;
		int normalHeight;
		rowHeight = 0;
		g.setFont(SensorConfig.headerFont);
		normalHeight = SensorConfig.headerFont.getHeight();

		lines = MediaHelper.wrapText(item.label, contentWidth,
				SensorConfig.headerFont);

		for (int j = 0; j < lines.length; j++) {
			text = lines[j];
			g.drawString(text, this.centerX, y + rowHeight,
					Graphics.HCENTER | Graphics.TOP);
			rowHeight = rowHeight + normalHeight + padding;
		}
		return rowHeight;
	}

	/**
	 * The row is as tall as the larger of two text lines plus three paddings and the thumbnail
	 * height plus two paddings. The image goes left for type 2 and right for other types, with the
	 * text beside it. The return value is the row's bottom plus 5, which paint uses as its height.
	 */
	public int paintImageItem(Graphics g, ListItem item, int y) {
		int imageX;

		Image image;
		Vector values;
		int thumbHeight;
		int maxWidth;
		int imageWidth;
		int textX;
		int centerY;
		int lineHeight;
		String text;
		int cutIndex;
		int anchor;

		itemHeight = SensorConfig.headerFont.getHeight()
				+ SensorConfig.boldFont.getHeight() + 3 * padding;
		// the lower 16 bits of the packed thumbnail size hold the height
		thumbHeight = (MediaHelper.getThumbnailSize(3, 2) & 0xffff);
		// Here thumbHeight takes the lower 16 bits, so 0x00500060 gives a thumbnail height of 96.
		thumbHeight = thumbHeight + (padding << 1);
		if (itemHeight < thumbHeight) {
			itemHeight = thumbHeight;
		}
		centerY = itemHeight >> 1;
		// Type 2 puts the image at the left edge; other types put it at the right, and their text
		// is right-aligned to the image's left side.
		if (item.type == 2) {
			imageX = padding;
		} else {
			imageX = width - SensorConfig.headerImageWidth - padding;
		}
		g.setColor(SensorConfig.foregroundColor);
		// Drawing is clipped to this row and 10 px below it.
		g.setClip(0, 0, width, itemHeight + 10);

		image = MediaHelper.loadImage(new StringBuffer().append(this.basePath)
				.append(item.getText()).toString(), SensorConfig.headerImageWidth,
				SensorConfig.headerImageHeight);
		g.drawImage(image, imageX, centerY, Graphics.VCENTER | Graphics.LEFT);
		imageWidth = image.getWidth();

		// The separator image hangs from 5 px below the row so it shows under the thumbnail.
		g.drawImage(AppController.images[18], this.centerX, itemHeight + 5,
				Graphics.HCENTER | Graphics.BOTTOM);

		if (item.type == 2) {
			textX = imageX + imageWidth + padding;
			maxWidth = width - textX;
			
		} else {
			textX = imageX - padding;
			maxWidth = textX;
		}

		// The title's bottom sits one padding above the row's centre and the date line's top one
		// padding below it.
		lineHeight = padding;
		int ty = centerY - lineHeight;

		g.setFont(SensorConfig.boldFont);
		values = item.values;
		if (values.size() > 1) {
			text = (String) values.elementAt(1);

			// Type 2 formats values 1 with text 182; other types format values 3 with text 183,
			// and the first read of values 1 is replaced either way.
			if (item.type == 2) {
				text = TextResources.get(
						182, new String[] { (String) values
								.elementAt(1) });
				anchor = Graphics.BOTTOM | Graphics.LEFT;
			} else {
				text = TextResources.get(
						183, new String[] { (String) values
								.elementAt(3) });
				anchor = Graphics.BOTTOM | Graphics.RIGHT;
			}

			// A non-negative index means the text does not fit; it is cut there and wrapped in
			// text 248.
			cutIndex = MediaHelper.findFitIndex(text, maxWidth,
					SensorConfig.boldFont);
			if (cutIndex > -1) {
				text = TextResources.get(
						248, new String[] { text.substring(0, cutIndex) });
			}
			g.drawString(text, textX, ty, anchor);
		}
		g.setFont(SensorConfig.headerFont);
		ty = centerY + lineHeight;
		if (values.size() > 2) {
			text = (String) values.elementAt(2);
			// values 2 is formatted as a timestamp with style 0 on the second line.
			text = MediaHelper.formatTimestamp(text, 0);
			if (item.type == 2) {
				g.drawString(text, textX, ty, Graphics.TOP
						| Graphics.LEFT);
			} else {
				g.drawString(text, textX, ty, Graphics.TOP
						| Graphics.RIGHT);
			}

		}
		// The clip stays at everything below this row for the rest of paint, so later rows cannot
		// draw over it.
		ty = itemHeight + 5;
		g.setClip(0, ty, width, height - ty);

		return ty;
	}

	/**
	 * Uses values 7 as a timestamp, values 0 as text, and values 8 equal to "1" to choose
	 * labelFont. Rows past scrollIndex + pageSize draw no text and return rowHeight unchanged.
	 */
	public int paintLabelItem(Graphics g, ListItem item, int i, int y,
			int rowHeight) {

		// The cursor row is highlighted even outside selection mode, with a line under the row and
		// one down its right side.
		if (i == this.cursor) {
			g.setColor(SensorConfig.highlightBorderColor);
			g.drawLine(iconWidth + 3 * padding, y + itemHeight, rightEdge
					- (padding << 1), y + itemHeight);
			g.drawLine(width - iconWidth - (padding << 1), y + 1, rightEdge
					- (padding << 1), y + itemHeight);

			if (SensorConfig.plainSelectionBar) {
				g.setColor(SensorConfig.highlightBackgroundColor);
				g.fillRect(iconWidth + 2 * padding, y, contentWidth - 4
						* padding, itemHeight);
				
			} else {
				fillPattern(g, iconWidth + 2 * padding, y,
						contentWidth - 4 * padding, itemHeight);
			}
			g.setColor(SensorConfig.highlightForegroundColor);
		} else {
			g.setColor(SensorConfig.foregroundColor);
		}
		String text = new StringBuffer().append(MediaHelper.formatTimestamp(
				(String) item.values.elementAt(7), 1)).append(" ")
				.append((String) item.values.elementAt(0)).toString();
		if (i < this.scrollIndex + this.pageSize) {
			Font font;
			if (((String) item.values.elementAt(8)).equals("1")) {
				font = SensorConfig.labelFont;
			} else {
				font = SensorConfig.captionFont;
			}
			g.setFont(font);
			// Text fits between both icon margins and three paddings on each side: with width 240,
			// padding 2 and icon 20 that is 188 px.
			int cutIndex = MediaHelper.findFitIndex(text, width - 6 * padding - 2
					* iconWidth, font);

			if (cutIndex > -1) {
				text = TextResources.get(
						248, new String[] { text.substring(0, cutIndex) });
			}
			if (SensorConfig.leftToRight) {
				g.drawString(text, iconWidth + 3 * padding, y + 2,
						Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(text, width - (iconWidth + 3 * padding), y + 2,
						Graphics.TOP | Graphics.RIGHT);
			}
			// Only rows within the page advance paint by itemHeight.
			rowHeight = itemHeight;
		}
		return rowHeight;
	}

	/**
	 * Loads the item's file from basePath at full size and centres it at the row. In selection
	 * mode a box starting 2 px above is drawn around it. The row height is the image height in
	 * type 3 and 10 px more elsewhere, so an 80 px image gives 80 or 90.
	 */
	private int paintImage(Graphics g, ListItem item, int i, int y,
			int rowHeight) {
		Image image;
		image = MediaHelper.loadImage(new StringBuffer().append(this.basePath)
				.append(item.getText()).toString(), -1, -1);
			if (this.selectMode && i == this.cursor) {
				if (SensorConfig.plainSelectionBar) {
					g.setColor(SensorConfig.highlightBorderColor);
					g.drawRect(iconWidth + 1, y - 2 + scrollY, contentWidth - 3,
							image.getHeight() + 2);
				} else {
					fillPattern(g, iconWidth + 1, y - 2 + scrollY,
							contentWidth - 3, image.getHeight() + 2);
				}
				g.setColor(SensorConfig.highlightForegroundColor);
			} else {
				g.setColor(SensorConfig.foregroundColor);
			}

			g.drawImage(image, this.centerX, y + this.scrollY,
					Graphics.HCENTER | Graphics.TOP);
			if (this.type == 3) {
				rowHeight = image.getHeight();
			} else {
				rowHeight = image.getHeight() + 10;
			}
		return rowHeight;
	}

	/**
	 * Same as action 0: re-reads current and repaints.
	 */
	public void refresh() {
		dispatchAction(0, null);
	}

	/**
	 * A canvas that becomes visible again is always fully redrawn.
	 */
	protected void showNotify() {
		needsRepaint = true;
		repaint();
		serviceRepaints();
	}

	protected void hideNotify() {

	}

	/**
	 * Only up and down map in every type, and right and left only in type 2; any other key sends
	 * code 0, which just refreshes.
	 */
	public void keyPressed(int keyCode) {

		int action = getGameAction(keyCode);
		int code = 0;
		if (action == Canvas.UP) {
			code = 2;
		} else if (action == Canvas.DOWN) {
			code = 1;
		} else if (action == Canvas.RIGHT && this.type == 2) {
			code = 4;
		} else if (action == Canvas.LEFT && this.type == 2) {
			code = 3;
		}
		dispatchAction(code, null);
	}

	public void keyReleased(int keyCode) {

	}

	public int getMenuIndex() {
		return this.cursor;
	}

	public EntryHolder getCurrentPage() {
		return this.current;
	}

	/**
	 * The argument is ignored; when the cursor is past the end, current keeps its previous value.
	 */
	public void updateCurrent(int i) {
		if (this.type == 2) {
			if (this.visibleItems != null && this.visibleItems.size() > cursor) {
				this.current = (ListItem) this.visibleItems
						.elementAt(this.cursor);
			}
		} else {
			if (this.items != null && this.items.size() > cursor) {
				this.current = (ListItem) this.items.elementAt(this.cursor);
			}
		}
	}

	/**
	 * At the deepest level of type 2 the view is pulled back one row when possible, and a cursor
	 * one past the end is stepped back. Otherwise rows page by pageSize: with pageSize 5 and
	 * lastIndex 19, cursor 3 gives scrollIndex 0, cursor 8 gives 8 and cursor 17 gives 19 - 5 + 1
	 * = 15.
	 */
	public void setMenuIndex(int i) {
		this.cursor = i;
		if (this.type == 2
				&& this.level == this.maxLevel) {
			if (this.cursor == this.lastDrawn && scrollIndex != 0) {
				this.scrollIndex = this.scrollIndex - 1;
				this.cursor--;
			} else if (this.cursor == this.visibleItems.size()) {
				this.cursor--;
				if(scrollIndex != 0){
				this.scrollIndex = this.scrollIndex - 1;
				}
			} else if (scrollIndex != 0) {
				this.scrollIndex = this.scrollIndex - 1;				
			}
		} else {
			if (this.cursor < this.pageSize) {
				this.scrollIndex = 0;
			} else if (this.cursor >= this.pageSize
					&& this.cursor <= this.lastIndex - this.pageSize) {
				this.scrollIndex = this.cursor;
			} else if (this.cursor > this.lastIndex - this.pageSize) {
				this.scrollIndex = this.lastIndex - this.pageSize + 1;
			}
		}
		dispatchAction(0, null);
	}

	public String getBasePath() {
		return this.basePath;
	}

	/**
	 * The visible rows are rebuilt because they are derived from items; the cursor is left as it
	 * was.
	 */
	public void removeItem(EntryHolder page) {
		items.removeElement(page);
		if (this.type == 2) {
			this.visibleItems = filterByLevel(this.items);
		}
		dispatchAction(0, null);
	}

	/**
	 * An index outside the list appends, so the -1 that indexOf gives for a missing current puts
	 * the item at the end.
	 */
	public void showPage(EntryHolder item, int index) {
		if (index >= 0 && index < items.size()) {
			items.insertElementAt(item, index);
		} else {
			items.addElement(item);
		}
		if (this.type == 2) {
			this.visibleItems = filterByLevel(this.items);
		}
		dispatchAction(0, null);
	}

	/**
	 * Compares field 7 of every type 3 item with field 7 of the given item and stops at the first
	 * equal one; getField must return a non-null value for the stored items.
	 */
	public boolean hasEquivalentItem(ListItem item) {		
		boolean found = false;
		ListItem current;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			current = (ListItem) items.elementAt(i);
			if (current.type == 3) {
				String date = DiaryWriter.getField(current, 7);
				String compareDate = DiaryWriter.getField(item, 7);				
				if (date.equals(compareDate)) {
					found = true;
					break;
				}
			}

		}
		return found;
	}

	/**
	 * Entering selection mode pulls scrollIndex up to the cursor and, with more than one item,
	 * skips a leading image header of type 1 or 2. Leaving it in type 2 returns to the top.
	 */
	public void setSelectMode(boolean mode) {
		this.selectMode = mode;
		if (mode) {
			if (cursor < scrollIndex) {
				scrollIndex = cursor;
			}
			if (cursor == 0 && items.size() > 1) {
				ListItem item = (ListItem) items
						.elementAt(0);
				if (item.type == 2
						|| item.type == 1) {
					cursor = 1;
				}
			}
		} else if (this.type == 2) {
			this.scrollIndex = 0;
			this.cursor = 0;
		}
		dispatchAction(0, null);
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Image items (type 10) open the file browser for action 12 and the camera otherwise.
	 * Multi-line items (type 21) open a read-only type 4 detail canvas with title, text and any
	 * image. Every other type opens a text box for its label.
	 */
	public void handleItemAction(ListItem selectedItem, Displayable screen,
			int action) {
		if (selectedItem.type == 10) {
			if (action == 12) {
				AppController.alerts.showCodedAlertWithArgs(77, null);
				FileBrowser fileBrowser = new FileBrowser(this, 0, "", 2);
				fileBrowser.setCommandListener(owner);
				fileBrowser.addCommand(AppController.cancelMediaCommand);
				MainCanvas.switchScreen(fileBrowser);
			} else {
				// The camera size comes from the screen, which must be an ItemListCanvas, and from
				// its current item's type.
				ItemListCanvas canvas = (ItemListCanvas) screen;
				int thumbnailData = MediaHelper.getThumbnailSize(canvas.getType(),
						((ListItem) canvas.getCurrentPage()).type);
				int thumbWidth = (thumbnailData & ~0xffff) >> 16;
				int thumbHeight = thumbnailData & 0xffff;
				try {
					VideoCanvas videoCanvas = new VideoCanvas(TextResources
							.get(133), thumbWidth, thumbHeight, screen);

					videoCanvas.setCommandListener(owner);
					MainCanvas.switchScreen(videoCanvas);
				} catch (Exception ioe) {

					// When the camera cannot start, an image item that was never filled is dropped
					// outside level 1 and the image commands return to add only.
					if (current.expanded == false && this.level != 1) {
						screen
								.removeCommand(AppController.removeImageCommand);
						screen
								.removeCommand(AppController.replaceImageCommand);
						screen
								.addCommand(AppController.addImageCommand);
						items.removeElement(current);
						setMenuIndex(0);
					}
					// In state 24 the message is shown, the calling thread waits 2 s, the state
					// returns to 11 and screen 24 is shown again.
					if (owner.getState() == 24) {						
						AppController.alerts.showMessage(TextResources
								.get(40), screen);
						try {
							Thread.sleep(2000);
						} catch (Exception ex) {
						}
						owner.setState(11);
						AppController.captureStarted = false;
						
						owner.showScreen(24,
								screen, false, 0);
					} else {
						AppController.alerts.showMessage(TextResources
								.get(40), screen);
					}

				}
			}
		} else if (selectedItem.type == 21) {
			// The detail list holds a bold title from values 1, the text from values 2 or
			// placeholder 233, and an image item whose size comes from its file, with -1 counted
			// as 0.
			Vector items = new Vector();
			items.addElement(new ListItem(20, -1,
					(String) selectedItem.values.elementAt(1), null, true,
					false, -1, 0));

			if (selectedItem.values.size() > 2
					&& selectedItem.values.elementAt(2) != null) {
				items.addElement(new ListItem(20,
						-1, (String) selectedItem.values
								.elementAt(2), null, false, false,
						-1, 0));
			} else {
				items.addElement(new ListItem(20,
						-1, TextResources
								.get(233), null, false, false,
						-1, 0));
			}
			String text = selectedItem.getText();
			if (text != null) {
				int size = FileStore.getFileSize(new StringBuffer().append(
						this.basePath).append(text).toString());
				if (size == -1) {
					size = 0;
				}
				items.addElement(new ListItem(10,
						-1, text, null, size));
			}
			ItemListCanvas itemCanvas;

			// The child uses mode -1 and type 4, is read-only so its details are hidden, and has
			// this canvas as parent, so saveSummary writes back through summaryItem.
			itemCanvas = new ItemListCanvas(
					TextResources.get(146), owner,
					-1, this, items, 4,
					this.basePath, true);

			itemCanvas.addCommand(AppController.editCommand);
			itemCanvas.addCommand(AppController.saveSummaryCommand);
			itemCanvas.addCommand(AppController.cancelCommand);

			// A third item means an image exists, so it can be removed or replaced; otherwise
			// adding one is offered except at level 4.
			if (items.size() > 2) {
				itemCanvas.addCommand(AppController.removeImageCommand);
				itemCanvas.addCommand(AppController.replaceImageCommand);
			} else if (this.level != 4) {
				itemCanvas.addCommand(AppController.addImageCommand);
			}
			itemCanvas.setCommandListener(this.owner);
			itemCanvas.setSelectMode(true);
			itemCanvas.summaryItem = this.current;

			MainCanvas.switchScreen(itemCanvas);
		}else {
			// edit the item's text in a text box
			String title;
			if(this.type == 3){
				title = TextResources.get(111);
			}else{
			title = TextResources.get(110);
			}
			String label;
			ItemListCanvas canvas = (ItemListCanvas) screen;
			// On a detail canvas, row 1 is titled with row 0's label; at level 1 rows 0 and 1 get
			// titles 250 and 236.
			if(canvas.cursor == 1 && this.level != 1 && canvas.summaryItem != null){
				title = ((ListItem)canvas.items.elementAt(0)).label;	
				
			}else if(this.level == 1){
				if(cursor == 0){
					title = TextResources.get(250);
				}else if(cursor == 1){
					title = TextResources.get(236);
				}
			}
			// Placeholder labels 233 and 247 start the box empty. The label is cut to the maximum
			// length because the MIDP TextBox constructor rejects text longer than its maximum
			// size; type 31 items allow 20 characters.
			int maxLength = 127;
			if(selectedItem.label.equals(TextResources.get(233)) || 
					selectedItem.label.equals(TextResources.get(247))){
				label = "";
			}else{
				label = selectedItem.label;
			}
			if(current.type == 31){
				maxLength = 20;
			}
			if(label.length() > maxLength){
				label = label.substring(0, maxLength);
			}
			this.textBox = new TextBox(title,label, maxLength,
					0);			
			this.textBox.addCommand(AppController.saveTextCommand);
			this.textBox.addCommand(AppController.cancelCommand);
			// The box reports to this canvas, so its save command reaches commandAction and then
			// action 7.
			this.textBox.setCommandListener(this);
			MainCanvas.setDefaultScreen(this);
			MainCanvas.switchScreen(this.textBox);
		}		
	}

	/**
	 * Routes each shared command to an action code or handles it in place; most branches that
	 * change the list finish by switching back to this canvas and repainting.
	 */
	public void commandAction(Command c, Displayable screen) {
		boolean redisplay = false;
		if (c == AppController.backCommand) {
			// A changed type 3 list in state 11 lets the owner handle back; otherwise the screen
			// must be a UiHost, and its parent is shown after refreshing its commands when it is
			// an ItemListCanvas.
			if (owner.getState() == 11 &&
					getType() == 3 &&
					dirty){
				owner.handleCommand(c, screen);
			}else{
				UiHost canvas = (UiHost) ((UiHost) screen)
						.getCurrentDisplayable();
				if(canvas instanceof ItemListCanvas){
					((ItemListCanvas)canvas).refreshCommands();
				}
				MainCanvas.switchScreen((Displayable)canvas);
			}
		
		}else if(c == AppController.selectImageCommand){
			dispatchAction(8, screen);
		}else if(c == AppController.saveTextCommand){
			redisplay = true;
			dispatchAction(7, null);
		}else if(c == AppController.saveSummaryCommand){
			dispatchAction(9, null);
		}else if (c == AppController.cancelMediaCommand) {
			// Cancelling drops an image item that was never filled, except at level 1. The
			// gallery's browser and camera were opened for no item, so the current one stays.
			if (this.current.expanded == false && this.level != 1 && this.current.type == 10) {
				removeCommand(AppController.removeImageCommand);
				removeCommand(AppController.replaceImageCommand);
				// The add command returns only off the deepest level, and is taken away again for
				// a read-only canvas in mode 11.
				if(this.level != this.maxLevel){
					addCommand(AppController.addImageCommand);
					if(getMode() == 11 && isReadOnly()){
						removeCommand(AppController.addImageCommand);
					}
				}
				items.removeElement(current);
				setMenuIndex(0);
			}

			// Mode 24 goes back to screen 24, a file browser returns to its parent, and any other
			// screen must be a VideoCanvas, which is closed first.
			if (getMode() == 24) {
				owner.showScreen(24, screen,
						true, 0);
			} else if(screen instanceof FileBrowser){
				Displayable parent = ((FileBrowser) screen).getParentDisplay();
				MainCanvas.switchScreen(parent);
			}else{
				VideoCanvas videoCanvas = (VideoCanvas) screen;
				videoCanvas.closePlayer();
				Displayable parent = videoCanvas.getReturnDisplayable();

				MainCanvas.switchScreen(parent);
			}
		} else if (c == AppController.addEntryCommand) {
			// A new type 21 entry at the current level gets values [null, 247, 233] and is
			// inserted before the current item, or appended if current is not in the list.
			Vector values = new Vector(3);
			values.addElement(null);
			values.addElement(TextResources.get(247));
			values.addElement(TextResources.get(233));

			ListItem item = new ListItem(21, level, null,
					values, 0);
			item.selected = true;
			showPage(item, items.indexOf(current));
			dirty = true;

		} else if (c == AppController.editCommand) {
			// Editing a type 3 list needs Bluetooth; without it text 29 is shown.
			if (type == 3 && !SensorConfig.bluetoothAvailable) {
				AppController.alerts.showMessageOnCurrent(
						TextResources.get(29));
			} else {
				dispatchAction(5, screen);
			}
		} else if (c == AppController.snapshotCommand) {
			// Alert 231 is shown before action 15 takes the snapshot.
			AppController.alerts.showCodedAlert(231);
			dispatchAction(15, screen);
		} else if (c == AppController.openCommand) {
			dispatchAction(5, screen);
		} else if (c == AppController.fileBrowserCommand) {
			// Picking and capturing images is refused with text 116 once 25 files are cached.
			if (MediaHelper.countCachedFiles() < 25) {
				AppController.alerts.showCodedAlertWithArgs(77, null);

				FileBrowser fileBrowser = new FileBrowser(screen, 0, "", 2);
				fileBrowser.setCommandListener(owner);
				fileBrowser.addCommand(AppController.cancelMediaCommand);
				MainCanvas.switchScreen(fileBrowser);
			} else {
				AppController.alerts.showMessage(
						TextResources.get(116), screen);
			}
		} else if (c == AppController.cameraCommand) {
			if (MediaHelper.countCachedFiles() < 25) {
				// The packed size holds the width in the upper 16 bits and the height in the
				// lower: 0x00A00078 gives 160 by 120.
				int thumbnailData = MediaHelper.getThumbnailSize(-1, 33);
				int thumbWidth = (thumbnailData & ~0xffff) >> 16;
				int thumbHeight = thumbnailData & 0xffff;
				try {
					VideoCanvas videoCanvas = new VideoCanvas(TextResources
							.get(133), thumbWidth, thumbHeight, screen);
					videoCanvas.setCommandListener(owner);
					MainCanvas.switchScreen(videoCanvas);
				} catch (Exception ioe) {
					if (current.expanded == false && this.level != 1 && current.type == 10) {
						screen
								.removeCommand(AppController.removeImageCommand);
						screen
								.removeCommand(AppController.replaceImageCommand);
						if (this.level != 4) {
							screen
									.addCommand(AppController.addImageCommand);
						}
						items.removeElement(current);
						setMenuIndex(0);
					}
					AppController.alerts.showMessage(TextResources
							.get(40), screen);
				}
			} else {
				AppController.alerts.showMessage(TextResources
						.get(116), screen);
			}
		} else if (c == AppController.browseCommand) {
			AppController.alerts.showCodedAlertWithArgs(77, null);
			dispatchAction(14, null);
		} else if (c == AppController.copyFolderCommand) {			
			// Copying needs free space for the difference between the two folders: a 500000 byte
			// source and a 200000 byte destination need 300000 free. Any copy failure shows the
			// same message 120 and leaves the canvas unchanged.
			if(SensorConfig.bluetoothAvailable){
					
					AppController.alerts.showCodedAlert(77);
							
				String targetPath = FileStore.getFolderPath(4);
				long targetSize = FileStore.getDirectorySize(targetPath);
				String destination = FileStore.getFolderPath(10);
				long destinationSize = FileStore.getDirectorySize(destination);
				
				if(FileStore.getAvailableSize() < (targetSize - destinationSize)) {
					AppController.alerts.showCodedMessage(
							120, screen);
					return;
				}
				
				try {
					FileStore.copyDirectory(targetPath, destination, true);
				} catch (Exception e) {					
					AppController.alerts.showCodedMessage(
							120, screen);
					return;
				} 
				
				// After a copy the canvas is read-only, selectable and hides its details; the
				// deepest level refreshes entry commands and other levels rebuild the full command
				// set.
				readOnly = true;				
				this.selectMode = true;
				setDetailsVisible(false);
				if(getLevel() == maxLevel){
					refreshCommands();
				}else{
				updateCommands(null);
				}
			     setCommandListener(owner);
				redisplay = true;
			}else{
				AppController.alerts.showMessage(
						TextResources.get(29), screen);
			}
		} else if (c == AppController.saveBackgroundCommand) {
			// The current background is saved under folder 7 with a generated name, subject to the
			// same 25-file limit.
			if (MediaHelper.countCachedFiles() < 25) {
				String filename = MediaHelper.generateFileName(null);
				
				MediaHelper.saveImage(background, null, background
						.getWidth(), background.getHeight(), 
						FileStore.getFolderPath(7) + filename);
				AppController.alerts.showConfirmation(
						TextResources.get(80), screen);
			} else {
				AppController.alerts.showMessage(
						TextResources.get(116), screen);
			}
		} else {
			// Any other command only brings this canvas back and repaints it.
			redisplay = true;
		}
		if (redisplay) {
			MainCanvas.switchScreen(this);
			needsRepaint = true;
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Returns the parent given at construction; back navigation and saveSummary depend on it.
	 */
	public Displayable getCurrentDisplayable() {

		return parent;
	}
	
	/**
	 * basePath must not be null here.
	 */
	public boolean isRootPath(){
		if(getBasePath().equals(FileStore.getFolderPath(4))){
			return true;
		}
		return false;
	}

	public int getType() {

		return type;
	}

	public int getMode() {

		return mode;
	}

	/**
	 * This canvas has no timeout and no alert queue; isAlertShowing only reports busy.
	 */
	public int getTimeout() {

		return -1;
	}

	public Vector getAlerts() {
		return null;
	}

	public synchronized boolean isAlertShowing() {
		return busy;
	}

	public void setBackground(Image image) {
		background = MediaHelper.scaleImage(image, SensorConfig.frameWidth,
				SensorConfig.frameHeight);
	}

	/**
	 * Tiles image 28 down the box in steps of its height less 5, each tile drawn 5 px higher so
	 * its top rows overlap the previous one. With a 25 px image the step is 20: a 50 px box gets
	 * slices at y, y + 20 and y + 40 of 20, 20 and 10 px. The clip is reset to the whole canvas
	 * after each slice.
	 */
	public void fillPattern(Graphics g, int x, int y, int width, int height) {
		Image smallImage = AppController.images[28];
		int dh = smallImage.getHeight() - 5;
		int iterations = height / dh;
		for (int i = 0; i <= iterations; i++) {
			int iy = y + dh * i;
			int ih;
			if (i < iterations) {
				ih = dh;
			} else {
				ih = y + height - iy;
			}
			g.setClip(x, iy - 1, width, ih + 1);
			g.drawImage(smallImage, x, iy -5, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, this.width, this.height);
		}
	}

	/**
	 * For a FileListScreen, this writes a new file into folder 7 and appends it, since getItemCount
	 * returns the item count used as the insert index. Otherwise it overwrites the current item's
	 * file under a ".tmp" name and keeps the written size as the item's size.
	 */
	public void saveImage(Displayable screen, Image image, int[] pixels, int width, int height) {
		Vector items;
		int size;
		String path;
		if (screen instanceof FileListScreen) {
			FileListScreen listScreen = (FileListScreen) screen;
			items = listScreen.getItems();
			String filename = MediaHelper.generateFileName(items);
			path = new StringBuffer()
					.append(FileStore.getFolderPath(7))
					.append(filename).toString();
			size = (int) MediaHelper.saveImage(image, pixels,
					width, height, path);

			// The new file becomes a type 0 item whose values carry only the path, with the
			// written size.
			Vector values = ListItemView.createVector("", "", "", path);
			// The first file in an empty list also brings the delete and open commands.
			if (items.size() == 0) {
				listScreen.addCommand(AppController.deleteFileCommand);
				listScreen.addCommand(AppController.openFileCommand);
			}
			listScreen.showPage(new ListItem(0,
					-1, -1, values, size), listScreen.getItemCount());

		} else {
			String name = current.getText();
			// The suffix is added only once, so later saves of the same item reuse its .tmp name.
			if (name.endsWith(".tmp") == false) {
				name = new StringBuffer().append(name).append(".tmp")
						.toString();
			}
			size = (int) MediaHelper.saveImage(image, pixels,
					width, height,
					new StringBuffer().append(this.basePath).append(name)
							.toString());
			current.setText(name);
			current.setSize(size);
			current.selected = true;
			dirty = true;
			// expanded marks the image as filled; the cancel and camera failure paths keep items
			// that have it.
			current.expanded = true;
		}
	}

	/**
	 * visibleItems is only built for type 2.
	 */
	public int getVisibleCount() {
		return visibleItems.size();
	}

	/**
	 * Empty text becomes a default: 235 or 236 for rows 0 and 1 at level 1 and 233 elsewhere. The
	 * item's size is a fixed overhead plus the escaped text length. The new total, with the item's
	 * old size replaced, must stay within 59000, or message 115 is shown over the box.
	 */
	private boolean applyText(Displayable screen) {
		boolean success;
		String text = textBox.getString().trim();
		if (text.length() == 0) {
			if (this.level == 1) {
				if (cursor == 0) {
					text = TextResources.get(235);
				} else if (cursor == 1) {
					text = TextResources.get(236);
				}
			} else {
				text = TextResources.get(233);
			}
		}
		success = true;
		int textSize = 0;
		// At level 1 a type 31 item costs 33 + 38 + 512 + 168 = 751 plus its escaped text; other
		// level 1 items cost 24 plus the text.
		if(this.level == 1){
			if(current.type == 31){
				textSize = 33;

				if (text != null && text.length() > 0) {
					textSize += MediaHelper.escapeXml(text).length();
				}
				textSize += 38;
				textSize += 512;
				textSize += 168;
			}else{				
				textSize = 24;
				if (text != null && text.length() > 0) {
					textSize += MediaHelper.escapeXml(text).length();
				}
			}
		}else {

			// Below level 1 the overhead is 28 for type 4, 32 for type 3 and 25 otherwise, so "Hi"
			// in type 3 costs 34.
			if(type == 4){
				textSize = 28;
			}else if(type == 3){
				textSize = 32;
			}else{
			textSize = 25;
			}
			if (text != null && text.length() > 0) {
				textSize += MediaHelper.escapeXml(text).length();
			}
		}

		// keep the total size of all items within the limit
		if ((ItemListCanvas.sumItemSizes(this.getItems())
				- current.getSize() + textSize) > 59000) {
			success = false;
			AppController.alerts.showCodedMessage(115, textBox);
		} else {
			dirty = true;
			current.label = text;
			current.selected = true;

			current.setSize(textSize);

			MainCanvas.switchScreen(this);
		}
		return success;
	}

	private void saveSummary(Displayable screen) {
		Vector values = new Vector();
		String item;
		int size = 0;
		// values are built in the order image label, first text, second text. Each part adds its
		// escaped length and a fixed overhead, and 20 more is always added, so the size is
		// never below 20.
		if (items.size() > 2 && items.elementAt(2) != null) {
			// The image's label length is added unescaped together with the image item's own size:
			// a 5000 byte image named "a.jpg" adds 5000 + 5 + 31 = 5036.
			item = ((ListItem) items.elementAt(2))
					.label;
			values.addElement(item);
			size = size
					+ ((ListItem) items.elementAt(2)).getSize()
					+ item.length();

			size = size + 31;
		} else {
			values.addElement(null);
		}

		if (items.size() > 0 && items.elementAt(0) != null) {
			item = ((ListItem) items.elementAt(0))
					.label;
			values.addElement(item);
			if (item != null && item.length() > 0) {
				size += MediaHelper.escapeXml(item).length();
			}
			size = size + 37;
			
		}

		if (items.size() > 1 && items.elementAt(1) != null) {
			item = ((ListItem) items.elementAt(1))
					.label;
			
			values.addElement(item);
			if (item != null && item.length() > 0) {
				size += MediaHelper.escapeXml(item).length();
			}
			size = size + 28;
		}

			size = size + 20;

		// The summary lives in the parent list, so the limit is checked against the parent's
		// items, with summaryItem's old size replaced by the new one. The parent must be an
		// ItemListCanvas.
		if (ItemListCanvas.sumItemSizes(((ItemListCanvas) getCurrentDisplayable())
				.getItems())
				- summaryItem.getSize() + size > 59000) {
			AppController.alerts.showCodedMessage(115, screen);
		} else {
			// On success the parent's item takes the new values and size and is marked changed,
			// the parent is marked dirty and shown again.
			summaryItem.setValuesNonNull(values);
			summaryItem.setSize(size);
			summaryItem.selected = true;
			((ItemListCanvas) this.parent).dirty = true;
			MainCanvas.switchScreen((ItemListCanvas) this.parent);
		}
	}
	
	/**
	 * Lists folder 7, creating it when missing, and shows its files in a FileListScreen whose
	 * commands go to the owner. Each matching file is inserted at the front, so they come out in
	 * reverse listing order ahead of the others. The frame count is reset before listing so it
	 * only counts this pass.
	 */
	public void browseFiles(Displayable screen){
		Vector cameraFiles = new Vector();

		SensorConfig.builtInFrameCount = 0;
		FileConnection file = null;
		
		try {
			file = (FileConnection) Connector
					.open(FileStore.getFolderPath(7));
			if (!file.exists()) {
				file.mkdir();
			}

			// The second argument of FileConnection.list asks for hidden files as well.
			Enumeration names = file.list("*", true);
			file.close();
			String prefix = TextResources.get(252);
			int index = prefix.lastIndexOf('.');
			// The prefix drops the extension and the 3 characters before it. Files whose names
			// contain the prefix go to the front and are counted in SensorConfig.builtInFrameCount.
			if (index > 3) {
				prefix = prefix.substring(0, index - 3);
			}
			while (names.hasMoreElements()) {
				String filename = (String) names
						.nextElement();

				Vector values = ListItemView.createVector("", "",
						"", new StringBuffer().append(
								FileStore.getFolderPath(7))
								.append(filename).toString());
				if (filename.indexOf(prefix) > -1) {
					SensorConfig.builtInFrameCount++;
					cameraFiles.insertElementAt(
							new ListItem(0, -1, -1, values, 0), 0);
				} else {
					cameraFiles.addElement(new ListItem(0, -1, -1, values, 0));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {

				file.close();
			} catch (Exception e) {
			}
		}

		FileListScreen listScreen = new FileListScreen(this,
				128, null, 28, 2,
				cameraFiles, MediaHelper.getThumbnailSize(0, 22), true);
		listScreen
				.addCommand(AppController.fileListBackCommand);
		// Open and delete are only offered when the folder has files.
		if (cameraFiles.size() > 0) {
			listScreen.addCommand(AppController.openFileCommand);
			listScreen.addCommand(AppController.deleteFileCommand);
		}
		listScreen.addCommand(AppController.fileBrowserCommand);
		listScreen.addCommand(AppController.cameraCommand);
		listScreen.setCommandListener(this.owner);

		MainCanvas.switchScreen(listScreen);
	
	}    

	/**
	 * Item 2 is the image row; the cursor moves off it before it is removed. For type 4 the
	 * summary size is recomputed without the image: title "Trip" and text "Fun" give 28 + 3 + 33 +
	 * 4 + 20 = 88.
	 */
	private void removeExtraItem(Displayable screen){
		if ((this.type == 4 || this.type == 3)
				&& this.items.size() > 2) {
			if(this.cursor == 2){
				this.cursor = 1;
				this.current = (ListItem)this.items.elementAt(this.cursor);
			}
			this.items.removeElementAt(2);
			if(this.type == 4){
			int size = 0;
			String item;
						
			if (items.size() > 1 && items.elementAt(1) != null) {
				item = ((ListItem) items.elementAt(1)).label;
				if (item != null && item.length() > 0) {
					size += MediaHelper.escapeXml(item).length();
				}
				size = size + 28;
			}

			if (items.size() > 0 && items.elementAt(0) != null) {
				item = ((ListItem) items.elementAt(0)).label;
				if (item != null && item.length() > 0) {
					size += MediaHelper.escapeXml(item).length();
				}
				size = size + 33;
				
			}			
				size = size + 20;
				summaryItem.setSize(size);
				
			}
			
			// With the image gone, remove and replace are withdrawn and add returns except at
			// level 4.
			removeCommand(AppController.removeImageCommand);
			removeCommand(AppController.replaceImageCommand);
			if(level != 4){
				addCommand(AppController.addImageCommand);
			}
			dirty = true;
		}
	}
	
	/**
	 * Detail lists hold at most three rows, so a third row is a new type 10 image item and an
	 * existing one is replaced in place. Its file name is generated against the parent's items
	 * when the parent is an ItemListCanvas. The item is marked selected after handleItemAction has
	 * opened the browser or camera.
	 */
	private void createItem(Displayable screen, int commandId){
		if (this.type == 4 || this.type == 3) {
			if (this.items.size() < 3) {
				ListItem imageItem;
				String name;
				int index;
				
				if (this.type == 3) {
					if(this.parent != null){
						if(this.parent instanceof ItemListCanvas){
						name = MediaHelper.generateFileName(((ItemListCanvas)this.parent).items);
						}else{
							name = MediaHelper.generateFileName(null);
						}
					}else{
					name = MediaHelper.generateFileName(this.items);
					}
					// A type 3 image item is placed at level index 2; a type 4 one gets -1.
					index = 2;
				}else{
					name = MediaHelper.generateFileName(((ItemListCanvas)this.parent).items);
					index = -1;
				}
				imageItem = new ListItem(10,
						index, name, null, 0);
				this.items.addElement(imageItem);
				this.cursor = 2;
				this.current = (ListItem) this.items
						.elementAt(this.cursor);

				handleItemAction(imageItem, screen, commandId);
				
				imageItem.selected = true;
				addCommand(AppController.removeImageCommand);
				addCommand(AppController.replaceImageCommand);
				removeCommand(AppController.addImageCommand);
			} else {
				this.cursor = 2;
				this.current = (ListItem) this.items
						.elementAt(this.cursor);
				
				handleItemAction(current, screen, commandId);
				current.selected = true;
				current.expanded = true;
			}
			dirty = true;
		} else if (this.type == 2) {
			current = FolioWriter
					.findElement(this.visibleItems, 0, 10, 1);
			int size = this.visibleItems.size();
			for (int i = 0; i < size; i++) {
				if (this.current == this.visibleItems.elementAt(i)) {
					this.cursor = i;
					break;
				}
			}
			handleItemAction(current, screen,
					commandId);
			current.selected = true;
		}
	}
	
	/**
	 * At the deepest level the cursor steps up and the view follows it. In selection mode a type
	 * 11 row above is skipped by stepping two, but only when that stays at 0 or above. Outside
	 * selection mode the view scrolls up 30 px until it reaches the top.
	 */
	private void moveUp(Displayable screen, Vector list){
		ListItem item;
		if (this.type == 2
				&& this.level == this.maxLevel) {
			if (this.cursor > 0) {
				this.cursor--;
			}
			if (this.cursor < this.scrollIndex) {
				this.scrollIndex = this.scrollIndex - 1;
			}
			updateCurrent(getMenuIndex());
			refreshCommands();
		} else if (this.selectMode) {
			if (this.cursor > 0) {
				item = (ListItem) list
						.elementAt(this.cursor - 1);
				if (item.type != 11) {
					this.cursor--;
				} else if (this.cursor > 1) {
					this.cursor = this.cursor - 2;
				}
			}
		}
		if (this.selectMode) {
			if (this.cursor < this.scrollIndex) {
				this.scrollIndex = this.scrollIndex - 1;
			}
		} else if (this.scrollY < 0) {
			this.scrollY = this.scrollY + 30;
		}
		
		// Row 0 is never left selected when it is an image header of type 1 or 2.
		if (this.cursor == 0
				&& list.size() > 0
				&& (((ListItem) list.elementAt(0)).type == 2 || ((ListItem) list
						.elementAt(0)).type == 1)) {
			this.cursor = 1;
		}
	}
	
	/**
	 * At the deepest level the cursor steps down and the view follows once it passes the page. In
	 * selection mode type 11 rows are skipped when a row exists past them. Scrolling then uses
	 * hasMore from the last paint.
	 */
	private void moveDown(Displayable screen, Vector list){
		ListItem item;
		if (this.type == 2
				&& this.level == this.maxLevel) {
			if (this.cursor < list.size() - 1) {
				this.cursor++;
			}
			if (this.cursor > this.scrollIndex + this.pageSize) {
				this.scrollIndex = this.scrollIndex + 1;
			}
			updateCurrent(getMenuIndex());
			refreshCommands();
		} else if (this.selectMode) {
			if (this.cursor < list.size() - 1) {
				item = (ListItem) list
						.elementAt(this.cursor + 1);
				if (item.type != 11) {
					this.cursor++;
				} else if (list.size() > this.cursor + 2) {
					this.cursor = this.cursor + 2;
				}
			}
		}
		// Free scrolling moves 30 px per press; the deepest level and type 4 scroll by one whole
		// row instead.
		if (hasMore) {
			if (this.type != 4
					&& (!this.selectMode || this.level == this.maxLevel)) {
				if (this.type == 2
						&& this.level == this.maxLevel) {
					this.scrollY = 0;
					this.scrollIndex = this.scrollIndex + 1;
				} else {
					this.scrollY = this.scrollY - 30;
				}
			} else {
				this.scrollY = 0;
				this.scrollIndex = this.scrollIndex + 1;
			}
		}
	}
	
	/**
	 * Above level 1 this moves one level up, rebuilds the visible rows and returns to the top.
	 * Commands are then rebuilt from the parent's current item, so a non-null parent must be a
	 * UiHost with a current page.
	 */
	private void zoomOut(Displayable screen, Vector list) {
		ListItem item;
		if (this.level > 1) {
			this.scrollY = 0;
			this.level -= 1;
			this.visibleItems = filterByLevel(this.items);
			this.cursor = 0;
			this.scrollIndex = 0;
		}
		updateCurrent(getMenuIndex());
		item = null;
		if (getCurrentDisplayable() != null) {
			item = ((UiHost) getCurrentDisplayable()).getCurrentPage().getListItem();
		}
		updateCommands(item);
	}

	/**
	 * Besides the level change, the deepest level recomputes pageSize from labelFont and the
	 * header height left by the last paint.
	 */
	private void zoomIn(Displayable screen, Vector list) {
		ListItem item;
		if (this.level < this.maxLevel) {
			this.scrollY = 0;
			this.level += 1;
			this.visibleItems = filterByLevel(this.items);
			this.cursor = 0;
			this.scrollIndex = 0;
		}
		updateCurrent(getMenuIndex());
		if (this.level == this.maxLevel) {
			this.itemHeight = SensorConfig.labelFont.getHeight() + 2 * padding;
			this.pageSize = (this.height - this.headerHeight) / this.itemHeight;
		}

		item = null;
		if (getCurrentDisplayable() != null) {
			item = ((UiHost) getCurrentDisplayable()).getCurrentPage().getListItem();
		}
		updateCommands(item);
	}
	
	/**
	 * The screen must be the FileBrowser that selected a file. JPEGs are decoded to pixels at the
	 * target thumbnail size, which the decoder may adjust; other formats become an Image. A
	 * decoding failure, including an Error, saves a placeholder image instead. The result is saved
	 * to the browser's parent and the browser is released.
	 */
	public boolean loadImageFile(Displayable screen) {
		boolean success = true;
		Image image = null;
		int[] argb = null;
		
		AppController.alerts.showCodedAlertWithArgs(77, null);

		FileBrowser fileBrowser = (FileBrowser) screen;
		FileConnection file = fileBrowser.selectEntry(2);
		if (file != null) {
			Displayable target = ((FileBrowser) screen)
					.getParentDisplay();

			int thumbnailData;
			// A file list gets the fixed gallery size; an item canvas gets the size for its type
			// and the current item's type.
			if (target instanceof FileListScreen) {
				thumbnailData = MediaHelper.getThumbnailSize(-1, 33);
			} else {
				thumbnailData = MediaHelper.getThumbnailSize(type,
						current.type);
			}
			// The packed size holds the width in the upper 16 bits and the height in the lower;
			// these locals hide the fields of the same names.
			int width = (thumbnailData & ~0xffff) >> 16;
			int height = thumbnailData & 0xffff;

			try {
				InputStream in = file.openInputStream();
				image = null;
				argb = null;
				try {					
					String fileName = file.getName()
							.toLowerCase();					
					if (fileName.endsWith(".jpg")
							|| fileName.endsWith(".jpeg")) {
						JpegDecoder decoder = new JpegDecoder();

						decoder.setOutputSize(width, height);
						decoder.decode(in);
						argb = decoder.getPixels();
						width = decoder.getOutputWidth();
						height = decoder.getOutputHeight();
						decoder = null;
					} else {
						image = Image.createImage(in);
					}
				} catch (java.lang.Error e) {
					e.printStackTrace();
					image = MediaHelper.getPlaceholderImage();
				} catch (Exception e) {
					e.printStackTrace();
					image = MediaHelper.getPlaceholderImage();
				}
				in.close();
				file.close();

				in = null;
				file = null;

				saveImage(target, image, argb, width, height);
				
				// In mode 24 the result goes to the entry list with message 56 and the mode
				// becomes 11, as after a snapshot.
				if(getMode() == 24){

					AppController.pendingEntry = null;
					owner.showEntries(null, this, getItems(),
							false);
					cursor = 0;
					AppController.alerts.showCodedMessage(
							56, target);
					setMode(11);
				}else{					
					MainCanvas.switchScreen(target);
				}
				fileBrowser.release();
				fileBrowser = null;
				image = null;
				argb = null;
				target = null;
				dispatchAction(0, null);				
			} catch (Exception ioe) {
				// An unreadable file leaves the wait alert for the browser, to pick another.
				ioe.printStackTrace();
				try { file.close(); } catch (Exception e) {}
				MainCanvas.switchScreen(fileBrowser);
				success = false;
			}

		} else {
			// When nothing was selected the browser stays open and false is returned, so no
			// repaint follows.
			MainCanvas.switchScreen(fileBrowser);
			success = false;
		}
		return success;
	}

	public void setType(int type){
		this.type = type;
	}
	
	public boolean isDetailsVisible(){
		return detailsVisible;
	}
	
	public void setDetailsVisible(boolean visible){
		detailsVisible = visible;
	}
	
	public int getLevel(){
		return level;
	}
	
	public void setMode(int mode){
		this.mode = mode;
	}
	
	/**
	 * Sums getSize over every element, which must all be ListItems; an empty vector gives 0.
	 */
	public static int sumItemSizes(Vector items) {
		int sum = 0;
		for (int i = 0; i < items.size(); i++) {
			sum += ((ListItem) items.elementAt(i)).getSize();
		}
		return sum;
	}

	public int getItemCount(){
		
		return items.size();
	}
	
	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}
	
   /**
    * A numeric header title from 0 to 14 selects resource 252 to 266 as a file name under folder
    * 7, and other numbers use 252. A non-numeric title is taken as a file name under basePath: "3"
    * loads resource 255 and "bg.png" loads basePath + "bg.png". A load failure leaves background
    * as it was.
    */
   private void loadHeaderImage(){
	   try {
			String path = FolioWriter.getHeaderTitle(items);
			try {			
				String newPath;
				switch (Integer.parseInt(path)) {
					case 0:{
						newPath = TextResources.get(252);
						break;
					}case 1:{
						newPath = TextResources.get(253);
						break;
					}case 2:{
						newPath = TextResources.get(254);
						break;
					}case 3:{
						newPath = TextResources.get(255);
						break;
					}case 4:{
						newPath = TextResources.get(256);
						break;
					}case 5:{
						newPath = TextResources.get(257);
						break;
					}case 6:{
						newPath = TextResources.get(258);
						break;
					}case 7:{
						newPath = TextResources.get(259);
						break;
					}case 8:{
						newPath = TextResources.get(260);
						break;
					}case 9:{
						newPath = TextResources.get(261);
						break;
					}case 10:{
						newPath = TextResources.get(262);
						break;
					}case 11:{
						newPath = TextResources.get(263);
						break;
					}case 12:{
						newPath = TextResources.get(264);
						break;
					}case 13:{
						newPath = TextResources.get(265);
						break;
					}case 14:{
						newPath = TextResources.get(266);
						break;
					}default:{
						newPath = TextResources.get(252);
					}
				}
				path = new StringBuffer()
				.append(FileStore.getFolderPath(7))
				.append(newPath).toString();
			} catch (Exception e) {
				path = new StringBuffer().append(
						this.basePath).append(path)
						.toString();
			} 
			this.background = MediaHelper.loadImage(path,
					SensorConfig.frameWidth, SensorConfig.frameHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
   }
   
   /**
    * Only modes 11, 12 and 14 change commands. Mode 11 depends on read-only state and level; modes
    * 12 and 14 read the item's blocked, buddy and stored flags, so there item must not be null.
    */
   public void updateCommands(ListItem item){
		
		int mode = getMode();	
		boolean readOnly = isReadOnly();
		int level = getLevel();		
		int maxLevel = this.maxLevel;
		if(mode == 11){
			if(readOnly){
				addCommand(AppController.browseCommand);
				addCommand(AppController.backCommand);
				
				removeCommand(AppController.copyFolderCommand);
				addCommand(AppController.viewCommand);
				removeCommand(AppController.closeCommand);
				// Above the deepest level a read-only canvas can edit and browse; level 1 offers
				// image replacement without entry commands, and deeper levels offer adding and
				// deleting entries.
				if(level != maxLevel){
					addCommand(AppController.editCommand);
					addCommand(AppController.browseCommand);				
					addCommand(AppController.addImageCommand);
					removeCommand(AppController.addImageCommand);
					if(level == 1){
						addCommand(AppController.replaceImageCommand);
						removeCommand(AppController.addEntryCommand);
						removeCommand(AppController.deleteEntryCommand);
					}else{
						addCommand(AppController.addEntryCommand);
						addCommand(AppController.deleteEntryCommand);
						removeCommand(AppController.blockCommand);
						removeCommand(AppController.unblockCommand);
						removeCommand(AppController.replaceImageCommand);
						removeCommand(AppController.openCommand);
						removeCommand(AppController.entriesCommand);
						removeCommand(AppController.noEntriesCommand);
						removeCommand(AppController.entryActionsCommand);
						removeCommand(AppController.contactCommand);
					}
				}else{
					removeCommand(AppController.browseCommand);
					removeCommand(AppController.addEntryCommand);
					removeCommand(AppController.deleteEntryCommand);
					removeCommand(AppController.editCommand);
					removeCommand(AppController.addImageCommand);
					refreshCommands();
				}
			}else{
				// A writable canvas offers open only at the deepest level when entries exist.
				if(level == maxLevel && DiaryWriter.getEntryCount() > 0){
					addCommand(AppController.openCommand);
				}else{
					removeCommand(AppController.openCommand);
				}
				addCommand(AppController.closeCommand);
				addCommand(AppController.copyFolderCommand);
				removeCommand(AppController.editCommand);
				removeCommand(AppController.viewCommand);
				removeCommand(AppController.browseCommand);
				removeCommand(AppController.replaceImageCommand);
			}
		}else if(mode == 12 || mode == 14){
			boolean blocked = item.hasFlag(ListItem.FLAG_BLOCKED);
			boolean buddy = item.hasFlag(ListItem.FLAG_BUDDY);
			boolean stored = item.hasFlag(ListItem.FLAG_STORED);
			
			addCommand(AppController.closeCommand);
			addCommand(AppController.saveBackgroundCommand);
			// Open is added at the deepest level only when a type 3 entry is found at that level.
			if(level == maxLevel){
				if (DiaryWriter.findEntry(getItems(), 3, maxLevel) > -1) {
					addCommand(AppController.openCommand);
				}
			}else{
				removeCommand(AppController.openCommand);
			}
			// With SensorConfig.isActive a blocked item loses send, forward, diary and visibility
			// commands; an unblocked one gains them and gets unhide or hide from its buddy flag.
			if(SensorConfig.isActive){
				if(blocked){
					addCommand(AppController.unblockCommand);
					removeCommand(AppController.blockCommand);
					removeCommand(AppController.sendMessageCommand);
					removeCommand(AppController.forwardCommand);
					if(mode == 12){
						removeCommand(AppController.diaryCommand);	
					}					
					removeCommand(AppController.unhideCommand);
					removeCommand(AppController.hideCommand);
				}else{
					addCommand(AppController.blockCommand);
					removeCommand(AppController.unblockCommand);
					addCommand(AppController.sendMessageCommand);
					addCommand(AppController.forwardCommand);
					if(mode == 12){
						addCommand(AppController.diaryCommand);	
					}	
					if(buddy){
						addCommand(AppController.unhideCommand);	
					}else{
						addCommand(AppController.hideCommand);
					}
				}
			}else{
				if(blocked){
					removeCommand(AppController.blockCommand);
					addCommand(AppController.unblockCommand);
				}else{
					removeCommand(AppController.unblockCommand);
					addCommand(AppController.blockCommand);
				}
				
			}
			// Mode 12 always offers the diary editor; mode 14 offers the direct command only for
			// items without the stored flag.
			if(mode == 12){
			addCommand(AppController.diaryEditorCommand);
			}else{
				if(!stored){
					addCommand(AppController.directCommand);
				}			
			}
		}
	}
	
   /**
    * Message types 7 and 8 (inbox) get no block toggle and type 6 gets the date command. Box 'D' and 'I'
    * select the detail or info commands.
    */
   public void updateButtons(int box, boolean blocked, int messageType){
	   addCommand(AppController.closeCommand);
	   if(messageType != 7 && messageType != 8){		   
		   if(blocked){				
				addCommand(AppController.unblockCommand);
				removeCommand(AppController.blockCommand);			
		   }else{
			   addCommand(AppController.blockCommand);
			   removeCommand(AppController.unblockCommand);
		   }   
	   }
	   if(messageType == 6){
		   addCommand(AppController.dateCommand);
	   }
	   
	   if(box == 'D'){					
			addCommand(AppController.detailsCommand);
			addCommand(AppController.editCommand);
			// A third item means an image exists; removal and replacement also need Bluetooth.
			if(getItems().size() > 2){
				if(SensorConfig.bluetoothAvailable){
				addCommand(AppController.removeImageCommand);
				addCommand(AppController.replaceImageCommand);
				}
			}else{
				addCommand(AppController.addImageCommand);
			}
			if(SensorConfig.isActive){
				if(blocked){
					removeCommand(AppController.blockSenderCommand);
				}else{
					addCommand(AppController.blockSenderCommand);
				}
			}
		}else if(box == 'I'){					
			addCommand(AppController.infoCommand);
			if(SensorConfig.isActive){
				if(blocked){
					removeCommand(AppController.blockInfoCommand);
				}else{
					addCommand(AppController.blockInfoCommand);
				}
			}
		}	
	}
	
   /**
    * With details hidden, browse and back are offered and the entry commands follow the diary
    * entry count. The block commands then follow the author of the current type 3 item when it is
    * not the local address. A type 3 canvas reads that item from its parent; any other canvas
    * reads its own and is set to type 2.
    */
   public void refreshCommands(){
	   
	   if(!isDetailsVisible()){	
			addCommand(AppController.browseCommand);
			addCommand(AppController.backCommand);
			removeCommand(AppController.copyFolderCommand);
			// the own folio's way back from edit mode, on its diary level too
			if(getMode() == 11 && getType() != 3){
				addCommand(AppController.viewCommand);
			}
			removeCommand(AppController.closeCommand);
			
			if(DiaryWriter.getEntryCount() > 0){				
				removeCommand(AppController.noEntriesCommand);
				addCommand(AppController.entriesCommand);
				addCommand(AppController.openCommand);
				addCommand(AppController.entryActionsCommand);
				String author;
				try {
					EntryHolder holder;
					if (getType() == 3) {
						holder = ((ItemListCanvas) getCurrentDisplayable())
								.getCurrentPage();
					} else {
						holder = getCurrentPage();
						// This changes the canvas type, which changes how dispatchAction, paint
						// and filterByLevel treat it from now on.
						setType(2);
					}
				author = null;
				ListItem item = holder.getListItem();
				if (item.type == 3) {
					author = DiaryWriter.getField(item, 4);
				}
				if (author != null
						&& author.equals(BluetoothTransfer.localAddress) == false) {

					if(SensorConfig.isActive){
					boolean blocked = CollectionList
							.isBlocked(author);
					if (blocked) {
						addCommand(AppController.unblockCommand);
						removeCommand(AppController.blockCommand);
						removeCommand(AppController.contactCommand);
					} else {
						removeCommand(AppController.contactCommand);
						addCommand(AppController.blockCommand);
						removeCommand(AppController.unblockCommand);
					}
					}
				} else {
					removeCommand(AppController.blockCommand);
					removeCommand(AppController.unblockCommand);
					if(SensorConfig.isActive){
						removeCommand(AppController.contactCommand);
						}
				}
				} catch (NullPointerException e) {
					e.printStackTrace();
	
					removeCommand(AppController.blockCommand);
					removeCommand(AppController.unblockCommand);
					if(SensorConfig.isActive){
						removeCommand(AppController.contactCommand);
						}
				}
			}else{
				removeCommand(AppController.entriesCommand);
				removeCommand(AppController.entryActionsCommand);
				removeCommand(AppController.openCommand);
				removeCommand(AppController.contactCommand);
				removeCommand(AppController.blockCommand);
				removeCommand(AppController.unblockCommand);
				addCommand(AppController.noEntriesCommand);
			} 
		}else{
			// With details shown only open is added, when entries exist.
			if(DiaryWriter.getEntryCount() > 0){
				addCommand(AppController.openCommand);
			}
		}
	}

   /**
    * The mode and type parameters hide the fields of the same names. Type 1 offers new, edit, add
    * image except at level 4, and open or close summary. Other types add back and then depend on
    * the parent, which must be an ItemListCanvas: expanded items with hidden parent details get
    * the summary set, and in mode 11 with details shown and SensorConfig.isActive, selected picks
    * unblock over block and contact.
    */
   public void updateSummaryCommands(boolean selected, boolean expanded, boolean opened, int mode, int type){
	   if(type == 1){
			addCommand(AppController.newSummaryCommand);
			addCommand(AppController.editCommand);
			if(level != 4){
				addCommand(AppController.addImageCommand);
			}
			if(opened){
			addCommand(AppController.closeSummaryCommand);
			}else{
				addCommand(AppController.openSummaryCommand);
			}
		}else{
			addCommand(AppController.backCommand);
			if(expanded){
				if(!((ItemListCanvas)getCurrentDisplayable()).isDetailsVisible()){
					addCommand(AppController.summaryCommand);
					addCommand(AppController.entriesCommand);
					addCommand(AppController.closeSummaryCommand);
					addCommand(AppController.editCommand);
					// A third item means an image exists, so it can be removed or replaced instead
					// of added.
					if(getItems().size() > 2){
						addCommand(AppController.removeImageCommand);
						addCommand(AppController.replaceImageCommand);
					}else if(level != 4){
						addCommand(AppController.addImageCommand);
					}
				}
			}else if(mode == 11 && ((ItemListCanvas)getCurrentDisplayable()).isDetailsVisible() && SensorConfig.isActive){
				addCommand(AppController.summaryCommand);				
					if(selected){
						addCommand(AppController.unblockCommand);
						removeCommand(AppController.blockCommand);
						removeCommand(AppController.contactCommand);
					}else{
						addCommand(AppController.contactCommand);
						addCommand(AppController.blockCommand);
						removeCommand(AppController.unblockCommand);
					}
			}
		}
  }
	
}
