/*
 * Tests favourites. The settings screen stores a label, server and channel per slot and checks
 * addresses against InputPatterns.SERVER_ADDRESS. The main screen enables its favourites button
 * only for a complete, enabled slot, and picking a favourite from the popup reconnects to that
 * server and channel. The slots are keys in the default shared preferences, "fav" + slot number +
 * "Label", "Server", "Channel" or "Enabled", written either directly or through the preference
 * dialogs. Each test starts its own FrnServerStub and closes it afterwards.
 */
package de.caldetor.android;

import static de.caldetor.android.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import de.caldetor.stubs.FrnServerStub;
import de.caldetor.tritonus.InputPatterns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	private FrnServerStub server;

	@Before
	public void startServer() throws Exception {
		server = new FrnServerStub(0).start();
	}

	@After
	public void stopServer() {
		server.close();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	private static void favourite(int n, String label, String server, String channel) {
		// Writes the slot's three keys in one commit; n = 3, for example, writes fav3Label,
		// fav3Server and fav3Channel.
		prefs().edit().putString("fav" + n + "Label", label).putString("fav" + n + "Server", server)
				.putString("fav" + n + "Channel", channel).commit();
	}

	private static GRNClientFavoritesActivity.FavoritesFragment fragment(GRNClientFavoritesActivity screen) {
		// The preference fragment sits in android.R.id.content, so it is found by that container
		// id.
		return (GRNClientFavoritesActivity.FavoritesFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Types the text into the preference's dialog, as a user does, and presses OK. */
	private static void edit(GRNClientFavoritesActivity screen, String key, String text) {
		GRNClientFavoritesActivity.FavoritesFragment fragment = fragment(screen);
		// The click opens the preference's dialog as a DialogFragment; idling the looper lets that
		// fragment transaction finish before the dialog is looked up by the preference library's
		// tag.
		fragment.findPreference(key).performClick();
		ShadowLooper.idleMainLooper();
		DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager()
				.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
		((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText(text);
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling again lets the value be saved and its listeners run before the caller checks it.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void favouritesScreenSavesEntriesAndWarnsOfABadServer() {
		GRNClientFavoritesActivity screen = Robolectric.buildActivity(GRNClientFavoritesActivity.class).setup().get();
		edit(screen, "fav3Label", "Home");
		// A valid address with capitals raises no toast and is stored lower-cased.
		edit(screen, "fav3Server", "FRN.Example.org:10024");
		assertNull(ShadowToast.getLatestToast());
		edit(screen, "fav3Channel", "Test");
		// A leading hyphen is rejected, and the toast ends with the slot's title in parentheses,
		// naming the favourite at fault.
		edit(screen, "fav5Server", "-frn.example.org");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("(" + screen.getString(R.string.fav5_title) + ")"));
		assertEquals("frn.example.org:10024", prefs().getString("fav3Server", null));
		assertEquals("Test", prefs().getString("fav3Channel", null));
		assertEquals("Home", fragment(screen).findPreference("fav3Label").getSummary());
		assertEquals("Test", fragment(screen).findPreference("fav3Channel").getSummary());
	}

	@Test
	public void serverAddressRule() {
		// Accepted: a bare host, an IPv4 address with port, a single letter, and a host with a
		// hyphen and a one-digit port. Rejected: a space, an empty port, a leading hyphen, a
		// trailing dot, a six-digit port, a word as port, and a scheme.
		for (String ok : new String[] {"frn.example.org", "127.0.0.1:10024", "a", "host-1.example:1"}) {
			assertTrue(ok, InputPatterns.SERVER_ADDRESS.matcher(ok).matches());
		}
		for (String bad : new String[] {"bad host", "host:", "-host", "host.", "host:123456", "host:port", "http://host"}) {
			assertFalse(bad, InputPatterns.SERVER_ADDRESS.matcher(bad).matches());
		}
		// An empty server counts as valid, so a cleared field is allowed.
		assertTrue(new GRNClientFavoritesActivity.FavoritesFragment().isValidServer(""));
	}

	@Test
	public void favouritesButtonIsEnabledOnlyWithACompleteFavourite() {
		login(server.getPort(), "DL1TST").commit();
		bindClientService();
		GRNClientActivity activity = launch();
		assertFalse(activity.findViewById(R.id.favButton).isEnabled());
		// Each row holds label, server, channel, the enabled flag and the expected button state;
		// only the last row, complete and enabled, turns the button on, and a server of one space
		// counts as missing.
		Object[][] cases = {
				{"Home", "127.0.0.1:1", "", true, false},
				{"", "127.0.0.1:1", "Test", true, false},
				{"Home", " ", "Test", true, false},
				{"Home", "127.0.0.1:1", "Test", false, false},
				{"Home", "127.0.0.1:1", "Test", true, true}};
		for (Object[] c : cases) {
			favourite(6, (String) c[0], (String) c[1], (String) c[2]);
			prefs().edit().putBoolean("fav6Enabled", (Boolean) c[3]).commit();
			shadowOf(activity).clickMenuItem(R.id.menu_favorites);
			// The menu opens the favourites screen for a result; handing back RESULT_OK makes the
			// main screen re-read the slots and update the button.
			Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(GRNClientFavoritesActivity.class.getName(), opened.getComponent().getClassName());
			shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, null);
			assertEquals(java.util.Arrays.toString(c), c[4], activity.findViewById(R.id.favButton).isEnabled());
		}
	}

	@Test
	public void pickingAFavouriteConnectsThere() throws Exception {
		FrnServerStub other = new FrnServerStub(0).start();
		try {
			login(server.getPort(), "DL1TST").putBoolean("prefAutoConnect", true).commit();
			favourite(2, "Away", "127.0.0.1:" + other.getPort(), "Fav");
			// Slot 4 has no channel, so it stays out of the popup, which is expected to hold only
			// "Away".
			favourite(4, "Half", "127.0.0.1:" + other.getPort(), "");
			bindClientService();
			GRNClientActivity activity = launch();
			waitFor("connected", () -> server.getClients("Test").size() == 1 && activity.connectionState == 2);
			activity.findViewById(R.id.favButton).performClick();
			// While licenseStatus is not 1, the button shows no popup at all.
			assertNull("no popup without a licence", ShadowPopupMenu.getLatestPopupMenu());
			activity.licenseStatus = 1;
			activity.findViewById(R.id.favButton).performClick();
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			assertEquals(1, popup.getMenu().size());
			assertEquals("Away", popup.getMenu().getItem(0).getTitle().toString());
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
			waitFor("joined the favourite", () -> other.getClients("Fav").size() == 1);
			// Picking the favourite leaves the first server's channel and stores the favourite's
			// address as the server host.
			assertTrue(server.getClients("Test").isEmpty());
			assertEquals("127.0.0.1:" + other.getPort(), prefs().getString("prefServerHost", null));
		} finally {
			// The second server is closed in finally so its socket does not outlive a failed
			// assertion.
			other.close();
		}
	}
}
