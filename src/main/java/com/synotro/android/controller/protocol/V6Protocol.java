/*
 * Implements protocol version 6 of NetworkService.Protocol, turning outgoing Command objects into
 * JSON packets and incoming bytes back into Commands that are handed to a Receiver. Outgoing
 * commands go through envelope, which picks the fields for each op. Once connected, envelope also
 * signs the JSON text with a checksum that includes the session cookie, and it frames the bytes
 * with slip_send unless a non-default, non-remote source is set. Incoming bytes go through
 * parse(ByteBuffer...), which cuts SLIP frames into the shared response buffer with slip_receive,
 * parses each frame as JSON and passes it to parse(Console...) for checking and conversion. The
 * state field decides which set of ops applies in both directions: envelope moves it through
 * HELLO, CONNECT and BYE, while the connected state is entered only through setState.
 */
package com.synotro.android.controller.protocol;

import android.util.Log;

import com.synotro.android.controller.App;
import com.synotro.android.controller.Command;
import com.synotro.android.controller.Console;
import com.synotro.android.controller.NetworkService;
import com.synotro.android.controller.Packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * @see com.synotro.android.controller.NetworkService
 */
public class V6Protocol implements NetworkService.Protocol {
    /**
     * Session states of this class; STATE_WAITING, used by a pre-connection BYE, and the SOURCE_
     * and OP_ constants are not declared here and are inherited through NetworkService.Protocol.
     */
    private static final int STATE_INIT        = 1;
    private static final int STATE_CONNECT     = 3;
    private static final int STATE_CONNECTED   = 4;

    /**
     * Framing bytes shared by slip_send and slip_receive: END bounds a frame, and any END or ESC
     * inside the content is replaced by ESC followed by ESC_END or ESC_ESC, so an unescaped END
     * only appears at frame edges.
     */
    private static final byte END = -64;      //SLIP packet terminator:  (DB DC)
    private static final byte ESC = -37;      //SLIP escape char:       (DB DD)
    private static final byte ESC_END=-36;    //SLIP escaped END char:  (DC)
    private static final byte ESC_ESC=-35;    //SLIP mapped ESC char:   (DD)

    /**
     * Read by envelope and by parse(Console...) to choose which ops are built or accepted; it
     * starts in STATE_INIT.
     */
    private int state = STATE_INIT;
    /**
     * Scratch frame reused by every call of parse(ByteBuffer...). slip_receive decodes into it and
     * then shifts the payload to the front, so its 16384-byte array bounds the decoded frame
     * including the two length bytes. Its content is only valid until the next frame is read.
     */
    private Packet response = new Packet(new byte[16384], 0);
    /**
     * Chooses the framing in envelope: SOURCE_DEFAULT and SOURCE_REMOTE get SLIP frames, and any
     * other value gets the bare JSON bytes.
     */
    private int sourceType = SOURCE_DEFAULT;
    /**
     * The seq of the last command passed to the receiver by either parse path, reported by
     * getLatestSequenceNumber.
     */
    private int latestSequenceNumber = 0;

    public V6Protocol() {
    }

    @Override
    public int getProto() {
        return 6;
    }

    @Override
    public void setState(int state) {
        // This is the only place in this class where STATE_CONNECTED can be set; envelope itself
        // only assigns STATE_INIT, STATE_CONNECT and STATE_WAITING.
        this.state = state;
    }

