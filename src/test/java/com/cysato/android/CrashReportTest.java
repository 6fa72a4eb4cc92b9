/*
 * Robolectric tests of the uncaught-exception handler App.onCreate installs. A thread dies with a
 * known message, and the test checks whether a matching report reached the local ChatServer's
 * endpoint or was kept in the app's private file for a later CysatoCore.setup to send.
 * cysato.reports picks the endpoint, and tearDown restores the handler captured in setUp and stops
 * the server.
 */
package com.cysato.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.synotro.android.controller.App;
import com.synotro.android.controller.Phone;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ChatServer;

/** Crash reports: the handler App.onCreate installs, and the report stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private final Phone.Lines server = new Phone.Lines();
    private ChatServer reports;
    private App app;
    private File saved;
    private Thread.UncaughtExceptionHandler installed;

    @Before
    public void setUp() {
        System.setProperty("cysato.reports", "http://127.0.0.1:30300/crashreport/");
        reports = new ChatServer("127.0.0.1", 30300, 30301, server.stream);
        app = (App) RuntimeEnvironment.getApplication();
        // The file where an unsent report is kept; whether it exists tells if a report is still
        // pending.
        saved = app.getFileStreamPath("com.cysato.android.CrashReportHandler");
        // Captured so tearDown can put it back after each test.
        installed = Thread.getDefaultUncaughtExceptionHandler();   // App.onCreate's
    }

    @After
    public void tearDown() {
        reports.stop();
        Thread.setDefaultUncaughtExceptionHandler(installed);
    }

    private static void crash(final String message) throws InterruptedException {
        Thread t = new Thread() {
            public void run() {
                throw new IllegalStateException(message);
            }
        };
        t.start();
        // join returns only after the thread has died, by which time the default handler has run
        // on it.
        t.join();
    }

    /** a report from this app, with its App.getId(), carrying that crash (earlier tests' handlers also report) */
    private boolean received(String message) {
        for (Map<String, String> r : reports.reports()) {
            // A report counts only if its appid matches, its userdata contains this device's id
            // and its crashdata contains the message.
            if ("YOUR_CYSATO_APP_ID".equals(r.get("appid")) && r.get("userdata").contains(app.getId())
                    && r.get("crashdata").contains(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void crashReportReachesTheEndpoint() throws Exception {
        reports.start();
        crash("pad lost");
        assertTrue(received("pad lost"));
        // A report the endpoint accepted leaves no saved file behind.
        assertFalse(saved.exists());
    }

    @Test
    public void reportTheEndpointDoesNotTakeIsKept() throws Exception {
        System.setProperty("cysato.reports", "http://127.0.0.1:30300/auth/");   // answers without a result
        reports.start();
        crash("not taken");
        assertTrue(saved.exists());
    }

    @Test
    public void leftoverReportIsSentOnNextSetup() throws Exception {
        // The server is not started, so sending fails and the report stays in the file.
        crash("no network");
        assertTrue(saved.exists());
        reports.start();
        CysatoCore.setup(app, "YOUR_CYSATO_APP_ID", app.getId(), null);
        assertTrue(received("no network"));
        // The file is gone once the report has been sent.
        assertFalse(saved.exists());
    }
}
