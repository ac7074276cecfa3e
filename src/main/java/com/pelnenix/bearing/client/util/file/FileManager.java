package com.pelnenix.bearing.client.util.file;

import android.content.Context;
import android.os.Environment;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Android implementation of File Manager. The bundle is considered to be read
 * only.
 */

public class FileManager {
	private static FileManager instance;
	private static final String TAG = FileManager.class.getSimpleName();
	final int SIXTY_FOUR_K_BYTES = 64 * 1024;
	final long MIN_FILE_SIZE_FOR_UPDATES = 1024*1024; //1MB
	private boolean _externalStorageAvailable = false;
	private boolean _externalStorageWriteable = false;

	private FileManagerImpl compatInstance;

	static {
		// The singleton is built at class load, so external storage state is sampled then and only
		// refreshed by calling checkExternalStorage again.
		initializeClass();
	}

	private FileManager() {
		checkExternalStorage();
		// API level 19 gets its own implementation of pathHasFreeSpace; every other level uses the
		// compat one.
		switch(android.os.Build.VERSION.SDK_INT) {
			case 19:
				compatInstance = new FileManagerKitkat();
				break;
			default:
				compatInstance = new FileManagerCompat();
				break;
		}
	}

	private static void initializeClass() {
		if (instance == null)
			instance = new FileManager();
	}

	public static FileManager getInstance() {
		return instance;
	}
	
	public boolean getExternalStorageAvailable() {
		return _externalStorageAvailable;
	}

	// Service method to decide if there is valid external storage attached.
	public void checkExternalStorage() {
		String state = Environment.getExternalStorageState();

		switch (state) {
		case Environment.MEDIA_MOUNTED:
			_externalStorageAvailable = _externalStorageWriteable = true;
			break;
		case Environment.MEDIA_MOUNTED_READ_ONLY:
			_externalStorageAvailable = true;
			_externalStorageWriteable = false;
			break;
		default:
			// Something else (media ejected or removed etc).
			_externalStorageWriteable = false;
			_externalStorageAvailable =  false;
			break;
		}
	}
	

	/** UNZIP METHODS **/


	/**
	 * Unzip a zip archive that is in the assets bundle or on the filesystem to
	 * the root of a storage destination (internal or external).
	 * 
	 * @param fromZipFilePath
	 *            the path of the zipped file
	 * @param toFolderPath
	 *            the internal storage destination path (i.e. the absolute path
	 *            in which the contents of the zip will be inflated).
	 * @param overwriteExisting
	 *            overwrite existing contents
	 * @return the name of the distributed file
	 */
	public String unzipZipArchiveFromPathToPath(String fromZipFilePath,
			String toFolderPath, boolean overwriteExisting) {
		return unzipZipArchiveFromPathToPath(fromZipFilePath, toFolderPath,
				overwriteExisting, null);
	}

	/**
	 * Unzip a zip archive that is in the assets bundle or on the filesystem to
	 * the root of a storage destination (internal or external).
	 * 
	 * @param fromZipFilePath
	 *            the path of the zipped file
	 * @param toFolderPath
	 *            the internal storage destination path (i.e. the absolute path
	 *            in which the contents of the zip will be inflated).
	 * @param overwriteExisting
	 *            overwrite existing contents.
	 * @param delegate
	 *            The delegate will receive updates about the progress of the
	 *            unzip
	 * @return the name of the distributed file
	 */
	public String unzipZipArchiveFromPathToPath(String fromZipFilePath,
			String toFolderPath, boolean overwriteExisting,
			ILongRunningProcessDelegate delegate) {
		return unzipZipArchiveFromPathToPathWithTargetFilename(fromZipFilePath,
				toFolderPath, null, overwriteExisting, delegate);
	}

	/**
	 * See unzipZipArchiveFromPathToPath. This method just adds the ability to
	 * write to a directory and specify the unzipped filename. This is useful
	 * when there is exactly one item within a zip.
	 */
	public String unzipZipArchiveFromPathToPathWithTargetFilename(
			String fromZipFilePath, String toFolderPath, String targetFilename) {
		return unzipZipArchiveFromPathToPathWithTargetFilename(fromZipFilePath,
				toFolderPath, targetFilename, false);
	}

