/*
 * Checks how the pad screens turn touches into PAD lines. Each test picks a pad layout through
 * play.pad, sends touch commands to play.device with fractional screen positions and pointer ids,
 * lets time pass with pump, and reads back the console's PAD lines through pads(). A mode name
 * followed by "stateevents" is expected to give one press and one release per button, while the
 * bare name is expected to repeat a held button's label. Several tests reset the console before
 * the part they check, so earlier lines do not count.
 */
package com.synotro.android.controller.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.synotro.android.controller.Play;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * The rules the pads rest on, through the app on the device: press and release in stateevents
 * mode, the repeat of held keys in the other mode, with one finger or several, and the zones a
 * touch falls in.
 */
@RunWith(RobolectricTestRunner.class)
public class PadRulesTest {
    @Rule
    public final Play play = new Play();

    private List<String> pads() {
        List<String> l = new ArrayList<String>();
        for (String s : play.console.all()) {
            if (s.startsWith("PAD ")) {
                // Cuts the ten characters of "PAD value=", so the line PAD value=+a gives +a; a
                // PAD line shorter than ten characters would throw.
                l.add(s.substring(10));
            }
        }
        return l;
    }

    @Test
    public void stateeventsSendPressAndReleaseOnly() {
        play.pad("NES stateevents");
        play.device.command("touch 0.85 0.5 down");
        // The finger stays down for 400 ms, yet stateevents mode must still give only one press
        // and one release.
        play.device.pump(400);
        play.device.command("touch 0.85 0.5 up");
        play.await("PAD value=-a");
        assertEquals(Arrays.asList("+a", "-a"), pads());
    }

    @Test
    public void theOtherModeRepeatsOnlyWhatIsHeld() {
        play.pad("NES");
        play.device.command("touch 0.85 0.5 down");
        play.device.pump(400);
        play.device.command("touch 0.85 0.5 up");
        // After the release, 300 ms more let any repeat already queued arrive before the count is
        // taken.
        play.device.pump(300);
        int sent = pads().size();
        // At least three lines during 400 ms of holding shows the key repeating, and the set check
        // below shows each of them reads a, with no + or - sign.
        assertTrue(sent >= 3);
        assertEquals(Collections.singleton("a"), new HashSet<String>(pads()));
        play.device.pump(300);
        // A further 300 ms with no finger down adds nothing, which shows the repeat stopped with
        // the release.
        assertEquals(sent, pads().size());
    }

    /** per pad: two points on one button, a point on none, and that button's label */
    private static final String[][] HELD = { { "RACE", "0.8 0.5", "0.9 0.5", "0.5 0.5", "a" },
            { "TILT", "0.2 0.5", "0.3 0.5", "0.5 0.5", "a" }, { "DPADMOUSE", "0.2 0.2", "0.3 0.2", "0.25 0.5", "up" },
            { "mouse", "0.58 0.95", "0.63 0.95", "0.5 0.95", "start" } };

    private void touch(String xy, String how) {
        play.device.command("touch " + xy + " " + how);
    }

    @Test
    public void aButtonIsReleasedWhenItsLastFingerLifts() {
        List<String> got = new ArrayList<String>(), want = new ArrayList<String>();
        for (String[] p : HELD) {
            play.pad(p[0] + " stateevents");
            play.console.reset();
            // Trace for the RACE row: fingers 0 and 1 both land on a, finger 1 lifts (a is still
            // held), finger 1 comes down on no button, then finger 0 lifts, and only then may -a
            // come, so the first list is [+a, -a]. Lifting finger 1 away from any button adds
            // nothing, so the second list, read without a reset, is the same.
            touch(p[1], "down 0");
            touch(p[2], "down 1");
            touch(p[2], "up 1");
            touch(p[3], "down 1");
            touch(p[1], "up 0");
            play.device.pump(500);
            String afterFirst = pads().toString();
            touch(p[3], "up 1");
            play.device.pump(500);
            got.add(p[0] + " " + afterFirst + " " + pads());
            want.add(p[0] + " [+" + p[4] + ", -" + p[4] + "] [+" + p[4] + ", -" + p[4] + "]");
        }
        assertEquals(want, got);
    }

