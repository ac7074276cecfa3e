/*
 * Runs the runtime-permission flow for one activity. requestPermission answers at once when the
 * permission is already held; otherwise it stores the delegate under the request code and asks the
 * system. The activity must forward its onRequestPermissionsResult here. That method looks up the
 * stored delegate and removes it before calling it, so each stored delegate is answered at most
 * once.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

/**
 * Asks an activity's user for runtime permissions and tells each request's delegate the answer.
 */
public class PermissionManager {

    private final Activity activity;
    /**
     * Waiting delegates keyed by request code. Reusing a code before its answer arrives replaces
     * the earlier delegate, which then never hears back.
     */
    private final SparseArray<PermissionDelegate> delegates = new SparseArray<PermissionDelegate>();

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Tells the delegate at once if the permission is held; otherwise asks the user, and the
     * delegate is told when the activity passes the answer to onRequestPermissionsResult.
     *
     * @param requestCode the request's code, also that of the activity's answer
     */
    public void requestPermission(int requestCode, String permission, PermissionDelegate delegate) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            // Already granted: no dialog is shown and nothing is stored.
            delegate.onPermissionGranted();
        } else {
            delegates.put(requestCode, delegate);
            // Asks for one permission per request, so only grantResults[0] is read.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * Hands the user's answer to the request's delegate.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionDelegate delegate = delegates.get(requestCode);
        if (delegate == null) {
            // Codes this manager never stored, or has already answered, are ignored.
            return;
        }
        delegates.remove(requestCode);
        // An empty results array counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            delegate.onPermissionGranted();
        } else {
            delegate.onPermissionDenied();
        }
    }
}
