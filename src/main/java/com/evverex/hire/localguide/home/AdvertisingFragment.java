/*
 * Shows the entries of the cached advertising.json file in a list, with a placeholder skeleton
 * until the list is loaded and a label naming the current city and range. onCreateView sets up the
 * views, shows the skeleton and calls updateList. updateList can be called again later to rebuild
 * the adapter from the cache. It then fetches like counts on a background thread and passes them
 * to the adapter on the UI thread. City and range come from the shared StatusVariables fields. The
 * plus button's visibility depends on the user level and a resource flag, and the button is hidden
 * while the soft keyboard is open.
 */
package com.evverex.hire.localguide.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import com.ethanhua.skeleton.RecyclerViewSkeletonScreen;
import com.ethanhua.skeleton.Skeleton;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.Chat;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.advertising.AdvertisingWallAdapter;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.UserModel;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.StatusVariables;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.Locale;
import java.util.Vector;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONArray;

public class AdvertisingFragment extends Fragment {

    private TextView cityWall;
    private ListView wallList;
    /**
     * Placeholder list that is shown until updateList finds a cached file, then hidden for good.
     */
    private RecyclerView skeleton;
    private RecyclerViewSkeletonScreen skeletonScreen;
    private FloatingActionButton fabPlus;

    public AdvertisingFragment() {
        // Required empty public constructor
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here, because the fragment manager adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_advertising, container, false);

