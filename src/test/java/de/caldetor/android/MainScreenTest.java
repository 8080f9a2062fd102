/*
 * Checks GRNClientActivity end to end: a first start without settings, permission refusals,
 * recreation and its locks, auto-connect and menu connect, the client list, the status and channel
 * menus, disconnect and the foreground notification. Tests that connect follow one order: login
 * settings, bindClientService, launch, then a wait until activity.connectionState is 2 and the
 * user list has been filled from the service's connection. Menu states are read by inflating the
 * activity's menu into a RoboMenu and running onPrepareOptionsMenu, the step taken before a menu
 * is shown. The stub server and the protocol threads are shut down after every test.
 */
package de.caldetor.android;

import static de.caldetor.android.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.TextView;

import de.caldetor.android.services.ClientService;
import de.caldetor.android.services.ForegroundService;
import de.caldetor.stubs.FrnServerStub;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private FrnServerStub server;
	private ClientService service;
	private GRNClientActivity activity;

	@Before
	public void startServer() throws Exception {
		server = new FrnServerStub(0).start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() throws InterruptedException {
		server.close();
		joinProtocolThreads();
	}

	@Test
	public void startWithoutSettingsOpensTheSettingsScreen() {
		service = bindClientService();
		GRNClientActivity activity = launch();
		// The activity registers with the service when it starts, leaving one entry in
		// service.clients.
		assertEquals("activity registered with the service", 1, service.clients.size());
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Other activities may be started first, so the queue is read until the settings screen
		// turns up or the queue is empty.
		while (next != null && !GRNClientPreferencesActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull("settings screen opened", next);
	}

	/* the start asks for what is missing; a refusal that the system can ask again gets the plain note,
	 * a lasting one the way to the app's settings, and an interrupted request nothing */
	@Test
	public void refusedPermissionsAreAnsweredAsTheSystemCanStillAskOrNot() {
		bindClientService();
		device();
		// device() grants these permissions first; denying them afterwards makes the screen ask
		// for them again at launch.
		shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		GRNClientActivity activity = Robolectric.buildActivity(GRNClientActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// All missing permissions are asked for in one request under MAIN_ACTIVITY_BOTH_REQUEST.
		assertEquals(GRNClientActivity.MAIN_ACTIVITY_BOTH_REQUEST, request.requestCode);
		int[] denied = new int[request.requestedPermissions.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		// With the rationale flag true, the system may ask again and the message starts with the
		// plain note; with false, the refusal lasts and the message ends with the pointer to the
		// app's settings.
		for (boolean canAskAgain : new boolean[] {true, false}) {
			for (String permission : request.requestedPermissions)
				shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, canAskAgain);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
			String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			assertEquals(canAskAgain, message.startsWith(app().getString(R.string.reqPerm_denied_message_alt)));
			assertEquals(!canAskAgain, message.endsWith(app().getString(R.string.reqPerm_denied_both_goto)));
		}
		ShadowAlertDialog.reset();
		// Empty arrays are what an interrupted request returns, and no dialog may follow them.
		activity.onRequestPermissionsResult(GRNClientActivity.MAIN_ACTIVITY_MIC_REQUEST, new String[0], new int[0]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/* a configuration change recreates the screen: the old screen's wake and Wi-Fi locks go with it */
	@Test
	public void recreatingTheScreenLeavesOnlyTheNewScreensLocksHeld() {
		login(server.getPort(), "DL1TST").commit();
		bindClientService();
		device();
		ActivityController<GRNClientActivity> controller = Robolectric.buildActivity(GRNClientActivity.class).setup();
		// The locks are taken from the first instance, because recreate() makes controller.get()
		// return the new activity.
		PowerManager.WakeLock wakeLock = controller.get().wakeLock;
		WifiManager.WifiLock wifiLock = controller.get().wifiLock;
		controller.recreate();
		assertFalse(wakeLock.isHeld());
		assertFalse(wifiLock.isHeld());
		assertTrue(controller.get().wakeLock.isHeld() && controller.get().wifiLock.isHeld());
	}

	@Test
	public void autoConnectLogsInAndShowsTheClientList() {
		login(server.getPort(), "DL1TST").putBoolean("prefAutoConnect", true).commit();
		ClientService service = bindClientService();
		GRNClientActivity activity = launch();
		ListView list = activity.findViewById(R.id.userList);
		waitFor("own row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		TextView status = activity.findViewById(R.id.textConnectStatus);
		assertTrue(status.getText().toString(), status.getText().toString().contains("127.0.0.1:" + server.getPort()));
		assertTrue(activity.findViewById(R.id.pttButton).isEnabled());
		assertEquals("DL1TST", server.getClients("Test").get(0).get("ON").split(",")[0]);
		// The connection thread keeps running after the login.
		assertTrue(service.connection.isRunning());
	}

	@Test
	public void menuConnectLogsInBehindTheLicenceAndShowsTheNotification() {
		login(server.getPort(), "DL1TST").commit();
		connectByMenu();
		// The status line reads "host:port, channel".
		assertEquals("127.0.0.1:" + server.getPort() + ", Test", statusLine());
		assertTrue(activity.findViewById(R.id.pttButton).isEnabled());

		Intent started = null;
		// Drains the queue of started services and keeps the last ForegroundService start.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
			if (ForegroundService.class.getName().equals(i.getComponent().getClassName()))
				started = i;
		}
		assertNotNull("foreground service started", started);
		// Robolectric does not run started services on its own, so the service is built from the
		// captured intent and given a start command before its notification is looked up under id
		// 65333.
		Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(65333);
		assertNotNull("notification shown", n);
		assertEquals("127.0.0.1:" + server.getPort() + ", Test", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void clientListShowsEveryClientAndAnUnlistedChannelFallsBackToTest() throws Exception {
		server.setChannels("Test", "Lobby");
		login(server.getPort(), "DL1TST").putString("prefDefaultChannel", "Lobby").commit();
		connectByMenu();
		// The second client logs into Lobby through its own service, so the list shows two rows
		// and the count "2".
		secondClient(server.getPort(), "DL2TWO", "Lobby");
		ListView list = activity.findViewById(R.id.userList);
		waitFor("two rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("2", ((TextView) activity.findViewById(R.id.nbrOfClnts)).getText().toString());
		assertEquals("DL1TST, Tester", rowName(list, 0));
		assertEquals("DL2TWO, Other", rowName(list, 1));
		assertTrue(statusLine().endsWith(", Lobby"));

		// Once Lobby is no longer in the server's channel list, the screen is expected to move to
		// Test.
		server.setChannels("Test");
		waitFor("fallback to Test", () -> statusLine().endsWith(", Test"));
	}

	@Test
	public void menuStatusSendsTheStatusAndMenuChannelReconnectsToTheChosenChannel() {
		server.setChannels("Test", "Lobby");
		login(server.getPort(), "DL1TST").commit();
		connectByMenu();
		assertTrue(menuEnabled(R.id.menu_status));
		// Item 1 of the status dialog sends "ST:1", and that status turns the PTT button off.
		choose(R.id.menu_status, 1);
		waitFor("ST:1 at the server", () -> server.getReceivedLines().contains("ST:1"));
		waitFor("PTT off for status 1", () -> !activity.findViewById(R.id.pttButton).isEnabled());

		// The channel dialog lists activity.channelList, so both channels must be there before
		// item 1, Lobby, is chosen.
		waitFor("channel list", () -> activity.channelList.size() == 2);
		choose(R.id.menu_channel, 1);
		waitFor("reconnected to Lobby", () -> server.getClients("Lobby").size() == 1 && statusLine().endsWith(", Lobby"));
		assertTrue(server.getClients("Test").isEmpty());
		assertTrue(service.connection.isRunning());
	}

	@Test
	public void menuDisconnectClosesTheSessionAndClearsTheScreen() {
		login(server.getPort(), "DL1TST").commit();
		connectByMenu();
		ListView list = activity.findViewById(R.id.userList);
		assertTrue(menuEnabled(R.id.menu_disconnect));
		shadowOf(activity).clickMenuItem(R.id.menu_disconnect);
		// connectionState 0 is the disconnected state these tests check.
		waitFor("disconnected", () -> activity.connectionState == 0);
		assertFalse(service.connection.isRunning());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("", ((TextView) activity.findViewById(R.id.nbrOfClnts)).getText().toString());
		assertFalse(activity.findViewById(R.id.pttButton).isEnabled());
		waitFor("session closed at the server", () -> server.getClients("Test").isEmpty());
		// Disconnecting stops the ForegroundService that connecting started.
		Intent stopped = shadowOf(app()).getNextStoppedService();
		assertEquals(ForegroundService.class.getName(), stopped.getComponent().getClassName());
	}

	private void connectByMenu() {
		service = bindClientService();
		activity = launch();
		// Right after launch licenseStatus is not 1, so Connect starts out disabled.
		assertFalse("Connect stays off while the licence check failed", menuEnabled(R.id.menu_connect));
		activity.licenseStatus = 1;
		assertTrue(menuEnabled(R.id.menu_connect));
		shadowOf(activity).clickMenuItem(R.id.menu_connect);
		// State 2 alone is not enough, because the list is filled later from connection.clients
		// and the callers read rows right after.
		waitFor("connected", () -> activity.connectionState == 2 && service.connection.clients != null
				&& !service.connection.clients.isEmpty() && ((ListView) activity.findViewById(R.id.userList)).getCount() > 0);
	}

	private boolean menuEnabled(int id) {
		// A fresh RoboMenu on every call, so enabled states from an earlier check cannot carry
		// over.
		RoboMenu menu = new RoboMenu(activity);
		activity.getMenuInflater().inflate(R.menu.activity_grnclient, menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isEnabled();
	}

	private void choose(int menuId, int item) {
		shadowOf(activity).clickMenuItem(menuId);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// clickOnItem picks an entry by its position in the dialog's list.
		shadowOf(dialog).clickOnItem(item);
	}

	private String statusLine() {
		return ((TextView) activity.findViewById(R.id.textConnectStatus)).getText().toString();
	}

	private static String rowName(ListView list, int i) {
		// Asks the adapter for a row with no recycled view and reads the operator name from it.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.userOperatorName)).getText().toString();
	}
}
