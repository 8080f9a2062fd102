/*
 * Drives the main screen's connection attempts against FrnServerStub and checks the retry and
 * give-up behaviour through the status line, the logins the server counted and the stored default
 * channel. Each test writes the login settings, binds ClientService, launches GRNClientActivity,
 * sets the licence as valid and clicks the Connect menu item. spin and idleSeconds then advance
 * the main looper's clock in half-second steps, so delayed retries fire. Other tests bind a
 * recording Messenger in place of the service and read the connect message the screen builds from
 * the settings. After each test the server is closed and the protocol threads are joined, so no
 * thread carries into the next test.
 */
package de.caldetor.android;

import static de.caldetor.android.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.caldetor.android.misc.FRNMap;
import de.caldetor.android.services.ClientService;
import de.caldetor.stubs.FrnServerStub;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	private FrnServerStub server;
	private ClientService service;
	private GRNClientActivity activity;

	@Before
	public void startServer() throws Exception {
		server = new FrnServerStub(0).start();
		// AsyncTasks run at once on the calling thread, so background work the screen starts
		// completes inside the looper turns the test drives.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() throws InterruptedException {
		server.close();
		// Closing the server first is what lets the protocol threads end before they are joined.
		joinProtocolThreads();
	}

	@Test
	public void blockedLoginRetriesFiveTimesThenResetsTheChannelToTest() {
		server.setLoginResult("BLOCK");
		// Lobby as the default channel lets the test see that a blocked login rewrites the setting
		// to "Test".
		login(server.getPort(), "DL1TST").putString("prefDefaultChannel", "Lobby").commit();
		connectByMenu();
		spin("last refusal", () -> statusLine().contains("BLOCK(5/5)"));
		// Ten seconds of looper clock leave room for more than one further retry at three seconds
		// each, so a count still at 5 shows no sixth attempt was made.
		idleSeconds(10);
		// logins() counts the "CT:" lines, one per login the server received.
		assertEquals(5, logins());
		assertTrue(statusLine().contains("BLOCK(5/5)"));
		assertEquals(0, activity.connectionState);
		assertEquals("Test", prefs().getString("prefDefaultChannel", ""));
	}

	@Test
	public void duplicateLoginRetriesFiveTimesAndKeepsTheChannel() throws Exception {
		login(server.getPort(), "DL1TST").putString("prefDefaultChannel", "Lobby").commit();
		// This service is not registered for binding, so it stays a separate session that already
		// holds the callsign in Lobby.
		ClientService first = Robolectric.buildService(ClientService.class).create().get();
		joinAs(first, "DL1TST", "Tester", "dl1tst@example.org");
		waitFor("first session", () -> server.getClients("Lobby").size() == 1);
		connectByMenu();
		spin("first refusal", () -> statusLine().contains("DUPL(1/5)"));
		spin("last refusal", () -> statusLine().contains("DUPL(5/5)"));
		idleSeconds(10);
		// Six logins: one by the first session plus the screen's five refused attempts.
		assertEquals(6, logins());
		assertEquals("Lobby", prefs().getString("prefDefaultChannel", ""));
		assertEquals(0, activity.connectionState);
	}

	@Test
	public void unreachableServerRetriesUpToTheSetAttempts() throws Exception {
		// closedPort gives a port nothing listens on, so every attempt fails; the limit is set to
		// 3.
		login(closedPort(), "DL1TST").putString("prefConnectionAttempts", "3").commit();
		connectByMenu();
		spin("first failure", () -> statusLine().contains("CONNECT ERR(1/3)"));
		spin("last failure", () -> statusLine().contains("CONNECT ERR(3/3)"));
		idleSeconds(10);
		assertTrue(statusLine().contains("CONNECT ERR(3/3)"));
		assertEquals(0, activity.connectionState);
	}

	@Test
	public void loginReplyWithoutAlIsAnAuthErrorThatEndsTheAttempt() throws Exception {
		server.setLoginResult(null);
		login(server.getPort(), "DL1TST").putString("prefConnectionAttempts", "2").commit();
		connectByMenu();
		spin("last failure", () -> statusLine().contains("AUTH ERR(2/2)"));
		// Waits up to two seconds for the connection thread to end before its socket is checked.
		service.connection.join(2000);
		assertTrue(service.connection.socket.isClosed());
		// onDestroy is called directly because nothing else ends the service here; both locks must
		// be released afterwards.
		service.onDestroy();
		assertFalse(service.wakeLock.isHeld());
		assertFalse(service.wifiLock.isHeld());
		assertEquals(0, activity.connectionState);
	}

	@Test
	public void endlessAttemptsShowTheCountWithoutALimit() throws Exception {
		// With the infinity sign as the limit, the status shows only the count, "(2)", with no
		// "/limit".
		login(closedPort(), "DL1TST").putString("prefConnectionAttempts", "\u221e").commit();
		connectByMenu();
		spin("second failure", () -> statusLine().endsWith("CONNECT ERR(2)"));
		shadowOf(activity).clickMenuItem(R.id.menu_disconnect);
		idleSeconds(5);
		// Disconnect came after the second failure; if the connection thread is still the same
		// object after more idle time, no further attempt was started.
		Thread last = service.connection;
		idleSeconds(10);
		assertSame(last, service.connection);
	}

	@Test
	public void badPortFailsOnceWithoutRetry() {
		// 70000 is above the highest TCP port, 65535, so the attempt fails as PORT ERR and is not
		// retried: the connection thread stays the same object.
		login(70000, "DL1TST").commit();
		connectByMenu();
		spin("port error", () -> statusLine().endsWith("PORT ERR"));
		Thread attempt = service.connection;
		idleSeconds(10);
		assertSame(attempt, service.connection);
		assertTrue(statusLine().endsWith("PORT ERR"));
		assertEquals(0, activity.connectionState);
	}

	@Test
	public void loginMessageTakesPortFromTheHostSettingOr10024() {
		List<Message> sent = captureService();
		// No real service is bound here, so the port in login is never dialled. Spaces and
		// capitals in the host show it is trimmed and lower-cased, giving "frn.example.org" and
		// port 4321.
		login(0, "DL1TST").putString("prefServerHost", " Frn.Example.ORG:4321 ").commit();
		activity = launch();
		Bundle withPort = send(sent).getData();
		assertEquals("frn.example.org", withPort.getString("host"));
		assertEquals(4321, withPort.getInt("port"));
		assertEquals("Test", withPort.getString("channel"));
		assertEquals("cp1252", withPort.getString("charset"));

		prefs().edit().putString("prefServerHost", "frn.example.org").commit();
		// Without ":port" the port defaults to 10024.
		Bundle noPort = send(sent).getData();
		assertEquals("frn.example.org", noPort.getString("host"));
		assertEquals(10024, noPort.getInt("port"));

		prefs().edit().putString("prefServerHost", "frn.example.org:abc").commit();
		Bundle badPort = send(sent).getData();
		// With a non-numeric port, the whole lower-cased string stays the host and the port
		// defaults to 10024.
		assertEquals("frn.example.org:abc", badPort.getString("host"));
		assertEquals(10024, badPort.getInt("port"));
	}

	@Test
	public void loginFieldsFollowTheClientType() {
		List<Message> sent = captureService();
		// Type "0" gives CL "0" and BC "Crosslink"; ON joins callsign and name with ", ", and CT
		// joins city and location with " - ".
		login(0, "DL1TST").putString("prefClientType", "0").commit();
		activity = launch();
		FRNMap crosslink = (FRNMap) send(sent).obj;
		assertEquals("DL1TST, Tester", crosslink.get("ON"));
		assertEquals("dl1tst@example.org", crosslink.get("EA"));
		assertEquals("secret", crosslink.get("PW"));
		assertEquals("Berlin - Mitte", crosslink.get("CT"));
		assertEquals("0", crosslink.get("CL"));
		assertEquals("Crosslink", crosslink.get("BC"));

		// Under type "1", the band/channel text is cut to its first 25 characters, and a city
		// holding " - " is expected to come out as "n/a".
		prefs().edit().putString("prefClientType", "1").putString("prefBandChannel", "438.92500 FM CTC 67.0 Repeater North")
				.putString("prefCity", "Berlin - West").commit();
		FRNMap gateway = (FRNMap) send(sent).obj;
		assertEquals("438.92500 FM CTC 67.0 Rep", gateway.get("BC"));
		assertEquals("n/a - Mitte", gateway.get("CT"));

		// With no stored type, the expected default is CL "2" with BC "PC Only".
		prefs().edit().remove("prefClientType").commit();
		FRNMap pc = (FRNMap) send(sent).obj;
		assertEquals("2", pc.get("CL"));
		assertEquals("PC Only", pc.get("BC"));
	}

	private void connectByMenu() {
		service = bindClientService();
		activity = launch();
		// The Connect item stays disabled until licenseStatus is 1.
		activity.licenseStatus = 1;
		shadowOf(activity).clickMenuItem(R.id.menu_connect);
	}

	private static android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	private String statusLine() {
		return ((TextView) activity.findViewById(R.id.textConnectStatus)).getText().toString();
	}

	private int logins() {
		int n = 0;
		for (String line : server.getReceivedLines()) {
			if (line.startsWith("CT:"))
				n++;
		}
		return n;
	}

	private static int closedPort() throws Exception {
		// Binds a free ephemeral port and closes it at once, so the returned port has nothing
		// listening on it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private void joinAs(ClientService other, String callsign, String name, String email) {
		FRNMap station = new FRNMap();
		station.put("ON", callsign + ", " + name);
		station.put("EA", email);
		station.put("PW", "secret");
		station.put("CT", "Berlin - Mitte");
		station.put("BC", "PC Only");
		station.put("NN", "Germany");
		Bundle data = new Bundle();
		data.putString("host", "127.0.0.1");
		data.putInt("port", server.getPort());
		data.putString("channel", "Lobby");
		data.putString("charset", "cp1252");
		Message msg = Message.obtain(null, 1);
		msg.setData(data);
		msg.obj = station;
		// handleMessage is called directly instead of through the messenger, so the connect
		// request is handled on the test thread before joinAs returns.
		other.handler.handleMessage(msg);
	}

	/** Binds a recorder in place of ClientService: every message the screen sends it. */
	private static List<Message> captureService() {
		List<Message> sent = new ArrayList<Message>();
		// The handler runs on the main looper, so messages land in the list only when the test
		// idles that looper, as send() does.
		Messenger recorder = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message, because Android recycles the original
				// once handleMessage returns.
				sent.add(Message.obtain(msg));
			}
		});
		// Registers the recorder's binder under ClientService's component, so the activity binds
		// to the recorder instead of a real service.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ClientService.class), recorder.getBinder());
		return sent;
	}

	/** The connect message that one sendLoginMessage hands the service. */
	private Message send(List<Message> sent) {
		// Cleared first, so only messages from this call are searched; those with another what
		// value are skipped.
		sent.clear();
		activity.sendLoginMessage();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		for (Message m : sent) {
			if (m.what == 1)
				return m;
		}
		throw new AssertionError("no connect message");
	}

	/** As waitFor, with the clock turned in half seconds: each retry waits three seconds. */
	private static void spin(String what, BooleanSupplier condition) {
		// Each round moves the looper clock 500 ms but sleeps only 30 ms of real time, so ten real
		// seconds cover many three-second retries.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean())
				return;
			pause();
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Gives a retry, if one were due, the time to happen. */
	private static void idleSeconds(int seconds) {
		// Two half-second steps per second: idleSeconds(10) moves the looper clock 20 × 500 ms =
		// 10 s.
		for (int i = 0; i < 2 * seconds; i++) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			pause();
		}
	}

	private static void pause() {
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
