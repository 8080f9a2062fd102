package de.caldetor.tritonus;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.util.Log;

import de.caldetor.android.services.ClientService;

import java.util.concurrent.ConcurrentLinkedQueue;

/** This class provides access to the audio device.
 */
public class AudioDevice
{
	public ClientService clientService;
	public Context context;

	public AudioInputPreprocessor  preprocessor;
	public AudioTrack              audioTrack;
	public short[]                 pcmBuffer;

	public ConcurrentLinkedQueue<short[]> pcmQueue = new ConcurrentLinkedQueue<short[]>();

	public AudioEncoder encoder;
	public AudioDecoder decoder;

	public boolean voxEnabled = false;

	public AudioDevice(ClientService cS) {
		clientService = cS;

		context = clientService.getApplicationContext();

		SharedPreferences settings = PreferenceManager.
				getDefaultSharedPreferences(context);

		voxEnabled = settings.getBoolean("prefVOXEnabled", false);

		audioTrack = null;
		// Holds 1600 samples, which is five slices of 320. encodeRecordedFrames replaces this
		// array with whatever it polls from pcmQueue.
		pcmBuffer = new short[320 * 5]; // 320 * 5 = 1600

		encoder = new AudioEncoder(CodecType.MICROSOFT);
		decoder = new AudioDecoder(CodecType.MICROSOFT);
	}

	public void onClientStatusChange(int aNewStatus)
	{
		if (voxEnabled) {
			Log.d("AndroidAudioDevice", "onClientStatusChange(" + aNewStatus + ") ...");

			// Only acts in VOX mode. Status 0 starts a listening preprocessor with recording off,
			// and any other status stops and releases it.
			if (aNewStatus == 0) {
				if (preprocessor == null || !preprocessor.isRunning()) {
					Log.d("AndroidAudioDevice", "starting AudioInputPreprocessor...");
					preprocessor = new AudioInputPreprocessor(clientService, this);
					preprocessor.setRecording(false);
					preprocessor.start();
				}
			} else {
				if (preprocessor != null && preprocessor.isRunning()) {
					Log.d("AndroidAudioDevice", "stopping AudioInputPreprocessor...");
					preprocessor.requestStop();
					preprocessor.waitForStop();
					preprocessor.release();
				}
			}
		}
	}

	public void startPlaying() {
		Log.d("AndroidAudioDevice", "startPlaying() ...");

		if (audioTrack == null) {
			int playBufSize = AudioTrack.getMinBufferSize(8000,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			Log.v("AndroidAudioDevice", "playing min buffersize is " + playBufSize);

			AudioFormat formatAudio = new AudioFormat.Builder().
					setEncoding(AudioFormat.ENCODING_PCM_16BIT).
					setSampleRate(8000).
					setChannelMask(AudioFormat.CHANNEL_OUT_MONO).
					build();

			AudioAttributes attrAudio = new AudioAttributes.Builder().
					setUsage(AudioAttributes.USAGE_UNKNOWN).
					setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).
					build();

			audioTrack = new AudioTrack.Builder().
					setAudioAttributes(attrAudio).
					setAudioFormat(formatAudio).
					setTransferMode(AudioTrack.MODE_STREAM).
					setBufferSizeInBytes(playBufSize).
					build();

			// A failed initialization is only logged. play() is still called below on the same
			// track.
			if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
				Log.w("AndroidAudioDevice", "Audio player initialization failed");
			}

			Log.v("AndroidAudioDevice", "player format = " + audioTrack.getFormat().toString());
		}

