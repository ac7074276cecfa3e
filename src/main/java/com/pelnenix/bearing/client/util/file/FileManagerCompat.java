/*
 * Implements the free-space check by asking the file system how many bytes this app may still use
 * at the path.
 */
package com.pelnenix.bearing.client.util.file;

import java.io.File;

/**
 * Free-space check through the file's usable space.
 */
public class FileManagerCompat implements FileManager.FileManagerImpl {

    /** Space that must stay free after a write: 1 MB. */
    static final long MINIMUM_FREE_BYTES = 1000000L;

    @Override
    public boolean pathHasFreeSpace(String path) {
        // The comparison is strict: exactly 1,000,000 usable bytes counts as not enough.
        return new File(path).getUsableSpace() > MINIMUM_FREE_BYTES;
    }
}
