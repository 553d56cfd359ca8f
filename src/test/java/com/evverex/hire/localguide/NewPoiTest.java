/*
 * Tests the venue suggestion form: a guide signs in, the form opens on a map box, the place picker
 * and image chooser results are fed back through Robolectric shadows, and the submit goes to the
 * server. The stored venue is then found again by searching around its point the way the map does,
 * and its JSON is checked field by field. A shadow Geocoder answers every point with the same
 * Italian address, and the form's +39 prefix and Rome city match it. The second test walks the
 * validation errors, then uses up credit with two suggestions and restores it with a friend's
 * referral code.
 */
package com.evverex.hire.localguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.rapi.Rapi;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes the picked bitmaps real pixel data. The config puts the Rome geocoder
 * in place of the platform one for every test here.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NewPoiTest.RomeGeocoder.class)
public class NewPoiTest extends AppTestBase {

    /** The device's geocoder: every point is in Rome. */
    @Implements(Geocoder.class)
    public static class RomeGeocoder {
        /**
         * Reports a geocoder as available, so the app's reverse lookup is attempted at all.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ITALY);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setCountryCode("IT");
            address.setLocality("Rome");
            address.setPostalCode("00186");
            address.setAddressLine(0, "Piazza Navona 1");
            address.setAddressLine(1, "00186 Rome");
            return Collections.singletonList(address);
        }
    }

    /**
     * Writes userType 2 to the server and loads the reply into LoginManager, so the local session
     * also sees the guide level. Returns the new account's id.
     */
    static String signInGuide() throws Exception {
        String me = switchAccount(newEmail(), "secret12", "Venue guide");
        LoginManager.getInstance().setInfoLogin(Rapi.setUserInfo(me, new JSONObject().put("userType", 2)));
        return me;
    }

    /** The form as the "+" dialog opens it for the map around Piazza Navona. */
    static NewPOICreation openForm() {
        // A box of about 0.006 by 0.008 degrees. The form's first address comes from the geocoder,
        // which answers the same for any point in it.
        Intent intent = new Intent()
                .putExtra("bottomLeftLatitude", 41.895).putExtra("bottomLeftLongitude", 12.468)
                .putExtra("topRightLatitude", 41.901).putExtra("topRightLongitude", 12.476);
        return Robolectric.buildActivity(NewPOICreation.class, intent).setup().get();
    }

    static void pickType(NewPOICreation form, int index) {
        form.findViewById(R.id.place_type).performClick();
        // The type list is the latest framework AlertDialog. In the first test index 1 shows
        // "Restaurants" and is stored as type "2".
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(types).clickOnItem(index);
    }

    /**
     * Sets the text directly, with no key events.
     */
    static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Returns null when the field has no error.
     */
    static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /** The places the app finds around a point, as the map's search stores them. */
    static List<ObjectNode> placesAround(LatLng point) {
        // The callback stores each found place in SQLite and reads it back, so the JSON checked is
        // what the local store keeps. The list is read right after the call returns, so it only
        // holds places whose callback has already run.
        List<ObjectNode> found = new ArrayList<>();
        SearchCategoriesManager.searchCategory(point, 1, (detail, checkins, tours) -> {
            SqliteStorage.getInstance().insertPoi(detail);
            found.add(SqliteStorage.getInstance().getPoi(detail.get("id").asText()).json);
        }, null, SearchCategoriesManager.SearchType.categories);
        return found;
    }

    @Test
    public void guideSuggestsAVenueWithPhotoAndItIsListedForTheMap() throws Exception {
        signInGuide();
        NewPOICreation form = openForm();
        // The two geocoder address lines joined with a newline. The phone starts with the Italian
        // prefix, and descriptions start in English.
        assertEquals("Piazza Navona 1\n00186 Rome", ((TextView) form.findViewById(R.id.place_picker)).getText().toString());
        assertEquals("+39", ((TextView) form.findViewById(R.id.poiCreationPhone)).getText().toString());
        assertEquals("Name and description (English)", ((TextView) form.findViewById(R.id.tourTitleDescription)).getText().toString());

        form.findViewById(R.id.place_picker).performClick();
        // The place picker was started for a result, and a picked Place is handed back as if the
        // user chose it.
        ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        LatLng bar = new LatLng(41.8991, 12.4729);
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(PlacePicker.EXTRA_PLACE, new Place(bar, "Bar Navona", "Piazza Navona 2")));
        // The picked name and address replace the geocoded text, again joined with a newline.
        assertEquals("Bar Navona\nPiazza Navona 2", ((TextView) form.findViewById(R.id.place_picker)).getText().toString());

        pickType(form, 1);
        assertEquals("Restaurants", ((TextView) form.findViewById(R.id.place_type)).getText().toString());
        text(form, R.id.categoryTitle, "Bar Navona");
        text(form, R.id.categoryDescription, "Coffee on the square");
        // Switches the title and description fields to Italian. The text typed before stays with
        // English.
        form.findViewById(R.id.flag4).performClick();
        assertEquals("Name and description (Italian)", ((TextView) form.findViewById(R.id.tourTitleDescription)).getText().toString());
        text(form, R.id.categoryTitle, "Bar Navona");
        text(form, R.id.categoryDescription, "Caffe in piazza");
        text(form, R.id.poiCreationPhone, "+39 06 6880 1234");
        // A mobile field holding only the prefix is treated as empty and is not stored, as the
        // venue check further down shows.
        text(form, R.id.poiCreationMobilePhone, "+39");
        text(form, R.id.poiCreationEmail, "bar@example.org");
        text(form, R.id.poiCreationUrl, "http://bar.example.org");
        text(form, R.id.poiCreationVAT, "IT01234567890");

