package com.pelnenix.bearing.client.navigation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.pelnenix.util.CCLogger;

import java.io.File;
import java.util.Hashtable;

/**
 * Builds and reads the app's nx:// URLs, and opens the files that they lead to.
 */
public class NavigatorUrl {

    private static final String TAG = NavigatorUrl.class.getSimpleName();

    public NavigatorUrl() {
    }

    /**
     * @return the URL without the query parameter param; the URL as given when it has none
     */
    public static String strip(String url, String param) {
        Uri uri = Uri.parse(url);
        // Opaque URIs such as mailto: have no query that Uri can read, so they are returned as
        // they are, and so is a URL lacking the parameter.
        if (uri.isOpaque() || uri.getQueryParameter(param) == null) {
            return url;
        }
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!name.equals(param)) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.build().toString();
    }

    /**
     * @return the URL's query parameters by name (decoded); empty for a null URL or one without
     * a query
     */
    public static Hashtable<String, String> parseQueryParameters(String url) {
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        if (url != null) {
            Uri uri = Uri.parse(url);
            if (uri.isHierarchical()) {
                for (String name : uri.getQueryParameterNames()) {
                    // For a repeated name getQueryParameter returns the first value, so ?a=1&a=2
                    // yields a → "1".
                    parameters.put(name, uri.getQueryParameter(name));
                }
            }
        }
        return parameters;
    }

    /**
     * @return the URL of the detail screen of a table's row
     */
    public static String detailUrlWithTableNameAndOid(String tableName, String oid) {
        // Both values are inserted as given, without URL encoding.
        return String.format("nx://detail?tableName=%s&oid=%s", tableName, oid);
    }

    /**
     * @return the URL of a map's screen showing the location on it
     */
    public static String detailMapUrlWithTableNameAndOid(String mapOid, String locationOid) {
        return String.format("nx://detail?tableName=maps&oid=%s&locationOids=%s", mapOid, locationOid);
    }

    /**
     * Opens a downloaded PDF file in an app that shows PDFs.
     *
     * @param path the file's path, in the cache folder
     */
    public void onAssetReady(String path, Context context) {
        // The authority has to match the FileProvider declared as "<package>.files", and the file
        // has to lie under one of its configured paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // The read grant lets the viewer open the content URI. NEW_TASK lets a non-activity
        // Context start the viewer.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "onAssetReady", "No app shows PDF files: " + path);
        }
    }
}
