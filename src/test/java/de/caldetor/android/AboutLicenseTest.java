/*
 * Robolectric tests for the about and registration dialogs of GRNClientActivity. Each test logs
 * in, binds the client service and launches the activity through AppHarness. It then sets the
 * activity's clientUuid and licenseStatus fields directly before clicking menu items. Results are
 * read from dialogs, toasts and window flags, and toasts that appear only after background work
 * are awaited with waitFor.
 */
package de.caldetor.android;

import static de.caldetor.android.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutLicenseTest {

	private GRNClientActivity activity;

	@Before
	public void start() {
		// The login settings are committed before launch so the activity starts with them.
		login(10001, "DL1TST").commit();
		bindClientService();
		activity = launch();
	}

	private static String string(int id) {
		return app().getString(id);
	}

	/**
	 * Sets the fields the dialog reads, then clicks the menu item; returns the latest dialog, or
	 * null when none opened.
	 */
	private AlertDialog registrationDialog(int licenseStatus) {
		activity.clientUuid = "0a1b2c3d-4e5f(7)";
		activity.licenseStatus = licenseStatus;
		shadowOf(activity).clickMenuItem(R.id.menu_registration);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/* installation id: its file name is a hidden string, so the id's "file" is its folder */
	@Test
	public void installationIdCannotBeKeptSoAboutAndRegistrationStayShut() {
		// The id failure happened during the launch in start, so its toast and the null id are
		// checked first.
		assertTrue(ShadowToast.showedToast(string(R.string.toast_error_retrieve_uiid)));
		assertNull(activity.clientUuid);
		assertTrue(activity.getDataFile().isDirectory());
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		shadowOf(activity).clickMenuItem(R.id.menu_registration);
		// Neither menu item opens a dialog while the id is null.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(activity.clientUuid);
	}

	/* about dialog (the test holds the id the installation file would give) */
	@Test
	public void aboutDialogShowsVersionAndInstallationIdAndKeepsTheScreenOn() {
		activity.clientUuid = "0a1b2c3d-4e5f(7)";
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog shows the id without the trailing "(7)" part of the stored value.
		assertEquals("0a1b2c3d-4e5f", ((TextView) dialog.findViewById(R.id.appUIID)).getText().toString());
		assertEquals("V " + activity.appVersion, ((TextView) dialog.findViewById(R.id.appVersionText)).getText().toString());
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// The screen is kept on while the dialog shows; OK clears the flag once the main looper
		// has run its posted work.
		assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
	}

	/* licence check: its server is a hidden string, so it ends in its error path */
	@Test
	public void licenceCheckEndsInItsErrorPathAndConnectStaysDisabled() {
		// Status -1 opens no dialog at once; the click starts the licence check instead.
		assertNull(registrationDialog(-1));
		waitFor("licence check", () -> ShadowToast.showedToast(string(R.string.toast_info_licchk_error)));
		assertEquals(-1, activity.licenseStatus);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A fresh menu run through the activity's own callbacks shows the connect item's state
		// after the failed check.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_connect).isEnabled());
	}

	/* licence dialog behind a refused check: OK needs both fields; it sends the registration */
	@Test
	public void licenceDialogValidatesItsFieldsAndSendsTheRegistration() {
		AlertDialog dialog = registrationDialog(0);
		assertEquals("0a1b2c3d-4e5f", ((TextView) dialog.findViewById(R.id.appLicenseUiid)).getText().toString());
		assertFalse(((CheckBox) dialog.findViewById(R.id.appLicenseCheckBox)).isChecked());
		Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		TextView call = dialog.findViewById(R.id.appLicenseRealName);
		TextView mail = dialog.findViewById(R.id.appLicenseEmailAddress);
		// OK enables only when both fields pass: "x" fails the mail check, "-" passes, and a blank
		// callsign disables it again.
		assertFalse(ok.isEnabled());
		call.setText("DL1TST");
		mail.setText("x");
		assertFalse(ok.isEnabled());
		mail.setText("dl1tst@example.org");
		assertFalse("the mail address pattern is a hidden string", ok.isEnabled());
		mail.setText("-");
		assertTrue(ok.isEnabled());
		call.setText(" ");
		assertFalse(ok.isEnabled());
		call.setText("DL1TST");
		// The not-sent toast shows that the registration was attempted after OK.
		ok.performClick();
		waitFor("registration sent", () -> ShadowToast.showedToast(string(R.string.toast_error_reg_not_sent)));
	}

	/* licensed: renew (the eleventh press) deletes the installation id and asks for a new one */
	@Test
	public void licensedDialogRenewsTheInstallationId() {
		// Status 1 shows the licensed state: the box is checked and OK is disabled.
		AlertDialog dialog = registrationDialog(1);
		assertTrue(((CheckBox) dialog.findViewById(R.id.appLicenseCheckBox)).isChecked());
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		Button renew = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		// Ten presses leave the dialog open; the renewal happens only on the eleventh.
		for (int i = 0; i < 10; i++) {
			renew.performClick();
		}
		assertTrue(dialog.isShowing());
		renew.performClick();
		assertFalse(dialog.isShowing());
		// Renewal resets the status to 0.
		assertEquals(0, activity.licenseStatus);
		assertEquals("the id's file name is hidden: no new id", "0a1b2c3d-4e5f(7)", activity.clientUuid);
		waitFor("renewal sent", () -> ShadowToast.showedToast(string(R.string.toast_error_reg_not_sent)));
	}
}
