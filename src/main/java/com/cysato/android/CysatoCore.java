/*
 * Runs a single-screen chat between the app user and a remote operator. An intent that carries an
 * app id starts it, it builds its views in code, it stores every message through DbAdapter, and it
 * talks to the server through a RemoteConnection that runs on a one-thread executor. Connection
 * callbacks arrive off the UI thread and become Handler messages, so view changes, retries and
 * notice banners all happen on the main thread in msgHandler. Outgoing lines are saved first,
 * marked queued when sending fails, and resent on each connect. MessagesAdapter renders the stored
 * history with sender grouping and sparse timestamps, and DropDownAnim slides the notice banner in
 * and out.
 */
package com.cysato.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Instantiate this class via an intent, passing in the appid (as KEY_APPID) as well
 * as any other user data you have.
 *
 * The following are supported:
 *
 * KEY_APPID (com.cysato.android.KEY_APPID): String required. Application ID from Cysato.
 * KEY_NAME (com.cysato.android.KEY_NAME): String optional. Default is blank.
 * KEY_EMAIL (com.cysato.android.KEY_EMAIL): String optional. Default is blank.
 * KEY_CONTEXT (com.cysato.android.KEY_CONTEXT): String optional. Default is blank.
 * KEY_LOCATION (com.cysato.android.KEY_LOCATION): String optional. Default is blank. This is a free field. It could also be as latitude and longitude.
 * KEY_LATITUDE (com.cysato.android.KEY_LATITUDE): String optional. Default is blank.
 * KEY_LONGITUDE (com.cysato.android.KEY_LONGITUDE): String optional. Default is blank.
 * KEY_DEVICEID (com.cysato.android.KEY_DEVICEID): String optional. A device identifier. Default is blank.
 *
 */
public final class CysatoCore extends ListActivity implements View.OnClickListener
{
    /**
     * Intent extra keys read in onCreate. KEY_DEVICEID doubles as the property name under which
     * loadDeviceId stores the generated device id.
     */
    public static final String KEY_APPID = "com.cysato.android.KEY_APPID";
    public static final String KEY_NAME = "com.cysato.android.KEY_NAME";
    public static final String KEY_CONTEXT = "com.cysato.android.KEY_CONTEXT";
    public static final String KEY_LOCATION = "com.cysato.android.KEY_LOCATION";
    public static final String KEY_EMAIL = "com.cysato.android.KEY_EMAIL";
    public static final String KEY_LATITUDE = "com.cysato.android.KEY_LATITUDE";
    public static final String KEY_LONGITUDE = "com.cysato.android.KEY_LONGITUDE";
    public static final String KEY_DEVICEID = "com.cysato.android.KEY_DEVICEID";
    public static final String KEY_TITLE = "com.cysato.android.KEY_TITLE";
    public static final String KEY_AWAY_NOTICE = "com.cysato.android.KEY_NOTICE_AWAY";
    public static final String KEY_PRESENT_NOTICE = "com.cysato.android.KEY_NOTICE_PRESENT";
    /**
     * Its value, or DEFAULT_MESSAGE_CONTEXT when absent, is copied into the context of every
     * outgoing ChatMessage.
     */
    static final String KEY_MESSAGE_CONTEXT = "com.cysato.android.MESSAGE_CONTEXT";
    static final String DEFAULT_MESSAGE_CONTEXT = "app";

    /**
     * Message codes for msgHandler. Each must stay distinct, because removeMessages cancels every
     * pending message with a given code.
     */
    private static final int MSG_CONNECT = 1;
    private static final int MSG_DISCONNECT = 2;
    private static final int MSG_RETRY = 3;
    private static final int MSG_UPDATE_CURSOR = 4;
    private static final int MSG_PAUSE = 5;
    private static final int MSG_OPERATOR_ONLINE = 6;
    private static final int MSG_OPERATOR_OFFLINE = 7;
    private static final int MSG_ANNOUNCE_URL = 8;
    private static final int MSG_OPEN_URL = 9;
    private static final int MSG_RECONNECT_FAILED = 10;
    private static final int MSG_HIDE = 11;
    private static final int MSG_SHOW = 12;
    private static final int MSG_SYNC_SCROLL = 13;
    private static final int MSG_ANIMATE_HIDE = 14;
    private static final int MSG_SERVICE_UNAVAILABLE = 15;

    // UI IDs
    private static final int SEND_ID = 100;
    /**
     * View ids that the RelativeLayout rules refer to. getView finds CONTENT_ID and TIMESTAMP_ID
     * again inside each recycled row.
     */
    private static final int TIMESTAMP_ID = 102;
    private static final int CONTENT_ID = 103;
    private static final int MESSAGING_ID = 104;
    private static final int INPUT_BAR_ID = 101;

