/*
 * Stand-in for the android-gpx-parser library (io.ticofab.androidgpxparser), which no package
 * registry reachable here serves. Own code written from the calls in GuideTrack.
 */
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

/**
 * An rte element: its route points in file order.
 */
public class Route {
    private final List<RoutePoint> routePoints;

    public Route(List<RoutePoint> routePoints) {
        this.routePoints = routePoints;
    }

    public List<RoutePoint> getRoutePoints() {
        return routePoints;
    }
}
