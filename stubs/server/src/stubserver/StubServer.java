/*
 * Stand-in for the app's content server: serves the sample data in stubs/server/data/ (app data,
 * collection items, tour packages, the events feed, images) on the JDK's HTTP server. It never
 * answers 401 and refuses every coupon. Run: java stubs/server/src/stubserver/StubServer.java [port [dataDir]]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {

    private static final Pattern PACKAGE = Pattern.compile("/api/v2/tours/([^/]+)/v1_package");
    private static final Pattern ITEMS = Pattern.compile("/api/v2/collections/([^/]+)/items");
    private static final Pattern REDEEM = Pattern.compile("/api/v2/(?:tours/([^/]+)/)?coupons/([^/]+)/redeem");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern UPDATED_AT = Pattern.compile("\"updated_at\"\\s*:\\s*\"([^\"]*)\"");
    private static final String JSON = "application/json";

    /** Each request as "METHOD path?query", plus " Range=<value>" when it had a Range header. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final File mDataDir;
    private final Map<File, byte[]> mZips = new HashMap<>();
    private final Map<String, List<String>> mRedeemed = new HashMap<>();
    private HttpServer mServer;


    public StubServer(File dataDir) {
        mDataDir = dataDir;
    }


    public static void main(String[] args) throws IOException {
        File dataDir = (args.length > 1 ? new File(args[1]) : new File("stubs/server/data"));
        System.out.println(start(dataDir, args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
    }


    public static StubServer start() throws IOException {
        return start(new File("stubs/server/data"));
    }


    public static StubServer start(File dataDir) throws IOException {
        return start(dataDir, 0);
    }


    public static StubServer start(File dataDir, int port) throws IOException {
        return new StubServer(dataDir).start(port);
    }


    /** Binds to 127.0.0.1 (port 0 picks a free one) and starts serving. */
    public StubServer start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return this;
    }


    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }


    public void stop() {
        mServer.stop(0);
    }


    /** Tests override this to accept a code; tourVersionGroupId is null for app-wide coupons. */
    protected boolean acceptsCoupon(String code, String tourVersionGroupId) {
        return false;
    }


    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String method = exchange.getRequestMethod(), path = uri.getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(method + " " + uri + (range != null ? " Range=" + range : ""));

        // Requests arrive one at a time on the server's dispatcher thread.
        try {
            Map<String, String> query = query(uri);
            Matcher m;
            if ((m = REDEEM.matcher(path)).matches() && method.equals("POST")) {
                redeem(exchange, m.group(2), m.group(1), query.get("email_address"));
            } else if (!method.equals("GET")) {
                send(exchange, 404, JSON, new byte[0]);
            } else if (path.equals("/api/v2/coupon_redemptions")) {
                List<String> redeemed = mRedeemed.get(query.get("email_address"));
                send(exchange, 200, JSON, ("[" + (redeemed == null ? "" : String.join(",", redeemed)) + "]").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/v2/app")) {
                File app = (query.get("language") != null ? file("app-" + query.get("language") + ".json") : null);
                sendFile(exchange, (app != null ? app : file("app.json")));
            } else if ((m = PACKAGE.matcher(path)).matches()) {
                sendPackage(exchange, file("tours/" + m.group(1)), range);
            } else if ((m = ITEMS.matcher(path)).matches()) {
                sendItems(exchange, file("collections/" + m.group(1) + ".json"), query);
            } else {
                sendFile(exchange, file(path));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }


    private static Map<String, String> query(URI uri) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : (uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&"))) {
            int i = pair.indexOf('=');
            if (i > 0) query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return query;
    }


    /** The existing file or folder at path inside the data folder, or null. */
    private File file(String path) throws IOException {
        File file = new File(mDataDir, path).getCanonicalFile();
        return (file.exists() && file.getPath().startsWith(mDataDir.getCanonicalPath() + File.separator) ? file : null);
    }


    private void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, (body.length == 0 ? -1 : body.length));
        exchange.getResponseBody().write(body);
        exchange.close();
    }


    /** JSON files have each {{base}} replaced with this server's base URL. */
    private String readJson(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{{base}}", baseUrl());
    }


    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String name = file.getName(), extension = name.substring(name.lastIndexOf('.') + 1);
        byte[] body = (extension.equals("json") ? readJson(file).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file.toPath()));
        send(exchange, 200, contentType(extension), body);
    }


    private static String contentType(String extension) {
        switch (extension) {
            case "json": return JSON;
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            case "zip": return "application/zip";
            case "xml": return "text/xml";
            default: return "application/octet-stream";
        }
    }


    /** The tour folder as a zip; "bytes=a-" or "bytes=a-b" gets just those bytes (206). */
    private void sendPackage(HttpExchange exchange, File folder, String range) throws IOException {
        if (folder == null || !folder.isDirectory()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] zip = zip(folder);
        Matcher m = RANGE.matcher(range == null ? "" : range);
        if (!m.matches()) {
            send(exchange, 200, "application/zip", zip);
            return;
        }
        long from = Long.parseLong(m.group(1)), to = (m.group(2).isEmpty() ? zip.length - 1 : Math.min(Long.parseLong(m.group(2)), zip.length - 1));
        if (from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + zip.length);
        send(exchange, 206, "application/zip", Arrays.copyOfRange(zip, (int) from, (int) to + 1));
    }


    /** Built once per folder with fixed entry times, so every request gets the same bytes. */
    private byte[] zip(File folder) throws IOException {
        byte[] zip = mZips.get(folder);
        if (zip == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                addToZip(out, folder, "");
            }
            mZips.put(folder, zip = bytes.toByteArray());
        }
        return zip;
    }


    private static void addToZip(ZipOutputStream out, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = prefix + file.getName() + (file.isDirectory() ? "/" : "");
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(1546300800000L);
            out.putNextEntry(entry);
            if (file.isDirectory()) {
                addToZip(out, file, name);
            } else {
                out.write(Files.readAllBytes(file.toPath()));
            }
        }
    }


    /** Items updated after "since" (when given), then page "page" (from 1) of "per_page" (default all). */
    private void sendItems(HttpExchange exchange, File file, Map<String, String> query) throws Exception {
        if (file == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        String since = query.get("since");
        List<String> items = new ArrayList<>();
        for (String item : arrayElements(readJson(file))) {
            Matcher m = UPDATED_AT.matcher(item);
            if (since == null || (m.find() && format.parse(m.group(1)).after(format.parse(since)))) {
                items.add(item);
            }
        }
        int page = (query.get("page") == null ? 1 : Integer.parseInt(query.get("page")));
        int perPage = (query.get("per_page") == null ? items.size() : Integer.parseInt(query.get("per_page")));
        int from = Math.min((page - 1) * perPage, items.size()), to = Math.min(from + perPage, items.size());
        send(exchange, 200, JSON, ("[" + String.join(",", items.subList(from, to)) + "]").getBytes(StandardCharsets.UTF_8));
    }


    /** The text of each object or array inside a JSON array, found by tracking strings, escapes and nesting. */
    private static List<String> arrayElements(String json) {
        List<String> elements = new ArrayList<>();
        int depth = 0, start = 0;
        boolean inString = false, escaped = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                if (depth++ == 1) start = i;
            } else if ((c == '}' || c == ']') && --depth == 1) {
                elements.add(json.substring(start, i + 1));
            }
        }
        return elements;
    }


    private void redeem(HttpExchange exchange, String code, String tourVersionGroupId, String email) throws IOException {
        if (!acceptsCoupon(code, tourVersionGroupId)) {
            send(exchange, 404, JSON, "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String coupon = couponJson(code, tourVersionGroupId);
        mRedeemed.computeIfAbsent(email, k -> new ArrayList<>()).add(coupon);
        send(exchange, 200, JSON, coupon.getBytes(StandardCharsets.UTF_8));
    }


    /** The object the coupon endpoints answer for an accepted code, in MYTJsonCouponResponse's keys. */
    private static String couponJson(String code, String tourVersionGroupId) {
        return "{\"code\":\"" + code + "\",\"tour_version_group_id\":" + tourVersionGroupId + "}";
    }
}
