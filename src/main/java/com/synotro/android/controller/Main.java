/*
 * The tabs use empty placeholder views, and onTabChanged places the real content, one fragment per
 * tab, in R.id.screen. Both services are started and bound in onCreate. The handler receives the
 * NetworkService with code 1 and forgets it with code 2, so network is null until then and every
 * use checks for that. Pushed intents (ACTION_PICK) and shares (ACTION_SEND) come through
 * received(), from both onCreate and onNewIntent. A finished controller session returns counts
 * that are tracked as a Play event.
 */
package com.synotro.android.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MPMetrics;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

/**
 * The home screen: the tabs Start Playing, Find a Game, Live and More. It starts the network and
 * discovery services and opens the pairing and controller screens when NetworkService asks.
 */
public class Main extends FragmentActivity implements TabHost.OnTabChangeListener
{
	static final int DIALOG_LOADING_GAME = 5;
	private static final int REQUEST_CONTROLLER = 1;

	MPMetrics mMPMetrics;
	private DbAdapter db;
	private TabHost tabs;
	private HashMap<String, Class<? extends Fragment>> tabFragments = new HashMap<String, Class<? extends Fragment>>();
	private Intent target;
	private Intent share;
	private NetworkService network;
	private NetworkServiceConnectionImpl networkConnection;
	private DiscoveryServiceConnectionImpl discoveryConnection;

	/* messages from NetworkService and its service connection */
	private Handler msgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				// Attaches this handler to the service and sends any share that arrived before
				// binding; only the latest such share is kept.
				network = (NetworkService)msg.obj;
				network.setHandler(this);
				if (share != null)
				{
					network.push(share);
					share = null;
				}
				break;

			case 2:
				network = null;
				break;

			case 4:
				openController((java.util.Map<?, ?>)msg.obj);
				break;

			case 7:
				// With code 7, an obj of FALSE shows the connectivity dialog and an arg1 of 1
				// shows the Wi-Fi toast; both can happen for one message.
				if (Boolean.FALSE.equals(msg.obj))
					new AlertDialog.Builder(Main.this).setMessage(Html.fromHtml(getString(R.string.message_check_connectivity)))
						.setPositiveButton(R.string.button_ok, null).show();
				if (msg.arg1 == 1)
					Toast.makeText(Main.this, getString(R.string.message_wifi_activate), Toast.LENGTH_LONG).show();
				break;

			case 9:
				Intent pair = new Intent(Main.this, PairInput.class);
				pair.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(pair);
				break;

			case 25:
				// Code 25 relaunches only while a pushed game is pending.
				if (target != null)
					games().relaunchGame();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mMPMetrics = MPMetrics.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		db = new DbAdapter(this);
		db.open();

		setContentView(R.layout.main);
		tabs = (TabHost)findViewById(android.R.id.tabhost);
		tabs.setup();
		addTab("start_playing", R.string.button_start_playing, R.drawable.icon_start_playing, ConsoleListFragment.class);
		addTab("find_a_game", R.string.button_find_a_game, R.drawable.icon_find_a_game, GameListFragment.class);
		addTab("live", R.string.button_live, R.drawable.icon_live, LiveEventsFragment.class);
		addTab("more", R.string.button_more, R.drawable.icon_more, MoreFragment.class);
		tabs.setOnTabChangedListener(this);
		// The listener is set after the tabs are added, so this explicit call adds the first tab's
		// fragment.
		onTabChanged(tabs.getCurrentTabTag());

		// The services are started before binding so they keep running after this activity
		// unbinds.
		startService(new Intent(this, NetworkService.class));
		startService(new Intent(this, DiscoveryService.class));
		networkConnection = new NetworkServiceConnectionImpl(msgHandler);
		bindService(new Intent(this, NetworkService.class), networkConnection, Context.BIND_AUTO_CREATE);
		discoveryConnection = new DiscoveryServiceConnectionImpl(new Handler());
		bindService(new Intent(this, DiscoveryService.class), discoveryConnection, Context.BIND_AUTO_CREATE);

