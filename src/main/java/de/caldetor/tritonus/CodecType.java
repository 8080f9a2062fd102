package de.caldetor.tritonus;

/** The framings the audio codec speaks.
 */
public enum CodecType
{
	/** GSM 06.10 in Microsoft WAV49 framing: 65 bytes hold two frames, 320 samples. */
	MICROSOFT
}
