/*
 * Tests the "activities near you" wall of the home screen against the server that Rapi talks to.
 * The first test seeds a wall post, a product item and a tour as one user, then logs in as a
 * second user and hearts a place. It opens Home, waits for the feed count, and checks the card
 * kinds, the heart counts and what each tap starts. The second test posts through the dialogs
 * behind the plus button, both text and a picked image. The third runs AdvertisingService by hand
 * and checks the order of the feed it caches in advertising.json, which the helpers at the end
 * also read.
 */
package com.evverex.hire.localguide.home;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.Browser;
import com.evverex.hire.localguide.Chat;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.privatePoi.ImageViewer;
import com.evverex.hire.localguide.rapi.Rapi;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's native graphics mode gives the test real bitmap drawing and decoding, such as for
 * the PNG handed in as a picked image.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallTest extends AppTestBase {

    /**
     * Closes every Home the test opened and resets the process-wide broadcast manager, so no
     * receiver outlives its test.
     */
    @Before
    @After
    public void closeHomeScreens() throws Exception {
        MapScreen.closeAll();
    }

    @Test
    public void nearbyWallListsEachCardKindWithHeartsAndActions() throws Exception {
        // The poster's id is kept so the chat opened from the post can be checked to name this
        // user as the sender.
        String poster = registerAndLogin(newEmail(), "secret1", "wallposter");
        // A random suffix keeps this text unique on a server that also holds posts from earlier
        // runs, so matching by text finds only this post.
        String text = "Meet at the arch at six " + UUID.randomUUID();
        String imageUrl = getServerUrl() + "/icons/categories/1";
        // The post is placed next to the Colosseum. Its imageUrl points at a category icon on the
        // same server, so the banner has a real image to open.
        Rapi.postToWall(new JSONObject().put("text", text).put("imageUrl", imageUrl).put("l", "it"), 41.8897, 12.4906);
        String productId = "tickets-" + UUID.randomUUID();
        JSONObject item = new JSONObject().put("id", productId).put("title", "Forum tickets").put("description", "Skip the line")
                .put("url", "http://example.org/tickets").put("price", "12").put("currency", "EUR");
        // Two cards are tied to the roman-forum place: a product item, and a tour whose provider
        // record has a checkinType.
        Rapi.servicesUpdate(new JSONArray().put(new JSONObject().put("provider", "item").put("sourceCategory", "roman-forum").put("item", item)));
        Rapi.updateProviders("roman-forum", new JSONObject().put("checkinType", 1).put("title", "Forum walk"));
        // From here on the viewer is the logged-in user, so the heart on the colosseum is the
        // viewer's own. Tapping the tour's heart later takes it back.
        registerAndLogin(newEmail(), "secret1", "wallviewer");
        assertTrue(Rapi.loveAdd("colosseum"));

        Home home = MapScreen.open().get();
        GoogleMap map = MapScreen.map(home);
        TextView label = home.findViewById(R.id.sctivitiesNearbyYou);
        waitForFeed(label);
        // The feed stores its card count in the label's tag, and the label text must be built from
        // that same number.
        int count = (int) label.getTag();
        assertEquals(count + " activities near you", label.getText().toString());

        label.performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.fragmentWithAdvContainer).getVisibility());
        ListView wall = home.findViewById(R.id.wallList);
        ListAdapter adapter = wall.getAdapter();
        assertEquals(count, adapter.getCount());
        // -1 marks a card kind not yet found. The assertion after the loop needs each kind at
        // least once and at least one ad.
        int tour = -1, forumTour = -1, product = -1, post = -1, ads = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            ObjectNode card = (ObjectNode) adapter.getItem(i);
            if (card.has("checkinType") && card.path("id").asText().equals("colosseum")) tour = i;
            if (card.has("checkinType") && card.path("id").asText().equals("roman-forum")) forumTour = i;
            if (card.path("id").asText().equals(productId)) product = i;
            if (card.path("payload").path("text").asText().equals(text)) post = i;
            if (card.has("admob")) ads++;
        }
        assertTrue(tour >= 0 && forumTour >= 0 && product >= 0 && post >= 0 && ads > 0);
        // The ad slot comes right after the first card. The third test checks the same rule at
        // positions 1 and 7.
        assertTrue(((ObjectNode) adapter.getItem(1)).has("admob"));

        // a forum tour row reused for the colosseum tour, whose place has no photos, shows none of them
        View forumRow = adapter.getView(forumTour, null, wall);
        // The forum tour's place has photos, so photo2 shows. Passing that row back as convertView
        // for the colosseum tour checks that a recycled row hides photos its new place lacks.
        assertEquals(View.VISIBLE, forumRow.findViewById(R.id.photo2).getVisibility());
        assertEquals(View.GONE, adapter.getView(tour, forumRow, wall).findViewById(R.id.photo2).getVisibility());

        View tourRow = adapter.getView(tour, null, wall);
        assertEquals("Two hours from the Colosseum to the Roman Forum.", text(tourRow, R.id.productDescription));
        final int tourAt = tour;
        // Heart counts come in after the row is first drawn, so the row is rebuilt until the
        // viewer's single heart shows as "1".
        waitFor(() -> text(adapter.getView(tourAt, null, wall), R.id.loveHeartCount).equals("1"));
        View productRow = adapter.getView(product, null, wall);
        assertEquals("Skip the line", text(productRow, R.id.productDescription));
        View postRow = adapter.getView(post, null, wall);
        assertEquals(text, text(postRow, R.id.description));
        assertNotNull(adapter.getView(1, null, wall).findViewById(R.id.adview));

        // hearts: add to the post, take back from the tour
        final int postAt = post;
        // A tap on a heart toggles the current user's love for that card. An empty count text
        // stands for zero, as the wait on the tour row below expects.
        postRow.findViewById(R.id.loveHeartCount).performClick();
        waitFor(() -> text(adapter.getView(postAt, null, wall), R.id.loveHeartCount).equals("1"));
        tourRow.findViewById(R.id.loveHeartCount).performClick();
        waitFor(() -> text(adapter.getView(tourAt, null, wall), R.id.loveHeartCount).equals(""));
        // loveCount answers in the order of the ids sent: index 0 is the colosseum and index 1 is
        // the post.
        ArrayNode loves = Rapi.loveCount(new JSONArray().put("colosseum").put(((ObjectNode) adapter.getItem(post)).get("id").asText()));
        assertEquals(0, loves.get(0).asInt());
        assertEquals(1, loves.get(1).asInt());

        // actions
        postRow.findViewById(R.id.mail).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(poster, chat.getStringExtra("senderId"));
        postRow.findViewById(R.id.banner).performClick();
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getSerializableExtra("urls").toString().contains(imageUrl));
        productRow.findViewById(R.id.link).performClick();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Browser.class.getName(), browser.getComponent().getClassName());
        assertTrue(browser.getStringExtra("url").contains("/visit.php?url=http%3A%2F%2Fexample.org%2Ftickets"));
        // Tapping a tour's description closes the wall and moves the camera to the tour's place at
        // zoom 17.
        tourRow.findViewById(R.id.productDescription).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.fragmentWithAdvContainer).getVisibility());
        assertEquals(41.890210, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(17f, map.getCameraPosition().zoom, 0.01);
    }

    @Test
    public void postsToTheCityWallShowInTheFeed() throws Exception {
        registerAndLogin(newEmail(), "secret1", "poster");
        Home home = MapScreen.open().get();
        GoogleMap map = MapScreen.map(home);
        waitForFeed(home.findViewById(R.id.sctivitiesNearbyYou));
        View fabPlus = home.findViewById(R.id.fabPlus);

        // nothing typed, nothing picked: the dialog stays and nothing is sent
        Dialog dialog = openWallDialog(fabPlus);
        dialog.findViewById(R.id.broadcastMessage).performClick();
        assertTrue(dialog.isShowing());

        String text = "Street music by the arch " + UUID.randomUUID();
        ((EditText) dialog.findViewById(R.id.message)).setText(text);
        dialog.findViewById(R.id.broadcastMessage).performClick();
        // Once text is typed, sending closes the dialog, and the post then has to show up on the
        // server wall around the camera's centre.
        assertFalse(dialog.isShowing());
        // The camera centre at this moment is the point every later getWall call asks about.
        LatLng center = map.getCameraPosition().target;
        waitFor(() -> findPost(Rapi.getWall(1, center.latitude, center.longitude), text) != null);

        // the post shows in the nearby wall once the camera stops again
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.8905, 12.4920), 15));
        // The camera stop starts the feed service. The loop runs started services until the cached
        // advertising.json holds the new post.
        waitFor(() -> {
            MapScreen.runStartedServices();
            return findPost(wallFile(home), text) != null;
        });
        home.findViewById(R.id.sctivitiesNearbyYou).performClick();
        ListView wall = home.findViewById(R.id.wallList);
        View shown = null;
        // Only rows that have a description view are compared, so ads and tours are skipped.
        for (int i = 0; i < wall.getAdapter().getCount(); i++) {
            View row = wall.getAdapter().getView(i, null, wall);
            if (row.findViewById(R.id.description) != null && text.equals(text(row, R.id.description))) shown = row;
        }
        assertNotNull(shown);

        // a heart tapped before the love counts have come is sent, and the progress wheel goes away
        ViewGroup content = home.findViewById(android.R.id.content);
        // The child count is recorded before the tap, so that later getting back to it shows the
        // progress wheel the tap added has been removed.
        int children = content.getChildCount();
        shown.findViewById(R.id.loveHeartCount).performClick();
        JSONArray postId = new JSONArray().put(findPost(wallFile(home), text).get("id").asText());
        // Polls the server up to 3000 times, 20 ms apart, which is about a minute, for the heart
        // to be counted.
        for (int i = 0; i < 3000 && Rapi.loveCount(postId).get(0).asInt() == 0; i++) Thread.sleep(20);
        assertEquals(1, Rapi.loveCount(postId).get(0).asInt());
        Thread.sleep(300);
        waitFor(() -> content.getChildCount() == children);

        // a picked image is uploaded and posted; storage access is asked for first
        home.findViewById(R.id.cameraSearch).performClick();
        Dialog imageDialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, imageDialog.findViewById(R.id.messageImage).getVisibility());
        imageDialog.findViewById(R.id.messageImage).performClick();
        // The permissions are granted before answering request code 56 as the system would. The
        // handler can then go on to open the picker.
        shadowOf(MyApplication.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.onRequestPermissionsResult(56, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> true);
        // The picker is started for a result as a chooser intent, and the test answers that intent
        // below.
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Reading the picked uri then yields the bytes of a real 8×8 PNG.
        shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> true);
        imageDialog.findViewById(R.id.broadcastMessage).performClick();
        assertFalse(imageDialog.isShowing());
        // The image is uploaded first. The post only counts as done once its imageUrl on the wall
        // points into "/downloads/".
        waitFor(() -> {
            for (JsonNode w : Rapi.getWall(1, center.latitude, center.longitude)) {
                if (w.path("payload").path("imageUrl").asText().contains("/downloads/")) return true;
            }
            return false;
        });

        // a text post still goes out after the picker was opened and cancelled
        Dialog again = openWallDialog(fabPlus);
        // Switching to the image mode and back to text checks that a cancelled pick leaves nothing
        // behind that blocks a text post.
        again.findViewById(R.id.imageIcon).performClick();
        again.findViewById(R.id.messageImage).performClick();
        Intent chooser2 = shadowOf(home).getNextStartedActivityForResult().intent;
        // A cancelled pick comes back with no data intent at all.
        shadowOf(home).receiveResult(chooser2, Activity.RESULT_CANCELED, null);
        waitFor(() -> true);
        again.findViewById(R.id.messageIcon).performClick();
        String text2 = "Only words " + UUID.randomUUID();
        ((EditText) again.findViewById(R.id.message)).setText(text2);
        again.findViewById(R.id.broadcastMessage).performClick();
        waitFor(() -> findPost(Rapi.getWall(1, center.latitude, center.longitude), text2) != null);
    }

    @Test
    public void feedPutsToursFirstThenNewestAndAnAdSlotAfterTheFirstAndEveryFifth() throws Exception {
        // A point far from the Rome data the other tests seed, so the feed here holds only the
        // cards made below.
        double lat = 64.1466, lon = -21.9426;
        ObjectNode poi = Constants.objectMapper.createObjectNode();
        poi.put("id", "harpa-" + UUID.randomUUID());
        poi.put("type", "1");
        poi.putObject("gps").put("lat", lat).put("lon", lon);
        ObjectNode tours = Constants.objectMapper.createObjectNode();
        tours.putObject("someguide").put("id", poi.get("id").asText()).put("checkinType", 1).put("title", "Harbour walk");
        // The place and its tour are written straight into local storage, so the feed gets exactly
        // one tour card without any server data.
        SqliteStorage.getInstance().insertPoi(poi);
        SqliteStorage.getInstance().insertPoiProviders(poi.get("id").asText(), Constants.objectMapper.createObjectNode(), tours);

        registerAndLogin(newEmail(), "secret1", "reykjavik");
        String tag = UUID.randomUUID().toString();
        Rapi.postToWall(new JSONObject().put("text", "old " + tag), lat, lon);
        // The wait makes the "old" post more than a second older than the six "new" ones, so
        // newest-first order can be told apart.
        Thread.sleep(1100);
        for (int i = 0; i < 6; i++) Rapi.postToWall(new JSONObject().put("text", "new " + tag), lat, lon);

        final int[] count = {0};
        // The receiver keeps the count that the service sends with its ADVERTISING_READY
        // broadcast.
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count[0] = intent.getIntExtra("count", 0);
            }
        }, new IntentFilter(AdvertisingService.ADVERTISING_READY));
        AdvertisingService.startActionAdvertising(MyApplication.getAppContext(), lat, lon, 2);
        // The service the call above started is taken from the shadow's queue and run on this
        // thread, so the feed file exists once onHandleIntent returns.
        Intent work = shadowOf(MyApplication.getApplication()).getNextStartedService();
        AdvertisingService service = Robolectric.buildService(AdvertisingService.class, work).create().get();
        service.onHandleIntent(work);

        ArrayNode feed = (ArrayNode) FileManager.readJsonFromFileInCache(service.getCacheDir() + "/advertising.json");
        // There are 10 cards: 1 tour, 7 posts and 2 ads. Traced, slot 0 is the tour, slot 1 an ad,
        // slots 2–6 five new posts, slot 7 an ad, slot 8 the sixth new post and slot 9 the old
        // one.
        assertEquals(10, feed.size());
        assertEquals("Harbour walk", feed.get(0).path("title").asText());
        for (int i = 0; i < feed.size(); i++) {
            assertEquals("slot " + i, i == 1 || i == 7, feed.get(i).has("admob"));
        }
        for (int i : new int[]{2, 3, 4, 5, 6, 8}) assertEquals("new " + tag, feed.get(i).path("payload").path("text").asText());
        assertEquals("old " + tag, feed.get(9).path("payload").path("text").asText());
        // The broadcast count must equal the number of cards written, here 10.
        waitFor(() -> count[0] == 10);

        // the same range a few kilometres away is fetched again
        Rapi.postToWall(new JSONObject().put("text", "far " + tag), 64.0700, -21.9500);
        AdvertisingService.startActionAdvertising(MyApplication.getAppContext(), 64.0700, -21.9500, 2);
        service.onHandleIntent(shadowOf(MyApplication.getApplication()).getNextStartedService());
        assertNotNull(findPost(FileManager.readJsonFromFileInCache(service.getCacheDir() + "/advertising.json"), "far " + tag));
    }

    /**
     * The plus button opens a chooser dialog, and its wrap_message entry opens the message dialog.
     * The second getLatestDialog call returns that newer dialog, which must have the send button.
     */
    private static Dialog openWallDialog(View fabPlus) {
        fabPlus.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.wrap_message).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.broadcastMessage));
        return dialog;
    }

    /** Runs the services the map starts until the feed has told the map its count. */
    private static void waitForFeed(TextView label) {
        waitFor(() -> {
            MapScreen.runStartedServices();
            return (int) label.getTag() > 0;
        });
    }

    /**
     * Reads the feed file that AdvertisingService writes to the app's cache directory.
     */
    private static JsonNode wallFile(Home home) {
        return FileManager.readJsonFromFileInCache(home.getCacheDir() + "/advertising.json");
    }

    /**
     * Gives null for a missing file, and otherwise the first card whose payload text matches
     * exactly.
     */
    private static JsonNode findPost(JsonNode cards, String text) {
        if (cards == null) return null;
        for (JsonNode card : cards) {
            if (card.path("payload").path("text").asText().equals(text)) return card;
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String getServerUrl() {
        return MyApplication.getAppContext().getString(R.string.serverUrl);
    }

    /**
     * Encodes a blank 8×8 RGB image as PNG. This is the smallest real image content the picked uri
     * can serve.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
