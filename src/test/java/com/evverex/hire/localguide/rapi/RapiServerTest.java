/*
 * JUnit tests that call the app's Rapi client against the configured server, one test per area:
 * login, users, search, categories, check-ins, messages, tour walls, the broadcast wall, loves,
 * services, ratings, credits and referrals, push and stats, crawler data, uploads, model icons,
 * and two plain HTTP endpoints. Users are switched with as(), which clears the LoginManager
 * singleton by reflection and the stored login before registering or signing in, so each switch
 * acts like a new app start for that account. Most tests work on fresh accounts and random text;
 * fixture places and users such as colosseum and travelbot are read as given. ids and texts
 * flatten search replies and JSON lists into strings for the assertions.
 */
package com.evverex.hire.localguide.rapi;

import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.fasterxml.jackson.databind.JsonNode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The server replacement of stubs/rapiserver, one test per entity group, through the app's Rapi. */
public class RapiServerTest extends AppTestBase {

    /**
     * The centre point used for searches, walls and adverts.
     */
    private static final double LAT = 41.890215, LON = 12.4918038;
    /**
     * All accounts made here share this password, which lets as() sign in again to an account
     * created earlier.
     */
    private static final String PASSWORD = "secret1";

    /** Signs in as the given account (registering it when new), as a fresh app start would. */
    private static String as(String email, String nick) throws Exception {
        // The private static singleton is set to null so that the next getInstance builds a
        // manager with no old token.
        Field f = LoginManager.class.getDeclaredField("loginManager");
        f.setAccessible(true);
        f.set(null, null);
        SharePreferencesManager.getMe().setGenericString("dataLogin", null);
        return registerAndLogin(email, PASSWORD, nick);
    }

    private static String serverUrl() {
        return MyApplication.getAppContext().getString(R.string.serverUrl);
    }

    /** Ids of every entry of a search reply, across its groups. */
    private static List<String> ids(JsonNode searchData) {
        List<String> out = new ArrayList<>();
        // Each group in results is an object keyed by entry id; the keys of all groups are
        // gathered in group order, and empty groups add nothing.
        for (JsonNode group : searchData.get("results")) group.fieldNames().forEachRemaining(out::add);
        return out;
    }

    private static List<String> texts(JsonNode list, String field) {
        List<String> out = new ArrayList<>();
        // field is a JSON Pointer; the empty pointer selects the element itself, so texts(list,
        // "") gives the elements' own text.
        for (JsonNode e : list) out.add(e.at(field).asText());
        return out;
    }

    @Test
    public void login() throws Exception {
        String email = newEmail();
        String me = as(email, "Ann");
        // A correct login returns error code 0 and the same user id under data.info.
        assertEquals(0, Rapi.login("internal", PASSWORD, email).get("errorCode").asInt());
        assertEquals(me, Rapi.login("internal", PASSWORD, email).at("/data/info/id").asText());
        // Failures are checked by their exact codes: wrong password, a second registration of the
        // same email, a malformed email and an external login with a made-up token each have their
        // own.
        assertEquals(6, Rapi.login("internal", "wrong", email).get("errorCode").asInt());
        assertEquals(2, Rapi.registerUser(email, "other", "Ann").get("status").asInt());
        assertEquals(1, Rapi.registerUser("not-an-email", PASSWORD, "Ann").get("status").asInt());
        assertEquals(7, Rapi.login("facebook", "some-facebook-token", null).get("errorCode").asInt());
        // the first token keeps working after further logins
        assertNotNull(Rapi.getCredits());
    }

    @Test
    public void user() throws Exception {
        String emailA = newEmail();
        String a = as(emailA, "Ann");
        // org.json accepts this lenient form with bare keys and single quotes.
        JsonNode updated = Rapi.setUserInfo(a, new JSONObject("{publicNick: 'Anna', favourites: {categories: ['colosseum']}}"));
        assertEquals(emailA, updated.get("email").asText());
        assertEquals("Anna", Rapi.getUserInfo(a, "referral").get("publicNick").asText());
        assertEquals("colosseum", Rapi.getUserInfo(a, null).at("/favourites/categories/0").asText());
        // Setting userType through setUserInfo is refused and the call returns null.
        assertNull(Rapi.setUserInfo(a, new JSONObject("{userType: 4}")));

        as(newEmail(), "Bob");
        // Seen from another account, the public nick shows but email and favourites are not
        // returned.
        JsonNode seen = Rapi.getUserInfo(a, null);
        assertEquals("Anna", seen.get("publicNick").asText());
        assertFalse(seen.has("favourites") || seen.has("email"));
        // Three ids are asked for but two entries come back: the unknown id is left out.
        JsonNode batch = Rapi.getUsersInfo(new JSONArray().put(a).put("travelbot").put("nobody"), "colosseum");
        assertEquals(2, batch.size());
        assertEquals(4, batch.at("/travelbot/userType").asInt());
    }

