package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;

/**
 * Keeps all messages in one static list, reads them from messages.txt through the parser callbacks
 * below and writes them back as XML.
 */
public class MessageStore extends XmlWriter {
	public static final String[] TAG_NAMES = { "messages", "item", "box", "status", "address", "name", "text", "id", "date" };
	private static Vector messages = new Vector();
	private byte currentTag;
	String name;
	String text;
	char statusCode;
	char boxCode;
	String date;
	String address;
	String id;

	/** {@inheritDoc} */
	public boolean onItem(String tag, Hashtable attributes, int token) throws ParseException {
		// Remembers which element is open, as an index into TAG_NAMES, so onName knows which field
		// its text belongs to.
		currentTag = findIndex(tag, TAG_NAMES);
		if (currentTag < 0) {
			throw new ParseException(new StringBuffer().append("MessageListDocHandler error:UNKNOWN TAG KEY:").append(tag).toString(), -1, -1);
		}
		return true;
	}
	
	/** {@inheritDoc} */
	public boolean onStatus(String tag, int token) throws ParseException {
		byte index = findIndex(tag, TAG_NAMES);
		// Index 1 is the item element. Its end turns the field values gathered so far into a
		// message appended to the list, and clears them for the next one.
		if (index == 1) {
			messages.addElement(fillMessage(null, id, name, text, address, date, statusCode, boxCode));
			name = text = date = address = id = null;
		} else if (index < 0) {
			throw new ParseException(new StringBuffer().append("UNKNOWN TAG KEY:").append(tag).toString(), -1, -1);
		}
		return true;
	}

	/** {@inheritDoc} */
	public void onStart() {	}

	/** {@inheritDoc} */
	public void onEnd() {}

