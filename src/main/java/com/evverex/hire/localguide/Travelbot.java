/*
 * Shows a travel bot's search results for one category, one pager page per service that reported
 * results. onCreate reads the category id, bot id and category JSON from the intent, builds the
 * views, then starts a CrawlerManager whose callback is the only writer of activeServices,
 * serviceData, serviceDataTitle and counter. The pager adapter and each TravelbotDataFragment read
 * that shared state: the adapter sizes and names pages from activeServices, and fragments pull
 * their rows from serviceData. Index i of activeServices, the i-th title view and page i always
 * describe the same service.
 */
package com.evverex.hire.localguide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.businessLogic.CrawlerManager;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.businessLogic.UserModel;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Travelbot: class that manage travelbot activity
 */
public class Travelbot extends BaseActivity {

    /**
     * The view that wrap all linarlayout with the services list
     */
    private LinearLayout travelbotServicesLayout;
    /**
     * The adapter for view the result of services
     */
    private TravelbotResultsAdapter travelbotResultsAdapter;
    /**
     * The loading wheel
     */
    private View travelbotLoading;
    /**
     * Keep track of services have a result
     */
    Vector<String> activeServices;
    /**
     * Keep all data for service
     */
    Hashtable<String, Vector<ObjectNode>> serviceData;

    /**
     * Maps each service name to its title view in the services row, so onPageSelected can restyle
     * every title when the page changes.
     */
    Hashtable<String, TextView> serviceDataTitle;

    /**
     * Number of result
     */
    private int counter = 0;

    /**
     * City
     */
    private String city;

