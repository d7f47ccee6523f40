package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import com.nokia.mid.appl.sensor.TextResources;
import com.nokia.mid.appl.sensor.SensorConfig;
import com.nokia.mid.appl.sensor.SensorMidlet;

/**
 * Collection list, used for parsing and writing collection.txt and the preferences file
 *
 */
public class CollectionList extends XmlWriter {

	/**
	 * The xml tag names to look for
	 */
	public static final String[] TAG_NAMES = {
			"mycollection", 	//0 root tag
			"item", 			//1 collection item
			"address",			//2 address
			"name",				//3 name tag
			"text",				//4 text
			"image",			//5 image
			"updated",          //6 updated tag
			"properties",       //7 properties
			"date",				//8 date
			"blocked",          //9 blocked tag
			"buddy",            //10 buddy tag
			"buddyalert",       //11 buddyalert tag 
			"preferences",		//12 preferences
			"sound", 			//13 preferences sound
			"watch"  			//14 preferences watch 
	};

	/**
	 * collection change flag
	 */
	public static boolean changed;

	/**
	 * collection items vector
	 */
	private static Vector collections = new Vector();

	/**
	 * pending collection items vector
	 */
	private static Vector pendingCollections = new Vector();

	/**
	 * buddies vector
	 */
	private static Vector buddies = new Vector();

	/**
	 * current tag name value
	 */
	private byte currentTag;

	/**
	 * Field values collected while parsing. They are cleared when an entry ends, so an element
	 * left empty in one entry stays null and does not take the value from the one before.
	 */
	String name, address, image, updated, date, blocked, buddy, buddyAlert, text;

	/**
	 * remembers the current tag, fails on an unknown one
	 */
	public boolean onItem(String path, Hashtable atts, int level) throws ParseException {
		// Remembers which element is open, so that onName knows which field its text belongs to.
		currentTag = findIndex(path, TAG_NAMES);
		if (currentTag < 0) throw new ParseException("CollectionList error:" + "UNKNOWN TAG KEY:" + path, 
				-1, -1);

		return true;
	}

	/**
	 * stores a finished item or buddy properties entry
	 */
	public boolean onStatus(String path, int level) throws ParseException {
		byte tag = findIndex(path, TAG_NAMES);
		if (tag == 1) {
			// Builds the item from the column layout 0 title, 1 text, 2 updated, 3 thumbnail, 4
			// address. Items are written before buddy entries, so no buddy exists yet at this
			// point.
			collections.addElement(createListItem(null, name, text, address, updated, image));
			name = address = image = updated = date = blocked = buddy = buddyAlert = text = null;
		} else if (tag == 7) {			
			// Buddy entries come after all items. updateBuddy can then copy the stored flags onto
			// the collection item with the same address. Pending block is always cleared on load.
			updateBuddy(name, address, image, date, blocked, buddy, buddyAlert, "0");
			name = address = image = updated = date = blocked = buddy = buddyAlert = text = null;
		} else if (tag < 0) {
			throw new ParseException("UNKNOWN TAG KEY:" + path, -1, -1);
		}
		return true;
	}

	public void onStart() {	}

	public void onEnd() {}
	
	/* 
	 * stores the trimmed value for the current tag
	 */
	public boolean onName(String name) {
		// Empty or whitespace-only text is ignored, so the current field stays null.
		if (name != null) {
			name = name.trim();
			if (name.length() > 0) {
				switch(currentTag) {
				case 2:
					address = name;
					break;
				case 3:
					this.name = name;
					break;
				case 4:
					text = name;
					break;
				case 5:
					image = name;
					break;
				case 6:
					updated = name;
					break;
				case 8:
					date = name;
					break;
				case 9:
					blocked = name;
					break;
				case 10:
					buddy = name;
					break;
				case 11:
					buddyAlert = name;
					break;
				case 13:
					// Only the exact text "1" turns the option on; any other text turns it off.
					SensorConfig.soundEnabled  = name.equals("1"); 
					break;	
				case 14:
					SensorConfig.watchEnabled = name.equals("1"); 
					break;					
				}
			}
		}
		return true;
	}

	/**
	 * return ItemValue string from an row list item vector
	 * @param item
	 * @param n
	 * @return
	 */
	public static String valueAt(ListItem item, int n) {
		// Columns are 0 title, 1 text, 2 updated or date, 3 thumbnail, 4 address.
		return (String)item.getValues().elementAt(n);
	}

