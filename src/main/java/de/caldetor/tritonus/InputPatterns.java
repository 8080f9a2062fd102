/*
 * Compiled patterns for whole-text checks with matches(), e.g. VALID_CALLSIGN accepts "A-B" but
 * not "A - B", and SERVER_ADDRESS accepts "host:5000".
 */
package de.caldetor.tritonus;

import android.util.Patterns;

import java.util.regex.Pattern;

/** Patterns that check the text typed into the settings and favourites screens. */
public final class InputPatterns {

	/** Text that may stand in a tagged login field: no tag bracket and no " - " separator. */
	public static final Pattern VALID_CALLSIGN = Pattern.compile("(?!.* - )[^<>]*");

	/** A city or location that cannot stand in the login's "city - location" field. */
	public static final Pattern INVALID_CITY = Pattern.compile(".*([<>]| - ).*");

	/** A host name or IPv4 address with an optional ":port". */
	public static final Pattern SERVER_ADDRESS = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?(:[0-9]{1,5})?");

	/**
	 * Reuses the platform's e-mail pattern.
	 */
	public static final Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;
}
