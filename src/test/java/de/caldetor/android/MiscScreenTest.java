/*
 * Robolectric tests of GRNClientActivity's smaller features, each run against a fresh
 * FrnServerStub that is started before the test and closed after it. Each test logs in through the
 * AppHarness helpers, binds the client service and launches the activity. It then polls with
 * waitFor until background work shows up in activity fields, in the lines the stub received, or in
 * Robolectric's shadow dialogs, toasts and logs. The connect helper is the shared path for tests
 * that need a live session with auto-connect switched on.
 */
package de.caldetor.android;

import static de.caldetor.android.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.preference.PreferenceManager;

import de.caldetor.stubs.FrnServerStub;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MiscScreenTest {

	private FrnServerStub server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the stub bind any free port; every test reads it back through getPort, so no
		// fixed port is needed.
		server = new FrnServerStub(0).start();
	}

	@After
	public void stopServer() {
		server.close();
	}

	/**
	 * Stores the login with auto-connect so the activity dials the stub on its own, and sets
	 * keep-screen-on as requested; commit writes synchronously, so launch already sees the values.
	 * The wait treats connectionState 2 together with defaultStatus 0 as a connected, available
	 * session.
	 */
	private GRNClientActivity connect(boolean keepScreenOn) {
		login(server.getPort(), "DL1TST").putBoolean("prefAutoConnect", true)
				.putBoolean("prefKeepScreenOn", keepScreenOn).commit();
		bindClientService();
		GRNClientActivity activity = launch();
		waitFor("connected", () -> activity.connectionState == 2 && activity.defaultStatus == 0);
		return activity;
	}

	/**
	 * Matches whole received lines only, so "ST:2" must arrive exactly as written and a longer
	 * line containing it does not count.
	 */
	private void waitForLine(String line) {
		waitFor(line, () -> server.getReceivedLines().contains(line));
	}

	/* update check: its URL is a hidden string, so the check finds the running version */
	@Test
	public void updateCheckOffersNothingAndMenuUpdateCannotStartTheDownload() throws Exception {
		login(server.getPort(), "DL1TST").commit();
		bindClientService();
		GRNClientActivity activity = launch();
		// The log line ending in MalformedURLException shows that the release check ran and failed
		// before any result could raise a dialog.
		waitFor("release check", () -> ShadowLog.getLogsForTag("GRNClientActivity").stream()
				.anyMatch(l -> l.msg.endsWith("failed due to java.net.MalformedURLException")));
		// The sleep and main-looper idle give any late posted result a chance to show a dialog
		// before the test asserts that there is none.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A file placed at apkPath lets the test see that the update menu removes the old package;
		// the assertion in the catch shows the delete happens even though the download request
		// throws.
		File oldApk = new File(activity.apkPath);
		oldApk.getParentFile().mkdirs();
		oldApk.createNewFile();
		try {
			shadowOf(activity).clickMenuItem(R.id.menu_update);
			fail("the download manager takes the hidden URL");
		} catch (IllegalArgumentException expected) {
			assertFalse(oldApk.exists());
		}
	}

	/* update check: only a release newer than the running one is offered, whatever their lengths */
	@Test
	public void updateCheckOffersOnlyANewerRelease() {
		login(server.getPort(), "DL1TST").commit();
		bindClientService();
		GRNClientActivity activity = launch();
		// The releases differ in length and in the "V" prefix; only the one ending in 1.0.1 is
		// expected to raise the dialog.
		for (String release : new String[] {"V 0.9.9.9", "1.0.0.0", "V 1.0.1"}) {
			// Clears the previous iteration's dialog, so a null check reflects only this release.
			ShadowAlertDialog.reset();
			// Calling onPostExecute directly skips the network fetch and hands the string in as
			// the fetched release.
			activity.new ReleaseCheckTask().onPostExecute(release);
			assertEquals(release, release.endsWith("1.0.1"), ShadowAlertDialog.getLatestAlertDialog() != null);
		}
	}

	/* keep-screen-on while connected, dimming by the timer, restored on a touch */
	@Test
	public void keepScreenOnDimsAfterTheTimerAndClearsOnPause() {
		GRNClientActivity activity = connect(true);
		// An interaction is sent first, so the flag and pollTimer are checked in the state the
		// activity has after a touch.
		activity.onUserInteraction();
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
		assertNotNull(activity.pollTimer);
		// Running the task once directly stands in for the timer period elapsing, and the window
		// is then expected to dim to brightness 0.
		activity.pollTimerTask.run();
		waitFor("dimmed", () -> activity.getWindow().getAttributes().screenBrightness == 0f);
		activity.onUserInteraction();
		// With a delta of 0, any brightness other than exactly 0 passes.
		assertNotEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0f);
		activity.onPause();
		// onPause must both drop the keep-on flag and null the timer, so a resumed activity starts
		// without a stale timer.
		assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
		assertNull(activity.pollTimer);
	}

	/* audio focus: the status is saved on loss and restored on gain */
	@Test
	public void audioFocusLossSetsStatusTwoAndGainRestoresIt() {
		GRNClientActivity activity = connect(false);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Uses the listener the activity registered with its focus request, so focus changes can
		// be simulated without another app.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// A transient loss saves status 2, disables PTT and sends "ST:2"; a later gain restores
		// status 0 and re-enables the button.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(2, activity.defaultStatus);
		assertFalse(activity.findViewById(R.id.pttButton).isEnabled());
		waitForLine("ST:2");
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(0, activity.defaultStatus);
		assertTrue(activity.findViewById(R.id.pttButton).isEnabled());
		waitForLine("ST:0");
	}

	/* the enlarge button steps through the PTT button's three layouts */
	@Test
	public void enlargeButtonCyclesThePttLayouts() {
		login(server.getPort(), "DL1TST").commit();
		bindClientService();
		GRNClientActivity activity = launch();
		ImageButton ptt = activity.findViewById(R.id.pttButton);
		// Expected pixel heights are 100 dp, the user list height minus 10 dp, and 60 dp; at
		// density 1.5 the first is 150 px. Each click stores the next variant index, "1", "2" and
		// then "0", so three clicks wrap back to the start.
		float dp = activity.getResources().getDisplayMetrics().density;
		int list = activity.findViewById(R.id.userList).getHeight();
		int[] heights = {(int) (100 * dp), (int) (list - 10 * dp), (int) (60 * dp)};
		for (int i = 0; i < 3; i++) {
			activity.findViewById(R.id.pttButtonEnlarge).performClick();
			assertEquals(String.valueOf((i + 1) % 3), PreferenceManager.getDefaultSharedPreferences(app())
					.getString("prefEnlargePTTButtonVariants", null));
			assertEquals(heights[i], ptt.getLayoutParams().height);
		}
	}

	/* the Bluetooth headset's TALK button starts and ends a transmission */
	@Test
	public void bluetoothHeadsetTalkButtonTransmits() {
		// The permission and a headset proxy with one connected device are set up before connect,
		// so the activity finds them when it asks the adapter for the headset profile.
		shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		ShadowBluetoothHeadset shadowHeadset = Shadow.extract(headset);
		shadowHeadset.addConnectedDevice(device);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
		GRNClientActivity activity = connect(false);
		talk(1);
		waitForLine("TX0");
		waitFor("transmitting", () -> activity.transmitting);
		// While transmitting, the headset audio link is open; releasing TALK closes it again after
		// "RX0".
		assertTrue(headset.isAudioConnected(device));
		talk(0);
		waitFor("end", () -> !activity.transmitting);
		waitForLine("RX0");
		assertFalse(headset.isAudioConnected(device));
		// once the headset service is gone the button still transmits
		activity.headsetServiceListener.onServiceDisconnected(BluetoothProfile.HEADSET);
		talk(1);
		waitFor("transmitting without the headset service", () -> activity.transmitting);
		talk(0);
		waitFor("end without the headset service", () -> !activity.transmitting);
	}

	/**
	 * Sends the vendor-specific headset event the activity listens for; the args are "TALK" and 1
	 * for a press or 0 for a release.
	 */
	private void talk(int pressed) {
		Intent event = new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
				.addCategory("android.bluetooth.headset.intent.category.companyid.85")
				.putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[] {"TALK", pressed});
		app().sendBroadcast(event);
		waitFor("broadcast", () -> true);
	}

	/* the back key asks before it ends the app */
	@Test
	public void backKeyAsksBeforeExit() {
		login(server.getPort(), "DL1TST").commit();
		bindClientService();
		GRNClientActivity activity = launch();
		// Both the DOWN and the UP of the back key are dispatched; the confirmation dialog must be
		// showing and the activity must not be finishing yet.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.backPressed_title), shadowOf(dialog).getTitle().toString());
		assertFalse(activity.isFinishing());
		// The negative button keeps the app running; a second back press then shows the dialog
		// again, and its positive button finishes the activity once the main looper has run.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/* logging switched on at Debug shows each key; switched off, none */
	@Test
	public void debugLoggingShowsKeysOnlyWhenSwitchedOn() {
		// Logging is switched on at Debug, so every key event shows a toast prefixed with the
		// client id in brackets.
		login(server.getPort(), "DL1TST").putBoolean("prefSwitchLogger", true).putString("prefLogger", "Debug").commit();
		bindClientService();
		GRNClientActivity activity = launch();
		ShadowToast.reset();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[" + activity.clientId + "] KeyEvent"));
		activity.finish();
		// With the logger switched off, a newly launched activity shows no toast at all for the
		// same key.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prefSwitchLogger", false).commit();
		GRNClientActivity off = launch();
		ShadowToast.reset();
		off.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
