/*
 * Shows the signed-in user's favourite users and favourite categories on two tabs of a ViewPager.
 * onCreate builds both JSON arrays on a background thread from the login info, resolving each
 * favourite id through UserManager or ProviderPerPoiDownloader. Only then does it create the pager
 * adapter on the UI thread, because the adapter's pages and tab titles read those arrays. Each
 * page fragment receives its array as JSON text in its arguments, parses it back and fills a list
 * adapter, or shows an empty-state label. A local "refreshFavourites" broadcast rebuilds both
 * arrays and notifies the adapter, whose getItemPosition pushes the new arrays into the existing
 * fragments.
 */
package com.evverex.hire.localguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.arrayAdapters.FavouritesCategoryAdapter;
import com.evverex.hire.localguide.arrayAdapters.FavouritesUserAdapter;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.ProviderPerPoiDownloader;
import com.evverex.hire.localguide.businessLogic.UserManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SqliteStorage;

public class Favorites extends BaseActivity {

    /**
     * Resolved category entries, one per favourite category id and in the same order, filled by
     * initCategoryFavorites and shown on page 1.
     */
    ArrayNode categoriesFavourites;
    /**
     * Resolved user JSON objects for page 0; favourite ids for which UserManager returns no info
     * are left out, so this can be shorter than the stored favourites list.
     */
    ArrayNode userFavourites;

    /**
     * On a refresh broadcast, rebuilds both arrays and then notifies the pager adapter, which
     * makes it call getItemPosition for each live fragment so the fragments pick up the new
     * arrays. Before onCreate's load has made the adapter, the adapter reads the arrays when it
     * is made.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initUserFavorites();
            initCategoryFavorites();
            if (mSectionsPagerAdapter != null) mSectionsPagerAdapter.notifyDataSetChanged();
        }
    };

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if(ab!=null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        // The animation stays on until the background work below finishes and the UI-thread block
        // stops it.
        startAnimation(null);
        // Both arrays are filled before the adapter is created, so getItem and getPageTitle never
        // see them unset during first display.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initUserFavorites();
                initCategoryFavorites();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimation();

                        // Create the adapter that will return a fragment for each of the
                        // primary sections of the activity.
                        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

                        // Set up the ViewPager with the sections adapter.
                        mViewPager = findViewById(R.id.container);
                        mViewPager.setAdapter(mSectionsPagerAdapter);

                        TabLayout tabLayout = findViewById(R.id.tabs);
                        tabLayout.setupWithViewPager(mViewPager);
                    }
                });
            }
        }).start();


        // Listens for "refreshFavourites" for the activity's lifetime; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("refreshFavourites"));
    }


    /**
     * Reads login info shaped like {"favourites":{"users":[{"id":"7"}, ...]}}; for that input it
     * looks up user "7" and adds its stored JSON. A missing or non-object "favourites", or a
     * missing or non-array "users", yields an empty list rather than an error.
     */
    private void initUserFavorites(){
        JsonNode login = LoginManager.getInstance().getInfoLogin();
        JsonNode fav = login.get("favourites");
        ArrayNode doobeeUsers = Constants.objectMapper.createArrayNode();

        if(fav!=null && fav.isObject()){
            fav = fav.get("users");
            if(fav==null || !fav.isArray()) fav = Constants.objectMapper.createArrayNode();

            doobeeUsers = (ArrayNode) fav;
        }


        //Init list (users)
        userFavourites = Constants.objectMapper.createArrayNode();
        for(int i=0; i<doobeeUsers.size(); i++){
            // Each entry's "id" is read as text, so numeric and string ids are looked up the same
            // way.
            String userId = doobeeUsers.get(i).get("id").asText();
            SqliteStorage.UserInfo userinfo = UserManager.getUserInfo(userId);
            if(userinfo!=null) userFavourites.add(userinfo.json);
        }



    }


    /**
     * Same parsing as initUserFavorites but for the "categories" array; every id's provider result
     * is added without a null check, so the list keeps one slot per stored favourite.
     */
    private void initCategoryFavorites(){
        JsonNode login = LoginManager.getInstance().getInfoLogin();
        JsonNode fav = login.get("favourites");
        ArrayNode doobeeCategories = Constants.objectMapper.createArrayNode();

        if(fav!=null && fav.isObject()){
            fav = fav.get("categories");
            if(fav==null || !fav.isArray()) fav = Constants.objectMapper.createArrayNode();

            doobeeCategories = (ArrayNode)fav;
        }

        //Null categories: use an empty array
        if(doobeeCategories==null) doobeeCategories = Constants.objectMapper.createArrayNode();



        categoriesFavourites = Constants.objectMapper.createArrayNode();
        for(int i=0; i<doobeeCategories.size(); i++){
            String id = doobeeCategories.get(i).get("id").asText();
            JsonNode categoryInfoFromProvider = ProviderPerPoiDownloader.getCategoryInfo(id);
            categoriesFavourites.add(categoryInfoFromProvider);
        }
    }


    @Override
    protected void onDestroy() {
        // Any exception from unregistering is ignored so that super.onDestroy still runs.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        }catch(Exception e){}

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }





    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Log tag for errors raised while filling or updating the list.
         */
        private static final String TAG = "ScheduleFragment";

        private ListView list;

        /**
         * Empty-state view made visible, with the list hidden, when the adapter ends up with no
         * entries.
         */
        private View noFavoritesLabel;

        /**
         * Set only on the section-0 fragment; the section-1 fragment uses categoryFavourites
         * instead.
         */
        private ArrayNode userFavourites;

