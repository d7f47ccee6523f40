/*
 * Loads, holds and saves an address collection and a property record for each address, and writes
 * a preferences document. loadCollection installs a fresh instance as the FolioReader handler.
 * Parsing then calls checkElement on each opening tag, checkName with each text run, and
 * checkValue on each closing tag, which turns the gathered fields into entries appended to the
 * static items and propertyItems vectors. Entries are matched by the address in field 4, and
 * updateProperties mirrors a record's flags onto the collection entry with the same address.
 * saveCollection writes the vectors back as XML through writeDocument.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.nokia.mid.appl.sensor.Config;
import com.nokia.mid.appl.sensor.ResourceNames;
import com.nokia.mid.appl.sensor.Resources;

public final class AddressUtil extends XmlBuilder {
   /**
    * Tag positions are used as bare numbers across the class (1 item, 7 properties, 13 sound, 14
    * watch and so on), so reordering or inserting names changes which branch each tag takes.
    */
   private static String[] tagNames = {"mycollection", "item", "address", "name", "text", "image", "updated", "properties", "date", "blocked", "buddy", "buddyalert", "preferences", "sound", "watch"};
   /**
    * lastSnapshot stays null until snapshotState runs.
    */
   private static String lastSnapshot; private static java.util.Vector items;
   private static java.util.Vector secondaryItems;
   private static java.util.Vector propertyItems;
   /**
    * Index of the most recently opened tag, set by checkElement and read by checkName to decide
    * which field the following text fills.
    */
   private byte currentTag;
   /**
    * Values collected from text content until checkValue consumes them at a closing item or
    * properties tag.
    */
   private String name;
   private String address;
   private String image;
   private String updated;
   private String date;
   private String blocked;
   private String buddy;
   private String buddyAlert;
   private String text;

   public final boolean checkElement(String str, java.util.Hashtable attributes, int byts) throws ParseException {
      // Any tag not in tagNames aborts the parse with a ParseException whose position is reported
      // as -1, -1.
      this.currentTag = indexOf(str, tagNames);
      if (this.currentTag < 0) {
         throw new ParseException("CollectionList error:UNKNOWN TAG KEY:" + str, -1, -1);
      } else {
         return true;
      }
   }

   public final boolean checkValue(String str, int byts) throws ParseException {
      // The closing tag is looked up again rather than read from currentTag, because currentTag
      // still holds the last inner tag (for example updated) when the closing item tag arrives.
      byte num = indexOf(str, tagNames);
      if (num == 1) {
         // A closing item tag builds a collection entry from the gathered values and appends it;
         // nothing here checks for duplicates, so two items with one address yield two entries.
         items.addElement(createItem((MenuEntry)null, this.name, this.text, this.address, this.updated, this.image));
         this.name = this.address = this.image = this.updated = this.date = this.blocked = this.buddy = this.buddyAlert = this.text = null;
      } else if (num == 7) {
         // A closing properties tag creates or updates the property record and passes "0" as
         // blockPending, so loading clears FLAG_BLOCK_PENDING on a matching collection entry.
         updateProperties(this.name, this.address, this.image, this.date, this.blocked, this.buddy, this.buddyAlert, "0");
         this.name = this.address = this.image = this.updated = this.date = this.blocked = this.buddy = this.buddyAlert = this.text = null;
      } else if (num < 0) {
         throw new ParseException("UNKNOWN TAG KEY:" + str, -1, -1);
      }

      return true;
   }

   public final void reset() {
   }

   public final boolean checkName(String str) {
      // Null or whitespace-only text is dropped, so the field of an empty element stays null.
      if (str != null) {
         str = str.trim();
         if (str.length() > 0) {
            switch(this.currentTag) {
            case 2:
               this.address = str;
               break;
            case 3:
               this.name = str;
               break;
            case 4:
               this.text = str;
               break;
            case 5:
               this.image = str;
               break;
            case 6:
               this.updated = str;
               break;
            case 8:
               this.date = str;
               break;
            case 9:
               this.blocked = str;
               break;
            case 10:
               this.buddy = str;
               break;
            case 11:
               this.buddyAlert = str;
               break;
            // Text directly inside preferences, or inside the container tags mycollection, item
            // and properties, ends up here and is ignored.
            case 12:
            default:
               break;
            case 13:
               // Only the exact string "1" turns a setting on; any other value, such as "true",
               // turns it off.
               Config.soundEnabled = str.equals("1");
               break;
            case 14:
               Config.bluetoothActive = str.equals("1");
            }
         }
      }

      return true;
   }

   public static String getField(FileRecord record, int idx) {
      // The record must carry at least idx + 1 items, or elementAt throws
      // ArrayIndexOutOfBoundsException.
      java.util.Vector ms = record.getItems();
      return (String)ms.elementAt(idx);
   }

   // Entry fields: 0 name, 1 text, 2 updated, 3 image, 4 address.
   private static MenuEntry createItem(MenuEntry existing, String name, String text, String address, String updated, String image) {
      // Five null slots are added first so that setElementAt can place each value at its fixed
      // index.
      java.util.Vector fields = new java.util.Vector(5);

      for(int n = 0; n < 5; ++n) {
         fields.addElement((Object)null);
      }

      if(name == null)
         name = "";

      fields.setElementAt(name, 0);
      // Text longer than 20 characters is replaced by resource string 248 formatted with its first
      // 20 characters, so a 25-character text keeps characters 0 to 19. Null text stays null in
      // slot 1.
      if(text != null && text.length() > 20)
         text = ResourceNames.getString(248, new String[]{text.substring(0, 20)});

      fields.setElementAt(text, 1);
      if(updated == null)
         updated = "";

      fields.setElementAt(updated, 2);
      // A null image leaves slot 3 null, while a null name or updated value becomes the empty
      // string; the address is stored as given, even when null.
      if(image != null)
         fields.setElementAt(image, 3);

      fields.setElementAt(address, 4);
      MenuEntry entry;
      // When an existing entry is passed, the same object is kept and only its field vector is
      // swapped, so references held elsewhere see the new values.
      if(existing != null) {
         entry = existing;
         existing.setItems(fields);
      } else
         entry = new MenuEntry(0, -1, -1, fields, 0);

      MenuEntry property;
      // If a property record exists for this address, the entry takes that record's flags, so
      // flags set through updateProperties survive a rebuild. The record's items are set from the
      // entry's display text.
      if((property = findPropertyItem(address)) != null) {
         property.setItems(entry.getDisplayText());
         entry.setFlags(property.getFlags());
      }

      return entry;
   }

   // Writes either the collection list or the preferences document.
   private static void writeDocument(StringBuffer sBuf, boolean hasItems) {
      // The preferences form writes the two settings with no line breaks: sound on and watch off
      // gives <preferences><sound>1</sound><watch>0</watch></preferences>.
      if(!hasItems) {
         writeTag(sBuf, 12, false);
         writeTag(sBuf, 13, false);
         if(Config.soundEnabled)
            sBuf.append("1");
         else
            sBuf.append("0");

         writeTag(sBuf, 13, true);
         writeTag(sBuf, 14, false);
         if(Config.bluetoothActive)
            sBuf.append("1");
         else
            sBuf.append("0");

         writeTag(sBuf, 14, true);
         writeTag(sBuf, 12, true);
      } else {
         // The collection form writes every item block before any properties block. Child elements
         // are tab-indented, and each line ends with a carriage return only.
         sBuf.append("<");
         sBuf.append(tagNames[0]);
         sBuf.append(">\r");
         int count = items.size();

         MenuEntry entry;
         int idx;
         for(idx = 0; idx < count; ++idx) {
            entry = (MenuEntry)items.elementAt(idx);
            sBuf.append("<");
            sBuf.append(tagNames[1]);
            sBuf.append(">\r");
            // Elements are written in the order name, text, image, address, updated, which is not
            // the slot order 0, 1, 3, 4, 2. checkName keys on tag names, so the order in the file
            // does not matter when reading.
            writeField(sBuf, 3, 0, entry.items);
            writeField(sBuf, 4, 1, entry.items);
            writeField(sBuf, 5, 3, entry.items);
            writeField(sBuf, 2, 4, entry.items);
            writeField(sBuf, 6, 2, entry.items);
            sBuf.append("</");
            sBuf.append(tagNames[1]);
            sBuf.append(">\r");
         }

         count = propertyItems.size();

         for(idx = 0; idx < count; ++idx) {
            entry = (MenuEntry)propertyItems.elementAt(idx);
            sBuf.append("<");
            sBuf.append(tagNames[7]);
            sBuf.append(">\r");
            writeField(sBuf, 3, 0, entry.items);
            writeField(sBuf, 2, 4, entry.items);
            writeField(sBuf, 5, 3, entry.items);
            // In a property record slot 2 holds the date, so it is written under the date tag
            // rather than the updated tag.
            writeField(sBuf, 8, 2, entry.items);
            sBuf.append("\t<");
            sBuf.append(tagNames[9]);
            sBuf.append(">");
            // Each flag is written as 1 or 0, so checkName's equals("1") test restores it on the
            // next load.
            if(entry.hasFlag(MenuEntry.FLAG_BLOCKED))
               sBuf.append("1");
            else
               sBuf.append("0");

            sBuf.append("</");
            sBuf.append(tagNames[9]);
            sBuf.append(">\r");
            sBuf.append("\t<");
            sBuf.append(tagNames[10]);
            sBuf.append(">");
            if(entry.hasFlag(MenuEntry.FLAG_BUDDY))
               sBuf.append("1");
            else
               sBuf.append("0");

            sBuf.append("</");
            sBuf.append(tagNames[10]);
            sBuf.append(">\r");
            sBuf.append("\t<");
            sBuf.append(tagNames[11]);
            sBuf.append(">");
            if(entry.hasFlag(MenuEntry.FLAG_BUDDY_ALERT))
               sBuf.append("1");
            else
               sBuf.append("0");

            sBuf.append("</");
            sBuf.append(tagNames[11]);
            sBuf.append(">\r");
            sBuf.append("</");
            sBuf.append(tagNames[7]);
            sBuf.append(">\r");
         }

         sBuf.append("</");
         sBuf.append(tagNames[0]);
         sBuf.append(">\r");
      }
   }

   private static void writeField(StringBuffer sBuf, int tagId, int fieldIndex, java.util.Vector fields) {
      sBuf.append("\t<");
      sBuf.append(tagNames[tagId]);
      sBuf.append(">");
      String str;
      // A null field is written as an empty element, and text is passed through XmlText.escape
      // before it is appended.
      if((str = (String)fields.elementAt(fieldIndex)) == null)
         str = "";

      sBuf.append((Object)XmlText.escape(new StringBuffer(str), 0, str.length()));
      sBuf.append("</");
      sBuf.append(tagNames[tagId]);
      sBuf.append(">\r");
   }

   private static void writeTag(StringBuffer sBuf, int tagId, boolean isClose) {
      if(isClose)
         sBuf.append("</");
      else
         sBuf.append("<");

      sBuf.append(tagNames[tagId]);
      sBuf.append(">");
   }

   public static synchronized void saveCollection(String filename) {
      StringBuffer sBuf = new StringBuffer();
      // The file name selects the content: exactly "collection.txt" writes the collection, and any
      // other name writes the preferences document.
      writeDocument(sBuf, filename.equals("collection.txt"));
      FileUtil.writeBackedUpString(FileUtil.getFolderPath(5), true, filename, sBuf);
   }

   public static void loadCollection(String cFile) {
      try {
         StringBuffer buffer;
         // When no stored copy can be read, the folder is created and the in-memory vectors are
         // left untouched. Parsed entries are appended to whatever the vectors already hold.
         if((buffer = FileUtil.readBackedUpString(FileUtil.getFolderPath(5), cFile, null)) != null) {
            FolioReader.handler = new AddressUtil();
            FolioReader.parse(buffer);
         } else
            FileUtil.createDirectory(FileUtil.getFolderPath(5), true);
      } finally {
         // The handler is cleared even when parsing throws, so a later parse cannot reuse this
         // instance and its collected field values.
         FolioReader.handler = null;
      }

   }

   // Removes the given collections (indices in ascending order) and deletes their folders.
   public static void deleteCollections(java.util.Vector vector) {
      // Walking the indices from last to first means removing a higher index never shifts a lower
      // one still to be processed: for indices 2 and 5, entry 5 goes first, and 2 still names the
      // same entry.
      int i = vector.size() - 1;

      FileConnection connection = null;
      FileConnection fileConnection = null;

      for(; i >= 0; --i) {
         int index = ((Integer)vector.elementAt(i)).intValue();

         try {
            // The address and name are read before the entry is removed. The address also names
            // the entry's folder.
            String address = getField((MenuEntry)items.elementAt(index), 4);
            String name = getField((MenuEntry)items.elementAt(index), 0);
            items.removeElementAt(index);
            // The shortened list is saved before any file is touched, so a failure while deleting
            // files still leaves the entry out of the saved collection.
            saveCollection("collection.txt");
            String folderPath = FileUtil.getFolderPath(5) + address + "/";
            // The loop's update step closes each file connection after its delete. The second
            // argument of list makes the listing include hidden files.
            for(Enumeration collectionFiles = (connection = (FileConnection) Connector.open(folderPath)).list("*", true);
            collectionFiles.hasMoreElements();
            fileConnection.close()) {
               String filePath = folderPath + (String)collectionFiles.nextElement();
               (fileConnection = (FileConnection) Connector.open(filePath)).delete();
            }

            // Only an address whose property record has FLAG_BUDDY has its buddy and buddy-alert
            // flags cleared and event 28 posted with message 74 naming the collection. The null
            // arguments leave the record's name, image and date as they were.
            if(isBuddy(address)) {
               updateProperties((String) null, address, (String) null, (String) null, (String) null, "0", "0", (String) null);
               Resources.postEvent(28, (byte)5, ResourceNames.getString(74, new String[]{name}), address, name, (String) null);
            }

            // The folder is deleted last, after its files, because FileConnection.delete fails on
            // a directory that is not empty.
            connection.delete();
         } catch (Exception e) {
            // A failure for one index is printed, and the loop moves on to the next index.
            e.printStackTrace();
         } finally {
            try {
               // Both closes swallow their exceptions, which covers a connection that was never
               // opened and is still null, or one the loop already closed.
               connection.close();
            } catch (Exception e) {}

            try {
               fileConnection.close();
            } catch (Exception e) {}

         }
      }

   }

   public static int getItemCount() {
      return items.size();
   }

   public static java.util.Vector getItems() {
      return items;
   }

   public static void clearItems()
   {
      // The vector is replaced rather than emptied, so a caller holding the vector from getItems
      // keeps the old contents.
      items = new java.util.Vector();
   }

   public static MenuEntry getItem(int index) {
      return (MenuEntry)items.elementAt(index);
   }

   public static MenuEntry getSecondaryItem(int index) {
      return (MenuEntry)secondaryItems.elementAt(index);
   }

   public static java.util.Vector getSecondaryItems() {
      return secondaryItems;
   }

   public static void clearSecondaryItems() {
      secondaryItems = new java.util.Vector();
   }

   /**
    * Matching is by the address in slot 4, so address must be non-null. A match is rebuilt in
    * place at its index; otherwise a new entry is appended at the end.
    */
   public static MenuEntry upsertItem(java.util.Vector items, String name, String text, String address, String updated, String image) {
      int count = items.size();

      int idx;
      MenuEntry oldItem = null;
      for(idx = 0; idx < count; ++idx) {
         if(address.equals(getField((MenuEntry)items.elementAt(idx), 4))) {
            oldItem = createItem((MenuEntry)items.elementAt(idx), name, text, address, updated, image);
            items.setElementAt(oldItem, idx);
            return oldItem;
         }
      }

      oldItem = createItem((MenuEntry) null, name, text, address, updated, image);
      items.addElement(oldItem);
      return oldItem;
   }

   public static FileRecord findItem(java.util.Vector collection, String address) {
      // A null collection means the static collection list.
      if(collection == null)
         collection = items;

      int count = collection.size();

      for(int idx = 0; idx < count; ++idx) {
         MenuEntry entry;
         String key;
         // Returns the first record whose slot 4 equals address exactly, or null when none
         // matches.
         if((key = getField(entry = ((FileRecord) collection.elementAt(idx)).getEntry(), 4)).equals(address))
            return (FileRecord) collection.elementAt(idx);
      }

      return null;
   }

   public static MenuEntry newItem(String name, String address, String image, String date) {
      java.util.Vector fields = new java.util.Vector(5);

      for(int n = 0; n < 5; ++n)
         fields.addElement((Object)null);

      // fillItem always writes "" into slot 1 and overwrites the other slots only with non-null
      // arguments.
      fillItem(fields, name, address, image, date);
      return new MenuEntry(0, -1, -1, fields, 0);
   }

   private static void fillItem(java.util.Vector items, String name, String address, String image, String date) {
      if(name != null)
         items.setElementAt(name, 0);

      // Slot 1 is reset on every call, including when an existing record is updated.
      items.setElementAt("", 1);
      if(date != null)
         items.setElementAt(date, 2);

      if(image != null)
         items.setElementAt(image, 3);

      if(address != null)
         items.setElementAt(address, 4);

   }

   public static java.util.Vector getPropertyItems() {
      return propertyItems;
   }

   public static void clearPropertyItems()
   {
      propertyItems = new java.util.Vector();
   }

   public static MenuEntry updateProperties(String name, String address, String image, String date, String blocked, String buddy, String buddyAlert, String blockPending) {
      MenuEntry propertyItem;
      // An existing record keeps every field whose argument is null. A new record is appended to
      // propertyItems.
      if((propertyItem = findPropertyItem(address)) != null)
         fillItem(propertyItem.getItems(), name, address, image, date);
      else {
         propertyItem = newItem(name, address, image, date);
         propertyItems.addElement(propertyItem);
      }

      MenuEntry main;
      // Each flag changes only when its string is non-null: "1" sets it and anything else clears
      // it.
      if(blocked != null)
         propertyItem.setFlag(blocked.equals("1"), MenuEntry.FLAG_BLOCKED);

      if(buddy != null)
         propertyItem.setFlag(buddy.equals("1"), MenuEntry.FLAG_BUDDY);

      if(buddyAlert != null)
         propertyItem.setFlag(buddyAlert.equals("1"), MenuEntry.FLAG_BUDDY_ALERT);

      // The same flag changes are copied onto the collection entry with this address, and
      // blockPending affects only that entry. The result is that entry, or null when the address has
      // no collection entry, even though the property record was still updated.
      if((main = (MenuEntry)findItem(items, address)) != null) {
         if(blocked != null)
            main.setFlag(blocked.equals("1"), MenuEntry.FLAG_BLOCKED);

         if(buddy != null)
            main.setFlag(buddy.equals("1"), MenuEntry.FLAG_BUDDY);

         if(buddyAlert != null)
            main.setFlag(buddyAlert.equals("1"), MenuEntry.FLAG_BUDDY_ALERT);

         if(blockPending != null)
            main.setFlag(blockPending.equals("1"), MenuEntry.FLAG_BLOCK_PENDING);
      }

      return main;
   }

   public static boolean isBlocked(String address)
   {
      MenuEntry item;
      // An address with no property record reports false.
      return (item = findPropertyItem(address)) == null?false:item.hasFlag(MenuEntry.FLAG_BLOCKED);
   }

   public static boolean isBuddy(String address)
   {
      MenuEntry item;
      return (item = findPropertyItem(address)) == null?false:item.hasFlag(MenuEntry.FLAG_BUDDY);
   }

   public static MenuEntry findPropertyItem(String address)
   {
      int count = propertyItems.size();

      for(int idx = 0; idx < count; ++idx) {
         MenuEntry entry;
         String key;
         // Linear search by exact address; the first match wins.
         if((key = getField((entry = (MenuEntry)propertyItems.elementAt(idx)), 4)).equals(address))
            return entry;
      }

      return null;
   }

   public static int countFlagged(int flag) {
      int count = propertyItems.size();
      int flagged = 0;

      for(int idx = 0; idx < count; ++idx) {
         MenuEntry entry;
         if((entry = (MenuEntry)propertyItems.elementAt(idx)).hasFlag(flag))
            ++flagged;
      }

      return flagged;
   }

   public static java.util.Vector collectFlagged(StringBuffer sBuf, int flag) {
      java.util.Vector result = new java.util.Vector();
      int count = propertyItems.size();

      for(int idx = 0; idx < count; ++idx) {
         MenuEntry entry;
         if((entry = (MenuEntry)propertyItems.elementAt(idx)).hasFlag(flag)) {
            result.addElement(entry);
            if(sBuf != null) {
               // Addresses are joined with commas, with no comma before the first one unless sBuf
               // already held text. Flagged addresses a and b give "a,b", and the matching entries
               // are also returned in list order.
               if(sBuf.length() != 0)
                  sBuf.append(',');

               sBuf.append(getField(entry, 4));
            }
         }
      }

      return result;
   }

   public static void snapshotState()
   {
      StringBuffer sBuf = new StringBuffer();
      // Stores the comma-joined addresses of records with FLAG_BLOCKED so that hasStateChanged can
      // compare against them later.
      collectFlagged(sBuf, MenuEntry.FLAG_BLOCKED);
      lastSnapshot = sBuf.toString();
   }

   public static boolean hasStateChanged()
   {
      StringBuffer sBuf = new StringBuffer();
      collectFlagged(sBuf, MenuEntry.FLAG_BLOCKED);
      // snapshotState must run first, because while lastSnapshot is null this call throws
      // NullPointerException. The strings are compared in list order, so a reordering alone counts
      // as a change.
      if(!lastSnapshot.equals(sBuf.toString()))
         return true;
      return false;
   }

   public static void writeBuddyEntry(StringBuffer sBuf, String localAddr, String localNick, String remoteAddr, String remoteNick)
   {
      // The message header is wrapped in tag 26.
      appendTag(sBuf, 26, false, true);
      appendMessageHeader(sBuf, localAddr, localNick, remoteAddr);
      appendTag(sBuf, 26, true, true);
   }

   public static void writeBuddyResponse(StringBuffer sBuf, String localAddr, String localNick, String remoteAddr, String remoteNick, int type, boolean pagesRequired) {
      appendTag(sBuf, 27, false, true);
      appendMessageHeader(sBuf, localAddr, localNick, remoteAddr);
      appendTag(sBuf, 28, false, false);
      // Tag 28 holds protocolTags[35] for type 2 and protocolTags[36] for any other type. Tag 29
      // always holds "0".
      if(type == 2)
         sBuf.append(protocolTags[35]);
      else
         sBuf.append(protocolTags[36]);

      appendTag(sBuf, 28, true, true);
      appendTag(sBuf, 29, false, false);
      sBuf.append("0");

      appendTag(sBuf, 29, true, true);
      appendTag(sBuf, 27, true, true);
   }

   public static boolean isAccepted(java.util.Vector nodes) {
      int count = nodes.size();

      for(int idx = 0; idx < count; ++idx) {
         Node node;
         // Only the first node of kind 28 decides the result: true when its title equals
         // protocolTags[35], false otherwise, and later nodes are not checked. A list with no
         // kind-28 node also gives false.
         if((node = (Node)nodes.elementAt(idx)).kind == 28) {
            if(node.title.equals(protocolTags[35]))
               return true;
            else
               return false;
         }
      }

      return false;
   }

   static {
      // All three vectors exist from class load, so the accessors and lookups work before anything
      // is loaded.
      items = new java.util.Vector();
      secondaryItems = new java.util.Vector();
      propertyItems = new java.util.Vector();
   }
}