    @Override
    public Packet envelope(Command cmd, String cookie) {
        // Stays null for an op that is not handled in the current state, and in that case the
        // method returns null instead of a packet.
        JSONObject res = null;

        // In the connected state most ops are built as a JSON object, serialized once, and wrapped
        // as an object with "packet" holding that text and "sig" holding the checksum of exactly
        // that text plus the cookie. parse verifies incoming packets the same way, hashing the
        // received packet string as it arrived.
        if (state == STATE_CONNECTED) {
            //publish url
            if ("PUSH".equals(cmd.op)) {
                JSONObject res1 = new JSONObject();
                res1.put("op", "PUSH");
                res1.put("type", OP_REQUEST);
                res1.put("seq", cmd.seq);
                // tstamp is sent as a string, while seq goes in as the command's numeric value.
                res1.put("tstamp", String.valueOf(cmd.tstamp));
                res1.put("id", cmd.get("id"));
                res1.put("mode", cmd.get("mode"));
                res1.put("url", cmd.get("url"));
                // browser is optional and is left out entirely when absent, so the signed text
                // only contains keys that were set.
                if (cmd.has("browser")) {
                    res1.put("browser", cmd.get("browser"));
                }
                String s = res1.toJSONString();
                res = new JSONObject();
                res.put("packet", s);
                res.put("sig", getCommandChecksum(s,cookie));

            } else if ("DLG".equals(cmd.op)) {
                res = new JSONObject();
                res.put("op", "DLG");
                res.put("type", OP_REQUEST);
                res.put("seq", cmd.seq);
                res.put("tstamp", String.valueOf(cmd.tstamp));
                if (cmd.has("key")) {
                    res.put("key",cmd.get("key"));
                    if (cmd.has("action")) {
                        res.put("action", cmd.get("action"));
                    }
                    if (cmd.has("cancel")) {
                        res.put("cancel", cmd.get("cancel"));
                    }
                    String s = res.toJSONString();
                    res = new JSONObject();
                    res.put("packet", s);
                    res.put("sig", getCommandChecksum(s, cookie));
                }

            //send keypad keystrokes / gestures
            } else if ("PAD".equals(cmd.op)) {
                res = new JSONObject();
                res.put("op", "PAD");
                res.put("type", OP_REQUEST);
                res.put("seq", cmd.seq);
                res.put("tstamp", String.valueOf(cmd.tstamp));
                {
                    // value is either a single key given as a String or, in batch mode, a
                    // String[]; any value that is not a String is cast to String[].
                    Object obj = cmd.get("value");
                    //batch mode
                    if (!(obj instanceof String)) {
                        String[] bits = (String[]) obj;
                        JSONArray js = new JSONArray();
                        for (int i = 0; i < bits.length; i++) {
                            js.add(bits[i]);
                        }
                        res.put("value", js);
                    } else {
                        // A single key that comes with a state gets a prefix: "pressed" puts "+"
                        // before the key and any other state puts "-". For example, value "ENTER"
                        // with state "released" becomes "-ENTER". Without a state, the key is sent
                        // bare.
                        if(cmd.has("state")) {
                            if("pressed".equals(cmd.get("state"))) {
                                res.put("value", "+" +  obj.toString());
                            }else {
                                res.put("value", "-" +  obj.toString());
                            }
                        }else {
                            res.put("value", obj.toString());
                        }
                    }
                }
                // For PAD, res already holds the inner object from both branches, so it is
                // serialized here once before the wrap.
                String s = res.toJSONString();
                res = new JSONObject();
                res.put("packet", s);
                res.put("sig", getCommandChecksum(s, cookie));

            //send keyboard keystrokes
            } else if ("KEY".equals(cmd.op)) {
                JSONObject res1 = new JSONObject();
                res1.put("op", "KEY");
                res1.put("type", OP_REQUEST);
                res1.put("seq", cmd.seq);
                res1.put("tstamp", String.valueOf(cmd.tstamp));
                res1.put("value", cmd.get("value"));
                String s = res1.toJSONString();
                res = new JSONObject();
                res.put("packet", s);
                res.put("sig", getCommandChecksum(s, cookie));

            //send arbitrary key events with a name
            } else if ("EVENT".equals(cmd.op)) {
                JSONObject res1 = new JSONObject();
                res1.put("op", "EVENT");
                res1.put("type", OP_REQUEST);
                res1.put("seq", cmd.seq);
                res1.put("tstamp", String.valueOf(cmd.tstamp));
                res1.put("key", cmd.get("key"));
                res1.put("name", cmd.get("name"));
                String s = res1.toJSONString();
                res = new JSONObject();
                res.put("packet", s);
                res.put("sig", getCommandChecksum(s, cookie));

            //mouse events
            } else if ("MOU".equals(cmd.op)) {
                res = new JSONObject();
                res.put("op", "MOU");
                res.put("type", OP_REQUEST);
                res.put("seq", cmd.seq);
                res.put("tstamp", String.valueOf(cmd.tstamp));
                // As with DLG, a MOU command without event is sent unwrapped and unsigned.
                // Coordinates are added only for "mot" and "drag", and a button action only for
                // "but"; other event types carry just the event name.
                if (cmd.has("event")) {
                    String type = cmd.get("event").toString();
                    res.put("event", type);
                    if ("mot".equals(type) || "drag".equals(type)) {
                        res.put("x", cmd.get("x"));
                        res.put("y", cmd.get("y"));
                    } else if ("but".equals(type)) {
                        res.put("action", cmd.get("action"));
                    }
                    String s = res.toJSONString();
                    res = new JSONObject();
                    res.put("packet", s);
                    res.put("sig", getCommandChecksum(s, cookie));
                }
            //disconnect
            } else if ("BYE".equals(cmd.op)) {
                JSONObject res1 = new JSONObject();
                res1.put("op", "BYE");
                res1.put("type", OP_REQUEST);
                res1.put("seq", cmd.seq);
                res1.put("tstamp", String.valueOf(cmd.tstamp));
                if(cmd.has("reason")) {
                    res1.put("reason", cmd.get("reason"));
                }
                String s = res1.toJSONString();
                res = new JSONObject();
                res.put("packet", s);
                res.put("sig", getCommandChecksum(s, cookie));
            //OK
            } else if ("OK".equals(cmd.op)) {
                // OK, and the later OPTION, NOTIFY and INFO, are answers, so they carry
                // OP_RESPONSE rather than OP_REQUEST; OK echoes back the src it replies to.
                JSONObject res1 = new JSONObject();
                res1.put("op", "OK");
                res1.put("type", OP_RESPONSE);
                res1.put("seq", cmd.seq);
                res1.put("tstamp", String.valueOf(cmd.tstamp));
                res1.put("src", cmd.get("src"));
                String s = res1.toJSONString();
                res = new JSONObject();
                res.put("packet", s);
                res.put("sig", getCommandChecksum(s, cookie));
            } else if ("ORI".equals(cmd.op)) {
                JSONObject res1 = new JSONObject();
                res1.put("op", "ORI");
                res1.put("type", OP_REQUEST);
                res1.put("seq", cmd.seq);
                res1.put("tstamp", String.valueOf(cmd.tstamp));
                res1.put("x", cmd.get("x"));
                res1.put("y", cmd.get("y"));
                res1.put("z", cmd.get("z"));
                String s = res1.toJSONString();
                res = new JSONObject();
                res.put("packet", s);
                res.put("sig", getCommandChecksum(s, cookie));
            } else if ("MOT".equals(cmd.op)) {
                JSONObject res1 = new JSONObject();
                res1.put("op", "MOT");
                res1.put("type", OP_REQUEST);
                res1.put("seq", cmd.seq);
                res1.put("tstamp", String.valueOf(cmd.tstamp));
                res1.put("x", cmd.get("x"));
                res1.put("y", cmd.get("y"));
                res1.put("z", cmd.get("z"));
                String s = res1.toJSONString();
                res = new JSONObject();
                res.put("packet", s);
                res.put("sig", getCommandChecksum(s, cookie));
            } else if ("OPTION".equals(cmd.op)) {
                JSONObject res1 = new JSONObject();
                res1.put("op", "OPTION");
                res1.put("type", OP_RESPONSE);
                res1.put("seq", cmd.seq);
                res1.put("tstamp", String.valueOf(cmd.tstamp));
                res1.put("choice", cmd.get("choice"));
                String s = res1.toJSONString();
                res = new JSONObject();
                res.put("packet", s);
                res.put("sig", getCommandChecksum(s, cookie));
            } else if ("NOTIFY".equals(cmd.op)) {
                JSONObject res1 = new JSONObject();
                res1.put("op", "NOTIFY");
                res1.put("type", OP_RESPONSE);
                res1.put("seq", cmd.seq);
                res1.put("tstamp", String.valueOf(cmd.tstamp));
                res1.put("event", cmd.get("event"));
                if (cmd.has("key")) {
                    res1.put("key", cmd.get("key"));
                }
                if (cmd.has("params")) {
                    res1.put("params", cmd.get("params"));
                }
                String s = res1.toJSONString();
                res = new JSONObject();
                res.put("packet", s);
                res.put("sig", getCommandChecksum(s, cookie));
            } else if ("INFO".equals(cmd.op)) {
                JSONObject res1 = new JSONObject();
                res1.put("op", "INFO");
                res1.put("type", OP_RESPONSE);
                res1.put("seq", cmd.seq);
                res1.put("tstamp", String.valueOf(cmd.tstamp));
                res1.put("value", cmd.get("value"));
                String s = res1.toJSONString();
                res = new JSONObject();
                res.put("packet", s);
                res.put("sig", getCommandChecksum(s, cookie));
            }

        } else {
            // Outside the connected state, packets are sent as bare JSON objects with no
            // packet/sig wrapper and no use of the cookie.
            if ("HELLO".equals(cmd.op)) {
                res = new JSONObject();
                res.put("op", "HELLO");
                res.put("type", OP_REQUEST);
                res.put("seq", cmd.seq);
                res.put("tstamp", String.valueOf(cmd.tstamp));
                res.put("did", cmd.get("did"));
                res.put("proto", cmd.get("proto"));
                res.put("sw", cmd.get("sw"));
                res.put("srv", cmd.get("srv"));
                res.put("device", cmd.get("deviceName"));
                res.put("platform", "android");
                if (cmd.has("name")) {
                    res.put("name", cmd.get("name"));
                }
                // Sending HELLO restarts from STATE_INIT even if an earlier attempt had already
                // advanced the state.
                state = STATE_INIT;

            } else if ("CONNECT".equals(cmd.op)) {
                res = new JSONObject();
                res.put("op", "CONNECT");
                res.put("type", OP_REQUEST);
                res.put("seq", cmd.seq);
                res.put("tstamp", String.valueOf(cmd.tstamp));
                res.put("auth", cmd.get("auth"));
                // After CONNECT, incoming packets still go through the unsigned branch of parse
                // until setState moves the protocol to STATE_CONNECTED.
                state = STATE_CONNECT;

            } else if ("OK".equals(cmd.op)) {
                res = new JSONObject();
                res.put("op", "OK");
                res.put("type", OP_RESPONSE);
                res.put("seq", cmd.seq);
                res.put("tstamp", String.valueOf(cmd.tstamp));
                res.put("src", cmd.get("src"));

            } else if ("BYE".equals(cmd.op)) {
                res = new JSONObject();
                res.put("op", "BYE");
                res.put("type", OP_REQUEST);
                res.put("seq", cmd.seq);
                res.put("tstamp", String.valueOf(cmd.tstamp));
                if(cmd.has("reason")) {
                    res.put("reason", cmd.get("reason"));
                }
                // A pre-connection BYE moves to the inherited STATE_WAITING, not to one of this
                // class's own states.
                state = STATE_WAITING;
            }
        }//end if-else

        //convert JSON response to bytify packet
        Packet p;
        // No framing is done for a null result, so callers receive null and have to handle it.
        if(res == null) {
            p = null;
        }else {
            // Sources other than default and remote get the JSON text's bytes in the platform
            // default charset, with no length prefix or END markers.
            if(sourceType != SOURCE_DEFAULT && sourceType != SOURCE_REMOTE) {
                p = new Packet(res.toJSONString().getBytes());
            }else {
                p = new Packet();
                // slip_send writes into p.data and returns the encoded length, which becomes
                // p.size. The fresh Packet's array has to hold the escaped frame, which in the
                // worst case is twice the payload plus six bytes.
                p.size = slip_send(res.toJSONString().getBytes(), p);
            }
        }
        return p;
    }

