/*
 * Lists consoles stored in the local database and lets the user connect to, disconnect from or
 * forget them by broadcasting commands to the network and discovery services. Rows whose guid is
 * currently reported as reachable are shown green, and the rest are shown red. Both broadcast
 * receivers feed processIntent, which updates three pieces of shared state: the live console map
 * keyed by guid, the connected guid in current, and the dialog fields. It then rebuilds or redraws
 * the merged list. fillData must run again whenever the live map changes, because it re-partitions
 * the database rows by membership in that map. Dialogs read failedName and target, so those fields
 * are always set before each removeDialog and showDialog pair.
 */
package com.synotro.android.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MPMetrics;
import com.synotro.android.controller.util.MergeAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a list of consoles and allows connections via the network service.
 * Queries the DiscoveryService for consoles and relies on network service broadcasts
 * for notification of a connection attempts success. Keeps a history of previous
 * consoles and offered to the user as subsections of the list.
 *
 */
public class Consoles extends ListActivity implements android.view.View.OnClickListener {
	
	// Dialog identifiers
	private static final int DIALOG_CONNECT_FAILED = 1;
	/**
	 * Identifiers passed to showDialog and switched on in onCreateDialog and onPrepareDialog; each
	 * must stay distinct.
	 */
	private static final int DIALOG_CONFIRM_DISCONNECT = 2;
	private static final int DIALOG_CONFIRM_FORGET = 3;
    private static final int DIALOG_INVALID_CLIENT = 4;
	// console array and database
	 private HashMap<String,consoleItem> consoles;
	 /**
	  * fillData fills both lists: liveconsoles gets database rows whose guid is in the consoles
	  * map, and allconsoles gets every other row. After the first call they are cleared and
	  * refilled in place, and each rebuild hands them to fresh adapters.
	  */
	 private ArrayList<Console> liveconsoles;
	 private ArrayList<Console> allconsoles;
	/**
	 * Opened in onCreate and closed in onDestroy; every query goes through getDbAdapter.
	 */
	private DbAdapter mDbHelper;
	// adapter lists for display
	private ArrayAdapter<Console> activeAdapter;
	private ArrayAdapter<Console> inactiveAdapter;
	/**
	 * Stays null until the first fillData; onResume checks this so the list is built only once
	 * from there.
	 */
	private MergeAdapter adapter;
	// copy of current connection
	private String current;
	// configuration for connection failed dialog
	private String failedName;
	// messages for display
	private TextView directions;
	/**
	 * Lets the directions text be hidden just once: either in onResume when the database already
	 * holds a console, or on the first connected notice.
	 */
	private boolean directionsVisible;
	/**
	 * Set when this screen sends a hello request and cleared when the connection fails; a
	 * connected notice that finds it set closes the activity.
	 */
	private boolean pendingConnect;
	// the connected toast is only shown after a disconnect
	private boolean wasConnected;
	/**
	 * Console awaiting confirmation in the disconnect or forget dialog; onCreateDialog reads it,
	 * both dialog buttons reset it to null, and it is saved across recreation.
	 */
	private Console target;
	private View root;

