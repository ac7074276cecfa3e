/*
 * A lazily created singleton that finds a host's screen by having the PackageManager resolve a
 * VIEW intent, limited to this package, for a URL built from the app's scheme and the host alone.
 */
package com.pelnenix.bearing.client.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Maps the host of an nx:// URL to the activity of its screen. The map is the manifest: each
 * screen's activity declares a VIEW intent filter for <cc_url_scheme>://<host>, so a host is known
 * exactly when an activity of this app takes it.
 */
public class UrlMap {

    private static UrlMap instance;

    /**
     * @return the shared map
     */
    public static synchronized UrlMap getInstance() {
        // getInstance is synchronized, so concurrent first calls still create only one instance.
        if (instance == null) {
            instance = new UrlMap();
        }
        return instance;
    }

    /**
     * @return the class name of the activity that shows the URL's screen, or null when no screen
     * takes its host
     */
    public String getActivityClassName(String url) {
        Context context = ApplicationDelegate.getContext();
        Uri uri = new Uri.Builder()
                .scheme(context.getString(R.string.cc_url_scheme))
                .authority(Uri.parse(url).getHost())
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Limited to this package, so another app's activity is never returned.
        intent.setPackage(context.getPackageName());
        // MATCH_DEFAULT_ONLY counts only activities that declare CATEGORY_DEFAULT, the ones that
        // startActivity with an implicit intent would reach.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (info == null || info.activityInfo == null) ? null : info.activityInfo.name;
    }

    /**
     * @return whether an activity of this app shows the URL's screen
     */
    public boolean isController(String url) {
        return getActivityClassName(url) != null;
    }

    /**
     * Every screen, one made of a fragment too, is reached through the activity that hosts it, so
     * no URL names a bare fragment.
     *
     * @return false
     */
    public boolean isFragment(String url) {
        return false;
    }
}
