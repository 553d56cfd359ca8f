/*
 * Finds, on a background thread, the providers attached to one or more category ids and streams
 * them to a listener on the UI thread. Provider ids and details come from the local SQLite store.
 * User info that is missing locally is fetched from the server and written back to the database.
 * Progress arrives in three shapes of ObjectNode array: a three-element count message, a
 * two-element user info and detail pair, and a final null pair that marks the end.
 * onProgressUpdate tells these apart by array length and by a null first element. A static helper
 * serves category details from a file cache and refreshes that cache in the background.
 */
package com.evverex.hire.localguide.businessLogic;

import android.os.AsyncTask;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.PoiBitmap;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.Calendar;

import org.json.JSONArray;

public class ProviderPerPoiDownloader extends AsyncTask<String, ObjectNode, Object> {
    private static final String TAG = "ProviderPerPoiDownloade";
    private OnProviderFound onProviderFound;
    /**
     * Map marker whose icon is redrawn with the provider count; when it is null, no icon is
     * touched.
     */
    private final Marker marker;
    private final String categoryType;
    /**
     * Set by stop() and polled by doInBackground between steps. Once the task sees it, it returns
     * without publishing the end marker.
     */
    private boolean stop;



    public  ProviderPerPoiDownloader(Marker aMarker, String categoryType){
        marker = aMarker;
        this.categoryType = categoryType;
    }

    public void setOnProviderFound(OnProviderFound aOnProviderFound) {
        onProviderFound = aOnProviderFound;
        MyLogcat.d(TAG, "setIdCategory");
    }

    public void stop()
    {
        stop = true;
    }

    @Override
    protected Object doInBackground(String[] categoryIds) {
        MyLogcat.d(TAG, "Inizio ricerca provider");

        for (String idCategory: categoryIds) {
            // A null list sends the else branch, which publishes an empty pair in place of
            // providers.
            ArrayNode providerIds = SqliteStorage.getInstance().getProvidersForPoi(idCategory);
            if (providerIds != null) {
                JSONArray idProvidersForUser = new JSONArray();
                JSONArray idProvidersForDetail = new JSONArray();

                ObjectNode objectNode = Constants.objectMapper.createObjectNode();
                // Passing the array itself as the varargs keeps its length at three, which
                // onProgressUpdate reads as the count message.
                objectNode.put("count", providerIds.size());
                publishProgress(new ObjectNode[] {objectNode, null, null});
                for (int i = 0; i < providerIds.size(); i++) {
                    String idProvider = providerIds.get(i).asText();
                    if (stop)
                        return null;
                    SqliteStorage.UserInfo userInfoObj = SqliteStorage.getInstance().getUserInfo(idProvider);
                    JsonNode userInfo = null;
                    if (userInfoObj != null)
                        userInfo = userInfoObj.json;
                    // Only providers with no cached user info are queued for the server. The bot
                    // sender id is kept out of the detail lookup.
                    if (userInfo == null)
                        idProvidersForUser.put(idProvider);
                    if (!idProvider.equals(MyApplication.getAppContext().getString(R.string.travelbotSenderId)))
                        idProvidersForDetail.put(idProvider);
                }

                // With several category ids, a category whose only provider is the bot sender is
                // skipped. With a single id it always continues, so that provider can still be
                // reported with a null detail.
                if (idProvidersForDetail.length() != 0 || categoryIds.length <= 1) {
                    ObjectNode providerDetails;
                    if (idProvidersForDetail.length() > 0) {
                        providerDetails = SqliteStorage.getInstance().getProvidersInfoForPoi(idCategory);
                    } else {
                        providerDetails = Constants.objectMapper.createObjectNode();
                    }
                    if (stop)
                        return null;

                    ObjectNode userInfos;
                    if (idProvidersForUser.length() > 0) {
                        userInfos = Rapi.getUsersInfo(idProvidersForUser, idCategory);
                    } else {
                        userInfos = Constants.objectMapper.createObjectNode();
                    }

                    if (stop)
                        return null;


                    // If either lookup returns null, nothing is published for this category.
                    if (providerDetails != null && userInfos != null) {
                        for (int i = 0; i < providerIds.size(); i++) {
                            String idProvider = providerIds.get(i).asText();
                            JsonNode detailNode = providerDetails.get(idProvider);
                            ObjectNode providerDetail = null;
                            if (detailNode != null && detailNode.isObject())
                                providerDetail = (ObjectNode) providerDetails.get(idProvider);

                            JsonNode userInfo = userInfos.get(idProvider);
                            // Fresh server info is saved to the database; otherwise the cached
                            // copy is reused. A provider with neither is not published.
                            if (userInfo != null && userInfo.isObject()) {
                                UserManager.insertUserInfoInDb(idProvider, (ObjectNode) userInfo);
                            } else {
                                SqliteStorage.UserInfo userInfoObj = SqliteStorage.getInstance().getUserInfo(idProvider);
                                if (userInfoObj != null)
                                    userInfo = userInfoObj.json;
                                else
                                    userInfo = null;
                            }
                            if (userInfo != null) {
                                if (stop)
                                    return null;

                                if (providerDetail != null) {
                                    try {
                                        // The schedule's first two calendars become startMs and
                                        // endMs, in epoch milliseconds, on the detail. A malformed
                                        // schedule is logged, and the detail is sent without them.
                                        Calendar[] calendars = Library.getCalendarsFromSchedule((ObjectNode) providerDetail.get("schedule"));
                                        if (calendars != null) {
                                            long startMs = calendars[0].getTime().getTime();
                                            long endMs = calendars[1].getTime().getTime();
                                            providerDetail.put("startMs", startMs);
                                            providerDetail.put("endMs", endMs);
                                        }
                                    } catch (Exception e) {
                                        MyLogcat.e(TAG, e.getMessage(), e);
                                    }
                                }
                                publishProgress(new ObjectNode[]{(ObjectNode) userInfo, providerDetail});
                                MyLogcat.d(TAG, "Ricerca provider publishProgress");
                            }
                        }
                    }
                }
            } else{
                ObjectNode objectNode = Constants.objectMapper.createObjectNode();
                // Both slots hold the same empty node, so the listener gets providerFound with
                // empty objects and not the end signal.
                publishProgress(new ObjectNode[] {objectNode, objectNode});
                MyLogcat.d(TAG, "Ricerca provider null");
            }
        }

        MyLogcat.d(TAG, "Ricerca provider fine");
        // This null pair is the end marker that triggers endProviderDownload.
        publishProgress(new ObjectNode[] {null, null});
        MyLogcat.d(TAG, "Ricerca provider fine fine");
        return null;
    }