	/**
	 * create list item with optional thumbnail
	 * @param item local row item
	 * @param title row item
	 * @param text  row item
	 * @param urn   row item
	 * @param updated row item
	 * @param thumbnail row item optional
	 * @return
	 */
	public static ListItem createListItem(ListItem item, String title, String text, String urn, String updated, String thumbnail) {
		
		// Five null slots are added first, because setElementAt needs an existing index.
		Vector v = new Vector(5);
		for (int i=0; i<5; ++i) {
			v.addElement(null);
		}

		if (title == null) title = "";
		v.setElementAt(title, 0);
		// Shorten long text
		if(text!=null && text.length()>20){
			// Only the first 20 characters are passed to language string 248. A 25-character text
			// therefore keeps characters 0 to 19.
			text = TextResources.get(248, new String[]{text.substring(0, 20)});
		}
		if (text == null) text = "";
		v.setElementAt(text, 1);
		if (updated == null) updated = "";
		v.setElementAt(updated, 2);

		// Only include thumbnail if its specified
		if (thumbnail != null) v.setElementAt(thumbnail, 3);
		v.setElementAt(urn, 4);

		// reuse the item if passed
		ListItem cli;
		if (item != null) {
			cli = item;
			item.setValues(v);
		} else {
			cli = new ListItem(0,
					-1,
					-1,
					v, 0);
		}
		// A known buddy gets the new values and passes its flags to the item. Both then hold the
		// same value list.
		ListItem buddy = findBuddy(urn);
		if (buddy!=null) {
			buddy.setValues(cli.getValues());
			cli.setFlags(buddy.getFlags());
		}

		return cli;
	}

	/**
	 * 
	 * @param sb
	 * @param writeCollection true writes the collection, false the preferences
	 */
	public static void writeCollections(StringBuffer sb, boolean writeCollection) {

		if (!writeCollection) {
			//save sound and watch options
			writeTag(sb, 12, false);
			writeTag(sb, 13, false);
			if (SensorConfig.soundEnabled) {
				sb.append("1");
			} else  {
				sb.append("0");
			}
			writeTag(sb, 13, true);
			writeTag(sb, 14, false);
			if (SensorConfig.watchEnabled) {
				sb.append("1");
			} else  {
				sb.append("0");
			}
			writeTag(sb, 14, true);
			writeTag(sb, 12, true);
						
		} else {
			sb.append("<");
			sb.append(TAG_NAMES[0]);
			sb.append(">\r");

			int size = collections.size();
			for (int i = 0; i < size; i++) {
				// Add the collection item with attributes
				ListItem item = (ListItem)collections.elementAt(i);

				// The field tags
				sb.append("<");
				sb.append(TAG_NAMES[1]);
				sb.append(">\r");

				// Tags written here map back to the same columns through onName: name to 0, text
				// to 1, image to 3, address to 4, updated to 2.
				writeField(sb, 3, 0, item.values);
				writeField(sb, 4, 1, item.values);
				writeField(sb, 5, 3, item.values);
				writeField(sb, 2, 4, item.values);
				writeField(sb, 6, 2, item.values);

				sb.append("<");
				sb.append("/");
				sb.append(TAG_NAMES[1]);
				sb.append(">\r");
			}

			//save buddies for blocked/hit alerted flags
			size = buddies.size();
			for (int i = 0; i < size; i++) {
				ListItem item = (ListItem)buddies.elementAt(i);

				// The field tags
				sb.append("<");
				sb.append(TAG_NAMES[7]);
				sb.append(">\r");

				// The date column of a buddy is stored under the date tag. onStatus hands it back
				// to updateBuddy.
				writeField(sb, 3, 0, item.values);
				writeField(sb, 2, 4, item.values);
				writeField(sb, 5, 3, item.values);
				writeField(sb, 8, 2, item.values);

				//write blocked flags
				sb.append("\t<" + TAG_NAMES[9] + ">");
				if (item.hasFlag(ListItem.FLAG_BLOCKED)) {
					sb.append("1");
				} else {
					sb.append("0");
				}
				sb.append("</" + TAG_NAMES[9] + ">\r");

				//write buddy flags
				sb.append("\t<" + TAG_NAMES[10] + ">");
				if (item.hasFlag(ListItem.FLAG_BUDDY)) {
					sb.append("1");
				} else {
					sb.append("0");
				}
				sb.append("</" + TAG_NAMES[10] + ">\r");

				//write buddy alert flags
				sb.append("\t<" + TAG_NAMES[11] + ">");
				if (item.hasFlag(ListItem.FLAG_BUDDY_ALERT)) {
					sb.append("1");
				} else {
					sb.append("0");
				}
				sb.append("</" + TAG_NAMES[11] + ">\r");

				sb.append("<");
				sb.append("/");
				sb.append(TAG_NAMES[7]);
				sb.append(">\r");
			}

			// The root close tag
			sb.append("<");
			sb.append("/");
			sb.append(TAG_NAMES[0]);
			sb.append(">\r");
		}
	}

