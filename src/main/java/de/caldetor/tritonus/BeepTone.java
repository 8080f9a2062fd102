/*
 * Builds a pattern of Morse dots and dashes as one 16-bit PCM buffer and plays it once through a
 * static AudioTrack. play first counts the samples, each element plus one unit of gap. It then
 * fills the tone parts and leaves the gaps at zero. Last, it blocks the calling thread for the
 * buffer's length before stopping and releasing the track.
 */
package de.caldetor.tritonus;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * The roger beep: plays a pattern of Morse letters ("T" is one dash, "E" one dot) as an
 * 800 Hz tone through an AudioTrack. A dot lasts the given unit in milliseconds, a dash three
 * units; the volume is given in percent.
 */
public class BeepTone {

	private static final int SAMPLE_RATE = 8000;
	private static final double FREQUENCY = 800.0;

	private final int unitMillis;
	private final int volume;
	/**
	 * play ignores letters other than T and E in any case.
	 */
	private String pattern = "E";

	public BeepTone(int unitMillis, int volume) {
		this.unitMillis = unitMillis;
		this.volume = volume;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/** Plays the pattern and returns when it has been played. */
	public void play() {
		// E.g. unitMillis 60 gives 480 samples per unit.
		int unit = SAMPLE_RATE * unitMillis / 1000;
		StringBuilder elements = new StringBuilder();
		for (char letter : pattern.toUpperCase().toCharArray()) {
			if (letter == 'T')
				elements.append('-');
			else if (letter == 'E')
				elements.append('.');
		}
		// each element is followed by one unit of silence
		int samples = 0;
		for (int i = 0; i < elements.length(); i++)
			samples += (elements.charAt(i) == '-' ? 3 : 1) * unit + unit;
		// With no T or E, or a unit that rounds to 0 samples, there is nothing to play and no
		// track is made.
		if (samples == 0)
			return;

		// 16-bit little-endian samples, written as bytes as AudioDevice writes received audio
		byte[] pcm = new byte[samples * 2];
		// Volume 100 gives the full 32767, 50 about half.
		double amplitude = Short.MAX_VALUE * volume / 100.0;
		int pos = 0;
		for (int i = 0; i < elements.length(); i++) {
			int length = (elements.charAt(i) == '-' ? 3 : 1) * unit;
			for (int n = 0; n < length; n++) {
				// n restarts at 0 for each element, so every tone starts at phase zero; the gaps
				// stay zero from allocation.
				short sample = (short) (amplitude * Math.sin(2 * Math.PI * FREQUENCY * n / SAMPLE_RATE));
				pcm[2 * (pos + n)] = (byte) sample;
				pcm[2 * (pos + n) + 1] = (byte) (sample >> 8);
			}
			pos += length + unit;
		}

		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				samples * 2, AudioTrack.MODE_STATIC);
		try {
			track.write(pcm, 0, pcm.length);
			track.play();
			// A static track plays on its own, so the thread sleeps the buffer's length before
			// stopping it.
			Thread.sleep(samples * 1000L / SAMPLE_RATE);
			track.stop();
		} catch (InterruptedException e) {
			Log.w("BeepTone", "interrupted");
		} catch (IllegalStateException e) {
			Log.e("BeepTone", e.getClass().getName() + ": " + e.getMessage(), e);
		} finally {
			// The track is released on every path, interruption included.
			track.release();
		}
	}
}
