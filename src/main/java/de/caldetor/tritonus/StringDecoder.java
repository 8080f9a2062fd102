/*
 * Returns the very reference it is given, null included, with no copying.
 */
package de.caldetor.tritonus;

/**
 * Stands where the code hides its own strings. By the owner's rule it decodes nothing:
 * decode returns its input unchanged.
 */
public class StringDecoder {

	public String decode(String text) {
		return text;
	}
}
