/*
 * Manages one chat session with a remote service. run() posts app and device details to an HTTP
 * auth endpoint, then opens a WebSocket to the gateway it returns, and processOpen sends the auth
 * token as the first frame. Incoming JSON frames become ChatMessage objects or status changes that
 * are passed to the Host callbacks. While no Host is attached (between startTransition and
 * endTransition), those events are queued as Pending entries, and a later run() replays them
 * oldest first once the server has confirmed the connection. The flags connected, connecting,
 * idled and disabled are shared by run() and the socket callbacks, and they decide which branch
 * run() takes.
 */
package com.cysato.android;

import android.text.format.Time;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Vector;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// this class controls the HTTP and WebSocket conections to the server.
public class RemoteConnection implements Runnable {

    /**
     * MIN_VERSION is appended to this base, so the default becomes ".../auth/1"; the system
     * property "cysato.auth" replaces the base when set.
     */
    private static final String AUTH_BASE_URI = "https://chat.service.example/auth/";
    /**
     * Same scheme as the auth URI: the "cysato.live" property overrides it, and the version is
     * appended, giving ".../live/1".
     */
    private static final String CHAT_BASE_URI = "wss://chat.service.example/live/";
    private static final String TAG = "com.cysato.android.RemoteConnection";
    private static final int MIN_VERSION = 1;
    private static final int MAX_VERSION = 1;

    // different pending types
    private static final int PENDING_TYPE_CONNECT = 1;
    private static final int PENDING_TYPE_MESSAGE = 2;
    private static final int PENDING_TYPE_OPERATOR_ONLINE = 3;
    private static final int PENDING_TYPE_OPERATOR_OFFLINE = 4;
    private static final int PENDING_TYPE_URL = 5;
    private static final int PENDING_TYPE_DISCONNECT = 6;
    private static final int PENDING_TYPE_RECONNECT_FAILED = 7;
    private static final int PENDING_TYPE_AUTH_FAILED = 8;
    private static final int PENDING_TYPE_SERVICE_UNAVAILABLE = 9;

    /**
     * A queued event is a type tag plus an argument array. MESSAGE holds {ChatMessage}, URL holds
     * {ChatMessage, body}, DISCONNECT and RECONNECT_FAILED hold {Integer code, reason, Boolean
     * remote}, AUTH_FAILED holds {Exception}, and the other types hold null. run() relies on
     * exactly this layout when it casts the entries.
     */
    class Pending {
        int type;
        Object[] blob;
        Pending(int t) {
            this(t,null);
        }
        Pending(int t, Object[] b) {
            type = t;
            blob = b;
        }

    }
 
    // this interface lists the different calls that can occur
    static interface Host {
        // application details
        public String getAppId();
        public String getDeviceId();
        public String getPlatform();
        public String getVersion();
        public JSONObject getUserData();
        public void authError(String error);

        // service callbacks
        public void onConnect();
        public void onOperatorOnline();
        public void onOperatorOffline();
        public void onMessage(ChatMessage message);
        public void onUrl(String url);
        public void onServiceUnavailable();
        public void onDisconnect(int code, String reason, boolean remote);
        public void onReconnectFailed(int code, String reason, boolean remote);
        /**
         * Receives any exception thrown during the auth request, response parsing or socket setup
         * in run().
         */
        public void onAuthFailed(Exception ex); 
    }

    // the current parent
    private Host parent; 

    /**
     * Starts from the property or default base; a "gateway" field in an auth response replaces it
     * for that run and for every later run.
     */
    private URI gatewayURI;
    /**
     * Token from the auth response, sent once in the init frame and then cleared, so each new
     * socket needs a fresh auth round trip.
     */
    private String authblock;
    private URLClient client;
    private WebSocketClient socket;
    /**
     * Set by a "boot" status. Once it is true, connect() does nothing, and no shown code sets it
     * back.
     */
    private boolean disabled;
    /**
     * Set just before the client closes the socket on an "idle" status, so onClose skips
     * processClose and the host hears nothing; onClose resets it.
     */
    private boolean idled;
    private boolean connected;
    private boolean connecting;
    /**
     * Only read through isTransitioning(); startTransition and endTransition keep it in step with
     * whether a host is attached.
     */
    private boolean transitioning;
    private boolean operatorOnline;
    /**
     * FIFO queue of events that arrived while parent was null. Vector synchronizes its methods,
     * which suits additions from socket callbacks.
     */
    private Vector<Pending> pending;

