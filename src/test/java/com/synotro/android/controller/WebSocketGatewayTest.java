/*
 * Plays over ws, then checks that a second client on the same port is closed while the first
 * session still answers a ping. After the console says bye and the network notice arrives, the
 * kept notices, console lines and spds are cleared. That lets playsOver start a fresh wss session.
 */
package com.synotro.android.controller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Consoles that reach the phone over the WebSocket and secure WebSocket gateways, one after the
 * other.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketGatewayTest extends GatewaySession {
    @Test
    public void consolesPlayOverWebSocketsOneAtATime() throws Exception {
        playsOver("ws");

        final boolean[] closed = new boolean[1];
        // Only onClose matters: it sets the flag that the wait below reads.
        WebSocketClient second = new WebSocketClient(new URI("ws://127.0.0.1:30002/"), new Draft_17()) {
            public void onOpen(ServerHandshake h) { }
            public void onMessage(String m) { }
            public void onClose(int code, String reason, boolean remote) {
                closed[0] = true;
            }
            public void onError(Exception e) { }
        };
        second.connect();
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean met() {
                return closed[0];
            }
        }, Phone.TIMEOUT));
        // The first console must still answer after the second client was turned away.
        stand.command("ping");
        assertNotNull(console.await("OK src="));

        stand.command("bye");
        assertNotNull(network.await(13));
        // Cleared so the wss session cannot match notices, lines or SPDs left over from the ws
        // one.
        network.received.clear();
        console.reset();
        spds.clear();
        playsOver("wss");
    }
}