    @Override
    protected void onProgressUpdate(ObjectNode... values) {
        if (values.length == 3){
            int count = values[0].get("count").asInt();

            if (count >= 0) {
                if (marker != null) {
                    try {
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(PoiBitmap.getBitmapForPoi(categoryType, count)));
                    } catch (Exception e) {

                    }
                }
                onProviderFound.countProvider(count);
            }
        }else{
            if (onProviderFound != null) {
                if (values[0] == null)
                    onProviderFound.endProviderDownload();
                else {
                    MyLogcat.d(TAG, "providerFound");
                    onProviderFound.providerFound(values[0], values[1]);
                }
            }
        }
    }

    public interface OnProviderFound {
        void providerFound(ObjectNode userInfo, ObjectNode providerDetail);

        void endProviderDownload();

        void countProvider(int count);
    }



    /**
     * On a cache hit, returns the cached detail at once and starts a thread that refetches it and
     * overwrites the cache for later calls. On a miss, it fetches synchronously, caches the result
     * and returns it, or returns null if the fetch fails. The cast assumes the detail is a JSON
     * object.
     */
    public static ObjectNode getCategoryInfo(final String categoryId) {
        ObjectNode ret = null;
        JsonNode categoryInfo = FileManager.readJsonFromFileInCache("categories/categoryInfoObject" + categoryId);
        if (categoryInfo == null)
        {
            categoryInfo = Rapi.detailCategory(categoryId, null);
            if (categoryInfo != null)
            {
                FileManager.writeJsonToFileInCache(categoryInfo, "categories/categoryInfoObject" + categoryId);
                ret = (ObjectNode) categoryInfo;
            }
        } else {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    JsonNode freshCategoryInfo = Rapi.detailCategory(categoryId, null);
                    if (freshCategoryInfo != null) {
                        FileManager.writeJsonToFileInCache(freshCategoryInfo, "categories/categoryInfoObject" + categoryId);
                    }
                }

            });
            thread.start();
            ret = (ObjectNode) categoryInfo;
        }
        return  ret;
    }
}
