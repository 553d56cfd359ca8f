/*
 * Keeps a static table of provider models keyed by id. The table is built from a JSON array stored
 * in shared preferences under "providerModels", or from the bundled provider_models resource when
 * that array is absent or unreadable. downloadProviderModels refreshes the stored array from the
 * server. Every lookup rebuilds the table from whatever is stored before reading from it.
 */
package com.evverex.hire.localguide.businessLogic;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.Hashtable;

public class ProviderModels {
    private static final String TAG = "CategoryModel";
    private static Hashtable<String, ProviderModels> providerModels;

    private String id;
    private ObjectNode translations;
    private JsonNode json;

    /**
     * Returns null when no model has that id.
     */
    public static ProviderModels getProviderModelForType(String type){
        loadProviderModels();
        return providerModels.get(type);
    }

    /**
     * Rebuilds the table from scratch on each call, so lookups always see the latest stored JSON.
     * A stored string that fails to parse, or that parses to something other than an array, falls
     * back to the bundled resource.
     */
    private static void loadProviderModels()
    {
        ArrayNode providerModelsJson = null;
        String providerModelsRaw = SharePreferencesManager.getMe().getGenericString("providerModels");
        if (providerModelsRaw == null ) {
            providerModelsJson = (ArrayNode) Library.getJsonFromRaw(R.raw.provider_models);
        } else {
            try {
                providerModelsJson = (ArrayNode) Constants.objectMapper.readTree(providerModelsRaw);
            } catch (Exception e) {

            }
        }
        if (providerModelsJson == null) {
            providerModelsJson = (ArrayNode) Library.getJsonFromRaw(R.raw.provider_models);
        }

        providerModels = new Hashtable<>();
        for (int i = 0; i < providerModelsJson.size(); i++)
        {
            // An entry without an "id" throws and is skipped. A later entry with the same id
            // replaces the earlier one.
            try {
                JsonNode providerModelJson = providerModelsJson.get(i);
                ProviderModels providerModel = new ProviderModels();
                providerModel.id = providerModelJson.get("id").asText();
                providerModel.translations = (ObjectNode) providerModelJson.get("translations");
                providerModel.json = providerModelJson;

                providerModels.put(providerModel.id, providerModel);
            } catch (Exception e){

            }
        }

    }

    /**
     * Fetches only when nothing is stored yet or when updateFromNetwork is true. A failed fetch
     * keeps the previous stored string, and the table is rebuilt in either case.
     */
    public static void downloadProviderModels(boolean updateFromNetwork)
    {
        String providerModelsRaw = SharePreferencesManager.getMe().getGenericString("providerModels");
        if (providerModelsRaw == null || updateFromNetwork) {
            try {
                JsonNode providerModelsJson = Rapi.getProviderModels();
                String providerModelsString = Constants.objectMapper.writeValueAsString(providerModelsJson);
                SharePreferencesManager.getMe().setGenericString("providerModels", providerModelsString);
            } catch ( Exception e) {

            }
        }
        loadProviderModels();
    }

    public static JsonNode getJsonForType(String id)
    {
        JsonNode node = null;

        loadProviderModels();
        if (providerModels != null)
        {
            try {
                ProviderModels providerModel = providerModels.get(id);
                // An unknown id gives a null model, so this field access throws and node stays
                // null.
                node = providerModel.json;
            }
            catch (Exception e)
            {

            }
        }
        return node;
    }


    @NonNull
    public static String getProviderActivityLabel(String id){
        String label;
        loadProviderModels();
        if (providerModels == null) {
            label = "";
        }else {
            try {
                ProviderModels providerModel = providerModels.get(id);
                // Reads the English title only, and any missing step throws; for example, an
                // unknown id "x" returns "x".
                label = providerModel.translations.get("en").get("title").asText();
            } catch (Exception e) {
                // fall back to the id itself when no title is available
                label = id;
            }
        }
        return label;
    }

    /**
     * Drops the table; the next lookup loads it again.
     */
    public static void resetProviderActivities(){
        providerModels = null;
    }

}