	/**
	 * Add the element name and its escaped value
	 * @param sb
	 * @param tag
	 * @param column
	 * @param item
	 */
	private static void writeField(StringBuffer sb, int tag, int column, Vector item) {
		sb.append(
				"\t<" +
				TAG_NAMES[tag] + 
				">"); // open
		String value = (String)item.elementAt(column);
		if (value == null) {
			value = "";
		}		
		// Values are escaped, so markup characters in a title or text cannot break the file.
		sb.append(MediaHelper.escapeXmlRange(new StringBuffer(value), 0, value.length())); 						// value

		// The close tag
		sb.append(			
				"</" +
				TAG_NAMES[tag] +
				">\r"); // close
	}

	/**
	 * 
	 * @param sb
	 * @param tagName
	 * @param closing
	 */
	private static void writeTag(StringBuffer sb, int tagName, boolean closing) {
		if (closing) {
			sb.append("</");
		} else {
			sb.append("<");
		}
		sb.append(TAG_NAMES[tagName]);
		sb.append(">");
	}
	
  /**
	 * 
	 * save collection list into a file
	 */
	public synchronized static void saveFile(String filename){
		StringBuffer sb = new StringBuffer();
		// Only "collection.txt" holds the collection; any other file name gets the preferences.
		writeCollections(sb, filename.equals("collection.txt"));
		try {
			FileStore.saveBuffer(FileStore.getFolderPath(5),
					true,filename, sb);
		} catch (java.io.IOException e) {
		}
		
	}
	
	/**
	 * 
	 * @param filename
	 * @throws ParseException 
	 */
	public static void loadFile(String filename)throws ParseException {
		
		CollectionList cl = null;		
		try {
			StringBuffer sb = FileStore.loadBuffer(FileStore.getFolderPath(5), 
					filename, null);
			if (sb != null) {
				// A missing file is not an error. The folder is created instead, and the lists
				// stay as they are.
				FolioParser.setHandler(new CollectionList());
				FolioParser.parse(sb);
			} else {
				//create the folder
				FileStore.createFolder(FileStore.getFolderPath(5), true);
			}
		} catch (java.io.IOException e) {
		} finally {
			// The parser is reset even when parsing throws ParseException.
			FolioParser.reset();
		}
	}
	
