/*
 * Lists the user's own check-ins and tours from cached JSON after first refreshing that cache from
 * the server on a background thread. refreshListFromServer runs
 * MyProvidersManager.refreshMyProviders off the UI thread and then calls refreshList, which reads
 * the id list and one detail file per id into MyProvidersArrayAdapter. Tapping a tour (checkinType
 * 1) opens its group chat; tapping anything else offers go to, edit or delete. "Go to" returns
 * coordinates to the caller with the GOTO result code, and after a server refresh, back and Up
 * close the screen with result code 10.
 */
package com.evverex.hire.localguide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.arrayAdapters.IamHereButton;
import com.evverex.hire.localguide.arrayAdapters.TouristCheckin;
import com.evverex.hire.localguide.businessLogic.MyProvidersManager;
import com.evverex.hire.localguide.groupChat.GuideGroupChat;
import com.evverex.hire.localguide.home.Home;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.Iterator;
import java.util.Map;

public class MyProviders extends BaseActivity {

    /**
     * Result code carrying "lat" and "lon" extras to the caller; it is also passed on when a child
     * activity returns it.
     */
    public final static int GOTO = 5467;
    private ListView list;
    private MyProvidersArrayAdapter providersArrayAdapter;
    /**
     * Set by every refreshListFromServer call, including the one in onCreate, and read by back and
     * Up to choose result code 10.
     */
    private boolean refreshed;

