/*
 * Stand-in for the class the RenderScript compiler generates from rotator.rs (RenderScript support
 * is not served here): the rotation kernels run in plain Java on the Allocation stand-in's pixels.
 */
package com.pelnenix.bearing.rs;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Rotates the image set with set_inImage into an output allocation. Each kernel fills every pixel
 * of the output from the input pixel it rotates from, so the output must have the rotated size;
 * the allocation passed as "in" only gives the kernel's range, as in the script. The kernel names
 * count clockwise with the y axis up, so on screen (y down) rotate_90_clockwise turns the image a
 * quarter turn counter-clockwise: BitmapTransformer runs it for EXIF 270 and rotate_270_clockwise
 * for EXIF 90, the same turns as its Matrix fallback.
 */
public class ScriptC_rotator extends ScriptC {

    /**
     * inWidth and inHeight give the input's size, used to bound the source coordinates and index
     * inImage's row-major pixel array; set them and inImage before any forEach call.
     */
    private int inWidth;
    private int inHeight;
    /**
     * Its pixel array must hold inWidth * inHeight values, row by row.
     */
    private Allocation inImage;

    public ScriptC_rotator(RenderScript rs) {
        super(rs);
    }

    public void set_inWidth(int v) {
        inWidth = v;
    }

    public void set_inHeight(int v) {
        inHeight = v;
    }

    public void set_inImage(Allocation v) {
        inImage = v;
    }

    /** Output (x, y) takes input (inWidth - 1 - y, x). */
    public void forEach_rotate_90_clockwise(Allocation ain, Allocation aout) {
        rotate(aout, 90);
    }

    /** Output (x, y) takes input (y, inHeight - 1 - x). */
    public void forEach_rotate_270_clockwise(Allocation ain, Allocation aout) {
        rotate(aout, 270);
    }

    /** Output (x, y) takes input (inWidth - 1 - x, inHeight - 1 - y). */
    public void forEach_rotate_180(Allocation ain, Allocation aout) {
        rotate(aout, 180);
    }

    /**
     * For example, with a 4x2 input at 90 the output must be 2x4, and output (1, 0) takes input (4
     * - 1 - 0, 1) = (3, 1), the pixel at index 1 * 4 + 3 = 7.
     */
    private void rotate(Allocation aout, int degrees) {
        int[] in = inImage.getPixels();
        int outWidth = aout.getWidth();
        int outHeight = aout.getHeight();
        // A new Java array starts zero-filled, so output pixels with no source pixel stay 0.
        int[] out = new int[outWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int sx;
                int sy;
                if (degrees == 90) {
                    sx = inWidth - 1 - y;
                    sy = x;
                } else if (degrees == 270) {
                    sx = y;
                    sy = inHeight - 1 - x;
                } else {
                    sx = inWidth - 1 - x;
                    sy = inHeight - 1 - y;
                }
                // A source outside the input happens only when aout's size does not match the
                // rotated size; such pixels are skipped rather than read out of range.
                if (sx >= 0 && sx < inWidth && sy >= 0 && sy < inHeight) {
                    out[y * outWidth + x] = in[sy * inWidth + sx];
                }
            }
        }
        // All of aout's pixels are replaced at once, with aout's own width and height.
        aout.setPixels(out, outWidth, outHeight);
    }
}
