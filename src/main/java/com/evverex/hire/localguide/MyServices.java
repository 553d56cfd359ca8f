/*
 * Fetches the user's service entries on a worker thread and shows them in a list whose row
 * positions match the indexes of the services array. Tapping a row opens the editor for its kind
 * with the whole list and that index. The two buttons open the same editors with -1. Each row's
 * delete button asks for confirmation, then uploads the list without that index and adopts it only
 * if the server replies. Because the list is reloaded on every resume, whatever an editor saved
 * appears on return.
 */
package com.evverex.hire.localguide;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.rapi.Rapi;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;

/**
 * Lists the signed-in user's services (services/services): single products ("item" entries,
 * edited in AddNewService) and shared sheets ("tsv" entries, edited in PromoteServices). Both
 * screens get the whole list and the position to edit; a delete sends the list without the entry.
 */
public class MyServices extends BaseActivity {

    private static final String TAG = "MyServices";
    /**
     * Filled from services one to one and in the same order, so a row position is also the index
     * into services used for editing and deleting.
     */
    private ServicesArrayAdapter adapter;
    /**
     * The list as last read from the server, in server order, so positions match what the editing
     * screens replace.
     */
    private JSONArray services = new JSONArray();
    private TextView empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_services);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        setTitle(R.string.myServicesTitle);

        empty = findViewById(R.id.myServicesEmpty);
        ListView list = findViewById(R.id.myServicesList);
        adapter = new ServicesArrayAdapter(this);
        list.setAdapter(adapter);
        // The adapter doubles as the click listener, so a tapped row is sent to the editor that
        // fits its provider.
        list.setOnItemClickListener(adapter);

        findViewById(R.id.myServicesAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is passed where tapped rows pass their index, which is 0 or more.
                openAddNewService(-1);
            }
        });

        findViewById(R.id.myServicesPromote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPromoteServices(-1);
            }
        });
    }

    /**
     * The list is read again each time the screen shows, so it reflects what AddNewService or
     * PromoteServices just saved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    private void reload() {
        // The animation runs until the UI-thread callback below stops it, whether the read
        // succeeded or failed.
        startAnimation(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network call runs off the UI thread; its ArrayNode is turned into an
                // org.json JSONArray through its text form, since the list and the intent extras
                // use JSONArray.
                final ArrayNode resp = Rapi.servicesServices();
                JSONArray parsed = null;
                if (resp != null) {
                    try {
                        parsed = new JSONArray(resp.toString());
                    } catch (Exception e) {
                        // A parse failure leaves parsed null, so it is reported below as a server
                        // error.
                        MyLogcat.e(TAG, e.getMessage(), e);
                    }
                }
                final JSONArray finalParsed = parsed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimation();
                        // On a failed read the previous list is kept and redrawn; on the first
                        // load that is the initial empty array, which shows the empty text.
                        if (finalParsed == null) {
                            Toast.makeText(MyServices.this, R.string.errorContactingServer, Toast.LENGTH_SHORT).show();
                        } else {
                            services = finalParsed;
                        }
                        showList();
                    }
                });
            }
        }).start();
    }

    private void showList() {
        adapter.clear();
        for (int i = 0; i < services.length(); i++) {
            JSONObject entry = services.optJSONObject(i);
            // A non-object element becomes an empty object so rows stay aligned with services;
            // such a row shows as a product with an empty title, an empty subtitle and the
            // placeholder image.
            adapter.add(entry != null ? entry : new JSONObject());
        }
        empty.setVisibility(services.length() == 0 ? View.VISIBLE : View.GONE);
    }

    private void openAddNewService(int position) {
        Intent intent = new Intent(this, AddNewService.class);
        // The whole list travels as JSON text with the position, not only the chosen entry.
        intent.putExtra("services", services.toString());
        intent.putExtra("position", position);
        // AddNewService links the product to the POI nearest these coordinates; they are passed
        // on only when this screen got them.
        if (getIntent().hasExtra("lat") && getIntent().hasExtra("lon")) {
            // The -1 defaults are never used, because both extras were just checked to be present.
            intent.putExtra("lat", getIntent().getDoubleExtra("lat", -1));
            intent.putExtra("lon", getIntent().getDoubleExtra("lon", -1));
        }
        startActivityForResult(intent, 123);
    }

    private void openPromoteServices(int position) {
        Intent intent = new Intent(this, PromoteServices.class);
        intent.putExtra("services", services.toString());
        intent.putExtra("position", position);
        startActivityForResult(intent, 123);
    }

    private void deleteService(final int position) {
        // Copies every index except the chosen one; with three entries and position 1, remaining
        // holds entries 0 and 2, while services itself stays untouched until the server answers.
        final JSONArray remaining = new JSONArray();
        for (int i = 0; i < services.length(); i++) {
            if (i != position) {
                remaining.put(services.opt(i));
            }
        }
        startAnimation(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JsonNode resp = Rapi.servicesUpdate(remaining);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimation();
                        // Only a non-null reply commits remaining as the new list; on failure both
                        // services and the shown rows stay as they were.
                        if (resp != null) {
                            services = remaining;
                            showList();
                            Toast.makeText(MyServices.this, R.string.servicesUpdated, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MyServices.this, R.string.errorContactingServer, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Title shown for an entry: the product title, or the sheet address.
     */
    private String titleOf(JSONObject entry) {
        // Every sheet entry gets the same fixed string as its title; a product uses item.title, or
        // an empty string when the item object is missing.
        if ("tsv".equals(entry.optString("provider"))) {
            return getString(R.string.myServicesSheet);
        }
        JSONObject item = entry.optJSONObject("item");
        return item != null ? item.optString("title") : "";
    }

    private class ServicesArrayAdapter extends ArrayAdapter<JSONObject> implements AdapterView.OnItemClickListener {

        private final LayoutInflater inflater;

        ServicesArrayAdapter(Context context) {
            // Resource 0 is passed because getView inflates its own row layout.
            super(context, 0);
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_my_service, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.image = convertView.findViewById(R.id.myServiceImage);
                viewHolder.title = convertView.findViewById(R.id.myServiceTitle);
                viewHolder.subtitle = convertView.findViewById(R.id.myServiceSubtitle);
                viewHolder.delete = convertView.findViewById(R.id.myServiceDelete);
                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            final JSONObject entry = getItem(position);
            if (entry == null) return convertView;

            // Cancels any image load still pending for a recycled row, so an older request cannot
            // overwrite this row's picture.
            Picasso.with(MyServices.this).cancelRequest(viewHolder.image);
            viewHolder.title.setText(titleOf(entry));
            if ("tsv".equals(entry.optString("provider"))) {
                viewHolder.subtitle.setText(entry.optString("url"));
                viewHolder.image.setImageResource(R.drawable.open_external);
            } else {
                JSONObject item = entry.optJSONObject("item");
                String subtitle = "";
                String imageUrl = "";
                if (item != null) {
                    // Shows the price with two decimals, so 12.5 becomes "12.50" with the default
                    // locale's separator, followed by the currency text; a missing price shows as
                    // 0.00.
                    subtitle = new DecimalFormat("0.00").format(item.optDouble("price", 0)) + " " + item.optString("currency");
                    imageUrl = item.optString("imageUrl");
                }
                viewHolder.subtitle.setText(subtitle);
                if (imageUrl.length() > 0) {
                    Picasso.with(MyServices.this).load(imageUrl).placeholder(R.drawable.placeholder).into(viewHolder.image);
                } else {
                    viewHolder.image.setImageResource(R.drawable.placeholder);
                }
            }

            // The listener is replaced on every bind, so a recycled row deletes the entry at its
            // current position, not the one it showed before.
            viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Library.securedAlertOkAnnulla(MyServices.this, getString(R.string.myServicesDeleteAsk, titleOf(entry)),
                            getString(R.string.delete), getString(R.string.cancel), null, true,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The delete runs only from the dialog's confirm button;
                                    // position is the row index, which equals the index in
                                    // services.
                                    deleteService(position);
                                }
                            }, null, null);
                }
            });
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            JSONObject entry = getItem(position);
            // Routing follows the same test as getView: "tsv" goes to PromoteServices, and any
            // other or missing provider goes to AddNewService.
            if (entry != null && "tsv".equals(entry.optString("provider"))) {
                openPromoteServices(position);
            } else {
                openAddNewService(position);
            }
        }

        /**
         * Keeps a row's subviews in its tag, so the findViewById lookups run only when the row is
         * first inflated.
         */
        private class ViewHolder {
            ImageView image;
            TextView title;
            TextView subtitle;
            View delete;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