	/**
	 * 
	 * @param markedItems
	 * @param displayable
	 * @param alert
	 */
	public static void deleteCollections(Vector markedItems, Displayable displayable, Alert alert) {
		// Loop through, remove and update the view each time
		FileConnection collectionFile = null;
		FileConnection fc = null;
		// Walks the marked indices from last to first. When they are ascending, removing one does
		// not shift those still to be visited.
		for (int i=markedItems.size()-1; i>=0; --i) {			
			int markedItem = ((Integer)markedItems.elementAt(i)).intValue();
			try {
				 //address and title of the list item
				 String from = CollectionList.valueAt((
						 ListItem)collections.elementAt(markedItem),4 );
				 String title = CollectionList.valueAt((
						 ListItem)collections.elementAt(markedItem),0 );
				 //remove list item
				collections.removeElementAt(markedItem);
				//save file to keep updated
				saveFile("collection.txt");
			
				
				//open the item's folder and delete its files
				 String url = FileStore.getFolderPath(5) + from + "/";
		    	 // The item's files are deleted only after it has been removed and the collection
		    	 // saved. An exception here leaves the folder behind but the item gone.
		    	 collectionFile  =  (FileConnection)Connector.open(url);
				 Enumeration e = collectionFile.list("*", true);
				 while(e.hasMoreElements()) {
					 fc  =  (FileConnection)Connector.open(url + (String)e.nextElement());
					 fc.delete();
					 fc.close();
				 }
				 
				 //reset the buddy flags and notify
				 if (CollectionList.isBuddy(from)) {					 
					 // Clears the buddy and alert flags before the user is told.
					 updateBuddy(null, from, null, null, null, "0", "0",null);
					 SensorMidlet.addEvent(
							 28, (byte) 5,
							 TextResources.get(74, new String[]{title}),
							 from,title , null);
				 }
				 
				 //delete folder related to current collection
				 collectionFile.delete();
						
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					collectionFile.close();
				} catch (Exception e2) {
				}
				try {
					fc.close();
				} catch (Exception e3) {
				}
			}
		}
	}
	
	/**
	 * 
	 * @return
	 */
	public static int getCollectionCount() {
		return collections.size();
	}

	public static Vector getCollections() {
		return collections;
	}

	public static void clearCollections() {
		// A new vector replaces the old one. Vectors already handed out by getCollections keep the
		// old items.
		collections = new Vector();
	}

	public static ListItem getCollection(int i) {
		return (ListItem)collections.elementAt(i);
	}

	public static ListItem getPendingCollection(int i) {
		return (ListItem)pendingCollections.elementAt(i);
	}

	public static Vector getPendingCollections() {
		return pendingCollections;
	}

	public static void clearPendingCollections() {
		pendingCollections = new Vector();
	}
	
	public static ListItem upsertItem(Vector collection, String name,
			String text,
			String urn,
			String updated,
			String image)
	{
		int s = collection.size();
		for(int i = 0; i < s; i++)
		{
			// Items are matched by address in column 4, so urn must not be null. A match is
			// rebuilt in place, and anything else is appended.
			if( urn.equals(CollectionList.valueAt(
					(ListItem)collection.elementAt(i),
					4)) )
			{
				ListItem li = createListItem(
						(ListItem)collection.elementAt(i), 
						name, 
						text, 
						urn, 
						updated, 
						image);
				collection.setElementAt(li, i);
				return li;
			}
		}
		ListItem li = createListItem(null, name, text, urn, updated, image);
		collection.addElement(li);
		return li;
	}	

	/**
	 * find an entry by its address and return it, else return null;
	 * @param tl
	 * @param url
	 * @return matching entry
	 */
	public static ListItem findCollection(Vector tl, String url)
	{
		// A null list means the main collection.
		if ( tl == null ) tl = getCollections();
		int n = tl.size();
		for(int i = 0; i < n; i++)
		{
			ListItem lli = (ListItem)tl.elementAt(i);
			if(CollectionList.valueAt(lli.getListItem(),
						4).equals(url)) {
				return lli;
			}
		}
		return null;
	}		
	
	public static ListItem newItem(String title, String urn, String thumbnail, String date) {
		Vector item = new Vector(5);
		for(byte i = 0; i < 5; i++)
			item.addElement(null);
		fillItem(item, title, urn, thumbnail, date);
				
		return  new ListItem(0,
						-1,
						-1,
						item, 0);
	}
		
	private static void fillItem(Vector item, String title, String urn, String thumbnail, String date) {
		if(title != null)
			item.setElementAt(title, 0);
		// The text column is always reset to empty. A null argument leaves the other columns
		// unchanged, so updateBuddy with null values only changes flags.
		item.setElementAt("", 1);
		if(date != null)
			item.setElementAt(date, 2);
		if(thumbnail != null)
			item.setElementAt(thumbnail, 3);
		if(urn != null)
			item.setElementAt(urn, 4);
	}
		
	public static Vector getBuddies() {
		return buddies;
	}
	public static void clearBuddies() {
		buddies = new Vector();
	}
	
	/**
	 * Null flag arguments leave the current flag as it is. Returns the collection item with this
	 * address, not the buddy, or null if there is none.
	 */
	public static ListItem updateBuddy(String title, String address, String thumbnail, String date, String blocked, String buddy, String buddyAlert, String blockpending) {
		ListItem newBuddy = findBuddy(address);
		if (newBuddy != null) {
			fillItem(newBuddy.getValues(), title, address, thumbnail, date);
		} else {
			newBuddy = newItem(title, address, thumbnail, date);
			buddies.addElement(newBuddy);
		}

		if (blocked != null) {
			newBuddy.setFlag(blocked.equals("1"), ListItem.FLAG_BLOCKED);
		}
		
		if (buddy != null) {
			newBuddy.setFlag(buddy.equals("1"), ListItem.FLAG_BUDDY);
		}

		if (buddyAlert != null) {
			newBuddy.setFlag(buddyAlert.equals("1"), ListItem.FLAG_BUDDY_ALERT);			
		}
		
		ListItem buddyItem = (ListItem)findCollection(getCollections(),address);
		//update blocked, buddy and buddy alert flags to collection
		if (buddyItem != null) {
			
			if (blocked != null) {
				buddyItem.setFlag(blocked.equals("1"), ListItem.FLAG_BLOCKED);			
			}
			
			if (buddy != null) {
				buddyItem.setFlag(buddy.equals("1"), ListItem.FLAG_BUDDY);			
			}
			
			if (buddyAlert != null) {
				buddyItem.setFlag(buddyAlert.equals("1"), ListItem.FLAG_BUDDY_ALERT);			
			}
						
			if (blockpending != null) {
				// The pending block flag exists only on collection items, never on buddies.
				buddyItem.setFlag(blockpending.equals("1"), ListItem.FLAG_BLOCK_PENDING);	
			}
		}
		
		return buddyItem;

	}

	public static boolean isBlocked(String address) {
		ListItem item = findBuddy(address);
		if (item != null) {
			return item.hasFlag(ListItem.FLAG_BLOCKED);
		} else {
			// By default all buddies are displayed unless they are explicitly marked as blocked
			return false;
		}
	}
	
	public static boolean isBuddy(String address) {
		ListItem item = findBuddy(address);
		if (item != null) {
			// Checks FLAG_BUDDY, the flag written under the buddy tag.
			return item.hasFlag(ListItem.FLAG_BUDDY);
		} else {
			return false;
		}
	}

	public static ListItem findBuddy(String address) {
		int n = buddies.size();
		for (int i=0; i<n; ++i) {
			ListItem l = (ListItem)buddies.elementAt(i);
			// The first buddy whose column 4 equals address wins.
			if (valueAt(l, 4).equals(address)) {
				return l;
			}
		}

		return null;
	}
	
	public static int countBuddies(int flag) {
		int count = 0, n = buddies.size();
		for(int i = 0; i < n; ++i) {
			ListItem l = (ListItem)buddies.elementAt(i);
			if(l.hasFlag(flag))
				++count;
		}
		return count;
	}

	public static Vector collectBuddies(StringBuffer to, int flag) {
		Vector vec = new Vector();
		int n = buddies.size();
		for(int i = 0; i < n; i++) {
			ListItem l = (ListItem)buddies.elementAt(i);
			if(l.hasFlag(flag)) {
				vec.addElement(l);
				if(to != null) {
					// Addresses are comma-separated, for example "a,b". A buffer that already
					// holds text gets a comma before the first new address.
					if(to.length() != 0)
						to.append(',');
					to.append(valueAt(l, 4));
				}
			}
		}
		return vec;
	}

	private static String snapshot;
	public static void snapshotBuddies() {
		StringBuffer snapshot_buffer = new StringBuffer();
		collectBuddies(snapshot_buffer, ListItem.FLAG_BLOCKED);
		snapshot = snapshot_buffer.toString();
	}
	/**
	 * snapshotBuddies must have run first. Both lists follow the order of the buddies vector.
	 */
	public static boolean buddiesChanged() {
		StringBuffer buffer = new StringBuffer();
		collectBuddies(buffer ,ListItem.FLAG_BLOCKED);
		return !snapshot.equals(buffer.toString());
	}
	
	public static void writeBuddy(StringBuffer to, String localAddr, String localNick, String remoteAddr, String remoteNick) {
		appendTag(to, 26, false, true);
		appendHead(to, localAddr, localNick, remoteAddr, remoteNick);
		appendTag(to, 26, true, true);
	}
	
	public static void writeBuddyResponse(StringBuffer to, String localAddr, String localNick, String remoteAddr, String remoteNick, int type, boolean pagesRequired)
	{
		appendTag(to, 27, false, true);
			appendHead(to, localAddr, localNick, remoteAddr, remoteNick);
			appendTag(to, 28, false, false);
			// Type 2 writes elementNames[35]; any other type writes elementNames[36].
			if(type == 2)
				to.append(XmlWriter.elementNames[35]);
			else
				to.append(XmlWriter.elementNames[36]);
			appendTag(to, 28, true, true);
			appendTag(to, 29, false, false);
			if(pagesRequired)
				to.append("1");
			else
				to.append("0");
			appendTag(to, 29, true, true);
		appendTag(to, 27, true, true);
	}
	
	/**
	 * 
	 * @param items
	 * @return
	 */
	public static boolean isAccepted(Vector items) {
		int n = items.size();
		for(int i = 0; i < n; i++) {
			ItemInfo m = (ItemInfo)items.elementAt(i);
			// Only the first item with code 28 is checked. Its title must equal elementNames[35]
			// for the result to be true.
			if(m.code == 28) {
				if(m.title.equals(
						XmlWriter.elementNames[35]))
					return true;
				break;
				
			}
		}
		return false;
	}
}
