package com.pelnenix.bearing.client.util.file;

import android.os.StatFs;

/**
 * Free-space check through StatFs.
 */
public class FileManagerCompat implements FileManager.FileManagerImpl {

    /** Space that must stay free after a write: 1 MB. */
    static final long MINIMUM_FREE_BYTES = 1000000L;

    @Override
    public boolean pathHasFreeSpace(String path) {
        StatFs stat = new StatFs(path);
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() > MINIMUM_FREE_BYTES;
    }
}
