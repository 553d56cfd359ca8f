/*
 * Turns a query into suggestions by calling SearchCategoriesManager.searchCategory in up to five
 * passes and stopping at the first pass that yields anything. The passes look for categories,
 * users and advertising within the given range, then for categories and users within 1000. Every
 * match goes through addSuggestion, which drops ids already seen. Every non-null return also tries
 * to append one geocoded place for the query text. The interrupted flag is read only between
 * passes.
 */
package com.evverex.hire.localguide.search;

import android.location.Address;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;

import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

public class SearchOnMap {

    boolean interrupted = false;
    /**
     * Keyed by the text of each node's "id". This table and the suggestion list are only ever
     * added to, so an id repeated by any pass, or by an earlier search on this instance, is
     * ignored.
     */
    Hashtable<String, ObjectNode> categoryResults = new Hashtable<>();

    private Vector<MySearchSuggestion> categoryForSuggestions = new Vector<>();

    /**
     * The node needs an "id" field, whose text is the duplicate key; the shown title comes from
     * SearchCategoriesManager.getTitleForMyLanguage.
     */
    private void addSuggestion(ObjectNode infoCategory) {
        String guid = infoCategory.get("id").asText();
        if (!categoryResults.containsKey(guid)) {
            categoryResults.put(guid, infoCategory);

            String title = SearchCategoriesManager.getTitleForMyLanguage(infoCategory);
            categoryForSuggestions.add(new MySearchSuggestion(title, guid, infoCategory));
        }
    }

    public void setInterrupted() {
        interrupted = true;
    }

    public Vector<MySearchSuggestion> search(LatLng gps, float range, String query) {
        MyLogcat.d("Search", "search " + query);

        // The range is rounded up before the int cast, so 2.3 becomes 3 and 0.1 becomes 1; the
        // integer radius is never below the float given.
        double max = Math.ceil(range);
        SearchCategoriesManager.searchCategory(
                gps,
                (int)max,
                new SearchCategoriesManager.OnCategoryFound() {
                    @Override
                    public void categoryFound(ObjectNode infoCategory, ObjectNode checkin, ObjectNode tour) {
                        addSuggestion(infoCategory);
                    }
                },
                query,
                SearchCategoriesManager.SearchType.categories,
                3);

        // A pass that found anything ends the search here, even if interrupted was set meanwhile,
        // and the geocoded place is added after those results.
        if (categoryForSuggestions.size() > 0) {
            return addReverseGeocoding(query);
        }
        // Reached only when every pass so far came back empty. Null here, unlike the possibly
        // empty list at the end, marks an interrupted search.
        if (interrupted) return null;

        SearchCategoriesManager.searchCategory(
                gps,
                (int)max,
                new SearchCategoriesManager.OnCategoryFound() {
                    @Override
                    public void categoryFound(ObjectNode infoCategory, ObjectNode checkin, ObjectNode tour) {
                        addSuggestion(infoCategory);
                    }
                },
                query,
                SearchCategoriesManager.SearchType.users,
                3);

        if (categoryForSuggestions.size() > 0) {
            return addReverseGeocoding(query);
        }
        if (interrupted) return null;

        SearchCategoriesManager.searchCategory(
                gps,
                (int)max,
                new SearchCategoriesManager.OnCategoryFound() {
                    @Override
                    public void categoryFound(ObjectNode infoCategory, ObjectNode checkin, ObjectNode tour) {
                        addSuggestion(infoCategory);
                    }
                },
                query,
                SearchCategoriesManager.SearchType.advertising,
                3);

        if (categoryForSuggestions.size() > 0) {
            return addReverseGeocoding(query);
        }
        if (interrupted) return null;

        // The last two passes repeat the categories and users searches with a fixed radius of 1000
        // instead of the rounded range.
        SearchCategoriesManager.searchCategory(
                gps,
                1000,   // wider radius in km
                new SearchCategoriesManager.OnCategoryFound() {
                    @Override
                    public void categoryFound(ObjectNode infoCategory, ObjectNode checkin, ObjectNode tour) {
                        addSuggestion(infoCategory);
                    }
                },
                query,
                SearchCategoriesManager.SearchType.categories,
                3);

        if (categoryForSuggestions.size() > 0) {
            return addReverseGeocoding(query);
        }
        if (interrupted) return null;

        SearchCategoriesManager.searchCategory(
                gps,
                1000,   // wider radius in km
                new SearchCategoriesManager.OnCategoryFound() {
                    @Override
                    public void categoryFound(ObjectNode infoCategory, ObjectNode checkin, ObjectNode tour) {
                        addSuggestion(infoCategory);
                    }
                },
                query,
                SearchCategoriesManager.SearchType.users,
                3);

        if (categoryForSuggestions.size() > 0) {
            return addReverseGeocoding(query);
        }
        if (interrupted) return null;

        // All five passes were empty, so the result holds the geocoded place or nothing; an empty
        // list means no match at all.
        return addReverseGeocoding(query);
    }


    // add a suggestion for the location found from the query text
    private Vector<MySearchSuggestion> addReverseGeocoding(String query) {

        // The boolean resource enableSearchGeocoding switches this step. When it is off, or the
        // query gives no address, the list is returned unchanged.
        boolean enableSearchGeocoding = MyApplication.getAppContext().getResources().getBoolean(R.bool.enableSearchGeocoding);
        if (enableSearchGeocoding) {
            Address address = Library.getLocationFromCity(query);
            if (address != null) {
                String addressLine0 = address.getAddressLine(0);
                String addressLine1 = address.getAddressLine(1);

                ObjectNode newInfoCat = Constants.objectMapper.createObjectNode();
                // A fresh random UUID never matches an existing id, so the place is added on every
                // call that finds an address.
                newInfoCat.put("id", UUID.randomUUID().toString());
                // An empty type makes SearchResultsAdapter clear the row icon.
                newInfoCat.put("type", "");
                newInfoCat.put("title", addressLine0);
                ObjectNode gps = Constants.objectMapper.createObjectNode();
                gps.put("lat", address.getLatitude());
                gps.put("lon", address.getLongitude());
                newInfoCat.set("gps", gps);

                ObjectNode venue = Constants.objectMapper.createObjectNode();
                // The second address line becomes the venue city that the adapter shows as the
                // description, with an empty string when the line is null.
                venue.put("city", addressLine1 != null ? addressLine1 : "");
                newInfoCat.set("venue", venue);

                // add info on suggestion
                addSuggestion(newInfoCat);
            }
        }

        // Returns the instance's own vector, not a copy, so later calls on this object keep adding
        // to the list the caller holds.
        return categoryForSuggestions;
    }

}
