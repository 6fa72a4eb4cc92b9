/*
 * Turns outgoing commands into CRLF-terminated text lines for protocol version 3, and turns
 * received lines back into commands for a receiver. envelope picks the line format from the
 * current state and the command's op. In STATE_CONFIRM, lines are prefixed with a SHA-1 checksum
 * of the line text plus the session cookie, and parse checks that same checksum on signed incoming
 * lines before it accepts them. Sending HELLO, CONNECT or BYE moves the state, and setState lets
 * the caller move it too. parse records the sequence number of each command it decodes, and
 * compress merges queued PAD commands into one.
 */
package com.synotro.android.controller.protocol;

import com.synotro.android.controller.App;
import com.synotro.android.controller.Command;
import com.synotro.android.controller.Console;
import com.synotro.android.controller.NetworkService;
import com.synotro.android.controller.Packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class V3Protocol implements NetworkService.Protocol {
	/**
	 * Starts at STATE_HELLO. Only envelope and setState change it, and it decides whether outgoing
	 * lines are signed.
	 */
	private int state = STATE_HELLO;
	private int sourceType = SOURCE_DEFAULT;
	private int latestSequenceNumber = 0;

	/**
	 * "\\s" matches a single whitespace character, so two spaces in a row produce an empty token.
	 * The exact field-count checks in parse rely on fields being separated by exactly one space.
	 */
	private static Pattern whitespace;
	private static Pattern linebreaks;

	static {
		try {
			whitespace = Pattern.compile("\\s");
			linebreaks = Pattern.compile("\r\n");
		} catch (Exception e) {

		}
	}

	@Override
	public int getProto() {
		return 3;
	}

	@Override
	public void setState(int state) {
		this.state = state;
	}

	@Override
	public Packet envelope(Command cmd, String cookie) {
		// In STATE_CONFIRM every recognised op is signed. The body always starts "<tstamp> <seq>
		// <op>", followed by op-specific fields in a fixed order.
		Packet packet;
		if (state == STATE_CONFIRM) {
			if ("PUSH".equals(cmd.op)) {
				StringBuilder sb = new StringBuilder(256);
				sb.append(cmd.tstamp).append(" ").append(cmd.seq);
				sb.append(" ").append(cmd.op).append(" ").append(cmd.get("id")).append(" ");
				sb.append(cmd.get("mode")).append(" ").append(cmd.get("url"));
				if (cmd.has("browser")) {
					sb.append(" ").append(cmd.get("browser"));
				}
				// The checksum covers only the body, before the prefix and CRLF are added. For
				// example, the body "100 5 KEY 12" is hashed as "100 5 KEY 12" plus the cookie and
				// sent as "<sha1> 100 5 KEY 12\r\n".
				String csum = getCommandChecksum(sb.toString(), cookie);
				sb.insert(0, " ").insert(0, csum).append("\r\n");
				packet = new Packet(sb.toString().getBytes());
			} else if ("PAD".equals(cmd.op)) {
				StringBuilder sb = new StringBuilder(128);
				sb.append(cmd.tstamp).append(" ").append(cmd.seq);
				sb.append(" ").append(cmd.op).append(" ").append(cmd.get("value"));
				if (cmd.has("state")) {
					sb.append(" ").append(cmd.get("state"));
				}
				String csum = getCommandChecksum(sb.toString(), cookie);
				sb.insert(0, " ").insert(0, csum).append("\r\n");
				packet = new Packet(sb.toString().getBytes());
			} else if ("KEY".equals(cmd.op)) {
				StringBuilder sb = new StringBuilder(128);
				sb.append(cmd.tstamp).append(" ").append(cmd.seq);
				sb.append(" ").append(cmd.op).append(" ").append(cmd.get("value"));
				String csum = getCommandChecksum(sb.toString(), cookie);
				sb.insert(0, " ").insert(0, csum).append("\r\n");
				packet = new Packet(sb.toString().getBytes());
			} else if ("MOU".equals(cmd.op)) {
				StringBuilder sb = new StringBuilder(128);
				sb.append(cmd.tstamp).append(" ").append(cmd.seq);
				sb.append(" ").append(cmd.op).append(" ");
				// Only the mot, drag and but events add fields. Any other event leaves the body
				// ending in "MOU ", and that body is still signed as it stands.
				String type = cmd.get("event").toString();
				if ("mot".equals(type) || "drag".equals(type)) {
					sb.append(type).append(" ").append(cmd.get("x"));
					sb.append(" ").append(cmd.get("y"));
				} else if ("but".equals(type)) {
					sb.append(type).append(" ").append(cmd.get("action"));
				}
				String csum = getCommandChecksum(sb.toString(), cookie);
				sb.insert(0, " ").insert(0, csum).append("\r\n");
				packet = new Packet(sb.toString().getBytes());
			} else if ("BYE".equals(cmd.op)) {
				StringBuilder sb = new StringBuilder(128);
				sb.append(cmd.tstamp).append(" ").append(cmd.seq);
				sb.append(" ").append(cmd.op);
				String csum = getCommandChecksum(sb.toString(), cookie);
				sb.insert(0, " ").insert(0, csum).append("\r\n");
				// After a signed BYE, later calls use the unsigned formats below until the state
				// is set back to STATE_CONFIRM.
				state = STATE_WAITING;
				packet = new Packet(sb.toString().getBytes());
			} else {
				// Any other op in the confirmed state is sent as an unsigned OK acknowledgement
				// that echoes the command's src value.
				StringBuilder sb = new StringBuilder(128);
				sb.append(cmd.tstamp).append(" ").append(cmd.seq);
				sb.append(" OK ").append(cmd.get("src")).append("\r\n");
				packet = new Packet(sb.toString().getBytes());
			}
		} else if ("HELLO".equals(cmd.op)) {
			StringBuilder sb = new StringBuilder(75);
			sb.append(cmd.op).append(" ").append(cmd.tstamp);
			sb.append(" ").append(cmd.seq).append(" ");
			sb.append(cmd.get("did")).append(" V").append(cmd.get("proto"));
			sb.append(" ").append(cmd.get("sw")).append(" ").append(cmd.get("srv"));
			sb.append(" ").append(cmd.get("deviceName")).append("\r\n");
			state = STATE_HELLO;
			packet = new Packet(sb.toString().getBytes());
		} else if ("CONNECT".equals(cmd.op)) {
			StringBuilder sb = new StringBuilder(128);
			sb.append(cmd.op).append(" ").append(cmd.tstamp).append(" ");
			sb.append(cmd.seq).append(" ").append(cmd.get("auth"));
			sb.append(" ").append(cmd.get("code")).append("\r\n");
			state = STATE_CONNECT;
			packet = new Packet(sb.toString().getBytes());
		} else if ("OK".equals(cmd.op)) {
			StringBuilder sb = new StringBuilder(128);
			sb.append(cmd.tstamp).append(" ").append(cmd.seq);
			sb.append(" OK ").append(cmd.get("src")).append("\r\n");
			packet = new Packet(sb.toString().getBytes());
		} else if ("BYE".equals(cmd.op)) {
			StringBuilder sb = new StringBuilder(65);
			sb.append(cmd.op).append(" ").append(cmd.tstamp).append(" ");
			sb.append(cmd.seq).append("\r\n");
			state = STATE_WAITING;
			packet = new Packet(sb.toString().getBytes());
		} else {
			// An op with no format for the current state yields null, so callers must check for it
			// before sending.
			packet = null;
		}

		return packet;
	}

	@Override
	public Command compress(String op, List<Command> commands) {
		Command cmd = null;
		if ("PAD".equals(op)) {
			cmd = new Command();
			cmd.op = op;
			cmd.type = OP_REQUEST;
			int size = commands.size();
			// Size times six is only an initial capacity hint; the builder grows as needed.
			StringBuilder sb = new StringBuilder(size * 6);
			for (int i = 0; i < size; i++) {
				Command c = commands.get(i);
				if (i > 0) {
					sb.append("|");
				}
				sb.append(c.get("value"));
			}
			cmd.put("value", sb.toString());
		}

		return cmd;
	}

	@Override
	public int getState() {
		return state;
	}

	// SHA-1 of the command text followed by the session cookie
	String getCommandChecksum(String command, String cookie) {
		String resp = null;
		try {
			// The command and cookie are joined with no separator. Any exception leaves the result
			// null, and checksumMatches then rejects the line.
			resp = App.sha1(command + cookie);
		} catch (Exception e) {

		}
		return resp;
	}

	private static boolean checksumMatches(String given, String expected) {
		if (given == null || expected == null) {
			return false;
		}
		// MessageDigest.isEqual compares the whole arrays and does not stop at the first differing
		// byte.
		return MessageDigest.isEqual(given.getBytes(), expected.getBytes());
	}

	@Override
	public void parse(ByteBuffer envelope, Console current, String cookie, NetworkService.Receiver receiver) {
		Command cmd = null;

		// Decodes only the bytes written so far (0 up to position) from the backing array. trim
		// removes the trailing CRLF. The buffer is then cleared for the next read, whether or not
		// the line parses.
		String line = new String(envelope.array(), 0, envelope.position()).trim();
		((Buffer) envelope).clear();

		// Handshake lines are unsigned and recognised by their leading keyword. A wrong field
		// count drops the line silently, while non-numeric number fields throw
		// NumberFormatException out of parse.
		if (line.startsWith("AUTH ")) {
			String[] bits = whitespace.split(line);
			if (bits.length == 5) {
				cmd = new Command();
				cmd.op = "AUTH";
				cmd.tstamp = Long.parseLong(bits[1]);
				cmd.type = OP_RESPONSE;
				cmd.seq = Integer.parseInt(bits[2]);
				cmd.put("nonce", bits[3]);
				cmd.put("timestamp", bits[4]);
			}
		} else if (line.startsWith("PING ")) {
			String[] bits = whitespace.split(line);
			// PING carries three or four fields, and the sequence number is always the last one.
			if (bits.length == 3) {
				cmd = new Command();
				cmd.op = "PING";
				cmd.type = OP_REQUEST;
				cmd.seq = Integer.parseInt(bits[2]);
			} else if (bits.length == 4) {
				cmd = new Command();
				cmd.op = "PING";
				cmd.type = OP_REQUEST;
				cmd.seq = Integer.parseInt(bits[3]);
			}
		} else if (line.startsWith("CONFIRM ")) {
			String[] bits = whitespace.split(line);
			if (bits.length == 5) {
				cmd = new Command();
				cmd.op = "CONFIRM";
				cmd.type = OP_RESPONSE;
				cmd.tstamp = Long.parseLong(bits[1]);
				cmd.seq = Integer.parseInt(bits[2]);
				cmd.put("cookie", bits[3]);
				cmd.put("cid", bits[4]);
			}
		} else if (line.startsWith("BYE")) {
			// Any line starting with "BYE" matches, whatever follows it, and seq keeps the Command
			// default.
			cmd = new Command();
			cmd.op = "BYE";
			cmd.type = OP_REQUEST;
		} else {
			// Signed lines are "<checksum> <tstamp> <seq> <op> ..."
			String[] bits = whitespace.split(line, 2);
			if (bits.length == 2) {
				String[] all = whitespace.split(bits[1]);
				// An acknowledgement "<tstamp> <seq> OK <src>" is taken without a checksum check.
				// Its first token is skipped, and all[0] holds the sequence number.
				if (all.length == 3 && "OK".equals(all[1])) {
					cmd = new Command();
					cmd.op = "OK";
					cmd.type = OP_RESPONSE;
					cmd.seq = Integer.parseInt(all[0]);
					cmd.put("src", all[2]);
				} else if (checksumMatches(bits[0], getCommandChecksum(bits[1], cookie))) {
					// After this re-split, bits[0] is tstamp, bits[1] is seq, bits[2] is the op,
					// and bits[3] onward are arguments. An op not listed below leaves cmd null.
					bits = whitespace.split(bits[1]);

					if ("SPD".equals(bits[2])) {
						cmd = new Command();
						cmd.op = "SPD";
						cmd.type = OP_REQUEST;
						cmd.seq = Integer.parseInt(bits[1]);
						cmd.tstamp = Long.parseLong(bits[0]);
						cmd.put("type", bits[3]);
						if (bits.length == 5) {
							cmd.put("format", bits[4]);
						}
					} else if ("VIB".equals(bits[2])) {
						cmd = new Command();
						cmd.op = "VIB";
						cmd.type = OP_REQUEST;
						cmd.seq = Integer.parseInt(bits[1]);
						cmd.tstamp = Long.parseLong(bits[0]);
						cmd.put("duration", bits[3]);
					} else if ("BEEP".equals(bits[2])) {
						cmd = new Command();
						cmd.op = "BEEP";
						cmd.type = OP_REQUEST;
						cmd.seq = Integer.parseInt(bits[1]);
						cmd.tstamp = Long.parseLong(bits[0]);
						cmd.put("duration", bits[3]);
					}
				}
			}
		}

		// Only a decoded command updates the latest sequence number and reaches the receiver.
		// Dropped lines leave both untouched.
		if (cmd != null) {
			latestSequenceNumber = cmd.seq;
			receiver.receive(cmd);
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
	public void parse(Console current, String cookie, NetworkService.Receiver received, JSONObject pkt) {

	}

	@Override
	public int getLatestSequenceNumber() {
		return latestSequenceNumber;
	}
}
