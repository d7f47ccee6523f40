/*
 * A full-screen list for browsing storage and picking an image file. Level 0 lists the storage
 * roots from FileStore, and it keeps only those roots that open and have enough free space. Deeper
 * levels list ".." first, then subfolders, then files with image extensions. selectEntry reads the
 * chosen row: it moves up, moves into a folder or returns an open connection to a file, then calls
 * populateList to rebuild the rows. The fields level, pathStack and currentPath move together, so
 * that pathStack at index level always equals currentPath.
 */
package unnamed;

import com.nokia.mid.appl.sensor.AppController;
import com.nokia.mid.appl.sensor.Sensor;
import com.nokia.mid.appl.sensor.TextResources;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class FileBrowser extends List
{
    private Displayable parentDisplay;
    /**
     * Depth of the current folder; 0 means the list shows storage roots.
     */
    private int level;
    /**
     * A root is kept only if its available size is strictly greater than this.
     */
    private int minSize;
    private Vector labels;
    /**
     * Kept index-aligned with labels and with the level-0 rows, so a selected row index can be
     * used directly as an index into this vector.
     */
    private Vector paths;
    /**
     * Starts as ["/"]; each folder entered is pushed, and going up pops.
     */
    private Vector pathStack;
    private String currentPath;
    private String caption;
    private Image folderIcon;
    private Image fileIcon;

    public FileBrowser(Displayable parent, int minSizeNeeded, String caption, int mode)
    {
        // An IMPLICIT list, so choosing an entry fires the select command directly. Level 0
        // shows the storage roots.
        super(TextResources.get(214), List.IMPLICIT);
        minSize = minSizeNeeded;
        this.caption = caption;
        parentDisplay = parent;
        folderIcon = AppController.images[17];
        fileIcon = AppController.images[27];
        pathStack = new Vector();
        pathStack.addElement("/");
        currentPath = "/";
        paths = FileStore.getFolderPaths();
        labels = FileStore.getFolderNames();
        populateList(mode);
    }

    public String getCurrentDirName()
    {
        String dirName = "";
        if(level == 0)
        {
            dirName = TextResources.get(214);
        } else
        {
            dirName = (String)pathStack.elementAt(level);
            if(dirName.indexOf('/') > -1)
            {
                int rightSlashIndex = dirName.lastIndexOf('/', dirName.length());
                int startDirIndex = dirName.lastIndexOf('/', rightSlashIndex - 1);
                dirName = dirName.substring(startDirIndex + 1, rightSlashIndex);
            }
        }
        return dirName;
    }

    public void populateList(int mode)
    {
        String title = "";
        if(level == 1)
        {
            for(int i = 0; i < paths.size(); i++)
            {
                // An identity comparison; it matches because currentPath at level 1 is the very
                // object taken from paths, either directly or through pathStack.
                if(currentPath == paths.elementAt(i))
                    try
                    {
                        // The key index is shifted by one when Sensor.hasPrivateDir is set; a key
                        // index past the array falls back to the generic title.
                        String key = FileStore.dirKeys[Sensor.hasPrivateDir ? i + 1 : i];
                        title = MediaHelper.getSystemProperty(key + ".name");
                    }catch(ArrayIndexOutOfBoundsException e)
                    {
                        title = TextResources.get(214);
                    }
            }

            // When the property is null or has no slash, the title falls back to the folder's own
            // name.
            if(title != null && title.indexOf('/') > -1)
            {
                int rightSlashIndex = title.lastIndexOf('/', title.length());
                int startDirIndex = title.lastIndexOf('/', rightSlashIndex - 1);
                title = title.substring(startDirIndex + 1, rightSlashIndex);
            } else
            {
                title = getCurrentDirName();
            }
        } else
        {
            title = getCurrentDirName();
        }
        super.setTitle(title);
        // Clears the old rows so the list is rebuilt from scratch on every navigation.
        deleteAll();
        FileConnection fc = null;
        if (level == 0) {
            // count is fixed before the loop, so every original root is checked once. listIndex
            // advances only when a root is kept, because a removal shifts later entries down.
            // Example: for roots A, B, C with B too small, A is kept (listIndex 1), B is removed
            // at index 1, and C, now at index 1, is checked next.
            int count = labels.size();
            int listIndex = 0;
            // Only roots with more free space than required stay in the list
            for (int i = 0; i < count; i++) {
                try {
                    fc = (FileConnection) Connector.open((String) paths.elementAt(listIndex));
                    long avail = fc.availableSize();
                    if (minSize < avail) {
                        append((String) labels.elementAt(listIndex), folderIcon);
                        listIndex++;
                    } else {
                        // Removal from labels and paths is permanent, so a later return to level 0
                        // lists only the surviving roots.
                        labels.removeElementAt(listIndex);
                        paths.removeElementAt(listIndex);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    labels.removeElementAt(listIndex);
                    paths.removeElementAt(listIndex);
                } finally {
                    // Errors on close, including a null connection, are swallowed.
                    try {
                        fc.close();
                    } catch (Exception closeEx) {
                    }
                }
            }
        } else {
            try {
                fc = (FileConnection) Connector.open(currentPath);
                String vItem = null;
                // Passing false leaves hidden entries out.
                Enumeration list = fc.list("*", false);
                // ".." always takes row 0, which selectEntry reads as "go up".
                append("..", folderIcon);
                while (list.hasMoreElements()) {
                    vItem = (String) list.nextElement();
                    // FileConnection marks directory names with a trailing '/'.
                    if (vItem.charAt(vItem.length() - 1) == '/') {
                        append(vItem, folderIcon);
                        continue;
                    }
                    String lname = vItem.toLowerCase();
                    // The extension check is case-insensitive because the name is lowercased
                    // first; other files are not listed.
                    if (lname.endsWith(".jpg")
                            || (lname.endsWith(".jpeg")
                            || (lname.endsWith(".gif"))
                            || (lname.endsWith(".png"))
                            || (lname.endsWith(".bmp"))
                            || (lname.endsWith(".jfif")))) {
                        append(vItem, fileIcon);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    fc.close();
                } catch (Exception closeEx) {
                }
            }
        }
        addCommand(AppController.browseCommand);
        // A select command is set only when there is at least one row, and mode 3 also gets the
        // open-file command.
        if (size() > 0) {
            setSelectCommand(AppController.selectImageCommand);
            if (mode == 3) {
                addCommand(AppController.openFileCommand);
            }
        }
    }

    /**
     * Only modes 2 and 3 navigate; any other mode returns null and changes nothing.
     */
    public FileConnection selectEntry(int mode)
    {
        int selIndex = getSelectedIndex();
        FileConnection theFile = null;
        try
        {
            switch(mode)
            {
            case 2:
            case 3:
                if(level > 0)
                {
                    if(selIndex == 0)
                    {
                        // Pops the current folder; the new top, at index level, becomes
                        // currentPath again.
                        pathStack.removeElementAt(pathStack.size() - 1);
                        level--;
                        currentPath = (String)pathStack.elementAt(level);
                    } else
                    {
                        FileConnection fc = null;
                        // Works because both folder paths and directory entries end in '/'.
                        String selection = currentPath + getString(selIndex);
                        try
                        {
                            fc = (FileConnection)Connector.open(selection);
                            if(fc.isDirectory())
                            {
                                currentPath = selection;
                                pathStack.addElement(selection);
                                level++;
                            } else
                            {
                                // The file's connection is handed back still open, and closing it
                                // is then up to the caller.
                                theFile = fc;
                            }
                        }
                        catch(IOException ex)
                        {
                            ex.printStackTrace();
                        } finally
                        {
                            // The connection is closed only when it was a directory or did not
                            // become the result.
                            if(theFile == null && fc != null)
                                fc.close();
                        }
                    }
                } else
                {
                    // Row index equals paths index because populateList removes roots from both
                    // vectors in step.
                    currentPath = (String)paths.elementAt(selIndex);
                    pathStack.addElement(currentPath);
                    level++;
                }
                // The list is rebuilt only after a move between folders, not when a file was
                // chosen.
                if(theFile == null)
                    populateList(mode);
                break;
            default:
                break;
            }
        }catch(Exception e)
        {
        }
        // Returns null after navigation, on any exception, or for modes other than 2 and 3.
        return theFile;
    }

    public Displayable getParentDisplay()
    {
        return parentDisplay;
    }

    /**
     * After this call the vectors are null, so populateList and selectEntry would throw.
     */
    public void release()
    {
        pathStack = null;
        labels = null;
        paths = null;
    }
}
