/*
 * Downloads a remote URL into a local file, resuming from the file's current length when it
 * already has bytes. downloadFile drives the work: getConnection opens a GET request,
 * getOutputStream opens the file for append or create, and a 16 KB read/write loop copies the data
 * while reporting progress, errors or completion to a weakly held delegate. An AtomicBoolean,
 * which the caller may supply so one flag can stop several downloads, lets stop() on another
 * thread end the loop between chunks. The result is the local path on success, or null on failure
 * or stop.
 */
package com.pelnenix.net;

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * Class is used for downloading files from a remote server
 * to a local on-device location
 * 
 */
public class LargeFileDownloader {	
	private static final String TAG = LargeFileDownloader.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_FILE_DOWNLOADER;
	protected String _pathRemote = null;
	protected String _pathLocal = null;	
	/**
	 * Held weakly so this object does not keep the delegate alive; once it is collected,
	 * getDelegate returns null and every callback is skipped.
	 */
	protected WeakReference<ILongRunningProcessDelegate> _delegate = null;	
	/**
	 * Nothing here resets the flag, so once it is set, any later downloadFile sharing it still
	 * connects but then reports "download stopped" without reading.
	 */
	protected AtomicBoolean _stop;
	
	/**
	 * Public method to set the delegate of this object
	 */
	public void setDelegate(ILongRunningProcessDelegate DELEGATE) {
		_delegate = new WeakReference<ILongRunningProcessDelegate>(DELEGATE);
	}
	
	public ILongRunningProcessDelegate getDelegate() { 
		return _delegate == null ? null : _delegate.get();
	}

	public String getPathLocal() {
		return _pathLocal;
	}

	/**
	 * 
	 * Constructor
	 */
	public LargeFileDownloader(String pathRemote, String pathLocal) {
		// A private flag, so only this instance's stop() can end the download.
		this(pathRemote, pathLocal, new AtomicBoolean());
	}
	
	public LargeFileDownloader(String pathRemote, String pathLocal, AtomicBoolean killFlag) {
		super();
		initRemotePath(pathRemote);
		_pathLocal = pathLocal;
		_stop = killFlag;
	}
	
	private void initRemotePath(String pathRemoteUnchecked){
		if(StringUtility.startsWithIgnoreCase(pathRemoteUnchecked, "www.")){
			// paths starting with "www." carry no scheme
			_pathRemote="http://" + pathRemoteUnchecked;
		}else{
			_pathRemote=pathRemoteUnchecked;
		}
	}
	
	/**
	 * Returns null without throwing when the file is null or its directory cannot be made. An
	 * existing file is opened in append mode so resumed bytes follow those already on disk. A
	 * failed createNewFile is only logged, and the stream is still opened.
	 */
	protected FileOutputStream getOutputStream(File localDownloadFile) throws IOException {
		FileOutputStream wr=null;

		if (localDownloadFile != null) {

			if (!FileManager.getInstance().ensureDirectoryExistsForFile(_pathLocal)) {
				CCLogger.warn(getClass(), "getOutputStream", "failed to generate directory for " + _pathLocal);
			} else if (!localDownloadFile.exists()) {
				boolean createSuccess = localDownloadFile.createNewFile();
				if (!createSuccess) {
					CCLogger.error("LargeFileDownloader: create file failed");
				}
				wr=new FileOutputStream(localDownloadFile);
			} else { 
				wr=new FileOutputStream(localDownloadFile, true );
			}
		}
		
		return wr;
	}
	
