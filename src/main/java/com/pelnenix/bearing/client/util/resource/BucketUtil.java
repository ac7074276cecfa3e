/*
 * Maps the device's screen density to a named bucket from ldpi to xxhdpi. It uses that name to
 * build drawable directory names and server asset suffixes, and to fill the ":size" token in asset
 * URLs. The bucket is computed from the application context's display metrics on first use. It is
 * then cached in a static field, so later calls return the same string without reading the metrics
 * again.
 */
package com.pelnenix.bearing.client.util.resource;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.StringUtility;

import java.util.Locale;

public abstract class BucketUtil
{
    /**
     * Lowercase bucket name; null until the first getBucket call fills it.
     */
    private static String _resourceBucket;

    public static String getResourceBucketDir()
    {
        // e.g. an xhdpi device gives "drawable-xhdpi".
        return "drawable-" + getBucket();
    }

    public static String getServerAssetPostfix()
    {
        return "android-" + getBucket();
    }

    /**
     * ApplicationDelegate.getContext() must already return a usable context the first time this
     * runs.
     */
    static String getBucket()
    {
        if (_resourceBucket == null)
        {
            // figure out what bucket we fall in to.
            Resources resources = ApplicationDelegate.getContext().getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            DisplayBucket dp = BucketUtil.DisplayBucket.valueOf(metrics.densityDpi);
            // Locale.ENGLISH keeps the lowercase name independent of the device locale, so it
            // always matches directory and asset names.
            String bucketName = dp.toString().toLowerCase(Locale.ENGLISH);
            _resourceBucket = bucketName;
        }

        return _resourceBucket;
    }

    public static String parseBucketFlag(String url)
    {
        // String.replace substitutes every ":size" occurrence; null or empty input is returned as
        // is.
        if (!StringUtility.isNullOrEmpty(url) && url.contains(":size"))
            url = url.replace(":size", BucketUtil.getServerAssetPostfix());

        return url;
    }

    public static String parseThumbBucketFlag(String url)
    {
        // e.g. "img-:size.png" on an hdpi device becomes "img-thumb-android-hdpi.png".
        if (!StringUtility.isNullOrEmpty(url) && url.contains(":size"))
            url = url.replace(":size", String.format("thumb-%s", BucketUtil.getServerAssetPostfix()));

        return url;
    }

    /**
     * If passed a relative image path, prepend the correct bucket directory, only if it doesn't already
     * begin with 'drawable'.
     *
     * @return The input string with 'drawable-ldpi/' (or whatever bucket is correct) prepended to it if needed.
     */
    public static String addBucketPrefixIfNeeded(String relativePath)
    {
        // Null comes back as null; e.g. "icons/a.png" on an mdpi device becomes
        // "drawable-mdpi/icons/a.png".
        if (relativePath != null && !relativePath.startsWith("drawable"))
            relativePath = getResourceBucketDir() + "/" + relativePath;

        return relativePath;
    }

    public enum DisplayBucket
    {
        /**
         * Each constant holds its nominal density in dpi; nearest relies on these values as
         * thresholds.
         */
        LDPI(120), MDPI(160), HDPI(240), XHDPI(320), XXHDPI(480);

        private final int _value;

        DisplayBucket(int value)
        {
            _value = value;
        }

        public int value()
        {
            return _value;
        }


        public static DisplayBucket valueOf(int density)
        {
            DisplayBucket bucket = null;
            switch (density)
            {
                case 120:
                    bucket = LDPI;
                    break;
                case 160:
                    bucket = MDPI;
                    break;
                case 240:
                // 213 is listed explicitly because nearest would round it down to MDPI (213 is
                // below 240 but at least 160); here it maps up to HDPI instead.
                case 213:
                    bucket = HDPI;
                    break;
                case 320:
                    bucket = XHDPI;
                    break;
                case 480:
                    bucket = XXHDPI;
                    break;
                default:
                    // Unlisted densities round down, e.g. 400 gives XHDPI, 640 gives XXHDPI and
                    // 100 gives LDPI.
                    bucket = nearest(density);
                    break;
            }

            return bucket;
        }

        // Returns the largest bucket not above the given density, or LDPI
        protected static DisplayBucket nearest(int density)
        {
            // Thresholds are tested from highest to lowest, so the first one met wins; anything
            // under 160, including zero or negative input, ends in LDPI.
            return density >= XXHDPI.value() ? XXHDPI :
                density >= XHDPI.value() ? XHDPI :
                density >= HDPI.value() ? HDPI :
                density >= MDPI.value() ? MDPI : LDPI;
        }
    }
}
