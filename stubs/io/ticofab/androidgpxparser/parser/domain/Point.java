/*
 * Stand-in for the android-gpx-parser library (io.ticofab.androidgpxparser), which no package
 * registry reachable here serves. Own code written from the calls in GuideTrack.
 */
package io.ticofab.androidgpxparser.parser.domain;

/**
 * A position from the lat and lon attributes of a wpt, rtept or trkpt element.
 */
public class Point {
    private final double latitude;
    private final double longitude;

    public Point(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