        wallList = view.findViewById(R.id.wallList);
        // A divider height of 0 removes the gap between list rows.
        wallList.setDividerHeight(0);
        cityWall = view.findViewById(R.id.cityWall);
        fillCityWallLabel();
        cityWall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the fragmentWithAdvContainer view of the activity. centerMap on the Home
                // activity is called only when both the fine and the coarse location checks report
                // not granted.
                getActivity().findViewById(R.id.fragmentWithAdvContainer).setVisibility(View.GONE);
                if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    ((Home) getActivity()).centerMap();
                }
            }
        });

        skeleton = view.findViewById(R.id.skeleton);
        skeleton.setLayoutManager(new LinearLayoutManager(getContext()));
        RecyclerView.Adapter skeletonAdapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = getLayoutInflater().inflate(R.layout.item_skeleton, parent, false);
                return new RecyclerView.ViewHolder(view) {
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Always ten placeholder rows, and onBindViewHolder binds nothing because the rows
                // carry no data.
                return 10;
            }
        };
        skeleton.setAdapter(skeletonAdapter);
        // The skeleton screen shows item_skeleton rows until updateList calls hide(); if the cache
        // file is missing, it stays on screen.
        skeletonScreen = Skeleton.bind(skeleton).adapter(skeletonAdapter).load(R.layout.item_skeleton).show();

        // Runs before goToMap and fabPlus are wired, which works because updateList touches
        // neither of them.
        updateList();

        view.findViewById(R.id.goToMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().findViewById(R.id.fragmentWithAdvContainer).setVisibility(View.GONE);
                if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    ((Home) getActivity()).centerMap();
                }
            }
        });

        // The listener is registered on the first global layout pass only; the keyboard callback
        // reads fabPlus, which is assigned further down and is in place by the time layout runs.
        view.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Removed first so that the keyboard listener is registered only once for
                        // this view, not on every layout pass.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        KeyboardVisibilityEvent.setEventListener(
                                getActivity(),
                                new KeyboardVisibilityEventListener() {
                                    @Override
                                    public void onVisibilityChanged(boolean isOpen) {
                                        if (isOpen) {
                                            view.findViewById(R.id.goToMap).setVisibility(View.GONE);
                                            fabPlus.setVisibility(View.GONE);
                                        }
                                        else {
                                            view.findViewById(R.id.goToMap).setVisibility(View.VISIBLE);
                                            // On close the button's visibility is worked out again
                                            // rather than simply set visible, so users who may add
                                            // nothing keep it hidden.
                                            initNewPoiCreationButton();
                                        }

                                    }
                                });
                    }
                });

        fabPlus = view.findViewById(R.id.fabPlus);
        fabPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guests get the drawer fragment's login popup and the button does nothing else.
                if (!LoginManager.getInstance().isLogged()) {
                    DrawerFragment drawerFragment = (DrawerFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
                    drawerFragment.showLoginPopup();
                    return;
                }

                boolean openTravelbot = getResources().getBoolean(R.bool.buttonPlusOpenTravelbot);

                if (openTravelbot) {
                    Intent intent = new Intent(getActivity(), Chat.class);
                    intent.putExtra("senderId", getString(R.string.travelbotSenderId));
                    // Opens the chat with the travelbot sender id as the "senderId" extra, under
                    // request code 123.
                    startActivityForResult(intent, 123);
                }
                else  {
                    PlusFab.showPlusDialog((Home) getActivity());
                }
            }
        });
        initNewPoiCreationButton();

        return view;
    }

    public void initNewPoiCreationButton () {
        // The categories depend on the user level; a null or empty array means nothing may be
        // added.
        ArrayNode categoriesToAdd = UserModel.getEnabledToAddCategories(LoginManager.getInstance().getUserLevel());
        boolean openTravelbot = getResources().getBoolean(R.bool.buttonPlusOpenTravelbot);

        // Either condition is enough, e.g. with the travelbot flag true and null categories the
        // button is still shown.
        if ((categoriesToAdd != null && categoriesToAdd.size() > 0) || openTravelbot) {
            fabPlus.setVisibility(View.VISIBLE);
        }
        else {
            fabPlus.setVisibility(View.GONE);
        }
    }

    private void fillCityWallLabel() {
        // Guard needed because updateList may run while the fragment is not attached, and
        // getResources would then throw IllegalStateException.
        if ((getActivity() != null) && (!isDetached())) {
            int intColor = getResources().getColor(R.color.colorPrimary);
            // The mask drops the alpha byte, e.g. 0xFF3F51B5 becomes "#3F51B5".
            String hexColor = String.format("#%06X", (0xFFFFFF & intColor));

            // The fragment first closes the outer black font tag, then wraps the city in the
            // primary color and reopens black. When it is spliced into topActivitiesIn inside the
            // black wrapper at the next step, only the city name is colored.
            String cityName = "</font><font color=\"" + hexColor + "\">" +
                    Library.getCityFromLocation(StatusVariables.currentCenterLatitude, StatusVariables.currentCenterLongitude, true, false) +
                    "</font><font color=\"#000000\">";

            // One decimal in the device locale, e.g. 2.5 becomes "2,5" where a comma is the
            // decimal separator.
            String range = String.format(Locale.getDefault(), "%.1f", StatusVariables.currentRangeInKm);
            String message = "<font color=\"#000000\">" + getString(R.string.topActivitiesIn, cityName, range) + "</font>";
            cityWall.setText(Html.fromHtml(message));
        }
    }

    public void updateList () {
        fillCityWallLabel();

        // Checked after fillCityWallLabel, since that method has its own guard; getCacheDir below
        // needs the activity.
        if (getActivity() == null) {
            return;
        }

        // The root of the file is cast to an array. A null result leaves the skeleton showing and
        // the list hidden.
        ArrayNode advertising = (ArrayNode) FileManager.readJsonFromFileInCache(getActivity().getCacheDir()+"/advertising.json");
        if (advertising != null) {
            JSONArray advertisingIds = new JSONArray();
            Vector<ObjectNode> advForAdapter = new Vector<ObjectNode>();
            for (int i = 0; i < advertising.size(); i++) {
                ObjectNode adv = (ObjectNode)advertising.get(i);
                advForAdapter.add(adv);
                // Each entry is expected to have an "id" field. Ids go into the JSON array in list
                // order, which is also the order of the adapter rows.
                advertisingIds.put(adv.get("id").asText());
            }

            final AdvertisingWallAdapter advertisingWallAdapter =
                    new AdvertisingWallAdapter((BaseActivity) getActivity(), advForAdapter, advertisingIds) {
                        @Override
                        protected boolean goToMap(JsonNode gps, String text) {
                            // If the base handling declines, the map is moved to zoom 17 at
                            // gps.lat/gps.lon. A missing value reads as 10001, so the below-10000
                            // check skips entries without both coordinates. The method returns
                            // true in every case.
                            if(super.goToMap(gps, text) == false) {
                                if (gps != null) {
                                    double lat = gps.path("lat").asDouble(10001);
                                    double lon = gps.path("lon").asDouble(10001);
                                    if ((lat < 10000) && (lon < 10000)) {
                                        MapsFragment fragmentWithMap = (MapsFragment)AdvertisingFragment.this.getActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentWithMaps);
                                        fragmentWithMap.goToPosition(new LatLng(lat, lon), 17.0f);
                                    }
                                }
                            }
                            return true;
                        }

                        @Override
                        protected void requestLogin() {
                            // Same login popup as the plus button, taken from the drawer fragment
                            // of the activity.
                            DrawerFragment drawerFragment = (DrawerFragment)AdvertisingFragment.this.getActivity().getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
                            drawerFragment.showLoginPopup();
                        }
                    };
            wallList.setAdapter(advertisingWallAdapter);

            // Swaps the skeleton for the real list before the like counts arrive, so rows show
            // first and counts fill in later.
            skeletonScreen.hide();
            skeleton.setVisibility(View.GONE);
            wallList.setVisibility(View.VISIBLE);

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Both network calls run off the UI thread, once for each updateList call.
                    ArrayNode loveCounts = Rapi.loveCount(advertisingIds);
                    ArrayNode loveMine = Rapi.loveMine();
                    try {
                        // getActivity may be null if the fragment was detached while the calls
                        // ran; the catch swallows the resulting exception and the counts are
                        // dropped.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                advertisingWallAdapter.setLoveCounts(loveCounts, loveMine);
                            }
                        });
                    }
                    catch (Exception e) {
                        // ignore exception caused by the case that the activity no longer exists
                    }
                }
            });
            t.start();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
