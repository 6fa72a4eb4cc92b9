/*
 * Implements protocol version 5 of the controller link: it turns outgoing Commands into JSON,
 * frames them SLIP-style with a two-byte length prefix, and turns received framed bytes back into
 * Commands for a Receiver. One state field selects between two formats. During the handshake
 * (HELLO, CONNECT, OK, BYE), messages travel as bare JSON objects. Once the state is
 * STATE_CONFIRM, every message is a JSON string under "packet", signed under "sig" by a SHA-1 over
 * that string plus the session cookie. envelope and parse must see the same state and cookie, or
 * signatures will not match and incoming messages are dropped. The response buffer and
 * latestSequenceNumber are reused across calls.
 */
package com.synotro.android.controller.protocol;

import android.util.Log;

import com.synotro.android.controller.App;
import com.synotro.android.controller.Command;
import com.synotro.android.controller.Console;
import com.synotro.android.controller.NetworkService;
import com.synotro.android.controller.Packet;

import java.nio.ByteBuffer;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class V5Protocol implements NetworkService.Protocol {

  // SLIP framing bytes
  private static final byte END = (byte) 0xC0;
  /**
   * ESC followed by ESC_END stands for a literal END byte in the payload, and ESC followed by
   * ESC_ESC for a literal ESC; no other byte is ever escaped.
   */
  private static final byte ESC = (byte) 0xDB;
  private static final byte ESC_END = (byte) 0xDC;
  private static final byte ESC_ESC = (byte) 0xDD;

  /**
   * Starts in STATE_HELLO; envelope moves it between handshake states, but only setState can put
   * it into STATE_CONFIRM, which switches both envelope and parse to signed packets.
   */
  private int state = STATE_HELLO;
  /**
   * Scratch buffer reused by every slip_receive call from the ByteBuffer parse; it holds the
   * decoded frame, including its two length bytes, before the payload is shifted to the front.
   */
  private Packet response = new Packet(new byte[16384],0);

  private int sourceType = SOURCE_DEFAULT;
  /**
   * Seq of the last Command handed to the receiver by parse, in either state; outgoing commands
   * never change it.
   */
  private int latestSequenceNumber = 0;

  @Override
  public int getProto() {
    return 5;
  }
  @Override
  public void setState(int state) {
    this.state = state;
  }
  @Override
  public Packet envelope(Command cmd, String cookie) {
    JSONObject proto = null;
    // In the confirmed state each op serialises an inner object once and signs that exact text, so
    // the sig matches the string sent under "packet" rather than any re-serialisation; an op not
    // listed leaves proto null and envelope returns null.
    if(state == STATE_CONFIRM) {
      // READY
      if("PUSH".equals(cmd.op)) {
        JSONObject packet = new JSONObject();
        packet.put("op", "PUSH");
        packet.put("type", OP_REQUEST);
        packet.put("seq", cmd.seq);
        // tstamp always goes out as a string, while seq keeps its numeric type.
        packet.put("tstamp", String.valueOf(cmd.tstamp));
        packet.put("id", cmd.get("id"));
        packet.put("mode", cmd.get("mode"));
        packet.put("url", cmd.get("url"));
        if (cmd.has("browser")) {
          packet.put("browser",  cmd.get("browser"));
        }
        String jsonString = packet.toJSONString();
        proto = new JSONObject();
        proto.put("packet", jsonString);
        proto.put("sig", getCommandChecksum(jsonString, cookie));
      } else if("PAD".equals(cmd.op)) {
        JSONObject packet = new JSONObject();
        packet.put("op", "PAD");
        packet.put("type", OP_REQUEST);
        packet.put("seq", cmd.seq);
        packet.put("tstamp", String.valueOf(cmd.tstamp));

        // The value is either an array of codes, sent as a JSON array, or a single value handled
        // below.
        Object value = cmd.get("value");
        if (!(value instanceof String)){
            String[] codes = (String[]) value;
            JSONArray array = new JSONArray();
            for (int i = 0; i < codes.length; i++) {
                array.add(codes[i]);
            }
            packet.put("value", array);
        } else if (cmd.has("state")) {
            if ("pressed".equals(cmd.get("state"))) {
                packet.put("value", "+" + value.toString());
            } else {
                packet.put("value", "-" + value.toString());
            }
        } else {
            packet.put("value", value.toString());
        }

        String jsonString = packet.toJSONString();
        proto = new JSONObject();
        proto.put("packet", jsonString);
        proto.put("sig", getCommandChecksum(jsonString, cookie));
      } else if("KEY".equals(cmd.op)) {
        JSONObject packet = new JSONObject();
        // KEY goes out on the wire as a PAD op, with its value passed through unchanged and no
        // press or release prefix.
        packet.put("op", "PAD");
        packet.put("type", OP_REQUEST);
        packet.put("seq", cmd.seq);
        packet.put("tstamp", String.valueOf(cmd.tstamp));
        packet.put("value",  cmd.get("value"));
        String jsonString = packet.toJSONString();
        proto = new JSONObject();
        proto.put("packet", jsonString);
        proto.put("sig", getCommandChecksum(jsonString, cookie));
      } else if("MOU".equals(cmd.op)) {
        // MOU is built directly in proto and is wrapped and signed only when an event is present;
        // x and y are sent only for mot or drag, and action only for but.
        proto = new JSONObject();
        proto.put("op", "MOU");
        proto.put("type", OP_REQUEST);
        proto.put("seq", cmd.seq);
        proto.put("tstamp", String.valueOf(cmd.tstamp));
        if(cmd.has("event")) {
          String event = cmd.get("event").toString();
          proto.put("event", event);
          if("mot".equals(event) || "drag".equals(event)) {
            proto.put("x", cmd.get("x"));
            proto.put("y", cmd.get("y"));
          } else if("but".equals(event)) {
            proto.put("action", cmd.get("action"));
          }
          String jsonString = proto.toJSONString();
          proto = new JSONObject();
          proto.put("packet", jsonString);
          proto.put("sig", getCommandChecksum(jsonString, cookie));
        }
      } else if("BYE".equals(cmd.op)) {
        JSONObject packet = new JSONObject();
        packet.put("op", "BYE");
        packet.put("type", OP_REQUEST);
        packet.put("seq", cmd.seq);
        packet.put("tstamp", String.valueOf(cmd.tstamp));
        if(cmd.has("reason")) {
          packet.put("reason", cmd.get("reason"));
        }
        String jsonString = packet.toJSONString();
        proto = new JSONObject();
        proto.put("packet", jsonString);
        proto.put("sig", getCommandChecksum(jsonString, cookie));
      } else if("OK".equals(cmd.op)) {
        JSONObject packet = new JSONObject();
        packet.put("op", "OK");
        // OK, NOTIFY and INFO are sent as responses; every other op here is a request.
        packet.put("type", OP_RESPONSE);
        packet.put("seq", cmd.seq);
        packet.put("tstamp", String.valueOf(cmd.tstamp));
        packet.put("src", cmd.get("src"));
        String jsonString = packet.toJSONString();
        proto = new JSONObject();
        proto.put("packet", jsonString);
        proto.put("sig", getCommandChecksum(jsonString, cookie));
      } else if("ORI".equals(cmd.op)) {
        JSONObject packet = new JSONObject();
        packet.put("op", "ORI");
        packet.put("type", OP_REQUEST);
        packet.put("seq", cmd.seq);
        packet.put("tstamp", String.valueOf(cmd.tstamp));
        packet.put("x", cmd.get("x"));
        packet.put("y", cmd.get("y"));
        packet.put("z", cmd.get("z"));
        String jsonString = packet.toJSONString();
        proto = new JSONObject();
        proto.put("packet", jsonString);
        proto.put("sig", getCommandChecksum(jsonString, cookie));
      } else if("MOT".equals(cmd.op)) {
        JSONObject packet = new JSONObject();
        packet.put("op", "MOT");
        packet.put("type", OP_REQUEST);
        packet.put("seq", cmd.seq);
        packet.put("tstamp", String.valueOf(cmd.tstamp));
        packet.put("x", cmd.get("x"));
        packet.put("y", cmd.get("y"));
        packet.put("z", cmd.get("z"));
        String jsonString = packet.toJSONString();
        proto = new JSONObject();
        proto.put("packet", jsonString);
        proto.put("sig", getCommandChecksum(jsonString, cookie));
      } else if("NOTIFY".equals(cmd.op)) {
        JSONObject packet = new JSONObject();
        packet.put("op", "NOTIFY");
        packet.put("type", OP_RESPONSE);
        packet.put("seq", cmd.seq);
        packet.put("tstamp", String.valueOf(cmd.tstamp));
        packet.put("event", cmd.get("event"));
        String jsonString = packet.toJSONString();
        proto = new JSONObject();
        proto.put("packet", jsonString);
        proto.put("sig", getCommandChecksum(jsonString, cookie));
      } else if("INFO".equals(cmd.op)) {
        JSONObject packet = new JSONObject();
        packet.put("op", "INFO");
        packet.put("type", OP_RESPONSE);
        packet.put("seq", cmd.seq);
        packet.put("tstamp", String.valueOf(cmd.tstamp));
        packet.put("value", cmd.get("value"));
        String jsonString = packet.toJSONString();
        proto = new JSONObject();
        proto.put("packet", jsonString);
        proto.put("sig", getCommandChecksum(jsonString, cookie));
      }
    } else {
      // Not READY yet (handshaking mode)
      if("HELLO".equals(cmd.op)) {
        // HELLO -- to start handshake
        proto = new JSONObject();
        proto.put("op", "HELLO");
        proto.put("type", OP_REQUEST);
        proto.put("seq", cmd.seq);
        proto.put("tstamp", String.valueOf(cmd.tstamp));
        proto.put("did", cmd.get("did"));
        proto.put("proto", cmd.get("proto"));
        proto.put("sw", cmd.get("sw"));
        proto.put("srv", cmd.get("srv"));
        proto.put("device", cmd.get("deviceName"));
        proto.put("platform", "android");
        if (cmd.has("name")) {
          proto.put("name", cmd.get("name"));
        }
        // Sending HELLO resets the state, so a handshake can restart from any unconfirmed state.
        state = STATE_HELLO;
      } else if("CONNECT".equals(cmd.op)) {
        // CONNECT - to confirm connection password
        proto = new JSONObject();
        proto.put("op", "CONNECT");
        proto.put("type", OP_REQUEST);
        proto.put("seq", cmd.seq);
        proto.put("tstamp", String.valueOf(cmd.tstamp));
        proto.put("auth", cmd.get("auth"));
        // Moves to STATE_CONNECT so the next incoming messages are read as the handshake
        // continues.
        state = STATE_CONNECT;
      } else if("OK".equals(cmd.op)) {
        // OK (response to CONFIRM)
        proto = new JSONObject();
        // Replies to CONFIRM without changing state; the switch to STATE_CONFIRM comes through
        // setState.
        proto.put("op", "OK");
        proto.put("type", OP_RESPONSE);
        proto.put("seq", cmd.seq);
        proto.put("tstamp", String.valueOf(cmd.tstamp));
        proto.put("src", cmd.get("src"));
      } else if("BYE".equals(cmd.op)) {
        // * BYE
        proto = new JSONObject();
        proto.put("op", "BYE");
        proto.put("type", OP_REQUEST);
        proto.put("seq", cmd.seq);
        proto.put("tstamp", String.valueOf(cmd.tstamp));
        if(cmd.has("reason")) {
          proto.put("reason", cmd.get("reason"));
        }
        // BYE before confirmation drops back to STATE_WAITING.
        state = STATE_WAITING;
      }
    }
    Packet output = null;
    if(proto != null) {
      output = new Packet();
      // slip_send writes into the new Packet's own buffer and returns the framed length, which
      // becomes output.size.
      output.size = slip_send(proto.toJSONString().getBytes(), output);
    }
    return output;
  }
  @Override
  public Command compress(String op, List<Command> commands) {
    // Merges a batch of queued commands into one. Only PAD is merged, joining each value with | in
    // list order, so values A, B, C become "A|B|C"; any other op returns null. No seq or tstamp is
    // copied from the inputs.
    Command cmd = null;
    if("PAD".equals(op)) {
      cmd = new Command();
      cmd.op = op;
      cmd.type = OP_REQUEST;
      int size = commands.size();
      // Six characters per entry is only a capacity hint; longer values still fit.
      StringBuilder buffer = new StringBuilder(size * 6);
      for(int i = 0; i < size; i++) {
        Command ci = commands.get(i);
        if (i > 0) {
          buffer.append("|");
        }
        buffer.append(ci.get("value"));
      }
      cmd.put("value", buffer.toString());
    } 
    return cmd;
  }
  @Override
  public int getState() {
    return state;
  }

  /**
   * The signature is App.sha1 over the command text with the cookie appended. Any exception is
   * swallowed and yields null; that null is sent as the sig, and sig.equals(null) in parse is
   * always false.
   */
  String getCommandChecksum(String command, String cookie) {
    String hash = null;
    try {
      hash = App.sha1(command + cookie);
    } catch (Exception e) {
    }
    return hash;
  }

  /**
   * Frames input as END, two length bytes, payload, END. Any END or ESC byte is escaped in the
   * length as well as the payload, so only real frame boundaries appear as END. Returns the bytes
   * written: a 10-byte payload with no special bytes takes 1 + 2 + 10 + 1 = 14, and the worst case
   * is twice the input length plus 6.
   */
  int slip_send(byte[] input, Packet output) {
    int j = 0;

    // Start of packet
    output.data[j++] = END;

    // Length, high byte
    switch (App.hibyte(input.length)) {
    case END:
      // escape the byte
      output.data[j++] = ESC;
      output.data[j++] = ESC_END;
      break;
    case ESC:
      // escape the byte
      output.data[j++] = ESC;
      output.data[j++] = ESC_ESC;
      break;
    default:
      output.data[j++] = App.hibyte(input.length);
      break;
    }

    // Length, low byte
    switch (App.lobyte(input.length)) {
    case END:
      // escape the byte
      output.data[j++] = ESC;
      output.data[j++] = ESC_END;
      break;
    case ESC:
      // escape the byte
      output.data[j++] = ESC;
      output.data[j++] = ESC_ESC;
      break;
    default:
      output.data[j++] = App.lobyte(input.length);
      break;
    }

    // Data
    for(int i = 0; i < input.length; i++) {
      // Each payload byte takes one output byte, or two when it must be escaped.
      switch (input[i]) {
      case END:
        // escape the byte
        output.data[j++] = ESC;
        output.data[j++] = ESC_END;
        break;

      case ESC:
        // escape the byte
        output.data[j++] = ESC;
        output.data[j++] = ESC_ESC;
        break;

      default:
        output.data[j++] = input[i];
        break;
      }
    }

    // End of packet
    output.data[j++] = END;

    return j;
  }
  /**
   * Decodes at most one frame from input's current position, reading up to size bytes and
   * unescaping into output.data. Reading stops at the first END, so a frame's leading END is
   * consumed alone as an empty result (returns 1, output.size 0). The next call then decodes the
   * length, payload and trailing END. Returns 0 if input runs out before any END, leaving that
   * partial frame unconsumed.
   */
  int slip_receive(ByteBuffer input, Packet output, int size) {
    int rxStart=0;
    int i,j, inSize = size;
    boolean bEsc = false;
    boolean bPacket = false;
    byte data;

    i = j = 0;
    output.size = 0;

    // Nothing to read yields 0, which also ends the caller's loop.
    if (inSize <= 0) {
      return 0;
    }

    // Scan input buffer for packets
    while(!bPacket && i < inSize) {
      data = input.get();
      // Look for end of a packet.
      if (END == data) {
        bPacket = true;
      } else if (bEsc) {
        // If we were just reading an escape, look
        // to see if we have a valid escape
        switch(data) {
        case ESC_END:
          // An actual END byte in the data
          output.data[j++] = END;
          break;
        case ESC_ESC:
          // An actual 'escape' in the data
          output.data[j++] = ESC; 
          break;
        }
        // After an escaped byte, bEsc stays set only if that byte was itself ESC; an ESC followed
        // by anything other than ESC_END or ESC_ESC emits nothing.
        bEsc = (ESC == data);
      } else if ( ESC == data ) {
        // If we see an escape, set 'bEsc'
        bEsc = true;
      } else {
        // Stuff the byte in our line buffer
        output.data[j++] = data;
      }
      i++;
    }
    if (!bPacket) {
      return rxStart;
    }

    // The first two decoded bytes are the length prefix, and the payload is accepted only if it
    // fits exactly: a 10-byte payload needs j == 12 and is then shifted down to index 0. On a
    // mismatch output.size stays 0, yet the bytes are still reported as consumed, so the frame is
    // skipped.
    if (j > 0) {
      int nByteCount =
          App.intval(output.data[rxStart], output.data[rxStart+1]);

      if (nByteCount+2 == j) {
        output.size = nByteCount;
        System.arraycopy(output.data, rxStart+2,
            output.data, 0,
            nByteCount);
      }
    }
    return i;
  }
  /**
   * Turns one decoded JSON object into a Command for the receiver. When confirmed, the object must
   * carry packet and sig, and sig must equal the checksum recomputed from the packet text and
   * cookie, or nothing is delivered. In both states, op, tstamp, type and seq must all be present.
   * An op is delivered only if it appears in that state's list and has its required fields.
   */
  @Override
  public void parse(Console current, String cookie, NetworkService.Receiver receiver, JSONObject pkt) {
    Command cmd = null;
    if(state == STATE_CONFIRM) {
      if(pkt.containsKey("sig") && pkt.containsKey("packet")) {
        String packet = pkt.get("packet").toString();
        String sig = pkt.get("sig").toString();
        String expected = getCommandChecksum(packet, cookie);
        if(sig.equals(expected)) {
          // The inner object is parsed from the same text that was verified, so header checks
          // below apply to signed content.
          JSONObject data = (JSONObject)JSONValue.parse(packet);
          if(data.containsKey("op") && data.containsKey("tstamp") &&
              data.containsKey("type") && data.containsKey("seq")) {
            String op = data.get("op").toString();
            if("PING".equals(op)) {
              cmd = new Command();
            } else if("INFO".equals(op)) {
              cmd = new Command();
            } else if("BYE".equals(op)) {
              cmd = new Command();
              if(data.containsKey("reason")) {
                cmd.put("reason", data.get("reason"));
              }
            } else if("OK".equals(op)) {
              if(data.containsKey("src")) {
                cmd = new Command();
                cmd.put("src", data.get("src"));
              }
            } else if("SPD".equals(op)) {
              if(data.containsKey("use")) {
                cmd = new Command();
                // SPD's use field is stored under the map key "type", separate from the cmd.type
                // header set below.
                cmd.put("type", data.get("use"));
                if(data.containsKey("format")) {
                  cmd.put("format", data.get("format"));
                }
              }
            } else if("TILT".equals(op)) {
              if(data.containsKey("state")) {
                cmd = new Command();
                cmd.put("state", data.get("state"));
              }
            } else if("BEEP".equals(op)) {
              if(data.containsKey("duration")) {
                cmd = new Command();
                cmd.put("duration", data.get("duration"));
              }
            } else if("VIB".equals(op)) {
              if(data.containsKey("duration")) {
                cmd = new Command();
                cmd.put("duration", data.get("duration"));
              }
            } else if("SEN".equals(op)) {
              if(data.containsKey("sensor") && data.containsKey("state")) {
                cmd = new Command();
                cmd.put("sensor", data.get("sensor"));
                cmd.put("state", data.get("state"));
              }
            } else if("SKB".equals(op)) {
              cmd = new Command();
              if(data.containsKey("restrictions")) {
                cmd.put("restrictions", data.get("restrictions"));             
              }
            } else if ("DLG".equals(op) && data.containsKey("key") && data.containsKey("title") &&
                      data.containsKey("body")){
              cmd = new Command();
              cmd.put("key", data.get("key"));
              cmd.put("title", data.get("title"));
              cmd.put("body", data.get("body"));
              if (data.containsKey("duration")) {
                cmd.put("duration", data.get("duration"));
              }
              if (data.containsKey("buttons")) {
                cmd.put("buttons", data.get("buttons"));
              }
              if (data.containsKey("cancel")) {
                cmd.put("cancel", data.get("cancel"));
              }
            }

            // Header fields are parsed as numbers, so a non-numeric value throws out of this
            // method; latestSequenceNumber is updated before the receiver runs.
            if(cmd != null) {
              cmd.op = op;
              cmd.tstamp = Long.parseLong(data.get("tstamp").toString());
              cmd.type = Integer.parseInt(data.get("type").toString());
              cmd.seq = Integer.parseInt(data.get("seq").toString());
              latestSequenceNumber = cmd.seq;
              receiver.receive(cmd);
            }
          }
        }
      }
    } else {
      // Before confirmation only AUTH, PING, CONFIRM, BYE and OK are recognised, and none is
      // checked against a signature.
      if(pkt.containsKey("op") && pkt.containsKey("tstamp") &&
          pkt.containsKey("type") && pkt.containsKey("seq")) {
        String op = pkt.get("op").toString();
        if("AUTH".equals(op)) {
          if(pkt.containsKey("nonce")) {
            cmd = new Command();
            cmd.put("nonce", pkt.get("nonce"));
            // timestamp here is a separate key from the tstamp header and is copied even when
            // absent.
            cmd.put("timestamp", pkt.get("timestamp"));
            if(pkt.containsKey("auto")) {
              cmd.put("auto", pkt.get("auto"));
            }
            if(pkt.containsKey("platform")) {
              cmd.put("platform", pkt.get("platform"));
            }
          }
        } else if("PING".equals(op)) {
          cmd = new Command();
        } else if("CONFIRM".equals(op)) {
          // CONFIRM is delivered only when both cookie and cid are present.
          if(pkt.containsKey("cookie") && pkt.containsKey("cid")) {
            cmd = new Command();
            cmd.put("cookie", pkt.get("cookie"));
            cmd.put("cid", pkt.get("cid"));
          } // TODO: What if missing?
        } else if("BYE".equals(op)) {
          cmd = new Command();
          if(pkt.containsKey("reason")) {
            cmd.put("reason", pkt.get("reason"));
          }
        } else if("OK".equals(op)) {
          if(pkt.containsKey("src")) {
            cmd = new Command();
            cmd.put("src", pkt.get("src"));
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
  }
  /**
   * Drains every complete frame currently in envelope. The buffer arrives in write mode: its
   * position counts received bytes, so reading restarts at 0 and stops at that count. bytesToRead
   * totals the bytes consumed, and the loop ends when a call finds no complete frame or everything
   * is consumed.
   */
  @Override
  public void parse(ByteBuffer envelope, Console current, String cookie,
      NetworkService.Receiver receiver) {

    JSONObject pkt;
    int bytesToRead = 0;
    int inSize = envelope.position();
    int nSize;

    envelope.position(0);
    try {
      do {
        nSize = slip_receive(envelope, response, inSize - bytesToRead);
        if (nSize > 0) { // Did we get some data back?
          bytesToRead += nSize;
          if (response.size > 0) { // And, does it look like we have a packet?
            // The payload bytes become text through the platform default charset before JSON
            // parsing.
            pkt = (JSONObject)JSONValue.parse(new String(response.data,0,
                response.size));
            parse(current, cookie, receiver, pkt);
          }
        }
      } while(nSize>0 && bytesToRead != inSize);
    } catch (Exception e) {
      // Any exception, such as malformed JSON or a bad number, abandons the remaining frames in
      // this call; the failing frame is already counted as consumed and will not be retried.
      Log.e("SynoTro.V5Protocol", "Exception parsing packet: " + e.getMessage(), e);
    }
    // If every byte was consumed the buffer is reset; otherwise the unread tail moves to the
    // front. With 50 bytes received and 30 consumed, 20 bytes move to index 0 and position becomes
    // 20, so the next read appends after the half-received frame.
    if (bytesToRead == inSize) {
      envelope.clear();
    } else {
      envelope.position(bytesToRead);
      envelope.limit(inSize);
      envelope.compact();
    }
  }
  @Override
  public void setSource(int sourceType) {
    this.sourceType = sourceType;
  }
  @Override
  public int getSource() {
    return sourceType;
  }
  @Override
  public int getLatestSequenceNumber() {
    return latestSequenceNumber;
  }
}
