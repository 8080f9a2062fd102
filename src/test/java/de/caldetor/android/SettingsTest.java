/*
 * Tests the preferences screen: a PreferencesFragment that GRNClientPreferencesActivity hosts at
 * android.R.id.content. open builds the activity and returns the fragment. Each test then drives
 * summaries, validation through change listeners and toasts, the input filters of edit dialogs,
 * the link between client type and band channel, the mic gain echoed to the main screen, the
 * password request against SysmanStub, and PTT key capture. Values persist in the default shared
 * preferences between steps within a test.
 */
package de.caldetor.android;

import static de.caldetor.android.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import de.caldetor.android.GRNClientPreferencesActivity.PreferencesFragment;
import de.caldetor.stubs.FrnServerStub;
import de.caldetor.stubs.SysmanStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private GRNClientPreferencesActivity activity;

	/**
	 * Also stores the activity in the field, so helpers and assertions that use activity work only
	 * after open.
	 */
	private PreferencesFragment open() {
		activity = Robolectric.buildActivity(GRNClientPreferencesActivity.class).setup().get();
		return (PreferencesFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/**
	 * Runs the preference's change listener as an edit would, asserts whether it accepts, and
	 * returns the latest toast text, or null when none was shown. A value can be accepted and
	 * still warn, as the host "frn server" is.
	 */
	private String toastAfter(boolean expected, Preference preference, Object value) {
		ShadowToast.reset();
		assertEquals(preference.getKey() + "=" + value, expected, preference.callChangeListener(value));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void summariesShowStoredValues() {
		// Port 10024 is only stored here; no server is contacted.
		login(10024, "DL1SET").putString("prefPassword", "ABCDE").putString("prefSysmanServer", "EU").commit();
		PreferencesFragment screen = open();
		assertEquals("DL1SET", screen.findPreference("prefCallsign").getSummary());
		// The password summary masks each character with an asterisk, so five letters give five
		// asterisks.
		assertEquals("*****", screen.findPreference("prefPassword").getSummary());
		assertEquals(activity.getString(R.string.prefSysmanServer_summary) + " " + activity.getString(R.string.array_frnsystem_eu),
				screen.findPreference("prefSysmanServer").getSummary());
		assertNull("no summary entries on Android 8+", screen.findPreference("prefMicGainSummary"));
	}

	@Test
	public void aFirstVisitChecksEveryFieldAndKeepsTheHints() {
		PreferencesFragment screen = open();
		assertEquals(activity.getString(R.string.prefCallsign_summary), screen.findPreference("prefCallsign").getSummary());
		assertEquals(activity.getString(R.string.prefPassword_summary), screen.findPreference("prefPassword").getSummary());
		// Both an empty and a five-letter password are saved through the dialog's OK button; the
		// idle lets the click reach the stored preferences.
		for (String password : new String[] {"", "ABCDE"}) {
			dialogField(screen, "prefPassword").setText(password);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(password, prefs().getString("prefPassword", null));
		}
		Preference city = screen.findPreference("prefCity");
		Preference location = screen.findPreference("prefLocation");
		// City rules: blanks give the mandatory-fields error, " - " inside a name is refused as an
		// invalid city, "<" in the location is refused, and "Neu-Ulm" passes silently and becomes
		// the summary.
		assertEquals(activity.getString(R.string.mandatory_fields_error), toastAfter(false, city, "  "));
		assertEquals(activity.getString(R.string.toast_warn_message_invalid_city), toastAfter(false, city, "Berlin - Mitte"));
		assertEquals(activity.getString(R.string.toast_warn_message_invalid_citypart), toastAfter(false, location, "<b>"));
		assertNull(toastAfter(true, city, "Neu-Ulm"));
		assertEquals("Neu-Ulm", city.getSummary());

		Preference host = screen.findPreference("prefServerHost");
		assertEquals(activity.getString(R.string.toast_warn_message_invalid_serveraddr), toastAfter(true, host, "frn server"));
		assertEquals("frn server", host.getSummary());
		// A host with a port passes without any toast.
		assertNull(toastAfter(true, host, "frn.example.org:10024"));
		Preference email = screen.findPreference("prefEmail");
		// An odd email warns but is accepted, a blank one gives the mandatory-fields error, and
		// the summary still shows the hint.
		assertEquals(activity.getString(R.string.toast_warn_message_invalid_emailaddr), toastAfter(true, email, "dl1set@"));
		assertEquals(activity.getString(R.string.mandatory_fields_error), toastAfter(true, email, " "));
		assertEquals(activity.getString(R.string.prefEmail_summary), email.getSummary());
	}

	@Test
	public void theRulesOfTheSettingsScreenAndTheLoginAgree() {
		PreferencesFragment screen = open();
		// The main activity is only built, not set up, because only its isInvalidName rule is
		// needed.
		GRNClientActivity main = Robolectric.buildActivity(GRNClientActivity.class).get();
		// For every sample the settings rule and the login rule must give the same answer,
		// including the near-identical "A - B" and "A -B".
		for (String place : new String[] {"Berlin", "Neu-Ulm", "Halle (Saale)", "A - B", "x<y", "y>", "A -B"})
			assertEquals(place, screen.isValidCity(place), !main.isInvalidName(place));
		assertFalse(screen.isValidCity(""));
		assertTrue(screen.isValidServerAddress("127.0.0.1:10024"));
		assertTrue(screen.isValidServerAddress("frn.example.org"));
		// Refused hosts: empty, port missing, host missing, a space, a leading hyphen, and a
		// six-digit port.
		for (String host : new String[] {"", "host:", ":10024", "a b", "-host", "host:123456"})
			assertFalse(host, screen.isValidServerAddress(host));
		assertTrue(screen.isValidEmail("dl1set@example.org"));
		for (String mail : new String[] {"", "dl1set", "dl1set@", "@example.org"})
			assertFalse(mail, screen.isValidEmail(mail));
	}

	/**
	 * Dismisses the previous dialog and idles first, so getLatestDialog returns the newly opened
	 * dialog; the result is that dialog's android.R.id.edit field.
	 */
	private EditText dialogField(PreferencesFragment screen, String key) {
		if (ShadowDialog.getLatestDialog() != null)
			ShadowDialog.getLatestDialog().dismiss();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		screen.onDisplayPreferenceDialog(screen.findPreference(key));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog().findViewById(android.R.id.edit);
	}

	@Test
	public void textFieldsFilterTheirInput() {
		PreferencesFragment screen = open();
		EditText field = dialogField(screen, "prefPassword");
		// The password filter drops a whole chunk that contains a non-letter and otherwise
		// upper-cases and cuts the text to eight letters, so "abcdefghij" becomes "ABCDEFGH".
		field.setText("abc1");
		assertEquals("a chunk with a non-letter is dropped", "", field.getText().toString());
		field.setText("abcdefghij");
		assertEquals("ABCDEFGH", field.getText().toString());
		field = dialogField(screen, "prefServerHost");
		// A host containing a space is dropped entirely.
		field.setText("a b");
		assertEquals("", field.getText().toString());
		field = dialogField(screen, "prefEmail");
		// Email input is lower-cased as it is typed.
		field.setText("DL1SET@Example.org");
		assertEquals("dl1set@example.org", field.getText().toString());
		field = dialogField(screen, "prefName");
		// The expected name keeps the Euro sign, turns the next two characters into "?" and loses
		// the trailing "-Lang", and the toast_info_check_cp toast is shown.
		field.setText("Jo\u20ac\u4e00\tMax Mustermann-Lang");
		assertEquals("Jo\u20ac??Max Mustermann", field.getText().toString());
		assertEquals(activity.getString(R.string.toast_info_check_cp), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theClientTypeGovernsTheBandChannel() {
		// A stored type "1" and band text are replayed unchanged when the screen opens, with the
		// band field enabled.
		prefs().edit().putString("prefClientType", "1").putString("prefBandChannel", "145.50000 FM").commit();
		PreferencesFragment screen = open();
		EditTextPreference band = screen.findPreference("prefBandChannel");
		assertEquals("replay keeps the stored text", "145.50000 FM", band.getText());
		assertTrue(band.isEnabled());
		Preference type = screen.findPreference("prefClientType");
		// Each type sets the band text: 0 gives "Crosslink", 2 gives "PC Only" and 1 gives the
		// default frequency text. The text is written to the field and the stored preference, and
		// the field is editable only for type 1.
		String[] expected = {"Crosslink", "000.00000 FM CTC 123.0", "PC Only"};
		for (int i : new int[] {0, 2, 1}) {
			assertTrue(type.callChangeListener(String.valueOf(i)));
			assertEquals(expected[i], band.getText());
			assertEquals(expected[i], prefs().getString("prefBandChannel", ""));
			assertEquals(i == 1, band.isEnabled());
		}
	}

	@Test
	public void micSettingsAreShownOnTheMainScreen() {
		// The main activity is launched first, so its mic label exists when the gain changes; gain
		// 20 must read "+6dB" in both places.
		bindClientService();
		GRNClientActivity main = launch();
		SeekBarPreference gain = open().findPreference("prefMicGain2");
		assertTrue(gain.callChangeListener(20));
		gain.setValue(20);
		assertEquals(activity.getString(R.string.prefMicGain_summary) + " +6dB", gain.getSummary());
		assertEquals("+6dB", ((TextView) main.findViewById(R.id.lblMicInfo)).getText().toString());
	}

	/**
	 * Opens the password request, resets the toasts so only the answer counts, confirms the
	 * dialog, and waits for the toast with the result.
	 */
	private String requestPassword() {
		shadowOf(activity).clickMenuItem(R.id.menu_password);
		ShadowToast.reset();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("answer", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void passwordRequestShowsTheSystemManagersAnswer() throws Exception {
		open();
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(R.id.menu_password);
		// Without a stored login the menu gives only the mandatory-fields error.
		assertEquals(activity.getString(R.string.mandatory_fields_error), ShadowToast.getTextOfLatestToast());
		login(10024, "DL1PWD").commit();
		// The same stub answers the first and second requests differently, and the EU system with
		// an email gives its own success text; once the stub is closed, the toast reads "ERROR:
		// null".
		try (SysmanStub sysman = new SysmanStub(SysmanStub.PORT).start()) {
			assertEquals(activity.getString(R.string.reqPwd_res_ok), requestPassword());
			assertEquals(activity.getString(R.string.reqPwd_res_nu), requestPassword());
			prefs().edit().putString("prefSysmanServer", "EU").putString("prefEmail", "eu@example.org").commit();
			assertEquals(activity.getString(R.string.reqPwd_res_ok_eu), requestPassword());
		}
		assertEquals("ERROR: null", requestPassword());
	}

	/**
	 * Builds the key with device id 3 and scan code 212, so the capture dialog shows key code,
	 * scan code and device id, in that order.
	 */
	private static KeyEvent key(int action, int code) {
		return new KeyEvent(0, 0, action, code, 0, 0, 3, 212);
	}

	@Test
	public void pttKeyIsCapturedClearedAndUsedOnTheMainScreen() throws Exception {
		open();
		shadowOf(activity).clickMenuItem(R.id.menu_ptt);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView code = dialog.findViewById(R.id.appPttEventCode);
		assertEquals("undef undef undef", code.getText().toString());
		// Volume up is refused with a warning and camera is taken; saving stores all three numbers
		// under the Pref keys.
		dialog.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(activity.getString(R.string.toast_warn_message_invalid_ptt), ShadowToast.getTextOfLatestToast());
		dialog.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		assertEquals(KeyEvent.KEYCODE_CAMERA + " 212 3", code.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(KeyEvent.KEYCODE_CAMERA, prefs().getInt("PrefKeyCode", -1));
		assertEquals(212, prefs().getInt("PrefScanCode", -1));
		assertEquals(3, prefs().getInt("PrefDeviceId", -1));

		shadowOf(activity).clickMenuItem(R.id.menu_ptt);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(KeyEvent.KEYCODE_CAMERA + " 212 3", ((TextView) dialog.findViewById(R.id.appPttEventCode)).getText().toString());
		// The neutral button clears the stored key code to -1, and the negative button then closes
		// the dialog.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(-1, prefs().getInt("PrefKeyCode", 0));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// Stores the camera key again, so the connected main screen consumes that key as PTT and
		// the stub receives "TX0".
		prefs().edit().putInt("PrefKeyCode", KeyEvent.KEYCODE_CAMERA).putInt("PrefScanCode", 212).putInt("PrefDeviceId", 3).commit();
		try (FrnServerStub server = new FrnServerStub(0).start()) {
			login(server.getPort(), "DL1PTT").putBoolean("prefAutoConnect", true).commit();
			bindClientService();
			GRNClientActivity main = launch();
			waitFor("connected", () -> main.findViewById(R.id.pttButton).isEnabled());
			assertTrue(main.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
			waitFor("TX0 at the server", () -> server.getReceivedLines().contains("TX0"));
		}
	}
}
