/*
 * Stand-in for the app's own backend (the rapi.php JSON RPC), which can't be had here. Holds the
 * whole state in memory and answers every entity/method pair the app calls, as worked out in
 * shared/server-protocol.md. RapiServer carries the HTTP side.
 */
package rapiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

final class Backend {

    static final ObjectMapper M = new ObjectMapper();
    static final String BOT = "travelbot";
    static final int START_CREDITS = 10;
    static final int SUGGEST_COST = 5;
    static final int REFERRAL_BONUS = 5;
    static final int MAX_RESULTS = 200;
    static final int CITY_WALL_KM = 50;

    /** A call that fails with the given errorCode. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final String baseUrl;
    final TravelBot bot = new TravelBot(this);
    ArrayNode categoryModels = M.createArrayNode();
    ArrayNode userModels = M.createArrayNode();
    ArrayNode providerModels = M.createArrayNode();

    final Map<String, ObjectNode> users = new LinkedHashMap<>();
    final Map<String, String> passwords = new HashMap<>();       // user id -> md5 of the password
    final Map<String, String> emails = new HashMap<>();          // lower-case email -> user id
    final Map<String, String> tokens = new HashMap<>();          // access token -> user id
    final Map<String, ObjectNode> pois = new LinkedHashMap<>();  // POI id -> C
    final Map<String, Map<String, ObjectNode>> providers = new LinkedHashMap<>(); // POI or join id -> user id -> P
    final List<ObjectNode> messages = new ArrayList<>();         // every M, oldest first
    final Map<String, ArrayNode> groupWalls = new HashMap<>();   // "tour id/owner id" -> G list
    final List<ObjectNode> cityWall = new ArrayList<>();         // every W, oldest first
    final Map<String, Set<String>> loves = new HashMap<>();      // wall id -> user ids
    final Map<String, ArrayNode> services = new LinkedHashMap<>(); // user id -> services list
    final Map<String, Long> servicesTime = new HashMap<>();
    final Map<String, Map<String, ObjectNode>> ratings = new HashMap<>(); // POI id -> user id -> rate
    final Map<String, Integer> credits = new HashMap<>();
    final Map<String, String> referralCodes = new HashMap<>();   // user id -> code
    final Map<String, String> referredBy = new HashMap<>();      // user id -> code owner
    final Map<String, JsonNode> pushTokens = new HashMap<>();
    final Map<String, Integer> stats = new TreeMap<>();          // "type/id" -> count
    final Map<String, JsonNode> lastGps = new HashMap<>();       // user id -> last {lat, lon} sent
    private final SecureRandom random = new SecureRandom();

    Backend(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // ---------------------------------------------------------------- dispatch

    synchronized ObjectNode call(JsonNode req) {
        long start = System.nanoTime();
        int code = 0;
        JsonNode data;
        try {
            data = route(req);
        } catch (Fail f) {
            code = f.code;
            data = M.createObjectNode().put("message", f.getMessage());
        }
        ObjectNode env = M.createObjectNode();
        env.put("errorCode", code);
        env.put("elapsed", (System.nanoTime() - start) / 1e9);
        env.set("data", data);
        return env;
    }

    private JsonNode route(JsonNode req) {
        String entity = req.path("entity").asText();
        String method = req.path("method").asText();
        if (entity.equals("login")) {
            if (method.equals("login")) return login(req.path("auth"));
            if (method.equals("register")) return register(req.path("data"));
            throw new Fail(1, "unknown call login/" + method);
        }
        String me = caller(req);
        if (me != null && hasGps(req.path("gps"))) lastGps.put(me, req.get("gps"));
        String id = req.path("id").asText("");
        switch (entity + "/" + method) {
            case "user/info": return userInfo(req, me);
            case "user/update": return userUpdate(need(me), id, req.path("data"));
            case "user/providerDetail": return providerDetails(req.path("ids"), req.path("category").asText(""));
            case "user/models": return userModels.deepCopy();
            case "search/categories":
            case "search/users":
            case "search/advertising": return search(method, req);
            case "search/models": return searchModels();
            case "search/providers": return poiProviders(id);
            case "categories/detail": return copy(orFail(detailFor(id), "no such place"));
            case "categories/suggest": return suggest(need(me), req.path("data"));
            case "categories/models": return categoryModels.deepCopy();
            case "providers/update": return providerUpdate(need(me), id, req.path("data"));
            case "providers/drop": return providerDrop(need(me), id);
            case "providers/providers": return myProviders(need(me));
            case "providers/detail": return copy(orFail(providers.getOrDefault(id, Map.of()).get(need(me)), "no record here"));
            case "providers/models": return providerModels.deepCopy();
            case "messages/inbox": return inbox(need(me));
            case "messages/messages": return conversation(need(me), id);
            case "messages/post": return post(need(me), id, req);
            case "groups/wall": return groupWall(req);
            case "groups/postAndWall": return groupPost(need(me), req);
            case "broadcast/wall": return cityWall(req.path("gps"), req.path("range").asInt(0));
            case "broadcast/post": return cityPost(need(me), req);
            case "fever/count": return loveCounts(req.path("ids"));
            case "fever/mine": return myLoves(me);
            case "fever/add": return love(need(me), id, true);
            case "fever/del": return love(need(me), id, false);
            case "services/update": return servicesUpdate(need(me), req.path("data"));
            case "services/services": return services.getOrDefault(need(me), M.createArrayNode()).deepCopy();
            case "ratings/rating": return rating(id);
            case "ratings/rate": return rate(need(me), id, req);
            case "credit/detail": return M.createObjectNode().put("credits", credits.getOrDefault(need(me), 0));
            case "referrals/generate": return M.getNodeFactory().textNode(referralCode(need(me)));
            case "referrals/bind": return bind(need(me), req.path("code").asText("").trim());
            case "push/update": return pushUpdate(need(me), req.path("data"));
            case "stats/track": return M.getNodeFactory().numberNode(count(req.path("type").asText() + "/" + id));
            default:
                if (entity.equals("crawler")) return bot.crawler(method, req);
                throw new Fail(1, "unknown call " + entity + "/" + method);
        }
    }

    /** The caller's user id from auth.access_token; null when anonymous. */
    private String caller(JsonNode req) {
        String token = req.path("auth").path("access_token").asText("");
        if (token.isEmpty()) return null;
        String id = tokens.get(token);
        if (id == null) throw new Fail(5, "unknown access token");
        return id;
    }

