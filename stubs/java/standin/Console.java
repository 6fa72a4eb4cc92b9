// Stand-in for the console: the PC program that games run in (a game's server), which the phone
// pairs with and controls. The real console can't be had here; this is a plain replacement for
// runs and tests on loopback, not the real program.
//
// It answers discovery, runs protocol 6 over UDP and TCP on its session port, or reaches the
// phone's gateways (http, ws, wss, tcp). It prints the pairing code, session events and one line
// per command from the phone, and takes commands for the phone on standard input (see usage()).
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Console {
    public static final int DISCOVERY_PORT = 30000;
    public static final int DEFAULT_PORT = 30100;
    public static final int PHONE_HTTP_PORT = 30001;
    public static final int PHONE_WS_PORT = 30002;
    public static final int PHONE_TCP_PORT = 30004;
    public static final int PHONE_WSS_PORT = 30006;
    public static final String PRODUCT = "console-standin";
    public static final String CLIENT = "console-standin/1";

    private static final int MAX_RETRY_COUNT = 5;
    private static final int RETRANSMIT_DELAY = 250;
    private static final int CLOSE_WAIT = 4000;

    private static final byte END = (byte) 0xC0;
    private static final byte ESC = (byte) 0xDB;
    private static final byte ESC_END = (byte) 0xDC;
    private static final byte ESC_ESC = (byte) 0xDD;

    /* session states */
    private static final int WAIT_HELLO = 0;
    private static final int AUTH = 1;
    private static final int CONFIRMED = 2;
    private static final int CLOSING = 3;
    private static final int ENDED = 4;

    /* field order of the printed command lines; other fields follow in alphabetical order */
    private static final Map<String, List<String>> FIELD_ORDER = new HashMap<String, List<String>>();
    static {
        FIELD_ORDER.put("PAD", Arrays.asList("value", "state"));
        FIELD_ORDER.put("MOU", Arrays.asList("event", "x", "y", "action"));
        FIELD_ORDER.put("KEY", Arrays.asList("value"));
        FIELD_ORDER.put("EVENT", Arrays.asList("key", "name"));
        FIELD_ORDER.put("DLG", Arrays.asList("key", "action", "cancel"));
        FIELD_ORDER.put("OPTION", Arrays.asList("choice"));
        FIELD_ORDER.put("NOTIFY", Arrays.asList("event", "key", "value", "params"));
        FIELD_ORDER.put("MOT", Arrays.asList("x", "y", "z"));
        FIELD_ORDER.put("ORI", Arrays.asList("x", "y", "z"));
        FIELD_ORDER.put("INFO", Arrays.asList("value"));
        FIELD_ORDER.put("PUSH", Arrays.asList("id", "mode", "url", "browser"));
        FIELD_ORDER.put("BYE", Arrays.asList("reason"));
        FIELD_ORDER.put("OK", Arrays.asList("src"));
    }

    private final String address;
    private final int port;
    private final String code;
    private final String name;
    private final String guid;
    private final PrintStream out;
    private final SecureRandom random = new SecureRandom();
    private final CountDownLatch stopped = new CountDownLatch(1);

    private DatagramSocket udp;
    private ServerSocket tcp;
    private DatagramSocket discovery;
    private volatile boolean running;
    private Session session;

    public Console(String address, int port, String code, String name, PrintStream out) {
        this(address, port, code, name, null, out);
    }

    private Console(String address, int port, String code, String name, String guid, PrintStream out) {
        if (address == null || "localhost".equals(address)) {
            address = "127.0.0.1";
        }
        if (!isLoopback(address)) {
            throw new IllegalArgumentException("address must be in 127.0.0.0/8: " + address);
        }
        if (port <= 0) {
            port = DEFAULT_PORT;
        }
        if (port > 65535 || (port >= DISCOVERY_PORT && port <= PHONE_WSS_PORT)) {
            throw new IllegalArgumentException("port " + port + " is not usable (30000-30006 are discovery's and the phone's)");
        }
        if (code == null) {
            code = String.format("%04d", random.nextInt(10000));
        } else if (!code.matches("[0-9]{4}")) {
            throw new IllegalArgumentException("code must be 4 digits: " + code);
        }
        this.address = address;
        this.port = port;
        this.code = code;
        this.name = name == null ? "Console Stand-in" : name;
        this.guid = guid == null ? UUID.randomUUID().toString() : guid;
        this.out = out == null ? System.out : out;
    }

    public String getCode() {
        return code;
    }

    public String getGuid() {
        return guid;
    }

    public int getPort() {
        return port;
    }

    /** Binds the session port (UDP and TCP) and discovery, starts the threads and returns. */
    public synchronized void start() throws IOException {
        if (running || stopped.getCount() == 0) {
            return;
        }
        InetAddress own = InetAddress.getByName(address);
        udp = new DatagramSocket(new InetSocketAddress(own, port));
        try {
            tcp = new ServerSocket();
            tcp.setReuseAddress(true);
            tcp.bind(new InetSocketAddress(own, port));
        } catch (IOException e) {
            udp.close();
            throw e;
        }
        running = true;
        say("code " + code);
        try {
            discovery = new DatagramSocket(null);
            discovery.setReuseAddress(true);
            discovery.bind(new InetSocketAddress(InetAddress.getByName("127.255.255.255"), DISCOVERY_PORT));
            say("listening " + address + ":" + port + " (udp+tcp), discovery 127.255.255.255:" + DISCOVERY_PORT);
            thread("console-discovery", this::discoveryLoop);
        } catch (IOException e) {
            discovery = null;
            say("listening " + address + ":" + port + " (udp+tcp)");
            say("error: discovery unavailable: " + e.getMessage());
        }
        thread("console-udp", this::udpLoop);
        thread("console-tcp", this::acceptLoop);
        thread("console-timer", this::timerLoop);
    }

    /** Ends the session (with a BYE to the phone if it was paired) and closes everything. */
    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            Session s = session;
            if (s != null) {
                if (s.state == AUTH || s.state == CONFIRMED) {
                    JSONObject bye = new JSONObject();
                    bye.put("op", "BYE");
                    request(s, bye);
                }
                end(s, "stopped", true);
            }
            running = false;
        }
        udp.close();
        try {
            tcp.close();
        } catch (IOException e) {
            // closing anyway
        }
        if (discovery != null) {
            discovery.close();
        }
        say("stopped");
        stopped.countDown();
    }

    /** Runs one command line, with the same syntax as standard input (see usage()). */
    public void command(String line) {
        if (line == null || line.trim().isEmpty()) {
            return;
        }
        List<String> t = tokens(line);
        if (t == null) {
            say("error: unbalanced quotes: " + line);
            return;
        }
        String c = t.get(0).toLowerCase();
        int n = t.size();
        JSONObject m = new JSONObject();
        try {
            switch (c) {
            case "quit":
                stop();
                return;
            case "reach":
                check(n == 2 || n == 3, "reach <http|ws|wss|tcp> [host]");
                reach(t.get(1), n == 3 ? t.get(2) : null);
                return;
            case "bye":
                check(n == 1, "bye");
                send("BYE", m, false);
                return;
            case "ping":
                check(n == 1, "ping");
                send("PING", m, false);
                return;
            case "spd":
                check(n >= 2 && n <= 4, "spd <mode> [format] [options-json]");
                m.put("use", t.get(1));
                if (n >= 3 && !(n == 3 && isJson(t.get(2)))) {
                    m.put("format", t.get(2));
                }
                if (n == 4 || (n == 3 && isJson(t.get(2)))) {
                    m.put("options", json(t.get(n - 1)));
                }
                break;
            case "vib":
            case "beep":
                check(n <= 2, c + " [ms]");
                m.put("duration", n == 2 ? duration(t.get(1)) : 500L);
                break;
            case "speak": {
                String text = line.trim().substring(t.get(0).length()).trim();
                if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
                    text = text.substring(1, text.length() - 1);
                }
                check(!text.isEmpty(), "speak <text>");
                m.put("text", text);
                break;
            }
            case "skb":
                check(n <= 2, "skb [restrictions]");
                if (n == 2) {
                    m.put("restrictions", t.get(1));
                }
                break;
            case "dlg":
                check(n == 4 || n == 5, "dlg <key> <title> <body> [buttons-json]");
                m.put("key", t.get(1));
                m.put("title", t.get(2));
                m.put("body", t.get(3));
                if (n == 5) {
                    m.put("buttons", json(t.get(4)));
                }
                break;
            case "tilt":
                check(n == 2 && ("on".equals(t.get(1)) || "off".equals(t.get(1))), "tilt on|off");
                m.put("state", t.get(1));
                break;
            case "sen": {
                String sensor = n == 3 ? t.get(1).toUpperCase() : "";
                check(("ACC".equals(sensor) || "ORI".equals(sensor)) && ("on".equals(t.get(2)) || "off".equals(t.get(2))),
                      "sen ACC|ORI on|off");
                m.put("sensor", sensor);
                m.put("state", t.get(2));
                break;
            }
            case "notify":
                check(n == 2, "notify <event>");
                m.put("event", t.get(1));
                break;
            case "bind":
            case "unbind":
                check(n == 4, c + " <key> <name> <selector>");
                m.put("key", t.get(1));
                m.put("name", t.get(2));
                m.put("selector", t.get(3));
                break;
            case "update":
                check(n >= 3 && n <= 5, "update <action> <selector> [name] [value]");
                m.put("action", t.get(1));
                m.put("selector", t.get(2));
                if (n >= 4) {
                    m.put("name", t.get(3));
                }
                if (n == 5) {
                    m.put("value", t.get(4));
                }
                break;
            case "select":
                check(n == 5, "select <action> <selector> <key> <name>");
                m.put("action", t.get(1));
                m.put("selector", t.get(2));
                m.put("key", t.get(3));
                m.put("name", t.get(4));
                break;
            case "save":
                check(n == 3 && ("score".equals(t.get(1)) || "achievement".equals(t.get(1))),
                      "save score|achievement <value>");
                m.put("kind", t.get(1));
                m.put("value", t.get(2));
                m.put("source", gameUrl());
                m.put("guid", guid);
                break;
            default:
                say("error: unknown command: " + c + " (try: " + usage() + ")");
                return;
            }
        } catch (IllegalArgumentException e) {
            say("error: " + e.getMessage());
            return;
        }
        send(c.toUpperCase(), m, true);
    }

    /** Reaches the phone's gateway instead of waiting to be found: mode http, ws, wss or tcp. */
    public void reach(String mode, String phoneHost) {
        String host = phoneHost == null || "localhost".equals(phoneHost) ? "127.0.0.1" : phoneHost;
        if (!isLoopback(host)) {
            say("error: phone host must be in 127.0.0.0/8: " + host);
            return;
        }
        if (!running) {
            say("error: not started");
            return;
        }
        Link link;
        try {
            if ("http".equals(mode)) {
                link = new HttpLink(host);
            } else if ("ws".equals(mode) || "wss".equals(mode)) {
                WsLink ws = new WsLink(host, "wss".equals(mode));
                ws.client.connect();
                if (!ws.opened.await(5, TimeUnit.SECONDS) || !ws.open) {
                    ws.client.close();
                    say("error: cannot reach phone via " + mode + " at " + host);
                    return;
                }
                link = ws;
            } else if ("tcp".equals(mode)) {
                Socket socket = new Socket();
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(InetAddress.getByName(host), PHONE_TCP_PORT), 3000);
                link = new StreamLink(socket, true);
            } else {
                say("error: reach mode must be http, ws, wss or tcp: " + mode);
                return;
            }
        } catch (Exception e) {
            say("error: cannot reach phone via " + mode + " at " + host + ": " + e);
            return;
        }
        synchronized (this) {
            if (session != null) {
                end(session, "replaced", true);
            }
            Session s = new Session(link);
            session = s;
            say("reaching phone via " + mode + " at " + host);
            if (link instanceof StreamLink) {
                thread("console-reach-tcp", (StreamLink) link);
            } else {
                if (link instanceof HttpLink) {
                    thread("console-http-send", ((HttpLink) link)::sendLoop);
                }
                JSONObject start = new JSONObject();
                start.put("op", "START");
                start.put("proto", 6);
                start.put("minproto", 6);
                start.put("maxproto", 6);
                start.put("guid", guid);
                start.put("name", name);
                start.put("source", gameUrl());
                start.put("host", address);
                start.put("product", PRODUCT);
                start.put("platform", "pc");
                start.put("client", CLIENT);
                request(s, start);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String address = null;
        String code = null;
        String name = null;
        String guid = null;
        String reach = null;
        String phone = null;
        int port = 0;
        List<String> options = Arrays.asList("--address", "--port", "--code", "--name", "--guid", "--reach", "--phone");
        for (int i = 0; i < args.length; i += 2) {
            if (!options.contains(args[i])) {
                exitUsage("unknown option: " + args[i]);
            } else if (i + 1 >= args.length) {
                exitUsage("missing value for " + args[i]);
            }
            String v = args[i + 1];
            switch (args[i]) {
            case "--address": address = v; break;
            case "--port":
                try {
                    port = Integer.parseInt(v);
                } catch (NumberFormatException e) {
                    exitUsage("bad port: " + v);
                }
                break;
            case "--code": code = v; break;
            case "--name": name = v; break;
            case "--guid": guid = v; break;
            case "--reach": reach = v; break;
            default: phone = v; break;
            }
        }
        Console console = null;
        try {
            console = new Console(address, port, code, name, guid, System.out);
        } catch (IllegalArgumentException e) {
            exitUsage(e.getMessage());
        }
        final Console c = console;
        c.start();
        if (reach != null) {
            c.reach(reach, phone);
        }
        Thread input = new Thread(() -> {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                String line;
                while ((line = r.readLine()) != null) {
                    c.command(line);
                }
            } catch (IOException e) {
                // no more input: keep serving until quit or killed
            }
        }, "console-stdin");
        input.setDaemon(true);
        input.start();
        c.stopped.await();
        Thread.sleep(300);
        System.exit(0);
    }

    private static void exitUsage(String problem) {
        System.err.println("error: " + problem);
        System.err.println("usage: Console [--address 127.x.y.z] [--port P] [--code NNNN] [--name N] [--guid G]"
                           + " [--reach http|ws|wss|tcp [--phone 127.x.y.z]]");
        System.err.println("commands: " + usage());
        System.exit(2);
    }

    private static String usage() {
        return "spd <mode> [format] [options-json] | vib [ms] | beep [ms] | speak <text> | skb [restrictions]"
               + " | dlg <key> <title> <body> [buttons-json] | tilt on|off | sen ACC|ORI on|off | notify <event>"
               + " | bind|unbind <key> <name> <selector> | update <action> <selector> [name] [value]"
               + " | select <action> <selector> <key> <name> | save score|achievement <value> | ping | bye"
               + " | reach <http|ws|wss|tcp> [host] | quit";
    }

    /* ---------------------------------------------------------------- session logic */

    private class Session {
        final Link link;
        int state = WAIT_HELLO;
        int seq;
        int helloSeq = -1;
        int byeSeq = -1;
        String nonce;
        String timestamp;
        String cookie;
        String closeReason;
        long deadline;
        final List<Pending> pending = new ArrayList<Pending>();

        Session(Link link) {
            this.link = link;
        }
    }

    private static class Pending {
        int seq;
        String op;
        String wire;
        int tries;
        long due;
    }

    /** One message from the phone, as JSON text, arriving on a link. */
    private synchronized void receive(Link link, String text) {
        if (!running) {
            return;
        }
        JSONObject m = parseObject(text);
        if (m == null) {
            return;
        }
        Session s = session != null && session.link.equals(link) ? session : null;
        boolean signed = m.containsKey("packet") && m.containsKey("sig");
        if (signed) {
            String packet = String.valueOf(m.get("packet"));
            if (s == null || s.cookie == null || !sha1(packet + s.cookie).equals(String.valueOf(m.get("sig")))) {
                say("bad signature, dropped: " + packet);
                return;
            }
            m = parseObject(packet);
            if (m == null) {
                return;
            }
        }
        String op = String.valueOf(m.get("op"));
        Integer seq = intval(m.get("seq"));
        if (seq == null) {
            return;
        }
        if ("HELLO".equals(op) && !signed) {
            hello(s, link, seq);
            return;
        }
        if (s == null) {
            return;
        }
        if (s.cookie != null && !signed) {
            say("unsigned packet dropped: " + text);
            return;
        }
        if (s.cookie != null) {
            say(describe(op, m));
        }
        if ("OK".equals(op)) {
            Integer src = intval(m.get("src"));
            if (src == null) {
                return;
            }
            for (Iterator<Pending> it = s.pending.iterator(); it.hasNext();) {
                if (it.next().seq == src) {
                    it.remove();
                }
            }
            if (s.state == CLOSING && src == s.byeSeq) {
                end(s, s.closeReason, true);
            }
        } else if ("BYE".equals(op)) {
            respond(s, seq);
            end(s, "phone-bye", true);
        } else if ("CONNECT".equals(op) && s.state == AUTH) {
            respond(s, seq);
            connect(s, String.valueOf(m.get("auth")));
        } else if (s.state == CONFIRMED || "PING".equals(op)) {
            respond(s, seq);
        }
    }

    private void hello(Session s, Link link, int seq) {
        if (s != null && s.state == AUTH && s.helloSeq == seq) {
            respond(s, seq);    // a retransmitted HELLO: the phone missed the OK
            return;
        }
        if (s == null || s.state != WAIT_HELLO) {
            if (session != null) {
                end(session, "replaced", s == null);
            }
            s = new Session(link);
            session = s;
        }
        s.state = AUTH;
        s.helloSeq = seq;
        say("session started via " + s.link.kind() + " " + s.link);
        respond(s, seq);
        s.nonce = randomHex(16);
        s.timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject auth = new JSONObject();
        auth.put("op", "AUTH");
        auth.put("nonce", s.nonce);
        auth.put("timestamp", s.timestamp);
        request(s, auth);
    }

    private void connect(Session s, String auth) {
        if (sha1(s.nonce + code + s.timestamp).equals(auth)) {
            String cookie = randomHex(16);
            String cid = randomHex(8);
            JSONObject confirm = new JSONObject();
            confirm.put("op", "CONFIRM");
            confirm.put("cookie", cookie);
            confirm.put("cid", cid);
            s.pending.clear();
            request(s, confirm);
            s.cookie = cookie;
            s.state = CONFIRMED;
            say("session confirmed cid=" + cid);
        } else {
            say("auth failed");
            JSONObject bye = new JSONObject();
            bye.put("op", "BYE");
            bye.put("reason", "auth");
            close(s, request(s, bye), "auth");
        }
    }

    /** A request to the phone from a command. */
    private synchronized void send(String op, JSONObject m, boolean confirmedOnly) {
        Session s = session;
        if (s == null || (confirmedOnly ? s.state != CONFIRMED : s.state != AUTH && s.state != CONFIRMED)) {
            say("error: no " + (confirmedOnly ? "confirmed " : "") + "session");
            return;
        }
        m.put("op", op);
        int seq = request(s, m);
        say("sent " + op + " seq=" + seq);
        if ("BYE".equals(op)) {
            close(s, seq, "bye");
        }
    }

    private void close(Session s, int byeSeq, String reason) {
        s.state = CLOSING;
        s.byeSeq = byeSeq;
        s.closeReason = reason;
        s.deadline = System.currentTimeMillis() + CLOSE_WAIT;
    }

    private void end(Session s, String reason, boolean closeLink) {
        if (s.state == ENDED) {
            return;
        }
        s.state = ENDED;
        s.pending.clear();
        if (session == s) {
            session = null;
        }
        say("session ended reason=" + reason);
        if (closeLink) {
            s.link.close();
        }
    }

    private synchronized void linkClosed(Link link) {
        if (session != null && session.link == link) {
            end(session, "closed", true);
        }
    }

    /** Sends a request (type 0); over UDP it is retransmitted until the phone's OK. */
    private int request(Session s, JSONObject m) {
        int seq = s.seq++;
        m.put("type", 0);
        m.put("seq", seq);
        m.put("tstamp", String.valueOf(System.currentTimeMillis()));
        String wire = wrap(s, m);
        if (s.link.datagram()) {
            Pending p = new Pending();
            p.seq = seq;
            p.op = String.valueOf(m.get("op"));
            p.wire = wire;
            p.due = System.currentTimeMillis() + RETRANSMIT_DELAY;
            s.pending.add(p);
        }
        transmit(s, wire, false);
        return seq;
    }

    /** Acknowledges the phone's packet seq with OK {src}. */
    private void respond(Session s, int src) {
        JSONObject m = new JSONObject();
        m.put("op", "OK");
        m.put("type", 1);
        m.put("seq", s.seq++);
        m.put("tstamp", String.valueOf(System.currentTimeMillis()));
        m.put("src", src);
        transmit(s, wrap(s, m), true);
    }

    private String wrap(Session s, JSONObject m) {
        String text = m.toJSONString();
        if (s.cookie == null) {
            return text;
        }
        JSONObject signed = new JSONObject();
        signed.put("packet", text);
        signed.put("sig", sha1(text + s.cookie));
        return signed.toJSONString();
    }

    private void transmit(Session s, String wire, boolean reply) {
        try {
            s.link.send(wire, reply);
        } catch (IOException e) {
            say("error: send failed: " + e.getMessage());
        }
    }

    private void timerLoop() {
        while (running) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                Session s = session;
                if (s == null) {
                    continue;
                }
                long now = System.currentTimeMillis();
                for (Iterator<Pending> it = s.pending.iterator(); it.hasNext();) {
                    Pending p = it.next();
                    if (p.due > now) {
                        continue;
                    }
                    if (p.tries >= MAX_RETRY_COUNT) {
                        it.remove();
                        if (!"BYE".equals(p.op)) {
                            say("no ack for " + p.op + " seq=" + p.seq);
                        }
                    } else {
                        transmit(s, p.wire, false);
                        p.tries++;
                        p.due = now + p.tries * RETRANSMIT_DELAY;
                    }
                }
                if (s.state == CLOSING && now >= s.deadline) {
                    end(s, s.closeReason, true);
                }
            }
        }
    }

    /* ---------------------------------------------------------------- default link and discovery */

    private void udpLoop() {
        byte[] buf = new byte[65536];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                return;
            }
            UdpLink link = new UdpLink((InetSocketAddress) p.getSocketAddress());
            for (String frame : new SlipReader().feed(p.getData(), p.getLength())) {
                receive(link, frame);
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = tcp.accept();
                socket.setTcpNoDelay(true);
                thread("console-tcp-link", new StreamLink(socket, false));
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void discoveryLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                discovery.receive(p);
            } catch (IOException e) {
                return;
            }
            JSONObject q = parseObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            if (q == null || !"discover".equals(q.get("op"))) {
                continue;
            }
            byte[] answer = detail(false).toJSONString().getBytes(StandardCharsets.UTF_8);
            try {
                udp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                say("discovery answered " + p.getAddress().getHostAddress() + ":" + p.getPort());
            } catch (IOException e) {
                say("error: discovery answer failed: " + e.getMessage());
            }
        }
    }

    private JSONObject detail(boolean withClient) {
        JSONObject d = new JSONObject();
        d.put("op", "detail");
        d.put("name", name);
        d.put("UID", guid);
        d.put("guid", guid);
        d.put("version", 6);
        d.put("port", port);
        d.put("minversion", 6);
        d.put("maxversion", 6);
        d.put("platform", "pc");
        d.put("product", PRODUCT);
        if (withClient) {
            d.put("client", CLIENT);
        }
        return d;
    }

    private String gameUrl() {
        return "http://" + address + "/games/" + guid;
    }

    /* ---------------------------------------------------------------- links */

    private abstract class Link {
        abstract String kind();

        /** Sends one message; reply is true for an OK (needs no answer). */
        abstract void send(String wire, boolean reply) throws IOException;

        boolean datagram() {
            return false;
        }

        void close() {
        }
    }

    /** The default link over UDP: SLIP frames in datagrams, to and from one phone address. */
    private class UdpLink extends Link {
        final InetSocketAddress peer;

        UdpLink(InetSocketAddress peer) {
            this.peer = peer;
        }

        String kind() {
            return "udp";
        }

        void send(String wire, boolean reply) throws IOException {
            byte[] b = slip(wire);
            udp.send(new DatagramPacket(b, b.length, peer));
        }

        boolean datagram() {
            return true;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof UdpLink && ((UdpLink) o).peer.equals(peer);
        }

        @Override
        public int hashCode() {
            return peer.hashCode();
        }

        @Override
        public String toString() {
            return peer.getAddress().getHostAddress() + ":" + peer.getPort();
        }
    }

    /** A stream of SLIP frames: the default link over TCP, or the phone's TCP gateway (reach). */
    private class StreamLink extends Link implements Runnable {
        final Socket socket;
        final boolean reach;
        final OutputStream os;

        StreamLink(Socket socket, boolean reach) throws IOException {
            this.socket = socket;
            this.reach = reach;
            this.os = socket.getOutputStream();
        }

        String kind() {
            return reach ? "tcp-reach" : "tcp";
        }

        synchronized void send(String wire, boolean reply) throws IOException {
            os.write(slip(wire));
            os.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        public void run() {
            try {
                InputStream in = socket.getInputStream();
                SlipReader reader = new SlipReader();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    for (String frame : reader.feed(buf, n)) {
                        JSONObject m = reach ? parseObject(frame) : null;
                        if (m != null && "detail".equals(m.get("op")) && !m.containsKey("seq")) {
                            send(detail(true).toJSONString(), true);
                        } else {
                            receive(this, frame);
                        }
                    }
                }
            } catch (IOException e) {
                // connection gone
            }
            close();
            linkClosed(this);
        }

        @Override
        public String toString() {
            return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        }
    }

    /** The phone's WebSocket gateway (ws on 30002, wss on 30006): one JSON message per text frame. */
    private class WsLink extends Link {
        final WebSocketClient client;
        final boolean secure;
        final CountDownLatch opened = new CountDownLatch(1);
        volatile boolean open;

        WsLink(String host, boolean secure) throws Exception {
            this.secure = secure;
            URI uri = new URI((secure ? "wss://" : "ws://") + host + ":" + (secure ? PHONE_WSS_PORT : PHONE_WS_PORT) + "/");
            client = new WebSocketClient(uri, new Draft_17()) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    open = true;
                    opened.countDown();
                }

                @Override
                public void onMessage(String message) {
                    receive(WsLink.this, message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    opened.countDown();
                    linkClosed(WsLink.this);
                }

                @Override
                public void onError(Exception e) {
                    say("error: websocket: " + e);
                }
            };
            if (secure) {
                client.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(trustAll()));
            }
        }

        String kind() {
            return secure ? "wss" : "ws";
        }

        void send(String wire, boolean reply) throws IOException {
            try {
                client.send(wire);
            } catch (RuntimeException e) {
                throw new IOException(e.toString());
            }
        }

        void close() {
            client.close();
        }

        @Override
        public String toString() {
            return client.getURI().toString();
        }
    }

    /**
     * The phone's HTTP gateway on 30001: each GET carries one message as query parameters (or none,
     * as a poll), and its answer is one message from the phone. Messages go out in order, each on
     * its own request; as the phone expects, each answered request is followed by the next poll,
     * and one answered empty (superseded by a newer request) by none.
     */
    private class HttpLink extends Link {
        final String base;
        final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
        volatile boolean open = true;

        HttpLink(String host) {
            base = "http://" + host + ":" + PHONE_HTTP_PORT + "/";
        }

        String kind() {
            return "http";
        }

        void send(String wire, boolean reply) {
            queue.add(new Object[] {wire, reply});
        }

        void close() {
            open = false;
            queue.add(new Object[0]);    // the sender finishes what was queued, then stops
        }

        void sendLoop() {
            boolean first = true;
            while (true) {
                Object[] item;
                try {
                    item = queue.take();
                } catch (InterruptedException e) {
                    return;
                }
                if (item.length == 0) {
                    return;
                }
                final String query = query((String) item[0], (Boolean) item[1]);
                final boolean start = first;
                first = false;
                Thread t = thread("console-http-request", () -> exchange(query));
                try {
                    // START waits for its answer (HELLO); others only long enough to keep their order
                    t.join(start ? 0 : 300);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private void exchange(String query) {
            String body;
            try {
                body = get(query);
                handle(body);
            } catch (IOException e) {
                if (open) {
                    say("error: http request failed: " + e);
                    linkClosed(this);
                }
                return;
            }
            if (!body.isEmpty() && open) {
                thread("console-http-poll", this::pollLoop);
            }
        }

        private void pollLoop() {
            for (String body = "-"; !body.isEmpty() && open && running; ) {
                try {
                    body = get("");
                    handle(body);
                } catch (IOException e) {
                    if (open) {
                        say("error: http poll failed: " + e);
                        linkClosed(this);
                    }
                    return;
                }
            }
        }

        private void handle(String body) {
            if (body.isEmpty()) {
                return;    // superseded by a newer request
            }
            JSONObject m = parseObject(body);
            if (m == null) {
                return;
            }
            if (!m.containsKey("seq") && !m.containsKey("packet")) {
                if ("BYE".equals(m.get("op")) && open) {
                    say("phone has no http session for this console");
                    linkClosed(this);
                }
                return;    // {"op":"OK","type":1}: nothing was queued
            }
            receive(this, body);
        }

        private String query(String wire, boolean reply) {
            JSONObject m = parseObject(wire);
            StringBuilder q = new StringBuilder();
            for (Object k : m.keySet()) {
                Object v = m.get(k);
                String s = v instanceof String ? (String) v : JSONValue.toJSONString(v);
                q.append(q.length() == 0 ? "" : "&").append(encode(k.toString())).append('=').append(encode(s));
            }
            if (reply) {
                q.append("&continue=1");    // an OK needs no answer: don't hold the request
            }
            return q.toString();
        }

        private String get(String query) throws IOException {
            URL url = new URL(base + (query.isEmpty() ? "" : "?" + query));
            HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(3000);
            c.setReadTimeout(45000);
            c.setUseCaches(false);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            } finally {
                c.disconnect();
            }
        }

        @Override
        public String toString() {
            return base;
        }
    }

    /* ---------------------------------------------------------------- helpers */

    /** SLIP frame: END, 2-byte length (high byte first), data, END; END and ESC bytes escaped. */
    static byte[] slip(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream o = new ByteArrayOutputStream(data.length + 8);
        o.write(END);
        putEscaped(o, (byte) (data.length >> 8));
        putEscaped(o, (byte) data.length);
        for (byte b : data) {
            putEscaped(o, b);
        }
        o.write(END);
        return o.toByteArray();
    }

    private static void putEscaped(ByteArrayOutputStream o, byte b) {
        if (b == END) {
            o.write(ESC);
            o.write(ESC_END);
        } else if (b == ESC) {
            o.write(ESC);
            o.write(ESC_ESC);
        } else {
            o.write(b);
        }
    }

    /** Collects SLIP frames from a byte stream; frames whose length field doesn't match are dropped. */
    static class SlipReader {
        private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        private boolean escaped;

        List<String> feed(byte[] b, int n) {
            List<String> frames = new ArrayList<String>();
            for (int i = 0; i < n; i++) {
                byte c = b[i];
                if (c == END) {
                    byte[] f = frame.toByteArray();
                    frame.reset();
                    escaped = false;
                    if (f.length >= 2) {
                        int len = ((f[0] & 0xff) << 8) | (f[1] & 0xff);
                        if (len == f.length - 2) {
                            frames.add(new String(f, 2, len, StandardCharsets.UTF_8));
                        }
                    }
                } else if (escaped) {
                    escaped = false;
                    if (c == ESC_END) {
                        frame.write(END);
                    } else if (c == ESC_ESC) {
                        frame.write(ESC);
                    }
                } else if (c == ESC) {
                    escaped = true;
                } else {
                    frame.write(c);
                }
            }
            return frames;
        }
    }

    /** Words separated by blanks; "double quotes" group words; a word starting with [ or { takes the rest. */
    static List<String> tokens(String line) {
        List<String> t = new ArrayList<String>();
        int i = 0;
        int n = line.length();
        while (true) {
            while (i < n && Character.isWhitespace(line.charAt(i))) {
                i++;
            }
            if (i >= n) {
                return t;
            }
            char c = line.charAt(i);
            if (c == '[' || c == '{') {
                t.add(line.substring(i).trim());
                return t;
            } else if (c == '"') {
                int j = line.indexOf('"', i + 1);
                if (j < 0) {
                    return null;
                }
                t.add(line.substring(i + 1, j));
                i = j + 1;
            } else {
                int j = i;
                while (j < n && !Character.isWhitespace(line.charAt(j))) {
                    j++;
                }
                t.add(line.substring(i, j));
                i = j;
            }
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void check(boolean ok, String usage) {
        if (!ok) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }

    private static boolean isJson(String s) {
        return s.startsWith("[") || s.startsWith("{");
    }

    private static Object json(String s) {
        Object v = JSONValue.parse(s);
        if (v == null || !isJson(s)) {
            throw new IllegalArgumentException("not JSON: " + s);
        }
        return v;
    }

    private static long duration(String s) {
        try {
            long ms = Long.parseLong(s);
            if (ms >= 0) {
                return ms;
            }
        } catch (NumberFormatException e) {
            // falls through
        }
        throw new IllegalArgumentException("not a duration in ms: " + s);
    }

    private static String describe(String op, JSONObject m) {
        List<String> keys = new ArrayList<String>();
        List<String> known = FIELD_ORDER.containsKey(op) ? FIELD_ORDER.get(op) : Collections.<String>emptyList();
        for (String k : known) {
            if (m.containsKey(k)) {
                keys.add(k);
            }
        }
        List<String> rest = new ArrayList<String>();
        for (Object k : m.keySet()) {
            String key = String.valueOf(k);
            if (!known.contains(key) && !Arrays.asList("op", "type", "seq", "tstamp").contains(key)) {
                rest.add(key);
            }
        }
        Collections.sort(rest);
        keys.addAll(rest);
        StringBuilder sb = new StringBuilder(op);
        for (String k : keys) {
            Object v = m.get(k);
            sb.append(' ').append(k).append('=').append(v instanceof String ? (String) v : JSONValue.toJSONString(v));
        }
        return sb.toString();
    }

    private static JSONObject parseObject(String text) {
        try {
            Object o = JSONValue.parse(text);
            return o instanceof JSONObject ? (JSONObject) o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Integer intval(Object o) {
        try {
            return o == null ? null : Integer.valueOf(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isLoopback(String host) {
        if (!host.matches("127\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")) {
            return false;
        }
        for (String part : host.split("\\.")) {
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /** Lower-case hex SHA-1 of the UTF-8 bytes, as App.sha1 on the phone. */
    static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            return hex(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** Accepts any certificate: the phone's wss key is self-signed, and this only talks to loopback. */
    private static SSLContext trustAll() throws Exception {
        TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(null, new TrustManager[] {tm}, new SecureRandom());
        return context;
    }

    private Thread thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void say(String line) {
        out.println(line);
        out.flush();
    }
}
