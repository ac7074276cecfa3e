package com.pelnenix.bearing.client.util.permissions;

/**
 * A screen that asks for runtime permissions through its PermissionManager, which it hands the
 * answers of onRequestPermissionsResult.
 */
public interface ManagedPermissionActivity {

    /**
     * @return the screen's permission manager
     */
    PermissionManager getPermissionManager();
}
