/*
 * Runs an Android service that pairs the phone, acting as a controller, with one game console at a
 * time and relays commands in both directions. A session can arrive in five ways: a UDP or TCP
 * socket watched by the run loop's selector, an HTTP long-poll gateway, a plain or TLS WebSocket
 * server, or a framed remote-network server. The Protocol object chosen for the session records
 * which of these carried it, and it encodes and decodes packets. Outbound commands go into two
 * shared queues, instant for acks and fire-and-forget input and outgoing for reliable requests;
 * the run loop, serve() or the WebSocket servers drain them, depending on the source. Incoming
 * commands reach received(), which drives the HELLO, AUTH, CONNECT, CONFIRM handshake in the state
 * field and forwards game requests to the UI handlers. Timeouts, retransmits and delayed closes
 * all run as messages on msgHandler, and cleanup() resets the session fields when a session ends.
 */
package com.synotro.android.controller;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MPMetrics;
import com.synotro.android.controller.protocol.V3Protocol;
import com.synotro.android.controller.protocol.V4Protocol;
import com.synotro.android.controller.protocol.V5Protocol;
import com.synotro.android.controller.protocol.V6Protocol;
import com.synotro.android.controller.util.URLEncoder;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.java_websocket.SSLSocketChannel2;
import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.server.WebSocketServer;
import org.java_websocket.drafts.Draft;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

/**
 * Main service running the controller protocol. Stops itself once its run loop ends.
 */
public class NetworkService extends Service implements Runnable, ServeHttp.Handler
{
  private static final String TAG = "NetworkService";
  
  /* controller version of protocol */
  public static interface Protocol
  {
  /**
   * Wire operation names written to and matched against Command.op. received() compares them with
   * equals, so case and spelling must match the peer exactly.
   */
  public static final String CMD_HELLO = "HELLO";
  public static final String CMD_AUTH = "AUTH";
  public static final String CMD_CONFIRM = "CONFIRM";
  public static final String CMD_MOU = "MOU";
  public static final String CMD_PAD = "PAD";
  public static final String CMD_KEY = "KEY";
  public static final String CMD_PING = "PING";
  public static final String CMD_OK = "OK";
  public static final String CMD_START = "START";
  public static final String CMD_CONNECT = "CONNECT";
  public static final String CMD_MOT = "MOT";
  public static final String CMD_ORI = "ORI";
  public static final String CMD_SEN = "SEN";
  public static final String CMD_SPD = "SPD";
  public static final String CMD_PUSH = "PUSH";
  public static final String CMD_SAVE = "SAVE";
  public static final String CMD_DLG = "DLG";
  public static final String CMD_NOTIFY = "NOTIFY";
  public static final String CMD_SPEAK = "SPEAK";
  public static final String CMD_VIB = "VIB";
  public static final String CMD_BEEP = "BEEP";
  public static final String CMD_INFO = "INFO";
  public static final String CMD_OPTION = "OPTION";
  public static final String CMD_TILT = "TILT";
  public static final String CMD_SELECT = "SELECT";
  public static final String CMD_UPDATE = "UPDATE";
  public static final String CMD_SKB = "SKB";
  public static final String CMD_BIND = "BIND";
  public static final String CMD_UNBIND = "UNBIND";
  public static final String CMD_EVENT = "EVENT";
  public static final String CMD_BYE = "BYE";

  /**
   * Stored in Command.type: OP_REQUEST for commands this side starts, OP_RESPONSE for the acks
   * built by send_ack.
   */
  public static final Integer OP_REQUEST = 0;
  public static final Integer OP_RESPONSE = 1;
  
  /**
   * Session progress in handshake order. The service mirrors it in its own state field, and most
   * game commands and intents are honored only at STATE_CONFIRM.
   */
  public static final int STATE_WAITING = 0;
  public static final int STATE_HELLO = 1;
  public static final int STATE_AUTH = 2;
  public static final int STATE_CONNECT = 3;
  public static final int STATE_CONFIRM = 4;

  /**
   * Names the gateway that carried the session. The run loop, closeConnection and remoteDisconnect
   * branch on this value, and SOURCE_DEFAULT means the UDP or TCP socket held in conn.
   */
  public static final int SOURCE_DEFAULT = 0;
  public static final int SOURCE_HTTP = 1;
  public static final int SOURCE_HTTPS = 2;
  public static final int SOURCE_WEBSOCKET = 3;
  public static final int SOURCE_WEBSOCKET_SECURE = 4;
  public static final int SOURCE_REMOTE = 5;

  /**
   * envelope encodes a Command into a Packet. The ByteBuffer parse handles socket and remote data
   * and the JSON parse handles HTTP and WebSocket packets; both hand each decoded command to the
   * Receiver. serve() compares getLatestSequenceNumber before and after waiting to spot a newer
   * request.
   */
  void setState(int state);
  int getState();
  Command compress(String type, List<Command> l);
  Packet envelope(Command cmd, String cookie);
  void parse(ByteBuffer data, Console console, String cookie, Receiver r);
  void parse(Console current, String cookie, Receiver r, org.json.simple.JSONObject pkt);
  int getLatestSequenceNumber();
  int getProto();
  void setSource(int source);
  int getSource();
  }
  
  public static interface Receiver
  {
  /**
   * Callback that parse feeds each decoded Command into; the service's own instance routes it to
   * received(Command).
   */
  void receive(Command c);
  }  
  
  /**
   * PORT serves both the UDP socket and the HTTP gateway; UDP and TCP ports are separate, so the
   * two binds do not clash. WEBSOCKET_PORT and SECURE_WEBSOCKET_PORT host the two WebSocketSource
   * servers, and NETWORK_PORT hosts the remote-network server.
   */
  public static final int PORT = 30001;
  public static final int WEBSOCKET_PORT = 30002;
  public static final int FLASH_PORT = 30003;
  public static final int NETWORK_PORT = 30004;
  public static final int HTTPS_PORT = 30005;
  public static final int SECURE_WEBSOCKET_PORT = 30006;
  public static final int RESOURCE_PORT = 40000;
  /**
   * Passed to NioNetworkServer as its connection limit, so the remote gateway serves a single
   * client.
   */
  public static final int REMOTE_CONNECTION_LIMIT = 1;
  
  /**
   * NETWORK_ACTION broadcasts are commands into this service, read by processIntent.
   * NETWORK_NOTICE broadcasts are status this service sends out, with a code in EXTRA_INTENT.
   */
  public static final String NETWORK_ACTION = "NetworkService.NETWORK_ACTION";
  public static final String NETWORK_NOTICE = "NetworkService.NETWORK_NOTICE";
  public static final String PORTNUMBER = "NetworkService.PORTNUMBER";
  public static final String SKIPDETAIL = "SKIPDETAIL";
  
  /* commands accepted through NETWORK_ACTION broadcasts */
  public static final int CMD_HELLO = 1;
  /**
   * These values arrive as the EXTRA_INTENT int of a NETWORK_ACTION broadcast and are switched on
   * in processIntent. They are separate from the Protocol.CMD_ strings, which name wire
   * operations.
   */
  public static final int CMD_CONNECT = 2;
  public static final int CMD_PUSH = 3;
  public static final int CMD_STATE = 4;
  public static final int CMD_BYE = 5;
  public static final int CMD_PAUSE = 6;
  public static final int CMD_RESUME = 7;
  public static final int CMD_REGISTRATION = 8;
  public static final int CMD_DEVICE_NAME_CHANGED = 9;
  public static final int CMD_PLAYER_NAME_CHANGED = 10;
  
  public static final int BUFFER_SIZE = 512;
  private static final byte[] EMPTY_BYTES = new byte[0];
  /**
   * Canned JSON bodies that serve() returns when nothing is queued (OK) or when the request does
   * not belong to the HTTP session (BYE).
   */
  private static final byte[] OK_BYTES = "{ \"op\": \"OK\", \"type\": 1 }".getBytes();
  private static final byte[] BYE_BYTES = "{ \"op\": \"BYE\", \"type\": 1 }".getBytes();
  /**
   * Durations in milliseconds. A VIB or BEEP request longer than its MAX value falls back to the
   * 500 ms default rather than being capped at 5000.
   */
  public static final long MAX_VIBRATE_DURATION = 5000L;
  public static final long VIBRATE_DURATION = 500L;
  public static final long MAX_BEEP_DURATION = 5000L;
  public static final long BEEP_DURATION = 500L;
  /**
   * Retransmit timing for reliable packets over UDP. The first resend comes 250 ms after sending,
   * and each later wait is retry × 250 ms. Resends therefore fall at about 250, 500, 1000, 1750
   * and 2750 ms, and the packet is dropped at about 4000 ms. NEXTTRANSMIT_DELAY paces a wakeup
   * when acks wait behind a retransmit, and DEFAULT_CONNECT_TIMEOUT bounds the blocking TCP
   * connect.
   */
  private static final int RETRANSMIT_DELAY = 250;
  private static final int MAX_RETRY_COUNT = 5;
  private static final int NEXTTRANSMIT_DELAY = 75;
  private static final int DEFAULT_CONNECT_TIMEOUT = 3000;
  
  /**
   * Quiet windows in milliseconds: the no-reply timeout (message 18) fires 20 s after UDP traffic
   * and 45 s after TCP traffic, and one HTTP long poll waits at most 30 s for data.
   */
  private static final int MAX_UDP_COMM_DELAY = 20000;  
  private static final int MAX_HTTP_COMM_WAIT = 30000;
  private static final int MAX_TCP_COMM_DELAY = 45000;
  

  /**
   * Reasons carried in arg2 of message 18. remoteDisconnect uses this reason and the source in
   * arg1 to choose between sending BYE and closing outright.
   */
  private static final int TIMEOUT_INITIAL_CONNECT = 1;
  private static final int TIMEOUT_NO_REPLY = 2;
  private static final int TIMEOUT_REQUEST_PAIR_INPUT = 3;
  private static final int TIMEOUT_CONNECTION_CLOSED = 4;
  

  /**
   * Set in onCreate so that NetworkServiceBinder.getService can hand bound clients the running
   * service.
   */
  private static NetworkService instance = null;

  /**
   * Receives game requests forwarded from received(). While it is null, several request kinds are
   * redelivered through msgHandler until it is set or their retry count runs out.
   */
  private Handler controller;
  private String id;
  /**
   * seq is the next sequence number stamped on an outgoing command and is reset to 0 before each
   * HELLO; cseq is the highest incoming sequence number acked so far.
   */
  private int seq;
  private int cseq;
  /**
   * cookie comes from CONFIRM and is passed to every envelope and parse call; nonce and timestamp
   * come from AUTH and feed getAuthResponse.
   */
  private String cookie;
  private String nonce;
  private String timestamp;

  private IBinder mBinder;
  /**
   * Console of the current session, null outside one; send and queue drop commands while it is
   * null.
   */
  private Console current;
  
  private Thread thread;
  private Selector selector;
  /**
   * Socket for SOURCE_DEFAULT sessions. It is replaced on every console HELLO intent and set to
   * null only by closeConnection.
   */
  private connection conn;
  /**
   * Set when a new conn needs registering with the selector. The run loop registers it on its own
   * thread, because a register call from another thread blocks for as long as a select() is in
   * progress.
   */
  private boolean register;
  /**
   * The one reliable packet in flight, waiting for an OK whose src matches its seqno. While it is
   * set, no further outgoing packet is sent on the socket source.
   */
  private Pending pending;
  /**
   * stopping ends the run loop. closePending marks that a BYE went out or came in; close-triggered
   * timeouts are then skipped, and the remote client's disconnect finishes the close.
   */
  private boolean stopping;
  private boolean closePending;
  /**
   * Timestamp of the last command put on a queue. Message 18 is ignored for V3 sessions while this
   * is less than 15 s old.
   */
  private long lastTimestamp;
  
  /**
   * instant holds acks and fire-and-forget commands, which are never retransmitted; outgoing holds
   * reliable requests, sent one at a time. Both are drained by whichever transport the session
   * uses and cleared by cleanup.
   */
  private ConcurrentLinkedQueue<Pending> instant;
  private ConcurrentLinkedQueue<Pending> outgoing;
  /**
   * Null if loading failed; the secure WebSocket server then accepts unencrypted connections.
   */
  private SSLContext sslContext;
  private String email;
  private String controllerid;
  /**
   * Address the gateways bind to, chosen once by getUsableAddress in onStartCommand.
   */
  private InetAddress networkAddress;
  private boolean isHotspot;
  /**
   * Service-side copy of the handshake state, compared against the Protocol.STATE_ values.
   */
  private int state;
  private String versionInfo;
  private String serverUrl;
  private String deviceName;

  private boolean gyroAvailable;
  private DbAdapter db;
  
  private ServeHttp gateway;
  private WebSocketSource wsgateway;
  private WebSocketSource wssgateway;
  private NioNetworkServer networkgateway;
  private InetSocketAddress targetAddress;
  private Protocol protocol;
  
