/*
 * Stand-in for the publisher's web service (not available here): a small HTTP server on 127.0.0.1 that answers
 * every call the app makes, computed from its data folder (catalogue.json and the documents in files/) and from
 * the requests it gets (sessions, purchases, devices, beacon relations, attachments). Start:
 *   StubServer.start(port, dataFolder)   or   java ... it.gear.stubserver.StubServer [port] [dataFolder]
 */
package it.gear.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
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
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class StubServer {
    private static final long SIGNATURE_TTL = 24L * 3600 * 1000;

    private final HttpServer http;
    private final File data;
    private final int port;
    private JSONObject catalogue;
    /** session token → user name ("" for an anonymous session). */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** user name → product codes bought. */
    final Map<String, Set<String>> purchases = new ConcurrentHashMap<>();
    final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    final Map<String, Map<String, String>> beaconRelations = new ConcurrentHashMap<>();
    final Map<String, JSONObject> attachments = new ConcurrentHashMap<>();
    final Map<String, String> shareTokens = new ConcurrentHashMap<>();
    final Map<String, Integer> syncs = new ConcurrentHashMap<>();
    final List<String> registered = new CopyOnWriteArrayList<>();
    /** The devices registered for push messages: "device sender app". */
    public final List<String> pushDevices = new CopyOnWriteArrayList<>();
    /** Every request: "METHOD path". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private StubServer(int port, File data) throws Exception {
        this.data = data;
        this.catalogue = new JSONObject(new String(Files.readAllBytes(new File(data, "catalogue.json").toPath()), StandardCharsets.UTF_8));
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts a server for the data folder on 127.0.0.1 (port 0: any free port). */
    public static StubServer start(int port, File data) throws Exception {
        return new StubServer(port, data);
    }

    public int port() throws Exception {
        return port;
    }

    public void stop() throws Exception {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080, new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("stub server on http://127.0.0.1:" + s.port() + "/");
    }

    // region HTTP

    private static final class Reply {
        int status = 200;
        String type = "application/json";
        String location;
        byte[] body;

        static Reply json(JSONObject o) {
            Reply r = new Reply();
            r.body = o.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply text(int status, String type, String text) {
            Reply r = new Reply();
            r.status = status;
            r.type = type;
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply bytes(String type, byte[] body) {
            Reply r = new Reply();
            r.type = type;
            r.body = body;
            return r;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getRawPath();
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        if (Boolean.getBoolean("stub.log")) System.out.println("stub server: " + ex.getRequestMethod() + " " + ex.getRequestURI());
        try {
            Map<String, String> form = readForm(ex);
            reply = route(ex, path, form);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "text/plain", String.valueOf(e));
        }
        if (reply == null) reply = Reply.text(404, "text/plain", "not found");
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = "";
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] raw = readAll(ex.getRequestBody());
        if ("POST".equals(ex.getRequestMethod()) && (type == null || !type.startsWith("multipart"))) {
            body = new String(raw, StandardCharsets.UTF_8);
        } else if (type != null && type.startsWith("multipart")) {
            form.put("__multipart", Base64.getEncoder().encodeToString(raw));
        }
        for (String part : ((query != null ? query : "") + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) form.put(dec(part.substring(0, eq)), dec(part.substring(eq + 1)));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
        return out.toByteArray();
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** The path's segments after the command, read as name/value pairs. */
    private static Map<String, String> pairs(List<String> seg, int from) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = from; i + 1 < seg.size(); i += 2) m.put(seg.get(i), seg.get(i + 1));
        return m;
    }

    private static List<String> keys(JSONObject o) throws Exception {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("err_code", 0);
    }

    private static JSONObject error(int code, String descr) throws Exception {
        return new JSONObject().put("err_code", code).put("err_descr", descr);
    }

    private Reply route(HttpExchange ex, String rawPath, Map<String, String> form) throws Exception {
        if (rawPath.startsWith("/activationApp")) {
            boolean known = catalogue.getString("activation_key").equals(form.get("key"));
            return Reply.text(200, "text/plain", known ? "OK>http://127.0.0.1:" + port + "/api/" : "ko");
        }
        if (rawPath.startsWith("/pushserver/register") && form.containsKey("device_id")) {
            String device = form.get("device_id") + " " + form.get("sender_id") + " " + form.get("app");
            if (!pushDevices.contains(device)) pushDevices.add(device);
            System.out.println("stub server: push registration of device " + device);
            return Reply.json(ok());
        }
        if (rawPath.startsWith("/trace/") || rawPath.startsWith("/pushserver/")) {
            return Reply.json(ok());
        }
        if (!rawPath.startsWith("/api/")) return null;
        List<String> seg = new ArrayList<>();
        for (String s : rawPath.substring(5).split("/")) seg.add(dec(s));
        String cmd = seg.isEmpty() ? "" : seg.get(0);
        Map<String, String> p = pairs(seg, 1);
        String user = userOf(p.get("sessionKey"));
        switch (cmd) {
            case "login":
                if ("dummyuserMSAD".equals(p.get("user"))) {
                    Reply r = Reply.text(302, "text/html", "");
                    r.location = "/api/sso/portal";
                    return r;
                }
                return Reply.json(login(p));
            case "validateSession": return Reply.json(validateSession(p));
            case "registerUser": return Reply.json(register(p.get("user")));
            case "recoverPassword": return Reply.text(200, "text/plain", findUser(p.get("user"), true) != null ? "OK" : "KO");
            case "productList": return Reply.json(productList(p));
            case "issues": return Reply.json(level2(p.get("prod_code"), p.get("category"), user));
            case "cover": return cover(seg.get(1), seg.get(2));
            case "background": return cover("issue", seg.get(2));
            case "folderBackground": return cover("product", p.get("prod_code"));
            case "downloadLoader": return null;
            case "download": return download(p, user);
            case "checkVersions": return Reply.json(checkVersions(form.get("data")));
            case "checkIssues": case "getIssues": return Reply.json(industrial(cmd.equals("getIssues"), p.get("user"), form.get("data")));
            case "endGetIssues": syncs.put(p.get("sync_id"), Integer.parseInt(p.get("status"))); return Reply.json(ok());
            case "languages": case "areas": case "categories": return Reply.json(ok().put(cmd, list(cmd)));
            case "downloadLanguages": return Reply.text(200, "text/plain", countries());
            case "downloadImageResources": return Reply.bytes("application/zip", resourcesZip(true));
            case "downloadCategoryResources": return Reply.bytes("application/zip", resourcesZip(false));
            case "requestCommands": return Reply.json(ok().put("commands", social()));
            case "purchase": return Reply.json(purchase(p));
            case "manageDevice": return Reply.json(device(seg.size() > 2 ? seg.get(2) : ""));
            case "checkIssueVersion": return Reply.json(issueVersion(p, user));
            case "issueSignature": return Reply.json(signature(p.get("sku"), user));
            case "shareLink": return Reply.json(shareLink(p.get("issue_hash")));
            case "share": return shared(seg.get(1));
            case "syncAttachments": return Reply.json(syncAttachments(user, form.get("data")));
            case "uploadAttachment": return Reply.json(ok().put("url", "http://127.0.0.1:" + port + "/api/attachment/" + p.get("issue_hash") + "/" + p.get("page")));
            case "beaconRelations": return Reply.json(beacons(user, form.get("data")));
            case "sso": return sso(seg.size() > 1 ? seg.get(1) : "", form);
            case "static": return staticFile(seg.get(seg.size() - 1));
            default: return null;
        }
    }

    // endregion

    // region Users and sessions

    private JSONObject findUser(String name, boolean byEmailToo) throws Exception {
        if (name == null || name.isEmpty()) return null;
        JSONArray users = catalogue.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("username").equalsIgnoreCase(name) || (byEmailToo && name.equalsIgnoreCase(u.optString("email")))) return u;
        }
        return null;
    }

    private String userOf(String token) throws Exception {
        return token == null ? "" : sessions.getOrDefault(token, "");
    }

    private String newSession(String user) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        return token;
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        String name = p.getOrDefault("user", ""), pwd = p.getOrDefault("pwd", "");
        if (p.containsKey("device")) device(p.get("device"));
        if (name.isEmpty()) return ok().put("token", newSession(""));
        JSONObject u = findUser(name, false);
        boolean sso = u != null && u.optBoolean("sso") && pwd.equals(catalogue.getString("app_id"));
        if (u == null || !(u.getString("password").equals(pwd) || sso)) return error(2, "Wrong username or password");
        if (u.optBoolean("disabled")) return error(3, "User disabled");
        return ok().put("token", newSession(u.getString("username")));
    }

    private JSONObject validateSession(Map<String, String> p) throws Exception {
        String token = p.get("sessionKey"), name = p.getOrDefault("user", "");
        if (token != null && sessions.containsKey(token) && (name.isEmpty() || sessions.get(token).equalsIgnoreCase(name))) return ok();
        return error(4, "Session not valid");
    }

    private JSONObject register(String email) throws Exception {
        if (email == null || !email.contains("@")) return error(1, "Not a valid e-mail");
        if (findUser(email, true) != null) return error(1, "Already registered");
        String password = Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 8);
        catalogue.getJSONArray("users").put(new JSONObject().put("username", email).put("password", password).put("email", email)
                .put("entitlements", new JSONArray()));
        registered.add(email + " " + password);
        return ok();
    }

    // endregion

    // region Catalogue

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String crc(byte[] bytes) {
        CRC32 c = new CRC32();
        c.update(bytes);
        return String.format("%08x", c.getValue());
    }

    private List<JSONObject> products() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = catalogue.getJSONArray("products");
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private JSONObject product(String code) throws Exception {
        for (JSONObject p : products()) if (p.getString("prod_code").equals(code)) return p;
        return null;
    }

    private JSONObject category(String id) throws Exception {
        JSONArray a = catalogue.getJSONArray("categories");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i);
        return null;
    }

    private static String id(JSONObject issue) throws Exception {
        String name = new File(issue.getString("file")).getName();
        return name.substring(0, name.lastIndexOf('.'));
    }

    private static String hash(JSONObject product, JSONObject issue) throws Exception {
        return md5(product.getString("prod_code") + "/" + id(issue));
    }

    private boolean entitled(JSONObject product, String user) throws Exception {
        String access = product.optString("access", "free");
        if (access.equals("free")) return true;
        if (user.isEmpty()) return false;
        if (access.equals("registered")) return true;
        JSONObject u = findUser(user, false);
        boolean listed = false;
        JSONArray rights = u != null ? u.optJSONArray("entitlements") : null;
        for (int i = 0; rights != null && i < rights.length(); i++) listed |= rights.getString(i).equals(product.getString("prod_code"));
        return listed || purchases.getOrDefault(user, Collections.emptySet()).contains(product.getString("prod_code"));
    }

    /** A product's issues, newest first; reserved ones are listed to everybody but downloaded only by entitled users. */
    private List<JSONObject> visibleIssues(JSONObject product, String user) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = product.getJSONArray("issues");
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        out.sort((x, y) -> y.optString("date").compareTo(x.optString("date")));
        return out;
    }

    private long epoch(String date) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(date).getTime();
    }

    private byte[] coverOf(JSONObject issue) throws Exception {
        return jpeg(new File(data, issue.getString("file")), 0);
    }

    private String prodCrc(JSONObject product) throws Exception {
        JSONObject cat = category(product.optString("category_id"));
        String coverCrc = crc(coverOf(visibleIssues(product, "").isEmpty() ? product.getJSONArray("issues").getJSONObject(0) : visibleIssues(product, "").get(0)));
        return crc((product.getString("prod_title") + "|" + (cat != null ? cat.toString() : "") + "|" + coverCrc).getBytes(StandardCharsets.UTF_8));
    }

    /** An issue as the app reads it (level 2, details, last issue). */
    private JSONObject issueJson(JSONObject product, JSONObject issue, String user, String token, int order) throws Exception {
        String h = hash(product, issue);
        File file = new File(data, issue.getString("file"));
        boolean preview = !entitled(product, user) && issue.has("preview_pages");
        JSONObject cat = category(product.optString("category_id"));
        JSONObject j = new JSONObject()
                .put("cover_url", "cover/issue/" + h).put("cover_filename", h).put("cover_crc", crc(coverOf(issue)))
                .put("issue_title", issue.getString("title")).put("download_filename", file.getName()).put("order_indx", order)
                .put("download_url", "http://127.0.0.1:" + port + "/api/download/issue/" + h + "/token/" + (token == null || token.isEmpty() ? "null" : token) + "/file/" + file.getName())
                .put("download_size", preview ? documentFor(product, issue, user).length : file.length()).put("issue_hash", h).put("issue_timestamp", epoch(issue.getString("date")) / 1000)
                .put("issue_number", issue.optString("number")).put("issue_year", issue.optString("year")).put("issue_title_suffix", "")
                .put("category", cat != null ? cat.getString("name") : "").put("categoryId", cat != null ? Integer.parseInt(cat.getString("id")) : 0)
                .put("category_code", cat != null ? cat.getString("code") : "").put("category_color", cat != null ? cat.getString("color") : "#000000")
                .put("issue_description", issue.optString("description")).put("issue_area", "").put("issue_areaId", issue.optInt("area_id"))
                .put("issue_order", String.valueOf(order)).put("front_cover_count", 1).put("sku", issue.optString("sku"))
                .put("only_shop", issue.optBoolean("only_shop") ? 1 : 0).put("reserved", issue.optBoolean("reserved") ? 1 : 0)
                .put("share", issue.optInt("share", 1)).put("issue_vr", 0).put("has_attachments", issue.optBoolean("has_attachments") ? 1 : 0)
                .put("issue_country", issue.optString("language", "GB")).put("issue_uri", issue.optString("uri"))
                .put("issue_commands", issue.optString("commands")).put("render_style", issue.optInt("render_style"))
                .put("background_url", "background/issue/" + h).put("prod_hash", md5(product.getString("prod_code")))
                .put("pub_end", issue.optLong("pub_end")).put("issue_version", issue.optInt("version", 10))
                .put("sample_pages", preview ? issue.getInt("preview_pages") : 0)
                .put("prod_crc", prodCrc(product)).put("prod_code", product.getString("prod_code")).put("prod_title", product.getString("prod_title"));
        if (issue.optBoolean("reserved") || issue.optBoolean("only_shop")) {
            j.put("signature", signatureOf(issue.optString("sku"))).put("signature_end", System.currentTimeMillis() + SIGNATURE_TTL);
        }
        return j;
    }

    private JSONObject productList(Map<String, String> p) throws Exception {
        String user = userOf(p.get("sessionKey"));
        String search = p.getOrDefault("search", "null").toLowerCase(Locale.ROOT);
        String lang = p.containsKey("language") ? p.get("language") : p.getOrDefault("country", "all");
        String area = p.getOrDefault("area", "-1"), category = p.getOrDefault("category", "-1");
        Set<String> beaconCodes = null;
        if (p.containsKey("beacon")) {
            beaconCodes = new HashSet<>();
            for (Map.Entry<String, String> r : beaconRelations.getOrDefault(user, Collections.emptyMap()).entrySet()) {
                if (r.getKey().equalsIgnoreCase(p.get("beacon"))) beaconCodes.add(r.getValue());
            }
        }
        JSONArray list = new JSONArray();
        for (JSONObject product : products()) {
            if (beaconCodes != null && !beaconCodes.contains(product.getString("prod_code"))) continue;
            if (!category.equals("-1") && !category.equals(product.optString("category_id"))) continue;
            List<JSONObject> issues = new ArrayList<>();
            for (JSONObject issue : visibleIssues(product, user)) {
                if (!lang.equals("all") && !lang.equalsIgnoreCase(issue.optString("language"))) continue;
                if (!area.equals("-1") && !area.equals(String.valueOf(issue.optInt("area_id")))) continue;
                String text = (product.getString("prod_title") + " " + issue.getString("title") + " " + issue.optString("description") + " "
                        + product.optJSONObject("meta")).toLowerCase(Locale.ROOT);
                if (!search.equals("null") && !search.isEmpty() && !text.contains(search)) continue;
                issues.add(issue);
            }
            if (issues.isEmpty()) continue;
            list.put(productJson(product, issues, user, p.get("sessionKey")));
        }
        return ok().put("share_status", catalogue.optBoolean("share_status", true)).put("library_levels", catalogue.optInt("library_levels", 2))
                .put("subscriptions", list);
    }

    private JSONObject productJson(JSONObject product, List<JSONObject> issues, String user, String token) throws Exception {
        JSONObject last = issueJson(product, issues.get(0), user, token, 1);
        String code = product.getString("prod_code");
        JSONObject cat = category(product.optString("category_id"));
        boolean owned = entitled(product, user);
        String kind = product.optString("kind", "non_consumable");
        JSONObject j = new JSONObject().put("prod_code", code).put("prod_title", product.getString("prod_title"))
                .put("cover_url", "cover/product/" + code).put("cover_filename", last.getString("cover_filename"))
                .put("cover_crc", last.getString("cover_crc")).put("issues_url", "issues/prod_code/" + code + "/category/-1")
                .put("type", owned ? kind : "inapp_" + kind).put("store_title", product.getString("prod_title"))
                .put("last_issue_description", issues.get(0).optString("description")).put("category", cat != null ? cat.getString("name") : "")
                .put("category_code", cat != null ? cat.getString("code") : "").put("category_color", cat != null ? cat.getString("color") : "#000000")
                .put("status", "active").put("issues_count", issues.size()).put("download_size", last.getLong("download_size"))
                .put("only_shop", last.getInt("only_shop")).put("last_issue_vr", 0).put("last_issue_render_style", last.getInt("render_style"))
                .put("background_url", "background/issue/" + last.getString("issue_hash"))
                .put("folder_background_url", "folderBackground/prod_code/" + code).put("folder_background_color", "#ECEFF1")
                .put("prod_crc", prodCrc(product)).put("prod_hash", md5(code)).put("last_issue", last)
                .put("last_issue_filename", last.getString("download_filename")).put("last_issue_hash", last.getString("issue_hash"))
                .put("meta_data", new JSONArray().put(product.optJSONObject("meta") != null ? product.getJSONObject("meta") : new JSONObject()));
        if (!owned && product.has("store")) {
            JSONArray store = new JSONArray();
            JSONArray s = product.getJSONArray("store");
            for (int i = 0; i < s.length(); i++) {
                JSONObject e = s.getJSONObject(i);
                store.put(new JSONObject(e.toString()).put("status", "inactive")
                        .put("purchase_url", "purchase/app_id/" + catalogue.getString("app_id") + "/user/" + user + "/prod_id/" + e.getString("store_prod_id")));
            }
            j.put("store_info", store);
        }
        return j;
    }

    private JSONObject level2(String code, String categoryId, String user) throws Exception {
        JSONObject product = code != null ? product(code) : null;
        if (product == null) return error(6, "Product not found");
        String token = null;
        for (Map.Entry<String, String> s : sessions.entrySet()) if (s.getValue().equals(user)) token = s.getKey();
        JSONArray issues = new JSONArray();
        int order = 1;
        for (JSONObject issue : visibleIssues(product, user)) {
            JSONObject j = issueJson(product, issue, user, token, order++);
            if (categoryId == null || categoryId.equals("-1") || categoryId.equals(String.valueOf(j.getInt("categoryId")))) issues.put(j);
        }
        if (issues.length() == 0) return error(6, "No issue");
        return ok().put("prod_code", code).put("prod_title", product.getString("prod_title")).put("issues_count", issues.length())
                .put("issues", issues).put("last_issue", issues.getJSONObject(0));
    }

    /** An issue of the catalogue by its hash: [product, issue], or null. */
    private JSONObject[] byHash(String h) throws Exception {
        for (JSONObject product : products()) {
            JSONArray a = product.getJSONArray("issues");
            for (int i = 0; i < a.length(); i++) if (hash(product, a.getJSONObject(i)).equals(h)) return new JSONObject[]{product, a.getJSONObject(i)};
        }
        return null;
    }

    private Reply cover(String kind, String key) throws Exception {
        JSONObject issue = null;
        if (kind.equals("issue")) {
            JSONObject[] found = byHash(key);
            if (found != null) issue = found[1];
        } else {
            JSONObject product = product(key);
            if (product != null) issue = product.getJSONArray("issues").getJSONObject(0);
        }
        return issue == null ? null : Reply.bytes("image/jpeg", coverOf(issue));
    }

    /** The first page of a document as a JPEG at the given width (0: a cover of 300 px). */
    private static byte[] jpeg(File pdf, int width) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf, "", null, null, null)) {
            float w = doc.getPage(0).getCropBox().getWidth();
            BufferedImage img = new PDFRenderer(doc).renderImage(0, (width > 0 ? width : 300) / w);
            BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(img, 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(rgb, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            BufferedImage plain = new BufferedImage(width > 0 ? width : 300, (width > 0 ? width : 300) * 4 / 3, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = plain.createGraphics();
            g.setColor(new Color(0x1565C0));
            g.fillRect(0, 0, plain.getWidth(), plain.getHeight());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(plain, "jpg", out);
            return out.toByteArray();
        }
    }

    private Reply download(Map<String, String> p, String sessionUser) throws Exception {
        JSONObject[] found = byHash(p.get("issue"));
        if (found == null) return null;
        String user = sessions.get(p.get("token"));
        if (user == null) user = sessionUser;
        if (user == null || (!entitled(found[0], user) && !found[1].has("preview_pages")) || (found[1].optBoolean("reserved") && !entitled(found[0], user))) {
            return Reply.text(403, "text/plain", "not entitled");
        }
        return Reply.bytes("application/pdf", documentFor(found[0], found[1], user));
    }

    /** The document as this user gets it: whole, or when not bought cut to its preview pages and their text index. */
    private byte[] documentFor(JSONObject product, JSONObject issue, String user) throws Exception {
        byte[] pdf = Files.readAllBytes(new File(data, issue.getString("file")).toPath());
        if (entitled(product, user) || !issue.has("preview_pages")) return pdf;
        int keep = issue.getInt("preview_pages");
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            for (int i = doc.getNumberOfPages() - 1; i >= keep; i--) doc.removePage(i);
            org.apache.pdfbox.pdmodel.PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
            Map<String, org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification> files =
                    names != null && names.getEmbeddedFiles() != null ? names.getEmbeddedFiles().getNames() : null;
            if (files != null && files.containsKey("fts.json")) {
                JSONObject fts = new JSONObject(new String(files.get("fts.json").getEmbeddedFile().toByteArray(), StandardCharsets.UTF_8));
                JSONArray pages = new JSONArray();
                for (int i = 0; i < fts.getJSONArray("pages").length(); i++) {
                    if (fts.getJSONArray("pages").getJSONObject(i).getInt("page") < keep) pages.put(fts.getJSONArray("pages").get(i));
                }
                org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile cut = new org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile(
                        doc, new java.io.ByteArrayInputStream(fts.put("pages", pages).toString().getBytes(StandardCharsets.UTF_8)));
                cut.setSubtype("application/json");
                files.get("fts.json").setEmbeddedFile(cut);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    private JSONObject checkVersions(String b64) throws Exception {
        JSONArray toUpdate = new JSONArray();
        if (b64 != null && !b64.isEmpty()) {
            JSONObject local = new JSONObject(new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8));
            for (String h : keys(local)) {
                JSONObject[] found = byHash(h);
                double theirs = Double.parseDouble(local.optString(h, "0").isEmpty() ? "0" : local.optString(h, "0"));
                if (found != null && found[1].optInt("version", 10) / 10.0 > theirs + 1e-9) toUpdate.put(h);
            }
        }
        return ok().put("toUpdate", toUpdate);
    }

    /** Industrial sync: the user's entitled issues missing or older on the device, and the device's ones no longer assigned. */
    private JSONObject industrial(boolean full, String userName, String b64) throws Exception {
        JSONObject local = b64 == null || b64.isEmpty() ? new JSONObject() : new JSONObject(new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8));
        String user = userName == null ? "" : userName;
        JSONArray objects = new JSONArray(), deleted = new JSONArray();
        Set<String> assigned = new HashSet<>();
        for (JSONObject product : products()) {
            if (user.isEmpty() || !entitled(product, user)) continue;
            for (JSONObject issue : visibleIssues(product, user)) {
                String h = hash(product, issue);
                assigned.add(h);
                String theirs = local.optString(h, null);
                if (theirs == null || issue.optInt("version", 10) / 10.0 > Double.parseDouble(theirs.isEmpty() ? "0" : theirs) + 1e-9) {
                    objects.put(issueJson(product, issue, user, newSession(user), objects.length() + 1));
                }
            }
        }
        for (String h : keys(local)) if (!assigned.contains(h)) deleted.put(h);
        if (!full) return ok().put("objects", objects.length()).put("deleted", deleted.length());
        String syncId = UUID.randomUUID().toString();
        syncs.put(syncId, -1);
        return new JSONObject().put("err_code", 0).put("sync_id", syncId).put("objects", objects).put("deleted", deleted);
    }

    private JSONArray list(String kind) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray a = catalogue.optJSONArray(kind);
        for (int i = 0; a != null && i < a.length(); i++) {
            out.put(new JSONObject().put("id", a.getJSONObject(i).getString("id")).put("name", a.getJSONObject(i).getString("name")));
        }
        return out;
    }

    private String countries() throws Exception {
        StringBuilder s = new StringBuilder("<dict>\n");
        JSONArray a = catalogue.optJSONArray("countries");
        for (int i = 0; a != null && i < a.length(); i++) {
            s.append("<key>").append(a.getJSONObject(i).getString("id")).append("</key>\n<string>")
                    .append(a.getJSONObject(i).getString("name")).append("</string>\n");
        }
        return s.append("</dict>\n").toString();
    }

    /** Flags (languages/flag_<ID>.png, country_<ID>.png) or category icons (categories/cat_<code>.png), drawn as plain shapes. */
    private byte[] resourcesZip(boolean languages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            JSONArray a = catalogue.optJSONArray(languages ? "languages" : "categories");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject e = a.getJSONObject(i);
                int color = languages ? e.getString("id").hashCode() | 0xFF000000 : Integer.parseInt(e.getString("color").substring(1), 16);
                List<String> names = languages
                        ? java.util.Arrays.asList("languages/flag_" + e.getString("id").toUpperCase(Locale.ROOT) + ".png", "languages/country_" + e.getString("id").toUpperCase(Locale.ROOT) + ".png")
                        : Collections.singletonList("categories/cat_" + e.getString("code") + ".png");
                for (String name : names) {
                    zip.putNextEntry(new ZipEntry(name));
                    BufferedImage img = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = img.createGraphics();
                    g.setColor(new Color(color));
                    g.fillRect(0, 0, 48, 32);
                    ImageIO.write(img, "png", zip);
                    zip.closeEntry();
                }
            }
        }
        return out.toByteArray();
    }

    private JSONArray social() throws Exception {
        JSONArray out = new JSONArray();
        JSONArray a = catalogue.optJSONArray("social");
        for (int i = 0; a != null && i < a.length(); i++) {
            out.put(new JSONObject(a.getJSONObject(i).toString().replace("${port}", String.valueOf(port))));
        }
        return out;
    }

    // endregion

    // region Purchases, devices, versions, sharing, attachments, beacons

    private JSONObject purchase(Map<String, String> p) throws Exception {
        String receipt = new String(Base64.getMimeDecoder().decode(p.getOrDefault("purchase_receipt", "")), StandardCharsets.UTF_8);
        String user = userOf(p.get("sessionKey"));
        if (user.isEmpty()) user = p.getOrDefault("user", "");
        String sku = p.get("prod_id");
        for (JSONObject product : products()) {
            JSONArray store = product.optJSONArray("store");
            for (int i = 0; store != null && i < store.length(); i++) {
                if (store.getJSONObject(i).getString("store_prod_id").equals(sku) && receipt.contains(sku)) {
                    purchases.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).add(product.getString("prod_code"));
                    return ok().put("user", new JSONObject().put("username", user).put("entitlements", new JSONArray(purchases.get(user))));
                }
            }
        }
        return error(5, "Unknown product");
    }

    private JSONObject device(String b64) throws Exception {
        try {
            JSONObject d = new JSONObject(new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8));
            String key = d.optString("key", md5(d.toString()));
            if ("remove".equals(d.optString("action"))) devices.remove(d.optString("uuid"));
            else devices.put(d.optString("uuid"), d);
            return ok().put("key", key);
        } catch (Exception e) {
            return error(1, "Bad device data");
        }
    }

    private JSONObject issueVersion(Map<String, String> p, String user) throws Exception {
        JSONObject[] found = byHash(p.get("issue_hash"));
        if (found == null) return error(6, "Issue not found");
        double theirs = Double.parseDouble(p.getOrDefault("version", "0").isEmpty() ? "0" : p.get("version"));
        JSONObject issue = issueJson(found[0], found[1], user, null, 1);
        issue.put("vr", issue.getInt("issue_vr")).put("category_id", issue.getInt("categoryId"));
        return ok().put("update", found[1].optInt("version", 10) / 10.0 > theirs + 1e-9 ? 1 : 0).put("issue", issue);
    }

    /**
     * The signature of a shop-only or reserved document. Its PDF is encrypted with MD5(sku + signature), the
     * password the app derives (Common.getOnlyShopPassword).
     */
    static String signatureOf(String sku) {
        return md5(sku + "/signature");
    }

    private JSONObject signature(String sku, String user) throws Exception {
        for (JSONObject product : products()) {
            JSONArray a = product.getJSONArray("issues");
            for (int i = 0; i < a.length(); i++) {
                if (sku != null && sku.equals(a.getJSONObject(i).optString("sku")) && entitled(product, user)) {
                    return ok().put("signature", signatureOf(sku)).put("signature_end", System.currentTimeMillis() + SIGNATURE_TTL)
                            .put("signature_half", SIGNATURE_TTL / 2);
                }
            }
        }
        return error(5, "Not entitled");
    }

    private JSONObject shareLink(String h) throws Exception {
        JSONObject[] found = byHash(h);
        if (found == null || found[1].optInt("share", 1) != 1) return error(5, "Not shareable");
        String token = md5("share/" + h);
        shareTokens.put(token, h);
        return ok().put("url", "http://127.0.0.1:" + port + "/api/share/" + token);
    }

    private Reply shared(String token) throws Exception {
        JSONObject[] found = shareTokens.containsKey(token) ? byHash(shareTokens.get(token)) : null;
        return found == null ? null : Reply.bytes("application/pdf", Files.readAllBytes(new File(data, found[1].getString("file")).toPath()));
    }

    private JSONObject syncAttachments(String user, String b64) throws Exception {
        JSONObject sent = new JSONObject(new String(Base64.getMimeDecoder().decode(b64 == null ? "" : b64), StandardCharsets.UTF_8));
        JSONObject mine = attachments.computeIfAbsent(user, k -> new JSONObject());
        for (String h : keys(sent)) {
            JSONObject pages = mine.optJSONObject(h) != null ? mine.getJSONObject(h) : new JSONObject();
            for (String page : keys(sent.getJSONObject(h))) pages.put(page, sent.getJSONObject(h).get(page));
            mine.put(h, pages);
        }
        return ok().put("sync_date", System.currentTimeMillis()).put("issues", mine);
    }

    private JSONObject beacons(String user, String b64) throws Exception {
        JSONObject sent = new JSONObject(new String(Base64.getMimeDecoder().decode(b64 == null ? "" : b64), StandardCharsets.UTF_8));
        Map<String, String> mine = beaconRelations.computeIfAbsent(user, k -> new ConcurrentHashMap<>());
        JSONArray create = sent.optJSONArray("create");
        for (int i = 0; create != null && i < create.length(); i++) {
            JSONObject r = create.getJSONObject(i);
            for (String beacon : keys(r)) mine.put(beacon, r.getString(beacon));
        }
        List<String> sorted = new ArrayList<>();
        JSONArray relations = new JSONArray();
        for (Map.Entry<String, String> r : new java.util.TreeMap<>(mine).entrySet()) {
            relations.put(new JSONObject().put("beacon_id", r.getKey()).put("filter_code", r.getValue()));
            sorted.add(r.getKey() + "=" + r.getValue());
        }
        return ok().put("relations", relations).put("md5", md5(String.join(",", sorted)));
    }

    /** A file of the data folder's static/ (the streamed video, a web-app issue's page), by its name. */
    private Reply staticFile(String name) throws Exception {
        File f = new File(new File(data, "static"), new File(name).getName());
        if (!f.isFile()) return null;
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        return Reply.bytes(type, Files.readAllBytes(f.toPath()));
    }

    /** The web login portal: a form, then a page whose title carries the user name encrypted for the app (a wrong password: the form again). */
    private Reply sso(String step, Map<String, String> form) throws Exception {
        if (step.equals("finish")) {
            JSONObject u = findUser(form.get("user"), false);
            if (u != null && u.getString("password").equals(form.get("pwd"))) {
                byte[] enc = new AES256JNCryptor().encryptData(u.getString("username").getBytes(StandardCharsets.UTF_8), catalogue.getString("app_id").toCharArray());
                return Reply.text(200, "text/html", "<html><head><title>" + Base64.getEncoder().encodeToString(enc) + "</title></head><body>OK</body></html>");
            }
            // a refused form: the portal's login page again, with the refusal on it
            Reply r = Reply.text(303, "text/html", "");
            r.location = "/api/sso/portal?refused=1";
            return r;
        }
        return Reply.text(200, "text/html", "<html><head><title>Login</title></head><body>"
                + (form.containsKey("refused") ? "<p>Wrong username or password</p>" : "") + "<form method='post' action='/api/sso/finish'>"
                + "<input name='user'/><input name='pwd' type='password'/><input type='submit'/></form></body></html>");
    }

    // endregion
}
