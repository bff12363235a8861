// Stands in for the app's backend at https://api.beesync.example:3000 (the real server can't be
// had). It answers the requests NetworkManager sends, working on in-memory state seeded from
// stubs/backend/seed.json. Protocol: shared/notes/backend.md.
package com.d4d.anelbee.stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String[] APIARY_KEYS = {"name", "municipality", "prefecture", "location"};

    /** A tag of the global registry; userId and hiveId are null when unset. */
    private static final class Tag {
        String id, nfc, userId;
        Integer hiveId;
        Instant updated;
        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("nfc_id", nfc);
            o.addProperty("user_id", userId);
            o.addProperty("beehive_id", hiveId);
            o.addProperty("updated_at", updated.toString());
            return o;
        }
    }

    private static final class Reply {
        final int status;
        final JsonObject body;
        Reply(int status, JsonObject body) { this.status = status; this.body = body; }
    }

    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Path seed;

    // State, guarded by this. Users: id -> {id, username, email, password}.
    private Map<String, JsonObject> users;
    private Map<String, String> tokens;                 // token -> user id
    private Map<String, Tag> tags;                      // tag id -> tag
    private Map<Integer, JsonObject> apiaries;          // id -> apiary fields plus "user_id"
    private Map<Integer, JsonObject> hives;             // id -> hive fields incl. apiary_id
    private Map<Integer, Map<Integer, List<String>>> alerts; // apiary -> type -> hive numbers
    private Map<Integer, JsonObject> inspections;       // id -> received beehive_inspection
    private Map<Integer, String> inspectionUser, logUser;
    private List<JsonObject> userLogs;
    private Map<String, byte[]> uploads;                // path ("user_logs/1/content") -> bytes
    private List<String> requests;
    private int userSeq, tagSeq, apiarySeq, hiveSeq, inspectionSeq, logSeq;

    private BackendServer(int port, Path seed, Path keystore, char[] pass) throws Exception {
        this.seed = seed;
        reset();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS"); // default provider: "SunJSSE" dies in Robolectric
        ctx.init(kmf.getKeyManagers(), null, null);
        // Bound where the served host name resolves (the hosts file given to the JVM: a loopback address).
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.beesync.example"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static BackendServer start(int port, Path seed, Path keystore, char[] pass) throws Exception {
        return new BackendServer(port, seed, keystore, pass);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3000;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/backend/seed.json");
        Path ks = Paths.get(args.length > 2 ? args[2] : "target/beesync.jks");
        char[] pass = (args.length > 3 ? args[3] : "changeit").toCharArray();
        start(port, seed, ks, pass);
        System.out.println("Backend stand-in on https://api.beesync.example:" + port + " (127.0.0.1)");
        Thread.currentThread().join();
    }

    // ---- accessors for tests ----

    /** Drops all state and loads the seed again. */
    public synchronized void reset() throws Exception {
        users = new LinkedHashMap<>(); tokens = new LinkedHashMap<>(); tags = new LinkedHashMap<>();
        apiaries = new LinkedHashMap<>(); hives = new LinkedHashMap<>(); alerts = new LinkedHashMap<>();
        inspections = new LinkedHashMap<>(); inspectionUser = new LinkedHashMap<>(); logUser = new LinkedHashMap<>();
        userLogs = new ArrayList<>(); uploads = new LinkedHashMap<>(); requests = new ArrayList<>();
        userSeq = tagSeq = apiarySeq = hiveSeq = inspectionSeq = logSeq = 0;
        loadSeed(JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    /** The beehive_inspection objects received, in order. */
    public synchronized List<JsonObject> inspections() { return copies(inspections.values()); }
    /** The user_log objects received, in order. */
    public synchronized List<JsonObject> userLogs() { return copies(userLogs); }
    /** Uploaded bodies by path, e.g. "beehive_inspections/1/audio", "user_logs/1/content". */
    public synchronized Map<String, byte[]> uploads() { return new LinkedHashMap<>(uploads); }
    /** Every request received, as "METHOD /path?query". */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }
    /** The user's apiaries as listed by GET users/{id}/apiaries. */
    public synchronized List<JsonObject> apiaries(String userId) {
        List<JsonObject> res = new ArrayList<>();
        for (int id : apiaries.keySet()) if (str(apiaries.get(id), "user_id").equals(userId)) res.add(apiaryJson(id));
        return res;
    }
    public synchronized List<JsonObject> hives(int apiaryId) { return hivesOf(apiaryId); }
    public synchronized List<JsonObject> tags() {
        List<JsonObject> res = new ArrayList<>();
        for (Tag t : tags.values()) res.add(t.json());
        return res;
    }
    /** The id of the user with this username or email, or null. */
    public synchronized String userId(String login) {
        JsonObject u = findUser(login);
        return u == null ? null : u.get("id").getAsString();
    }

    private static List<JsonObject> copies(Iterable<JsonObject> src) {
        List<JsonObject> res = new ArrayList<>();
        for (JsonObject o : src) res.add(o.deepCopy());
        return res;
    }

    // ---- seed ----

    private void loadSeed(JsonObject s) {
        Instant now = Instant.now();
        for (JsonElement e : s.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            String id = String.valueOf(++userSeq);
            u.addProperty("id", id);
            users.put(id, u);
        }
        for (JsonElement e : s.getAsJsonArray("apiaries")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject body = a.deepCopy();
            body.remove("owner"); body.remove("beehives"); body.remove("alerts");
            int aid = createApiary(userId(str(a, "owner")), body);
            for (JsonElement h : a.getAsJsonArray("beehives")) createHive(aid, h.getAsJsonObject().deepCopy());
            Map<Integer, List<String>> byType = new LinkedHashMap<>();
            if (a.has("alerts")) for (Map.Entry<String, JsonElement> t : a.getAsJsonObject("alerts").entrySet()) {
                List<String> numbers = new ArrayList<>();
                for (JsonElement n : t.getValue().getAsJsonArray()) numbers.add(n.getAsString());
                byType.put(Integer.parseInt(t.getKey()), numbers);
            }
            alerts.put(aid, byType);
        }
        for (JsonElement e : s.getAsJsonArray("tags")) {
            JsonObject t = e.getAsJsonObject();
            Tag tag = createTag(str(t, "nfc_id"), now);
            if (t.has("owner")) tag.userId = userId(str(t, "owner"));
            if (t.has("hive")) tag.hiveId = hiveByNumber(tag.userId, str(t, "apiary"), str(t, "hive"));
        }
    }

    private Integer hiveByNumber(String uid, String apiaryName, String number) {
        for (JsonObject a : apiaries(uid))
            if (str(a, "name").equals(apiaryName))
                for (JsonObject h : hivesOf(a.get("id").getAsInt()))
                    if (str(h, "number").equals(number)) return h.get("id").getAsInt();
        throw new IllegalArgumentException("seed: no hive " + number + " in " + apiaryName);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            // Rebuilt from the raw URI: a "//x/..." path would otherwise be read as an authority.
            String raw = ex.getRequestURI().toString();
            int q = raw.indexOf('?');
            String path = (q < 0 ? raw : raw.substring(0, q)).replaceAll("/+", "/");
            String query = q < 0 ? "" : raw.substring(q + 1);
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            Reply r;
            synchronized (this) {
                requests.add(method + " " + path + (q < 0 ? "" : "?" + query));
                try {
                    r = route(method, path.replaceAll("^/|/$", "").split("/"), query,
                            ex.getRequestHeaders().getFirst("Authorization"), body);
                } catch (RuntimeException e) { // a value of the wrong type, e.g. a non-numeric beehive_id
                    r = err(400, "bad request: " + e.getMessage());
                }
            }
            if (r.body == null) {
                ex.sendResponseHeaders(r.status, -1);
            } else {
                byte[] out = GSON.toJson(r.body).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(r.status, out.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(out); }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private Reply route(String m, String[] p, String query, String auth, byte[] raw) {
        JsonObject body = m.equals("PUT") && p.length == 3 ? new JsonObject() : json(raw); // uploads are raw bytes
        if (m.equals("POST") && is(p, "sessions")) return login(body);
        String me = auth == null ? null : tokens.get(auth);
        if (me == null || !users.containsKey(me)) return err(401, "unauthorized");
        int n = p.length;
        String a = p[0];
        if (m.equals("GET") && is(p, "sessions", "me")) {
            JsonObject u = new JsonObject();
            u.addProperty("id", me);
            u.addProperty("email", str(users.get(me), "email"));
            u.addProperty("username", str(users.get(me), "username"));
            return ok(200, "user", u);
        }
        if (a.equals("users") && n >= 2) {
            if (!p[1].equals(me)) return err(403, "forbidden");
            if (m.equals("DELETE") && n == 2) return deleteUser(me);
            if (m.equals("GET") && is(p, "users", me, "apiaries")) return ok(200, "apiaries", arr(apiaries(me)));
            if (m.equals("POST") && is(p, "users", me, "apiaries")) {
                if (str(body, "name").trim().isEmpty()) return err(422, "name can't be blank");
                return ok(201, "apiary", apiaryJson(createApiary(me, body)));
            }
            if (m.equals("GET") && is(p, "users", me, "tags")) {
                JsonArray res = new JsonArray();
                for (Tag t : tags.values()) if (me.equals(t.userId)) res.add(t.json());
                return ok(200, "tags", res);
            }
        }
        if (m.equals("GET") && is(p, "get_all_tags")) {
            Instant since;
            try { since = Instant.parse(param(query, "date")); } catch (RuntimeException e) { return err(422, "invalid date"); }
            JsonArray res = new JsonArray();
            for (Tag t : tags.values()) if (!t.updated.isBefore(since)) res.add(t.json());
            return ok(200, "tags", res);
        }
        if (a.equals("apiaries") && n == 3) {
            int aid = toInt(p[1]);
            JsonObject ap = apiaries.get(aid);
            if (ap == null) return err(404, "apiary not found");
            boolean mine = str(ap, "user_id").equals(me);
            if (m.equals("GET") && p[2].equals("beehives")) return mine ? ok(200, "beehives", arr(hivesOf(aid))) : err(404, "apiary not found");
            if (m.equals("POST") && p[2].equals("beehives")) {
                if (!mine) return err(422, "apiary belongs to another user");
                String number = str(body, "number").trim();
                if (number.isEmpty()) return err(422, "number can't be blank");
                for (JsonObject h : hivesOf(aid)) if (str(h, "number").equals(number)) return err(422, "number has already been taken");
                body.addProperty("number", number);
                return ok(201, "beehive", hives.get(createHive(aid, body)).deepCopy());
            }
            if (m.equals("GET") && p[2].equals("alerts")) return mine ? alerts(aid, toInt(param(query, "alert_type"))) : err(404, "apiary not found");
            if (m.equals("POST") && p[2].equals("beehive_inspections")) {
                if (!mine) return err(422, "apiary belongs to another user");
                if (!body.has("beehive_inspection") || !body.get("beehive_inspection").isJsonObject()) return err(422, "beehive_inspection missing");
                JsonObject insp = body.getAsJsonObject("beehive_inspection");
                int iid = ++inspectionSeq;
                inspections.put(iid, insp);
                inspectionUser.put(iid, me);
                JsonObject res = new JsonObject(), links = new JsonObject();
                res.addProperty("id", iid);
                res.add("inspection_date", insp.has("inspection_date") ? insp.get("inspection_date") : JsonNull.INSTANCE);
                links.addProperty("AudioUrl", "beehive_inspections/" + iid + "/audio");
                res.add("links", links);
                return ok(201, "beehive_inspection", res);
            }
        }
        if (m.equals("PUT") && n == 3 && a.equals("beehive_inspections") && p[2].equals("audio")) {
            if (!me.equals(inspectionUser.get(toInt(p[1])))) return err(404, "inspection not found");
            return upload(p, raw);
        }
        if (m.equals("DELETE") && n == 2 && a.equals("beehives")) {
            JsonObject h = hives.get(toInt(p[1]));
            if (h == null) return err(404, "beehive not found");
            if (!str(apiaries.get(h.get("apiary_id").getAsInt()), "user_id").equals(me)) return err(403, "forbidden");
            deleteHive(toInt(p[1]));
            return new Reply(204, null);
        }
        if (n == 2 && (a.equals("get-nfc") || a.equals("set-tag-user"))) {
            Tag t = tagByNfc(p[1]);
            if (m.equals("GET") && a.equals("get-nfc")) return t == null ? err(422, "tag not found") : ok(200, "tag", t.json());
            if (m.equals("POST") && a.equals("set-tag-user")) {
                if (!me.equals(str(body, "user_id"))) return err(403, "user_id is not the current user");
                if (t == null) return err(404, "tag not found");
                if (t.userId != null && !t.userId.equals(me)) return err(422, "Tag is already reserved by another user");
                if (t.userId == null) { t.userId = me; t.updated = Instant.now(); }
                return ok(200, "tag", t.json());
            }
        }
        if (m.equals("POST") && is(p, "tags")) {
            String nfc = str(body, "nfc_id").trim();
            if (!nfc.matches("[0-9A-Fa-f]+")) return err(422, "nfc_id is invalid");
            if (tagByNfc(nfc) != null) return err(422, "nfc_id has already been taken");
            return ok(201, "tag", createTag(nfc, Instant.now()).json());
        }
        if (m.equals("PUT") && n == 2 && a.equals("tags")) {
            Tag t = tags.get(p[1]);
            if (t == null) return err(404, "tag not found");
            if (!me.equals(t.userId)) return err(422, "tag belongs to another user");
            JsonObject h = body.has("beehive_id") ? hives.get(body.get("beehive_id").getAsInt()) : null;
            if (h == null || !str(apiaries.get(h.get("apiary_id").getAsInt()), "user_id").equals(me)) return err(422, "beehive is invalid");
            t.hiveId = h.get("id").getAsInt();
            t.updated = Instant.now();
            return ok(200, "tag", t.json());
        }
        if (m.equals("POST") && is(p, "user_logs")) {
            if (!body.has("user_log") || !body.get("user_log").isJsonObject()) return err(422, "user_log missing");
            int lid = ++logSeq;
            userLogs.add(body.getAsJsonObject("user_log"));
            logUser.put(lid, me);
            JsonObject res = new JsonObject();
            res.addProperty("ContentUrl", "user_logs/" + lid + "/content");
            return new Reply(201, res);
        }
        if (m.equals("PUT") && n == 3 && a.equals("user_logs") && p[2].equals("content")) {
            if (!me.equals(logUser.get(toInt(p[1])))) return err(404, "user log not found");
            return upload(p, raw);
        }
        return err(404, "not found");
    }

    // ---- operations ----

    private Reply login(JsonObject body) {
        JsonObject u = findUser(str(body, "username").trim());
        if (u == null) return err(404, "user not found");
        if (!str(u, "password").equals(str(body, "password").trim())) return err(422, "invalid credentials");
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.get("id").getAsString());
        JsonObject res = new JsonObject();
        res.addProperty("access_token", token);
        return new Reply(200, res);
    }

    private Reply deleteUser(String uid) {
        for (int aid : new ArrayList<>(apiaries.keySet()))
            if (str(apiaries.get(aid), "user_id").equals(uid)) {
                for (JsonObject h : hivesOf(aid)) deleteHive(h.get("id").getAsInt());
                apiaries.remove(aid);
                alerts.remove(aid);
            }
        for (Tag t : tags.values())
            if (uid.equals(t.userId)) { t.userId = null; t.hiveId = null; t.updated = Instant.now(); }
        tokens.values().removeIf(uid::equals);
        users.remove(uid);
        return new Reply(204, null);
    }

    private void deleteHive(int hid) {
        hives.remove(hid);
        for (Tag t : tags.values())
            if (Integer.valueOf(hid).equals(t.hiveId)) { t.hiveId = null; t.updated = Instant.now(); }
    }

    private Reply alerts(int aid, int type) {
        if (type < 1 || type > 5) return err(422, "alert_type is invalid");
        List<String> numbers = alerts.getOrDefault(aid, new LinkedHashMap<>()).getOrDefault(type, new ArrayList<>());
        JsonArray ids = new JsonArray();
        for (JsonObject h : hivesOf(aid)) if (numbers.contains(str(h, "number"))) ids.add(h.get("id").getAsInt());
        JsonObject res = new JsonObject();
        res.addProperty("alert_type", type);
        res.add("hives", ids);
        return new Reply(200, res);
    }

    private Reply upload(String[] p, byte[] raw) {
        uploads.put(String.join("/", p), raw);
        return new Reply(200, null);
    }

    private int createApiary(String uid, JsonObject body) {
        JsonObject a = new JsonObject();
        int id = ++apiarySeq;
        a.addProperty("id", id);
        for (String k : APIARY_KEYS) a.addProperty(k, str(body, k));
        for (String k : new String[] {"latitude", "longitude"})
            a.addProperty(k, body.has(k) && !body.get(k).isJsonNull() ? body.get(k).getAsDouble() : 0.0);
        a.addProperty("user_id", uid);
        apiaries.put(id, a);
        return id;
    }

    private JsonObject apiaryJson(int id) {
        JsonObject a = apiaries.get(id).deepCopy();
        a.remove("user_id");
        a.addProperty("numberofbeehives", hivesOf(id).size());
        return a;
    }

    private int createHive(int aid, JsonObject h) {
        int id = ++hiveSeq;
        h.addProperty("id", id);
        h.addProperty("apiary_id", aid);
        hives.put(id, h);
        return id;
    }

    private List<JsonObject> hivesOf(int aid) {
        List<JsonObject> res = new ArrayList<>();
        for (JsonObject h : hives.values()) if (h.get("apiary_id").getAsInt() == aid) res.add(h.deepCopy());
        return res;
    }

    private Tag createTag(String nfc, Instant at) {
        Tag t = new Tag();
        t.id = String.valueOf(++tagSeq);
        t.nfc = nfc.toUpperCase();
        t.updated = at;
        tags.put(t.id, t);
        return t;
    }

    private Tag tagByNfc(String nfc) {
        for (Tag t : tags.values()) if (t.nfc.equalsIgnoreCase(nfc)) return t;
        return null;
    }

    private JsonObject findUser(String login) {
        for (JsonObject u : users.values())
            if (str(u, "username").equals(login) || str(u, "email").equalsIgnoreCase(login)) return u;
        return null;
    }

    // ---- helpers ----

    /** The body as a JSON object; anything else reads as {} and fails the checks with 422. */
    private static JsonObject json(byte[] raw) {
        try {
            JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static boolean is(String[] p, String... want) { return java.util.Arrays.equals(p, want); }

    private static int toInt(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }

    private static String param(String query, String name) {
        for (String kv : query.split("&")) if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        return "";
    }

    private static JsonArray arr(List<JsonObject> list) {
        JsonArray res = new JsonArray();
        for (JsonObject o : list) res.add(o);
        return res;
    }

    private static Reply ok(int status, String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return new Reply(status, o);
    }

    private static Reply err(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errors", message);
        return new Reply(status, o);
    }
}
