/*
 * A disk cache with a size limit, where each entry is valueCount files named key.index. New values
 * are written to .tmp files and only replace the old ones when the edit is committed. entries
 * holds each entry's size in access order, and size holds their sum; trimToSize deletes from the
 * least recent end until size is within maxSize. At open, entries are rebuilt from the files
 * sorted by modification time. The public methods and completeEdit lock the cache, and only one
 * Editor can exist per key at a time.
 */
package com.pelnenix.bearing.client.util.cache;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A cache of entries in a directory, each of a fixed number of values stored as files named
 * "<key>.<index>", limited to a total size in bytes: the least recently used entries are removed
 * first. Use order survives a restart through the files' modification times. Keys must be valid
 * file names.
 */
public final class DiskLruCache {

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    /**
     * The sum of the values in entries, changed every time an entry is added, replaced or removed.
     */
    private long size;
    /** Entry sizes in use order, least recent first. */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(16, 0.75f, true);
    /**
     * Keys that have an open Editor; a key leaves this set on commit or abort.
     */
    private final Set<String> editing = new HashSet<String>();

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in a directory, which is made if missing, and reads the complete entries
     * found there.
     *
     * @param appVersion the version of the stored data; unused, the values keep their format
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        // An existing directory is used as is; a mkdirs failure is reported as an IOException.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot make cache directory " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        File[] files = directory.listFiles();
        // Sorted oldest first, so each key goes into entries when the first of its files comes up
        // and older entries end up at the least recent end.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            // Leftover .tmp files from unfinished edits and names with no dot are deleted.
            if (name.endsWith(".tmp") || dot < 0) {
                file.delete();
                continue;
            }
            // The key is everything before the last dot, so "a.b.0" gives the key "a.b".
            String key = name.substring(0, dot);
            // A key with a missing value file is not loaded; its files stay on disk.
            if (!cache.entries.containsKey(key) && cache.isComplete(key)) {
                long entrySize = cache.entrySize(key);
                cache.entries.put(key, entrySize);
                cache.size += entrySize;
            }
        }
        // Files from an earlier, larger limit may exceed maxSize, so the cache is trimmed at once.
        cache.trimToSize();
        return cache;
    }

    private File file(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private boolean isComplete(String key) {
        for (int i = 0; i < valueCount; i++) {
            if (!file(key, i).isFile()) {
                return false;
            }
        }
        return true;
    }

    private long entrySize(String key) {
        long total = 0;
        for (int i = 0; i < valueCount; i++) {
            total += file(key, i).length();
        }
        return total;
    }

    /**
     * @return the entry's values, or null when there is no entry for the key
     */
    public synchronized Snapshot get(String key) throws IOException {
        // With an access-ordered map, this lookup also makes the entry the most recent one.
        if (entries.get(key) == null) {
            return null;
        }
        InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(file(key, i));
            }
        } catch (FileNotFoundException e) {
            for (InputStream in : ins) {
                if (in != null) {
                    in.close();
                }
            }
            remove(key);
            return null;
        }
        // Only the first value file is touched to mark the use on disk.
        file(key, 0).setLastModified(System.currentTimeMillis());
        return new Snapshot(ins);
    }

    /**
     * @return an editor of the entry, or null when it is being edited already
     */
    public synchronized Editor edit(String key) throws IOException {
        // A second edit of the same key gives null until the first Editor commits or aborts.
        if (!editing.add(key)) {
            return null;
        }
        return new Editor(key);
    }

    /**
     * Removes the least recently used entries while the cache is over its size.
     */
    public synchronized void flush() throws IOException {
        trimToSize();
    }

    /**
     * Removes every entry; the cache stays usable.
     */
    public synchronized void delete() throws IOException {
        // The keys are copied first, because remove changes the map, and changing it while
        // iterating would break the iteration.
        for (String key : entries.keySet().toArray(new String[entries.size()])) {
            remove(key);
        }
    }

    private void remove(String key) {
        for (int i = 0; i < valueCount; i++) {
            file(key, i).delete();
        }
        // The entry's size is subtracted only if the key was in the map.
        Long entrySize = entries.remove(key);
        if (entrySize != null) {
            size -= entrySize;
        }
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
        // Stops once size is within the limit, e.g. a limit of 100 with A(60) then B(50) removes
        // only A and leaves 50.
        while (size > maxSize && it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            for (int i = 0; i < valueCount; i++) {
                file(entry.getKey(), i).delete();
            }
            size -= entry.getValue();
            it.remove();
        }
    }

    private synchronized void completeEdit(Editor editor, boolean success) {
        // The key is freed first, so a new edit can start whatever the outcome.
        editing.remove(editor.key);
        for (int i = 0; i < valueCount; i++) {
            File tmp = new File(directory, editor.key + "." + i + ".tmp");
            // On commit, only the indexes that were written replace their old file; the others
            // keep their old value.
            if (success && tmp.isFile()) {
                file(editor.key, i).delete();
                tmp.renameTo(file(editor.key, i));
            } else {
                tmp.delete();
            }
        }
        // The entry counts only when every index has a file; a new key with some values never
        // written is not added.
        if (success && isComplete(editor.key)) {
            long entrySize = entrySize(editor.key);
            Long old = entries.put(editor.key, entrySize);
            // Only the change is added to size, e.g. replacing 40 bytes with 70 adds 30.
            size += entrySize - (old == null ? 0 : old);
            trimToSize();
        }
    }

    /**
     * Writes the values of an entry; they replace the old ones on commit.
     */
    public final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        /**
         * @return a stream writing the value at the index
         */
        public OutputStream newOutputStream(int index) throws IOException {
            // Writes to a .tmp file, so readers see the old value until commit.
            return new FileOutputStream(new File(directory, key + "." + index + ".tmp"));
        }

        public void commit() throws IOException {
            completeEdit(this, true);
        }

        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }

    /**
     * The values of an entry as read; close it when done.
     */
    public static final class Snapshot implements Closeable {
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        public InputStream getInputStream(int index) {
            return ins[index];
        }

        @Override
        public void close() {
            // Closes every stream even when one fails, so one error does not leave the others
            // open.
            for (InputStream in : ins) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing left to release
                }
            }
        }
    }
}