    /**
     * OnCreate
     *
     * @param savedInstanceState The instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travelbot);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Get data from intent
        final String idCategory = getIntent().getStringExtra("idCategory");
        final String idTravelbot = getIntent().getStringExtra("idTravelbot");
        try {
            // Any failure here, whether parsing the category JSON or reading the city from it,
            // leaves city as an empty string, so the found-results text can still be formatted.
            ObjectNode realCategory = (ObjectNode) Constants.objectMapper.readTree(getIntent().getStringExtra("category"));

            city = SearchCategoriesManager.getCityFromCategory(realCategory);
        } catch (Exception e) {
            city = "";
        }

        // Track stats
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread so the stats call does not hold up onCreate.
                Rapi.statsTrack("travelbot", "travelbot");
            }
        }).start();

        setTitle(UserModel.getLabelForTravelbot());
        ImageView image = findViewById(R.id.travelbotIcon);
        image.setImageResource(R.drawable.travelbot);
        TextView title = findViewById(R.id.travelbotTitle);
        title.setText(UserModel.getLabelForTravelbot());
        travelbotLoading = findViewById(R.id.travelbotLoading);

        final TextView travelbotFoundResults = findViewById(R.id.travelbotFoundResults);
        // Starts at zero results; the crawler callback rewrites this text with the running
        // counter.
        travelbotFoundResults.setText(String.format(getString(R.string.HaveFound), 0, city));

        // Register event for send message button
        View sendMessage = findViewById(R.id.travelbotSendMessage);
        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent chat = new Intent(Travelbot.this,Chat.class);
                // The bot id is passed to the chat as its senderId, together with the category
                // being browsed.
                chat.putExtra("senderId",idTravelbot);
                chat.putExtra("idCategory",idCategory);
                startActivityForResult(chat,123);
            }
        });

        // services layout view
        travelbotServicesLayout = findViewById(R.id.travelbotServices);
        // These containers must exist before crawlerManager.execute runs, because both the crawler
        // callback and the pager adapter read them.
        activeServices = new Vector<>();
        serviceData = new Hashtable<>();
        serviceDataTitle = new Hashtable<>();

        // viewpager for services list
        final ViewPager travelbotResultsViewPager = findViewById(R.id.travelbotResultsViewPager);
        travelbotResultsAdapter = new TravelbotResultsAdapter(getSupportFragmentManager());
        travelbotResultsViewPager.setAdapter(travelbotResultsAdapter);
        travelbotResultsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pages are built in activeServices order, so position maps straight to a service
                // name. With services A and B found, selecting page 1 sets B's title to 18sp bold
                // and A's title back to 16sp regular.
                String service = activeServices.get(position);
                Enumeration<String> keys = serviceDataTitle.keys();
                while(keys.hasMoreElements()){
                    String key = keys.nextElement();
                    TextView textView = serviceDataTitle.get(key);
                    if(key.equals(service)){
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textView.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        textView.setTypeface(Typeface.DEFAULT);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Start the manager for the crawler
        CrawlerManager crawlerManager = new CrawlerManager();
        final LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        crawlerManager.setOnServiceFound(new CrawlerManager.OnServiceFound() {
            @Override
            public void onServiceFound(String service, ObjectNode data) {
                // The first callback for a service adds its title view and its page. Titles are
                // appended in discovery order, which keeps them aligned with activeServices
                // indexes.
                if(!activeServices.contains(service)){
                    TextView contentTravelbotService = (TextView) inflater.inflate(
                            R.layout.content_travelbot_service, travelbotServicesLayout, false);
                    // If is the first selected service
                    if(activeServices.size() == 0){
                        // Setup for selected style
                        contentTravelbotService.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        // Page 0 is the one shown at first, so the first service found gets the
                        // selected style straight away.
                        contentTravelbotService.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    contentTravelbotService.setText(service);
                    travelbotServicesLayout.addView(contentTravelbotService);
                    activeServices.add(service);
                    // Called after the add so that getCount reports the new page.
                    travelbotResultsAdapter.notifyDataSetChanged();
                    serviceDataTitle.put(service, contentTravelbotService);
                }


                // A callback with null data only registers the service; its page stays empty until
                // results arrive, because updateData ignores a null vector.
                if(data != null) {
                    Vector<ObjectNode> datas = serviceData.get(service);
                    if (datas == null) {
                        datas = new Vector<>();
                    }
                    datas.add(data);
                    // The put is needed when the vector was just created; for an existing vector
                    // it stores the same object again.
                    serviceData.put(service, datas);

                    // This makes the pager call getItemPosition on each live fragment, and that
                    // call is what pushes the new result into the fragment's list.
                    travelbotResultsAdapter.notifyDataSetChanged();
                    counter++;
                    travelbotFoundResults.setText(String.format(Travelbot.this.getString(R.string.HaveFound), counter, city));
                }
                // The first callback of any kind, with or without data, hides the loading wheel.
                if(travelbotLoading.getVisibility() == View.VISIBLE){
                    travelbotLoading.setVisibility(View.GONE);
                }
            }
        });

        // The category id is the crawler's only input; results come back through the callback
        // above.
        crawlerManager.execute(idCategory);
    }


    /**
     * OptionSelected
     *
     * @param item The menu item selected
     * @return True if is handled from the custom handle method, false othewise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Adapter for travelbot
     */
    private class TravelbotResultsAdapter extends FragmentStatePagerAdapter {

        /**
         * Constructor
         *
         * @param fm Fragment manager
         */
        TravelbotResultsAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Return an item with a specific position
         *
         * @param position The position
         * @return The Fragment
         */
        @Override
        public Fragment getItem(int position) {
            // The fragment receives only the service name and looks up its rows in this activity's
            // serviceData when its view is created.
            TravelbotDataFragment fragment = new TravelbotDataFragment();
            Bundle args = new Bundle();
            args.putString("service",activeServices.get(position));
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The number to show
         *
         * @return Return the number of elements to show
         */
        @Override
        public int getCount() {
            return activeServices.size();
        }

        /**
         * This is the important part. This is how you can update the individual pages of a viewpager
         *
         * @param object The page fragment
         * @return The position reported by the base adapter
         */
        @Override
        public int getItemPosition(Object object) {
            // getItemPosition doubles as a refresh hook: each live fragment gets the full vector
            // for its service. The base PagerAdapter returns POSITION_UNCHANGED, so existing pages
            // are kept rather than rebuilt.
            TravelbotDataFragment fragment = (TravelbotDataFragment) object;
            if (fragment != null) {
                fragment.updateData(serviceData.get(fragment.getService()));
            }
            return super.getItemPosition(object);
        }

        @Override
        public float getPageWidth(int position) {
            // Each page fills the whole pager width.
            return 1.0f;
        }
    }
}
