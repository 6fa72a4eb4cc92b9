/*
 * At process start this builds the HTTP client, whose user agent carries the version name, a
 * cached thread pool and the Cysato setup with the device id and saved email. It also offers
 * static helpers for dates, SHA-1, 16-bit byte splitting and freeing view drawables. Server
 * reports go through report(), which tags the parameters, reads the server address from the
 * preferences and sends them on the pool, logging failures. client and executor are set only in
 * onCreate, so execute() and report() need it to have run first. The device id and the push
 * registration id live in the default shared preferences.
 */
package com.synotro.android.controller;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.c2dm.C2DMessaging;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * The application: shared constants and helpers, the background executor and the server client.
 */
public class App extends Application
{
	private static final String TAG = "App";

	public static final String NOTICE_PREFERENCES_CHANGED = "com.synotro.android.controller.App.NOTICE_PREFERENCES_CHANGED";

	/* pad labels, compared by identity and sent as PAD values */
	public static final String[] UP = { "up" };
	public static final String[] DOWN = { "down" };
	public static final String[] LEFT = { "left" };
	public static final String[] RIGHT = { "right" };
	public static final String[] UP_LEFT = { "up", "left" };
	public static final String[] UP_RIGHT = { "up", "right" };
	public static final String[] DOWN_LEFT = { "down", "left" };
	public static final String[] DOWN_RIGHT = { "down", "right" };
	public static final String[] A = { "a" };
	public static final String[] B = { "b" };
	public static final String[] C = { "c" };
	public static final String[] X = { "x" };
	public static final String[] Y = { "y" };
	public static final String[] START = { "start" };
	public static final String[] SELECT = { "select" };
	public static final String[] DRAG = { "drag" };
	/**
	 * TILT_UP and UP hold the same string, so only reference comparison tells a tilt from a pad
	 * press; a check with equals would mix them up.
	 */
	public static final String[] TILT_UP = { "up" };
	public static final String[] TILT_DOWN = { "down" };
	public static final String[] TILT_LEFT = { "left" };
	public static final String[] TILT_RIGHT = { "right" };

	/* the C2DM sender this app registers for push messages with */
	static final String C2DM_SENDER = "sender@c2dm.example";

	private static final String PREF_DEVICE_ID = "device_id";
	private static final String KEYSTORE = "gateway.p12";
	private static final char[] KEYSTORE_PASSWORD = "synotro".toCharArray();

