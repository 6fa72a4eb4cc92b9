/*
 * Robolectric tests that run DiscoveryService and NetworkService against a local Console on
 * loopback, following the app's own path. They discover a console, bind NetworkService through
 * NetworkServiceConnectionImpl and broadcast a HELLO built from the discovery result. Then they
 * type the code into the PairInput screen the service starts and wait for the notices that follow.
 * Phone.Notices collects each service's broadcasts, and await waits for a given EXTRA_INTENT code;
 * the Console writes its side of the session as lines into a Phone.Lines stream. Other tests check
 * that the service retransmits to a silent UDP socket and that the Consoles screen deletes each
 * console it is told to forget.
 */
package com.synotro.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.Console;

/**
 * Finding, pairing with and leaving the stand-in console through NetworkService and
 * DiscoveryService, bound the way the app binds them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleLinkTest {
    /**
     * Lines the Console writes, such as "session confirmed", "auth failed" and "session ended".
     */
    private final Phone.Lines console = new Phone.Lines();
    private Console stand;
    private Phone.Notices discovery;
    private Phone.Notices network;
    private ServiceController<DiscoveryService> discoveryService;
    private ServiceController<NetworkService> networkService;
    private final List<Message> screen = new ArrayList<Message>();

    @Before
    public void setUp() throws Exception {
        Phone.loopbackWifi();
        // The console answers with the name "Den" and the pairing code "1234", which getCode hands
        // back for pairing.
        stand = new Console("127.0.0.1", Console.DEFAULT_PORT, "1234", "Den", console.stream);
        stand.start();
        discovery = new Phone.Notices(DiscoveryService.DISCOVER_NOTICE);
        network = new Phone.Notices(NetworkService.NETWORK_NOTICE);
    }

    @After
    public void tearDown() {
        stand.stop();
        if (networkService != null) {
            // The service's private thread field is read by reflection, and the wait ends once it
            // is null or Phone.TIMEOUT passes.
            networkService.destroy();
            // the phone's UDP port is free once the network thread has ended
            Phone.until(() -> ReflectionHelpers.getField(networkService.get(), "thread") == null, Phone.TIMEOUT);
        }
        if (discoveryService != null) {
            discoveryService.destroy();
        }
    }

    private Intent discover() {
        // onBind is called directly, since a built service is not bound by anyone; await returns
        // null if no notice with code 11 arrives.
        discoveryService = Robolectric.buildService(DiscoveryService.class).create().startCommand(0, 1);
        discoveryService.get().onBind(new Intent());
        return discovery.await(11);
    }

    /** NetworkService started and bound through NetworkServiceConnectionImpl, as the app does */
    private NetworkService network() {
        networkService = Robolectric.buildService(NetworkService.class).create().startCommand(0, 1);
        // The one-element array lets the anonymous Handler hand the bound service back out.
        final NetworkService[] bound = new NetworkService[1];
        NetworkServiceConnectionImpl conn = new NetworkServiceConnectionImpl(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                bound[0] = (NetworkService) msg.obj;
            }
        });
        conn.onServiceConnected(new ComponentName(RuntimeEnvironment.getApplication(), NetworkService.class),
                networkService.get().onBind(new Intent()));
        // Lets the main looper deliver the Message the connection posted; if it never arrives,
        // null is returned.
        Phone.run(50);
        return bound[0];
    }

    private void hello(Intent found, boolean tcp) {
        Intent i = new Intent(NetworkService.NETWORK_ACTION);
        i.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_HELLO);
        // Everything the HELLO needs comes from the discovery result: the database id under
        // CATEGORY_INFO, the raw address bytes under EXTRA_TEXT, and the port; EXTRA_STREAM true
        // selects TCP.
        i.putExtra(Intent.EXTRA_UID, found.getLongExtra(Intent.CATEGORY_INFO, 0));
        i.putExtra(Intent.EXTRA_SUBJECT, found.getByteArrayExtra(Intent.EXTRA_TEXT));
        i.putExtra(NetworkService.PORTNUMBER, found.getIntExtra(NetworkService.PORTNUMBER, 0));
        i.putExtra(Intent.EXTRA_STREAM, tcp);
        RuntimeEnvironment.getApplication().sendBroadcast(i);
    }

    /** the code typed into the PairInput screen NetworkService opens */
    private ActivityController<PairInput> pair(String code) {
        // Waits until the service has started an activity, then takes it off the queue so it is
        // checked only once.
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean met() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        }, Phone.TIMEOUT));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PairInput.class.getName(), started.getComponent().getClassName());
        ActivityController<PairInput> pairing = Robolectric.buildActivity(PairInput.class, started).setup();
        int[] ids = { R.id.code1, R.id.code2, R.id.code3, R.id.code4 };
        for (int k = 0; k < 4; k++) {
            ((EditText) pairing.get().findViewById(ids[k])).setText(code.substring(k, k + 1));
        }
        pairing.get().findViewById(R.id.connect).performClick();
        return pairing;
    }

    @Test
    public void discoveryListsTheConsole() {
        Intent found = discover();
        assertNotNull(found);
        assertEquals(stand.getGuid(), found.getStringExtra(Intent.EXTRA_UID));
        assertEquals("Den", found.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Console.DEFAULT_PORT, found.getIntExtra(NetworkService.PORTNUMBER, 0));
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        // The row discovery saved, found by the id it put under CATEGORY_INFO, must record
        // protocol version 6.
        com.synotro.android.controller.Console saved = db.loadConsoleById(found.getLongExtra(Intent.CATEGORY_INFO, 0));
        assertEquals(6, saved.version);
        db.close();
    }

    private void pairsAndLeaves(boolean tcp) {
        Intent found = discover();
        network();
        hello(found, tcp);
        ActivityController<PairInput> pairing = pair(stand.getCode());
        Intent connected = network.await(12);
        assertNotNull(connected);
        assertEquals(stand.getGuid(), connected.getStringExtra(Intent.EXTRA_UID));
        assertNotNull(console.await("session confirmed"));
        // A successful pairing closes the PairInput screen.
        assertTrue(pairing.get().isFinishing());

        stand.command("vib 100");
        // The console's "OK src=" line shows it got a reply to its vib command.
        assertNotNull(console.await("OK src="));
        // while the session idles, the network thread waits on its connection
        Thread loop = ReflectionHelpers.getField(networkService.get(), "thread");
        ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
        // getThreadCpuTime is in nanoseconds: less than 300000000 (0.3 s) of CPU over a second of
        // idling shows the thread blocks instead of spinning.
        long used = cpu.getThreadCpuTime(loop.getId());
        Phone.run(1000);
        assertTrue(cpu.getThreadCpuTime(loop.getId()) - used < 300000000L);

        stand.command("bye");
        // After the console's bye, a code 13 notice is broadcast and the console logs the
        // session's end.
        assertNotNull(network.await(13));
        assertNotNull(console.await("session ended"));
    }

    @Test
    public void pairsOverUdpAndTheConsoleSaysBye() {
        pairsAndLeaves(false);
    }

    @Test
    public void pairsOverTcpAndTheConsoleSaysBye() {
        pairsAndLeaves(true);
    }

    @Test
    public void aWrongCodeIsRefused() {
        Intent found = discover();
        network();
        hello(found, false);
        // A wrong code gets "auth failed" and a code 13 notice, and no notice with code 12 ever
        // arrives.
        pair("9999");
        assertNotNull(console.await("auth failed"));
        assertNotNull(network.await(13));
        assertNull(connectedNotice());
    }

    private Intent connectedNotice() {
        // received holds every notice collected so far, not only the ones await has returned.
        for (Intent i : network.received) {
            if (i.getIntExtra(Intent.EXTRA_INTENT, 0) == 12) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void thePhoneSaysBye() {
        Intent found = discover();
        network();
        hello(found, false);
        pair(stand.getCode());
        assertNotNull(network.await(12));
        Intent bye = new Intent(NetworkService.NETWORK_ACTION);
        bye.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_BYE);
        // The bye comes from the phone's side this time, and the console logs it with
        // reason=phone-bye.
        RuntimeEnvironment.getApplication().sendBroadcast(bye);
        assertNotNull(console.await("session ended reason=phone-bye"));
        assertNotNull(network.await(13));
    }

    /** HELLO goes again until the console acks it, then no more */
    @Test
    public void aPendingPacketIsRetransmittedUntilAcked() throws Exception {
        // A plain socket that never replies, so the service keeps resending; each receive gives up
        // after 3 s.
        DatagramSocket silent = new DatagramSocket(30150, InetAddress.getByName("127.0.0.1"));
        silent.setSoTimeout(3000);
        try {
            DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
            db.open();
            com.synotro.android.controller.Console c = new com.synotro.android.controller.Console();
            c.guid = "silent";
            c.name = "Silent";
            c.version = 6;
            c.created = new android.text.format.Time();
            // The HELLO names the console by this row id; the address bytes and port are given
            // directly in the intent below.
            long id = db.saveConsole(c);
            db.close();
            Intent found = new Intent();
            found.putExtra(Intent.CATEGORY_INFO, id);
            found.putExtra(Intent.EXTRA_TEXT, new byte[] { 127, 0, 0, 1 });
            found.putExtra(NetworkService.PORTNUMBER, 30150);
            network();
            hello(found, false);

            byte[] buf = new byte[2048];
            DatagramPacket first = new DatagramPacket(buf, buf.length);
            receive(silent, first);
            String hello1 = new String(buf, 0, first.getLength());
            DatagramPacket second = new DatagramPacket(new byte[2048], 2048);
            receive(silent, second);
            // Two identical datagrams show that the second is a resend of the HELLO.
            assertEquals(hello1, new String(second.getData(), 0, second.getLength()));
            assertTrue(hello1.contains("\"op\":\"HELLO\""));

            // The OK carries seq 0 to acknowledge the HELLO; it is SLIP-framed into a Packet by
            // slip_send and sent back to the address the resend came from.
            String ok = "{\"op\":\"OK\",\"type\":1,\"seq\":0,\"tstamp\":\"1\",\"src\":0}";
            Packet p = new Packet();
            p.size = com.synotro.android.controller.protocol.V6Protocol.slip_send(ok.getBytes(), p);
            silent.send(new DatagramPacket(p.data, p.size, second.getSocketAddress()));
            // Allows 2.5 s for any further resend, then a 1 ms timeout drains whatever has queued.
            Phone.run(2500);
            silent.setSoTimeout(1);
            int more = 0;
            try {
                while (true) {
                    silent.receive(new DatagramPacket(new byte[2048], 2048));
                    more++;
                }
            } catch (java.net.SocketTimeoutException e) {
                // nothing more came
            }
            // Nothing may arrive once the HELLO has been acknowledged.
            assertEquals(0, more);
        } finally {
            silent.close();
        }
    }

    /** forgetting one console and then another deletes each in turn */
    @Test
    public void eachForgetDeletesTheConsoleChosen() {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        com.synotro.android.controller.Console[] known = new com.synotro.android.controller.Console[2];
        for (int k = 0; k < 2; k++) {
            known[k] = new com.synotro.android.controller.Console();
            known[k].guid = "known" + k;
            known[k].name = "Known " + k;
            known[k].created = new android.text.format.Time();
            db.saveConsole(known[k]);
        }
        // The screen is built after both rows exist, so both are in its list.
        Consoles list = Robolectric.buildActivity(Consoles.class).setup().get();
        for (int k = 0; k < 2; k++) {
            list.confirmForget(known[k]);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Gives the deletion time to finish before the row is looked up again.
            Phone.run(50);
            assertNull(db.loadConsoleById(known[k].id));
        }
        db.close();
    }

    private static void receive(final DatagramSocket s, final DatagramPacket p) throws Exception {
        // The arrays carry the outcome out of the receiving thread, since an anonymous class can
        // only capture final locals.
        final Exception[] failed = new Exception[1];
        final boolean[] done = new boolean[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    // Blocks until a datagram arrives or the socket's timeout throws
                    // SocketTimeoutException, which is stored in failed and rethrown below.
                    s.receive(p);
                } catch (Exception e) {
                    failed[0] = e;
                }
                done[0] = true;
            }
        };
        t.start();
        Phone.until(new Phone.Condition() {
            public boolean met() {
                return done[0];
            }
        }, Phone.TIMEOUT);
        if (failed[0] != null) {
            throw failed[0];
        }
    }
}
