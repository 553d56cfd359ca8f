/*
 * Stand-in for the Play services Maps Projection: Play services can't run here and the served Maps
 * versions are androidx-based. Holds the visible region the GoogleMap stand-in computed when asked.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
