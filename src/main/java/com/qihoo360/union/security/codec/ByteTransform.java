package com.qihoo360.union.security.codec;

/**
 * The report query's first encoding: each byte as two lower-case hex digits (ASCII).
 */
public class ByteTransform {
	private static final byte[] DIGITS = "0123456789abcdef".getBytes();

	public static byte[] transform(byte[] data) {
		byte[] hex = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The mask after the shift keeps a negative byte's high digit in 0-15; e.g. 0xA7 gives
			// "a7".
			hex[2 * i] = DIGITS[(data[i] >> 4) & 0xf];
			hex[2 * i + 1] = DIGITS[data[i] & 0xf];
		}
		return hex;
	}
}
