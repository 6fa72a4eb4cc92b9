/*
 * Checks consoles playing through the HTTP and TCP gateways, using the inherited playsOver and get
 * helpers, and how the HTTP gateway answers its long polls. The wait test starts each poll on its
 * own thread, lets a ping land between them, then lets time pass until both polls have been
 * answered.
 */
package com.synotro.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Consoles that reach the phone over the HTTP and TCP gateways, and the rules of the long-polled
 * HTTP gateway. The WebSocket gateways are in WebSocketGatewayTest.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest extends GatewaySession {
    @Test
    public void aConsolePlaysOverTcp() {
        playsOver("tcp");
    }


    @Test
    public void httpSaysByeWithoutASessionAndOkToAContinue() throws Exception {
        // Before playsOver there is no session, so even a well-formed PING gets a BYE answer.
        assertTrue(get("?op=PING&type=0&seq=1&tstamp=1").contains("\"BYE\""));

        playsOver("http");
        // Once playsOver has set up an HTTP session, the same gateway answers a continue request
        // with OK.
        assertTrue(get("?continue=1").contains("\"OK\""));
    }

    /** each poll is answered when its 30 s are up: empty once a newer message came, else OK */
    @Test
    public void aSupersededPollIsAnsweredEmptyAndAnIdleOneOk() throws Exception {
        playsOver("http");
        final String[] answers = new String[2];
        // The first poll is started before the ping, and given 300 ms to reach the gateway, so the
        // ping's OK is the newer message that supersedes it.
        poll(answers, 0);
        Phone.run(300);
        console.reset();
        stand.command("ping");
        assertNotNull(console.await("OK src="));
        poll(answers, 1);
        // Each poll is answered only when its 30 s are up, so the wait allows 40 s; answers[1] is
        // the idle poll that gets OK.
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean met() {
                return answers[0] != null && answers[1] != null;
            }
        }, 40000));
        assertEquals("", answers[0]);
        assertTrue(answers[1].contains("\"OK\""));
    }

    /**
     * Stores the body that get returns, or the exception's text, in slot k; the thread is never
     * joined, so callers wait until the slot is non-null.
     */
    private static void poll(final String[] answers, final int k) {
        Thread t = new Thread() {
            public void run() {
                try {
                    answers[k] = get("");
                } catch (Exception e) {
                    answers[k] = e.toString();
                }
            }
        };
        t.start();
    }
}
