// Small working replacement for the app's own servers (command API, file server, data URLs), written from the app's callers; run by stubs/servers.sh.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: java Server PORT KEYSTORE.p12 STOREPASS DATA_DIR STATE_DIR [BILLING_PUBLIC_KEY_FILE]
 * State (users, codes, files) lives in memory and in STATE_DIR; data files are served from DATA_DIR.
 */
public class Server {
    static final SecureRandom random = new SecureRandom();
    static File dataDir, stateDir;
    static PublicKey billingKey; // without one, no purchase is ever granted

    /** A registered user of the command API; profile holds the fields the app sets and reads back. */
    static class User {
        String id, phone, pass, pin, udid, email, myphone, fbid, ggid, fcmtoken, syncHash;
        float pinbalance;
        int coins, tinder, imports;
        boolean sentFeedback;
        double lat, lng;
        final Map<String, String> profile = new ConcurrentHashMap<>();
        final List<String> purchasedPacks = new ArrayList<>();
        final java.util.Set<String> book = ConcurrentHashMap.newKeySet(); // the numbers of the user's imported address book
    }

    static final Map<String, User> usersById = new ConcurrentHashMap<>();
    /** Codes sent and not yet used: key is "phone:<digits>" or "email:<address>" (register) or "attach:<id>:<target>". */
    static final Map<String, String> codes = new ConcurrentHashMap<>();
    static final Map<String, Boolean> usedPurchaseTokens = new ConcurrentHashMap<>();
    static final List<String> feedback = new ArrayList<>();
    static int nextUserId = 1000;

