/*
 * Applies the same free-space test as FileManagerCompat, but reads the available bytes through
 * StatFs.
 */
package com.pelnenix.bearing.client.util.file;

import android.os.StatFs;

/**
 * Free-space check for API level 19, through StatFs.
 */
public class FileManagerKitkat implements FileManager.FileManagerImpl {

    @Override
    public boolean pathHasFreeSpace(String path) {
        // Uses FileManagerCompat's threshold, so both implementations draw the line at the same
        // number of bytes.
        return new StatFs(path).getAvailableBytes() > FileManagerCompat.MINIMUM_FREE_BYTES;
    }
}