    private static final long MESSAGE_DURATION = 10000;
    /**
     * 18 hours, 1000*60*60*18 = 64,800,000 ms, which still fits in int arithmetic. Only messages
     * newer than this are subject to the conversation-gap rule in getView; older ones always show
     * a timestamp.
     */
    private static final long ALWAYS_SHOW_TIME_INTERVAL = 1000*60*60*18;
    /**
     * 15 minutes = 900,000 ms. For a recent message, a gap larger than this from the previous row
     * shows its timestamp.
     */
    private static final long MAX_CONVERSATION_TIME_INTERVAL = 1000*60*15;
    /**
     * Delay before the browser opens a pushed URL, so the "Opening ..." toast is seen first.
     */
    private static final long DELAY_OPEN_URL = 5000;
    /**
     * Slide durations handed to DropDownAnim: the banner hides in 1 s and shows in 0.5 s.
     */
    private static final long SLIDE_UP_DURATION = 1000;
    private static final long SLIDE_DOWN_DURATION = 500;

    private static final String TAG = "com.cysato.android.CysatoCore";

    private Button send;
    private EditText input;
    private String appId;
    private String context;
    private String unavailableNotice;

    /**
     * Runs connection attempts one at a time. After onDestroy calls shutdown, isShutdown() is what
     * stops the handler from scheduling more retries.
     */
    private ExecutorService exec;
    /**
     * True while an MSG_RETRY is pending. The text watcher reads it so typing does not start a
     * second attempt on top of a scheduled one.
     */
    private boolean retryScheduled;

    /**
     * Notice banner above the list. It starts GONE and only DropDownAnim changes its height and
     * visibility.
     */
    private TextView messaging;

    private String awayNotice;
    private String presentNotice;
    private String reconnectFailedNotice;
    private BitmapDrawable offline;
    private BitmapDrawable online;
    private BitmapDrawable disconnected;

    private DbAdapter mDbHelper;
    private SimpleCursorAdapter adapter;
    private ListView list;
    /**
     * Cursor column indexes, looked up lazily by the first getView call. A value of -1 in
     * ROW_COL_FROM means they are not loaded yet.
     */
    private int ROW_COL_BODY, ROW_COL_FROM, ROW_COL_TYPE, ROW_COL_CREATED, ROW_COL_REMOTEID, ROW_COL_SENDER;

    /**
     * Built once in onCreate and handed to the connection through hostListener.getUserData.
     */
    private JSONObject userData;
    private String deviceId;

    /**
     * Kept across configuration changes through onRetainNonConfigurationInstance, so a rotation
     * does not open a new connection.
     */
    private RemoteConnection connection;

