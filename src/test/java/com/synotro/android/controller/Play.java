/*
 * A JUnit rule that brings a freshly booted app to a paired session with the console before each
 * test, then tears both down afterwards. If pair throws, before closes the device and stops the
 * console, so the next test can bind the port again. until pumps the device until a condition
 * holds, and on timeout it fails with everything both sides printed; await, pad and tap build on
 * it and on the device's text commands. after takes the device's output before closing it and
 * fails if it contains a crash.
 */
package com.synotro.android.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Console;
import standin.Device;

/**
 * A new user's phone paired with the stand-in console, before each play test: the app booted on
 * the device with its first-run setup done (pref_email seeded, so Splash goes to Main; the release
 * notes seen), the console tapped in Start Playing and paired with its code, until the phone says
 * it is connected. The console's lines and the device's are kept.
 */
public class Play extends ExternalResource {
    /**
     * What the console and the device print is kept here for waits and failure messages.
     */
    public final Phone.Lines console = new Phone.Lines();
    public final Phone.Lines shown = new Phone.Lines();
    /**
     * The console listens on loopback at Console.DEFAULT_PORT; pair reads its code back to type it
     * in.
     */
    public final Console stand = new Console("127.0.0.1", Console.DEFAULT_PORT, "1234", "Den", console.stream);
    public final Device device = new Device(shown.stream);

    @Override
    protected void before() throws Throwable {
        try {
            pair();
        } catch (Throwable t) {
            // close throws RuntimeException when the device never booted; that is ignored so the
            // console is still stopped and the first failure is rethrown.
            try {
                device.close();
            } catch (RuntimeException notBooted) {
                // nothing to close
            }
            stand.stop();
            throw t;
        }
    }

    private void pair() throws Exception {
        // Registered before the console or the device starts, so the connected notice awaited at
        // the end cannot be missed.
        Phone.Notices network = new Phone.Notices(NetworkService.NETWORK_NOTICE);
        // At most 50 attempts 20 ms apart: on the 50th BindException the assertion 50 < 50 fails
        // with that exception's text.
        for (int tries = 1; ; tries++) {
            try {
                stand.start();
                break;
            } catch (java.net.BindException last) {
                // the last test's console may not have let go of its port yet
                assertTrue(last.toString(), tries < 50);
                Thread.sleep(20);
            }
        }
        // commit writes at once, so boot reads these values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_email", "player@example.com").putString("pref_server", "127.0.0.1:30200")
                .putString("relnotes.lastversion", "1").commit();
        device.boot();
        // Waits until Main's list has at least one row, so that tapping Den below can find the
        // console.
        until(() -> device.top() instanceof Main && ((ListView) device.top().findViewById(android.R.id.list)).getCount() > 0);
        device.command("tap Den");
        until(() -> device.top() instanceof PairInput);
        // Types the code's first four characters into the fields code1 to code4, one each.
        for (int k = 1; k <= 4; k++) {
            device.command("type code" + k + " " + stand.getCode().charAt(k - 1));
        }
        device.command("tap connect");
        // Paired once a NETWORK_NOTICE arrives whose EXTRA_INTENT is 12.
        until(() -> network.received.stream().anyMatch(i -> i.getIntExtra(Intent.EXTRA_INTENT, 0) == 12));
    }

    /** waits, as time passes on the device, until the condition holds */
    public void until(Phone.Condition c) {
        long end = System.currentTimeMillis() + Phone.TIMEOUT;
        while (!c.met()) {
            // The deadline is checked before each pump, so a condition that already holds never
            // fails.
            assertTrue("timed out; console:\n" + console + "device:\n" + shown, System.currentTimeMillis() < end);
            device.pump(20);
        }
    }

    /** waits for the console to print a line that starts so */
    public void await(String prefix) {
        until(() -> console.all().stream().anyMatch(l -> l.startsWith(prefix)));
    }

    /** the console's SPD (mode [format] [options]): the pad it names shown, its Controller bound */
    public Controller pad(String spd) {
        stand.command("spd " + spd);
        // The mode is the first word of spd; the wait reads the Controller's fields current and
        // service by reflection, until current equals the mode and service is set.
        String mode = spd.split(" ")[0];
        until(() -> device.top() instanceof Controller && mode.equals(ReflectionHelpers.getField(device.top(), "current"))
                && ReflectionHelpers.getField(device.top(), "service") != null);
        return (Controller) device.top();
    }

    /** a finger down, then up, at fractions of the screen */
    public void tap(double x, double y) {
        device.command("touch " + x + " " + y + " down");
        device.command("touch " + x + " " + y + " up");
    }

    /** no crash while the test ran; then the app's process goes and the console stops */
    @Override
    protected void after() {
        // The output is taken before close, so nothing close prints is checked; the assertion
        // comes after stop, so a failure still leaves nothing running.
        String during = shown.toString();
        device.close();
        stand.stop();
        assertFalse(during, during.contains("crash:"));
    }
}
