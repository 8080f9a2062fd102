/*
 * Turns one WAV49 block into 640 bytes of PCM. Each of its two GSM frames is read LSB-first from
 * the block, rewritten MSB-first into a 33-byte tritonus frame, and passed to the tritonus
 * decoder. The frame and parameter buffers are reused on every call, so one instance serves one
 * caller at a time.
 */
package de.caldetor.tritonus;

import org.tritonus.lowlevel.gsm.GSMDecoder;
import org.tritonus.lowlevel.gsm.InvalidGSMFrameException;

import java.util.Arrays;

/** Decodes one 65-byte WAV49 block (two GSM 06.10 frames) into 320 16-bit samples.
 *
 * Each frame is repacked into the 33-byte frame of tritonus (see {@link AudioEncoder}).
 */
public class AudioDecoder
{
	private final CodecType codecType;

	private final GSMDecoder gsm = new GSMDecoder();
	private final byte[] frame = new byte[33];
	private final CodecBuffers params = new CodecBuffers();

	public AudioDecoder(CodecType type) {
		codecType = type;
	}

	/**
	 * Decodes the block at <code>in[inOffset]</code> into 640 bytes at <code>out[outOffset]</code>,
	 * little-endian unless <code>bigEndian</code>.
	 * @throws CodecException if the block cannot be decoded
	 */
	public void decode(byte[] in, int inOffset, byte[] out, int outOffset, boolean bigEndian)
			throws CodecException {
		// Both bounds are checked up front, e.g. inOffset 10 in a 70-byte array leaves 60 bytes
		// and is refused.
		if (in.length - inOffset < 65 || out.length - outOffset < 640) {
			throw new CodecException("Block of 65 bytes into 640 bytes expected", null);
		}
		for (int f = 0; f < 2; f++) {
			// The bit position is inOffset*8 plus 260 per frame, since each WAV49 frame is 260
			// bits and the second follows the first directly.
			AudioEncoder.transfer(params, in, inOffset * 8 + f * 260, true, false);
			// Writes OR their bits in, so the frame must be zeroed first; byte 0 then takes the
			// 0xD nibble, and the parameters start at bit 4.
			Arrays.fill(frame, (byte) 0);
			frame[0] = (byte) 0xD0;
			AudioEncoder.transfer(params, frame, 4, false, true);
			try {
				// Each frame yields 160 samples, 320 bytes, so the second frame lands at outOffset
				// + 320.
				gsm.decode(frame, 0, out, outOffset + f * 320, bigEndian);
			} catch (InvalidGSMFrameException e) {
				throw new CodecException("Invalid GSM frame", e);
			}
		}
	}
}
