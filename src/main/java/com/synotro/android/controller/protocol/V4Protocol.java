/*
 * Converts outgoing Command objects into JSON messages, each wrapped in a length-prefixed,
 * byte-stuffed frame, and decodes incoming frames back into Command objects handed to a receiver.
 * The `state` field picks between two message sets. Before STATE_CONFIRM, messages are plain JSON.
 * In STATE_CONFIRM, every message is wrapped as a "packet" string plus a "sig" checksum over that
 * string and the cookie, and incoming messages must carry a matching sig. envelope moves state on
 * HELLO, CONNECT and unsigned BYE; STATE_CONFIRM is only reached through setState.
 * parse(ByteBuffer) splits the buffer into frames with slip_receive, parses each as JSON and
 * dispatches it to parse(JSONObject), reusing the shared `response` packet for every frame.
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
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class V4Protocol implements NetworkService.Protocol
{
	
	/**
	 * Read by both envelope and parse to choose between the signed and unsigned message sets.
	 */
	private int state = STATE_HELLO;
	/**
	 * Scratch buffer reused for every frame decoded by parse. A frame longer than 16384 bytes,
	 * counting its two length bytes, is dropped. Each frame overwrites the previous one, so a
	 * frame's JSON must be handled before the next frame is decoded.
	 */
	private Packet response = new Packet(new byte[16384], 0);
	private int sourceType = SOURCE_DEFAULT;
	/**
	 * Holds the seq of the last incoming command passed to the receiver. Packets rejected during
	 * validation never update it.
	 */
	private int latestSequenceNumber = 0;
	
	public int getProto()
	{
		return 4;
	}
	
	
	public void setState(int state)
	{
		this.state = state;
	}
	
	public int getState()
	{
		return state;
	}
	
	public void setSource(int sourceType)
	{
		this.sourceType = sourceType;
	}
	
	public int getSource()
	{
		return sourceType;
	}

	public int getLatestSequenceNumber() {
		return latestSequenceNumber;
	}
	
	/**
	 * Returns App.sha1 of the JSON text followed by the cookie. Any exception is swallowed and
	 * yields null. On send, a null "sig" is placed in the wrapper. On receive, sig.equals(null) is
	 * false, so the packet is dropped.
	 */
	String getCommandChecksum(String command, String cookie)
	{
		String resp = null;
		
		try {
			resp = App.sha1(command + cookie);
		} catch (Exception e) {}
		return resp;
	}
	
	/**
	 * Returns a framed packet, or null when the op has no branch in the current state. Outside
	 * STATE_CONFIRM only HELLO, CONNECT, OK and BYE are built.
	 */
	public Packet envelope(Command cmd, String cookie)
	{
		JSONObject res = null;
		
		// Each branch here serialises the body once and signs that exact string. The receiver
		// checks the signature against the same text, so the JSON must not be rebuilt after
		// signing.
		if (state == STATE_CONFIRM)
		{
			if ("PUSH".equals(cmd.op))
			{
				JSONObject body = new JSONObject();
				body.put("op", "PUSH");
				body.put("type", NetworkService.Protocol.OP_REQUEST);
				body.put("seq", cmd.seq);
				// The timestamp is sent as a string. parse reads it back with Long.parseLong on
				// toString(), so string and numeric forms are both accepted.
				body.put("tstamp", String.valueOf(cmd.tstamp));
				body.put("id", cmd.get("id"));
				body.put("mode", cmd.get("mode"));
				body.put("url", cmd.get("url"));
				if (cmd.has("browser"))
					body.put("browser", cmd.get("browser"));
				String json = body.toJSONString();
				res = new JSONObject();
				res.put("packet", json);
				res.put("sig", getCommandChecksum(json, cookie));
			}
			else if ("PAD".equals(cmd.op))
			{
				res = new JSONObject();
				res.put("op", "PAD");
				res.put("type", NetworkService.Protocol.OP_REQUEST);
				res.put("seq", cmd.seq);
				res.put("tstamp", String.valueOf(cmd.tstamp));
				
				Object obj = cmd.get("value");
				
				// Any value that is not a String is cast to String[] and sent as a JSON array. Any
				// other type throws ClassCastException out of envelope.
				if (!(obj instanceof String))
				{
					String[] bits = (String[]) obj;
					JSONArray js = new JSONArray();
					for (int i = 0; i < bits.length; i++) {
						js.add(bits[i]);
					}
					res.put("value", js);
				}
				else
				{
					// A "state" entry adds a prefix: value "A" with state "pressed" becomes "+A",
					// and with any other state it becomes "-A".
					if (cmd.has("state"))
					{
						if ("pressed".equals(cmd.get("state")))
							res.put("value", "+"+obj.toString());
						else
							res.put("value", "-"+obj.toString());
					}
					else
						res.put("value", obj.toString());
				}
				
				String json = res.toJSONString();
				res = new JSONObject();
				res.put("packet", json);
				res.put("sig", getCommandChecksum(json, cookie));
			}
			else if ("KEY".equals(cmd.op))
			{
				// KEY goes out under op "PAD", with the value passed through unchanged.
				JSONObject body = new JSONObject();
				body.put("op", "PAD");
				body.put("type", NetworkService.Protocol.OP_REQUEST);
				body.put("seq", cmd.seq);
				body.put("tstamp", String.valueOf(cmd.tstamp));
				body.put("value", cmd.get("value"));
				String json = body.toJSONString();
				res = new JSONObject();
				res.put("packet", json);
				res.put("sig", getCommandChecksum(json, cookie));
			}
			else if ("MOU".equals(cmd.op))
			{
				res = new JSONObject();
				res.put("op", "MOU");
				res.put("type", NetworkService.Protocol.OP_REQUEST);
				res.put("seq", cmd.seq);
				res.put("tstamp", String.valueOf(cmd.tstamp));
				
				// Without an "event" entry, res stays the bare body with no packet/sig wrapper,
				// and it is framed and sent that way.
				if (cmd.has("event"))
				{
					String type = cmd.get("event").toString();
					res.put("event", type);
					// "mot" and "drag" carry coordinates and "but" carries an action. Any other
					// event sends only its name.
					if ("mot".equals(type) || "drag".equals(type))
					{
						res.put("x", cmd.get("x"));
						res.put("y", cmd.get("y"));
					}
					else if ("but".equals(type))
					{
						res.put("action", cmd.get("action"));
					}
					
					String json = res.toJSONString();
					res = new JSONObject();
					res.put("packet", json);
					res.put("sig", getCommandChecksum(json, cookie));
				}
			}
			else if ("BYE".equals(cmd.op))
			{
				JSONObject body = new JSONObject();
				body.put("op", "BYE");
				body.put("type", NetworkService.Protocol.OP_REQUEST);
				body.put("seq", cmd.seq);
				body.put("tstamp", String.valueOf(cmd.tstamp));
				if (cmd.has("reason"))
					body.put("reason", cmd.get("reason"));
				String json = body.toJSONString();
				res = new JSONObject();
				res.put("packet", json);
				res.put("sig", getCommandChecksum(json, cookie));
			}
			else if ("OK".equals(cmd.op))
			{
				JSONObject body = new JSONObject();
				body.put("op", "OK");
				body.put("type", NetworkService.Protocol.OP_RESPONSE);
				body.put("seq", cmd.seq);
				body.put("tstamp", String.valueOf(cmd.tstamp));
				body.put("src", cmd.get("src"));
				String json = body.toJSONString();
				res = new JSONObject();
				res.put("packet", json);
				res.put("sig", getCommandChecksum(json, cookie));
			}
			else if ("ORI".equals(cmd.op))
			{
				JSONObject body = new JSONObject();
				body.put("op", "ORI");
				body.put("type", NetworkService.Protocol.OP_REQUEST);
				body.put("seq", cmd.seq);
				body.put("tstamp", String.valueOf(cmd.tstamp));
				body.put("x", cmd.get("x"));
				body.put("y", cmd.get("y"));
				body.put("z", cmd.get("z"));
				String json = body.toJSONString();
				res = new JSONObject();
				res.put("packet", json);
				res.put("sig", getCommandChecksum(json, cookie));
			}
			else if ("MOT".equals(cmd.op))
			{
				JSONObject body = new JSONObject();
				body.put("op", "MOT");
				body.put("type", NetworkService.Protocol.OP_REQUEST);
				body.put("seq", cmd.seq);
				body.put("tstamp", String.valueOf(cmd.tstamp));
				body.put("x", cmd.get("x"));
				body.put("y", cmd.get("y"));
				body.put("z", cmd.get("z"));
				String json = body.toJSONString();
				res = new JSONObject();
				res.put("packet", json);
				res.put("sig", getCommandChecksum(json, cookie));
			}
			else if ("NOTIFY".equals(cmd.op))
			{
				JSONObject body = new JSONObject();
				body.put("op", "NOTIFY");
				body.put("type", NetworkService.Protocol.OP_RESPONSE);
				body.put("seq", cmd.seq);
				body.put("tstamp", String.valueOf(cmd.tstamp));
				body.put("event", cmd.get("event"));
				String json = body.toJSONString();
				res = new JSONObject();
				res.put("packet", json);
				res.put("sig", getCommandChecksum(json, cookie));
			}
		}
		else if ("HELLO".equals(cmd.op))
		{
			res = new JSONObject();
			res.put("op", "HELLO");
			res.put("type", NetworkService.Protocol.OP_REQUEST);
			res.put("seq", cmd.seq);
			res.put("tstamp", String.valueOf(cmd.tstamp));
			res.put("did", cmd.get("did"));
			res.put("proto", cmd.get("proto"));
			res.put("sw", cmd.get("sw"));
			res.put("srv", cmd.get("srv"));
			// The outgoing "device" key is filled from the command's "deviceName" entry.
			res.put("device", cmd.get("deviceName"));
			res.put("platform", "android");
			if (cmd.has("name"))
				res.put("name", cmd.get("name"));
			
			state = STATE_HELLO;
		}
		else if ("CONNECT".equals(cmd.op))
		{
			res = new JSONObject();
			res.put("op", "CONNECT");
			res.put("type", NetworkService.Protocol.OP_REQUEST);
			res.put("seq", cmd.seq);
			res.put("tstamp", String.valueOf(cmd.tstamp));
			res.put("auth", cmd.get("auth"));
			
			state = STATE_CONNECT;
		}
		else if ("OK".equals(cmd.op))
		{
			res = new JSONObject();
			res.put("op", "OK");
			res.put("type", NetworkService.Protocol.OP_RESPONSE);
			res.put("seq", cmd.seq);
			res.put("tstamp", String.valueOf(cmd.tstamp));
			res.put("src", cmd.get("src"));
		}
		else if ("BYE".equals(cmd.op))
		{
			res = new JSONObject();
			res.put("op", "BYE");
			res.put("type", NetworkService.Protocol.OP_REQUEST);
			res.put("seq", cmd.seq);
			res.put("tstamp", String.valueOf(cmd.tstamp));
			if (cmd.has("reason"))
				res.put("reason", cmd.get("reason"));
			
			// Only the unsigned BYE moves the state to STATE_WAITING. The signed BYE above leaves
			// the state unchanged.
			state = STATE_WAITING;
		}
		
		Packet p;
		
		if (res == null)
		{
			p = null;
		}
		else
		{
			p = new Packet();
			// slip_send writes the frame into p.data and returns the number of bytes written.
			p.size = slip_send(res.toJSONString().getBytes(), p);
		}
		
		return p;
	}
	
	/**
	 * Merges a batch of PAD commands into one whose value is the values joined by "|": "A", "B",
	 * "C" become "A|B|C", and an empty list gives "". Other ops return null. The result's seq and
	 * tstamp are not set here.
	 */
	public Command compress(String op, List<Command> commands)
	{
		Command cmd = null;
		
		if ("PAD".equals(op))
		{
			cmd = new Command();
			cmd.op = op;
			cmd.type = OP_REQUEST;
			
			int size = commands.size();
			// The capacity of six characters per value is only a sizing hint.
			StringBuilder sb = new StringBuilder(size * 6);
			
			for (int i = 0; i < size; i++)
			{
				Command c = commands.get(i);
				
				if (i > 0)
					sb.append("|");
				
				sb.append(c.get("value"));
			}
			
			cmd.put("value", sb.toString());
		}
		
		return cmd;
	}
	
	
	// Constants for slip encoding
	private static final byte ESC = -37;
	private static final byte ESC_END = -36;
	private static final byte ESC_ESC = -35;
	private static final byte END = -64;
	
	/**
	 * The frame is END, the high and low bytes of the payload length, the payload, then END. Any
	 * of these bytes equal to END or ESC is replaced by ESC followed by ESC_END or ESC_ESC, so END
	 * appears only at the two ends. For example, three ordinary payload bytes with ordinary length
	 * bytes give 1+2+3+1 = 7 bytes. There is no bounds check, so output.data needs room for up to
	 * 2*(n+2)+2 bytes.
	 */
	int slip_send(byte[] input, Packet output)
	{
		int size = 0;
		
		output.data[size++] = END;
		
		byte digit = App.hibyte(input.length);
		
		switch (digit)
		{
			case END: {
				output.data[size++] = ESC;
				output.data[size++] = ESC_END;
				break;
			}
			
			case ESC: {
				output.data[size++] = ESC;
				output.data[size++] = ESC_ESC;
				break;
			}
			
			default: {
				output.data[size++] = digit;
				break;
			}
		}
		
		
		digit = App.lobyte(input.length);
		
		switch (digit)
		{
			case END: {
				output.data[size++] = ESC;
				output.data[size++] = ESC_END;
				break;
			}
			
			case ESC: {
				output.data[size++] = ESC;
				output.data[size++] = ESC_ESC;
				break;
			}
			
			default: {
				output.data[size++] = digit;
				break;
			}
		}
		
		
		for (int i = 0; i < input.length; i++)
		{
			switch (input[i])
			{
				case END: {
					output.data[size++] = ESC;
					output.data[size++] = ESC_END;
					break;
				}
			
				case ESC: {
					output.data[size++] = ESC;
					output.data[size++] = ESC_ESC;
					break;
				}
			
				default: {
					output.data[size++] = input[i];
					break;
				}
			}
		}
		
		output.data[size++] = END;
		
		return size;
	}
	
	
	/**
	 * Reads at most `length` bytes from the buffer's current position and undoes the stuffing
	 * until the first END. It returns 0 if no END is found, and otherwise the number of bytes read
	 * including that END. Because every frame opens with END, the first call on a frame consumes
	 * just that byte and yields an empty frame; the next call decodes the body.
	 */
	int slip_receive(ByteBuffer data, Packet output, int length)
	{
		byte prev = 0;
		output.size = 0;
		
		int size = 0;
		int consumed = 0;
		
		if (length > 0)
		{
			int i = 0;
			boolean complete = false;
			boolean overflow = false;
			
			while ((complete == false) && (i < length))
			{
				byte octet = data.get();
				
				if (octet == END)
				{
					complete = true;
				}
				else if (size >= output.data.length)
				{
					overflow = true;
					prev = octet;
				}
				else
				{
					// After an ESC, only ESC_END and ESC_ESC produce a byte. Any other octet is
					// dropped.
					if (prev == ESC)
					{
						switch (octet)
						{
							case ESC_END: {
								output.data[size++] = END;
								break;
							}

							case ESC_ESC: {
								output.data[size++] = ESC;
								break;
							}
						}
					}
					else
					{
						switch (octet)
						{
							// A lone ESC writes nothing. prev records it so the next byte is
							// translated.
							case ESC: {
								break;
							}
							
							default: {
								output.data[size++] = octet;
								break;
							}
						}
					}
				
					prev = octet;
				}
				
				i++;
			}
			
			if (complete == false)
				return 0;
			else
			{
				consumed = i;
				
				if ((size > 1) && (overflow == false))
				{
					// The decoded size must equal the length prefix plus 2. For example, a prefix
					// of 10 followed by 9 bytes leaves output.size at 0, and parse ignores the
					// frame.
					int actual_size = App.intval(output.data[0], output.data[1]);
					
					if (size == (actual_size + 2))
					{
						output.size = actual_size;
						
						// Shifts the payload left by two bytes to drop the length prefix.
						System.arraycopy(output.data, 2, output.data, 0, output.size);
					}
				}
			}
		}
		
		return consumed;
	}
	
	
	public void parse(ByteBuffer envelope, Console current, String cookie, NetworkService.Receiver receiver)
	{
		// The buffer is expected in write mode, so its position is the count of filled bytes. It
		// is rewound to 0 for reading.
		int length = envelope.position();
		
		int size = 0;
		
		((Buffer) envelope).position(0);
		
		try
		{
			while (true)
			{
				// length - size keeps slip_receive within the filled bytes.
				int consumed = slip_receive(envelope, response, length - size);
				
				if (consumed > 0)
				{
					size += consumed;
					
					if (response.size > 0)
					{
						// Decodes with the platform default charset. A JSON array causes a
						// ClassCastException. Unparseable text gives null and then a
						// NullPointerException in the dispatch. Both end the loop in the catch
						// below.
						JSONObject pkt = (JSONObject) JSONValue.parse(new String(response.data, 0, response.size));
						parse(current, cookie, receiver, pkt);
					}
				}
				else
					break;
				
				if (size == length)
					break;
			}
		} catch (Exception e) {
			// size already includes the failing frame, so that frame is skipped while later frames
			// stay in the buffer for the next call.
			Log.e("SynoTro.V4Protocol", "Exception parsing packet: "+e.getMessage(), e);
		}
			
		
		// When bytes remain (a partial frame, or frames after a failure), the code rewinds to the
		// first unconsumed byte and compacts. That moves them to the front and leaves the buffer
		// ready for more writes.
		if (size == length)
		{
			((Buffer) envelope).clear();
		}
		else
		{
			((Buffer) envelope).position(size);
			((Buffer) envelope).limit(length);
			
			envelope.compact();
		}
		
	}
	
	
	/**
	 * Turns one decoded JSON message into a Command and passes it synchronously to the receiver.
	 * Unknown ops, missing required keys and failed signatures are dropped silently.
	 */
	public void parse(Console current, String cookie, NetworkService.Receiver receiver, JSONObject pkt)
	{
		String op = null;
		Command cmd = null;
		String packet;
		String sig;
		JSONObject pkt2;
		
		if (state == STATE_CONFIRM)
		{
			// Validate the packet
			if ((pkt.containsKey("sig") == false) || (pkt.containsKey("packet") == false))
				return;
			
			packet = pkt.get("packet").toString();
			sig = pkt.get("sig").toString();
			
			// The signature is recomputed over the exact "packet" text received.
			if (sig.equals(getCommandChecksum(packet, cookie)) == false)
				return;
			
			// Invalid inner JSON yields null, and the containsKey call then throws to the caller.
			pkt2 = (JSONObject) JSONValue.parse(packet);
			
			if ((pkt2.containsKey("op") == false) ||
			    (pkt2.containsKey("tstamp") == false) ||
			    (pkt2.containsKey("type") == false) ||
			    (pkt2.containsKey("seq") == false))
			{
				return;
			}
			
			op = pkt2.get("op").toString();
			
			if ("PING".equals(op))
			{
				cmd = new Command();
			}
			else if ("BYE".equals(op))
			{
				cmd = new Command();
				if (pkt2.containsKey("reason"))
					cmd.put("reason", pkt2.get("reason"));
			}
			else if ("OK".equals(op))
			{
				if (pkt2.containsKey("src"))
				{
					cmd = new Command();
					cmd.put("src", pkt2.get("src"));
				}
			}
			else if ("SPD".equals(op))
			{
				if (pkt2.containsKey("use"))
				{
					cmd = new Command();
					// The "use" value is stored under the map key "type", which is separate from
					// the cmd.type field set below.
					cmd.put("type", pkt2.get("use"));
					
					if (pkt2.containsKey("format"))
						cmd.put("format", pkt2.get("format"));
				}
			}
			else if ("TILT".equals(op))
			{
				if (pkt2.containsKey("state"))
				{
					cmd = new Command();
					cmd.put("state", pkt2.get("state"));
				}
			}
			else if ("BEEP".equals(op))
			{
				if (pkt2.containsKey("duration"))
				{
					cmd = new Command();
					cmd.put("duration", pkt2.get("duration"));
				}
			}
			else if ("VIB".equals(op))
			{
				if (pkt2.containsKey("duration"))
				{
					cmd = new Command();
					cmd.put("duration", pkt2.get("duration"));
				}
			}
			else if ("SEN".equals(op))
			{
				if ((pkt2.containsKey("sensor") == true) && (pkt2.containsKey("state") == true))
				{
					cmd = new Command();
					cmd.put("sensor", pkt2.get("sensor"));
					cmd.put("state", pkt2.get("state"));
				}
			}
			else if ("SKB".equals(op))
			{
				cmd = new Command();
				if (pkt2.containsKey("restrictions"))
					cmd.put("restrictions", pkt2.get("restrictions"));
			}
			else if ("DLG".equals(op))
			{
				// DLG needs all five keys. "cancel" is optional.
				if ((pkt2.containsKey("duration") == false) ||
				    (pkt2.containsKey("key") == false) ||
				    (pkt2.containsKey("title") == false) ||
				    (pkt2.containsKey("body") == false) ||
				    (pkt2.containsKey("buttons") == false))
				{
					// Do Nothing
				}
				else
				{
					cmd = new Command();
					cmd.put("duration", pkt2.get("duration"));
					cmd.put("key", pkt2.get("key"));
					cmd.put("title", pkt2.get("title"));
					cmd.put("body", pkt2.get("body"));
					cmd.put("buttons", pkt2.get("buttons"));
					if (pkt2.containsKey("cancel"))
						cmd.put("cancel", pkt2.get("cancel"));
				}
			}
			
			if (cmd != null)
			{
				cmd.op = op;
				// Numbers are parsed from toString(), so string or numeric JSON values work.
				// Non-numeric text throws NumberFormatException to the caller.
				cmd.tstamp = Long.parseLong(pkt2.get("tstamp").toString());
				cmd.type = Integer.parseInt(pkt2.get("type").toString());
				cmd.seq = Integer.parseInt(pkt2.get("seq").toString());
				latestSequenceNumber = cmd.seq;
				
				receiver.receive(cmd);
			}
		}
		else
		{
			// Before STATE_CONFIRM, messages are plain JSON with no signature check.
			if ((pkt.containsKey("op") == false) ||
			    (pkt.containsKey("tstamp") == false) ||
			    (pkt.containsKey("type") == false) ||
			    (pkt.containsKey("seq") == false))
			{
				return;
			}
			
			op = pkt.get("op").toString();
			
			if ("AUTH".equals(op))
			{
				if (pkt.containsKey("nonce"))
				{
					cmd = new Command();
					cmd.put("nonce", pkt.get("nonce"));
					// "timestamp" is copied even when absent, so the entry may be null.
					cmd.put("timestamp", pkt.get("timestamp"));
					if (pkt.containsKey("auto"))
						cmd.put("auto", pkt.get("auto"));
					if (pkt.containsKey("platform"))
						cmd.put("platform", pkt.get("platform"));
				}
			}
			else if ("PING".equals(op))
			{
				cmd = new Command();
			}
			else if ("CONFIRM".equals(op))
			{
				// CONFIRM is passed on only with both "cookie" and "cid" present.
				if ((pkt.containsKey("cookie")) && (pkt.containsKey("cid")))
				{
					cmd = new Command();
					cmd.put("cookie", pkt.get("cookie"));
					cmd.put("cid", pkt.get("cid"));
				}
			}
			else if ("BYE".equals(op))
			{
				cmd = new Command();
				if (pkt.containsKey("reason"))
					cmd.put("reason", pkt.get("reason"));
			}
			else if ("OK".equals(op))
			{
				if (pkt.containsKey("src"))
				{
					cmd = new Command();
					cmd.put("src", pkt.get("src"));
				}
			}
			
			if (cmd != null)
			{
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