    @Override
    public Command compress(String op, List<Command> commands) {
        Command cmd = null;
        if ("PAD".equals(op)) {
            cmd = new Command();
            cmd.op = op;
            cmd.type = OP_REQUEST;
            int size = commands.size();
            // The capacity is only a starting estimate of six characters per value; the builder
            // grows as needed.
            StringBuilder sb = new StringBuilder(size * 6);
            Command c;
            for (int i = 0; i < size; i++) {
                c = commands.get(i);
                if (i > 0) {
                    sb.append("|");
                }
                sb.append(c.get("value"));
            }
             cmd.put("value",sb.toString());
        }
        return cmd;
    }

    @Override
    public int getState() {
        return state;
    }

    /**
     * The signature of a packet is App.sha1 over the JSON text with the cookie appended. Any
     * exception is swallowed and gives null; envelope then stores null as the sig, and parse
     * treats null as a failed check.
     */
    String getCommandChecksum(String command,String cookie){
        String resp = null;
        try {
            resp = App.sha1(command+cookie);
        }catch(Exception ex) {
            //ignore
        }
        return resp;
    }
    /**
     * Packetizes data into a SLIPstream format.  Starts and terminates the data with END characters
     * and puts a two-byte length field in front of the data.
     * END characters in the length or the data are replaced with the ESC and ESC_END characters,
     * ESC characters are replaced with the ESC and ESC_ESC characters.
     * @param input Array of bytes to be encoded
     * @param output Packet receiving the encoded SLIPstream packet.
     * @return the number	of bytes	in the	output packet.
     */
    public static int slip_send(byte input[], Packet output) {
        // Worked size: with plain length bytes and 3 data bytes of which one is END, the frame is
        // opening END 1, length 2, data 3+1 for the escape, and closing END 1, giving 8 bytes.
        int outlen = 0;

        byte b;
        output.data[outlen++] = END;
        // Only the two bytes from App.hibyte and App.lobyte of input.length travel in the frame,
        // and these length bytes are escaped exactly like data.
        b = App.hibyte(input.length);

        switch (b) {
            case END:
                output.data[outlen++] = ESC;
                output.data[outlen++] = ESC_END;
                break;
            case ESC:
                output.data[outlen++] = ESC;
                output.data[outlen++] = ESC_ESC;
                break;
            default:
                output.data[outlen++] = b;
                break;
        }
        b = App.lobyte(input.length);
        switch (b) {
            case END:
                output.data[outlen++] = ESC;
                output.data[outlen++] = ESC_END;
                break;
            case ESC:
                output.data[outlen++] = ESC;
                output.data[outlen++] = ESC_ESC;
                break;
            default:
                output.data[outlen++] = b;
                break;
        }
        for (int i = 0; i < input.length; i++) {
            switch (input[i]) {
                case END:
                    output.data[outlen++] = ESC;
                    output.data[outlen++] = ESC_END;
                    break;
                case ESC:
                    output.data[outlen++] = ESC;
                    output.data[outlen++] = ESC_ESC;
                    break;
                default:
                    output.data[outlen++] = input[i];
                    break;
            }
        }
        // The returned outlen counts every byte written, including both END bytes.
        output.data[outlen++] = END;
        return outlen;
    }

