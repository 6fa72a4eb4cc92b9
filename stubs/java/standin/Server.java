// Stand-in for the app's web server: a small working replacement (catalogue, live feed, saves,
// push registrations, release notes) that keeps what it is told in memory. Loopback only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public class Server {
    public static final String DEFAULT_APPID = "synotro-controller";
    private static final Pattern RELNOTES = Pattern.compile("/applications/(install|update)/([^/]+)/(\\d+)/?");
    private static final String OK = "{\"result\":\"ok\"}";

    private final String address;
    private final int port;
    private final String dataFile;
    private final PrintStream out;
    private final List<String> appIds;
    private final List<Map<String, String>> starts = new ArrayList<>();
    private final List<Map<String, String>> saves = new ArrayList<>();
    private final List<Map<String, String>> registrations = new ArrayList<>();
    private HttpServer http;

    public Server(String address, int port, String dataFile, PrintStream out) {
        this(address, port, dataFile, out, Arrays.asList(DEFAULT_APPID));
    }

    public Server(String address, int port, String dataFile, PrintStream out, List<String> appIds) {
        if (!isLoopback(address)) {
            throw new IllegalArgumentException("address must be in 127.0.0.0/8: " + address);
        }
        this.address = "localhost".equals(address) ? "127.0.0.1" : address;
        this.port = port;
        this.dataFile = dataFile;
        this.out = out;
        this.appIds = new ArrayList<>(appIds);
    }

    static boolean isLoopback(String a) {
        if ("localhost".equals(a)) {
            return true;
        }
        String[] p = a == null ? new String[0] : a.split("\\.", -1);
        if (p.length != 4 || !"127".equals(p[0])) {
            return false;
        }
        for (String s : p) {
            if (!s.matches("\\d{1,3}") || Integer.parseInt(s) > 255) {
                return false;
            }
        }
        return true;
    }

    public void start() throws IOException {
        catalogue(); // fail early on a missing or malformed data file
        http = HttpServer.create(new InetSocketAddress(address, port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public int getPort() {
        return http != null ? http.getAddress().getPort() : port;
    }

    public List<Map<String, String>> starts() {
        return copy(starts);
    }

    public List<Map<String, String>> registrations() {
        return copy(registrations);
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> list) {
        synchronized (list) {
            List<Map<String, String>> r = new ArrayList<>();
            for (Map<String, String> m : list) {
                r.add(new LinkedHashMap<>(m));
            }
            return r;
        }
    }

    /** The catalogue's games; the file is {"data":[...]} or a bare array. Checks what the app relies on. */
    JSONArray catalogue() throws IOException {
        Object o;
        try {
            o = new JSONParser().parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        } catch (org.json.simple.parser.ParseException e) {
            throw new IOException(dataFile + ": " + e);
        }
        if (o instanceof JSONObject) {
            o = ((JSONObject) o).get("data");
        }
        if (!(o instanceof JSONArray)) {
            throw new IOException(dataFile + ": expected {\"data\":[...]} or [...]");
        }
        for (Object g : (JSONArray) o) {
            JSONObject game = g instanceof JSONObject ? (JSONObject) g : new JSONObject();
            for (String k : new String[] {"id", "name", "url", "type"}) {
                if (!(game.get(k) instanceof String)) {
                    throw new IOException(dataFile + ": every game needs a string \"" + k + "\": " + g);
                }
            }
            if (!(game.get("featured") instanceof Boolean)) {
                throw new IOException(dataFile + ": \"featured\" must be true/false: " + g);
            }
        }
        return (JSONArray) o;
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "application/json", "{\"result\":\"error\",\"error\":\"GET only\"}");
                return;
            }
            Matcher m = RELNOTES.matcher(path);
            if ("/live/listsupported".equals(path)) {
                JSONObject r = new JSONObject();
                r.put("data", catalogue());
                send(ex, 200, "application/json", r.toJSONString());
            } else if ("/live/startgame".equals(path)) {
                record(ex, starts, q, "startgame", "device", "name");
            } else if ("/live/save".equals(path)) {
                if (!"score".equals(q.get("type")) && !"achievement".equals(q.get("type"))) {
                    send(ex, 400, "application/json", "{\"result\":\"error\",\"error\":\"type must be score or achievement\"}");
                } else {
                    record(ex, saves, q, "save", "type", "value");
                }
            } else if ("/live/register".equals(path)) {
                record(ex, registrations, q, "register", "device", "registration");
            } else if ("/live/feed".equals(path)) {
                send(ex, 200, "application/json", feed(q));
            } else if (m.matches() && appIds.contains(m.group(2))) {
                out.println("relnotes " + m.group(1) + " " + m.group(2) + " " + m.group(3));
                String id = esc(m.group(2)), v = m.group(3);
                String what = "install".equals(m.group(1)) ? "Welcome to " + id : "What's new in " + id;
                send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>"
                        + what + " " + v + "</title></head>\n<body><h1>" + what + "</h1>\n<p>Release notes for <b>" + id
                        + "</b>, version code <b>" + v + "</b>.</p>\n<ul><li>Find a Game: browse and launch games.</li>"
                        + "<li>Live: see what others are playing.</li></ul></body></html>\n");
            } else {
                send(ex, 404, "text/plain", "not found\n");
            }
        } catch (Exception e) {
            out.println("error " + e);
            send(ex, 500, "text/plain", "error: " + e + "\n");
        } finally {
            ex.close();
        }
    }

    /** Records the query (plus a unix-seconds "timestamp") if the required parameters are present. */
    private void record(HttpExchange ex, List<Map<String, String>> list, Map<String, String> q, String what,
            String... required) throws IOException {
        StringBuilder line = new StringBuilder(what);
        for (String k : required) {
            if (q.get(k) == null || q.get(k).isEmpty()) {
                send(ex, 400, "application/json", "{\"result\":\"error\",\"error\":\"missing " + k + "\"}");
                return;
            }
            line.append(' ').append(k).append('=').append(q.get(k));
        }
        Map<String, String> r = new LinkedHashMap<>(q);
        r.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        synchronized (list) {
            list.add(r);
        }
        out.println(line);
        send(ex, 200, "application/json", OK);
    }

    /** Recorded starts with timestamp >= since (the app asks with since = newest seen + 1), newest first. */
    private String feed(Map<String, String> q) throws IOException {
        List<Object> events = new ArrayList<>();
        String accepts = q.get("accepts");
        if (accepts != null && !Arrays.asList(accepts.split(",")).contains("startgame")) {
            return "[]";
        }
        long since = q.get("since") != null && q.get("since").matches("-?\\d+") ? Long.parseLong(q.get("since")) : Long.MIN_VALUE;
        JSONArray games = catalogue();
        List<Map<String, String>> all = starts();
        for (int i = all.size() - 1; i >= 0; i--) {
            Map<String, String> s = all.get(i);
            long ts = Long.parseLong(s.get("timestamp"));
            if (ts < since) {
                continue;
            }
            String source = s.getOrDefault("source", ""), name = s.getOrDefault("name", "");
            JSONObject game = null;
            for (Object g : games) {
                JSONObject c = (JSONObject) g;
                if (!source.isEmpty() && source.equals(c.get("url"))) {
                    game = c;
                    break;
                }
            }
            for (int j = 0; game == null && j < games.size(); j++) {
                JSONObject c = (JSONObject) games.get(j);
                if (name.equals(c.get("name")) || (s.get("guid") != null && s.get("guid").equals(c.get("id")))) {
                    game = c;
                }
            }
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("type", "startgame");
            e.put("timestamp", ts);
            e.put("user", s.getOrDefault("device", ""));
            e.put("username", s.getOrDefault("username", ""));
            if (game != null) {
                e.put("game", game.get("id"));
                e.put("gamename", game.get("name"));
            } else {
                e.put("game", source.isEmpty() ? name : source);
                e.put("gamename", name);
                e.put("client", s.getOrDefault("client", "<unknown>"));
                e.put("url", source);
            }
            events.add(e);
        }
        return JSONValue.toJSONString(events);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                if (kv.isEmpty()) {
                    continue;
                }
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
                try {
                    q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                } catch (Exception e) {
                    q.put(k, v); // malformed %-escape: keep it raw
                }
            }
        }
        return q;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    public static void main(String[] args) throws Exception {
        String address = "127.0.0.1", data = "stubs/data/games.json";
        int port = 30200;
        List<String> appIds = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i], v = i + 1 < args.length ? args[i + 1] : null;
            if (v == null || !Arrays.asList("--address", "--port", "--data", "--appid").contains(a)) {
                System.err.println("usage: Server [--address 127.x.x.x] [--port 30200] [--data games.json] [--appid id]...");
                System.exit(2);
            }
            i++;
            if ("--address".equals(a)) {
                address = v;
            } else if ("--port".equals(a)) {
                port = Integer.parseInt(v);
            } else if ("--data".equals(a)) {
                data = v;
            } else {
                appIds.addAll(Arrays.asList(v.split(",")));
            }
        }
        if (!isLoopback(address)) {
            System.err.println("refusing --address " + address + ": only 127.0.0.0/8 is allowed");
            System.exit(2);
        }
        Server s = new Server(address, port, data, System.out, appIds.isEmpty() ? Arrays.asList(DEFAULT_APPID) : appIds);
        s.start();
        System.out.println("listening on http://" + s.address + ":" + s.getPort() + " data=" + data + " appids=" + s.appIds);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if ("quit".equals(line.trim())) {
                s.stop();
                return;
            }
        }
        Thread.currentThread().join(); // stdin closed: run until killed
    }
}
