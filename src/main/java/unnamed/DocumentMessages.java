/*
 * Keeps an in-memory list of message records, fills it by parsing the messages.txt XML file, and
 * writes the whole list back after changes. To load, it installs a new instance as the parser's
 * document handler. checkElement records which tag is open, checkName stores that tag's trimmed
 * text into a pending field, and checkValue turns the pending fields into a record at each closing
 * item tag. Each record is a MenuEntry whose item vector holds seven string fields, with depth set
 * to a type derived from the status and box codes. The static list is shared by every accessor,
 * and the index-based methods all refer to positions in it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class DocumentMessages extends XmlBuilder {
    /**
     * Tag names indexed by the byte constants below, so a tag's index doubles as its constant. The
     * writer uses the same table, which keeps the file output and the parser in step.
     */
    private static String[] TAG_NAMES =
      {
      "messages",
      "item",
      "box",
      "status",
      "address",
      "name",
      "text",
      "id",
      "date"
      };

    private static final byte MESSAGES=0,ITEM=1,
                              BOX=2,STATUS=3,
                              ADDRESS=4,NAME=5,
                              TEXT=6,ID=7,DATE=8;

    /**
     * Index of the most recently opened tag, read by checkName to pick which pending field
     * receives the element's text.
     */
    private byte currentTag;
    private String id;
    private String date;
    private String name;
    private String text;
    private String address;
    /**
     * Unlike the string fields, status and box are not cleared after each item, so an item without
     * a status or box element keeps the previous item's code, or the zero character before any
     * item.
     */
    private char status;

    private char box;

    /**
     * Unknown names abort parsing with a ParseException carrying -1 for both positions; the attrs
     * and mode arguments are not used.
     */
    public boolean checkElement(String key,Hashtable attrs,int mode) throws ParseException {
        currentTag=(byte)indexOf(key,TAG_NAMES);

        if(currentTag<0) {
            throw new ParseException
                      ("MessageListDocHandler error:"+
                       "UNKNOWN TAG KEY:"+key,
                       -1,
                       -1);
        }

        return true;
    }

    public boolean checkValue(String key,int mode) throws ParseException {
        byte tagIndex;

        tagIndex=(byte)indexOf(key,TAG_NAMES);

        // The end of an item tag appends a record built from the fields collected so far and
        // clears them for the next one. Other closing tags only need to be known names.
        if(tagIndex==ITEM) {
           // Passing null makes createRecord allocate a new MenuEntry, which is appended to the
           // static list that load has just replaced.
           items.addElement
            (createRecord
               (null,
                id,
                name,
                text,
                address,
                date,
                status,
                box));
           id = name = text = address = date = null;
        }

        else if(tagIndex<0) {
            throw new ParseException
                      ("UNKNOWN TAG KEY:"+key,
                       -1,
                       -1);
        }

        return true;
    }

    public void reset() {
    }

    public boolean checkName(String s) {
        String st;

        // Blank or null text is ignored, so the field of an empty element stays null. Only the
        // first character of the box and status text is kept.
        if (s != null && (st = s.trim()).length() > 0) {
           switch(currentTag) {
           case NAME:
                name=st; break;

           case ID:
                id=st; break;

           case DATE:
                date=st; break;

           case ADDRESS:
                address=st; break;

           case BOX:
                // Only the first character is kept, so a box text of "Out" stores 'O'.
                box=st.charAt(0);
           break;

           case STATUS:
                status=st.charAt(0);
           break;

           case TEXT:
                text=st; break;

           case MESSAGES:
           case ITEM:
           default:
                break;
           }
       }

       return true;
    }

    /**
     * Field 4 is written as a one-character string by createRecord and setCodes, so charAt(0) has
     * a character to read; normalizing turns any other code into 'U'.
     */
    public static char getStatus(MenuEntry mo) {
        return normalizeStatus
                 (((String)mo.items.elementAt
                   (4)).charAt(0));
    }

    // status codes are 'A', 'R' and 'U'; anything else counts as 'U'
    private static char normalizeStatus(char c) {
       switch(c) {
       case 'A': return 'A';
       case 'R': return 'R';
       case 'U': return 'U';
       }

       return 'U';
    }

    /**
     * Codes are stored as given, without normalizing, and depth is recomputed so the type stays in
     * step with them; for example status 'R' with box 'I' gives depth 8.
     */
    public static void setCodes(MenuEntry mo,char status,char box) {
       String s;

       s=new String(new char[] { status });

       mo.items.setElementAt(s,4);

       s=new String(new char[] { box });

       mo.items.setElementAt(s,5);

       mo.depth=computeType(status,box);
    }

    public static String getField(MenuEntry mo,int index) {
        return (String)mo.items.elementAt(index);
    }

    public static char getBox(MenuEntry mo) {
        return normalizeBox
                 (((String)mo.items.elementAt
                    (5)).charAt(0));
    }

    // box codes are 'D', 'I' and 'O'; anything else counts as 'I'
    private static char normalizeBox(char c) {
       switch(c) {
       case 'D': return 'D';
       case 'I': return 'I';
       case 'O': return 'O';
       }

       return 'I';
    }

    /**
     * The id is field 6 of the record layout, read through the item's vector.
     */
    public static String getId(ItemHolder item) {
        Vector items;

        items=item.getItems();

        return (String)items.elementAt(6);
    }

    /**
     * Maps codes to a type. Box 'I' gives 7 when the status is 'U' and 8 otherwise. 'O' gives
     * 10, and any other box gives 9.
     */
    private static int computeType(char status,char box) {
       if(box=='I') {
          if(status=='U')
             return 7;

          else if(status=='R')
             return 8;

          else
             return 8;
       }

       else if(box=='O')
           return 10;

       return 9;
    }

    // field layout: 0 name, 1 text, 2 date, 3 address, 4 status, 5 box, 6 id
    private static MenuEntry createRecord(MenuEntry mo,
                                          String id,String name,String text,
                                          String address,String date,
                                          char status,char box) {

       Vector items;

       // Seven null slots are added first so that setElementAt can fill any index in any order.
       items=new Vector(7);

       for(int i=0;i!=7;i++)
           items.addElement(null);

       items.setElementAt(name,0);

       // Null text becomes empty and longer text is cut to its first 20 characters, so a
       // 25-character text keeps 20; this holds for parsed and added records alike.
       if(text==null)  text="";
       else if(text.length()>20)
           text=text.substring(0,20);

       items.setElementAt(text,1);

       items.setElementAt(address,3);
       items.setElementAt(date,2);

       // the status is stored as a string...

       items.setElementAt
           ((new String(new char[] { status })),
           4);


       items.setElementAt
           ((new String(new char[] { box })),
           5);

       items.setElementAt(id,6);

       // Only the type uses normalized codes; the stored fields keep the raw characters, which
       // getStatus and getBox normalize on read. For example status 'Z' with box 'I' is stored as
       // "Z" but gives type 7.
       box=normalizeBox(box);
       status=normalizeStatus(status);

       int type = computeType(status,box);

       // With an existing entry, its item vector is replaced and the same object is returned;
       // otherwise a new MenuEntry is built with the type as its third argument.
       if(mo != null) {
            mo.setItems(items);
            mo.depth=type;
            return mo;
       }

       return new MenuEntry(0,0,type,items,0);
    }

    /**
     * Records in file order; load and clear replace this vector rather than emptying it.
     */
    private static Vector items=new Vector();

    /**
     * Each field goes on its own tab-indented line, and lines end in a carriage return. The parser
     * matches fields by tag name, so the order written here does not matter on reload.
     */
    private static void writeXml(StringBuffer buffer) {
       buffer.append("<"+TAG_NAMES[MESSAGES]+">\r");

       MenuEntry mo;

       for(int i=0,mx=items.size();i!=mx;i++) {
          mo=(MenuEntry)items.elementAt(i);

          buffer.append("<"+TAG_NAMES[ITEM]+">\r");

          writeField(buffer,NAME,0,mo.items);
          writeField(buffer,TEXT,1,mo.items);
          writeField(buffer,ADDRESS,3,mo.items);
          writeField(buffer,STATUS,4,mo.items);
          writeField(buffer,BOX,5,mo.items);
          writeField(buffer,ID,6,mo.items);
          writeField(buffer,DATE,2,mo.items);

          buffer.append("</"+TAG_NAMES[ITEM]+">\r");
       }

       buffer.append("</"+TAG_NAMES[MESSAGES]+">\r");
    }

    /**
     * A null field is written as an empty element; on reload checkName ignores blank text, so the
     * field comes back as null.
     */
    private static void writeField(StringBuffer sb,int key,int index,Vector items) {
       sb.append("\t<"+TAG_NAMES[key]+">");

       String token=(String)items.elementAt(index);

       if(token==null) token="";

       sb.append(ImageFileUtil.escapeXmlBuffer(new StringBuffer(token),0,token.length()));
       sb.append("</"+TAG_NAMES[key]+">\r");
    }

    /**
     * Rebuilds the entire file from the list on every call, under the class lock.
     */
    public synchronized static void save() {
        StringBuffer sb=new StringBuffer();
        writeXml(sb);

        FileUtil.writeBackedUpString
           (FileUtil.getFolderPath(0),true,"messages.txt",sb);
    }

    public static void load() {
       StringBuffer sb=null;

       // The list is emptied before reading, so when no file exists the result is an empty list.
       items=new Vector();

       try {
         sb=FileUtil.readBackedUpString
              (FileUtil.getFolderPath(0),"messages.txt",null);

         if(sb != null) {
            FolioReader.documentHandler=new DocumentMessages();
            FolioReader.parse(sb);
         }

         else FileUtil.createDirectory(FileUtil.getFolderPath(0),true);
       }

       finally {
          // Clears the handler even when parsing throws.
          FolioReader.documentHandler=null;
       }
    }

    /**
     * Counts entries whose normalized status is 'U', so unrecognized codes count as unread too.
     */
    public static int countUnread() {
        MenuEntry mo;
        int count=0;

        for(int i=0;i<items.size();i++)
            {
            mo=(MenuEntry)items.elementAt(i);

            if(getStatus(mo)=='U')
               count++;
            }

        return count;
    }

    public static int count()
        { return items.size(); }

    public static void clear()
        { items=new Vector(); }

    /**
     * With reverse set, returns a new vector in reverse order; otherwise it returns the shared
     * list itself, so changes to the result change the stored records.
     */
    public static Vector getItems(boolean reverse)
        {
        if(reverse)
           {
           Vector rVector=new Vector();

           for(int i=items.size()-1;i>=0;i--)
               rVector.addElement(items.elementAt(i));

           return rVector;
           }

        return items;
        }

    public static MenuEntry getItem(int index) {
        return (MenuEntry)items.elementAt(index);
    }

    /**
     * Maps between forward and reversed positions; with 5 items, index 0 maps to 4 and back.
     */
    public static int reverseIndex(int index)
        { return items.size()-index-1; }

    /**
     * Deletes each entry listed in the item's directory, then the directory itself. Any exception
     * in the file work is swallowed, so the record is still removed and the list saved; later
     * indexes shift down by one.
     */
    public static void deleteItem(int index) {
       FileConnection fc1=null;
       FileConnection fc2=null;

       try {
          Enumeration enumX;
          String dir;

          fc1=(FileConnection)Connector.open(dir=getDirectory((ItemHolder)getItem(index)));

          enumX=fc1.list("*",true);

          while(enumX.hasMoreElements()) {
             fc2=(FileConnection)Connector.open(dir+((String)enumX.nextElement()));

             fc2.delete();
             fc2.close();
          }

          fc1.delete();
       }

       catch(Exception ioe) {}

       finally {
          try { fc1.close(); } catch(Exception ioe) {}
          try { fc2.close(); } catch(Exception ioe) {}
       }

       items.removeElementAt(index);

       save();
    }

    /**
     * Working from the last index to the first keeps earlier positions valid when the indexes are
     * ascending: for [1, 3], deleting 3 first leaves 1 unchanged. Each deletion saves the file.
     */
    public static void deleteItems(Vector indexes) {
        for(int i=indexes.size()-1;i>=0;i--)
            deleteItem(((Integer)indexes.elementAt(i)).intValue());
    }

    public static String getDirectory(ItemHolder item) {
       // For an id of "12" this is the data folder followed by "12/".
       return FileUtil.getFolderPath(0) + getId(item) + "/";
    }

    // 'X' keeps the current status or box
    public static void updateCodes
        (int index,char status,char box)
        {
          MenuEntry mo;

          mo=getItem(index);

          if(status == 'X')
             status=getStatus(mo);

          if(box == 'X')
             box=getBox(mo);

          setCodes(mo,status,box);

          save();
        }

    /**
     * A non-negative index rewrites that entry in place, using the given id, and returns null.
     * Otherwise the id argument is ignored and the new id is the last record's id plus one: an
     * empty list gives 1, and a non-numeric last id gives 101. Neither branch saves.
     */
    public static MenuEntry addOrUpdate
        (int index,String id,String name,
         String text,String address,
         String date,char status,
         char box)
        {
          if(index > -1)
             {
             MenuEntry mo=getItem(index);

             createRecord
                (mo,id,name,text,
                 address,date,status,
                 box);

             items.setElementAt(mo,index);
            }

          else
             {
             int newId=0;

             String sId;

             if(items.size() > 0)
                sId=getId((ItemHolder)getItem(items.size()-1));

             else sId="0";

             try { newId=Integer.parseInt(sId); }
             catch(NumberFormatException nfe) { newId=100; }

             MenuEntry mo=createRecord
                 (null,(""+(++newId)),
                  name,text,address,
                  date,status,box);

             items.addElement(mo);

             return mo;
             }

             return null;
        }
}