    @Test
    public void aButtonLetGoIsNotRepeatedWhileAnotherIsHeld() {
        // Each row holds a pad, a point for finger 0 that is held throughout, a point on another
        // button that finger 1 taps, and the label that alone must repeat.
        String[][] pads = { { "RACE", "0.1 0.5", "0.85 0.5", "b" }, { "TILT", "0.2 0.5", "0.75 0.5", "a" } };
        for (String[] p : pads) {
            play.pad(p[0]);
            touch(p[1], "down 0");
            touch(p[2], "down 1");
            touch(p[2], "up 1");
            play.device.pump(200);
            // The reset comes 200 ms after the second finger's tap, so the check covers only what
            // repeats while finger 0 alone holds its button.
            play.console.reset();
            play.device.pump(400);
            touch(p[1], "up 0");
            assertEquals(p[0], Collections.singleton(p[3]), new HashSet<String>(pads()));
        }
    }

    @Test
    public void theAccMouseDragPadHoldsWhileAFingerIsOnIt() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A gyroscope joins the accelerometer and orientation sensors that Device.boot adds,
        // before the accmouse pad opens.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        play.pad("accmouse");
        // motion mode is off: the drag pad is hidden and takes no touch
        play.tap(0.35, 0.5);
        play.device.pump(600);
        assertFalse(play.console.toString().contains("MOU "));
        // motion mode on, two fingers on the drag pad: it stays held until the last one lifts
        play.tap(0.9, 0.5);
        play.device.pump(600);
        touch("0.3 0.5", "down 0");
        touch("0.4 0.5", "down 1");
        touch("0.4 0.5", "up 1");
        play.device.pump(200);
        play.console.reset();
        play.device.pump(400);
        assertTrue(pads().contains("drag"));
        // Finger 1 comes down off the drag pad and finger 0 lifts from it, so no finger is left on
        // the pad, and the 400 ms after the reset must give no PAD line at all.
        touch("0.7 0.5", "down 1");
        touch("0.3 0.5", "up 0");
        play.device.pump(200);
        play.console.reset();
        play.device.pump(400);
        touch("0.7 0.5", "up 1");
        assertEquals(Collections.emptyList(), pads());
    }

    @Test
    public void zonesMapToTheirLabels() {
        play.pad("NES stateevents");
        double[][] at = { { 0.25, 0.2 }, { 0.42, 0.5 }, { 0.25, 0.8 }, { 0.07, 0.5 }, { 0.4, 0.2 }, { 0.85, 0.5 },
                { 0.64, 0.5 }, { 0.6, 0.95 }, { 0.4, 0.95 }, { 0.5, 0.05 } };
        for (double[] xy : at) {
            // The first test shows that 0.85 0.5 presses a on this pad. So the five taps before it
            // account for six presses, one of them pressing two directions, and the last tap, at
            // 0.5 0.05, adds no press.
            play.tap(xy[0], xy[1]);
        }
        play.await("PAD value=-select");
        play.device.pump(200);
        List<String> pressed = new ArrayList<String>();
        for (String p : pads()) {
            if (p.startsWith("+")) {
                pressed.add(p.substring(1));
            }
        }
        assertEquals(Arrays.asList("up", "right", "down", "left", "up", "right", "a", "b", "start", "select"), pressed);
    }

    /** the PAD lines that the touches give on each button pad, from stateevents mode's start */
    private List<List<String>> onEachButtonPad(String... touches) {
        List<List<String>> each = new ArrayList<List<String>>();
        for (String mode : new String[] { "1BTN", "NES", "3BTN", "SNES" }) {
            play.pad(mode + " stateevents");
            play.console.reset();
            for (String t : touches) {
                play.device.command("touch " + t);
            }
            // Waits for at least four PAD lines, the count each of the two tests below expects;
            // the extra 200 ms then catches any line that comes after the fourth.
            play.until(() -> pads().size() >= 4);
            play.device.pump(200);
            each.add(pads());
        }
        return each;
    }

    @Test
    public void aDirectionStaysHeldWhileAnotherFingerHoldsIt() {
        // up-left with one finger, up with another; the first lifts, then the other
        assertEquals(Collections.nCopies(4, Arrays.asList("+up", "+left", "-left", "-up")),
                onEachButtonPad("0.1 0.2 down 0", "0.25 0.2 down 1", "0.1 0.2 up 0", "0.25 0.2 up 1"));
    }

    @Test
    public void aSecondFingerPressesWhereItTouches() {
        // right with pointer 1, then left with pointer 0, which comes first in the event
        assertEquals(Collections.nCopies(4, Arrays.asList("+right", "+left", "-left", "-right")),
                onEachButtonPad("0.42 0.5 down 1", "0.07 0.5 down 0", "0.07 0.5 up 0", "0.42 0.5 up 1"));
    }
}
