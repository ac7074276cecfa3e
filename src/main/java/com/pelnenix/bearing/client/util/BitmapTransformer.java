package com.pelnenix.bearing.client.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.rs.ScriptC_rotator;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.MemoryChecker;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.IOException;

/**
 * Transforms bitmaps in different ways to provide the desired effect.
 */
public class BitmapTransformer {

    private static final String TAG = BitmapTransformer.class.getSimpleName();

    /**
     * Maps the EXIF orientation to degrees. An unreadable file, or any orientation not listed
     * here, gives 0.
     */
    private static int getRotation(String path) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
                rotation = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            default:
                break;
            }
        }
        catch (IOException e) {
            CCLogger.warn(TAG, "decodeBitmap", String.format("Unable to determine rotation of image at %s", path));
        }

        return rotation;
    }

    /**
     * A rotation of 0 returns the same instance. Any other value recycles the input and returns a
     * new bitmap, so callers must use only the returned bitmap afterwards.
     */
    public static Bitmap getRotatedBitmap(Bitmap bitmap, int rotation) {
        if (rotation != 0) {
            try {
                RenderScript rs = RenderScript.create(ApplicationDelegate.getContext());
                ScriptC_rotator rotate = new ScriptC_rotator(rs);

                rotate.set_inWidth(bitmap.getWidth());
                rotate.set_inHeight(bitmap.getHeight());
                int rotatedWidth = rotation == 180 ? bitmap.getWidth() : bitmap.getHeight();
                int rotatedHeight = rotation == 180 ? bitmap.getHeight() : bitmap.getWidth();
                Bitmap.Config config = bitmap.getConfig();

                // The input allocation is created before recycle(), while the source pixels can
                // still be read.
                Allocation inAlloc = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

                rotate.set_inImage(inAlloc);

                Bitmap rotatedBitmap = Bitmap.createBitmap(rotatedWidth, rotatedHeight, config);
                Allocation outAlloc = Allocation.createFromBitmap(rs, rotatedBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

                // The requested degrees map to differently named kernels: 90 runs the
                // 270-clockwise kernel and 270 runs the 90-clockwise kernel. Any value other than
                // 90, 180 or 270 runs no kernel.
                switch (rotation) {
                case 90:
                    rotate.forEach_rotate_270_clockwise(outAlloc, outAlloc);
                    break;
                case 180:
                    rotate.forEach_rotate_180(outAlloc, outAlloc);
                    break;
                case 270:
                    rotate.forEach_rotate_90_clockwise(outAlloc, outAlloc);
                default:
                    break;
                }

                outAlloc.copyTo(rotatedBitmap);
                rs.destroy();
                bitmap.recycle();
                bitmap = rotatedBitmap;
            }
            catch (Exception e) {
                CCLogger.warn(TAG, "getRotatedBitmap", "Renderscript Error - " + e.getMessage());
                bitmap = rotateBitmapInMemory(bitmap, rotation);
            }
        }

        return bitmap;
    }

    /**
     * If MemoryChecker refuses the allocation, the input is returned unchanged and not recycled.
     * Otherwise the input is recycled and the rotated copy is returned.
     */
    private static Bitmap rotateBitmapInMemory(Bitmap bitmap, int rotation) {
        try {
            MemoryChecker.canAllocateBitmap(bitmap.getWidth(), bitmap.getHeight());
        }
        catch (MemoryChecker.MemoryCheckError error) {
            CCLogger.warn(TAG, "getRotatedBitmap", "Unable to rotate bitmap - " + error.getMessage());
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        bitmap.recycle();

        return rotatedBitmap;
    }

    public static Bitmap resizeBitmapInMemory(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    /**
     * Generates a properly rotated Bitmap given the path to a file on disk, subsampling toward the maxWidth and maxHeight specified.
     * For example, if you pass in maxWidth: 2048 and maxHeight: 1536, the resulting image may not be exactly those dimensions.
     * Subsampling is only done by powers of 2.  To ensure exact dimensions,
     * use resizeBitmapInMemory instead.  The subsampling will maintain the aspect ratio.
     * @param path The path to an image file on disk.
     * @param maxWidth The target width used to pick the subsample factor.  The resulting image may be larger or smaller.
     * @param maxHeight The target height used to pick the subsample factor.  The resulting image may be larger or smaller.
     * @return the decoded and rotated bitmap, or null if the path is empty or the file cannot be decoded
     */
    public static Bitmap getSizedBitmap(String path, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(path)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This bounds-only pass reads the image size without allocating pixels. If the file
            // can't be decoded, outWidth and outHeight stay at 0 or below and the method returns
            // null.
            options.inJustDecodeBounds = true;
            BitmapFactoryInstrumentation.decodeFile(path, options);

            if (options.outWidth > 0 && options.outHeight > 0) {
                options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inJustDecodeBounds = false;

                //Rotate the decoded bitmap
                int rotation = getRotation(path);
                bitmap = getRotatedBitmap(BitmapFactoryInstrumentation.decodeFile(path, options), rotation);
            }
        }

        return bitmap;
    }

    /**
     * A path containing ":" is treated as "prefix:id", and the part after the first colon is
     * looked up as a MediaStore image id. If no row is found, or DATA is null, the raw uri path is
     * kept. A null uri returns null.
     */
    public static String getPathForGalleryImage(Activity activity, Uri uri) {
        String picturePath = null;
        if (uri != null) {

            if (uri.getPath().contains(":")) {
                // set default path to uri path, in case the lookup below finds nothing
                picturePath = uri.getPath();

                String wholeID = uri.getPath().split(":")[1];

                // Define the where clause.
                String where = MediaStore.Images.Media._ID + "=?";

                // Define the columns to return.
                String[] projection = {MediaStore.Images.Media.DATA};

                // Query for the file path of the media matching the ID.
                ContentResolver contentResolver = activity.getContentResolver();
                Cursor imageCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, new String[]{wholeID}, null);

                if (imageCursor != null) {
                    // Move to the single item in the cursor.
                    if (imageCursor.moveToFirst()) {
                        // Get the file path.
                        int columnIndex = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        String dataPath = imageCursor.getString(columnIndex);
                        if (dataPath != null) {
                            picturePath = dataPath;
                        }
                    }
                    imageCursor.close();
                }
            }
            else {
                // Assign the file path directly.
                picturePath = uri.getPath();
            }
        }
        return picturePath;
    }

    public static Bitmap getSizedBitmap(String path) {
        return getSizedBitmap(path, 2048, 1536);
    }

    public static Bitmap getThumbnail(String path) {
        return getSizedBitmap(path, 200, 200);
    }

    /**
     * Returns a power of two, doubled only while both halved dimensions are still above the
     * request. For example, 4000x3000 with a request of 200x200 gives 8 (a 500x375 result).
     * 4000x3000 with a request of 2048x1536 gives 1, because 1500 is not above 1536.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Height is passed as 0, so only the device width limits the sample size.
     */
    public static Bitmap getBitmapWithFixedDeviceWidth(String path) {
        WindowManager windowManager = (WindowManager) ApplicationDelegate.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        return getSizedBitmap(path, width, 0);
    }
}
