/*
 * Estimates a bitmap's size at four bytes per pixel and compares it with the heap that can still
 * be used before the runtime's maximum. A checked error is thrown when it would not fit.
 */
package com.pelnenix.util;

/**
 * Tells before a bitmap is made whether the heap has room for it.
 */
public class MemoryChecker {

    private static final int BYTES_PER_PIXEL = 4;

    /**
     * Thrown when a bitmap of the asked size would not fit in the free heap.
     */
    public static class MemoryCheckError extends Exception {
        public MemoryCheckError(String message) {
            super(message);
        }
    }

    /**
     * @throws MemoryCheckError when an ARGB bitmap of width x height does not fit in the heap that
     * is still free
     */
    public static void canAllocateBitmap(int width, int height) throws MemoryCheckError {
        Runtime runtime = Runtime.getRuntime();
        // Widening to long before multiplying avoids int overflow: 30000 x 30000 x 4 is
        // 3,600,000,000, which is beyond int's range.
        long needed = (long) width * height * BYTES_PER_PIXEL;
        // Usable space is the maximum heap minus what is in use now (allocated minus the allocated
        // part still free), so heap not yet claimed from the system counts as free.
        long free = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        if (needed > free) {
            throw new MemoryCheckError(String.format("%dx%d needs %d bytes, %d free", width, height, needed, free));
        }
    }
}
