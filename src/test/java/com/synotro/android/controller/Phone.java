/*
 * Gives the tests one way to wait while time passes. run sleeps in 10 ms steps and moves the
 * paused main looper by the same 10 ms each step. until checks a Condition between 20 ms runs, up
 * to a deadline, and the Device versions also pump the device on every check. Notices collects the
 * broadcasts of one action from the moment it is built, and Lines keeps printed text; both have an
 * await that waits TIMEOUT ms through until and returns null when nothing matches.
 */
package com.synotro.android.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import standin.Device;

/**
 * What the tests need of the phone: a Wi-Fi on loopback, time that passes for the looper as for
 * the threads, and the broadcasts and printed lines to wait for.
 */
public class Phone {
    /**
     * Milliseconds that the awaits and the device-bound waits allow before giving up.
     */
    public static final long TIMEOUT = 30000;

    public interface Condition {
        boolean met();
    }

    /** Wi-Fi connected with 127.0.0.1 on 127.0.0.0/8, so nothing leaves this machine */
    public static void loopbackWifi() {
        Device.wifi("127.0.0.1");
    }

    /** real time passes, the main looper runs and its clock keeps pace */
    public static void run(long ms) {
        // The loop body runs at least once, so even run(0) sleeps and idles one step; the looper's
        // clock moves 10 ms per step however long the sleep really took.
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
    }

    public static boolean until(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is tested before the deadline, so one that already holds returns true even
        // with ms of 0; a timeout returns false rather than throwing.
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(20);
        }
        return true;
    }

    /** whether the device comes to show that screen on top, as time passes */
    public static boolean on(final Device device, final Class<? extends Activity> screen) {
        return until(device, new Condition() {
            public boolean met() {
                // isInstance also accepts subclasses of screen, and it is false when top is null.
                return screen.isInstance(device.top());
            }
        });
    }

    /** whether the condition comes to hold as time passes on the device */
    public static boolean until(final Device device, final Condition c) {
        return until(new Condition() {
            public boolean met() {
                // Each check pumps the device 20 ms before testing, on top of the 20 ms run that
                // until does between checks.
                device.pump(20);
                return c.met();
            }
        }, TIMEOUT);
    }

    /** the broadcasts of one action that reach the app */
    public static class Notices extends BroadcastReceiver {
        /**
         * Only intents sent after the constructor's registration are kept; tests may clear the
         * list to forget earlier ones.
         */
        public final List<Intent> received = new ArrayList<Intent>();

        public Notices(String action) {
            RuntimeEnvironment.getApplication().registerReceiver(this, new IntentFilter(action));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** the first notice with that EXTRA_INTENT, waiting for it */
        public Intent await(final int what) {
            final Intent[] found = new Intent[1];
            until(new Condition() {
                public boolean met() {
                    for (Intent i : received) {
                        // getIntExtra falls back to 0, so an intent without EXTRA_INTENT can match
                        // only when what is 0.
                        if (i.getIntExtra(Intent.EXTRA_INTENT, 0) == what) {
                            found[0] = i;
                            return true;
                        }
                    }
                    return false;
                }
            }, TIMEOUT);
            // Stays null when TIMEOUT passes with no match, since the result of until is not
            // checked.
            return found[0];
        }
    }

    /** the lines a stand-in prints */
    public static class Lines extends ByteArrayOutputStream {
        /**
         * Prints straight into this buffer, which all and await then read back; autoflush makes
         * each println flush.
         */
        public final PrintStream stream = new PrintStream(this, true);

        /**
         * Synchronized like the buffer's own writes, so the text is read whole; with nothing
         * printed yet, split yields a single empty line.
         */
        public synchronized List<String> all() {
            List<String> l = new ArrayList<String>();
            for (String s : toString().split("\n")) {
                l.add(s);
            }
            return l;
        }

        /** the first line starting with prefix, waiting for it; null if it never comes */
        public String await(final String prefix) {
            final String[] found = new String[1];
            until(new Condition() {
                public boolean met() {
                    for (String s : all()) {
                        // An empty prefix matches the first line at once.
                        if (s.startsWith(prefix)) {
                            found[0] = s;
                            return true;
                        }
                    }
                    return false;
                }
            }, TIMEOUT);
            return found[0];
        }
    }
}
