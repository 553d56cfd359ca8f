/*
 * Stand-in for the android-gpx-parser library (io.ticofab.androidgpxparser), which no package
 * registry reachable here serves. Own code written from the calls in GuideTrack.
 */
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

/**
 * A parsed gpx document; each list is empty (never null) when the file has none.
 */
public class Gpx {
    private final List<WayPoint> wayPoints;
    private final List<Route> routes;
    private final List<Track> tracks;

    public Gpx(List<WayPoint> wayPoints, List<Route> routes, List<Track> tracks) {
        this.wayPoints = wayPoints;
        this.routes = routes;
        this.tracks = tracks;
    }

    public List<WayPoint> getWayPoints() {
        return wayPoints;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
