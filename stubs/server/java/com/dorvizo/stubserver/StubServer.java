package com.dorvizo.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A stand-in for the company's (tenant) server and the central account server, which can't be had
 * here; it is not the product's server. One process serves both on this machine only. Its data is
 * in memory, seeded from the JSON files in stubs/server/data, and what a call changes stays changed
 * for the life of the process. Each area of the app adds its paths in its own *Routes class.
 */
public class StubServer {

    /** One call: method, path (no leading slash), query, headers, JSON body or multipart parts. */
    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> pathParams = new HashMap<>();
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public JsonObject body = new JsonObject();
        public String token;
        public JsonObject account;

        public String param(String name) {
            if (pathParams.containsKey(name)) return pathParams.get(name);
            if (query.containsKey(name)) return query.get(name);
            if (fields.containsKey(name)) return fields.get(name);
            JsonElement value = body.get(name);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }
    }

    /** A reply: a JSON object, or raw bytes with their content type. */
    public static class Reply {
        final int status;
        final byte[] bytes;
        final String contentType;

        Reply(int status, byte[] bytes, String contentType) {
            this.status = status;
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final String auth;
        final Handler handler;

        Route(String method, String template, String auth, Handler handler) {
            this.method = method;
            this.auth = auth;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(template);
            StringBuilder regex = new StringBuilder();
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(template.substring(last, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(template.substring(last)));
            pattern = Pattern.compile(regex.toString());
        }
    }

    public static final String EMPLOYEE = "employees";
    public static final String CUSTOMER = "customers";

    private final List<Route> routes = new ArrayList<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final File dataDir;
    private HttpServer http;
    public JsonObject db;

    public StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        reset();
        SignInRoutes.register(this);
        CustomerMoneyRoutes.register(this);
        CrmRoutes.register(this);
        HrInfoRoutes.register(this);
        CustomerRoutes.register(this);
        TechRoutes.register(this);
        FaceRoutes.register(this);
        EmployeeHomeRoutes.register(this);
        WalletRoutes.register(this);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8480"));
        StubServer server = new StubServer(new File("stubs/server/data"));
        server.start(port);
        System.out.println("Stand-in server on http://localhost:" + server.port() + "/");
    }

    /** Reloads the seed data and forgets every session. */
    public synchronized void reset() throws IOException {
        db = new JsonObject();
        File[] seeds = dataDir.listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(seeds);
        for (File seed : seeds) {
            JsonObject part = JsonParser.parseString(Files.readString(seed.toPath())).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : part.entrySet()) {
                JsonElement have = db.get(entry.getKey());
                if (have != null && have.isJsonArray() && entry.getValue().isJsonArray()) {
                    have.getAsJsonArray().addAll(entry.getValue().getAsJsonArray());
                } else {
                    db.add(entry.getKey(), entry.getValue());
                }
            }
        }
        sessions.clear();
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds a path. auth is null (no token), EMPLOYEE, CUSTOMER or "any" (either kind). */
    public void route(String method, String template, String auth, Handler handler) {
        routes.add(new Route(method, template, auth, handler));
    }

    // ---- sessions and records

    /** Starts a session for the account (an element of db[kind]), notes it as its last login and returns its Bearer token. */
    public synchronized String issueToken(String kind, JsonObject account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        account.addProperty("last_login_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        JsonObject session = new JsonObject();
        session.addProperty("kind", kind);
        session.add("account", account);
        sessions.put(token, session);
        return token;
    }

    public synchronized void endSession(String token) {
        sessions.remove(token);
    }

    public JsonArray list(String key) {
        JsonElement value = db.get(key);
        if (value == null) {
            value = new JsonArray();
            db.add(key, value);
        }
        return value.getAsJsonArray();
    }

    /** The first record of db[key] whose field equals value (compared as text), or null. */
    public JsonObject find(String key, String field, Object value) {
        for (JsonElement element : list(key)) {
            JsonObject record = element.getAsJsonObject();
            JsonElement have = record.get(field);
            if (have != null && !have.isJsonNull() && have.getAsString().equalsIgnoreCase(String.valueOf(value))) {
                return record;
            }
        }
        return null;
    }

    public int nextId(String key) {
        int max = 0;
        for (JsonElement element : list(key)) {
            JsonElement id = element.getAsJsonObject().get("id");
            if (id != null) max = Math.max(max, id.getAsInt());
        }
        return max + 1;
    }

    // ---- replies

    public static Reply ok(String message, Object... pairs) {
        return json(200, true, message, pairs);
    }

    public static Reply fail(int status, String message, Object... pairs) {
        return json(status, false, message, pairs);
    }

    /** A reply object with success, message and the given name/value pairs (null values left out). */
    public static Reply json(int status, boolean success, String message, Object... pairs) {
        JsonObject reply = obj(pairs);
        reply.addProperty("success", success);
        reply.addProperty("message", message);
        return raw(status, reply);
    }

    public static Reply raw(int status, JsonObject reply) {
        return new Reply(status, new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    public static Reply bytes(byte[] data, String contentType) {
        return new Reply(200, data, contentType);
    }

    /** A plain one-colour PNG, the stand-in for the photos and other pictures the server serves. */
    public static Reply png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        }
        return png(image);
    }

    /** A placeholder logo: the name in white on a dark colour of its own, its hue picked by the name. */
    public static Reply logo(int width, int height, String name) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(name.hashCode(), 11) / 11f, 0.8f, 0.55f));
        g.fillRect(0, 0, width, height);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 2));
        float fit = width * 0.9f / g.getFontMetrics().stringWidth(name);
        if (fit < 1) g.setFont(g.getFont().deriveFont(g.getFont().getSize2D() * fit));
        FontMetrics metrics = g.getFontMetrics();
        g.drawString(name, (width - metrics.stringWidth(name)) / 2, (height - metrics.getHeight()) / 2 + metrics.getAscent());
        g.dispose();
        return png(image);
    }

    /** A QR code of the text, black on white, made with ZXing. */
    public static Reply qr(String text, int size) throws IOException, WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        return png(image);
    }

    private static Reply png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return bytes(out.toByteArray(), "image/png");
    }

    /** A JSON object from name/value pairs; values may be JsonElements, strings, numbers or booleans. */
    public static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            String name = (String) pairs[i];
            if (value instanceof JsonElement) object.add(name, (JsonElement) value);
            else if (value instanceof Number) object.addProperty(name, (Number) value);
            else if (value instanceof Boolean) object.addProperty(name, (Boolean) value);
            else if (value != null) object.addProperty(name, value.toString());
        }
        return object;
    }

    // ---- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            reply = fail(500, "Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                request.query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            Multipart.parse(body, type, request.fields, request.files);
        } else if (body.length > 0 && type != null && type.contains("json")) {
            JsonElement parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (parsed.isJsonObject()) request.body = parsed.getAsJsonObject();
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            request.token = authorization.substring(7).trim();
        }
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(request.path);
            if (!route.method.equals(request.method) || !m.matches()) continue;
            for (int i = 0; i < route.names.size(); i++) {
                request.pathParams.put(route.names.get(i), decode(m.group(i + 1)));
            }
            if (route.auth != null) {
                JsonObject session;
                synchronized (this) {
                    session = request.token == null ? null : sessions.get(request.token);
                }
                String kind = session == null ? null : session.get("kind").getAsString();
                if (session == null || !(route.auth.equals("any") || route.auth.equals(kind))) {
                    return fail(401, "Unauthenticated.");
                }
                request.account = session.getAsJsonObject("account");
            }
            synchronized (this) {
                CustomerMoneyRoutes.payDueSchedules(this);
                return route.handler.handle(request);
            }
        }
        return fail(404, "Not found: " + request.method + " " + request.path);
    }

    private static String decode(String text) {
        return java.net.URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
