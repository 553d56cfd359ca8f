/*
 * Holds shared, mutable static location state: a GPS position, a fixed fallback position, and a
 * centre point with a range in kilometres.
 */
package com.evverex.hire.localguide.library;

import com.google.android.gms.maps.model.LatLng;

public class StatusVariables {

    public static LatLng locationGPS;
    public static LatLng defaultLocation = new LatLng(41.890215, 12.4918038);

    public static double currentCenterLatitude;
    public static double currentCenterLongitude;
    public static double currentRangeInKm;

}
