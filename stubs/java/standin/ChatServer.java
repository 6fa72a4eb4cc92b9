// Stand-in for the chat service and the crash-report service: a small working replacement
// that serves the app's auth POST, its WebSocket gateway and its crash-report POST on loopback.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * HTTP: POST /auth/1 issues a token and names the gateway; POST /crashreport/1 keeps a crash
 * report. WebSocket /live/1: an app sends {"type":"init","auth":token}, gets "connected" and the
 * operator status, then exchanges {"type":"msg"} frames with the operator, who types on stdin
 * (or calls operator()).
 */
public class ChatServer {
    private static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private final String address;
    private final InetAddress inet;
    private final int port;
    private final int wsPort;
    private final PrintStream out;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();   // token -> app label
    private final Map<WebSocket, String> apps = new ConcurrentHashMap<>();  // authenticated sockets
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean operatorOnline = true;
    private volatile Exception gatewayFailure;
    private HttpServer http;
    private Gateway gateway;

    public ChatServer(String address, int port, int wsPort, PrintStream out) {
        try {
            inet = InetAddress.getByName(address);
        } catch (IOException e) {
            throw new IllegalArgumentException("bad address " + address, e);
        }
        if (!(inet instanceof Inet4Address) || (inet.getAddress()[0] & 0xff) != 127) {
            throw new IllegalArgumentException("refusing " + address + ": only 127.0.0.0/8 is allowed");
        }
        this.address = address;
        this.port = port;
        this.wsPort = wsPort;
        this.out = out;
    }