	public URLClient client;
	private ExecutorService executor;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// When package info can't be read the version name is empty, and the user agent then ends
		// in a space.
		client = new URLClient(getString(R.string.user_agent) + " " + getVersionName());
		// A cached pool makes threads on demand and reuses idle ones, so short report tasks don't
		// wait behind each other.
		executor = Executors.newCachedThreadPool();
		// The getId call here also creates and stores the device id on the first start; the email
		// is null until one is saved.
		com.cysato.android.CysatoCore.setup(this, "YOUR_CYSATO_APP_ID", getId(), PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_email), null));
	}

	public static String formatDateISO8601(long time)
	{
		// A new formatter is made per call because SimpleDateFormat is not thread-safe and this
		// static method can be called from any thread. The Z is a literal, which is correct only
		// because the zone is set to UTC next.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(time));
	}

	/** lower-case hex SHA-1 of the UTF-8 bytes of s */
	public static String sha1(String s)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(40);
			// Masking turns a negative byte such as -1 into 255 so it prints as ff, where the
			// plain int would print ffffffff. Each byte gives two digits, 40 in all.
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (Exception e)
		{
			// SHA-1 is required on every Java platform, so this mostly catches a null s, which
			// surfaces here as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/* the two bytes of a 16-bit length, high byte first */
	public static byte hibyte(int n)
	{
		// For example, 300 gives hi 1 and lo 44, and intval(1, 44) gives 300 again. Bits above 16
		// are lost, so 70000 comes back as 4464.
		return (byte)((n >> 8) & 0xff);
	}

	public static byte lobyte(int n)
	{
		return (byte)(n & 0xff);
	}

	public static int intval(byte hi, byte lo)
	{
		// Masking undoes sign extension: lobyte(200) is the byte -56, and -56 & 0xff is 200 again.
		return ((hi & 0xff) << 8) | (lo & 0xff);
	}

	/** drops the drawables of the view so their bitmaps can be freed */
	public static void nullViewDrawable(ImageView v)
	{
		if (v == null)
			return;
		Drawable d = v.getDrawable();
		// Clearing the callback unhooks the drawable from the view, so it no longer keeps the view
		// reachable.
		if (d != null)
			d.setCallback(null);
		v.setImageDrawable(null);
		dropBackground(v);
	}

	public static void nullViewDrawablesRecursive(View v)
	{
		if (v == null)
			return;
		// An ImageView loses both its image and its background, while any other view loses only
		// its background; groups then recurse into every child.
		if (v instanceof ImageView)
			nullViewDrawable((ImageView)v);
		else
			dropBackground(v);
		if (v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup)v;
			for (int i = 0; i < g.getChildCount(); i++)
				nullViewDrawablesRecursive(g.getChildAt(i));
		}
	}

	private static void dropBackground(View v)
	{
		Drawable b = v.getBackground();
		if (b != null)
			b.setCallback(null);
		v.setBackgroundDrawable(null);
	}

	/** a stable id for this device, made once and kept in the preferences */
	public String getId()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String id = prefs.getString(PREF_DEVICE_ID, null);
		if (id == null)
		{
			// The id is made on the first call and committed at once, so later calls and restarts
			// read the same value.
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_DEVICE_ID, id).commit();
		}
		return id;
	}

	public void track(MPMetrics metrics, String event, JSONObject props)
	{
		metrics.track(event, props);
	}

	public void execute(Runnable r)
	{
		executor.execute(r);
	}

	public String getVersionName()
	{
		PackageInfo pi = getPackageInfo();
		// An empty name and a code of 0 stand for package info that could not be read.
		return pi == null ? "" : pi.versionName;
	}

	public int getVersionCode()
	{
		PackageInfo pi = getPackageInfo();
		return pi == null ? 0 : pi.versionCode;
	}

	private PackageInfo getPackageInfo()
	{
		try
		{
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** the key of the secure WebSocket gateway, from the key store shipped in the assets, or null */
	public SSLContext loadSSLContext()
	{
		try
		{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// The stream is closed in the finally block even when load fails on a bad store.
			InputStream in = getAssets().open(KEYSTORE);
			try
			{
				ks.load(in, KEYSTORE_PASSWORD);
			}
			finally
			{
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, KEYSTORE_PASSWORD);
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Only key managers are given; the null trust managers and random source leave those
			// to the platform defaults.
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		}
		catch (Exception e)
		{
			// Every failure, from a missing asset to an unreadable key, ends here and gives null,
			// so callers must check for it.
			Log.v(TAG, "Exception loading the gateway key: " + e.getMessage(), e);
			return null;
		}
	}

	/** reports a game start to the server, so the live feed can list it */
	public void logGameStart(String host, String deviceId, String name, String guid, String source,
	                         String product, String platform, String client)
	{
		HashMap<String, Object> params = new HashMap<String, Object>(16);
		params.put("host", host);
		params.put("device", deviceId);
		params.put("name", name);
		params.put("guid", guid);
		params.put("source", source);
		params.put("product", product);
		params.put("platform", platform);
		params.put("client", client);
		// The player name from the preferences, empty when none is saved.
		params.put("username", PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_name), ""));
		report("/live/startgame", params);
	}

	/** starts the push registration; its id comes back through C2DMReceiver */
	public void updateControllerRegistration()
	{
		C2DMessaging.register(this, C2DM_SENDER);
	}

	/** keeps the push registration id and reports it to the server with who this is */
	public void updateControllerRegistration(String id)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The id is saved before the report so that it is kept even if the background request
		// fails.
		prefs.edit().putString(getString(R.string.pref_c2dm_id), id).commit();
		HashMap<String, Object> params = new HashMap<String, Object>(8);
		params.put("email", prefs.getString(getString(R.string.pref_email), ""));
		params.put("name", prefs.getString(getString(R.string.pref_name), ""));
		params.put("device", getId());
		params.put("registration", id);
		report("/live/register", params);
	}

	/* sends the params to the server in the background, as NetworkService reports SAVE */
	private void report(final String path, final HashMap<String, Object> params)
	{
		// This goes into the caller's map, so every report carries appname without each caller
		// setting it.
		params.put("appname", "synotro");
		// The address is read now, on the calling thread; a saved preference wins over the
		// built-in address, and later changes don't affect a report already queued.
		final String server = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_server), getString(R.string.server_address));
		execute(new Runnable()
		{
			public void run()
			{
				try
				{
					// Failures are only logged; the report is not retried.
					client.executeGet("http://" + server + path, params);
				}
				catch (Exception ex)
				{
					Log.v(TAG, "Exception reporting to server:" + ex.getMessage(), ex);
				}
			}
		});
	}
}
