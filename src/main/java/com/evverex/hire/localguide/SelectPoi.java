/*
 * Lets the user choose points of interest to link, from those passed in and from categories found
 * near a given position. Items from the "links" extra are added first and preselected. A worker
 * thread then searches around the "lat"/"lon" extras and appends each found category whose id is
 * not among the passed-in ones. Adapter keeps a selected flag per row, toggled by taps and shown
 * as the row's background color. The confirm action returns the selected items as a JSON array in
 * the "links" extra with result code 1.
 */
package com.evverex.hire.localguide;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.guideDetailPack.LinksArrayAdapter;
import com.evverex.hire.localguide.library.Constants;

import java.util.Vector;

public class SelectPoi extends BaseActivity {

    /**
     * Menu item id for the confirm action, checked in onOptionsItemSelected.
     */
    private static final int confirm = 208;
    /**
     * Ids of the items passed in, used to skip search results already listed; stays null if the
     * extra cannot be parsed.
     */
    String [] linksParamId = null;
    private Adapter adapter;
    @BindView(R.id.label)
    TextView label;
    @BindView(R.id.selectPoiList)
    ListView selectPoiList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_poi);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        // On API 21 and above, the status bar is painted with the dark primary color.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int color = ContextCompat.getColor(this, R.color.colorPrimaryDark);
            window.setStatusBarColor(color);
        }

        // Must run after setContentView and before label and selectPoiList are used below, since
        // it fills those fields from the layout.
        ButterKnife.bind(this);

        adapter = new Adapter(this);
        selectPoiList.setAdapter(adapter);
        // The adapter is also the click listener, so taps toggle its selection flags.
        selectPoiList.setOnItemClickListener(adapter);

        try {
            ArrayNode links = (ArrayNode) Constants.objectMapper.readTree(getIntent().getStringExtra("links"));
            linksParamId = new String[links.size()];
            for( int i = 0; i < links.size(); ++i )
            {
                ObjectNode link = (ObjectNode) links.get(i);
                adapter.add(link);
                // selectPosition must follow add, which appends the matching flag; passed-in items
                // start selected.
                adapter.selectPosition(i, true);
                linksParamId[i] = link.get("id").asText();
            }
        } catch (Exception e) {
        }

        // The label switches to the selection prompt only once the list holds at least one item;
        // the search callback does the same for its first result.
        if( adapter.getCount() > 0 )
            label.setText(R.string.selectPoi);

        final double lat = getIntent().getDoubleExtra("lat",0);
        final double lon = getIntent().getDoubleExtra("lon",0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Searches for categories with radius 100 around the given position, defaulting to
                // 0,0 when the extras are absent; each result arrives through categoryFound.
                SearchCategoriesManager.searchCategory(new LatLng(lat,lon), 100, new SearchCategoriesManager.OnCategoryFound() {
                    @Override
                    public void categoryFound(final ObjectNode infoCategory, ObjectNode checkin, ObjectNode tour) {
                        // Changes to the adapter and the label are posted to the UI thread, since
                        // views may only be touched there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A result whose id matches a passed-in item is dropped, so that
                                // item is not listed a second time.
                                if( linksParamId != null && linksParamId.length > 0) {
                                    String id = infoCategory.get("id").asText();
                                    boolean found = false;
                                    for (String aLinksParamId : linksParamId) {
                                        if (id.equals(aLinksParamId)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (found)
                                        return;
                                }
                                if( adapter.getCount() == 0)
                                    label.setText(R.string.selectPoi);
                                adapter.add(infoCategory);
                            }
                        });
                    }
                }, null, SearchCategoriesManager.SearchType.categories);
            }
        }).start();
    }

    private class Adapter extends LinksArrayAdapter
                            {

        /**
         * One flag per row, kept at the same index as the adapter's items; true means selected.
         */
        Vector<Boolean> selecteds = new Vector<>();

        public Adapter(@NonNull final BaseActivity context) {
            super(context);
        }

        @Override
        public void add(@Nullable ObjectNode object) {
            super.add(object);
            selecteds.add(false);
        }

        public void selectPosition(int position, boolean selected )
        {
            selecteds.set(position, selected);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final boolean selected = selecteds.get(position);
            selecteds.set(position, !selected);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            LinksArrayAdapter.ViewHolder viewHolder = (LinksArrayAdapter.ViewHolder) view.getTag();
            // Both branches set the color because a recycled row keeps the previous row's
            // background.
            if( selecteds.get(position) )
            {
                viewHolder.parent.setBackgroundColor(ContextCompat.getColor(SelectPoi.this, R.color.colorAccent));
            }
            else
            {
                viewHolder.parent.setBackgroundColor(Color.WHITE);
            }
            return view;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adds the confirm action, always shown in the action bar.
        menu.add(Menu.NONE, confirm, Menu.NONE, R.string.confirm)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        // The up arrow closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            res=true;
        }
        else if (item.getItemId() == confirm) {
            // Gathers the items whose flag is true, in list order, and returns them as JSON; if
            // serialization fails, the intent has no "links" extra.
            ArrayNode categories = Constants.objectMapper.createArrayNode();
            for( int i = 0; i < adapter.getCount(); ++i )
            {
                final Boolean selected = adapter.selecteds.get(i);
                if( selected )
                    categories.add(adapter.getItem(i));
            }
            Intent data = new Intent();
            try {
                data.putExtra("links", Constants.objectMapper.writeValueAsString(categories));
            } catch (JsonProcessingException e) {
            }
            // Result code 1 is sent together with the chosen items.
            setResult(1, data);
            finish();
            res=true;
        }
        else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }
}
