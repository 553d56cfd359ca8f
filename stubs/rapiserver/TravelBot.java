/*
 * Stand-in for the travel bot and the crawler calls of the app's own backend, which can't be had
 * here (the real one scraped third-party sites). Answers are computed from the stored places,
 * tours and products; calls that only mirror outside content (Facebook pages, landscapes) are empty.
 */
package rapiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static rapiserver.Backend.M;

final class TravelBot {

    static final int RANGE_KM = 5;
    static final int MAX_ITEMS = 5;
    private static final Set<String> STOP_WORDS = Set.of("the", "and", "for", "are", "what", "where", "near", "nearby",
            "with", "you", "can", "any", "there", "some", "show", "find", "please", "about", "here", "have", "want",
            "hello", "thanks", "places", "place", "around");

    private final Backend b;

    TravelBot(Backend b) {
        this.b = b;
    }

    JsonNode crawler(String method, JsonNode req) {
        String lang = req.path("language").asText("en");
        String category = req.path("category").asText("");
        switch (method) {
            case "advertising": return advertising(req);
            case "services": return results(serviceNames(category, lang));
            case "images": return results(images(category));
            case "facebookpage": return M.createObjectNode().set("data", M.createArrayNode());
            case "landscape": return results(M.createArrayNode());
            default: return results(serviceData(method, lang, category));
        }
    }

    private static ObjectNode results(ArrayNode list) {
        return M.createObjectNode().set("results", list);
    }

    /** The bot's chat answer: places matching the words, else the places near the POI or the user. */
    String answer(String user, String text, String lang, String category) {
        ObjectNode poi = b.pois.get(category);
        JsonNode center = poi != null ? poi.get("gps") : b.lastGps.get(user);
        String where = poi != null ? Backend.titleOf(poi, lang) : center != null ? "your position" : "the map centre";
        if (center == null) center = SampleData.defaultGps();
        List<String> words = new ArrayList<>();
        for (String w : Backend.words(text)) {
            if (w.length() > 2 && !STOP_WORDS.contains(w)) words.add(w);
        }
        final JsonNode from = center;
        List<ObjectNode> list = new ArrayList<>();
        Set<String> used = new LinkedHashSet<>();
        for (ObjectNode c : b.pois.values()) {
            String poiText = b.poiText(c);
            boolean hit = false;
            for (String w : words) {
                if (poiText.contains(w)) {
                    used.add(w);
                    hit = true;
                }
            }
            if (hit) list.add(c);
        }
        String header;
        if (!list.isEmpty()) {
            header = "Places matching \"" + String.join(" ", used) + "\":";
        } else {
            for (ObjectNode c : b.pois.values()) {
                if (c != poi && Backend.km(from, c.get("gps")) <= RANGE_KM) list.add(c);
            }
            header = "Places within " + RANGE_KM + " km of " + where + ":";
        }
        if (list.isEmpty()) return "I found no places within " + RANGE_KM + " km of " + where + ".";
        list.sort(Comparator.comparingDouble(c -> Backend.km(from, c.get("gps"))));
        StringBuilder sb = new StringBuilder(header);
        for (ObjectNode c : list.subList(0, Math.min(MAX_ITEMS, list.size()))) {
            String id = c.get("id").asText();
            long tours = b.providers.getOrDefault(id, Map.of()).values().stream().filter(p -> p.path("checkinType").asInt() == 1).count();
            sb.append(String.format(Locale.ROOT, "\n- %s (%s, %.1f km)%s %s", Backend.titleOf(c, lang), typeTitle(c, lang),
                    Backend.km(from, c.get("gps")), tours > 0 ? ", " + tours + " tour" + (tours > 1 ? "s" : "") : "", link(c)));
        }
        return sb.toString();
    }

    /** The service tabs: the kinds of places found near the POI. */
    private ArrayNode serviceNames(String category, String lang) {
        JsonNode center = center(category);
        List<ObjectNode> near = near(center, null, null);
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (ObjectNode c : near) names.add(typeTitle(c, lang));
        ArrayNode out = M.createArrayNode();
        names.forEach(out::add);
        return out;
    }

