/*
 * A checked exception for undecodable audio that keeps the underlying cause, which may be null.
 */
package de.caldetor.tritonus;

/** Thrown when a block of encoded audio cannot be decoded.
 */
public class CodecException extends Exception
{
	public CodecException(String message, Throwable cause) {
		super(message, cause);
	}
}
