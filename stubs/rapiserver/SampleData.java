/*
 * Starting data for the stand-in of the app's own backend (which can't be had here): the models
 * read from the app's raw resources, a few places around the app's default map position
 * (StatusVariables.defaultLocation) typed with the loaded category models, the travel-bot user and
 * a sample guide with one tour and its GPX track.
 */
package rapiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static rapiserver.Backend.M;

final class SampleData {

    static final double DEFAULT_LAT = 41.890215;
    static final double DEFAULT_LON = 12.4918038;
    static final String GUIDE = "sampleguide";

    // id, English title, Italian title, lat, lon, address, words that pick a fitting category model
    private static final String[][] PLACES = {
            {"colosseum", "Colosseum", "Colosseo", "41.890210", "12.492231", "Piazza del Colosseo", "sight monument landmark"},
            {"roman-forum", "Roman Forum", "Foro Romano", "41.892462", "12.485325", "Via della Salara Vecchia", "sight monument archaeolog"},
            {"palatine-hill", "Palatine Hill", "Palatino", "41.889369", "12.487510", "Via di San Gregorio", "park garden sight"},
            {"arch-of-constantine", "Arch of Constantine", "Arco di Costantino", "41.889747", "12.490659", "Via di San Gregorio", "monument sight"},
            {"capitoline-museums", "Capitoline Museums", "Musei Capitolini", "41.892982", "12.482536", "Piazza del Campidoglio", "museum gallery sight"},
            {"san-clemente", "Basilica of San Clemente", "Basilica di San Clemente", "41.889450", "12.497580", "Via Labicana", "church sight"},
            {"celio-trattoria", "Celio Trattoria (sample)", "Trattoria del Celio (esempio)", "41.887900", "12.495200", "Via Celimontana", "restaurant food trattoria"},
            {"colosseo-metro", "Colosseo metro stop", "Fermata metro Colosseo", "41.891300", "12.490900", "Via dei Fori Imperiali", "meeting point station"},
    };

    static ObjectNode defaultGps() {
        return M.createObjectNode().put("lat", DEFAULT_LAT).put("lon", DEFAULT_LON);
    }

    static void load(Backend b, File rawDir, File dataDir) throws IOException {
        b.categoryModels = readArray(new File(rawDir, "category_models.json"));
        b.userModels = readArray(new File(rawDir, "user_models.json"));
        b.providerModels = readArray(new File(rawDir, "provider_models.json"));

        JsonNode botModel = Backend.find(b.userModels, "4");
        ObjectNode bot = b.addUser(Backend.BOT, "", botModel == null ? "Travel bot" : Backend.titleOf(botModel, "en"), 4);
        bot.put("sharePhotoAndName", true);
        bot.put("everybodyCanConnectWithMe", true);
        bot.putArray("languages").add("en");

        List<JsonNode> usable = new ArrayList<>();
        for (JsonNode m : b.categoryModels) {
            JsonNode poi = m.path("poi");
            boolean complete = m.hasNonNull("id");
            for (String key : new String[] {"iconUrl", "iconOnUrl", "iconOffUrl", "iconMd5", "iconOnMd5", "iconOffMd5"}) complete &= poi.has(key);
            if (complete && !m.path("isPrivate").asBoolean() && m.path("openMode").asText("").isEmpty()) usable.add(m);
        }
        if (usable.isEmpty()) {
            System.err.println("rapiserver: no usable category model in " + rawDir + "; starting without sample places");
            return;
        }
        for (String[] p : PLACES) {
            ObjectNode c = M.createObjectNode();
            c.put("id", p[0]);
            c.put("type", pickType(usable, p[6]));
            c.put("title", p[1]);
            c.put("description", p[1] + ", a sample place near the centre of Rome.");
            c.putObject("gps").put("lat", Double.parseDouble(p[3])).put("lon", Double.parseDouble(p[4]));
            ObjectNode translations = c.putObject("translations");
            translations.putObject("en").put("title", p[1]).put("description", c.get("description").asText());
            translations.putObject("it").put("title", p[2]).put("description", p[2] + ", un luogo di esempio nel centro di Roma.");
            c.putObject("venue").put("city", "Rome").put("address", p[5]).put("box", "00184");
            if (p[0].equals("celio-trattoria")) c.with("venue").put("phone", "+39 06 000 0000").put("email", "celio@example.org");
            ArrayNode photos = c.putArray("photos");
            if (p[0].equals("roman-forum")) {
                for (String icon : new String[] {"1", "3"}) photos.addObject().put("url", b.baseUrl + "/icons/categories/" + icon);
            }
            b.pois.put(p[0], c);
        }
        addTour(b, dataDir);
    }

