/*
 * Replacement of the app's back end, run on this machine: the JSON API under /norvelia/api/, the
 * uploaded files under /norvelia/files/, the payment gateway under /norvelia/payment/, the Google
 * web services under /maps/api/ (plain JDK HttpServer on 127.0.0.1, port of the "norvelia.server"
 * property, default 8089) and the web socket (Java-WebSocket, port of "norvelia.socket", default
 * 9092). State lives in memory (Store). Tests start it in-process with ReplacementServer.start();
 * from the command line: java -cp <classes and jars> replacementserver.ReplacementServer
 */
package replacementserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ReplacementServer {

    /** JVM-wide key of the running server, so that a copy of this class in another class loader (a Robolectric sandbox) uses it. */
    private static final String KEY = "replacementserver.instance";
    private static ReplacementServer instance;

    final int port, socketPort;
    Store store;
    private HttpServer http;
    private SocketServer socket;
    /** Requests to paths that contain this text get no answer (see dropRequestsTo). */
    private volatile String dropped;
    /** The server started by this class in another class loader; the test methods go to it. */
    private Object peer;

    private ReplacementServer() {
        port = portOf(System.getProperty("norvelia.server", "http://127.0.0.1:8089"), 8089);
        socketPort = portOf(System.getProperty("norvelia.socket", "ws://127.0.0.1:9092/websocket"), 9092);
    }

    /** Starts the server once (later calls return the running one). */
    public static synchronized ReplacementServer start() {
        if (instance == null) {
            ReplacementServer s = new ReplacementServer();
            synchronized (System.getProperties()) {
                s.peer = System.getProperties().get(KEY);
                if (s.peer == null) {
                    s.open();
                    System.getProperties().put(KEY, s);
                }
            }
            instance = s;
        }
        return instance;
    }

    /** The running server (started if it is not). */
    public static ReplacementServer get() {
        return start();
    }

    public static void main(String[] args) throws InterruptedException {
        ReplacementServer s = start();
        System.out.println("Replacement back end on http://127.0.0.1:" + s.port + "/norvelia/api/ and ws://127.0.0.1:"
                + s.socketPort + "/websocket");
        Thread.currentThread().join();
    }

    private void open() {
        store = new Store();
        try {
            socket = new SocketServer(socketPort, store);
            store.socket = socket;
            socket.startAndWait();
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "replacement-server");
                t.setDaemon(true);
                return t;
            }));
            http.createContext("/", this::handle);
            http.start();
        } catch (Exception e) {
            throw new IllegalStateException("replacement server could not start on ports " + port + "/" + socketPort, e);
        }
    }

    /** Stops both servers; a later start() makes a new, empty one. */
    public static synchronized void stop() {
        if (instance != null && instance.peer != null) {
            instance = null;
        } else if (instance != null) {
            System.getProperties().remove(KEY);
            instance.http.stop(0);
            try {
                instance.socket.stop(500);
            } catch (InterruptedException ignored) {
            }
            instance = null;
        }
    }

    static int portOf(String address, int fallback) {
        try {
            if (address.matches("\\d+")) return Integer.parseInt(address);
            int p = URI.create(address).getPort();
            return p > 0 ? p : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    // ---------------------------------------------------------------- test-facing methods

    /** The verification code last sent by SMS to the phone number (with or without its country code); null for no such user. */
    public String verificationCodeFor(String phone) {
        if (peer != null) return (String) peer("verificationCodeFor", phone);
        synchronized (store) {
            Store.User u = store.userByPhone(phone);
            return u == null ? null : u.verificationCode;
        }
    }

    /** Lets the next payment attempt at the gateway succeed (the gateway never takes money otherwise). */
    public void setNextPaymentPaid(boolean paid) {
        if (peer != null) peer("setNextPaymentPaid", paid);
        else store.payment.setNextPaid(paid);
    }

    /**
     * Registers a verified driver (role "6") with a car of the type ("5", "2", "3" or "4") standing at
     * the point, logs him in and returns his user JSON (UserModel shape, with apiSessionKey).
     */
    public String seedDriver(String firstName, String lastName, String email, String password, String phone,
                             String carTypeId, double lat, double lng) {
        if (peer != null) return (String) peer("seedDriver", firstName, lastName, email, password, phone, carTypeId, lat, lng);
        synchronized (store) {
            return store.seedDriver(firstName, lastName, email, password, phone, carTypeId, lat, lng).toString();
        }
    }

    /** The push token that the app registered (device/register) for the user of an e-mail or phone number; null for none. */
    public String deviceTokenOf(String phoneOrEmail) {
        if (peer != null) return (String) peer("deviceTokenOf", phoneOrEmail);
        synchronized (store) {
            Store.User u = store.userByLogin(phoneOrEmail);
            return u == null ? null : u.deviceToken;
        }
    }

    /** The texts of the SMS and e-mails the back end sent to a phone number or e-mail address. */
    @SuppressWarnings("unchecked")
    public List<String> messagesSentTo(String phoneOrEmail) {
        if (peer != null) return (List<String>) peer("messagesSentTo", phoneOrEmail);
        synchronized (store) {
            List<String> l = store.outbox.get(Store.normPhone(phoneOrEmail));
            return l == null ? new ArrayList<String>() : new ArrayList<>(l);
        }
    }

    /** Forgets every account, booking and file, as after a fresh start. */
    public void reset() {
        if (peer != null) {
            peer("reset");
            return;
        }
        dropped = null;
        synchronized (store) {
            store.reset();
        }
    }

    /** Drops the connection of each request whose path contains the text, as a failed network does; null answers all again. */
    public void dropRequestsTo(String pathPart) {
        if (peer != null) peer("dropRequestsTo", pathPart);
        else dropped = pathPart;
    }

    private Object peer(String name, Object... args) {
        try {
            for (java.lang.reflect.Method m : peer.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(peer, args);
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new IllegalStateException("replacement server call " + name + " failed", e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    static class Req {
        String method, path;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, List<String>> headers;
        byte[] body;
        Store.User user;

        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return null;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            try {
                JsonElement e = com.google.gson.JsonParser.parseString(text());
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (Exception ex) {
                return new JsonObject();
            }
        }

        String q(String k) {
            return query.get(k);
        }
    }

    /** An answer: body bytes, content type and status. */
    static class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Resp html(String s) {
            return new Resp(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String drop = dropped;
        if (drop != null && ex.getRequestURI().getPath().contains(drop)) {
            ex.close();
            return;
        }
        Resp r;
        try {
            Req q = new Req();
            q.method = ex.getRequestMethod();
            String rawPath = ex.getRequestURI().getRawPath();
            q.path = URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8");
            q.headers = ex.getRequestHeaders();
            q.body = readAll(ex.getRequestBody());
            boolean google = q.path.startsWith("/maps/api/");
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) q.query.putAll(parseQuery(rawQuery, google));
            String type = q.header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                q.query.putAll(parseQuery(q.text(), true));
            }
            if (google) {
                String out = store.google.handle(q.path.substring(10), q.query);
                r = out == null ? error(404, "Unknown service " + q.path) : json(200, out);
            } else {
                synchronized (store) {
                    r = store.route(q);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = error(500, "Server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
    }

    static Resp json(int status, String body) {
        return new Resp(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static Resp error(int status, String message) {
        return json(status, Store.message("ERROR", status, message).toString());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String raw) {
        return parseQuery(raw, true);
    }

    /**
     * Decodes a query string. The app puts some values in unencoded (a "+91" country code), so
     * outside form posts and Google requests a '+' stays a '+'.
     */
    static Map<String, String> parseQuery(String raw, boolean plusIsSpace) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            m.put(decode(k, plusIsSpace), decode(v, plusIsSpace));
        }
        return m;
    }

    private static String decode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** The parts of a multipart/form-data body: name -> {filename, bytes}. */
    static Map<String, Object[]> multipart(Req q) {
        Map<String, Object[]> parts = new LinkedHashMap<>();
        String type = q.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(q.body, StandardCharsets.ISO_8859_1);
        int at = all.indexOf(boundary);
        while (at >= 0) {
            int start = at + boundary.length();
            if (all.startsWith("--", start)) break;
            int headEnd = all.indexOf("\r\n\r\n", start);
            int next = all.indexOf("\r\n" + boundary, headEnd < 0 ? start : headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = all.substring(start, headEnd);
            String name = attr(head, "name"), file = attr(head, "filename");
            byte[] data = all.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            if (name != null) parts.put(name, new Object[]{file, data});
            at = next + 2;
        }
        return parts;
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) i = head.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 3;
        return head.substring(s, head.indexOf('"', s));
    }
}
