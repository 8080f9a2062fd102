/*
 * Tests text messaging: a message arriving on the main screen shows the message button, the
 * messages screen sends broadcast and private texts into one tab per chat, and the compose field
 * drops what the character set cannot carry. Further clients are separate ClientService instances
 * logged in through secondClient against the same FrnServerStub, and each one's connection.chatLog
 * shows what it received. The messages screen tags each tab with the partner's loggedUserId, or ""
 * for the channel chat. TabHost and TabSpec get shadows with no methods, so the framework's own
 * TabHost code runs.
 */
package de.caldetor.android;

import static de.caldetor.android.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import de.caldetor.android.misc.FRNMap;
import de.caldetor.android.services.ClientService;
import de.caldetor.stubs.FrnServerStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MessagingTest.RealTabHost.class, MessagingTest.RealTabSpec.class})
public class MessagingTest {

	/** Robolectric's TabHost shadow keeps tabs in a list of its own; these let the real TabHost work. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	private FrnServerStub server;
	// The extra client services; stopServer destroys them before closing the server.
	private final List<ClientService> others = new ArrayList<ClientService>();

	@Before
	public void startServer() throws Exception {
		server = new FrnServerStub(0).start();
	}

	@After
	public void stopServer() {
		for (ClientService s : others) {
			s.onDestroy();
		}
		server.close();
	}

	/** The main screen, connected, listing both clients. */
	static GRNClientActivity connected(int clients) {
		GRNClientActivity activity = launch();
		ListView list = activity.findViewById(R.id.userList);
		// Ready means connectionState 2 and exactly the expected number of rows.
		waitFor("client rows", () -> activity.connectionState == 2 && list.getAdapter() != null
				&& list.getAdapter().getCount() == clients);
		return activity;
	}

