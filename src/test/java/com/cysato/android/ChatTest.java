/*
 * Robolectric tests of the CysatoCore chat screen against a local ChatServer reached through the
 * cysato.auth and cysato.live properties, along with direct checks of RemoteConnection frame
 * handling and DbAdapter message storage. The UI tests act as a user would, typing into the
 * EditText beside Send and clicking it. They poll with Phone.until for list rows, banner text and
 * the title icon, and read the server's side back from the Phone.Lines stream ChatServer writes
 * to. setUp builds the server without starting it, so each test chooses when it comes up. tearDown
 * takes the activity through pause, stop and destroy before stopping the server.
 */
package com.cysato.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.format.Time;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synotro.android.controller.App;
import com.synotro.android.controller.Phone;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ChatServer;

/** Live Support: CysatoCore opened as the More tab opens it, talking to the chat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /* CysatoCore's view ids: Send, the banner, a row's text */
    private static final int SEND = 100, BANNER = 104, CONTENT = 103;

    /**
     * Lines the ChatServer writes: "app: " plus each chat line the screen sends, and an "auth:"
     * line per authentication.
     */
    private final Phone.Lines server = new Phone.Lines();
    private ChatServer chat;
    private ActivityController<CysatoCore> controller;
    private CysatoCore core;

    @Before
    public void setUp() {
        // Both endpoints are set before any CysatoCore is built, and their ports match those given
        // to ChatServer below.
        System.setProperty("cysato.auth", "http://127.0.0.1:30300/auth/");
        System.setProperty("cysato.live", "ws://127.0.0.1:30301/live/");
        // Built but not started; lineSentOfflineGoesOutOnConnect relies on that to open the screen
        // while the server is down.
        chat = new ChatServer("127.0.0.1", 30300, 30301, server.stream);
    }

    @After
    public void tearDown() {
        // controller stays null in the tests that never open the screen, such as the
        // RemoteConnection and DbAdapter ones.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        chat.stop();
    }

    /** CysatoCore started with the extras MoreFragment puts */
    private void open() {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, CysatoCore.class);
        intent.putExtra(CysatoCore.KEY_APPID, "YOUR_CYSATO_APP_ID");
        intent.putExtra(CysatoCore.KEY_DEVICEID, app.getId());
        intent.putExtra(CysatoCore.KEY_EMAIL, "player@example.com");
        intent.putExtra(CysatoCore.KEY_NAME, "Player");
        // setup runs the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(CysatoCore.class, intent).setup();
        core = controller.get();
    }

    private boolean sendEnabled() {
        return Phone.until(() -> core.findViewById(SEND).isEnabled(), Phone.TIMEOUT);
    }

    /** types the line and presses Send */
    private void say(String line) {
        // The text field is found among Send's siblings, so no id is needed; every EditText in
        // that row gets the line.
        ViewGroup bar = (ViewGroup) core.findViewById(SEND).getParent();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof EditText) {
                ((EditText) bar.getChildAt(i)).setText(line);
            }
        }
        core.findViewById(SEND).performClick();
    }

    private List<String> rows() {
        ListView list = core.getListView();
        List<String> rows = new ArrayList<String>();
        // Each row is built from the adapter with a null convertView, so the text comes from the
        // adapter's data, not from what the ListView has laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(CONTENT)).getText().toString());
        }
        return rows;
    }

    private boolean shows(String row) {
        // Returns false if the row has not appeared by Phone.TIMEOUT; callers assert on it.
        return Phone.until(() -> rows().contains(row), Phone.TIMEOUT);
    }

    /** the PNG the title's status icon was made from */
    private byte[] icon() {
        // The status icon is looked up by the platform's own right_icon id, and Robolectric's
        // bitmap shadow gives back the bytes the bitmap was decoded from, for comparison with the
        // BinaryResources arrays.
        int id = Resources.getSystem().getIdentifier("right_icon", "id", "android");
        ImageView v = (ImageView) core.getWindow().getDecorView().findViewById(id);
        return shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getCreatedFromBytes();
    }

    private void showsStatus(String banner, byte[] png) {
        // The wait's result is ignored; the asserts after it report whether the banner or the icon
        // differs on a timeout.
        Phone.until(() -> banner.equals(((TextView) core.findViewById(BANNER)).getText().toString())
                && Arrays.equals(png, icon()), Phone.TIMEOUT);
        assertEquals(banner, ((TextView) core.findViewById(BANNER)).getText().toString());
        assertArrayEquals(png, icon());
    }

    @Test
    public void linesGoBothWays() throws Exception {
        chat.start();
        open();
        assertTrue(sendEnabled());
        say("my pad does not pair");
        // await returns null if the line has not arrived, so assertNotNull fails on a lost
        // message.
        assertNotNull(server.await("app: my pad does not pair"));
        chat.operator("Which console version?");
        assertTrue(shows("Operator: Which console version?"));
        // The screen's own line comes first, labelled "Me: ", followed by the operator's reply.
        assertEquals(Arrays.asList("Me: my pad does not pair", "Operator: Which console version?"), rows());
    }

    @Test
    public void lineSentOfflineGoesOutOnConnect() throws Exception {
        // The server is not running yet, so the first connection fails and the screen shows the
        // offline banner and icon.
        open();
        showsStatus("An error occured connecting to the chat server: please verify that your network connection is up.",
                BinaryResources.offline_png);
        say("are you there?");
        // A line typed while offline is still listed right away.
        assertTrue(shows("Me: are you there?"));
        chat.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));   // the retry
        // The line queued while offline reaches the server once the retry connects.
        assertNotNull(server.await("app: are you there?"));
        assertTrue(sendEnabled());
        // one retry was pending, so one auth
        assertEquals(1, server.all().stream().filter(l -> l.startsWith("auth:")).count());
    }

    @Test
    public void bannersAndIconsFollowTheOperator() throws Exception {
        chat.start();
        open();
        // ChatServer.operator passes "offline" and "unavailable" as status changes, each of which
        // has its own banner and icon.
        showsStatus("Talk to us: we're here to help!", BinaryResources.online_png);
        chat.operator("offline");
        showsStatus("We're not here right now, but let us know how we can help and we'll get back to you as soon as possible!",
                BinaryResources.offline_png);
        chat.operator("unavailable");
        showsStatus("Cysato chat service is currently unavailable: please try again later.",
                BinaryResources.disconnected_png);
    }

    /** a host that keeps what it is called with: a message's body, or the name of another event */
    private static RemoteConnection.Host host(final List<Object> delivered) {
        // Implements RemoteConnection.Host through a dynamic proxy: onMessage records the body,
        // any other on... method records its name, and everything else is ignored. Every call
        // returns null, which suits only void or object-returning methods.
        return (RemoteConnection.Host) Proxy.newProxyInstance(ChatTest.class.getClassLoader(),
                new Class<?>[] { RemoteConnection.Host.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("onMessage")) {
                            delivered.add(((ChatMessage) args[0]).body);
                        } else if (m.getName().startsWith("on")) {
                            delivered.add(m.getName());
                        }
                        return null;
                    }
                });
    }

    @Test
    public void frameWithoutRidOrSenderIsIgnored() throws Exception {
        final List<Object> delivered = new ArrayList<Object>();
        RemoteConnection connection = new RemoteConnection(host(delivered));
        // Only the third frame carries both rid and sender, and it is the only one delivered.
        connection.processMessage("{\"type\":\"msg\",\"from\":\"Operator\",\"body\":\"no rid\",\"sender\":\"op\"}");
        connection.processMessage("{\"type\":\"msg\",\"from\":\"Operator\",\"body\":\"no sender\",\"rid\":\"1\"}");
        connection.processMessage("{\"type\":\"msg\",\"from\":\"Operator\",\"body\":\"whole\",\"rid\":\"2\",\"sender\":\"op\"}");
        assertEquals(Arrays.asList("whole"), delivered);
    }

    @Test
    public void statusDuringATransitionReachesTheNextHost() throws Exception {
        List<Object> delivered = new ArrayList<Object>();
        RemoteConnection connection = new RemoteConnection(host(delivered));
        connection.startTransition();   // the screen turns
        // Both statuses arrive between startTransition and endTransition. Both hosts write to the
        // same list, so the assertion checks the events' order and that each is delivered only
        // once in total.
        connection.processMessage("{\"type\":\"stat\",\"value\":\"connected\"}");
        connection.processMessage("{\"type\":\"stat\",\"value\":\"unavailable\"}");
        connection.endTransition(host(delivered));
        // run is called on the test thread, so delivery finishes before the assertion.
        connection.run();
        assertEquals(Arrays.asList("onConnect", "onServiceUnavailable"), delivered);
    }

    @Test
    public void messageWithAnUpdatedTimeIsSaved() throws Exception {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        ChatMessage m = new ChatMessage();
        m.type = "msg";
        m.body = "edited";
        m.updated = new Time();
        // 1000000 ms must survive the save and load exactly; toMillis(true) ignores
        // daylight-saving time when converting back.
        m.updated.set(1000000L);
        long id = db.saveMessage(m);
        assertEquals(1000000L, db.loadMessage(id).updated.toMillis(true));
        db.close();
    }
}
