/*
 * Builds Commands, wraps them with each protocol's envelope and feeds the bytes back through
 * parse; the Receiver collects what comes out in received. buffer copies packets into a 16 KB
 * ByteBuffer and leaves its position just after the written bytes, which is where parse stops
 * reading. After parse, the position shows how many unconsumed bytes remain. The tests cover V6
 * SLIP framing and escaping, partial frames kept across calls, signing with the cookie once the
 * state is STATE_CONFIRM, plain JSON for the HTTP source and V3's CRLF lines.
 */
package com.synotro.android.controller.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.synotro.android.controller.App;
import com.synotro.android.controller.Command;
import com.synotro.android.controller.NetworkService;
import com.synotro.android.controller.Packet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

/**
 * Commands go through each protocol's envelope and come back through its parse.
 */
public class ProtocolTest {
    /**
     * The cookie the signed tests sign and check with; any other cookie must make parse drop the
     * packet.
     */
    private static final String COOKIE = "c00k1e";

    private final List<Command> received = new ArrayList<Command>();
    private final NetworkService.Receiver receiver = new NetworkService.Receiver() {
        public void receive(Command c) {
            received.add(c);
        }
    };

    private static Command command(String op, int seq, String key, Object value) {
        Command cmd = new Command();
        cmd.op = op;
        cmd.seq = seq;
        // tstamp is derived from seq, so seq 3 gives 1003.
        cmd.tstamp = 1000L + seq;
        cmd.put(key, value);
        return cmd;
    }

    private static ByteBuffer buffer(Packet... packets) {
        ByteBuffer buf = ByteBuffer.allocate(16384);
        for (Packet p : packets) {
            buf.put(p.data, 0, p.size);
        }
        return buf;
    }

    /** the JSON text inside a SLIP frame */
    private static JSONObject unframe(Packet p) {
        // Large enough for any frame that buffer can hold; a size of 0 means no frame has been
        // decoded yet.
        Packet out = new Packet(new byte[16384], 0);
        ByteBuffer buf = buffer(p);
        // upper is the number of bytes written. slip_receive is called from position 0, adding up
        // what each call consumes, until it yields a non-empty frame or the bytes run out; the
        // opening END alone gives an empty frame.
        int upper = buf.position();
        buf.position(0);
        int used = 0;
        while (out.size == 0 && used < upper) {
            used += V6Protocol.slip_receive(buf, out, upper - used);
        }
        return (JSONObject) JSONValue.parse(new String(out.data, 0, out.size));
    }

    @Test
    public void v6FramesRoundTripAndKeepAPartialFrame() {
        V6Protocol p = new V6Protocol();
        Packet ok = p.envelope(command("OK", 3, "src", 7), null);
        Packet bye = p.envelope(command("BYE", 4, "reason", "done"), null);
        // -64 is 0xC0 as a signed byte, so the frame starts and ends with END.
        assertEquals(-64, ok.data[0]);
        assertEquals(-64, ok.data[ok.size - 1]);

        ByteBuffer buf = buffer(ok);
        // Only the first 5 bytes of the BYE frame follow the whole OK frame.
        buf.put(bye.data, 0, 5);
        p.parse(buf, null, null, receiver);
        assertEquals(1, received.size());
        assertEquals("OK", received.get(0).op);
        assertEquals(3, received.get(0).seq);
        assertEquals("7", received.get(0).get("src").toString());
        // the partial frame's opening END was taken as an empty frame; its other 4 bytes stay
        assertEquals(4, buf.position());

        // The rest of the BYE frame completes the 4 bytes that were kept; parse then consumes
        // everything, and the position falls to 0.
        buf.put(bye.data, 5, bye.size - 5);
        p.parse(buf, null, null, receiver);
        assertEquals(2, received.size());
        assertEquals("done", received.get(1).get("reason"));
        assertEquals(0, buf.position());
    }

    /** a buffer that held an earlier, longer read: only the bytes received now are decoded */
    @Test
    public void v4V5AndV6ReadNoBytesPastTheReceivedOnes() {
        NetworkService.Protocol[] protocols = { new V4Protocol(), new V5Protocol(), new V6Protocol() };
        for (NetworkService.Protocol p : protocols) {
            received.clear();
            Packet ok = p.envelope(command("OK", 3, "src", 7), null);
            Packet bye = p.envelope(command("BYE", 4, "reason", "done"), null);
            // The buffer first holds a longer earlier read (BYE plus three OKs). clear only
            // rewinds, so those old bytes still sit past the new OK and BYE's first 5 bytes, and
            // parse must stop at the position.
            ByteBuffer buf = buffer(bye, ok, ok, ok);
            buf.clear();
            buf.put(ok.data, 0, ok.size);
            buf.put(bye.data, 0, 5);
            p.parse(buf, null, null, receiver);
            assertEquals(1, received.size());
            // Each protocol keeps the 4 unfinished bytes, as in the V6 test.
            assertEquals(4, buf.position());

            buf.put(bye.data, 5, bye.size - 5);
            p.parse(buf, null, null, receiver);
            assertEquals(2, received.size());
            assertEquals("done", received.get(1).get("reason"));
        }
    }

