/*
 * Builds the list behind the advertising wall for a position and range on the IntentService worker
 * thread, one intent at a time. Adverts and wall posts come from Rapi and are sorted newest first.
 * Tour providers of nearby POIs from SqliteStorage are put in front, and admob marker entries are
 * inserted throughout. The result is written to advertising.json in the cache directory and
 * announced with a local ADVERTISING_READY broadcast. The last successful request is kept in
 * fields, so requests that barely differ from it are skipped.
 */
package com.evverex.hire.localguide.home;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.library.StatusVariables;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AdvertisingService extends IntentService {
    public static final String ADVERTISING_READY = "ADVERTISING_READY";
    private static final String TAG = "AdvertisingService";

    private static final String ACTION_ADVERTISING = "com.evverex.hire.localguide.home.action.FOO";

    private static final String EXTRA_LAT = "com.evverex.hire.localguide.home.extra.PARAM1";
    private static final String EXTRA_LON = "com.evverex.hire.localguide.home.extra.PARAM2";
    private static final String EXTRA_RANGE = "com.evverex.hire.localguide.home.extra.PARAM3";

    /**
     * Set only after a non-empty result is written, and starting at 0. A first request is
     * therefore measured against (0,0) and a range of 0, which in practice triggers a fetch. The
     * values live on the service instance, so they reset when IntentService stops after its queue
     * empties.
     */
    double oldRequestLat = 0;
    double oldRequestLon = 0;
    double oldRange = 0;

    public AdvertisingService() {
        super("AdvertisingService");
    }

    /**
     * Starts this service to perform action Advertising with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionAdvertising(Context context, double lat, double lon, double range) {
        Intent intent = new Intent(context, AdvertisingService.class);
        intent.setAction(ACTION_ADVERTISING);
        intent.putExtra(EXTRA_LAT, lat);
        intent.putExtra(EXTRA_LON, lon);
        intent.putExtra(EXTRA_RANGE, range);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_ADVERTISING.equals(action)) {
                final double lat = intent.getDoubleExtra(EXTRA_LAT, 0);
                final double lon = intent.getDoubleExtra(EXTRA_LON, 0);
                // A missing position defaults to 0 and a missing range defaults to 2.
                final double range = intent.getDoubleExtra(EXTRA_RANGE, 2);

                handleActionAdvertising(lat, lon, range);
            }
        }
    }

    /**
     * Handle action Advertising in the provided background thread with the provided
     * parameters.
     */
    private void handleActionAdvertising(double lat, double lon, double range) {
        float [] result = new float[1];
        // distanceBetween writes the distance in meters into result[0].
        Location.distanceBetween(lat, lon, oldRequestLat, oldRequestLon, result);
        float distanceFromLastUpdate = result[0];
        // Example: an old range of 2.0 and a new range of 2.8 give a difference of 0.8, which
        // alone does not trigger a fetch.
        double rangeDiff = Math.abs(range-oldRange);
        // A refetch needs the position to have moved more than 1000 m from the last stored request
        // or the range to have changed by more than 1. If neither holds, the request is skipped
        // entirely.
        if ((distanceFromLastUpdate > 1000) || (rangeDiff > 1)) {
            Log.d(TAG, "lat = " + lat + " lon = " + lon + " range = " + range);
            ArrayNode advertising = null;
            try {
                // The range is rounded up for the API, e.g. 2.3 becomes 3. Failures are swallowed
                // and replaced by an empty array, so the wall is still fetched.
                advertising = (ArrayNode) Rapi.getAdvertising(lat, lon, (int) Math.ceil(range), null, null, null);
            } catch (Exception e) {
            }
            if (advertising == null) {
                advertising = Constants.objectMapper.createArrayNode();
            }

            try {
                ArrayNode wall = Rapi.getWall((int) Math.ceil(range), lat, lon);
                if (wall != null) {
                    // Wall entries are appended after the adverts, and the sort below mixes the
                    // two.
                    advertising.addAll(wall);
                }
            } catch (Exception e) {
            }

            ArrayList<JsonNode> advTmp = new ArrayList<JsonNode>();
            for (int i = 0; i < advertising.size(); i++) {
                advTmp.add(advertising.get(i));
            }
            Collections.sort(advTmp, new Comparator<JsonNode>() {
                @Override
                public int compare(JsonNode o1, JsonNode o2) {
                    long now1 = o1.path("now").asLong();
                    long now2 = o2.path("now").asLong();

                    // Descending by "now"; a missing field reads as 0 and sinks to the end, e.g.
                    // values 5, 9 and absent end up as 9, 5, absent.
                    return now1 == now2 ? 0 : now1 > now2 ? -1 : 1;
                }
            });

            Vector<SqliteStorage.PoiInfo> poisWithTour;
            if (StatusVariables.currentCenterLatitude > 0) {
                poisWithTour = SqliteStorage.getInstance().getPoiWithTourFromLocation(lat, lon, Math.ceil(range));
            }
            else {
                poisWithTour = SqliteStorage.getInstance().getPoiWithTourFromLocation(lat, lon, Math.ceil(range));
            }
            if (poisWithTour != null) {
                for (int i = 0; i < poisWithTour.size(); i++) {
                    SqliteStorage.PoiInfo poiWithTour = poisWithTour.get(i);
                    ObjectNode providers = SqliteStorage.getInstance().getTourProvidersForPoi(poiWithTour.guid);
                    if (providers != null) {
                        Iterator<Map.Entry<String, JsonNode>> fields = providers.fields();
                        while (fields.hasNext()) {
                            Map.Entry<String, JsonNode> field = fields.next();
                            // Each provider value is inserted at the front, so all of them come
                            // before the sorted entries, with later ones ahead of earlier ones.
                            advTmp.add(0, field.getValue());
                        }
                    }
                }
            }

            advertising = Constants.objectMapper.createArrayNode();
            for (int i = 0; i < advTmp.size(); i++) {
                advertising.add(advTmp.get(i));
                // A marker follows the items at index 0, 5, 10 and so on. For example, 7 items
                // give markers after the 1st and 6th items, 9 entries in all. The empty "id" lets
                // the fragment read an id from every entry.
                if (i % 5 == 0) {
                    ObjectNode admob = Constants.objectMapper.createObjectNode();
                    admob.put("admob", true);
                    admob.put("id", "");
                    advertising.add(admob);
                }
            }

            // The size is non-zero exactly when any item was found, since index 0 always gets a
            // marker. An empty result keeps the old cache and the old request fields, so the next
            // call tries again.
            if (advertising.size() != 0) {
                FileManager.writeJsonToFileInCache(advertising, getCacheDir() + "/advertising.json");
                // broadcast and say that the file shall be updated
                Intent localIntent = new Intent(ADVERTISING_READY);
                // The count includes the admob markers.
                localIntent.putExtra("count", advertising.size());
                LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

                oldRequestLat = lat;
                oldRequestLon = lon;
                oldRange = range;
            }
        }
    }
}
