/*
 * Captures 8 kHz mono audio on a background thread and scales each 160-sample slice by the
 * configured gain, clipping it to 16 bits. It gathers the slices into 1600-sample buffers for the
 * audio device's PCM queue. Settings are read once in the constructor, so changes apply only to a
 * new instance. The thread field doubles as the stop signal: requestStop clears it and the loop
 * ends at its next check. In VOX mode slice energy drives voiceActive, and a buffer is queued only
 * while recording or voice is active.
 */
package de.caldetor.tritonus;

import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.preference.PreferenceManager;
import android.util.Log;

import de.caldetor.android.services.ClientService;

/** Records the microphone at 8 kHz mono 16 bit and queues buffers of 1600 samples on the
 * audio device's PCM queue while recording is on or voice is active.
 *
 * Settings: source <code>prefMicType</code> ("MIC" or "VOICE_COMMUNICATION"), automatic gain
 * control <code>prefAGCEnabled</code>, gain <code>prefMicGain2</code> - 14 dB, and, where the
 * noise suppressor runs, the compensation factor <code>prefNoiseSuppressorCompensation</code>.
 * In VOX mode voice is detected by the level of each 20 ms slice, in dB as the audio device
 * measures it: voice starts after <code>prefVOXThreshold</code> (dB) has been reached for
 * <code>prefVOXResponseTime</code> ms, and ends after <code>prefVOXReleaseTime</code> ms below it.
 * Each change is told to the client service.
 */
public class AudioInputPreprocessor
{
	private static final int SAMPLE_RATE = 8000;
	/**
	 * 1600 samples are 200 ms at 8 kHz.
	 */
	private static final int BUFFER_SAMPLES = 1600;
	/** 20 ms are read and measured at a time. */
	private static final int SLICE_SAMPLES = 160;

	private final ClientService clientService;
	private final AudioDevice audioDevice;

	/**
	 * Created on the first start and kept across stop and start until release frees it.
	 */
	private AudioRecord audioRecord;
	private AutomaticGainControl gainControl;
	/** The recording thread; null while none runs. A thread records while it is this one. */
	private volatile Thread thread;
	/** The thread last asked to stop, for waitForStop(). */
	private volatile Thread stopping;
	/**
	 * Read and written only under this object's lock.
	 */
	private boolean released = false;

	/**
	 * Set by setRecording from another thread; volatile so the recording thread sees it when the
	 * next buffer fills.
	 */
	private volatile boolean recording = false;
	private volatile boolean voiceActive = false;

	private final String micType;
	private final boolean agcEnabled;
	private final double gain;
	private final int voxThreshold;
	private final int voxResponseTime;
	private final int voxReleaseTime;

	public AudioInputPreprocessor(ClientService cS, AudioDevice device) {
		clientService = cS;
		audioDevice = device;

		SharedPreferences settings = PreferenceManager.
				getDefaultSharedPreferences(cS.getApplicationContext());

		micType = settings.getString("prefMicType", "MIC");
		agcEnabled = settings.getBoolean("prefAGCEnabled", false);
		// Converts dB to a linear factor, e.g. a setting of 20 gives 10^(6/20) ≈ 2.0, and the
		// default 14 gives 1.0.
		double factor = Math.pow(10, (settings.getInt("prefMicGain2", 14) - 14) / 20.0);
		int compensation = settings.getInt("prefNoiseSuppressorCompensation", 0);
		// The compensation multiplies the factor only for the voice-communication source on a
		// device with a noise suppressor; 0 or less leaves it unchanged.
		if ("VOICE_COMMUNICATION".equals(micType) && NoiseSuppressor.isAvailable() && compensation > 0) {
			factor *= compensation;
		}
		gain = factor;
		voxThreshold = settings.getInt("prefVOXThreshold", 50);
		voxResponseTime = settings.getInt("prefVOXResponseTime", 100);
		voxReleaseTime = settings.getInt("prefVOXReleaseTime", 1000);
	}