	/**
	 * Initialize elements of the view, particularly set of click event handlers
	 * for primary buttons
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must come before setContentView, since Android rejects window feature requests once
	    // content has been set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.consoles);
		
		// Metrics instance shared by onResume, onPause and trackFeedback, and flushed in
		// onDestroy.
		mMPMetrics = MPMetrics.getInstance(this, "YOUR_MIXPANEL_TOKEN");
	    JSONObject props = new JSONObject();
		String userEmail = "";
		try {
			// These super properties are attached to every later tracked event. The stored email
			// preference, empty if unset, serves as both name tag and user id, alongside the app's
			// device id and build fields.
			userEmail = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(getString(R.string.pref_email),"");
			props.put("mp_name_tag", userEmail);
			props.put("deviceuid", ((App)getApplication()).getId());
			props.put("user_id", userEmail);
			props.put("model", Build.MODEL);
			props.put("manufacturer", Build.MANUFACTURER);
			props.put("product", Build.PRODUCT);
		} catch (JSONException e) {
		}
		mMPMetrics.registerSuperProperties(props);	
		
		mDbHelper = new DbAdapter(this);
		mDbHelper.open();
	    // Live console map keyed by guid, holding address, port, name and id for consoles reported
	    // by discovery or by a connected notice. It starts empty, so every stored console shows as
	    // inactive until notices arrive.
	    consoles = new HashMap<String,consoleItem>(8);
	    current = null;
		// register for all discovery events
		IntentFilter filterDiscover = new IntentFilter();
		filterDiscover.addAction(DiscoveryService.DISCOVER_NOTICE);
		// Both receivers hand every notice to processIntent; they stay registered until onDestroy,
		// so notices are handled while paused too.
		registerReceiver( discoveryReceiver, filterDiscover);
		// register for all network events
		IntentFilter filterNetwork = new IntentFilter();
		filterNetwork.addAction(NetworkService.NETWORK_NOTICE);
		registerReceiver( networkReceiver, filterNetwork);
	    pendingConnect = false;
	    directions = (TextView) findViewById(R.id.details);
	    // The message is HTML; Linkify then turns plain web addresses in it into links.
	    directions.setText(Html.fromHtml(getString(R.string.message_not_connected)));
	    Linkify.addLinks(directions, Linkify.WEB_URLS );
	    directionsVisible = true;
	    // Starts true so that the state report requested by fillData does not raise a connected
	    // toast for a connection that already exists.
	    wasConnected = true;
	    failedName = null;
	    // A long press opens the console menu through onCreateContextMenu.
	    registerForContextMenu(getListView());
	    allconsoles = null;
	    liveconsoles = null;
	    Button refresh = (Button) findViewById(R.id.refresh);
	    // The activity's onClick serves only this button.
	    refresh.setOnClickListener(this);
	    target = null;
	}
	
	/**
	 * Receivers are unregistered before the database is closed, so processIntent, which may call
	 * fillData, cannot query a closed database afterwards; metrics are flushed last.
	 */
	public void onDestroy() {
		super.onDestroy();
		App.nullViewDrawablesRecursive( findViewById(R.id.core) );
		unregisterReceiver( networkReceiver );
		unregisterReceiver( discoveryReceiver );
		App.nullViewDrawablesRecursive( root );
		mDbHelper.close();
		mMPMetrics.flush();
		System.gc();
	}
	
	/**
	 * Keeps the connected guid, the failed console name and the pending dialog target across
	 * recreation; target must be Serializable to go through putSerializable.
	 */
	public void onSaveInstanceState( Bundle b ) {
		super.onSaveInstanceState(b);
		b.putString("current", current);
		if( failedName != null ) b.putString("failedName", failedName);
		if( target != null ) b.putSerializable("target", target);
	}
	
	/**
	 * Only keys that were saved are restored; other fields keep the defaults set in onCreate.
	 */
	public void onRestoreInstanceState( Bundle b ) {
		super.onRestoreInstanceState(b);
		if( b.containsKey("current") ) current = b.getString("current");
		if( b.containsKey("failedName") ) failedName = b.getString("failedName");
		if( b.containsKey("target") ) target = (Console)b.getSerializable("target");
	}
	
	/**
	 * Informs the user they were unable to connect.
	 * Sets up the necessary data to inform the display then pops it up.
	 */
	void connectionFailed( String name ) {
		// Clearing pendingConnect means a later connected notice will not close this screen.
		pendingConnect = false;
		failedName = name;
		// Managed dialogs are cached by id, so removing it first forces onCreateDialog to rebuild
		// the message with the new failedName instead of reusing an old one.
		removeDialog(DIALOG_CONNECT_FAILED);
		showDialog(DIALOG_CONNECT_FAILED);
	}
	
	/**
	 * Returns the database adapter owned by this activity.
	 */
	public DbAdapter getDbAdapter() {
		// Used by onResume, fillData and forget.
		return mDbHelper;
	}
	
	MPMetrics mMPMetrics;
	
