/*
 * Checks what the app gets from outside, against the local Server on port 30200 and Twitter on
 * port 30400, with the device delivering push messages. setUp points pref_server and the
 * relnotes.url property at the server and starts both; tearDown closes the device and stops them.
 * A start is either a known user (pref_email set, WhatsNew shown) or goes through Setup and three
 * tutorial pages. shown polls the device's screen command until a given text appears.
 */
package com.synotro.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mixpanel.android.mpmetrics.MPMetrics;
import com.synotro.android.controller.util.WhatsNew;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Device;
import standin.Server;
import standin.Twitter;

/**
 * What the app gets from outside on the device stand-in: push registration and messages (the
 * device plays Google's push service), sharing to the Twitter stand-in and the release notes
 * from the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Phone.Lines screen = new Phone.Lines();
    private final Phone.Lines served = new Phone.Lines();
    private final Phone.Lines tweets = new Phone.Lines();
    private final Device device = new Device(screen.stream);
    /**
     * The server serves stubs/data/games.json and prints into served, where tests await lines such
     * as register.
     */
    private final Server server = new Server("127.0.0.1", 30200, "stubs/data/games.json", served.stream);
    private final Twitter twitter = new Twitter("127.0.0.1", 30400, tweets.stream);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        // Set before anything boots, so the release notes are fetched from the local server.
        System.setProperty("relnotes.url", "http://127.0.0.1:30200");
        prefs.edit().putString("pref_server", "127.0.0.1:30200").commit();
        server.start();
        twitter.start();
    }

    @After
    public void tearDown() {
        device.close();
        server.stop();
        twitter.stop();
    }

    /** a later start (email known): Splash goes on to Main, which shows the release notes first */
    private void bootKnownUser() {
        prefs.edit().putString("pref_email", "ann@example.com").commit();
        device.boot();
        // relnotes.lastversion is not seeded here, and WhatsNew is expected on top.
        assertTrue(on(WhatsNew.class));
    }

    /** a first start: Setup and the tutorial */
    private void throughSetup() {
        device.boot();
        assertTrue(on(Setup.class));
        device.command("type email ann@example.com");
        device.command("tap next");
        for (int page = 0; page < 3; page++) {
            device.command("tap buttonright");
        }
    }

    private boolean on(Class<? extends Activity> screen) {
        return Phone.on(device, screen);
    }

    /** what the device's screen command shows, once it holds that text */
    private String shown(final String text) {
        // The buffer is cleared before each screen command, so the returned text is that one
        // screen; if the text never shows, the assertion names it.
        assertTrue(text, Phone.until(device, new Phone.Condition() {
            public boolean met() {
                screen.reset();
                device.command("screen");
                return screen.toString().contains(text);
            }
        }));
        return screen.toString();
    }

    @Test
    public void aNewUsersRegistrationReachesTheServer() {
        throughSetup();
        // Waits for the server's register line, then checks that the first registration carries
        // the app's id and the registration the app stored as pref_c2dm_id.
        assertNotNull(served.await("register "));
        assertEquals(((App) RuntimeEnvironment.getApplication()).getId(), server.registrations().get(0).get("device"));
        assertEquals(server.registrations().get(0).get("registration"), prefs.getString("pref_c2dm_id", null));
    }

    /** Setup reports to the shipped placeholder; the server set after it hears at the app's next start */
    @Test
    public void theNextStartReportsTheRegistrationToTheServerSetAfterSetup() {
        // Without pref_server, the registration made during Setup does not reach the local server.
        prefs.edit().remove("pref_server").commit();
        throughSetup();
        assertTrue(on(WhatsNew.class));
        device.command("tap OK");
        assertTrue(on(Main.class));
        device.command("menu menu_settings");
        device.command("tap Server");
        device.command("type edit 127.0.0.1:30200");
        device.command("tap OK");
        device.command("back");
        device.command("back");
        // A second of device time after leaving settings; no registration may have arrived, so
        // changing the setting alone does not report it.
        device.pump(1000);
        assertTrue(server.registrations().isEmpty());

        // Starting Splash again is the next start, and the registration must now reach the local
        // server.
        device.command("start Splash");
        assertTrue(Phone.until(device, new Phone.Condition() {
            public boolean met() {
                return !server.registrations().isEmpty();
            }
        }));
        assertEquals(((App) RuntimeEnvironment.getApplication()).getId(), server.registrations().get(0).get("device"));
    }

    @Test
    public void aPushedGameOpensMainWithTheNewestAndAPushedLinkOpensTheLink() {
        bootKnownUser();
        // Both pushes use notification 1, so the second replaces the first; tapping it must open
        // Main with the newer guid, g1004.
        device.command("push guid=g1002 msg=Play_Bounce_Tower");
        shown("notification 1: SynoTro Controller - Play_Bounce_Tower");
        device.command("push guid=g1004 msg=Play_Dungeon_Dash");
        shown("notification 1: SynoTro Controller - Play_Dungeon_Dash");
        // Cleared right before the tap, so only output caused by tapping is checked for a crash.
        screen.reset();
        device.command("notification 1");
        assertFalse(screen.toString(), screen.toString().contains("crash"));
        assertTrue(on(Main.class));
        assertEquals("g1004", ((Main) device.top()).getTarget().getStringExtra(Intent.EXTRA_SUBJECT));

        device.command("push url=http://127.0.0.1:30200/live/feed type=news msg=See_the_feed");
        shown("notification 1: SynoTro Controller - See_the_feed");
        device.command("notification 1");
        shown("opened http://127.0.0.1:30200/live/feed");
        // The last tracked event must be the launch of the pushed link, with the push's type as
        // reason.
        JSONObject event = MPMetrics.events.get(MPMetrics.events.size() - 1);
        assertEquals("LaunchURLFromPush", event.optString("event"));
        assertEquals("news", event.optString("reason"));
    }

    @Test
    public void aStatusReachesTwitterThroughTheSignInAndLaterAtOnce() throws Exception {
        bootKnownUser();
        device.command("start SynoTroTwitter android.intent.extra.SUBJECT=Playing_SynoTro");
        // The greedy leading (?s).* makes the regex keep the non-space text after the last "opened
        // " in the screen dump.
        String opened = shown("opened http://127.0.0.1:30400/oauth/authenticate").replaceAll("(?s).*opened (\\S+).*", "$1");
        HttpURLConnection approve = (HttpURLConnection) new URL(opened + "&approve=1").openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read and handed to
        // the device's open command.
        approve.setInstanceFollowRedirects(false);
        assertEquals(302, approve.getResponseCode());
        device.command("open " + approve.getHeaderField("Location"));
        assertNotNull(tweets.await("status Playing_SynoTro"));
        // After the first status the app has stored both Twitter tokens.
        assertNotNull(prefs.getString("pref_twitter_access_token", null));
        assertNotNull(prefs.getString("pref_twitter_access_token_secret", null));

        tweets.reset();
        device.command("start SynoTroTwitter android.intent.extra.SUBJECT=Again");
        assertNotNull(tweets.await("status Again"));
        // The second status must go out with the stored tokens: no request_token line may appear
        // in the Twitter output.
        assertFalse(tweets.toString().contains("request_token"));
        // Both statuses reached Twitter, in the order they were sent.
        assertEquals(Arrays.asList("Playing_SynoTro", "Again"), twitter.statuses());
    }

    @Test
    public void theReleaseNotesOfThisVersionShowOnce() throws Exception {
        bootKnownUser();
        String url = "http://127.0.0.1:30200/applications/install/synotro-controller/1";
        // The notes' URL must show on the screen, and the server must answer it with 200.
        shown("url=" + url);
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        device.command("tap OK");
        assertTrue(on(Main.class));

        device.command("back");
        device.command("start Splash");
        // After back and a fresh Splash, 2.5 s of device time must end on Main rather than
        // WhatsNew, so the notes show only once.
        device.pump(2500);
        assertTrue(device.top() instanceof Main);
    }
}
