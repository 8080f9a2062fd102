/*
 * Runs the app's activity under Robolectric against an FrnServerStub on loopback and checks
 * sending and receiving of audio end to end. connect stores preferences, binds the client service
 * and launches the activity. Once the app is logged in, it adds a raw-socket Peer in the same
 * channel. Tests start transmissions by button, key, media button, time-out or voice, then read
 * the activity's fields, the nowTalking background colour and the Peer's counters. Microphone
 * input comes from a ShadowAudioRecord source that sounds only while loud is set, and every buffer
 * written to an AudioTrack lands in played; both shadow hooks are static, so setUp installs them
 * and tearDown removes them.
 */
package de.caldetor.android;

import static de.caldetor.android.AppHarness.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.widget.TextView;

import de.caldetor.stubs.FrnServerStub;
import de.caldetor.tritonus.AudioEncoder;
import de.caldetor.tritonus.CodecType;
import de.caldetor.tritonus.FrnProtocolThread;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TransmitReceiveTest {

	/**
	 * Background colours the nowTalking view is expected to show: RED while this app transmits,
	 * GREY once the status is cleared.
	 */
	private static final int RED = 0xFFDF0701;
	private static final int GREY = 0xFF3A3A3A;

	private FrnServerStub server;
	private Peer peer;
	private GRNClientActivity activity;
	/**
	 * Written by the test thread and read by whatever thread pulls samples from the recording
	 * source, so volatile makes each switch visible without locking.
	 */
	private volatile boolean loud;
	/**
	 * A copy-on-write list lets the playback listener add buffers while the test thread streams
	 * over them, with no ConcurrentModificationException.
	 */
	private final List<byte[]> played = new CopyOnWriteArrayList<>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);

	/** A second FRN client on a plain socket: logs in, sends audio, counts the frames relayed to it. */
	private static final class Peer implements Runnable {
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		/**
		 * frames counts audio frames (type 2) relayed to this peer and ends counts end-of-audio
		 * messages (type 0); the reader thread updates both and the test thread reads them.
		 */
		final AtomicInteger frames = new AtomicInteger();
		final AtomicInteger ends = new AtomicInteger();

		/**
		 * Login runs on the caller's thread, and the reader starts only afterwards, so the two
		 * never read the stream at once. The first reply line is skipped and the second must carry
		 * a <KP> challenge, answered with FrnProtocolThread.encodeCode. Each peer needs its own
		 * callsign, since the stub refuses a login whose ON and EA match a listed client.
		 */
		Peer(int port, String callsign) throws IOException {
			socket = new Socket("127.0.0.1", port);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = socket.getOutputStream();
			send("CT:<ON>" + callsign + ", Peer</ON><EA>" + callsign + "@example.org</EA><PW>x</PW><NT>Test</NT><NN>Germany</NN>"
					+ "<CT>Berlin</CT><BC>PC Only</BC><DS>1</DS>");
			line();
			String kp = line().replaceAll(".*<KP>(\\d+)</KP>.*", "$1");
			send(FrnProtocolThread.encodeCode(kp));
			Thread t = new Thread(this, "peer");
			// A daemon thread, so a reader blocked on an open socket does not keep the JVM alive;
			// closing the socket in tearDown ends it.
			t.setDaemon(true);
			t.start();
		}

		/**
		 * Both writers are synchronized on the peer, so a line can never fall between a TX1 header
		 * and its frame bytes.
		 */
		synchronized void send(String line) throws IOException {
			out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}

		synchronized void sendFrame(byte[] frame) throws IOException {
			// The frame follows the TX1 line raw, with no line end; the stub reads exactly
			// FRAME_SIZE bytes after it, so a frame of any other length would misalign every later
			// line.
			out.write("TX1\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.write(frame);
			out.flush();
		}

		/**
		 * Reads bytes up to LF, drops CR and maps each byte to one char; at end of stream
		 * readUnsignedByte throws EOFException and a partial line is lost.
		 */
		String line() throws IOException {
			StringBuilder b = new StringBuilder();
			for (int c; (c = in.readUnsignedByte()) != '\n';) {
				if (c != '\r') {
					b.append((char) c);
				}
			}
			return b.toString();
		}

		/**
		 * Follows the stub's framing: type 0 has no payload; types 1 to 3 start with a 2-byte
		 * index, skipped here, and type 2 then carries FRAME_SIZE bytes. Types 3 and up end with a
		 * count line and that many lines. This also fits type 4, whose "3" reads as the count of
		 * its sender, text and A/P lines, and type 5's channel list.
		 */
		@Override
		public void run() {
			// An IOException, as from tearDown closing the socket, or a RuntimeException, as from
			// a count line that is not a number, ends the loop and the thread.
			try {
				while (true) {
					int type = in.readUnsignedByte();
					if (type == 0) {
						ends.incrementAndGet();
					} else if (type <= 3) {
						in.readUnsignedShort();
					}
					if (type == 2) {
						in.readFully(new byte[FrnServerStub.FRAME_SIZE]);
						frames.incrementAndGet();
					} else if (type >= 3) {
						for (int n = Integer.parseInt(line()); n > 0; n--) {
							line();
						}
					}
				}
			} catch (IOException | RuntimeException e) {
				// closed
			}
		}
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; start() returns the stub, and the tests read
		// the port back with getPort().
		server = new FrnServerStub(0).start();
		ShadowAudioTrack.addAudioDataListener(listener);
		// a 700 Hz tone while loud, else silence, at the pace of a real microphone
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			// n counts samples across reads so the sine keeps its phase from one buffer to the
			// next.
			long n;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, n++) {
					// Sample rate 8000 per second with 700 in the sine gives a 700 Hz tone of peak
					// 8000; with loud false every sample is 0.
					data[offset + i] = (short) (loud ? 8000 * Math.sin(2 * Math.PI * 700 * n / 8000) : 0);
				}
				try {
					// At 8 samples per millisecond, sleeping size/8 ms paces reads like real time:
					// 320 samples take 40 ms. The division truncates, so fewer than 8 samples do
					// not sleep.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the thread reading the recorder can still see
					// it.
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		ShadowAudioTrack.removeAudioDataListener(listener);
		ShadowAudioRecord.clearSource();
		// Disconnect is called only when the activity holds a service messenger; closing the peer
		// socket then ends the peer's reader thread.
		if (activity != null && activity.serviceMessenger != null) {
			activity.doDisconnect();
		}
		if (peer != null) {
			peer.socket.close();
		}
		server.close();
	}

	private void connect(boolean vox) throws Exception {
		// The time-out timer is stored as the string "5", which timeOutTimerEndsALongTransmission
		// relies on.
		login(server.getPort(), "DL1TST").putBoolean("prefAutoConnect", true).putBoolean("prefVOXEnabled", vox)
				.putString("prefTimeOutTimer", "5").putBoolean("prefEotTran", true).commit();
		bindClientService();
		activity = launch();
		activity.licenseStatus = 1;
		// Requires connectionState 2 and exactly one client in channel "Test" at the stub, so the
		// Peer below always joins second.
		waitFor("login", () -> activity.connectionState == 2 && server.getClients("Test").size() == 1);
		peer = new Peer(server.getPort(), "DL2PR");
		// Two entries: the app itself and DL2PR.
		waitFor("peer listed", () -> activity.clientItems.size() == 2);
	}

	private int background(TextView view) {
		// Throws ClassCastException if the view's background is not a ColorDrawable.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private void transmitAndEnd(Runnable press, Runnable release, TextView status) {
		// frames is never reset, so the count is taken before the press and at least three new
		// frames must arrive. ends is reset after each call, so the next call has to see a fresh
		// end-of-audio.
		int before = peer.frames.get();
		press.run();
		waitFor("transmission", () -> activity.transmitting && background(status) == RED && peer.frames.get() >= before + 3);
		release.run();
		waitFor("end of transmission", () -> !activity.transmitting && background(status) == GREY && peer.ends.get() > 0);
		peer.ends.set(0);
	}

	@Test
	public void pttButtonKeyAndMediaButtonSendFramesToAnotherClient() throws Exception {
		connect(false);
		loud = true;
		TextView status = activity.findViewById(R.id.nowTalking);
		assertTrue(activity.pttButton.isEnabled());
		// Two clicks on the PTT button: the first must start a transmission and the second end it.
		transmitAndEnd(activity.pttButton::performClick, activity.pttButton::performClick, status);
		// the roger beep "E": one unit (800 samples) of an 800 Hz tone, then one unit of silence
		waitFor("roger beep", () -> played.stream().anyMatch(b -> b.length == 2 * 1600));
		byte[] beep = played.stream().filter(b -> b.length == 2 * 1600).findFirst().get();
		for (int n = 0; n < 1600; n++) {
			// Each sample is read little-endian, with the low byte masked and the high byte
			// sign-extended by the shift, and may differ by 1; n = 1 expects (int) (32767 *
			// sin(0.2 * pi)) = 19260.
			assertEquals("sample " + n, n < 800 ? (int) (Short.MAX_VALUE * Math.sin(2 * Math.PI * 800 * n / 8000)) : 0,
					(short) ((beep[2 * n] & 0xFF) | (beep[2 * n + 1] << 8)), 1);
		}

		// The PTT key is stored as key code BUTTON_A with scan code 304 and device id 3, the same
		// values key() puts in each event.
		login(server.getPort(), "DL1TST").putInt("PrefKeyCode", KeyEvent.KEYCODE_BUTTON_A).putInt("PrefScanCode", 304).putInt("PrefDeviceId", 3).commit();
		transmitAndEnd(() -> activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)),
				() -> activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)), status);

		// The callback is fetched by reflection: getCallback is called on the object held in the
		// mediaSession's mImpl field.
		MediaSessionCompat.Callback session = ReflectionHelpers.callInstanceMethod(
				ReflectionHelpers.getField(activity.mediaSession, "mImpl"), "getCallback");
		// Press and release send the same HEADSETHOOK ACTION_UP event, so one media button event
		// must start a transmission and the next must end it.
		Runnable media = () -> session.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
		transmitAndEnd(media, media, status);
	}

	private static KeyEvent key(int action, int code) {
		// Arguments are downTime, eventTime, action, code, repeat, metaState, deviceId and
		// scancode; device 3 and scan code 304 match the stored PTT key.
		return new KeyEvent(0, 0, action, code, 0, 0, 3, 304);
	}

	/* a time-out of 5 s, shorter than the warning's ten seconds: the warning comes at once */
	@Test
	public void timeOutTimerEndsALongTransmission() throws Exception {
		connect(false);
		loud = true;
		activity.pttButton.performClick();
		waitFor("transmission", () -> activity.transmitting);
		// Timing starts only once transmitting is seen, and the end must come more than 4 s later;
		// the 3 s sleep covers most of the time-out before waitFor starts checking.
		long start = System.currentTimeMillis();
		Thread.sleep(3000);
		waitFor("time-out", () -> !activity.transmitting && peer.ends.get() > 0);
		assertTrue(System.currentTimeMillis() - start > 4000);
	}

	@Test
	public void framesOfAnotherClientArePlayedAndTheTalkerShown() throws Exception {
		connect(false);
		// the talker is the 128th client: the low byte of its index is 0x80
		Peer talker = peer;
		// Starting at 3 makes each callsign number equal to the list position: the app is 1 and
		// DL2PR is 2, so DL3P128 ends up at 128.
		for (int i = 3; i <= 128; i++) {
			talker = new Peer(server.getPort(), "DL3P" + i);
		}
		waitFor("128 clients listed", () -> activity.clientItems.size() == 128);
		short[] pcm = new short[320];
		for (int i = 0; i < 320; i++) {
			pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 700 * i / 8000));
		}
		// Five copies of one 65-byte MICROSOFT block fill the 325-byte frame.
		byte[] frame = new byte[FrnServerStub.FRAME_SIZE];
		byte[] block = new byte[65];
		new AudioEncoder(CodecType.MICROSOFT).encode(pcm, block);
		for (int i = 0; i < 5; i++) {
			System.arraycopy(block, 0, frame, i * 65, 65);
		}
		// The stub relays frames only from the channel's floor holder, so TX0 must come first; the
		// three frames then carry 15 blocks.
		talker.send("TX0");
		for (int i = 0; i < 3; i++) {
			talker.sendFrame(frame);
		}
		TextView status = activity.findViewById(R.id.nowTalking);
		// Each block decodes to 320 samples, or 640 bytes, so 15 blocks need at least 9600 played
		// bytes.
		waitFor("15 blocks played", () -> played.stream().mapToInt(b -> b.length).sum() >= 15 * 640);
		long energy = 0;
		for (byte[] b : played) {
			for (int i = 0; i + 1 < b.length; i += 2) {
				int s = (short) ((b[i] & 0xFF) | (b[i + 1] << 8));
				energy += (long) s * s;
			}
		}
		// A mean square above 1e6 means an RMS above 1000; the sent tone of peak 8000 has an RMS
		// near 5657, while silence gives 0. The sum covers every played buffer, which may be more
		// than 15 blocks.
		assertTrue("decoded tone is loud", energy / (15 * 320) > 1000L * 1000);
		assertTrue("now talking: " + status.getText(), status.getText().toString().startsWith("DL3P128"));
		// While another client talks, the PTT button is expected to be disabled, and it must be
		// enabled again after RX0.
		assertFalse(activity.pttButton.isEnabled());
		waitFor("elapsed seconds", () -> status.getText().toString().matches("DL3P128.* - [1-9][0-9]*s"));
		// RX0 releases the floor, and the stub then sends end-of-audio (type 0) to the others.
		talker.send("RX0");
		waitFor("cleared", () -> background(status) == GREY && activity.elapsedTimer == null);
		assertTrue(activity.pttButton.isEnabled());
	}

	@Test
	public void voxStartsOnVoiceAndEndsOnSilence() throws Exception {
		connect(true);
		// With VOX on, the PTT button is expected to be disabled, and transmission follows only
		// the microphone level.
		assertFalse(activity.pttButton.isEnabled());
		loud = true;
		waitFor("voice starts a transmission", () -> activity.transmitting && peer.frames.get() >= 2);
		loud = false;
		waitFor("silence ends it", () -> !activity.transmitting && peer.ends.get() > 0);
	}
}