    /**
     * Calls Rapi.dropProvider off the UI thread and reports the outcome on the UI thread; on
     * success the whole list is fetched again from the server.
     */
    private void deleteCheckin(final String categoryGuid) {
        startAnimation(null);
        new Thread(new Runnable() {
            @Override public void run() {
                // Captured in a final local so the UI-thread runnable can read it.
                final boolean resp = Rapi.dropProvider(categoryGuid);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        stopAnimation();
                        if (resp) {
                            Toast.makeText(MyProviders.this, getString(R.string.checkinRemoved), Toast.LENGTH_SHORT).show();
                            refreshListFromServer();
                        } else
                            Toast.makeText(MyProviders.this, getString(R.string.errorDuringRemovalOfTour), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_providers);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        findViewById(R.id.progressLoading).setVisibility(View.GONE);
        list = findViewById(R.id.myProvidersList);
        providersArrayAdapter = new MyProvidersArrayAdapter(this);
        list.setAdapter(providersArrayAdapter);
        list.setOnItemClickListener(providersArrayAdapter);

        refreshListFromServer();

        findViewById(R.id.findVenue).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The flag is set before the fetch starts, and the list is rebuilt from cache on the UI thread
     * once refreshMyProviders returns.
     */
    public void refreshListFromServer() {
        refreshed = true;
        startAnimation(null);
        new Thread(new Runnable() {
            @Override public void run() {
                MyProvidersManager.refreshMyProviders();
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        stopAnimation();
                        refreshList();
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the cached provider ids and adds each provider that has a detail file; a failure while
     * reading keeps the rows added so far, and the empty-view check still runs.
     */
    private void refreshList() {
        try {
            providersArrayAdapter.clear();
            ArrayNode myProviderId = (ArrayNode) FileManager.readJsonFromFileInCache("providers/myProvidersId");
            if (myProviderId == null) {
                // With no id file, the cleared adapter leads to the empty view.
                checkIfShowEmptyView();
                return;
            }

            for (int i = 0; i < myProviderId.size(); i++) {
                String guid = myProviderId.get(i).asText();
                ObjectNode providerDetail = (ObjectNode) FileManager.readJsonFromFileInCache(
                        "providers/myProvidersDetail" + guid);
                if (providerDetail != null) {
                    // Logs each provider's id and full JSON.
                    MyLogcat.i("Banana", "MyProvider id = " + guid + " data = " + providerDetail.toString());
                    providersArrayAdapter.add(providerDetail);
                }
            }
        } catch (Exception ex) {
        }
        checkIfShowEmptyView();
    }

    private void checkIfShowEmptyView() {
        if (providersArrayAdapter.getCount() == 0) {
            list.setVisibility(View.GONE);
            findViewById(R.id.content_my_providers_empty).setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.VISIBLE);
            findViewById(R.id.content_my_providers_empty).setVisibility(View.GONE);
        }

    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the tour editor, or result code 983, refetches. GOTO is forwarded to this activity's
        // caller, closing it too.
        if (requestCode == Home.CREATE_TOUR) {
            refreshListFromServer();
        } else if (resultCode == 983)
            refreshListFromServer();
        else if (resultCode == GOTO) {
            setResult(GOTO, data);
            finish();
        } else {
            // Other results fall through to BaseActivity's handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void onBackPressed() {
        // After a refresh, back closes with result code 10 instead of the default result.
        if (refreshed) {
            setResult(10);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            if (refreshed) {
                setResult(10);
            }
            finish();
            result = true;
        } else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    private class MyProvidersArrayAdapter extends ArrayAdapter<ObjectNode> implements AdapterView.OnItemClickListener {

        private final LayoutInflater inflater;

        @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            final ObjectNode providerDetail = getItem(i);
            if (providerDetail != null) {
                // A missing "checkinType" counts as 0, so that item gets the options dialog.
                int checkinType = providerDetail.path("checkinType").asInt(0);
                if (checkinType == 1) {
                    try {
                        Intent goGroup = new Intent(MyProviders.this, GuideGroupChat.class);
                        // The detail goes to the group chat as a JSON string; if serializing
                        // throws, nothing is opened.
                        goGroup.putExtra("providerDetail", Constants.objectMapper.writeValueAsString(providerDetail));
                        startActivityForResult(goGroup, 123);
                    } catch (Exception ex) {
                    }
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MyProviders.this);
                    // -1 leaves no item preselected; which is 0 for go to, 1 for edit and 2 for
                    // delete.
                    builder.setSingleChoiceItems(new CharSequence[]{getString(R.string.vaiA), getString(R.string.edit), getString(R.string.deleteThisCheckin)}, -1, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            // Without "gps" holding "lat" and "lon" there is nowhere to go.
                            if (which == 0 && providerDetail.path("gps").has("lat") && providerDetail.path("gps").has("lon")) {
                                Intent resultIntent = new Intent();
                                JsonNode node = providerDetail.get("gps");
                                double lat = node.get("lat").asDouble();
                                double lon = node.get("lon").asDouble();
                                resultIntent.putExtra("lat", lat);
                                resultIntent.putExtra("lon", lon);
                                setResult(GOTO, resultIntent);
                                MyProviders.this.finish();
                            }
                            // Edit opens the editor that matches the item's checkinType and passes
                            // the same detail node as both arguments.
                            if (which == 1) {
                                int checkIn = providerDetail.path("checkinType").asInt(0);
                                if (checkIn == 1) {
                                    IamHereButton iamHereTour = new IamHereButton();
                                    iamHereTour.iamHereGuide(MyProviders.this, providerDetail, providerDetail);
                                } else {
                                    TouristCheckin iamHereCheckin = new TouristCheckin(MyProviders.this, providerDetail, providerDetail);
                                    iamHereCheckin.show();
                                }
                            }
                            if (which == 2) {
                                // Shows a confirmation first; only its positive button deletes,
                                // using the item's "id" as the key.
                                Library.securedAlertOkAnnulla(MyProviders.this,
                                        getString(R.string.DoyouwantDeleteThisCheckin),
                                        getString(R.string.delete), getString(R.string.cancel),
                                        getString(R.string.deleteThisCheckin), true,
                                        new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface dialog, int which) {
                                                deleteCheckin(providerDetail.get("id").asText());
                                            }
                                        }, null, null);
                            }
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();
                }
            }
        }

        MyProvidersArrayAdapter(Context context) {
            // No layout resource is given because getView inflates adapter_my_providers itself.
            super(context, 0);
            inflater = (LayoutInflater) MyProviders.this.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_my_providers, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.typeProvider = convertView.findViewById(R.id.typeProvider);
                viewHolder.titleProvider = convertView.findViewById(R.id.titleProvider);
                convertView.setTag(viewHolder);
            }


            ObjectNode providerDetail = getItem(position);
            if (providerDetail != null) {

                String date = "";
                String time = "";
                // The date comes from schedule.startDate and the time from the first dailyTime
                // entry's startTime; if either is missing, an empty string goes into the format.
                final JsonNode schedule = providerDetail.get("schedule");
                if (schedule != null && schedule.isObject()) {
                    date = schedule.path("startDate").asText();
                    date = Library.convertRawDateToReadableDate(date, false, MyProviders.this);
                    JsonNode dailyTime = schedule.get("dailyTime");
                    if (dailyTime != null && dailyTime.isArray()) {
                        JsonNode rowTime = dailyTime.get(0);
                        if (rowTime != null && rowTime.isObject()) {
                            time = rowTime.path("startTime").asText();
                            final java.text.DateFormat timeFormat = DateFormat.getTimeFormat(MyProviders.this);
                            time = timeFormat.format(Library.getDateFromTime(time));
                        }
                    }
                }

                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                // checkinType 1 selects the tour wording, and any other value selects the check-in
                // wording.
                boolean tour = providerDetail.path("checkinType").asInt() == 1;
                if (tour) {
                    String formatDate = String.format(getString(R.string.TourAtHour),
                            date, time);
                    viewHolder.typeProvider.setText(formatDate);
                } else {
                    String formatDate = String.format(getString(R.string.CheckInAtHour),
                            date, time);
                    viewHolder.typeProvider.setText(formatDate);
                }


                // Cleared first, so a recycled row never keeps the previous provider's title when
                // this one has no translations.
                viewHolder.titleProvider.setText("");
                JsonNode translations = providerDetail.get("translations");
                if (translations != null && translations.isObject()) {
                    // Uses the title of the first entry in translations in field order; for
                    // {"en":{"title":"A"},"it":{"title":"B"}} the row shows "A".
                    Iterator<Map.Entry<String, JsonNode>> fields = translations.fields();
                    if (fields.hasNext()) {
                        Map.Entry<String, JsonNode> elem = fields.next();
                        JsonNode options = elem.getValue();
                        String title = options.path("title").asText();
                        viewHolder.titleProvider.setText(title);
                    }
                }
            }
            return convertView;
        }

        private class ViewHolder {
            TextView typeProvider, titleProvider;
        }
    }
}
