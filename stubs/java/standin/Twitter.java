// Plain stand-in for Twitter's sign-in (OAuth 1.0a) and status API, for runs and tests here.
// Twitter is a sign-in service and is not rebuilt: tokens are random, signatures are not checked
// (only that the tokens were issued here), and statuses are only kept in memory.
// Point twitter4j 3.0.6 at it with oauth.requestTokenURL, oauth.authorizationURL,
// oauth.authenticationURL, oauth.accessTokenURL and restBaseURL (see the printout of main()).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the OAuth 1.0a three-step sign-in and status posting over a loopback HTTP server.
 * request_token issues a random token pair, and authenticate or approve() attaches a verifier to
 * it. access_token trades a matching verifier for an access token, and update.json stores text
 * only for an access token issued here. Each handler takes its parameters merged from the query
 * string, the form body and the Authorization header.
 */
public class Twitter {
    public static final String SCREEN_NAME = "synotro_tester";
    public static final long USER_ID = 4242L;
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String address;
    private final int port;
    private final PrintStream out;
    private HttpServer server;
    // request token -> {secret, callback, verifier (null until approved)}
    private final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final List<String> statuses = new ArrayList<>();
    private long nextStatusId = 300000000000000000L;

    public Twitter(String address, int port, PrintStream out) {
        this.address = address;
        this.port = port;
        this.out = out;
    }

    public void start() throws IOException {
        InetAddress ip = InetAddress.getByName(address);
        if (!(ip instanceof Inet4Address) || ip.getAddress()[0] != 127) {
            throw new IOException("refusing non-loopback address " + address);
        }
        server = HttpServer.create(new InetSocketAddress(ip, port), 0);
        server.createContext("/oauth/request_token", this::requestToken);
        server.createContext("/oauth/authenticate", this::authenticate);
        server.createContext("/oauth/authorize", this::authenticate);
        server.createContext("/oauth/access_token", this::accessToken);
        server.createContext("/1.1/statuses/update.json", this::update);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    /** Approves a request token; returns the redirect target (callback + oauth_token + oauth_verifier), or null. */
    public String approve(String requestToken) {
        String[] rt = requestTokens.get(requestToken);
        if (rt == null) {
            return null;
        }
        rt[2] = random();
        out.println("approve " + requestToken + " verifier=" + rt[2]);
        String cb = rt[1] == null || rt[1].equals("oob") ? "oob" : rt[1];
        return cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + enc(requestToken) + "&oauth_verifier=" + rt[2];
    }

    public List<String> statuses() {
        synchronized (statuses) {
            return new ArrayList<>(statuses);
        }
    }

    private void requestToken(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        // Any consumer key is accepted as long as one is sent, whereas Twitter rejects keys that
        // do not belong to a registered application.
        if (p.get("oauth_consumer_key") == null) {
            error(ex, 401, 32, "Could not authenticate you.");
            return;
        }
        String token = random();
        String secret = random();
        requestTokens.put(token, new String[] {secret, p.get("oauth_callback"), null});
        out.println("request_token " + token + " callback=" + p.get("oauth_callback"));
        send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + secret
                + "&oauth_callback_confirmed=true");
    }

    private void authenticate(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String token = q.get("oauth_token");
        if (token == null || !requestTokens.containsKey(token)) {
            send(ex, 404, "text/html; charset=utf-8", "<html><body>Unknown or expired request token.</body></html>");
            return;
        }
        if ("1".equals(q.get("approve"))) {
            String target = approve(token);
            if (target.startsWith("oob?")) {
                send(ex, 200, "text/plain; charset=utf-8", "oauth_verifier=" + requestTokens.get(token)[2]);
                return;
            }
            ex.getResponseHeaders().set("Location", target);
            send(ex, 302, "text/plain; charset=utf-8", "");
            return;
        }
        out.println("authenticate " + token);
        // Approval here is a single link with no sign-in step, whereas Twitter asks the user to
        // log in and confirm before it issues a verifier.
        send(ex, 200, "text/html; charset=utf-8", "<html><head><title>Sign in (stand-in)</title></head><body>"
                + "<p>Stand-in sign-in for @" + SCREEN_NAME + ".</p><p><a href=\"?oauth_token=" + enc(token)
                + "&amp;approve=1\">Authorize app</a></p></body></html>");
    }

