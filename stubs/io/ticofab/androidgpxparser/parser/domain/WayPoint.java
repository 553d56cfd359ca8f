/*
 * Stand-in for the android-gpx-parser library (io.ticofab.androidgpxparser), which no package
 * registry reachable here serves. Own code written from the calls in GuideTrack.
 */
package io.ticofab.androidgpxparser.parser.domain;

/**
 * A wpt element: its position and the text of its name child (null when absent).
 */
public class WayPoint extends Point {
    private final String name;

    public WayPoint(double latitude, double longitude, String name) {
        super(latitude, longitude);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
