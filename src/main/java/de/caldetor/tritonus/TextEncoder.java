/*
 * Escapes the three XML-special characters and folds line breaks so typed text fits inside a
 * single tag.
 */
package de.caldetor.tritonus;

/**
 * Makes typed text fit as the value of one tag of a protocol line: the tag's brackets and
 * ampersands are escaped as XML entities and line breaks become spaces.
 */
public final class TextEncoder {

	public static String encode(String text) {
		// "&" is replaced first so the entities added next are not escaped again; e.g. "a<b" gives
		// "a&lt;b", and "\r\n\n" becomes one space.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replaceAll("[\\r\\n]+", " ");
	}
}