    @Test
    public void v6EscapesLengthAndDataBytes() {
        V6Protocol p = new V6Protocol();
        // U+06C0 is the bytes DB 80: an escape byte in the data; the lengths whose low byte is
        // END (0xC0) or ESC (0xDB) are escaped too. A frame adds END, the two length bytes, the
        // data's escapes and END.
        int base = p.envelope(command("BYE", 1, "reason", "\u06c0"), null).size - 5;
        for (int length : new int[] { 0xC0, 0xDB }) {
            // Each added x is one unescaped byte, so the data is length bytes long; the frame is
            // length + 1 for the data escape, + 3 for END and the length bytes, + 1 for the
            // closing END, + 1 for the escaped length byte, which makes length + 6.
            String reason = "\u06c0" + "x".repeat(length - base);
            Packet frame = p.envelope(command("BYE", 1, "reason", reason), null);
            assertEquals("length " + length, length + 6, frame.size);
            received.clear();
            p.parse(buffer(frame), null, null, receiver);
            assertEquals("length " + length, 1, received.size());
            assertEquals(reason, received.get(0).get("reason"));
        }
    }

    @Test
    public void v6SignsAfterConfirmAndRefusesBadSignatures() {
        V6Protocol p = new V6Protocol();
        p.setState(NetworkService.Protocol.STATE_CONFIRM);
        Packet ok = p.envelope(command("OK", 9, "src", 2), COOKIE);
        JSONObject frame = unframe(ok);
        // Once confirmed, sig is App.sha1 of the packet's text followed by the cookie.
        assertEquals(App.sha1(frame.get("packet") + COOKIE), frame.get("sig"));

        p.parse(buffer(ok), null, COOKIE, receiver);
        assertEquals(1, received.size());
        assertEquals("OK", received.get(0).op);

        // Neither the wrong cookie nor an unsigned packet is delivered in the confirmed state, so
        // the count stays at 1.
        p.parse(buffer(ok), null, "other", receiver);
        Packet unsigned = new V6Protocol().envelope(command("OK", 10, "src", 3), null);
        p.parse(buffer(unsigned), null, COOKIE, receiver);
        assertEquals(1, received.size());
    }

    @Test
    public void v6HttpAndWebSocketSourcesSendPlainJson() {
        V6Protocol p = new V6Protocol();
        p.setSource(NetworkService.Protocol.SOURCE_HTTP);
        Packet ok = p.envelope(command("OK", 1, "src", 0), null);
        assertEquals('{', ok.data[0]);
        JSONObject pkt = (JSONObject) JSONValue.parse(new String(ok.data, 0, ok.size));
        // For the HTTP source the parsed JSON object goes to parse directly, with no byte buffer.
        p.parse(null, null, receiver, pkt);
        assertEquals("OK", received.get(0).op);
    }

    @Test
    public void v3LinesAreSignedWithTheCookie() {
        V3Protocol p = new V3Protocol();
        Packet ok = p.envelope(command("OK", 5, "src", 4), null);
        // V3 sends one text line ending in CRLF.
        assertTrue(new String(ok.data, 0, ok.size).endsWith("\r\n"));
        p.parse(buffer(ok), null, null, receiver);
        assertEquals("OK", received.get(0).op);
        assertEquals("4", received.get(0).get("src"));

        p.setState(NetworkService.Protocol.STATE_CONFIRM);
        String body = "1234 6 SPD NES";
        // A signed V3 line is App.sha1 of the body plus the cookie, a space, then the body; SPD
        // comes back as the op and NES as type.
        Packet spd = new Packet((App.sha1(body + COOKIE) + " " + body + "\r\n").getBytes());
        p.parse(buffer(spd), null, COOKIE, receiver);
        assertEquals("SPD", received.get(1).op);
        assertEquals("NES", received.get(1).get("type"));

        // The same line checked against another cookie is dropped.
        p.parse(buffer(spd), null, "other", receiver);
        assertEquals(2, received.size());
    }

    @Test
    public void v4AndV5SignAfterConfirmAndRefuseBadSignatures() {
        NetworkService.Protocol[] protocols = { new V4Protocol(), new V5Protocol() };
        for (NetworkService.Protocol p : protocols) {
            received.clear();
            // Before confirm, an envelope made without a cookie is accepted.
            p.parse(buffer(p.envelope(command("OK", 1, "src", 0), null)), null, null, receiver);
            assertEquals(1, received.size());

            p.setState(NetworkService.Protocol.STATE_CONFIRM);
            Packet ok = p.envelope(command("OK", 2, "src", 1), COOKIE);
            // After confirm the frame inside carries a sig key.
            assertTrue(unframe(ok).containsKey("sig"));
            p.parse(buffer(ok), null, COOKIE, receiver);
            assertEquals(2, received.size());
            p.parse(buffer(ok), null, "other", receiver);
            assertEquals(2, received.size());
        }
    }
}