    private void accessToken(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String token = p.get("oauth_token");
        String[] rt = token == null ? null : requestTokens.get(token);
        if (rt == null || rt[2] == null || !rt[2].equals(p.get("oauth_verifier"))) {
            out.println("access_token refused token=" + token);
            error(ex, 401, 89, "Invalid or expired token.");
            return;
        }
        requestTokens.remove(token);
        String access = USER_ID + "-" + random();
        String secret = random();
        accessTokens.put(access, secret);
        out.println("access_token " + access + " user=" + SCREEN_NAME);
        send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + access + "&oauth_token_secret=" + secret
                + "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
    }

    private void update(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String token = p.get("oauth_token");
        // Any HTTP method reaches this handler, unlike Twitter, where statuses/update accepts only
        // POST.
        if (token == null || !accessTokens.containsKey(token)) {
            out.println("status refused token=" + token);
            error(ex, 401, 89, "Invalid or expired token.");
            return;
        }
        String text = p.get("status");
        if (text == null || text.isEmpty()) {
            error(ex, 400, 170, "Missing required parameter: status.");
            return;
        }
        long id;
        // Every non-empty text is stored, including repeats and long ones, whereas Twitter refuses
        // a duplicate status and text over its length limit.
        synchronized (statuses) {
            statuses.add(text);
            id = nextStatusId++;
        }
        out.println("status " + text);
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = f.format(new Date());
        String user = "{\"id\":" + USER_ID + ",\"id_str\":\"" + USER_ID + "\",\"name\":\"" + SCREEN_NAME
                + "\",\"screen_name\":\"" + SCREEN_NAME + "\",\"created_at\":\"" + now + "\"}";
        // The reply always names the fixed user, gives the posting time as that user's created_at,
        // leaves entities empty and sets lang to en. Twitter instead reports the account's real
        // creation date, the hashtags, links and mentions it extracts, and a detected language.
        send(ex, 200, "application/json; charset=utf-8", "{\"id\":" + id + ",\"id_str\":\"" + id
                + "\",\"created_at\":\"" + now + "\",\"text\":\"" + json(html(text)) + "\",\"source\":\"web\","
                + "\"truncated\":false,\"in_reply_to_status_id\":null,\"in_reply_to_user_id\":null,"
                + "\"in_reply_to_screen_name\":null,\"user\":" + user + ",\"geo\":null,\"coordinates\":null,"
                + "\"place\":null,\"contributors\":null,\"retweet_count\":0,\"favorite_count\":0,"
                + "\"entities\":{\"hashtags\":[],\"symbols\":[],\"urls\":[],\"user_mentions\":[]},"
                + "\"favorited\":false,\"retweeted\":false,\"lang\":\"en\"}");
    }

    // Query, form body and OAuth Authorization header parameters, merged (header wins).
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null || ct.startsWith("application/x-www-form-urlencoded")) {
            p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(auth);
            while (m.find()) {
                p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) {
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    private static void error(HttpExchange ex, int code, int err, String msg) throws IOException {
        send(ex, code, "application/json; charset=utf-8",
                "{\"errors\":[{\"message\":\"" + json(msg) + "\",\"code\":" + err + "}]}");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            ex.getResponseBody().write(b);
        }
        ex.close();
    }

    private static String random() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // Twitter returns status text with &, < and > HTML-escaped; twitter4j unescapes them.
    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        String address = "127.0.0.1";
        int port = 30400;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--address")) {
                address = args[i + 1];
            } else if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Twitter t = new Twitter(address, port, System.out);
        t.start();
        String b = t.baseUrl();
        System.out.println("listening " + b);
        System.out.println("twitter4j.oauth.requestTokenURL=" + b + "/oauth/request_token");
        System.out.println("twitter4j.oauth.authorizationURL=" + b + "/oauth/authorize");
        System.out.println("twitter4j.oauth.authenticationURL=" + b + "/oauth/authenticate");
        System.out.println("twitter4j.oauth.accessTokenURL=" + b + "/oauth/access_token");
        System.out.println("twitter4j.restBaseURL=" + b + "/1.1/");
    }
}
