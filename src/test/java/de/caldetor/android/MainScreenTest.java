package de.caldetor.android;

import static de.caldetor.android.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.caldetor.android.services.ClientService;
import de.caldetor.android.services.ForegroundService;
import de.caldetor.stubs.FrnServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private FrnServerStub server;

	@Before
	public void startServer() throws Exception {
		server = new FrnServerStub(0).start();
	}

	@After
	public void stopServer() {
		server.close();
	}

	@Test
	public void startWithoutSettingsOpensTheSettingsScreen() {
		bindClientService();
		GRNClientActivity activity = launch();
		Intent next = shadowOf(activity).getNextStartedActivity();
		while (next != null && !GRNClientPreferencesActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull("settings screen opened", next);
	}

	@Test
	public void autoConnectLogsInAndShowsTheClientList() {
		login(server.getPort(), "DL1TST").putBoolean("prefAutoConnect", true).commit();
		ClientService service = bindClientService();
		GRNClientActivity activity = launch();
		ListView list = activity.findViewById(R.id.userList);
		waitFor("own row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		TextView status = activity.findViewById(R.id.textConnectStatus);
		System.out.println("status: " + status.getText() + " / clients: " + ((TextView) activity.findViewById(R.id.nbrOfClnts)).getText());
		assertTrue(status.getText().toString(), status.getText().toString().contains("127.0.0.1:" + server.getPort()));
		assertTrue(activity.findViewById(R.id.pttButton).isEnabled());
		assertEquals("DL1TST", server.getClients("Test").get(0).get("ON").split(",")[0]);
		assertTrue(service.connection.isRunning());
	}
}