	/**
	 * Records a Feedback event carrying the current time both in milliseconds and as ISO 8601
	 * text, plus the server, name and feedback text.
	 */
	public void trackFeedback(String server, String name, String email, String feedback) {
		JSONObject props = new JSONObject();
		long lNow = System.currentTimeMillis();
		try {
			props.put("timestamp", lNow);
			props.put("ht", App.formatDateISO8601(lNow));
			props.put("server", server);
			props.put("name", name);
			props.put("feedback", feedback);
		} catch (JSONException e) {
		}
		((App)getApplication()).track(mMPMetrics,"Feedback",props);
	}	
	
	/**
	 * When resuming this activity be sure the network service is started, hide the directions
	 * once a console is known and fill the list if it has not been filled yet.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Tells the network service this screen is in front; onPause sends the matching pause
		// command.
		Intent i = new Intent();
		i.setAction( NetworkService.NETWORK_ACTION );
		i.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_RESUME );
		sendBroadcast(i);
		// Any stored console means a connection has been made before, so the first-run directions
		// are hidden.
		Cursor result = getDbAdapter().fetchLatestConsole();
		if( result != null ) {
			if( result.moveToFirst() ) {
				directions.setVisibility(View.GONE);
				directionsVisible = false;
			}
			result.close();
		}
		// The list is built only on the first resume; after that, discovery and network notices
		// keep it current through processIntent.
		if( adapter == null ) fillData();
		// The event name includes the class name, giving for example "ResumeConsoles"; onPause
		// records the matching "Leave" event.
		JSONObject props = new JSONObject();
		long lNow = System.currentTimeMillis();
		try {
			props.put("timestamp", lNow);
			props.put("ht", App.formatDateISO8601(lNow));
		} catch (JSONException e) {
		}
		((App)getApplication()).track(mMPMetrics,"Resume" + getClass().getSimpleName(),props);
	}
	
	/**
	 * Fills data into adapter and activates this list on the ListView 
	 */
	private void fillData() {
		// Rebuilds both lists from the database on every call. For example, with stored rows A, B,
		// C ordered by latest login and only B's guid in consoles, liveconsoles becomes [B] and
		// allconsoles [A, C]. A console known only from discovery, with no database row, never
		// appears.
		if( allconsoles == null ) {
			allconsoles = new ArrayList<Console>(10);
		} else {
			allconsoles.clear();
		}
		if( liveconsoles == null ) {
			liveconsoles = new ArrayList<Console>(4);
		} else {
			liveconsoles.clear();
		}
        // Get all of the consoles from the database
		Cursor consoleCursor = getDbAdapter().fetchConsoles("_lastlogin DESC");
		if( consoleCursor != null ) {
			if( consoleCursor.moveToFirst() ) {
				allconsoles.ensureCapacity(consoleCursor.getCount() + 5);
				do {
					Console s = DbAdapter.loadConsole(consoleCursor);
					// Membership in the live map decides a row's section and colour, and whether
					// tapping it can connect.
					if(consoles.containsKey(s.guid))
						liveconsoles.add(s);
					else
						allconsoles.add(s);
				} while( consoleCursor.moveToNext());
			}
			consoleCursor.close();
		}
        // Inactive rows are drawn red with the console name only.
        inactiveAdapter = new ArrayAdapter<Console>(this, android.R.layout.simple_list_item_checked, allconsoles) {
            public View getView(int position, View convertView, ViewGroup parent) {
            	View v = convertView;
            	if (v == null) {
            	    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	    v = vi.inflate(android.R.layout.simple_list_item_checked, null);
            	}
            	Console s = getItem(position);
            	CheckedTextView tv = (CheckedTextView) v.findViewById(android.R.id.text1);
                tv.setText(s.name);
                tv.setTextColor(getResources().getColor(R.color.red));
                return v;
            }
        };
        // Live rows are drawn green. The row whose guid equals current is checked and every other
        // row is explicitly unchecked, because convertView may be a recycled row that was checked.
        activeAdapter = new ArrayAdapter<Console>(this, android.R.layout.simple_list_item_checked, liveconsoles) {
            public View getView(int position, View convertView, ViewGroup parent) {
            	View v = convertView;
            	if (v == null) {
            	    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	    v = vi.inflate(android.R.layout.simple_list_item_checked, null);
            	}
            	Console s = getItem(position);
            	CheckedTextView tv = (CheckedTextView) v.findViewById(android.R.id.text1);
                tv.setText(s.name);
                tv.setTextColor(getResources().getColor(R.color.green));
                if( s.guid.equals(current) )
                	tv.setChecked(true);
                else
                	tv.setChecked(false);
                return v;
            }
        };
        // The active adapter is added before the inactive one; onListItemClick and the context
        // menu look up positions through this merged adapter.
        adapter = new MergeAdapter();
        adapter.addAdapter(activeAdapter);
        adapter.addAdapter(inactiveAdapter);
        setListAdapter( adapter);
		// After rebuilding, asks discovery for command 3 and the network service for its state.
		// Replies may call fillData again, but only for guids not yet in the map, so the rebuilds
		// stop once every reported console is known.
		Intent iDiscover = new Intent();
		iDiscover.setAction( DiscoveryService.DISCOVER_ACTION );
		iDiscover.putExtra(Intent.EXTRA_INTENT, 3 );
		sendBroadcast(iDiscover);
		Intent i = new Intent();
		i.setAction( NetworkService.NETWORK_ACTION );
		i.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_STATE );
		sendBroadcast(i);
	}
	
	/**
	 * when the client selects an item in the list: if it is the current console confirm the
	 * disconnect, if another console is connected tell the user to disconnect first,
	 * otherwise fire off a connect request.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void onListItemClick( ListView list, View view, int pos, long id ) {
		super.onListItemClick(list, view, pos, id);
		// The position covers live and inactive rows together, so the console is taken from the
		// merged adapter.
		Console s = (Console) adapter.getItem(pos);
		// Tapping the connected console asks for confirmation to disconnect.
		if( s.guid.equals(current) ) {
			confirmDisconnect(s);
		} else {
			// Consoles missing from the live map, the red rows, do nothing when tapped.
			if( consoles.containsKey(s.guid)) {
				consoleItem item = consoles.get(s.guid);
				// Only one connection is allowed; while current is set, the user is told to
				// disconnect first.
				if( current == null ) {
					if( item.address == null || item.address.length == 0 ) {
						if( item.name != null && (item.name.startsWith("http://") || item.name.startsWith("https://")) ) {
							Toast.makeText(this, Html.fromHtml(String.format(getString(R.string.message_open_website_first), htmlText(s.name))), Toast.LENGTH_LONG).show();
						} else {
						    Toast.makeText(this, Html.fromHtml(String.format(getString(R.string.message_open_app_first),htmlText(s.name))), Toast.LENGTH_LONG).show();
						}
					} else {
						// The hello request carries the console id, raw address bytes and port;
						// consoles with version 4 or above also get EXTRA_STREAM set to true.
						Intent i = new Intent();
						i.setAction( NetworkService.NETWORK_ACTION );
						i.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_HELLO );
						i.putExtra(Intent.EXTRA_UID, item.id);
						i.putExtra(Intent.EXTRA_SUBJECT, item.address );
						i.putExtra(NetworkService.PORTNUMBER, item.port );
						if( s.version >= 4 ) i.putExtra(Intent.EXTRA_STREAM, true);
						sendBroadcast( i );
						// Marks the attempt as started here, so the matching connected notice
						// closes this screen.
						pendingConnect = true;
					}
				} else {
				    Toast.makeText(this, getString(R.string.message_disconnect_first), Toast.LENGTH_LONG).show();
				}
			}
		}
	}	

    /**
     * Same dialog pattern as connectionFailed, but pendingConnect is left unchanged.
     */
    void invalidClient( String name ) {
        failedName = name;
        removeDialog(DIALOG_INVALID_CLIENT);
        showDialog(DIALOG_INVALID_CLIENT);
    }

    /**
     * Escapes HTML special characters before names are placed into Html.fromHtml format strings,
     * so a name such as "A<b>" is shown literally; null passes through as null.
     */
    private static String htmlText( String text ) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }
    
	/**
	 * Handle intent recevied by discoveryReceiver and networkReceiver.
	 */
	void processIntent( Intent intent) {
		// Dispatches on the integer command in EXTRA_INTENT; a missing extra gives 0, which falls
		// to the default branch and is ignored.
		switch( intent.getIntExtra(Intent.EXTRA_INTENT, 0) ) {
		case 30: // connecting
			String name = intent.getStringExtra(Intent.EXTRA_SUBJECT);
			Toast.makeText(Consoles.this, String.format(getString(R.string.message_console_connecting),name), Toast.LENGTH_LONG).show();
			break;
		case 12: // connected
			// The connected guid is recorded even when that console is not in the live map.
			current = intent.getStringExtra(Intent.EXTRA_UID);
			if( directionsVisible ) {
				directions.setVisibility(View.GONE);
				directionsVisible = false;
			}
			// Shows the connected toast only after a disconnect, and only for a console in the
			// live map; the flag is then set again.
			if( !wasConnected && consoles.containsKey(current)) {
				wasConnected = true;
				Toast.makeText(Consoles.this, String.format(getString(R.string.message_console_connected), intent.getStringExtra(Intent.EXTRA_SUBJECT)), Toast.LENGTH_LONG).show();
			}
			// When this screen started the connection, finish is requested, but the remaining
			// steps of this case still run in this call.
			if( pendingConnect ) {
		        finish();
			}
			// A connected console missing from the map is added from the notice's address, port
			// (defaulting to NetworkService.PORT), name and id. The list is then rebuilt so its
			// stored row moves to the live section; otherwise a redraw is enough to move the
			// checkmark.
			if( !consoles.containsKey(current)  ) {
	        	consoleItem item = new consoleItem(intent.getByteArrayExtra(Intent.EXTRA_TEXT), 
	        			intent.getIntExtra(NetworkService.PORTNUMBER, NetworkService.PORT),
	        				intent.getStringExtra(Intent.EXTRA_SUBJECT), intent.getLongExtra(Intent.CATEGORY_INFO, 0));
	        	consoles.put( intent.getStringExtra(Intent.EXTRA_UID), item );
	        	fillData();
			} else {
				adapter.notifyDataSetChanged();
			}
			// Clears the failure name so a later invalid-client or failure dialog does not show a
			// stale console name.
			failedName = null;
			break;
		case 38: // connection failed
			// A failed attempt leaves no connection, so tapping a console may connect again.
			current = null;
			connectionFailed(intent.getStringExtra(Intent.EXTRA_SUBJECT));
			break;
		case 41: // invalid client
            invalidClient(intent.getStringExtra(Intent.EXTRA_SUBJECT));
			break;
		case 13: // disconnected
			// With wasConnected cleared, the next connected notice shows a toast.
			current = null;
			adapter.notifyDataSetChanged();
			wasConnected = false;
			break;
		case 11: // console discovered
        	// Only guids not yet known are added, so repeated announcements of the same console do
        	// not rebuild the list.
        	if( !consoles.containsKey(intent.getStringExtra(Intent.EXTRA_UID)) ) {
        		consoleItem item = new consoleItem(intent.getByteArrayExtra(Intent.EXTRA_TEXT),
        				intent.getIntExtra(NetworkService.PORTNUMBER, NetworkService.PORT),
        					intent.getStringExtra(Intent.EXTRA_SUBJECT), intent.getLongExtra(Intent.CATEGORY_INFO, 0) );
        		consoles.put( intent.getStringExtra(Intent.EXTRA_UID), item );
        		fillData();
        	}
			break;
		case 37: // console left
        	// Removing the entry and rebuilding moves that console's stored row back to the red
        	// section.
        	if( consoles.containsKey(intent.getStringExtra(Intent.EXTRA_UID)) ) {
        		consoles.remove(intent.getStringExtra(Intent.EXTRA_UID));
        		fillData();
        	}
			break;
		default:    		    	
		}
	}
	
    /**
     * called when the user does on long-click it raises the context menu
     * so the user can forget the console entry or disconnect from it.
     * 
     * {@inheritDoc}
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The disconnect item is hidden unless the long-pressed console is the connected one;
        // forget is always offered.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Console s = (Console) adapter.getItem(info.position);
        
        getMenuInflater().inflate(R.menu.consolemenu, menu);
        
		if( !s.guid.equals(current) ) {
			menu.findItem(R.id.menu_console_disconnect).setVisible(false);
		}
    };
    
    /**
     * the console menu contains options for disconnect and forget
     * this methods carries them out.
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the same merged-adapter position lookup as onListItemClick; both actions go through
        // confirmation dialogs.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case R.id.menu_console_disconnect:
        	confirmDisconnect((Console) adapter.getItem(info.position));
            return true;
        case R.id.menu_console_forget:
        	confirmForget((Console) adapter.getItem(info.position));
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    /**
     * the Disconnect command must be confirmed by user
     */
    void confirmDisconnect(Console s) {
    	// target must be set before showDialog because onCreateDialog reads it to build the
    	// message.
    	target = s;
		removeDialog(DIALOG_CONFIRM_DISCONNECT);
		showDialog(DIALOG_CONFIRM_DISCONNECT);
    }
    
    /**
     * when the user confirms they wish to disconnect simply broadcast the appropriate request
     * to the network service.
     */
    void disconnect() {
    	// Sends the bye command only. current is cleared later by the disconnected notice, while
    	// wasConnected is reset here so the next connected notice shows a toast.
    	Intent i = new Intent();
    	i.setAction( NetworkService.NETWORK_ACTION );
    	i.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_BYE );
    	sendBroadcast( i );
    	wasConnected = false;
    }
    
    /**
     * the forget command must be confirmed by the user
     */
    void confirmForget(Console s) {
    	target = s;
		removeDialog(DIALOG_CONFIRM_FORGET);
		showDialog(DIALOG_CONFIRM_FORGET);
    }
    
    /**
     * remove the console by deleting it from the database then broadcast the appropriate notice
     * to the discovery service then disconnect if the console being forgotten was the one connected
     */
    void forget(Console s) {
    	// Deletes the stored row by id, tells discovery with command 6 and the guid, and sends bye
    	// if this console is the connected one. fillData runs last so the deleted row leaves the
    	// list.
    	getDbAdapter().deleteConsole(s.id);
		Intent i = new Intent();
		i.setAction( DiscoveryService.DISCOVER_ACTION );
		i.putExtra(Intent.EXTRA_INTENT, 6 );
		i.putExtra(Intent.EXTRA_UID, s.guid );
		sendBroadcast(i);
		if( s.guid.equals(current)) {
			Intent j = new Intent();
			j.setAction( NetworkService.NETWORK_ACTION );
			j.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_BYE );
			sendBroadcast(j);
		}
		Toast.makeText(Consoles.this, getString(R.string.message_forget_warning), Toast.LENGTH_LONG).show();
    	fillData();
    }
    
    /**
     * test to see if this object currently represents a connection
     */
    boolean isConnected() {
    	// current is set by connected notices and cleared by disconnected or failed notices, not
    	// by disconnect itself.
    	return current != null;
    }

    /**
     * when we pause tell the network service we are not listening.
     * 
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
    	// Counterpart to the resume command; receivers stay registered, so notices are still
    	// processed while paused.
    	super.onPause();
		Intent pauseIntent = new Intent();
		pauseIntent.setAction( NetworkService.NETWORK_ACTION );
		pauseIntent.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_PAUSE );
		sendBroadcast(pauseIntent);
		JSONObject props = new JSONObject();
		long lNow = System.currentTimeMillis();
		try {
			props.put("timestamp", lNow);
			props.put("ht", App.formatDateISO8601(lNow));
		} catch (JSONException e) {
		}
		((App)getApplication()).track(mMPMetrics,"Leave" + getClass().getSimpleName(),props);
    }
      
    /**
     * Prepares the dialogs of this activity for display; links in the connect failed
     * message are made clickable.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog ) {
    	// Runs on every show, including reuse of a cached dialog, so links in the connect-failed
    	// message are made clickable each time.
    	switch( id ) {
    	case DIALOG_CONNECT_FAILED:
    	    TextView tv = (TextView) dialog.findViewById(android.R.id.message);
    	    tv.setMovementMethod(LinkMovementMethod.getInstance());
    	    break;
    	}
    }
    
    /**
     * return appropriate dialog instances based on the passed in identifier.
     * 
     * {@inheritDoc}
     */
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this only when no cached dialog exists for the id, which removeDialog
		// ensures, so messages reflect failedName and target at show time; unknown ids yield null.
		Dialog dialog;
	    AlertDialog.Builder builder;
		
	    switch(id) {
	    case DIALOG_CONNECT_FAILED:
	    	builder = new AlertDialog.Builder(this);
	    	// Without a console name, the generic failure message is shown.
	    	if( failedName == null ) {
	    		builder.setMessage(Html.fromHtml(getString(R.string.message_connect_failed_unknown)))
	    			.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					dialog.cancel();
	    				}
	    			});
	    	} else {
	    		builder.setMessage(Html.fromHtml(String.format(getString(R.string.message_connect_failed), htmlText(failedName))) )
	    			.setPositiveButton( getString(R.string.button_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
	    	}
	    	dialog = builder.create();
	    	break;
	    case DIALOG_CONFIRM_DISCONNECT:
	    	// target is copied into a final local so the buttons act on the console this dialog
	    	// was built for, while target itself is reset to null afterwards.
	    	final Console s = target;
			builder = new AlertDialog.Builder(this);
			builder.setMessage( Html.fromHtml(String.format( getString(R.string.label_confirm_disconnect), htmlText(s.name)) ))
                .setCancelable(false)
                .setPositiveButton( getString(R.string.button_disconnect),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							disconnect();
							target = null;
						}
					})
                .setNegativeButton( getString(R.string.button_back),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							target = null;
						}
					});
			dialog = builder.create();
	    	break;
	    case DIALOG_CONFIRM_FORGET:
	    	final Console q = target;
			builder = new AlertDialog.Builder(this);
			// The confirmation format string takes the escaped console name twice.
			builder.setMessage(Html.fromHtml(String.format( getString(R.string.label_confirm_forget), htmlText(q.name), htmlText(q.name))))
				.setCancelable(false)
                .setPositiveButton( getString(R.string.button_forget),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							forget(q);
							target = null;
						}
					})
                .setNegativeButton( getString(R.string.button_back),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							target = null;
						}
					});
			dialog = builder.create();
	    	break;
        case DIALOG_INVALID_CLIENT:
            builder = new AlertDialog.Builder(this);
            // Uses failedName as set by invalidClient just before this dialog is shown.
            builder.setMessage( Html.fromHtml(String.format( getString(R.string.label_error_invalid_client), htmlText(failedName)) ))
                .setCancelable(false)
                .setPositiveButton (getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            dialog = builder.create();
            break;
	    default:
	    	dialog = null;
	    }
		return dialog;
	}

	/**
	 * Live-map entry holding what a hello request needs: raw address bytes, where null or empty
	 * marks a console with no direct address, plus port, display name and id.
	 */
	class consoleItem {
		byte[] address;
		int port;
		String name;
		long id;
		consoleItem( byte[] b, int p, String n, long i ) {
			address = b; port = p; name = n; id = i;
		}
	}
	
	/**
	 * Handle intents regarding discovery events.
	 */
	private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		// Both receivers share processIntent, so command numbers from the discovery and network
		// services are handled by a single switch.
		@Override
		public void onReceive(Context context, Intent intent) {
			processIntent(intent);
		}  
	};
	
	/**
	 * Handle intents regarding network events.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		// Registered for NetworkService.NETWORK_NOTICE in onCreate.
		@Override
		public void onReceive(Context context, Intent intent) {
			processIntent(intent);
		}  
	};

	/**
	 * Called only when the Refresh button is pressed to query for
	 * current list of discovered consoles.
	 */
	@Override
	public void onClick(View arg0) {
		// Sends discovery command 7 without clearing the list; newly found consoles arrive later
		// as discovered notices.
		Toast.makeText(this, getString(R.string.label_searching), Toast.LENGTH_LONG).show();
		Intent i = new Intent();
		i.setAction( DiscoveryService.DISCOVER_ACTION );
		i.putExtra(Intent.EXTRA_INTENT, 7 );
		sendBroadcast(i);
	}

}
