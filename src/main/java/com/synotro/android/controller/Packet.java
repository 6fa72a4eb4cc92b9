/*
 * Holds a byte array and a count of the bytes in use; the no-argument constructor makes an empty
 * packet of 32774 bytes, room for one escaped frame.
 */
package com.synotro.android.controller;

/** class Packet is a buffer of bytes to send or just received, and how many of them are used
 */
public class Packet {

	/** room for a SLIP frame of a 16 KB buffer: every byte escaped, the length and both ENDs
	 */
	private static final int FRAME_SIZE = 2 * (16384 + 2) + 2;

	public byte[] data;
	public int size;

	public Packet() {
		this(new byte[FRAME_SIZE], 0);
	}

	public Packet(byte[] data) {
		this(data, data.length);
	}

	public Packet(byte[] data, int size) {
		this.data = data;
		this.size = size;
	}
}