    /**
     * Decapsulates	logical	packet from	SLIPstream	buffer.
     * @param buf	Buffer containing data to be decoded
     * @param response logical	decoded	frame.
     * @param num The	number	of bytes	in	the	buf.
     * @return number of bytes consumed up to and including the END character, or 0 if no END character was found
     */
    public static int slip_receive(ByteBuffer buf, Packet response, int num) {
        // last_char is local, so escape state does not survive between calls; the caller retries
        // an incomplete frame from its start instead of resuming it.
        byte last_char = 0;
        boolean end_found=false;
        int buf_pos=0, recv_pos=0, recv_len=0;

        // size stays 0 unless a complete frame with a matching length prefix is decoded, which
        // lets callers tell an empty or rejected frame from a good one.
        response.size = 0;
        if ( num> 0 ) {
            // Reads at most num bytes from buf's current position and stops right after the first
            // END. Because slip_send opens each frame with END, the first call on a fresh frame
            // consumes only that byte and decodes nothing, and the next call reads the body up to
            // the closing END.
            while(!end_found && buf_pos < num) {
                byte b = buf.get();
                if (b == END) {
                    end_found = true;
                } else {
                    // After an ESC, ESC_END and ESC_ESC map back to END and ESC, and any other
                    // byte is dropped without output.
                    if (last_char == ESC) {
                        switch (b) {
                            case ESC_END:
                                response.data[recv_pos++] = END;
                                break;
                            case ESC_ESC:
                                response.data[recv_pos++] = ESC;
                                break;
                            default:
                                break;
                        }
                    } else if (b != ESC) {
                        response.data[recv_pos++] = b;
                    }
                    // The raw byte is remembered rather than the decoded one, so each escape is
                    // judged only by the byte directly before it.
                    last_char=b;
                }
                ++buf_pos;
            }

            // Without an END, the bytes already read have still been taken from buf, but returning
            // 0 tells the caller that no frame boundary was found.
            if(!end_found) {
                return 0;
            }
            if(recv_pos>0) {
                // The first two decoded bytes are the length prefix written by slip_send, and the
                // frame is accepted only if exactly that many bytes follow. For example, prefix 5
                // with 7 decoded bytes gives size 5 and moves bytes 2..6 down to 0..4, while 6
                // decoded bytes leave size 0.
                recv_len = App.intval(response.data[0], response.data[1]);
                if(recv_pos == (recv_len+2)) {
                    response.size = recv_len;
                    System.arraycopy(response.data,2,response.data,0,recv_len);
                }
            }
        }
        // The count includes the END, so adding it to the caller's offset lands on the first byte
        // of the next frame.
        return buf_pos;
    }

