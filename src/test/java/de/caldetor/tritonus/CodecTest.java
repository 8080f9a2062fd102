/*
 * Checks the MICROSOFT codec in three ways. A tone round trip must keep an SNR above 10 dB, and
 * transfer must pack two 260-bit frames LSB first into one 65-byte block and read them back. A
 * 64-byte block must be refused with CodecException.
 */
package de.caldetor.tritonus;

import static org.junit.Assert.*;

import org.junit.Test;

public class CodecTest {

	private static short[] tone(int samples, double hz, double amplitude) {
		short[] pcm = new short[samples];
		for (int i = 0; i < samples; i++) {
			pcm[i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / 8000));
		}
		return pcm;
	}

	@Test
	public void toneEncodedAndDecodedComesBackCloseToTheOriginal() throws Exception {
		short[] pcm = tone(320 * 10, 700, 8000);
		AudioEncoder encoder = new AudioEncoder(CodecType.MICROSOFT);
		AudioDecoder decoder = new AudioDecoder(CodecType.MICROSOFT);
		byte[] block = new byte[65];
		byte[] out = new byte[640];
		double signal = 0, error = 0;
		for (int b = 0; b < 10; b++) {
			short[] slice = new short[320];
			System.arraycopy(pcm, b * 320, slice, 0, 320);
			encoder.encode(slice, block);
			decoder.decode(block, 0, out, 0, false);
			// The first two blocks are left out of both sums, so the ratio covers blocks 2 to 9
			// only.
			if (b < 2) {
				continue;
			}
			for (int i = 0; i < 320; i++) {
				int decoded = (short) ((out[2 * i] & 0xFF) | (out[2 * i + 1] << 8));
				signal += (double) slice[i] * slice[i];
				error += (double) (decoded - slice[i]) * (decoded - slice[i]);
			}
		}
		// 10 dB means the error energy is below a tenth of the signal energy.
		double snr = 10 * Math.log10(signal / error);
		assertTrue("SNR " + snr, snr > 10);
	}

	@Test
	public void wav49BlockIsLsbFirstWithTheSecondFrameAtBit260() {
		CodecBuffers p = new CodecBuffers();
		p.indices[0] = 0x21;
		p.codebook[0] = 0x55;
		CodecBuffers q = new CodecBuffers();
		q.indices[0] = 0x3F;
		byte[] block = new byte[65];
		// transfer returns the bit offset after its frame: 260, then 520, which is all 65 bytes.
		assertEquals(260, AudioEncoder.transfer(p, block, 0, true, true));
		assertEquals(520, AudioEncoder.transfer(q, block, 260, true, true));
		assertEquals(0x21, block[0] & 0x3F);
		// Bit 260 is bit 4 of byte 32, so the second frame's 6-bit index takes the high nibble of
		// byte 32 and the low two bits of byte 33.
		assertEquals(0x3F, (block[32] >> 4 & 0x0F) | (block[33] & 0x03) << 4);
		CodecBuffers back = new CodecBuffers();
		// With false, the call unpacks the block into back instead of packing.
		AudioEncoder.transfer(back, block, 0, true, false);
		assertEquals(0x55, back.codebook[0]);
	}

	@Test(expected = CodecException.class)
	public void shortBlockCannotBeDecoded() throws Exception {
		// 64 bytes is one short of a 65-byte block.
		new AudioDecoder(CodecType.MICROSOFT).decode(new byte[64], 0, new byte[640], 0, false);
	}
}