	/** Starts recording in a thread of its own, unless it runs already or was released. */
	public synchronized void start() {
		// The check and the assignment of thread below happen under the same lock, so two
		// concurrent starts cannot both launch a thread.
		if (thread != null || released) {
			return;
		}
		if (audioRecord == null) {
			int source = "VOICE_COMMUNICATION".equals(micType) ?
					MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;
			int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BUFFER_SAMPLES * 4));
			// AGC is attached only for the voice-communication source; with MIC the agcEnabled
			// setting has no effect.
			if (source == MediaRecorder.AudioSource.VOICE_COMMUNICATION && AutomaticGainControl.isAvailable()) {
				gainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
				if (gainControl != null) {
					gainControl.setEnabled(agcEnabled);
				}
			}
		}
		// A recorder that failed to initialise is kept and checked again on each later start.
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			Log.w("AudioInputPreprocessor", "Audio recorder initialization failed");
			return;
		}
		// Drops audio and voice state left from an earlier run before new samples arrive.
		audioDevice.getPcmQueue().clear();
		voiceActive = false;
		audioRecord.startRecording();
		thread = new Thread(this::record, "AudioInputPreprocessor");
		thread.start();
	}

	private void record() {
		short[] buffer = new short[BUFFER_SAMPLES];
		int filled = 0;
		int aboveMillis = 0;
		int belowMillis = 0;
		// Each thread compares the field against its own identity, so a stopped thread still
		// inside a read is never mistaken for a successor.
		Thread self = Thread.currentThread();
		// Taken once, so the loop and the finally block keep using the recorder this thread
		// started with.
		AudioRecord rec = audioRecord;
		try {
			while (thread == self) {
				// A blocking read of at most one 20 ms slice into the buffer at offset filled;
				// zero or a negative error code ends the loop.
				int n = rec.read(buffer, filled, SLICE_SAMPLES);
				if (n <= 0) {
					Log.w("AudioInputPreprocessor", "read() returned " + n);
					break;
				}
				// A stop was asked for during the blocking read, so this slice is dropped rather
				// than queued.
				if (thread != self) {
					break;
				}
				long sum = 0;
				for (int i = filled; i < filled + n; i++) {
					// Gain is applied in place and clamped, e.g. 20000 at gain 2.0 becomes 32767;
					// each square is at most 32768², which fits in an int.
					int s = (int) Math.round(buffer[i] * gain);
					s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
					buffer[i] = (short) s;
					sum += s * s;
				}
				filled += n;

				if (audioDevice.voxEnabled) {
					// The mean square in dB: a full-scale sine gives about 87, silence 0, and
					// prefVOXThreshold is compared on this scale.
					double level = sum > 0 ? 10 * Math.log10((double) sum / n) : 0;
					// A 160-sample slice is 20 ms, so the default 100 ms response needs five loud
					// slices in a row and the default 1000 ms release fifty quiet ones.
					int millis = n * 1000 / SAMPLE_RATE;
					if (level >= voxThreshold) {
						aboveMillis += millis;
						belowMillis = 0;
					} else {
						belowMillis += millis;
						aboveMillis = 0;
					}
					if (!voiceActive && aboveMillis >= voxResponseTime) {
						// Anything queued before the voice started is discarded.
						audioDevice.getPcmQueue().clear();
						voiceActive = true;
						clientService.notifyTalking(true);
					} else if (voiceActive && belowMillis >= voxReleaseTime) {
						voiceActive = false;
						clientService.notifyTalking(false);
					}
				}

				// With full 160-sample reads a buffer fills after ten slices; when it is not
				// queued the same array is overwritten.
				if (filled == BUFFER_SAMPLES) {
					if (recording || voiceActive) {
						audioDevice.getPcmQueue().offer(buffer);
						// A queued array belongs to the queue from then on, so a fresh one is
						// taken instead of overwriting it.
						buffer = new short[BUFFER_SAMPLES];
					}
					filled = 0;
				}
			}
		} catch (IllegalStateException e) {
			Log.e("AudioInputPreprocessor", e.getMessage() + " in record()", e);
		} finally {
			// Under the lock, so a start cannot run between clearing the field and the check on
			// whether to stop the recorder.
			synchronized (this) {
				if (thread == self) {
					thread = null;
				}
				// A successor started meanwhile goes on recording.
				if (thread == null) {
					voiceActive = false;
					// The recorder is stopped only when no successor has taken over, that is when
					// thread is still null.
					if (rec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						rec.stop();
					}
				}
			}
		}
	}

	/** Asks the recording thread to end after the slice it reads. */
	public synchronized void requestStop() {
		if (thread != null) {
			// Remembers the thread so waitForStop can join it after the field has been cleared.
			stopping = thread;
			thread = null;
		}
	}

	/** Waits until the thread last asked to stop has ended. */
	public void waitForStop() {
		// Not synchronized, so the join does not hold the lock that the ending thread needs in its
		// finally block.
		Thread t = stopping;
		// Joining itself would never return, so a call from the recording thread itself skips the
		// wait.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void stop() {
		requestStop();
		waitForStop();
	}

	/** Stops recording for good and frees the recorder. */
	public void release() {
		synchronized (this) {
			// Set first, so a start racing with release returns without making a new thread.
			released = true;
		}
		stop();
		// Freed only after stop has waited for the thread, so the recorder is not released under a
		// running read.
		synchronized (this) {
			if (gainControl != null) {
				gainControl.release();
				gainControl = null;
			}
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}
		}
	}

	public boolean isRunning() {
		// A thread that was asked to stop but is still finishing already counts as not running.
		return thread != null;
	}

	public void setRecording(boolean on) {
		recording = on;
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isVoiceActive() {
		return voiceActive;
	}
}
