/*
 * A single worker thread, started by onStartCommand, owns the UDP socket. It sends the query when
 * one is due, expires silent consoles, and waits up to 250 ms for each reply, turning detail
 * replies into found(). The map live is shared between that thread and processIntent on the main
 * thread, so every access locks it. Commands arrive as DISCOVER_ACTION broadcasts with a code in
 * EXTRA_INTENT, and results leave as DISCOVER_NOTICE broadcasts. The console saved most recently
 * is connected to automatically the first time it answers.
 */
package com.synotro.android.controller;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Finds the consoles on the phone's network: every few seconds it sends a UDP query
 * {"op":"discover"} to the network's broadcast address, port 30000, and each console answers
 * with its details. The console lists hear of consoles that come and go by broadcast.
 */
public class DiscoveryService extends Service implements Runnable {
	private static final String TAG = "DiscoveryService";

	public static final String DISCOVER_ACTION = "DiscoveryService.DISCOVER_ACTION";
	public static final String DISCOVER_NOTICE = "DiscoveryService.DISCOVER_NOTICE";
	public static final int DISCOVERY_PORT = 30000;

	private static final int NOTICE_FOUND = 11;
	private static final int NOTICE_LEFT = 37;
	static final int NOTICE_INVALID = 41;

	/**
	 * A console counts as gone after 10 s without an answer, which is a little over three query
	 * rounds at 3 s.
	 */
	private static final int QUERY_INTERVAL = 3000;
	private static final int LEFT_AFTER = 10000;
	/**
	 * A console whose version range misses 3 to 6 entirely is reported invalid.
	 */
	private static final int MIN_VERSION = 3;
	private static final int MAX_VERSION = 6;

	/** Class for clients to access. */
	public static class DiscoveryServiceBinder extends Binder {
		private DiscoveryService service;

		DiscoveryServiceBinder(DiscoveryService service) {
			this.service = service;
		}

		DiscoveryService getService() {
			return service;
		}
	}

	/** a console that answered: where it is and when it last did */
	private static class Found {
		Console console;
		long seen;
	}

