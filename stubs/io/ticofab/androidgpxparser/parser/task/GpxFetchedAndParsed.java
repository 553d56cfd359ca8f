/*
 * Stand-in for the android-gpx-parser library (io.ticofab.androidgpxparser), which no package
 * registry reachable here serves. Own code written from the calls in GuideTrack.
 */
package io.ticofab.androidgpxparser.parser.task;

import io.ticofab.androidgpxparser.parser.domain.Gpx;

/**
 * Callback of GPXParser.parse(url, callback); called on the main thread with the parsed file, or
 * null when it could not be fetched or parsed.
 */
public interface GpxFetchedAndParsed {
    void onGpxFetchedAndParsed(Gpx gpx);
}
