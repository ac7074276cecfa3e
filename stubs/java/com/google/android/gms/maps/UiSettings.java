/*
 * Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (not served here). The stand-in
 * map has no rotate or tilt gestures, so these settings change nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
