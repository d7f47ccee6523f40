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
	  public static String[] dirKeys = new String[] { "fileconn.dir.photos", "fileconn.dir.videos", "fileconn.dir.music", "fileconn.dir.memorycard" };

	  /**
	   * Free bytes on the volume holding the app root. Mode 1 is Connector.READ. Returns 0 on an
	   * IO failure.
	   */
	  public static long getAvailableSize() {
	    try {
	      FileConnection localFileConnection = (FileConnection)Connector.open(getFolderPath(9), 1);
	      long l = localFileConnection.availableSize();
		  localFileConnection.close();
	      return l;
	    } catch (IOException localIOException) {
	    }
	    return 0L;
	  }
	  
	  public static long getRootDirectorySize() {
		    return getDirectorySize(getFolderPath(9));
		  }

	  /**
	   * directorySize(true) includes subdirectories. Both -1 and IO failure are reported as 0.
	   */
	  public static long getDirectorySize(String paramString) {
	    try {
	      FileConnection localFileConnection = (FileConnection)Connector.open(paramString, 1);
	      long l = localFileConnection.directorySize(true);
	      if (l == -1L)
	        l = 0L;
	      localFileConnection.close();
	      return l;
	    } catch (IOException localIOException) {
	    }
	    return 0L;
	  }

	  /**
	   * Returns -1 for a null or empty path, a path starting with "null" (for example a null
	   * folder prefix joined to a name), a missing file, a directory, or an IO error. fileSize()
	   * is a long cast to int, so sizes above Integer.MAX_VALUE do not fit.
	   */
	  public static int getFileSize(String paramString) {
	    int i = -1;
	    FileConnection localFileConnection = null;
	    if ((paramString != null) && (paramString.length() > 0) && (!paramString.startsWith("null")))
	      try {
	        localFileConnection = (FileConnection)Connector.open(paramString, 1);
	        if ((localFileConnection.exists()) && (!localFileConnection.isDirectory()))
	          i = (int)localFileConnection.fileSize();
	      } catch (IOException localIOException) {
	        i = -1;
	      } finally {
	        try{
	          if (localFileConnection != null)
	        	  localFileConnection.close();
	        }catch(IOException ex){
	        	
	        }
	      }
	    else
	      return -1;
	    return i;
	  }

	  /**
	   * Moves dir + name to name.bak. Any old .bak is deleted first so the rename cannot collide.
	   * A missing source file is not an error. Every failure is rethrown as an IOException.
	   */
	  public static void backupFile(String paramString1, String paramString2)
	    throws IOException
	  {
	    FileConnection localFileConnection = null;
	    try
	    {
	      // Mode 3 is Connector.READ_WRITE, which delete() and rename() require.
	      localFileConnection = (FileConnection)Connector.open(paramString1 + paramString2 + ".bak", 3);
	      if (localFileConnection.exists())
	        localFileConnection.delete();
	      localFileConnection.close();
	      localFileConnection = (FileConnection)Connector.open(paramString1 + paramString2, 3);
	      if (localFileConnection.exists())
	        localFileConnection.rename(paramString2 + ".bak");
	      localFileConnection.close();
	    } catch (Exception localException) {
	      try {
	        localFileConnection.close();
	      } catch (Exception localException1) {
	      }
	      localException.printStackTrace();
	      throw new IOException(localException.getMessage());
	    }
	  }

	  /**
	   * Reverse of backupFile. If a .bak exists, the current file is deleted and the backup takes
	   * its name. With no .bak, nothing changes.
	   */
	  public static void restoreFile(String paramString1, String paramString2)
	    throws IOException
	  {
	    try
	    {
	      FileConnection localFileConnection = (FileConnection)Connector.open(paramString1 + paramString2 + ".bak", 3);
	      FileConnection  localFileConnection1 = null;
	      if (localFileConnection.exists()) {
	        localFileConnection1 = (FileConnection)Connector.open(paramString1 + paramString2, 3);
	        if (localFileConnection1.exists())
	          localFileConnection1.delete();
	        localFileConnection1.close();
	        localFileConnection.rename(paramString2);
	      }
	      localFileConnection.close();
	    } catch (Exception localException) {
	      throw new IOException(localException.getMessage());
	    }
	  }

	  /**
	   * Empties the directory but keeps the directory itself, because the last argument is false.
	   * Returns false on any exception.
	   */
	  public static boolean clearDirectory(String paramString)
	  {
	    try {
	      FileConnection localFileConnection = (FileConnection)Connector.open(paramString);
	      deleteRecursive(localFileConnection, paramString, null, false);
	      localFileConnection.close();
	      return true;
	    } catch (Exception localException) {
	    }
	    return false;
	  }

	  /**
	   * paramString1 must be the URL of the directory, ending in "/", because list() returns names
	   * relative to it. paramString2 is a list filter, and null means "*". Hidden entries are
	   * included. Subdirectories recurse with true, so they are deleted once emptied. A file that
	   * fails to delete is logged and skipped.
	   */
	  public static void deleteRecursive(FileConnection paramFileConnection, String paramString1, String paramString2, boolean paramBoolean)
	    throws IOException
	  {
	    if (!paramFileConnection.exists())
	      return;
	    Enumeration localEnumeration = null;
	    if (paramString2 == null)
	      localEnumeration = paramFileConnection.list("*", true);
	    else {
	      localEnumeration = paramFileConnection.list(paramString2, true);
	    }
	    FileConnection localFileConnection = null;
	    while (localEnumeration.hasMoreElements()) {
	      String str = paramString1 + (String)localEnumeration.nextElement();
	      localFileConnection = (FileConnection)Connector.open(str);
	      if (localFileConnection.isDirectory()) {
	        deleteRecursive(localFileConnection, str, null, true);
	        continue;
	      }
	      try {
	        localFileConnection.delete();
	        localFileConnection.close();
	      } catch (IOException localIOException1) {
	        localIOException1.printStackTrace();
	        try {
		        localFileConnection.close();
		      } catch (Exception localException) {
		      }
	      }
	    }

	    if (paramBoolean)
	      try {
	        paramFileConnection.delete();
	        paramFileConnection.close();
	      } catch (Exception localException) {
	      } 
	  }

	  /**
	   * A missing file and any error are ignored silently.
	   */
	  public static void deleteFile(String paramString)
	  {
	    FileConnection localFileConnection = null;
	    try
	    {
	      localFileConnection = (FileConnection)Connector.open(paramString);
	      if (localFileConnection.exists())
	        localFileConnection.delete();
	    }
	    catch (Exception localException)
	    {
	      return;
	    } finally {
	      try {
	        localFileConnection.close();
	      } catch (Exception localException1) {
	      }
	    }
	  }

	  /**
	   * Returns true only when it created the directory; false means it already existed. The
	   * hidden flag is applied only to a newly created directory.
	   */
	  public static boolean createFolder(String paramString, boolean paramBoolean) throws IOException {
	    FileConnection localFileConnection = (FileConnection)Connector.open(paramString);
	    if (!localFileConnection.exists()) {
	      localFileConnection.mkdir();
	      localFileConnection.setHidden(paramBoolean);
	      localFileConnection.close();
	      return true;
	    }
	    localFileConnection.close();
	    return false;
	  }

	  /**
	   * Copies the files one level deep from the source into the destination. The destination is
	   * created, or emptied if it already exists. Paths that are equal ignoring case return at
	   * once, because emptying the destination would otherwise delete the source. Data moves in
	   * 4096-byte chunks and every copy is hidden. An IOException stops the copy and is rethrown.
	   */
	  public static void copyDirectory(String paramString1, String paramString2, boolean paramBoolean) throws IOException {
	    if (paramString1.equalsIgnoreCase(paramString2))
	      return;

	    if (!createFolder(paramString2, paramBoolean)) {
	      FileConnection localFileConnection3 = (FileConnection)Connector.open(paramString2);
	      deleteRecursive(localFileConnection3, paramString2, null, false);
	      localFileConnection3.close();
	    }

	    FileConnection ds = (FileConnection)Connector.open(paramString1);
	    // The listing is taken before the source connection is closed. Each file is reopened by
	    // its full URL below.
	    Enumeration localEnumeration = ds.list("*", true);
	    ds.close();

	    FileConnection localFileConnection1 = null;
	    FileConnection localFileConnection2 = null;
	    DataInputStream localDataInputStream = null;
	    DataOutputStream select = null;
	    byte[] arrayOfByte = new byte[4096];
	    int i = 0;
	    try
	    {
	      while (localEnumeration.hasMoreElements()) {
	        String str = (String)localEnumeration.nextElement();
	        localFileConnection1 = (FileConnection)Connector.open(paramString1 + str);
	        localDataInputStream = localFileConnection1.openDataInputStream();
	        localFileConnection2 = (FileConnection)Connector.open(paramString2 + str);
	        localFileConnection2.create();
	        localFileConnection2.setHidden(true);
	        select = localFileConnection2.openDataOutputStream();
	        int j = 0;
	        while ((j = localDataInputStream.read(arrayOfByte, 0, 4096)) != -1) {
	          select.write(arrayOfByte, 0, j);
	        }

	        select.close();
	        localDataInputStream.close();
	        localFileConnection1.close();
	        localFileConnection2.close();
	      }
	    } catch (IOException localIOException) {
	      try {
	        localDataInputStream.close();
	      } catch (Exception localException3) {
	      }
	      try {
	        select.close();
	      } catch (Exception localException4) {
	      }
	      try {
	        localFileConnection1.close();
	      } catch (Exception localException1) {
	      }
	      try {
	        localFileConnection2.close();
	      } catch (Exception localException2) {
	      }
	      throw localIOException;
	    }
	  }

	  /**
	   * Creates the app root and its subfolders. If less than 100000 bytes are free, only the root
	   * is made and isReady stays false. Images are written only when their folder is first
	   * created, so existing files are kept. Any exception ends the method silently.
	   */
	  public static void createAppFolders()
	  {
	    try {
	      FileConnection localFileConnection = (FileConnection)Connector.open(getFolderPath(9));
	      if (!localFileConnection.exists())
	        localFileConnection.mkdir();
	      localFileConnection.close();
	      if (getAvailableSize() < 100000L) {
	        SensorConfig.hasEnoughSpace = false;
	        return;
	      }
	      SensorConfig.hasEnoughSpace = true;

	      localFileConnection = (FileConnection)Connector.open(getFolderPath(5));
	      if (!localFileConnection.exists())
	        localFileConnection.mkdir();
	      localFileConnection.setHidden(true);
	      localFileConnection.close();

	      localFileConnection = (FileConnection)Connector.open(getFolderPath(7));
	      if (!localFileConnection.exists()) {
	        localFileConnection.mkdir();
	        try {
	        	// Each resource string is both the classpath resource name and the target file
	        	// name. One failure skips the remaining images, but the folder stays created.
	        	String mActiveMouthPath = TextResources.get(252);
	        	Image activeMouth = Image.createImage("/" + mActiveMouthPath);
	        	MediaHelper.saveImage(activeMouth, null, activeMouth.getWidth(), activeMouth.getHeight(),getFolderPath(7) + mActiveMouthPath);
	        	
	        	String mHmActiveMouthPath = TextResources.get(253);
	        	Image hmActiveMouth = Image.createImage("/" +  mHmActiveMouthPath);
				MediaHelper.saveImage(hmActiveMouth, null, hmActiveMouth.getWidth(), hmActiveMouth.getHeight(), getFolderPath(7) + mHmActiveMouthPath);
				
				String mMActiveMouthPath = TextResources.get(254);
				Image mActiveMouth = Image.createImage("/" +  mMActiveMouthPath);
				MediaHelper.saveImage(mActiveMouth, null, mActiveMouth.getWidth(), mActiveMouth.getHeight(), getFolderPath(7) + mMActiveMouthPath);
				
				String mLActiveMouthPath = TextResources.get(255);
				Image lActiveMouth = Image.createImage("/" + mLActiveMouthPath);
				MediaHelper.saveImage(lActiveMouth, null, lActiveMouth.getWidth(), lActiveMouth.getHeight(), getFolderPath(7) + mLActiveMouthPath);
				
				String mL1ActiveMouthPath = TextResources.get(256);
				Image l1ActiveMouth = Image.createImage("/" + mL1ActiveMouthPath);
				MediaHelper.saveImage(l1ActiveMouth, null, l1ActiveMouth.getWidth(), l1ActiveMouth.getHeight(), getFolderPath(7) + mL1ActiveMouthPath);
				
				String mL2ActiveMouthPath = TextResources.get(257);
				Image l2ActiveMouth = Image.createImage("/" + mL2ActiveMouthPath);
				MediaHelper.saveImage(l2ActiveMouth, null, l2ActiveMouth.getWidth(), l2ActiveMouth.getHeight(), getFolderPath(7) + mL2ActiveMouthPath);
				
				String mSILActiveMouthPath = TextResources.get(258);
				Image silActiveMouth = Image.createImage("/" +  mSILActiveMouthPath);
				MediaHelper.saveImage(silActiveMouth, null, silActiveMouth.getWidth(), silActiveMouth.getHeight(), getFolderPath(7) + mSILActiveMouthPath);
				
				String mTActiveMouthPath = TextResources.get(259);
				Image tActiveMouth = Image.createImage("/" + mTActiveMouthPath);
				MediaHelper.saveImage(tActiveMouth, null, tActiveMouth.getWidth(), tActiveMouth.getHeight(), getFolderPath(7) + mTActiveMouthPath);
				
				String mDActiveMouthPath = TextResources.get(260);
				Image dActiveMouth = Image.createImage("/" + mDActiveMouthPath);
				MediaHelper.saveImage(dActiveMouth, null, dActiveMouth.getWidth(), dActiveMouth.getHeight(), getFolderPath(7) + mDActiveMouthPath);
				
				String mwActiveMouthPath = TextResources.get(261);
				Image wActiveMouth = Image.createImage("/" +  mwActiveMouthPath);
				MediaHelper.saveImage(wActiveMouth, null, wActiveMouth.getWidth(), wActiveMouth.getHeight(), getFolderPath(7) + mwActiveMouthPath);
				
				String mfActiveMouthPath = TextResources.get(262);
				Image fActiveMouth = Image.createImage("/" + mfActiveMouthPath);
				MediaHelper.saveImage(fActiveMouth, null, fActiveMouth.getWidth(), fActiveMouth.getHeight(), getFolderPath(7) + mfActiveMouthPath);
				
				String md3ActiveMouthPath = TextResources.get(263);
				Image d3ActiveMouth = Image.createImage("/" + md3ActiveMouthPath);
				MediaHelper.saveImage(d3ActiveMouth, null, d3ActiveMouth.getWidth(), d3ActiveMouth.getHeight(), getFolderPath(7) + md3ActiveMouthPath);
				
				String mrActiveMouthPath = TextResources.get(264);
				Image rActiveMouth = Image.createImage("/" + mrActiveMouthPath);
				MediaHelper.saveImage(rActiveMouth, null, rActiveMouth.getWidth(), rActiveMouth.getHeight(), getFolderPath(7) + mrActiveMouthPath);
				
				String muwActiveMouthPath = TextResources.get(265);
				Image uwActiveMouth = Image.createImage("/" + muwActiveMouthPath);
				MediaHelper.saveImage(uwActiveMouth, null, uwActiveMouth.getWidth(), uwActiveMouth.getHeight(), getFolderPath(7) + muwActiveMouthPath);
				
				String mowActiveMouthPath = TextResources.get(266);
				Image owActiveMouth = Image.createImage("/" + mowActiveMouthPath);
				MediaHelper.saveImage(owActiveMouth, null, owActiveMouth.getWidth(), owActiveMouth.getHeight(), getFolderPath(7) + mowActiveMouthPath);
	        }
	        catch (Exception localException)
	        {
	        }
	      }
	      localFileConnection.setHidden(true);
	      localFileConnection.close();

	      localFileConnection = (FileConnection)Connector.open(getFolderPath(4));
	      if (!localFileConnection.exists()) {
	        localFileConnection.mkdir();
	        saveFrameImage();
	      }
	      localFileConnection.setHidden(true);
	      localFileConnection.close();

	      localFileConnection = (FileConnection)Connector.open(getFolderPath(6));
	      if (!localFileConnection.exists()) {
	        localFileConnection.mkdir();
	      }
	      localFileConnection.setHidden(true);
	      localFileConnection.close();

	      localFileConnection = (FileConnection)Connector.open(getFolderPath(0));
	      if (!localFileConnection.exists())
	        localFileConnection.mkdir();
	      localFileConnection.setHidden(true);
	      localFileConnection.close();

	      localFileConnection = (FileConnection)Connector.open(getFolderPath(8));
	      if (!localFileConnection.exists()) {
	        localFileConnection.mkdir();
	      }
	      localFileConnection.setHidden(true);
	      localFileConnection.close(); } catch (Exception localException) {
	    }
	  }

	  public static void saveFrameImage()
	  {
	    try {
	      String mFrameImagePath = TextResources.get(252);
	      Image frame = Image.createImage("/" + mFrameImagePath);
	      MediaHelper.saveImage(frame, null, frame.getWidth(), frame.getHeight(), getFolderPath(4) + "frame.png");
	    } catch (Exception localException) {
	    }
	  }

	  public static String getFolderPath(int paramInt)
	  {
	    String str = MediaHelper.getSystemProperty(dirKeys[0]);
	    if ((str == null) || (str.length() == 0))
	      SensorConfig.noPhotosFolder = true;
	    else {
	      SensorConfig.noPhotosFolder = false;
	    }
	    String localStringBuffer = null;
	    if (SensorConfig.noPhotosFolder)
	    {
	      switch (paramInt) {
	      case 0:
	        localStringBuffer = "file:///Sensor/Messages/";
	        break;
	      case 1:
	        localStringBuffer = "file:///Sensor/Messages/I/";
	        break;
	      case 2:
	        localStringBuffer = "file:///Sensor/Messages/O/";
	        break;
	      case 3:
	        localStringBuffer = "file:///Sensor/Messages/D/";
	        break;

	      case 4:
	        localStringBuffer = "file:///Sensor/MyFolio/";
	        break;
	      case 5:
	        localStringBuffer = "file:///Sensor/Collection/";
	        break;
	      case 6:
	        localStringBuffer = "file:///Sensor/MyFolio/";
	        break;
	      case 7:
	        localStringBuffer = "file:///Sensor/Frames/";
	        break;
	      case 8:
	        localStringBuffer = "file:///Sensor/Temp/";
	        break;
	      case 9:
	    	  localStringBuffer = "file:///Sensor/";
	        break;
	      case 10:
	        localStringBuffer = "file:///Sensor/MyFolio.bak/";
	      }
	    }
	    else
	    {
	      switch (paramInt) {
	      case 0:
	        localStringBuffer=(MediaHelper.getSystemProperty(dirKeys[0])) + "Sensor/" + "Messages" + "/" ;
	        break;
	      case 1:
	    	  localStringBuffer=(MediaHelper.getSystemProperty(dirKeys[0])) + "Sensor/" + "Messages" + "/" + 'I' + "/";
	        break;
	      case 2:
	    	  localStringBuffer=(MediaHelper.getSystemProperty(dirKeys[0])) + "Sensor/" + "Messages" + "/" + 'O' + "/";
	        break;
	      case 3:
	    	  localStringBuffer=(MediaHelper.getSystemProperty(dirKeys[0])) + "Sensor/" + "Messages" + "/" + 'D' + "/";
	        break;
	      case 4:
	    	  localStringBuffer=MediaHelper.getSystemProperty(dirKeys[0]) + "Sensor/" + "MyFolio" + "/";
	        break;
	      case 5:
	    	  localStringBuffer=(MediaHelper.getSystemProperty(dirKeys[0])) + "Sensor/" + "Collection" + "/";
	        break;
	      case 6:
	    	  localStringBuffer=MediaHelper.getSystemProperty(dirKeys[0]) + "Sensor/" + "MyFolio" + "/";
	        break;
	      case 7:
	    	  localStringBuffer=(MediaHelper.getSystemProperty(dirKeys[0])) + "Sensor/" + "Frames" + "/";
	        break;
	      case 8:
	    	  localStringBuffer=MediaHelper.getSystemProperty(dirKeys[0]) + "Sensor/" + "Temp" + "/";
	        break;
	      case 9:
	    	  localStringBuffer=MediaHelper.getSystemProperty(dirKeys[0]) + "Sensor/" ;
	        break;
	      case 10:
	    	  localStringBuffer=MediaHelper.getSystemProperty(dirKeys[0]) + "Sensor/" + "MyFolio" + ".bak" + "/";
	      }
	    }
	    return localStringBuffer;
	  }

	  /**
	   * 12 gives the collection folder plus name + "/", and 11 gives it plus "tmp_" + name + "/".
	   * Any other value returns null.
	   */
	  public static String getTempPath(int paramInt, String paramString)
	  {
	    String localStringBuffer = null;
	    if (paramInt == 12)
	      localStringBuffer=getFolderPath(5) + paramString + "/";
	    else if (paramInt == 11) {
	      localStringBuffer=getFolderPath(5) + "tmp_" + paramString + "/";
	    }
	    return localStringBuffer;
	  }

	  public static Vector getFolderNames()
	  {
	    int i = dirKeys.length;
	    Vector localVector = new Vector();
	    for (int j = 1; j < i; j++) {
	      String str = null;
	      if (SensorConfig.noPhotosFolder)
	        str=("file:///Test" + j + "/");
	      else {
	        str=(MediaHelper.getSystemProperty(dirKeys[j] + ".name"));
	      }
	      if (str.length() > 0) {
	        if (str.indexOf(47) > -1) {
	          int k = str.lastIndexOf(47, str.length());
	          String localObject = str.substring(str.lastIndexOf(47, k - 1) + 1, k);

	          localVector.addElement(localObject);
	        }
	        else
	        {
	          localVector.addElement(str);
	        }
	      }
	    }

	    return localVector;
	  }

	  /**
	   * Empty property values are skipped, so the result can be shorter than dirKeys.length - 1.
	   */
	  public static Vector getFolderPaths()
	  {
	    int i = dirKeys.length;
	    Vector localVector = new Vector();
	    for (int j = 1; j < i; j++) {
	      String str = null;
	      if (SensorConfig.noPhotosFolder)
	        localVector.addElement("file:///Test" + j+ "/");
	      else {
	        str=(MediaHelper.getSystemProperty(dirKeys[j]));

	        if (str.length() > 0) {
	          localVector.addElement(str);
	        }
	      }
	    }
	    return localVector;
	  }

	  /**
	   * Writes the buffer as a single writeUTF record to dir + name and creates the directory if
	   * needed. If the directory already existed, the old file is first moved to name.bak. bool2
	   * is true only while that backup exists and the new content is not yet written. The .bak is
	   * deleted after a successful write. writeUTF refuses text longer than 65535 encoded bytes
	   * with an IOException, which takes the restore path. Synchronized together with loadBuffer,
	   * so a load cannot run between the backup and the write.
	   */
	  public static synchronized void saveBuffer(String paramString1, boolean paramBoolean, String paramString2, StringBuffer paramStringBuffer) throws IOException
	    {
	    FileConnection localFileConnection = null;
	    DataOutputStream localDataOutputStream = null;

	    boolean bool1 = false;
	    boolean bool2 = false;
	    try
	    {
	      bool1 = createFolder(paramString1, paramBoolean);
	      if (!bool1) {
	        backupFile(paramString1, paramString2);
	        bool2 = true;
	      }
	      localFileConnection = (FileConnection)Connector.open(paramString1 + paramString2);
	      // create() needs the file to be absent. That holds here: either the directory is new, or
	      // the old file was just renamed to .bak.
	      localFileConnection.create();
	      localFileConnection.setHidden(true);
	      localDataOutputStream = localFileConnection.openDataOutputStream();
	      localDataOutputStream.writeUTF(paramStringBuffer.toString());
	      bool2 = false;
	      if (!bool1)
	        deleteFile(paramString1 + paramString2 + ".bak");
	    } catch (IOException localIOException) {
	      // a backup was made but the new content was not written: put the backup back
	      if (bool2)
	        try {
	          restoreFile(paramString1, paramString2);
	        } catch (IOException localIOException3) {
	        }
	      throw localIOException;
	    }
	    finally
	    {
	      try {
	        localDataOutputStream.close();
	      } catch (Exception localException5) {
	      }
	      try {
	        localFileConnection.close();
	      } catch (Exception localException6) {
	      } 
	    }
	  }

	  /**
	   * Returns null if the file does not exist. Otherwise it reads one writeUTF record. A buffer
	   * that is passed in is cleared, refilled and returned; if none is passed, a new one is
	   * created.
	   */
	  public static synchronized StringBuffer loadBuffer(String paramString1, String paramString2, StringBuffer paramStringBuffer) throws IOException {
		FileConnection localFileConnection = null;
	    DataInputStream localDataInputStream = null;
	    try {
	      localFileConnection = (FileConnection)Connector.open(paramString1 + paramString2);
	      if (!localFileConnection.exists()) {
	        return null;
	      }
	      localDataInputStream = localFileConnection.openDataInputStream();
	      if (paramStringBuffer == null)
	        paramStringBuffer = new StringBuffer(localDataInputStream.readUTF());
	      else {
	        if (paramStringBuffer.length() > 0)
	          paramStringBuffer.delete(0, paramStringBuffer.length());
	        paramStringBuffer.append(localDataInputStream.readUTF());
	      }
	    } finally {
	      try {
	        localDataInputStream.close();
	      } catch (Exception localException1) {
	      }
	      try {
	        localFileConnection.close();
	      } catch (Exception localException2) {
	      }
	    }
	    return paramStringBuffer;
	  }

	}
