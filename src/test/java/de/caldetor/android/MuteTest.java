/*
 * Tests the mute toggle in a user's row of the main activity. A second ClientService logs into
 * channel "Test" as DL2BOB beside the activity's own client, whose login level the stub sets per
 * test. The toggle sends "MC:" to mute and "UM:" to unmute. The stub records both lines and the
 * client's "M" field, and the tests read these back. When the server demands a comment, a dialog
 * collects it before anything is sent.
 */
package de.caldetor.android;

import static de.caldetor.android.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ToggleButton;

import de.caldetor.android.services.ClientService;
import de.caldetor.stubs.FrnServerStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MuteTest {

	private FrnServerStub server;
	private ClientService bob;
	private GRNClientActivity activity;

	@Before
	public void startServer() throws Exception {
		server = new FrnServerStub(0).start();
	}

	@After
	public void stopServer() {
		// bob stays null when connect fails before the second client is created.
		if (bob != null) {
			bob.onDestroy();
		}
		server.close();
	}

	/**
	 * The level is set before the login so the stub answers with it. Waiting for bob's
	 * loggedUserId makes the id available to the assertions, and connected(2) waits until the
	 * activity lists both users.
	 */
	private void connect(String level) throws Exception {
		server.setLoginResult("DL1TST", level);
		login(server.getPort(), "DL1TST").putBoolean("prefAutoConnect", true).commit();
		bindClientService();
		bob = secondClient(server.getPort(), "DL2BOB", "Test");
		waitFor("DL2BOB logged in", () -> bob.connection != null && bob.connection.loggedUserId != null);
		activity = MessagingTest.connected(2);
	}

	private ToggleButton toggle() {
		return MessagingTest.row(activity, "DL2BOB").findViewById(R.id.muteBtn);
	}

	/**
	 * Reads field "M" of the first client in "Test", which these tests take to be DL2BOB; "1"
	 * means muted and "0" means heard.
	 */
	private String bobMuted() {
		return server.getClients("Test").get(0).get("M");
	}

	/**
	 * Keeps only mute and unmute commands, in the order the stub received them.
	 */
	private List<String> mutes() {
		List<String> lines = new ArrayList<String>();
		for (String line : server.getReceivedLines()) {
			if (line.startsWith("MC:") || line.startsWith("UM:")) {
				lines.add(line);
			}
		}
		return lines;
	}

	@Test
	public void adminTogglesMuteAndUnmute() throws Exception {
		connect("ADMIN");
		String id = bob.connection.loggedUserId;
		ToggleButton toggle = toggle();
		assertTrue(toggle.isEnabled());
		// A checked toggle means the user is heard; an admin can use it.
		assertTrue(toggle.isChecked());
		toggle.performClick();
		// The condition looks the row up again on every poll instead of reusing the local button.
		waitFor("DL2BOB muted", () -> "1".equals(bobMuted()) && !toggle().isChecked());
		toggle().performClick();
		waitFor("DL2BOB heard again", () -> "0".equals(bobMuted()) && toggle().isChecked());
		// Exactly one "MC:" and one "UM:" are expected, each with the user id in IP tags and no
		// comment part when none is required.
		assertEquals("one MC: line a mute", Arrays.asList("MC:<IP>" + id + "</IP>", "UM:<IP>" + id + "</IP>"), mutes());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void toggleIsDisabledForUsers() throws Exception {
		connect("OK");
		assertFalse(toggle().isEnabled());
	}

	@Test
	public void serverBlockingMutesWithoutCommentGetsTheCommentDialog() throws Exception {
		// With a comment required, the first click only opens the dialog, and nothing is sent
		// until its positive button is pressed.
		server.setCommentRequired(true);
		connect("OWNER");
		String id = bob.connection.loggedUserId;
		toggle().performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(mutes().isEmpty());
		((EditText) shadowOf(dialog).getView()).setText("<noise> & hum");
		// The comment is sent inside CMNT tags with "<", ">" and "&" escaped as entities.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("DL2BOB muted", () -> "1".equals(bobMuted()) && !toggle().isChecked());
		toggle().performClick();
		waitFor("DL2BOB heard again", () -> "0".equals(bobMuted()));
		assertEquals(Arrays.asList("MC:<IP>" + id + "</IP><CMNT>&lt;noise&gt; &amp; hum</CMNT>", "UM:<IP>" + id + "</IP>"), mutes());
	}

	@Test
	public void cancellingTheCommentDialogKeepsTheClientHeard() throws Exception {
		server.setCommentRequired(true);
		connect("ADMIN");
		ToggleButton toggle = toggle();
		toggle.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The pause and the idle give any send that went astray time to arrive before the test
		// checks that nothing was sent and the user is still heard.
		Thread.sleep(600);
		ShadowLooper.idleMainLooper();
		assertTrue(toggle.isChecked());
		assertTrue(mutes().isEmpty());
		assertEquals("0", bobMuted());
	}
}