    /** The first model whose id or titles contain one of the words, else the first model. */
    private static String pickType(List<JsonNode> models, String words) {
        for (String w : words.split(" ")) {
            for (JsonNode m : models) {
                StringBuilder text = new StringBuilder(m.get("id").asText());
                for (JsonNode t : m.path("translations")) text.append(' ').append(t.path("title").asText());
                if (Backend.norm(text.toString()).contains(w)) return m.get("id").asText();
            }
        }
        return models.get(0).get("id").asText();
    }

    /** A guide with a month-long tour at the first place; its track is written under dataDir/samples. */
    private static void addTour(Backend b, File dataDir) throws IOException {
        ObjectNode guide = b.addUser(GUIDE, "guide@example.org", "Giulia (sample guide)", Backend.find(b.userModels, "2") != null ? 2 : 0);
        guide.put("sharePhotoAndName", true);
        guide.put("everybodyCanConnectWithMe", true);
        guide.putArray("languages").add("en").add("it");
        guide.putObject("translations").putObject("en").put("title", "Walks in ancient Rome")
                .put("description", "Short walks around the Colosseum and the Forum.").put("priceDescription", "per person");
        guide.putObject("billing").put("acceptCdc", false).put("acceptCash", true).put("acceptPaypal", false)
                .put("paypalEmail", "").put("paypalAlternativeUrl", "");

        String[] route = {"colosseum", "arch-of-constantine", "palatine-hill", "roman-forum"};
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"rapiserver\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk><name>Colosseum and Forum walk</name><trkseg>\n");
        for (int i = 0; i + 1 < route.length; i++) {
            JsonNode from = b.pois.get(route[i]).get("gps"), to = b.pois.get(route[i + 1]).get("gps");
            int last = i + 2 == route.length ? 5 : 4;
            for (int step = 0; step <= last; step++) {
                double f = step / 5.0;
                gpx.append(String.format(Locale.ROOT, "<trkpt lat=\"%.6f\" lon=\"%.6f\"/>\n",
                        from.get("lat").asDouble() + f * (to.get("lat").asDouble() - from.get("lat").asDouble()),
                        from.get("lon").asDouble() + f * (to.get("lon").asDouble() - from.get("lon").asDouble())));
            }
        }
        gpx.append("</trkseg></trk>\n</gpx>\n");
        File track = new File(dataDir, "samples/colosseum-walk.gpx");
        track.getParentFile().mkdirs();
        Files.write(track.toPath(), gpx.toString().getBytes(StandardCharsets.UTF_8));

        ObjectNode poi = b.pois.get("colosseum");
        ObjectNode tour = M.createObjectNode();
        for (String key : new String[] {"type", "gps", "venue"}) tour.set(key, poi.get(key).deepCopy());
        tour.put("id", "colosseum");
        tour.put("checkinType", 1);
        tour.put("title", "Colosseum and Forum walk");
        tour.put("description", "Two hours from the Colosseum to the Roman Forum.");
        tour.putObject("translations").putObject("en").put("title", tour.get("title").asText()).put("description", tour.get("description").asText());
        LocalDate today = LocalDate.now();
        ObjectNode schedule = tour.putObject("schedule");
        schedule.put("recurring", "once").put("startDate", today.toString()).put("endDate", today.plusDays(30).toString());
        schedule.putArray("dailyTime").addObject().put("startTime", "10:00:00").put("endTime", "12:00:00");
        tour.put("joinType", 1);
        tour.put("joinId", "join-colosseum");
        tour.putObject("attendees").put("minQuantity", 1).put("maxQuantity", 10).put("ageMin", 0).put("ageMax", 99);
        tour.put("price", "20");
        tour.put("currency", "EUR");
        tour.putArray("attachments").addObject().put("url", "samples/colosseum-walk.gpx");
        ArrayNode links = tour.putArray("links");
        links.add(b.pois.get("roman-forum").deepCopy());
        links.add(b.pois.get("palatine-hill").deepCopy());
        tour.put("now", Backend.now());
        b.putProvider("colosseum", GUIDE, tour);
    }

    private static ArrayNode readArray(File file) throws IOException {
        if (!file.isFile()) {
            System.err.println("rapiserver: " + file + " not found; serving an empty list");
            return M.createArrayNode();
        }
        JsonNode node = M.readTree(file);
        if (!node.isArray()) throw new IOException(file + " does not hold a JSON array");
        return (ArrayNode) node;
    }
}
