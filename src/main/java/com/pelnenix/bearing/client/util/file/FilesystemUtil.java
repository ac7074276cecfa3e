/*
 * Static helpers that map relative or URL-like paths to local paths under the app asset folder,
 * and that read and write file data. The path helpers chain. A scheme is stripped or "://" is
 * replaced, the query string is cut off, a bucket prefix may be added, and the result is appended
 * to the asset folder path. The read and write helpers catch I/O and security errors, log a
 * warning and return null or false. Their streams are closed in finally blocks. Also reads
 * packaged assets through Android's AssetManager, sums folder sizes and deletes the oldest file in
 * a folder.
 */
package com.pelnenix.bearing.client.util.file;

import android.content.res.AssetManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class FilesystemUtil {
  public static final String TAG = FilesystemUtil.class.getSimpleName();
  
  /**
   * Returns an absolute path inside the bearing asset folder.  
   * @param relativePath   paths with a scheme or already inside the asset folder are returned unchanged
   */
  public static String getFullLocalPathFor(String relativePath) {
    // Applies the bucket prefix by default, while fileExists defaults to no prefix.
    return getFullLocalPathFor(relativePath, true);
  }
  /**
   * Returns an absolute path inside the bearing asset folder.  
   * @param relativePath   paths with a scheme or already inside the asset folder are returned unchanged
   * @param applyBucket    whether to add the bucket prefix
   */
  public static String getFullLocalPathFor(String relativePath, boolean applyBucket) {
    String toReturn = relativePath;
    if (relativePath != null) {
      // Paths with a scheme are returned unchanged, as is null.
      if (!relativePath.contains("://")) {
        String absPath = FileManager.getAssetAbsolutePath();
        // The test is a substring match, not a prefix match: any path that contains the asset
        // folder path anywhere is returned unchanged.
        if (!relativePath.contains(absPath)) {
          String outPath = FilesystemUtil.stripIllegalCharacters(relativePath);
          // For "img/a.png?v=2", this gives "img/a.png", which may then get a bucket prefix and is
          // appended to the asset folder path.
          outPath = FilesystemUtil.stringByTruncatingQueryStringSuffix(outPath);
          if (applyBucket) {
            outPath = BucketUtil.addBucketPrefixIfNeeded(outPath);
          }
          toReturn = StringUtility.stringByAddingPathComponent(FileManager.getAssetAbsolutePath(), outPath);
        }
      }
    }
  
    return toReturn;
  }
  
  public static boolean fileExists(String fullOrRelativeFileName) {
    return fileExists(fullOrRelativeFileName, false);
  }
  public static boolean fileExists(String fullOrRelativeFileName, boolean applyBucket) {
    boolean toReturn = false;
    
    // A null name maps to a null path, so the result is false.
    String pathToOpen = getFullLocalPathFor(fullOrRelativeFileName, applyBucket);
    if (DebugConstants.DEBUG) {
  		CCLogger.log(
  		  TAG, "fileExists",
        String.format("fullOrRelativeFileName = %s, applyBucket = %s, pathToOpen = %s", fullOrRelativeFileName, applyBucket, pathToOpen)
      );
  	}
		
		if (pathToOpen != null) {  
		  File file = new File(pathToOpen);
		  toReturn = file.exists();
		}
		
		return toReturn;
  }
  
  /**
   * Shrinks potential path down to an android friendly name
   * 
   * Rules - if null return null
   *       - strip off web identifier if it has one
   *       - illegal characters get stripped
   *       - anything past ? gets chopped off
   * @param urlPath the full path to operate on
   */
  public static String sanitizeWebPath(String urlPath) {
    String toReturn;
        
    if (urlPath == null) {
      toReturn = null;
    }
    else {
      toReturn = FilesystemUtil.stripWebIdentifier(urlPath);
      toReturn = FilesystemUtil.stripIllegalCharacters(toReturn);
      toReturn = FilesystemUtil.stringByTruncatingQueryStringSuffix(toReturn);
    }
    
    return toReturn;
  }
  
  /**
   * Given a web resource strip off the scheme
   * @param urlPath  null returns null.  if no web resource then returns urlPath.
   * 
   * Example
   * http://foo.example/cms/apps/views/evt2013/myEvents.json -> foo.example/cms/apps/views/evt2013/myEvents.json
   * /foo/bar/myBear.png --> /foo/bar/myBear.png
   */
  public static String stripWebIdentifier(String urlPath) {
    String toReturn;
    
    if (urlPath == null) {
      toReturn = null;
    }
    else {
      if (urlPath.contains("://")) {
        // Only the first "://" is removed; everything after it is kept as is.
        toReturn =  urlPath.substring(urlPath.indexOf("://") + "://".length());
      }
      else {
        toReturn = urlPath;
      }
    }
    
    return toReturn;
  }
  
  /**
   * Removes illegal characters from filesystem like paths.  
   * Changes http://foo.example/cms/apps/inst.xlsx --> http/foo.example/cms/apps/inst.xlsx
   */
  static String stripIllegalCharacters(String path) {
    String toReturn;
    if (path == null) {
      toReturn = null;
    }
    else {
      if (path.contains("://")) {
        toReturn = path.replace("://", "/");
        toReturn = toReturn.replace("%20", "_");
        toReturn = toReturn.replace("%", "");
      }
      else {
        toReturn = path;
      }
    }
    
    return toReturn;
  }
  
  /**
   * If contains a query string suffix return just the string w/o it
   * @param fullOrRelativePath    http://host.example/foo.png?bearing_resource_types=ET -> http://host.example/foo.png
   */
  public static String stringByTruncatingQueryStringSuffix(String fullOrRelativePath) {
    String toReturn;
    if (fullOrRelativePath == null) {
      toReturn = null;
    }
    else {
      toReturn = fullOrRelativePath;
      // The regex-escaped "?" splits at each question mark, and element 0 is the text before the
      // first one. A string made only of "?" splits to an empty array, because trailing empty
      // strings are removed, so the length check keeps the input unchanged. A string that starts
      // with "?" becomes "".
      String[] urlComponents = fullOrRelativePath.split("\\?");
      if (urlComponents != null && urlComponents.length > 0) {
        toReturn = urlComponents[0];
      }
      
    }
    
    return toReturn;
  }
  
  /**
   * Saves the data to the path using the name
   * @return                       absolute path that was saved or null if problem saving
   */
  public static String saveDataToFile(byte[] data, String fullFileName) {
    String toReturn;
    
    if (fullFileName == null || data == null) {
      toReturn = null;
    }
    else {
      FileOutputStream ops = null;
      boolean logFailure = false;
      Exception exception = null;
      try {
        FileManager fileMgr = FileManager.getInstance();
        // Parent folders are created first so that creating the file and opening the stream can
        // succeed.
        fileMgr.ensureDirectoryExistsForFile(fullFileName);
        
        File theFile = new File(fullFileName);
        if (!theFile.exists()) {
          // A failed createNewFile is only logged; the stream is still opened, and any failure
          // there is caught below.
          boolean success = theFile.createNewFile();
          if (!success) {
            String errMessage = "failed to create file " + theFile.toString();
            CCLogger.error(errMessage);
          }
        }
        // FileOutputStream opened this way replaces existing content rather than appending.
        ops = new FileOutputStream(theFile);
        ops.write(data);
        toReturn = fullFileName;
      } catch (IOException e) {
        logFailure = true;
        exception = e;
        toReturn = null;
      }
      catch (SecurityException e) {
        logFailure = true;
        exception = e;
        toReturn = null;
      }
      finally {
        // Only the two catch blocks set this flag, so a successful write logs nothing.
        if (logFailure) { 
          if (exception != null) {
            String msg = String.format("encountered %s for file %s: %s", 
              exception.getClass().getSimpleName(), fullFileName, exception.getMessage());
            CCLogger.warn(FilesystemUtil.class, "saveDataToFile", msg);
          }
        }
        
        if (ops != null) {
          try {
            ops.close();
          }
          catch (Throwable e) {} /* swallow it */
        }
      }
    }
    
    return toReturn;
  }
  
  public static boolean bundledFileExists(String bundleFileName) {
    boolean toReturn;
    
    if (bundleFileName == null) {
      toReturn = false;
    }
    
    else {
      AssetManager mgr = ApplicationDelegate.getContext().getAssets();
      toReturn = false;
      
      try {
        // Existence is tested by opening the packaged asset; an IOException means it is absent,
        // and an opened stream is closed at once.
        InputStream is = mgr.open(bundleFileName);
        toReturn = true;
        is.close();
      }
      catch (IOException e) {}
    }
    
    return toReturn;
  }
  
  /**
   * Reads the bundled asset at the specified path and returns its data.
   */
  public static byte[] readDataFromBundle(String bundleFileName) {
    byte[] toReturn;
    
    if (bundleFileName == null) {
      toReturn = null;
    }
    else {
      InputStream is = null;
      ByteArrayOutputStream baos = null;
      AssetManager mgr = ApplicationDelegate.getContext().getAssets();
      boolean logFailure = false;
      Throwable error = null;
      try {
        is = mgr.open(bundleFileName);
        if (is != null) {
          baos = new ByteArrayOutputStream();
          byte[] buffer = new byte[256];
          int count;
          // Copies in 256-byte chunks until read returns -1.
          while (-1 != (count = is.read(buffer))) {
            baos.write(buffer, 0, count);
          }
          
          baos.flush();
          toReturn = baos.toByteArray();
        }
        else {
          toReturn = null;
        }
      }
      catch (IOException e) {
        logFailure = true;
        error = e;
        toReturn = null;
      }
      catch (SecurityException e) {
        logFailure = true;
        error = e;
        toReturn = null;
      }
      catch (OutOfMemoryError e) {
        logFailure = true;
        error = e;
        toReturn = null;
      }
      finally {
        if (logFailure) { 
          if (error != null) {
            String msg = "encountered " + error.getClass().getSimpleName() + " with message " + error.getMessage();
            CCLogger.warn(FilesystemUtil.class, "readDataFromBundle", msg);
          }
        }
        
        if (is != null) {
          try {
            is.close();
          }
          catch (Throwable e) {} //swallow this
        }
        
        if (baos != null) {
          try {
            baos.close();
          }
          catch (Throwable e) {} //swallow this
        }
      }
    }
    
    return toReturn;
  }
  
  public static byte[] readDataFromFile(String fullFileName) {
    byte[] toReturn;
    if (fullFileName == null) {
      toReturn = null;
    }
    else {
      FileInputStream fis = null;
      File fconn;
      boolean logFailure = false;
      Throwable error = null;
      toReturn = null;
      try {
        fconn = new File(fullFileName);
        if (fconn.exists()) {
          // The long length is narrowed to int, and only -1 is treated as unreadable; the buffer
          // below is sized to this value.
          int fileSize = (int) fconn.length();

          if (fileSize == -1) {
            toReturn = null;
          }
          else {
            fis = new FileInputStream(fconn);
            toReturn = new byte[fileSize];          
            fis.read(toReturn, 0, fileSize);
          }
        }
        else {
          toReturn = null;
        }
      }
      catch (IOException e) {
        logFailure = true;
        error = e;
      }
      catch (SecurityException e) {
        logFailure = true;
        error = e;
      }
      catch (Throwable e) {
        logFailure = true;
        error = e;
      }
      finally {
        
        if (logFailure) { 
          if (error != null) {
            String msg = "encountered " + error.getClass().getSimpleName() + " with message " + error.getMessage();
            CCLogger.warn(FilesystemUtil.class, "readDataFromBundle", msg);
          }
        }
       
        if (fis != null) {
          try {
            fis.close();
          }
          catch (Throwable e) {} //swallow this
          fis = null;
        }
       
      }
    }
    
    return toReturn;
  }
  
  /**
   * Computes the size of a folder based on its files and subfolders
   */
  public static long getFolderSize(File f) {
    // Recursively adds the lengths of all plain files, so folders themselves add nothing. A null
    // argument, or a folder whose listing returns null, contributes 0.
    long size = 0;
    if (f != null) {
	    if (f.isDirectory()) {
	        File[] filesInDirectory = f.listFiles();
	        if (filesInDirectory != null) {
	          for (File file : filesInDirectory) {
	            size += getFolderSize(file);
	          }
	        }
	    } else {
	        size = f.length();
	    }
    }
    return size;
  }
  
  /**
   * Find the oldest file in the input directory and deletes it.
   */
  public static boolean deleteOldest(File d) {
    boolean success = false;
    if (d.isDirectory()) {
      File oldestFile = null;
      // Files and subfolders are both candidates. On equal modification times the first one listed
      // is kept, and an empty folder yields false.
      for (File f : d.listFiles()) {
        if (oldestFile == null || f.lastModified() < oldestFile.lastModified()) {
          oldestFile = f;
        }
      }
      if (oldestFile != null) {
        // File.delete returns false for a non-empty folder, so an oldest entry that is such a
        // folder is not removed.
        success = oldestFile.delete();
      }
    }
    return success;
  }
}
