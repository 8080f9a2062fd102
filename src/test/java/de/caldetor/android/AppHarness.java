/*
 * Builds the Robolectric setting the UI tests run the app in. It writes the login settings into
 * the default shared preferences and creates ClientService instances, registering one's binder so
 * the activity's bindService reaches it. It also fakes device storage, the package signature and
 * the granted permissions, and drives the main looper while background protocol threads talk to
 * FrnServerStub. Tests call login(...).commit() and bindClientService() before launch(), because
 * the activity reads both when it is created. All state lives in Robolectric's per-test
 * environment except the sdcard folder, which is static and reused.
 */
package de.caldetor.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Message;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import de.caldetor.android.misc.FRNMap;
import de.caldetor.android.services.ClientService;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests' host gives the app: the settings a user enters, the ClientService bound as the
 * system binds it, and a wait that turns the main looper while the protocol thread works.
 */
public final class AppHarness {

	private AppHarness() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The mandatory settings, pointing the app at the FRN stand-in on this port. */
	public static SharedPreferences.Editor login(int port, String callsign) {
		return PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("prefServerHost", "127.0.0.1:" + port)
				.putString("prefCallsign", callsign)
				.putString("prefName", "Tester")
				.putString("prefEmail", callsign.toLowerCase() + "@example.org")
				.putString("prefPassword", "secret")
				.putString("prefCity", "Berlin")
				.putString("prefLocation", "Mitte")
				.putString("prefDefaultChannel", "Test");
	}

	/** Creates ClientService and hands its binder to every bindService of the app. */
	public static ClientService bindClientService() {
		// onBind(new Intent()) is called once, so every bind in the test gets this one binder and
		// so this one service. It must run before launch(), or the activity's bindService finds no
		// registered component.
		ClientService service = Robolectric.buildService(ClientService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), ClientService.class), service.onBind(new Intent()));
		return service;
	}

	/**
	 * Null until the first device() call, then kept for every later test in the JVM so
	 * FileProvider's kept root still names an existing folder.
	 */
	private static java.nio.file.Path sdcard;

	/**
	 * What a device has and Robolectric leaves out: shared storage, whose Downloads folder the
	 * FileProvider's paths name (one folder per run: FileProvider keeps its roots), and the
	 * package's signature; and the permissions a user grants.
	 */
	public static void device() {
		try {
			if (sdcard == null)
				sdcard = java.nio.file.Files.createTempDirectory("sdcard");
		} catch (java.io.IOException e) {
			// A failure to create the folder fails the test as an assertion error instead of a
			// checked exception.
			throw new AssertionError(e);
		}
		ShadowEnvironment.setExternalStorageDirectory(sdcard);
		ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
		// Gives the package one signature entry, so code that reads the package's signatures finds
		// one instead of none.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
				new Signature[] {new Signature("0123456789abcdef")};
		// Only these five are granted; a test that needs a refusal calls denyPermissions after
		// device().
		shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE);
	}

	/** A second client logged into the stand-in through its own ClientService. */
	public static ClientService secondClient(int port, String callsign, String channel) throws Exception {
		// This service is never registered for binding, so the activity cannot reach it; it is
		// driven only through its messenger.
		ClientService service = Robolectric.buildService(ClientService.class).create().get();
		FRNMap station = new FRNMap();
		station.put("ON", callsign + ", Other");
		station.put("EA", callsign.toLowerCase() + "@example.org");
		station.put("PW", "secret");
		station.put("CT", "Hamburg - Nord");
		Message msg = Message.obtain();
		// what = 1 is the connect request, the same kind the activity sends (ConnectionTest picks
		// it out by m.what == 1); obj carries the station fields, data the address, channel and
		// charset.
		msg.what = 1;
		msg.obj = station;
		Bundle data = new Bundle();
		data.putString("host", "127.0.0.1");
		data.putInt("port", port);
		data.putString("channel", channel);
		data.putString("charset", "cp1252");
		msg.setData(data);
		service.messenger.send(msg);
		return service;
	}

	public static GRNClientActivity launch() {
		device();
		// device() must run first so that storage, signature and permissions exist when onCreate
		// checks them; setup() runs create, start and resume.
		return Robolectric.buildActivity(GRNClientActivity.class).setup().get();
	}

	/** Waits for the protocol threads, which end once their server is closed. */
	public static void joinProtocolThreads() throws InterruptedException {
		// Threads are matched by name prefix; join(2000) limits each wait to two seconds, so a
		// thread that never ends slows teardown but cannot hang it.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Protocol Thread"))
				t.join(2000);
		}
	}

	/** Turns the main looper (its clock too) until the condition holds, at most ten seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The ten-second limit is wall-clock time. Each round advances the looper clock 50 ms and
		// then sleeps 20 ms of real time, so posted delays run faster than real time.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the loop goes on; only the condition or the
				// deadline ends it.
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}
}