		new Thread(new ConnectivityCheck(this, msgHandler)).start();
		// The intent that created the activity goes through the same path as later ones.
		received(getIntent());
		com.synotro.android.controller.util.WhatsNew.show(this);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		received(intent);
	}

	/* a push names a game to launch; text shared to the app goes to the console */
	void received(Intent intent)
	{
		if (Intent.ACTION_PICK.equals(intent.getAction()))
		{
			target = intent;
			show("find_a_game");
			// When not connected, target stays set for a later code 25 message.
			if (isConnected())
				games().relaunchGame();
		}
		else if (Intent.ACTION_SEND.equals(intent.getAction()))
		{
			// Before binding, the share is parked in share, and a second share replaces the first.
			if (network != null)
				network.push(intent);
			else
				share = intent;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (network != null)
			network.activity_gone();
		networkConnection.close();
		discoveryConnection.close();
		// The connections are closed before unbinding, and the database is closed last, after the
		// metrics are flushed.
		unbindService(networkConnection);
		unbindService(discoveryConnection);
		mMPMetrics.flush();
		db.close();
	}

	private void addTab(String tag, int label, int icon, Class<? extends Fragment> fragment)
	{
		tabFragments.put(tag, fragment);
		tabs.addTab(tabs.newTabSpec(tag).setIndicator(getString(label), getResources().getDrawable(icon))
			.setContent(new TabHost.TabContentFactory()
			{
				public View createTabContent(String tag)
				{
					return new View(Main.this);
				}
			}));
	}

	/* a tab's fragment is made when the tab is first chosen and kept, only the chosen one shown */
	public void onTabChanged(String tag)
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (String t : tabFragments.keySet())
		{
			// Other tabs' fragments are hidden, not removed, so their state survives a tab switch;
			// a fragment is created only the first time its tab is chosen.
			Fragment f = fm.findFragmentByTag(t);
			if (!t.equals(tag))
			{
				if (f != null)
					ft.hide(f);
			}
			else if (f == null)
				ft.add(R.id.screen, Fragment.instantiate(this, tabFragments.get(t).getName()), t);
			else
				ft.show(f);
		}
		/* a push may pick a tab while Main is stopped */
		ft.commitAllowingStateLoss();
		// Runs the transaction now so that games() finds the fragment right after show() switches
		// tabs.
		fm.executePendingTransactions();
	}

	private GameListFragment games()
	{
		// Null until the Find a Game tab has been shown once.
		return (GameListFragment)getSupportFragmentManager().findFragmentByTag("find_a_game");
	}

	/**
	 * Switching to a different tab calls onTabChanged through the listener.
	 */
	void show(String tab)
	{
		tabs.setCurrentTabByTag(tab);
	}

	DbAdapter getDbAdapter()
	{
		return db;
	}

	Intent getTarget()
	{
		return target;
	}

	void clearTarget()
	{
		target = null;
	}

	/**
	 * Also false while the service is unbound.
	 */
	boolean isConnected()
	{
		return network != null && network.isConnected();
	}

	void notifyLaunchFailed(String guid, String name)
	{
		Toast.makeText(this, Html.fromHtml(String.format(getString(R.string.label_error_event_launch_failed), name)), Toast.LENGTH_LONG).show();
	}

	void requestLaunch(String message)
	{
		new AlertDialog.Builder(this).setMessage(Html.fromHtml(message)).setPositiveButton(R.string.button_ok, null).show();
	}

	/* NetworkService hands on the console's SPD: type, format and options of the pad to show */
	void openController(java.util.Map<?, ?> spd)
	{
		Intent i = new Intent(this, Controller.class);
		// type is always set, and becomes the text null when missing; format and options are set
		// only when present, with options passed on as JSON text.
		i.putExtra(Intent.EXTRA_TITLE, String.valueOf(spd.get("type")));
		if (spd.get("format") != null)
			i.putExtra(Intent.EXTRA_UID, spd.get("format").toString());
		if (spd.get("options") != null)
			i.putExtra(Intent.EXTRA_TEXT, JSONValue.toJSONString(spd.get("options")));
		startActivityForResult(i, REQUEST_CONTROLLER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a controller that finished with RESULT_OK and returned data is tracked.
		if (requestCode == REQUEST_CONTROLLER && resultCode == RESULT_OK && data != null)
		{
			JSONObject props = new JSONObject();
			// Read as start and end times; for example {1000, 61000} gives a duration of 60000.
			long[] span = data.getLongArrayExtra(Intent.EXTRA_KEY_EVENT);
			// A JSON error leaves props partly filled, and the Play event is tracked anyway.
			try
			{
				props.put("mode", data.getStringExtra(Intent.EXTRA_SUBJECT));
				// events is 0 when the extra is missing.
				props.put("events", data.getIntExtra(Intent.EXTRA_STREAM, 0));
				if (span != null)
					props.put("duration", span[1] - span[0]);
			}
			catch (JSONException e) { }
			((App)getApplication()).track(mMPMetrics, "Play", props);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == DIALOG_LOADING_GAME)
		{
			ProgressDialog d = new ProgressDialog(this);
			d.setTitle(getString(R.string.title_loading_game));
			d.setMessage(getString(R.string.message_loading_game));
			d.setIndeterminate(true);
			// Cancelable, so the user can dismiss the wait.
			d.setCancelable(true);
			return d;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_settings)
		{
			startActivity(new Intent(this, Preferences.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
