/*
 * Shows a Google map with the user's position, clustered points of interest, an ad banner and
 * buttons for recentring, adding content and opening a nearby-activities panel. onCreateView
 * builds the view and asks for the map asynchronously. onMapReady then stores the map, runs
 * initMap and registers broadcast receivers that move the user marker and update the activities
 * count. initMap restores the saved camera, adds the user marker built by overlay and
 * getCroppedBitmap, and sets up the cluster manager. A background thread then loads points of
 * interest and starts the advertising request. Until onMapReady runs, googleMap is null:
 * getCenterCoord and getVisibleRegion return null, and onDestroy skips receivers that were never
 * created.
 */
package com.evverex.hire.localguide.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.Chat;
import com.evverex.hire.localguide.MyProviders;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.arrayAdapters.MarkerRender;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.UserModel;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.PoiBitmap;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.library.StatusVariables;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import java.util.Collection;

public class MapsFragment extends Fragment implements OnMapReadyCallback {
    private static final String TAG = MapsFragment.class.getSimpleName();
    /**
     * Public and assigned only in initMap, so it is null until the map is ready; locationReceiver
     * is registered after initMap and can therefore move it.
     */
    public Marker markerUser;
    private TextView activitiesNearbyYou;
    private GoogleMap googleMap;
    private MapsClusterManager mapsClusterManager;
    private BroadcastReceiver locationReceiver;
    private BroadcastReceiver advReceiver;
    private BroadcastReceiver poiReadyReceiver;
    private BroadcastReceiver advOnceReceiver;
    private FloatingActionButton fabCenterMap;
    private FloatingActionButton fabPlus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maps, container, false);
        // The map is a child fragment of this layout; getMapAsync later calls back onMapReady,
        // which is where every map-dependent field gets set.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        activitiesNearbyYou = view.findViewById(R.id.sctivitiesNearbyYou);
        // The tag holds the current count as an Integer and starts at 0, so a click does nothing
        // until advReceiver stores a nonzero count.
        activitiesNearbyYou.setText(getString(R.string.activityNearByYou, 0));
        activitiesNearbyYou.setTag(0);

        activitiesNearbyYou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unboxes the tag, so anything other than an Integer stored there would fail here.
                int count = (int) activitiesNearbyYou.getTag();
                if (count != 0) {
                    View fragmentWithAdvContainer = getActivity().findViewById(R.id.fragmentWithAdvContainer);


                    AdvertisingFragment fragmentWithAdv = (AdvertisingFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentWithAdv);
                    // Refreshes the advertising list before the panel becomes visible, so it opens
                    // with current entries.
                    fragmentWithAdv.updateList();
                    fragmentWithAdvContainer.setVisibility(View.VISIBLE);
                }
            }
        });


        fabCenterMap = view.findViewById(R.id.fabCenterMap);

        fabCenterMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Home) getActivity()).centerMap();
            }
        });

        fabPlus = view.findViewById(R.id.fabPlus);

        fabPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Guests get the drawer's login popup instead of any creation flow.
                if (!LoginManager.getInstance().isLogged()) {
                    DrawerFragment drawerFragment = (DrawerFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
                    drawerFragment.showLoginPopup();
                } else {
                    // A resource flag picks the action: open Chat addressed to the bot sender id,
                    // or show the plus dialog.
                    if (getResources().getBoolean(R.bool.plusGoToTravelbot)) {
                        Intent intentChat = new Intent(getActivity(), Chat.class);
                        intentChat.putExtra("senderId", getString(R.string.travelbotSenderId));
                        startActivityForResult(intentChat, 123);
                    } else {
                        PlusFab.showPlusDialog((Home) getActivity());
                    }
                }

            }
        });


        final AdView adview = view.findViewById(R.id.adview);
        AdRequest.Builder adRequest = new AdRequest.Builder();
        adview.loadAd(adRequest.build());


        initNewPoiCreationButton();


        return view;
    }

    /**
     * Decides fabPlus visibility. With the bot flag it is always shown. Otherwise it is shown only
     * when the categories enabled for the user's level form a non-empty array; null or empty hides
     * it. It is also called when the keyboard closes, so the button never reappears against this
     * rule.
     */
    public void initNewPoiCreationButton() {
        if (getResources().getBoolean(R.bool.plusGoToTravelbot)) {
            fabPlus.setVisibility(View.VISIBLE);
        } else {
            ArrayNode categoriesToAdd = UserModel.getEnabledToAddCategories(
                    LoginManager.getInstance().getUserLevel());
            if (categoriesToAdd != null && categoriesToAdd.size() > 0) {
                fabPlus.setVisibility(View.VISIBLE);
            } else {
                fabPlus.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Reserves 30dp at the bottom of the map, so the map's own controls and camera centring
        // avoid that strip.
        googleMap.setPadding(0, 0, 0, Library.getPixelFromDp(30));
        initMap();

        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras fall back to the default location. The values are saved as
                // floats, so the stored copy keeps about seven significant digits, while the
                // marker gets the full doubles.
                double lat = intent.getDoubleExtra("lat", StatusVariables.defaultLocation.latitude);
                double lon = intent.getDoubleExtra("lon", StatusVariables.defaultLocation.longitude);
                SharePreferencesManager.getMe().setGenericFloat("lastUserLatitude", (float) lat);
                SharePreferencesManager.getMe().setGenericFloat("lastUserLongitude", (float) lon);
                markerUser.setPosition(new LatLng(lat, lon));
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationReceiver,
                new IntentFilter("locationUpdate"));

        advReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A count of 0 is ignored, so the label and tag keep the last nonzero count
                // instead of resetting.
                int countAdv = intent.getIntExtra("count", 0);
                if (countAdv != 0) {
                    activitiesNearbyYou.setTag(countAdv);
                    activitiesNearbyYou.setText(getString(R.string.activityNearByYou, countAdv));
                }
            }
        };

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(advReceiver,
                new IntentFilter("ADVERTISING_READY"));


        // Hides the overlay controls while the soft keyboard is open. On close, fabPlus goes
        // through initNewPoiCreationButton instead of being forced visible.
        KeyboardVisibilityEvent.setEventListener(
                getActivity(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (isOpen) {
                            activitiesNearbyYou.setVisibility(View.GONE);
                            fabCenterMap.setVisibility(View.GONE);
                            fabPlus.setVisibility(View.GONE);
                        } else {
                            activitiesNearbyYou.setVisibility(View.VISIBLE);
                            fabCenterMap.setVisibility(View.VISIBLE);
                            initNewPoiCreationButton();
                        }
                    }
                });

    }


    /**
     * Returns the camera target, or null before onMapReady has stored the map.
     */
    public LatLng getCenterCoord() {
        LatLng target = null;
        if (googleMap != null) {

            CameraPosition cameraPosition = googleMap.getCameraPosition();
            target = cameraPosition.target;
        }

        return target;
    }

    /**
     * Same contract as getCenterCoord: null until the map is ready.
     */
    public VisibleRegion getVisibleRegion() {
        VisibleRegion visibleRegion = null;
        if (googleMap != null) {
            visibleRegion = googleMap.getProjection().getVisibleRegion();
        }
        return visibleRegion;
    }


    /**
     * Does nothing for a null position, or when the maps container has zero width (not laid out or
     * collapsed). Otherwise it hides the advertising panel and animates to the position. A nonzero
     * width is taken to mean googleMap is already set.
     */
    public void goToPosition(LatLng position, float zoom) {
        if (position != null) {
            View fragmentWithMapsContainer = getActivity().findViewById(R.id.fragmentWithMapsContainer);
            if (fragmentWithMapsContainer.getWidth() != 0) {
                View fragmentWithAdvContainer = getActivity().findViewById(R.id.fragmentWithAdvContainer);
                fragmentWithAdvContainer.setVisibility(View.GONE);


                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(position, zoom);
                googleMap.animateCamera(cu);
            }
        }
    }


    /**
     * Called once from onMapReady. It restores the camera, adds the user marker, wires clustering,
     * and then starts the initial point-of-interest and advertising load.
     */
    private void initMap() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);

        // Target size of the composed user pin: 50dp wide, 56dp tall.
        int width = Library.getPixelFromDp(50);
        int height = Library.getPixelFromDp(56);

        float lastPositionLatitude = SharePreferencesManager.getMe().getGenericFloat("lastPositionLatitude");
        float lastPositionLongitude = SharePreferencesManager.getMe().getGenericFloat("lastPositionLongitude");
        float lastPositionZoom = SharePreferencesManager.getMe().getGenericFloat("lastPositionZoom");

        CameraUpdate cu;
        // A stored value of 1000 in any of the three keys counts as no saved camera. In that case
        // the camera falls back to defaultLocation at zoom 15.
        if (lastPositionLatitude != 1000 && lastPositionLongitude != 1000 && lastPositionZoom != 1000) {
            cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lastPositionLatitude,
                    lastPositionLongitude), lastPositionZoom);
        } else {
            cu = CameraUpdateFactory.newLatLngZoom(StatusVariables.defaultLocation, 15);
        }
        googleMap.moveCamera(cu);

        // Uses the stored default picture for id "0" when there is one, else the bundled user
        // drawable.
        Bitmap userIcon = UserModel.getDefaultUserPicture("0");
        if (userIcon == null) {
            userIcon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.user);
        }


        // The marker starts at defaultLocation, not at the restored camera, and stays there until
        // the first locationUpdate broadcast.
        markerUser = googleMap.addMarker(new MarkerOptions().position(StatusVariables.defaultLocation)
                .icon(BitmapDescriptorFactory.fromBitmap(overlay(BitmapFactory.decodeResource(getResources(), R.drawable.pin),
                        userIcon, width, height))));


        // The renderer is given the same map and manager it draws for, and animation is turned
        // off.
        mapsClusterManager = new MapsClusterManager((BaseActivity) getActivity(), googleMap);
        mapsClusterManager.setRenderer(new MarkerRender(getContext(), googleMap, mapsClusterManager));
        mapsClusterManager.setAnimation(false);

