/*
 * Builds the home screen: it fills its fragments from data downloaded on worker threads, loads a
 * banner ad, and sends extras from the launch or a later intent to other activities or to the map.
 * Those extras are a tsv file or URL, an inbox sender, and a referral stored in preferences.
 * Fragments are looked up by id from the support fragment manager each time they are needed rather
 * than kept in fields. Location permission is asked for in centerMap, and the reply is handled in
 * onRequestPermissionsResult. Activity results go to the drawer and map fragments and are then
 * rebroadcast locally, and onDestroy stops the shared PoiConsumer.
 */
package com.evverex.hire.localguide.home;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.Chat;
import com.evverex.hire.localguide.PromoteServices;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.CategoryModel;
import com.evverex.hire.localguide.businessLogic.CheckVersionCode;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.ProviderModels;
import com.evverex.hire.localguide.businessLogic.UserModel;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.library.StatusVariables;
import com.evverex.hire.localguide.rapi.Rapi;

public class Home extends BaseActivity {

    /**
     * Public request codes for startActivityForResult; MapsClusterManager passes PRIVATE_POI when
     * it opens a point, and every result reaches onActivityResult below.
     */
    public static final int CREATE_PROFILE_REQUEST_CODE = 987;
    public static final int RC_SIGN_IN = 9001;
    public static final int PRIVATE_POI = 560;
    public static final int CREATE_TOUR = 983;
    private static final String TAG="Home";
    /**
     * Links the request made in centerMap to the check in onRequestPermissionsResult; the same
     * number passed to startActivityForResult elsewhere returns through a different callback.
     */
    private static final int PERMISSION_REQUEST = 123;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);


        Window window = getWindow();
        if (window != null) {
            // setStatusBarColor exists only from Lollipop (API 21), so older devices keep the
            // theme's default bar colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        // Found after setContentView, which inflates the layout holding this fragment; it is final
        // so the worker thread below can use it.
        final SearchFragment searchFragment = (SearchFragment)getSupportFragmentManager().findFragmentById(R.id.searchFragment);

        // Categories download off the UI thread; a failure is only logged, and fillSearchCategory
        // still runs with whatever CategoryModel holds, called from this worker thread rather than
        // the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CategoryModel.downloadCategoryModels(true);
                } catch (Exception e) {
                    MyLogcat.e(TAG, e.getMessage(), e);
                }
                searchFragment.fillSearchCategory();
            }
        }).start();

        // Providers and then users download in sequence on one thread, each in its own try, so a
        // provider failure does not skip the user download.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ProviderModels.downloadProviderModels(true);
                } catch (Exception e) {
                    MyLogcat.e(TAG, e.getMessage(), e);
                }
                try {
                    UserModel.downloadUserModels(true);
                } catch (Exception e) {
                    MyLogcat.e(TAG, e.getMessage(), e);
                }

                // Fragment buttons are set up back on the UI thread, and only after both downloads
                // have finished or failed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MapsFragment fragmentWithMaps = (MapsFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentWithMaps);
                        // The advertising fragment's button is initialised only when the maps
                        // fragment was found.
                        if (fragmentWithMaps != null) {
                            fragmentWithMaps.initNewPoiCreationButton();

                            AdvertisingFragment fragmentWithAdv = (AdvertisingFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentWithAdv);
                            fragmentWithAdv.initNewPoiCreationButton();
                        }

                    }
                });


            }
        }).start();


        AdView adview = findViewById(R.id.adview);

        // A default request with no extra targeting options.
        AdRequest.Builder adRequest = new AdRequest.Builder();
        adview.loadAd(adRequest.build());


        try {

            // The tsv hand-off runs only for a logged-in user; any exception is logged and
            // onCreate goes on to schedule the update check.
            if (LoginManager.getInstance().isLogged()) {
                //manage tsv file if available
                String tsvFile = getIntent().getStringExtra("tsvFile");

                // Both extras are copied to PromoteServices; tsvUrl is read as a Parcelable Uri
                // and passed on even when it is null.
                if (tsvFile != null && tsvFile.length() > 0) {
                    Intent intent = new Intent(this, PromoteServices.class);
                    intent.putExtra("tsvFile", tsvFile);
                    Uri tsvUrl = getIntent().getParcelableExtra("tsvUrl");
                    intent.putExtra("tsvUrl", tsvUrl);

                    startActivityForResult(intent, 123);

                }
            }
        } catch (Exception ex) {
            MyLogcat.e(TAG, ex.getMessage(), ex);
        }


        // The Handler is created on the UI thread, so the update check runs there 5 seconds after
        // creation; any exception from it is caught here so it cannot reach the main looper.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    CheckVersionCode.checkUpdates(Home.this);
                } catch (Exception ex) {
                }
            }
        }, 5000L);
    }


    /**
     * If neither fine nor coarse location is granted, only coarse is requested, and the map is
     * centred later by the one-shot receiver in onRequestPermissionsResult; otherwise the map
     * jumps straight to StatusVariables.locationGPS at zoom 15.
     */
    public void centerMap() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST);
        } else {
            MapsFragment fragmentWithMap = (MapsFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentWithMaps);
            fragmentWithMap.goToPosition(StatusVariables.locationGPS, 15.0f);
        }
    }


    /**
     * Only delegates to BaseActivity.
     */
    @Override
    protected void refreshMessageCounter() {
        super.refreshMessageCounter();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this activity's own permission code is handled; grantResults[0] is the single
        // coarse permission asked for in centerMap.
        if (requestCode == PERMISSION_REQUEST) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Either fine or coarse access is enough to start location updates.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED||ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {


                    {
                        // LocalizationFragment produces the updates that the receiver below hears
                        // as "locationUpdate" local broadcasts.
                        LocalizationFragment localizationFragment = (LocalizationFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentForLocalization);
                        localizationFragment.startLocationUpdate();
                    }
                    // center the map once, on the first location update

                    LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
                                                                                 @Override
                                                                                 public void onReceive(Context context, Intent intent) {
                                                                                     MapsFragment fragmentWithMap = (MapsFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentWithMaps);
                                                                                     fragmentWithMap.goToPosition(StatusVariables.locationGPS, 15.0f);
                                                                                     // The receiver unregisters itself inside onReceive,
                                                                                     // so only the first update moves the camera and
                                                                                     // later updates leave the user's view alone.
                                                                                     LocalBroadcastManager.getInstance(Home.this).unregisterReceiver(this);

                                                                                 }
                                                                             },
                            new IntentFilter("locationUpdate"));

                }
                return;
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // PoiConsumer is reached through a static getInstance rather than owned by this activity;
        // it is stopped here, when the activity that feeds it through
        // MapsClusterManager.fillPoiForPosition is destroyed.
        PoiConsumer.getInstance().stop();
        PoiConsumer.resetSingleThon();


    }

    @Override
    public void onBackPressed() {

        SearchFragment searchFragment = (SearchFragment)getSupportFragmentManager().findFragmentById(R.id.searchFragment);

        // SearchFragment gets the first chance; true means it consumed the press and the activity
        // stays open.
        boolean result = searchFragment.onBackPressed();
        if (!result) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the drawer and then the maps fragment, whatever its request code,
        // and each fragment filters on the codes it cares about.
        DrawerFragment drawerFragment = (DrawerFragment)getSupportFragmentManager().findFragmentById(R.id.drawerFragment);

        drawerFragment.onActivityResult(requestCode, resultCode, data);

        MapsFragment mapsFragment = (MapsFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentWithMaps);
        mapsFragment.onActivityResult(requestCode, resultCode, data);


        // The same three values are rebroadcast locally so any registered receiver also sees every
        // result; super runs last.
        Intent broadcastIntent = new Intent("onActivityResult43");
        broadcastIntent.putExtra("resultCode", resultCode);
        broadcastIntent.putExtra("data", data);
        broadcastIntent.putExtra("requestCode", requestCode);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles extras of an intent delivered to the running activity; unlike onCreate it reads only
     * tsvUrl, not tsvFile, and everything needs a logged-in user.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            if (LoginManager.getInstance().isLogged()) {
                try {
                    //receives a new chat message
                    String inbox = intent.getStringExtra("inbox");
                    // An inbox extra opens Chat for that sender and returns, so tsv and referral
                    // handling are skipped for this intent; its own try lets a failure fall
                    // through to them.
                    if (inbox != null && inbox.length() > 0) {
                        Intent chatIntent = new Intent(Home.this, Chat.class);

                        chatIntent.putExtra("senderId", inbox);

                        startActivityForResult(chatIntent, 123);
                        return;

                    }
                } catch (Exception ex) {
                    MyLogcat.e(TAG, ex.getMessage(), ex);
                }


                //manage tsv file if available
                final Uri tsvUrl = intent.getParcelableExtra("tsvUrl");

                // A non-empty tsvUrl opens PromoteServices with just the URL.
                if (tsvUrl != null && tsvUrl.toString().length() > 0) {
                    Intent intentPromoteServices = new Intent(Home.this, PromoteServices.class);

                    intentPromoteServices.putExtra("tsvUrl", tsvUrl);

                    startActivityForResult(intentPromoteServices, 123);
                }


                //manage referral
                final String referral = SharePreferencesManager.getMe().getGenericString("referral");

                if (referral != null && referral.length() > 0) {
                    if (!referral.equals("creditsRecharged")) {

                        //if not a link to the map...
                        if (!referral.startsWith("maps?q=")) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    // The network call runs off the UI thread, and the stored
                                    // referral is cleared only when a response comes back, so a
                                    // failed bind is tried again on the next intent.
                                    JsonNode resp = Rapi.bindReferral(referral);
                                    if (resp != null) {
                                        SharePreferencesManager.getMe().setGenericString("referral", null);
                                    }
                                }
                            }).start();
                        }

                        if (referral.startsWith("maps?q=")) {
                            // The stored value is cleared before parsing, so a malformed location
                            // is not retried.
                            SharePreferencesManager.getMe().setGenericString("referral", null);

                            // After 500 ms on the UI thread, "maps?q=45.46,9.19" splits into
                            // "45.46" and "9.19" and the camera moves there at zoom 16; a missing
                            // comma or a bad number throws and is caught, so the map stays where
                            // it is.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String[] splited = referral.replace("maps?q=", "").split(",");
                                        double lat = Double.parseDouble(splited[0]);
                                        double lon = Double.parseDouble(splited[1]);

                                        MapsFragment mapsFragment = (MapsFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentWithMaps);
                                        mapsFragment.goToPosition(new LatLng(lat, lon), 16f);


                                    } catch (Exception ex) {
                                    }
                                }
                            }, 500);
                        } else {

                            // The credits refresh runs immediately, not after bindReferral
                            // finishes.
                            DrawerFragment drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
                            drawerFragment.refreshCredits();
                        }
                    }
                }
            }
        }catch(Exception ex ){
            MyLogcat.e(TAG, ex.getMessage(), ex);
        }
    }
}
