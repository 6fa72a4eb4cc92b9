/*
 * Lists the consoles stored in the database, most recent login first. A row is green if a
 * discovery notice for its guid arrived since the activity was created, and red otherwise. The
 * connected console is checked. Commands go to DiscoveryService and NetworkService as broadcasts,
 * and their replies come back through two receivers into processIntent, which updates the consoles
 * map and current. A click on a discovered console sends hello when nothing is connected, and a
 * click on the connected one asks to disconnect. The long-press menu offers disconnect and forget,
 * each behind a confirmation dialog.
 */
package com.synotro.android.controller;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

/**
 * A list fragment showing the known consoles, which of them are discovered
 * and which one is connected.
 */
public class ConsoleListFragment extends ListFragment {
    /** A static string used in debugging to identify this fragment's log messages
     */
    private static final String TAG = "ConsoleList";
    /**
     * Adds nothing to the default Handler behavior.
     */
    private Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private SimpleCursorAdapter adapter;
    private View root;

    /**
     * The address and port taken from a discovery notice, which hello needs to reach the console.
     */
    class consoleItem {
        byte[] address;
        int port;

        consoleItem(byte[] address, int port) {
            this.address = address;
            this.port = port;
        }
    }

    /**
     * Both receivers call processIntent; there are two so each can be registered with its own
     * action filter.
     */
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processIntent(intent);
        }
    };
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processIntent(intent);
        }
    };

    /**
     * Maps guid to the last reported address and port, filled only by code 11 notices; a guid
     * present here is drawn green.
     */
    private HashMap<String, consoleItem> consoles;
    /**
     * The guid of the connected console, or null; set by code 12 and cleared by code 13.
     */
    private String current;
    private boolean directionsVisible;
    private TextView directions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is not retained, so the consoles map and current are rebuilt whenever the
        // activity is recreated.
        setRetainInstance(false);
        directionsVisible = true;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fresh map each time, so discovery state from an earlier activity instance is dropped
        // until new notices arrive.
        consoles = new HashMap<String, consoleItem>(8);
        current = null;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DiscoveryService.DISCOVER_NOTICE);
        // Only broadcasters that hold C2D_MESSAGE can deliver to these receivers; they stay
        // registered until onDestroy.
        getActivity().registerReceiver(discoveryReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);

        intentFilter = new IntentFilter();
        intentFilter.addAction(NetworkService.NETWORK_NOTICE);
        getActivity().registerReceiver(networkReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.consolelist, container, false);
        // Registering the list view makes a long press open the menu built in onCreateContextMenu.
        registerForContextMenu(root.findViewById(android.R.id.list));
        directions = (TextView) root.findViewById(R.id.details);
        // The not-connected help text stays visible until a console is stored in the database or a
        // connection is reported.
        directions.setText(Html.fromHtml(getString(R.string.message_not_connected)));
        Linkify.addLinks(directions, Linkify.WEB_URLS);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(networkReceiver);
        getActivity().unregisterReceiver(discoveryReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any stored console hides the directions; this cursor is closed here because, unlike the
        // list cursor, it is not managed.
        Cursor s = ((Main) getActivity()).getDbAdapter().fetchLatestConsole();
        if (s != null) {
            if (s.moveToFirst()) {
                directions.setVisibility(View.GONE);
                directionsVisible = false;
            }
            s.close();
        }
        // The adapter is built only once, so the discovery and state requests in fillData go out
        // on the first resume only.
        if (adapter == null) {
            fillData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void fillData() {
        Cursor consoleCursor = ((Main) getActivity()).getDbAdapter().fetchConsoles("_lastlogin DESC");
        // The activity manages this cursor's lifecycle; it is requeried whenever the list must
        // show added or deleted rows.
        getActivity().startManagingCursor(consoleCursor);
        // The mappings are empty because getView binds the name, color and check mark itself.
        String[] from = new String[] {};
        int[] to = new int[] {};
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_checked, consoleCursor, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(android.R.layout.simple_list_item_checked, null);
                }
                Cursor s = getCursor();
                // getView moves the shared cursor; every other method here also repositions it
                // before reading a row.
                s.moveToPosition(position);
                String guid = s.getString(s.getColumnIndex(DbAdapter.KEY_GUID));
                String name = s.getString(s.getColumnIndex(DbAdapter.KEY_NAME));
                CheckedTextView tv = (CheckedTextView) v.findViewById(android.R.id.text1);
                tv.setText(name);
                if (consoles.containsKey(guid)) {
                    tv.setTextColor(getResources().getColor(R.color.green));
                } else {
                    tv.setTextColor(getResources().getColor(R.color.red));
                }
                // When current is null, equals returns false, so no row is checked.
                if (guid.equals(current)) {
                    tv.setChecked(true);
                } else {
                    tv.setChecked(false);
                }
                return v;
            }
        };
        setListAdapter(adapter);

        // send in a "discover" notice once we get filled up
        Intent intent = new Intent();
        intent.setAction(DiscoveryService.DISCOVER_ACTION);
        intent.putExtra(Intent.EXTRA_INTENT, 3);
        getActivity().sendBroadcast(intent);
        intent = new Intent();
        intent.setAction(NetworkService.NETWORK_ACTION);
        intent.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_STATE);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Cursor s = adapter.getCursor();
        s.moveToPosition(position);
        String guid = s.getString(s.getColumnIndex(DbAdapter.KEY_GUID));
        // Clicking a console that is neither connected nor discovered, or any console while
        // another is connected, does nothing.
        if (guid.equals(current)) {
            confirmDisconnect(id, position);
        } else {
            if (consoles.containsKey(guid) && current == null) {
                Intent intent = new Intent();
                intent.setAction(NetworkService.NETWORK_ACTION);
                intent.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_HELLO);
                // Here the subject is the console's database row id as a long, while the notices
                // carry a guid string under the same key.
                intent.putExtra(Intent.EXTRA_UID, id);
                consoleItem item = consoles.get(guid);
                intent.putExtra(Intent.EXTRA_SUBJECT, item.address);
                intent.putExtra(NetworkService.PORTNUMBER, item.port);
                // Consoles reporting version 4 or later also get EXTRA_STREAM true; for example,
                // version 3 gets no stream extra.
                if (s.getInt(s.getColumnIndex(DbAdapter.KEY_VERSION)) >= 4) {
                    intent.putExtra(Intent.EXTRA_STREAM, true);
                }
                getActivity().sendBroadcast(intent);
            }
        }
    }

    void processIntent(Intent intent) {
        // A notice without a command code gives 0, which matches no case and is ignored.
        int action = intent.getIntExtra(Intent.EXTRA_INTENT, 0);
        switch (action) {
            case 11:
                // The requery shows a newly stored console before its address and port are
                // recorded; the port falls back to NetworkService.PORT.
                adapter.getCursor().requery();
                adapter.notifyDataSetChanged();
                consoleItem item = new consoleItem(intent.getByteArrayExtra(Intent.EXTRA_TEXT), intent.getIntExtra(NetworkService.PORTNUMBER, NetworkService.PORT));
                consoles.put(intent.getStringExtra(Intent.EXTRA_UID), item);
                break;
            case 12:
                // The first connection also hides the directions for the rest of this fragment's
                // life.
                current = intent.getStringExtra(Intent.EXTRA_UID);
                adapter.notifyDataSetChanged();
                if (directionsVisible) {
                    directions.setVisibility(View.GONE);
                    directionsVisible = false;
                }
                break;
            case 13:
                current = null;
                adapter.notifyDataSetChanged();
                break;
            case 30:
                // Code 30 only shows a toast with the console name that is connecting.
                String name = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                Toast.makeText(getActivity(), String.format(getString(R.string.message_console_connecting), name), Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Cursor s = adapter.getCursor();
        s.moveToPosition(info.position);
        String guid = s.getString(s.getColumnIndex(DbAdapter.KEY_GUID));

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.consolemenu, menu);
        // The disconnect item is shown only for the row of the connected console.
        if (!guid.equals(current)) {
            menu.findItem(R.id.menu_console_disconnect).setVisible(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handled items return true; others go to the superclass.
        boolean retvalue = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.menu_console_disconnect:
                confirmDisconnect(info.id, info.position);
                break;
            case R.id.menu_console_forget:
                confirmForget(info.id, info.position);
                break;
            default:
                retvalue = super.onContextItemSelected(item);
                break;
        }
        return retvalue;
    }

    void confirmDisconnect(long id, int position) {
        Cursor s = adapter.getCursor();
        s.moveToPosition(position);
        String name = s.getString(s.getColumnIndex(DbAdapter.KEY_NAME));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be dismissed by touching outside it, so the user must pick disconnect
        // or back.
        builder.setMessage(Html.fromHtml(String.format(getString(R.string.label_confirm_disconnect), name))).setCancelable(false).setPositiveButton(getString(R.string.button_disconnect), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                disconnect();
            }
        }).setNegativeButton(getString(R.string.button_back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * current is not changed here; it is cleared only when a code 13 notice comes back.
     */
    void disconnect() {
        Intent intent = new Intent();
        intent.setAction(NetworkService.NETWORK_ACTION);
        intent.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_BYE);
        getActivity().sendBroadcast(intent);
    }

    /**
     * consoleId and guid are final so the dialog's click listener can capture them.
     */
    void confirmForget(final long consoleId, int position) {
        Cursor s = adapter.getCursor();
        s.moveToPosition(position);
        String name = s.getString(s.getColumnIndex(DbAdapter.KEY_NAME));
        final String guid = s.getString(s.getColumnIndex(DbAdapter.KEY_GUID));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The console name fills two placeholders in the confirmation text.
        builder.setMessage(Html.fromHtml(String.format(getString(R.string.label_confirm_forget), name, name))).setCancelable(false).setPositiveButton(getString(R.string.button_forget), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                forget(consoleId, guid);
            }
        }).setNegativeButton(getString(R.string.button_back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    void forget(long id, String guid) {
        ((Main) getActivity()).getDbAdapter().deleteConsole(id);
        // After the row is deleted, DiscoveryService gets code 6 with the guid.
        Intent intent = new Intent();
        intent.setAction(DiscoveryService.DISCOVER_ACTION);
        intent.putExtra(Intent.EXTRA_INTENT, 6);
        intent.putExtra(Intent.EXTRA_UID, guid);
        getActivity().sendBroadcast(intent);
        // Forgetting the connected console also sends CMD_BYE.
        if (guid.equals(current)) {
            intent = new Intent();
            intent.setAction(NetworkService.NETWORK_ACTION);
            intent.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_BYE);
            getActivity().sendBroadcast(intent);
        }
        // warn the user about forgetting this console
        Toast.makeText(getActivity(), getString(R.string.message_forget_warning), Toast.LENGTH_LONG).show();
        // The requery drops the deleted row, though its guid stays in the consoles map.
        adapter.getCursor().requery();
        adapter.notifyDataSetChanged();
    }

    /**
     * True from a code 12 notice until a code 13 notice.
     */
    boolean isConnected() {
        return current != null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the drawables in the destroyed view tree and requests a garbage collection.
        App.nullViewDrawablesRecursive(root);
        System.gc();
    }
}