    synchronized String userForToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    private static String need(String me) {
        if (me == null) throw new Fail(4, "login required");
        return me;
    }

    private static <T> T orFail(T value, String message) {
        if (value == null) throw new Fail(3, message);
        return value;
    }

    // ---------------------------------------------------------------- login, user

    private JsonNode register(JsonNode d) {
        String email = d.path("email").asText("").trim();
        String password = d.path("password").asText("").toLowerCase(Locale.ROOT);
        ObjectNode status = M.createObjectNode();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return status.put("status", 1).put("message", "invalid email address");
        if (!password.matches("[0-9a-f]{32}")) return status.put("status", 1).put("message", "invalid password");
        if (emails.containsKey(email.toLowerCase(Locale.ROOT))) return status.put("status", 2).put("message", "email already used");
        String id = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        ObjectNode u = addUser(id, email, d.path("publicNick").asText("").trim(), 0);
        u.set("internal", M.createObjectNode());
        passwords.put(id, password);
        return status.put("status", 0).put("message", "account created");
    }

    ObjectNode addUser(String id, String email, String nick, int userType) {
        ObjectNode u = M.createObjectNode();
        u.put("id", id);
        u.put("email", email);
        u.put("publicNick", nick);
        u.put("firstName", "");
        u.put("lastName", "");
        u.put("userType", userType);
        u.put("sharePhotoAndName", false);
        u.put("everybodyCanConnectWithMe", false);
        // no "languages" until the profile sets some: the app reads languages[0] when the key is an array
        u.set("favourites", M.createObjectNode());
        u.set("userList", M.createObjectNode());
        users.put(id, u);
        if (!email.isEmpty()) emails.put(email.toLowerCase(Locale.ROOT), id);
        credits.put(id, START_CREDITS);
        return u;
    }

