/*
 * Wraps file connection calls for the app's storage. It resolves the app's folder URLs, sizes and
 * deletes files and directory trees, copies a directory one level deep, and saves or loads one
 * text buffer with a .bak fallback. Each method opens its connections by URL and closes them
 * itself, so no connection is shared between calls. getFolderPath rereads the photos-folder
 * property on every call and rewrites SensorConfig.noPhotosFolder, and getFolderNames and
 * getFolderPaths read that flag as the last getFolderPath call left it. createAppFolders builds
 * the folder tree under the root URL (index 9) and seeds two folders with images loaded from the
 * JAR.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import com.nokia.mid.appl.sensor.TextResources;
import com.nokia.mid.appl.sensor.SensorConfig;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public class FileStore {
	  /**
	   * Property keys read through MediaHelper.getSystemProperty. Only index 0 drives
	   * getFolderPath, while getFolderNames and getFolderPaths loop from index 1, so they cover
	   * the other three keys.
	   */
	  public static String[] dirKeys = new String[] { "fileconn.dir.photos", "fileconn.dir.videos", "fileconn.dir.music", "fileconn.dir.memorycard" };

	  /**
	   * Free bytes on the volume holding the app root. Returns 0 on an
	   * IO failure.
	   */
	  public static long getAvailableSize() {
	    try {
	      FileConnection connection = (FileConnection)Connector.open(getFolderPath(9), Connector.READ);
	      long l = connection.availableSize();
		  connection.close();
	      return l;
	    } catch (IOException e) {
	    }
	    return 0L;
	  }
	  
	  /**
	   * Total size of the app root tree, with the same zero-on-failure rule as getDirectorySize.
	   */
	  public static long getRootDirectorySize() {
		    return getDirectorySize(getFolderPath(9));
		  }

	  /**
	   * Returns the byte size of everything under path, subdirectories included because
	   * directorySize is called with true. An IOException gives 0, so a caller cannot tell an
	   * empty folder from a failure.
	   */
	  public static long getDirectorySize(String path) {
	    try {
	      FileConnection connection = (FileConnection)Connector.open(path, Connector.READ);
	      long l = connection.directorySize(true);
	      // A -1 from directorySize is folded into 0, so the result is never negative.
	      if (l == -1L)
	        l = 0L;
	      connection.close();
	      return l;
	    } catch (IOException e) {
	    }
	    return 0L;
	  }

	  /**
	   * Returns the size in bytes, or -1 when the path is null, empty or starts with "null", names
	   * a directory or a missing file, or the open fails. The long from fileSize is narrowed to
	   * int, so a size above 2147483647 does not come back unchanged.
	   */
	  public static int getFileSize(String path) {
	    int i = -1;
	    FileConnection connection = null;
	    // A path that starts with "null" is what concatenation with a null folder prefix produces,
	    // e.g. null + "a.txt" gives "nulla.txt". Such paths are rejected without being opened.
	    if ((path != null) && (path.length() > 0) && (!path.startsWith("null")))
	      try {
	        connection = (FileConnection)Connector.open(path, Connector.READ);
	        if ((connection.exists()) && (!connection.isDirectory()))
	          i = (int)connection.fileSize();
	      } catch (IOException e) {
	        i = -1;
	      } finally {
	        // The close runs on success and on failure, and a close error is ignored so it cannot
	        // change the returned size.
	        try{
	          if (connection != null)
	        	  connection.close();
	        }catch(IOException ex){
	        	
	        }
	      }
	    else
	      return -1;
	    return i;
	  }

	  /**
	   * Moves dir + name to dir + name.bak. Any older .bak is removed first so the rename has a
	   * free target, and a missing original leaves no .bak. Any failure closes the open
	   * connection, prints the trace and is rethrown as an IOException that carries the original
	   * message.
	   */
	  public static void backupFile(String dir, String name)
	    throws IOException
	  {
	    FileConnection connection = null;
	    try
	    {
	      // READ_WRITE, which delete() and rename() require.
	      connection = (FileConnection)Connector.open(dir + name + ".bak", Connector.READ_WRITE);
	      if (connection.exists())
	        connection.delete();
	      connection.close();
	      connection = (FileConnection)Connector.open(dir + name, Connector.READ_WRITE);
	      if (connection.exists())
	        connection.rename(name + ".bak");
	      connection.close();
	    } catch (Exception e) {
	      try {
	        connection.close();
	      } catch (Exception ex) {
	      }
	      e.printStackTrace();
	      throw new IOException(e.getMessage());
	    }
	  }

	  /**
	   * Reverses backupFile. If name.bak exists, the current file is deleted and the backup is
	   * renamed back to name. With no backup nothing changes. Exceptions are rethrown as
	   * IOException carrying only the message.
	   */
	  public static void restoreFile(String dir, String name)
	    throws IOException
	  {
	    try
	    {
	      FileConnection connection = (FileConnection)Connector.open(dir + name + ".bak", Connector.READ_WRITE);
	      FileConnection current = null;
	      if (connection.exists()) {
	        // The current file has to be gone first, because rename fails when a file with the
	        // target name exists.
	        current = (FileConnection)Connector.open(dir + name, Connector.READ_WRITE);
	        if (current.exists())
	          current.delete();
	        current.close();
	        connection.rename(name);
	      }
	      connection.close();
	    } catch (Exception e) {
	      throw new IOException(e.getMessage());
	    }
	  }

	  /**
	   * Deletes everything inside path but keeps path itself. path is also passed as dirPath, so
	   * it must end in "/". Any exception gives false, and the tree may then be partly cleared.
	   */
	  public static boolean clearDirectory(String path)
	  {
	    try {
	      FileConnection connection = (FileConnection)Connector.open(path);
	      deleteRecursive(connection, path, null, false);
	      connection.close();
	      return true;
	    } catch (Exception e) {
	    }
	    return false;
	  }

	  /**
	   * dirPath must be the URL of the directory, ending in "/", because list() returns names
	   * relative to it. filter is a list filter, and null means "*". Hidden entries are
	   * included. Subdirectories recurse with true, so they are deleted once emptied. A file that
	   * fails to delete is logged and skipped.
	   */
	  public static void deleteRecursive(FileConnection directory, String dirPath, String filter, boolean deleteSelf)
	    throws IOException
	  {
	    // A missing directory counts as already empty, so a nonexistent path is not an error.
	    if (!directory.exists())
	      return;
	    Enumeration files = null;
	    if (filter == null)
	      files = directory.list("*", true);
	    else {
	      files = directory.list(filter, true);
	    }
	    FileConnection connection = null;
	    while (files.hasMoreElements()) {
	      // list yields subdirectory names with a trailing "/", so str is already a directory URL
	      // fit for the recursive call.
	      String str = dirPath + files.nextElement();
	      connection = (FileConnection)Connector.open(str);
	      if (connection.isDirectory()) {
	        // The subdirectory's connection is handed to the recursive call, which deletes that
	        // directory once it is emptied.
	        deleteRecursive(connection, str, null, true);
	        continue;
	      }
	      try {
	        connection.delete();
	        connection.close();
	      } catch (IOException ex) {
	        ex.printStackTrace();
	        try {
		        connection.close();
		      } catch (Exception e) {
		      }
	      }
	    }

	    // The parent is deleted only after its children, because a non-empty directory cannot be
	    // deleted. Failures here are swallowed. When deleteSelf is false, the caller still owns
	    // directory and must close it.
	    if (deleteSelf)
	      try {
	        directory.delete();
	        directory.close();
	      } catch (Exception e) {
	      } 
	  }

	  /**
	   * Deletes the file or empty directory at path if it exists, and swallows every failure. The
	   * finally block also runs on the early return. If the open failed, connection is null, and
	   * the NullPointerException thrown by close is caught as well.
	   */
	  public static void deleteFile(String path)
	  {
	    FileConnection connection = null;
	    try
	    {
	      connection = (FileConnection)Connector.open(path);
	      if (connection.exists())
	        connection.delete();
	    }
	    catch (Exception e)
	    {
	      return;
	    } finally {
	      try {
	        connection.close();
	      } catch (Exception e) {
	      }
	    }
	  }

	  /**
	   * Creates the directory and sets its hidden flag only when it did not exist. It returns true
	   * when it created the directory and false when it was already there. copyDirectory and
	   * saveBuffer use this result to tell a fresh folder from an existing one. Exceptions
	   * propagate.
	   */
	  public static boolean createFolder(String path, boolean hidden) throws IOException {
	    FileConnection connection = (FileConnection)Connector.open(path);
	    if (!connection.exists()) {
	      connection.mkdir();
	      connection.setHidden(hidden);
	      connection.close();
	      return true;
	    }
	    connection.close();
	    return false;
	  }

	  /**
	   * Copies the files one level deep from the source into the destination. The destination is
	   * created, or emptied if it already exists. Paths that are equal ignoring case return at
	   * once, because emptying the destination would otherwise delete the source. Data moves in
	   * 4096-byte chunks and every copy is hidden. An IOException stops the copy and is rethrown.
	   */
	  public static void copyDirectory(String sourceDir, String targetDir, boolean hidden) throws IOException {
	    if (sourceDir.equalsIgnoreCase(targetDir))
	      return;

	    // A false result means the destination already existed, so its contents are removed before
	    // copying.
	    if (!createFolder(targetDir, hidden)) {
	      FileConnection fc = (FileConnection)Connector.open(targetDir);
	      deleteRecursive(fc, targetDir, null, false);
	      fc.close();
	    }

	    FileConnection dir = (FileConnection)Connector.open(sourceDir);
	    // Hidden entries are listed too, because the second argument is true.
	    Enumeration files = dir.list("*", true);
	    dir.close();

	    FileConnection oldFile = null;
	    FileConnection newFile = null;
	    DataInputStream in = null;
	    DataOutputStream out = null;
	    byte[] bytes = new byte[4096];
	    try
	    {
	      while (files.hasMoreElements()) {
	        String name = (String)files.nextElement();
	        oldFile = (FileConnection)Connector.open(sourceDir + name);
	        in = oldFile.openDataInputStream();
	        newFile = (FileConnection)Connector.open(targetDir + name);
	        // create fails with an IOException if the target already exists, which is why the
	        // destination is emptied first.
	        newFile.create();
	        newFile.setHidden(true);
	        out = newFile.openDataOutputStream();
	        int j = 0;
	        // read returns up to 4096 bytes per call and -1 at the end of the stream. Only j bytes
	        // are written, so a short last chunk is copied exactly, e.g. the final 1000 bytes of a
	        // 5096-byte file.
	        while ((j = in.read(bytes, 0, 4096)) != -1) {
	          out.write(bytes, 0, j);
	        }

	        out.close();
	        in.close();
	        oldFile.close();
	        newFile.close();
	      }
	    } catch (IOException ex) {
	      try {
	        in.close();
	      } catch (Exception e) {
	      }
	      try {
	        out.close();
	      } catch (Exception e) {
	      }
	      try {
	        oldFile.close();
	      } catch (Exception e) {
	      }
	      try {
	        newFile.close();
	      } catch (Exception e) {
	      }
	      throw ex;
	    }
	  }

	  /**
	   * Creates the root first (index 9). If under 100000 bytes are then free, it sets
	   * SensorConfig.hasEnoughSpace to false and stops; otherwise it sets the flag to true and
	   * creates folders 5, 7, 4, 6, 0 and 8 in that order. Each folder is marked hidden whether it
	   * is new or not. Folders 7 and 4 get images only when they are newly created. Any exception
	   * silently skips the remaining steps.
	   */
	  public static void createAppFolders()
	  {
	    try {
	      FileConnection connection = (FileConnection)Connector.open(getFolderPath(9));
	      if (!connection.exists())
	        connection.mkdir();
	      connection.close();
	      // The space check runs after the root exists, because getAvailableSize opens the root
	      // URL and returns 0 if that fails, which would read as too little space.
	      if (getAvailableSize() < 100000L) {
	        SensorConfig.hasEnoughSpace = false;
	        return;
	      }
	      SensorConfig.hasEnoughSpace = true;

	      connection = (FileConnection)Connector.open(getFolderPath(5));
	      if (!connection.exists())
	        connection.mkdir();
	      // setHidden also runs on folders that already existed, so each call hides them again.
	      connection.setHidden(true);
	      connection.close();

	      connection = (FileConnection)Connector.open(getFolderPath(7));
	      if (!connection.exists()) {
	        connection.mkdir();
	        // Each image is loaded from the JAR under the name held by its text resource and
	        // written into folder 7 under that same name. The first image that fails stops the
	        // rest, but this inner catch still lets the folder be hidden and the later folders be
	        // created.
	        try {
	        	String frameName = TextResources.get(252);
	        	Image frame = Image.createImage("/" + frameName);
	        	MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(7) + frameName);
	        	
	        	frameName = TextResources.get(253);
	        	frame = Image.createImage("/" + frameName);
				MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(7) + frameName);
				
				frameName = TextResources.get(254);
				frame = Image.createImage("/" + frameName);
				MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(7) + frameName);
				
				frameName = TextResources.get(255);
				frame = Image.createImage("/" + frameName);
				MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(7) + frameName);
				
				frameName = TextResources.get(256);
				frame = Image.createImage("/" + frameName);
				MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(7) + frameName);
				
				frameName = TextResources.get(257);
				frame = Image.createImage("/" + frameName);
				MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(7) + frameName);
				
				frameName = TextResources.get(258);
				frame = Image.createImage("/" + frameName);
				MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(7) + frameName);
				
				frameName = TextResources.get(259);
				frame = Image.createImage("/" + frameName);
				MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(7) + frameName);
				
				frameName = TextResources.get(260);
				frame = Image.createImage("/" + frameName);
				MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(7) + frameName);
				
				frameName = TextResources.get(261);
				frame = Image.createImage("/" + frameName);
				MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(7) + frameName);
				
				frameName = TextResources.get(262);
				frame = Image.createImage("/" + frameName);
				MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(7) + frameName);
				
				frameName = TextResources.get(263);
				frame = Image.createImage("/" + frameName);
				MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(7) + frameName);
				
				frameName = TextResources.get(264);
				frame = Image.createImage("/" + frameName);
				MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(7) + frameName);
				
				frameName = TextResources.get(265);
				frame = Image.createImage("/" + frameName);
				MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(7) + frameName);
				
				frameName = TextResources.get(266);
				frame = Image.createImage("/" + frameName);
				MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(7) + frameName);
	        }
	        catch (Exception e)
	        {
	        }
	      }
	      connection.setHidden(true);
	      connection.close();

	      connection = (FileConnection)Connector.open(getFolderPath(4));
	      if (!connection.exists()) {
	        connection.mkdir();
	        // saveFrameImage writes into this folder, so it has to run after mkdir.
	        saveFrameImage();
	      }
	      connection.setHidden(true);
	      connection.close();

	      // Index 6 resolves to the same URL as index 4, so this folder already exists here and
	      // only the hidden flag is applied again.
	      connection = (FileConnection)Connector.open(getFolderPath(6));
	      if (!connection.exists()) {
	        connection.mkdir();
	      }
	      connection.setHidden(true);
	      connection.close();

	      connection = (FileConnection)Connector.open(getFolderPath(0));
	      if (!connection.exists())
	        connection.mkdir();
	      connection.setHidden(true);
	      connection.close();

	      connection = (FileConnection)Connector.open(getFolderPath(8));
	      if (!connection.exists()) {
	        connection.mkdir();
	      }
	      connection.setHidden(true);
	      connection.close(); } catch (Exception e) {
	    }
	  }

	  /**
	   * Writes the image named by text resource 252 into folder 4 as frame.png. This is the same
	   * source image that createAppFolders copies first into folder 7. Failures are swallowed.
	   */
	  public static void saveFrameImage()
	  {
	    try {
	      String frameName = TextResources.get(252);
	      Image frame = Image.createImage("/" + frameName);
	      MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(4) + "frame.png");
	    } catch (Exception e) {
	    }
	  }

	  public static String getFolderPath(int folderIndex)
	  {
	    String str = MediaHelper.getSystemProperty(dirKeys[0]);
	    if ((str == null) || (str.length() == 0))
	      SensorConfig.noPhotosFolder = true;
	    else {
	      SensorConfig.noPhotosFolder = false;
	    }
	    String path = null;
	    if (SensorConfig.noPhotosFolder)
	    {
	      switch (folderIndex) {
	      case 0:
	        path = "file:///Sensor/Messages/";
	        break;
	      case 1:
	        path = "file:///Sensor/Messages/I/";
	        break;
	      case 2:
	        path = "file:///Sensor/Messages/O/";
	        break;
	      case 3:
	        path = "file:///Sensor/Messages/D/";
	        break;

	      case 4:
	        path = "file:///Sensor/MyFolio/";
	        break;
	      case 5:
	        path = "file:///Sensor/Collection/";
	        break;
	      case 6:
	        path = "file:///Sensor/MyFolio/";
	        break;
	      case 7:
	        path = "file:///Sensor/Frames/";
	        break;
	      case 8:
	        path = "file:///Sensor/Temp/";
	        break;
	      case 9:
	    	  path = "file:///Sensor/";
	        break;
	      case 10:
	        path = "file:///Sensor/MyFolio.bak/";
	      }
	    }
	    else
	    {
	      switch (folderIndex) {
	      case 0:
	        // "Sensor/" is appended directly to the property value, so that value must end in "/"
	        // for the result to be a valid URL.
	        path=(MediaHelper.getSystemProperty(dirKeys[0])) + "Sensor/" + "Messages" + "/" ;
	        break;
	      case 1:
	    	  path=(MediaHelper.getSystemProperty(dirKeys[0])) + "Sensor/" + "Messages" + "/" + 'I' + "/";
	        break;
	      case 2:
	    	  path=(MediaHelper.getSystemProperty(dirKeys[0])) + "Sensor/" + "Messages" + "/" + 'O' + "/";
	        break;
	      case 3:
	    	  path=(MediaHelper.getSystemProperty(dirKeys[0])) + "Sensor/" + "Messages" + "/" + 'D' + "/";
	        break;
	      case 4:
	    	  path=MediaHelper.getSystemProperty(dirKeys[0]) + "Sensor/" + "MyFolio" + "/";
	        break;
	      case 5:
	    	  path=(MediaHelper.getSystemProperty(dirKeys[0])) + "Sensor/" + "Collection" + "/";
	        break;
	      case 6:
	    	  path=MediaHelper.getSystemProperty(dirKeys[0]) + "Sensor/" + "MyFolio" + "/";
	        break;
	      case 7:
	    	  path=(MediaHelper.getSystemProperty(dirKeys[0])) + "Sensor/" + "Frames" + "/";
	        break;
	      case 8:
	    	  path=MediaHelper.getSystemProperty(dirKeys[0]) + "Sensor/" + "Temp" + "/";
	        break;
	      case 9:
	    	  path=MediaHelper.getSystemProperty(dirKeys[0]) + "Sensor/" ;
	        break;
	      case 10:
	    	  path=MediaHelper.getSystemProperty(dirKeys[0]) + "Sensor/" + "MyFolio" + ".bak" + "/";
	      }
	    }
	    return path;
	  }

	  /**
	   * Builds a subfolder URL under the collection folder (index 5). Type 12 gives name/, type 11
	   * gives tmp_name/, and any other type returns null. For example, type 11 with name "abc"
	   * ends in Sensor/Collection/tmp_abc/.
	   */
	  public static String getCollectionPath(int type, String name)
	  {
	    String path = null;
	    if (type == 12)
	      path=getFolderPath(5) + name + "/";
	    else if (type == 11) {
	      path=getFolderPath(5) + "tmp_" + name + "/";
	    }
	    return path;
	  }

	  public static Vector getFolderNames()
	  {
	    int i = dirKeys.length;
	    Vector names = new Vector();
	    for (int j = 1; j < i; j++) {
	      String str = null;
	      if (SensorConfig.noPhotosFolder)
	        str=("file:///Test" + j + "/");
	      else {
	        str=(MediaHelper.getSystemProperty(dirKeys[j] + ".name"));
	      }
	      if (str.length() > 0) {
	        if (str.indexOf('/') > -1) {
	          int k = str.lastIndexOf('/', str.length());
	          String name = str.substring(str.lastIndexOf('/', k - 1) + 1, k);

	          names.addElement(name);
	        }
	        else
	        {
	          names.addElement(str);
	        }
	      }
	    }

	    return names;
	  }

	  /**
	   * Returns the URLs for dirKeys 1 to 3 in key order and skips empty values, or returns the
	   * Test placeholders when noPhotosFolder is set. Positions line up with getFolderNames only
	   * while both methods skip the same keys.
	   */
	  public static Vector getFolderPaths()
	  {
	    int i = dirKeys.length;
	    Vector paths = new Vector();
	    for (int j = 1; j < i; j++) {
	      String str = null;
	      if (SensorConfig.noPhotosFolder)
	        paths.addElement("file:///Test" + j+ "/");
	      else {
	        str=(MediaHelper.getSystemProperty(dirKeys[j]));

	        if (str.length() > 0) {
	          paths.addElement(str);
	        }
	      }
	    }
	    return paths;
	  }

	  /**
	   * Writes the buffer as a single writeUTF record to dir + name and creates the directory if
	   * needed. If the directory already existed, the old file is first moved to name.bak. backupPending
	   * is true only while that backup exists and the new content is not yet written. The .bak is
	   * deleted after a successful write. writeUTF refuses text longer than 65535 encoded bytes
	   * with an IOException, which takes the restore path. Synchronized together with loadBuffer,
	   * so a load cannot run between the backup and the write.
	   */
	  public static synchronized void saveBuffer(String dir, boolean hidden, String name, StringBuffer buffer) throws IOException
	    {
	    FileConnection connection = null;
	    DataOutputStream stream = null;

	    boolean newDir = false;
	    boolean backupPending = false;
	    try
	    {
	      // A newly created folder has nothing to back up, so the .bak step is skipped.
	      newDir = createFolder(dir, hidden);
	      if (!newDir) {
	        backupFile(dir, name);
	        backupPending = true;
	      }
	      connection = (FileConnection)Connector.open(dir + name);
	      // create needs a free name. In an existing folder the old file was just renamed away,
	      // and a new folder is empty.
	      connection.create();
	      connection.setHidden(true);
	      stream = connection.openDataOutputStream();
	      stream.writeUTF(buffer.toString());
	      backupPending = false;
	      if (!newDir)
	        deleteFile(dir + name + ".bak");
	    } catch (IOException ex) {
	      // a backup was made but the new content was not written: put the backup back
	      if (backupPending)
	        try {
	          restoreFile(dir, name);
	        } catch (IOException e) {
	        }
	      throw ex;
	    }
	    finally
	    {
	      // Close errors, including the NullPointerException when nothing was opened, are
	      // swallowed so that the exception rethrown above is the one the caller sees.
	      try {
	        stream.close();
	      } catch (Exception e) {
	      }
	      try {
	        connection.close();
	      } catch (Exception e) {
	      } 
	    }
	  }

	  /**
	   * Reads the single writeUTF record that saveBuffer writes to dir + name. It returns null
	   * when the file is missing. Otherwise it replaces the contents of the given buffer, or of a
	   * new buffer when buffer is null, and returns it. The .bak file is not used, and read errors
	   * such as EOFException on an empty file propagate after the streams are closed.
	   */
	  public static synchronized StringBuffer loadBuffer(String dir, String name, StringBuffer buffer) throws IOException {
		FileConnection connection = null;
	    DataInputStream stream = null;
	    try {
	      connection = (FileConnection)Connector.open(dir + name);
	      if (!connection.exists()) {
	        return null;
	      }
	      stream = connection.openDataInputStream();
	      if (buffer == null)
	        buffer = new StringBuffer(stream.readUTF());
	      else {
	        // Clearing first makes the result equal the file's text rather than old text with the
	        // file appended.
	        if (buffer.length() > 0)
	          buffer.delete(0, buffer.length());
	        buffer.append(stream.readUTF());
	      }
	    } finally {
	      try {
	        stream.close();
	      } catch (Exception e) {
	      }
	      try {
	        connection.close();
	      } catch (Exception e) {
	      }
	    }
	    return buffer;
	  }

	}
