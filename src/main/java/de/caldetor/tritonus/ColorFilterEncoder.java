/*
 * Passes the text straight to TextEncoder.encode, so a null text throws there.
 */
package de.caldetor.tritonus;

/** Makes a value fit into one tag of the licence request, as TextEncoder does. */
public final class ColorFilterEncoder {

	public static String encode(String text) {
		return TextEncoder.encode(text);
	}
}
