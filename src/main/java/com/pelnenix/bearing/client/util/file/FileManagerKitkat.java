package com.pelnenix.bearing.client.util.file;

import java.io.File;

/**
 * Free-space check for API level 19, through the file's usable space.
 */
public class FileManagerKitkat implements FileManager.FileManagerImpl {

    @Override
    public boolean pathHasFreeSpace(String path) {
        return new File(path).getUsableSpace() > FileManagerCompat.MINIMUM_FREE_BYTES;
    }
}
