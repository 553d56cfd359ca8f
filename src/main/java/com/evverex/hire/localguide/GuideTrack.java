/*
 * Draws a GPX file on a hybrid Google Map and lets the user save it to the public Downloads
 * folder. onCreate sets the title from the "title" extra, starts a loading animation and requests
 * the map. onMapReady then reads the "urlGpx" extra and parses it; the callback draws the tracks,
 * or the routes when there are no tracks, then any waypoints, and stops the animation. When
 * waypoints exist, the camera is fitted to them rather than to the line. The toolbar action checks
 * storage permissions, asking for them if needed, before exportGpx downloads the same URL on a
 * worker thread and offers to open the saved file.
 */
package com.evverex.hire.localguide;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.rapi.Rapi;

import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Route;
import io.ticofab.androidgpxparser.parser.domain.RoutePoint;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;
import io.ticofab.androidgpxparser.parser.task.GpxFetchedAndParsed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GuideTrack extends BaseActivity  implements OnMapReadyCallback {

    /**
     * Set in onMapReady; every drawing method uses it, so they run only from the parse callback
     * started there.
     */
    private GoogleMap mMap;
    /**
     * Request code sent with the storage permission request in exportGpxAndAskPermission.
     */
    private static final int PERMISSION_REQUEST = 56;
    /**
     * Source URL of the GPX file, read in onMapReady and reused by exportGpx as the download
     * address.
     */
    private String urlGpx;
    /**
     * Name from the launching intent, used both in the screen title and as the basis of the
     * exported file name.
     */
    private String title;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_track);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously through onMapReady, which is where parsing and drawing
        // begin.
        mapFragment.getMapAsync(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if(ab!=null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        this.title = getIntent().getStringExtra("title");
        // Appends the localized "Track" string after " - ", e.g. a title "Old Town" becomes "Old
        // Town - " followed by that string.
        setTitle(this.title + " - " + getString(R.string.Track));

        // Kept running until the GPX callback stops it on either the error or the success branch.
        startAnimation();
    }




    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Here the GPX file is parsed and its tracks, routes and waypoints are drawn on the map.
     * If Google Play services is not installed on the device, the user will be prompted to install
     * it inside the SupportMapFragment. This method will only be triggered once the user has
     * installed Google Play services and returned to the app.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        this.urlGpx = getIntent().getStringExtra("urlGpx");

        GPXParser parser = new GPXParser();
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // The callback receives the parsed Gpx, or null, which the first branch treats as a
        // failure.
        parser.parse(this.urlGpx, new GpxFetchedAndParsed() {
            @Override
            public void onGpxFetchedAndParsed(Gpx parsedGpx) {
                // On failure the animation stops and an alert is shown whose close button finishes
                // the activity, so the user never stays on an empty map.
                if(parsedGpx==null){
                    stopAnimation();
                    Library.securedAlert(GuideTrack.this, getString(R.string.errorParsingRoute),
                            getString(R.string.close), getString(R.string.error), false,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }
                    );
                }else{
                    List<WayPoint> wayPoints = parsedGpx.getWayPoints();


                    //TRACKS (centered only when there are no waypoints)
                    List<Track> tracks = parsedGpx.getTracks();
                    // Tracks take precedence; routes are drawn only when the file has no tracks.
                    // The centre flag is true only without waypoints, because addPoi fits the
                    // camera to the waypoints afterwards; e.g. one track plus three waypoints
                    // draws the track uncentred and frames the three markers.
                    if(tracks.size()>0){
                        addTrack(tracks, wayPoints.size()==0);
                    }else{
                        //ROUTES
                        List<Route> routes = parsedGpx.getRoutes();
                        addRoute(routes, wayPoints.size()==0);
                    }


                    // The size check matters because LatLngBounds.Builder.build throws when no
                    // point was included.
                    if(wayPoints.size()>0){
                        addPoi(wayPoints);
                    }


                    stopAnimation();
                }
            }
        });
    }

    /**
     * Adds one marker per waypoint, titled with its name, and collects all positions into bounds.
     * The camera then animates to fit them with padding of 10% of the screen width, e.g. 108 px on
     * a 1080 px wide display.
     */
    private void addPoi(List<WayPoint> wayPoints){
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(int i=0; i<wayPoints.size(); i++){
            WayPoint wayPoint = wayPoints.get(i);
            LatLng poi = new LatLng(wayPoint.getLatitude(), wayPoint.getLongitude());
            mMap.addMarker(new MarkerOptions().position(poi).title(wayPoint.getName()));

            builder.include(poi);


        }

        final LatLngBounds bounds = builder.build();
        // The 300 ms delay gives the map time to finish its layout, which newLatLngBounds with
        // only a padding requires before it can compute the view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final int width = getResources().getDisplayMetrics().widthPixels;
                int padding = (int) (width * 0.1); //10% percent padding

                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                mMap.animateCamera(cu);
            }
        }, 300);
    }


    /**
     * Draws one blue 2 dp polyline per track, joining all points of all of its segments in order.
     * A green marker goes on the very first point of the first track and a red one on the last
     * point of the last segment of the last track. Every point is added to the bounds, which frame
     * the camera when center is true.
     */
    private void addTrack(List<Track> tracks, boolean center){
        PolylineOptions polyLineOptions = null;



        if(tracks.size()!=0) {
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            boolean included = false;


            for(int i=0; i<tracks.size(); i++) {

                // A fresh point list and PolylineOptions per track keep separate tracks from being
                // joined by a connecting line.
                ArrayList<LatLng> route = new ArrayList<>();
                polyLineOptions = new PolylineOptions();
                Track track = tracks.get(i);

                List<TrackSegment> trackSegments = track.getTrackSegments();
                // Segments of one track are concatenated into a single polyline, so a gap between
                // segments is drawn as a straight line.
                for (int j = 0; j < trackSegments.size(); j++) {
                    TrackSegment trackSegment = trackSegments.get(j);
                    List<TrackPoint> trackPoints = trackSegment.getTrackPoints();
                    for (int k = 0; k < trackPoints.size(); k++) {
                        TrackPoint trackPoint = trackPoints.get(k);

                        double lat = trackPoint.getLatitude();
                        double lng = trackPoint.getLongitude();

                        LatLng position = new LatLng(lat, lng);
                        route.add(position);

                        builder.include(position);
                        included = true;

                        // Start marker on the very first point
                        if(i==0 && j==0 && k==0){
                            LatLng poi = new LatLng(lat, lng);
                            MarkerOptions mo = new MarkerOptions().position(poi).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                            mMap.addMarker(mo);
                        }

                        // End marker on the very last point
                        if(i==tracks.size()-1 && j==trackSegments.size()-1 && k==trackPoints.size()-1){
                            LatLng poi = new LatLng(lat, lng);
                            MarkerOptions mo = new MarkerOptions().position(poi).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                            mMap.addMarker(mo);
                        }
                    }

                }


                polyLineOptions.addAll(route);
                // The width is given in dp and converted to pixels so the line looks the same on
                // every screen density.
                polyLineOptions.width(Library.getPixelFromDp(2));
                polyLineOptions.color(Color.BLUE);

                mMap.addPolyline(polyLineOptions);
            }



            // Bounds cover every point of every track, so the camera shows the whole line at once.
            // Tracks without points leave nothing to fit, and build() would throw.
            if(center && included) {
                final LatLngBounds bounds = builder.build();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final int width = getResources().getDisplayMetrics().widthPixels;
                        int padding = (int) (width * 0.1); //10% percent padding

                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        mMap.animateCamera(cu);
                    }
                }, 300);
            }
        }
    }



    /**
     * Route counterpart of addTrack: one blue 2 dp polyline per route built from its route points,
     * with the same optional camera fit but without start or end markers. An empty route list
     * draws nothing.
     */
    private void addRoute(List<Route> routes, boolean center){
        PolylineOptions polyLineOptions = null;



        if(routes.size()!=0) {
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            boolean included = false;


            for(int i=0; i<routes.size(); i++) {

                ArrayList<LatLng> route = new ArrayList<>();
                polyLineOptions = new PolylineOptions();
                Route currentRoute = routes.get(i);

                List<RoutePoint> routePoints = currentRoute.getRoutePoints();
                for (int j = 0; j < routePoints.size(); j++) {
                    RoutePoint routePoint = routePoints.get(j);

                    double lat = routePoint.getLatitude();
                    double lng = routePoint.getLongitude();

                    LatLng position = new LatLng(lat, lng);
                    route.add(position);

                    builder.include(position);
                    included = true;
                }


                polyLineOptions.addAll(route);
                polyLineOptions.width(Library.getPixelFromDp(2));
                polyLineOptions.color(Color.BLUE);

                mMap.addPolyline(polyLineOptions);
            }



            if(center && included) {
                final LatLngBounds bounds = builder.build();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final int width = getResources().getDisplayMetrics().widthPixels;
                        int padding = (int) (width * 0.1); //10% percent padding

                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        mMap.animateCamera(cu);
                    }
                }, 300);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group 1, item id 1, order 1, with an empty title; onOptionsItemSelected matches the id 1
        // to start the export.
        MenuItem mi = menu.add(1, 1, 1, "");
        mi.setIcon(R.drawable.open_external);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        // The export item first makes sure storage permissions are held.
        if(item.getItemId() == 1) {
            exportGpxAndAskPermission();
            return true;
        }



        return super.onOptionsItemSelected(item);
    }


    /**
     * Both read and write access must already be granted to export immediately; otherwise both are
     * requested and the export resumes in onRequestPermissionsResult.
     */
    private void exportGpxAndAskPermission(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            exportGpx();
        }else{
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
        }
    }

    /**
     * Runs the download on a worker thread, then returns to the UI thread to stop the animation
     * and report the result, a toast on failure or a snackbar with the saved path on success.
     */
    private void exportGpx(){
        startAnimation();
        new Thread(new Runnable() {
            @Override
            public void run() {



                // Spaces become underscores and every character other than ASCII letters, digits
                // and underscore is dropped, e.g. "Old Town Walk!" becomes "Old_Town_Walk".
                String filename = GuideTrack.this.title.replace(" ", "_").replaceAll("[^A-Za-z0-9_]", "");
                // Names are capped at 90 characters before the ".gpx" suffix is added.
                if(filename.length()>90) filename = filename.substring(0, 90);
                filename = filename + ".gpx";
                final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);

                // Rapi.downloadImage saves the URL's content to the given path; a true result is
                // treated as a successful export.
                final boolean resp = Rapi.downloadImage(GuideTrack.this.urlGpx, file.getAbsolutePath());




                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimation();

                        if(!resp) Toast.makeText(GuideTrack.this, R.string.errorContactingServer, Toast.LENGTH_SHORT).show();
                        else {
                            // The message includes the full file path, and its text view is
                            // allowed up to five lines so long paths are not cut off.
                            Snackbar snackbar = Snackbar
                                    .make(coordinatorLayout, getString(R.string.exportedGpx, file.getAbsolutePath()), Snackbar.LENGTH_LONG);

                            ((TextView)snackbar.getView().findViewById(android.support.design.R.id.snackbar_text)).setMaxLines(5);

                            snackbar.setAction(R.string.open, new View.OnClickListener() {
                                @Override
                                public void onClick(View view){
                                    Intent newIntent = new Intent(Intent.ACTION_VIEW);

                                    String mimeType = "application/gpx";

                                    // A content URI from FileProvider is handed to the viewer
                                    // instead of a raw file path; the authority must equal the
                                    // package name plus ".provider" to match the app's declared
                                    // provider.
                                    Uri uri = FileProvider.getUriForFile(GuideTrack.this, GuideTrack.this.getApplicationContext().getPackageName() + ".provider", file);
                                    newIntent.setDataAndType(uri, mimeType);
                                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // When no installed app handles the GPX type, a toast is shown
                                    // instead of crashing.
                                    try {
                                        startActivity(newIntent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(GuideTrack.this, R.string.noApplicationForGpx, Toast.LENGTH_LONG).show();
                                    }
                                }

                            });
                            snackbar.show();

                        }
                    }
                });

            }
        }).start();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any permission that was not granted, or a cancelled request with no results, ends the
        // flow silently; exportGpx runs only when every result is a grant.
        if(grantResults.length == 0) return;
        for(int grantResult : grantResults){
            if(grantResult!=PackageManager.PERMISSION_GRANTED) return;
        }

        exportGpx();
    }

}
