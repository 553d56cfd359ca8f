/*
 * Runs map-area searches from a search bar and shows the results and a row of category shortcut
 * icons above a map. A typed query, the search button or a category icon goes to performSearch,
 * which runs SearchOnMap on a background thread around the current map center and range, then
 * fills the list adapter on the UI thread. Tapping a result moves the MapsFragment to the result's
 * GPS point and closes the search UI through onBackPressed. Shared flags (touched, searchActive,
 * searchOnMap) link the touch, keyboard and back handlers. fillSearchCategory uses views that
 * onCreateView sets up, so it must run after the view exists.
 */
package com.evverex.hire.localguide.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.CategoryModel;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Images;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.library.StatusVariables;
import com.evverex.hire.localguide.rapi.Rapi;
import com.evverex.hire.localguide.search.MySearchSuggestion;
import com.evverex.hire.localguide.search.SearchOnMap;
import com.evverex.hire.localguide.search.SearchResultsAdapter;
import com.evverex.hire.localguide.wall.PostMessage;

import java.util.Vector;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

public class SearchFragment extends Fragment {
    private final static String TAG="SearchFragment";
    private ListView searchResults;
    private View searchLente;
    private View searchProgress;

    private SearchResultsAdapter searchResultsAdapter;
    private Unregistrar unRegister;

    /**
     * Set when the user touches the input and cleared by the next keyboard visibility change, so
     * only keyboard changes that follow a touch affect the UI.
     */
    private boolean touched;
    private LinearLayout listCategoryToSearch;
    private ProgressBar listCategoryToSearchLoading;
    private LinearLayout searchCategory;

    private EditText searchInput;