	/** {@inheritDoc} */
	public boolean onName(String text) {
		// Null, empty and whitespace-only text is ignored, and status and box keep only their
		// first character.
		if (text != null) {
			String trimmed = text.trim();
			if (trimmed.length() > 0) {
				switch (currentTag) {
				case 2:
					boxCode = trimmed.charAt(0);
					break;

				case 4:
					address = trimmed;
					break;

				case 3:
					statusCode = trimmed.charAt(0);
					break;

				case 5:
					name = trimmed;
					break;
				case 6:
					this.text = trimmed;
					break;

				case 7:
					id = trimmed;
					break;

				case 8:
					date = trimmed;
					break;
				default:
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Convenience method for reading the read bit of an item.
	 * 
	 * @param item
	 *            item to decode
	 * @return 'U' if the message has never been read, 'R' if it has, or 'A'.
	 */
	public static char getStatus(ListItem item) {
		// Field 4 holds the raw status code, and any code other than A, R or U reads as U. An
		// empty field would throw from charAt.
		return normalizeStatus(getField(item, 4).charAt(0));
	}

	public static char normalizeStatus(char code) {
		switch (code) {
		case 'A':
		case 'R':
		case 'U':
			return code;
		default:
			return 'U';
		}
	}

	/**
	 * Stores the codes as given, without normalizing, and recomputes the type from them.
	 */
	public static void setStatus(ListItem item, char status, char box) {
		item.values.setElementAt(new String(new char[] { status }), 4);
		item.values.setElementAt(new String(new char[] { box }), 5);
		item.extra = computeType(status, box);
	}

	public static String getField(ListItem item, int i) {
		return (String) item.values.elementAt(i);
	}

	/**
	 * Convenience method for reading the box code of an item.
	 * 
	 * @param item
	 *            item to decode
	 * @return 'I' if inbox, 'O' for outbox, 'D' for draft.
	 */
	public static char getBox(ListItem item) {
		return normalizeBox(getField(item, 5).charAt(0));
	}

	public static char normalizeBox(char code) {
		switch (code) {
		case 'D':
		case 'I':
		case 'O':
			return code;
		default:
			return 'I';
		}
	}

	public static String getId(ListItem folder) {
		return (String) folder.getValues().elementAt(6);
	}

	/**
	 * Returns the "type" of a message.
	 */
	public static int computeType(char readState, char boxState) {
		// Inbox unread gives 7, inbox with any other status 8, outbox 10, and every other box 9.
		if (boxState == 'I') {
			if (readState == 'U') {
				return 7;
			}
			if (readState == 'R') {
				return 8;
			}
			return 8;
		} else if (boxState == 'O') {
			return 10;
		}
		return 9;
	}

	public static ListItem fillMessage(ListItem message, String id, String name, String text, String address, String date, char readState,
			char boxState) {
		// Field layout: 0 name, 1 text, 2 date, 3 address, 4 status, 5 box, 6 id. The getters and
		// writeXml rely on these positions.
		Vector fields = new Vector(7);
		for (int j = 0; j < 7; j++) {
			fields.addElement(null);
		}
		fields.setElementAt(name, 0);
		// Texts are kept to 20 characters, so a 25-character text loses its last 5. Null becomes
		// empty.
		if (text == null) {
			text = "";
		} else if (text.length() > 20) {
			text = text.substring(0, 20);
		}
		fields.setElementAt(text, 1);
		fields.setElementAt(date, 2);
		fields.setElementAt(address, 3);
		// Raw codes are stored, and only the type uses the normalized ones.
		fields.setElementAt(new String(new char[] { readState }), 4);
		fields.setElementAt(new String(new char[] { boxState }), 5);

		fields.setElementAt(id, 6);

		boxState = normalizeBox(boxState);
		readState = normalizeStatus(readState);

		int iType = computeType(readState, boxState);
		if (message != null) {
			message.setValues(fields);
			message.extra = iType;
		} else {
			message = new ListItem(0, 0, iType, fields, 0);
		}
		return message;
	}

	/*
	 * Writing back to disk
	 */

	public static void writeXml(StringBuffer xml) {
		xml.append('<');
		xml.append(TAG_NAMES[0]);
		xml.append(">\r");
		int len = messages.size();
		for (int i = 0; i < len; i++) {
			ListItem item = (ListItem) messages.elementAt(i);
			xml.append('<');
			xml.append(TAG_NAMES[1]);
			xml.append(">\r");
			// Each element is written from a fixed field position. Changing a pairing changes
			// which field a reloaded message receives.
			appendElement(xml, 5, 0, item.values);
			appendElement(xml, 6, 1, item.values);
			appendElement(xml, 4, 3, item.values);
			appendElement(xml, 3, 4, item.values);
			appendElement(xml, 2, 5, item.values);
			appendElement(xml, 7, 6, item.values);
			appendElement(xml, 8, 2, item.values);

			xml.append("</");
			xml.append(TAG_NAMES[1]);
			xml.append(">\r");
		}
		xml.append("</");
		xml.append(TAG_NAMES[0]);
		xml.append(">\r");
	}

	private static void appendElement(StringBuffer xml, int tag, int pos, Vector values) {
		xml.append("\t<");
		xml.append(TAG_NAMES[tag]);
		xml.append(">");
		String field = (String) values.elementAt(pos);
		// Null fields are written as empty elements, which onName skips on reload.
		if (field == null) {
			field = "";
		}
		xml.append(MediaHelper.escapeXmlRange(new StringBuffer(field), 0, field.length()));
		xml.append("</");
		xml.append(TAG_NAMES[tag]);
		xml.append(">\r");
	}

	/**
	 * Writes all messages to disk.
	 */
	public static synchronized void save() {
		StringBuffer xml = new StringBuffer();
		writeXml(xml);
		try {
			FileStore.saveBuffer(FileStore.getFolderPath(0), true, "messages.txt", xml);
		} catch (java.io.IOException e) {
		}
	}

	/**
	 * Reads all messages from disk.
	 */
	public static void load() throws ParseException {
		// The list is replaced before parsing, so a failed parse leaves only the messages read so
		// far. reset always runs, even on ParseException. A missing file leaves the list empty and
		// creates the folder.
		messages = new Vector();
		try {
			String file = "messages.txt";
			StringBuffer xml = FileStore.loadBuffer(FileStore.getFolderPath(0), file, null);
			if (xml != null) {
				FolioParser.setHandler(new MessageStore());
				FolioParser.parse(xml);
			} else {
			    FileStore.createFolder(FileStore.getFolderPath(0), true);
			}

		} catch (java.io.IOException e) {
		} finally {
			FolioParser.reset();
		}
	}

	/**
	 * Counts all unread messages.
	 */
	public static int countUnread() {
		int count = 0;
		for (int i = 0; i < messages.size(); i++) {
			ListItem item = (ListItem) messages.elementAt(i);
			// Unrecognized status codes count too, since they normalize to U.
			if (getStatus(item) == 'U') {
				count++;
			}
		}
		return count;
	}

	public static int size() {
		return messages.size();
	}

	/**
	 * Clears the messages in memory.
	 */
	public static void clear() {
		// Replacing the vector means a list obtained earlier from getMessages(false) keeps the old
		// contents.
		messages = new Vector();
	}
	
	public static Vector getMessages(boolean inOrder) {
	    // true returns a reversed copy, newest first; false returns the live list itself.
	    if (inOrder) {
	        Vector reversed = new Vector();
	        for (int i = messages.size() - 1; i >= 0; i--) {
	            ListItem item = (ListItem) messages.elementAt(i);
	            reversed.addElement(item);
	        }
	        return reversed;
	    } else {
	        return messages;
	    }
	}
	
	public static ListItem getMessage(int index) {
	    return (ListItem) messages.elementAt(index);
	}

	public static int indexFromEnd(int index) {
	    // Maps a position in the reversed view to the stored one: with 5 messages, 0 becomes 4.
	    return MessageStore.size() - index - 1;
	}
	
	public static void setMessage(ListItem item, int pos) {
		messages.setElementAt(item, pos);
	}
	
	public static void deleteMessage(int index) {
	    FileConnection dir = null;
        FileConnection file = null;
        // File errors are swallowed, so the message is still removed from memory and the list
        // saved even if its folder could not be deleted.
        try {
            String path = folderPath(MessageStore.getMessage(index));
            dir = (FileConnection) Connector.open(path);
            Enumeration files = dir.list("*", true);
            while (files.hasMoreElements()) {
                file = (FileConnection) Connector.open(path + (String) files.nextElement());
                file.delete();
                file.close();
            }
            dir.delete();
        } catch (Exception e) {
            // Ignore.
        } finally {
            // dir or file may still be null here, and the resulting exception is caught.
            try {
                dir.close();
            } catch (Exception e) {
                // Ignore.
            }
            try {
                file.close();
            } catch (Exception e) {
                // More ignoring.
            }
        }
        
        // Every later message shifts down by one index.
        messages.removeElementAt(index);
        MessageStore.save(); // and save!
	}
	
	public static void deleteAll(Vector toDelete, Alert fileError) {
	    // Going backwards keeps the remaining indices valid, provided toDelete is in ascending
	    // order.
	    for (int i = toDelete.size() - 1; i >= 0; i--) {
	        // Delete from the last entry backwards
            int index = ((Integer) toDelete.elementAt(i)).intValue();
            deleteMessage(index);
	    }
	}
	
	public static String folderPath(ListItem folder) {
	    String folderPath = new StringBuffer().append(FileStore.getFolderPath(0)).append(getId(folder)).append("/").toString();
        return folderPath;
	}
	
	public static void updateStatus(int index, char readState, char boxState) {
	    ListItem item = MessageStore.getMessage(index);
        if (readState == 'X') {
            readState = MessageStore.getStatus(item);
        }
        if (boxState == 'X') {
            boxState = MessageStore.getBox(item);
        }

        MessageStore.setStatus(item, readState, boxState);
        MessageStore.save();
	}
	
	public static ListItem saveMessage(int originalMessage, String id, String name, String text, String address, String date, char readState, char boxState) {
	    // A non-negative index rewrites that message in place and returns null. Otherwise a new
	    // message is appended and returned. Neither branch saves to disk.
	    if (originalMessage > -1) {
	        ListItem item = MessageStore.getMessage(originalMessage);
	        MessageStore.fillMessage(item, id, name, text, address, date, readState, boxState);

	        MessageStore.setMessage(item, originalMessage);
	        return null;
	    } else {
    
    	    // Generate an ID from the last message's one
    	    String maxId;
    	    // The new number is one more than the last message's value parsed as an integer: 41
    	    // gives 42, an unparsable value 101, an empty store 1.
    	    if (MessageStore.size() > 0) {
    	        maxId = MessageStore.getId(MessageStore.getMessage(MessageStore.size() - 1));
    	    } else {
    	        maxId = "0";
    	    }
    	    int nextId = 100;
    	    try {
    	        nextId = Integer.parseInt(maxId);
    	    } catch (NumberFormatException e) {
    	        // Keep the default.
    	    }
    	    nextId++;
    
    	    ListItem newMsg = MessageStore.fillMessage(null, Integer.toString(nextId), name, text, address, date, readState, boxState);
    	    MessageStore.messages.addElement(newMsg);
    
    	    return newMsg;
	    }
	}
}