    @Test
    public void search() throws Exception {
        as(newEmail(), "Ann");
        // Around the centre the three fixture places are found; around 0, 0 colosseum is not.
        List<String> near = ids(Rapi.categoriesAroundMe(5, LAT, LON, 6, null, "categories"));
        assertTrue(near.containsAll(List.of("colosseum", "roman-forum", "san-clemente")));
        assertFalse(ids(Rapi.categoriesAroundMe(5, 0, 0, 6, null, "categories")).contains("colosseum"));
        // With out-of-range coordinates and a first argument of 0, the text alone decides:
        // "Clemente" matches san-clemente only.
        assertEquals(List.of("san-clemente"), ids(Rapi.categoriesAroundMe(0, 1000, 1000, 3, "Clemente", "categories")));
        // A users search by name and an advertising search by product title both return colosseum
        // among their ids.
        assertTrue(ids(Rapi.categoriesAroundMe(0, 1000, 1000, 3, "Giulia", "users")).contains("colosseum"));
        assertTrue(ids(Rapi.categoriesAroundMe(5, LAT, LON, 3, "forum walk", "advertising")).contains("colosseum"));
        JsonNode models = Rapi.getCategoryModels();
        // Each search shortcut must name a category that exists among the category models; the
        // inner loop ORs the matches.
        for (JsonNode shortcut : Rapi.searchModels()) {
            boolean known = false;
            for (JsonNode m : models) known |= m.get("id").asText().equals(shortcut.get("category").asText());
            assertTrue(known);
        }
    }

    @Test
    public void categories() throws Exception {
        as(newEmail(), "Ann");
        assertEquals("Colosseum", Rapi.detailCategory("colosseum", null).get("title").asText());
        assertNull(Rapi.detailCategory("nowhere", null));
        // A random suffix gives each run a new title, so the search below matches exactly the
        // suggested place.
        String title = "Gelateria " + UUID.randomUUID().toString().substring(0, 6);
        JSONObject poi = new JSONObject("{type: '1', gps: {lat: 41.8905, lon: 12.4930}}").put("title", title);
        JsonNode first = Rapi.suggestCategory(poi);
        assertEquals(0, first.get("errorCode").asInt());
        String id = first.at("/data/id").asText();
        assertEquals(title, Rapi.detailCategory(id, null).get("title").asText());
        assertEquals(List.of(id), ids(Rapi.categoriesAroundMe(5, LAT, LON, 3, title, "categories")));
        // Credits trace the cost of suggesting: 5 after the first, the second still succeeds, the
        // third is refused with code 102 and the balance is 0.
        assertEquals(5, Rapi.getCredits().get("credits").asInt());
        assertEquals(0, Rapi.suggestCategory(poi).get("errorCode").asInt());
        assertEquals(102, Rapi.suggestCategory(poi).get("errorCode").asInt());
        assertEquals(0, Rapi.getCredits().get("credits").asInt());
    }

    @Test
    public void providers() throws Exception {
        String me = as(newEmail(), "Ann");
        // A checkinType 0 check-in shows in myProviders, in the place detail, in
        // userProviderDetail keyed by user id and in the place's providers_0 group.
        Rapi.updateProviders("roman-forum", new JSONObject("{checkinType: 0}"));
        assertTrue(texts(Rapi.myProviders(), "").contains("roman-forum"));
        assertEquals("Roman Forum", Rapi.detailProviders("roman-forum").get("title").asText());
        assertTrue(Rapi.userProviderDetail(new JSONArray().put(me), "roman-forum").has(me));
        assertTrue(Rapi.providersForCategory("roman-forum").get("providers_0").has(me));
        // checkinType 1 with a title creates a joinable entry whose new id comes back as joinId
        // and is found by search.
        String joinId = Rapi.updateProviders("capitoline-museums", new JSONObject("{checkinType: 1, title: 'Museum tour'}")).get("joinId").asText();
        assertTrue(ids(Rapi.categoriesAroundMe(5, LAT, LON, 6, null, "categories")).contains(joinId));
        // Dropping removes the place from the user's list and the user from the place's
        // providers_0.
        assertTrue(Rapi.dropProvider("roman-forum"));
        assertFalse(texts(Rapi.myProviders(), "").contains("roman-forum"));
        assertFalse(Rapi.providersForCategory("roman-forum").get("providers_0").has(me));
        String joiner = as(newEmail(), "Bob");
        // Bob joins by using joinId as the place id; the search loop ORs over all groups since the
        // entry's group is not fixed.
        Rapi.updateProviders(joinId, new JSONObject("{checkinType: 2}"));
        boolean listed = false;
        for (JsonNode group : Rapi.categoriesAroundMe(5, LAT, LON, 6, null, "categories").get("results")) {
            listed |= group.path(joinId).path("providers_0").has(joiner);
        }
        assertTrue(listed);
        assertEquals(joinId, texts(Rapi.myProviders(), "").get(0));
    }

