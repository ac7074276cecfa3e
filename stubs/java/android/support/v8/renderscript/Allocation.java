/*
 * Stand-in for the support library's android.support.v8.renderscript.Allocation (not served
 * here): holds a copy of a bitmap's pixels as ARGB ints, which a script reads and writes through
 * this stand-in's own accessors getWidth, getHeight, getPixels and setPixels.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * Keeps a copy of a bitmap's pixels as an int array in Java memory in this stub, unlike the
 * support library, whose allocations live in RenderScript memory.
 */
public class Allocation {

    /** The allocation is used by scripts. */
    public static final int USAGE_SCRIPT = 0x0001;

    /** Whether mipmaps are made; none are here. */
    public enum MipmapControl {
        MIPMAP_NONE
    }

    private int[] pixels;
    private int width;
    private int height;

    private Allocation(int[] pixels, int width, int height) {
        setPixels(pixels, width, height);
    }

    /**
     * Copies the pixels of bitmap into a new allocation of its size.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips,
            int usage) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // The rs, mips and usage arguments are ignored here, while the library's createFromBitmap
        // uses them to set up the allocation.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new Allocation(pixels, width, height);
    }

    /**
     * Copies the pixels into bitmap, which must have this allocation's size.
     */
    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** This stand-in's own: the width in pixels. */
    public int getWidth() {
        return width;
    }

    /** This stand-in's own: the height in pixels. */
    public int getHeight() {
        return height;
    }

    /** This stand-in's own: the ARGB pixels, row by row (index y * width + x). */
    public int[] getPixels() {
        return pixels;
    }

    /** This stand-in's own: replaces the pixels and size. */
    public void setPixels(int[] argb, int width, int height) {
        this.pixels = argb;
        this.width = width;
        this.height = height;
    }
}