	/**
	 * Keyed by console guid; an entry lives from a console's first answer until it expires or a
	 * command removes it.
	 */
	private final HashMap<String, Found> live = new HashMap<String, Found>();
	private IBinder binder;
	private DbAdapter db;
	private DatagramSocket socket;
	private Thread thread;
	private volatile boolean paused;
	private volatile boolean stopping;
	private volatile boolean searchNow;
	/**
	 * Guid of the latest console in the database; it is cleared once that console has been
	 * connected to, or by a resume that asks for it.
	 */
	private String autoconnect;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			processIntent(intent);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new DiscoveryServiceBinder(this);
		db = new DbAdapter(this);
		db.open();
		Console latest = db.loadLatestConsole();
		autoconnect = latest == null ? null : latest.guid;
		registerReceiver(receiver, new IntentFilter(DISCOVER_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands reuse the running thread; shutdown sets thread to null, so a
		// later start makes a new one.
		if (thread == null) {
			stopping = false;
			thread = new Thread(this, TAG);
			thread.start();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		shutdown();
		db.close();
	}

	/**
	 * Closing the socket breaks a blocked receive and ends the loop in run; stopping is set first
	 * so that exception is not logged.
	 */
	void shutdown() {
		stopping = true;
		if (socket != null) {
			socket.close();
		}
		thread = null;
	}

	void processIntent(Intent intent) {
		// Code 1 pauses querying, and 2 resumes it, also cancelling auto-connect when
		// CATEGORY_INFO is true. Code 3 repeats the found notice for every live console, and 5
		// stops the service. Code 6 forgets one guid so its next answer counts as new, and 7
		// forgets all consoles and queries at once.
		switch (intent.getIntExtra(Intent.EXTRA_INTENT, 0)) {
			case 1:
				paused = true;
				break;
			case 2:
				if (intent.getBooleanExtra(Intent.CATEGORY_INFO, false)) {
					autoconnect = null;
				}
				paused = false;
				break;
			case 3:
				synchronized (live) {
					for (Found f : live.values()) {
						announce(f.console);
					}
				}
				break;
			case 5:
				shutdown();
				stopSelf();
				break;
			case 6:
				synchronized (live) {
					live.remove(intent.getStringExtra(Intent.EXTRA_UID));
				}
				break;
			case 7:
				synchronized (live) {
					live.clear();
				}
				searchNow = true;
				break;
			default:
				break;
		}
	}

	/** the broadcast address of the network the Wi-Fi is on, or null when it is not up */
	InetAddress getBroadcastAddress() throws Exception {
		DhcpInfo dhcp = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
		if (dhcp == null || dhcp.ipAddress == 0) {
			return null;
		}
		int broadcast = dhcp.ipAddress | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		}
		return InetAddress.getByAddress(quads);
	}

	public void run() {
		byte[] query = "{\"op\":\"discover\"}".getBytes();
		byte[] buf = new byte[2048];
		long lastQuery = 0;
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			// Receive waits at most 250 ms, so the loop rechecks stopping, paused and searchNow at
			// least that often.
			socket.setSoTimeout(250);
			while (!stopping) {
				long now = System.currentTimeMillis();
				// Expiry runs only together with a query, so while paused no console is reported
				// gone.
				if (!paused && (searchNow || now - lastQuery >= QUERY_INTERVAL)) {
					searchNow = false;
					lastQuery = now;
					InetAddress target = getBroadcastAddress();
					if (target != null) {
						socket.send(new DatagramPacket(query, query.length, target, DISCOVERY_PORT));
					}
					expire(now);
				}
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				// Only the bytes received are decoded; anything that is not a JSON object with op
				// detail is ignored.
				Object o = JSONValue.parse(new String(p.getData(), 0, p.getLength(), "UTF-8"));
				if (o instanceof JSONObject && "detail".equals(((JSONObject) o).get("op"))) {
					found((JSONObject) o, p.getAddress());
				}
			}
		} catch (Exception e) {
			if (!stopping) {
				Log.v(TAG, "Exception discovering consoles: " + e.getMessage(), e);
			}
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/* tells the lists of the consoles that stopped answering */
	void expire(long now) {
		// Gone guids are collected first because removing while iterating the key set would throw;
		// the broadcasts go out after the lock is released.
		ArrayList<String> gone = new ArrayList<String>();
		synchronized (live) {
			for (String guid : live.keySet()) {
				if (now - live.get(guid).seen > LEFT_AFTER) {
					gone.add(guid);
				}
			}
			for (String guid : gone) {
				live.remove(guid);
			}
		}
		for (String guid : gone) {
			Intent i = new Intent(DISCOVER_NOTICE);
			i.putExtra(Intent.EXTRA_INTENT, NOTICE_LEFT);
			i.putExtra(Intent.EXTRA_UID, guid);
			sendBroadcast(i);
		}
	}

	/* a console answered the query with its details */
	void found(JSONObject info, InetAddress from) {
		String name = String.valueOf(info.get("name"));
		Object uid = info.get("UID");
		int version = number(info.get("version"), 0);
		int minversion = number(info.get("minversion"), version);
		int maxversion = number(info.get("maxversion"), version);
		// Missing min and max values default to version. For example, version 2 alone gives the
		// range 2 to 2, which is below 3 and so invalid, while min 5 and max 7 overlap 3 to 6 and
		// are accepted.
		if (uid == null || maxversion < MIN_VERSION || minversion > MAX_VERSION) {
			Intent i = new Intent(DISCOVER_NOTICE);
			i.putExtra(Intent.EXTRA_INTENT, NOTICE_INVALID);
			i.putExtra(Intent.EXTRA_SUBJECT, name);
			sendBroadcast(i);
			return;
		}
		String guid = uid.toString();
		Found f;
		// Only a console's first answer since it was last forgotten loads, saves and announces it;
		// later answers just refresh seen.
		synchronized (live) {
			f = live.get(guid);
			if (f != null) {
				f.seen = System.currentTimeMillis();
				return;
			}
			f = new Found();
			f.seen = System.currentTimeMillis();
			live.put(guid, f);
		}
		Console c = db.loadConsoleByGuid(guid);
		if (c == null) {
			c = new Console();
			c.guid = guid;
			c.created = new Time();
			c.created.set(System.currentTimeMillis());
		} else {
			c.updated = new Time();
			c.updated.set(System.currentTimeMillis());
		}
		c.name = name;
		// Clamped to 3 to 6, so a console at version 8 is stored as 6 and one at version 2 as 3.
		c.version = Math.max(MIN_VERSION, Math.min(MAX_VERSION, version));
		c.minversion = minversion;
		c.maxversion = maxversion;
		c.port = number(info.get("port"), NetworkService.PORT);
		if (info.get("platform") != null) {
			c.set("platform", info.get("platform").toString());
		}
		db.saveConsole(c);
		// The address is set after saving, taken from the sender of the reply packet.
		c.address = from.getAddress();
		f.console = c;
		announce(c);

		// Auto-connect happens once because autoconnect is cleared first; the stream flag is true
		// for consoles at version 4 or above.
		if (guid.equals(autoconnect)) {
			autoconnect = null;
			Intent i = new Intent(NetworkService.NETWORK_ACTION);
			i.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_HELLO);
			i.putExtra(Intent.EXTRA_UID, c.id.longValue());
			i.putExtra(Intent.EXTRA_SUBJECT, c.address);
			i.putExtra(NetworkService.PORTNUMBER, c.port);
			i.putExtra(Intent.EXTRA_STREAM, c.version >= 4);
			sendBroadcast(i);
		}
	}

	void announce(Console c) {
		Intent i = new Intent(DISCOVER_NOTICE);
		i.putExtra(Intent.EXTRA_INTENT, NOTICE_FOUND);
		i.putExtra(Intent.EXTRA_UID, c.guid);
		i.putExtra(Intent.EXTRA_TEXT, c.address);
		i.putExtra(NetworkService.PORTNUMBER, c.port);
		i.putExtra(Intent.EXTRA_SUBJECT, c.name);
		// This reads c.id, so the console must already have an id.
		i.putExtra(Intent.CATEGORY_INFO, c.id.longValue());
		sendBroadcast(i);
	}

	private static int number(Object o, int otherwise) {
		try {
			// Null, or text that is not an integer such as 4.0, falls back to otherwise.
			return Integer.parseInt(o.toString());
		} catch (Exception e) {
			return otherwise;
		}
	}
}