    @Test
    public void messages() throws Exception {
        String emailA = newEmail();
        String a = as(emailA, "Ann");
        String b = as(newEmail(), "Bob");
        // The reply's data array starts with the message just sent from Bob to Ann.
        JsonNode sent = Rapi.postMessageToInbox(a, "Ciao Ann", null);
        assertEquals("Ciao Ann", sent.at("/data/0/payload/text").asText());
        // Sending to an unknown user gives error code 3.
        assertEquals(3, Rapi.postMessageToInbox("nobody", "hi", null).get("errorCode").asInt());
        as(emailA, "Ann");
        // Ann's inbox lists her conversation partners by id, here only Bob.
        assertEquals(List.of(b), texts(Rapi.readInbox(), ""));
        JsonNode conversation = Rapi.readMessageFromInbox(b);
        assertEquals(b, conversation.at("/0/sender").asText());
        assertEquals(a, conversation.at("/0/receiver").asText());
        // Writing to travelbot returns the conversation with the bot's reply at index 1.
        JsonNode bot = Rapi.postMessageToInbox("travelbot", "which basilica?", null).get("data");
        assertEquals("travelbot", bot.at("/1/sender").asText());
        assertTrue(bot.at("/1/payload/text").asText().contains("Basilica of San Clemente"));
        // The inbox now lists travelbot before Bob.
        assertEquals(List.of("travelbot", b), texts(Rapi.readInbox(), ""));
    }

    @Test
    public void groups() throws Exception {
        // A random text lets the test find its own post on a shared wall.
        String text = "meet at " + UUID.randomUUID();
        String a = as(newEmail(), "Ann");
        JsonNode wall = Rapi.postMessageOnTourWall(LAT, LON, "colosseum", "sampleguide", text);
        assertTrue(texts(wall, "/payload/text").contains(text));
        as(newEmail(), "Bob");
        JsonNode seen = Rapi.getTourWall(LAT, LON, "colosseum", "sampleguide");
        // Bob reads Ann's post from the same wall and it carries her id as sender.
        assertEquals(a, seen.get(texts(seen, "/payload/text").indexOf(text)).get("sender").asText());
        // The wall is keyed by its last argument, so one keyed by Ann's id has nothing.
        assertEquals(0, Rapi.getTourWall(LAT, LON, "colosseum", a).size());
    }

    @Test
    public void broadcast() throws Exception {
        String me = as(newEmail(), "Ann");
        // The reply lists the new post first, with the poster as its source.
        JsonNode wall = Rapi.postToWall(new JSONObject("{text: 'Sunset at the Forum', l: 'en'}"), LAT, LON);
        String id = wall.get(0).get("id").asText();
        assertEquals(me, wall.get(0).at("/source/id").asText());
        // The post shows on the wall near the centre but not on one far away.
        assertTrue(texts(Rapi.getWall(5, 41.9, 12.5), "/id").contains(id));
        assertFalse(texts(Rapi.getWall(5, 45.0, 9.0), "/id").contains(id));
    }

    @Test
    public void fever() throws Exception {
        as(newEmail(), "Ann");
        String id = Rapi.postToWall(new JSONObject("{text: 'love me', l: 'en'}"), LAT, LON).get(0).get("id").asText();
        // Ann's love shows in her own list; Bob's love then makes the count 2.
        assertTrue(Rapi.loveAdd(id));
        assertEquals(List.of(id), texts(Rapi.loveMine(), ""));
        as(newEmail(), "Bob");
        assertTrue(Rapi.loveAdd(id));
        // loveCount returns counts in the order of the ids, and the empty id counts 0.
        assertEquals("[2,0]", Rapi.loveCount(new JSONArray().put(id).put("")).toString());
        assertTrue(Rapi.loveDel(id));
        assertEquals(0, Rapi.loveMine().size());
        // After Bob removes his love his list is empty and only Ann's remains in the count.
        assertEquals(1, Rapi.loveCount(new JSONArray().put(id)).get(0).asInt());
    }

