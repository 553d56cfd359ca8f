/*
 * Tests ProviderPerPoiDownloader against provider check-ins stored in SqliteStorage for one POI.
 * Three check-ins are stored: one for a user already in the local user table, one for a registered
 * user not stored locally, and one for an id no account has. The downloader must count all three
 * and report only the two known users. It must reuse the stored record, fetch and store the
 * missing one, and turn each schedule into startMs and endMs bounds. The listener writes into
 * one-element arrays because the anonymous class can only capture effectively final variables.
 */
package com.evverex.hire.localguide.businessLogic;

import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import static com.evverex.hire.localguide.privatePoi.PoiDetailTest.signOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class ProviderPerPoiDownloaderTest extends AppTestBase {

    private static ObjectNode checkin(String schedule) throws Exception {
        // Wraps a schedule JSON fragment in a check-in object with checkinType 0; the schedule
        // text is spliced in raw, so it must itself be valid JSON.
        return (ObjectNode) Constants.objectMapper.readTree("{\"checkinType\":0,\"schedule\":" + schedule + "}");
    }

    private static long seconds(String localDateTime) {
        // Converts a local date-time to epoch seconds in the JVM's default zone, so the assertions
        // only hold if the downloader reads schedule times in that same zone.
        return LocalDateTime.parse(localDateTime).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    @Test
    public void storedUsersAreUsedOthersFetchedAndEachCheckinGetsItsTimeWindow() throws Exception {
        String bob = registerAndLogin(newEmail(), "secret12", "Bob");
        signOut();
        String carl = registerAndLogin(newEmail(), "secret12", "Carl");
        // The first user is stored locally under a distinct nick, so the test can tell a reused
        // stored record from a freshly fetched one.
        ObjectNode storedBob = Constants.objectMapper.createObjectNode().put("id", bob).put("publicNick", "Bob (stored)");
        UserManager.insertUserInfoInDb(bob, storedBob);
        // The second user must start out unknown locally, otherwise the fetch-and-store path would
        // not run.
        assertNull(SqliteStorage.getInstance().getUserInfo(carl));

        ObjectNode checkins = Constants.objectMapper.createObjectNode();
        checkins.set(bob, checkin("{\"recurring\":\"once\",\"startDate\":\"2030-05-01\",\"endDate\":\"2030-05-03\","
                + "\"dailyTime\":[{\"startTime\":\"09:30:00\",\"endTime\":\"18:15:00\"}]}"));
        checkins.set(carl, checkin("{\"recurring\":\"once\",\"startDate\":\"2030-06-10\"}"));
        checkins.set("nobody-knows-me", checkin("{\"recurring\":\"once\",\"startDate\":\"2030-06-10\"}"));
        SqliteStorage.getInstance().insertPoiProviders("window-poi", checkins, Constants.objectMapper.createObjectNode());

        Map<String, ObjectNode[]> found = new HashMap<>();
        int[] count = {-1};
        boolean[] ended = {false};
        ProviderPerPoiDownloader downloader = new ProviderPerPoiDownloader(null, "1");
        downloader.setOnProviderFound(new ProviderPerPoiDownloader.OnProviderFound() {
            public void providerFound(ObjectNode userInfo, ObjectNode providerDetail) {
                found.put(userInfo.get("id").asText(), new ObjectNode[]{userInfo, providerDetail});
            }

            public void endProviderDownload() {
                ended[0] = true;
            }

            public void countProvider(int c) {
                count[0] = c;
            }
        });
        downloader.execute("window-poi");
        waitFor(() -> ended[0]);

        // countProvider reports every check-in including the unknown id, while providerFound fires
        // only for users whose info resolves: 3 against 2.
        assertEquals(3, count[0]);
        assertEquals(2, found.size());
        assertFalse(found.containsKey("nobody-knows-me"));
        // a stored user is not asked again; a missing one comes from user/info and is stored
        assertEquals("Bob (stored)", found.get(bob)[0].get("publicNick").asText());
        assertEquals("Carl", found.get(carl)[0].get("publicNick").asText());
        assertNotNull(SqliteStorage.getInstance().getUserInfo(carl));

        // from the first day's start time to the last day's end time; a bare date covers that whole day
        ObjectNode bobDetail = found.get(bob)[1];
        // startMs and endMs are milliseconds, so dividing by 1000 compares whole seconds. The last
        // day's end of 18:15:00 becomes 18:15:59, the final second of that minute.
        assertEquals(seconds("2030-05-01T09:30:00"), bobDetail.get("startMs").asLong() / 1000);
        assertEquals(seconds("2030-05-03T18:15:59"), bobDetail.get("endMs").asLong() / 1000);
        ObjectNode carlDetail = found.get(carl)[1];
        assertEquals(seconds("2030-06-10T00:00:00"), carlDetail.get("startMs").asLong() / 1000);
        assertEquals(seconds("2030-06-10T23:59:59"), carlDetail.get("endMs").asLong() / 1000);
    }
}
