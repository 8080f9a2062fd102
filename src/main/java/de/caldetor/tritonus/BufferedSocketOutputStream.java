/*
 * Exposes the length of BufferedOutputStream's protected buffer, which has the superclass default
 * size since no size is given.
 */
package de.caldetor.tritonus;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/** A buffered socket output stream that tells its buffer size. */
public class BufferedSocketOutputStream extends BufferedOutputStream {

	public BufferedSocketOutputStream(OutputStream out) {
		super(out);
	}

	public int getBufferSize() {
		return buf.length;
	}
}