    /**
     * True while the category bar and results list are shown; onBackPressed uses it to decide
     * whether back closes the search or goes to the drawer.
     */
    private boolean searchActive = false;
    /**
     * Latest search started; performSearch compares against it to drop stale results.
     */
    private SearchOnMap searchOnMap;
    /**
     * Looked up in the activity during the first layout pass, so it is null until that pass has
     * run; onBackPressed and the menu button rely on it being set.
     */
    private DrawerLayout drawerLayout;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unRegister is only assigned inside the first layout callback, so it can still be null
        // here; the catch absorbs that case as well as any failure to unregister.
        try {
            unRegister.unregister();
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Keeps the keyboard closed when the fragment appears; it opens only when the user taps
        // the input.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
        View view=inflater.inflate(R.layout.fragment_search, container, false);
        searchInput = view.findViewById(R.id.searchInput);

        searchInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only the first layout pass is needed, so the single keyboard listener is the one
                // onDestroy unregisters.
                searchInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                drawerLayout = getActivity().findViewById(R.id.drawer_layout);
                unRegister = KeyboardVisibilityEvent.registerEventListener(getActivity(), new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        // A keyboard close after a touch only hides the cursor; the results stay
                        // visible until onBackPressed hides them.
                        if (touched) {
                            searchInput.setCursorVisible(isOpen);
                            if (isOpen == true) {
                                searchCategory.setVisibility(View.VISIBLE);
                                searchResults.setVisibility(View.VISIBLE);
                                searchActive = true;
                            }
                            touched = false;
                        }
                    }
                });
            }
        });

        // Returning false leaves the touch to the EditText's own handling, so focus and keyboard
        // still work; the listener only records that a touch happened.
        searchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touched = true;
                return false;
            }
        });

        searchInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME search key is consumed; any other action goes back to default
                // handling. Unlike the search button, this path also searches when the text is
                // empty.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(searchInput.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        searchCategory = view.findViewById(R.id.searchCategory);
        listCategoryToSearch = view.findViewById(R.id.listCategoryToSearch);
        listCategoryToSearchLoading=view.findViewById(R.id.listCategoryToSearchLoading);

        searchResults=view.findViewById(R.id.searchResults);
        searchProgress=view.findViewById(R.id.searchProgress);
        // Starts with an empty vector; performSearch clears it and adds each new result set.
        searchResultsAdapter=new SearchResultsAdapter(getActivity(), new Vector<MySearchSuggestion>());
        searchResults.setAdapter(searchResultsAdapter);
        searchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MySearchSuggestion suggestion=searchResultsAdapter.getItem(position);
                if (suggestion!=null) {
                    String guid=suggestion.getGuid();
                    if (guid!=null) {
                        // The keyboard is hidden before the map moves so it does not cover the
                        // map.
                        InputMethodManager inputManager = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                            inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                        }

                        // A suggestion without gps, lat or lon makes one of these lookups fail;
                        // the exception is logged and the map stays where it is.
                        try {
                            JsonNode infoCategory = suggestion.getInfoCategory();
                            JsonNode gps = infoCategory.get("gps");
                            double latitude = gps.get("lat").asDouble();
                            double longitude = gps.get("lon").asDouble();

                            MapsFragment fragmentWithMap = (MapsFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentWithMaps);
                            // Zoom level 15 is passed with the target point; onBackPressed then
                            // hides the results and clears the input.
                            fragmentWithMap.goToPosition(new LatLng(latitude, longitude), 15);
                            onBackPressed();

                        } catch (Exception e) {
                            MyLogcat.e(TAG, e.getMessage(), e);
                        }
                    }
                }
            }
        });

        searchLente = view.findViewById(R.id.searchLente);
        searchLente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = searchInput.getText().toString();
                // An empty query is ignored. A non-empty one shows the category bar and results
                // before the search starts.
                if (text.length() > 0) {
                    searchCategory.setVisibility(View.VISIBLE);
                    searchResults.setVisibility(View.VISIBLE);
                    searchActive = true;
                    performSearch(text);
                }
            }
        });

        View cameraSearch = view.findViewById(R.id.cameraSearch);
        cameraSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new post at the current map center.
                PostMessage postMessage=new PostMessage();
                postMessage.newMessage((BaseActivity)getActivity(), null, new LatLng(StatusVariables.currentCenterLatitude, StatusVariables.currentCenterLongitude), true);
            }
        });

        ImageView openMenu = view.findViewById(R.id.openMenu);
        openMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START, true);
            }
        });
        return view;
    }

    /**
     * Shows the spinner in place of the search button, empties the list, then searches off the UI
     * thread.
     */
    private void performSearch(final String text) {
        searchProgress.setVisibility(View.VISIBLE);
        searchLente.setVisibility(View.GONE);
        searchResultsAdapter.clear();
        // The SearchOnMap is kept in a field so onBackPressed can interrupt the search that is
        // running, and so the results of a search that a newer one replaced are dropped.
        final SearchOnMap current = searchOnMap = new SearchOnMap();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The range is taken in km and cast to float; center and range are read when the
                // thread runs, not when the search was requested.
                final Vector<MySearchSuggestion> results = current.search(new LatLng(StatusVariables.currentCenterLatitude, StatusVariables.currentCenterLongitude), (float)StatusVariables.currentRangeInKm, text);
                // getActivity returns null once the fragment is detached, and then the results are
                // dropped without touching the views.
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: a search for one word is followed by a search for another
                            // before the first returns; the first callback's current no longer
                            // equals searchOnMap, so it returns and leaves the spinner and list to
                            // the newer search.
                            if (current != searchOnMap) return;
                            searchProgress.setVisibility(View.GONE);
                            searchLente.setVisibility(View.VISIBLE);
                            Vector<MySearchSuggestion> suggestions = results;
                            // A null result is shown as an empty list, so the spinner still goes
                            // away and the search button comes back.
                            if (suggestions == null) {
                                suggestions = new Vector<MySearchSuggestion>();
                            }
                            searchResultsAdapter.addAll(suggestions);
                        }
                    });
                }
            }
        });
        t.start();
    }

    public void fillSearchCategory() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Network call, so it runs on this background thread.
                ArrayNode searchModels = Rapi.searchModels();
                try {
                    if (searchModels != null) {
                        // Each successful response is stored as JSON text so it can be used later
                        // when the server returns nothing.
                        SharePreferencesManager.getMe().setGenericString("searchModels", Constants.objectMapper.writeValueAsString(searchModels));
                    } else {
                        // Fall back to the cached copy when the server gives nothing
                        String cachedSearchModels = SharePreferencesManager.getMe().getGenericString("searchModels");
                        if (cachedSearchModels != null) {
                            // If the cached text is not a JSON array, the cast throws, the
                            // exception is logged and searchModels stays null.
                            searchModels = (ArrayNode) Constants.objectMapper.readTree(cachedSearchModels);
                        }
                    }
                } catch (Exception e) {
                    MyLogcat.e(TAG, e.getMessage(), e);
                }

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // With no models from the server or the cache, the results list is anchored
                    // below the top bar container instead, and the loading indicator stays
                    // visible.
                    if (searchModels == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) searchResults.getLayoutParams();
                                par.addRule(RelativeLayout.BELOW, R.id.topbarContainer);
                            }
                        });
                    } else {
                        final ArrayNode finalSearchModels = searchModels;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Icons are 45dp squares with 2dp margins on every side, converted
                                // to pixels for the current screen.
                                int size = Library.getPixelFromDp(45);
                                int margin = Library.getPixelFromDp(2);

                                // Icons are added in one locked pass; a later run replaces the
                                // icons of an earlier one.
                                synchronized (SearchFragment.this) {
                                    // Removes every child except the last one. Example: 5 children
                                    // gives removeViews(0, 4), which keeps the final child that
                                    // new icons are placed in front of.
                                    listCategoryToSearch.removeViews(0, listCategoryToSearch.getChildCount() - 1);
                                    for (int i = 0; i < finalSearchModels.size(); i++) {
                                        ObjectNode record = (ObjectNode) finalSearchModels.get(i);
                                        String idCategory = record.get("category").asText();
                                        String image = CategoryModel.getImageForType(idCategory);
                                        // The image is decoded at about icon size to save memory;
                                        // a category whose image cannot be decoded gets no icon.
                                        Bitmap result = Images.decodeSampledBitmapFromFile(image, size, size);
                                        if (result != null) {
                                            ImageView imageView = new ImageView(activity);
                                            LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(size, size);
                                            par.setMargins(margin, margin, margin, margin);
                                            imageView.setLayoutParams(par);
                                            imageView.setImageBitmap(result);
                                            // The icon's search word is the first English keyword
                                            // of the record.
                                            final String keyword = record.get("keywords").get("en").get(0).get("keyword").asText();
                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Tapping an icon puts its keyword in the input with
                                                    // the cursor at the end and runs the same search as
                                                    // typing it.
                                                    searchInput.setText(keyword);
                                                    searchInput.setSelection(searchInput.getText().length());
                                                    performSearch(keyword);
                                                }
                                            });
                                            // Inserting at childCount - 1 keeps icons in record
                                            // order and keeps the preserved last child at the end.
                                            listCategoryToSearch.addView(imageView, listCategoryToSearch.getChildCount() - 1);
                                        }
                                    }
                                    listCategoryToSearchLoading.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Returns true when it handled the back action. Closing an open search takes priority over
     * closing the drawer.
     */
    public boolean onBackPressed() {
        if (searchActive) {
            searchCategory.setVisibility(View.GONE);
            searchResults.setVisibility(View.GONE);
            searchProgress.setVisibility(View.GONE);
            searchLente.setVisibility(View.VISIBLE);
            if (searchOnMap != null) {
                // Asks the running search to stop; searchOnMap keeps its reference, so a callback
                // already on its way still matches it.
                searchOnMap.setInterrupted();
            }
            searchResultsAdapter.clear();
            // Clears the query so the next search starts from an empty input.
            searchInput.setText("");
            searchActive = false;
            return true;
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        // Neither a search nor the drawer was open, so back is left to the caller.
        return false;
    }
}
