package com.evverex.hire.localguide.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.StatusVariables;

/**
 * Invisible fragment of the home screen that follows the device position while the screen is
 * started: every fix goes to StatusVariables.locationGPS and out as a "locationUpdate" local
 * broadcast with "lat" and "lon". Updates need a location permission; Home calls
 * startLocationUpdate once the user grants it.
 */
public class LocalizationFragment extends Fragment {

    private static final String TAG = "LocalizationFragment";
    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 10f;

    private LocationManager locationManager;
    private boolean requesting = false;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            publishLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * A layout fragment must have a view; this one is empty and hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getContext());
        view.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        startLocationUpdate();
    }

    @Override
    public void onStop() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        requesting = false;
        super.onStop();
    }

    /**
     * Starts updates from the GPS and network providers the device has, and publishes the newest
     * last known fix at once. Does nothing without a location permission or when already running.
     */
    public void startLocationUpdate() {
        Context context = getContext();
        if (context == null || requesting) return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;

        Location lastKnown = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!locationManager.getAllProviders().contains(provider)) continue;
            // With only the coarse permission the GPS provider refuses; the network one still works.
            try {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, locationListener);
                requesting = true;
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
            } catch (SecurityException e) {
                MyLogcat.e(TAG, e.getMessage(), e);
            }
        }

        if (lastKnown != null) {
            publishLocation(lastKnown);
        }
    }

    private void publishLocation(Location location) {
        StatusVariables.locationGPS = new LatLng(location.getLatitude(), location.getLongitude());
        Context context = getContext();
        if (context == null) return;
        Intent intent = new Intent(Constants.LocationConstants.locationUpdate);
        intent.putExtra("lat", location.getLatitude());
        intent.putExtra("lon", location.getLongitude());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