// Point the map's listeners at the listeners implemented by the cluster manager.
        googleMap.setOnCameraIdleListener(mapsClusterManager);
        googleMap.setOnMarkerClickListener(mapsClusterManager);

        googleMap.setMinZoomPreference(getResources().getInteger(R.integer.minZoomPreference));

        // Captured once here from the initial camera. The loader thread and poiReadyReceiver both
        // reuse these values, so later refills use this starting position and range, not the
        // current camera.
        final CameraPosition position = googleMap.getCameraPosition();
        final double rangeInKm = mapsClusterManager.getRangeInKm();

        // Runs three rounds of fill, a 500 ms pause and a re-cluster on the UI thread, about 1.5 s
        // plus fill time in all. It then posts a final task that refreshes the advertising and
        // search fragments and requests advertising. An interrupt only cuts a pause short.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 3; i++) {
                    mapsClusterManager.fillPoiForPosition(position, rangeInKm);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                    // getActivity is null once the fragment is detached, and then the UI post is
                    // skipped for that round.
                    FragmentActivity act = getActivity();
                    if (act != null) {

                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mapsClusterManager.onCameraIdle();
                            }
                        });
                    }
                }


                FragmentActivity act = getActivity();
                if (act != null) {

                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final AdvertisingFragment fragmentWithAdv = (AdvertisingFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentWithAdv);
                            fragmentWithAdv.updateList();

                            SearchFragment searchFragment = (SearchFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.searchFragment);
                            searchFragment.fillSearchCategory();

                            // Unlike the captured position, this reads the camera as it is now,
                            // after the user may have moved it during the load.
                            CameraPosition position = googleMap.getCameraPosition();
                            double rangeInKm = mapsClusterManager.getRangeInKm();
                            AdvertisingService.startActionAdvertising(getContext(), position.target.latitude, position.target.longitude, rangeInKm);
                            // One-shot receiver: it unregisters itself on the first
                            // ADVERTISING_READY, or in onDestroy if none came, and refreshes the
                            // list once more. It runs alongside advReceiver, which keeps listening.
                            LocalBroadcastManager.getInstance(getContext()).registerReceiver(advOnceReceiver = new BroadcastReceiver() {
                                                                                                 @Override
                                                                                                 public void onReceive(Context context, Intent intent) {
                                                                                                     LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this);
                                                                                                     fragmentWithAdv.updateList();

                                                                                                 }
                                                                                             },
                                    new IntentFilter("ADVERTISING_READY"));
                        }//run
                    });
                }
            }
        });
        t.start();


        // Each poiReady broadcast refills using the position and range captured at init time.
        poiReadyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mapsClusterManager.fillPoiForPosition(position, rangeInKm);
            }
        };

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(poiReadyReceiver,
                new IntentFilter("poiReady"));
    }

    /**
     * Draws bmp1 stretched to width by height, then the circular crop of bmp2 inside it. The crop
     * is a square whose side is 0.83 times width, inset 4dp from the left and 3dp from the top.
     * For example, width 150 gives a side of 124, since 124.5 is truncated. The output uses bmp1's
     * config. A null bmp2 returns just the scaled pin.
     */
    public Bitmap overlay(Bitmap bmp1, Bitmap bmp2, int width, int height) {
        Bitmap bmOverlay = Bitmap.createBitmap(width, height, bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);

        canvas.drawBitmap(bmp1, null, new RectF(0, 0, width, height), null);

        if (bmp2 != null) {
            Bitmap croppedBitmap = getCroppedBitmap(bmp2);

            int top = Library.getPixelFromDp(3);
            int left = Library.getPixelFromDp(4);
            int right = (int) (left + width * 0.83f);
            int bottom = (int) (top + width * 0.83f);

            canvas.drawBitmap(croppedBitmap, null, new RectF(left, top, right, bottom), null);
        }


        return bmOverlay;
    }

    /**
     * Returns an ARGB_8888 copy of bitmap kept only inside a circle centred on it with radius
     * width/2. Integer division is used, so a 101-pixel width gives centre x 50 and radius 50. For
     * a bitmap taller than it is wide, the top and bottom outside the circle become transparent.
     */
    public Bitmap getCroppedBitmap(Bitmap bitmap) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);


        final Paint paint = new Paint();


        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());


        paint.setAntiAlias(true);

        // Starts from a fully transparent canvas, so pixels outside the circle stay see-through.
        canvas.drawARGB(0, 0, 0, 0);

        // Only the opaque alpha of this colour matters; the circle acts as a mask, not visible
        // paint.
        paint.setColor(0xff424242);

        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

        // SRC_IN keeps the source pixels only where the circle was drawn, producing the round
        // crop.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;

    }


    /**
     * Unregisters every receiver this fragment created. Each one is null if onMapReady or the
     * loader's final task never ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (locationReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationReceiver);
        }

        if (advReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(advReceiver);
        }

        if (poiReadyReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(poiReadyReceiver);
        }

        if (advOnceReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(advOnceReceiver);
        }
    }

    /**
     * Finds the first clustered marker whose tag string equals idCategory. It rebuilds that
     * marker's icon from the point's stored type and its provider count in SqliteStorage, then
     * stops. A null id, or no matching tag, leaves every marker unchanged.
     */
    public void updatePoiNumber(String idCategory) {

        Collection<Marker> markers = mapsClusterManager.getMarkerCollection().getMarkers();
        for (Marker marker : markers) {
            String guid = (String) marker.getTag();
            if (guid != null && guid.equals(idCategory)) {
                SqliteStorage.PoiInfo poiInfo = SqliteStorage.getInstance().getPoi(guid);

                int countProvider = SqliteStorage.getInstance().getProvidersForPoi(guid).size();


                marker.setIcon(BitmapDescriptorFactory.fromBitmap(PoiBitmap.getBitmapForPoi(poiInfo.type, countProvider)));

                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data are ignored entirely.
        if (data != null) {
            // && binds tighter than ||, so this runs for PRIVATE_POI with any result code, but for
            // CREATE_TOUR only when the result code is 10.
            if (requestCode == Home.PRIVATE_POI || requestCode == Home.CREATE_TOUR && resultCode == 10) {
                String idCategory;
                idCategory = data.getStringExtra("idCategory");
                updatePoiNumber(idCategory);
            }

            // Moves the map to the returned coordinates at zoom 15; missing extras default to 0.0,
            // 0.0.
            if (resultCode == MyProviders.GOTO) {
                double lat = data.getDoubleExtra("lat", 0.0);
                double lon = data.getDoubleExtra("lon", 0.0);
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15);

                googleMap.animateCamera(cu);
            }
        }
    }
}