    private JsonNode login(JsonNode auth) {
        String provider = auth.path("provider").asText();
        if (provider.equals("facebook") || provider.equals("google"))
            throw new Fail(7, provider + " tokens cannot be verified on this server; use an email account");
        if (!provider.equals("internal")) throw new Fail(1, "unknown provider");
        String id = emails.get(auth.path("username").asText("").trim().toLowerCase(Locale.ROOT));
        if (id == null || !auth.path("password").asText("").equalsIgnoreCase(passwords.get(id)))
            throw new Fail(6, "wrong email or password");
        String token = UUID.randomUUID().toString();
        tokens.put(token, id);
        ObjectNode data = M.createObjectNode();
        data.put("access_token", token);
        data.put("provider", provider);
        data.set("info", view(id, id));
        return data;
    }

    /** U as seen by viewer: others don't see favourites, the block list, or a tourist's email. */
    ObjectNode view(String id, String viewer) {
        ObjectNode u = users.get(id).deepCopy();
        if (!id.equals(viewer)) {
            u.remove(List.of("favourites", "userList"));
            if (u.path("userType").asInt() == 0) u.remove("email");
        }
        return u;
    }

    private JsonNode userInfo(JsonNode req, String me) {
        if (req.has("ids")) {
            ObjectNode out = M.createObjectNode();
            for (JsonNode id : req.get("ids")) {
                if (users.containsKey(id.asText())) out.set(id.asText(), view(id.asText(), me));
            }
            return out;
        }
        String id = req.path("id").asText("");
        if (id.isEmpty() && me != null) id = me;
        orFail(users.get(id), "no such user");
        return view(id, me);
    }

    private JsonNode userUpdate(String me, String id, JsonNode d) {
        if (!id.isEmpty() && !id.equals(me)) throw new Fail(4, "only the own profile can be updated");
        if (!d.isObject()) throw new Fail(1, "data must be an object");
        JsonNode userType = d.path("userType");
        if (!userType.isMissingNode() && (userType.asText().equals("4") || find(userModels, userType.asText()) == null))
            throw new Fail(1, "userType " + userType.asText() + " not allowed");
        ObjectNode u = users.get(me);
        for (Iterator<Map.Entry<String, JsonNode>> it = d.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            String key = e.getKey();
            JsonNode value = e.getValue();
            if (key.equals("id") || key.equals("email")) continue;
            if (key.equals("facebook") || key.equals("google") || key.equals("internal")) {
                if (value.isObject()) u.set(key, value.deepCopy());
                continue;
            }
            if (key.equals("userType")) u.put(key, value.asInt());
            else u.set(key, value.deepCopy());
        }
        return view(me, me);
    }

    private JsonNode providerDetails(JsonNode ids, String category) {
        ObjectNode out = M.createObjectNode();
        Map<String, ObjectNode> here = providers.getOrDefault(category, Map.of());
        for (JsonNode id : ids) {
            if (here.containsKey(id.asText())) out.set(id.asText(), here.get(id.asText()).deepCopy());
        }
        return out;
    }

    // ---------------------------------------------------------------- search, categories

