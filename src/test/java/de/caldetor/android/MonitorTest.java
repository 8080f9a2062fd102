/*
 * Tests GRNClientMonitorActivity, the screen that lists systems, against a FrnServerStub with
 * channels "Test" and "Ragchew" and a SysmanStub on its fixed port that lists that server. The
 * main activity starts the monitor for a result. The monitor loads each system's server list into
 * a ServerListAdapter and returns the channel the user picks. The main activity then logs into
 * that channel. A second test closes the stub and answers on the same port through a raw socket
 * that sends bad replies.
 */
package de.caldetor.android;

import static de.caldetor.android.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.caldetor.stubs.FrnServerStub;
import de.caldetor.stubs.SysmanStub;
import de.caldetor.tritonus.ServerListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

	private FrnServerStub server;
	private SysmanStub sysman;

	@Before
	public void startStandIns() throws Exception {
		server = new FrnServerStub(0).start();
		server.setChannels("Test", "Ragchew");
		// SysmanStub listens on the fixed PORT the app queries, so it must be closed before
		// anything else can bind that port.
		sysman = new SysmanStub(SysmanStub.PORT);
		sysman.addServer(server);
		sysman.start();
	}

	@After
	public void stopStandIns() {
		sysman.close();
		server.close();
	}

	/**
	 * Waits until textSystem begins with the label, then returns whatever adapter the monitor
	 * holds at that moment, which may be null.
	 */
	private static ServerListAdapter loaded(GRNClientMonitorActivity monitor, String label) {
		TextView system = monitor.findViewById(R.id.textSystem);
		waitFor(label, () -> system.getText().toString().startsWith(label));
		return monitor.adapter;
	}

	@Test
	public void listsEachSystemAndPickingAChannelConnectsThere() {
		login(server.getPort(), "DL1MON").commit();
		bindClientService();
		GRNClientActivity main = launch();
		main.onMonitorClick(null);
		Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(GRNClientMonitorActivity.class.getName(), start.getComponent().getClassName());

		ActivityController<GRNClientMonitorActivity> controller = Robolectric.buildActivity(GRNClientMonitorActivity.class, start).setup();
		GRNClientMonitorActivity monitor = controller.get();
		String port = "127.0.0.1:" + server.getPort();
		// All three system menus are served by the same stub, so each must show the same single
		// server with "Ragchew" as its second channel.
		for (int menu : new int[] {R.id.menu_frn_eu, R.id.menu_frn_ru, R.id.menu_frn_de}) {
			shadowOf(monitor).clickMenuItem(menu);
			String label = main.getString(menu == R.id.menu_frn_eu ? R.string.array_frnsystem_eu
					: menu == R.id.menu_frn_ru ? R.string.array_frnsystem_ru : R.string.array_frnsystem_de);
			ServerListAdapter adapter = loaded(monitor, label);
			assertEquals(label, ((TextView) monitor.findViewById(R.id.textSystem)).getText().toString());
			assertEquals("the system manager itself is left out", 1, adapter.getGroupCount());
			assertEquals(port, adapter.getGroup(0).getName());
			assertEquals("Ragchew", adapter.getChild(0, 1).getName());
		}

		ExpandableListView list = monitor.findViewById(R.id.listViewMonitor);
		list.expandGroup(0);
		// After group 0 is expanded, flat position 0 is the server row, 1 is "Test" and 2 is
		// "Ragchew".
		list.performItemClick(null, 2, 0);
		assertTrue(monitor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(monitor).getResultCode());
		Intent picked = shadowOf(monitor).getResultIntent();
		assertEquals("Ragchew", picked.getStringExtra("CHANNEL"));

		// Hands the monitor's result back to the main activity, which must log into "Ragchew" and
		// store host:port as prefServerHost.
		shadowOf(main).receiveResult(start, Activity.RESULT_OK, picked);
		waitFor("login in the picked channel", () -> server.getClients("Ragchew").size() == 1);
		assertEquals(port, androidx.preference.PreferenceManager.getDefaultSharedPreferences(main).getString("prefServerHost", ""));
	}

	@Test
	public void aTruncatedOrUnreadableReplyShowsNoList() throws Exception {
		// Frees the fixed port for the raw socket below.
		sysman.close();
		try (java.net.ServerSocket fake = new java.net.ServerSocket(SysmanStub.PORT, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				// One reply is sent per connection, after one request line has been read; going by
				// the test name, these are a truncated reply and an unreadable reply.
				for (String reply : new String[] {"2\r\nFRN System Manager\r\n0\r\n127.0.0.1:1\r\n2\r\nTest\r\n0\r\n",
						"2\r\nFRN System Manager\r\nnone\r\n"}) {
					try (java.net.Socket s = fake.accept()) {
						new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).readLine();
						s.getOutputStream().write(reply.getBytes());
					} catch (java.io.IOException e) {
					}
				}
			}).start();
			GRNClientMonitorActivity monitor = Robolectric.buildActivity(GRNClientMonitorActivity.class).setup().get();
			// A load that fails leaves the label followed by "   -x-" and no adapter; refresh
			// opens a second connection, which gets the second reply.
			loaded(monitor, monitor.getString(R.string.array_frnsystem_de) + "   -x-");
			assertNull(monitor.adapter);
			monitor.onRefreshClick(null);
			loaded(monitor, monitor.getString(R.string.array_frnsystem_de) + "   -x-");
			assertNull(monitor.adapter);
		}
	}
}
