package unnamed;

import com.nokia.mid.appl.sensor.SensorMidlet;
import com.nokia.mid.appl.sensor.TextResources;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class DiaryWriter extends XmlWriter
{
	private String time;
	private String senderAddress;
	private String imagePrefix;
	private String identity;
	private int depth;
	private int paragraphDepth;
	private int listDepth;
	private int divDepth;
	private int role;
	private int textLength;
	private Vector currentRow;
	private String text = "";
	private String imageSrc;
	private String senderImage;
	private String senderName;
	private byte lastTag;
	private byte currentTag;
	private boolean inBold;
	private boolean singleEntry;
	private int baseKey;
	private static int entryCount;
	private static int unreadTotal;
	private static int unreadCount;

	public DiaryWriter(String pathPrefix, Vector pending, String time,
					   String senderAddress, String identity, boolean singleEntry)
	{
		// The key for new rows continues after the last pending item, so a list that already holds
		// entries never reuses an index. The key stays 0 when the list is empty.
		this.pending = pending;
		this.imagePrefix = pathPrefix;
		this.senderAddress = senderAddress;
		this.identity = identity;
		this.time = time;
		this.singleEntry = singleEntry;
		this.lastTag = -1;
		this.currentTag = -1;

		if (this.pending != null)
		{
			if (this.pending.size() > 0)
				this.baseKey = ((ListItem)this.pending.elementAt(this.pending.size() - 1)).index + 1;
		}
		else
			this.pending = new Vector();

		this.inBold = false;
		this.paragraphDepth = 0;
		this.listDepth = 0;
		this.divDepth = 0;
		this.depth = 0;
		this.role = -1;
		this.textLength = 0;
	}

	public boolean onItem(String key, Hashtable attrs, int byteOffset) throws ParseException
	{
		this.currentTag = (byte) XmlWriter.findIndex(key, tagNames);

		if (this.currentTag < 0)
			throw new ParseException("Diary error:UNKNOWN TAG KEY:" + key, -1, -1);

		switch (this.currentTag)
		{
			case 2:
			{
				String t = ((String)attrs.get("name")).toLowerCase();
				int index = -1;

				// A meta name whose leading number exceeds the current depth starts a new row. The
				// row built so far is queued first unless this is row 1. For example, "2..." after
				// depth 1 queues row 1 and opens row 2.
				if ((index = this.parseLeadingNumber(t)) > this.depth)
				{
					if (index > 1)
					{
						ListItem item = new ListItem((byte) 3, this.baseKey, null, this.currentRow, this.inBold, true, -1, 0);
						this.pending.addElement(item);
						item.increaseSize(this.textLength);
						this.textLength = 0;
					}

					this.currentRow = new Vector(8);

					// Fill slots 0 to 8 so that setElementAt on any of the nine columns is in
					// range.
					for (int i = 0; i <= 8; i++)
						this.currentRow.addElement(null);

					this.depth = index;
				}

				String val = (String)attrs.get("content");

				// The byte estimate covers the value, the name and 28 characters of markup per
				// attribute. It becomes the row's size once the row is queued.
				this.textLength += val.length();
				this.textLength += t.length();
				this.textLength += 14 << 1;

				// indexOfTag matches by substring and returns the first hit, so the order of
				// attributeNames decides which column a name lands in.
				switch (indexOfTag(t, attributeNames))
				{
					case (byte) 0:
						this.currentRow.setElementAt(val, 5);
						break;
					case (byte) 1:
						this.currentRow.setElementAt(val, 4);
						break;
					case (byte) 2:
						this.currentRow.setElementAt(val, 6);
						break;
					case (byte) 10:
						this.currentRow.setElementAt(val, 7);
						break;
					case (byte) 14:
					{
						// A flag of "0" is counted so that load can report it through
						// setUnreadTotal.
						if (val.equals("0"))
							unreadCount++;

						this.currentRow.setElementAt(val, 8);
						break;
					}
				}

				break;
			}
			case 5:
				this.paragraphDepth++;
				break;
			case 6:
				this.listDepth++;
				break;
			case 7:
				this.inBold = true;
				break;
			case 8:
			{
				String val = (String)attrs.get("id");

				if (val != null)
				{
					if (val.indexOf("_sender_name") > -1)
						this.role = 1;
					else if (val.indexOf("_text_") > -1)
						this.role = 2;

				}

				break;
			}
			case 9:
			{
				String val = (String)attrs.get("id");

				if (val != null)
				{
					String src = (String)attrs.get("src");

					if (val.indexOf("_sender_image") > -1)
					{
						this.senderImage = src;
					}
					else if (val.indexOf("_image_") > -1)
					{
						this.imageSrc = src;
					}
				}

				break;
			}
			case 11:
				this.divDepth++;
				break;
		}

		this.lastTag = this.currentTag;

		return true;
	}

	public boolean onStatus(String key, int byteOffset) throws ParseException
	{
		this.lastTag = (byte) XmlWriter.findIndex(key, tagNames);

		if (this.lastTag < 0)
			throw new ParseException("DIARY, UNKNOWN TAG KEY:" + key, -1, -1);

		ListItem item = null;

		switch (this.lastTag)
		{
			case 1:
			{
				// Closing tag 1 queues the last open row. Rows before it were queued when the next
				// row began.
				if (this.depth > 0)
				{
					item = new ListItem((byte) 3, this.baseKey, null, this.currentRow, this.inBold, true, -1, 0);
					this.pending.addElement(item);
					item.increaseSize(this.textLength);
					this.textLength = 0;
				}

				break;
			}
			case 5:
				this.paragraphDepth--;
				break;
			case 6:
				this.listDepth--;
				break;
			case 7:
				this.inBold = false;
				break;
			case 11:
			{
				// An entry is completed only when the outermost div closes. In single-entry mode,
				// every div close completes one.
				if (--this.divDepth == 0 || this.singleEntry)
				{
					if (this.depth > 0 || this.singleEntry)
					{
						if (this.senderName.length() > SensorMidlet.namePrefix.length())
						{
							// Remove the leading prompt text
							this.senderName = this.senderName.substring(6, this.senderName.length());
						}

						if (!this.singleEntry)
						{
							// Rows were queued in document order, and depth counts those still
							// waiting for their entry text. size - depth is therefore the oldest
							// unfilled row. With 3 rows and depth 3, the first div fills element
							// size - 3.
							item = (ListItem) this.pending.elementAt(this.pending.size() - this.depth);
							this.currentRow = item.getValues();
							this.currentRow.setElementAt(this.senderImage, 2);

							int value = 0;

							if (this.imagePrefix != null)
							{
								int imageSize = 0;

								if (this.senderImage != null)
								{
									imageSize = FileStore.getFileSize(this.imagePrefix + this.senderImage);

									value += this.senderImage.length();
								}

								// getFileSize below 0 means the file is missing, and the entry is
								// rejected. With no image name, the size stays 0 and nothing is
								// checked.
								if (imageSize > -1)
									value += imageSize;
								else
								{
									throw new ParseException("Diary, image not found:" + this.senderImage,
															 (byte) 1, -1, -1);
								}
							}

							value += 36;

							this.currentRow.setElementAt(this.imageSrc, 3);

							if (this.imagePrefix != null)
							{
								int imageSize = 0;

								if (this.imageSrc != null)
								{
									imageSize = FileStore.getFileSize(this.imagePrefix + this.imageSrc);

									value += this.imageSrc.length();
								}

								if (imageSize > -1)
									value += imageSize;
								else
									throw new ParseException("Diary, image not found:" + this.imageSrc,
															 (byte) 1, -1, -1);
							}

							value += 30;
							this.currentRow.setElementAt(this.senderName, 0);
							value += MediaHelper.escapeXml(this.senderName).length();
							value += 35;
							this.currentRow.setElementAt(this.text, 1);
							value += MediaHelper.escapeXml(this.text).length();
							value += 30;
							value += 30;

							// Clear the per-entry fields so that the next div does not inherit
							// this entry's name, text or images.
							this.text = "";
							this.imageSrc = this.senderName = this.senderImage = null;

							item.setValues(this.currentRow);
							item.increaseSize(value);
							this.depth--;

						}
						else
						{
							// In single-entry mode, each completed div becomes a new row rather than
							// filling a queued one.
							if (this.text == null)
								this.text = "";

							this.currentRow = createRow(this.text, this.time, this.imageSrc, this.senderAddress,
														identity,
														this.senderImage,
														this.senderName);
							item = new ListItem((byte) 3, this.baseKey, null, this.currentRow, this.inBold, true,
												-1, 0);
							this.pending.addElement(item);
						}
					}
				}

				break;
			}
		}

		return true;
	}

	public void onStart()
	{
	}

	public void onEnd()
	{
	}

	public boolean onName(String value)
	{
		try
		{
			if (value != null)
			{
				value = value.trim();

				if (value.length() > 0)
				{
					// Trimmed empty text is ignored. Text inside a sender-name span goes to
					// senderName, and all other text goes to the entry text.
					if (this.role == 1)
						this.senderName = value;
					else
						this.text = value;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return true;
	}

	public static byte indexOfTag(String tag, String[] tagArray)
	{
		for (byte b = 0; b < tagArray.length; b++)
		{
			if (tag.indexOf(tagArray[b]) > -1)
				return b;
		}

		return -1;
	}

	public int parseLeadingNumber(String tag)
	{
		int index = 0;
		int value = -1;

		// Only digits at the very start count, so "12abc" yields 12. No leading digit yields -1. A
		// string of nothing but digits also yields -1, because the number is parsed only when a
		// non-digit ends it.
		while (index < tag.length())
		{
			if (tag.charAt(index) >= '0' && tag.charAt(index) <= '9')
			{
				index++;
			}
			else
			{
				if (index > 0)
				{
					value = Integer.parseInt(tag.substring(0, index));
				}

				break;
			}
		}

		return value;
	}

	/**
	 * Write the diary entries to the specified StringBuffer. For a full page
	 * the document header and the row table are written as well. Returns the
	 * number of entries whose flag field is "0".
	 */
	public static int writeEntries(StringBuffer sb, Vector entries,
								   boolean blockOrPage)
	{
		int count = 0;
		int startIndex = 0;
		int ps = 0;

		if (blockOrPage)
		{
			sb.append(doctype);
			appendShortTag(sb, 0, (byte) 1);
			appendShortTag(sb, 1, (byte) 2);

			int rowCount = -1;

			ps = entries.size();
			int j = 0;

			// Table rows start at the first type-3 entry. j is the number of rows announced in the
			// count attribute.
			for (int i = 0; i < ps; i++)
			{
				ListItem item = ((EntryHolder) entries.elementAt(i)).getListItem();

				if (item.type == 3)
				{
					if (rowCount == -1)
						rowCount = i;

					j++;
				}
			}

			startIndex = rowCount;

			appendAttributesWithIndex(sb, new byte[]
				{13},
				new String[]
				{"" + j}, true, -1);

			if (j > 0)
			{
				for (int i = rowCount; i < ps; i++)
				{
					ListItem item = ((EntryHolder) entries.elementAt(i)).getListItem();

					if (item.type == (byte) 3)
					{
						// Only rows are checked for a "0" flag; other entries may have no values.
						String val = getField(item, 8);

						if (val.equals("0"))
							count++;

						// Values pair by position with columnIndexes. onItem maps those attribute
						// names back to slots 5, 4, 6, 7 and 8.
						String[] values = new String[]
							{getField(item, 5),
							getField(item, 4),
							getField(item, 6),
							getField(item, 6),
							getField(item, 7),
							val};

						appendAttributesWithIndex(sb, columnIndexes, values, true, i - rowCount + 1);
					}
				}
			}

			appendShortTag(sb, 1, (byte) 4);
			appendShortTag(sb, 3, (byte) 1);
			appendTagWithAttribute(sb, 5, (byte) 1, "id", "diary_entry_content_table");
			appendShortTag(sb, 6, (byte) 1);
		}
		else
		{
			ps = entries.size();
		}

		// With no type-3 entry, rowCount stays -1. Starting at ps then skips the entry loop.
		if (startIndex < 0)
			startIndex = ps;

		for (int i = startIndex; i < ps; i++)
		{
			ListItem item = ((EntryHolder) entries.elementAt(i)).getListItem();

			if (item.active && item.type == 3)
			{
				// Entry numbers are relative to the first row and advance even past inactive
				// items.
				int i2 = i - startIndex + 1;
				appendTagWithAttribute(sb, 11, (byte) 2, "id", "diary_entry_" + i2);

				appendTagWithAttributes(sb, 9, (byte) 6, "id",
										i2 + "_sender_image",
										"src", getField(item, 2));

				appendTagWithAttribute(sb, 8, (byte) 0, "id",
									   i2 + "_sender_name");

				appendShortTag(sb, 7, (byte) 0);
				sb.append(SensorMidlet.namePrefix);

				String txt = getField(item, 0);
				sb.append(MediaHelper.escapeXmlRange(new StringBuffer(txt), 0, txt.length()).toString());

				appendShortTag(sb, 7, (byte) 3);
				appendShortTag(sb, 8, (byte) 5);

				appendTagWithAttribute(sb, 8, (byte) 0, "id",
									   i2 + "_text_" + "1");

				appendShortTag(sb, 7, (byte) 0);
				txt = getField(item, 1);
				sb.append(MediaHelper.escapeXmlRange(new StringBuffer(txt), 0, txt.length()).toString());

				appendShortTag(sb, 7, (byte) 3);

				appendShortTag(sb, 8, (byte) 5);

				appendTagWithAttributes(sb, 9, (byte) 6, "id",
										i2 + "_image_" + "2",
										"src", getField(item, 3));

				appendShortTag(sb, 11, (byte) 4);
			}
		}

		// Close the page elements in the reverse of their opening order.
		if (blockOrPage)
		{
			appendShortTag(sb, 6, (byte) 5);
			appendShortTag(sb, 5, (byte) 5);

			appendShortTag(sb, 3, (byte) 4);
			appendShortTag(sb, 0, (byte) 4);
		}

		return count;
	}

	/**
	 * Write a block of diary entries with its head, the entries and the
	 * file list to the specified StringBuffer.
	 */
	public static void writeBlock(StringBuffer sb, String localAddr,
								  String localNick, String remoteAddr,
								  String remoteNick, Vector entries,
								  boolean block, String listIdentity)
			throws IOException
	{
		XmlWriter.appendTag(sb, block ? 32 : 30, false, true);

		appendHead(sb, localAddr, localNick, remoteAddr, remoteNick);

		XmlWriter.appendTag(sb, block ? 34 : 31, false, true);

		XmlWriter.appendTag(sb, 17, false, true);
		writeEntries(sb, entries, block);

		XmlWriter.appendTag(sb, 17, true, true);

		XmlWriter.appendTag(sb, block ? 34 : 31, true, true);

		appendFiles(sb, localAddr, remoteAddr, entries, listIdentity, false);

		XmlWriter.appendTag(sb, block ? 32 : 30, true, true);
	}

	public static synchronized void save(String prefix, Vector pending)
			throws IOException
	{
		try
		{
			StringBuffer sb = new StringBuffer();
			// The count of entries flagged "0" is kept as the unread total.
			int numUnread = DiaryWriter.writeEntries(sb, pending, true);
			FileStore.saveBuffer(prefix, true, "Diary.txt", sb);
			setUnreadTotal(numUnread);
		}
		catch (IOException ex)
		{
			throw ex;
		}
	}

	public static void load(String prefix, Vector pending)
			throws ParseException, IOException
	{
		try
		{
			StringBuffer buf = FileStore.loadBuffer(prefix,
					"Diary.txt", null);

			if (buf != null)
			{
				// Reset before parsing, since onItem adds to this static counter.
				unreadCount = 0;
				FolioParser.setHandler(new DiaryWriter(prefix, pending, null, null, null, false));
				FolioParser.parse(buf);

				// Only the store in folder 4 updates the unread total.
				if (prefix.equals(FileStore.getFolderPath(4)))
					setUnreadTotal(unreadCount);
			}
		}
		finally
		{
			// The parser handler is released even when parsing throws.
			FolioParser.reset();
		}
	}

	public static String getField(ListItem item, int index)
	{
		return (String) item.values.elementAt(index);
	}

	public static int findEntry(Vector entries, int type, int offset)
	{
		if (entries == null)
			return -1;

		int ps = entries.size();

		ListItem item = null;

		for (int i = 0; i < ps; i++)
		{
			item = (ListItem) entries.elementAt(i);

			if (item.type == type && item.index == offset)
				return i;
		}

		return -1;
	}

	public static ListItem createHeader(Vector pending)
	{
		if (pending == null)
			return null;

		// An empty list gives the header key 1.
		int baseKey = 1;

		if (pending.size() > 0)
			baseKey = ((ListItem)pending.elementAt(pending.size() - 1)).index + 1;

		ListItem header = new ListItem((byte) 32, baseKey, TextResources.get(131), null,
									   0);
		header.setSize(276);

		return header;
	}

	public static void unlinkHeader(ItemListCanvas canvas)
	{
		Vector items = canvas.getItems();
		// items must not be empty. A header at position 0 is never removed because pos must be
		// above 0.
		int pos = findEntry(items, 32,
							((ListItem)items.elementAt(items.size() - 1)).index);

		if (pos > 0)
			canvas.removeItem((ListItem)items.elementAt(pos));
	}

	public static Vector createRow(String msgText, String time, String imageSrc,
								   String source, String id, String senderImage,
								   String senderName)
	{
		Vector row = new Vector(8);

		// Nine slots, 0 to 8, matching the layout filled by onItem.
		for (int col = 0; col <= 8; col++)
			row.addElement(null);

		row.setElementAt(source, 4);
		row.setElementAt(source, 6);
		row.setElementAt(senderName, 5);
		// A new row is flagged "0", so writeEntries counts it.
		row.setElementAt("0", 8);
		row.setElementAt(msgText, 1);
		row.setElementAt(time, 7);
		row.setElementAt(imageSrc, 3);
		row.setElementAt(senderImage, 2);
		row.setElementAt(senderName, 0);

		return row;
	}

	public static void markRead(ListItem item)
	{
		// Flag "1" stops writeEntries from counting this entry.
		item.getValues().setElementAt("1", 8);
	}

	public static synchronized int getEntryCount()
	{
		return entryCount;
	}

	public static synchronized void setEntryCount(int entryCount)
	{
		DiaryWriter.entryCount = entryCount;
	}

	public static synchronized int getUnreadTotal()
	{
		return unreadTotal;
	}

	public static synchronized void setUnreadTotal(int unreadTotal)
	{
		DiaryWriter.unreadTotal = unreadTotal;
	}

	/**
	 * Attribute name indexes, in the order writeEntries supplies the values.
	 */
	static byte[] columnIndexes = new byte[]
		{0, 1, 2, 3, 10, 14};
}
