/*
 * Works out display text and a city for category JSON objects, and runs area searches whose hits
 * are passed one by one to a callback. Localized text comes from the first language in the
 * logged-in user's list, or the device language when that lookup fails. The lookup tries that
 * language's translation first, then the first translation present, then a top-level field. A
 * search reads a "results" object made of groups, each mapping keys to entries that carry
 * "detail", "providers_0" and "providers_1" nodes. It returns the number of entries, 0 when
 * "results" is not an object, and -1 on a null response or any exception.
 */
package com.evverex.hire.localguide.businessLogic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SearchCategoriesManager {
    private static final String TAG = "SearchCategoriesManager";

    public enum SearchType {
        categories, users, advertising
    }

    public interface OnCategoryFound {
        void categoryFound(ObjectNode detail, ObjectNode checkins, ObjectNode tours);
    }

    public static String getCityFromCategory(ObjectNode category) {
        String city = null;
        try {
            // A missing "venue" or "city" makes get return null and the chained call throws, which
            // leads to the gps branch; a null category also throws here and ends with "".
            city = category.get("venue").get("city").asText();
        } catch (Exception e) {

        }
        // Only reached when the venue path failed; a category without a "gps" object keeps the
        // "" fallback.
        if (city == null && category != null && category.hasNonNull("gps")) {
            JsonNode gps = category.get("gps");
            double lat = gps.get("lat").asDouble();
            double lon = gps.get("lon").asDouble();
            // The gps branch needs both "lat" and "lon" present; the city name comes from the
            // coordinates instead of the category.
            city = Library.getCityFromLocation(lat, lon, true, false);
        }
        if (city == null) city = "";
        return city;
    }

    public static String getLanguageSelected(ObjectNode category) {
        // Returns the language code whose translation supplied the title, or "" when the top-level
        // "title" field was used or nothing matched.
        return getDataForMyLanguage(category, "title", true);
    }


    public static String getTitleForMyLanguage(ObjectNode category) {
        return getDataForMyLanguage(category, "title", false);
    }

    public static String getDescriptionForMyLanguage(ObjectNode category) {
        return getDataForMyLanguage(category, "description", false);
    }

    /**
     * @param key Key of property to find
     * @param language If set, return only the language code
     */
    private static String getDataForMyLanguage(ObjectNode category, String key, boolean language) {
        String res;
        String lang;
        try {
            // Any failure here, such as no logged-in user or an empty language list, falls back to
            // the device language code, for example "en".
            lang = LoginManager.getInstance().getLanguages().get(0).asText();
        } catch (Exception e) {
            lang= Locale.getDefault().getLanguage();
        }
        JsonNode translations = category.get("translations");
        if (translations != null) {

            JsonNode languageTranslation = translations.path(lang);
            // The preferred translation counts only when its text for key is non-empty. Example:
            // lang "en" with translations {"fr":{"title":"Musée"},"en":{"title":""}} skips "en"
            // and takes the first entry, giving "Musée", or "fr" in language mode.
            if (!languageTranslation.isMissingNode() && languageTranslation.path(key).asText("").length() > 0) {
                JsonNode titlePath = languageTranslation.get(key);
                if (titlePath != null) {
                    if (language) {
                        res = lang;
                    } else {
                        res = titlePath.asText();
                    }
                    return res;
                }
            } else {
                Iterator<Map.Entry<String, JsonNode>> iterator = translations.fields();

                // Only the first entry in field order is tried; if its text is empty, the code
                // falls through to the top-level field rather than trying later entries.
                if (iterator.hasNext()) {
                    Map.Entry<String,JsonNode> first = iterator.next();
                    JsonNode languagePath = first.getValue();
                    JsonNode titlePath = languagePath.get(key);
                    if (titlePath != null && titlePath.asText("").length() > 0) {
                        if (language) {
                            res = first.getKey();
                        } else {
                            res = titlePath.asText();
                        }
                        return res;
                    }
                }
            }

        }

        // Reached when there are no translations or none matched. Language mode then yields "",
        // because no translation supplied the text.
        JsonNode title = category.get(key);
        if (title != null) {
            if (language) {
                res = "";
            } else {
                res = title.asText();
            }
        } else {
            res="";
        }

        return res;
    }

    /**
     * Search around center the categories, when one or more categories are found, the onCategoryFound
     * listener is called with detail of the category, and for each provider the associated checkins
     * and tours labels
     *
     * @param center           Center the query requested for
     * @param range            Radius around center
     * @param keywords         Keywords to search
     * @param searchType       Search for category / users / advertising
     * @return Number of categories found
     */
    public static int searchCategory(LatLng center, int range, OnCategoryFound onCategoryFound, String keywords, SearchCategoriesManager.SearchType searchType) {
        // Uses level 6 when the caller gives none.
        return searchCategoryLevel2(center, range, onCategoryFound, keywords, searchType,6);
    }

    public static int searchCategory(LatLng center, int range, OnCategoryFound onCategoryFound, String keywords, SearchCategoriesManager.SearchType searchType, int level) {
        return searchCategoryLevel2(center, range, onCategoryFound, keywords, searchType,level);
    }

    private static int searchCategoryLevel2(LatLng center, int range, OnCategoryFound onCategoryFound, String keywords, SearchCategoriesManager.SearchType searchType, int level) {
        try {
            JsonNode categoriesRes = null;
            // The three cases differ only in the type string passed last to the search call.
            switch (searchType) {
                case categories:
                    // Without a center, 1000.0 is sent for both coordinates, a value outside any
                    // valid latitude or longitude.
                    if (center == null) {
                        categoriesRes = Rapi.categoriesAroundMe(range, 1000.0, 1000.0, level,keywords, "categories");
                    } else {
                        categoriesRes = Rapi.categoriesAroundMe(range, center.latitude, center.longitude, level,keywords, "categories");
                    }
                    break;
                case users:
                    if (center == null) {
                        categoriesRes = Rapi.categoriesAroundMe(range, 1000.0, 1000.0,level, keywords, "users");
                    } else {
                        categoriesRes = Rapi.categoriesAroundMe(range, center.latitude, center.longitude,level,keywords, "users");
                    }
                    break;
                case advertising:
                    if (center == null) {
                        categoriesRes = Rapi.categoriesAroundMe(range, 1000.0, 1000.0, level,keywords, "advertising");
                    } else {
                        categoriesRes = Rapi.categoriesAroundMe(range, center.latitude, center.longitude, level,keywords, "advertising");
                    }
                    break;
            }
            int res = 0;
            // A null response gives -1, the same as an error, so callers can tell it apart from an
            // empty result of 0.
            if (categoriesRes == null) return -1;
            JsonNode catAroundMeTmp = categoriesRes.get("results");
            // A missing "results" key makes get return null; the call then throws and the method
            // returns -1, not 0.
            if (!catAroundMeTmp.isObject()) return 0;
            ObjectNode catAroundMe = (ObjectNode) catAroundMeTmp;
            Iterator<JsonNode> iteratorLevel1 = catAroundMe.elements();
            while (iteratorLevel1.hasNext()) {
                // A group that is not an object throws here, so the whole search returns -1 even
                // if the callback has already run for earlier entries.
                ObjectNode group = (ObjectNode) iteratorLevel1.next();
                Iterator<Map.Entry<String, JsonNode>> iterator = group.fields();

                while (iterator.hasNext()) {
                    Map.Entry<String, JsonNode> field = iterator.next();
                    // Counted before the nodes are read, so entries without a "detail" node still
                    // count and reach the callback with a null detail.
                    res++;
                    ObjectNode detailCat = (ObjectNode) field.getValue().get("detail");
                    JsonNode checkins = field.getValue().get("providers_0");
                    JsonNode tours = field.getValue().get("providers_1");
                    // Absent or non-object provider nodes become new empty objects, so the
                    // callback never gets a null checkins or tours argument.
                    if (checkins == null || !checkins.isObject())
                        checkins = Constants.objectMapper.createObjectNode();
                    if (tours == null || !tours.isObject())
                        tours = Constants.objectMapper.createObjectNode();
                    // With a null listener the search still runs and only the count is returned.
                    if (onCategoryFound != null) {
                        onCategoryFound.categoryFound(detailCat, (ObjectNode) checkins, (ObjectNode) tours);
                    }
                }
            }
            return res;

        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return -1;
    }
}
