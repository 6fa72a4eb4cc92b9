/*
 * Shows the catalogue of games fetched from the configured server as a searchable, alphabetically
 * indexed list, with a separate swipeable pane of featured games, and starts a chosen game by
 * broadcasting a push command. onStart runs SubmissionClient, which GETs the list and posts the
 * parsed JSON to msgHandler; completeRequest and fillData then build GamesAdapter and the featured
 * pages. Taps, push targets and broadcast events all end in launch, which reads the shared field
 * last, so callers always set last first. Views, icon bitmaps and the broadcast receiver are set
 * up in onCreateView and released in onDestroyView.
 */
package com.synotro.android.controller;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.synotro.android.controller.util.BounceSwipeView;
import com.synotro.android.controller.util.PageControl;
import com.synotro.android.controller.util.SwipeView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class GameListFragment extends ListFragment implements View.OnClickListener
{
	/**
	 * Message codes that SubmissionClient posts to msgHandler for a parsed response and for any
	 * failure.
	 */
	private static final int RESPONSE = 1;
	private static final int FAILED = 2;
	private static final String TAG = "GameList";

	private ListView list;
	/**
	 * Raw game array from the last successful response; each element is a JSONObject with at least
	 * "name", "id" and "url".
	 */
	private JSONArray games;
	/**
	 * Null until the first response arrives; onStart uses this to choose between fetching the list
	 * and reattaching the existing adapter.
	 */
	private GamesAdapter adapter;
	private EditText search;
	private RelativeLayout root;

	private BounceSwipeView featuredView;
	private PageControl pageControl;
	private Button selectAll, selectFeatured;
	private ViewFlipper panes;
	private RadioGroup paneSelector;

	private String server;
	private String sourceUrl;
	private String sourceFormat;
	/**
	 * Icons keyed by the value of a game's "controller" field, filled by loadBitmaps and emptied
	 * by freeBitmaps.
	 */
	private HashMap<String, Drawable> bitmaps;

	/**
	 * Game most recently chosen; launch reads its fields, and getLast exposes it.
	 */
	private JSONObject last;
	private SwipeView.OnPageChangedListener featuredListener;

	/**
	 * Key under which the filter caches each game's upper-cased name inside the game object
	 * itself.
	 */
	private static final String SEARCH_KEY = "__SEARCHKEY__";

	private SubmissionClient submit;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Not retained, so a recreated activity gets a fresh fragment whose adapter is null and
		// which fetches the list again.
		this.setRetainInstance(false);

		this.adapter = null;
		this.games = null;
		this.submit = null;

		// Only six icons are ever stored, so a small initial capacity is enough.
		this.bitmaps = new HashMap<String, Drawable>(11);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.root = (RelativeLayout)inflater.inflate(R.layout.gamelist, container, false);
		this.search = (EditText) this.root.findViewById(R.id.search);
		this.list = (ListView)this.root.findViewById(android.R.id.list);
		this.panes = (ViewFlipper)this.root.findViewById(R.id.panes);
		this.paneSelector = (RadioGroup)this.root.findViewById(R.id.instructions);

		this.paneSelector.check(R.id.option_featured);
		// Steps the flipper until the featured pane shows; the layout must contain a child with
		// that id or this loop never ends.
		while(this.panes.getCurrentView().getId() != R.id.screen_featured) { this.panes.showNext(); }

		this.selectAll = (Button)this.paneSelector.findViewById(R.id.option_all);
		this.selectFeatured = (Button)this.paneSelector.findViewById(R.id.option_featured);

		this.selectAll.setOnClickListener(this);
		this.selectFeatured.setOnClickListener(this);

		this.featuredView = (BounceSwipeView) this.root.findViewById(R.id.featured_games);
		this.pageControl = (PageControl) this.root.findViewById(R.id.page_control);

		this.featuredListener = new FeaturedLoader();

		this.featuredView.setOnPageChangedListener(this.featuredListener);

		// Icons must exist before any row is drawn, since getIcon reads them from the map.
		this.loadBitmaps();

		IntentFilter filter = new IntentFilter();
		filter.addAction(App.NOTICE_PREFERENCES_CHANGED);

		// The same receiver is registered for both filters; processIntent tells the events apart
		// by their int extra.
		getActivity().registerReceiver(this.receiver, filter);

		IntentFilter noticeFilter = new IntentFilter();
		noticeFilter.addAction(NetworkService.NETWORK_NOTICE);

		getActivity().registerReceiver(this.receiver, noticeFilter);

		return this.root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		this.registerForContextMenu(getListView());
		this.last = null;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if(this.adapter == null)
		{
			this.sourceFormat = getActivity().getString(R.string.label_source);
			// server must be read before sourceUrl is built, and checkPreferenceUpdate later
			// compares against this value.
			this.updatePreferences();

			App app = (App)getActivity().getApplication();

			// The URL is stored in a field because SubmissionClient reads it when it runs rather
			// than taking it as an argument.
			this.sourceUrl = "http://" + this.server + "/live/listsupported?platform=android&versionName=" + app.getVersionName() + "&versionCode=" + app.getVersionCode();
			this.submit = new SubmissionClient(this.msgHandler, app.client);
			app.execute(this.submit);
		}
		else
		{
			// The list view is recreated with the view, so the kept adapter has to be attached
			// again.
			this.setListAdapter(adapter);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Detach the adapter and clear view drawables before recycling the icon bitmaps, so no
		// view is left pointing at a recycled bitmap.
		this.setListAdapter(null);

		App.nullViewDrawablesRecursive(this.root);
		this.freeBitmaps();

		getActivity().unregisterReceiver(this.receiver);
		// Drops any pending retry so relaunchGame cannot run after the view is gone.
		this.msgHandler.removeMessages(47);

		System.gc();
	}

	void relaunchGame()
	{
		// Called from the retry message; fetches the pending target from Main again instead of
		// keeping it here.
		this.launchGame(((Main)this.getActivity()).getTarget());
	}

	void launchGame(Intent target)
	{
		// Needs both a connection and a loaded list; otherwise a non-null target is retried after
		// five seconds through message 47.
		if(((Main)this.getActivity()).isConnected() && this.adapter != null)
		{
			((Main)this.getActivity()).clearTarget();

			JSONObject tgt;
			// Counts through the adapter as currently filtered, so a game hidden by the search
			// text is not found.
			int size = adapter.getCount();
			String subject = target.getStringExtra(Intent.EXTRA_SUBJECT);

			for(int i = 0; i < size; i++)
			{
				tgt = adapter.getItem(i);

				// The intent's subject extra carries the game id to match against each item's
				// "id".
				if(subject.equals(tgt.get("id")))
				{
					org.json.JSONObject props = new org.json.JSONObject();
					long now = System.currentTimeMillis();

					try
					{
						props.put("name", tgt.get("name").toString());
						props.put("timestamp", now);
						props.put("ht", App.formatDateISO8601(now));
						props.put("url", tgt.get("url").toString());
						props.put("guid", tgt.get("id").toString());
						props.put("server", PreferenceManager.getDefaultSharedPreferences
								(getActivity().getBaseContext()).getString(getString(R.string.pref_server), ""));

						if(target.hasExtra(Intent.EXTRA_KEY_EVENT))
						{
							props.put("reason", target.getStringExtra(Intent.EXTRA_KEY_EVENT));
						}
					}
					catch(JSONException xc) {}

					((App)getActivity().getApplication()).track(((Main)this.getActivity()).mMPMetrics, "LaunchFromPush", props);

					// Simulates a tap on the row, which goes through onListItemClick to set last
					// and call launch.
					this.getListView().performItemClick(adapter.getView(i, null, null), i, adapter.getItemId(i));
					break;
				}
			}
		}
		else if(target != null)
		{
			// retry once the connection may be up and the list loaded
			this.msgHandler.sendEmptyMessageDelayed(47, 5000);
		}
	}

	void completeRequest(JSONObject obj)
	{
		// Expects the response to be an object whose "data" member is the game array; without it
		// nothing is shown.
		this.games = (JSONArray) obj.get("data");

		if(this.games != null)
		{
			this.fillData();
		}
	}

	void fillData()
	{
		if(this.adapter == null)
		{
			// The search watcher is added only while no adapter exists, so reloads reuse it;
			// filter always acts on the current adapter.
			this.search.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					filter(s.toString().trim());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {}
			});
		}

		if(this.games != null && this.getActivity() != null)
		{
			// A reload builds a new adapter, which drops any active filter and rebuilds the
			// section index.
			this.adapter = new GamesAdapter(this.getActivity(), R.layout.gamerow, this.games);			
			this.setListAdapter(this.adapter);
			// Featured pages are rebuilt from the same array as the list.
			this.setFeatured(this.games);
		}
	}

	void failedRequest()
	{
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// Position is within the filtered list, which getItem already resolves.
		this.last = adapter.getItem(position);
		this.launch(this.last);
	}

	void alertEmail(JSONObject game)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		// The game name is formatted into an HTML message, and the links in it are made clickable
		// once the dialog is shown.
		builder.setMessage(Html.fromHtml(String.format(this.getString(R.string.message_email_share),
				game.get("name"))))
				.setCancelable(false)
				.setPositiveButton(this.getString(R.string.button_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();

						// Dismissing the dialog takes the user to the console screen in Main.
						GameListFragment.this.switchToConsole();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

		//making links clickable
		((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	void switchToConsole()
	{
		((Main)this.getActivity()).show("start_playing");
	}

	/**
	 * Shown by launch when Main reports no connection.
	 */
	void notConnected(JSONObject game)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setMessage(Html.fromHtml(String.format(this.getString(R.string.message_email_share),
				game.get("name"))))
				.setCancelable(false)
				.setPositiveButton(this.getString(R.string.button_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();

						GameListFragment.this.switchToConsole();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

		//making links clickable
		((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Records a ShareGame tracking event with the user's e-mail preference, device id and server,
	 * then opens any mail app with the game name and URL filled in.
	 */
	void sendShare(JSONObject game)
	{
		org.json.JSONObject props = new org.json.JSONObject();
		long now = System.currentTimeMillis();

		try 
		{
			props.put("mp_name_tag", PreferenceManager.getDefaultSharedPreferences
					(getActivity().getBaseContext()).getString(getString(R.string.pref_email), ""));
			props.put("name", game.get("name").toString());
			props.put("deviceuid", ((App)getActivity().getApplication()).getId());
			props.put("timestamp", now);
			props.put("ht", App.formatDateISO8601(now));
			props.put("url", game.get("url").toString());
			props.put("guid", game.get("id").toString());
			props.put("server", PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString(getString(R.string.pref_server), ""));
		}
		catch (JSONException xc) {}

		((App)this.getActivity().getApplication()).track(((Main)this.getActivity()).mMPMetrics, "ShareGame", props);

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// This MIME type limits the chooser to apps that handle e-mail.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(this.getString(R.string.label_email_title), game.get("name")));
		emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(this.getString(R.string.message_email_body),
						game.get("name"), game.get("url").toString()));

		startActivity(emailIntent);
	}

	void updatePreferences()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getBaseContext());

		// Falls back to the built-in server address when the user has not set one.
		this.server = prefs.getString(this.getString(R.string.pref_server), this.getString(R.string.server_address));
	}

	/**
	 * Created with the fragment, so its messages are handled on the thread that built the
	 * fragment, which lets the background fetch hand results to the views.
	 */
	private Handler msgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case RESPONSE:
					GameListFragment.this.completeRequest((JSONObject)msg.obj);
					break;

				case FAILED:
					GameListFragment.this.failedRequest();
					break;

				// Retry code posted by launchGame after five seconds when it could not launch yet.
				case 47:
					GameListFragment.this.relaunchGame();
					break;

				case 14:
					// A bare ImageView gets the default game icon; otherwise obj is an array of
					// view, bitmap and tag.
					if(ImageView.class.isInstance(msg.obj))
					{
						((ImageView)msg.obj).setImageResource(R.drawable.defaultgameicon);
					}
					else
					{
						Object[] bits = (Object[])msg.obj;
						ImageView iv = (ImageView)bits[0];
						// The bitmap is applied only if the view still carries the same tag, so a
						// view reused for another item keeps its current image.
						if(bits[2].equals(iv.getTag()))
						{
							iv.setImageBitmap((Bitmap)bits[1]);
						}
					}
					break;

				default:
					break;
			}

			super.handleMessage(msg);
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			GameListFragment.this.processIntent(intent);
		}
	};

	void processIntent(Intent intent)
	{
		// Events are told apart by an int in the EXTRA_INTENT extra; an event without it reads as
		// 0 and is ignored.
		switch(intent.getIntExtra(Intent.EXTRA_INTENT, 0))
		{
			case 64:
				// Closes the loading dialog that launch opens.
				this.getActivity().removeDialog(Main.DIALOG_LOADING_GAME);
				break;

			case 8:
				this.checkPreferenceUpdate();
				break;

			case 56:
				// Launch request naming a game by id, with its name for the failure notice.
				this.tryLaunchFromEvent(intent.getStringExtra(Intent.EXTRA_UID), intent.getStringExtra(Intent.EXTRA_SUBJECT));
				break;

			default:
				break;
		}
	}

	void tryLaunchFromEvent(String guid, String gamename)
	{
		// A null id is ignored, with no failure notice.
		if(guid != null)
		{
			// With no adapter the loop is skipped and the launch is reported as failed to Main.
			int size = this.adapter != null ? this.adapter.getCount() : 0;
			JSONObject game;

			for(int j = 0; j < size; j++)
			{
				game = this.adapter.getItem(j);
				if(guid.equals(game.get("id")))
				{
					this.last = game;
					this.launch(this.last);
					return;
				}
			}

			((Main)this.getActivity()).notifyLaunchFailed(guid, gamename);
		}
	}

	void checkPreferenceUpdate()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getBaseContext());
		// this.server must already be set by updatePreferences in onStart for this comparison.
		String server = prefs.getString(this.getString(R.string.pref_server), this.getString(R.string.server_address));

		// Refetches only when the server actually changed; completeRequest then replaces the
		// adapter and the featured pages.
		if(!this.server.equals(server))
		{
			this.server = server;
			this.sourceUrl = "http://" + this.server + "/live/listsupported?platform=android&versionName=" + ((App)getActivity().getApplication()).getVersionName() + "&versionCode=" + ((App)getActivity().getApplication()).getVersionCode();
			this.submit = new SubmissionClient(this.msgHandler, ((App)getActivity().getApplication()).client);
			((App)getActivity().getApplication()).execute(this.submit);
		}
	}

	public JSONObject getLast()
	{
		return this.last;
	}

	void filter(String s)
	{
		if(this.adapter != null)
		{
			// Filtering runs in the background; publishResults swaps the visible items and
			// refreshes the list.
			this.adapter.getFilter().filter(s);
		}
	}

	Drawable getIcon(JSONObject game)
	{
		// Unknown or missing controller values fall back to the mouse icon, e.g. "2button" gives
		// its own icon while any unknown value gives "mouse".
		if(game.containsKey("controller"))
		{
			String value = game.get("controller").toString();

			if(this.bitmaps.containsKey(value))
			{
				return this.bitmaps.get(value);
			}
		}

		// Returns null once freeBitmaps has emptied the map and before loadBitmaps runs again.
		return this.bitmaps.get("mouse");
	}

	void loadBitmaps()
	{
		// decoded afresh: freeBitmaps recycles them, which must not reach the resources' cached drawables
		this.bitmaps.put("1button", new BitmapDrawable(getActivity().getResources(), BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.game_icon_1button)));
		this.bitmaps.put("2button", new BitmapDrawable(getActivity().getResources(), BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.game_icon_2button)));
		this.bitmaps.put("3button", new BitmapDrawable(getActivity().getResources(), BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.game_icon_3button)));
		this.bitmaps.put("4button", new BitmapDrawable(getActivity().getResources(), BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.game_icon_4button)));
		this.bitmaps.put("accmouse", new BitmapDrawable(getActivity().getResources(), BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.game_icon_motion)));
		this.bitmaps.put("mouse", new BitmapDrawable(getActivity().getResources(), BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.game_icon_mouse)));
	}

	void freeBitmaps()
	{
		BitmapDrawable d;
		for(String key : this.bitmaps.keySet())
		{
			d = (BitmapDrawable)this.bitmaps.get(key);
			d.setCallback(null);
			// Recycling frees the pixel memory at once instead of waiting for garbage collection.
			d.getBitmap().recycle();
		}

		// Clearing the map keeps getIcon from handing out recycled bitmaps.
		this.bitmaps.clear();
	}

	String getSource(String source)
	{
		// sourceFormat is the label_source string read in onStart and is expected to take one
		// string argument.
		return String.format(this.sourceFormat, source);
	}

	@Override
	public void onClick(View v)
	{
		if(this.selectAll == v)
		{
			// Cycles the flipper forward until the pane for the chosen option is showing.
			while(this.panes.getCurrentView().getId() != R.id.screen_all) { this.panes.showNext(); }
		}
		else if(this.selectFeatured == v)
		{
			while(this.panes.getCurrentView().getId() != R.id.screen_featured) { this.panes.showNext(); }
		}
		else if(v.getTag() != null && JSONObject.class.isInstance(v.getTag()))
		{
			this.last = (JSONObject)v.getTag();
			this.launch(this.last);
		}
	}

	void setFeatured(JSONArray games)
	{
		int j = games.size();
		RelativeLayout rl;
		ImageView iv;
		TextView tv;
		JSONObject obj;
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.featuredView.getChildContainer().removeAllViews();

		for(int i = 0; i < j; i++)
		{
			obj = (JSONObject) games.get(i);
			// Only games whose "featured" value is the Boolean TRUE instance are shown, and a
			// missing key means not featured.
			if(obj.containsKey("featured") && (Boolean)obj.get("featured") == Boolean.TRUE)
			{
				rl = (RelativeLayout)inflater.inflate(R.layout.featuredgameentry, this.featuredView, false);

				iv = (ImageView) rl.findViewById(R.id.thumbnail);
				// The thumbnail is loaded from a remote URL built from the game id by
				// UrlImageViewHelper.
				UrlImageViewHelper.setUrlDrawable(iv, "https://s3.amazonaws.com/www-synotro/customgames/" + String.valueOf(obj.get("id")) + "/featured.png");

				tv = (TextView) rl.findViewById(R.id.text1);
				tv.setText(String.valueOf(obj.get("name")));

				this.featuredView.addView(rl);
				// Clicks come back to onClick, which launches the game in the tag.
				rl.setOnClickListener(this);
				rl.setTag(obj);
			}
		}

		// Attached after all pages are added, so the page control reflects the final page count.
		this.featuredView.setPageControl(this.pageControl);
	}

	void launch(JSONObject target)
	{
		// Reads this.last rather than its argument, so every caller assigns last before calling.
		if(((Main)this.getActivity()).isConnected())
		{
			Intent intent = new Intent();

			intent.setAction(NetworkService.NETWORK_ACTION);
			intent.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_PUSH);
			intent.putExtra(Intent.EXTRA_UID, this.last.get("id").toString());
			intent.putExtra(Intent.EXTRA_SUBJECT, this.last.get("url").toString());
			if(this.last.containsKey("browser"))
			{
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.last.get("browser").toString());
			}
			intent.putExtra(Intent.CATEGORY_INFO, "all");
			// Reports whether the search filter was active when the game was picked.
			intent.putExtra(Intent.ACTION_SEARCH, this.adapter.isFiltering() ? "yes" : "no");

			if(this.last.containsKey("implementation") && "native".equals(this.last.get("implementation").toString().toLowerCase()))
			{
				// Set only when "implementation" equals "native" ignoring case.
				intent.putExtra(Intent.ACTION_CHOOSER, "native");
			}

			if(this.last.containsKey("skipdetail"))
			{
				Bundle b = new Bundle();

				JSONArray skips = (JSONArray)this.last.get("skipdetail");
				JSONObject skip;
				for(int j = 0; j < skips.size(); j++)
				{
					skip = (JSONObject)skips.get(j);
					// Each skip entry becomes a bundle flag named by its op and value joined, e.g.
					// op "eq" with value "3" gives key "eq3" set to true.
					b.putBoolean(skip.get("op").toString() + skip.get("value").toString(), true);
				}

				intent.putExtra(NetworkService.SKIPDETAIL, b);
			}
			this.getActivity().sendBroadcast(intent);

			// The loading dialog stays until a notice with extra 64 reaches processIntent.
			this.getActivity().showDialog(Main.DIALOG_LOADING_GAME);
			((Main)this.getActivity()).getDbAdapter().updateHistory(this.last);
			
            //send broadcast for the service receiver.
            Intent mIntentNewGame = new Intent();
            mIntentNewGame.setAction(NetworkService.NETWORK_NOTICE);
            // A second broadcast, on the notice action, sends code 24 alongside the push command.
            mIntentNewGame.putExtra(Intent.EXTRA_INTENT, 24);
            this.getActivity().sendBroadcast(mIntentNewGame); 
		}
		else
		{
			// With no connection the game is not sent and a dialog is shown instead.
			this.notConnected(this.last);
		}
	}

	/**
	 * Array adapter over the game array that adds a letter index for fast scrolling and a name
	 * search that swaps in a filtered list.
	 */
	private class GamesAdapter extends ArrayAdapter<JSONObject> implements SectionIndexer
	{
		/**
		 * Parallel arrays: positions[i] is the index where the section labelled labels[i] begins.
		 */
		private int[] positions;
		private String[] labels;

		private Filter filter;
		/**
		 * Null means no filter is active and the full array is shown.
		 */
		private List<JSONObject> filteredItems;

		public GamesAdapter(Context context, int resourceid, JSONArray array)
		{
			super(context, resourceid, array);

			this.filter = null;
			this.filteredItems = null;

			int j = array.size();
			ArrayList<Integer> positionList = new ArrayList<Integer>(j / 10);
			ArrayList<String> labelList = new ArrayList<String>(j / 10);
			JSONObject game;
			// A section starts wherever the upper-cased initial changes, so the array's order
			// decides the sections.
			char current, section = '\0';

			for(int i = 0; i < j; i++)
			{
				game = (JSONObject)array.get(i);
				current = game.get("name").toString().charAt(0);
				// Names starting with a letter are grouped by that letter ignoring case.
				if(Character.isLetter(current))
				{
					current = Character.toUpperCase(current);

					if(current != section)
					{
						section = current;
						positionList.add(i);
						labelList.add(String.valueOf(section));
					}
				}
				else if(section == '\0' || Character.isLetter(section))
				{
					section = current;
					positionList.add(i);
					labelList.add(String.valueOf(section));
				}
			}

			j = positionList.size();
			this.positions = new int[j];
			this.labels = new String[j];

			// Copied into plain arrays because SectionIndexer hands out the labels array directly.
			for(int i = 0; i < j; i++)
			{
				this.positions[i] = positionList.get(i).intValue();
				this.labels[i] = labelList.get(i);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row when the list offers one, so every field below is always set.
			View v = convertView;
			if(v == null)
			{
				LayoutInflater inflater = (LayoutInflater)GameListFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.gamerow, parent, false);
			}

			JSONObject game = this.getItem(position);
			((ImageView)v.findViewById(R.id.thumbnail)).setImageDrawable(GameListFragment.this.getIcon(game));
			((TextView)v.findViewById(R.id.text1)).setText(game.get("name").toString());

			if(game.containsKey("source"))
			{
				Object sourceValue = game.get("source");
				String src = "";

				if(sourceValue != null)
					src = sourceValue.toString().trim();

				// A blank or whitespace-only source clears the line instead of showing an empty
				// label.
				if(!"".equals(src))
				{					
					((TextView)v.findViewById(R.id.text2)).setText(GameListFragment.this.getSource(String.valueOf(sourceValue)));
				}
				else
					((TextView)v.findViewById(R.id.text2)).setText("");
			}
			else
			{
				((TextView)v.findViewById(R.id.text2)).setText("");
			}

			return v;
		}

		public boolean isFiltering()
		{
			return this.filteredItems != null;
		}

		@Override
		public int getCount()
		{
			// While filtering, both count and items come from the filtered list, so positions seen
			// by callers refer to it.
			return this.filteredItems != null ? this.filteredItems.size() : super.getCount();
		}

		@Override
		public JSONObject getItem(int position)
		{
			return this.filteredItems != null ? this.filteredItems.get(position) : super.getItem(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are positions, so they change when the filter changes.
			return position;
		}

		@Override
		public int getPositionForSection(int section)
		{
			// A section past the end gives the last section's index, not its position; with no
			// sections this is -1.
			return section >= this.positions.length ? this.positions.length - 1 : this.positions[section];
		}

		@Override
		public int getSectionForPosition(int position)
		{
			int i;
			// Scans from the end for the last section starting at or before position; e.g. with
			// starts 0, 2, 4 position 3 gives section 1.
			for(i = this.positions.length - 1; i >= 0 && this.positions[i] > position; i--) {}

			return i;
		}

		@Override
		public Object[] getSections()
		{
			return this.labels;
		}

		@Override
		public Filter getFilter()
		{
			if(this.filter == null)
			{
				// Built once and kept, so its last query and cache flag survive between searches.
				this.filter = new Filter()
				{
					String lastquery = "";
					boolean initialized = false;

					@Override
					protected void publishResults(CharSequence constraint, FilterResults results)
					{
						// Null results restore the full list because getCount and getItem fall
						// back to the array.
						GamesAdapter.this.filteredItems = (List<JSONObject>)results.values;
						GamesAdapter.this.notifyDataSetChanged();
					}

					@Override
					protected FilterResults performFiltering(CharSequence constraint) {
						FilterResults results = new FilterResults();

						// An empty query clears the filter without changing lastquery.
						if(constraint != null && constraint.length() != 0)
						{
							String val;
							JSONObject obj;
							// Upper-casing both query and cached names makes the match ignore
							// case.
							String sequence = constraint.toString().toUpperCase();
							LinkedList<JSONObject> filteredResults = new LinkedList<JSONObject>();

							// a query that does not extend the last one may match more items, so search the full list again
							if(!sequence.startsWith(this.lastquery))
							{
								// super reads the full array rather than the current filtered
								// list.
								int size = GamesAdapter.super.getCount();
								for(int i = 0; i < size; i++)
								{
									obj = GamesAdapter.super.getItem(i);

									val = obj.get(GameListFragment.SEARCH_KEY).toString();
									if(val.contains(sequence))
									{
										filteredResults.add(obj);
									}
								}
							}
							else
							{
								// Narrowing searches only the items left by the previous query,
								// which is enough when the new query extends it.
								int size = GamesAdapter.this.getCount();
								for(int i = 0; i < size; i++)
								{
									obj = GamesAdapter.this.getItem(i);
									if(this.initialized)
									{
										val = obj.get(GameListFragment.SEARCH_KEY).toString();
									}
									else
									{
										val = obj.get("name").toString().toUpperCase();
										// The cached name is written into the game object, so it
										// stays there for the adapter's life.
										obj.put(GameListFragment.SEARCH_KEY, val);
									}

									if(val.contains(sequence))
									{
										filteredResults.add(obj);
									}
								}
							}

							this.initialized = true;
							this.lastquery = sequence;
							results.values = filteredResults;
						}
						else
						{
							results.values = null;
						}

						return results;
					}
				};
			}

			return this.filter;
		}
	}

	/**
	 * Listener registered on the featured view; page changes need no action here.
	 */
	private class FeaturedLoader implements SwipeView.OnPageChangedListener
	{

		@Override
		public void onPageChanged(int oldPage, int newPage) {
		}
	}

	/**
	 * Fetches the game list and reports the outcome to the given handler as one RESPONSE or FAILED
	 * message.
	 */
	private class SubmissionClient implements Runnable
	{
		private URLClient client;
		private Handler handler;

		SubmissionClient(Handler handler, URLClient client)
		{
			this.handler = handler;
			this.client = client;
		}

		@Override
		public void run()
		{		
			try
			{
				Message m;
				// Reads sourceUrl when it runs, so a URL changed by checkPreferenceUpdate takes
				// effect on the next fetch.
				String v = client.executeGet(GameListFragment.this.sourceUrl);

				if (v != null)
				{
					// json-simple returns null for text it cannot parse, which falls through to
					// FAILED like a null body.
					Object o = JSONValue.parse(v.trim());
					if (o != null)
					{
						m = Message.obtain();
						m.what = GameListFragment.RESPONSE;
						m.obj = o;
						handler.sendMessageDelayed(m,1);
						// Returning here is what keeps the FAILED message below from also being
						// sent.
						return;
					}
				}

			}
			catch (Exception e) 
			{
				// Any exception is logged and ends in FAILED rather than leaving the thread.
				Log.v(GameListFragment.TAG, "Exception fetching url list:" + e.getMessage(), e);
			}

			Message m = Message.obtain();
			m.what = GameListFragment.FAILED;
			handler.sendMessageDelayed(m,1);
		}
	}

}