    // constructor
    public RemoteConnection(Host p) {
        parent = p;
        authblock = null;
        disabled = false;
        idled = false;
        connecting = false;
        transitioning = false;
        operatorOnline = false;
        pending = new Vector<Pending>(5);

        // build the User-Agent for the HTTP Request
        StringBuilder ua = new StringBuilder(1024);
        ua.append("Android Cysato 1.0; ");
        ua.append("OS Version: ").append(System.getProperty("os.version")).append("(");
        ua.append(android.os.Build.VERSION.INCREMENTAL).append(");");
        ua.append("OS API Level: ").append(android.os.Build.VERSION.SDK_INT);
        ua.append(";Device: ").append(android.os.Build.DEVICE);
        ua.append("; Model: ").append(android.os.Build.MODEL);
        ua.append(" (").append(android.os.Build.PRODUCT).append(")");
        // Every HTTP request from this connection carries the device User-Agent built above.
        client = new URLClient(ua.toString());
        socket = null;
        connected = false;
        try {
            // If this fails, the error is only logged and gatewayURI stays unset until an auth
            // response supplies a "gateway".
            gatewayURI = new URI(System.getProperty("cysato.live", CHAT_BASE_URI) + MIN_VERSION);
        } catch (java.net.URISyntaxException e) {
            Log.v(TAG, CHAT_BASE_URI + MIN_VERSION + " is not a valid WebSocket URI");
        } catch (Exception e1) {
            Log.v(TAG, "Exception connecting to server ["+e1.getMessage()+"]",e1); 
        }
    }

