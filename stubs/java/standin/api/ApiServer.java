// Stands in for the app's remote JSON API (Sc.apiHost, default https://api-v2.quatevo.at) and its
// link-resolving host (Sc.resolveHost): a small working server on 127.0.0.1 that serves the
// catalogue in stubs/data/catalogue.json (override: -Dstandin.data=FILE) and keeps likes, follows,
// comments and set edits in memory until reset(). Streams, images and waveforms are made here.
// One command: java -cp <android-all jar, for org.json> stubs/java/standin/api/ApiServer.java [port]
package standin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    /** The web site whose links the app shares and resolves (permalink_url). */
    static final String WEB = "https://quatevo.at";
    /** Minutes of each duration filter value: [from, to). */
    static final Map<String, int[]> DURATIONS = new HashMap<>();
    static {
        DURATIONS.put("10", new int[]{5, 15});
        DURATIONS.put("15", new int[]{15, 30});
        DURATIONS.put("30", new int[]{30, 60});
        DURATIONS.put("60", new int[]{60, 90});
        DURATIONS.put("90", new int[]{90, Integer.MAX_VALUE});
    }

    private final HttpServer server;
    private JSONObject cat;

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        reset();
        server.start();
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void reset() {
        try {
            String file = System.getProperty("standin.data", "stubs/data/catalogue.json");
            cat = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
    }

    /** One request: the query and a form body are read into one map. */
    static class Req {
        List<String> path = new ArrayList<>();
        Map<String, String> p = new HashMap<>();
        JSONObject user;

        String get(String k, String d) {
            return p.containsKey(k) ? p.get(k) : d;
        }

        int page() {
            return Math.max(Integer.parseInt(get("page", "1")), 1);
        }

        int count() {
            return Integer.parseInt(get("count", "20"));
        }
    }

    static class Answer {
        int status;
        String type;
        byte[] body;
        String location;
        Object json;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            Req r = new Req();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (s.length() > 0) r.path.add(URLDecoder.decode(s, "UTF-8"));
            }
            parse(ex.getRequestURI().getRawQuery(), r.p);
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), r.p);
            synchronized (this) {
                a = route(r);
            }
            if (a.json != null) a = json(a.status, withBase(a.json));
        } catch (Exception e) {
            e.printStackTrace();
            a = json(500, error(e.toString()));
        }
        if (a.location != null) ex.getResponseHeaders().set("Location", a.location);
        ex.getResponseHeaders().set("Content-Type", a.type);
        ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(a.body);
        }
    }

    private static void parse(String q, Map<String, String> into) throws IOException {
        if (q == null || q.length() == 0) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) into.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private Answer route(Req r) throws Exception {
        // the signed-in user, when key and secret match; calls that need one answer 401 otherwise
        r.user = find("users", "key", r.get("key", ""));
        if (r.user != null && !r.user.getString("secret").equals(r.get("secret", ""))) r.user = null;
        List<String> p = r.path;
        String first = p.isEmpty() ? "" : p.get(0);
        switch (first) {
            case "feed":
                return feed(r);
            case "search":
                return search(r);
            case "categories":
                if (p.size() == 1) return json(200, cat.getJSONArray("genres"));
                return json(200, page(r, tracksOut(sorted(filter(tracks(), p.get(1), null), "playback_count"), r)));
            case "set":
                return set(r, p.get(1));
            case "v2.2":
                if (r.user == null) return unauthorized();
                return json(200, page(r, trackList(ids(cat.getJSONObject("history").optJSONArray(r.user.optString("id"))), r)));
            case "login":
                return login(r);
            case "resolve":
                // a link's answer is where its item is served: this server's /resolve/<link path>
                if (p.size() > 1) return resolve(r, String.join("/", p.subList(1, p.size())));
                String link = java.net.URI.create(r.get("url", "")).getPath();
                if (resolve(r, link).status != 200) return notFound();
                return json(200, new JSONObject().put("location", baseUrl() + "/resolve" + link));
            case "tracks.json":
                return json(200, trackList(idList(r.get("ids", "")), r));
            case "user_ajax_options.php":
                if (r.user == null) return unauthorized();
                r.user.put(r.get("destination", ""), r.p.containsKey("allow") ? r.get("allow", "") : r.get("onesignalid", ""));
                return json(200, new JSONObject().put("success", true));
            case "set_ajax_edit.php":
                return setEdit(r);
            case "stream":
            case "preview":
            case "download":
                Answer redirect = new Answer(302, "text/plain", new byte[0]);
                redirect.location = baseUrl() + "/audio/" + p.get(1).replaceAll("\\D.*", "") + ".wav";
                return redirect;
            case "audio":
                return new Answer(200, "audio/wav", wav(Integer.parseInt(p.get(1).replaceAll("\\D", ""))));
            case "img":
                return new Answer(200, "image/png", png(p.get(1)));
            case "waveform":
                return json(200, waveform(Integer.parseInt(p.get(1).replaceAll("\\D", ""))));
        }
        JSONObject user = find("users", "permalink", first);
        if (user == null) return notFound();
        if (p.size() == 1) {
            if (r.p.containsKey("type")) return userResources(r, user, r.get("type", ""));
            return json(200, userOut(user, r));
        }
        String second = p.get(1);
        if (second.equals("follower") || second.equals("following")) {
            return json(200, page(r, users(second.equals("follower") ? followersOf(user) : following(user), r)));
        }
        if (second.equals("follow")) {
            if (r.user == null) return unauthorized();
            JSONArray mine = follows(r.user);
            boolean now = !remove(mine, user.getInt("id"));
            if (now) mine.put(user.getInt("id"));
            return json(200, new JSONObject().put("follow", now).put("followers_count", followersOf(user).size()));
        }
        if (second.equals("set") && p.size() > 2) return set(r, p.get(2));
        JSONObject track = trackOf(user, second);
        if (track == null) return notFound();
        String action = p.size() > 2 ? p.get(2) : "";
        switch (action) {
            case "":
                return json(200, trackOut(track, r));
            case "like":
                if (r.user == null) return unauthorized();
                JSONArray likes = likes(r.user);
                boolean liked = !remove(likes, track.getInt("id"));
                if (liked) likes.put(track.getInt("id"));
                track.put("favoritings_count", track.getInt("favoritings_count") + (liked ? 1 : -1));
                return json(200, new JSONObject().put("like", liked).put("favorited", liked).put("favoritings_count", track.getInt("favoritings_count")));
            case "acrtracklist":
                return json(200, ofTrack("tracklists", track));
            case "reactions":
                return json(200, ofTrack("reactions", track));
            case "comments":
                return json(200, comments(track));
            case "comment":
                return comment(r, track);
        }
        return notFound();
    }

    // ---- feeds, search, user lists

    private Answer feed(Req r) throws JSONException {
        String type = r.p.get("type");
        if (type == null) {
            // the signed-in user's feed: tracks and sets of the users they follow, newest first
            if (r.user == null) return unauthorized();
            List<Integer> followed = ids(follows(r.user));
            List<JSONObject> entries = new ArrayList<>();
            for (JSONObject t : filter(tracks(), r.p.get("category"), r.p.get("duration"))) {
                if (followed.contains(t.getInt("user_id"))) entries.add(new JSONObject().put("created_at", t.getString("created_at")).put("track", trackOut(t, r)));
            }
            for (JSONObject s : list("playlists")) {
                if (followed.contains(s.getInt("user_id"))) entries.add(new JSONObject().put("created_at", s.getString("created_at")).put("playlist", setOut(s, r)));
            }
            return json(200, page(r, sorted(entries, "created_at")));
        }
        List<JSONObject> list = filter(tracks(), r.p.get("category"), r.p.get("duration"));
        if (type.equals("live")) {
            List<JSONObject> live = new ArrayList<>();
            for (JSONObject t : list) if (t.getString("type").equals("Live")) live.add(t);
            list = sorted(live, "created_at");
        } else if (type.equals("new")) {
            list = sorted(list, "created_at");
        } else if (type.equals("popular")) {
            list = sorted(list, "playback_count");
        } else {
            list = sorted(list, "favoritings_count");
        }
        return json(200, page(r, tracksOut(list, r)));
    }

    private Answer search(Req r) throws JSONException {
        String t = r.get("t", "").toLowerCase(Locale.ROOT);
        String type = r.get("type", "");
        JSONArray out = new JSONArray();
        if (type.equals("playlists")) {
            for (JSONObject s : list("playlists")) if (s.getString("title").toLowerCase(Locale.ROOT).contains(t)) out.put(setOut(s, r));
        } else if (type.equals("user")) {
            for (JSONObject u : list("users")) {
                if ((u.getString("username") + " " + u.getString("permalink") + " " + u.getString("description")).toLowerCase(Locale.ROOT).contains(t)) out.put(userOut(u, r));
            }
        } else {
            for (JSONObject tr : sorted(tracks(), "playback_count")) {
                String text = tr.getString("title") + " " + tr.getString("genre") + " " + tr.getString("tags") + " " + userById(tr.getInt("user_id")).getString("username");
                if (text.toLowerCase(Locale.ROOT).contains(t)) out.put(trackOut(tr, r));
            }
        }
        return json(200, page(r, out));
    }

    private Answer userResources(Req r, JSONObject user, String type) throws JSONException {
        if (type.equals("likes")) return json(200, page(r, trackList(ids(likes(user)), r)));
        JSONArray out = new JSONArray();
        if (type.equals("playlists")) {
            for (JSONObject s : list("playlists")) if (s.getInt("user_id") == user.getInt("id")) out.put(setOut(s, r));
            return json(200, page(r, out));
        }
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject t : tracks()) if (t.getInt("user_id") == user.getInt("id")) own.add(t);
        return json(200, page(r, tracksOut(sorted(own, "created_at"), r)));
    }

    /** A set by permalink is its tracks; by its numeric id (TV details) the set itself. */
    private Answer set(Req r, String permalink) throws JSONException {
        JSONObject s = find("playlists", "permalink", permalink);
        if (s == null) {
            JSONObject byId = find("playlists", "id", permalink);
            return byId == null ? notFound() : json(200, setOut(byId, r));
        }
        return json(200, page(r, trackList(ids(s.getJSONArray("track_ids")), r)));
    }

    private Answer resolve(Req r, String webPath) throws JSONException {
        String[] p = webPath.replaceAll("^/+|/+$", "").split("/");
        JSONObject user = find("users", "permalink", p[0]);
        if (user == null) return notFound();
        if (p.length == 1) return json(200, userOut(user, r).put("kind", "user"));
        if (p[1].equals("favorites")) return json(200, trackList(ids(likes(user)), r));
        if (p[1].equals("set") && p.length > 2 && find("playlists", "permalink", p[2]) != null) return json(200, setOut(find("playlists", "permalink", p[2]), r).put("kind", "playlist"));
        JSONObject track = trackOf(user, p[1]);
        return track == null ? notFound() : json(200, trackOut(track, r).put("kind", "track"));
    }

    // ---- sign-in, comments, set edits

    private Answer login(Req r) throws JSONException {
        JSONObject u = r.p.containsKey("access_token") ? find("users", "token", r.get("access_token", "")) : find("users", "email", r.get("email", ""));
        if (u == null || (!r.p.containsKey("access_token") && !u.getString("password").equals(r.get("password", "")))) {
            return json(200, error("wrong email or password"));
        }
        JSONObject out = userOut(u, r);
        for (String k : new String[]{"email", "token", "key", "secret"}) out.put(k, u.getString(k));
        return json(200, out);
    }

    private JSONArray comments(JSONObject track) throws JSONException {
        JSONArray out = new JSONArray();
        Map<Integer, JSONObject> top = new HashMap<>();
        for (JSONObject c : list("comments")) {
            if (c.getInt("track_id") != track.getInt("id")) continue;
            JSONObject user = userMini(userById(c.getInt("user_id")));
            JSONObject o = new JSONObject(c.toString()).put("timestamp", c.getString("created_at"))
                    .put("user", user.put("thumb_url", user.getString("avatar_url")));
            if (c.getInt("parent") == 0) {
                top.put(c.getInt("id"), o.put("replies", new JSONArray()));
                out.put(o);
            } else if (top.containsKey(c.getInt("parent"))) {
                top.get(c.getInt("parent")).getJSONArray("replies").put(o);
            }
        }
        return out;
    }

    private Answer comment(Req r, JSONObject track) throws JSONException {
        if (r.user == null) return unauthorized();
        JSONArray all = cat.getJSONArray("comments");
        if ("delete".equals(r.p.get("action"))) {
            for (int i = 0; i < all.length(); i++) {
                JSONObject c = all.getJSONObject(i);
                if (c.getString("id").equals(r.get("id", "")) && c.getInt("user_id") == r.user.getInt("id")) {
                    all.remove(i);
                    return json(200, new JSONObject().put("success", true));
                }
            }
            return json(404, error("no such comment of yours"));
        }
        int id = 500;
        for (JSONObject c : list("comments")) id = Math.max(id, c.getInt("id"));
        JSONObject c = new JSONObject().put("id", id + 1).put("track_id", track.getInt("id")).put("user_id", r.user.getInt("id"))
                .put("comment", r.get("comment", "")).put("comment_position", Integer.parseInt(r.get("comment_position", "0")))
                .put("created_at", String.format(Locale.ROOT, "%1$tF %1$tT", new java.util.Date())).put("parent", Integer.parseInt(r.get("parent", "0")));
        all.put(c);
        return json(200, new JSONObject().put("success", true).put("id", id + 1));
    }

    private Answer setEdit(Req r) throws JSONException {
        if (r.user == null) return unauthorized();
        JSONObject s = find("playlists", "id", r.get("set_id", ""));
        if (s == null) return notFound();
        if ("sort".equals(r.p.get("action"))) {
            s.put("track_ids", new JSONArray(idList(r.get("track_ids", ""))));
        } else if ("deleteentry".equals(r.p.get("action"))) {
            remove(s.getJSONArray("track_ids"), Integer.parseInt(r.get("id", "0")));
        }
        return json(200, new JSONObject().put("success", true).put("track_count", s.getJSONArray("track_ids").length()));
    }

    // ---- catalogue reading

    private List<JSONObject> list(String name) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = cat.getJSONArray(name);
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private List<JSONObject> tracks() throws JSONException {
        return list("tracks");
    }

    /** The first entry of a catalogue list whose field, as text, equals value. */
    private JSONObject find(String name, String field, String value) throws JSONException {
        for (JSONObject o : list(name)) if (o.has(field) && o.getString(field).equals(value)) return o;
        return null;
    }

    private JSONObject trackOf(JSONObject user, String permalink) throws JSONException {
        for (JSONObject t : tracks()) {
            if (t.getInt("user_id") == user.getInt("id") && t.getString("permalink").equals(permalink)) return t;
        }
        return null;
    }

    /** A track's entries in a catalogue map by track id (tracklists, reactions). */
    private JSONArray ofTrack(String name, JSONObject track) throws JSONException {
        JSONArray a = cat.getJSONObject(name).optJSONArray(track.getString("id"));
        return a == null ? new JSONArray() : a;
    }

    private JSONObject userById(int id) throws JSONException {
        return find("users", "id", "" + id);
    }

    private JSONArray own(String name, JSONObject user) throws JSONException {
        JSONObject m = cat.getJSONObject(name);
        if (!m.has(user.getString("id"))) m.put(user.getString("id"), new JSONArray());
        return m.getJSONArray(user.getString("id"));
    }

    private JSONArray follows(JSONObject user) throws JSONException {
        return own("follows", user);
    }

    private JSONArray likes(JSONObject user) throws JSONException {
        return own("likes", user);
    }

    private List<Integer> followersOf(JSONObject user) throws JSONException {
        List<Integer> out = new ArrayList<>();
        for (JSONObject u : list("users")) if (ids(follows(u)).contains(user.getInt("id"))) out.add(u.getInt("id"));
        return out;
    }

    private List<Integer> following(JSONObject user) throws JSONException {
        return ids(follows(user));
    }

    private static List<Integer> ids(JSONArray a) throws JSONException {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getInt(i));
        return out;
    }

    private static List<Integer> idList(String csv) {
        List<Integer> out = new ArrayList<>();
        for (String s : csv.split(",")) if (s.trim().matches("\\d+")) out.add(Integer.parseInt(s.trim()));
        return out;
    }

    /** Removes value from the array; true when it was there. */
    private static boolean remove(JSONArray a, int value) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            if (a.getInt(i) == value) {
                a.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Tracks of a genre id (category) and a duration filter value; null or "" means any. */
    private List<JSONObject> filter(List<JSONObject> in, String category, String duration) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        int[] minutes = duration == null ? null : DURATIONS.get(duration);
        for (JSONObject t : in) {
            if (category != null && category.length() > 0 && !t.getString("genre").equalsIgnoreCase(category)) continue;
            if (minutes != null && (t.getInt("duration") < minutes[0] * 60 || t.getInt("duration") >= minutes[1] * 60L)) continue;
            out.add(t);
        }
        return out;
    }

    /** Highest first: counts by number, other fields (created_at) as text. */
    private static List<JSONObject> sorted(List<JSONObject> in, final String field) {
        List<JSONObject> out = new ArrayList<>(in);
        Comparator<JSONObject> c = Comparator.comparing(o -> o.optString(field));
        if (field.endsWith("_count")) c = Comparator.comparingLong(o -> o.optLong(field));
        Collections.sort(out, c.reversed());
        return out;
    }

    private static JSONArray page(Req r, List<JSONObject> all) {
        JSONArray out = new JSONArray();
        for (int i = (r.page() - 1) * r.count(); i < all.size() && out.length() < r.count(); i++) out.put(all.get(i));
        return out;
    }

    private static JSONArray page(Req r, JSONArray all) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) l.add(all.getJSONObject(i));
        return page(r, l);
    }

    // ---- answers' shapes

    private JSONObject userMini(JSONObject u) throws JSONException {
        return new JSONObject().put("id", u.getInt("id")).put("username", u.getString("username")).put("permalink", u.getString("permalink"))
                .put("avatar_url", u.getString("avatar_url")).put("permalink_url", WEB + "/" + u.getString("permalink"));
    }

    private JSONObject userOut(JSONObject u, Req r) throws JSONException {
        JSONObject o = userMini(u);
        for (String k : new String[]{"description", "geo", "background_url"}) o.put(k, u.getString(k));
        int tracks = 0;
        for (JSONObject t : tracks()) if (t.getInt("user_id") == u.getInt("id")) tracks++;
        int sets = 0;
        for (JSONObject s : list("playlists")) if (s.getInt("user_id") == u.getInt("id")) sets++;
        return o.put("track_count", tracks).put("likes_count", likes(u).length()).put("playlist_count", sets)
                .put("followers_count", followersOf(u).size()).put("following_count", follows(u).length())
                .put("following", r.user != null && following(r.user).contains(u.getInt("id")));
    }

    private List<JSONObject> users(List<Integer> ids, Req r) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int id : ids) out.add(userOut(userById(id), r));
        return out;
    }

    private JSONObject trackOut(JSONObject t, Req r) throws JSONException {
        JSONObject o = new JSONObject(t.toString());
        JSONObject u = userById(t.getInt("user_id"));
        int comments = 0;
        for (JSONObject c : list("comments")) if (c.getInt("track_id") == t.getInt("id")) comments++;
        o.remove("user_id");
        return o.put("user", userMini(u)).put("permalink_url", WEB + "/" + u.getString("permalink") + "/" + t.getString("permalink"))
                .put("comment_count", comments).put("favorited", r.user != null && ids(likes(r.user)).contains(t.getInt("id")));
    }

    private List<JSONObject> tracksOut(List<JSONObject> in, Req r) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : in) out.add(trackOut(t, r));
        return out;
    }

    /** Tracks in the order of ids; unknown ids are left out. */
    private List<JSONObject> trackList(List<Integer> ids, Req r) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int id : ids) {
            JSONObject t = find("tracks", "id", "" + id);
            if (t != null) out.add(trackOut(t, r));
        }
        return out;
    }

    private JSONObject setOut(JSONObject s, Req r) throws JSONException {
        JSONObject o = new JSONObject(s.toString());
        JSONObject u = userById(s.getInt("user_id"));
        List<JSONObject> tracks = trackList(ids(s.getJSONArray("track_ids")), r);
        o.remove("user_id");
        o.remove("track_ids");
        return o.put("user", userMini(u)).put("track_count", tracks.size()).put("tracks", new JSONArray(tracks))
                .put("permalink_url", WEB + "/" + u.getString("permalink") + "/set/" + s.getString("permalink"));
    }

    // ---- made here: audio, images, waveforms

    /** A short mono 16-bit WAV: one second of a tone that differs per track. */
    static byte[] wav(int id) {
        int rate = 8000;
        int n = rate;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeAscii(b, "RIFF");
        writeLe(b, 36 + n * 2, 4);
        writeAscii(b, "WAVEfmt ");
        writeLe(b, 16, 4);
        writeLe(b, 1, 2);
        writeLe(b, 1, 2);
        writeLe(b, rate, 4);
        writeLe(b, rate * 2, 4);
        writeLe(b, 2, 2);
        writeLe(b, 16, 2);
        writeAscii(b, "data");
        writeLe(b, n * 2, 4);
        double hz = 220 + (id % 12) * 20;
        for (int i = 0; i < n; i++) writeLe(b, (int) (Math.sin(2 * Math.PI * hz * i / rate) * 8000), 2);
        return b.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream b, String s) {
        b.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
    }

    private static void writeLe(ByteArrayOutputStream b, int v, int bytes) {
        for (int i = 0; i < bytes; i++) b.write((v >> (8 * i)) & 0xff);
    }

    /** A 16x16 PNG of one colour taken from the name, so each artwork differs. */
    static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = (name.hashCode() & 0x7f7f7f) + 0x202020;
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, y < 8 ? rgb : rgb >> 1 & 0x7f7f7f);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** 600 heights in 0..260, the same for a track each time. */
    static JSONArray waveform(int id) {
        JSONArray a = new JSONArray();
        java.util.Random rnd = new java.util.Random(id);
        for (int i = 0; i < 600; i++) a.put(60 + (int) (100 * Math.abs(Math.sin(i / 25.0 + id))) + rnd.nextInt(60));
        return a;
    }

    // ---- plain answers

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static Answer json(int status, Object body) {
        if (body instanceof List) body = new JSONArray((List<?>) body);
        Answer a = new Answer(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        a.json = body;
        return a;
    }

    /** A copy of an answer where the data's paths ("/stream/101") in URL fields are URLs of this server. */
    private Object withBase(Object json) throws JSONException {
        Object copy = json instanceof JSONArray ? new JSONArray(json.toString()) : new JSONObject(json.toString());
        rebase(copy);
        return copy;
    }

    private void rebase(Object o) throws JSONException {
        if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) rebase(((JSONArray) o).get(i));
        } else if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            for (java.util.Iterator<String> it = j.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = j.get(k);
                if ((k.endsWith("_url") || k.equals("waveform_data")) && v instanceof String && ((String) v).startsWith("/")) j.put(k, baseUrl() + v);
                else rebase(v);
            }
        }
    }

    private static Answer unauthorized() {
        return json(401, error("key and secret of a user are needed"));
    }

    private static Answer notFound() {
        return json(404, error("not found"));
    }
}
