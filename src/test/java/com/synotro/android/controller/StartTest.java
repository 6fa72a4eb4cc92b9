/*
 * Boots the app on the device and walks its first screens with text commands, checking the top
 * activity, toasts, dialogs, stored preferences and tracked events. setUp seeds pref_server and
 * relnotes.lastversion before each test, and tearDown closes the device. bootKnownUser adds
 * pref_email and pumps 2.5 s so that Splash has moved on. Only
 * aConsoleTheStandInAnnouncesIsListedAndPairs starts a console, and it stops it in finally even
 * when an assertion fails.
 */
package com.synotro.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MPMetrics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Console;
import standin.Device;

/**
 * The app's start on the device stand-in: Splash, the first setup and tutorial, Main and its
 * tabs (and its Wi-Fi check), the console list and Preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Phone.Lines screen = new Phone.Lines();
    private final Device device = new Device(screen.stream);

    @Before
    public void setUp() {
        // relnotes.lastversion is set so the start is not interrupted by the release notes.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_server", "127.0.0.1:30200").putString("relnotes.lastversion", "1").commit();
    }

    @After
    public void tearDown() {
        device.close();
    }

    /** the phone after Splash: a later start (email known) goes straight to Main */
    private void bootKnownUser() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_email", "ann@example.com").commit();
        device.boot();
        device.pump(2500);
    }

    private boolean on(Class<? extends Activity> screen) {
        return Phone.on(device, screen);
    }

    @Test
    public void aFirstStartLeadsThroughSetupAndTheTutorialToMain() {
        device.boot();
        assertTrue(on(Setup.class));
        // The latest tracked event, read as soon as Setup shows, must be ResumeSetup.
        assertEquals("ResumeSetup", MPMetrics.events.get(MPMetrics.events.size() - 1).optString("event"));
        device.command("type email not-an-email");
        device.command("tap next");
        // The bad address is refused with a toast, and Setup stays on top.
        assertEquals(device.top().getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof Setup);

        device.command("type email ann@example.com");
        device.command("type name Ann");
        device.command("tap next");
        assertTrue(on(Instructions.class));
        // Three taps on buttonright page through Instructions and on to Main.
        for (int page = 0; page < 3; page++) {
            device.command("tap buttonright");
        }
        assertTrue(on(Main.class));
        // The name typed in Setup is stored as pref_name.
        assertEquals("Ann", PreferenceManager.getDefaultSharedPreferences(device.top()).getString("pref_name", null));
    }

    @Test
    public void aStartWithoutWifiAsksForItAndSwitchesItOn() {
        // device.wifi must be set before boot; it is cleared in finally so it cannot carry over
        // into later tests.
        System.setProperty("device.wifi", "off");
        try {
            bootKnownUser();
        } finally {
            System.clearProperty("device.wifi");
        }
        assertTrue(on(Main.class));
        assertTrue(Phone.until(device, new Phone.Condition() {
            public boolean met() {
                return device.dialog() != null;
            }
        }));
        // The dialog shows rendered text, so the string resource is passed through Html.fromHtml
        // before the comparison.
        assertEquals(Html.fromHtml(device.top().getString(R.string.message_check_connectivity)).toString(),
                ((TextView) device.dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(device.top().getString(R.string.message_wifi_activate), ShadowToast.getTextOfLatestToast());
        // Wi-Fi must be on once the start has asked for it.
        assertTrue(((WifiManager) device.top().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
    }

    @Test
    public void aLaterStartGoesToMainAndEachTabOpens() {
        bootKnownUser();
        assertTrue(on(Main.class));
        // views[k] is the id that must show after tapping tabs[k], so the two arrays must keep the
        // same length and order.
        int[] views = { R.id.panes, android.R.id.list, R.id.disclaimer, R.id.details };
        String[] tabs = { "Find a Game", "Live", "More", "Start Playing" };
        for (int k = 0; k < tabs.length; k++) {
            device.command("tap " + tabs[k]);
            device.pump(100);
            assertTrue(tabs[k], visible(device.top().findViewById(R.id.screen), views[k]));
        }
    }

    /** whether a view of that id shows under root (the other tabs' views are hidden) */
    private static boolean visible(View root, int id) {
        // isShown is false when the view or any ancestor is hidden, so a match in a hidden tab
        // does not count; the search is depth-first and stops at the first visible match.
        if (root.getId() == id && root.isShown()) {
            return true;
        }
        // For a view that is not a ViewGroup the loop condition fails at once, so leaves end the
        // recursion.
        for (int k = 0; root instanceof ViewGroup && k < ((ViewGroup) root).getChildCount(); k++) {
            if (visible(((ViewGroup) root).getChildAt(k), id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aConsoleTheStandInAnnouncesIsListedAndPairs() throws Exception {
        Phone.Lines console = new Phone.Lines();
        // The test builds its own console, with code 2468, rather than using the Play rule, and
        // stops it itself.
        Console stand = new Console("127.0.0.1", Console.DEFAULT_PORT, "2468", "Den", console.stream);
        stand.start();
        try {
            bootKnownUser();
            // Pumps 50 ms, then dumps the screen into a cleared buffer, until the console's name
            // Den is listed.
            assertTrue(Phone.until(new Phone.Condition() {
                public boolean met() {
                    device.pump(50);
                    screen.reset();
                    device.command("screen");
                    return screen.toString().contains("Den");
                }
            }, Phone.TIMEOUT));
            device.command("tap Den");
            assertTrue(on(PairInput.class));
            for (int k = 1; k <= 4; k++) {
                device.command("type code" + k + " " + stand.getCode().charAt(k - 1));
            }
            device.command("tap connect");
            // Pairing is complete once the console prints "session confirmed"; after that Main
            // must be back on top.
            assertNotNull(console.await("session confirmed"));
            assertTrue(on(Main.class));
        } finally {
            stand.stop();
        }
    }

    @Test
    public void preferencesRefuseABadServerAndAnnounceAChange() {
        bootKnownUser();
        // Registered after boot, so only changes made in this test are collected.
        Phone.Notices changes = new Phone.Notices(App.NOTICE_PREFERENCES_CHANGED);
        device.command("menu menu_settings");
        assertTrue(on(Preferences.class));

        device.command("tap Server");
        device.command("type edit not a server");
        device.command("tap OK");
        // "not a server" is refused with a toast, and the stored server keeps its old value.
        assertEquals(device.top().getString(R.string.error_invalid_server), ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1:30200", PreferenceManager.getDefaultSharedPreferences(device.top()).getString("pref_server", null));

        device.command("tap Server");
        device.command("type edit 127.0.0.1:30201");
        device.command("tap OK");
        // Waits for a change notice whose EXTRA_INTENT is 8; the new server must then be stored.
        Intent changed = changes.await(8);
        assertNotNull(changed);
        assertEquals("127.0.0.1:30201", PreferenceManager.getDefaultSharedPreferences(device.top()).getString("pref_server", null));
    }
}
