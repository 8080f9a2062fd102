/*
 * Checks FrnProtocolThread.encodeCode against two fixed KP challenges, one answer keeping its
 * leading zeros.
 */
package de.caldetor.tritonus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProtocolRulesTest {

	@Test
	public void kpReplyReordersTheChecksumDigitsAndPadsToFive() {
		assertEquals("70204", FrnProtocolThread.encodeCode("123456"));
		assertEquals("00100", FrnProtocolThread.encodeCode("100004"));
	}
}