    /**
     * Banner text colours for operator online, operator offline or failed reconnect, and service
     * unavailable. The row backgrounds use remote_color and local_color.
     */
    private int online_color = Color.parseColor("#009966");
    private int offline_color = Color.parseColor("#A0A0A0");
    private int unavailable_color = Color.parseColor("#CCCC00");
    private int remote_color = Color.parseColor("#F2F2F2");
    private int local_color = Color.WHITE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_RIGHT_ICON);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // load the appid information
        if(!intent.hasExtra(KEY_APPID)) {
            // With no app id the activity finishes and none of the fields below are set. onDestroy
            // checks for a null connection for this case.
            finish();
        } else {
            if(intent.hasExtra(KEY_MESSAGE_CONTEXT))
                context = intent.getStringExtra(KEY_MESSAGE_CONTEXT);
            else
                context = DEFAULT_MESSAGE_CONTEXT;
            appId = intent.getStringExtra(KEY_APPID);
            // buildLayout also creates send, input and list, which later lines in onCreate use.
            RelativeLayout root = buildLayout();
            setContentView(root);
            String title = " - Chat with Admin";
            if(intent.hasExtra(KEY_TITLE))
                title = " - " + intent.getStringExtra(KEY_TITLE);
            setTitle("Cysato" + title);
            // Look for the away and reachable notices
            awayNotice = "We're not here right now, but let us know how we can help and we'll get back to you as soon as possible!";
            if(intent.hasExtra(KEY_AWAY_NOTICE))
                awayNotice = intent.getStringExtra(KEY_AWAY_NOTICE);
            presentNotice = "Talk to us: we're here to help!";
            if(intent.hasExtra(KEY_PRESENT_NOTICE))
                presentNotice = intent.getStringExtra(KEY_PRESENT_NOTICE);
            reconnectFailedNotice = "An error occured connecting to the chat server: please verify that your network connection is up.";
            unavailableNotice = "Cysato chat service is currently unavailable: please try again later.";
            // The icons must be decoded before the disconnected icon is installed on the next
            // line.
            buildDrawables();
            getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, disconnected);

		// After a rotation the previous instance hands over its live connection. endTransition
		// gives it this instance's listener, because the old listener points at the destroyed
		// activity.
		connection = (RemoteConnection) getLastNonConfigurationInstance();
		if(connection == null)
			connection = new RemoteConnection(hostListener);
		else
			connection.endTransition(hostListener);

            retryScheduled = false;

            // handle the rest of the user data
            mDbHelper = new DbAdapter(this);
            // The database must be open before loadDeviceId, which reads and writes a stored
            // property.
            mDbHelper.open();
            loadDeviceId(); // load the device identifier
            // Device fields are always added. Intent fields are added only when present. Any
            // exception from put is swallowed, so the connection may receive partial data.
            userData = new JSONObject();
            try
            {
                userData.put("com.cysato.locale", getResources().getConfiguration().locale.getCountry());
                userData.put("com.cysato.model", android.os.Build.MODEL);
                userData.put("com.cysato.version", System.getProperty("os.version"));
                userData.put("com.cysato.version.incremental", String.valueOf(Build.VERSION.INCREMENTAL));
                userData.put("com.cysato.api", android.os.Build.VERSION.SDK_INT);
                userData.put("com.cysato.devicename", android.os.Build.DEVICE);
                userData.put("com.cysato.product", android.os.Build.PRODUCT);
                if(intent.hasExtra(KEY_NAME))
                    userData.put("com.cysato.name", intent.getStringExtra(KEY_NAME));
                if(intent.hasExtra(KEY_CONTEXT))
                    userData.put("com.cysato.context", intent.getStringExtra(KEY_CONTEXT));
                if(intent.hasExtra(KEY_DEVICEID))
                    userData.put("com.cysato.deviceid", intent.getStringExtra(KEY_DEVICEID));
                if(intent.hasExtra(KEY_LOCATION))
                    userData.put("com.cysato.location", intent.getStringExtra(KEY_LOCATION));
                if(intent.hasExtra(KEY_EMAIL))
                    userData.put("com.cysato.email", intent.getStringExtra(KEY_EMAIL));
                if(intent.hasExtra(KEY_LATITUDE))
                    userData.put("com.cysato.latitude", intent.getStringExtra(KEY_LATITUDE));
                if(intent.hasExtra(KEY_LONGITUDE))
                    userData.put("com.cysato.longitude", intent.getStringExtra(KEY_LONGITUDE));
            }
            catch(Exception e) {}
            // finally, set up the remaining widgets (and the executor service)
            send.setOnClickListener(this);
            // A single thread means repeated exec.execute(connection) calls run one after another,
            // never at the same time.
            exec = Executors.newFixedThreadPool(1);

            // A null adapter makes the first onResume build it through fillData. A -1 in
            // ROW_COL_FROM makes getView reload all the column indexes.
            adapter = null;
            ROW_COL_REMOTEID = ROW_COL_CREATED = ROW_COL_BODY = ROW_COL_FROM = -1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancels a pause that is still pending, so a pause-and-resume shorter than one second
        // keeps the retry loop alive.
        msgHandler.removeMessages(MSG_PAUSE);

        // When not connected, the first retry runs almost at once and then reschedules itself
        // every 30 s until connected.
        if(!connection.connected()) {
            Toast.makeText(this, "Connecting...", Toast.LENGTH_LONG).show();
            msgHandler.sendEmptyMessageDelayed(MSG_RETRY, 1);
            retryScheduled = true;
        }
        else {
            getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, online);
            send.setEnabled(true);
            // Already connected, for example with a connection carried over from the previous
            // instance: the connection is run again on the executor and any retry is cancelled.
            exec.execute(connection);
            send.setEnabled(true);
            input.requestFocus();
            msgHandler.removeMessages(MSG_RETRY);
            retryScheduled = false;
        }
        // Lets load any historical messages
        if(adapter == null)
            fillData();
        else {
            setListAdapter(adapter);
            list.setSelection(adapter.getCount() - 1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Retries are cancelled one second after pausing, through MSG_PAUSE, unless onResume
        // removes that message first.
        msgHandler.sendEmptyMessageDelayed(MSG_PAUSE, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // nothing was set up if onCreate finished early without an appid
        if(connection == null)
            return;

        // Skips disconnecting while the connection is being handed to the next instance
        // (startTransition was called in onRetainNonConfigurationInstance).
        if(!connection.isTransitioning() && connection.connected())
            connection.disconnect();

        // After shutdown, isShutdown() is true, which stops MSG_DISCONNECT, MSG_RETRY and
        // MSG_RECONNECT_FAILED from scheduling further attempts.
        exec.shutdown();
        // Drops every pending message, including a delayed URL open and the banner timers, so none
        // runs against a destroyed activity.
        msgHandler.removeCallbacksAndMessages(null);
        retryScheduled = false;

        mDbHelper.close();
    }

    private RelativeLayout buildLayout() {
        // Builds the screen: the input bar is pinned to the bottom, the banner to the top, and the
        // list fills the space between them.
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.WHITE);

        RelativeLayout inputBar = new RelativeLayout(this);
        // The id is needed because the list's ABOVE rule refers to the input bar.
        inputBar.setId(INPUT_BAR_ID);
        inputBar.setBackgroundResource(android.R.drawable.bottom_bar);
        inputBar.setPadding(0,0,0,0);
        RelativeLayout.LayoutParams inputBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        inputBarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        inputBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        inputBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(inputBar, inputBarParams);

        send = new Button(this);
        send.setText("Send");
        send.setId(SEND_ID);
        // Send stays disabled until MSG_CONNECT, or onResume finding a live connection, enables
        // it.
        send.setEnabled(false);
        RelativeLayout.LayoutParams sendParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sendParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        sendParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sendParams.setMargins(5,5,5,5);
        inputBar.addView(send, sendParams);

        input = new EditText(this);
        input.setMaxLines(1);
        input.setHint("Type message");

        RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        inputParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        inputParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        inputParams.setMargins(5,5,0,5);
        // Placing the input LEFT_OF the send button lets it take the rest of the bar's width.
        inputParams.addRule(RelativeLayout.LEFT_OF, send.getId());
        inputBar.addView(input, inputParams);

        // Typing triggers a connection attempt when none is running or scheduled.
        input.addTextChangedListener(textWatcher); // reconnect when the user starts typing
        // Add notice banner
        messaging = new TextView(this);
        messaging.setId(MESSAGING_ID);
        messaging.setVisibility(View.GONE);
        messaging.setTextSize(20.0f);
        RelativeLayout.LayoutParams messagingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        messagingParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        messagingParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        messagingParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        messagingParams.setMargins(5,5,0,0);
        root.addView(messaging, messagingParams);

        list = new ListView(this);
        // ListActivity finds its list by android.R.id.list, so setListAdapter works only with this
        // id.
        list.setId(android.R.id.list);
        list.setBackgroundColor(Color.WHITE);
        list.setCacheColorHint(Color.WHITE);
        list.setDivider(new ColorDrawable(Color.WHITE));
        list.setDividerHeight(0);
        // Auto-scroll is the default. The handler turns it off while the banner animates, and
        // MSG_SYNC_SCROLL turns it back on.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        listParams.addRule(RelativeLayout.BELOW, MESSAGING_ID);
        listParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        listParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        listParams.addRule(RelativeLayout.ABOVE, INPUT_BAR_ID);
        // While the banner is GONE, the BELOW rule falls back to the parent's top edge, so the
        // list reaches the top.
        listParams.alignWithParent = true;
        root.addView(list, listParams);

        return root;
    }

    private RelativeLayout buildMessageLayout() {
        // Builds one chat row: the message text with the timestamp below it. getView finds both
        // children again by id.
        RelativeLayout messageBar = new RelativeLayout(this);

        TextView content = new TextView(this);
        content.setId(CONTENT_ID);
        content.setTextColor(Color.BLACK);
        content.setTextSize(18.0f);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        contentParams.setMargins(0, 0, 0, 3);
        messageBar.setPadding(5,0,5,0);
        messageBar.addView(content, contentParams);

        TextView timestamp = new TextView(this);
        timestamp.setId(TIMESTAMP_ID);
        timestamp.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams timestampParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        timestampParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        timestampParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        timestampParams.addRule(RelativeLayout.BELOW, CONTENT_ID);
        messageBar.addView(timestamp, timestampParams);

        return messageBar;
    }

    void loadDeviceId() {
        // do we have a deviceid?
        deviceId = mDbHelper.getProperty(KEY_DEVICEID);
        if(deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            mDbHelper.saveProperty(KEY_DEVICEID, deviceId);
        }
    }

    private void fillData() {
        Cursor msgHistory;
        // History is ordered by _created ascending, oldest first. A managed cursor is deactivated
        // and requeried along with the activity lifecycle.
        msgHistory = mDbHelper.fetchAllMessages("_created ASC");
        startManagingCursor(msgHistory);

        // The mappings are empty because getView fills the row views itself. The layout id 0 is
        // never inflated, since getView always builds rows in code.
        String[] from = new String[] { };
        int[] to = new int[] { };

        adapter = new MessagesAdapter(this, 0, msgHistory, from, to);
        // After every data change, such as the requery in MSG_UPDATE_CURSOR, the list jumps to the
        // newest row.
        adapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        list.setSelection(adapter.getCount() - 1);
                    }
                });
        setListAdapter(adapter);
        list.setSelection(adapter.getCount() - 1);
    }

    void processChatMessage(ChatMessage m) {
        // Called from onMessage on the connection's thread. The database write happens there, and
        // the cursor refresh is posted so the adapter is touched only on the main thread.
        mDbHelper.saveMessage(m);
        msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
    }

    void buildDrawables() {
        // Decodes the embedded image bytes into the three status icons shown in the title bar.
        online = new BitmapDrawable(BitmapFactory.decodeByteArray(BinaryResources.online_png, 0, BinaryResources.online_png.length));
        offline = new BitmapDrawable(BitmapFactory.decodeByteArray(BinaryResources.offline_png, 0, BinaryResources.offline_png.length));
        disconnected = new BitmapDrawable(BitmapFactory.decodeByteArray(BinaryResources.disconnected_png, 0, BinaryResources.disconnected_png.length));
    }

    public void onClick(View v) {
        if(v == send) {
            // Whitespace-only input is trimmed to empty and ignored.
            String line = input.getText().toString().trim();
            if(line.length() > 0) {
                ChatMessage m = new ChatMessage();
                m.type = "msg";
                m.context = context;
                m.body = line;
                m.from = "Me";
                // The remote id "_" marks a locally written message. getView uses it to choose the
                // "Me" label and the local background.
                m.remoteId = "_";
                // The sender is this device's id. getView groups consecutive rows by comparing
                // senders.
                m.sender = deviceId;
                m.created = new Time();
                m.created.set(System.currentTimeMillis());
                m.queued = ChatMessage.NOT_QUEUED;
                // The message is stored either way. If sending fails it is marked QUEUED, and
                // sendQueuedMessages retries it on the next connect.
                if(!connection.sendTextMessage(line))
                {
                    m.queued = ChatMessage.QUEUED;
                }
                mDbHelper.saveMessage(m);
                msgHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURSOR, 1);
                input.setText("");
            }
        }
    }

    void sendQueuedMessages()
    {
        if(mDbHelper.isOpen())
        {
            Cursor queuedMessages = mDbHelper.fetchQueuedMessages();
            if(queuedMessages!=null)
            {
                if(queuedMessages.moveToFirst())
                {
                    do
                    {
                        ChatMessage m = mDbHelper.loadMessage(queuedMessages);
                        if(connection.sendTextMessage(m.body))
                        {
                            m.queued = ChatMessage.NOT_QUEUED;
                            mDbHelper.saveMessage(m);
                        }
                    }
                    while(queuedMessages.moveToNext());
                }
                queuedMessages.close();
            }
        }
    }

    // install a crash handler as the default uncaught exception handler
    public static void setup(Context app, String appid, String deviceid, String email)
    {
        // Runs the handler once straight away, then makes it the process-wide default uncaught
        // exception handler. This works without starting the activity.
        CrashReportHandler crashReportHandler = new CrashReportHandler(app, appid, deviceid, email);
        crashReportHandler.run();
        Thread.setDefaultUncaughtExceptionHandler(crashReportHandler);
    }

    /**
     * Callbacks from the connection. The ones that change state only post handler messages, so all
     * UI work runs on the main thread. The getters supply the identity and user data the
     * connection reads.
     */
    private RemoteConnection.Host hostListener = new RemoteConnection.Host() {
        @Override
        public void onConnect() { msgHandler.sendEmptyMessageDelayed(MSG_CONNECT, 1); }

        @Override
        public void onDisconnect(int code, String reason, boolean remote) { msgHandler.sendEmptyMessageDelayed(MSG_DISCONNECT, 1); }

        @Override
        public void onReconnectFailed(int code, String reason, boolean remote) { msgHandler.sendEmptyMessageDelayed(MSG_RECONNECT_FAILED, 1); }

        @Override
        public String getAppId() { return appId; }

        @Override
        public String getDeviceId() { return deviceId; }

        @Override
        public String getPlatform() { return "android"; }

        @Override
        public String getVersion() { return String.valueOf(android.os.Build.VERSION.SDK_INT); }

        @Override
        public JSONObject getUserData() { return userData; }

        @Override
        public void onMessage(ChatMessage m) { processChatMessage(m); }

        @Override
        public void authError(String message) {}

        public void onOperatorOnline()
        {
            msgHandler.sendEmptyMessageDelayed(MSG_OPERATOR_ONLINE, 1);
        }

        public void onOperatorOffline()
        {
            msgHandler.sendEmptyMessageDelayed(MSG_OPERATOR_OFFLINE, 1);
        }

        public void onUrl(String url)
        {
            Message m = Message.obtain();
            m.what = MSG_OPEN_URL;
            m.obj = url;
            msgHandler.sendMessageDelayed(m, DELAY_OPEN_URL);
            m = Message.obtain();
            m.what = MSG_ANNOUNCE_URL;
            m.obj = url;
            msgHandler.sendMessageDelayed(m, 1);
        }

        public void onAuthFailed(Exception e)
        {
            msgHandler.sendEmptyMessageDelayed(MSG_RECONNECT_FAILED, 1);
        }

        public void onServiceUnavailable()
        {
            msgHandler.sendEmptyMessageDelayed(MSG_SERVICE_UNAVAILABLE, 1);
        }
    };

    /**
     * A Handler built without a Looper binds to the constructing thread, which is the main thread
     * for an activity field. handleMessage therefore runs on the UI thread.
     */
    private Handler msgHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_CONNECT:
                    // Queued messages are flushed before the UI is enabled, then any pending retry
                    // is cancelled.
                    sendQueuedMessages();
                    send.setEnabled(true);
                    input.requestFocus();
                    removeMessages(MSG_RETRY);
                    retryScheduled = false;
                    break;

                case MSG_DISCONNECT:
                    send.setEnabled(false);
                    getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, disconnected);
                    // Retries in 30 s unless onDestroy has shut the executor down.
                    if(!exec.isShutdown()) {
                        sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    }
                    break;

                case MSG_SERVICE_UNAVAILABLE:
                    // No retry is scheduled for this case. The yellow notice slides in after 100
                    // ms.
                    send.setEnabled(false);
                    getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, disconnected);
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    messaging.setTextColor(unavailable_color);
                    Message m = Message.obtain();
                    m.what = MSG_SHOW;
                    m.obj = unavailableNotice;
                    sendMessageDelayed(m, 100);
                    break;

                case MSG_RETRY:
                    // A self-rescheduling loop: while the activity is alive and not connected,
                    // each tick submits the connection and books another tick 30 s later. It stops
                    // on the first tick that finds the connection up or the executor shut down.
                    if(!exec.isShutdown() && !connection.connected())
                    {
                        exec.execute(connection);
                        sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    }
                    else
                    {
                        retryScheduled = false;
                    }
                    break;

                case MSG_UPDATE_CURSOR:
                    // Requerying picks up rows saved by onClick or processChatMessage. The notify
                    // call reaches the observer in fillData, which scrolls to the bottom.
                    adapter.getCursor().requery();
                    adapter.notifyDataSetChanged();
                    break;

                case MSG_PAUSE:
                    // Runs one second after onPause: it stops the retry loop while the activity is
                    // in the background.
                    removeMessages(MSG_RETRY);
                    retryScheduled = false;
                    break;

                case MSG_OPERATOR_ONLINE:
                    // The online icon and a green notice are shown. Auto-scroll is off until the
                    // banner animation ends.
                    getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, online);
                    messaging.setTextColor(online_color);
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    m = Message.obtain();
                    m.what = MSG_SHOW;
                    m.obj = presentNotice;
                    sendMessageDelayed(m, 100);
                    break;

                case MSG_OPERATOR_OFFLINE:
                    getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, offline);
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    messaging.setTextColor(offline_color);
                    m = Message.obtain();
                    m.what = MSG_SHOW;
                    m.obj = awayNotice;
                    sendMessageDelayed(m, 100);
                    break;

                case MSG_ANNOUNCE_URL:
                    Toast.makeText(CysatoCore.this, "Opening " + msg.obj + "...", Toast.LENGTH_LONG).show();
                    break;

                case MSG_OPEN_URL:
                    try
                    {
                        // Any exception, such as no activity able to handle the URI or a malformed
                        // URL, is silently ignored.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.obj.toString()));
                        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        browserIntent.setComponent(null);
                        startActivity(browserIntent);
                    }
                    catch(Exception ee) {}
                    break;

                case MSG_RECONNECT_FAILED:
                    getWindow().setFeatureDrawable(Window.FEATURE_RIGHT_ICON, offline);
                    if(!exec.isShutdown()) {
                        // Removing before rescheduling leaves exactly one retry pending, even if
                        // the loop was already running.
                        removeMessages(MSG_RETRY);
                        sendEmptyMessageDelayed(MSG_RETRY, 30000);
                        retryScheduled = true;
                    }
                    messaging.setTextColor(offline_color);
                    m = Message.obtain();
                    m.what = MSG_SHOW;
                    m.obj = reconnectFailedNotice;
                    sendMessageDelayed(m, 1);
                    break;

                case MSG_HIDE:
                    // Timeline: MSG_SHOW at t=0 posts this at 8000 ms, this posts MSG_ANIMATE_HIDE
                    // at 10000 ms, and the 1 s slide-up ends near 11000 ms.
                    removeMessages(MSG_SHOW);
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    sendEmptyMessageDelayed(MSG_ANIMATE_HIDE, 2000);
                    break;

                case MSG_ANIMATE_HIDE:
                    messaging.startAnimation(new DropDownAnim(messaging, 0, false, SLIDE_UP_DURATION));
                    break;

                case MSG_SHOW:
                    // A new notice cancels the pending hide timers, so each notice gets its own
                    // full 8 s. The text is parsed as HTML; 100 is only a provisional target
                    // height that DropDownAnim later replaces with the measured one.
                    removeMessages(MSG_HIDE);
                    removeMessages(MSG_ANIMATE_HIDE);
                    messaging.setText(Html.fromHtml(msg.obj.toString()));
                    messaging.startAnimation(new DropDownAnim(messaging, 100, true, SLIDE_DOWN_DURATION));
                    sendEmptyMessageDelayed(MSG_HIDE, 8000);
                    break;

                case MSG_SYNC_SCROLL:
                    // Posted by DropDownAnim one second after a slide finishes, to restore
                    // auto-scroll.
                    list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    break;
            }
        }
    };

    /**
     * Typing starts an attempt only when no retry is scheduled and the connection is neither
     * connected nor connecting. This prevents duplicate runs queuing on the executor.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Handle reconnect
            if(!retryScheduled && !connection.connected() && !connection.connecting())
                exec.execute(connection);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };

    int getMessagingHeight()
    {
        // Full text height plus padding plus 20 px. For example, 2 lines of height 30 with no
        // padding give 2*30+0+0+20 = 80.
        return (messaging.getLineCount()*messaging.getLineHeight())+messaging.getPaddingBottom()+messaging.getPaddingTop()+20;
    }

    @Override
	public Object onRetainNonConfigurationInstance() {
		// Marks the connection as in transition, so this instance's onDestroy does not disconnect
		// it. The next instance's onCreate receives it and calls endTransition.
		connection.startTransition();
		return connection;
    }

    class MessagesAdapter extends SimpleCursorAdapter
    {
        long lastTime;
        /**
         * Context used for DateUtils formatting of timestamps.
         */
        Context c;

        MessagesAdapter(Context c, int layout, Cursor msgHistory, String[] from, int[] to)
        {
            super(c, layout, msgHistory, from, to);
            this.c = c;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null) {
                v = buildMessageLayout();
            }

            Cursor cursor = getCursor();
            // The cursor is moved to this row, then to its neighbours. Every field of the current
            // row must be read before those moves.
            cursor.moveToPosition(position);

            TextView content = v.findViewById(CONTENT_ID);
            TextView timestamp = v.findViewById(TIMESTAMP_ID);
            // Indexes are looked up on first use and shared by all rows until onCreate resets
            // ROW_COL_FROM to -1.
            if(ROW_COL_FROM == -1)
            {
                ROW_COL_TYPE = cursor.getColumnIndex("_type");
                ROW_COL_FROM = cursor.getColumnIndex("_from");
                ROW_COL_BODY = cursor.getColumnIndex("_body");
                ROW_COL_CREATED = cursor.getColumnIndex("_created");
                ROW_COL_REMOTEID = cursor.getColumnIndex("_rid");
                ROW_COL_SENDER = cursor.getColumnIndex("_sender");
            }
            // Name and body are HTML-escaped before being wrapped in tags, so a body such as "<b>"
            // is shown literally.
            String from = TextUtils.htmlEncode(cursor.getString(ROW_COL_FROM));
            String type = cursor.getString(ROW_COL_TYPE);
            String body = TextUtils.htmlEncode(cursor.getString(ROW_COL_BODY));
            String remoteId = cursor.getString(ROW_COL_REMOTEID);
            String sender = cursor.getString(ROW_COL_SENDER);
            long created = cursor.getLong(ROW_COL_CREATED);
            String nextSender = null, lastSender = null;
            long lastCreated = -1l;
            // Only the next row's sender is needed, to decide whether this row ends a run from the
            // same sender.
            if((position+1) < getCursor().getCount()) {
                cursor.moveToPosition(position+1);
                nextSender = cursor.getString(ROW_COL_SENDER);
            }
            if(position > 0) {
                cursor.moveToPosition(position - 1);
                lastSender = cursor.getString(ROW_COL_SENDER);
                lastCreated = cursor.getLong(ROW_COL_CREATED);
            }

            // Only rows written by onClick carry remote id "_".
            boolean local = "_".equals(remoteId);
            // A non-null sender is required here. lastSender is null on the first row, so that row
            // never counts as a repeat.
            boolean repeatSender = sender.equals(lastSender);
            String txt = null;

            // In a run of "msg" rows from one sender, only the first gets a bold "Name: " prefix
            // ("Me" for local rows); the rest show the bare body.
            if("msg".equals(type)) {
                if(repeatSender) {
                    txt = body;
                    // reset the margins
                    ((RelativeLayout.LayoutParams)content.getLayoutParams()).setMargins(0,0,0,0);
                } else {
                    if(local) txt = "<b>Me: </b>" + body; else txt = "<b>" + from + ": </b>" + body;
                }
            }
            else if("url".equals(type))
            {
                if(!repeatSender) {
                    txt = "<i>[" + from + "] Opening " + body + "</i>";
                    // reset the margins
                    ((RelativeLayout.LayoutParams)content.getLayoutParams()).setMargins(0,0,0,0);
                }
                else txt = "<i>Opening " + body + "</i>";
            }
            // Only "msg" and "url" rows set the content text.
            if(txt != null) {
                content.setText(Html.fromHtml(txt));
            }

            if(local)
                v.setBackgroundColor(local_color);
            else
                v.setBackgroundColor(remote_color);

            // The timestamp appears only under the last row of a run from one sender. Past 18
            // hours, or on the first row, it always shows. Otherwise it shows only after a gap of
            // more than 15 minutes: a previous row at 10:00 and this one at 10:20 shows it; at
            // 10:10 it is hidden.
            if(sender.equals(nextSender))
            {
                timestamp.setVisibility(View.GONE);
            }
            else if(position != 0 && (System.currentTimeMillis()-created) <= ALWAYS_SHOW_TIME_INTERVAL)
            {
                // recent message: only show a date if the previous message was more than 15 min earlier
                if((created-lastCreated) > MAX_CONVERSATION_TIME_INTERVAL)
                {
                    // Relative time at minute resolution, such as "5 mins ago", switching to an
                    // absolute date after one week.
                    timestamp.setText(DateUtils.getRelativeDateTimeString(c, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    timestamp.setVisibility(View.VISIBLE);
                }
                else
                {
                    timestamp.setVisibility(View.GONE);
                }
            } else {
                timestamp.setText(DateUtils.getRelativeDateTimeString(c, created, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                timestamp.setVisibility(View.VISIBLE);
            }

            return v;
        }
    }

    public class DropDownAnim extends Animation
    {
        int targetHeight;
        View view;
        boolean down;
        int state;

        public DropDownAnim(View view, int targetHeight, boolean down, long duration)
        {
            this.view = view;
            this.down = down;
            state = 0;
            setDuration(duration);
            // For a slide-up, the starting height is the view's height at the moment the animation
            // is created.
            if(down)
                this.targetHeight = targetHeight;
            else
                this.targetHeight = view.getHeight();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // interpolatedTime runs from 0 to 1. Going down with target 100, a value of 0.5 gives
            // height 50; going up from 80, 0.25 gives 60.
            int newHeight;
            if (down) {
                newHeight = (int) (targetHeight * interpolatedTime);
            } else {
                newHeight = (int) (targetHeight * (1 - interpolatedTime));
            }
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
            if(down)
            {
                // State 0: not yet shown. State 1: visible but not yet laid out, so the line count
                // is 0. State 2: the target has been replaced by the measured height, for example
                // 80 instead of the provisional 100.
                if(state==0 && newHeight > 0)
                {
                    state = 1;
                    view.setVisibility(View.VISIBLE);
                }
                else if(state == 1)
                {
                    // we're now waiting for the layout phase to complete
                    int lineCount = ((TextView)view).getLineCount();
                    if(lineCount != 0)
                    {
                        state = 2;
                        targetHeight = getMessagingHeight();
                    }
                }
                // Once the height reaches the target, auto-scroll is restored one second later.
                if(newHeight >= targetHeight)
                {
                    // resync the scroll
                    CysatoCore.this.msgHandler.sendEmptyMessageDelayed(MSG_SYNC_SCROLL, 1000);
                }
            }
            else
            {
                // The view becomes GONE only at exactly 0, so the list can reclaim the space at
                // the top.
                if(newHeight == 0)
                {
                    view.setVisibility(View.GONE);
                    CysatoCore.this.msgHandler.sendEmptyMessageDelayed(MSG_SYNC_SCROLL, 1000);
                }
            }
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
