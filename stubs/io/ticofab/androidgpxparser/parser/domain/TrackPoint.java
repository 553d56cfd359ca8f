/*
 * Stand-in for the android-gpx-parser library (io.ticofab.androidgpxparser), which no package
 * registry reachable here serves. Own code written from the calls in GuideTrack.
 */
package io.ticofab.androidgpxparser.parser.domain;

/**
 * A trkpt element of a track segment.
 */
public class TrackPoint extends Point {
    public TrackPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