        // Storage permissions must be granted before the image chooser result can be read.
        ProfileTest.grantStorage();
        form.findViewById(R.id.addImage).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(ProfileTest.galleryPicture(2000, 1500)));
        assertEquals(2, ((LinearLayout) form.findViewById(R.id.imagesContainer)).getChildCount());

        form.findViewById(R.id.create_poi_button).performClick();
        // The submit uploads and posts asynchronously, so the test waits until the form finishes
        // itself.
        waitFor(form::isFinishing);
        assertEquals(form.getString(R.string.suggestionSent), ShadowToast.getTextOfLatestToast());

        ObjectNode venue = null;
        // If no place with that title is found, venue stays null and the next assertion fails with
        // a null pointer.
        for (ObjectNode place : placesAround(bar)) {
            if (place.path("title").asText().equals("Bar Navona")) venue = place;
        }
        assertEquals("2", venue.get("type").asText());
        assertEquals(bar.latitude, venue.get("gps").get("lat").asDouble(), 1e-9);
        assertEquals("Caffe in piazza", venue.get("translations").get("it").get("description").asText());
        assertEquals("+39 06 6880 1234", venue.get("venue").get("phone").asText());
        assertFalse(venue.get("venue").has("mobile"));
        assertEquals("Rome", venue.get("venue").get("city").asText());
        // The IT country code is stored lowercased.
        assertEquals("it", venue.get("country").asText());
        String photo = venue.get("photos").get(0).get("url").asText();
        // The photo was uploaded to the server and is referenced by its downloads URL.
        assertTrue(photo.startsWith(form.getString(R.string.serverUrl) + "/downloads/"));
    }

    @Test
    public void missingTitleAndBadPhonesAreRefusedAndTooLittleCreditAsksForMore() throws Exception {
        registerAndLogin(newEmail(), "secret12", "Friend");
        // The friend's referral key is taken before switching away, because the guide is a
        // separate new account.
        String friendsCode = Rapi.generateMyKey().asText();
        signInGuide();
        NewPOICreation form = openForm();
        pickType(form, 0);
        text(form, R.id.categoryDescription, "Old stones");

        // Too short to be a valid number even with the country prefix.
        text(form, R.id.poiCreationPhone, "+39 12");
        form.findViewById(R.id.create_poi_button).performClick();
        assertEquals(form.getString(R.string.phoneNumberNotValid), error(form, R.id.poiCreationPhone).toString());

        // without the country prefix the number can't be read
        text(form, R.id.poiCreationPhone, "06 6880 1234");
        form.findViewById(R.id.create_poi_button).performClick();
        assertEquals(form.getString(R.string.phoneNumberNotValid), error(form, R.id.poiCreationPhone).toString());

        text(form, R.id.poiCreationPhone, "+39 06 6880 1234");
        // The landline is valid now, so the refusal moves to the short mobile number.
        text(form, R.id.poiCreationMobilePhone, "+39 347");
        form.findViewById(R.id.create_poi_button).performClick();
        assertEquals(form.getString(R.string.phoneNumberNotValid), error(form, R.id.poiCreationMobilePhone).toString());

        text(form, R.id.poiCreationMobilePhone, "+39 347 123 4567");
        form.findViewById(R.id.create_poi_button).performClick();
        // Only once both numbers are valid is the empty title the asserted error, and the form
        // stays open.
        assertEquals(form.getString(R.string.missingValue), error(form, R.id.categoryTitle).toString());
        assertFalse(form.isFinishing());

        // two suggestions use up the starting credit
        JSONObject other = new JSONObject("{\"type\":\"1\",\"title\":\"Stone\",\"gps\":{\"lat\":41.9,\"lon\":12.47}}");
        // Two suggestions posted straight through Rapi use up the guide's credit without touching
        // the form.
        Rapi.suggestCategory(other);
        Rapi.suggestCategory(other);
        text(form, R.id.categoryTitle, "Old wall");
        ProfileTest.grantStorage();
        form.findViewById(R.id.addImage).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(ProfileTest.galleryPicture(800, 600)));
        form.findViewById(R.id.create_poi_button).performClick();
        // Waits for the support-library AlertDialog, which sets the credit prompt apart from the
        // framework dialog used for the type list.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.WantRefillCredits), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertFalse(form.isFinishing());
        // The refused submit created no venue near that point.
        for (ObjectNode place : placesAround(new LatLng(41.898, 12.472))) {
            assertFalse(place.path("title").asText().equals("Old wall"));
        }

        // a friend's code brings credit; the photo uploaded by the refused submit goes along
        ask.dismiss();
        // The resubmit does not pick the photo again. The one already uploaded must still be
        // attached.
        Rapi.bindReferral(friendsCode);
        form.findViewById(R.id.create_poi_button).performClick();
        waitFor(form::isFinishing);
        ObjectNode wall = null;
        for (ObjectNode place : placesAround(new LatLng(41.898, 12.472))) {
            if (place.path("title").asText().equals("Old wall")) wall = place;
        }
        // Exactly one photo, so the earlier upload is reused and not doubled.
        assertEquals(1, wall.get("photos").size());
    }
}