	/**
	 * 
	 * Method executes the download from remote to local
	 */
	public String downloadFile() {
		
		OutputStream wr = null;
		InputStream input = null;
		
		byte[] downloadData = new byte[16 * 1024];
				
		if(_pathLocal == null) {
			return null;
		} else {
			File localDownloadFile = null;
			localDownloadFile = new File(_pathLocal);
		    // length() is 0 for a missing file, so no Range header is sent and the download starts
		    // fresh.
		    long totalDownloadSize = localDownloadFile.length();
		    URLConnection connection = null;
		    try {		    	
				connection = getConnection(_pathRemote, totalDownloadSize);
				// A server that ignores the Range header answers with the whole file, so the partial
				// file is discarded and the download starts over.
				if(totalDownloadSize > 0 && connection instanceof HttpURLConnection
						&& ((HttpURLConnection)connection).getResponseCode() == HttpURLConnection.HTTP_OK) {
					if(!localDownloadFile.delete()) {
						throw new IOException("could not restart download of " + _pathLocal);
					}
					totalDownloadSize = 0;
				}
				// With a Range request the server sends the remaining part only, so the bytes already
				// on disk are added to make the whole file's size.
				int totalContentSize = connection.getContentLength() + (int) totalDownloadSize;	
				input = new BufferedInputStream(connection.getInputStream());
				
				try {
					wr = getOutputStream(localDownloadFile);
				} catch(IOException ex) {
					CCLogger.error(TAG, "downloadFile",
							String.format("encountered error in writing file to disk. file = %s. remote url = %s, Error message = %s",
									localDownloadFile, _pathRemote, ex.getMessage()), ex);
					updatedDelegateWithError(ex);
				}
				
				// Null means the file could not be opened; the delegate was told only if
				// getOutputStream threw.
				if(wr == null) {
					return null;
				}
				
				wr = new BufferedOutputStream(wr,16*1024);
			 	// The flag is checked once per chunk, so stop() takes effect only after the
			 	// current read returns or hits the 8 second read timeout.
			 	while(!isStopped()) {			 		
			 		int localByteCount = input.read(downloadData);
			 		
			 		if(localByteCount == -1) { 
			 			break;
			 		}
			 		
			 		// Progress is computed before this chunk is counted, so it lags one chunk:
			 		// with 8000 of 10000 done it reports 80 while the last 2000 arrive. The end is
			 		// signalled by processDidComplete.
			 		updatedDelegateWithPercentComplete(totalDownloadSize, totalContentSize);
			 		
					// A write failure is reported and ends the download.
					try {
						wr.write(downloadData, 0, localByteCount);
					} catch(Exception ex) {
						CCLogger.error(TAG, "downloadFile",
								String.format("encountered error in writing file to disk. file = %s. remote url = %s, Error message = %s",
										localDownloadFile, _pathRemote, ex.getMessage()), ex);
						updatedDelegateWithError(ex);
						return null;
					}
					
					totalDownloadSize += localByteCount;
				 
					if (DEBUG) {
						CCLogger.log(TAG, "downloadFile", 
								String.format("chunk downloaded = %s  bytes, remote url = %s", String.valueOf(localByteCount), _pathRemote));
					}
			 	}

			 	// Reached when the loop ended on the flag rather than end of stream; the partial
			 	// file is kept, so a later call can resume from its length.
			 	if(isStopped()){
			 		CCLogger.warn(TAG, "downloadFile", "stop was called on download");
					if(getDelegate() != null) {
						getDelegate().processDidError(this,"download stopped",null);
					}
		    		return null;
			 	}
			} catch (IOException ex) {
				CCLogger.error(TAG, "downloadFile",
						String.format("encountered error downloading file = %s. remote url = %s, Error message = %s",
								localDownloadFile, _pathRemote, ex.getMessage()), ex);
				updatedDelegateWithError(new DownloadException(ex.getLocalizedMessage(), ex));
			    return null;
			} finally {
				if(input != null) {
					try {
						input.close();
					} catch (IOException ex) {
						if (DEBUG) {
							CCLogger.log(TAG, "downloadFile: ", ex.getMessage());
						}
					}
				}
				if(connection instanceof HttpURLConnection) {
					((HttpURLConnection)connection).disconnect();
				}
				// Flushing pushes the buffered tail of up to 16 KB to disk on every exit path, so
				// the partial file holds every byte that was counted.
				if(wr != null) {
					try {
						wr.flush();
						wr.close();
					} catch (IOException ex) {
						if (DEBUG) {
							CCLogger.log(TAG, "downloadFile: ", ex.getMessage());
						}
					}
				} 
			}

			updatedDelegateWithProcessComplete();
			
			// An empty body on a fresh download returns null even though processDidComplete was
			// already sent.
			return totalDownloadSize > 0 ? _pathLocal : null;
		}
	}

	/**
	 * Connects before returning so downloadFile can read the response code and content length at
	 * once; both timeouts are 8000 ms.
	 */
	protected URLConnection getConnection(String stringPathRemote, long totalDownloadSize) throws IOException {
		URL url = new URL(stringPathRemote);
		HttpURLConnection connection = (HttpURLConnection)HttpInstrumentation.openConnection(url.openConnection());
		connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);

        connection.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        connection.setRequestProperty("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);

        // add device ID
        String deviceID = WebServiceClientHelper.getInstance().getDeviceUdid();
        if (deviceID != null) {
        	connection.setRequestProperty("Udid", deviceID);
        }

        //ensure it's a GET method
        connection.setRequestMethod("GET");
		    
	    // resume a partial download
	    if(totalDownloadSize > 0) {
	    	// An open-ended range from the current file length to the end; if the server ignores
	    	// it and sends the full body, downloadFile restarts the file from the beginning.
	    	connection.setRequestProperty("Range", "bytes=" + totalDownloadSize + "-");
	    }
	    
		connection.connect();
		return connection;
	}

	protected void updatedDelegateWithPercentComplete(long totalDownloadSize, int totalContentSize) {
		
		if(_delegate != null) {
			// Example: 2500 of 10000 gives 0.25 * 100 = 25. With a zero total, the float division
			// gives NaN or Infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
			updatedDelegateWithPercentComplete((int)(((float)totalDownloadSize/(float)totalContentSize)*100));
		}
	}
	
	protected void updatedDelegateWithPercentComplete(int value) {
		
		if(getDelegate() != null) {
			getDelegate().processDidUpdateToPercentComplete(this, value);
		}
	}

	protected void updatedDelegateWithProcessComplete() {
		
		if(getDelegate() != null) {
			getDelegate().processDidComplete(this, "Done.");
		}	
	}

	protected void updatedDelegateWithError(Exception exception) {
		
		if(getDelegate() != null) {
			// A null exception gets a fixed fallback message instead of a localized one.
			getDelegate().processDidError(this, exception!=null?exception.getLocalizedMessage():
				"Exception downloading file", exception);
		}
	}
	
	public boolean isStopped() {
		return _stop.get();
	}

	public void stop() {
		_stop.set(true);
	}
}
