/*
 * Turns the result of a runtime permission request for one or more permissions into callbacks. A
 * subclass supplies the action for full grant. A partial grant falls through to the denial path
 * unless overridden. On denial, a short toast names each requested permission by the label of its
 * permission group, which is looked up through the package manager.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;

import java.util.Map;

public abstract class PermissionDelegate
{
    private static final String TAG = PermissionDelegate.class.getSimpleName();

    /**
     * Used both to reach the package manager and to show the toast, so it is held for the
     * delegate's lifetime.
     */
    Context context;
    /**
     * Kept in request order; the denial toast lists the names in this same order.
     */
    String[] permissions;

    public PermissionDelegate(Context context, String permission)
    {
        // A single permission is wrapped as a one-element array so both constructors share one
        // path.
        this(context, new String[] {permission});
    }

    public PermissionDelegate(Context context, String[] permissions)
    {
        this.context = context;
        this.permissions = permissions;
    }

    public abstract void onPermissionGranted();

    /**
     * The default ignores the per-permission results in the map and treats a partial grant exactly
     * like a full denial.
     */
    public void onPermissionPartialGranted(Map<String, Integer> permissionResultMap)
    {
        // Define behavior if needed. Default is to call onPermissionDenied().
        this.onPermissionDenied();
    }

    public void onPermissionDenied()
    {
        StringBuilder sb = new StringBuilder();

        // A null or empty array leaves the builder empty, so the toast is still shown with an
        // empty name list.
        if (this.permissions != null && this.permissions.length > 0)
        {
            // Names are joined with ", " and no trailing separator, e.g. two permissions in groups
            // labelled A and B give "A, B".
            sb.append(getPermissionName(this.permissions[0]));
            for (int i = 1; i < this.permissions.length; i++)
                sb.append(", ").append(getPermissionName(this.permissions[i]));
        }

        Toast t = Toast.makeText(context, String.format(context.getString(R.string.universal_permission_denial), sb.toString()), Toast.LENGTH_SHORT);
        t.show();
    }

    /**
     * Returns the group label, not the permission's own label, so two permissions from one group
     * both show the same name.
     */
    private String getPermissionName(String permission)
    {
        String parsedPermissionName = "";
        try
        {
            PackageManager pm = this.context.getPackageManager();
            PermissionInfo permissionInfo = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            PermissionGroupInfo groupInfo = pm.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
            parsedPermissionName = groupInfo.loadLabel(pm).toString();
        }
        catch(PackageManager.NameNotFoundException e)
        {
            // An unknown permission or group is only logged, and an empty name is returned so the
            // toast still appears.
            CCLogger.error(TAG, e.getMessage());
        }
        return parsedPermissionName;
    }
}
