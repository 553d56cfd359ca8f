/*
 * Shows one category's detail screen as a swipeable pager whose first page is InfoBuddies, plus a
 * products page once that fragment reports a non-empty advertising list. InfoBuddies calls back
 * through ratingReady, advertisingReady and countReady, and the activity stores those values in
 * fields that the adapter and the menu read later. The category JSON comes in as the
 * "categoryData" extra. Leaving through Up or Back returns the category id and provider count to
 * the caller. The overflow item builds contact and link actions from the category JSON, and the
 * share item sends a link to the category.
 */
package com.evverex.hire.localguide.privatePoi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.home.Home;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.moreSnackBar.PoiMoreSnackbar;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.Vector;

public class PrivatePoi extends BaseActivity implements InfoBuddies.DataToActivityFromInfoBuddies{
    /**
     * Created in onCreate; advertisingReady and onActivityResult call notifyDataSetChanged on it
     * to rebuild pages.
     */
    public SectionsPagerAdapter mSectionsPagerAdapter;
    private static final String TAG = "PrivatePoi";
    /**
     * Null until InfoBuddies delivers it; the products page and its tab title read it.
     */
    private ArrayNode advertising;
    /**
     * Stays null until ratingReady runs, and is passed as-is to the more snackbar.
     */
    private JsonNode rating;
    /**
     * Parsed from the intent extra; it stays null if parsing fails.
     */
    private ObjectNode categoryData;
    /**
     * Page count reported by getCount. It starts at 1 (info page only) and becomes 2 once a
     * non-empty advertising list arrives.
     */
    int countPage = 1;
    private TabLayout tabLayout;
    /**
     * One-shot flag read by getItemPosition: set just before the adapter is refreshed for
     * advertising, so the existing InfoBuddies page is kept once instead of being rebuilt.
     */
    private boolean dontReloadFirst = false;
    /**
     * Provider count from InfoBuddies, handed back to the caller on exit; -1 means countReady has
     * not run yet.
     */
    private int countProvider = -1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_poi);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Create the adapter that will return a fragment for each section
        // of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A limit of 3 exceeds the at most two pages here, so swiping never destroys and recreates
        // a page.
        mViewPager.setOffscreenPageLimit(3);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        // Tabs stay hidden while there is a single page; advertisingReady shows them when products
        // exist.
        tabLayout.setVisibility(View.GONE);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("POI", null );


        try{
            // A missing or malformed extra lands in the catch and leaves categoryData null.
            categoryData = (ObjectNode) Constants.objectMapper.readTree(getIntent().getStringExtra("categoryData"));
        }catch(Exception e){
            MyLogcat.e(TAG,e.getMessage(),e);
        }
        // The title is set only when parsing succeeded; otherwise the screen keeps its default
        // title.
        if(categoryData != null){
            String title = SearchCategoriesManager.getTitleForMyLanguage(categoryData);
            setTitle(title);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //Fragment NETWORK

    @Override
    public void ratingReady(JsonNode rating) {
        this.rating = rating;
    }

    @Override
    public void advertisingReady(final ArrayNode advertising) {
        // A null list changes nothing on screen. An empty list still refreshes the adapter but
        // keeps countPage at 1 and the tabs hidden.
        this.advertising = advertising;
        if(advertising != null){
            // runOnUiThread makes the tab and adapter changes run on the UI thread, whichever
            // thread delivers the callback.
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    if(advertising.size() > 0){
                        countPage = 2;
                        tabLayout.setVisibility(View.VISIBLE);
                    }
                    // Must be set before notifyDataSetChanged so that getItemPosition sees it
                    // during the refresh this call triggers.
                    dontReloadFirst = true;
                    mSectionsPagerAdapter.notifyDataSetChanged();
                }
            });
        }

    }

    @Override
    public void countReady(int count) {
        this.countProvider = count;
    }

    /////////////////////////////////////// Menu:

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like onBackPressed: it returns the category id and provider count with
        // RESULT_OK, and both expect categoryData to hold an "id".
        if(item.getItemId() == android.R.id.home){
            Intent intent = new Intent();
            intent.putExtra("idCategory", categoryData.get("id").asText());
            intent.putExtra("countProvider", countProvider);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        }else if(item.getItemId() == 2){
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.baseServerUrl)+"/share/" + categoryData.get("id").asText());
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));

            return true;
        }else if(item.getItemId() == 1){

            Vector<PoiMoreSnackbar.AdditionalItem> additionalItems = new Vector<>();

            {
                // path() returns a missing node whose text is "" for an absent field, so a missing
                // url simply adds no action.
                String url = categoryData.path("url").asText();
                if(url.length() > 0){
                    PoiMoreSnackbar.AdditionalItem item_ = new PoiMoreSnackbar.AdditionalItem(url) {
                        @Override
                        public void onclick() {
                            //analitics
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String idcategory = categoryData.get("id").asText();
                                    Rapi.statsTrack("url", idcategory);
                                }
                            })).start();
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            int color = ContextCompat.getColor(PrivatePoi.this, R.color.colorPrimary);
                            builder.setToolbarColor(color);
                            CustomTabsIntent customTabsIntent = builder.build();
                            customTabsIntent.launchUrl(PrivatePoi.this, Uri.parse(url));
                        }
                    };
                    additionalItems.add(item_);
                }
            }
            {
                final String blog = categoryData.path("blog").asText();
                if(blog.length() > 0){
                    PoiMoreSnackbar.AdditionalItem item_ = new PoiMoreSnackbar.AdditionalItem(blog) {
                        @Override
                        public void onclick() {
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String idcategory = categoryData.get("id").asText();
                                    Rapi.statsTrack("blog", idcategory);
                                }
                            })).start();

                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            int color = ContextCompat.getColor(PrivatePoi.this, R.color.colorPrimary);
                            builder.setToolbarColor(color);
                            CustomTabsIntent customTabsIntent = builder.build();
                            customTabsIntent.launchUrl(PrivatePoi.this, Uri.parse(blog));
                        }
                    };
                    additionalItems.add(item_);
                }
            }
            // get() rather than path() is used here, so an absent venue yields null and all
            // venue-based actions are skipped.
            JsonNode venue = categoryData.get("venue");
            if(venue != null){

                String email = venue.path("email").asText();
                if(email.length() > 0){
                    PoiMoreSnackbar.AdditionalItem item_ = new PoiMoreSnackbar.AdditionalItem(email) {
                        @Override
                        public void onclick() {
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String idcategory = categoryData.get("id").asText();
                                    Rapi.statsTrack("mail", idcategory);
                                }
                            })).start();
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/html");
                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                            startActivity(Intent.createChooser(i, "Email"));
                        }
                    };
                    additionalItems.add(item_);
                }

                // Phone and mobile both record the "tel" stat and open the dialer prefilled with
                // "tel:" plus the number, without placing the call.
                final String phone = venue.path("phone").asText();
                if(phone.length() > 0){
                    PoiMoreSnackbar.AdditionalItem item_ = new PoiMoreSnackbar.AdditionalItem(phone) {
                        @Override
                        public void onclick() {
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String idcategory = categoryData.get("id").asText();
                                    Rapi.statsTrack("tel", idcategory);
                                }
                            })).start();
                            Intent dial = new Intent(Intent.ACTION_DIAL);
                            dial.setData(Uri.parse("tel:" + phone));
                            startActivity(dial);
                        }
                    };
                    additionalItems.add(item_);
                }

                final String mobile = venue.path("mobile").asText();
                if(mobile.length() > 0){
                    PoiMoreSnackbar.AdditionalItem item_ = new PoiMoreSnackbar.AdditionalItem(mobile) {
                        @Override
                        public void onclick() {
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String idcategory = categoryData.get("id").asText();
                                    Rapi.statsTrack("tel", idcategory);
                                }
                            })).start();
                            Intent dial = new Intent(Intent.ACTION_DIAL);
                            dial.setData(Uri.parse("tel:" + mobile));
                            startActivity(dial);
                        }
                    };
                    additionalItems.add(item_);
                }



            }

            // Actions keep the order they were added: url, blog, email, phone, mobile.
            PoiMoreSnackbar.AdditionalItem [] additionalItemsArray = additionalItems.toArray(new PoiMoreSnackbar.AdditionalItem[additionalItems.size()]);

            PoiMoreSnackbar.showSnackbarPoiMore(this, categoryData, rating, additionalItemsArray);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads the pages when the tour editor opened from here returns result code 10.
        if(requestCode == Home.CREATE_TOUR && resultCode == 10){
            // Unless dontReloadFirst is still set, getItemPosition answers POSITION_NONE for every
            // page, so all pages, InfoBuddies included, are recreated.
            mSectionsPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps repeated prepare calls from stacking duplicate items.
        menu.clear();
        MenuItem item;


        // The third argument is the display order, so share (order 1) appears before more (order
        // 2) even though more is added first.
        item = menu.add(Menu.FIRST , 1, 2, "");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.puntini_app_bar);

        item = menu.add(Menu.FIRST , 2, 1, "");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_white_24dp);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("idCategory", categoryData.get("id").asText());
        intent.putExtra("countProvider", countProvider);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds only the fragments currently attached: added in instantiateItem and dropped in
         * destroyItem, so getRegisteredFragment returns null for other positions.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                // Position 0 gets the category JSON, and position 1 gets the advertising list
                // stored when advertisingReady ran.
                return InfoBuddies.newInstance(categoryData);
            }else if (position == 1) {
                return Products.newInstance(advertising);

            }else{
                return Products.newInstance(null);
            }

        }

        @Override
        public int getItemPosition(Object object) {
            // Returning the superclass answer (unchanged) keeps the info page alive once and
            // clears the flag. Every other call answers POSITION_NONE, which makes the pager drop
            // and re-create that page through getItem.
            if(dontReloadFirst && object instanceof InfoBuddies){
                dontReloadFirst = false;
                return super.getItemPosition(object);
            }
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public int getCount() {
            return countPage;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.infoBuddies);
                    break;
                case 1:
                    // The products tab title is formatted with the list size, e.g. 3 items fills
                    // the productsNumber string with 3.
                    title = getString(R.string.productsNumber, advertising.size());
                    break;
                case 2:
                    title = "SECTION 3";
                    break;
            }

            return title;
        }
    }

}
