package com.synotro.android.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.format.Time;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Console;
import standin.Device;
import standin.Server;

/**
 * Find a Game and Live through the app on the device stand-in, with the server stand-in serving
 * stubs/data/games.json and, for launching, the console stand-in; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    /**
     * Tests read these buffers with toString and clear them with reset, so a reset discards
     * everything printed before it.
     */
    private final Phone.Lines serverOut = new Phone.Lines();
    private final Phone.Lines consoleOut = new Phone.Lines();
    private final Phone.Lines deviceOut = new Phone.Lines();
    /**
     * Every server started through server is kept here so tearDown stops them all, including a
     * test's extra ones.
     */
    private final List<Server> servers = new ArrayList<Server>();
    private Console console;
    private Device d;

    @Before
    public void setUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_email", "ada@example.com").putString("pref_name", "Ada")
                .putString("pref_server", "127.0.0.1:30200").putString("relnotes.lastversion", "1").commit();
        server(30200, "stubs/data/games.json");
    }

    @After
    public void tearDown() {
        // d and console stay null when a test fails before boot or boots without a console, hence
        // the checks.
        if (d != null) {
            d.close();
        }
        if (console != null) {
            console.stop();
        }
        for (Server s : servers) {
            s.stop();
        }
    }

    private void server(int port, String data) throws IOException {
        Server s = new Server("127.0.0.1", port, data, serverOut.stream);
        s.start();
        servers.add(s);
    }

    /**
     * The condition is checked before each 100 ms pump, so one already met costs no pumping; on
     * timeout it returns false rather than throwing, leaving the assert to the caller, and it
     * needs d set by boot.
     */
    private boolean until(Phone.Condition c) {
        long end = System.currentTimeMillis() + Phone.TIMEOUT;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            d.pump(100);
        }
        return true;
    }

    private boolean shows(String text) {
        // Clearing deviceOut means only this screen dump is searched, and any later look at
        // deviceOut sees only what came after the last call here.
        deviceOut.reset();
        d.command("screen");
        return deviceOut.toString().contains(text);
    }

    /** the app past Splash (Setup done before) on Main, with a console of that name on the network */
    private void boot(String consoleName) throws IOException {
        // A named console advertises itself on the default port with the code 1234 that pair types
        // in.
        if (consoleName != null) {
            console = new Console("127.0.0.1", Console.DEFAULT_PORT, "1234", consoleName, consoleOut.stream);
            console.start();
        }
        d = new Device(deviceOut.stream);
        d.boot();
        // Main comes only after Splash, so this wait covers the app's start.
        assertTrue(until(() -> d.top() instanceof Main));
    }

    private void pair() {
        // The console's name has to appear on Main before it can be tapped.
        assertTrue(until(() -> shows("\"Den\"")));
        d.command("tap Den");
        assertTrue(until(() -> d.top() instanceof PairInput));
        // Types 1 to 4 into code1 to code4, spelling out the 1234 given to the console in boot.
        for (int k = 1; k <= 4; k++) {
            d.command("type code" + k + " " + k);
        }
        d.command("tap connect");
        assertTrue(until(() -> d.top() instanceof Main && ((Main) d.top()).isConnected()));
    }

    private ListAdapter list() {
        // Returns null until the list has loaded; it casts the top activity to Main, so it is only
        // called while Main is on top.
        return ((GameListFragment) ((Main) d.top()).getSupportFragmentManager().findFragmentByTag("find_a_game")).getListAdapter();
    }

    @Test
    public void catalogueListsTheGamesAndSearchNarrowsThem() throws Exception {
        boot(null);
        d.command("tap Find a Game");
        assertTrue(until(() -> list() != null));
        assertTrue(shows("\"Asteroid Drift\"") && shows("\"Dungeon Dash\""));  // the featured strip
        // option_all leaves the featured strip for the full list, which must come back sorted by
        // name.
        d.command("tap option_all");
        List<String> names = new ArrayList<String>();
        for (int k = 0; k < list().getCount(); k++) {
            names.add(((JSONObject) list().getItem(k)).get("name").toString());
        }
        assertEquals(List.of("Asteroid Drift", "Bounce Tower", "Crate Pusher", "Dungeon Dash", "Galaxy Paint",
                "River Raft Racers"), names);
        // ra matches Crate Pusher as written but River Raft Racers only when case is ignored, so
        // the count of 2 shows that the search folds case.
        d.command("type search ra");
        assertTrue(until(() -> list().getCount() == 2));
        assertTrue(shows("\"Crate Pusher\"") && shows("\"River Raft Racers\""));

        // not connected: the way to a console instead
        d.command("tap Crate Pusher");
        assertTrue(shows("Connect to a console to play Crate Pusher."));
        d.command("tap OK");
        assertTrue(shows("Start Playing*"));
    }

    @Test
    public void tappingAGameWhileConnectedPushesItToTheConsole() throws Exception {
        boot("Den");
        pair();
        d.command("tap Find a Game");
        assertTrue(until(() -> list() != null));
        d.command("tap option_all");
        d.command("tap Crate Pusher");
        // While connected, the tap sends the game's id and url to the console as a URL PUSH; a
        // progress dialog then waits, and the game is already in the local history.
        assertTrue(until(() -> consoleOut.toString().contains("PUSH id=g1003 mode=URL url=http://games.example/crate-pusher/")));
        assertTrue(d.dialog() instanceof ProgressDialog);
        assertNotNull(((Main) d.top()).getDbAdapter().loadGameHistoryByGuid("g1003"));
    }

    @Test
    public void aPushedGameLaunchesOnceConnected() throws Exception {
        boot("Den");
        pair();
        // The push names the game by guid; the app posts notification 1 with the message, and
        // opening it must launch that game on the console.
        d.command("push guid=g1002 msg=Play_Bounce_Tower");
        assertTrue(until(() -> shows("notification 1: SynoTro Controller - Play_Bounce_Tower")));
        d.command("notification 1");
        assertTrue(until(() -> consoleOut.toString().contains("PUSH id=g1002")));
        // deviceOut was last cleared by shows, so this only covers output printed after the
        // notification appeared.
        assertFalse(deviceOut.toString().contains("crash:"));
    }

    @Test
    public void theFeedListsAStartTheAppReported() throws Exception {
        boot("Bounce Tower");
        // the game reaches the phone's TCP gateway, which NetworkService opens 3 s after it starts
        assertTrue(until(() -> {
            // Repeated on every pass, since an early attempt finds no gateway open yet.
            console.command("reach tcp");
            return consoleOut.toString().contains("reaching phone");
        }));
        // The app reports the start to the server; the same contact from the game also brings up
        // the pairing screen, which back declines.
        assertTrue(until(() -> serverOut.toString().contains("startgame device=")));
        assertTrue(until(() -> d.top() instanceof PairInput));
        d.command("back");  // no pairing
        d.command("tap Live");
        assertTrue(until(() -> shows("Ada started Bounce Tower")));
        // Switching between Start Playing and Live twice checks that both tabs survive being left
        // and shown again.
        d.command("tap Start Playing");
        d.command("tap Live");
        d.command("tap Start Playing");
        assertFalse(deviceOut.toString().contains("crash:"));
    }

    @Test
    public void aPushedGameLeftBeforeItsListLoadsCrashesNothing() throws Exception {
        boot("Den");
        pair();
        d.command("push guid=g1002 msg=Play_Bounce_Tower");
        assertTrue(until(() -> shows("notification 1: SynoTro Controller - Play_Bounce_Tower")));
        d.command("notification 1");  // Find a Game opens and the game waits for its list
        d.command("back");
        // Six seconds lets the list finish loading after Find a Game is gone, which is when the
        // waiting game would act on it.
        d.pump(6000);
        assertFalse(deviceOut.toString().contains("crash:"));
    }

    @Test
    public void aSaveReachesTheServer() throws Exception {
        boot("Den");
        pair();
        // A save that the console sends through the paired app must reach the server with its type
        // and value.
        console.command("save score 1200");
        assertTrue(until(() -> serverOut.toString().contains("save type=score value=1200")));
    }

    @Test
    public void theCatalogueFollowsTheServerPreference() throws Exception {
        // A second catalogue with a single game on its own port, so the count tells which server
        // the list came from: 6 from 30200, 1 from 30201.
        Path other = Files.createTempFile("games", ".json");
        other.toFile().deleteOnExit();
        Files.write(other, ("{\"data\":[{\"id\":\"z1\",\"name\":\"Zebra Zoom\",\"url\":\"http://games.example/zebra-zoom/\","
                + "\"type\":\"web\",\"featured\":false}]}").getBytes(StandardCharsets.UTF_8));
        server(30201, other.toString());
        boot(null);
        d.command("tap Find a Game");
        assertTrue(until(() -> list() != null && list().getCount() == 6));
        // The server is changed through the Settings screen, as a player would do it; back returns
        // to the list, which must then reload from the new server.
        d.command("menu Settings");
        d.command("tap Server");
        d.command("type android:edit 127.0.0.1:30201");
        d.command("tap OK");
        d.command("back");
        assertTrue(until(() -> list().getCount() == 1));
    }

    // ---- the rules: the fragments in a plain activity --------------------------------------

    private <F extends Fragment> F host(F f) {
        // A bare activity; executePendingTransactions attaches the fragment and builds its view
        // before host returns, so tests can call getView straight away.
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
        a.getSupportFragmentManager().executePendingTransactions();
        return f;
    }

    @Test
    public void gamesAreSectionedByInitialAndSearchedByName() throws Exception {
        List<String> games = new ArrayList<String>();
        // Two names start with digits, and the letters appear in both cases.
        for (String name : new String[] { "1942 Redux", "2048", "arcade Ace", "Asteroid Drift", "Bounce Tower", "bubble Bay" }) {
            games.add("{\"id\":\"" + name + "\",\"name\":\"" + name + "\",\"url\":\"http://games.example/\",\"type\":\"web\",\"featured\":false}");
        }
        Path data = Files.createTempFile("games", ".json");
        data.toFile().deleteOnExit();
        Files.write(data, ("{\"data\":[" + String.join(",", games) + "]}").getBytes(StandardCharsets.UTF_8));
        server(30202, data.toString());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_server", "127.0.0.1:30202").commit();
        GameListFragment list = host(new GameListFragment());
        assertTrue(Phone.until(() -> list.getListAdapter() != null, Phone.TIMEOUT));
        SectionIndexer sections = (SectionIndexer) list.getListAdapter();
        // Digit-led names share the section 1 and lower-case initials fold into A and B: positions
        // 0 and 1 are 1942 Redux and 2048, 2 and 3 the A names, 4 and 5 the B names, so section
        // index 1 (A) starts at position 2 and position 3 lies in section index 1.
        assertArrayEquals(new Object[] { "1", "A", "B" }, sections.getSections());
        assertEquals(2, sections.getPositionForSection(1));
        assertEquals(1, sections.getSectionForPosition(3));

        EditText search = (EditText) list.getView().findViewById(R.id.search);
        // ast matches only Asteroid Drift.
        search.setText("ast");
        assertTrue(Phone.until(() -> list.getListAdapter().getCount() == 1, Phone.TIMEOUT));
        search.setText("bou");  // not a longer "ast": the whole list again
        assertTrue(Phone.until(() -> list.getListAdapter().getCount() == 1
                && "Bounce Tower".equals(((JSONObject) list.getListAdapter().getItem(0)).get("name")), Phone.TIMEOUT));
        // b matches the two B names and nothing else.
        search.setText("b");
        assertTrue(Phone.until(() -> list.getListAdapter().getCount() == 2, Phone.TIMEOUT));
    }

    @Test
    public void aSavedGameCountsItsPlays() {
        // Works on the app's database directly, with no activity; one updatePlayCount after saving
        // must leave a stored count of 1, read back through the history lookup by guid.
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        Game g = new Game();
        g.guid = "g9";
        g.name = "Nine";
        g.created = new Time();
        g.updated = new Time();
        g.attributes = new JSONObject();
        db.saveGame(g);
        db.updatePlayCount("g9");
        assertEquals(Integer.valueOf(1), db.loadGameHistoryByGuid("g9").playcount);
        db.close();
    }

    /** the feed polls once, after a server change as before, and no longer than its fragment */
    @Test
    public void theFeedPollsOnceAndNoLongerThanItsFragment() throws Exception {
        // Counts requests to /live/feed on a server whose port the OS picks (port 0), answering
        // each with an empty JSON array, 2 bytes long.
        AtomicInteger asked = new AtomicInteger();
        HttpServer counter = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        counter.createContext("/live/feed", x -> {
            asked.incrementAndGet();
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("[]".getBytes(StandardCharsets.UTF_8));
            x.close();
        });
        counter.start();
        try {
            LiveEventsFragment live = host(new LiveEventsFragment());
            assertTrue(Phone.until(() -> live.getListAdapter() != null, Phone.TIMEOUT));
            FragmentManager fm = live.getFragmentManager();
            for (int k = 0; k < 2; k++) {  // its view goes and is made again
                fm.beginTransaction().detach(live).commit();
                fm.executePendingTransactions();
                fm.beginTransaction().attach(live).commit();
                fm.executePendingTransactions();
            }
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("pref_server", "127.0.0.1:" + counter.getAddress().getPort()).commit();
            // The broadcast announces the changed preference; the fragment must then poll the new
            // server exactly once, not once for every view it has had.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(App.NOTICE_PREFERENCES_CHANGED).putExtra(Intent.EXTRA_INTENT, 8));
            assertTrue(Phone.until(() -> asked.get() == 1, Phone.TIMEOUT));
            // Five minutes of looper time must bring exactly one more poll, and Phone.run lets
            // that request finish before the count is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            Phone.run(1000);
            assertEquals(2, asked.get());
            // Once the fragment is removed, a further five minutes must bring no poll at all.
            fm.beginTransaction().remove(live).commit();
            fm.executePendingTransactions();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            Phone.run(1000);
            assertEquals(2, asked.get());
        } finally {
            counter.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    private static JSONObject start(String user, String game, long timestamp) {
        // user and username get the same value, as do game and gamename; timestamp is in seconds.
        JSONObject e = new JSONObject();
        e.put("type", "startgame");
        e.put("user", user);
        e.put("username", user);
        e.put("game", game);
        e.put("gamename", game);
        e.put("timestamp", timestamp);
        return e;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void repeatedStartsOfAUserAndGameMerge() {
        LiveEventsFragment live = host(new LiveEventsFragment());
        // Gives the fragment time to start before completeRequest is fed by hand.
        Phone.run(200);
        long now = System.currentTimeMillis() / 1000L;
        JSONArray first = new JSONArray();
        // Timestamps descend: Ada at -3 and -4 merge into one row of 2, Bo at -5 ends that run,
        // and Ada at -6 stands alone, giving three rows.
        first.addAll(List.of(start("Ada", "Bounce Tower", now - 3), start("Ada", "Bounce Tower", now - 4),
                start("Bo", "Bounce Tower", now - 5), start("Ada", "Bounce Tower", now - 6)));
        live.completeRequest(first);
        List<String> rows = new ArrayList<String>();
        for (int k = 0; k < live.getListAdapter().getCount(); k++) {
            // The regex strips the age at the end of each label, with or without the word last, so
            // the rows compare without depending on timing.
            rows.add(live.getDisplayLabel((JSONObject) live.getListAdapter().getItem(k)).toString().replaceAll(",? (last )?\\d+ sec.*", ""));
        }
        assertEquals(List.of("Ada started Bounce Tower 2 times", "Bo started Bounce Tower", "Ada started Bounce Tower"), rows);

        JSONArray next = new JSONArray();
        next.addAll(List.of(start("Ada", "Bounce Tower", now - 1), start("Ada", "Bounce Tower", now - 2)));
        // The newer batch continues Ada's run at the top: 2 more starts bring that row to 4 times,
        // and no row is added.
        live.completeRequest(next);
        assertEquals(3, live.getListAdapter().getCount());
        assertTrue(live.getDisplayLabel((JSONObject) live.getListAdapter().getItem(0)).toString().startsWith("Ada started Bounce Tower 4 times"));
    }
}