    /** One service tab: "guide" lists the tours nearby; a kind of place lists the places of that kind. */
    private ArrayNode serviceData(String service, String lang, String category) {
        JsonNode center = center(category);
        ArrayNode out = M.createArrayNode();
        if (service.equalsIgnoreCase("guide")) {
            for (ObjectNode c : near(center, null, null)) {
                String id = c.get("id").asText();
                for (Map.Entry<String, ObjectNode> e : b.providers.getOrDefault(id, Map.of()).entrySet()) {
                    if (e.getValue().path("checkinType").asInt() != 1) continue;
                    JsonNode owner = b.users.get(e.getKey());
                    out.addObject().put("title", Backend.titleOf(e.getValue(), lang) + " - " + (owner == null ? "" : owner.path("publicNick").asText()))
                            .put("link", b.baseUrl + "/share/" + id + "/" + e.getKey());
                }
            }
            return out;
        }
        String type = null;
        for (JsonNode model : b.categoryModels) {
            boolean same = model.path("id").asText().equals(service);
            for (JsonNode t : model.path("translations")) same |= t.path("title").asText().equalsIgnoreCase(service);
            if (same) type = model.path("id").asText();
        }
        if (type == null) return out;
        for (ObjectNode c : near(center, type, category)) {
            out.addObject().put("title", String.format(Locale.ROOT, "%s (%.1f km)", Backend.titleOf(c, lang), Backend.km(center, c.get("gps"))))
                    .put("link", link(c));
        }
        return out;
    }

    /** Pictures for a POI without photos: its model's photo. */
    private ArrayNode images(String category) {
        ArrayNode out = M.createArrayNode();
        ObjectNode poi = b.pois.get(category);
        JsonNode model = poi == null ? null : Backend.find(b.categoryModels, poi.path("type").asText());
        String photo = model == null ? "" : model.path("photoUrl").asText("");
        if (!photo.isEmpty()) out.addObject().putObject("image").put("src", photo.startsWith("http") ? photo : b.baseUrl + "/" + photo);
        return out;
    }

    /** The products saved with services/update, as "item" feed cards, filtered as asked. */
    private ArrayNode advertising(JsonNode req) {
        JsonNode gps = req.path("gps");
        int range = req.path("range").asInt(0);
        String user = req.path("user").asText("");
        String category = req.path("category").asText("");
        List<ObjectNode> cards = new ArrayList<>();
        for (Map.Entry<String, ArrayNode> e : b.services.entrySet()) {
            if (!user.isEmpty() && !user.equals(e.getKey())) continue;
            JsonNode owner = b.users.get(e.getKey());
            for (JsonNode s : e.getValue()) {
                if (!s.path("provider").asText().equals("item")) continue;
                JsonNode item = s.path("item");
                String source = s.path("sourceCategory").asText(item.path("sourceCategory").asText(""));
                ObjectNode poi = b.pois.get(source);
                if (!category.isEmpty() && !category.equals(source)) continue;
                if (Backend.hasGps(gps) && range > 0 && (poi == null || Backend.km(gps, poi.get("gps")) > range)) continue;
                ObjectNode a = M.createObjectNode();
                a.put("provider", "item");
                a.put("id", item.path("id").asText(""));
                for (String key : List.of("title", "description", "imageUrl", "url", "price", "currency")) {
                    if (item.has(key)) a.set(key, item.get(key).deepCopy());
                }
                a.put("user", e.getKey());
                a.put("email", owner == null ? "" : owner.path("email").asText());
                a.put("now", b.servicesTime.getOrDefault(e.getKey(), 0L));
                if (owner != null && owner.path("languages").size() > 0) a.put("language", owner.path("languages").get(0).asText());
                if (!a.has("url") && poi != null) a.put("url", b.baseUrl + "/share/" + source + "/" + e.getKey() + "/" + a.get("id").asText());
                if (poi != null) {
                    a.put("sourceCategory", source);
                    a.set("categoryDetail", poi.deepCopy());
                    a.set("gps", poi.get("gps").deepCopy());
                }
                cards.add(a);
            }
        }
        cards.sort(Comparator.comparingLong(a -> -a.get("now").asLong()));
        ArrayNode out = M.createArrayNode();
        out.addAll(cards);
        return out;
    }

    private JsonNode center(String category) {
        ObjectNode poi = b.pois.get(category);
        return poi != null ? poi.get("gps") : SampleData.defaultGps();
    }

    /** POIs within RANGE_KM of center, nearest first, optionally of one type and without one id. */
    private List<ObjectNode> near(JsonNode center, String type, String except) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode c : b.pois.values()) {
            if (type != null && !type.equals(c.path("type").asText())) continue;
            if (c.get("id").asText().equals(except)) continue;
            if (Backend.km(center, c.get("gps")) <= RANGE_KM) out.add(c);
        }
        out.sort(Comparator.comparingDouble(c -> Backend.km(center, c.get("gps"))));
        return out;
    }

    private String typeTitle(JsonNode c, String lang) {
        JsonNode model = Backend.find(b.categoryModels, c.path("type").asText());
        return model == null ? c.path("type").asText() : Backend.titleOf(model, lang);
    }

    private String link(JsonNode c) {
        String url = c.path("url").asText("");
        return url.startsWith("http") ? url : b.baseUrl + "/share/" + c.get("id").asText();
    }
}