        private ArrayNode categoryFavourites;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber, ArrayNode favourites) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            try{
                args.putString("favourites", Constants.objectMapper.writeValueAsString(favourites));
            }catch(Exception e){}

            fragment.setArguments(args);
            return fragment;
        }


        /**
         * Copies each user entry into a new FavouritesUserAdapter; any exception, such as an unset
         * array or a non-object entry, is logged and stops the copy while keeping entries already
         * added. A non-empty adapter is shown and also handles item clicks; an empty one switches
         * to the no-favourites label.
         */
        private void initUserAdapter(){
            FavouritesUserAdapter adapter = new FavouritesUserAdapter(getActivity());

            try{
                for(int i=0; i<this.userFavourites.size(); i++){
                    ObjectNode fav = (ObjectNode)this.userFavourites.get(i);
                    adapter.add(fav);
                }
            }catch(Exception e){
                MyLogcat.e(TAG, e.getMessage(), e);
            }

            if(adapter.getCount()>0){
                this.list.setAdapter(adapter);
                this.list.setOnItemClickListener(adapter);
                this.noFavoritesLabel.setVisibility(View.GONE);
                this.list.setVisibility(View.VISIBLE);
            }else{
                this.noFavoritesLabel.setVisibility(View.VISIBLE);
                this.list.setVisibility(View.GONE);
            }

        }


        /**
         * Category counterpart of initUserAdapter with the same fill, error and empty-state rules,
         * using FavouritesCategoryAdapter.
         */
        private void initCategoryAdapter(){
            FavouritesCategoryAdapter adapter = new FavouritesCategoryAdapter(getActivity());

            try{
                for(int i=0; i<this.categoryFavourites.size(); i++){
                    ObjectNode fav = (ObjectNode)this.categoryFavourites.get(i);
                    adapter.add(fav);

                }
            }catch(Exception e){
                MyLogcat.e(TAG, e.getMessage(), e);
            }

            if(adapter.getCount()>0){
                this.list.setAdapter(adapter);
                this.list.setOnItemClickListener(adapter);
                this.noFavoritesLabel.setVisibility(View.GONE);
                this.list.setVisibility(View.VISIBLE);
            }else{
                this.noFavoritesLabel.setVisibility(View.VISIBLE);
                this.list.setVisibility(View.GONE);
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // list and noFavoritesLabel must be set here before either init method runs, since
            // both write to them.
            View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
            this.list = rootView.findViewById(R.id.sectionList);
            this.noFavoritesLabel = rootView.findViewById(R.id.noFavoritesLabel);

            // Section 0 holds users and section 1 categories; the same "favourites" argument is
            // parsed as whichever type the section number selects.
            if(getArguments().getInt(ARG_SECTION_NUMBER)==0) {
                try{
                    this.userFavourites = (ArrayNode) Constants.objectMapper.readTree(this.getArguments().getString("favourites"));
                }catch(Exception e){}

                initUserAdapter();
            }

            if(getArguments().getInt(ARG_SECTION_NUMBER)==1) {
                try{
                    this.categoryFavourites = (ArrayNode) Constants.objectMapper.readTree(this.getArguments().getString("favourites"));
                }catch(Exception e){
                    MyLogcat.e(TAG, e.getMessage(), e);
                }

                initCategoryAdapter();
            }

            return rootView;
        }


        /**
         * Called from the pager's getItemPosition with the activity's current array, replacing the
         * fragment's copy and rebuilding its adapter in place; it relies on the views set in
         * onCreateView.
         */
        public void update(ArrayNode favourites){
            if(getArguments().getInt(ARG_SECTION_NUMBER)==0) {
                try{
                    this.userFavourites = favourites;
                    initUserAdapter();
                }catch(Exception e){
                    MyLogcat.e(TAG, e.getMessage(), e);
                }


            }

            if(getArguments().getInt(ARG_SECTION_NUMBER)==1) {
                try{
                    this.categoryFavourites = favourites;
                    initCategoryAdapter();
                }catch(Exception e){
                    MyLogcat.e(TAG, e.getMessage(), e);
                }


            }
        }


    }





    /**
     * Two fixed pages: users at position 0 and categories at position 1. FragmentPagerAdapter
     * calls getItem only when a page's fragment does not exist yet, so later data changes reach
     * existing fragments through getItemPosition rather than new instances.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Passes the array matching the position; any other position would get a null array.
            return ((position==0) ? PlaceholderFragment.newInstance(position, Favorites.this.userFavourites) :
                    (position==1) ? PlaceholderFragment.newInstance(position, Favorites.this.categoriesFavourites) :
                    PlaceholderFragment.newInstance(position, null));
        }

        /**
         * Used for its side effect: each existing fragment is refreshed with the current array,
         * then the base result is returned so the pager keeps the fragment instead of recreating
         * it.
         */
        @Override
        public int getItemPosition(Object object) {
            PlaceholderFragment fragment = (PlaceholderFragment)object;
            if (fragment != null) {
                int position = fragment.getArguments ().getInt(PlaceholderFragment.ARG_SECTION_NUMBER);
                if(position==0) fragment.update(Favorites.this.userFavourites);
                if(position==1) fragment.update(Favorites.this.categoriesFavourites);
            }
            return super.getItemPosition (object);
        }


        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        /**
         * Tab titles embed the list sizes, e.g. 3 resolved users format R.string.buddies with 3,
         * so titles follow the arrays.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.buddies, Favorites.this.userFavourites.size());
                case 1:
                    return getString(R.string.venues, Favorites.this.categoriesFavourites.size());
                case 2:
                    return getString(R.string.productsNumber, 0);
            }
            return null;
        }
    }
}
