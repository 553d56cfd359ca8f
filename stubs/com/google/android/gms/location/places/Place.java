/*
 * Stand-in for the Play services Places Place: play-services-places isn't served and its
 * picker screen is part of Play services, which don't exist here.
 * Serializable, so a picker result intent can carry one (see PlacePicker).
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public final class Place implements Serializable {
    private final double latitude;
    private final double longitude;
    private final String name;
    private final String address;

    public Place(LatLng latLng, CharSequence name, CharSequence address) {
        latitude = latLng.latitude;
        longitude = latLng.longitude;
        this.name = name == null ? null : name.toString();
        this.address = address == null ? null : address.toString();
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }
}