    @Test
    public void services() throws Exception {
        String me = as(newEmail(), "Ann");
        String item = UUID.randomUUID().toString();
        // The random item id lets the advert below be matched to this service.
        JSONObject service = new JSONObject("{provider: 'item', sourceCategory: 'celio-trattoria',"
                + " item: {price: 30, currency: 'EUR', title: 'Pasta class', description: 'Learn to cook'}}");
        service.getJSONObject("item").put("id", item);
        assertNotNull(Rapi.servicesUpdate(new JSONArray().put(service)));
        assertEquals("Pasta class", Rapi.servicesServices().at("/0/item/title").asText());
        // Near the centre exactly one advert comes back: this item, with its place's detail; far
        // away none do.
        JsonNode cards = Rapi.getAdvertising(LAT, LON, 5, me, "en", null);
        assertEquals(1, cards.size());
        assertEquals(item, cards.at("/0/id").asText());
        assertEquals("celio-trattoria", cards.at("/0/categoryDetail/id").asText());
        assertEquals(0, Rapi.getAdvertising(45.0, 9.0, 5, me, "en", null).size());
    }

    @Test
    public void ratings() throws Exception {
        String emailA = newEmail();
        as(emailA, "Ann");
        // The place is shared by all runs, so ratings are compared with the counts read before.
        JsonNode before = Rapi.getRatingForCategory("palatine-hill");
        assertTrue(Rapi.sendRatingForCategory("palatine-hill", 4, "nice", "en"));
        // A rating of 6 is refused.
        assertFalse(Rapi.sendRatingForCategory("palatine-hill", 6, "too many", "en"));
        as(newEmail(), "Bob");
        assertTrue(Rapi.sendRatingForCategory("palatine-hill", 2, "crowded", "en"));
        as(emailA, "Ann");
        assertTrue(Rapi.sendRatingForCategory("palatine-hill", 5, "nicer", "en"));
        JsonNode after = Rapi.getRatingForCategory("palatine-hill");
        assertEquals(before.get("count").asInt() + 2, after.get("count").asInt());
        // Ann rates 4, Bob 2, then Ann 5 replacing her 4: the count grows by 2 and the sum by 2 +
        // 5 = 7.
        assertEquals(before.get("sum").asInt() + 7, after.get("sum").asInt());
        assertTrue(texts(after.get("rates"), "/reason").contains("nicer"));
        assertFalse(texts(after.get("rates"), "/reason").contains("nice"));
    }

    @Test
    public void creditAndReferrals() throws Exception {
        String emailA = newEmail();
        as(emailA, "Ann");
        // The same user gets the same key each time it is generated.
        String code = Rapi.generateMyKey().asText();
        assertEquals(code, Rapi.generateMyKey().asText());
        // Binding one's own key is refused with null.
        assertNull(Rapi.bindReferral(code));
        as(newEmail(), "Bob");
        // The key matches case-insensitively; Bob's first binding grants 15 credits and a second
        // one is refused.
        assertEquals(15, Rapi.bindReferral(code.toLowerCase()).get("credits").asInt());
        assertNull(Rapi.bindReferral(code));
        assertEquals(15, Rapi.getCredits().get("credits").asInt());
        as(emailA, "Ann");
        assertEquals(15, Rapi.getCredits().get("credits").asInt());
    }

    @Test
    public void pushAndStats() throws Exception {
        String me = as(newEmail(), "Ann");
        // A push token is accepted, an empty one refused with null.
        assertTrue(Rapi.sendPushToken("fcm-token").asBoolean());
        assertNull(Rapi.sendPushToken(""));
        // Stats count per kind and id: the same users id gives 1 then 2, while the provider kind
        // starts again at 1.
        assertEquals(1, Rapi.statsTrack("users", me).asInt());
        assertEquals(2, Rapi.statsTrack("users", me).asInt());
        assertEquals(1, Rapi.statsTrack("provider", me).asInt());
    }

