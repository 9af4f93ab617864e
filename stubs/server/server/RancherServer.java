// Stand-in for the app's HTTP backend (RetrofitClient's base URL and the captcha image host), which
// can't be had here: a small working server on the JDK's com.sun.net.httpserver with Gson, written
// from the app's callers. Replies use the envelope {code, msg, data}: "1" success, "2" not logged
// in, any other code an error the callers show. State lives in memory (seeded from seed.json beside
// this file); every reply is computed from that state and the request. Payment is a billing
// stand-in: toRecharge, recharge/fuiou and the unifypay gateway answer unpaid, and only a test's
// own markPaid(..) call marks an order paid. Images are small solid-colour PNGs made here.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RancherServer {

    // ---------------------------------------------------------------- state

    public static class User {
        public int id;
        public String phone, password, nick, realName = "", idNumber = "", avatarType = "image/png", lastPayOrder = "";
        public byte[] avatar;
        public int avatarVer;
        public double balance;
        public long created = System.currentTimeMillis();
        public final List<Card> cards = new ArrayList<>();
        Card pendingCard;
        public final List<Address> addresses = new ArrayList<>();
        public final LinkedHashMap<Integer, int[]> cart = new LinkedHashMap<>(); // goodsId -> {count, selected}
        public final List<Msg> messages = new ArrayList<>();
        public final List<Packet> packets = new ArrayList<>();
        public final List<Invest> invests = new ArrayList<>();
        public final List<ShopOrder> shopOrders = new ArrayList<>();
        public final List<double[]> withdrawals = new ArrayList<>(); // {amount, fee, time}
    }

    public static class Card { public int id; public String cardNo, phone, trueName, idCard; public JsonObject bank; }

    public static class Address { public int id, pId, cId, aId; public String name, phone, detail; public boolean isDefault; }

    public static class Msg { public int id, status; public String title, content; public long time; } // status 0 unread, 1 read, 2 deleted

    public static class Packet { public int id, type, minInvestDay, status; public double amount, limitAmount; public String useLimit, descript; public long sent, expires; }

    /** Investment order. status: 0 unpaid, 1 raising (paid), 2 sold back, 4 cancelled. */
    public static class Invest {
        public int id, point, status;
        public String orderNo, orderType;
        public JsonObject project;
        public double amount, hongbao, balancePay, need;
        public Packet packet;
        public long created = System.currentTimeMillis(), paid;
    }

    /** Shop order. status: 1 unpaid, 2 to ship, 4 to receive, 5 cancelled, 7 done, 8 refunded. */
    public static class ShopOrder {
        public int id, status;
        public String orderNo, refundReason = "";
        public final List<double[]> items = new ArrayList<>(); // {goodsId, count, unitPrice}
        public double goodsMoney, expressFee, hongbao, balancePay, need;
        public Packet packet;
        public Address address;
        public long created = System.currentTimeMillis(), paid, shipped, finished, refunded;
        public boolean deleted;
    }

    static class Session { String phone; boolean verified; }

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final JsonObject seed;
    final Random random = new Random();
    final Map<String, User> users = new LinkedHashMap<>();      // by phone
    final Map<String, User> tokens = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();       // phone -> last code
    final List<String[]> smsOutbox = new ArrayList<>();         // {phone, text}
    final Map<String, String> captchas = new HashMap<>();       // phone -> code
    final Map<String, Integer> loginErrors = new HashMap<>();   // phone -> failures in a row
    final Map<String, Session> sessions = new HashMap<>();      // cookie SID -> session
    final Map<String, String> payCodes = new HashMap<>();       // orderNo -> SMS code of the pending payment
    final Set<String> interstitialClicks = new HashSet<>();     // uuid + "/" + id
    final Map<String, Map<String, String>> devices = new HashMap<>();
    final Map<Integer, JsonObject> projects = new LinkedHashMap<>();
    final Map<Integer, JsonObject> goods = new LinkedHashMap<>();
    final Map<Integer, Integer> projectPointsSold = new HashMap<>();
    final Map<String, byte[]> pngCache = new HashMap<>();
    final Map<String, String> failNext = new HashMap<>();       // path -> code of its next answer
    int nextId = 1;
    final Endpoints endpoints;

    private HttpServer http;

    public RancherServer() {
        seed = loadSeed();
        for (JsonElement e : seed.getAsJsonArray("projects")) projects.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("goods")) goods.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        endpoints = new Endpoints(this);
    }

    /** seed.json: system property rancher.seed, then the class path (server/seed.json), then stubs/server/server/seed.json under the working directory. */
    private static JsonObject loadSeed() {
        try {
            String prop = System.getProperty("rancher.seed");
            byte[] bytes = null;
            if (prop != null) bytes = Files.readAllBytes(new File(prop).toPath());
            if (bytes == null) {
                try (InputStream in = RancherServer.class.getResourceAsStream("seed.json")) {
                    if (in != null) bytes = readAll(in);
                }
            }
            if (bytes == null) {
                File f = new File("stubs/server/server/seed.json");
                if (!f.exists()) f = new File(System.getProperty("basedir", "."), "stubs/server/server/seed.json");
                bytes = Files.readAllBytes(f.toPath());
            }
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("seed.json not found", e);
        }
    }

    // ---------------------------------------------------------------- life cycle

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public RancherServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { if (http != null) http.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        RancherServer s = new RancherServer().start(port);
        System.out.println("Rancher backend stand-in on " + s.baseUrl());
    }

    // ---------------------------------------------------------------- test accessors

    /** The last SMS verification code sent to this phone (registration, reset, bind card, payment), or null. */
    public synchronized String lastSmsCode(String phone) { return smsCodes.get(phone); }

    /** Text of every SMS sent to this phone, oldest first (the initial password comes this way). */
    public synchronized List<String> smsTo(String phone) {
        List<String> out = new ArrayList<>();
        for (String[] s : smsOutbox) if (s[0].equals(phone)) out.add(s[1]);
        return out;
    }

    /** The code drawn on the last captcha image served for this phone, or null. */
    public synchronized String captchaCode(String phone) { return captchas.get(phone); }

    public synchronized User user(String phone) { return users.get(phone); }

    public synchronized List<User> users() { return new ArrayList<>(users.values()); }

    public synchronized User userByToken(String token) { return tokens.get(token); }

    public synchronized List<Invest> investOrders(String phone) { return new ArrayList<>(users.get(phone).invests); }

    public synchronized List<ShopOrder> shopOrders(String phone) { return new ArrayList<>(users.get(phone).shopOrders); }

    public synchronized void setBalance(String phone, double amount) { users.get(phone).balance = amount; }

    /** Test-only: marks an investment or shop order paid, by order number (or investment id). Nothing else does. */
    public synchronized boolean markPaid(String orderNoOrId) {
        for (User u : users.values()) {
            for (Invest o : u.invests)
                if ((o.orderNo.equals(orderNoOrId) || String.valueOf(o.id).equals(orderNoOrId)) && o.status == 0) {
                    o.status = 1;
                    o.paid = System.currentTimeMillis();
                    return true;
                }
            for (ShopOrder o : u.shopOrders)
                if (o.orderNo.equals(orderNoOrId) && o.status == 1) {
                    o.status = 2;
                    o.paid = System.currentTimeMillis();
                    return true;
                }
        }
        return false;
    }

    /** Test-only: the warehouse ships a paid shop order (2 → 4). */
    public synchronized boolean markShipped(String orderNo) {
        for (User u : users.values())
            for (ShopOrder o : u.shopOrders)
                if (o.orderNo.equals(orderNo) && o.status == 2) {
                    o.status = 4;
                    o.shipped = System.currentTimeMillis();
                    return true;
                }
        return false;
    }

    /** Test-only: the next call to this path fails with this code and no message, as a server error may. */
    public synchronized void failNext(String path, String code) { failNext.put(path, code); }

    // ---------------------------------------------------------------- helpers shared with Endpoints

    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        final Object data;
        Fail(String code, String msg, Object data) { super(msg); this.code = code; this.data = data; }
        Fail(String msg) { this("0", msg, null); }
    }

    static class Req {
        String method, path, host, sid;
        boolean newSid;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileTypes = new HashMap<>();
        String param(String k) { String v = params.get(k); return v == null ? "" : v.trim(); }
        int intParam(String k, int def) { try { return (int) Double.parseDouble(param(k)); } catch (NumberFormatException e) { return def; } }
        double doubleParam(String k) { try { return Double.parseDouble(param(k)); } catch (NumberFormatException e) { return 0; } }
        boolean has(String k) { return !param(k).isEmpty(); }
    }

    interface Route { Object handle(Req r); }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static String money(double v) { return String.format(Locale.ROOT, "%.2f", Math.round(v * 100) / 100.0); }

    static double round(double v) { return Math.round(v * 100) / 100.0; }

    static String date(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t)); }

    static String day(long t) { return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t)); }

    static String mask(String phone) { return phone.length() >= 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone; }

    String code(int digits) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < digits; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    String newOrderNo(String prefix) { return prefix + new SimpleDateFormat("yyyyMMdd").format(new Date()) + (100000 + nextId++); }

    void sendSms(String phone, String text, String code) {
        if (code != null) smsCodes.put(phone, code);
        smsOutbox.add(new String[]{phone, text});
    }

    /** The logged-in user for a protected call, or code "2". */
    User user(Req r) {
        User u = tokens.get(r.param("token"));
        if (u == null) throw new Fail("2", "请先登录", null);
        endpoints.expire(u);
        return u;
    }

    User userOrNull(Req r) { return tokens.get(r.param("token")); }

    Session session(Req r) { return sessions.computeIfAbsent(r.sid, k -> new Session()); }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = parse(ex);
            if (r.path.startsWith("img/") || r.path.startsWith("avatar/")) {
                byte[] png;
                String type = "image/png";
                synchronized (this) {
                    User owner = null;
                    if (r.path.startsWith("avatar/"))
                        for (User u : users.values()) if (r.path.equals("avatar/" + u.id + ".png")) owner = u;
                    if (owner != null && owner.avatar != null) {
                        png = owner.avatar;
                        type = owner.avatarType;
                    } else {
                        png = pngCache.computeIfAbsent(r.path, RancherServer::solidPng);
                    }
                }
                send(ex, r, 200, type, png);
                return;
            }
            if (r.path.equals("captcha/image")) {
                String c;
                synchronized (this) {
                    c = code(4);
                    captchas.put(r.param("phone"), c);
                }
                send(ex, r, 200, "image/png", captchaPng(c));
                return;
            }
            if (r.path.startsWith("page/")) {
                String html;
                synchronized (this) { html = endpoints.page(r); }
                send(ex, r, 200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Route route = endpoints.routes.get(r.path);
            if (r.path.startsWith("unifypay/") && route != null) {
                Object data;
                synchronized (this) { data = route.handle(r); }
                send(ex, r, 200, "application/json;charset=utf-8", gson.toJson(rewrite(gson.toJsonTree(data), r.host)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String code = "1", msg = "";
            Object data;
            if (route == null) {
                code = "404";
                msg = "接口不存在: " + r.path;
                data = m();
            } else {
                synchronized (this) {
                    try {
                        if (failNext.containsKey(r.path)) throw new Fail(failNext.remove(r.path), null, null);
                        data = route.handle(r);
                    } catch (Fail f) {
                        code = f.code;
                        msg = f.getMessage();
                        data = f.data;
                    }
                }
            }
            JsonObject env = new JsonObject();
            env.addProperty("code", code);
            env.addProperty("msg", msg);
            env.add("data", rewrite(gson.toJsonTree(data == null ? m() : data), r.host));
            // "503" (busy) goes out as the HTTP status too: that is how the app tells a busy server apart
            send(ex, r, "503".equals(code) ? 503 : 200, "application/json;charset=utf-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] b = ("{\"code\":\"500\",\"msg\":\"" + e + "\",\"data\":{}}").replace("\\", "/").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            ex.sendResponseHeaders(500, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        }
    }

    private void send(HttpExchange ex, Req r, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (r.newSid) ex.getResponseHeaders().add("Set-Cookie", "SID=" + r.sid + "; Path=/");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static final String[] SERVED = {"img/", "avatar/", "page/", "captcha/"};

    /** Paths this server serves ("img/..", "page/..") become absolute URLs on the host the request came to. */
    private static JsonElement rewrite(JsonElement e, String host) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) en.setValue(rewrite(en.getValue(), host));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, rewrite(a.get(i), host));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            for (String p : SERVED) if (s.startsWith(p)) return new JsonPrimitive(host + s);
        }
        return e;
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        r.path = path.startsWith("/") ? path.substring(1) : path;
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) r.params.put(percentDecode(kv.substring(0, eq)), percentDecode(kv.substring(eq + 1)));
            else if (!kv.isEmpty()) r.params.put(percentDecode(kv), "");
        }
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/form-data")) {
            parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), r);
        } else if (body.length > 0) {
            for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) r.params.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) for (String c : cookie.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("SID")) r.sid = kv[1];
        }
        synchronized (this) {
            if (r.sid == null || !sessions.containsKey(r.sid)) {
                r.sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                r.newSid = true;
                sessions.put(r.sid, new Session());
            }
        }
        return r;
    }

    /** Decodes %XX only: the app builds GET query strings raw, so a '+' stays a '+'. */
    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) { return Character.digit(c, 16) >= 0; }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "name"), filename = attr(head, "filename");
            if (filename != null) {
                r.files.put(name, content);
                for (String line : head.split("\r\n"))
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) r.fileTypes.put(name, line.substring(13).trim());
            } else if (name != null) {
                r.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) i = head.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 3;
        return head.substring(s, head.indexOf('"', s));
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- images

    /** A plain 64x64 PNG whose colour follows the path. */
    static byte[] solidPng(String path) {
        int h = path.hashCode();
        int rgb = ((h & 0x7f7f7f) | 0x404040);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        return png(img);
    }

    // seven-segment bits per digit: a b c d e f g
    private static final int[] SEGMENTS = {0x7E, 0x30, 0x6D, 0x79, 0x33, 0x5B, 0x5F, 0x70, 0x7F, 0x7B};

    /** The captcha code drawn as seven-segment digits (no fonts needed headless). */
    static byte[] captchaPng(String code) {
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++) for (int x = 0; x < 100; x++) img.setRGB(x, y, 0xF0F0F0);
        for (int d = 0; d < code.length(); d++) {
            int bits = SEGMENTS[code.charAt(d) - '0'], ox = 8 + d * 23, oy = 6;
            int[][] segs = {{0, 0, 14, 2}, {12, 0, 2, 14}, {12, 14, 2, 14}, {0, 26, 14, 2}, {0, 14, 2, 14}, {0, 0, 2, 14}, {0, 13, 14, 2}};
            for (int s = 0; s < 7; s++) {
                if ((bits & (0x40 >> s)) == 0) continue;
                int[] g = segs[s];
                for (int y = 0; y < g[3]; y++) for (int x = 0; x < g[2]; x++) img.setRGB(ox + g[0] + x, oy + g[1] + y, 0x204080);
            }
        }
        return png(img);
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
