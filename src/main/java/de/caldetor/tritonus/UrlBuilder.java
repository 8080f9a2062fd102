package de.caldetor.tritonus;

/**
 * Stands where the code hides its own strings. By the owner's rule it decodes nothing:
 * build returns its input unchanged.
 */
public class UrlBuilder {

	/**
	 * Returns the very reference it is given, null included, with no copying.
	 */
	public String build(String text) {
		return text;
	}
}
