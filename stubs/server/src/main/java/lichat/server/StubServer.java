package lichat.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the LiChat server (the real one can't be had): a relay on the JDK's HttpServer,
 * listening on 127.0.0.1, state in memory only. It holds users, devices with bearer tokens, key
 * packages, invitations, contact codes and PINs, link requests, queued packets per device and
 * blobs; packets and blobs are opaque to it. Errors answer {"error": "…"} with a fitting status.
 *
 * Routes (JSON unless said; "auth" = header Authorization: Bearer token of a device):
 *  POST   /konto                 {username, einladung, geraet{name,schluessel}, pakete[], reserve}
 *                                 creates user + first device → {token, geraet, eingeladenVon?};
 *                                 a taken name → 409 with "vorschlaege" (up to three free names)
 *  POST   /pakete          auth  {pakete[]} adds one-use key packages of this device → {vorrat}
 *  GET    /pakete/{user}   auth  one key package of every device of user (one-use ones are consumed,
 *                                 the last-resort one is kept) → {pakete[{geraet, paket}]}; ?geraet=id: that one only
 *  POST   /senden          auth  {an[users], paket} queues the packet for every device of those users
 *                                 except the sender's → {}
 *  GET    /abholen?warten=s auth long poll: waits up to s seconds, hands out and drops the queued
 *                                 packets → {pakete[{paket, zeit}], vorrat}
 *  GET    /geraete         auth  own devices → {geraete[{id, name, seit, schluessel}]}
 *  DELETE /geraete/{id}    auth  signs that own device out (token, queue and key packages dropped)
 *  POST   /einladungen     auth  new one-use invitation → {code}
 *  POST   /kontaktcode     auth  this user's contact code (made once) → {code}
 *  GET    /kontaktcode/{c} auth  → {username}
 *  POST   /pin             auth  new six-digit PIN for this user (the old one ends) → {pin}
 *  POST   /pin/{pin}       auth  redeems a PIN once → {username}
 *  POST   /koppeln               new link request → {code, geheim}
 *  GET    /koppeln/{c}?geheim=g  state for the new device → {username} ("" until accepted)
 *  GET    /koppeln/{c}     auth  state for the accepting device → {geraet} ("" until the new one came)
 *  POST   /koppeln/{c}/annehmen auth  the accepting user takes the request → {}
 *  POST   /koppeln/{c}/fertig    {geheim, geraet{name,schluessel}, pakete[], reserve} adds the new
 *                                 device to the accepting user → {token, geraet, username}
 *  PUT    /blobs/{id}      auth  stores raw bytes → {}
 *  GET    /blobs/{id}      auth  the raw bytes
 *
 * Run alone (from the repository root, after mvn -o -q -pl stubs/server -am compile):
 *   java -cp stubs/server/target/classes:$HOME/.m2/repository/org/json/json/20240303/json-20240303.jar lichat.server.StubServer 8080
 */
public final class StubServer {
    static final class Device {
        String id, user, name, key, token;
        long since = System.currentTimeMillis() / 1000;
        final ArrayDeque<String> packages = new ArrayDeque<>();
        String lastResort;
        final List<JSONObject> queue = new ArrayList<>();
    }

    static final class Link {
        String secret, user, device = "";
    }

    static final class Fail extends RuntimeException {
        final int status;
        JSONArray suggestions;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private final Map<String, List<Device>> users = new HashMap<>();
    private final Map<String, Device> tokens = new HashMap<>();
    private final Map<String, String> invites = new HashMap<>(), contactCodes = new HashMap<>(), pins = new HashMap<>();
    private final Map<String, Link> links = new HashMap<>();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("LiChat-Server-Attrappe auf http://127.0.0.1:" + s.port());
    }

    /** Starts on 127.0.0.1; port 0 takes a free port (see {@link #port()}). */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json";
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String auth = Optional.ofNullable(ex.getRequestHeaders().getFirst("Authorization")).orElse("");
            Device me;
            synchronized (this) { me = tokens.get(auth.startsWith("Bearer ") ? auth.substring(7) : ""); }
            String[] p = path.substring(1).split("/");
            if (p[0].equals("blobs") && p.length == 2) {
                need(me);
                synchronized (this) {
                    if (method.equals("PUT")) { blobs.put(p[1], in); out = "{}".getBytes(); }
                    else {
                        out = blobs.get(p[1]);
                        if (out == null) throw new Fail(404, "Anhang nicht gefunden");
                        type = "application/octet-stream";
                    }
                }
            } else {
                JSONObject body = in.length == 0 ? new JSONObject() : new JSONObject(new String(in, StandardCharsets.UTF_8));
                out = route(method, p, query, body, me).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            JSONObject e = new JSONObject().put("error", f.getMessage());
            if (f.suggestions != null) e.put("vorschlaege", f.suggestions);
            out = e.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            out = new JSONObject().put("error", "Ungültige Anfrage").toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }

    private JSONObject route(String m, String[] p, Map<String, String> q, JSONObject b, Device me) throws InterruptedException {
        String r = m + " " + p[0] + (p.length > 1 ? " *" : "") + (p.length > 2 ? " " + p[2] : "");
        if (r.equals("GET abholen")) return fetch(need(me), Integer.parseInt(q.getOrDefault("warten", "0")));
        synchronized (this) {
            switch (r) {
                case "POST konto": return register(b);
                case "POST koppeln": {
                    Link l = new Link();
                    l.secret = token();
                    String code;
                    do code = letters(4) + "-" + letters(4); while (links.containsKey(code));
                    links.put(code, l);
                    return new JSONObject().put("code", code).put("geheim", l.secret);
                }
                case "GET koppeln *": {
                    Link l = link(p[1]);
                    if (me != null && me.user.equals(l.user)) return new JSONObject().put("geraet", l.device);
                    if (!l.secret.equals(q.get("geheim"))) throw new Fail(403, "Kein Zugriff");
                    return new JSONObject().put("username", l.user == null ? "" : l.user);
                }
                case "POST koppeln * annehmen": {
                    Link l = link(p[1]);
                    if (l.user != null && !l.user.equals(need(me).user)) throw new Fail(409, "Code schon verwendet");
                    l.user = need(me).user;
                    return new JSONObject();
                }
                case "POST koppeln * fertig": {
                    Link l = link(p[1]);
                    if (!l.secret.equals(b.optString("geheim")) || l.user == null) throw new Fail(403, "Kopplung nicht bestätigt");
                    Device d = addDevice(l.user, b);
                    l.device = d.id;
                    return new JSONObject().put("token", d.token).put("geraet", d.id).put("username", l.user);
                }
            }
            need(me);
            switch (r) {
                case "POST pakete":
                    me.packages.addAll(strings(b.optJSONArray("pakete")));
                    return new JSONObject().put("vorrat", me.packages.size());
                case "GET pakete *": {
                    JSONArray a = new JSONArray();
                    for (Device d : user(p[1])) {
                        if (q.containsKey("geraet") && !d.id.equals(q.get("geraet"))) continue;
                        String kp = d.packages.isEmpty() ? d.lastResort : d.packages.poll();
                        a.put(new JSONObject().put("geraet", d.id).put("paket", kp));
                    }
                    return new JSONObject().put("pakete", a);
                }
                case "POST senden": {
                    JSONObject packet = new JSONObject().put("paket", b.getString("paket")).put("zeit", System.currentTimeMillis() / 1000.0);
                    Set<String> to = new HashSet<>();
                    for (String u : strings(b.optJSONArray("an"))) for (Device d : users.getOrDefault(u, List.of())) to.add(d.id);
                    to.remove(me.id);
                    for (List<Device> ds : users.values()) for (Device d : ds) if (to.contains(d.id)) d.queue.add(packet);
                    notifyAll();
                    return new JSONObject();
                }
                case "GET geraete": {
                    JSONArray a = new JSONArray();
                    for (Device d : users.get(me.user))
                        a.put(new JSONObject().put("id", d.id).put("name", d.name).put("seit", d.since).put("schluessel", d.key));
                    return new JSONObject().put("geraete", a);
                }
                case "DELETE geraete *": {
                    List<Device> ds = users.get(me.user);
                    Device d = ds.stream().filter(x -> x.id.equals(p[1])).findFirst().orElseThrow(() -> new Fail(404, "Gerät nicht gefunden"));
                    ds.remove(d);
                    tokens.remove(d.token);
                    notifyAll();
                    return new JSONObject();
                }
                case "POST einladungen": {
                    String code = letters(8);
                    invites.put(code, me.user);
                    return new JSONObject().put("code", code);
                }
                case "POST kontaktcode": {
                    String code = contactCodes.entrySet().stream().filter(e -> e.getValue().equals(me.user))
                        .map(Map.Entry::getKey).findFirst().orElse(null);
                    if (code == null) contactCodes.put(code = token(), me.user);
                    return new JSONObject().put("code", code);
                }
                case "GET kontaktcode *": {
                    String u = contactCodes.get(p[1]);
                    if (u == null) throw new Fail(404, "Kontaktcode unbekannt");
                    return new JSONObject().put("username", u);
                }
                case "POST pin": {
                    pins.values().remove(me.user);
                    String pin;
                    do pin = String.format("%06d", random.nextInt(1_000_000)); while (pins.containsKey(pin));
                    pins.put(pin, me.user);
                    return new JSONObject().put("pin", pin);
                }
                case "POST pin *": {
                    String u = pins.remove(p[1]);
                    if (u == null) throw new Fail(404, "PIN unbekannt oder schon verwendet");
                    return new JSONObject().put("username", u);
                }
            }
        }
        throw new Fail(404, "Unbekannter Pfad");
    }

    private synchronized JSONObject register(JSONObject b) {
        String name = b.optString("username");
        if (!name.matches("[a-z0-9._-]{3,32}")) throw new Fail(400, "Benutzername ungültig (3–32 Zeichen a–z, 0–9, . _ -)");
        String invite = b.optString("einladung"), inviter = null;
        if (!invite.isEmpty()) {
            inviter = invites.get(invite);
            if (inviter == null) throw new Fail(403, "Einladung ungültig oder schon verwendet");
        }
        if (users.containsKey(name)) {
            Fail f = new Fail(409, "Benutzername vergeben");
            f.suggestions = new JSONArray();
            for (int i = 1; f.suggestions.length() < 3; i++) if (!users.containsKey(name + i)) f.suggestions.put(name + i);
            throw f;
        }
        if (inviter != null) invites.remove(invite);
        users.put(name, new ArrayList<>());
        Device d = addDevice(name, b);
        JSONObject r = new JSONObject().put("token", d.token).put("geraet", d.id);
        return inviter == null ? r : r.put("eingeladenVon", inviter);
    }

    private Device addDevice(String user, JSONObject b) {
        Device d = new Device();
        d.id = letters(6);
        d.user = user;
        d.name = b.getJSONObject("geraet").optString("name");
        d.key = b.getJSONObject("geraet").getString("schluessel");
        d.token = token();
        d.packages.addAll(strings(b.optJSONArray("pakete")));
        d.lastResort = b.getString("reserve");
        users.get(user).add(d);
        tokens.put(d.token, d);
        return d;
    }

    private JSONObject fetch(Device me, int waitS) throws InterruptedException {
        long end = System.currentTimeMillis() + waitS * 1000L;
        synchronized (this) {
            while (me.queue.isEmpty() && tokens.containsKey(me.token) && System.currentTimeMillis() < end)
                wait(Math.max(1, end - System.currentTimeMillis()));
            need(tokens.get(me.token));
            JSONArray a = new JSONArray(me.queue);
            me.queue.clear();
            return new JSONObject().put("pakete", a).put("vorrat", me.packages.size());
        }
    }

    /** Index loop: Android's org.json (used inside the app's tests) has no JSONArray iterator. */
    private static List<String> strings(JSONArray a) {
        List<String> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.getString(i));
        return l;
    }

    private Device need(Device me) {
        if (me == null) throw new Fail(401, "Nicht angemeldet");
        return me;
    }

    private List<Device> user(String name) {
        List<Device> ds = users.get(name);
        if (ds == null) throw new Fail(404, "Benutzer unbekannt: " + name);
        return ds;
    }

    private Link link(String code) {
        Link l = links.get(code);
        if (l == null) throw new Fail(404, "Code unbekannt");
        return l;
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private String letters(int n) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(abc.charAt(random.nextInt(abc.length())));
        return s.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] x = kv.split("=", 2);
            q.put(URLDecoder.decode(x[0], StandardCharsets.UTF_8), x.length > 1 ? URLDecoder.decode(x[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }
}