    /**
     * True once run() has built a socket, whether or not it is open.
     */
    boolean ready() {
        return (socket != null);
    }
    /**
     * Dereferences socket, so callers need ready() to be true first.
     */
    boolean available() {
        return (socket.getReadyState() == WebSocket.READYSTATE.OPEN);
    }
    /**
     * Becomes true only when the server sends the "connected" status, not when the socket merely
     * opens.
     */
    boolean connected() {
        return connected;
    }
    boolean connecting() {
        return connecting;
    }
    /**
     * Opens the socket only if no "boot" was received, a socket exists and the server has not yet
     * confirmed a connection.
     */
    void connect() {
        if (!disabled) {
            if (socket != null && !connected) {
                socket.connect();
            }
        }
    }
    void disconnect() {
        if (socket != null && connected) {
            socket.close();
        }
    }
    // send a message
    boolean sendTextMessage(String msgval) {
        // Returns true once a frame such as {"type":"msg","body":"hi"} is handed to the socket,
        // and false when not connected or when building the JSON fails.
        if (connected) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("type","msg");
                msg.put("body",msgval);

                socket.send(msg.toString());
                return true;
            } catch (JSONException jsoe) {
                Log.v(TAG, "Exception sending message ["+jsoe.getMessage()+"]",jsoe);  
            }
        }
        return false;
    }
    void processOpen(ServerHandshake handshake) {
        try {
            // The server gets {"type":"init","auth":<token>} as the first frame after the
            // handshake.
            JSONObject init = new JSONObject();
            init.put("type","init");
            init.put("auth",authblock);
            authblock = null; // clear that
            socket.send(init.toString());
        } catch (JSONException jsoe) {
            Log.v(TAG, "Exception initializing connection ["+jsoe.getMessage()+"]",jsoe);
        }
    }
    void processMessage(String message) {
        // parse out the message and populate the callback appropriately
        try {
            // Any parse error, or a message lacking "rid" or "sender", is logged here and the
            // frame is dropped.
            JSONObject box = (JSONObject)new JSONTokener(message).nextValue();
            // Frames without a "type" are dropped silently, without logging.
            if (!box.has("type")) {
                return; 
            }
            // A "msg" frame needs "from" and "body" to be handled; frames of any other type or
            // shape fall through every branch and are ignored.
            if ("msg".equals(box.get("type")) && box.has("from") && box.has("body")) {
                // new message
                ChatMessage m = new ChatMessage();
                m.type = "msg";
                m.body = box.getString("body");
                m.from = box.getString("from");
                m.remoteId = box.getString("rid");
                m.sender = box.getString("sender");
                m.created = new Time();
                try {
                    // Expects an RFC 3339 stamp. A missing "stamp" throws inside this try, so it
                    // also falls back to the local time.
                    m.created.parse3339(box.getString("stamp"));
                } catch (Exception e) {
                    // fall back to the current time
                    m.created.set(System.currentTimeMillis());
                }
                if (box.has("context")) {
                    m.context = box.getString("context");
                } else {
                    // Messages without a "context" are treated as coming from the app context.
                    m.context = "app";
                }
                m.queued = ChatMessage.NOT_QUEUED;
                // With no host attached, the message is queued and delivered later by run().
                if (parent != null) {
                    parent.onMessage(m);
                } else {
                    pending.add(new Pending(PENDING_TYPE_MESSAGE, new Object[] { m }));
                }
            } else if ("stat".equals(box.get("type")) && box.has("value")) {
                // status
                String value = box.getString("value");
                if ("connected".equals(value)) {
                    // Setting connected is what makes processClose report a disconnect instead of
                    // a failed reconnect, and what sends run() into its delivery branch.
                    connected = true;
                    connecting = false;
                    if (parent != null) {
                        parent.onConnect();
                    } else {
                        pending.add(new Pending(PENDING_TYPE_CONNECT));
                    }
                } else if ("operatoronline".equals(value)) {
                    operatorOnline = true;
                    if (parent != null) {
                        parent.onOperatorOnline();
                    } else {
                        pending.add(new Pending(PENDING_TYPE_OPERATOR_ONLINE));
                    }
                } else if ("operatoroffline".equals(value)) {
                    operatorOnline = false;
                    if (parent != null) {
                        parent.onOperatorOffline();
                    } else {
                        pending.add(new Pending(PENDING_TYPE_OPERATOR_OFFLINE));
                    }
                } else if ("boot".equals(value)) {
                    disabled = true; // disable login attempts
                } else if ("idle".equals(value)) {
                    // close the internal websocket without cascading
                    idled = true;
                    // onClose then sees idled, skips processClose and clears all three connection
                    // flags.
                    socket.close();
                } else if ("unavailable".equals(value)) {
                    // the service is unavailable
                    if (parent != null) {
                        parent.onServiceUnavailable();
                    } else {
                        pending.add(new Pending(PENDING_TYPE_SERVICE_UNAVAILABLE));
                    }
                }
            } else if ("url".equals(box.get("type")) && box.has("from") && box.has("body")) {
                // new message is an URL
                ChatMessage m = new ChatMessage();
                m.type = "url";
                m.body = box.getString("body");
                m.from = box.getString("from");
                m.remoteId = box.getString("rid");
                m.sender = box.getString("sender");
                m.created = new Time();
                try {
                    m.created.parse3339(box.getString("stamp"));
                } catch (Exception e) {
                    // fall back to the current time
                    m.created.set(System.currentTimeMillis());
                }
                if (box.has("context")) {
                    m.context = box.getString("context");
                } else {
                    m.context = "app";
                }
                m.queued = ChatMessage.NOT_QUEUED;
                if (parent != null) {
                    parent.onMessage(m);
                    parent.onUrl(m.body);
                } else {
                    // Both callbacks are queued as one entry, so replay keeps them together and in
                    // order.
                    pending.add(new Pending(PENDING_TYPE_URL, new Object[] { m, m.body }));
                }
            }
        } catch (Exception e) {
            Log.v(TAG, "Exception processing message ["+e.getMessage()+"]",e);
        }
    }
    void processClose(int code, String reason, boolean remote) {
        // The confirmed-connection flag picks the callback: a session the server had confirmed
        // ends with onDisconnect, while a close before confirmation counts as a failed reconnect.
        if (parent != null) {
            if (connected) {
                parent.onDisconnect(code,reason, remote);
            } else {
                parent.onReconnectFailed(code, reason, remote);
            }
        } else {
            if (connected) {
                pending.add(new Pending(PENDING_TYPE_DISCONNECT, new Object[] { new Integer(code), reason, Boolean.valueOf(remote) }));
            } else {
                pending.add(new Pending(PENDING_TYPE_RECONNECT_FAILED, new Object[] { new Integer(code), reason, Boolean.valueOf(remote) }));
            }
        }
        // Cleared only after the branch above has read it; clearing it first would report every
        // close as a failed reconnect.
        connected = false;
    }
    void processError(Exception ex) {
        // Only logged here; the socket's onError also clears connecting.
        Log.v(TAG, "Exception from websocket ["+ex.getMessage()+"]",ex);
    }

    // when connected, deliver pending events; otherwise authenticate and connect
    public void run() {
        Pending p;
        // When connected, run() only drains the queue, and only if a host is attached; it never
        // touches the socket in this branch.
        if (connected) {
            // we're connected, we should just process and be alive
            if (parent != null && pending.size() > 0) {
                // Takes the head until the queue is empty, so each event is delivered once, oldest
                // first.
                for (p = pending.remove(0); p != null; p = pending.isEmpty() ? null : pending.remove(0)) {
                    switch (p.type) {
                        case PENDING_TYPE_CONNECT:
                            parent.onConnect();
                            break;
                        case PENDING_TYPE_MESSAGE:
                            parent.onMessage((ChatMessage)p.blob[0]);
                            break;
                        case PENDING_TYPE_OPERATOR_ONLINE:
                            parent.onOperatorOnline();
                            break;
                        case PENDING_TYPE_OPERATOR_OFFLINE:
                            parent.onOperatorOffline();
                            break;
                        case PENDING_TYPE_URL:
                            parent.onMessage((ChatMessage)p.blob[0]);
                            // blob[1] is the URL body stored with the message.
                            parent.onUrl(p.blob[1].toString());
                            break;
                        case PENDING_TYPE_DISCONNECT:
                            // Unboxes code and remote as stored by processClose.
                            parent.onDisconnect(((Integer)p.blob[0]).intValue(),p.blob[1].toString(),((Boolean)p.blob[2]).booleanValue());
                            break;
                        case PENDING_TYPE_RECONNECT_FAILED:
                            parent.onReconnectFailed(((Integer)p.blob[0]).intValue(),p.blob[1].toString(),((Boolean)p.blob[2]).booleanValue());
                            break;
                        case PENDING_TYPE_AUTH_FAILED:
                            parent.onAuthFailed((Exception)p.blob[0]);
                            break;
                        case PENDING_TYPE_SERVICE_UNAVAILABLE:
                            parent.onServiceUnavailable();
                            break;
                    }
                }
            }
            return;
        } else {
            // Stays true until onClose or onError clears it. If parent is still null after the
            // sleep, no attempt is made and it stays true.
            connecting = true;
            try {
                // Without a host, run() waits five seconds, giving a transition time to finish
                // before trying.
                if (parent == null) {
                    // sleep before reattempting to connect
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ignore) { }
                }
                // Checked again after the sleep, so an attempt is made only if endTransition
                // attached a host in the meantime.
                if (parent != null) {
                    // we're not connected, so attempt to connect
                    StringBuilder sb = new StringBuilder(300);
                    // Fields are form-encoded, so an app id such as "my app" is sent as
                    // "appid=my+app".
                    sb.append("appid=").append(URLEncoder.encode(parent.getAppId()));
                    sb.append("&deviceid=").append(URLEncoder.encode(parent.getDeviceId()));
                    sb.append("&platform=").append(URLEncoder.encode(parent.getPlatform()));
                    sb.append("&version=").append(URLEncoder.encode(parent.getVersion()));
                    sb.append("&userdata=").append(URLEncoder.encode(parent.getUserData().toString()));
                    String res = client.executePost(System.getProperty("cysato.auth", AUTH_BASE_URI)+MIN_VERSION, sb.toString());
                    // A null response ends the attempt with no callback.
                    if (res != null) {
                        // The response must be a JSON object; anything else throws a cast
                        // exception that reaches the catch below and is reported as an auth
                        // failure.
                        JSONObject detail = (JSONObject)new JSONTokener(res).nextValue();
                        // Without an "auth" field no socket is built and no callback fires.
                        if (detail.has("auth")) {
                            authblock = detail.getString("auth");
                            if (detail.has("gateway")) {
                                try {
                                    gatewayURI = new URI(detail.getString("gateway"));
                                } catch (java.net.URISyntaxException e) {
                                    Log.v(TAG, CHAT_BASE_URI + MIN_VERSION + " is not a valid WebSocket URI");
                                }
                            }
                            // A client connects only once, so each run builds a new one to
                            // the latest gateway with the fresh auth block.
                            Log.v(TAG,"-------->["+gatewayURI+"]");
                            // The anonymous client forwards each event to this class, so all frame
                            // handling stays in the process methods.
                            socket = new WebSocketClient(gatewayURI, new Draft_17()) {
                                @Override
                                public void onMessage( String message ) {
                                    processMessage(message);
                                } 
                                @Override
                                public void onOpen( ServerHandshake handshake ) {
                                    processOpen(handshake);
                                } 
                                @Override
                                public void onClose( int code, String reason, boolean remote ) {
                                    // Skips the host notification for closes that the client
                                    // started itself on an "idle" status.
                                    if (!idled) {
                                        processClose(code, reason, remote);
                                    }
                                    idled = false;
                                    connecting = false;
                                    connected = false;
                                } 
                                @Override
                                public void onError( Exception ex ) {
                                    processError(ex);
                                    connecting = false;
                                }
                            };
                            // Goes through connect(), so a "boot" received earlier still blocks
                            // the new socket.
                            connect();
                        } 
                    }
                }
            } catch (Exception e) {
                // Any failure in the steps above, from encoding to socket creation, is reported as
                // an auth failure.
                Log.v(TAG, "Exception fetching auth info:" + e.getMessage(),e);
                // dispatch an auth exception
                if (parent != null) {
                    // Delivered now if a host is attached; otherwise queued for the next connected
                    // run().
                    parent.onAuthFailed(e);
                } else {
                    pending.add(new Pending(PENDING_TYPE_AUTH_FAILED, new Object[] { e }));
                }
            }
        } 
    }
    // helper method to encode a netstring out of a message
    public static String netstring_encode(String message) {
        // Counts UTF-16 chars, not bytes, so for example "hello" becomes "5:hello,".
        int length = message.length(); // get the length
        StringBuilder sb = new StringBuilder(length+6);
        sb.append(String.valueOf(length)).append(':').append(message).append(",");
        return sb.toString();
    }
    // helper method to decode a netstring out of a message
    public static String netstring_decode(String original) {
        // Returns null for null input, a missing ':', a non-numeric prefix or a length mismatch.
        // For "5:hello," the length is 8 and the colon is at index 1, so 8-1-2=5 matches and
        // "hello" is returned; the last character is dropped without being checked.
        String ret = null;
        if (original != null) {
            int i = original.indexOf(':');
            if (i != -1) {
                int len = original.length();
                try {
                    int declen = Integer.parseInt(original.substring(0, i));
                    if (declen == (len - i - 2)) {
                        ret = original.substring(i + 1, len - 1);
                    }
                } catch (Exception ignore) { }
            }
        }
        return ret;
    }
    // is the operator online
    public boolean isOperatorOnline() {
        return operatorOnline;
    }

    public boolean isTransitioning() {
        return transitioning;
    }

    public void startTransition() {
        // With parent null, new events queue as Pending, and run() waits before any connect
        // attempt.
        transitioning = true;
        parent = null;
    }
    public void endTransition(Host c) {
        // Queued events reach the new host on the next run() after the server has confirmed the
        // connection.
        transitioning = false;
        parent = c;
    }
}
