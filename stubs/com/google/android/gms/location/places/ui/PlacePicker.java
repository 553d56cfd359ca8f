/*
 * Stand-in for the Play services Places PlacePicker: play-services-places isn't served and its
 * picker screen is part of Play services, which don't exist here.
 * The picker intent names Play services, so nothing answers it here; a result intent that
 * carries a Place under EXTRA_PLACE gives that place back.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLngBounds;

public final class PlacePicker {
    public static final String EXTRA_PLACE = "com.google.android.gms.location.places.PLACE";

    private PlacePicker() {
    }

    public static Place getPlace(Context context, Intent intent) {
        return intent == null ? null : (Place) intent.getSerializableExtra(EXTRA_PLACE);
    }

    public static class IntentBuilder {
        private LatLngBounds bounds;

        public IntentBuilder setLatLngBounds(LatLngBounds latLngBounds) {
            bounds = latLngBounds;
            return this;
        }

        /**
         * The bounds go along as "latLngBounds": south, west, north, east.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent("com.google.android.gms.location.places.ui.PICK_PLACE")
                    .setPackage("com.google.android.gms");
            if (bounds != null) {
                intent.putExtra("latLngBounds", new double[]{bounds.southwest.latitude,
                        bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude});
            }
            return intent;
        }
    }
}