    public synchronized void start() throws IOException {
        if (http != null) {
            throw new IllegalStateException("already started");
        }
        gateway = new Gateway(new InetSocketAddress(inet, wsPort));
        gateway.start();
        try {
            awaitGateway();
            http = HttpServer.create(new InetSocketAddress(inet, port), 0);
        } catch (IOException e) {
            stopGateway();
            throw e;
        }
        http.createContext("/auth/1", ex -> handle(ex, this::auth));
        http.createContext("/crashreport/1", ex -> handle(ex, this::crashReport));
        http.start();
        out.println("chat stand-in: http://" + address + ":" + httpPort() + "/auth/1 and /crashreport/1, gateway "
                + gatewayUri());
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
        }
        stopGateway();
        if (stopped.getCount() > 0) {
            out.println("chat stand-in stopped");
        }
        stopped.countDown();
    }

    /** Actual ports, useful when 0 was asked for. */
    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int gatewayPort() {
        return gateway.getPort();
    }

    public String gatewayUri() {
        return "ws://" + address + ":" + gatewayPort() + "/live/1";
    }

    /** Same as a line typed on stdin; returns the number of apps the frame went to. */
    public int operator(String line) {
        String text = line == null ? "" : line.strip();
        if (text.isEmpty()) {
            return 0;
        }
        switch (text) {
            case "quit":
                stop();
                return 0;
            case "online":
                operatorOnline = true;
                return broadcast(stat("operatoronline"), "stat operatoronline");
            case "offline":
                operatorOnline = false;
                return broadcast(stat("operatoroffline"), "stat operatoroffline");
            case "unavailable":
                return broadcast(stat("unavailable"), "stat unavailable");
            default:
                boolean url = text.matches("(?i)https?://\\S+");
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("type", url ? "url" : "msg");
                f.put("from", "Operator");
                f.put("body", text);
                f.put("rid", UUID.randomUUID().toString());
                f.put("sender", "operator");
                f.put("stamp", ZonedDateTime.now(ZoneOffset.UTC).format(RFC3339));
                return broadcast(JSONValue.toJSONString(f), (url ? "url " : "msg ") + text);
        }
    }

    public List<Map<String, String>> reports() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> r : reports) {
            copy.add(new LinkedHashMap<>(r));
        }
        return copy;
    }

    // ---- HTTP ----

    private interface Handler {
        String reply(Map<String, String> form);
    }

    private void handle(HttpExchange ex, Handler h) throws IOException {
        try {
            int status = 200;
            String body;
            if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
                body = "{\"error\":\"POST only\"}";
                ex.getResponseHeaders().set("Allow", "POST");
            } else if (!ex.getRequestURI().getPath().equals(ex.getHttpContext().getPath())) {
                status = 404;
                body = "{\"error\":\"not found\"}";
            } else {
                body = h.reply(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }

    private String auth(Map<String, String> form) {
        byte[] raw = new byte[16];
        random.nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte b : raw) {
            token.append(String.format("%02x", b));
        }
        String label = "appid=" + form.get("appid") + " deviceid=" + form.get("deviceid");
        tokens.put(token.toString(), label);
        out.println("auth: token for " + label + " platform=" + form.get("platform") + " version=" + form.get("version"));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("auth", token.toString());
        reply.put("gateway", gatewayUri());
        return JSONValue.toJSONString(reply);
    }

    private String crashReport(Map<String, String> form) {
        reports.add(Collections.unmodifiableMap(form));
        StringBuilder sb = new StringBuilder("crash report #" + reports.size() + ":");
        form.forEach((k, v) -> sb.append("\n  ").append(k).append(": ").append(v));
        out.println(sb);
        // CrashReportHandler.send() needs a JSON object back; {"result":"ok"} is the success form.
        return "{\"result\":\"ok\"}";
    }

    // ---- WebSocket gateway ----

    private class Gateway extends WebSocketServer {
        Gateway(InetSocketAddress at) {
            super(at);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake hs) {
            String path = hs.getResourceDescriptor();
            if (path == null || !path.split("\\?")[0].equals("/live/1")) {
                out.println("gateway: refused path " + path);
                conn.close(CloseFrame.POLICY_VALIDATION, "unknown path");
            }
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            Object parsed = JSONValue.parse(text);
            Map<?, ?> frame = parsed instanceof JSONObject ? (Map<?, ?>) parsed : null;
            Object type = frame == null ? null : frame.get("type");
            if ("init".equals(type)) {
                Object token = frame.get("auth");
                String label = token instanceof String ? tokens.get(token) : null;
                if (label == null) {
                    out.println("gateway: bad auth token, closing");
                    apps.remove(conn);
                    conn.close(CloseFrame.POLICY_VALIDATION, "bad auth");
                    return;
                }
                apps.put(conn, label);
                out.println("app connected: " + label);
                conn.send(stat("connected"));
                conn.send(stat(operatorOnline ? "operatoronline" : "operatoroffline"));
            } else if (!apps.containsKey(conn)) {
                out.println("gateway: frame before init, closing");
                conn.close(CloseFrame.POLICY_VALIDATION, "init first");
            } else if ("msg".equals(type) && frame.get("body") != null) {
                String body = String.valueOf(frame.get("body"));
                received.add(body);
                out.println("app: " + body);
            } else {
                out.println("gateway: ignored frame " + text);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            String label = apps.remove(conn);
            if (label != null) {
                out.println("app disconnected: " + label + " (" + code + ")");
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                gatewayFailure = ex;    // fatal: bind or selector failure
            }
            out.println("gateway error: " + ex);
        }
    }

    private static String stat(String value) {
        return "{\"type\":\"stat\",\"value\":\"" + value + "\"}";
    }

    private int broadcast(String frame, String what) {
        int n = 0;
        for (WebSocket ws : apps.keySet()) {
            try {
                ws.send(frame);
                n++;
            } catch (RuntimeException e) {
                out.println("gateway: send failed: " + e);
            }
        }
        out.println("operator -> " + (n == 0 ? "no app connected, dropped" : n + " app(s)") + ": " + what);
        return n;
    }

    // Java-WebSocket 1.3.0 binds on its own thread and has no "started" callback, so wait for its
    // channel to be bound (or for a fatal error) to make start() report bind failures.
    private void awaitGateway() throws IOException {
        try {
            Field f = WebSocketServer.class.getDeclaredField("server");
            f.setAccessible(true);
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
                if (gatewayFailure != null) {
                    throw new IOException("gateway " + address + ":" + wsPort + ": " + gatewayFailure.getMessage(),
                            gatewayFailure);
                }
                ServerSocketChannel ch = (ServerSocketChannel) f.get(gateway);
                if (ch != null && ch.socket().isBound()) {
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot watch gateway startup", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new IOException("gateway did not start on " + address + ":" + wsPort);
    }

    private void stopGateway() {
        if (gateway != null) {
            try {
                gateway.stop(1000);
                // 1.3.0 closes its channel but never its selector, which keeps the port bound
                Field f = WebSocketServer.class.getDeclaredField("selector");
                f.setAccessible(true);
                if (f.get(gateway) != null) {
                    ((java.nio.channels.Selector) f.get(gateway)).close();
                }
            } catch (IOException | InterruptedException | ReflectiveOperationException e) {
                out.println("gateway stop: " + e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String address = "127.0.0.1";
        int port = 30300;
        int wsPort = 30301;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--address": address = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--wsport": wsPort = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("usage: ChatServer [--address A] [--port N] [--wsport N]");
        }
        ChatServer server = new ChatServer(address, port, wsPort, System.out);
        server.start();
        System.out.println("type a line to send it as the operator; online, offline, unavailable, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.stopped.getCount() > 0 && (line = in.readLine()) != null; ) {
            server.operator(line);
        }
        if (server.stopped.getCount() > 0) {
            System.out.println("stdin closed; serving until killed");
        }
        server.stopped.await();
    }
}
