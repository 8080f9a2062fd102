/*
 * Encodes PCM into WAV49 blocks and holds the bit repacking that AudioDecoder also uses. encode
 * runs tritonus on each 160-sample half, reads the 76 parameters MSB-first out of its 33-byte
 * frame, and writes them LSB-first into the block. transfer walks the parameters in fixed GSM
 * order and bits moves one parameter a bit at a time, so reading and writing share exactly one
 * layout.
 */
package de.caldetor.tritonus;

import org.tritonus.lowlevel.gsm.Encoder;

import java.util.Arrays;

/** Encodes 320 samples into one 65-byte WAV49 block (two GSM 06.10 frames).
 *
 * The GSM work is done by tritonus, whose frames are 33 bytes: a 0xD nibble, then the 76
 * parameters packed MSB-first. WAV49 packs the same parameters LSB-first from bit 0 of the block,
 * the second frame directly following the first at bit 260.
 */
public class AudioEncoder
{
	/** Bit widths of LARc[0..7]. */
	static final int[] LAR_BITS = {6, 6, 5, 5, 4, 4, 3, 3};

	private final CodecType codecType;

	private final Encoder gsm = new Encoder();
	private final short[] samples = new short[160];
	private final byte[] frame = new byte[33];
	private final CodecBuffers params = new CodecBuffers();

	public AudioEncoder(CodecType type) {
		codecType = type;
	}

	/** Encodes <code>pcm[0..319]</code> into <code>block[0..64]</code>. */
	public void encode(short[] pcm, byte[] block) {
		// The block is zeroed because the writes below only OR bits in.
		Arrays.fill(block, 0, 65, (byte) 0);
		for (int f = 0; f < 2; f++) {
			System.arraycopy(pcm, f * 160, samples, 0, 160);
			gsm.encode(samples, frame);
			// The tritonus parameters start at bit 4, after the 0xD nibble; the block write then
			// places frame f at bit f*260.
			transfer(params, frame, 4, false, false);
			transfer(params, block, f * 260, true, true);
		}
	}

	/**
	 * Reads (<code>write</code> false) or writes the 76 parameters of one frame in their GSM 06.10
	 * order, starting at bit <code>pos</code> of <code>buf</code>. Written bits are OR-ed into a
	 * zeroed buffer. The parameters are held as: indices = LARc, codebook = Nc (LTP lag),
	 * gains = bc (LTP gain), shapes = Mc (RPE grid), signs = xmaxc, coefficients = xMc.
	 * @return the bit position after the frame
	 */
	static int transfer(CodecBuffers p, byte[] buf, int pos, boolean lsbFirst, boolean write) {
		// LARc takes 6+6+5+5+4+4+3+3 = 36 bits, then four subframes of 7+2+2+6+13*3 = 56 bits
		// each, so 260 bits in all; from bit 4 the call returns 264.
		for (int i = 0; i < 8; i++) {
			pos = bits(p.indices, i, LAR_BITS[i], buf, pos, lsbFirst, write);
		}
		for (int s = 0; s < 4; s++) {
			pos = bits(p.codebook, s, 7, buf, pos, lsbFirst, write);
			pos = bits(p.gains, s, 2, buf, pos, lsbFirst, write);
			pos = bits(p.shapes, s, 2, buf, pos, lsbFirst, write);
			pos = bits(p.signs, s, 6, buf, pos, lsbFirst, write);
			for (int k = 0; k < 13; k++) {
				pos = bits(p.coefficients, s * 13 + k, 3, buf, pos, lsbFirst, write);
			}
		}
		return pos;
	}

	private static int bits(int[] a, int i, int n, byte[] buf, int pos, boolean lsbFirst, boolean write) {
		int value = 0;
		for (int b = 0; b < n; b++, pos++) {
			// LSB-first streams fill each byte from bit 0 and take the value's low bit first;
			// MSB-first streams fill from bit 7 and take the value's high bit first.
			int shift = lsbFirst ? (pos & 7) : 7 - (pos & 7);
			int valueBit = lsbFirst ? b : n - 1 - b;
			if (write) {
				// E.g. pos 9 is byte 1; LSB-first writes its bit 1, MSB-first its bit 6.
				buf[pos >> 3] |= ((a[i] >> valueBit) & 1) << shift;
			} else {
				// The byte is sign-extended by the shift, but the mask keeps only bit 0, so
				// negative bytes read correctly.
				value |= ((buf[pos >> 3] >> shift) & 1) << valueBit;
			}
		}
		// On a write the parameter array is left unchanged.
		if (!write) {
			a[i] = value;
		}
		return pos;
	}
}
