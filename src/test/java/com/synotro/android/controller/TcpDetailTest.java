/*
 * Opens a plain socket to the phone's TCP gateway, reads until the phone's first SLIP frame has
 * passed, then answers with a hand-built V6 detail frame and watches the broadcasts that follow. A
 * detail without a UID must give a discovery notice naming the peer. A detail split at byte 10,
 * with a 500 ms pause, must still give one network notice carrying its UID.
 */
package com.synotro.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.synotro.android.controller.protocol.V6Protocol;

import java.io.InputStream;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The TCP gateway's check of the peer's details.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpDetailTest extends GatewaySession {
    /** a TCP peer connected to the gateway, once the phone has asked it for its detail */
    private static Socket askedForDetail() throws Exception {
        Socket peer = new Socket("127.0.0.1", NetworkService.NETWORK_PORT);
        InputStream in = peer.getInputStream();
        // The phone's request is one SLIP frame, opened and closed by an END byte (0xC0), so
        // counting two ENDs consumes it.
        for (int ends = 0; ends < 2; ) {
            if (in.read() == 0xC0) {
                ends++;
            }
        }
        return peer;
    }

    /** a TCP peer whose detail names no UID is refused as an invalid client */
    @Test
    public void aTcpPeerWithoutUidIsRefused() throws Exception {
        Phone.Notices discovery = new Phone.Notices(DiscoveryService.DISCOVER_NOTICE);
        Socket peer = askedForDetail();
        Packet p = new Packet();
        // slip_send fills p.data with the frame and returns its length, which is stored as p.size.
        p.size = V6Protocol.slip_send("{\"name\":\"Nameless\",\"version\":6}".getBytes(), p);
        peer.getOutputStream().write(p.data, 0, p.size);
        Intent invalid = discovery.await(41);
        assertNotNull(invalid);
        assertEquals("Nameless", invalid.getStringExtra(Intent.EXTRA_SUBJECT));
        peer.close();
    }

    /** a detail that reaches the phone in two pieces is taken whole */
    @Test
    public void aDetailInTwoPiecesIsTaken() throws Exception {
        Socket peer = askedForDetail();
        Packet p = new Packet();
        p.size = V6Protocol.slip_send("{\"name\":\"Split\",\"UID\":\"split-1\",\"version\":6}".getBytes(), p);
        // The first 10 bytes go alone and the rest follow 500 ms later, so the frame reaches the
        // phone in two pieces.
        peer.getOutputStream().write(p.data, 0, 10);
        Phone.run(500);
        peer.getOutputStream().write(p.data, 10, p.size - 10);
        Intent hello = network.await(30);
        assertNotNull(hello);
        assertEquals("split-1", hello.getStringExtra(Intent.EXTRA_UID));
        peer.close();
    }
}
