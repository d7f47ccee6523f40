/*
 * Resolves the application's storage folders under a device root read from system properties, and
 * provides file and directory helpers over JSR-75 FileConnection. getFolderPath turns a path index
 * into a folder URL ending in "/". It also sets Config.useTestPaths, which getRootNames and
 * getRootPaths read afterwards, so it must have been called before them. setupStorage builds the
 * folder tree on those paths and seeds frame images, while copyDirectory, deleteTree and the
 * backed-up string writer work on the URLs it yields. Most helpers swallow I/O errors and return
 * 0, -1 or false instead.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.sensor.Config;
import com.nokia.mid.appl.sensor.ResourceNames;

public final class FileUtil {
    // PATH INDEXES
    public final static int MESSAGES_ROOT = 0;
    public final static int MESSAGES_INCOMING = 1;
    public final static int MESSAGES_OUTGOING = 2;
    public final static int MESSAGES_DRAFT = 3;
    public final static int MYFOLIO_ROOT = 4;
    public final static int SESSIONSFOLDER = 5;
    /**
     * Resolves to the same folder as MYFOLIO_ROOT in both path modes.
     */
    public final static int INBOXES_CACHE = 6;
    public final static int FRAMES_ROOT = 7;
    public final static int TEMP_ROOT = 8;
    public final static int SENSOR_ROARMING = 9;
    public final static int BACKUPTMP_MYFOLIO_ROOT = 10;
    /**
     * Neither this nor SESSIONSFOLDER_BOTH has a case in getFolderPath, which returns null for
     * them; they are only meaningful as the sessionType of getSessionPath.
     */
    public final static int SESSIONSFOLDER_TMP = 11;
    public final static int SESSIONSFOLDER_BOTH = 12;

    
    /**
     * System property keys for device roots. Index 0 is read by getFolderPath through the
     * MESSAGES_ROOT constant, which happens to equal 0; getRootNames and getRootPaths skip it and
     * only use entries 1 to 3.
     */
    public final static String[] rootDirs = new String[]{
        "fileconn.dir.photos",          // 0
        "fileconn.dir.videos",          // 1
        "fileconn.dir.music",           // 2
        "fileconn.dir.memorycard"       // 3
    };    

    /**
     * Free bytes on the volume holding the Sensor folder, or 0 if the folder cannot be opened, so
     * a missing folder reads as "no space".
     */
    public static long getAvailableSize() {
    	try{
	    	String folder = FileUtil.getFolderPath(SENSOR_ROARMING);
	    	FileConnection fc = (FileConnection) Connector.open(folder, Connector.READ);
		    long space = fc.availableSize();
		    fc.close();
		    return space;
        }catch (IOException e){
		    return 0;
        }       
    }

    /**
     * Total size of the Sensor folder tree, with the same 0-on-failure rule as getDirectorySize.
     */
    public static long getSensorDirSize() {             
        String folder = getFolderPath(SENSOR_ROARMING);
        long size = getDirectorySize(folder);
        return size;
    }
    
    public static long getDirectorySize(String folder) {
    	try{
	    	FileConnection fc = (FileConnection) Connector.open(folder, Connector.READ);
	        // Passing true counts hidden files too, which matters because setupStorage hides most
	        // subfolders; -1 is mapped to 0 below so callers never see a negative size.
	        long size = fc.directorySize(true);        
	        if(size == -1 ){
	        	size = 0;
	        }
	        fc.close();
	        return size;
    	}catch (IOException e){
		    return 0;
    	}
    }
    
    /**
     * Returns the byte size of a file, or -1 when the name is null, empty or starts with "null",
     * when it cannot be opened, is missing or is a directory. The long size is cast to int.
     */
    public static int getFileSize(String fileString) {
    	FileConnection fconn = null;
    	int size = -1;
    	// Rejects names such as "null/..." that come from concatenating a null folder path, before
    	// any connection is opened.
    	if (fileString == null || fileString.length() <= 0 || fileString.startsWith("null")){
    		return size;
    	}

        try {
            fconn = (FileConnection) Connector.open(fileString, Connector.READ);
            if (fconn.exists() && !fconn.isDirectory()) {
            	size = (int)fconn.fileSize();
            }
        }
        catch (IOException e) {
        }
        finally {
            try {
                if (fconn != null) {
                	fconn.close();
                }
            } catch (IOException e) {
            }
        }

        return size;
    }
    
    /**
     * Empties path but keeps the folder itself. Returns false on the first exception, leaving
     * earlier deletions done.
     */
    public static boolean clearDirectory(String path) {
    	try{
			  FileConnection fc = (FileConnection) Connector.open(path);
			  // currentLevelToo is false so only the contents go; the connection stays open and is
			  // closed here.
			  deleteTree(fc,path, null, false);
			  fc.close();
			  return true;
    	} catch (Exception e) {
		  	return false;
        }
    }

    /**
     * Recursively deletes everything under directory. dirPath must be the URL of that directory
     * ending in "/", since item names are appended directly, and subdirectory names from list()
     * end in "/" so the recursion keeps that form. The extension filter applies only at the top
     * level; subfolders are always emptied completely and removed. A failed file delete is printed
     * and skipped, but a failure to open or list an item propagates.
     */
    public static void deleteTree(FileConnection directory, String dirPath, String fileExtension, boolean currentLevelToo) throws IOException {
        if (!directory.exists()) {
            return;
        }
        Enumeration e;
        // Listing with includeHidden true so hidden files are removed too.
        if (fileExtension == null)
            e = directory.list("*", true);
        else {
            e = directory.list(fileExtension, true);
        }
        FileConnection file = null;
        while (e.hasMoreElements()) {
            String itemName = (String) e.nextElement();
            String newItemPath = dirPath + itemName;

            file = (FileConnection) Connector.open(newItemPath);

            if (file.isDirectory() == true) {
                // Subfolders are passed currentLevelToo true, so the recursive call deletes and
                // closes the connection opened just above.
                deleteTree(file, newItemPath, null, true);
            } else {
                try {
                    file.delete();
                    file.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    try {
                        file.close();
                    } catch (Exception exx) {
                    }
                }
            }

        }
        // Errors deleting the folder itself are ignored; the caller's connection is only closed
        // here when it is true.
        if (currentLevelToo == true) {
            try {
                directory.delete();
                directory.close();
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Deletes a file or empty folder if it exists; every failure, including a failed open, is
     * silently ignored.
     */
    public static void deleteFile(String path) {
    	FileConnection toDelete = null;
    	try{
        	toDelete = (FileConnection)Connector.open(path);
        	if(toDelete.exists()){
        		toDelete.delete();
        	}
    	}catch (Exception e){
		}finally{
			try {
        		toDelete.close();
			} catch (Exception ex) {
			}
    	}
    }
    
    public static boolean createDirectory(String path, boolean hidden) throws IOException {
		  FileConnection fc = (FileConnection) Connector.open(path);
		  if (!fc.exists()){
			  fc.mkdir();
			  fc.setHidden(hidden);
			  fc.close();
			  return true;
		  }
		  // Returns false when the path already exists, and hidden is not applied in that case.
		  // Callers use false to mean "already there".
		  fc.close();
		  return false;
    }
    
    /**
     * Copies only the top-level files of sDirName into dDirName, and every copy is marked hidden.
     * Subdirectories are not descended into; opening a stream on one fails and ends the copy, and
     * that error, like any other I/O error, is thrown. Both names must end with "/", because item
     * names are appended directly. The operation flag is not read.
     */
    public static void copyDirectory(String sDirName, String dDirName, boolean operation) throws IOException {
		if(sDirName.equalsIgnoreCase(dDirName)){
			return;
		}
		
		// an already existing destination is emptied first
	  	if(!createDirectory(dDirName, true)){
    		FileConnection fc = (FileConnection) Connector.open(dDirName);
			deleteTree(fc,dDirName, null, false);
			fc.close();
    	}
    	
        // The listing is taken once before closing the connection, so files added to the source
        // during the copy are not picked up.
        FileConnection dir = (FileConnection) Connector.open(sDirName);
        Enumeration files = dir.list("*", true);
        dir.close();
        
        FileConnection oldFile = null;
        FileConnection newFile = null;
        DataInputStream in = null;
        DataOutputStream out = null;

        int i;
        // Each file streams through a 4 KB buffer; a 10,000 byte file takes three reads of 4096,
        // 4096 and 1808 bytes, then a -1.
        byte[] bytes = new byte[4*1024];
        
        try{
        	 while (files.hasMoreElements()) {
                 String name = (String) files.nextElement();
                 oldFile = (FileConnection) Connector.open(sDirName+name);
                 
                 in = oldFile.openDataInputStream();

                 newFile = (FileConnection) Connector.open(dDirName+name);
                 // create() fails if the target already exists; the destination was emptied above,
                 // so only a duplicate listed name would hit that.
                 newFile.create();
                 newFile.setHidden(true);              
                 
                 out = newFile.openDataOutputStream();

                 while ((i = in.read(bytes, 0, bytes.length)) != -1) {
                     out.write(bytes, 0, i);
                 }
                 out.close();
                 in.close();  
                 oldFile.close();
                 newFile.close();
              }
        }catch(IOException ex){
        	// Each close has its own try because any of the four may still be null or already
        	// closed, depending on which step failed.
        	try{in.close();}catch (Exception e){}
        	try{out.close();}catch (Exception e){}
        	try{oldFile.close();}catch (Exception e){}
        	try{newFile.close();}catch (Exception e){}
        	throw ex;
        }
    }
    
    /**
     * Creates the folder tree and seeds default content, swallowing every error. The Sensor root
     * comes first because getAvailableSize opens it; below 100000 free bytes Config.hasEnoughSpace
     * is cleared and no other folder is created. Each later folder is created only if missing and
     * then marked hidden whether new or not.
     */
    public static void setupStorage(){
        try{
        	FileConnection dir = (FileConnection) Connector.open(getFolderPath(SENSOR_ROARMING));
	        if (!dir.exists()){
	        	dir.mkdir();
	        }
	        dir.close();

		    if(getAvailableSize() < 100000){
		    	Config.hasEnoughSpace = false;
		    	return;
		    }else {
		    	Config.hasEnoughSpace = true;
		    }
        	
        	dir = (FileConnection) Connector.open(getFolderPath(SESSIONSFOLDER));
	        if (!dir.exists()){
	        	dir.mkdir();
	        }
	        dir.setHidden(true);
	        dir.close();

	        dir = (FileConnection) Connector.open(getFolderPath(FRAMES_ROOT));
	        if (!dir.exists()){
	        	dir.mkdir();
	        	// copy the bundled frame images into the new frames folder
	        	try{
	        	    String fileName = ResourceNames.getResourceName(252) ;
			        Image image = Image.createImage("/" + fileName);
			        StorageHelper.saveImageToFile(image, null, image.getWidth(), image.getHeight(), getFolderPath(FRAMES_ROOT) + fileName);
	
	        	    fileName = ResourceNames.getResourceName(253);
			        image = Image.createImage("/" + fileName);
			        StorageHelper.saveImageToFile(image, null, image.getWidth(), image.getHeight(), getFolderPath(FRAMES_ROOT) + fileName);
	
	        	    fileName = ResourceNames.getResourceName(254);
			        image = Image.createImage("/" + fileName);
			        StorageHelper.saveImageToFile(image, null, image.getWidth(), image.getHeight(), getFolderPath(FRAMES_ROOT) + fileName);
	
	        	    fileName = ResourceNames.getResourceName(255);
			        image = Image.createImage("/" + fileName);
			        StorageHelper.saveImageToFile(image, null, image.getWidth(), image.getHeight(), getFolderPath(FRAMES_ROOT) + fileName);
	
	        	    fileName = ResourceNames.getResourceName(256);
			        image = Image.createImage("/" + fileName);
			        StorageHelper.saveImageToFile(image, null, image.getWidth(), image.getHeight(), getFolderPath(FRAMES_ROOT) + fileName);
			        
	        	    fileName = ResourceNames.getResourceName(257);
			        image = Image.createImage("/" + fileName);
			        StorageHelper.saveImageToFile(image, null, image.getWidth(), image.getHeight(), getFolderPath(FRAMES_ROOT) + fileName);
			        
	        	    fileName = ResourceNames.getResourceName(258);
			        image = Image.createImage("/" + fileName);
			        StorageHelper.saveImageToFile(image, null, image.getWidth(), image.getHeight(), getFolderPath(FRAMES_ROOT) + fileName);
			        
	        	    fileName = ResourceNames.getResourceName(259);
			        image = Image.createImage("/" + fileName);
			        StorageHelper.saveImageToFile(image, null, image.getWidth(), image.getHeight(), getFolderPath(FRAMES_ROOT) + fileName);
	
	        	    fileName = ResourceNames.getResourceName(260);
			        image = Image.createImage("/" + fileName);
			        StorageHelper.saveImageToFile(image, null, image.getWidth(), image.getHeight(), getFolderPath(FRAMES_ROOT) + fileName);
			        
	        	    fileName = ResourceNames.getResourceName(261);
			        image = Image.createImage("/" + fileName);
			        StorageHelper.saveImageToFile(image, null, image.getWidth(), image.getHeight(), getFolderPath(FRAMES_ROOT) + fileName);
	
	        	    fileName = ResourceNames.getResourceName(262);
			        image = Image.createImage("/" + fileName);
			        StorageHelper.saveImageToFile(image, null, image.getWidth(), image.getHeight(), getFolderPath(FRAMES_ROOT) + fileName);
	
	        	    fileName = ResourceNames.getResourceName(263);
			        image = Image.createImage("/" + fileName);
			        StorageHelper.saveImageToFile(image, null, image.getWidth(), image.getHeight(), getFolderPath(FRAMES_ROOT) + fileName);
	
	        	    fileName = ResourceNames.getResourceName(264);
			        image = Image.createImage("/" + fileName);
			        StorageHelper.saveImageToFile(image, null, image.getWidth(), image.getHeight(), getFolderPath(FRAMES_ROOT) + fileName);
	
	        	    fileName = ResourceNames.getResourceName(265);
			        image = Image.createImage("/" + fileName);
			        StorageHelper.saveImageToFile(image, null, image.getWidth(), image.getHeight(), getFolderPath(FRAMES_ROOT) + fileName);
	
	        	    fileName = ResourceNames.getResourceName(266);
			        image = Image.createImage("/" + fileName);
			        StorageHelper.saveImageToFile(image, null, image.getWidth(), image.getHeight(), getFolderPath(FRAMES_ROOT) + fileName);
	        	} catch (Exception e){
	        	}//try
	        }//if: frames
	        dir.setHidden(true);
	        dir.close();
	        
	        // A new MyFolio folder gets one frame image; INBOXES_CACHE below resolves to this same
	        // folder, so it already exists by then.
	        dir = (FileConnection) Connector.open(getFolderPath(MYFOLIO_ROOT));
	        if (!dir.exists()){
	        	dir.mkdir();
	        	copyFrameImage();
	        }
	        dir.setHidden(true);
	        dir.close();
	        
	        dir = (FileConnection) Connector.open(getFolderPath(INBOXES_CACHE));
	        if (!dir.exists()){
	        	dir.mkdir();
	        }
	        dir.setHidden(true);
	        dir.close();

	        dir = (FileConnection) Connector.open(getFolderPath(MESSAGES_ROOT));
	        if (!dir.exists()){
	        	dir.mkdir();
	        }
	        dir.setHidden(true);
	        dir.close();

	        dir = (FileConnection) Connector.open(getFolderPath(TEMP_ROOT));
	        if (!dir.exists()){
	        	dir.mkdir();
	        }
	        dir.setHidden(true);
	        dir.close();
        }catch (Exception e){
        }
	}
    
    /**
     * Saves bundled resource 252 into the MyFolio folder as frame.png; any failure is ignored.
     */
    public static void copyFrameImage(){
		try{
    	    String fileName = ResourceNames.getResourceName(252);
	        Image image = Image.createImage("/" + fileName);
	        StorageHelper.saveImageToFile(image, null, image.getWidth(), image.getHeight(), getFolderPath(MYFOLIO_ROOT) + "frame.png");
		} catch (Exception e){
		}
    }
    
    public static String getFolderPath(int folderIndex){
        String fld = null;

        String str = rootDirs[MESSAGES_ROOT];
        str = StorageHelper.getSystemProperty(str);
        // without a photos root the fixed test paths are used
        if(str == null || str.length() == 0){
        	Config.useTestPaths = true;
        }else {
        	Config.useTestPaths = false;
        }
        	
        if(Config.useTestPaths){
	        switch(folderIndex) {
	            case MESSAGES_ROOT: fld = "file:///"+"Sensor"+"/" + "Messages" + "/"; break;
	            case MESSAGES_INCOMING: fld = "file:///"+"Sensor"+"/" + "Messages" + "/" + "I" + "/"; break;
	            case MESSAGES_OUTGOING: fld = "file:///"+"Sensor"+"/" + "Messages" + "/" + "O" + "/"; break;
	            case MESSAGES_DRAFT:    fld = "file:///"+"Sensor"+"/" + "Messages" + "/" + "D" + "/"; break;
	        	case MYFOLIO_ROOT:  	fld = "file:///"+"Sensor"+"/" + "MyFolio"  + "/"; break;
	        	case BACKUPTMP_MYFOLIO_ROOT:  fld = "file:///"+"Sensor"+"/" + "MyFolio"  + ".bak" + "/"; break;
	        	case SESSIONSFOLDER:  	fld = "file:///"+"Sensor"+"/" + "Collection" + "/"; break;
	        	case INBOXES_CACHE:  	fld = "file:///"+"Sensor"+"/" + "MyFolio"  + "/"; break;
	        	case FRAMES_ROOT:  		fld = "file:///"+"Sensor"+"/" + "Frames"  + "/"; break;
	        	case TEMP_ROOT:  		fld = "file:///"+"Sensor"+"/" + "Temp"  + "/"; break;
	        	case SENSOR_ROARMING: 	fld = "file:///"+"Sensor"+"/"; break;
	        }
        }else {
	        switch(folderIndex) {
	            case MESSAGES_ROOT: fld = str + "Sensor/" + "Messages" + "/"; break;
	            case MESSAGES_INCOMING: fld = str + "Sensor/" + "Messages" + "/" + 'I' + "/"; break;
	            case MESSAGES_OUTGOING: fld = str + "Sensor/" + "Messages" + "/" + 'O' + "/"; break;
	            case MESSAGES_DRAFT:    fld = str + "Sensor/" + "Messages" + "/" + 'D' + "/"; break;
	        	case MYFOLIO_ROOT:  	fld = str + "Sensor/" + "MyFolio"  + "/"; break;
	        	case BACKUPTMP_MYFOLIO_ROOT:  fld = str + "Sensor/" + "MyFolio"  + ".bak" + "/"; break;
	        	case SESSIONSFOLDER:  	fld = str + "Sensor/" + "Collection" + "/"; break;
	        	case INBOXES_CACHE:  	fld = str + "Sensor/" + "MyFolio"  + "/"; break;
	        	case FRAMES_ROOT:  		fld = str + "Sensor/" + "Frames"  + "/"; break;
	        	case TEMP_ROOT:  		fld = str + "Sensor/" + "Temp"  + "/"; break;
	        	case SENSOR_ROARMING: 	fld = str + "Sensor/"; break;
	        }
    	}
        return fld;
    }

    public static String getSessionPath(int sessionType, String sessionName){
    	String path = null;
    	if(sessionType == SESSIONSFOLDER_BOTH){
    		path = FileUtil.getFolderPath(FileUtil.SESSIONSFOLDER) + sessionName + "/";
    	}else if(sessionType == SESSIONSFOLDER_TMP){
    		path = FileUtil.getFolderPath(FileUtil.SESSIONSFOLDER) + "tmp_" + sessionName + "/";
    	}
    	return path;
    }

    /**
     * Display names of roots 1 to 3, in rootDirs order. Test mode relies on Config.useTestPaths
     * having been set by an earlier getFolderPath call, and yields Test1 to Test3.
     */
    public static Vector getRootNames() {
        // Getting all avaliable roots
        Vector rootsNames = new Vector();
        int length = rootDirs.length;
        for (int i = 1; i < length; i++) {
            String root = null;
            if(Config.useTestPaths){
            	root = "file:///"+"Test"+i+"/";
            }else {
            	root = rootDirs[i]+".name";
            	root = StorageHelper.getSystemProperty(root);
            }

            if (root.length() > 0){
                if (root.indexOf('/') > -1){
                    int end = root.lastIndexOf('/', root.length());
                    int start = root.lastIndexOf('/', end - 1);
                    root = root.substring(start + 1, end);
                }
                rootsNames.addElement(root);
            }
        }
        return rootsNames;
    }

    public static Vector getRootPaths() {
    	Vector rootsPath = new Vector();
        int length = rootDirs.length;
        for (int i = 1; i < length; i++) {
            if(Config.useTestPaths){
            	rootsPath.addElement("file:///"+"Test"+i+"/");
            }else {
                String root = rootDirs[i];
            	root = StorageHelper.getSystemProperty(root);
        		if (root.length() > 0){
        			rootsPath.addElement(root);
        		}
            }
        }
        return rootsPath;
    }
    
    /**
     * Writes stringToWrite as one writeUTF record to folder+fileName, hidden. If the folder
     * already existed, the old file is first renamed to fileName.bak, after deleting any older
     * .bak. The .bak is deleted once the write succeeds, and on a write failure the partial file
     * is removed and the .bak renamed back before the error is rethrown. Class-level
     * synchronization keeps this from overlapping readBackedUpString.
     */
    public static synchronized void writeBackedUpString(String folder, boolean hidden, String fileName, StringBuffer stringToWrite) throws IOException  {
        FileConnection outFile = null;
        DataOutputStream stream = null;
        boolean makeWriteSuccess = false;
        boolean makeBackupSuccess = false;
        try {
			// A newly created folder cannot hold an earlier file, so no backup step is needed
			// there and makeBackupSuccess stays false.
			if(!createDirectory(folder, hidden)){
				// keep the previous file as <fileName>.bak until the new one is written
				FileConnection backupFile = null;
				try {
					backupFile = (FileConnection) Connector.open(folder + fileName + ".bak", Connector.READ_WRITE);
					if(backupFile.exists()){
						backupFile.delete();
					}
					backupFile.close();
					backupFile = (FileConnection) Connector.open(folder + fileName, Connector.READ_WRITE);
					if(backupFile.exists()){
						backupFile.rename(fileName + ".bak");
					}
					backupFile.close();
					// Set even when no previous file existed; the restore path then finds no .bak
					// and only rethrows.
					makeBackupSuccess = true;
				} catch (Exception e) {
					try {
						backupFile.close();
					} catch (Exception e1) {
					}
					e.printStackTrace();
					// A failure while preparing the backup aborts before the target file is
					// touched.
					throw new IOException(e.getMessage());
				}
			}
			
            outFile = (FileConnection) Connector.open(folder + fileName);
            // create() succeeds here because the old file was just renamed away; writeUTF throws
            // an IOException for strings over 65535 encoded bytes, which takes the restore path.
            outFile.create();
            outFile.setHidden(true);
            stream = outFile.openDataOutputStream();
            stream.writeUTF(stringToWrite.toString());
            makeWriteSuccess = true;
            
            if(makeBackupSuccess){
            	FileUtil.deleteFile(folder + fileName + ".bak");
            }
        }catch (IOException ex) {
        	// Restore only applies when the backup was made and the write did not complete; a
        	// failure after the write succeeds leaves the new file in place.
        	if (makeBackupSuccess & !makeWriteSuccess){
        		// put the backup back in place of the failed file
        		try {
        			FileConnection backupFile = (FileConnection) Connector.open(folder + fileName + ".bak", Connector.READ_WRITE);
        			if(backupFile.exists()){
        				FileConnection brokenFile = (FileConnection) Connector.open(folder + fileName, Connector.READ_WRITE);
        				if(brokenFile.exists()){
        					brokenFile.delete();
        				}
        				brokenFile.close();
        				backupFile.rename(fileName);
        			}
        			backupFile.close();
        		} catch (Exception e) {
        		}
        	}
            throw ex;
        } finally {
            try {
                stream.close();
            } catch (Exception e1) {
            }
            try {
                outFile.close();
            } catch (Exception e1) {
            }
        }
    }
    
    /**
     * Reads the single writeUTF record from folder+fileName and returns it as a new buffer, or
     * null if the file does not exist. The passed buffer is replaced, not filled, so callers must
     * use the return value; read errors propagate after both resources are closed.
     */
    public static synchronized StringBuffer readBackedUpString(String folder, String fileName, StringBuffer stringRead) throws IOException {
        FileConnection inFile = null;
        DataInputStream stream = null;
        try {
            inFile = (FileConnection) Connector.open(folder + fileName);
            if(!inFile.exists()){
            	return null;
            }
            
            stream = inFile.openDataInputStream();
            stringRead = new StringBuffer(stream.readUTF());
            return stringRead;
        } finally {
            try {
                stream.close();
            } catch (Exception e1) {
            }
            try {
                inFile.close();
            } catch (Exception e1) {
            }
        }
    }    
}