	/**
	 * See unzipZipArchiveFromPathToPath. This method just adds the ability to
	 * write to a directory and specify the unzipped filename. This is useful
	 * when there is exactly one item within a zip.
	 */
	public String unzipZipArchiveFromPathToPathWithTargetFilename(
			String fromZipFilePath, String toFolderPath, String targetFilename,
			boolean overwriteExisting) {
		return unzipZipArchiveFromPathToPathWithTargetFilename(fromZipFilePath,
				toFolderPath, targetFilename, overwriteExisting, null);
	}

    /**
     * Returns a zip stream for a bundle or filesystem path.
     */
    protected ZipInputStream getZipInputStream(String fromZipFilePath) throws IOException{
        ZipInputStream zipStream = null;
        if (fileExistsAtBundlePath(fromZipFilePath)) {
            Context context = ApplicationDelegate.getContext();
            zipStream = new ZipInputStream(new BufferedInputStream(context.getAssets().open(fromZipFilePath)));
        }
        else {
            zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(fromZipFilePath)));
        }

        return zipStream;
    }


    /**
	 * See unzipZipArchiveFromPathToPath. This method just adds the ability to
	 * write to a directory and specify the unzipped filename. This is useful
	 * when there is exactly one item within a zip.
	 * 
	 * @param fromZipFilePath
	 *            the path to the zip file
	 * @param toFolderPath
	 *            the path in which the zip file will be inflated (i.e. this is
	 *            the unzipped containing directory)
	 * @param targetFilename
	 *            just the desired name of the file
	 * @param overwriteExisting
	 *            overwrite the existing file if it exists
	 * @param delegate
	 *            the progress delegate.  It can be null.
	 * @return returns the name of the distributed file.
	 */
	public String unzipZipArchiveFromPathToPathWithTargetFilename(
			String fromZipFilePath, String toFolderPath, String targetFilename,
			boolean overwriteExisting, ILongRunningProcessDelegate delegate) {
		String outFileName = null;

		if (fileExistsAtBundlePath(fromZipFilePath)) {
			outFileName = unzipBundledZipArchive(fromZipFilePath, toFolderPath,
					targetFilename, overwriteExisting, delegate);
		} else {
			outFileName = unzipFilesystemZipArchive(fromZipFilePath,
					toFolderPath, targetFilename, overwriteExisting, delegate);
		}

		return outFileName;
	}

	/**
	 * Unzips archive files saved in the filesystem
	 * 
	 * @param fromZipFilePath
	 *            the path to the zipped file
	 * @param toFolderPath
	 *            the path in which the archive is to be unzipped
	 * @param targetFilename OPTIONAL.  Null is ok.  If there is exactly one entry 
	 * in the zip, you can use this to specify the output filename.
	 * @param overwriteExisting
	 *            overwrite the existing file(s) if it exists
	 * @param delegate
	 *            the progress delegate
	 */
	private String unzipFilesystemZipArchive(String fromZipFilePath,
			String toFolderPath, String targetFilename,
			boolean overwriteExisting, ILongRunningProcessDelegate delegate) {
		if (DebugConstants.DEBUG) {
			CCLogger.log(TAG, "unzipFilesystemZipArchive", String
					.format("fromZipFilePath = %s, toFolderPath = %s, targetFilename = %s, overwriteExisting = %s, delegate = %s",
							fromZipFilePath, toFolderPath, targetFilename,
							overwriteExisting, delegate));
		}

		InputStream is = null;
		OutputStream os = null;
		ZipFile zip = null;
		String outFileName = null;
		int writeCount = 0;

		if (fromZipFilePath != null && toFolderPath != null) {

			if (delegate != null) {
				delegate.processDidUpdateToPercentComplete(this, 0);
			}

			try {
				zip = new ZipFile(fromZipFilePath);
				int entryCount = zip.size();
				int eCount = entryCount;

				for (Enumeration entries = zip.entries(); entries
						.hasMoreElements();) {
					String outputPathToCreate = null;
					ZipEntry entry = (ZipEntry) entries.nextElement();
					long entrySize = entry.getSize();

					// eCount is set once from zip.size() and never decremented, so targetFilename
					// is used only when the archive holds exactly one entry; otherwise every entry
					// keeps its own name.
					if (eCount == 1 && targetFilename != null) {
						outFileName = targetFilename;
					} else {
						outFileName = entry.getName();
					}

					File outFile = new File(toFolderPath, outFileName);
					// The containment check runs before any directory or file is created, so a
					// rejected entry leaves nothing on disk; the thrown IOException ends the whole
					// unzip through the catch below.
					ensureInsideFolder(toFolderPath, outFile, outFileName);

					if (entry.isDirectory()) {
						outputPathToCreate = StringUtility
								.stringByAddingPathComponent(toFolderPath,
										outFileName);
						File outputPath = new File(outputPathToCreate);
						ensureInsideFolder(toFolderPath, outputPath, outFileName);

						// An existing directory is always skipped, whatever overwriteExisting
						// says; only an existing non-directory with overwriting enabled reaches
						// mkdirs.
						if ((outputPath.exists() && overwriteExisting == false)
								|| outputPath.isDirectory()) {
							continue;
						} else {
							// Assume this fails if a dir with same name exists.
							outputPath.mkdirs();
						}
					} else {
						// If that folder already exists this will fail silently.
						outFile.getParentFile().mkdirs();

						// Get rid of old file.
						if (overwriteExisting) {
							// Deleting first lets createNewFile succeed; without overwriting,
							// createNewFile fails on an existing file and only logs, and the
							// FileOutputStream below still truncates and rewrites it.
							outFile.delete();
						}

						if(!outFile.createNewFile())
							CCLogger.error(getClass(), null,
									"failed to create output file.  Does it exist already?");
						
						is = zip.getInputStream(entry);
						os = new FileOutputStream(outFile);
						byte[] buf = new byte[4096];

						long bytesRead = 0;
						int read;
						
						while ((read = is.read(buf)) != -1) {
							bytesRead += read;
							os.write(buf, 0, read);
							
							if (eCount == 1 && entrySize > (MIN_FILE_SIZE_FOR_UPDATES)
									&& delegate != null
									&& bytesRead % SIXTY_FOUR_K_BYTES == 0) {
								if (DebugConstants.DEBUG) {
									CCLogger.log(String.valueOf(bytesRead)
											+ "/"
											+ String.valueOf(SIXTY_FOUR_K_BYTES));
								}

								delegate.processDidUpdateToPercentComplete(this,
										(int)Math.ceil((100 * ((float)bytesRead / (float)entrySize))));
							}
						}

						is.close();
						os.close();
						writeCount++;

						// Update delegate.
						if (delegate != null) {
							// Entry-count progress after each file. Example: 3 of 8 files written
							// gives ceil(37.5) = 38 percent. Directory entries are counted in
							// entryCount but not in writeCount, so this can stay below 100 until
							// the final update.
							updateDelegate(delegate, writeCount, entryCount);
						}
					}
				}// End enumeration
			} catch (Exception e) {
				CCLogger.error(
								TAG,
								"unzipFilesystemZipArchive",
								String.format(
										"Error - failed to unpack file. fromZipFilePath = %s, toFolderPath = %s, targetFilename = %s, overwriteExisting = %s, delegate = %s. Error message = %s",
										fromZipFilePath, toFolderPath,
										targetFilename, overwriteExisting,
										delegate, e.getLocalizedMessage()), e);

				// On failure the delegate gets 100 percent and then an error, and the method
				// returns null so callers can tell the unzip did not finish.
				reportUnzipFailure(delegate, fromZipFilePath, e);

				// is and os are reassigned per entry and closed after each one; the finally block
				// closes any left open by an error.
				return null;
			} finally {
				try {
					if (is != null)
						is.close();
					if (os != null)
						os.close();
					if (zip != null)
						zip.close();
				} catch (IOException e) {
					CCLogger.error(
							TAG,
							"unzipFilesystemZipArchive",
							"failed to close InputStream, OutputStream, or ZipFile");
				}

			}

			// Completion is reported only on the success path; the catch block returns before
			// reaching here.
			if (delegate != null) {
				delegate.processDidUpdateToPercentComplete(this, 100);
				delegate.processDidComplete(this, "Done.");
			}
		}

		return outFileName;
	}

	/**
	 * Unzips a resource file located in the app bundle.
	 * 
	 * @param fromZipFilePath
	 *            the path of the file in the bundle
	 * @param toFolderPath
	 *            the path to the folder to which the zip will be unzipped
	 * @param targetFilename Optional.  Only use when there is exactly 1 thing within the zip file.
	 * @param overwriteExisting
	 *            overwrite the destination file if it exists
	 * @param delegate
	 *            to receive updates
	 */
	private String unzipBundledZipArchive(String fromZipFilePath,
			String toFolderPath, String targetFilename,
			boolean overwriteExisting, ILongRunningProcessDelegate delegate) {

		if (DebugConstants.DEBUG) {
			CCLogger.log(TAG, "unzipBundledZipArchive", String
					.format("fromZipFilePath = %s, toFolderPath = %s, targetFilename = %s, overwriteExisting = %s, delegate = %s",
							fromZipFilePath, toFolderPath, targetFilename,
							overwriteExisting, delegate));
		}

		String outFileName = null;

		if (fromZipFilePath != null && toFolderPath != null) {
			if (delegate != null) {
				delegate.processDidUpdateToPercentComplete(this, 0);
			}

			try {
				ZipInputStream zipStream = getZipInputStream(fromZipFilePath);
				// This is true whenever a stream was opened, so targetFilename, when given,
				// renames every entry, not just a sole one. Callers should pass it only for
				// single-entry archives.
				boolean onlyOneEntry = zipStream != null;
				ZipEntry entry = null;
				String outputPathToCreate = null;

				while ((entry = zipStream.getNextEntry()) != null) {
					long entrySize = entry.getSize();

					if (onlyOneEntry && targetFilename != null) {
						outFileName = targetFilename;
					} else {
						outFileName = entry.getName();
					}

					File outFile = new File(toFolderPath, outFileName);
					ensureInsideFolder(toFolderPath, outFile, outFileName);

					if (entry.isDirectory()) {
						outputPathToCreate = StringUtility
								.stringByAddingPathComponent(toFolderPath,
										outFileName);
						File outputPath = new File(outputPathToCreate);
						ensureInsideFolder(toFolderPath, outputPath, outFileName);

						if ((outputPath.exists() && overwriteExisting == false)
								|| outputPath.isDirectory()) {
							continue;
						} else {
							outputPath.mkdirs();
						}
					} else {
						// If that folder already exists this will fail silently
						outFile.getParentFile().mkdirs();

						// Get rid of old file.
						if (overwriteExisting) {
							outFile.delete();
						}

						if (!outFile.createNewFile())
							CCLogger.error(
									TAG,
									"unzipBundledZipArchive",
									String.format(
											"Error - failed to create output file.  Does it exist already?. outFile = %s",
											outFile));

						OutputStream outStream = new FileOutputStream(outFile);

						final int bufSize = 1024 * 32; //32kb
						byte[] buffer = new byte[bufSize];

						int streamedBytes = 0, bytesRead = 0;

						while ((streamedBytes = zipStream.read(buffer)) > 0) {
							outStream.write(buffer, 0, streamedBytes);
							
							if (delegate != null
									&& entrySize > MIN_FILE_SIZE_FOR_UPDATES) {
								bytesRead+= streamedBytes;
								// Example: with 32 KB reads, bytesRead of 65536 on a 2097152 byte
								// entry reports ceil(100 * 0.03125) = 4 percent; reports come only
								// on exact 64 KB multiples.
								if (bytesRead % SIXTY_FOUR_K_BYTES == 0) {
									if (DebugConstants.DEBUG) {
										CCLogger.log(String.valueOf(bytesRead)
												+ "/"
												+ String.valueOf(SIXTY_FOUR_K_BYTES));
									}

									delegate.processDidUpdateToPercentComplete(
											this, (int)Math.ceil(100 * ((float)bytesRead / (float)entrySize)));
								}
							}
						}

						outStream.close();
					}
				}

				// zipStream is closed only on success; on an exception the stream is left to the
				// catch blocks, which do not close it.
				zipStream.close();
			} catch (IOException e) {
				CCLogger.error(
								TAG,
								"unzipBundledZipArchive",
								String.format(
										"Error unzipping file. fromZipFilePath = %s, toFolderPath = %s, outFileName = %s, targetFilename = %s, overwriteExisting = %s, delegate = %s. Error message = %s",
										fromZipFilePath, toFolderPath,
										outFileName, targetFilename,
										overwriteExisting, delegate,
										e.getLocalizedMessage()), e);

				reportUnzipFailure(delegate, fromZipFilePath, e);
				return null;
			} catch (NullPointerException e) {
				CCLogger.error(
								TAG,
								"unzipBundledZipArchive",
								String.format(
										"Error unzipping file. fromZipFilePath = %s, toFolderPath = %s, outFileName = %s, targetFilename = %s, overwriteExisting = %s, delegate = %s. Error message = %s",
										fromZipFilePath, toFolderPath,
										outFileName, targetFilename,
										overwriteExisting, delegate,
										e.getLocalizedMessage()), e);
			}

			// Reached after a NullPointerException too, so delegates of bundled unzips see "Done."
			// even when the unzip failed that way.
			if (delegate != null) {
				delegate.processDidUpdateToPercentComplete(this, 100);
				delegate.processDidComplete(this, "Done.");
			}
		}

		return outFileName;
	}

	/**
	 * Throws if the given file does not resolve to a location within folderPath.
	 */
	private static void ensureInsideFolder(String folderPath, File file,
			String entryName) throws IOException {
		String base = new File(folderPath).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		// Canonical paths resolve ".." and symlinks, so an entry named like "../x" lands outside
		// base and is rejected. Comparing against base plus a separator keeps a sibling such as
		// "/data/out2" from passing as inside "/data/out". The folder itself is allowed so a "./"
		// style directory entry still passes.
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target folder: " + entryName);
		}
	}

	/**
	 * Update delegate about progress
	 * 
	 * @param delegate
	 *            to receive updates
	 * @param writeCount
	 *            items written so far
	 * @param eCount
	 *            total number of items to write
	 */
	/** Tells the delegate, if any, that the unzip is at its end (100 percent) and failed. */
	private void reportUnzipFailure(ILongRunningProcessDelegate delegate, String fromZipFilePath, Exception e) {
		if (delegate != null) {
			delegate.processDidUpdateToPercentComplete(this, 100);

			delegate.processDidError(this, String.format(
					"Error unpacking file %s", fromZipFilePath), e);
		}
	}

	private void updateDelegate(ILongRunningProcessDelegate delegate,
			int writeCount, int eCount) {
		// Fraction of entries written, in 0..1; eCount must be nonzero, which holds because it is
		// only called after at least one entry was written.
		float eightyPercentMark = (float) writeCount / (float) eCount;

		delegate.processDidUpdateToPercentComplete(this,(int)Math.ceil((100 * eightyPercentMark)));
	}

	/** FILE I/O METHODS **/

	// Forwarder to true copy.
	public static boolean copy(String fromPath, String toPath)
			throws IOException {
		boolean copied;
		File fromFile = new File(fromPath);
		File toFile = new File(toPath);

		int sizeCopied = copy(fromFile, toFile);
		// An empty source file copies 0 bytes and so reports false, the same as a missing source
		// or a directory copy.
		copied = sizeCopied > 0;

		return copied;
	}

	// Copies from one path to another.
	public static int copy(File fromFile, File toFile) throws IOException {
		int size = 0;

		FileOutputStream outStream = null;

		FileInputStream inStream = null;

		String toFolderPath = null;
		String outFileName = null;

		if (fromFile != null && toFile != null) {
			try {
				if (fromFile.exists()) {
					toFolderPath = toFile.getPath();
					outFileName = toFile.getName();

					// mkdirs creates the destination itself as a directory, and delete then
					// removes that last level, leaving only the parents in place.
					toFile.mkdirs();
					toFile.delete();

					if (fromFile.isDirectory()){
						String outputPathToCreate = StringUtility
								.stringByAddingPathComponent(toFolderPath,
										outFileName);
						File outputPath = new File(outputPathToCreate);
						if (!outputPath.exists()) {
							boolean didCreateOutputPath = outputPath.mkdirs();
							if (!didCreateOutputPath) {
								CCLogger.error(TAG, "copy", "FileManager failed to make output path directory");
							}
						}
					}
					else {
						outStream = new FileOutputStream(toFile);
						inStream = new FileInputStream(fromFile);
						byte[] buff = new byte[16384];

						int read = 0;
						while ((read = inStream.read(buff, 0, buff.length)) > 0) {
							size += read;
							outStream.write(buff, 0, read);
						}

						outStream.flush();
					}
				}
			} catch (IOException exception) {
				CCLogger.error(TAG, "copy", String.format(
						"Error copying file. fromFile = %s, toFile = %s. Error message = %s", 
						fromFile, toFile, exception.getLocalizedMessage()), exception);

				// On a failed copy the partial destination is removed before the exception is
				// rethrown to the caller.
				if (toFile != null) {
					// Get rid of old file on failure.
					if (toFile.exists()) {
						toFile.delete();
					}
				}

				// Throw on failure after cleaning up.
				throw exception;
			}
			finally {
				try {
					if (outStream != null)
						outStream.close();
					if (inStream != null)
						inStream.close();
				} catch (IOException e) {
					// Eat exceptions on attempt to close streams.
				}
			}
		}

		return size;
	}
	
	/**
	 * Copy a directory
	 * @param sourceLocation
	 * @param targetLocation
	 * @throws IOException
	 */
	public static void copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation)
			throws IOException {
		
		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < sourceLocation.listFiles().length; i++) {

				copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]),
							new File(targetLocation, children[i]));
			}
		} else {

			InputStream in = new FileInputStream(sourceLocation);

			OutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from input stream to output stream
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
	}

	/**
	 * Copy a file from the bundle to the FS.
	 * @param fromFile
	 * @param toFile
	 * @throws IOException
	 */
	public static void copyFromBundle(String fromFile, String toFile) throws IOException {
		if (DebugConstants.DEBUG) {
			CCLogger.log(TAG, "copyFromBundle", String.format("fromFile = %s, toFile = %s",
					fromFile, toFile));
		}

		InputStream myInput = ApplicationDelegate.getContext().getAssets().open(fromFile);

		// we need the bytes from the App's asset, and create an OuputStream
		// pointing at the location on the device we to store the file
		OutputStream myOutput = new FileOutputStream(toFile);

		// pipe one to the other, reading and writing bytes
		int length = 0;
		final int buffer = 16 * 1024;
		byte[] idbuf = new byte[buffer];

		while ((length = myInput.read(idbuf)) > 0) {
			myOutput.write(idbuf, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * Returns the absolute path to the directory assigned to the app - which
	 * would be a path on the internal storage system
	 */
	public static String getAppInternalStorageRoot() {
		return ApplicationDelegate.getContext().getApplicationInfo().dataDir.toString();
	}

	/**
	 * Returns the absolute path to the directory assigned to the app - which
	 * would be a path on the external storage device
	 */
	public static String getAppSDCardRoot() {
		return Environment.getExternalStorageDirectory().toString()
				+ getAppDataLocalSubdir();
	}

	/**
	 * Get the /Android/data/[package name] for the local subdirectory
	 */
	public static String getAppDataLocalSubdir() {
		return "/Android/data/" + ApplicationDelegate.getContext().getPackageName();
	}

	/**
	 * Get the path to the directory that contains the event assets
	 */
	public static String getAssetAbsolutePath() {
		String toReturn = FileManager.getAppAbsoluteStoragePath();
		toReturn += "/assets/";
		return toReturn;
	}

	/**
	 * Based on the device environment, retrieve the path of the directory to
	 * which the app has both read and write privileges
	 */
	public static String getAppAbsoluteStoragePath() {
		String toReturn;
		// Gather proper external/internal destination path.
		if (FileManager.getInstance().getExternalStorageAvailable()) {
			toReturn = FileManager.getAppSDCardRoot();
		} else {
			toReturn = FileManager.getAppInternalStorageRoot();
		}

		return toReturn;
	}

	/**
	 * Get the path to a directory to which the app has read and write access at
	 * the event subdirectory dedicated to storing assets of event @param
	 * eventOid, with a trailing '/'
	 * 
	 * @param eventOid
	 *            the event OID
	 * @return The file path, with a trailing '/'
	 */
	public static String getEventAssetAbsolutePath(String eventOid) {
		return StringUtility.stringByAddingPathComponent(
				FileManager.getAssetAbsolutePath(), "events/" + eventOid + "/");
	}

	/**
	 * Get the path to a directory to which the app has read and write access at
	 * the event subdirectory dedicated to storing assets of the currently
	 * selected event, with a trailing '/'
	 * 
	 * @return The file path, with a trailing '/'
	 */
	public static String getEventAssetAbsolutePath() {
		return StringUtility.stringByAddingPathComponent(
				FileManager.getAssetAbsolutePath(),
				("events/" + Event.getSelectedEventOid()) + "/");
	}

    static File getTempAbsoluteDir(){
        File dir = ApplicationDelegate.getContext().getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is not available, so the internal
        // cache directory is used instead.
        if (dir == null){
            dir = ApplicationDelegate.getContext().getCacheDir();
        }
        return dir;
    }
	
    public static String getTempAbsolutePath(){
        File dir = getTempAbsoluteDir();

        return dir.getAbsoluteFile() + "/tmp/";
    }

    /**
     * Returns true if the file path refers to a bundle file
     */
    public static boolean isBundlePath(String pathToCheck) {
        boolean bundle = false;
        if (pathToCheck != null) {
            String internalDataPath = FileManager.getAppAbsoluteStoragePath();
            // Any path outside the app storage root counts as a bundle path, including null-free
            // relative asset names; a null path is never a bundle path.
            if (!pathToCheck.startsWith(internalDataPath)) {
                bundle = true;
            }
        }

        return bundle;
    }

    /**
     * Returns true if a bundle path points to a file that can be opened from the assets
     * @param bundlePath - path to the file in the bundle
     */
    public static boolean fileExistsAtBundlePath(String bundlePath) {
        boolean exists = false;
        // Existence is checked by actually opening the asset, so each call costs an open and
        // close.
        if (isBundlePath(bundlePath)) {
            InputStream inStream = null;
            boolean inOpened = false;
            try {
                inStream = ApplicationDelegate.getContext().getAssets().open(bundlePath);
                if (inStream != null) {
                    exists = true;
                    inOpened = true;
                }
            }
            catch (IOException e) {
                CCLogger.warn("FileManager:fileExistsAtBundlePath failed to open " + bundlePath);
            }
            finally {
                if (inOpened) {
                    try {
                        inStream.close();
                    }
                    catch (IOException e) {
                        CCLogger.error("FileManager:encountered exception while tyring to close input stream. " + e.getMessage());
                    }
                }
            }
        }
        return exists;
    }



	/**
	 * Deletes the specified absolute path to a file. Works for directories too.
	 * @param path the absolute path to the file to delete.
	 * @return true if deletion is successful
	 */
	public static boolean deletePath(String path) {
		boolean val = false;

		CCLogger.warn(TAG, "deletePath", "deleting " + path);
		val = deletePath(new File(path));

		return val;
	}

	/**
	 * Deletes the specified absolute path to a file. Works for directories too.
	 * @param path the absolute path to the file to delete.
	 * @return true if deletion is successful
	 */
	public static boolean deletePath(File path) {
		boolean deleted = false;

		if (path.isDirectory()) {
			String[] children = path.list();
			for (String child : children) {
				deleted = deletePath(new File(path, child));
				// Deletion stops at the first child that cannot be deleted, and the method returns
				// false with the remaining entries left in place.
				if (!deleted) {
					return deleted;
				}
			}
		}

		deleted = path.delete();
		return deleted;
	}

	/**
	 * Get the directory for a filename. Can handle full paths.  The string passed in
	 * is not required to exist as a valid path.
	 *
	 * @param fileNameFullPath the path for which you want the directory name
	 * @return the directory name, or null if the path is invalid
	 */
	public String directoryForFile(String fileNameFullPath) {
		String directory = null;

		if (fileNameFullPath != null) {
			int lastSlashIndex = fileNameFullPath.lastIndexOf('/');

			if (lastSlashIndex != -1) {
				directory = fileNameFullPath.substring(0, lastSlashIndex);
			}
		}

		return directory;
	}

	/**
	 * Given a file path, ensure the directory portion exists.
	 */
	public boolean ensureDirectoryExistsForFile(String fileNameFullPath) {
		boolean dirExists = false;

		if (fileNameFullPath != null) {
			// Get the directory part of the path.
			String directoryName = directoryForFile(fileNameFullPath);

			File file = null;

			if (directoryName != null) {
				file = new File(directoryName);
			}

			// Check dir exists.
			if (file != null && file.exists()) {
				dirExists = true;
			}

			if (!dirExists) {
				if (file != null) {
					dirExists = file.mkdirs();
				}
			}
		}

		return dirExists;
	}

	/**
	 * Leverages the File.renameTo method to move a file.  Before moving the file, it renames
	 * out of the way anything already occupying that space.  If the move succeeds, that old
	 * file is deleted.  If the move fails, that old file is dug out and we roll back.
	 *
	 * NOTE: This method assumes both files are on the same partition.  You shouldn't use this
	 * method to move files from the filesystem to a bundle or partitions.
	 *
	 * @param fromFullPath
	 * @param toFullPath
	 * @return true if the file was moved successfully.
	 */
	public boolean moveFileSafely(String fromFullPath, String toFullPath) {
		boolean moved = false;

		if (DebugConstants.DEBUG) {
			CCLogger.log(TAG, "moveFileSafely", String.format("fromFullPath = %s, toFullPath = %s", fromFullPath, toFullPath));
		}

		if (fromFullPath != null && toFullPath != null) {
			File fromFile = new File(fromFullPath);
			if (fromFile.exists()) {
				File toFile = new File(toFullPath);
				File toFileBak = new File(toFullPath + ".bak");

				boolean backupFileExists = false;

				if (toFile.exists()) {
					// The existing target is moved aside to "<target>.bak" so it can be restored
					// if the move fails.
					backupFileExists = toFile.renameTo(toFileBak);
				}

				// mkdirs returns false when the target path already exists, in which case nothing
				// is moved and the method returns false.
				boolean success = toFile.mkdirs();

				if (success) {
					// mkdirs also created the target itself as a directory; remove it so only the parents remain.
					if (toFile.exists() && toFile.isDirectory()) {
						if (!toFile.delete()) {
							CCLogger.error("FileManager:moveFileSafely failed to delete file that was found to be directory");
						}
					}

					if (success) {
						success = fromFile.renameTo(toFile);

						if (!success) {
							CCLogger.error(TAG, "moveFileSafely: ", String.format("failed to move from %s to %s", fromFile, toFile));
						}

					}

					if (success) {
						// If everything went well, we clean up by deleting the backed up file.
						if (toFileBak.isDirectory()) {
							deleteDirectory(toFileBak);
						}
						else if (backupFileExists) {
							if (!toFileBak.delete()) {
								CCLogger.error("FileManager failed to delete backup file");
							}
						}
					}
					else {
						// Try to roll back.
						if (backupFileExists) {
							// Rollback puts the backup back under the original name; if there was
							// no backup, a failed move leaves no target.
							if (!toFileBak.renameTo(toFile)) {
								CCLogger.error("FileManager failed to rename backup file");
							}
						}
					}

					moved = success;

				}
			}
		}

		return moved;
	}

	/**
	 * Deletes a directory recursively.
	 * @param path Directory to delete
	 */
	public boolean deleteDirectory(File path) {
		boolean deleted = false;

		if (path != null) {
			if (path.exists()) {
				File[] files = path.listFiles();
				if (files == null) {
					// listFiles returns null for a plain file or an unreadable directory; the path
					// is renamed with a timestamp suffix first and that renamed file is deleted.
					File renamedfile = new File (path.getAbsolutePath() + System.currentTimeMillis());
					path.renameTo(renamedfile);
					deleted = renamedfile.delete();
				}
				else {
					for(File file : files) {
						if (file.isDirectory()) {
							deleteDirectory(file);
						}
						else {
							boolean dirDidDelete = file.delete();
							if (!dirDidDelete) {
								CCLogger.error("FileManager failed to delete files in directory at path " + path.getAbsolutePath());

							}
						}
					}

					File renamedfile = new File (path.getAbsolutePath() + System.currentTimeMillis());
					// The rename-then-delete is done after the children are removed, so the
					// directory must be empty for delete to succeed.
					path.renameTo(renamedfile);
					deleted = renamedfile.delete();
				}
			}
			else {
				File renamedfile = new File (path.getAbsolutePath() + System.currentTimeMillis());
				path.renameTo(renamedfile);
				deleted = renamedfile.delete();
			}
		}

		return deleted;
	}

	/**
	 * Public method proxy:  return true if the path has free space
	 */
	public boolean pathHasFreeSpace(String path){
        return compatInstance.pathHasFreeSpace(path);
    }

	public interface FileManagerImpl{
		public boolean pathHasFreeSpace(String path);
	}
}