    @Override
    public void parse(Console current,String cookie,NetworkService.Receiver receiver, JSONObject pkt) {
        // Handling depends on state: a connected session needs a verified sig for everything
        // except CONFIRM, and other states accept only handshake ops in plain JSON.
        Command cmd = null;
        if(state == V6Protocol.STATE_CONNECTED) {
            if(pkt.containsKey("sig") && pkt.containsKey("packet")) {
                String packet = pkt.get("packet").toString();
                String sig = pkt.get("sig").toString();
                // The checksum is recomputed over the received packet string exactly as it
                // arrived; a null or mismatched checksum drops the packet silently without calling
                // the receiver.
                String expected = getCommandChecksum(packet, cookie);
                // MessageDigest.isEqual compares the whole byte arrays rather than stopping at the
                // first differing byte.
                if(expected != null && MessageDigest.isEqual(sig.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8))) {
                    JSONObject pkt1 = (JSONObject)JSONValue.parse(packet);
                    // The inner JSON needs op, tstamp, type and seq, because the common tail below
                    // parses them; a packet missing any of them is ignored.
                    if(pkt1.containsKey("op") && pkt1.containsKey("tstamp") && pkt1.containsKey("type") && pkt1.containsKey("seq")) {
                        String op = pkt1.get("op").toString();
                        // Each branch copies only the fields its op uses. Ops with required fields
                        // leave cmd null when one is missing, so the packet is dropped, while
                        // PING, INFO, BYE, SKB and NOTIFY always yield a command.
                        if("PING".equals(op)) {
                            cmd = new Command();
                        } else if("INFO".equals(op)) {
                            cmd = new Command();
                        } else if ("BYE".equals(op)) {
                            cmd = new Command();
                            if(pkt1.containsKey("reason")) {
                                cmd.put("reason", pkt1.get("reason"));
                            }
                        } else if ("OK".equals(op)) {
                            if(pkt1.containsKey("src")) {
                                cmd  = new Command();
                                cmd.put("src",pkt1.get("src"));
                            }
                        } else if("UPDATE".equals(op)) {
                            if(pkt1.containsKey("action") && pkt1.containsKey("selector")) {
                                cmd = new Command();
                                cmd.put("action",pkt1.get("action"));
                                cmd.put("selector", pkt1.get("selector"));
                                if(pkt1.containsKey("source")) cmd.put("source",pkt1.get("source"));
                                if(pkt1.containsKey("name")) cmd.put("name", pkt1.get("name"));
                                if(pkt1.containsKey("value")) cmd.put("value", pkt1.get("value"));

                            }
                        } else if("SELECT".equals(op)) {
                            if(pkt1.containsKey("action") && pkt1.containsKey("selector") && pkt1.containsKey("key") && pkt1.containsKey("name")) {
                                cmd = new Command();
                                cmd.put("action",pkt1.get("action"));
                                cmd.put("selector", pkt1.get("selector"));
                                cmd.put("key", pkt1.get("key"));
                                cmd.put("name", pkt1.get("name"));
                            }
                        } else if ("BIND".equals(op)) {
                            if(pkt1.containsKey("name") && pkt1.containsKey("selector") && pkt1.containsKey("key")) {
                                cmd = new Command();
                                cmd.put("key", pkt1.get("key"));
                                cmd.put("name", pkt1.get("name"));
                                cmd.put("selector", pkt1.get("selector"));
                            }
                        } else if("UNBIND".equals(op)) {
                            if(pkt1.containsKey("name") && pkt1.containsKey("selector") && pkt1.containsKey("key")) {
                                cmd = new Command();
                                cmd.put("key", pkt1.get("key"));
                                cmd.put("name", pkt1.get("name"));
                                cmd.put("selector", pkt1.get("selector"));
                            }
                        } else if("SAVE".equals(op)) {
                            if(pkt1.containsKey("kind") && pkt1.containsKey("value") && pkt1.containsKey("source") && pkt1.containsKey("guid")) {
                                cmd = new Command();
                                cmd.put("value",pkt1.get("value"));
                                cmd.put("kind",pkt1.get("kind"));
                                cmd.put("source",pkt1.get("source"));
                                cmd.put("guid",pkt1.get("guid"));
                            }
                        } else if("SPD".equals(op)) {
                            if(pkt1.containsKey("use")) {
                                cmd = new Command();
                                // The peer's use field is passed on under the key type.
                                cmd.put("type",pkt1.get("use"));
                                if(pkt1.containsKey("format")) cmd.put("format",pkt1.get("format"));
                                if(pkt1.containsKey("options")) cmd.put("options",pkt1.get("options"));
                            }
                        } else if("TILT".equals(op)) {
                            if(pkt1.containsKey("state")) {
                                cmd = new Command();
                                cmd.put("state",pkt1.get("state"));
                            }
                        } else if("BEEP".equals(op)) {
                            if(pkt1.containsKey("duration")) {
                                cmd = new Command();
                                cmd.put("duration",pkt1.get("duration"));
                            }
                        } else if("VIB".equals(op)) {
                            if(pkt1.containsKey("duration")) {
                                cmd = new Command();
                                cmd.put("duration",pkt1.get("duration"));
                            }
                        } else if("SPEAK".equals(op)) {
                            if(pkt1.containsKey("text")) {
                                cmd = new Command();
                                cmd.put("text",pkt1.get("text"));
                            }
                        } else if("SEN".equals(op)) {
                            if(pkt1.containsKey("sensor") && pkt1.containsKey("state")) {
                                cmd = new Command();
                                cmd.put("sensor",pkt1.get("sensor"));
                                cmd.put("state",pkt1.get("state"));
                            }
                        } else if("SKB".equals(op)) {
                            cmd = new Command();
                            if(pkt1.containsKey("restrictions")) {
                                cmd.put("restrictions",pkt1.get("restrictions"));
                            }

                        } else if("NOTIFY".equals(op)) {
                            cmd = new Command();
                            if(pkt1.containsKey("event")) {
                                cmd.put("event",pkt1.get("event"));
                            }

                        } else if("DLG".equals(op)) {
                            if(pkt1.containsKey("key") && pkt1.containsKey("title") && pkt1.containsKey("body")) {
                                cmd = new Command();
                                cmd.put("key",pkt1.get("key"));
                                cmd.put("title",pkt1.get("title"));
                                cmd.put("body",pkt1.get("body"));
                                if(pkt1.containsKey("duration")) {
                                    cmd.put("duration",pkt1.get("duration"));
                                }
                                if(pkt1.containsKey("buttons")) {
                                    cmd.put("buttons",pkt1.get("buttons"));
                                }
                                if(pkt1.containsKey("cancel")) {
                                    cmd.put("cancel",pkt1.get("cancel"));
                                }
                            }
                        }
                        // In this common tail, the header fields overwrite whatever the branch
                        // set: tstamp is parsed as a long, and type and seq as ints, so a
                        // non-numeric value throws NumberFormatException out of this method. seq
                        // is recorded before the receiver runs, so getLatestSequenceNumber already
                        // reflects it during receive.
                        if(cmd != null) {
                            cmd.op = op;
                            cmd.tstamp = Long.parseLong(pkt1.get("tstamp").toString());
                            cmd.type = Integer.parseInt(pkt1.get("type").toString());
                            cmd.seq = Integer.parseInt(pkt1.get("seq").toString());
                            latestSequenceNumber = cmd.seq;
                            receiver.receive(cmd);
                        }
                    }
                }
            }else {
                // In the connected state, unsigned packets are accepted only for CONFIRM with both
                // cookie and cid; anything else is ignored.
                if(pkt.containsKey("op") && pkt.containsKey("tstamp") && pkt.containsKey("type") && pkt.containsKey("seq")) {
                    String op = pkt.get("op").toString();
                    if("CONFIRM".equals(op)) {
                        if(pkt.containsKey("cookie") && pkt.containsKey("cid")) {
                            cmd = new Command();
                            cmd.put("cookie", pkt.get("cookie"));
                            cmd.put("cid", pkt.get("cid"));
                        }
                    }
                    if(cmd != null) {
                        cmd.op = op;
                        cmd.tstamp = Long.parseLong(pkt.get("tstamp").toString());
                        cmd.type = Integer.parseInt(pkt.get("type").toString());
                        cmd.seq = Integer.parseInt(pkt.get("seq").toString());
                        latestSequenceNumber = cmd.seq;
                        receiver.receive(cmd);
                    }
                }               
            }

        } else {
            // Before connection, the packet itself is the message with no sig wrapper, and only
            // START, AUTH, PING, CONFIRM, BYE and OK are recognized.
            if (pkt.containsKey("op") && pkt.containsKey("tstamp") && pkt.containsKey("type") && pkt.containsKey("seq")) {
                String op = pkt.get("op").toString();
                // START copies each known field only when it is present, so the receiver may see
                // any of them missing.
                if ("START".equals(op)) {
                    cmd = new Command();
                    if (pkt.containsKey("guid")) {
                        cmd.put("guid", pkt.get("guid"));
                    }
                    if (pkt.containsKey("name")) {
                        cmd.put("name", pkt.get("name"));
                    }
                    if (pkt.containsKey("source")) {
                        cmd.put("source", pkt.get("source"));
                    }
                    if (pkt.containsKey("proto")) {
                        cmd.put("proto", pkt.get("proto"));
                    }
                    if (pkt.containsKey("maxproto")) {
                        cmd.put("maxproto", pkt.get("maxproto"));
                    }
                    if (pkt.containsKey("minproto")) {
                        cmd.put("minproto", pkt.get("minproto"));
                    }
                    if (pkt.containsKey("host")) {
                        cmd.put("host", pkt.get("host"));
                    }
                    if (pkt.containsKey("product")) {
                        cmd.put("product", pkt.get("product"));
                    }
                    if (pkt.containsKey("platform")) {
                        cmd.put("platform", pkt.get("platform"));
                    }
                    if (pkt.containsKey("client")) {
                        cmd.put("client", pkt.get("client"));
                    }
                } else if ("AUTH".equals(op)) {
                    // AUTH requires only nonce. timestamp is copied even when absent, and then
                    // holds null, since JSONObject is a HashMap.
                    if (pkt.containsKey("nonce")) {
                        cmd = new Command();
                        cmd.put("nonce", pkt.get("nonce"));
                        cmd.put("timestamp", pkt.get("timestamp"));
                        if (pkt.containsKey("auto")) {
                            cmd.put("auto", pkt.get("auto"));
                        }
                        if (pkt.containsKey("platform")) {
                            cmd.put("platform", pkt.get("platform"));
                        }
                    }
                } else if ("PING".equals(op)) {
                    cmd = new Command();
                } else if ("CONFIRM".equals(op)) {
                    if (pkt.containsKey("cookie") && pkt.containsKey("cid")) {
                        cmd = new Command();
                        cmd.put("cookie", pkt.get("cookie"));
                        cmd.put("cid", pkt.get("cid"));
                    }
                } else if ("BYE".equals(op)) {
                    cmd = new Command();
                    if (pkt.containsKey("reason")) {
                        cmd.put("reason", pkt.get("reason"));
                    }
                }else if ("OK".equals(op)) {
                    if(pkt.containsKey("src")) {
                        cmd  = new Command();
                        cmd.put("src",pkt.get("src"));
                    }
                }
                if (cmd != null) {
                    cmd.op = op;
                    cmd.tstamp = Long.parseLong(pkt.get("tstamp").toString());
                    cmd.type = Integer.parseInt(pkt.get("type").toString());
                    cmd.seq = Integer.parseInt(pkt.get("seq").toString());
                    latestSequenceNumber = cmd.seq;
                    receiver.receive(cmd);
                }
            }
        }
    }

    
    @Override
    public void parse(ByteBuffer envelope, final Console current,final String cookie, final NetworkService.Receiver receiver) {
        // The buffer is in write mode on entry: position marks how many bytes have been received,
        // and decoding restarts from index 0 on every call.
        int upperbound = envelope.position();
        int processed = 0;
        ((Buffer) envelope).position(0);
        try {
            do{
                // Each call gets only the bytes left before upperbound, so reading never passes
                // the received data; a result of 0 means the remaining bytes hold no END and must
                // wait for more input.
                int consumed = slip_receive(envelope,response,upperbound - processed);
                if(consumed<=0)  break;
                //check leftover buffer bytes
                processed += consumed;
                // Empty or rejected frames, such as the lone opening END, have size 0 and are
                // skipped; the JSON text is decoded with the platform default charset.
                if(response.size>0) {
                    JSONObject pkt = (JSONObject)JSONValue.parse(new String(response.data, 0, response.size));
                    // The decoded frame goes to the JSON-level parse, which reads state and may
                    // call the receiver; the response buffer is overwritten on the next iteration.
                    parse(current,cookie,receiver,pkt);
                }
            } while(processed != upperbound);
        }catch(Exception ex) {
            // Any exception ends the loop, for example JSON that is not an object or a bad number.
            // A frame that was already cut is counted in processed before it is parsed, so it is
            // not retried.
            Log.e("SynoTro.V6Protocol", "Exception parsing packet: "+ex.getMessage(), ex);
        }
        // Example: 24 received bytes holding two 10-byte frames and 4 bytes of a third give calls
        // consuming 1, 9, 1 and 9, then 0, so processed is 20 and 4 bytes remain.
        if(processed == upperbound) {
            ((Buffer) envelope).clear();
        }else {
            ((Buffer) envelope).position(processed);
            ((Buffer) envelope).limit(upperbound);
            // compact moves the bytes between processed and upperbound to the front and leaves
            // position after them, so the next read appends to the partial frame; in the example,
            // the 4 leftover bytes land at 0..3 with position 4.
            envelope.compact();
        }

    }

    @Override
    public void setSource(int sourceType) {
            // Affects only the framing of later envelope calls; packets already built keep their
            // format.
            this.sourceType = sourceType;
    }

    @Override
    public int getSource() {
        return this.sourceType;
    }
    @Override
    public int getLatestSequenceNumber() {
        // Set by both parse paths just before receiver.receive; it stays 0 until a command
        // arrives.
        return latestSequenceNumber;
    }
}
