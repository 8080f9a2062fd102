/*
 * Converts between raw bytes and Base64 with java.util.Base64's basic coder; decode reads the text
 * as US-ASCII and throws IllegalArgumentException on invalid Base64.
 */
package de.caldetor.tritonus;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64: bytes to the bytes of their text, and that text back to the bytes. */
public class BinaryEncoder {

	public byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	public byte[] decode(String text) {
		return Base64.getDecoder().decode(text.getBytes(StandardCharsets.US_ASCII));
	}
}
