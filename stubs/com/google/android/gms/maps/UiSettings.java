/*
 * Stand-in for the Play services Maps UiSettings: Play services can't run here and the served Maps
 * versions are androidx-based. Only keeps the settings; there are no gestures to enable.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean rotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