  /**
   * tcp is true when the console asked for a stream socket; outgoing packets are then not held for
   * an OK. lastPush records the last pushed game id, or the URL for shares. skipdetail is a Bundle
   * of op+value keys whose commands are not sent.
   */
  private boolean tcp;
  private String lastPush;
  private Bundle skipdetail;
  private Handler screen;
  /**
   * Time the console HELLO intent was handled; sent to the screen with connect success (25) and
   * failure (23) messages.
   */
  private long connectionTime;

  private BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    // Handles NETWORK_ACTION broadcasts; the receiver is registered in onCreate and unregistered
    // in onDestroy.
    processIntent(intent);
    }
  };

  private BroadcastReceiver preferencesReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    // Fires on App.NOTICE_PREFERENCES_CHANGED so the email preference is read again.
    processPreferencesIntent(intent);
    }
  };
  
  /**
   * Metrics client created in onCreate with the device super properties and flushed in onDestroy.
   */
  private MPMetrics mMPMetrics;
  
  /** Class for clients to access. */
  public static class NetworkServiceBinder extends Binder
  {
  NetworkService getService() 
    {
    // Returns the static instance, so it is whichever service last ran onCreate.
    return instance;    
    }
  }  
  
  /**
   * Factory for the secure WebSocket server; it wraps each accepted channel in a server-mode
   * SSLEngine.
   */
  private WebSocketServer.WebSocketServerFactory secureWebSocketFactory = new WebSocketServer.WebSocketServerFactory()
  {
  // Runs the delegated SSL engine tasks for every wrapped channel on one background thread.
  private ExecutorService exec = Executors.newSingleThreadExecutor();

  public WebSocketImpl createWebSocket(WebSocketAdapter a, Draft d, Socket s) 
    {
    return new WebSocketImpl(a,d,s);
    }
  public WebSocketImpl createWebSocket(WebSocketAdapter a, java.util.List<Draft> d, Socket s) 
    {
    return new WebSocketImpl(a,d,s);
    }
  public ByteChannel wrapChannel(SocketChannel s, SelectionKey key) throws IOException
    {
    // When no SSL context is loaded, or the engine cannot be built, the raw channel is returned
    // and the port serves unencrypted WebSocket traffic.
    if (sslContext != null)
      {
      try
        {
        SSLEngine e = sslContext.createSSLEngine();
        e.setUseClientMode(false);
        return new SSLSocketChannel2(s, e, exec, key);
        }
      catch (Exception e) 
        {
        // unable to create conversion channel - fall through to normal connection instead
        }
      }
    return s;
    }
  };
  
  private Handler msgHandler = new Handler() 
  {
  @Override public void handleMessage(Message msg) 
    {
    // Dispatches on msg.what. Codes 15 to 21, 36 and 61 are the service's own timers; the rest
    // carry requests from received() on to the controller.
    switch (msg.what)
      {
      /* retransmit timer for the pending packet */
      case 15:
        // Marks the pending packet due for resend and wakes the selector, so the run loop sees it
        // on its next pass instead of after the 250 ms select timeout.
        if (NetworkService.this.pending != null)
          NetworkService.this.pending.ready = true;
        if (NetworkService.this.selector != null)
          {
          try
            {
            wakeup();
            }
          catch (Exception ex) { }
          }
        break;
      
      case 16:
        // Posted by onStartCommand when no usable address was found.
        NetworkService.this.stop();
        break;
        
      /* next transmit */
      case 17:
        if (NetworkService.this.selector != null)
          {
          try
            {
            wakeup();
            }
          catch (Exception ex) { }
          }
        break;
        
      /* connection timeout */
      case 18:
        // The timeout is dropped, not rescheduled, in two cases: a V3 session whose last send was
        // under 15 s ago, and a no-reply timeout on a V4, V5 or V6 socket session. Every other
        // case ends the session through remoteDisconnect, with the source and reason from arg1 and
        // arg2.
        if ((NetworkService.this.protocol instanceof V3Protocol && System.currentTimeMillis() - NetworkService.this.lastTimestamp < 15000L) ||
            (NetworkService.this.protocol != null && NetworkService.this.protocol.getSource() == Protocol.SOURCE_DEFAULT &&
             msg.arg2 == TIMEOUT_NO_REPLY && (NetworkService.this.protocol instanceof V6Protocol ||
                                              NetworkService.this.protocol instanceof V5Protocol ||
                                              NetworkService.this.protocol instanceof V4Protocol)))
          break;
        remoteDisconnect(msg.arg1, msg.arg2);
        break;
        
      /* delayed close after BYE */
      case 21:
        NetworkService.this.closePending = false;
        // arg1 is the session source captured when the BYE was sent or received.
        closeConnection(msg.arg1);
        break;
        
      // Forwards the request in obj once the controller exists; otherwise it reposts itself every
      // second, with arg1 counting attempts. received() posts the first one with arg1 = 1, so at
      // most 10 deliveries, about 10 s, are tried before the request is dropped. Cases 33 and 48
      // do the same, and 59, 62 and 63 allow 20.
      case 32:
        if (NetworkService.this.controller != null)
          {
          Message m = Message.obtain();
          m.what = 32;
          m.obj = msg.obj;
          NetworkService.this.controller.sendMessageDelayed(m, 1);
          }
        else if (msg.arg1 < 10)
          {
          Message m = Message.obtain();
          m.what = 32;
          m.obj = msg.obj;
          m.arg1 = msg.arg1 + 1;
          NetworkService.this.msgHandler.sendMessageDelayed(m, 1000);          
          }
        break;
        
      case 33:
        if (NetworkService.this.controller != null)
          {
          Message m = Message.obtain();
          m.what = 33;
          m.obj = msg.obj;
          NetworkService.this.controller.sendMessageDelayed(m, 1);
          }
        else if (msg.arg1 < 10)
          {
          Message m = Message.obtain();
          m.what = 33;
          m.obj = msg.obj;
          m.arg1 = msg.arg1 + 1;
          NetworkService.this.msgHandler.sendMessageDelayed(m, 1000);          
          }
        break;

      /* tell the game that the controller went to the background */
      case 36:
        // Posted 3 s after a pause intent and removed by resume, so only a pause lasting that long
        // reaches the game.
        if (NetworkService.this.state == Protocol.STATE_CONFIRM)
          {
          Command cmd = new Command();
          cmd.op = Protocol.CMD_NOTIFY;
          cmd.put("event", "background");
          send_command(cmd);
          }
        break;

      case 48:
        if (NetworkService.this.controller != null)
          {
          Message m = Message.obtain();
          m.what = 48;
          m.obj = msg.obj;
          NetworkService.this.controller.sendMessageDelayed(m, 1);
          }
        else if (msg.arg1 < 10)
          {
          Message m = Message.obtain();
          m.what = 48;
          m.obj = msg.obj;
          m.arg1 = msg.arg1 + 1;
          NetworkService.this.msgHandler.sendMessageDelayed(m, 1000);          
          }
        break;
        
      case 59:
        if (NetworkService.this.controller != null)
          {
          Message m = Message.obtain();
          m.what = 59;
          m.obj = msg.obj;
          NetworkService.this.controller.sendMessageDelayed(m, 1);
          }
        else if (msg.arg1 < 20)
          {
          Message m = Message.obtain();
          m.what = 59;
          m.obj = msg.obj;
          m.arg1 = msg.arg1 + 1;
          NetworkService.this.msgHandler.sendMessageDelayed(m, 1000);          
          }
        break;

      case 61:
        // Posted 3 s after onStartCommand picks an address; startGateways skips any gateway it
        // already created.
        startGateways(); 
        break;

      case 62:
        if (NetworkService.this.controller != null)
          {
          Message m = Message.obtain();
          m.what = 62;
          m.obj = msg.obj;
          NetworkService.this.controller.sendMessageDelayed(m, 1);
          }
        else if (msg.arg1 < 20)
          {
          Message m = Message.obtain();
          m.what = 62;
          m.obj = msg.obj;
          m.arg1 = msg.arg1 + 1;
          NetworkService.this.msgHandler.sendMessageDelayed(m, 1000);          
          }
        break;

      case 63:
        if (NetworkService.this.controller != null)
          {
          Message m = Message.obtain();
          m.what = 63;
          m.obj = msg.obj;
          NetworkService.this.controller.sendMessageDelayed(m, 1);
          }
        else if (msg.arg1 < 20)
          {
          Message m = Message.obtain();
          m.what = 63;
          m.obj = msg.obj;
          m.arg1 = msg.arg1 + 1;
          NetworkService.this.msgHandler.sendMessageDelayed(m, 1000);          
          }
        break;
    
      default:
        break;
      
      }
    }
  };  
  
  /* supports http connections */
  private Receiver received = new Receiver()
  {
  public void receive(Command c)
    {
    // Receiver handed to every protocol parse call; it routes decoded commands into
    // received(Command).
    NetworkService.this.received(c);
    }
  };

  /**
   * Handler for the remote-network gateway, which allows one client. It asks the client for
   * details, builds the session from the first reply, and after that passes data to process().
   */
  private NioNetworkServer.NetworkHandler remoteparent = new NioNetworkServer.NetworkHandler()
  {
  // nc is the active client, response is a reusable 2048-byte frame buffer, and setup records
  // whether the client's details have been handled.
  private NioNetworkServer.NetworkClient nc = null;
  private Packet response = null;
  private boolean setup;

  public void connected(NioNetworkServer.NetworkClient c)
    {
    // The frame buffer is made once and kept across clients.
    if (response == null)
      {
      response = new Packet(new byte[2048], 0);
      }
      
    setup = false;
    nc = c;
    JSONObject obj = new JSONObject();
    try
      {
      obj.put("op","detail");
      Packet p = new Packet();
      // Sends {"op":"detail"} framed by V6Protocol.slip_send; the client's answer is read in
      // parse.
      p.size = V6Protocol.slip_send(obj.toString().getBytes(), p);
      c.write(ByteBuffer.wrap(p.data, 0, p.size));
      }
    catch (JSONException e) { }
    
    // Gives the client 5 s to send its details; hello() replaces this timer with its own once they
    // arrive.
    NetworkService.this.msgHandler.removeMessages(18);
    Message m = Message.obtain();
    m.what = 18;
    m.arg1 = Protocol.SOURCE_REMOTE;
    m.arg2 = TIMEOUT_INITIAL_CONNECT;
    NetworkService.this.msgHandler.sendMessageDelayed(m, 5000);
    }
    
  public void disconnected(NioNetworkServer.NetworkClient c)
    {
    nc = null;
    // If a BYE was already exchanged, the client dropping ends the session, so it is closed
    // without waiting for message 21.
    if (NetworkService.this.closePending)
      closeConnection(Protocol.SOURCE_REMOTE);
    }

  public void connectionError(NioNetworkServer.NetworkClient c)
    {
    // Errors from any client other than the active one are ignored.
    if (c == nc)
      {
      closeConnection(Protocol.SOURCE_REMOTE);
      }
    }
    
  public void send(ByteBuffer data)
    {
    if (nc != null)
      nc.write(data);
    }
    
  public void closeActive()
    {
    if (nc != null)
      nc.close();
    nc = null;
    }

  public void parse(NioNetworkServer.NetworkClient c, ByteBuffer buffer)
    {
    // Until setup, the buffer is scanned for frames from offset 0 up to its current position,
    // which covers the bytes just read.
    if (!setup)
      {
      int upperbound = buffer.position();
      buffer.position(0);
      int processed = 0;
      // The loop only leaves through return, so data from calls made before setup never reaches
      // process() below. Only calls where setup is already true pass through.
      while (true)
        {
        // The third argument is the count of unscanned bytes. The loop treats a result of 0 or
        // less as no more input, and a nonzero response.size as a complete frame decoded into
        // response.
        int consumed = V6Protocol.slip_receive(buffer, response, upperbound - processed);
        if (consumed <= 0)
          return;
        processed += consumed;
        if (response.size > 0)
          {
          org.json.simple.JSONObject info = (org.json.simple.JSONObject)JSONValue.parse(new String(response.data, 0, response.size));
          if (info != null)
            {
            String name = info.get("name").toString();
            String guid = info.containsKey("UID") ? info.get("UID").toString() : null;
            String gameId = info.containsKey("guid") ? info.get("guid").toString() : null;
            // A reply without UID cannot be tied to a saved console, so a NOTICE_INVALID notice
            // naming the client is broadcast and the client is dropped.
            if (guid == null)
              {
              Intent it = new Intent();
              it.setAction(DiscoveryService.DISCOVER_NOTICE);
              it.putExtra(Intent.EXTRA_INTENT, DiscoveryService.NOTICE_INVALID);
              it.putExtra(Intent.EXTRA_SUBJECT, name);
              sendBroadcast(it);
              c.close();
              return;
              }
            // Reuses the stored console for this guid and stamps it updated, or creates a new one
            // stamped created.
            NetworkService.this.current = NetworkService.this.db.loadConsoleByGuid(guid);
            long now = System.currentTimeMillis();
            if (NetworkService.this.current == null)
              {
              NetworkService.this.current = new Console();
              NetworkService.this.current.guid = guid;
              NetworkService.this.current.created = new Time();
              NetworkService.this.current.created.set(now);
              }
            else
              {
              NetworkService.this.current.updated = new Time();
              NetworkService.this.current.updated.set(now);
              }
            // The port defaults to PORT when the client does not send one.
            if (info.containsKey("port"))
              NetworkService.this.current.port = Integer.parseInt(info.get("port").toString());
            else
              NetworkService.this.current.port = PORT;
            NetworkService.this.current.name = name;
            NetworkService.this.current.known = false;
            try
              {
              // A missing or unparseable version falls back to 4, which hello() maps to
              // V4Protocol.
              NetworkService.this.current.version = Integer.parseInt(info.get("version").toString());
              }
            catch (Exception ex)
              {
              NetworkService.this.current.version = 4;
              }
            if (info.containsKey("maxversion"))
              {
              try
                {
                NetworkService.this.current.maxversion = Integer.parseInt(info.get("maxversion").toString());
                }
              catch (Exception ex) { }
              }
            if (info.containsKey("minversion"))
              {
              try
                {
                NetworkService.this.current.minversion = Integer.parseInt(info.get("minversion").toString());
                }
              catch (Exception ex) { }
              }
            String platform = null;
            if (info.containsKey("platform"))
              platform = info.get("platform").toString();
            if (platform != null)
              NetworkService.this.current.set("platform", platform);
            // The console is saved before hello so the record exists when the session starts;
            // setup is set before hello runs.
            NetworkService.this.db.saveConsole(NetworkService.this.current);
            setup = true;
            NetworkService.this.hello(NetworkService.this.current, Protocol.SOURCE_REMOTE, nc);
            ((App)getApplication()).logGameStart(NetworkService.this.current.guid, NetworkService.this.id, name, gameId, "",
                                                 info.containsKey("product") ? info.get("product").toString() : "<unknown>",
                                                 platform != null ? platform : "<unknown>",
                                                 info.containsKey("client") ? info.get("client").toString() : "<unknown>");
            NetworkService.this.db.updateHistory(NetworkService.this.current.guid, name, gameId, "",
                                                   info.containsKey("product") ? info.get("product").toString() : "<unknown>",
                                                   platform != null ? platform : "<unknown>",
                                                   info.containsKey("client") ? info.get("client").toString() : "<unknown>");
            }
          }
        }
      }
      
    // Hands the buffer to protocol.parse; reached only when setup was true on entry.
    NetworkService.this.process(buffer);
    }
  };
    
  /**
   * Outgoing packet waiting to be sent
   */
  class Pending
  {
  /**
   * A null target means targetAddress at send time. seqno is matched against the src of an OK;
   * instant packets use 0 because they are never acknowledged. ready is set by retransmit message
   * 15, and retry counts resends.
   */
  SocketAddress target;
  Command cmd;
  int seqno;
  byte[] body;
  int length;
  boolean ready;
  int retry;
  
  Pending(Command cmd, SocketAddress target, int iseq, byte[] body, int length)
    {
    this.cmd = cmd;
    this.target = target;
    this.length = length;
    this.seqno = iseq;
    this.body = body;
    this.ready = false;
    this.retry = 0;
    }
  
  }
  
  /**
   * UDP connection
   */
  class UDPConnection implements connection
  {
  private DatagramChannel channel;
  private DatagramSocket socket;
 
  /**
   * Binds local UDP PORT on all interfaces and switches to non-blocking mode so the selector can
   * drive it. send takes an explicit address because the channel is not connected.
   */
  UDPConnection() throws IOException
    {
    channel = DatagramChannel.open();
    socket = channel.socket();
    socket.bind(new InetSocketAddress(PORT));
    channel.configureBlocking(false);
    }
  
  public SelectableChannel get() { return channel; }
 
  public void send(ByteBuffer buf, SocketAddress sa) throws IOException
    {
    channel.send(buf, sa);
    }
    
  public InetSocketAddress receive(ByteBuffer buf) throws IOException
    {
    // In non-blocking mode, DatagramChannel.receive returns null when no datagram is waiting.
    return (InetSocketAddress)channel.receive(buf);
    }
   
  public void close() throws IOException
    {
    try
      {
      // Closing the adaptor socket also closes the channel, which cancels its selection key.
      socket.close();
      }
    catch (Exception ex)
      {
      // eat exception
      }
    }
  }
  
  /**
   * TCP connection
   */
  class TCPConnection implements connection
  {
  private SocketChannel channel;
  private Socket socket;
 
  /**
   * Connects in blocking mode, waiting up to DEFAULT_CONNECT_TIMEOUT ms on the calling thread,
   * then switches to non-blocking mode for the selector. TCP_NODELAY sends small input packets
   * without batching delay.
   */
  TCPConnection(InetSocketAddress target) throws IOException
    {
    channel = SocketChannel.open();
    socket = channel.socket();
    socket.setTcpNoDelay(true);
    socket.connect(target,DEFAULT_CONNECT_TIMEOUT);
    channel.configureBlocking(false);
    }

  public SelectableChannel get() { return channel; }
 
  public void send(ByteBuffer buf, SocketAddress sa) throws IOException
    {
    // sa is ignored because the channel is already connected.
    channel.write(buf);
    }
    
  public int read(ByteBuffer buf) throws IOException
    {
    // Returns the number of bytes read, 0 when nothing is available, or -1 at end of stream.
    return channel.read(buf);
    }
    
  public void close() throws IOException
    {
    try
      {
      socket.close();
      }
    catch (Exception ex)
      {
      // eat exception
      }
    }
  }
  
  /**
   * WebSocket server that serves one client at a time on either the plain or the secure port,
   * tagging its session with its source value.
   */
  class WebSocketSource extends WebSocketServer
  {
  private int source;
  private WebSocket handle;

  WebSocketSource(int port, InetAddress bindAddress, int source)
    {
    super(new InetSocketAddress(bindAddress, port));
    this.source = source;
    this.handle = null;
    }
  
  @Override
  public void onOpen(WebSocket conn, ClientHandshake handshake)
    {
    // The first client to open becomes the handle; later clients are closed while it stays open.
    if (handle == null)
      {
      handle = conn;
      }
    else if (handle != conn)
      {
      conn.close(CloseFrame.NORMAL);
      }
    }
  
  @Override
  public void onClose(WebSocket conn, int code, String reason, boolean remote) 
    {
    if (conn == handle)
      {
      // Losing the client of a confirmed session, unless a close is already under way, starts a 5
      // s connection-closed timeout instead of ending the session at once.
      if (NetworkService.this.state == Protocol.STATE_CONFIRM && !NetworkService.this.closePending)
        {
        NetworkService.this.msgHandler.removeMessages(18);
        Message m = Message.obtain();
        m.what = 18;
        m.arg1 = source;
        m.arg2 = TIMEOUT_CONNECTION_CLOSED;
        NetworkService.this.msgHandler.sendMessageDelayed(m, 5000);
        }
      handle = null;
      }
    }

  @Override
  public void onMessage(WebSocket conn, String message) 
    {
    // A message from any socket other than the handle gets that socket closed.
    if (conn != handle)
      {
      conn.close(CloseFrame.NORMAL);
      return;
      }
    try
      {
      org.json.simple.JSONObject pkt = (org.json.simple.JSONObject)JSONValue.parse(message);
      if (pkt != null)
        {
        // A new session can begin here only when there is no protocol, or when the current one is
        // a socket session whose conn is gone. Only proto 6 is accepted; it creates a V6Protocol
        // for this source with a 5 s initial timeout.
        if ((NetworkService.this.protocol == null || NetworkService.this.conn == null && NetworkService.this.protocol.getSource() == Protocol.SOURCE_DEFAULT) && pkt.containsKey("proto"))
          {
          try
            {
            int version = Integer.parseInt(pkt.get("proto").toString());
            switch (version)
              {
              case 6:
                NetworkService.this.protocol = new V6Protocol();
                NetworkService.this.protocol.setSource(source);
                NetworkService.this.msgHandler.removeMessages(18);
                Message m = Message.obtain();
                m.what = 18;
                m.arg1 = source;
                m.arg2 = TIMEOUT_INITIAL_CONNECT;
                NetworkService.this.msgHandler.sendMessageDelayed(m, 5000);
                break;
                
              default:
                break;
              }
            }
          catch (Exception ex) { }
          }
        // Packets are parsed only while the session belongs to this server's source; otherwise the
        // socket is closed, so one server cannot feed another's session.
        if (NetworkService.this.protocol != null && NetworkService.this.protocol.getSource() == source)
          {
          NetworkService.this.protocol.parse(NetworkService.this.current, NetworkService.this.cookie, NetworkService.this.received,pkt);
          }
        else
          {
          conn.close(CloseFrame.NORMAL);
          }
        }
      }
    catch (Exception ex) 
      {
      Log.v(TAG, "Exception processing ["+message+"]:"+ex.getMessage(), ex);
      }
    }
    
  @Override
  public void onError(WebSocket conn, Exception ex) 
    {

    }
  
  /**
   * Sends the packet body as one text frame, retries once after 25 ms, then drops it. The run loop
   * calls this, so the sleep delays the loop.
   */
  void send(Pending p)
    {
    if (handle != null)
      {
      String msg = new String(p.body);
      try
        {
        handle.send(msg);
        }
      catch (Exception ex1)
        {
        Log.v(TAG, "Exception sending pending data ["+ex1.getMessage()+"]: retrying..", ex1);
        try
          {
          // attempt resend
          Thread.sleep(25);
          handle.send(msg);
          }
        catch (Exception ex2)
          {
          Log.v(TAG, "Exception resending pending data ["+ex2.getMessage()+"]: discarding..", ex2);
          }
        }
      }
    }
    
  void closeHandle()
    {
    if (handle != null)
      {
      handle.close(CloseFrame.NORMAL);
      }
    }

  void shutdown()
    {
    // The client is closed before the server stops; any failure is ignored so the run loop can go
    // on to shut down the other gateways.
    closeHandle();
    try
      {
      super.stop();
      /* Java-WebSocket 1.3.0 leaves its selector open, and with it the closed server's port */
      java.lang.reflect.Field selector = WebSocketServer.class.getDeclaredField("selector");
      selector.setAccessible(true);
      ((Selector)selector.get(this)).close();
      }
    catch (Exception ex) { }
    }
  }
    
  /**
   * The part of UDPConnection and TCPConnection that the run loop uses in common; reads go through
   * the concrete types.
   */
  interface connection
  {
  SelectableChannel get();
  void send(ByteBuffer buf, SocketAddress sa) throws IOException;
  void close() throws IOException; 
  }
  
  public void setController(Handler controller)
    {
    this.controller = controller;
    }
    
  /**
   * Setting a screen while idle broadcasts DISCOVER_ACTION code 2, and while confirmed code 1.
   * These are the same codes cleanup and hello send, so discovery matches the current session.
   */
  public void setHandler(Handler screen)
    {
    this.screen = screen;
    if (this.screen != null)
      {
      if (state == Protocol.STATE_WAITING)
        {
        Intent i = new Intent();
        i.setAction(DiscoveryService.DISCOVER_ACTION);
        i.putExtra(Intent.EXTRA_INTENT, 2);
        sendBroadcast(i);
        }
      else if (state == Protocol.STATE_CONFIRM)
        {
        Intent i = new Intent();
        i.setAction(DiscoveryService.DISCOVER_ACTION);
        i.putExtra(Intent.EXTRA_INTENT, 1);
        sendBroadcast(i);
        }
      }
    }

  public int onStartCommand(Intent intent, int flags, int startId)
    {
    // Only a start with no running thread picks an address. With no address, the service stops 25
    // ms later through message 16; otherwise the gateways open 3 s later through message 61.
    // START_STICKY asks the system to restart the service if it is killed.
    if (thread == null)
      {
      try
        {
        InetAddress addr = getUsableAddress();
        if (addr != null)
          {
          register = false;
          stopping = false;
          networkAddress = addr;
          msgHandler.sendEmptyMessageDelayed(61, 3000);
          }
        else
          {
          msgHandler.sendEmptyMessageDelayed(16, 25);            
          }
        }
      catch (Exception ex)
        {
        Log.v(TAG, "Exception starting discovery service:"+ex.getMessage(), ex);
        }
      }
    return START_STICKY;
    }

  @Override
  public IBinder onBind(Intent intent)
    {
    // Returns the binder built in onCreate; onDestroy sets it to null.
    return mBinder;
    }
    
  @Override
  public void onCreate()
    {
    super.onCreate();
    // The instance is published first so it is reachable through the binder.
    instance = this;
    thread = null;
    targetAddress = null;
    this.mBinder = new NetworkServiceBinder();
    id = ((App)getApplication()).getId();
    db = new DbAdapter(this);
    db.open();
    current = null;
    state = Protocol.STATE_WAITING;
    cookie = null;
    tcp = false;
    closePending = false;
    conn = null;
    protocol = null;
    
    // Checked once; INFO replies list gyro only when a gyroscope sensor exists.
    gyroAvailable = ((SensorManager)getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    
    try
      {
      String packageName = this.getPackageName();
      PackageInfo pi = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
      versionInfo = pi.versionName;
      }
    catch (Exception ex) { }
    
    // The queues are created before the receivers are registered, so an intent that arrives at
    // once has somewhere to put its packets.
    outgoing = new ConcurrentLinkedQueue<Pending>();
    instant = new ConcurrentLinkedQueue<Pending>();

    IntentFilter filter = new IntentFilter();
    filter.addAction(NETWORK_ACTION); 
    registerReceiver(receiver, filter);  

    filter = new IntentFilter();
    filter.addAction(App.NOTICE_PREFERENCES_CHANGED); 
    registerReceiver(preferencesReceiver, filter);  

    mMPMetrics = MPMetrics.getInstance(this,"YOUR_MIXPANEL_TOKEN");
    // These super properties attach the device id, model, manufacturer and product to every
    // tracked event.
    JSONObject props = new JSONObject();
    try
      {
      props.put("deviceuid", ((App)getApplication()).getId());
      props.put("model", Build.MODEL);
      props.put("manufacturer", Build.MANUFACTURER);
      props.put("product", Build.PRODUCT);
      }
    catch (JSONException je) { }
    mMPMetrics.registerSuperProperties(props);
    
    controller = null;
    gateway = null;
    wsgateway = null;
    wssgateway = null;
    networkgateway = null;

    try
      {
      // On failure sslContext stays null; see secureWebSocketFactory.
      sslContext = ((App)getApplication()).loadSSLContext();
      }
    catch (Exception ex)
      {
      Log.v(TAG, "Exception loading SSL context: "+ex.getMessage(), ex);
      }
    }
    
  @Override
  public void onDestroy()
    {
    // Receivers are unregistered first so no intent can start new work during teardown. If stop()
    // has not run yet, it runs here: it sends BYE to a connected console and lets the run loop
    // close the gateways.
    super.onDestroy();
    unregisterReceiver(receiver);
    unregisterReceiver(preferencesReceiver);
    if (!stopping)
      stop();
    mBinder = null;
    if (conn != null)
      {
      try {conn.close();} catch (Exception ex) { }
      }
    this.mMPMetrics.flush();
    db.close();
    }
    
  public void stop()
    {
    // With a thread running, setting stopping ends its loop after the current pass; the loop's
    // exit path then closes the gateways and calls stopSelf. BYE is queued first so a connected
    // console is told.
    if (thread != null)
      {
      if (state != Protocol.STATE_WAITING)
        send_bye(false);
      stopping = true;
      }
    else
      {
      /* not connected: a network thread that ends at once closes the gateways and stops the service */
      stopping = true;
      thread = new Thread(this);
      thread.start();
      }
    }
    
  void startGateways()
    {
    // Creates each gateway once, bound to networkAddress. The secure WebSocket server gets the SSL
    // factory before start, so every socket it accepts is wrapped.
    if (gateway == null)
      {
      gateway = new ServeHttp(PORT, this, networkAddress);
      gateway.start();
      }
    if (wsgateway == null)
      {
      wsgateway = new WebSocketSource(WEBSOCKET_PORT, networkAddress, Protocol.SOURCE_WEBSOCKET);
      wsgateway.start();
      }
    if (wssgateway == null)
      {
      wssgateway = new WebSocketSource(SECURE_WEBSOCKET_PORT, networkAddress, Protocol.SOURCE_WEBSOCKET_SECURE);
      wssgateway.setWebSocketFactory(secureWebSocketFactory);
      wssgateway.start();
      }
    if (networkgateway == null)
      {
      networkgateway = new NioNetworkServer(NETWORK_PORT, REMOTE_CONNECTION_LIMIT, remoteparent, networkAddress);
      networkgateway.start();
      }
    }
    
  /* 
   * Uses the WiFi DHCP address when connected; otherwise looks for a
   * hotspot or ethernet interface and uses the .1 address of its subnet.
   */
  public InetAddress getUsableAddress() throws Exception
    {
    // isHotspot becomes true only when the address comes from the interface scan below.
    this.isHotspot = false;
    NetworkInfo wifi = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    if (wifi.isConnected())
      {
      WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
      DhcpInfo dhcp = wm.getDhcpInfo();
      if (dhcp != null)
        {
        // The DHCP ipAddress int holds the first octet in its lowest byte, so k = 0 takes bits 0
        // to 7. For example, 0x0A01A8C0 becomes 192.168.1.10.
        byte[] quads = new byte[4];
        for (int k=0; k<4; k++)
          {
          quads[k] = (byte) ((dhcp.ipAddress >> k * 8) & 0xFF);
          }
        return InetAddress.getByAddress(quads);
        }
      }

    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    while (interfaces.hasMoreElements()) 
      {
      NetworkInterface intf = interfaces.nextElement();
      if ("wl0.1".equals(intf.getName()) || "eth0".equals(intf.getName()))
        {
        Enumeration<InetAddress> addresses = intf.getInetAddresses();
        while (addresses.hasMoreElements()) 
          {
          InetAddress addr = addresses.nextElement();
          if (!addr.isLoopbackAddress()) 
            {
            String addrstr = addr.getHostAddress().trim();
            // If getHostAddress is empty, the text of toString() after its first character is used
            // instead.
            if ("".equals(addrstr))
              addrstr = addr.toString().substring(1).trim();
            String[] bits = addrstr.split("\\.");
            this.isHotspot = true;
            return InetAddress.getByName(bits[0]+"."+bits[1]+"."+bits[2]+".1");
            }
          }
        }
      }
    // Null means no usable network; onStartCommand then stops the service.
    return null;
    }
    
  public String getNetworkAddress()
    {
    // Requires onStartCommand to have set networkAddress first.
    return networkAddress.getHostAddress();
    }

  /**
   * Main run loop
   */
  public void run()
    {
    try
      {
      // A new selector is made for each run of the loop. pending starts empty because no reliable
      // packet can be in flight yet.
      selector = Selector.open();
      pending = null;
      // A conn created before the thread started is registered here, before the first select.
      if (register)
        {
        conn.get().register(selector, SelectionKey.OP_READ);
        register = false;
        }
      // One 16 KB buffer is reused for every read.
      ByteBuffer buffer = ByteBuffer.allocate(16384);
      buffer.clear();
      
      // canSleep is set the first time no channel is registered and never cleared; from then on,
      // every pass ends with a 100 ms select pause so the loop does not spin.
      boolean canSleep = false;
      while (!stopping)
        {
        try
          {
          // select waits at most 250 ms, so queued packets go out within that time even without a
          // wakeup.
          if (selector.keys().size() > 0)
            {
            selector.select(250);
            Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
            while (keys.hasNext()) 
              {
              SelectionKey key = keys.next();
              // Selected keys must be removed by hand, or select reports them again on the next
              // pass.
              keys.remove();
              if (key.isValid() && key.isReadable()) 
                {
                buffer.clear();
                if (conn instanceof UDPConnection)
                  {
                  InetSocketAddress source = ((UDPConnection)conn).receive(buffer);
                  // Datagrams from any address other than the console's are dropped. Each accepted
                  // one resets the no-reply timeout to 20 s.
                  if (source.equals(targetAddress))
                    {
                    msgHandler.removeMessages(18);
                    process(buffer);
                    Message m = Message.obtain();
                    m.what = 18;
                    m.arg1 = protocol.getSource();
                    m.arg2 = TIMEOUT_NO_REPLY;
                    msgHandler.sendMessageDelayed(m, MAX_UDP_COMM_DELAY);
                    }
                  }
                else
                  {
                  int count = ((TCPConnection)conn).read(buffer);
                  if (count > 0)
                    {
                    // A read that fills all 16384 bytes is discarded rather than parsed. Otherwise
                    // the buffer is processed and the no-reply timeout is reset to 45 s.
                    if (buffer.position() != buffer.limit())
                      {
                      msgHandler.removeMessages(18);
                      process(buffer);
                      Message m = Message.obtain();
                      m.what = 18;
                      m.arg1 = protocol.getSource();
                      m.arg2 = TIMEOUT_NO_REPLY;
                      msgHandler.sendMessageDelayed(m, MAX_TCP_COMM_DELAY);
                      }
                    else
                      {
                      buffer.clear();
                      }
                    }
                  /* "End of stream" read of -1 ends up causing channel to be useless and busy looping, so it gets closed here */
                  else
                    {
                    closeConnection(Protocol.SOURCE_DEFAULT);
                    }
                  }
                }
               }
            }
          else
            {
            canSleep = true;
            }
          // Channels that processIntent creates while the loop runs are registered here, after
          // processIntent's wakeup has freed the selector.
          if (register && conn != null)
            {
            conn.get().register(selector, SelectionKey.OP_READ);
            register = false;
            }

          if (protocol != null)
            {
            /* 
             * manage outgoing responses - udp or tcp connection (default source)
             */
            if (protocol.getSource() == Protocol.SOURCE_DEFAULT)
              {
              // Instant packets flow only while no retransmit is due. When one is due it is
              // handled first, and the instant queue waits for message 17.
              if (pending == null || !pending.ready)
                {
                while (conn != null && !instant.isEmpty())
                  {
                  if (conn != null)
                    {
                    Pending sendnow = instant.poll();
                    conn.send(ByteBuffer.wrap(sendnow.body, 0, sendnow.length), sendnow.target == null ? targetAddress : sendnow.target);
                    }
                  }
                }
              else
                {
                // After MAX_RETRY_COUNT resends the packet is dropped. A failed HELLO is also
                // tracked as ConnectFailed and reported to the screen as message 23 with the
                // console and connection time.
                if (pending.retry >= MAX_RETRY_COUNT)
                  {
                  if (Protocol.CMD_HELLO.equals(pending.cmd.op))
                    {
                    JSONObject props = new JSONObject();
                    long now = System.currentTimeMillis();
                    try
                      {
                      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                      String email = prefs.getString(getString(R.string.pref_email), "");
                      props.put("mp_name_tag",email);
                      if (!"".equals(email))
                        props.put("user_id", email);
                      else
                        props.put("user_id", ((App)getApplication()).getId());
                      props.put("timestamp", now);
                      props.put("ht", App.formatDateISO8601(now));
                      if (current != null)
                        {
                        props.put("name", current.name);
                        props.put("guid", current.guid);
                        props.put("version", current.version);
                        }
                      else
                        props.put("invalid", true);
                      }
                    catch (JSONException je) { }
                    ((App)getApplication()).track(mMPMetrics,"ConnectFailed",props);
                    
                    if (screen != null)
                      {
                      Message m = Message.obtain();
                      m.what = 23; 
                      m.obj = new Object[] {current, connectionTime};
                      screen.sendMessageDelayed(m, 1);
                      }
                    }
                  pending = null;
                  }
                else
                  {
                  // Each resend schedules the next check retry × RETRANSMIT_DELAY later; see
                  // RETRANSMIT_DELAY for the full schedule.
                  msgHandler.removeMessages(15);
                  if (conn != null)
                    {
                    conn.send(ByteBuffer.wrap(pending.body, 0, pending.length), pending.target == null ? targetAddress : pending.target);
                    }
                  pending.retry++;
                  pending.ready = false;
                  msgHandler.sendEmptyMessageDelayed(15, pending.retry * RETRANSMIT_DELAY);
                  }
                // Instant packets held back by the retransmit get a wakeup 75 ms later.
                if (!instant.isEmpty())
                  msgHandler.sendEmptyMessageDelayed(17, NEXTTRANSMIT_DELAY);
                }

              // A new reliable packet starts only when none is pending. Over UDP it waits for its
              // OK under a 250 ms retransmit timer; over TCP it is released at once.
              if (pending == null && !outgoing.isEmpty())
                {
                msgHandler.removeMessages(15);
                if (conn != null)
                  {
                  pending = outgoing.poll();
                  conn.send(ByteBuffer.wrap(pending.body, 0, pending.length), pending.target == null ? targetAddress : pending.target);
                  }
                if (!tcp)
                  msgHandler.sendEmptyMessageDelayed(15, RETRANSMIT_DELAY);
                else
                  pending = null;
                }
              }

            /* manage outgoing responses - websocket protocol (stream based) */ 
            else if (protocol.getSource() == Protocol.SOURCE_WEBSOCKET)
              {
              // Stream transports have no retransmit, so both queues are emptied in order, instant
              // first.
              while (!instant.isEmpty())
                {
                Pending sendnow = instant.poll();
                wsgateway.send(sendnow);
                }
              while (!outgoing.isEmpty())
                {
                Pending sendnow = outgoing.poll();
                wsgateway.send(sendnow);
                }
              }

            /* manage outgoing responses - secure websocket protocol (stream based)  */
            else if (protocol.getSource() == Protocol.SOURCE_WEBSOCKET_SECURE)
              {
              while (!instant.isEmpty())
                {
                Pending sendnow = instant.poll();
                wssgateway.send(sendnow);
                }
              while (!outgoing.isEmpty())
                {
                Pending sendnow = outgoing.poll();
                wssgateway.send(sendnow);
                }
              }
            
            /* manage outgoing responses - network protocol (stream based) */ 
            else if (protocol.getSource() == Protocol.SOURCE_REMOTE)
              {
              while (!instant.isEmpty())
                {
                Pending sendnow = instant.poll();
                remoteparent.send(ByteBuffer.wrap(sendnow.body, 0, sendnow.length));
                }
              while (!outgoing.isEmpty())
                {
                Pending sendnow = outgoing.poll();
                remoteparent.send(ByteBuffer.wrap(sendnow.body, 0, sendnow.length));
                }
              }
            }
          
          // The pause comes after the sends, so packets queued during the previous pass still go
          // out without delay.
          if (canSleep)
            {
            try {selector.select(100);} catch (Exception ex) { }
            }
          }
        catch (Exception e2)
          {
          // A failing pass is logged and the loop goes on; only a failure outside the loop, such
          // as in Selector.open, ends it.
          Log.v(TAG, "Exception sending/receiving packet: "+e2.getMessage(), e2);
          }  
        }
      }
    catch (Exception e)
      {
      Log.v(TAG, "Exception receiving packet: "+e.getMessage(), e);
      }

    // Exit path for both stop() and failures. Every gateway, the socket and the selector are
    // closed, then the service stops itself, and thread is cleared so a later start can make a new
    // one.
    if (gateway != null)
      {
      try {gateway.shutdown();} catch (Exception ex) { }
      }
    if (wsgateway != null)
      {
      try {wsgateway.shutdown();} catch (Exception ex) { }
      }
    if (wssgateway != null)
      {
      try {wssgateway.shutdown();} catch (Exception ex) { }
      }
    if (networkgateway != null)
      {
      try {networkgateway.shutdown();} catch (Exception ex) { }
      }
    if (conn != null)
      {
      try {conn.close();} catch (Exception e4) { }
      }
    /* a closed channel keeps its port until its selector lets go of it */
    try {selector.close();} catch (Exception e5) { }
    stopSelf();
    thread = null;
    }

  /*
   * Main incoming message handler
   */
  void process(ByteBuffer envelope)
    {
    // Decodes socket or remote data with the current console and cookie; every decoded command
    // reaches received().
    protocol.parse(envelope,current,cookie,received);
    }
    
  /*
   * Process incoming messages
   */
  void received(Command cmd)
    {
    // START comes from a game through a gateway. All seven fields are required because the console
    // record and the HELLO are built from them.
    if (Protocol.CMD_START.equals(cmd.op))
      {
      /* ignore start requests that lack any of the required fields */
      if (!cmd.has("host") || !cmd.has("guid") || !cmd.has("name") ||
          !cmd.has("source") || !cmd.has("proto") || !cmd.has("maxproto") || !cmd.has("minproto"))
        return;
      // Known consoles are reloaded by guid and stamped updated; unknown ones are created with a
      // created stamp.
      current = db.loadConsoleByGuid(cmd.get("guid").toString());
      long now = System.currentTimeMillis();
      if (current == null)
        {
        current = new Console();
        current.guid = cmd.get("guid").toString();
        current.created = new Time();
        current.created.set(now);
        }
      else
        {
        current.updated = new Time();
        current.updated.set(now);
        }
      current.port = PORT;
      current.name = cmd.get("name").toString();
      current.known = false;
      // Integer.parseInt throws on a non-numeric proto, maxproto or minproto, which stops the
      // START before the console is saved.
      current.version = Integer.parseInt(cmd.get("proto").toString());
      current.maxversion = Integer.parseInt(cmd.get("maxproto").toString());
      current.minversion = Integer.parseInt(cmd.get("minproto").toString());
      current.set("source", String.valueOf(cmd.get("source")));
      current.set("host", String.valueOf(cmd.get("host")));
      db.saveConsole(current);
      // Sequence counters restart for the new session. hello keeps the current source, so a
      // protocol created by a gateway is not replaced.
      seq = 0;
      cseq = 0;
      hello(current, protocol == null ? Protocol.SOURCE_DEFAULT : protocol.getSource(), null);
      ((App)getApplication()).logGameStart(cmd.get("host").toString(), id, cmd.get("name").toString(), current.guid,
                                           cmd.get("source").toString(),
                                           cmd.has("product") ? cmd.get("product").toString() : "<unknown>",
                                           cmd.has("platform") ? cmd.get("platform").toString() : "<unknown>",
                                           cmd.has("client") ? cmd.get("client").toString() : "<unknown>");
      db.updateHistory(cmd.get("host").toString(), cmd.get("name").toString(), current.guid, cmd.get("source").toString(),
                       cmd.has("product") ? cmd.get("product").toString() : "<unknown>",
                       cmd.has("platform") ? cmd.get("platform").toString() : "<unknown>",
                       cmd.has("client") ? cmd.get("client").toString() : "<unknown>");
      }
      
    else if (Protocol.CMD_AUTH.equals(cmd.op))
      {
      // AUTH answers HELLO, so the pending HELLO is cleared and its retransmit cancelled without
      // waiting for an OK.
      pending = null;
      msgHandler.removeMessages(15);
      send_ack(cmd.seq);
      // Only the first AUTH after HELLO advances the state; a repeat is just acked. The pair input
      // screen opens unless the console is already known or the AUTH carries auto.
      if (state == Protocol.STATE_HELLO)
        {
        state = Protocol.STATE_AUTH;
        nonce = cmd.get("nonce").toString();
        timestamp = String.valueOf(cmd.get("timestamp"));
        if (!current.known && !cmd.has("auto"))
          requestPairInput();
        }
      }

    else if (Protocol.CMD_PING.equals(cmd.op))
      {
      // A PING with no session is answered with BYE, and the connection is closed 1 s later.
      // closePending is set so the other close paths know.
      if (state == Protocol.STATE_WAITING)
        {
        send_bye(false);
        Message m = Message.obtain();
        m.what = 21;
        m.arg1 = protocol.getSource(); 
        msgHandler.sendMessageDelayed(m, 1000);
        closePending = true;
        }
      else
        {
        send_ack(cmd.seq);
        }
      }

    else if (Protocol.CMD_CONFIRM.equals(cmd.op))
      {
      // CONFIRM also answers a pending request, so pending and both timers are cleared. Outside
      // CONNECT or AUTH it is only acked, which covers a repeated CONFIRM.
      pending = null;
      msgHandler.removeMessages(18);
      msgHandler.removeMessages(15);
      if (state != Protocol.STATE_CONNECT && state != Protocol.STATE_AUTH)
        {
        send_ack(cmd.seq);
        return;
        }
      // The cookie given here is used in every envelope from now on.
      cookie = cmd.get("cookie").toString();
      controllerid = cmd.get("cid").toString();
      protocol.setState(Protocol.STATE_CONFIRM);
      state = Protocol.STATE_CONFIRM;
      lastPush = null;
      send_ack(cmd.seq);
      
      /* notify possible pair input activity */
      Intent i = new Intent();
      i.setAction(PairInput.PAIR_ACTION);
      sendBroadcast(i);
      
      /* notify possible synotro screen */
      if (screen != null)
        {
        Message m = Message.obtain();
        m.what = 25;
        m.obj = new Object[] {current, connectionTime}; 
        screen.sendMessageDelayed(m, 1);
        }
      
      current.lastconnected = new Time();
      current.lastconnected.set(System.currentTimeMillis());
      // saveConsole returns the row id that goes out with the connected notice.
      long dbid = db.saveConsole(current);
      
      /* notify listeners of the connected console */
      Intent i2 = new Intent();
      i2.setAction(NETWORK_NOTICE);
      i2.putExtra(Intent.EXTRA_INTENT, 12);
      i2.putExtra(Intent.EXTRA_UID, current.guid);
      i2.putExtra(Intent.EXTRA_TEXT, new byte[0]);
      i2.putExtra(Intent.EXTRA_SUBJECT, current.name);
      i2.putExtra(Intent.CATEGORY_INFO, dbid);
      // PORTNUMBER tells listeners which gateway port carried the session; other sources send
      // none.
      if (protocol.getSource() == Protocol.SOURCE_HTTP)
        i2.putExtra(PORTNUMBER, PORT);
      else if (protocol.getSource() == Protocol.SOURCE_WEBSOCKET)
        i2.putExtra(PORTNUMBER, WEBSOCKET_PORT);
      else if (protocol.getSource() == Protocol.SOURCE_WEBSOCKET_SECURE)
        i2.putExtra(PORTNUMBER, SECURE_WEBSOCKET_PORT);
      else if (protocol.getSource() == Protocol.SOURCE_WEBSOCKET)
        i2.putExtra(PORTNUMBER, FLASH_PORT);
      sendBroadcast(i2);
      
      i2 = new Intent();
      i2.setAction(DiscoveryService.DISCOVER_ACTION);
      i2.putExtra(Intent.EXTRA_INTENT, 1);
      sendBroadcast(i2);
      }

    else if (Protocol.CMD_OK.equals(cmd.op))
      {
      // Only an OK whose src equals the pending packet's seqno clears it; a stale or malformed OK
      // is ignored. The selector is woken only when more packets are waiting.
      if (pending != null)
        {
        try
          {
          if (Integer.parseInt(cmd.get("src").toString()) == pending.seqno)
            {
            pending = null;
            msgHandler.removeMessages(15);
            if ((!instant.isEmpty() || !outgoing.isEmpty()) && selector != null)
              wakeup();
            }
          }
        catch (Exception ex)
          {
          // ignore
          }
        }
      }

    else if (Protocol.CMD_BYE.equals(cmd.op))
      {
      // The ack goes out through the instant queue. The close waits 1 s as message 21 because
      // closing clears both queues, which would drop the ack.
      closePending = true;
      send_ack(cmd.seq);
      Message m = Message.obtain();
      m.what = 21;
      m.arg1 = protocol.getSource(); 
      msgHandler.sendMessageDelayed(m, 1000);
      }

    else if (protocol.getState() == Protocol.STATE_CONFIRM)
      {
      // Reached only when the protocol itself reports STATE_CONFIRM; commands that match no branch
      // below are not acked. SPD goes to the controller, or to the screen when there is no
      // controller.
      if (Protocol.CMD_SPD.equals(cmd.op))
        {
        Message m = Message.obtain();
        m.what = 4;
        m.obj = cmd.attributes;
        if (controller != null)
          controller.sendMessageDelayed(m, 1);
        else if (screen != null)
          screen.sendMessageDelayed(m, 1);
        send_ack(cmd.seq);
        }

      else if (Protocol.CMD_NOTIFY.equals(cmd.op))
        {
        // Only the gamedismiss and loaded events are broadcast, as NETWORK_NOTICE codes 49 and 64;
        // every NOTIFY is acked.
        if (cmd.attributes != null && cmd.attributes.containsKey("event"))
          {
          if ("gamedismiss".equals(cmd.attributes.get("event")))
            {
            Intent i = new Intent();
            i.setAction(NETWORK_NOTICE);
            i.putExtra(Intent.EXTRA_INTENT, 49);
            sendBroadcast(i);
            }
          else if ("loaded".equals(cmd.attributes.get("event")))
            {
            Intent i = new Intent();
            i.setAction(NETWORK_NOTICE);
            i.putExtra(Intent.EXTRA_INTENT, 64);
            sendBroadcast(i);
            }
          }
        send_ack(cmd.seq);
        }

      else if (Protocol.CMD_TILT.equals(cmd.op))
        {
        // With no controller, the request is posted through msgHandler with arg1 = 1, so case 32
        // retries it for about 10 s.
        Message m = Message.obtain();
        m.what = 32;
        m.obj = cmd.attributes;
        if (controller != null)
          controller.sendMessageDelayed(m, 1);
        else
          {
          m.arg1 = 1;
          msgHandler.sendMessageDelayed(m, 1000);
          }
        send_ack(cmd.seq);
        }

      else if (Protocol.CMD_SKB.equals(cmd.op))
        {
        // SKB, like UNBIND and DLG, is dropped when there is no controller but is still acked.
        if (controller != null)
          {
          Message m = Message.obtain();
          m.what = 52;
          m.obj = cmd.attributes;
          controller.sendMessageDelayed(m, 1);
          }
        send_ack(cmd.seq);
        }
      
      else if (Protocol.CMD_UPDATE.equals(cmd.op))
        {
        Message m = Message.obtain();
        m.what = 62;
        m.obj = cmd.attributes;
        if (controller != null)
          controller.sendMessageDelayed(m, 1);
        else
          {
          m.arg1 = 1;
          msgHandler.sendMessageDelayed(m, 1000);
          }
        send_ack(cmd.seq);
        }
       
      else if (Protocol.CMD_SELECT.equals(cmd.op))
        {
        Message m = Message.obtain();
        m.what = 63;
        m.obj = cmd.attributes;
        if (controller != null)
          controller.sendMessageDelayed(m, 1);
        else
          {
          m.arg1 = 1;
          msgHandler.sendMessageDelayed(m, 1000);
          }
        send_ack(cmd.seq);
        }
       
      else if (Protocol.CMD_BIND.equals(cmd.op))
        {
        Message m = Message.obtain();
        m.what = 59;
        m.obj = cmd.attributes;
        if (controller != null)
          controller.sendMessageDelayed(m, 1);
        else
          {
          m.arg1 = 1;
          msgHandler.sendMessageDelayed(m, 1000);
          }
        send_ack(cmd.seq);
        }
       
      else if (Protocol.CMD_UNBIND.equals(cmd.op))
        {
        if (controller != null)
          {
          Message m = Message.obtain();
          m.what = 60;
          m.obj = cmd.attributes;
          controller.sendMessageDelayed(m, 1);
          }
        send_ack(cmd.seq);
        }
       
      else if (Protocol.CMD_SAVE.equals(cmd.op))
        {
        // The ack goes first. Only the kinds score and achievement are sent on, as a GET to
        // serverUrl/live/save run on the App executor, so the network call stays off this thread.
        send_ack(cmd.seq);
        final HashMap<String, Object> params = new HashMap<String, Object>(16);
        if ("score".equals(cmd.attributes.get("kind")))
          {
          params.put("type","score");
          }
        else if ("achievement".equals(cmd.attributes.get("kind")))
          {
          params.put("type","achievement");
          }
        if (!params.isEmpty())
          {
          params.put("client", current.guid);
          params.put("device", id);
          params.put("game", current.get("source"));
          params.put("value", cmd.attributes.get("value"));
          params.put("appname", "synotro");
          params.put("source", protocol.getSource());
          final App app = (App)getApplication();
          app.execute(new Runnable()
            {
            public void run()
              {
              try
                {
                app.client.executeGet("http://"+serverUrl+"/live/save", params);
                }
              catch (Exception ex)
                {
                Log.v(TAG, "Exception saving data to server:"+ex.getMessage(), ex);
                }
              }
            });
          }
        }

      else if (Protocol.CMD_DLG.equals(cmd.op))
        {
        // A dialog needs key, title and body; without them, or without a controller, it is only
        // acked.
        if (controller != null && cmd.has("key") && cmd.has("title") && cmd.has("body"))
          {
          Message m = Message.obtain();
          m.what = 50;
          m.obj = cmd.attributes;
          controller.sendMessageDelayed(m, 1);
          }
        send_ack(cmd.seq);
        }
      
      else if (Protocol.CMD_SPEAK.equals(cmd.op))
        {
        // Only the text is forwarded; case 48 retries delivery for about 10 s while there is no
        // controller.
        if (cmd.has("text"))
          {
          Message m = Message.obtain();
          m.what = 48;
          m.obj = cmd.get("text");
          if (controller != null)
            controller.sendMessageDelayed(m, 1);
          else
            {
            m.arg1 = 1;
            msgHandler.sendMessageDelayed(m, 1000);
            }
          }
        send_ack(cmd.seq);
        }

      else if (Protocol.CMD_VIB.equals(cmd.op))
        {
        // No duration, or a non-numeric one, keeps 500 ms, and any value over 5000 ms is reset to
        // 500. So 8000 gives 500, while 3000 stays 3000.
        if (controller != null)
          {
          long duration = VIBRATE_DURATION;
          if (cmd.has("duration"))
            {
            try
              {
              duration = Long.parseLong(cmd.get("duration").toString());
              if (duration > MAX_VIBRATE_DURATION)
                duration = VIBRATE_DURATION;
              }
            catch (Exception ex) { }
            }
          Message m = Message.obtain();
          m.what = 34;
          m.obj = duration;
          controller.sendMessageDelayed(m, 1);
          }
        send_ack(cmd.seq);
        }
        
      else if (Protocol.CMD_BEEP.equals(cmd.op))
        {
        // Same duration rule as VIB, using the BEEP limits.
        if (controller != null)
          {
          long duration = BEEP_DURATION;
          if (cmd.has("duration"))
            {
            try
              {
              duration = Long.parseLong(cmd.get("duration").toString());
              if (duration > MAX_BEEP_DURATION)
                duration = BEEP_DURATION;
              }
            catch (Exception ex) { }
            }
          Message m = Message.obtain();
          m.what = 35;
          m.obj = duration;
          controller.sendMessageDelayed(m, 1);
          }
        send_ack(cmd.seq);
        }

      else if (Protocol.CMD_INFO.equals(cmd.op))
        {
        // INFO is answered with a new INFO command listing capabilities instead of an OK: gyro
        // when a gyroscope exists, plus speech, options and html5 for protocol 6 or above.
        Command c = new Command();
        c.op = Protocol.CMD_INFO;
        JSONArray val = new JSONArray();
        if (gyroAvailable)
          val.put("gyro");
        if (protocol.getProto() >= 6)
          {
          val.put("speech");
          val.put("options");
          val.put("html5");
          }
        c.put("value", val);
        send_command(c);
        }

      else if (Protocol.CMD_SEN.equals(cmd.op))
        {
        // SEN takes the same delayed path as TILT, through case 33.
        Message m = Message.obtain();
        m.what = 33;
        m.obj = cmd.attributes;
        if (controller != null)
          controller.sendMessageDelayed(m, 1);
        else
          {
          m.arg1 = 1;
          msgHandler.sendMessageDelayed(m, 1000);
          }
        send_ack(cmd.seq);
        }
      }
    }


  /*
   * Sub-commands for sending data to the game:
   */
  void send_bye(boolean reenableDiscovery)
    {
    // closePending is set before anything else, so timeouts and disconnects that fire during the
    // close leave the session alone.
    closePending = true;
    Console console = current;
    InetSocketAddress target = targetAddress;
    /* the network thread may clean the session up meanwhile */
    Protocol protocol = this.protocol;
    if (protocol != null)
      {
      // BYE takes a fresh sequence number and goes through directsend to the captured target, so
      // it does not depend on current being set. Message 21 closes the source 1 s later.
      Command cmd = new Command();
      cmd.console = console;
      cmd.type = Protocol.OP_REQUEST;
      cmd.op = Protocol.CMD_BYE;
      cmd.tstamp = System.currentTimeMillis();
      cmd.seq = seq++;
      Packet p = protocol.envelope(cmd, cookie);
      directsend(cmd, p, true, target);
      Message m = Message.obtain();
      m.what = 21;
      m.arg1 = protocol.getSource(); 
      msgHandler.sendMessageDelayed(m, 1000);
      }
    }
    
  /*
   * This has to be an IMMEDIATE reply ( like PING ), so we use the instant queueing 
   */
  void send_ack(int rseq)
    {
    // cseq keeps the highest acked sequence number. The ack itself takes a new seq, and src names
    // the command being acknowledged.
    if (rseq > cseq)
      cseq = rseq;
    Command cmd = new Command();
    cmd.console = current;
    cmd.type = Protocol.OP_RESPONSE;
    cmd.op = Protocol.CMD_OK;
    cmd.tstamp = System.currentTimeMillis();
    cmd.seq = seq++;
    cmd.put("src", rseq);
    Packet p = protocol.envelope(cmd, cookie);
    send(cmd, p, true);
    }

  /*
   * This has to be an IMMEDIATE command ( like OK ), so we use the instant queueing. 
   * Should only be called by priority traffic - other messages get queued as requests
   */
  void send(Command cmd, Packet p, boolean wakeup)
    {
    // Nothing is queued outside a session. Instant packets carry seqno 0 and go to the current
    // target address.
    if (current != null)
      {
      lastTimestamp = cmd.tstamp;
      instant.add(new Pending(cmd, targetAddress, 0, p.data, p.size));
      if (wakeup && selector != null)
        {
        try
          {
          wakeup();
          }
        catch (Exception ex) { }
        }
        
      // Over UDP, every send resets the no-reply timeout to 20 s.
      if (conn instanceof UDPConnection)
        {
        msgHandler.removeMessages(18);
        Message m = Message.obtain();
        m.what = 18;
        m.arg1 = protocol.getSource();
        m.arg2 = TIMEOUT_NO_REPLY;
        msgHandler.sendMessageDelayed(m, MAX_UDP_COMM_DELAY);
        }
      }
    }    


  /*
   * Immediate send like send, but to a target supplied as a parameter
   * instead of the current target address
   */
  void directsend(Command cmd, Packet p, boolean wakeup, InetSocketAddress a)
    {
    // Unlike send, this neither checks current nor touches the UDP timeout.
    instant.add(new Pending(cmd, a, 0, p.data, p.size));
    lastTimestamp = cmd.tstamp;
    if (wakeup && selector != null)
      {
      try
        {
        wakeup();
        }
      catch (Exception ex) { }
      }
    }


  /*
   * This changes the state of the connection, so we queue to make sure we don't
   * complete the transition before the change goes out - this also needs a seq no.
   */
  void queue(Command cmd, Packet p, int iseq, boolean wakeup)
    {
    // iseq becomes the packet's seqno; over UDP the run loop waits to see it in an OK before
    // sending the next outgoing packet.
    if (current != null)
      {
      outgoing.add(new Pending(cmd, targetAddress, iseq, p.data, p.size));
      lastTimestamp = cmd.tstamp;
      if (wakeup && selector != null)
        {
        try
          {
          wakeup();
          }
        catch (Exception ex) { }
        }
      }
    }    


  void processPreferencesIntent(Intent intent)
    {
    // Only code 8 is handled; it reads the email preference again.
    int what = intent.getIntExtra(Intent.EXTRA_INTENT, 0);
    switch (what)
      {
      /* email preference changed */
      case 8:
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        email = prefs.getString(getString(R.string.pref_email), "");
        break;
        
      default:
        break;
      }
    }
    
  void processIntent(Intent intent)
    {
    // The command comes from EXTRA_INTENT; a missing extra gives 0, which matches no case.
    int what = intent.getIntExtra(Intent.EXTRA_INTENT, 0);
    switch (what)
      {
      /* pairing code entered */
      case CMD_CONNECT:
        // connect hashes the entered code with the nonce and timestamp from AUTH.
        if (current != null)
          connect(intent.getStringExtra(Intent.EXTRA_SUBJECT));
        break;
        
      case CMD_HELLO:
        {
        // A confirmed session is sent BYE before the new console is loaded.
        if (state == Protocol.STATE_CONFIRM)
          send_bye(false);

        connectionTime = System.currentTimeMillis();
        // EXTRA_UID holds the console row id, EXTRA_SUBJECT the raw address bytes, PORTNUMBER the
        // port (PORT if absent), and EXTRA_STREAM whether to use TCP.
        current = db.loadConsoleById(intent.getLongExtra(Intent.EXTRA_UID, 0L));
        current.address = intent.getByteArrayExtra(Intent.EXTRA_SUBJECT);
        current.port = intent.getIntExtra(PORTNUMBER, PORT);
        tcp = intent.getBooleanExtra(Intent.EXTRA_STREAM, false);
        try
          {
          targetAddress = new InetSocketAddress(InetAddress.getByAddress(current.address), current.port);

          /* always create a new connection */
          if (conn != null)
            {
            try {conn.close();} catch (Exception ex) { } 
            }
          // For TCP this connects now, blocking for up to 3 s; for UDP it only binds the local
          // port.
          if (tcp)
            {
            conn = new TCPConnection(targetAddress);
            }
          else
            {
            conn = new UDPConnection();
            }
            
          // register plus wakeup hand the channel to the run loop, which registers it; the loop is
          // started if it is not running.
          register = true;
          if (selector != null)
            {
            try
              {
              wakeup();
              }
            catch (Exception ex) { }
            }
          if (thread == null)
            {
            thread = new Thread(this);
            thread.start();
            }
          
          // hello always uses SOURCE_DEFAULT here, so the socket protocol is chosen from the
          // console version.
          seq = 0;
          cseq = 0;
          hello(current, Protocol.SOURCE_DEFAULT, null);
          }
        catch (Exception ex)
          {
          // On any failure the socket is closed, ConnectFailed is tracked, the screen gets message
          // 23, and NETWORK_NOTICE code 38 names the console.
          Log.v(TAG,"Exception creating connection to ["+targetAddress+"]:["+ex.getMessage()+"]", ex);
          if (conn != null)
            {
            try {conn.close(); } catch (IOException ex2) { }
            }
          JSONObject props = new JSONObject();
          long now = System.currentTimeMillis();
          try
            {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String email = prefs.getString(getString(R.string.pref_email), "");
            props.put("mp_name_tag",email);
            if (!"".equals(email))
              props.put("user_id", email);
            else
              props.put("user_id", ((App)getApplication()).getId());
            props.put("deviceuid", ((App)getApplication()).getId());
            props.put("timestamp", now);
            props.put("ht", App.formatDateISO8601(now));
            if (current != null)
              {
              props.put("name", current.name);
              props.put("guid", current.guid);
              props.put("version", current.version);
              }
            else
              props.put("invalid", true);
            }
          catch (JSONException je) { }
          ((App)getApplication()).track(mMPMetrics,"ConnectFailed",props);
          
          if (screen != null)
            {
            Message m = Message.obtain();
            m.what = 23; 
            m.obj = new Object[] {current, connectionTime};
            screen.sendMessageDelayed(m, 1);
            }
          
          Intent i = new Intent();
          i.setAction(NETWORK_NOTICE);
          i.putExtra(Intent.EXTRA_INTENT, 38);
          if (current != null)
            i.putExtra(Intent.EXTRA_SUBJECT, current.name);
          sendBroadcast(i);
          }
        }
        break;
        
        
      case CMD_PUSH:
        if (state == Protocol.STATE_CONFIRM)
          {
          // skipdetail is honored only for consoles whose maxversion is 4 or lower; otherwise it
          // is cleared.
          if (current.maxversion <= 4 && intent.hasExtra(SKIPDETAIL))
            skipdetail = intent.getBundleExtra(SKIPDETAIL);
          else
            skipdetail = null;
          // The extras give the push id, url, browser, source and search; the mode comes from
          // ACTION_CHOOSER and defaults to URL.
          pushUrl(intent.getStringExtra(Intent.EXTRA_UID),
                  intent.getStringExtra(Intent.EXTRA_SUBJECT),
                  intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME),
                  intent.getStringExtra(Intent.CATEGORY_INFO),
                  intent.getStringExtra(Intent.ACTION_SEARCH),
                  intent.hasExtra(Intent.ACTION_CHOOSER) ? intent.getStringExtra(Intent.ACTION_CHOOSER) : "URL");
          }
        break;
        
      case CMD_STATE:
        sendState();
        break;
        
      case CMD_BYE:
        if (state == Protocol.STATE_CONFIRM)
          send_bye(true);
        break;
        
      // A pause only schedules the background notice 3 s later; a resume within that time cancels
      // it.
      case CMD_PAUSE:
        if (state == Protocol.STATE_CONFIRM)
          {
          msgHandler.removeMessages(36);
          msgHandler.sendEmptyMessageDelayed(36, 3000);
          }
        break;
        
      case CMD_RESUME:
        if (state == Protocol.STATE_CONFIRM)
          msgHandler.removeMessages(36);
        break;
        
      case CMD_REGISTRATION:
        // On success the registration is updated with the id in EXTRA_UID; otherwise message 46 is
        // posted 60 s later.
        if (intent.getBooleanExtra(Intent.EXTRA_SUBJECT, false))
          ((App)getApplication()).updateControllerRegistration(intent.getStringExtra(Intent.EXTRA_UID));
        else
          msgHandler.sendEmptyMessageDelayed(46, 60000);
        break;

      /* from preferences menu - update controller screen if viewing */
      case CMD_DEVICE_NAME_CHANGED:
        // The new name goes to the game as a NOTIFY with event devicename and the name as its
        // value.
        if (state == Protocol.STATE_CONFIRM)
          {
          Command cmd = new Command();
          cmd.op = Protocol.CMD_NOTIFY;
          cmd.put("event", "devicename");
          cmd.put("value", intent.getStringExtra(Intent.EXTRA_TEXT));
          send_command(cmd);
          }
        break;
        
      case CMD_PLAYER_NAME_CHANGED:
        if (state == Protocol.STATE_CONFIRM)
          {
          Command cmd = new Command();
          cmd.op = Protocol.CMD_NOTIFY;
          cmd.put("event", "playername");
          cmd.put("value", intent.getStringExtra(Intent.EXTRA_TEXT));
          send_command(cmd);
          }
        break;
        
      default:
        break;
      }
    }
    
  void sendState()
    {
    // Repeats the connected notice (code 12) with the console guid, and only while confirmed.
    if (state == Protocol.STATE_CONFIRM)
      {
      Intent i = new Intent();
      i.setAction(NETWORK_NOTICE);
      i.putExtra(Intent.EXTRA_INTENT, 12);
      i.putExtra(Intent.EXTRA_UID, current.guid);
      sendBroadcast(i);
      }
    }
    
  void hello(Console s, int sourceType, Object handle)
    {
    // HELLO carries the old seq value and the counter moves on, so the OK for it matches the
    // queued seqno.
    int oldseq = seq;
    seq++;

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    email = prefs.getString(getString(R.string.pref_email), "");
    serverUrl = prefs.getString(getString(R.string.pref_server), getString(R.string.server_address));
    // Version 3 consoles get the device name encoded by URLEncoder.rawurlencode; other versions
    // get it as typed.
    if (s.version == 3)
      deviceName = URLEncoder.rawurlencode(prefs.getString(getString(R.string.pref_device_name), getString(R.string.default_device_name)));
    else
      deviceName = prefs.getString(getString(R.string.pref_device_name), getString(R.string.default_device_name));
    
    Command cmd = new Command();
    cmd.console = s;
    cmd.type = Protocol.OP_REQUEST;
    cmd.op = Protocol.CMD_HELLO;
    cmd.tstamp = System.currentTimeMillis();
    cmd.seq = oldseq;
    cmd.put("did", id);
    cmd.put("proto", String.valueOf(s.version));
    cmd.put("sw", versionInfo);
    cmd.put("srv", serverUrl);
    cmd.put("platform", "Android");
    cmd.put("deviceName", deviceName);
    // name is sent only when the user has set one.
    if (prefs.contains(getString(R.string.pref_name)))
      cmd.put("name", prefs.getString(getString(R.string.pref_name),null));
    // The run loop is started unless the session is on the HTTP or HTTPS gateway, where serve()
    // drains the queues; socket, WebSocket and remote sessions all need it.
    if (thread == null && (protocol == null || protocol.getSource() != Protocol.SOURCE_HTTP && protocol.getSource() != Protocol.SOURCE_HTTPS))
      {
      thread = new Thread(this);
      thread.start();
      }
    // A protocol created by a gateway is kept. Otherwise the console version picks the codec: 4, 5
    // and 6 get their own, and any other value, 7 for example, gets V3.
    if (protocol == null || protocol.getSource() == Protocol.SOURCE_DEFAULT)
      {
      switch (s.version)
        {
        case 4:
          protocol = new V4Protocol();
          break;
        case 5:
          protocol = new V5Protocol();
          break;
        case 6:
          protocol = new V6Protocol();
          break;

        default:
          protocol = new V3Protocol();
          break;
        }
      }
    protocol.setSource(sourceType);
    Packet p = protocol.envelope(cmd, cookie);
    /* the state is set before HELLO can go out, so an AUTH that comes back at once is taken */
    state = protocol.getState();
    // HELLO goes on the reliable queue with seqno oldseq, so over UDP it is resent until an OK,
    // AUTH or CONFIRM clears it.
    queue(cmd, p, oldseq, true);

    // Discovery gets code 1 and listeners get NETWORK_NOTICE code 30 with the console; the
    // initial-connect timeout is then set to 7.5 s.
    Intent i = new Intent();
    i.setAction(DiscoveryService.DISCOVER_ACTION);
    i.putExtra(Intent.EXTRA_INTENT, 1);
    sendBroadcast(i);
    
    Intent i2 = new Intent();
    i2.setAction(NETWORK_NOTICE);
    i2.putExtra(Intent.EXTRA_INTENT, 30);
    i2.putExtra(Intent.EXTRA_UID, current.guid);
    i2.putExtra(Intent.EXTRA_SUBJECT, current.name);
    sendBroadcast(i2);
    
    msgHandler.removeMessages(18);
    Message m = Message.obtain();
    m.what = 18;
    m.arg1 = sourceType;
    m.arg2 = TIMEOUT_INITIAL_CONNECT;
    msgHandler.sendMessageDelayed(m, 7500);
    }  
   
  void connect(String code)
    {
    // CONNECT carries auth, the hash of nonce, code and timestamp, and is queued reliably. state
    // is read back from the protocol after the envelope is built.
    int oldseq = seq;
    seq++;
    Command cmd = new Command();
    cmd.console = current;
    cmd.type = Protocol.OP_REQUEST;
    cmd.op = Protocol.CMD_CONNECT;
    cmd.tstamp = System.currentTimeMillis();
    cmd.seq = oldseq;
    cmd.put("auth", getAuthResponse(nonce, code, timestamp));
    Packet p = protocol.envelope(cmd, cookie);
    queue(cmd, p, oldseq, true);
    state = protocol.getState();
    }
    
  /*
   * Password hashing:
   */
  String getAuthResponse(String nonce, String code, String timestamp)
    {
    // Hashes the concatenation nonce + code + timestamp with App.sha1; for example, nonce "ab",
    // code "1234" and timestamp "99" hash the string "ab123499". A failure returns null, which is
    // then sent as auth.
    String resp = null;
    StringBuilder sb = new StringBuilder(128);
    sb.append(nonce).append(code).append(timestamp);
    try
      {
      resp = App.sha1(sb.toString());
      }
    catch (Exception ex) { }
    return resp;
    }
  
  /* push a shared url or text */
  void push(Intent it)
    {
    // Handles shares from other apps: the data URI is preferred, then EXTRA_TEXT, and either is
    // pushed with id share. Nothing is sent outside a confirmed session. Unlike CMD_PUSH,
    // skipdetail is taken here whatever the console version.
    if (state == Protocol.STATE_CONFIRM)
      {
      if (it.hasExtra(SKIPDETAIL))
        skipdetail = it.getBundleExtra(SKIPDETAIL);
      else
        skipdetail = null;
      String url = null;
      Uri result = it.getData();
      if (result != null)
        {
        url = result.toString();
        }
      else if (it.hasExtra(Intent.EXTRA_TEXT))
        {
        url = it.getStringExtra(Intent.EXTRA_TEXT);
        }
      if (url != null)
        pushUrl("share", url, null, "share", "no", "URL");
      } 
    }
  
  /* send a PUSH command to the console and track the launch */
  void pushUrl(String pushId, String url, String browser, String source, String search, String mode)
    {
    // The command is queued only if envelope returns a packet, but the tracking below happens
    // either way.
    int oldseq = seq;
    seq++;

    Command cmd = new Command();
    cmd.console = current;
    cmd.type = Protocol.OP_REQUEST;
    cmd.op = Protocol.CMD_PUSH;
    cmd.seq = oldseq;
    cmd.tstamp = System.currentTimeMillis();
    cmd.put("id",pushId);
    cmd.put("mode", mode == null ? "URL" : mode);
    cmd.put("url", url);
    if (browser != null)
      cmd.put("browser", browser);
    Packet p = protocol.envelope(cmd, cookie);
    if (p != null)
      queue(cmd, p, oldseq, true);
    
    long now = System.currentTimeMillis();
    JSONObject props = new JSONObject();
    try
      {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
      String email = prefs.getString(getString(R.string.pref_email), "");
      props.put("mp_name_tag",email);
      if (!"".equals(email))
        props.put("user_id", email);
      else
        props.put("user_id", ((App)getApplication()).getId());
      props.put("deviceuid", ((App)getApplication()).getId());
      props.put("timestamp", now);
      props.put("ht", App.formatDateISO8601(now));
      props.put("type","URL");
      props.put("url",url);
      props.put("console",current.guid);
      }
    catch (JSONException je) { }
    // A share records the URL as lastPush and tracks LaunchUrl. A game push records its id and
    // tracks LaunchGame with the id, server, source, search and browser.
    if ("share".equals(pushId))
      {
      ((App)getApplication()).track(mMPMetrics,"LaunchUrl",props);
      lastPush = url;
      }
    else
      {
      lastPush = pushId;
      try
        {
        props.put("guid",pushId);
        props.put("server",serverUrl);
        props.put("source", source);
        props.put("search", search);
        if (browser != null)
          props.put("browser", browser);
        }
      catch (JSONException je) { }
      ((App)getApplication()).track(mMPMetrics,"LaunchGame",props);
      }
    }
    
  String getLastPush()
    {
    return lastPush;
    }

  void activity_gone()
    {
    // When the screen goes away, the service stops unless a session is confirmed and the
    // disable-background preference is off; stopping also sends discovery code 5.
    screen = null;
    boolean disable = false;
    if (state == Protocol.STATE_CONFIRM)
      {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
      if (prefs.getBoolean(getString(R.string.pref_disable_background), false))
        disable = true;
      }
    if (disable || state != Protocol.STATE_CONFIRM)
      {
      Intent i = new Intent();
      i.setAction(DiscoveryService.DISCOVER_ACTION);
      i.putExtra(Intent.EXTRA_INTENT, 5);
      sendBroadcast(i);
      stop();
      }
    }
    
  boolean isConnected()
    {
    return state == Protocol.STATE_CONFIRM;
    }
    
  /*
   * Start up the pairing input screen to prompt user to enter pairing
   * input
   */
  void requestPairInput()
    {
    // The user gets 60 s to enter the code before the pair-input timeout sends BYE. Without a
    // screen, the PairInput activity is started as a new task; with one, the screen gets message
    // 9.
    msgHandler.removeMessages(18);
    Message m = Message.obtain();
    m.what = 18;
    m.arg1 = protocol.getSource();
    m.arg2 = TIMEOUT_REQUEST_PAIR_INPUT;
    msgHandler.sendMessageDelayed(m, 60000);

    if (screen == null)
      {
      Intent it = new Intent(this, PairInput.class);
      it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(it);
      }
    else
      {
      screen.sendEmptyMessageDelayed(9, 1);
      }
    }


  /* 
   * Mouse events :
   */
  void send_mouse_commands(List<Command> commands)
    {
    // Mouse commands use the instant queue, so they are never retransmitted. Every command in the
    // batch shares one timestamp but gets its own seq.
    if (protocol == null)
      return;
    int size = commands.size();
    long time = System.currentTimeMillis();
    for (int i=0; i<size; i++ )
      {
      Command cmd = commands.get(i);
      int oldseq = seq;
      seq++;
      cmd.tstamp = time;
      cmd.seq = oldseq;
      cmd.type = Protocol.OP_REQUEST;
      cmd.op = Protocol.CMD_MOU;
      Packet p = protocol.envelope(cmd, cookie);
      if (p != null)
        send(cmd, p, true);
      }
    }  
    
  void send_mouse_commands(Command cmd)
    {
    // Single-command form of the batch method above, with the same instant delivery.
    if (protocol == null)
      return;
    long time = System.currentTimeMillis();
    int oldseq = seq;
    seq++;
    cmd.tstamp = time;
    cmd.seq = oldseq;
    cmd.type = Protocol.OP_REQUEST;
    cmd.op = Protocol.CMD_MOU;
    Packet p = protocol.envelope(cmd, cookie);
    if (p != null)
      send(cmd, p, true);
    }  

  /* 
   * Command sender for arbitrary event commands
   */
  void send_command(Command cmd)
    {
    // A command is dropped when skipdetail holds the key op + value; for example, op NOTIFY with
    // value x gives the key NOTIFYx. cmd.instant picks the instant queue; otherwise the command is
    // queued reliably.
    if (protocol == null || (skipdetail != null && skipdetail.containsKey(cmd.op+cmd.get("value"))))
      return;
    int oldseq = seq;
    seq++;
    cmd.tstamp = System.currentTimeMillis();
    cmd.seq = oldseq;
    Packet p = protocol.envelope(cmd, cookie);
    if (p != null)
      {
      if (cmd.instant)
        send(cmd, p, true);
      else
        queue(cmd, p, oldseq, true);
      }
    }  

  /* 
   * Game commands - button movement event, transitional and fully current state, 
   * plus vector version of game pad events:
   */
  void send_pad_commands(List<Command> commands, boolean stateevents)
    {
    // Pad commands are always queued reliably. With stateevents each is sent on its own; otherwise
    // the protocol's compress may fold the list into one command, and if it returns null they go
    // one by one. Each command is checked against skipdetail with the key PAD + value.
    if (protocol == null)
      return;
    int size = commands.size();
    long time = System.currentTimeMillis();
    if (stateevents)
      {
      for (int i=0; i<size; i++)
        {
        Command cmd = commands.get(i);
        if (skipdetail != null && skipdetail.containsKey(Protocol.CMD_PAD+cmd.get("value")))
          continue;
        int oldseq = seq;
        seq++;
        cmd.tstamp = time;
        cmd.seq = oldseq;
        cmd.type = Protocol.OP_REQUEST;
        cmd.op = Protocol.CMD_PAD;
        Packet p = protocol.envelope(cmd, cookie);
        if (p != null)
          queue(cmd, p, oldseq, true);
        }
      }
    else
      {
      Command cmd = protocol.compress(Protocol.CMD_PAD, commands);
      if (cmd != null)
        {
        if (skipdetail != null && skipdetail.containsKey(Protocol.CMD_PAD+cmd.get("value")))
          return;
        int oldseq = seq;
        seq++;
        cmd.tstamp = time;
        cmd.seq = oldseq;
        Packet p = protocol.envelope(cmd, cookie);
        if (p != null)
          queue(cmd, p, oldseq, true);
        }
      else
        {
        for (int i=0; i<size; i++)
          {
          Command cmd2 = commands.get(i);
          if (skipdetail != null && skipdetail.containsKey(Protocol.CMD_PAD+cmd2.get("value")))
            continue;
          int oldseq = seq;
          seq++;
          cmd2.tstamp = time;
          cmd2.seq = oldseq;
          cmd2.type = Protocol.OP_REQUEST;
          cmd2.op = Protocol.CMD_PAD;
          Packet p = protocol.envelope(cmd2, cookie);
          if (p != null)
            queue(cmd2, p, oldseq, true);
          }
        }
      }
    }  
    
  void wakeup() throws Exception
    {
    // Makes a blocked select return at once, so the run loop acts on new queue entries or
    // registrations.
    selector.wakeup();
    }
  
  /*
   * Handler for HTTP style communication
   */

  public ServeHttp.Response serve(String uri, String method, 
                                  Properties header, 
                                  Properties parms )
    {
    // OPTIONS answers a CORS preflight, allowing cross-origin access only when the requested
    // method is GET.
    if ("OPTIONS".equals(method))
      {
      ServeHttp.Response res = gateway.new Response("200 OK", "text/plain", (byte[])null, 0);
      if (header.containsKey("Access-Control-Request-Method") &&
          "GET".equals(header.get("Access-Control-Request-Method")))
        {
        res.allowCrossOrigin();
        }
      res.noCache();
      return res;
      }
    
    // Same start rule as the WebSocket servers: with no protocol, or a socket protocol whose conn
    // is gone, a proto of 6 starts a V6 HTTP session with a 5 s initial timeout.
    if ((protocol == null || (conn == null && protocol.getSource() == Protocol.SOURCE_DEFAULT)) && parms.containsKey("proto"))
      {
      try
        {
        int version = Integer.parseInt(parms.get("proto").toString());
        switch (version)
          {
          case 6:
            protocol = new V6Protocol();
            protocol.setSource(Protocol.SOURCE_HTTP);
            msgHandler.removeMessages(18);
            Message m = Message.obtain();
            m.what = 18;
            m.arg1 = Protocol.SOURCE_HTTP;
            m.arg2 = TIMEOUT_INITIAL_CONNECT;
            msgHandler.sendMessageDelayed(m, 5000);
            break;
            
          default:
            break;
          }
        }
      catch (Exception ex) { }
      }
    
    ServeHttp.Response res = null;
    boolean checkfortimeout = false;
    // For the HTTP session, each request both delivers the client's parameters as a packet and
    // polls for replies; the timeout is paused while a confirmed session polls.
    if (protocol != null && protocol.getSource() == Protocol.SOURCE_HTTP)
      {
      if (state == Protocol.STATE_CONFIRM && !closePending)
        msgHandler.removeMessages(18);
      // This local seq shadows the field. It holds the protocol's latest sequence number after
      // parsing, so a newer request can be spotted.
      int seq = protocol.getLatestSequenceNumber();
      Pending p = null;
      org.json.simple.JSONObject pkt = null;
      if (parms.size() > 0)
        {
        pkt = generateHTTPEnvelope(parms);
        protocol.parse(current,cookie,received, pkt);
        seq = protocol.getLatestSequenceNumber();
        }
      // Unless the client sent continue, the request waits up to 30 s, in 50 ms steps, for
      // something to be queued.
      if (pkt == null || !pkt.containsKey("continue"))
        {
        long okTime = System.currentTimeMillis() + MAX_HTTP_COMM_WAIT;
        while (instant.isEmpty() && outgoing.isEmpty())
          {
          try {Thread.sleep(50);} catch (Exception ex) { }
          if (okTime < System.currentTimeMillis())
            break;
          }
        // If another request moved the sequence number in the meantime, this one gets an empty
        // body and leaves the queued data to the newer request. Otherwise one packet is returned,
        // instant first, or OK when both queues are empty.
        if (protocol == null || seq != protocol.getLatestSequenceNumber())
          {
          res = gateway.new Response("200 OK", "application/json", EMPTY_BYTES, 0);
          }
        else
          {
          if (state == Protocol.STATE_CONFIRM && !closePending)
            checkfortimeout = true;
          if (!instant.isEmpty())
            p = instant.poll();
          if (p == null)
            p = outgoing.poll();
          if (p == null)
            res = gateway.new Response("200 OK", "application/json", OK_BYTES, OK_BYTES.length);
          else
            res = gateway.new Response("200 OK", "application/json", p.body, p.length);
          }
        }
      else
        {
        res = gateway.new Response("200 OK", "application/json", OK_BYTES, OK_BYTES.length);
        }
      }
     else
      {
      // Requests that do not belong to an HTTP session are told BYE.
      res = gateway.new Response("200 OK", "application/json", BYE_BYTES, BYE_BYTES.length);
      }
    
    // Requests with an Origin header get a wildcard allow-origin header.
    if (res != null && header.containsKey("Origin"))
      res.addHeader("Access-Control-Allow-Origin", "*");
    if (res != null)
      {
      res.noCache();
      
      /* restart the connection timeout after each answered poll */
      if (checkfortimeout)
        {
        // A confirmed HTTP client that stops polling for 5 s therefore ends the session with
        // reason TIMEOUT_CONNECTION_CLOSED.
        msgHandler.removeMessages(18);
        Message m = Message.obtain();
        m.what = 18;
        m.arg1 = Protocol.SOURCE_HTTP;
        m.arg2 = TIMEOUT_CONNECTION_CLOSED;
        msgHandler.sendMessageDelayed(m, 5000);
        }
      }
    return res;
    }
    
  org.json.simple.JSONObject generateHTTPEnvelope(Properties params)
    {
    // Copies every request parameter into a JSON object unchanged, so the protocol sees the same
    // keys the HTTP client sent.
    org.json.simple.JSONObject obj = new org.json.simple.JSONObject();
    Set<Map.Entry<Object,Object>> bits = params.entrySet();
    Iterator<Map.Entry<Object,Object>> it = bits.iterator();
    while (it.hasNext())
      {
      Map.Entry<Object,Object> nxt = it.next();
      obj.put(nxt.getKey(),nxt.getValue());
      }
    return obj;
    }

    
  void closeConnection(int source)
    {
    // Closes only the transport for the given source, then resets the session. For an HTTP source
    // nothing is closed, because the gateway stays up. Only the socket source passes true as the
    // clearAutoconnect flag to discovery.
    boolean autoReconnect = false;
    switch (source)
      {
      case Protocol.SOURCE_WEBSOCKET:
        wsgateway.closeHandle();
        break;
        
      case Protocol.SOURCE_WEBSOCKET_SECURE:
        wssgateway.closeHandle();
        break;

      case Protocol.SOURCE_DEFAULT:
        if (conn != null)
          {
          try 
            {
            conn.close();
            } 
          catch (Exception ex) 
            { 
            // eat exception
            }
          finally
            {
            // conn is set to null even if close fails, which also lets a gateway take the next
            // session.
            conn = null;
            }
          }
        autoReconnect = true;
        break;

      case Protocol.SOURCE_REMOTE:
        remoteparent.closeActive();
        break;

      default:
        break;
      }
    cleanup(true, autoReconnect);
    }
    
  /**
   * Initiate disconnection due to timeout.
   */
  void remoteDisconnect(int source, int reason)
    {
    // Gateway sessions that have a protocol are ended with BYE, which closes the source 1 s later;
    // without a protocol the source is closed at once.
    msgHandler.removeMessages(18);
    switch (source)
      {
      case Protocol.SOURCE_WEBSOCKET:
        if (protocol != null)
          send_bye(true);
        else
          closeConnection(source);
        break;
        
      case Protocol.SOURCE_WEBSOCKET_SECURE:
        if (protocol != null)
          send_bye(true);
        else
          closeConnection(source);
        break;

      case Protocol.SOURCE_DEFAULT:
        // For socket sessions: an initial-connect timeout sends BYE once HELLO has moved the
        // state, a no-reply timeout closes at once, and a pair-input timeout sends BYE. Other
        // reasons are ignored.
        switch (reason)
          {
          case TIMEOUT_INITIAL_CONNECT:
            if (state != Protocol.STATE_WAITING)
              send_bye(true);
            else
              closeConnection(source);
            break;

          case TIMEOUT_NO_REPLY:
            closeConnection(source);
            break;

          case TIMEOUT_REQUEST_PAIR_INPUT:
            send_bye(true);
            break;

          default:
            // unknown timeout reason - ignore
            break;
          }
        break;

      case Protocol.SOURCE_HTTP:
        if (protocol != null)
          send_bye(true);
        else
          closeConnection(source);
        break;
        
      case Protocol.SOURCE_REMOTE:
        if (protocol != null)
          send_bye(true);
        else
          closeConnection(source);
        break;

      default:
        break;
      }
    }
  
  /**
   * General state clean up. Optionally re-enables discovery, passing
   * the clearAutoconnect flag along with the request.
   */
  void cleanup(boolean reenableDiscovery, boolean clearAutoconnect)
    {
    // Unsent packets are dropped.
    outgoing.clear();
    instant.clear();
      
    // NETWORK_NOTICE code 13 and screen message 13 announce the end of the session.
    Intent i = new Intent();
    i.setAction(NETWORK_NOTICE);
    i.putExtra(Intent.EXTRA_INTENT, 13);
    sendBroadcast(i);
    
    /* notify synotro screen */
    if (screen != null)
      screen.sendEmptyMessageDelayed(13, 10);
    
    /* Everything loose is cut loose */
    state = Protocol.STATE_WAITING;
    // Session fields are reset. conn and the sequence counters are not touched here;
    // closeConnection handles conn, and hello resets the counters.
    current = null;
    targetAddress = null;
    protocol = null;
    cookie = null;
    nonce = null;
    lastTimestamp = -1;

    // PAIR_ACTION is broadcast as on CONFIRM, so a pair input screen is told of the change.
    i = new Intent();
    i.setAction(PairInput.PAIR_ACTION);
    sendBroadcast(i);
    
    if (reenableDiscovery)
      {
      i = new Intent();
      i.setAction(DiscoveryService.DISCOVER_ACTION);
      i.putExtra(Intent.EXTRA_INTENT, 2);
      i.putExtra(Intent.CATEGORY_INFO, clearAutoconnect);
      sendBroadcast(i);
      }
    }
  }