	/** The list's row of the client whose name starts with the callsign. */
	static View row(GRNClientActivity activity, String callsign) {
		ListView list = activity.findViewById(R.id.userList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.userOperatorName)).getText().toString().startsWith(callsign)) {
				return row;
			}
		}
		throw new AssertionError("no row of " + callsign);
	}

	private ClientService other(String callsign) throws Exception {
		ClientService s = secondClient(server.getPort(), callsign, "Test");
		others.add(s);
		// The login is done once the connection exists and has received the client list.
		waitFor(callsign + " logged in", () -> s.connection != null && s.connection.clients != null);
		return s;
	}

	private static String lastText(ClientService s) {
		ArrayList<FRNMap> log = s.connection.chatLog;
		// Gives the newest chat entry as "MT:TM", for example "private:to bob only", or null when
		// nothing has arrived.
		return log == null || log.isEmpty() ? null : log.get(log.size() - 1).get("MT") + ":" + log.get(log.size() - 1).get("TM");
	}

	private static void send(GRNClientMessagingActivity screen, String text) {
		// The compose field and send button are taken from the current tab's view, so the text
		// goes to that tab's chat partner.
		View tab = ((TabHost) screen.findViewById(android.R.id.tabhost)).getCurrentView();
		((EditText) tab.findViewById(R.id.msgcompose)).setText(text);
		assertTrue(tab.findViewById(R.id.msgsend).performClick());
	}

	private static String shown(GRNClientMessagingActivity screen, String tag) {
		// Each chat's lines are a ViewGroup tagged with its tab tag; its TextView children are
		// joined one per line.
		ViewGroup lines = ((TabHost) screen.findViewById(android.R.id.tabhost)).getTabContentView().findViewWithTag(tag);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < lines.getChildCount(); i++) {
			text.append(((TextView) lines.getChildAt(i)).getText()).append('\n');
		}
		return text.toString();
	}

	@Test
	public void messageOnTheMainScreenShowsTheMessageButton() throws Exception {
		login(server.getPort(), "DL1TST").putBoolean("prefAutoConnect", true).commit();
		bindClientService();
		ClientService bob = other("DL2BOB");
		GRNClientActivity activity = connected(2);
		View button = activity.findViewById(R.id.messageButton);
		assertEquals(View.INVISIBLE, button.getVisibility());
		FRNMap all = new FRNMap();
		// An empty ID addresses every client in the channel.
		all.put("ID", "");
		bob.connection.sendTextMessage(all, "hello all");
		waitFor("message button", () -> button.getVisibility() == View.VISIBLE);
		assertTrue(button.performClick());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GRNClientMessagingActivity.class.getName(), next.getComponent().getClassName());
		// Opening the messages screen hides the button again.
		assertEquals(View.INVISIBLE, button.getVisibility());
	}

	@Test
	public void messagesScreenSendsToAllAndToOneAndShowsEachChatInItsTab() throws Exception {
		login(server.getPort(), "DL1TST").putBoolean("prefAutoConnect", true).commit();
		ClientService main = bindClientService();
		ClientService bob = other("DL2BOB");
		ClientService eve = other("DL3EVE");
		GRNClientActivity activity = connected(3);
		// The row's private-message button starts the messages screen with the intent that is then
		// used to build it.
		assertTrue(row(activity, "DL2BOB").findViewById(R.id.privateMsgBtn).performClick());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		GRNClientMessagingActivity screen = Robolectric.buildActivity(GRNClientMessagingActivity.class, intent).setup().get();
		TabHost tabs = screen.findViewById(android.R.id.tabhost);
		String bobId = bob.connection.loggedUserId;
		// Two tabs are expected: the channel tab "" and the one for DL2BOB, which is current.
		waitFor("chat tab of DL2BOB", () -> tabs.getTabWidget() != null && tabs.getTabWidget().getTabCount() == 2);
		assertEquals(bobId, tabs.getCurrentTabTag());

		send(screen, "to bob only");
		waitFor("private message at DL2BOB", () -> "private:to bob only".equals(lastText(bob)));
		assertTrue(shown(screen, bobId), shown(screen, bobId).contains("DL1TST, Tester: to bob only"));

		tabs.setCurrentTabByTag("");
		send(screen, "to everyone");
		waitFor("broadcast at DL3EVE", () -> "broadcast:to everyone".equals(lastText(eve)));
		assertEquals("broadcast:to everyone", lastText(bob));
		// A chat log of size 1 shows the earlier private message never reached the third client.
		assertEquals(1, eve.connection.chatLog.size());

		FRNMap me = new FRNMap();
		me.put("ID", main.connection.loggedUserId);
		eve.connection.sendTextMessage(me, "from eve");
		String eveId = eve.connection.loggedUserId;
		// A private message from a new partner opens a third tab and makes it current.
		waitFor("chat tab of DL3EVE", () -> tabs.getTabWidget().getTabCount() == 3);
		assertEquals(eveId, tabs.getCurrentTabTag());
		assertTrue(shown(screen, eveId), shown(screen, eveId).contains("DL3EVE, Other: from eve"));
		assertFalse(shown(screen, bobId).contains("from eve"));
		assertTrue(shown(screen, "").contains("to everyone"));
	}

	@Test
	public void composeFieldSendsOnlyWhatTheCharacterSetCarries() throws Exception {
		login(server.getPort(), "DL1TST").putBoolean("prefAutoConnect", true).commit();
		bindClientService();
		GRNClientActivity activity = connected(1);
		activity.openMessaging(null, null);
		GRNClientMessagingActivity screen = Robolectric.buildActivity(GRNClientMessagingActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		TabHost tabs = screen.findViewById(android.R.id.tabhost);
		waitFor("channel tab", () -> tabs.getTabWidget() != null && tabs.getTabWidget().getTabCount() == 1);
		// Blank text is not sent: only one "TM:" line reaches the server in the end.
		send(screen, "   ");
		// The tab and the Cyrillic letter both come back as "?", and a toast asks the user to
		// check the character set.
		send(screen, "a\tb\u0416");
		assertEquals(screen.getString(R.string.toast_info_check_cp), ShadowToast.getTextOfLatestToast());
		waitFor("broadcast back", () -> shown(screen, "").contains("a?b?"));
		assertEquals(1, server.getReceivedLines().stream().filter(l -> l.startsWith("TM:")).count());
		// Simulates losing the service; text sent afterwards stays in the compose field.
		screen.myServiceConnection.onServiceDisconnected(null);
		send(screen, "later");
		assertEquals("kept until the service is back", "later",
				((EditText) tabs.getCurrentView().findViewById(R.id.msgcompose)).getText().toString());
	}
}
