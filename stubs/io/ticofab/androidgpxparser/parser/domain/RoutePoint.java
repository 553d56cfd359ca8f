/*
 * Stand-in for the android-gpx-parser library (io.ticofab.androidgpxparser), which no package
 * registry reachable here serves. Own code written from the calls in GuideTrack.
 */
package io.ticofab.androidgpxparser.parser.domain;

/**
 * An rtept element of a route.
 */
public class RoutePoint extends Point {
    public RoutePoint(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