		// If a track already exists, it is resumed instead of being rebuilt.
		audioTrack.play();
	}

	public void startRecording() {
		if (!voxEnabled) {
			// Does not start while playback is active or while voice is already detected. This
			// prevents a second preprocessor from replacing a running one.
			if (!isPlaying() && !isVoiceDetected()) {
				Log.d("AndroidAudioDevice", "startRecording() ...");

				preprocessor = new AudioInputPreprocessor(clientService, this);
				preprocessor.setRecording(true);
				preprocessor.start();
			}
		}
	}

	public void stopPlaying() {
		Log.d("AndroidAudioDevice", "stopPlaying().");

		// Requires a non-null audioTrack. Afterwards the field is null, so startPlaying builds a
		// new track.
		audioTrack.stop();
		audioTrack.release();
		audioTrack = null;
	}

	public synchronized void stopRecording() {
		Log.d("AndroidAudioDevice", "stopRecording().");

		// Requires a non-null preprocessor. In VOX mode a listening preprocessor is not released
		// but listens again.
		boolean listening = voxEnabled && preprocessor.isRunning();
		preprocessor.setRecording(false);
		preprocessor.requestStop();
		preprocessor.waitForStop();

		if (!voxEnabled) {
			preprocessor.release();
		} else if (listening) {
			preprocessor.start();
		}
	}

	/**
	 *
	 * Decodes 5 blocks of <code>encodedAudioData</code> and plays them
	 * in a row.
	 *
	 * @param encodedAudioData
	 *            An array of bytes containing 5 blocks of encoded
	 *            samples to be played.
	 */
	public void playFrames(byte [] encodedAudioData)
	{
		// prepare local buffers
		byte[] tmpDecoded_Buffer = new byte[640];
		// One encoded block is 13 * 5 = 65 bytes, so five blocks need at least 325 input bytes.
		byte[] tmpEncoded_Buffer = new byte[13 * 5];

		// decode the received bytes into pcm data in 5 slices of 320 samples
		for (int i = 0; i < 5; i++) {
			try {
				// Short input ends playback at the missing block. Blocks already written stay
				// queued in the track.
				System.arraycopy(encodedAudioData, i * 65, tmpEncoded_Buffer, 0, 65);
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.e("AndroidAudioDevice", e.getMessage() + " in play()", e);
				return;
			}
			try {
				decoder.decode(tmpEncoded_Buffer, 0, tmpDecoded_Buffer, 0, false);
			} catch (CodecException e) {
				Log.e("AndroidAudioDevice", e.getMessage() + " in play()", e);
				// A failed decode also skips every later block.
				break;// No decoded data => nothing more to write
			}
			// finally write the decoded data into the audio track
			if (this.isPlaying()) {
				// 640 bytes are 320 16-bit samples, which is 40 ms at 8000 Hz. Decoded data is
				// dropped while the track is stopped.
				audioTrack.write(tmpDecoded_Buffer, 0, 640);
			}
		}
	}
	public final void sleepMillis(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retrieves a boolean whether the preprocessor is running and voice is active or recording is on.
	 * @return True if the preprocessor is running and voice is active or recording is on.
	 */
	public boolean isVoiceDetected() {

		return((preprocessor != null) && preprocessor.isRunning() && (preprocessor.isVoiceActive() || preprocessor.isRecording()));
	}

	/**
	 * Retrieves a boolean whether the audio is playing back on the device.
	 * @return True if the audio is playing back on the device .
	 */
	public boolean isPlaying() {

		// A paused track counts as playing, because only PLAYSTATE_STOPPED is excluded.
		return((audioTrack != null) && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED);
	}


	/** Record to buffer.
	 *
	 */
	public boolean encodeRecordedFrames(byte [] encodedAudioData) {
		boolean bResult = false;

		int nSleepCount = 0;
		boolean haveContent;

		// wait up to 5 times for the preprocessor to run; while voice is
		// detected, wait until recorded data is queued
		while (true) {
			// Waits up to 5 * 10 ms for the preprocessor to start. While voice is detected, the
			// queue is polled every 10 ms with no upper limit.
			if (!preprocessor.isRunning()) {
				if (++nSleepCount <= 5) {
					sleepMillis(10);
					continue;
				}
				haveContent = false;
			} else if (isVoiceDetected()) {
				if (pcmQueue.peek() == null) {
					sleepMillis(10);
					continue;
				}
				haveContent = true;
			} else {
				haveContent = false;
			}
			break;
		}

		// State is checked again because voice detection may have ended during the wait.
		if (preprocessor.isRunning() && isVoiceDetected() && haveContent) {
			// get recorded data from queue
			pcmBuffer = pcmQueue.poll();

			if (null != pcmBuffer) {
				byte[] tmpEncoded_Buffer2 = new byte[13 * 5];
				bResult = true;

				// encode the recorded samples in slices of 320
				// this represents 40ms audio each
				short pcmData[] = new short[320]; // Slice length each time: 320 elements = 640 bytes = 40ms
				for (int i = 0; i < 5; i++)
				{
					// fill a little buffer
					try {
						// A queued buffer shorter than 1600 samples stops the loop at that slice.
						// True is still returned with the output only partly filled.
						System.arraycopy(pcmBuffer, i * 320, pcmData, 0, 320);
					} catch (ArrayIndexOutOfBoundsException e) {
						Log.e("AndroidAudioDevice", e.getMessage() + " in record()", e);
						return true;
					}

					// analyze the level of the buffer
					//
					long lSum = 0;
					for (int j = 0; j < 320; j++){
						// Each square is at most 32768^2 = 2^30, which fits in an int. The sum of
						// 320 squares needs the long.
						lSum += pcmData[j] * pcmData[j];
					}
					double dMeanSquare = (double) lSum / 320;
					double dAmplitude = 0;

					if (dMeanSquare > 0) {
						// The level is in dB relative to 1. A constant amplitude of 10000 gives a
						// mean square of 1e8, which is exactly 80 dB and therefore no overload.
						dAmplitude = 10 * Math.log10(dMeanSquare);
					}
					// a level above 80 dB is reported to the client service
					//
					boolean bOverload = dAmplitude > 80;

					clientService.notifyInputOverload(bOverload);

					// encode the little buffer to the target buffer
					//
					encoder.encode(pcmData, tmpEncoded_Buffer2);

					// consolidate the multiple little target buffers into the final sized encodedAudioData buffer
					//
					try {
						// Five slices need encodedAudioData to hold 325 bytes. A shorter array
						// stops after the last slice that fits.
						System.arraycopy(tmpEncoded_Buffer2, 0, encodedAudioData, i * 65, 65);
					} catch (ArrayIndexOutOfBoundsException e) {
						Log.e("AndroidAudioDevice", e.getMessage() + " in record()", e);
						break;
					}
				}
			}
		}

		return bResult;
	}

	public ConcurrentLinkedQueue<short []> getPcmQueue() {

		return pcmQueue;
	}

	@Override
    public void finalize() throws Throwable
    {
        // Each resource is stopped only if it exists, because both stop methods dereference their
        // field unguarded.
        if(audioTrack != null)
        	this.stopPlaying();

        if(preprocessor != null) {
        	this.stopRecording();
        	preprocessor.release();
        }
    	super.finalize();
    }

}
