package com.synotro.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.Console;

/**
 * NetworkService as the app starts it, with the stand-in console reaching it through one of the
 * gateways NetworkService starts 3 s after it starts; the messages it hands the screen are
 * handled as Main handles them.
 */
public abstract class GatewaySession {
    final Phone.Lines console = new Phone.Lines();
    Console stand;
    Phone.Notices network;
    private ServiceController<NetworkService> service;
    private NetworkService phone;
    /**
     * SPD payloads in the order they arrive; playsOver reads the first one.
     */
    final List<HashMap<String, Object>> spds = new ArrayList<HashMap<String, Object>>();

    /* what Main does with NetworkService's messages: pairing screen and the console's SPD */
    private final Handler screen = new Handler(Looper.getMainLooper()) {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            // what 1 carries the service itself; giving it this handler routes the service's later
            // messages here.
            if (msg.what == 1) {
                phone = (NetworkService) msg.obj;
                phone.setHandler(this);
            } else if (msg.what == 9) {
                // The application context has no activity to start from, so the intent needs a new
                // task; the shadow records it for playsOver to pick up.
                RuntimeEnvironment.getApplication().startActivity(
                        new Intent(RuntimeEnvironment.getApplication(), PairInput.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (msg.what == 4) {
                spds.add((HashMap<String, Object>) msg.obj);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        Phone.loopbackWifi();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_server", "127.0.0.1:30200").commit();
        network = new Phone.Notices(NetworkService.NETWORK_NOTICE);
        // the last test's gateways let go of their ports first
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean met() {
                return !listening(NetworkService.PORT) && !listening(NetworkService.WEBSOCKET_PORT)
                        && !listening(NetworkService.NETWORK_PORT) && !listening(NetworkService.SECURE_WEBSOCKET_PORT);
            }
        }, Phone.TIMEOUT));
        // startCommand passes no flags and start id 1.
        service = Robolectric.buildService(NetworkService.class).create().startCommand(0, 1);
        // Hands the service's binder to the connection, as the system would when binding.
        new NetworkServiceConnectionImpl(screen).onServiceConnected(
                new ComponentName(RuntimeEnvironment.getApplication(), NetworkService.class), service.get().onBind(new Intent()));
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean met() {
                return listening(NetworkService.PORT) && listening(NetworkService.WEBSOCKET_PORT)
                        && listening(NetworkService.NETWORK_PORT) && listening(NetworkService.SECURE_WEBSOCKET_PORT);
            }
        }, Phone.TIMEOUT));
        // The console uses port 30110 and code 4321, which playsOver reads back through getCode
        // and types in.
        stand = new Console("127.0.0.1", 30110, "4321", "Browser", console.stream);
        stand.start();
    }

    @After
    public void tearDown() {
        stand.stop();
        // The pause lets open connections close before the service is destroyed; the next setUp
        // still waits on the ports either way.
        Phone.run(1500);
        service.destroy();
        Phone.run(300);
    }

    /**
     * a whole session: START or detail, pairing, CONFIRM, one SPD and one PAD back (over HTTP,
     * 10 s later)
     */
    void playsOver(String mode) {
        stand.reach(mode, "127.0.0.1");
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean met() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        }, Phone.TIMEOUT));
        // Robolectric only records started activities, so the recorded intent is taken and built
        // into a real PairInput here.
        PairInput pairing = Robolectric.buildActivity(PairInput.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        int[] ids = { R.id.code1, R.id.code2, R.id.code3, R.id.code4 };
        for (int k = 0; k < 4; k++) {
            ((EditText) pairing.findViewById(ids[k])).setText(stand.getCode().substring(k, k + 1));
        }
        pairing.findViewById(R.id.connect).performClick();
        // Notice 12 from the service and the console's confirmation both have to arrive before the
        // pairing counts as done.
        assertNotNull(network.await(12));
        assertNotNull(console.await("session confirmed"));

        stand.command("spd NES");
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean met() {
                return !spds.isEmpty();
            }
        }, Phone.TIMEOUT));
        assertEquals("NES", spds.get(0).get("type"));
        if ("http".equals(mode)) {
            Phone.run(10000);    // past the 5 s that an answered poll leaves the console to poll again
        }

        Command pad = new Command();
        pad.put("value", "a");
        pad.put("state", "pressed");
        LinkedList<Command> pads = new LinkedList<Command>();
        pads.add(pad);
        // A pressed a is sent, which the console must log with a leading +.
        phone.send_pad_commands(pads, true);
        assertNotNull(console.await("PAD value=+a"));
    }

    /** whether a gateway holds the port, as the socket tables show: a trial bind could take it from a gateway */
    private static boolean listening(int port) {
        // The tables list the local address as hex IP:port, so port 30001 becomes :7531; the
        // header row never matches, and only rows whose state column is 0A count as listening.
        String local = String.format(":%04X", port);
        for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
            try {
                for (String line : Files.readAllLines(Paths.get(table))) {
                    String[] f = line.trim().split("\\s+");
                    if (f[1].endsWith(local) && f[3].equals("0A")) {
                        return true;
                    }
                }
            } catch (IOException e) {
                // no such table
            }
        }
        return false;
    }

    static String get(String query) throws Exception {
        // Returns the body of a GET to port 30001 as one string, decoded with the platform
        // charset.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:30001/" + query).openConnection();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toString();
    }
}
