/*
 * Stand-in for the android-gpx-parser library (io.ticofab.androidgpxparser), which no package
 * registry reachable here serves. Own code written from the calls in GuideTrack.
 */
package io.ticofab.androidgpxparser.parser;

import android.os.Handler;
import android.os.Looper;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Route;
import io.ticofab.androidgpxparser.parser.domain.RoutePoint;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;
import io.ticofab.androidgpxparser.parser.task.GpxFetchedAndParsed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads GPX 1.0 and 1.1 files: waypoints (wpt), routes (rte/rtept) and tracks (trk/trkseg/trkpt).
 * Elements are matched by local name, so either version's namespace, or none, is accepted.
 */
public class GPXParser {

    /**
     * Fetches the URL on a worker thread and parses it; the callback runs on the main looper with
     * the result, or with null when fetching (including a non-2xx HTTP status) or parsing fails.
     */
    public void parse(final String url, final GpxFetchedAndParsed callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Gpx gpx = null;
                try {
                    URLConnection connection = new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    if (connection instanceof HttpURLConnection) {
                        int code = ((HttpURLConnection) connection).getResponseCode();
                        if (code < 200 || code > 299) throw new IOException("HTTP " + code + " for " + url);
                    }
                    try (InputStream in = connection.getInputStream()) {
                        gpx = parse(in);
                    }
                } catch (Exception e) {
                    gpx = null;
                }
                final Gpx result = gpx;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGpxFetchedAndParsed(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Parses a whole GPX document; throws when it is not well-formed XML, its root is not gpx, or
     * a point lacks a numeric lat or lon.
     */
    Gpx parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            // No DOCTYPE, so no external entities are ever fetched.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // A parser without this feature still parses.
        }
        Document document = factory.newDocumentBuilder().parse(in);
        Element root = document.getDocumentElement();
        if (!"gpx".equals(localName(root))) throw new IOException("Not a GPX document: " + localName(root));

        List<WayPoint> wayPoints = new ArrayList<>();
        for (Element wpt : children(root, "wpt")) {
            wayPoints.add(new WayPoint(coordinate(wpt, "lat"), coordinate(wpt, "lon"), childText(wpt, "name")));
        }
        List<Route> routes = new ArrayList<>();
        for (Element rte : children(root, "rte")) {
            List<RoutePoint> points = new ArrayList<>();
            for (Element rtept : children(rte, "rtept")) {
                points.add(new RoutePoint(coordinate(rtept, "lat"), coordinate(rtept, "lon")));
            }
            routes.add(new Route(points));
        }
        List<Track> tracks = new ArrayList<>();
        for (Element trk : children(root, "trk")) {
            List<TrackSegment> segments = new ArrayList<>();
            for (Element trkseg : children(trk, "trkseg")) {
                List<TrackPoint> points = new ArrayList<>();
                for (Element trkpt : children(trkseg, "trkpt")) {
                    points.add(new TrackPoint(coordinate(trkpt, "lat"), coordinate(trkpt, "lon")));
                }
                segments.add(new TrackSegment(points));
            }
            tracks.add(new Track(segments));
        }
        return new Gpx(wayPoints, routes, tracks);
    }

    private static double coordinate(Element point, String attribute) {
        return Double.parseDouble(point.getAttribute(attribute).trim());
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    /** Direct child elements with the given local name, in document order. */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n))) result.add((Element) n);
        }
        return result;
    }

    /** Trimmed text of the first direct child with the given local name, or null. */
    private static String childText(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }
}
