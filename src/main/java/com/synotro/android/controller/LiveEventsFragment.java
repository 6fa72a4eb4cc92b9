/*
 * Shows a live feed of "startgame" events in a list and polls the configured server for new ones
 * every five minutes. onStart hands a SubmissionClient runnable to the App's execute method. The
 * runnable fetches a JSON array and posts RESPONSE or FAILED to msgHandler, so merging,
 * deduplication and adapter updates all happen in the handler's messages. The field latest carries
 * the "since" time from one fetch to the next, and events is the one list behind the adapter. A
 * receiver registered while attached tracks the connection flag and server changes, and a tapped
 * or push-targeted row becomes a launch broadcast or a request to Main.
 */
package com.synotro.android.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class LiveEventsFragment extends ListFragment {

  /**
   * Delay between feed polls (message 54): 5 * 60 * 1000 = 300000 ms.
   */
  private static final long REFRESH_INTERVAL = 5 * 60 * 1000L;
  private static final String TAG = "GameList";

  private static final int RESPONSE = 1;
  private static final int FAILED = 2;

  private boolean attached;
  private LiveEventsAdapter adapter;
  private RelativeLayout root;
  private ListView list;
  private App app;
  private JSONArray events;
  private SubmissionClient submit;
  private boolean connected;
  /**
   * Unix time in seconds sent as the since parameter; after a good response it becomes the newest
   * event's timestamp plus one, so the next poll asks only for newer events.
   */
  private long latest;

  private String server;

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setRetainInstance(false);
    app = null;
    adapter = null;
    events = null;
    submit = null;
    attached = false;
    // First fetch looks back one day: the current second minus 86400.
    latest = System.currentTimeMillis()/1000L - (24 * 60 * 60);
    formatJustNow = null;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Registers the receiver only once, even if onAttach runs again before onDetach.
    if(!attached) {
      IntentFilter f = new IntentFilter();
      f.addAction(App.NOTICE_PREFERENCES_CHANGED);
      getActivity().registerReceiver(receiver, f);
    }
    attached = true;
  }
  @Override
  public void onDetach() {
    super.onDetach();
    getActivity().unregisterReceiver(receiver);
    attached = false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    root = (RelativeLayout)inflater.inflate(R.layout.liveeventlist, container, false);
    list = (ListView)root.findViewById(android.R.id.list);
    return root;
  }
    
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    registerForContextMenu(getListView());
    connected = false;
  }

  @Override
  public void onStart() {
    super.onStart();
    if(app == null)
      app = (App)getActivity().getApplication();
    // A null adapter means no data has been shown yet, so the server preference is read and a
    // first fetch starts; otherwise the kept adapter is put back on the newly created list view.
    if(adapter == null) {
      updatePreferences();
      submit = new SubmissionClient(msgHandler, app.client);
      app.execute(submit);
    }
    else {
      setListAdapter(adapter);
    }
  }
  
  /**
   * server must be set before any SubmissionClient runs, because run() builds its URL from it and
   * checkPreferenceUpdate compares against it.
   */
  void updatePreferences() {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
    server = sharedPrefs.getString(getString(R.string.pref_server), getString(R.string.server_address));
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancels the pending poll and the one-minute repaint so neither fires after the fragment is
    // destroyed.
    msgHandler.removeMessages(54);
    msgHandler.removeMessages(55);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Only the view side is cleared; adapter and events stay so onStart can reattach them without
    // a new fetch.
    setListAdapter(null);
    App.nullViewDrawablesRecursive(root);
    System.gc();
  }

  // RECEIVERS AND HANDLERS

  private BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        processIntent(intent);
      }
  };

  /**
   * Message codes: 47 retries a push launch, RESPONSE and FAILED come from SubmissionClient, 54
   * polls, 55 repaints, 14 sets a row image.
   */
  private Handler msgHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch(msg.what) {
        case 47:
          // this is where we launch games
          relaunchGame();
          break;
        case RESPONSE:
          completeRequest((JSONArray)msg.obj);
          break;
        case FAILED:
          failedRequest();
          break;
        case 54:
          updateEvents();
          break;
        case 55:
          if(adapter != null) adapter.notifyDataSetChanged();
          // Repaints each minute so the relative times in the labels stay current, then schedules
          // itself again; completeRequest removes and restarts this chain so only one runs.
          this.sendEmptyMessageDelayed(55, 60 * 1000);
          break;
        case 14:
          // obj is either a bare ImageView, which gets the default icon, or an array of view,
          // bitmap and tag; the bitmap is used only if the view's tag still equals that tag, since
          // a reused row may now show another item.
          if(ImageView.class.isInstance(msg.obj)) {
            ((ImageView)msg.obj).setImageResource(R.drawable.defaultgameicon);
          } else {
            Object[] parms = (Object[])msg.obj;
            ImageView a = (ImageView)parms[0];
            if(parms[2].equals(a.getTag())) a.setImageBitmap((Bitmap)parms[1]);
          }
          break;
        }
        super.handleMessage(msg);
      }
  };

  // START EVENT HANDLERS
  void updateEvents() {
    // this happens every REFRESH_INTERVAL milliseconds.
    if(app != null) {
      // The response handlers schedule the next poll, so no delay is set here.
      submit = new SubmissionClient(msgHandler, app.client);
      app.execute(submit);
    }
    else {
      // The App is not known yet, so the poll is tried again after one interval.
      msgHandler.sendEmptyMessageDelayed(54, REFRESH_INTERVAL);
    }
  }

  void relaunchGame() {
    // we had to wait for the service to reconnect
    launchGame(((Main)getActivity()).getTarget());
  }

  /**
   * The target's EXTRA_SUBJECT holds an event id that is matched against each item's "id"; while
   * not connected, a non-null target is retried every five seconds through message 47.
   */
  void launchGame(Intent target) {
    // by this time, we have the adapter loaded.
    if(connected) {
      // find the relevant gameid in the adapter, and then fire launch instructions.
      ((Main)getActivity()).clearTarget();
      int c = adapter.getCount();
      String tid = target.getStringExtra(Intent.EXTRA_SUBJECT);
      for(int i=0;i<c;i++) {
        JSONObject jo = adapter.getItem(i);
        if(tid.equals(jo.get("id"))) {
          // just perform the whole click thing so that animations are shown and such.
          // update the metrics for Launching From the Push notification.
          org.json.JSONObject props = new org.json.JSONObject();
          long t = System.currentTimeMillis();
          try {
            props.put("name", jo.get("name").toString());
            props.put("timestamp", t);
            props.put("ht", App.formatDateISO8601(t));
            props.put("url", jo.get("url").toString());
            props.put("guid", jo.get("id").toString());
            props.put("server", PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString(getString(R.string.pref_server), ""));
          // get the source of the notification
          if(target.hasExtra(Intent.EXTRA_KEY_EVENT)) props.put("reason", target.getStringExtra(Intent.EXTRA_KEY_EVENT));
          }
          catch(JSONException e) {}
          ((App)getActivity().getApplication()).track(((Main)getActivity()).mMPMetrics, "LaunchFromPush", props);
          // Performs a real click, which runs onListItemClick and so launch() for this row.
          getListView().performItemClick(adapter.getView(i,null,null),i,adapter.getItemId(i));
          return;
        }
      }
    }
    else {
      // wait a bit, and try again.
      if(target != null) msgHandler.sendEmptyMessageDelayed(47, 5*1000L);
    }
  }

  void failedRequest() {
    // this happens if the feed could not be fetched or parsed
    // try again in 5 minutes
    latest = System.currentTimeMillis()/1000L;
    // Removing first keeps exactly one poll pending.
    msgHandler.removeMessages(54);
    msgHandler.sendEmptyMessageDelayed(54, REFRESH_INTERVAL);
  }

  /**
   * Counter stored under "cnt" in a kept event. Each constructor adds one to count the kept event
   * itself: mutableInt(1) gives 2, the event plus one duplicate.
   */
  class mutableInt {
    public int count;
    mutableInt(int c) { count = c+1; }
    mutableInt(mutableInt u) { count = u.count+1; }
    void increment() {
      count ++;
    }
    void increment(mutableInt u) {
      count += u.count;
    }
    Integer asInt() {
      return new Integer(count);
    }
  }

  /**
  * Checks whether both events have the same user and game.
  * If they do, the count of the second is added to the first.
  */
  boolean isDupeOf(JSONObject ref, JSONObject eq) {
    // first look for user and game
    if(eq.containsKey("user") && ref.containsKey("user") && eq.containsKey("game") && ref.containsKey("game") && ref.get("user").equals(eq.get("user")) && ref.get("game").equals(eq.get("game"))) {
      // these are dupes.
      // if ref, the one that we will keep, doesn't have a count, then first increment it
      if(!ref.containsKey("cnt")) {
        // Merging counts, traced: neither has cnt gives 2; ref none and eq 3 gives 4; ref 2 and eq
        // none gives 3; ref 2 and eq 3 gives 5.
        if(!eq.containsKey("cnt")) {
          ref.put("cnt", new mutableInt(1));
        }
        else {
          ref.put("cnt", new mutableInt((mutableInt)eq.get("cnt")));
        }
      }
      else {
        if(!eq.containsKey("cnt")) {
          ((mutableInt)ref.get("cnt")).increment();
        }
        else {
          ((mutableInt)ref.get("cnt")).increment((mutableInt)eq.get("cnt"));
        }
      }
      return true;
    }
    return false;
  }

  void completeRequest(JSONArray v) {
    // process this and then launch the timeout again. If no events, this will be v.size() == 0
    // events in the json array are latest-first
    // so the latest event is the first member.
    int vl = v.size();
    boolean fq = false;
    // The first response becomes the list as is, even when empty, and is always shown.
    if(events == null) {
      events = v;
      fq = true;
    }
    else {
      if(events != null) {
        // compare list versus what we have
        if(vl > 0) {
          fq = true;
          // the latest event is the 0th event in the new array
          // so just insert it into the head of the events array
          events.ensureCapacity(events.size() + vl + 1);
          // New events are newest-first, so putting them at the front keeps the whole list
          // newest-first; vl then covers the whole list for the dedupe pass.
          events.addAll(0,v);
          vl = events.size();
        }
      }
    }
    // filter for (user,game) and dedupe
    // this is very inefficient, but I expect our list to contain only a few elements.
    if(fq) {
      JSONObject previous = null;
      JSONObject event = null;
      int i;
      // Each event is compared only with the last kept one, so only adjacent runs with the same
      // user and game collapse into their first (newest) event with a summed count; [A, A, B, A]
      // becomes [A with cnt 2, B, A].
      for(i=0;i<vl;i++) {
        event = (JSONObject)events.get(i);
        if(previous == null) {
          previous = event;
        }
        else if(isDupeOf(previous, event)) {
          // update the previous.
          // remove me from the list.
          events.remove(i);
          // and reset my counter.
          i--;
          // After a removal the next event has moved into slot i, so i steps back to examine it
          // and vl shrinks to match the list.
          vl--;
        }
        else {
          previous = event;
        }
      }
      // now dispatch to display.
      fillData();
    }

    // set the alarm
    if(vl > 0) {
      // Item 0 is the newest event, so the next since is its timestamp plus one; a missing or bad
      // timestamp falls back to now.
      try {
        // find the latest and set it.
        latest = Long.parseLong(((JSONObject)events.get(0)).get("timestamp").toString()) + 1L;
      }
      catch(Exception e) {
        latest = System.currentTimeMillis()/1000L;
      }
    }
    else {
      // An empty response or an existing list with no new events sets since to now.
      latest = System.currentTimeMillis()/1000L;
    }
    // Restarts both timers from this response, replacing any that were pending.
    msgHandler.removeMessages(54);
    msgHandler.sendEmptyMessageDelayed(54, REFRESH_INTERVAL);
    msgHandler.removeMessages(55);
    msgHandler.sendEmptyMessageDelayed(55, 60 * 1000);
  }

  void fillData() {
    // render this.
    if(adapter == null) {
      if(getActivity() != null) {
        // The adapter wraps the events list itself, so later prepends and removals on events only
        // need notifyDataSetChanged; if the fragment has no activity, the adapter is built on a
        // later response.
        adapter = new LiveEventsAdapter(getActivity(), R.layout.liveeventrow, events);
        setListAdapter(adapter);
      }
    }
    else {
      adapter.notifyDataSetChanged();
    }
  }

  // END EVENT HANDLERS

  // =================================================================================================
  // START LIST HANDLERS

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    launch(adapter.getItem(position), position);
  }

  // END LIST HANDLERS
  // =================================================================================================

  // =================================================================================================
  // START CUSTOM INTENT HANDLERS
  // =================================================================================================

  void processIntent(Intent i) {
    // The int in EXTRA_INTENT picks the action: 8 rereads the server preference, 12 and 13 set the
    // connected flag that launchGame waits for.
    switch(i.getIntExtra(Intent.EXTRA_INTENT, 0)) {
      case 8:
        checkPreferenceUpdate();
      break;
      case 12:
        connected = true;
      break;
      case 13:
        connected = false;
      break;
    }
  }

  void checkPreferenceUpdate() {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
    String s = sharedPrefs.getString(getString(R.string.pref_server), getString(R.string.server_address));
    // A new server discards the list and adapter, resets the lookback to one day, cancels the
    // pending poll and fetches from the new server.
    if(!server.equals(s)) {
      // server has changed.
      // the other prefs get picked up, but we have to restart the world.
      // clear out the adapter and start up again.
      server = s;
      // restart the submission clock
      latest = System.currentTimeMillis()/1000L - (24 * 60 * 60);
      // With events null, completeRequest treats the next response as a fresh list and fillData
      // builds a new adapter.
      events = null;
      adapter = null;
      msgHandler.removeMessages(54);
      submit = new SubmissionClient(msgHandler, ((App)getActivity().getApplication()).client);
      ((App)getActivity().getApplication()).execute(submit);
    }
  }

  // END CUSTOM EVENT HANDLERS

  // =================================================================================================
  // START TEXT RENDERING FOR LIST - should move this out into a custom view.

  private String formatStartgameSingle;
  private String formatStartgameMultiple;
  private String formatJustNow;

  /*
    This method turns a startgame event into the label shown in the list.
  */
  public CharSequence getDisplayLabel(JSONObject o) {
    try {
      String type = o.get("type").toString();
      if("startgame".equals(type)) {
        // The three formats are loaded together on first use; testing formatJustNow alone is
        // enough, and onCreate resets it so they reload.
        if(formatJustNow == null) {
          formatStartgameSingle = getActivity().getString(R.string.live_format_startgame_single);
          formatStartgameMultiple = getActivity().getString(R.string.live_format_startgame_multiple);
          formatJustNow = getActivity().getString(R.string.live_just_now);
        }
        // we need to extract the timestamp and turn it into a relative time span
        CharSequence ts = formatJustNow;
        long now = System.currentTimeMillis();
        // get the time of this event.
        long evt = Long.parseLong(String.valueOf(o.get("timestamp"))) * 1000;
        if(now > evt) {
          ts = DateUtils.getRelativeTimeSpanString(evt, now, 0, DateUtils.FORMAT_ABBREV_RELATIVE);
        }
        if (ts == null) ts = formatJustNow;
        // Names are HTML-escaped because the result is parsed by Html.fromHtml; the multiple
        // format gets username, gamename, count and time, the single one username, gamename and
        // time.
        String username = TextUtils.htmlEncode(String.valueOf(o.get("username")));
        String gamename = TextUtils.htmlEncode(String.valueOf(o.get("gamename")));
        // figure out whether we should show a single or a multi-user event
        return o.containsKey("cnt") ? Html.fromHtml(String.format(formatStartgameMultiple, username, gamename, ((mutableInt)o.get("cnt")).asInt(), ts)) : Html.fromHtml(String.format(formatStartgameSingle, username, gamename, ts));
      }
    }
    catch(Exception e) {
    Log.v("LiveEventsFragment","===>["+e.getMessage()+"]",e);
    }
    // Other event types, and any failure such as a missing key or an unparsable timestamp, give an
    // empty label.
    return "";
  }

  /**
   * Rows reuse convertView when given and show only the text from getDisplayLabel.
   */
  private class LiveEventsAdapter extends ArrayAdapter<JSONObject> {

    public LiveEventsAdapter(Context context, int textViewResourceId, JSONArray objects) {
      super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      if (v == null) {
        LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.liveeventrow, parent, false);
      }
      JSONObject o = getItem(position);
      TextView tt = (TextView) v.findViewById(R.id.text1);

      tt.setText(getDisplayLabel(o));
      return v;
    }

    @Override
    public long getItemId(int position) {
      // The id is the position, which launchGame passes to performItemClick.
      return position;
    }
  }

  // END TEXT RENDERING FOR LIST
  // =================================================================================================


  void launch(JSONObject game, int position) {
    // see if this was a custom game.
    if(game.containsKey("client")) {
      // Events with a "client" key are not launched over the network; Main gets a message built
      // from the url and name for javascript clients, or from the name alone.
      String name = game.get("gamename").toString();
      String client = game.get("client").toString();
      if("javascript".equals(client)) ((Main)getActivity()).requestLaunch(String.format(getString(R.string.message_custom_game_javascript), game.get("url").toString(), name));
      else ((Main)getActivity()).requestLaunch(String.format(getString(R.string.message_custom_game_nonjavascript), name));
    }
    else {
      // broadcast a launch request for the game.
      Intent networkNotice = new Intent();
      networkNotice.setAction(NetworkService.NETWORK_NOTICE);
      // Code 56 asks for a launch; the game id goes in EXTRA_UID, the row position in
      // EXTRA_KEY_EVENT and the name in EXTRA_SUBJECT.
      networkNotice.putExtra(Intent.EXTRA_INTENT, 56);
      // add the id of the game that we want to launch
      networkNotice.putExtra(Intent.EXTRA_UID, game.get("game").toString());
      networkNotice.putExtra(Intent.EXTRA_KEY_EVENT, position);
      // this guy should also have the name set.
      networkNotice.putExtra(Intent.EXTRA_SUBJECT, game.get("gamename").toString());
      getActivity().sendBroadcast(networkNotice);
    }

  }

  void switchToConsole() {
    // Acts only while attached, when getActivity returns the Main activity.
    if(attached) ((Main)getActivity()).show("start_playing");
  }

  // =================================================================================================
  // START URLCLIENT SERVICE
  private class SubmissionClient implements Runnable {

    /**
     * Both references are dropped by cleanup once the result message is posted.
     */
    private Handler handler;
    private URLClient client;

    SubmissionClient(Handler handler, URLClient client) {
      this.handler = handler;
      this.client = client;
    }

    @Override
    public void run() {
      try {
        // server and latest are read from the fragment when the fetch runs, not when it is
        // created.
        String url = "http://"+server+"/live/feed?accepts=startgame";

        // The since parameter is left out only when latest equals 1.
        if(latest != 1L) url += "&since="+latest;

        String v = client.executeGet(url);

        // Only a body that parses to a JSON array counts as success; a null body, another JSON
        // value or an exception all post FAILED.
        if(v != null) {
          Object o = JSONValue.parse(v.trim());
          if(o != null && JSONArray.class.isInstance(o)) {
            Message msg = Message.obtain();
            msg.what = RESPONSE;
            msg.obj = o;
            handler.sendMessageDelayed(msg, 1);
            cleanup();
            return;
          }
        }
      }
      catch(Exception ex) {
        Log.v(TAG,"Exception fetching url list:" +ex.getMessage(),ex);
      }
      Message msg2 = Message.obtain();
      msg2.what = FAILED;
      handler.sendMessageDelayed(msg2, 1);
      cleanup();
    }

    void cleanup() {
      this.handler = null;
      this.client = null;
    }
  }

  // END URLCLIENT SERVICE
  // =================================================================================================
}
