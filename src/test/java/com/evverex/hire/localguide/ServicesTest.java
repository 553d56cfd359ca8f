/*
 * Robolectric tests for a guide's products. MyServices lists them, AddNewService creates or edits
 * one item entry and PromoteServices edits a spreadsheet entry; all of them are stored together as
 * one services array on the server, which Rapi.servicesServices reads back. Each test signs in a
 * guide with signInGuide and builds a screen from the extras "services" (the array as JSON text)
 * and "position" (-1 to append, otherwise the index replaced). It fills the fields, presses save,
 * waits for the activity to finish and checks the stored array. Pictures come from a gallery
 * result or a camera output file, and a product created with lat and lon extras is linked to the
 * place found there.
 */
package com.evverex.hire.localguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.UserManager;
import com.evverex.hire.localguide.guideDetailPack.TourDetail;
import com.evverex.hire.localguide.home.Home;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.rapi.Rapi;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest extends AppTestBase {

    /**
     * A tab-separated sheet with a header row and two products, so loading it reports two
     * services.
     */
    static final String SHEET = "id\trange\tprice\tcurrency\ttitle\n1\t5\t10\tEUR\tBike\n2\t5\t20\tEUR\tBoat\n";

    static String signInGuide(String nick) throws Exception {
        String me = registerAndLogin(newEmail(), "secret12", nick);
        // The account is stored with userType 2 and the returned info is set on the local session,
        // so the app treats the user as a guide.
        LoginManager.getInstance().setInfoLogin(Rapi.setUserInfo(me, new JSONObject().put("userType", 2)));
        return me;
    }

    static String rowText(ListView list, int position, int id) {
        // Asks the adapter for a fresh row view instead of reading the list's children, so it
        // works without a layout pass.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** MyServices once its services/services answer is shown. */
    static ListView shownList(MyServices screen, int count) {
        ListView list = screen.findViewById(R.id.myServicesList);
        // The adapter count is what signals that the answer is shown.
        waitFor(() -> list.getAdapter().getCount() == count);
        return list;
    }

    static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    static void addPicture(AddNewService screen) throws Exception {
        // Storage access is granted first, so the click starts the picture chooser for a result.
        ProfileTest.grantStorage();
        screen.findViewById(R.id.changeServiceImage).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The chooser is answered with the URI of a 400 by 300 gallery picture.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(ProfileTest.galleryPicture(400, 300)));
    }

    @Test
    public void guideAddsEditsAndDeletesAProductShownOnTheWallAndInTheProductsTab() throws Exception {
        String me = signInGuide("Seller");
        ObjectNode forum = null;
        // The nearby places are searched for roman-forum; if it is missing, forum stays null and
        // reading its gps throws.
        for (ObjectNode place : NewPoiTest.placesAround(new LatLng(41.8925, 12.4853))) {
            if (place.get("id").asText().equals("roman-forum")) forum = place;
        }
        double lat = forum.get("gps").get("lat").asDouble(), lon = forum.get("gps").get("lon").asDouble();
        // The list is opened at the forum's coordinates, which later decide the product's
        // sourceCategory.
        ActivityController<MyServices> controller = Robolectric.buildActivity(MyServices.class,
                new Intent().putExtra("lat", lat).putExtra("lon", lon)).setup();
        MyServices screen = controller.get();
        shownList(screen, 0);
        // With no products, the empty view is shown.
        assertEquals(TextView.VISIBLE, screen.findViewById(R.id.myServicesEmpty).getVisibility());

        screen.findViewById(R.id.myServicesAdd).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        AddNewService product = Robolectric.buildActivity(AddNewService.class, add).setup().get();
        addPicture(product);
        text(product, R.id.serviceTitle, "Forum walk");
        text(product, R.id.serviceDescription, "Two hours among the ruins");
        // The price is typed as "12.5" and is later listed as "12.50 EUR".
        text(product, R.id.servicePrice, "12.5");
        product.findViewById(R.id.saveService).performClick();
        waitFor(product::isFinishing);
        assertEquals(product.getString(R.string.servicesUpdated), ShadowToast.getTextOfLatestToast());

        // Pausing and resuming the list screen makes it show the newly saved product.
        controller.pause().resume();
        ListView list = shownList(screen, 1);
        assertEquals("Forum walk", rowText(list, 0, R.id.myServiceTitle));
        // The subtitle shows the price with two decimals followed by the currency.
        assertEquals("12.50 EUR", rowText(list, 0, R.id.myServiceSubtitle));

        // Clicking a row opens AddNewService filled with that entry, and its price field shows the
        // stored value as "12.5".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AddNewService edit = Robolectric.buildActivity(AddNewService.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("Forum walk", ((EditText) edit.findViewById(R.id.serviceTitle)).getText().toString());
        assertEquals("12.5", ((EditText) edit.findViewById(R.id.servicePrice)).getText().toString());
        // The first picture's address is kept, so the check below can show that a new picture
        // replaced it.
        String firstPicture = Rapi.servicesServices().get(0).get("item").get("imageUrl").asText();
        addPicture(edit);
        text(edit, R.id.serviceTitle, "Forum evening walk");
        edit.findViewById(R.id.saveService).performClick();
        waitFor(edit::isFinishing);
        ArrayNode stored = Rapi.servicesServices();
        assertEquals(1, stored.size());
        JsonNode item = stored.get(0).get("item");
        assertEquals("Forum evening walk", item.get("title").asText());
        assertEquals(12.5, item.get("price").asDouble(), 0);
        // Uploaded pictures are served under the server URL followed by "/downloads/".
        assertTrue(item.get("imageUrl").asText().startsWith(screen.getString(R.string.serverUrl) + "/downloads/"));
        assertNotEquals(firstPicture, item.get("imageUrl").asText());
        // The product is tied to the place whose coordinates the list screen was opened with.
        assertEquals("roman-forum", stored.get(0).get("sourceCategory").asText());

        // on the wall around the place
        boolean onWall = false;
        // The wall is searched within radius 5 of the forum; |= keeps the flag true once any card
        // has the product's title.
        for (JsonNode card : Rapi.getAdvertising(lat, lon, 5, null, null, null)) {
            onWall |= card.path("title").asText().equals("Forum evening walk");
        }
        assertTrue(onWall);

        // in the products tab of the guide's tour there
        JSONObject schedule = new JSONObject().put("recurring", "once").put("startDate", "2030-01-01").put("endDate", "2030-01-02");
        // A one-off tour at the forum makes the guide a provider there, so TourDetail has a tour
        // of the guide's own to show.
        Rapi.updateProviders("roman-forum", new JSONObject().put("categoryId", "roman-forum").put("checkinType", 1).put("schedule", schedule));
        UserManager.getUserInfo(me);
        Intent tour = new Intent().putExtra("user", me)
                .putExtra("providerDetail", Rapi.detailProviders("roman-forum").toString()).putExtra("tourist", false);
        TourDetail detail = Robolectric.buildActivity(TourDetail.class, tour).setup().get();
        TabLayout tabs = detail.findViewById(R.id.tabs);
        // Tabs may be added after setup, so the test polls until one is titled with the products
        // string.
        waitFor(() -> {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (detail.getString(R.string.products).equals(String.valueOf(tabs.getTabAt(i).getText()))) return true;
            }
            return false;
        });

        controller.pause().resume();
        list = shownList(screen, 1);
        // Deleting goes through the row's delete button and a confirmation dialog; the list and
        // the stored array are both empty afterwards.
        list.getAdapter().getView(0, null, list).findViewById(R.id.myServiceDelete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shownList(screen, 0);
        assertEquals(0, Rapi.servicesServices().size());
    }

    @Test
    public void productNeedsTitleAndPictureAndEditsReplaceOnlyTheirEntry() throws Exception {
        signInGuide("Editor");
        // The array holds a sheet entry at index 0 and an item at index 1, so the test can check
        // that a new item is appended and that an edit touches only its own index.
        JSONArray services = new JSONArray()
                .put(new JSONObject().put("provider", "tsv").put("url", "http://sheet.example.org/a.tsv"))
                .put(new JSONObject().put("provider", "item").put("item", new JSONObject().put("id", "old")
                        .put("title", "Old").put("description", "d").put("price", 3).put("currency", "EUR").put("imageUrl", "http://img.example.org/o.jpg")));
        Rapi.servicesUpdate(services);

        AddNewService add = Robolectric.buildActivity(AddNewService.class,
                new Intent().putExtra("services", services.toString()).putExtra("position", -1)).setup().get();
        text(add, R.id.serviceDescription, "Sunset boat");
        add.findViewById(R.id.saveService).performClick();
        // Without a title, save puts the missingValue error on the title field.
        assertEquals(add.getString(R.string.missingValue), ((EditText) add.findViewById(R.id.serviceTitle)).getError().toString());
        text(add, R.id.serviceTitle, "Boat");
        add.findViewById(R.id.saveService).performClick();
        // A titled product without a picture is refused with a toast and the screen stays open.
        assertEquals(add.getString(R.string.yuoHaveToAddAPicture), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        addPicture(add);
        add.findViewById(R.id.saveService).performClick();
        waitFor(add::isFinishing);
        ArrayNode stored = Rapi.servicesServices();
        // The new item is stored at index 2 behind the two entries already there.
        assertEquals(3, stored.size());
        assertEquals("tsv", stored.get(0).get("provider").asText());
        assertEquals("Old", stored.get(1).get("item").get("title").asText());
        assertEquals("Boat", stored.get(2).get("item").get("title").asText());
        // No lat or lon extras were given, so the new item gets no sourceCategory.
        assertFalse(stored.get(2).has("sourceCategory"));

        // editing the middle entry keeps its picture and leaves the others
        AddNewService edit = Robolectric.buildActivity(AddNewService.class,
                new Intent().putExtra("services", stored.toString()).putExtra("position", 1)).setup().get();
        text(edit, R.id.serviceTitle, "Older");
        edit.findViewById(R.id.saveService).performClick();
        waitFor(edit::isFinishing);
        stored = Rapi.servicesServices();
        assertEquals(3, stored.size());
        assertEquals("Older", stored.get(1).get("item").get("title").asText());
        assertEquals("http://img.example.org/o.jpg", stored.get(1).get("item").get("imageUrl").asText());
        assertEquals(3.0, stored.get(1).get("item").get("price").asDouble(), 0);
        assertEquals("Boat", stored.get(2).get("item").get("title").asText());

        // the sheet entry: sharing needs a tested address, which then replaces the entry
        PromoteServices sheet = Robolectric.buildActivity(PromoteServices.class,
                new Intent().putExtra("services", stored.toString()).putExtra("position", 0)).setup().get();
        EditText address = sheet.findViewById(R.id.serviceUrlDocs);
        assertEquals("http://sheet.example.org/a.tsv", address.getText().toString());
        // serverFile makes the sheet downloadable and returns its address.
        String newSheet = ProfileTest.serverFile("sheet.tsv", SHEET);
        address.setText(newSheet);
        // Sharing is refused until the current address has been tested.
        sheet.findViewById(R.id.shareServices).performClick();
        assertEquals(sheet.getString(R.string.testBeforeSubmit), ShadowToast.getTextOfLatestToast());
        sheet.findViewById(R.id.test).performClick();
        TextView loaded = sheet.findViewById(R.id.loadedNServices);
        // Testing the new address loads its two products.
        waitFor(() -> sheet.getString(R.string.loadedXServices, 2).equals(loaded.getText().toString()));
        // an address that loads nothing is not passed on the strength of the last good one
        address.setText("sheet.example.org/a.tsv");
        sheet.findViewById(R.id.test).performClick();
        waitFor(() -> address.getError() != null || !sheet.getString(R.string.loadedXServices, 0).equals(loaded.getText().toString()));
        assertEquals(sheet.getString(R.string.loadedXServices, 0), loaded.getText().toString());
        address.setText(newSheet);
        sheet.findViewById(R.id.test).performClick();
        waitFor(() -> sheet.getString(R.string.loadedXServices, 2).equals(loaded.getText().toString()));
        // Sharing after a successful test replaces the sheet address at index 0 and keeps the item
        // entries.
        sheet.findViewById(R.id.shareServices).performClick();
        waitFor(sheet::isFinishing);
        stored = Rapi.servicesServices();
        assertEquals(3, stored.size());
        assertEquals(newSheet, stored.get(0).get("url").asText());
        assertEquals("Older", stored.get(1).get("item").get("title").asText());
    }

    /** An untouched price keeps its exact loaded value; a typed one is saved. */
    @Test
    public void editedPriceIsSavedAndAnUntouchedOneKeepsItsExactValue() throws Exception {
        signInGuide("Pricer");
        // The price 18.345 has more decimals than the screen shows, so the test can tell whether
        // saving changes it.
        Rapi.servicesUpdate(new JSONArray().put(new JSONObject().put("provider", "item").put("item", new JSONObject().put("id", "p")
                .put("title", "Tour").put("description", "d").put("price", 18.345).put("currency", "EUR").put("imageUrl", "http://img.example.org/p.jpg"))));
        // Each pass opens the stored entry and saves it: null saves without typing, and "29.90"
        // types a new price.
        for (String typed : new String[] {null, "29.90"}) {
            AddNewService edit = Robolectric.buildActivity(AddNewService.class,
                    new Intent().putExtra("services", Rapi.servicesServices().toString()).putExtra("position", 0)).setup().get();
            if (typed != null) text(edit, R.id.servicePrice, typed);
            edit.findViewById(R.id.saveService).performClick();
            waitFor(edit::isFinishing);
            // The untouched price keeps 18.345 exactly, while the typed "29.90" is stored as 29.9.
            assertEquals(typed == null ? 18.345 : 29.9, Rapi.servicesServices().get(0).get("item").get("price").asDouble(), 0);
        }
        // an entry stored without a price is saved with none
        Rapi.servicesUpdate(new JSONArray().put(new JSONObject().put("provider", "item").put("item", new JSONObject().put("id", "f")
                .put("title", "Free walk").put("description", "d").put("currency", "EUR").put("imageUrl", "http://img.example.org/f.jpg"))));
        AddNewService edit = Robolectric.buildActivity(AddNewService.class,
                new Intent().putExtra("services", Rapi.servicesServices().toString()).putExtra("position", 0)).setup().get();
        edit.findViewById(R.id.saveService).performClick();
        waitFor(edit::isFinishing);
        // The entry stored without a price reads back with a value of 0.
        assertEquals(0, Rapi.servicesServices().get(0).get("item").get("price").asDouble(), 0);
    }

    @Test
    public void aSheetHandedToTheAppOpensPromoteServicesWithIt() throws Exception {
        signInGuide("Sheeter");
        Uri sheetUrl = Uri.parse(ProfileTest.serverFile("handed.tsv", SHEET));
        // The extras carry the sheet's content and address, as when a sheet is handed to the app.
        Intent handed = new Intent().putExtra("tsvFile", SHEET).putExtra("tsvUrl", sheetUrl);
        Home home = Robolectric.buildActivity(Home.class, handed).setup().get();
        Intent open = shadowOf(home).getNextStartedActivity();
        // Home may start other activities first, so started intents are skipped until the one for
        // PromoteServices.
        while (open != null && !PromoteServices.class.getName().equals(open.getComponent().getClassName()))
            open = shadowOf(home).getNextStartedActivity();
        PromoteServices sheet = Robolectric.buildActivity(PromoteServices.class, open).setup().get();
        assertEquals(sheetUrl.toString(), ((EditText) sheet.findViewById(R.id.serviceUrlDocs)).getText().toString());
        // The handed sheet is already loaded, so the address and the count of 2 show without
        // pressing test.
        assertEquals(sheet.getString(R.string.loadedXServices, 2), ((TextView) sheet.findViewById(R.id.loadedNServices)).getText().toString());
        // The handed sheet can be shared without pressing test.
        sheet.findViewById(R.id.shareServices).performClick();
        waitFor(sheet::isFinishing);
        ArrayNode stored = Rapi.servicesServices();
        assertEquals(1, stored.size());
        assertEquals("tsv", stored.get(0).get("provider").asText());
        // The shared sheet is stored as the only entry, with the handed address.
        assertEquals(sheetUrl.toString(), stored.get(0).get("url").asText());
    }

    @Test
    public void aProductMadeSouthOfTheEquatorWithACameraPhotoIsLinkedToThePlaceThere() throws Exception {
        signInGuide("Southern");
        // The forum's detail is copied, renamed sydney-harbour and moved to negative latitude,
        // then stored locally so it can be found as the place near the product.
        ObjectNode harbour = (ObjectNode) Rapi.detailCategory("roman-forum", null);
        harbour.put("id", "sydney-harbour");
        ((ObjectNode) harbour.get("gps")).put("lat", -33.8568).put("lon", 151.2153);
        SqliteStorage.getInstance().insertPoi(harbour);
        AddNewService add = Robolectric.buildActivity(AddNewService.class, new Intent().putExtra("services", "[]")
                .putExtra("position", -1).putExtra("lat", -33.857).putExtra("lon", 151.215)).setup().get();
        ProfileTest.grantStorage();
        add.findViewById(R.id.changeServiceImage).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(add).getNextStartedActivityForResult();
        // The chooser's first initial intent is the camera capture, and its EXTRA_OUTPUT names the
        // file the photo goes to.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // Copying a picture into that file stands in for the camera writing the photo.
        Files.copy(Paths.get(ProfileTest.galleryPicture(400, 300).getPath()),
                Paths.get(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The result comes back with an empty intent, like a camera result, so the screen has to
        // read the photo from the output file.
        shadowOf(add).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        // No toast means the photo was accepted.
        assertNull(ShadowToast.getTextOfLatestToast());
        text(add, R.id.serviceTitle, "Harbour walk");
        text(add, R.id.serviceDescription, "Along the quay");
        add.findViewById(R.id.saveService).performClick();
        waitFor(add::isFinishing);
        // The product is linked to sydney-harbour, the place found at the given southern
        // coordinates.
        assertEquals("sydney-harbour", Rapi.servicesServices().get(0).get("sourceCategory").asText());
    }
}