    @Test
    public void crawler() throws Exception {
        as(newEmail(), "Ann");
        // The English title of san-clemente's type is looked up in the category models and used as
        // a crawler service name.
        String clementeType = Rapi.detailCategory("san-clemente", null).get("type").asText();
        String typeTitle = null;
        for (JsonNode m : Rapi.getCategoryModels()) {
            if (m.get("id").asText().equals(clementeType)) typeTitle = m.at("/translations/en/title").asText();
        }
        // The crawler lists that service for colosseum, and its data has an entry titled after the
        // basilica.
        assertTrue(texts(Rapi.getCrawlerServices("en", "colosseum"), "").contains(typeTitle));
        assertTrue(texts(Rapi.getCrawlerServiceData("en", "colosseum", typeTitle), "/title").stream().anyMatch(t -> t.startsWith("Basilica of San Clemente")));
        assertTrue(texts(Rapi.getCrawlerServiceData("en", "colosseum", "guide"), "/link").contains(serverUrl() + "/share/colosseum/sampleguide"));
        assertEquals(0, Rapi.getCrawlerServiceData("en", "colosseum", "no-such-service").size());
        // A guide service links to the share page; an unknown service and the page lookup both
        // return empty lists.
        assertEquals(0, Rapi.getFacebookPageFromUrl("https://www.facebook.com/somepage").size());
    }

    @Test
    public void uploadedPictureIsServedBack() throws Exception {
        as(newEmail(), "Ann");
        File picture = File.createTempFile("pic", ".jpg");
        // Random content proves the file served back is this very upload.
        byte[] bytes = UUID.randomUUID().toString().getBytes("UTF-8");
        Files.write(picture.toPath(), bytes);
        String path = Rapi.uploadPicture(picture).get("path").asText();
        File copy = File.createTempFile("copy", ".jpg");
        // The picture is fetched from the downloads path with the path the upload returned.
        assertTrue(Rapi.downloadImage(serverUrl() + "/downloads/" + path, copy.getAbsolutePath()));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        // a missing file is a failed download and leaves the copy as it was
        assertFalse(Rapi.downloadImage(serverUrl() + "/downloads/missing-" + path, copy.getAbsolutePath()));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void modelIconsMatchTheirMd5() throws Exception {
        // Each category model has three icons, plain, On and Off, with matching Url and Md5
        // fields; user models have one icon each.
        File icon = File.createTempFile("icon", "");
        int checked = 0;
        for (JsonNode m : Rapi.getCategoryModels()) {
            for (String v : new String[] {"", "On", "Off"}) {
                assertTrue(Rapi.downloadImage(serverUrl() + "/" + m.at("/poi/icon" + v + "Url").asText(), icon.getAbsolutePath()));
                assertEquals(m.at("/poi/icon" + v + "Md5").asText(), Library.md5File(icon));
                checked++;
            }
        }
        for (JsonNode m : Rapi.getUsersModels()) {
            assertTrue(Rapi.downloadImage(serverUrl() + "/" + m.at("/poi/icon").asText(), icon.getAbsolutePath()));
            assertEquals(m.at("/poi/iconMd5").asText(), Library.md5File(icon));
            checked++;
        }
        // More than three checks means the model lists were not empty.
        assertTrue(checked > 3);
    }

    @Test
    public void visitRedirectsAndRechargeStaysUnpaid() throws Exception {
        as(newEmail(), "Ann");
        // Redirects are not followed so the 302 and its Location header can be read.
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        String target = "https://example.org/menu?x=1";
        // The target is URL-encoded as a query value and the access token is the literal text
        // null.
        String visit = serverUrl() + "/visit.php?url=" + URLEncoder.encode(target, "UTF-8") + "&provider=internal&access_token=null";
        try (Response r = client.newCall(new Request.Builder().url(visit).build()).execute()) {
            assertEquals(302, r.code());
            assertEquals(target, r.header("Location"));
        }
        // The recharge page sits under baseServerUrl and is called with the current token.
        String recharge = MyApplication.getAppContext().getString(R.string.baseServerUrl) + "/recharge.php?provider=internal&access_token="
                + LoginManager.getInstance().getAccessToken();
        try (Response r = client.newCall(new Request.Builder().url(recharge).build()).execute()) {
            assertEquals(200, r.code());
            assertTrue(r.body().string().contains("stays at 10 credits"));
        }
        // Opening the page leaves the balance unchanged at 10 credits.
        assertEquals(10, Rapi.getCredits().get("credits").asInt());
    }
}
