/*
 * Exposes the length of BufferedInputStream's protected buffer, which starts at the superclass
 * default since no size is given.
 */
package de.caldetor.tritonus;

import java.io.BufferedInputStream;
import java.io.InputStream;

/** A buffered socket input stream that tells its buffer size. */
public class BufferedSocketInputStream extends BufferedInputStream {

	public BufferedSocketInputStream(InputStream in) {
		super(in);
	}

	public int getBufferSize() {
		return buf.length;
	}
}