    private JsonNode search(String method, JsonNode req) {
        JsonNode gps = req.path("gps");
        int range = req.path("range").asInt(0);
        List<String> words = words(req.path("keywords").asText(""));
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode c : pois.values()) {
            if (hasGps(gps) && range > 0 && km(gps, c.get("gps")) > range) continue;
            String text;
            if (method.equals("categories")) {
                text = poiText(c);
            } else if (method.equals("users")) {
                if (!providers.containsKey(c.get("id").asText()) || providers.get(c.get("id").asText()).isEmpty()) continue;
                text = usersText(c.get("id").asText());
            } else {
                text = offersText(c.get("id").asText());
                if (text.isEmpty()) continue;
            }
            if (matchesAll(text, words)) found.add(c);
        }
        if (hasGps(gps)) found.sort(Comparator.comparingDouble(c -> km(gps, c.get("gps"))));
        ObjectNode results = M.createObjectNode();
        for (ObjectNode c : found.subList(0, Math.min(found.size(), MAX_RESULTS))) {
            addResult(results, c);
            // A tour's attendees live under its joinId; list that as a category too (map only).
            if (method.equals("categories") && words.isEmpty()) {
                for (ObjectNode p : providers.getOrDefault(c.get("id").asText(), Map.of()).values()) {
                    if (p.path("checkinType").asInt() == 1 && !p.path("joinId").asText("").isEmpty())
                        addResult(results, detailFor(p.get("joinId").asText()));
                }
            }
        }
        return M.createObjectNode().set("results", results);
    }

    private void addResult(ObjectNode results, ObjectNode c) {
        String id = c.get("id").asText();
        ObjectNode entry = (ObjectNode) poiProviders(id);
        entry.set("detail", c.deepCopy());
        results.with(c.path("type").asText("0")).set(id, entry);
    }

    /** {providers_0: check-ins and joins, providers_1: tours} of one POI or join id, keyed by user. */
    private JsonNode poiProviders(String id) {
        ObjectNode entry = M.createObjectNode();
        ObjectNode visits = entry.putObject("providers_0");
        ObjectNode tours = entry.putObject("providers_1");
        for (Map.Entry<String, ObjectNode> e : providers.getOrDefault(id, Map.of()).entrySet()) {
            (e.getValue().path("checkinType").asInt() == 1 ? tours : visits).set(e.getKey(), e.getValue().deepCopy());
        }
        return entry;
    }

    String poiText(ObjectNode c) {
        StringBuilder sb = new StringBuilder();
        sb.append(c.path("title").asText()).append(' ').append(c.path("description").asText()).append(' ');
        for (JsonNode t : c.path("translations")) sb.append(t.path("title").asText()).append(' ').append(t.path("description").asText()).append(' ');
        sb.append(c.path("venue").path("city").asText()).append(' ').append(c.path("venue").path("address").asText()).append(' ');
        JsonNode model = find(categoryModels, c.path("type").asText());
        if (model != null) {
            for (JsonNode t : model.path("translations")) sb.append(t.path("title").asText()).append(' ');
        }
        return norm(sb.toString());
    }

    private String usersText(String poiId) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ObjectNode> e : providers.getOrDefault(poiId, Map.of()).entrySet()) {
            JsonNode u = users.get(e.getKey());
            if (u != null) sb.append(u.path("publicNick").asText()).append(' ').append(u.path("firstName").asText()).append(' ').append(u.path("lastName").asText()).append(' ');
        }
        return norm(sb.toString());
    }

    /** Text of the tours and the products offered at a POI; empty when it has none. */
    private String offersText(String poiId) {
        StringBuilder sb = new StringBuilder();
        for (ObjectNode p : providers.getOrDefault(poiId, Map.of()).values()) {
            if (p.path("checkinType").asInt() != 1) continue;
            sb.append(p.path("title").asText()).append(' ').append(p.path("description").asText()).append(' ');
            for (JsonNode t : p.path("translations")) sb.append(t.path("title").asText()).append(' ').append(t.path("description").asText()).append(' ');
        }
        for (ArrayNode list : services.values()) {
            for (JsonNode s : list) {
                JsonNode item = s.path("item");
                if (poiId.equals(s.path("sourceCategory").asText(item.path("sourceCategory").asText())))
                    sb.append(item.path("title").asText()).append(' ').append(item.path("description").asText()).append(' ');
            }
        }
        return norm(sb.toString()).trim();
    }

    private JsonNode searchModels() {
        ArrayNode out = M.createArrayNode();
        for (JsonNode model : categoryModels) {
            if (model.path("translations").path("en").path("title").asText("").isEmpty()) continue;
            ObjectNode shortcut = out.addObject();
            shortcut.put("category", model.path("id").asText());
            ObjectNode keywords = shortcut.putObject("keywords");
            for (Iterator<Map.Entry<String, JsonNode>> it = model.get("translations").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> t = it.next();
                String title = t.getValue().path("title").asText("");
                if (!title.isEmpty()) keywords.putArray(t.getKey()).addObject().put("keyword", title);
            }
        }
        return out;
    }

    /** A POI, or the pseudo-category standing for a tour's attendee list (its joinId). */
    ObjectNode detailFor(String id) {
        if (pois.containsKey(id)) return pois.get(id);
        for (Map.Entry<String, Map<String, ObjectNode>> e : providers.entrySet()) {
            for (ObjectNode p : e.getValue().values()) {
                if (p.path("checkinType").asInt() != 1 || !id.equals(p.path("joinId").asText()) || !pois.containsKey(e.getKey())) continue;
                ObjectNode c = pois.get(e.getKey()).deepCopy();
                c.put("id", id);
                for (String key : List.of("title", "description", "translations")) {
                    if (p.has(key)) c.set(key, p.get(key).deepCopy());
                }
                return c;
            }
        }
        return null;
    }

    private JsonNode suggest(String me, JsonNode d) {
        if (!d.isObject()) throw new Fail(1, "data must be an object");
        if (find(categoryModels, d.path("type").asText()) == null) throw new Fail(1, "unknown place type");
        if (!hasGps(d.path("gps"))) throw new Fail(1, "gps missing");
        if (d.path("title").asText("").trim().isEmpty() && !d.path("translations").elements().hasNext()) throw new Fail(1, "title missing");
        int balance = credits.getOrDefault(me, 0);
        if (balance < SUGGEST_COST) throw new Fail(102, "a suggestion costs " + SUGGEST_COST + " credits, you have " + balance);
        credits.put(me, balance - SUGGEST_COST);
        ObjectNode c = ((ObjectNode) d).deepCopy();
        c.remove(List.of("bundleId", "language"));
        c.put("id", "poi" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        if (!c.path("photos").isArray()) c.putArray("photos");
        pois.put(c.get("id").asText(), c);
        return c.deepCopy();
    }

    // ---------------------------------------------------------------- providers

    private JsonNode providerUpdate(String me, String id, JsonNode d) {
        if (!d.isObject()) throw new Fail(1, "data must be an object");
        ObjectNode base = orFail(detailFor(id), "no such place");
        int type = d.path("checkinType").asInt(0);
        if (type == 1 && !pois.containsKey(id)) throw new Fail(1, "a tour needs a place id");
        ObjectNode p = M.createObjectNode();
        for (String key : List.of("type", "title", "description", "translations", "gps", "venue")) {
            if (base.has(key)) p.set(key, base.get(key).deepCopy());
        }
        p.setAll(((ObjectNode) d).deepCopy());
        p.put("id", id);
        p.put("checkinType", type);
        if (!p.has("now")) p.put("now", now());
        ObjectNode old = providers.getOrDefault(id, Map.of()).get(me);
        if (type == 1 && p.path("joinId").asText("").isEmpty()) {
            p.put("joinId", old != null && old.hasNonNull("joinId") ? old.get("joinId").asText() : "join" + UUID.randomUUID().toString().substring(0, 8));
        }
        putProvider(id, me, p);
        return p.deepCopy();
    }

    void putProvider(String id, String user, ObjectNode p) {
        providers.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(user, p);
    }

    private JsonNode providerDrop(String me, String id) {
        Map<String, ObjectNode> here = providers.get(id);
        ObjectNode old = here == null ? null : here.remove(me);
        if (here != null && here.isEmpty()) providers.remove(id);
        if (old != null && old.path("checkinType").asInt() == 1) providers.remove(old.path("joinId").asText());
        return M.getNodeFactory().booleanNode(true);
    }

    private JsonNode myProviders(String me) {
        ArrayNode out = M.createArrayNode();
        for (Map.Entry<String, Map<String, ObjectNode>> e : providers.entrySet()) {
            if (e.getValue().containsKey(me)) out.add(e.getKey());
        }
        return out;
    }

    // ---------------------------------------------------------------- messages, walls

    private JsonNode inbox(String me) {
        Set<String> blocked = new HashSet<>();
        users.get(me).path("userList").fieldNames().forEachRemaining(blocked::add);
        LinkedHashSet<String> partners = new LinkedHashSet<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            ObjectNode m = messages.get(i);
            String sender = m.get("sender").asText();
            String receiver = m.get("receiver").asText();
            String other = sender.equals(me) ? receiver : receiver.equals(me) ? sender : null;
            if (other != null && !blocked.contains(other)) partners.add(other);
        }
        ArrayNode out = M.createArrayNode();
        partners.forEach(out::add);
        return out;
    }

    private ArrayNode conversation(String me, String other) {
        ArrayNode out = M.createArrayNode();
        for (ObjectNode m : messages) {
            String sender = m.get("sender").asText();
            String receiver = m.get("receiver").asText();
            if ((sender.equals(me) && receiver.equals(other)) || (sender.equals(other) && receiver.equals(me))) out.add(m.deepCopy());
        }
        return out;
    }

    private JsonNode post(String me, String to, JsonNode req) {
        orFail(users.get(to), "no such user");
        JsonNode payload = req.path("data");
        if (!payload.isObject() || payload.path("text").asText("").isEmpty()) throw new Fail(1, "empty message");
        addMessage(me, to, payload.deepCopy());
        if (to.equals(BOT)) {
            ObjectNode reply = M.createObjectNode();
            reply.put("text", bot.answer(me, payload.get("text").asText(), payload.path("l").asText("en"), req.path("category").asText("")));
            reply.put("l", payload.path("l").asText("en"));
            addMessage(BOT, me, reply);
        }
        return conversation(me, to);
    }

    private void addMessage(String from, String to, JsonNode payload) {
        ObjectNode m = M.createObjectNode();
        m.put("sender", from);
        m.put("receiver", to);
        m.put("now", now());
        m.set("payload", payload);
        messages.add(m);
    }

    private JsonNode groupWall(JsonNode req) {
        ArrayNode wall = groupWalls.getOrDefault(req.path("category").asText() + "/" + req.path("id").asText(), M.createArrayNode());
        return M.createObjectNode().set("wall", wall.deepCopy());
    }

    private JsonNode groupPost(String me, JsonNode req) {
        JsonNode payload = req.path("data");
        if (!payload.isObject() || payload.path("text").asText("").isEmpty()) throw new Fail(1, "empty message");
        ObjectNode g = groupWalls.computeIfAbsent(req.path("category").asText() + "/" + req.path("id").asText(), k -> M.createArrayNode()).addObject();
        g.put("sender", me);
        g.put("now", now());
        g.set("payload", payload.deepCopy());
        return groupWall(req);
    }

    private ArrayNode cityWall(JsonNode gps, int range) {
        ArrayNode out = M.createArrayNode();
        for (int i = cityWall.size() - 1; i >= 0; i--) {
            ObjectNode w = cityWall.get(i);
            if (!hasGps(gps) || range <= 0 || km(gps, w.get("gps")) <= range) out.add(w.deepCopy());
        }
        return out;
    }

    private JsonNode cityPost(String me, JsonNode req) {
        JsonNode payload = req.path("data");
        if (!hasGps(req.path("gps"))) throw new Fail(1, "gps missing");
        if (!payload.isObject() || (payload.path("text").asText("").isEmpty() && payload.path("imageUrl").asText("").isEmpty()))
            throw new Fail(1, "empty post");
        ObjectNode u = users.get(me);
        ObjectNode w = M.createObjectNode();
        w.put("id", "w" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        w.put("now", now());
        w.set("gps", req.get("gps").deepCopy());
        ObjectNode source = w.putObject("source");
        source.put("id", me);
        source.put("publicNick", u.path("publicNick").asText());
        // the wall card loads the poster's picture as given, so a user without one gets the user model icon
        String picture = u.path("picture").asText("");
        source.put("picture", picture.isEmpty() ? baseUrl + "/icons/users/" + u.path("userType").asInt() : picture);
        w.set("payload", payload.deepCopy());
        w.put("language", payload.path("l").asText(""));
        cityWall.add(w);
        return M.createObjectNode().set("wall", cityWall(req.get("gps"), CITY_WALL_KM));
    }

    // ---------------------------------------------------------------- fever, services, ratings

    private JsonNode loveCounts(JsonNode ids) {
        ArrayNode out = M.createArrayNode();
        for (JsonNode id : ids) out.add(loves.getOrDefault(id.asText(), Set.of()).size());
        return out;
    }

    private JsonNode myLoves(String me) {
        ArrayNode out = M.createArrayNode();
        if (me != null) loves.forEach((id, who) -> { if (who.contains(me)) out.add(id); });
        return out;
    }

    private JsonNode love(String me, String id, boolean add) {
        if (id.isEmpty()) throw new Fail(1, "id missing");
        if (add) {
            loves.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(me);
            return M.getNodeFactory().numberNode(loves.get(id).size());
        }
        if (loves.containsKey(id)) loves.get(id).remove(me);
        return M.getNodeFactory().booleanNode(true);
    }

    private JsonNode servicesUpdate(String me, JsonNode d) {
        if (!d.isArray()) throw new Fail(1, "data must be an array");
        for (JsonNode s : d) {
            if (!s.isObject()) throw new Fail(1, "every service must be an object");
        }
        services.put(me, (ArrayNode) d.deepCopy());
        servicesTime.put(me, now());
        return d.deepCopy();
    }

    private JsonNode rating(String id) {
        ObjectNode out = M.createObjectNode();
        ArrayNode rates = M.createArrayNode();
        int sum = 0;
        for (ObjectNode r : ratings.getOrDefault(id, Map.of()).values()) {
            sum += r.get("rate").asInt();
            rates.add(r.deepCopy());
        }
        out.put("count", rates.size());
        out.put("sum", sum);
        out.set("rates", rates);
        return out;
    }

    private JsonNode rate(String me, String id, JsonNode req) {
        orFail(pois.get(id), "no such place");
        int value = req.path("rate").asInt(0);
        if (value < 1 || value > 5) throw new Fail(1, "rate must be 1 to 5");
        ObjectNode r = M.createObjectNode();
        r.put("now", now());
        r.put("reason", req.path("reason").asText(""));
        r.put("rate", value);
        r.put("language", req.path("language").asText(""));
        Map<String, ObjectNode> here = ratings.computeIfAbsent(id, k -> new LinkedHashMap<>());
        here.remove(me);
        here.put(me, r);
        return M.getNodeFactory().booleanNode(true);
    }

    // ---------------------------------------------------------------- credits, referrals, push, stats

    synchronized String referralCode(String me) {
        String code = referralCodes.get(me);
        while (code == null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
            if (!referralCodes.containsValue(sb.toString())) code = sb.toString();
        }
        referralCodes.put(me, code);
        return code;
    }

    synchronized String codeOwner(String code) {
        for (Map.Entry<String, String> e : referralCodes.entrySet()) {
            if (e.getValue().equalsIgnoreCase(code)) return e.getKey();
        }
        return null;
    }

    private JsonNode bind(String me, String code) {
        String owner = orFail(codeOwner(code), "unknown code");
        if (owner.equals(me)) throw new Fail(1, "this is your own code");
        if (referredBy.containsKey(me)) throw new Fail(8, "a code was already used on this account");
        referredBy.put(me, owner);
        credits.merge(me, REFERRAL_BONUS, Integer::sum);
        credits.merge(owner, REFERRAL_BONUS, Integer::sum);
        return M.createObjectNode().put("credits", credits.get(me));
    }

    private JsonNode pushUpdate(String me, JsonNode d) {
        if (d.path("token").asText("").isEmpty()) throw new Fail(1, "token missing");
        pushTokens.put(me, d.deepCopy());
        return M.getNodeFactory().booleanNode(true);
    }

    synchronized int count(String key) {
        return stats.merge(key, 1, Integer::sum);
    }

    // ---------------------------------------------------------------- helpers

    static JsonNode find(ArrayNode list, String id) {
        for (JsonNode e : list) {
            if (e.path("id").asText().equals(id)) return e;
        }
        return null;
    }

    /** translations[lang].title, else the English one, else title, else any translation's. */
    static String titleOf(JsonNode c, String lang) {
        JsonNode t = c.path("translations");
        for (String l : new String[] {lang, "en"}) {
            if (!t.path(l).path("title").asText("").isEmpty()) return t.path(l).path("title").asText();
        }
        if (!c.path("title").asText("").isEmpty()) return c.path("title").asText();
        for (JsonNode any : t) {
            if (!any.path("title").asText("").isEmpty()) return any.path("title").asText();
        }
        return c.path("id").asText();
    }

    private static ObjectNode copy(ObjectNode node) {
        return node.deepCopy();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static boolean hasGps(JsonNode gps) {
        return gps != null && gps.path("lat").isNumber() && gps.path("lon").isNumber()
                && Math.abs(gps.get("lat").asDouble()) <= 90 && Math.abs(gps.get("lon").asDouble()) <= 180;
    }

    /** Great-circle distance in km between two {lat, lon} objects. */
    static double km(JsonNode a, JsonNode b) {
        double lat1 = Math.toRadians(a.path("lat").asDouble()), lat2 = Math.toRadians(b.path("lat").asDouble());
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.path("lon").asDouble() - a.path("lon").asDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Lower case without accents, for matching. */
    static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : norm(s).split("[^\\p{L}\\p{N}]+")) {
            if (w.length() > 1) out.add(w);
        }
        return out;
    }

    private static boolean matchesAll(String text, List<String> words) {
        for (String w : words) {
            if (!text.contains(w)) return false;
        }
        return true;
    }
}