    public static void main(String[] a) throws Exception {
        dataDir = new File(a[3]);
        stateDir = new File(a[4]);
        new File(stateDir, "files").mkdirs();
        if (a.length > 5) {
            String pem = new String(Files.readAllBytes(new File(a[5]).toPath()), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
            billingKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a[1])) {
            ks.load(in, a[2].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, a[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(a[0])), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Server::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        log("listening on https://localhost:" + a[0]);
    }

    static synchronized void log(String s) {
        System.out.println(s);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/api.php")) {
                Map<String, Object> params = params(ex);
                log(ex.getRequestMethod() + " " + path + " cmd=" + params.get("cmd"));
                if ("GET".equals(ex.getRequestMethod()) && "sync".equals(params.get("get"))) {
                    downloadSync(ex, params);
                    return;
                }
                String reply = command(params, ex);
                log("  -> " + (reply.length() > 160 ? reply.substring(0, 160) + "..." : reply));
                send(ex, 200, params.containsKey("sync") ? "text/xml" : "application/json", reply.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/debug/code")) {
                // Where a test or a run reads the code that a real service would send by SMS or mail.
                String code = codes.get(query(ex).get("for"));
                send(ex, code == null ? 404 : 200, "text/plain", (code == null ? "" : code).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/welike/")) {
                Social.handle(ex, path.substring("/welike/".length()));
            } else if (path.startsWith("/fileserver/")) {
                fileServer(ex, path.substring("/fileserver/".length()));
            } else if (path.equals("/plus/v1/people/me")) {
                peopleMe(ex); // Google's profile of the signed-in account (www.googleapis.com), reached through the tests' host mapping
            } else if (path.startsWith("/v1/") || path.startsWith("/maps/api/place/") || path.startsWith("/youtube/v3/") || path.startsWith("/vi/")) {
                Outside.handle(ex, path); // the GIF, places and YouTube searches and YouTube thumbnails, reached through the tests' host mapping
            } else {
                dataFile(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- command API (end_point) ----

    static String command(Map<String, Object> p, HttpExchange ex) throws Exception {
        String cmd = str(p, "cmd");
        if ("register".equals(cmd)) return register(p);
        if ("callmeback".equals(cmd)) {
            // The code is "read out" again: it goes to the log once more.
            String key = "phone:" + digits(str(p, "phone"));
            String code = codes.get(key);
            if (code == null) return error(-1, "No code was sent to this number");
            log("CODE " + key + " " + code);
            return ok(null);
        }
        User u = auth(p, ex);
        if (u == null) return error(-2, "Not authorised");
        switch (cmd) {
            case "droidreg":
                u.fcmtoken = str(p, "fcmtoken");
                return ok(null);
            case "feedback":
                synchronized (feedback) {
                    feedback.add(u.id + " " + str(p, "rating") + " " + str(p, "message"));
                }
                u.sentFeedback = true;
                return json(map("errorcode", 1, "error", "Done")); // FeedbackActivity takes "Done" as sent
            case "reset":
                usersById.remove(u.id);
                return ok(null);
            case "geo":
                if (p.containsKey("lat")) {
                    u.lat = Double.parseDouble(str(p, "lat"));
                    u.lng = Double.parseDouble(str(p, "lng"));
                    return ok(null);
                }
                return nearby(u, p);
            case "attach":
                return attach(u, p);
            case "import":
            case "socimport":
                return importBook(u, p);
            case "profile":
                return profile(u, p);
            case "coinsbuy":
                if (!purchased(p, str(p, "coinid"))) return error(-1, "Purchase not verified");
                u.coins += (int) catalogueAmount("coins.json", str(p, "coinid"), "coins");
                return ok(map("coins", String.valueOf(u.coins)));
            case "yabbout":
                if (p.containsKey("voipid")) {
                    if (!purchased(p, str(p, "voipid"))) return error(-1, "Purchase not verified");
                    u.pinbalance += catalogueAmount("outcall_rates.json", str(p, "voipid"), "price");
                }
                return ok(map("pinbalance", String.valueOf(u.pinbalance), "pin", u.pin));
            case "tinder":
                if (!purchased(p, str(p, "tinderid"))) return error(-1, "Purchase not verified");
                u.tinder += (int) catalogueAmount("subscription.json", str(p, "tinderid"), "tinder");
                return ok(map("tinder", String.valueOf(u.tinder)));
            case "reqs":
                return Social.friendRequest(u, p);
            default:
                return error(-1, "Unknown command " + cmd);
        }
    }

    /** register: sends a code (phone or email), activates with it, or logs in by id and password. */
    static String register(Map<String, Object> p) throws IOException {
        if (p.containsKey("ybid")) {
            User u = usersById.get(str(p, "ybid"));
            if (u == null || u.syncHash == null || !u.syncHash.equals(str(p, "hash")))
                return error(-1, "Wrong id or password");
            u.udid = str(p, "udid");
            return ok(userData(u));
        }
        if (p.containsKey("fbid") || p.containsKey("ggid"))
            return signIn(p, p.containsKey("fbid"));
        boolean byEmail = p.containsKey("email");
        String target = byEmail ? str(p, "email").trim().toLowerCase() : digits(str(p, "phone"));
        if (target.isEmpty() || (byEmail ? !target.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") : target.length() < 6))
            return error(-1, byEmail ? "Invalid email address" : "Invalid phone number");
        String key = (byEmail ? "email:" : "phone:") + target;
        if (!p.containsKey("code")) {
            String code = String.format("%04d", random.nextInt(10000));
            codes.put(key, code);
            log("CODE " + key + " " + code);
            return ok(null);
        }
        if (!str(p, "code").equals(codes.get(key))) return error(-1, "Wrong code");
        codes.remove(key);
        User u = null;
        for (User x : usersById.values())
            if (byEmail ? target.equals(x.email) : target.equals(x.phone)) u = x;
        if (u == null) {
            u = newUser(byEmail ? null : target);
            if (byEmail) u.email = target;
            else u.myphone = target;
            log("USER " + u.id + " " + key);
        }
        u.udid = str(p, "udid");
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("errorcode", 2); // the app takes 2 as "activated"
        r.put("data", userData(u));
        return json(r);
    }

    /**
     * A new user with its XMPP account: a phone account's id is its number's digits; an e-mail or sign-in account's
     * (number null) is e<n>, never a number. The app takes the id as the user's phone.
     */
    static User newUser(String number) throws IOException {
        User u = new User();
        synchronized (Server.class) {
            u.id = number != null ? number : "e" + nextUserId++;
        }
        u.pass = token(12);
        u.pin = String.format("%08d", random.nextInt(100000000));
        u.phone = u.id;
        usersById.put(u.id, u);
        File hook = new File(dataDir, "../../xmpp/adduser.sh");
        if (hook.isFile()) {
            try {
                new ProcessBuilder("bash", hook.getPath(), u.id, u.pass).inheritIO().start().waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return u;
    }

    /**
     * Facebook or Google sign-up: the sign-in services are stand-ins here, so the id and token (hash) the app sends are
     * taken as their word. The user with that id signs in; else a new one is made.
     */
    static String signIn(Map<String, Object> p, boolean facebook) throws IOException {
        String id = str(p, facebook ? "fbid" : "ggid");
        if (id.isEmpty() || str(p, "hash").isEmpty()) return error(-1, "No sign-in account");
        User u = null;
        for (User x : usersById.values())
            if (id.equals(facebook ? x.fbid : x.ggid)) u = x;
        if (u == null) {
            u = newUser(null);
            if (facebook) u.fbid = id;
            else u.ggid = id;
            log("USER " + u.id + (facebook ? " fbid:" : " ggid:") + id);
        }
        u.udid = str(p, "udid");
        return json(map("errorcode", 2, "data", userData(u))); // the app takes 2 as "activated"
    }

    /**
     * GET /plus/v1/people/me with "Bearer <token>": the token is the sign-in stand-in's ID token, a JWT whose claims
     * (sub, name, picture) are taken as Google's word; answered as SignupActivity reads it.
     */
    static void peopleMe(HttpExchange ex) throws IOException {
        String[] jwt = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "").split("\\.");
        String claims = jwt.length < 2 ? "" : new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8);
        if (field(claims, "sub").isEmpty()) {
            send(ex, 401, "application/json", json(map("error", map("code", 401, "message", "Invalid Credentials"))).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String picture = field(claims, "picture");
        // Only id, displayName and image are sent, which is fewer fields than Google's person
        // resource carries. When the claims hold no picture, url is empty and isDefault is true.
        send(ex, 200, "application/json", json(map("id", field(claims, "sub"), "displayName", field(claims, "name"),
            "image", map("url", picture, "isDefault", picture.isEmpty()))).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> userData(User u) {
        Map<String, Object> d = map("id", u.id, "phone", u.phone, "myphone", u.myphone, "email", u.email, "pass", u.pass,
            "pin", u.pin, "pinbalance", String.valueOf(u.pinbalance), "coins", u.coins, "tinder", u.tinder,
            "fbid", u.fbid, "ggid", u.ggid, "hash", u.syncHash == null ? 0 : 1,
            "config", map("is_avatar_required", 0, "instagram_message", "", "xlog", 0, "jlog", 0));
        for (String k : new String[] {"nickname", "origin", "bday", "avatar", "ig_token"})
            d.put(k, u.profile.get(k));
        for (String k : new String[] {"sex", "nearby", "novcall", "noacall", "mute", "nowlike", "nosoundgroup", "nowfollow",
                "nowcomment", "noprivate", "nosound", "novibro", "notext", "ig_status"})
            d.put(k, Integer.parseInt(u.profile.getOrDefault(k, "0")));
        return d;
    }

    /** X-Powered-By and X-Model as YabbEncryptor makes them (URL-safe Base64 of the pass and of the udid). */
    static User auth(Map<String, Object> p, HttpExchange ex) {
        String phone = str(p, "phone");
        User u = usersById.get(phone);
        if (u == null)
            for (User x : usersById.values())
                if (phone.equals(x.phone)) u = x;
        if (u == null) return null;
        String by = ex.getRequestHeaders().getFirst("X-Powered-By"), model = ex.getRequestHeaders().getFirst("X-Model");
        return encode(u.pass).equals(by) && encode(u.udid).equals(model) ? u : null;
    }

    static String encode(String v) {
        return v == null ? "" : Base64.getUrlEncoder().withoutPadding().encodeToString(v.getBytes(StandardCharsets.UTF_8));
    }

    static String attach(User u, Map<String, Object> p) {
        boolean byEmail = p.containsKey("email");
        String target = byEmail ? str(p, "email").trim().toLowerCase() : digits(str(p, "pnumber"));
        if (target.isEmpty()) return error(-1, byEmail ? "Invalid email address" : "Invalid phone number");
        String key = "attach:" + u.id + ":" + target;
        if (!p.containsKey("code")) {
            String code = String.format("%04d", random.nextInt(10000));
            codes.put(key, code);
            log("CODE " + key + " " + code);
            return ok(null);
        }
        if (!str(p, "code").equals(codes.get(key))) return error(-1, "Wrong code");
        codes.remove(key);
        if (byEmail) u.email = target;
        else u.myphone = target;
        return ok(null);
    }

    static final String[] PROFILE_FIELDS = {"nickname", "origin", "sex", "bday", "passions", "noprivate", "nowlike", "nowcomment",
        "nowfollow", "mute", "nosound", "nosoundgroup", "novibro", "notext", "noacall", "novcall", "ig_status", "ig_token", "nearby"};

    static String profile(User u, Map<String, Object> p) throws Exception {
        if (p.get("sync") instanceof byte[]) {
            Files.write(new File(stateDir, "sync-" + u.id + ".db").toPath(), (byte[]) p.get("sync"));
            if (p.containsKey("hash")) u.syncHash = str(p, "hash");
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>errorcode</key><string>1</string></dict></plist>";
        }
        if (p.containsKey("stickerid")) {
            String pack = str(p, "stickerid");
            if (!purchased(p, pack)) return error(-1, "Purchase not verified");
            synchronized (u.purchasedPacks) {
                u.purchasedPacks.add(pack);
            }
            return ok(map("password", packPassword(u, pack)));
        }
        if (p.containsKey("get")) {
            Map<String, Object> d = new LinkedHashMap<>();
            for (String k : str(p, "get").split(",")) {
                switch (k) {
                    case "badges": d.put(k, Social.badges(u)); break;
                    case "mute": d.put(k, Long.parseLong(u.profile.getOrDefault("mute", "0"))); break;
                    case "pin": d.put(k, u.pin); break;
                    case "pinbalance": d.put(k, String.valueOf(u.pinbalance)); break;
                    case "coins": d.put(k, String.valueOf(u.coins)); break;
                    case "tinder": d.put(k, String.valueOf(u.tinder)); break;
                    case "ig_status": d.put(k, u.profile.getOrDefault(k, "0")); break;
                    default: d.put(k, u.profile.getOrDefault(k, ""));
                }
            }
            return ok(d);
        }
        for (String k : PROFILE_FIELDS)
            if (p.containsKey(k)) u.profile.put(k, str(p, k));
        Social.profileChanged(u);
        return ok(null);
    }

    /** The password of a sticker pack's zip for this user (HTTP Basic "<packId>@<userId>:<password>"). */
    static String packPassword(User u, String pack) {
        return encode(pack + "@" + u.id + ":" + u.pass).substring(0, 16);
    }

    static void downloadSync(HttpExchange ex, Map<String, Object> p) throws IOException {
        User u = auth(p, ex);
        File f = u == null ? null : new File(stateDir, "sync-" + u.id + ".db");
        if (f == null || !f.isFile()) {
            send(ex, u == null ? 403 : 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    /** A purchase counts only when billing signed it (the key given at start), it is bought, it is this product, and it is new. */
    static boolean purchased(Map<String, Object> p, String productId) {
        String data = str(p, "signed_data"), sig = str(p, "signature");
        if (billingKey == null || data.isEmpty() || sig.isEmpty()) return false;
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(billingKey);
            s.update(data.getBytes(StandardCharsets.UTF_8));
            if (!s.verify(Base64.getDecoder().decode(sig))) return false;
        } catch (Exception e) {
            return false;
        }
        String token = field(data, "purchaseToken");
        return productId.equalsIgnoreCase(field(data, "productId")) && "0".equals(field(data, "purchaseState"))
            && !token.isEmpty() && usedPurchaseTokens.putIfAbsent(token, true) == null;
    }

    /** What a catalogue file (DATA_DIR/config/NAME) gives for a product: the field amountField of its "iapcodes" entry {"ref": id, ...}. */
    static float catalogueAmount(String name, String productId, String amountField) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, "config/" + name).toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\\{[^{}]*\"ref\"\\s*:\\s*\"" + Pattern.quote(productId) + "\"[^{}]*\\}").matcher(text);
        return m.find() ? Float.parseFloat(field(m.group(), amountField)) : 0;
    }

    /** A top-level scalar field of a flat JSON object, as text ("" when absent). */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.a-z]+)").matcher(json);
        return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(1);
    }

    /**
     * import: the users among the address book's numbers, with the catalogue versions and the config. Each user found
     * becomes the importer's contact on the XMPP server, both ways; one who hasn't the importer's number in their own
     * book gets a friend request from the importer. No promo fields: there is no promo. A Facebook or Google import
     * (socimport) tells in "error" how many users it found, as the import screens read it; the sign-in services are
     * stand-ins that know no friends, so only the address book's count. The app asks for a rating (irate 1) from the
     * user's third import on, until the user has sent feedback; a rating of at least iscor (4) goes to the store.
     */
    static String importBook(User u, Map<String, Object> p) throws IOException {
        Map<String, Object> statuses = new LinkedHashMap<>();
        u.imports++;
        u.book.removeAll(numbers(str(p, "remove")));
        for (String number : numbers(str(p, "abook"))) {
            u.book.add(number);
            for (User x : usersById.values())
                if (x != u && number.equals(x.phone)) {
                    statuses.put(x.id, Social.userJson(x, u));
                    befriend(u, x);
                    if (!x.book.contains(u.phone))
                        Social.requests.computeIfAbsent(x.id, k -> new ConcurrentHashMap<>()).putIfAbsent(u.id, Social.requestEntry(u, 0));
                }
        }
        Map<String, Object> d = map("dialcodes_version", version("dialcodes.json"), "yabboutrates_version", version("config/outcall_rates.json"),
            "coins_version", version("config/coins.json"), "tinder_version", version("config/subscription.json"),
            "passions_version", version("config/passions.json"),
            "irate", u.imports >= 3 && !u.sentFeedback ? 1 : 0, "iscor", 4, "notifcount", Social.notificationCount(u), "statuses", statuses,
            "requests", Social.requests(u, true), "requested", Social.requests(u, false),
            "config", map("is_avatar_required", 0, "instagram_message", "", "xlog", 0, "jlog", 0));
        if (p.containsKey("fbid") || p.containsKey("ggid")) return json(map("errorcode", 1, "error", String.valueOf(statuses.size()), "data", d));
        return ok(d);
    }

    /** The numbers of an address book as the app packs them: per line a Base64 name, then 14 hex digits a number. */
    static List<String> numbers(String book) {
        List<String> numbers = new ArrayList<>();
        for (String line : book.split("\n")) {
            for (int i = 0; i + 14 <= line.length() && line.matches("[0-9a-fA-F]+"); i += 14) {
                String packed = line.substring(i, i + 14);
                numbers.add(Long.toString(Long.parseLong(packed.substring(1), 16)));
            }
        }
        return numbers;
    }

    /** Makes two users contacts of each other on the XMPP server (mod_yabb's /yabb/friends), when it runs. */
    static void befriend(User a, User b) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:5280/yabb/friends").openConnection();
            c.setConnectTimeout(5000);
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write((a.id + " " + b.id).getBytes(StandardCharsets.UTF_8));
            }
            log("FRIENDS " + a.id + " " + b.id + " " + c.getResponseCode());
        } catch (IOException e) {
            log("FRIENDS " + a.id + " " + b.id + " " + e);
        }
    }

    static String version(String file) throws IOException {
        File f = new File(dataDir, file);
        return f.isFile() ? Integer.toHexString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).hashCode()) : "0";
    }

    /** geo search: other users that shared a location, nearest first, of the sex (0 = any) and age range asked, 20 a page. */
    static String nearby(User me, Map<String, Object> p) {
        List<User> found = new ArrayList<>();
        int sex = Social.num(p, "sex"), min = Social.num(p, "agemin"), max = Social.num(p, "agemax");
        for (User x : usersById.values()) {
            int age = Social.age(x);
            if (x != me && (x.lat != 0 || x.lng != 0) && (sex == 0 || String.valueOf(sex).equals(x.profile.get("sex")))
                    && (min <= 0 || age >= min) && (max <= 0 || age <= max)) found.add(x);
        }
        found.sort((x, y) -> Double.compare(distance(me, x), distance(me, y)));
        List<Object> users = new ArrayList<>();
        for (User x : found) users.add(Social.userJson(x, me));
        p.put("take", "20");
        return ok(Social.page(users, p));
    }

    static double distance(User a, User b) {
        double r = Math.PI / 180, dLat = (b.lat - a.lat) * r, dLng = (b.lng - a.lng) * r;
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(a.lat * r) * Math.cos(b.lat * r) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    // ---- file server (end_file) and data files ----

    /** Who may read each stored file (besides its owner): path → user ids, added to by each of the owner's POST udids=<jid>,<jid>. */
    static final Map<String, List<String>> readers = new ConcurrentHashMap<>();

    /**
     * Media under files/<owner>/<name> and thumbs/<owner>/<name>: the owner PUTs, POSTs who may read, and reads;
     * others read once allowed (a thumbnail also by the readers of its file). Basic "<user id>:<token>", the token being the one the XMPP server handed out
     * (target/servers/xmpp/data/tokens/<user id>).
     */
    static void fileServer(HttpExchange ex, String name) throws IOException {
        String[] parts = name.split("/");
        String user = tokenUser(ex);
        if (parts.length != 3 || !parts[0].matches("files|thumbs") || parts[1].contains("..") || parts[2].contains("..")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (user == null) {
            send(ex, 401, "text/plain", new byte[0]);
            return;
        }
        File f = new File(stateDir, "files/" + name);
        boolean owner = user.equals(parts[1]);
        if ("PUT".equals(ex.getRequestMethod()) && owner) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), readAll(ex.getRequestBody()));
            send(ex, 201, "text/plain", new byte[0]);
        } else if ("POST".equals(ex.getRequestMethod()) && owner) {
            List<String> ids = new ArrayList<>();
            for (String jid : str(params(ex), "udids").split(",")) ids.add(jid.replaceAll("@.*", ""));
            readers.computeIfAbsent(name, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).addAll(ids);
            send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(ex.getRequestMethod()) && (owner || readers.getOrDefault(name, List.of()).contains(user)
                || readers.getOrDefault(name.replaceFirst("^thumbs/", "files/"), List.of()).contains(user))) {
            if (f.isFile()) send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            else send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 403, "text/plain", new byte[0]);
        }
    }

    static String tokenUser(HttpExchange ex) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Basic ")) return null;
        String[] cred = new String(Base64.getMimeDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        File token = new File(stateDir.getParentFile(), "xmpp/data/tokens/" + cred[0].replace("..", ""));
        return cred.length == 2 && token.isFile() && Files.readAllLines(token.toPath()).get(0).trim().equals(cred[1]) ? cred[0] : null;
    }

    static void dataFile(HttpExchange ex, String path) throws IOException {
        Matcher zip = Pattern.compile("/stickers/([^/]+)/pack\\.zip").matcher(path);
        if (zip.matches()) {
            stickerPack(ex, zip.group(1));
            return;
        }
        File f = new File(dataDir, path.replace("..", ""));
        if (f.isFile()) send(ex, 200, path.endsWith(".json") ? "application/json" : "application/octet-stream", Files.readAllBytes(f.toPath()));
        else send(ex, 404, "text/plain", new byte[0]);
    }

    /** A pack's zip, made from its folder; a pack with a price only for a user who bought it (Basic "<pack>@<user id>:<password>"). */
    static void stickerPack(HttpExchange ex, String pack) throws IOException {
        File dir = new File(dataDir, "stickers/" + pack.replace("..", ""));
        String packs = new String(Files.readAllBytes(new File(dataDir, "stickers/packs.json").toPath()), StandardCharsets.UTF_8);
        Matcher entry = Pattern.compile("\"sticker_pack_id\"\\s*:\\s*\"" + Pattern.quote(pack) + "\"[^\\[]*").matcher(packs);
        if (!dir.isDirectory() || !entry.find()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (Float.parseFloat(field("{" + entry.group(), "sticker_pack_price")) > 0) {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            String[] cred = auth.startsWith("Basic ") ? new String(Base64.getMimeDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split("[@:]", 3) : new String[0];
            User u = cred.length == 3 && cred[0].equals(pack) ? usersById.get(cred[1]) : null;
            boolean bought = false;
            if (u != null) synchronized (u.purchasedPacks) {
                bought = u.purchasedPacks.contains(pack);
            }
            if (!bought || !packPassword(u, pack).equals(cred[2])) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stickers\"");
                send(ex, 401, "text/plain", new byte[0]);
                return;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (File f : dir.listFiles()) {
                if (!f.getName().startsWith(pack + "_")) continue;
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        send(ex, 200, "application/zip", out.toByteArray());
    }

    // ---- HTTP, forms and JSON ----

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) decodeForm(raw, q);
        return q;
    }

    static void decodeForm(String raw, Map<String, ? super String> into) {
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** Query, form and multipart fields; multipart files come as byte[]. */
    static Map<String, Object> params(HttpExchange ex) throws IOException {
        Map<String, Object> p = new LinkedHashMap<>(query(ex));
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            String text = new String(body, StandardCharsets.ISO_8859_1); // byte-for-byte
            for (String part : text.split(Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!name.find()) continue;
                byte[] value = part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
                p.put(name.group(1), head.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
            }
        } else if (body.length > 0) {
            decodeForm(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    static String str(Map<String, Object> p, String k) {
        Object v = p.get(k);
        return v == null ? "" : v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString();
    }

    static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    static String token(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String ok(Object data) {
        Map<String, Object> r = map("errorcode", 1, "error", "");
        if (data != null) r.put("data", data);
        return json(r);
    }

    static String error(int code, String message) {
        return json(map("errorcode", code, "error", message));
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        json(o, sb);
        return sb.toString();
    }

    static void json(Object o, StringBuilder sb) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                json(String.valueOf(e.getKey()), sb);
                sb.append(':');
                json(e.getValue(), sb);
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object v : (List<?>) o) {
                sb.append(sep);
                json(v, sb);
                sep = ",";
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
