package com.synotro.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.synotro.android.controller.screens.ControllerHTML5;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Controller screen driven by the stand-in console, through the app on the device: the pads
 * the console chooses with SPD, the player's input that goes back, and the console's other
 * commands; and a link that another app shares with the paired phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own Play;
     * every console, device and log below is reached only through it.
     */
    @Rule
    public final Play play = new Play();

    @Test
    public void everyModeShowsItsPadAndATouchOnASendsPad() {
        // Each mode in turn must reach the screen; only the last, NES, is still up when the tap
        // below comes, so the PAD line checks that pad's a key.
        for (String mode : new String[] { "1BTN", "3BTN", "SNES", "RACE", "TILT", "mouse", "DPADMOUSE", "accmouse",
                "OPTIONS [{\"id\":\"r\",\"caption\":\"Red\"}]", "NES" }) {
            play.pad(mode);
        }
        // Coordinates are fractions of the screen's width and height, here right of centre, where
        // the NES pad must yield the value a.
        play.tap(0.85, 0.5);
        play.await("PAD value=a");
    }

    @Test
    public void aLinkAnotherAppSharesGoesToTheConsole() {
        // The share comes in as a device command, not from the console, and must go out as a URL
        // PUSH under the fixed id share.
        play.device.command("share http://games.example/shared/");
        play.await("PUSH id=share mode=URL url=http://games.example/shared/");
    }

    @Test
    public void aMouseDragSendsMou() {
        play.pad("mouse");
        // A whole down, move and up drag must give the console a single motion event carrying the
        // expected x and y.
        play.device.command("touch 0.5 0.5 down");
        play.device.command("touch 0.52 0.52 move");
        play.device.command("touch 0.52 0.52 up");
        play.await("MOU event=mot x=9 y=6");
    }

    @Test
    public void optionsSendTheChosenOption() {
        play.pad("OPTIONS [{\"id\":\"r\",\"caption\":\"Red\"},{\"id\":\"b\",\"caption\":\"Blue\"}]");
        // The option is chosen by its caption, Blue, but the console must receive its id, b.
        play.device.command("tap Blue");
        play.await("OPTION choice=b");
    }

    @Test
    public void skbTextComesBackAsKey() {
        play.pad("NES");
        play.stand.command("skb");
        // The skb command reaches the device asynchronously, so typing waits until the SkbDlg is
        // showing.
        play.until(() -> play.device.dialog() instanceof Controller.SkbDlg);
        play.device.command("type input hello");
        play.device.command("tap ok");
        play.await("KEY value=hello");
    }

    @Test
    public void theConsolesOtherCommandsReachThePlayer() {
        play.pad("NES");
        play.stand.command("vib 300");
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator records the last duration asked for, so 300 shows the vib argument
        // came through unchanged.
        play.until(() -> shadowOf(vibrator).getMilliseconds() == 300);
        play.stand.command("dlg quit Quit \"Leave the game?\"");
        play.until(() -> play.device.dialog() instanceof Controller.CommandDlg);
        play.device.command("tap cancel");
        play.await("DLG key=quit cancel=true");
        // A second dlg with another key checks that the cancel reply names the key of its own
        // dialog, not the first one.
        play.stand.command("dlg save Save \"Keep the score?\"");
        play.until(() -> play.device.dialog() instanceof Controller.CommandDlg);
        play.device.command("tap cancel");
        play.await("DLG key=save cancel=true");
        play.stand.command("sen ACC on");
        // The pause gives the ACC sensor time to come on before the fake reading is fed in.
        play.device.pump(300);
        play.device.command("tilt 1 2 3");
        play.await("MOT x=1.0 y=2.0 z=3.0");
        // gamedismiss must close the Controller and leave Main on top.
        play.stand.command("notify gamedismiss");
        play.until(() -> play.device.top() instanceof Main);
    }

    @Test
    public void tiltOnMakesATiltSendTheDpadLabels() {
        play.pad("NES");
        play.stand.command("tilt on");
        play.device.pump(300);
        play.device.command("tilt 5 -4 0");
        // The reading 5 -4 0 must press left, shown by the leading +.
        play.await("PAD value=+left");
        // the filter's timer lets go of a press after 50 ms, with the tilt held
        play.await("PAD value=-left");
        // With y back at 0 the console sees another release of left, and after the reset nothing
        // about left for a whole second, so no press repeats while the tilt is held.
        play.device.command("tilt 5 0 0");
        play.await("PAD value=-left");
        play.console.reset();
        play.device.pump(1000);
        assertFalse(play.console.toString().contains("left"));

        // The top-right corner opens the tilt settings; confirming with ok stores the deadzone
        // that the assertion reads back as 0.4.
        play.tap(0.97, 0.04);
        assertTrue(play.device.dialog() instanceof Controller.ConfigTilt);
        play.device.command("tap ok");
        assertNull(play.device.dialog());
        assertEquals(0.4f, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getFloat("com.synotro.android.controller.screens.ControllerTilt.deadzone", 0), 0.001f);
        play.stand.command("tilt off");
        play.device.pump(1000);
    }

    @Test
    public void backAsksFirstUntilNever() {
        play.pad("NES");
        play.device.command("back");
        // The first back asks; answering no keeps the Controller on top.
        assertTrue(play.device.dialog() instanceof Controller.BackConfirm);
        play.device.command("tap no");
        assertTrue(play.device.top() instanceof Controller);
        play.device.command("back");
        // never leaves at once and also makes back on the next Controller leave without asking.
        play.device.command("tap never");
        assertTrue(play.device.top() instanceof Main);
        Controller c = play.pad("NES");
        play.device.command("back");
        assertTrue(play.device.top() instanceof Main);
        // Once the Controller is destroyed its handler must hold no message with what 20, so
        // nothing queued before back runs on a screen that is gone.
        play.until(c::isDestroyed);
        assertFalse(((Handler) ReflectionHelpers.getField(c, "msgHandler")).hasMessages(20));
    }

    @Test
    public void aPadThatCannotRenderLeavesTheControllerToTheNextOne() {
        // An HTML5 pad with one empty page; the wait is for a Controller that already holds its
        // service.
        play.stand.command("spd HTML5 [{}]");
        play.until(() -> play.device.top() instanceof Controller && ReflectionHelpers.getField(play.device.top(), "service") != null);
        play.stand.command("tilt on");
        Controller c = play.pad("NES");
        play.stand.command("tilt off");
        // HTML5 with no pages at all: the Controller must drop its current pad, so current becomes
        // null, and a later NES pad with tilt on must still come up.
        play.stand.command("spd HTML5");
        play.until(() -> ReflectionHelpers.getField(c, "current") == null);
        play.stand.command("tilt on");
        play.pad("NES");
    }

    @Test
    public void html5ServesItsScriptAndTheConsoleDrivesThePage() throws Exception {
        String image = new File("src/main/res/drawable/pad_2btn_a.png").toURI().toString();
        Controller c = play.pad("HTML5 [{\"src\":\"<p id=go>Go</p>\",\"images\":{\"go\":\"" + image + "\"}}]");
        WebView page = null;
        ViewGroup core = c.findViewById(R.id.controller);
        // Keeps the last WebView among the controller's children; page stays null if there is
        // none.
        for (int k = 0; k < core.getChildCount(); k++) {
            page = core.getChildAt(k) instanceof WebView ? (WebView) core.getChildAt(k) : page;
        }
        ShadowWebView web = shadowOf(page);
        // The pad's HTML is loaded with the local server as its base, so the page's relative
        // script and image paths resolve to that server.
        assertEquals("http://127.0.0.1:40000/", web.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p id=go>Go</p>", web.getLastLoadDataWithBaseURL().data);
        // events.js under controllercache must match the raw events resource byte for byte, and
        // images/go must match the file named under go in the pad's images map.
        assertTrue(Arrays.equals(bytes(c.getResources().openRawResource(R.raw.events)),
                bytes(new URL("http://127.0.0.1:40000/controllercache/events.js").openStream())));
        assertTrue(Arrays.equals(bytes(new URL(image).openStream()),
                bytes(new URL("http://127.0.0.1:40000/images/go").openStream())));
        // The shadow WebView runs no page, so onPageFinished is fired by hand; it makes the pad
        // inject events.js with loadUrl.
        web.getWebViewClient().onPageFinished(page, "http://127.0.0.1:40000/");
        assertTrue(web.getLastLoadedUrl().contains("controllercache/events.js"));

        // the page's script, once loaded, calls the bridge
        ControllerHTML5.ScriptInterface bridge = (ControllerHTML5.ScriptInterface) web.getJavascriptInterface("core");
        play.console.reset();
        // ready from the page must reach the console as a screen event named ready.
        bridge.ready();
        play.await("EVENT key=screen name=ready");
        play.stand.command("bind b1 click #go");
        play.until(() -> web.getLastLoadedUrl().contains(".on('click'"));
        // The injected bind script refers to a handle named bind_N; find returns the object behind
        // it, and click is called through reflection with setAccessible so the call works whatever
        // the access of that object's class.
        Matcher handle = Pattern.compile("core.find\\('(bind_\\d+)'\\)").matcher(web.getLastLoadedUrl());
        assertTrue(handle.find());
        Object clicked = bridge.find(handle.group(1));
        java.lang.reflect.Method click = clicked.getClass().getMethod("click");
        click.setAccessible(true);
        click.invoke(clicked);
        play.await("EVENT key=b1 name=click");
        play.stand.command("bind b1 tap #go");
        play.until(() -> web.getLastLoadedUrl().contains(".on('tap'"));
        Matcher tap = Pattern.compile("core.find\\('(bind_\\d+)'\\)").matcher(web.getLastLoadedUrl());
        assertTrue(tap.find());
        ControllerHTML5 pad = (ControllerHTML5) ReflectionHelpers.getField(c, "currentPad");
        Map<?, ?> handles = ReflectionHelpers.getField(pad, "handles");
        // bind is called here directly, not through the console; with b1's click and tap handles
        // these make 4, and the wait for more than 2 only shows the calls have begun to land.
        pad.bind(new HashMap<>(Map.of("key", "b2", "name", "click", "selector", "#go")));
        pad.bind(new HashMap<>(Map.of("key", "b3", "name", "click", "selector", "#go")));
        play.until(() -> handles.size() > 2);
        assertEquals(4, handles.size());
        play.stand.command("update hide #go");
        play.until(() -> web.getLastLoadedUrl().contains("$('#go').hide()"));
        // The source is put into a single-quoted JavaScript string, so the apostrophe and the
        // newline must come out escaped.
        pad.update(new HashMap<>(Map.of("action", "change", "selector", "#go", "source", "It's\nmine")));
        play.until(() -> web.getLastLoadedUrl().contains(".html('It\\'s\\nmine')"));
        play.stand.command("select attr #go k2 title");
        // select wraps the jQuery read in core.returnResult under the console's key, k2; the JSON
        // the page returns reaches the console as params.
        play.until(() -> web.getLastLoadedUrl().contains("core.returnResult('k2', JSON.stringify($('#go').attr('title')))"));
        bridge.returnResult("k2", "\"Go\"");
        play.await("NOTIFY event=detail key=k2 params=[\"Go\"]");
        play.stand.command("unbind b1 click #go");
        // Unbinding b1 click drops only the click handle; the tap handle for the same key and
        // selector must stay.
        play.until(() -> bridge.find(handle.group(1)) == null);
        assertNotNull(bridge.find(tap.group(1)));
        // A notify from the page reaches the console as a detail event keyed by its argument.
        bridge.notify("slid");
        play.await("NOTIFY event=detail key=slid");
    }

    /**
     * Reads a stream to its end and closes it, for the byte comparisons in the HTML5 test.
     */
    private static byte[] bytes(InputStream in) throws Exception {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }
}
