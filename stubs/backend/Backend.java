// Stand-in for the app's backend: a small HTTPS/WSS server on loopback, keeping accounts and resources in memory.
// It answers what the app's callers send: /auth/* (sign-up, login, refresh, Google sign-in, logout, plans),
// POST /api/v2/ (activities), /api/v2/export/{id}?alt=txt|pdf, file upload/download URLs it hands out, and the
// /ws?l=1 WebSocket (channel info, queued changes of the account's other clients, "hb" heartbeat, seen).
// Use: Backend b = Backend.launch(); (starts, trusts, sets -Dbackend.host=localhost:PORT), or new Backend().start()
// plus Backend.trust(). Call trust() before the app makes its first OkHttpClient (a client keeps its trust).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class Backend {
    /** System property a start command may set to the "host:port" this server answers on. */
    public static final String HOST_PROPERTY = "backend.host";

    private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());
    private final Map<String, Account> accounts = new LinkedHashMap<>(); // by lower-case e-mail
    private final Map<String, Account.Session> byAccess = new HashMap<>(); // current and stale access tokens
    private final Map<String, Account.Session> byRefresh = new HashMap<>();
    private final Map<String, String> pendingSignups = new HashMap<>(); // signup state -> e-mail
    private final List<JsonObject> feedback = new ArrayList<>();
    private final Set<WebSocket> openSockets = new HashSet<>(); // until closed by both sides
    private final Api api = new Api(this);
    private MockWebServer server;
    private ScheduledExecutorService heartbeat;
    private int port;
    private volatile int downCode;
    private long accessTokenMillis = 60L * 60 * 1000;
    private long heartbeatMillis = 20_000;

    private static final class Http extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Http(int code) { super(null, null, false, false); this.code = code; }
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts listening on 127.0.0.1 (the same port again after a stop); returns "localhost:PORT". */
    public synchronized String start() throws Exception {
        if (server != null) return host();
        QUIET.setLevel(Level.WARNING);
        server = new MockWebServer();
        server.useHttps(Certs.serverContext().getSocketFactory(), false);
        server.setProtocolNegotiationEnabled(false); // HTTP/1.1 only, as WebSocket upgrades need
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                try {
                    while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) { /* keep no request log */ }
                } catch (InterruptedException ignored) { }
                return route(r);
            }
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        if (port == 0) { // a fixed port from the start, so that MockWebServer sets SO_REUSEADDR and a restart can rebind
            try (ServerSocket probe = new ServerSocket(0, 1, loopback)) { port = probe.getLocalPort(); }
        }
        server.start(loopback, port);
        port = server.getPort();
        heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "backend-heartbeat");
            t.setDaemon(true);
            return t;
        });
        heartbeat.scheduleAtFixedRate(this::beat, heartbeatMillis, heartbeatMillis, TimeUnit.MILLISECONDS);
        return host();
    }

    /** Stops listening (connections are then refused); accounts and data are kept for a later start(). */
    public synchronized void stop() throws Exception {
        if (server == null) return;
        for (Account a : accounts.values()) for (Account.Session s : a.sessions) closeSockets(s, 1001, "server stopped");
        for (WebSocket ws : new ArrayList<>(openSockets)) drop(ws);
        heartbeat.shutdownNow();
        heartbeat = null;
        server.shutdown();
        server = null;
    }

    public synchronized String host() { return "localhost:" + port; }

    public String url() { return "https://" + host(); }

    /** Makes the current JVM trust this server's certificate (default SSLContext, HttpsURLConnection, trust store). */
    public static void trust() throws Exception { Certs.trust(); }

    /** For a test: starts a new server, makes this JVM trust it and sets the HOST_PROPERTY system property. */
    public static Backend launch() throws Exception {
        Backend b = new Backend();
        System.setProperty(HOST_PROPERTY, b.start());
        trust();
        return b;
    }

    /** Start command: runs the server (on the port given as first argument, if any) until killed; prints its host. */
    public static void main(String[] args) throws Exception {
        Backend b = new Backend();
        if (args.length > 0) b.port = Integer.parseInt(args[0]);
        System.out.println(b.start());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- test hooks

    /** Every request answers code (e.g. 503) and sockets are closed with 4000+code while down; false brings it back. */
    public void setDown(boolean down) { setDown(down, 503); }

    public synchronized void setDown(boolean down, int code) {
        downCode = down ? code : 0;
        if (down) for (Account a : accounts.values()) for (Account.Session s : a.sessions) closeSockets(s, 4000 + code, "down");
    }

    public synchronized void createAccount(String email, String fullName, String password) {
        if (find(email) != null) throw new IllegalStateException("exists: " + email);
        newAccount(email, password, fullName);
    }

    public synchronized List<String> accounts() { return new ArrayList<>(accounts.keySet()); }

    /**
     * What the server holds for an account, as JSON: {user, home, resources: [...] (with their contents), pushIds:
     * {deviceId: pushId}, services: [...], confirmationMails, sessions, openSockets, queued (not yet seen)}; null for
     * an unknown e-mail.
     */
    public synchronized JsonObject state(String email) {
        Account a = find(email);
        if (a == null) return null;
        JsonArray res = new JsonArray();
        for (JsonObject r : a.res.values()) res.add(a.render(r, url(), 0));
        JsonObject push = new JsonObject();
        for (Map.Entry<String, String> p : a.pushIds.entrySet()) push.addProperty(p.getKey(), p.getValue());
        int sockets = 0, queued = 0;
        for (Account.Session s : a.sessions) { sockets += s.sockets.size(); queued += s.queue.size(); }
        JsonArray services = new JsonArray();
        for (JsonObject x : a.services) services.add(x.deepCopy());
        return Json.o("user", a.user(), "home", a.renderHome(url()), "resources", res, "pushIds", push,
                "services", services, "confirmationMails", a.confirmationMails, "sessions", a.sessions.size(),
                "openSockets", sockets, "queued", queued);
    }

    /** The bytes stored for a file resource (null when none). */
    public synchronized byte[] fileBytes(String email, String fileId) {
        Account.FileData f = need(email).files.get(fileId);
        return f == null ? null : f.data.clone();
    }

    /** Received feedback, each {email, text, date}. */
    public synchronized List<JsonObject> feedback() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : feedback) out.add(f.deepCopy());
        return out;
    }

    public synchronized void verifyEmail(String email) { need(email).verified = true; }

    /**
     * A change "made by another client": the activity (JSON, as the app would send it) is applied to the account's
     * data and what results is queued for every session of the account and sent at once on open sockets.
     * Returns the server's answer to that activity.
     */
    public synchronized String inject(String email, String activityJson) {
        Account a = need(email);
        JsonObject req = Json.parseObject(activityJson);
        if (Json.str(req, "_id") == null) req.addProperty("_id", Json.newId());
        Api.Result r = api.handle(a, null, req);
        broadcast(a, null, r.changes);
        return r.body.toString();
    }

    /** Queues one activity as it is (e.g. an edo#status ack) for every session of the account and sends it. */
    public synchronized void deliver(String email, String activityJson) {
        List<JsonObject> one = new ArrayList<>();
        one.add(Json.parseObject(activityJson));
        broadcast(need(email), null, one);
    }

    /** Makes every access token of the account stale: the next call gets 401 (refresh), the socket 4401. */
    public synchronized void expireAccessTokens(String email) {
        for (Account.Session s : need(email).sessions) {
            s.accessExp = 0;
            closeSockets(s, 4401, "stale token");
        }
    }

    /** Forgets every session of the account: its tokens get 403 (the app logs out), open sockets close with 4403. */
    public synchronized void revokeSessions(String email) {
        for (Account.Session s : new ArrayList<>(need(email).sessions)) endSession(s, 4403);
    }

    public synchronized void setAccessTokenMillis(long millis) { accessTokenMillis = millis; }

    /** Heartbeat period of the socket; applies from the next start(). */
    public synchronized void setHeartbeatMillis(long millis) { heartbeatMillis = millis; }

    // ---------------------------------------------------------------- routing

    private MockResponse route(RecordedRequest r) {
        if (downCode != 0) return status(downCode);
        String path = r.getPath();
        String query = "";
        int q = path.indexOf('?');
        if (q >= 0) {
            query = path.substring(q + 1);
            path = path.substring(0, q);
        }
        String m = r.getMethod();
        try {
            if (path.startsWith("/auth/")) return auth(m, path, query, r);
            if (path.equals("/api/v2/") || path.equals("/api/v2")) {
                if (!"POST".equals(m)) return status(405);
                return apiCall(r);
            }
            if (path.startsWith("/api/v2/export/")) return export(r, path.substring("/api/v2/export/".length()), param(query, "alt"));
            if (path.startsWith("/upload/")) return upload(r, path.substring("/upload/".length()));
            if (path.startsWith("/files/")) return download(r, path.substring("/files/".length()), param(query, "key"));
            if (path.equals("/ws")) return socket(r);
            return status(404);
        } catch (Http h) {
            return status(h.code);
        } catch (com.google.gson.JsonParseException | IllegalStateException bad) {
            return status(400);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return status(500);
        }
    }

    private static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    private static String param(String query, String name) {
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) {
                try { return URLDecoder.decode(kv.substring(eq + 1), "UTF-8"); } catch (Exception e) { return null; }
            }
        }
        return null;
    }

    private static String bearer(RecordedRequest r) {
        String h = r.getHeader("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
    }

    /** The session of the request's Bearer token: 403 when unknown, 401 when stale. */
    private synchronized Account.Session session(RecordedRequest r) {
        Account.Session s = byAccess.get(bearer(r));
        if (s == null) throw new Http(403);
        if (!s.access.equals(bearer(r)) || System.currentTimeMillis() > s.accessExp) throw new Http(401);
        return s;
    }

    private Account find(String email) { return email == null ? null : accounts.get(email.trim().toLowerCase(Locale.ROOT)); }

    private Account need(String email) {
        Account a = find(email);
        if (a == null) throw new IllegalArgumentException("no account " + email);
        return a;
    }

    // ---------------------------------------------------------------- /auth

    private MockResponse auth(String m, String path, String query, RecordedRequest r) {
        JsonObject in = r.getBodySize() > 0 ? Json.parseObject(r.getBody().readUtf8()) : new JsonObject();
        synchronized (this) {
            switch (m + " " + path) {
                case "POST /auth/signup": {
                    String email = Json.str(in, "email"), pw = Json.str(in, "password");
                    if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || pw == null || pw.length() < 8) return status(422);
                    if (find(email) != null) return status(400);
                    Account a = newAccount(email, pw, Json.str(in, "full_name"));
                    if (Json.bool(in, "defer_verification")) return json(200, login(a, in, true));
                    String state = Json.token();
                    pendingSignups.put(state, a.email);
                    return json(200, Json.o("state", state));
                }
                case "GET /auth/login": {
                    String email = pendingSignups.remove(String.valueOf(param(query, "state")));
                    return email == null || find(email) == null ? status(404) : json(200, login(find(email), in, true));
                }
                case "POST /auth/login": {
                    Account a = find(Json.str(in, "email"));
                    if (a == null) return status(404);
                    if (a.password == null || !a.password.equals(Json.str(in, "password"))) return status(401);
                    return json(200, login(a, in, false));
                }
                case "PUT /auth/login": {
                    Account.Session s = byRefresh.get(Json.str(in, "refresh_token"));
                    if (s == null) return status(403);
                    s.access = Json.token();
                    s.accessExp = System.currentTimeMillis() + accessTokenMillis;
                    byAccess.put(s.access, s);
                    return json(200, Json.o("access_token", s.access, "refresh_token", s.refresh));
                }
                case "POST /auth/login/google": {
                    String code = Json.str(in, "authentication_code");
                    if (code == null || code.isEmpty()) return status(401);
                    String email = Json.str(in, "email");
                    if (email == null || !email.contains("@")) email = "google-" + Integer.toHexString(code.hashCode()) + "@example.com";
                    Account a = find(email);
                    boolean created = a == null;
                    if (created) a = newAccount(email, null, Json.str(in, "full_name"));
                    a.verified = true;
                    return json(200, login(a, in, created));
                }
                default:
                    break;
            }
        }
        Account.Session s = session(r);
        synchronized (this) {
            Account a = s.account;
            switch (m + " " + path) {
                case "POST /auth/service/google": {
                    String code = Json.str(in, "authentication_code");
                    if (code == null || code.isEmpty()) return status(401);
                    linkGoogle(a, s, "calendar.write".equals(Json.str(in, "scope")) ? "calendar.write" : "calendar.read");
                    return json(200, new JsonObject());
                }
                case "GET /auth/email":
                    a.confirmationMails++;
                    return json(200, new JsonObject());
                case "POST /auth/logout": {
                    JsonObject dev = Json.obj(in, "device");
                    if (dev != null && Json.str(dev, "_id") != null) a.pushIds.remove(Json.str(dev, "_id"));
                    endSession(s, 1000);
                    return json(200, new JsonObject());
                }
                case "POST /auth/subscribe":
                    return status(402); // no purchase can be verified here: every account stays on the free plan
                case "POST /auth/unsubscribe":
                    return json(200, a.user()); // a free account has nothing to cancel
                case "POST /auth/activate":
                    return status(403); // no plan code is known here
                default:
                    return status(404);
            }
        }
    }

    private Account newAccount(String email, String password, String fullName) {
        Account a = new Account(email.trim(), password, fullName);
        accounts.put(a.email.toLowerCase(Locale.ROOT), a);
        return a;
    }

    /** A new session (one per login) and the LoginResult the app reads. */
    private JsonObject login(Account a, JsonObject in, boolean registration) {
        Account.Session s = new Account.Session(a);
        s.accessExp = System.currentTimeMillis() + accessTokenMillis;
        a.sessions.add(s);
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
        JsonObject dev = Json.obj(in, "device");
        if (dev != null) device(a, dev);
        return Json.o("access_token", s.access, "refresh_token", s.refresh, "user", a.user(), "home", a.renderHome(url()),
                "registration", registration);
    }

    private void endSession(Account.Session s, int closeCode) {
        byAccess.values().removeIf(x -> x == s);
        byRefresh.remove(s.refresh);
        s.account.sessions.remove(s);
        closeSockets(s, closeCode, "session ended");
    }

    /** Google Calendar linked: a service record and a (still empty) calendar of that account, read or write. */
    private void linkGoogle(Account a, Account.Session from, String scope) {
        long now = System.currentTimeMillis();
        a.services.removeIf(x -> "google".equals(Json.str(x, "type")));
        a.services.add(Json.o("_id", Json.newId(), "kind", "edo#service", "type", "google", "email", a.email,
                "status", "active", "scopes", Json.a("identity", scope), "cDate", now, "mDate", now));
        a.prefs.addProperty("syncCalendar", true);
        JsonObject cal = null;
        for (JsonObject r : a.res.values()) if ("edo#calendar".equals(Json.str(r, "kind")) && "google".equals(Json.str(r, "type"))) cal = r;
        if (cal == null) {
            cal = Json.o("_id", Json.newId(), "kind", "edo#calendar", "type", "google", "name", a.email,
                    "accountName", a.email, "outsource", true, "color", "#0b8043", "cDate", now);
            a.res.put(Json.str(cal, "_id"), cal);
        }
        cal.addProperty("role", "calendar.write".equals(scope) ? "write" : "read");
        cal.addProperty("mDate", now);
        List<JsonObject> sync = new ArrayList<>();
        sync.add(Api.act("sync", null, "edo#calendar", null)); // other clients reload their calendars
        broadcast(a, from, sync);
    }

    synchronized void device(Account a, JsonObject dev) {
        String id = Json.str(dev, "_id"), push = Json.str(dev, "push_id");
        if (id != null && push != null) a.pushIds.put(id, push);
    }

    synchronized void feedback(Account a, String text) {
        feedback.add(Json.o("email", a.email, "text", text, "date", System.currentTimeMillis()));
    }

    // ---------------------------------------------------------------- /api/v2

    private MockResponse apiCall(RecordedRequest r) {
        Account.Session s = session(r);
        JsonElement body = Json.parse(r.getBody().readUtf8());
        if (!body.isJsonObject()) return status(400);
        synchronized (this) {
            Api.Result res = api.handle(s.account, s, body.getAsJsonObject());
            broadcast(s.account, s, res.changes);
            return json(res.code, res.body);
        }
    }

    private MockResponse export(RecordedRequest r, String id, String alt) {
        Account.Session s = session(r);
        JsonObject res;
        synchronized (this) {
            res = s.account.render(id, url());
        }
        if (res == null) return status(404);
        if ("pdf".equals(alt)) {
            return new MockResponse().setHeader("Content-Type", "application/pdf")
                    .setHeader("Content-Disposition", "attachment; filename=\"" + id + ".pdf\"")
                    .setBody(new Buffer().write(Export.pdf(Export.lines(res))));
        }
        if (alt == null || "txt".equals(alt)) return new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(Export.text(res));
        return status(400);
    }

    private static final Pattern RANGE = Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)");

    /**
     * Upload: PUT or POST of the bytes (raw, or the first part of a multipart body); "Content-Range: bytes S-E/T"
     * places them at S. An empty body asks what is stored: 200 with "range: 0-LAST" (or no header when nothing is),
     * 409 with the file activity when complete. A finished upload answers 200 with the file, now with its
     * downloadUrl; an unfinished one 308 with the range.
     */
    private MockResponse upload(RecordedRequest r, String fileId) {
        Account.Session s = session(r);
        byte[] body = r.getBody().readByteArray();
        synchronized (this) {
            Account a = s.account;
            Account.FileData f = a.files.get(fileId);
            JsonObject it = a.res.get(fileId);
            if (f == null || it == null) return status(404);
            if (body.length > 0 && !f.complete) {
                String ct = r.getHeader("Content-Type");
                if (ct != null && ct.startsWith("multipart/")) body = firstPart(body, ct);
                Matcher cr = RANGE.matcher(String.valueOf(r.getHeader("Content-Range")));
                boolean ranged = cr.find();
                long expected = Json.lng(it, "size", 0);
                int at = ranged ? (int) Math.min(Long.parseLong(cr.group(1)), f.data.length)
                        : f.data.length > 0 && f.data.length + body.length == expected ? f.data.length : 0;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(f.data, 0, at);
                out.write(body, 0, body.length);
                f.data = out.toByteArray();
                long total = !ranged ? 0 : "*".equals(cr.group(3)) ? -1 : Long.parseLong(cr.group(3)); // 0: the body was the rest
                f.complete = total == 0 || (total > 0 && f.data.length >= total);
                if (f.complete) {
                    JsonObject x = fileActivity(a, fileId, "upload");
                    List<JsonObject> changes = new ArrayList<>();
                    JsonObject ins = fileActivity(a, fileId, "insert");
                    String loc = Account.parentLocation(it);
                    if (loc != null) ins.addProperty("se", loc);
                    changes.add(ins);
                    broadcast(a, s, changes);
                    return json(200, x);
                }
            } else if (f.complete) {
                return json(409, fileActivity(a, fileId, "upload"));
            }
            MockResponse resp = new MockResponse().setResponseCode(body.length > 0 ? 308 : 200);
            if (f.data.length > 0) resp.setHeader("range", "0-" + (f.data.length - 1));
            return resp;
        }
    }

    private JsonObject fileActivity(Account a, String fileId, String e) {
        JsonObject x = Api.act(e, null, "edo#file", fileId);
        x.add("entity", a.render(fileId, url()));
        return x;
    }

    private static byte[] firstPart(byte[] body, String contentType) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return body;
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").trim();
        String s = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
        int start = s.indexOf(boundary);
        int headEnd = start < 0 ? -1 : s.indexOf("\r\n\r\n", start);
        int end = headEnd < 0 ? -1 : s.indexOf("\r\n" + boundary, headEnd + 4);
        return end < 0 ? body : s.substring(headEnd + 4, end).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Download: /files/{accountId}/{fileId}?key=... (the key stands in for a signed URL; no header needed). */
    private MockResponse download(RecordedRequest r, String rest, String key) {
        String[] parts = rest.split("/");
        if (parts.length != 2) return status(404);
        synchronized (this) {
            for (Account a : accounts.values()) {
                if (!a.id.equals(parts[0])) continue;
                Account.FileData f = a.files.get(parts[1]);
                if (f == null || !f.complete || !f.key.equals(key)) return status(404);
                String mime = Json.str(a.res.get(parts[1]), "mimeType");
                return new MockResponse().setHeader("Content-Type", mime == null ? "application/octet-stream" : mime)
                        .setBody(new Buffer().write(f.data));
            }
        }
        return status(404);
    }

    // ---------------------------------------------------------------- /ws

    private MockResponse socket(RecordedRequest r) {
        final Account.Session s;
        final int refuse;
        synchronized (this) {
            Account.Session found = byAccess.get(bearer(r));
            s = found;
            refuse = found == null ? 4403 : (!found.access.equals(bearer(r)) || System.currentTimeMillis() > found.accessExp) ? 4401 : 0;
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                synchronized (Backend.this) { openSockets.add(ws); }
                if (refuse != 0) {
                    ws.close(refuse, refuse == 4401 ? "stale token" : "unknown token");
                    return;
                }
                synchronized (Backend.this) {
                    if (!s.account.sessions.contains(s)) {
                        ws.close(4403, "session ended");
                        return;
                    }
                    s.sockets.add(ws);
                    JsonObject ch = Api.act("insert", null, "edo#channel", null);
                    ch.add("entity", Json.o("kind", "edo#channel", "queueSize", s.queue.size(), "isNew", !s.channelOpened));
                    s.channelOpened = true;
                    ws.send(ch.toString());
                    if (!s.queue.isEmpty()) {
                        ws.send(Json.a(s.queue.toArray()).toString());
                    }
                }
            }

            @Override public void onMessage(WebSocket ws, String text) {
                if (refuse != 0 || "hb".equals(text)) return;
                JsonElement e;
                try { e = Json.parse(text); } catch (RuntimeException bad) { return; }
                if (!e.isJsonObject()) return;
                JsonObject req = e.getAsJsonObject();
                synchronized (Backend.this) {
                    if ("edo#channel".equals(Json.str(req, "ek"))) {
                        s.lastChannelInfo = Json.obj(req, "entity");
                        return;
                    }
                    Api.Result res = api.handle(s.account, s, req);
                    broadcast(s.account, s, res.changes);
                    String ev = Json.str(req, "e");
                    if (res.code != 200) ws.send(res.body.toString());
                    if (Json.str(req, "_id") != null && !"seen".equals(ev) && !"delivered".equals(ev)) {
                        JsonObject ack = Api.act("ack", null, "edo#activity", null);
                        ack.addProperty("_id", Json.str(req, "_id"));
                        ws.send(ack.toString());
                    }
                }
            }

            @Override public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                synchronized (Backend.this) { if (s != null) s.sockets.remove(ws); }
            }

            @Override public void onClosed(WebSocket ws, int code, String reason) { forget(ws); }

            @Override public void onFailure(WebSocket ws, Throwable t, Response response) { forget(ws); }

            private void forget(WebSocket ws) {
                synchronized (Backend.this) {
                    openSockets.remove(ws);
                    if (s != null) s.sockets.remove(ws);
                }
            }
        });
    }

    private synchronized void beat() {
        for (Account a : accounts.values()) for (Account.Session s : a.sessions) for (WebSocket ws : s.sockets) ws.send("hb");
    }

    /** Closes with code; a client that does not answer the close within 2 s is cut off. */
    private void closeSockets(Account.Session s, int code, String reason) {
        for (WebSocket ws : new ArrayList<>(s.sockets)) {
            ws.close(code, reason);
            if (heartbeat != null) heartbeat.schedule(() -> drop(ws), 2, TimeUnit.SECONDS);
        }
        s.sockets.clear();
    }

    /** Ends the connection under a server-side socket (OkHttp's cancel() needs a client call). */
    private synchronized void drop(WebSocket ws) {
        if (openSockets.remove(ws) && ws instanceof RealWebSocket) ((RealWebSocket) ws).failWebSocket(new IOException("closed by server"), null);
    }

    /** Queues the changes (fresh ids) for every session of the account but the one that made them, and sends them. */
    synchronized void broadcast(Account a, Account.Session origin, List<JsonObject> changes) {
        for (Account.Session s : a.sessions) {
            if (s == origin) continue;
            for (JsonObject c : changes) {
                JsonObject x = c.deepCopy();
                x.addProperty("_id", Json.newId());
                s.queue.add(x);
                for (WebSocket ws : s.sockets) ws.send(x.toString());
            }
        }
    }

    /** The app saw activity id: it and everything queued before it leave the session's queue. */
    synchronized void seen(Account.Session s, String id) {
        int at = -1;
        for (int i = 0; i < s.queue.size(); i++) if (id.equals(Json.str(s.queue.get(i), "_id"))) at = i;
        if (at >= 0) s.queue.subList(0, at + 1).clear();
    }
}
