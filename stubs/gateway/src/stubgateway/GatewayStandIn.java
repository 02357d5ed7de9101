// Stand-in for the video gateway: a loopback HTTP(S) server (JDK only) that answers the app's gateway
// requests from its own small data file and the requests it receives.
package stubgateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public final class GatewayStandIn {
    private static final DateTimeFormatter ISO_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String REALM = "stand-in gateway";
    private static final long MAX_HOLD_MS = 14000, LIVE_FRAME_MS = 150, PAUSED_FRAME_MS = 1000, STEP_MS = 200;
    private static final Set<String> OWN_KEYS = Set.of("presets", "audioOut", "events");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static File keystore;

    private final Object lock = new Object();
    private HttpServer http;
    private ExecutorService pool;
    private boolean https;
    private String digestUser, digestPassword;
    private final Set<String> digestNonces = new HashSet<>();
    private final Deque<String> requests = new ArrayDeque<>();
    private final Deque<String> posted = new ArrayDeque<>(); // requests with a JSON body, each as "METHOD path?query body"
    private final Map<String, Long> audioBytes = new HashMap<>();
    private Map<String, Object> gateway;
    private final Map<String, Srv> servers = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Group> groups = new HashMap<>();
    private final Map<String, Stream> streams = new HashMap<>();
    private final List<String[]> changes = new ArrayList<>(); // {category, serverId, op, id}; index + 1 is its sequence number

    private static final class Srv { String id, name; Map<String, Object> users; List<Object> authTypes, savedViews; boolean away;
        final Map<String, Cam> cams = new LinkedHashMap<>(); final Map<String, Alarm> alarms = new LinkedHashMap<>(); }
    private static final class Cam { String id, serverId, name; Map<String, Object> info; boolean away, audio; List<Object> presets;
        final TreeSet<String> events = new TreeSet<>(); // "timestamp type"
        double pan = 0.5, tilt = 0.5, zoom = 1, vx, vy, vz; long moveStart; }
    private static final class Alarm { String id, serverId, state, assignedTo; Map<String, Object> data; final List<Instant> activations = new ArrayList<>(); Instant changed;
        final List<String> updates = new ArrayList<>(); }
    private static final class Login { String nonce, user; boolean authed; }
    private static final class Session { String id, clientId; long cursor; String liveGroup, playGroup;
        final Map<String, Login> logins = new HashMap<>(); final Set<String> alarmsSent = new HashSet<>(); final Map<String, String> pushTokens = new LinkedHashMap<>(); }
    private static final class Group { String id, sessionId, mode; double speed; Instant base = Instant.now(); long baseWall = ms(); int version; }
    private static final class Stream { String id, sessionId, groupId, serverId, cameraId; double[] src; int w, h, q, seenVersion = -1; long lastFrame; }
    @SuppressWarnings("serial")
    private static final class Fail extends RuntimeException { final int status, code;
        Fail(int status, int code, String msg) { super(msg); this.status = status; this.code = code; } }

    // ------------------------------------------------------------------ public API for tests

    /** Starts on 127.0.0.1 (port 0 = a free one); digestUser null = no Digest. Returns the bound port. */
    public int start(int port, String dataFile, boolean https, String digestUser, String digestPassword) throws IOException {
        System.setProperty("java.awt.headless", "true");
        load(Json.obj(Json.parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))));
        this.https = https;
        this.digestUser = digestUser;
        this.digestPassword = digestPassword == null ? "" : digestPassword;
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        if (https) {
            HttpsServer s = HttpsServer.create(addr, 128);
            SSLContext ctx = sslContext();
            s.setHttpsConfigurator(new HttpsConfigurator(ctx) {
                @Override public void configure(HttpsParameters p) {
                    SSLParameters sp = ctx.getDefaultSSLParameters();
                    sp.setProtocols(new String[] {"TLSv1.2"});
                    p.setSSLParameters(sp);
                }
            });
            http = s;
        } else {
            // A connection that sends no request line in 2 s (a TLS hello) is dropped, as plain HTTP servers do.
            System.setProperty("sun.net.httpserver.maxReqTime", "2");
            http = HttpServer.create(addr, 128);
        }
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-gateway"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        synchronized (lock) { lock.notifyAll(); }
    }

    /** A new activation of the alarm: state active, unassigned, pushed to every session's next poll. */
    public void triggerAlarm(String alarmId) {
        synchronized (lock) {
            Alarm a = null;
            for (Srv v : servers.values()) if (v.alarms.containsKey(alarmId)) a = v.alarms.get(alarmId);
            if (a == null) throw new IllegalArgumentException("no alarm " + alarmId);
            Instant now = Instant.now();
            a.activations.add(now);
            a.state = "active";
            a.assignedTo = null;
            a.changed = now;
            change("alarms", a.serverId, "modified", a.id);
        }
    }

    /** The alarm deleted from the gateway: gone from its server, "removed" in every session's next poll. */
    public void removeAlarm(String alarmId) {
        synchronized (lock) {
            for (Srv v : servers.values()) if (v.alarms.remove(alarmId) != null) { change("alarms", v.id, "removed", alarmId); return; }
            throw new IllegalArgumentException("no alarm " + alarmId);
        }
    }

    /** The update bodies the alarm received, oldest first. */
    public List<String> alarmUpdates(String alarmId) {
        synchronized (lock) {
            for (Srv v : servers.values()) if (v.alarms.containsKey(alarmId)) return new ArrayList<>(v.alarms.get(alarmId).updates);
            throw new IllegalArgumentException("no alarm " + alarmId);
        }
    }

    /** Forgets every session, as a gateway restart does; held long polls fail with -10000. */
    public void dropSessions() {
        synchronized (lock) { sessions.clear(); lock.notifyAll(); }
    }

    /** The version /info reports from now on (below 5.4 the app does not long-poll /notifications). */
    public void setVersion(String version) {
        synchronized (lock) { gateway.put("version", version); }
    }

    /** Takes a camera away (inactive, not connected, live images refused) or brings it back. */
    public void setCameraAway(String cameraId, boolean away) {
        synchronized (lock) {
            Cam c = camById(cameraId);
            c.away = away;
            change("cameras", c.serverId, "modified", c.id);
        }
    }

    /** Takes a server away (Offline, its logins dropped, its requests refused) or brings it back. */
    public void setServerAway(String serverId, boolean away) {
        synchronized (lock) {
            Srv v = servers.get(serverId);
            if (v == null) throw new IllegalArgumentException("no server " + serverId);
            v.away = away;
            for (Session s : sessions.values()) { s.logins.remove(serverId); s.alarmsSent.remove(serverId); }
            change("servers", serverId, "modified", serverId);
        }
    }

    /** Deletes a saved view, pushed to every session's next poll. */
    public void removeSavedView(String savedViewId) {
        synchronized (lock) {
            for (Srv v : servers.values()) {
                if (v.savedViews.removeIf(o -> savedViewId.equals(Json.obj(o).get("id")))) { change("savedviews", v.id, "removed", savedViewId); return; }
            }
            throw new IllegalArgumentException("no saved view " + savedViewId);
        }
    }

    public long audioBytes(String cameraId) {
        synchronized (lock) { return audioBytes.getOrDefault(cameraId, 0L); }
    }

    /** The last requests received (oldest first), each as "METHOD path?query". */
    public List<String> requests() {
        synchronized (lock) { return new ArrayList<>(requests); }
    }

    /** The last requests that carried a JSON body (oldest first), each as "METHOD path?query body". */
    public List<String> posted() {
        synchronized (lock) { return new ArrayList<>(posted); }
    }

    /** Each kept push registration as "token clientType [notificationTypes]". */
    public List<String> pushTokens() {
        synchronized (lock) {
            List<String> all = new ArrayList<>();
            for (Session s : sessions.values()) s.pushTokens.forEach((t, d) -> all.add(t + " " + d));
            return all;
        }
    }

    /** Each open session as "sessionId clientId". */
    public List<String> sessions() {
        synchronized (lock) {
            List<String> all = new ArrayList<>();
            for (Session s : sessions.values()) all.add(s.id + " " + s.clientId);
            return all;
        }
    }

    /** Usage: port dataFile [--http] [--digest user password]; then control lines on standard input. */
    public static void main(String[] args) throws Exception {
        boolean tls = true;
        String user = null, pass = null;
        for (int k = 2; k < args.length; k++) {
            if (args[k].equals("--http")) tls = false;
            else if (args[k].equals("--https")) tls = true;
            else if (args[k].equals("--digest")) { user = args[++k]; pass = args[++k]; }
        }
        GatewayStandIn g = new GatewayStandIn();
        int port = g.start(Integer.parseInt(args[0]), args[1], tls, user, pass);
        System.out.println("stand-in gateway on " + (tls ? "https" : "http") + "://127.0.0.1:" + port + (user != null ? " (digest " + user + ")" : ""));
        System.out.println("control: alarm ID [remove|updates] | camera ID away|back | server ID away|back | savedview ID remove | audio CAMID"
                + " | requests [N] | posted [N] | push | sessions [drop] | version V | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] a = line.trim().split("\\s+");
            try {
                switch (a[0]) {
                    case "alarm":
                        if (a.length > 2 && a[2].equals("updates")) g.alarmUpdates(a[1]).forEach(System.out::println);
                        else if (a.length > 2 && a[2].equals("remove")) g.removeAlarm(a[1]);
                        else g.triggerAlarm(a[1]);
                        System.out.println("ok");
                        break;
                    case "version": g.setVersion(a[1]); System.out.println("ok"); break;
                    case "camera": g.setCameraAway(a[1], a[2].equals("away")); System.out.println("ok"); break;
                    case "server": g.setServerAway(a[1], a[2].equals("away")); System.out.println("ok"); break;
                    case "savedview": g.removeSavedView(a[1]); System.out.println("ok"); break;
                    case "audio": System.out.println(g.audioBytes(a[1])); break;
                    case "push": g.pushTokens().forEach(System.out::println); break;
                    case "sessions":
                        if (a.length > 1 && a[1].equals("drop")) { g.dropSessions(); System.out.println("ok"); }
                        else g.sessions().forEach(System.out::println);
                        break;
                    case "requests": case "posted": {
                        List<String> r = a[0].equals("posted") ? g.posted() : g.requests();
                        int n = a.length > 1 ? Integer.parseInt(a[1]) : 20;
                        r.subList(Math.max(0, r.size() - n), r.size()).forEach(System.out::println);
                        break;
                    }
                    case "quit": g.stop(); System.exit(0); break;
                    case "": break;
                    default: System.out.println("unknown command");
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
            System.out.println("."); // ends each answer
        }
        Thread.currentThread().join(); // standard input closed: keep serving
    }

    // ------------------------------------------------------------------ data

    private void load(Map<String, Object> d) {
        Instant now = Instant.now();
        gateway = Json.obj(d.get("gateway"));
        for (Object so : Json.list(d.get("servers"))) {
            Map<String, Object> sm = Json.obj(so);
            Srv v = new Srv();
            v.id = Json.str(sm.get("id"), "");
            v.name = Json.str(sm.get("name"), v.id);
            v.users = Json.obj(sm.get("users"));
            v.authTypes = Json.list(sm.get("authenticationTypes"));
            v.savedViews = Json.list(sm.get("savedViews"));
            for (Object co : Json.list(sm.get("cameras"))) {
                Map<String, Object> cm = Json.obj(co);
                Cam c = new Cam();
                c.id = Json.str(cm.get("id"), "");
                c.serverId = v.id;
                c.name = Json.str(cm.get("name"), c.id);
                c.info = cm;
                c.audio = Boolean.TRUE.equals(cm.get("audioOut"));
                c.presets = Json.list(cm.get("presets"));
                for (Object eo : Json.list(cm.get("events"))) {
                    Map<String, Object> em = Json.obj(eo);
                    Instant t = em.containsKey("at") ? parseTime(Json.str(em.get("at"), ""))
                            : now.minusMillis((long) (Json.num(em.get("minutesAgo"), 0) * 60000));
                    c.events.add(ISO_MS.format(t) + " " + Json.str(em.get("type"), "Unknown"));
                }
                v.cams.put(c.id, c);
            }
            for (Object ao : Json.list(sm.get("alarms"))) {
                Map<String, Object> am = Json.obj(ao);
                Alarm a = new Alarm();
                a.id = Json.str(am.get("id"), "");
                a.serverId = v.id;
                a.data = am;
                a.state = Json.str(am.get("state"), "active");
                a.assignedTo = (String) am.get("assignedTo");
                for (Object m : Json.list(am.get("activatedMinutesAgo"))) a.activations.add(now.minusMillis((long) (Json.num(m, 0) * 60000)));
                a.activations.sort(null);
                a.changed = a.activations.isEmpty() ? now : a.activations.get(a.activations.size() - 1);
                v.alarms.put(a.id, a);
            }
            servers.put(v.id, v);
        }
    }

    private Cam camById(String cameraId) {
        for (Srv v : servers.values()) if (v.cams.containsKey(cameraId)) return v.cams.get(cameraId);
        throw new IllegalArgumentException("no camera " + cameraId);
    }

    private void change(String category, String serverId, String op, String id) {
        changes.add(new String[] {category, serverId, op, id});
        lock.notifyAll();
    }

    private Map<String, Object> serverJson(Srv v) {
        return map("id", v.id, "name", v.name, "status", v.away ? "Offline" : "Online");
    }

    private Map<String, Object> camJson(Cam c) {
        Map<String, Object> m = new LinkedHashMap<>(c.info);
        m.keySet().removeAll(OWN_KEYS);
        if (c.away) { m.put("active", false); m.put("connected", false); }
        return m;
    }

    private Map<String, Object> alarmJson(Alarm a, Session s) {
        List<Object> acts = new ArrayList<>();
        for (Instant t : a.activations) acts.add(0, ISO_MS.format(t)); // newest first, the order the app reads them in
        Login l = s == null ? null : s.logins.get(a.serverId);
        return map("id", a.id, "name", Json.str(a.data.get("name"), a.id), "reportingNvrId", a.serverId,
                "associatedDevices", Json.list(a.data.get("associatedDevices")), "activations", acts,
                "isAssignedToCurrentUser", a.assignedTo != null && l != null && a.assignedTo.equals(l.user),
                "timeOfLastStateChange", ISO_MS.format(a.changed), "type", Json.str(a.data.get("type"), "normal"),
                "state", a.state, "priority", (long) Json.num(a.data.get("priority"), 4));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath(), rawQuery = ex.getRequestURI().getRawQuery();
            if (digestUser != null && !digestOk(ex, method)) {
                String nonce = hex(16);
                synchronized (lock) { digestNonces.add(nonce); }
                ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce
                        + "\", opaque=\"" + hex(8) + "\", algorithm=MD5");
                send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.US_ASCII), null);
                return;
            }
            synchronized (lock) {
                String line = method + " " + path + (rawQuery == null ? "" : "?" + rawQuery);
                requests.add(line);
                while (requests.size() > 1000) requests.removeFirst();
                if (body.length > 0 && body[0] == '{') posted.add(line + " " + new String(body, StandardCharsets.ISO_8859_1));
                while (posted.size() > 1000) posted.removeFirst();
            }
            Map<String, String> q = new HashMap<>();
            if (rawQuery != null) for (String kv : rawQuery.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(decode(kv.substring(0, eq)).trim(), decode(kv.substring(eq + 1)).trim());
            }
            List<String> seg = new ArrayList<>();
            for (String p : path.split("/")) if (!p.isEmpty()) seg.add(decode(p));
            String text = new String(body, StandardCharsets.UTF_8);
            if (text.indexOf('\uFFFD') >= 0) text = new String(body, StandardCharsets.ISO_8859_1);
            route(ex, method, seg, q, text, body);
        } catch (Fail f) {
            sendJson(ex, f.status, map("code", (long) f.code, "message", f.getMessage()));
        } catch (IllegalArgumentException | ClassCastException | IndexOutOfBoundsException e) {
            sendJson(ex, 400, map("code", -10100L, "message", "parameter invalid: " + e.getMessage()));
        } catch (Exception e) {
            sendJson(ex, 500, map("code", -1L, "message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String m, List<String> p, Map<String, String> q, String text, byte[] body) throws Exception {
        int n = p.size();
        String p0 = n > 0 ? p.get(0) : "";
        if (m.equals("GET") && n == 1 && p0.equals("info")) {
            admit();
            sendJson(ex, 200, map("name", gateway.get("name"), "version", gateway.get("version"), "id", gateway.get("id")));
        } else if (m.equals("GET") && n == 1 && p0.equals("server")) {
            List<Object> l = new ArrayList<>();
            synchronized (lock) { for (Srv v : servers.values()) l.add(serverJson(v)); }
            sendJson(ex, 200, map("servers", l));
        } else if (p0.equals("session")) {
            sendJson(ex, 200, session(m, p, q, text));
        } else if (m.equals("GET") && n == 1 && p0.equals("notifications")) {
            sendJson(ex, 200, notifications(q));
        } else if (m.equals("POST") && p0.equals("streamGroup") && n <= 2) {
            sendJson(ex, 200, streamGroup(p, q, Json.obj(Json.parse(text))));
        } else if (p0.equals("stream") && n == 3 && p.get(2).equals("image") && m.equals("GET")) {
            streamImage(ex, p.get(1), q);
        } else if (p0.equals("stream")) {
            sendJson(ex, 200, stream(m, p, q, text));
        } else if (p0.equals("server") && n >= 3) {
            serverRoute(ex, m, p, q, text, body);
        } else {
            throw new Fail(404, -10100, "no such route");
        }
    }

    private Map<String, Object> session(String m, List<String> p, Map<String, String> q, String text) {
        synchronized (lock) {
            if (p.size() == 1 && m.equals("POST")) {
                Session s;
                if (q.containsKey("s")) s = session(q.get("s"));
                else {
                    admit();
                    s = new Session();
                    s.id = java.util.UUID.randomUUID().toString();
                    s.clientId = Json.str(Json.obj(Json.parse(text)).get("clientId"), null);
                    s.cursor = changes.size();
                    sessions.put(s.id, s);
                }
                List<Object> rsp = new ArrayList<>();
                for (Object o : Json.list(Json.obj(Json.parse(text)).get("addReqList"))) {
                    Map<String, Object> r = Json.obj(o);
                    String sid = Json.str(r.get("serverId"), "");
                    Srv v = servers.get(sid);
                    int code = v == null ? -10001 : v.away ? -200 : 0;
                    Map<String, Object> e = map("serverId", sid);
                    if (code == 0) {
                        Login l = new Login();
                        l.nonce = hex(16);
                        l.user = Json.str(r.get("userName"), "");
                        s.logins.put(sid, l);
                        s.alarmsSent.remove(sid);
                        List<Object> types = new ArrayList<>(v.authTypes);
                        if (!https) types.remove("Clear");
                        e.put("nonce", l.nonce);
                        e.put("authenticationTypes", types);
                    }
                    e.put("error", map("code", (long) code, "message", code == 0 ? "" : code == -200 ? "server disconnected" : "server invalid"));
                    rsp.add(e);
                }
                return map("sessionId", s.id, "addRspList", rsp);
            }
            Session s = session(p.get(1));
            if (p.size() == 2 && m.equals("POST")) {
                List<Object> rsp = new ArrayList<>();
                for (Object o : Json.list(Json.obj(Json.parse(text)).get("authReqList"))) {
                    Map<String, Object> r = Json.obj(o);
                    String sid = Json.str(r.get("serverId"), "");
                    Srv v = servers.get(sid);
                    Login l = s.logins.get(sid);
                    int code;
                    if (v == null || l == null) code = -10001;
                    else if (v.away) code = -200;
                    else {
                        Object pw = v.users.get(l.user);
                        String given = Json.str(r.get("passwordHash"), "");
                        boolean clear = "Clear".equals(r.get("authenticationType"));
                        boolean ok = pw != null && (clear ? https && v.authTypes.contains("Clear") && given.equals(pw)
                                : given.equalsIgnoreCase(sha1(sha1(pw.toString()) + l.nonce)));
                        code = ok ? 0 : -10201;
                        l.authed = ok;
                    }
                    rsp.add(map("serverId", sid, "error", map("code", (long) code, "message", code == 0 ? "" : "authentication failed")));
                }
                lock.notifyAll();
                return map("authRspList", rsp);
            }
            if (p.size() == 2 && m.equals("DELETE")) {
                sessions.remove(s.id);
                groups.values().removeIf(g -> g.sessionId.equals(s.id));
                streams.values().removeIf(st -> st.sessionId.equals(s.id));
                lock.notifyAll();
                return map();
            }
            if (p.size() == 3 && p.get(2).equals("push") && m.equals("POST")) {
                Map<String, Object> r = Json.obj(Json.parse(text));
                String token = Json.str(r.get("token"), "");
                if (token.isEmpty()) throw new Fail(400, -10100, "token missing");
                s.pushTokens.put(token, Json.str(r.get("clientType"), "") + " " + Json.list(r.get("notificationTypes")));
                return map();
            }
            if (p.size() == 4 && p.get(2).equals("push") && m.equals("DELETE")) {
                s.pushTokens.remove(p.get(3));
                return map();
            }
            throw new Fail(404, -10100, "no such route");
        }
    }

    /** Refuses a client as a gateway does: -10005 below API version 5, -10205 once its sessions reach "maxClients". */
    private void admit() {
        if (Json.num(Json.str(gateway.get("version"), "0").split("\\.")[0], 0) < 5) throw new Fail(400, -10005, "gateway incompatible");
        synchronized (lock) {
            if (gateway.containsKey("maxClients") && sessions.size() >= Json.num(gateway.get("maxClients"), 0)) throw new Fail(403, -10205, "maximum number of clients reached");
        }
    }

    private Session session(String sid) {
        Session s = sid == null ? null : sessions.get(sid);
        if (s == null) throw new Fail(404, -10000, "session invalid");
        return s;
    }

    /** The server, checked for existence, presence and this session's login. */
    private Srv loggedIn(Session s, String serverId) {
        Srv v = servers.get(serverId);
        if (v == null) throw new Fail(404, -10001, "server invalid");
        if (v.away) throw new Fail(503, -200, "server disconnected");
        Login l = s.logins.get(serverId);
        if (l == null || !l.authed) throw new Fail(403, -201, "not logged in to server");
        return v;
    }

    private Cam cam(Srv v, String cameraId) {
        Cam c = v.cams.get(cameraId);
        if (c == null) throw new Fail(404, -10002, "camera invalid");
        return c;
    }

    // ------------------------------------------------------------------ notifications

    private Map<String, Object> notifications(Map<String, String> q) throws InterruptedException {
        Set<String> include = new HashSet<>(Arrays.asList(q.getOrDefault("include", "alarms,servers,cameras,savedviews").split(",")));
        long deadline = ms() + Math.min(MAX_HOLD_MS, Math.max(0, (long) Json.num(q.get("to"), 10000)));
        synchronized (lock) {
            Session s = session(q.get("s"));
            while (true) {
                if (!sessions.containsKey(s.id)) throw new Fail(404, -10000, "session invalid");
                Map<String, Object> out = pendingChanges(s, include);
                long left = deadline - ms();
                if (!out.isEmpty() || left <= 0) return out;
                lock.wait(left);
            }
        }
    }

    private Map<String, Object> pendingChanges(Session s, Set<String> include) {
        Map<String, Object> out = new LinkedHashMap<>();
        Set<String> fullAlarms = new HashSet<>();
        for (Srv v : servers.values()) {
            Login l = s.logins.get(v.id);
            if (l != null && l.authed && include.contains("alarms") && s.alarmsSent.add(v.id)) {
                fullAlarms.add(v.id);
                for (Alarm a : v.alarms.values()) addChange(out, "alarms", v.id, "added", alarmJson(a, s));
            }
        }
        Map<String, String[]> net = new LinkedHashMap<>();
        for (int k = (int) s.cursor; k < changes.size(); k++) {
            String[] c = changes.get(k);
            String key = c[0] + "|" + c[1] + "|" + c[3];
            String[] prev = net.get(key);
            String op = !c[2].equals("removed") && prev != null && prev[2].equals("added") ? "added" : c[2];
            net.put(key, new String[] {c[0], c[1], op, c[3]});
        }
        s.cursor = changes.size();
        for (String[] c : net.values()) {
            String cat = c[0], sid = c[1];
            Srv v = servers.get(sid);
            Login l = s.logins.get(sid);
            if (v == null || !include.contains(cat) || fullAlarms.contains(sid) && cat.equals("alarms")) continue;
            if (!cat.equals("servers") && (l == null || !l.authed)) continue;
            Object obj = c[2].equals("removed") ? c[3] : cat.equals("servers") ? serverJson(v)
                    : cat.equals("cameras") ? camJson(v.cams.get(c[3])) : cat.equals("alarms") ? alarmJson(v.alarms.get(c[3]), s) : null;
            if (cat.equals("savedviews")) for (Object sv : v.savedViews) if (c[3].equals(Json.obj(sv).get("id"))) obj = sv;
            if (obj != null) addChange(out, cat, sid, c[2], obj);
        }
        return out;
    }

    private static void addChange(Map<String, Object> out, String cat, String serverId, String op, Object obj) {
        Map<String, Object> set;
        if (cat.equals("servers")) {
            set = Json.obj(out.computeIfAbsent(cat, k -> new LinkedHashMap<String, Object>()));
        } else {
            List<Object> l = Json.list(out.computeIfAbsent(cat, k -> new ArrayList<Object>()));
            set = null;
            for (Object o : l) if (serverId.equals(Json.obj(o).get("serverId"))) set = Json.obj(o);
            if (set == null) { set = map("serverId", serverId); l.add(set); }
        }
        Json.list(set.computeIfAbsent(op, k -> new ArrayList<Object>())).add(obj);
    }

    // ------------------------------------------------------------------ stream groups and streams

    private Map<String, Object> streamGroup(List<String> p, Map<String, String> q, Map<String, Object> b) {
        synchronized (lock) {
            Session s = session(q.get("s"));
            Group g;
            if (p.size() == 1) {
                String mode = Json.str(b.get("mode"), "");
                if (!mode.equals("live") && !mode.equals("play")) throw new Fail(400, -10100, "mode must be live or play");
                String gid = mode.equals("live") ? s.liveGroup : s.playGroup;
                g = gid == null ? null : groups.get(gid);
                if (g == null) {
                    g = new Group();
                    g.id = java.util.UUID.randomUUID().toString();
                    g.sessionId = s.id;
                    g.mode = mode;
                    g.speed = mode.equals("live") ? 1 : 0;
                    groups.put(g.id, g);
                    if (mode.equals("live")) s.liveGroup = g.id; else s.playGroup = g.id;
                }
            } else {
                g = groups.get(p.get(1));
                if (g == null || !g.sessionId.equals(s.id)) throw new Fail(404, -10003, "stream group invalid");
                if (g.mode.equals("play")) {
                    long now = ms();
                    Instant pos = position(g, now);
                    Instant t = b.containsKey("time") ? parseTime(Json.str(b.get("time"), "")) : null;
                    int step = (int) Json.num(b.get("step"), 0);
                    g.base = t != null ? t : pos.plusMillis(step * STEP_MS);
                    g.baseWall = now;
                    g.speed = step != 0 ? 0 : Json.num(b.get("speed"), g.speed);
                    g.version++;
                    lock.notifyAll();
                }
            }
            Instant t = g.mode.equals("live") ? Instant.now() : position(g, ms());
            return map("id", g.id, "maxSpeed", Json.num(gateway.get("maxSpeed"), 8),
                    "state", map("mode", g.mode, "time", ISO_MS.format(t), "speed", g.speed));
        }
    }

    private static Instant position(Group g, long now) {
        Instant pos = g.base.plusMillis((long) (g.speed * (now - g.baseWall)));
        Instant live = Instant.ofEpochMilli(now);
        return pos.isAfter(live) ? live : pos;
    }

    private Map<String, Object> stream(String m, List<String> p, Map<String, String> q, String text) {
        synchronized (lock) {
            Session s = session(q.get("s"));
            if (p.size() == 1 && m.equals("POST")) {
                Map<String, Object> b = Json.obj(Json.parse(text));
                Group g = groups.get(Json.str(b.get("streamGroupId"), ""));
                if (g == null || !g.sessionId.equals(s.id)) throw new Fail(404, -10003, "stream group invalid");
                Srv v = loggedIn(s, Json.str(b.get("serverId"), ""));
                Cam c = cam(v, Json.str(b.get("cameraId"), ""));
                if (g.mode.equals("live") ? c.away : !Boolean.TRUE.equals(c.info.get("recordedData"))) throw new Fail(404, -10006, "camera not active");
                Stream st = new Stream();
                st.id = java.util.UUID.randomUUID().toString();
                st.sessionId = s.id;
                st.groupId = g.id;
                st.serverId = v.id;
                st.cameraId = c.id;
                params(st, Json.obj(b.get("params")), c);
                streams.put(st.id, st);
                return map("id", st.id, "streamGroupId", g.id, "serverId", v.id, "cameraId", c.id);
            }
            Stream st = streams.get(p.get(1));
            if (st == null || !st.sessionId.equals(s.id)) throw new Fail(404, -10004, "stream invalid");
            if (p.size() == 3 && p.get(2).equals("params") && m.equals("POST")) {
                params(st, Json.obj(Json.parse(text)), servers.get(st.serverId).cams.get(st.cameraId));
                lock.notifyAll();
                return map();
            }
            if (p.size() == 2 && m.equals("DELETE")) {
                streams.remove(st.id);
                lock.notifyAll();
                return map();
            }
            throw new Fail(404, -10100, "no such route");
        }
    }

    private static void params(Stream st, Map<String, Object> pm, Cam c) {
        Map<String, Object> r = Json.obj(pm.get("sourceRect"));
        st.src = new double[] {Json.num(r.get("l"), 0), Json.num(r.get("t"), 0), Json.num(r.get("r"), 1), Json.num(r.get("b"), 1)};
        st.w = clampSize(Json.num(pm.get("targetWidth"), Json.num(c.info.get("defaultWidth"), 640)));
        st.h = clampSize(Json.num(pm.get("targetHeight"), Json.num(c.info.get("defaultHeight"), 360)));
        st.q = (int) Json.num(pm.get("jpegQuality"), 7);
        st.seenVersion = -1;
    }

    private static int clampSize(double v) { return (int) Math.max(8, Math.min(2048, v)); }

    /** One JPEG per call; with sel=next the call waits for the next frame (paced here, always under 15 s). */
    private void streamImage(HttpExchange ex, String streamId, Map<String, String> q) throws Exception {
        String name, mode;
        double[] src, view;
        int w, h, quality;
        Instant shown;
        synchronized (lock) {
            Session s = session(q.get("s"));
            long deadline = ms() + Math.min(MAX_HOLD_MS, Math.max(0, (long) Json.num(q.get("to"), 30000)));
            while (true) {
                Stream st = streams.get(streamId);
                if (st == null || !st.sessionId.equals(s.id)) throw new Fail(404, -10004, "stream invalid");
                Group g = groups.get(st.groupId);
                if (g == null) throw new Fail(404, -10003, "stream group invalid");
                Srv v = loggedIn(s, st.serverId);
                Cam c = cam(v, st.cameraId);
                if (c.away && g.mode.equals("live")) throw new Fail(404, -10006, "camera not active");
                long now = ms();
                boolean moving = g.mode.equals("live") || g.speed != 0;
                long due = st.lastFrame + (moving ? LIVE_FRAME_MS : PAUSED_FRAME_MS);
                if (!"next".equals(q.get("sel")) || now >= due || st.seenVersion != g.version || now >= deadline) {
                    st.lastFrame = now;
                    st.seenVersion = g.version;
                    shown = g.mode.equals("live") ? Instant.ofEpochMilli(now) : position(g, now);
                    mode = g.mode.equals("live") ? "LIVE" : g.speed == 0 ? "PLAY paused" : String.format(Locale.US, "PLAY %+.0fx", g.speed);
                    name = c.name;
                    src = st.src.clone();
                    view = view(c, now);
                    w = st.w;
                    h = st.h;
                    quality = st.q;
                    break;
                }
                lock.wait(Math.max(1, Math.min(due, deadline) - now));
            }
        }
        byte[] jpg = Frames.jpeg(name, src, view, w, h, quality, shown, mode);
        Map<String, String> hd = new LinkedHashMap<>();
        hd.put("X-Avg-Timestamp", ISO_MS.format(shown));
        String[] edges = {"L", "T", "R", "B"};
        for (int k = 0; k < 4; k++) hd.put("X-Avg-Src-" + edges[k], String.valueOf((float) src[k]));
        send(ex, 200, "image/jpeg", jpg, hd);
    }

    // ------------------------------------------------------------------ /server/<id>/...

    private void serverRoute(HttpExchange ex, String m, List<String> p, Map<String, String> q, String text, byte[] body) throws Exception {
        int n = p.size();
        String what = p.get(2);
        if (n == 3 && m.equals("GET") && (what.equals("cam") || what.equals("savedview"))) {
            List<Object> l = new ArrayList<>();
            synchronized (lock) {
                Srv v = loggedIn(session(q.get("s")), p.get(1));
                if (what.equals("cam")) for (Cam c : v.cams.values()) l.add(camJson(c));
                else l.addAll(v.savedViews);
            }
            sendJson(ex, 200, map(what.equals("cam") ? "cameras" : "savedViews", l));
            return;
        }
        if (n == 4 && what.equals("alarm")) {
            synchronized (lock) {
                Session s = session(q.get("s"));
                Srv v = loggedIn(s, p.get(1));
                Alarm a = v.alarms.get(p.get(3));
                if (a == null) throw new Fail(404, -10008, "alarm invalid");
                if (m.equals("POST")) alarmUpdate(a, s, Json.obj(Json.parse(text)));
                sendJson(ex, 200, m.equals("POST") ? map() : alarmJson(a, s));
            }
            return;
        }
        if (n < 5 || !what.equals("cam")) throw new Fail(404, -10100, "no such route");
        String tail = String.join("/", p.subList(4, n));
        Cam c;
        Session s;
        synchronized (lock) {
            s = session(q.get("s"));
            c = cam(loggedIn(s, p.get(1)), p.get(3));
        }
        if (tail.equals("image") && m.equals("GET")) {
            Instant t = q.containsKey("time") ? parseTime(q.get("time")) : null;
            double[] view;
            synchronized (lock) {
                if (t == null && c.away) throw new Fail(404, -10006, "camera not active");
                view = view(c, ms());
            }
            int w = clampSize(Json.num(q.get("w"), Json.num(c.info.get("defaultWidth"), 640) / 4));
            int h = clampSize(Json.num(q.get("h"), Json.num(c.info.get("defaultHeight"), 360) / 4));
            byte[] jpg = Frames.jpeg(c.name, new double[] {0, 0, 1, 1}, view, w, h, (int) Json.num(q.get("q"), 7),
                    t == null ? Instant.now() : t, t == null ? "LIVE" : "RECORDED");
            send(ex, 200, "image/jpeg", jpg, null);
        } else if (tail.equals("eventRec") && m.equals("GET")) {
            Instant from = parseTime(q.getOrDefault("startTime", "")), to = parseTime(q.getOrDefault("endTime", ""));
            if (from == null || to == null) throw new Fail(400, -10100, "startTime and endTime required");
            int limit = (int) Json.num(q.get("limit"), 500);
            List<Object> ev = new ArrayList<>();
            boolean truncated = false;
            synchronized (lock) {
                for (String e : c.events.subSet(ISO_MS.format(from), true, ISO_MS.format(to) + "~", true)) {
                    if (ev.size() >= limit) { truncated = true; break; }
                    int sp = e.indexOf(' ');
                    ev.add(map("type", e.substring(sp + 1), "timestamp", e.substring(0, sp)));
                }
            }
            sendJson(ex, 200, map("events", ev, "truncated", truncated));
        } else if (tail.equals("ptz/presets") && m.equals("GET")) {
            List<Object> l = new ArrayList<>();
            for (Object o : c.presets) l.add(map("index", (long) Json.num(Json.obj(o).get("index"), 0), "name", Json.obj(o).get("name")));
            sendJson(ex, 200, map("presets", l));
        } else if (tail.equals("ptz/cmd") && m.equals("POST")) {
            synchronized (lock) { ptz(c, Json.obj(Json.parse(text))); }
            sendJson(ex, 200, map());
        } else if (tail.equals("audio") && m.equals("POST")) {
            if (!c.audio) throw new Fail(400, -10100, "camera has no audio output");
            com.sun.net.httpserver.Headers rh = ex.getRequestHeaders();
            if (!"0".equals(rh.getFirst("X-avg-payload-type")) || !"audio/basic".equals(rh.getFirst("Content-Type"))
                    || !String.valueOf(rh.getFirst("X-avg-media-sequence")).matches("\\d+") || !String.valueOf(rh.getFirst("X-avg-media-timestamp")).matches("\\d+")
                    || rh.getFirst("X-avg-ssrc") == null)
                throw new Fail(400, -10100, "audio must be u-law (payload type 0, audio/basic) with sequence, timestamp and ssrc");
            synchronized (lock) { audioBytes.merge(c.id, (long) body.length, Long::sum); }
            sendJson(ex, 200, map());
        } else {
            throw new Fail(404, -10100, "no such route");
        }
    }

    private void alarmUpdate(Alarm a, Session s, Map<String, Object> b) {
        String action = Json.str(b.get("action"), "");
        Instant now = Instant.now();
        switch (action) {
            case "assign": a.state = "assigned"; a.assignedTo = s.logins.get(a.serverId).user; break;
            case "unassign": a.state = "active"; a.assignedTo = null; break;
            case "ack": a.state = "acknowledged"; a.assignedTo = null; break;
            case "purge": a.state = "purged"; a.assignedTo = null; break;
            case "trigger": a.state = "active"; a.activations.add(now); break;
            default: throw new Fail(400, -10100, "unknown action " + action);
        }
        a.changed = now;
        a.updates.add(Json.write(b));
        change("alarms", a.serverId, "modified", a.id);
    }

    // ------------------------------------------------------------------ PTZ

    private static double[] view(Cam c, long now) {
        double dt = c.moveStart == 0 ? 0 : (now - c.moveStart) / 1000.0;
        double zoom = Math.max(1, Math.min(16, c.zoom * Math.exp(c.vz * dt)));
        return new double[] {Math.max(-0.5, Math.min(1.5, c.pan + c.vx * dt)), Math.max(-0.5, Math.min(1.5, c.tilt + c.vy * dt)), zoom};
    }

    private static void ptz(Cam c, Map<String, Object> b) {
        Map<String, Object> ptzInfo = Json.obj(c.info.get("ptzInfo"));
        if (Json.list(ptzInfo.get("capabilities")).isEmpty()) throw new Fail(400, -10100, "camera has no PTZ");
        long now = ms();
        double[] v = view(c, now);
        c.pan = v[0]; c.tilt = v[1]; c.zoom = v[2]; c.moveStart = now;
        String cmd = Json.str(b.get("cmd"), "");
        switch (cmd) {
            case "MovePanTilt": {
                Map<String, Object> pm = Json.obj(b.get("movePanTiltParams"));
                String dir = Json.str(pm.get("panTiltDirection"), "");
                double speed = Json.num(pm.get("velocity"), 0.5) * 0.3 / c.zoom;
                c.vx = speed * (dir.contains("Right") ? 1 : dir.contains("Left") ? -1 : 0);
                c.vy = speed * (dir.startsWith("Up") ? -1 : dir.startsWith("Down") ? 1 : 0);
                if (c.vx == 0 && c.vy == 0) throw new Fail(400, -10100, "unknown direction " + dir);
                break;
            }
            case "StopPanTilt": c.vx = 0; c.vy = 0; break;
            case "MoveZoom": c.vz = Boolean.TRUE.equals(Json.obj(b.get("moveZoomParams")).get("ZoomIn")) ? 0.7 : -0.7; break;
            case "StopZoom": c.vz = 0; break;
            case "GotoPreset": {
                Map<String, Object> pm = Json.obj(b.get("gotoPresetParams"));
                Map<String, Object> found = null;
                for (Object o : c.presets) {
                    Map<String, Object> pr = Json.obj(o);
                    if (Json.num(pr.get("index"), -1) == Json.num(pm.get("index"), -2) || pr.get("name") != null && pr.get("name").equals(pm.get("name"))) found = pr;
                }
                if (found == null) throw new Fail(400, -10100, "unknown preset");
                c.vx = c.vy = c.vz = 0;
                c.pan = Json.num(found.get("pan"), 0.5); c.tilt = Json.num(found.get("tilt"), 0.5); c.zoom = Json.num(found.get("zoom"), 1);
                break;
            }
            case "RelativePtzFov": {
                Map<String, Object> r = Json.obj(b.get("relativeFovPtzParams"));
                double l = Json.num(r.get("left"), 0), t = Json.num(r.get("top"), 0), rt = Json.num(r.get("right"), 1), bt = Json.num(r.get("bottom"), 1);
                double span = Math.max(rt - l, bt - t);
                if (span <= 0) throw new Fail(400, -10100, "empty rect");
                c.vx = c.vy = c.vz = 0;
                c.pan += ((l + rt) / 2 - 0.5) / c.zoom;
                c.tilt += ((t + bt) / 2 - 0.5) / c.zoom;
                c.zoom /= span;
                break;
            }
            default: throw new Fail(400, -10100, "unknown cmd " + cmd);
        }
        v = view(c, now);
        c.pan = v[0]; c.tilt = v[1]; c.zoom = v[2];
    }

    // ------------------------------------------------------------------ helpers

    private boolean digestOk(HttpExchange ex, String method) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Digest ", 0, 7)) return false;
        Map<String, String> a = new HashMap<>();
        Matcher mt = Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]+)").matcher(h.substring(7));
        while (mt.find()) a.put(mt.group(1).toLowerCase(Locale.ROOT), mt.group(3) != null ? mt.group(3) : mt.group(2));
        synchronized (lock) { if (!digestNonces.contains(a.get("nonce"))) return false; }
        if (!digestUser.equals(a.get("username")) || !REALM.equals(a.get("realm"))) return false;
        String ha1 = md5(digestUser + ":" + REALM + ":" + digestPassword), ha2 = md5(method + ":" + a.get("uri"));
        String qop = a.get("qop");
        String expect = qop == null ? md5(ha1 + ":" + a.get("nonce") + ":" + ha2)
                : md5(ha1 + ":" + a.get("nonce") + ":" + a.get("nc") + ":" + a.get("cnonce") + ":" + qop + ":" + ha2);
        return expect.equalsIgnoreCase(a.get("response"));
    }

    private void sendJson(HttpExchange ex, int status, Map<String, Object> body) {
        try {
            send(ex, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8), null);
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, Map<String, String> headers) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (headers != null) headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    private static String decode(String s) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '%' && k + 2 < s.length() && Character.digit(s.charAt(k + 1), 16) >= 0 && Character.digit(s.charAt(k + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(k + 1, k + 3), 16));
                k += 2;
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Any ISO date-time with offset or Z, or a local one taken as UTC; null for the "keep" sentinel year 1 or junk. */
    private static Instant parseTime(String t) {
        if (t == null || t.isEmpty() || t.startsWith("0001-")) return null;
        try { return OffsetDateTime.parse(t).toInstant(); } catch (RuntimeException e) { /* try local form */ }
        try { return LocalDateTime.parse(t).toInstant(ZoneOffset.UTC); } catch (RuntimeException e) { return null; }
    }

    /** Wall-clock milliseconds read through java.time, which a test sandbox does not reroute. */
    private static long ms() { return Instant.now().toEpochMilli(); }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private static String md5(String s) { return digest("MD5", s); }

    private static String sha1(String s) { return digest("SHA-1", s); }

    private static String digest(String alg, String s) {
        try {
            return toHex(MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A self-signed RSA key made once per JVM with the JDK's keytool; the JDK's own TLS provider serves it. */
    private static synchronized SSLContext sslContext() throws IOException {
        char[] pw = "standin".toCharArray();
        try {
            if (keystore == null) {
                File f = File.createTempFile("stand-in-gateway", ".p12");
                f.delete();
                f.deleteOnExit();
                String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
                Process pr = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048",
                        "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                        "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", "standin", "-keypass", "standin")
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (pr.waitFor() != 0) throw new IOException("keytool failed");
                keystore = f;
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore)) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, pw);
            SSLContext ctx;
            try { ctx = SSLContext.getInstance("TLS", "SunJSSE"); } catch (Exception e) { ctx = SSLContext.getInstance("TLS"); }
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
