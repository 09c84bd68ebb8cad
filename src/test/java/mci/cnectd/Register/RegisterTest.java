/*
 * Drives the Register screen through Robolectric: each test fills the sign-up or log-in fields,
 * clicks a button, then waits for the screen to finish or for its "Register" background tasks to
 * end. It then checks the stored preferences, the dialogs shown or the main screen started. The
 * helpers build on each other: open builds the activity, fillAndClick types id/text pairs and
 * clicks, and signUp, logIn and migrate pick the fields and button. mainStartedBy and contactsTab
 * follow a success into MainActivity's Contacts tab, while alertsAfterTasks and latestMessage read
 * back failures. Tests share the preferences, so some clear them between steps.
 */
package mci.cnectd.Register;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.cyvanix.android.activity.FBActivity;
import com.cyvanix.android.activity.MainActivity;
import com.cyvanix.android.fragment.ContactFragmentList;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mci.cnectd.AppTestBase;
import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class RegisterTest extends AppTestBase {
	private Register open() {
		return Robolectric.buildActivity(Register.class).setup().get();
	}

	private static void type(Register reg, int id, String text) {
		((EditText) reg.findViewById(id)).setText(text);
	}

	/** Opens the screen, types each text into the field whose id comes before it and clicks the button. */
	private Register fillAndClick(int button, Object... fields) {
		Register reg = open();
		// The arguments alternate id then text, so the loop steps by two: (login_id, "x",
		// login_password, "y") types at i = 0 and i = 2; an odd count throws at fields[i + 1].
		for (int i = 0; i < fields.length; i += 2)
			type(reg, (Integer) fields[i], (String) fields[i + 1]);
		reg.findViewById(button).performClick();
		return reg;
	}

	/** Fills the sign-up form and clicks Sign Up. */
	private Register signUp(String fullName, String email, String mobile, String password) {
		return fillAndClick(R.id.register_signup, R.id.register_full_name, fullName, R.id.register_email, email,
				R.id.register_mobile, mobile, R.id.register_password, password);
	}

	private Register logIn(String id, String password) {
		return fillAndClick(R.id.register_login, R.id.login_id, id, R.id.login_password, password);
	}

	/** The old account in the log-in fields, its new e-mail and password in the sign-up form, then Move Old Account. */
	private Register migrate(String oldId, String oldPassword, String email, String password) {
		// Both forms sit on one screen, so the old account and the new details are typed before
		// the single click.
		return fillAndClick(R.id.register_migrate, R.id.login_id, oldId, R.id.login_password, oldPassword,
				R.id.register_email, email, R.id.register_password, password);
	}

	/** Waits for the first sync to leave the screen for the main screen, as mci.cyvanix.MAIN with OpenTab 1. */
	private Intent mainStartedBy(Register reg) throws Exception {
		// The started intents are read only after the screen is finishing, so the MAIN intent the
		// sync sends has been recorded.
		waitFor(reg::isFinishing);
		// Other started screens are skipped until one has the action mci.cyvanix.MAIN; if none has
		// it, main ends null and the next line fails.
		Intent main = shadowOf(reg).getNextStartedActivity();
		while (main != null && !"mci.cyvanix.MAIN".equals(main.getAction())) main = shadowOf(reg).getNextStartedActivity();
		// Resolving the action through the package manager checks that the manifest sends it to
		// MainActivity.
		assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(main, 0).activityInfo.name);
		// The default of -1 makes a missing OpenTab extra fail the check.
		assertEquals(1, main.getIntExtra("OpenTab", -1));
		return main;
	}

	/** Waits for the screen's tasks to end and gives the messages of the alert dialogs shown (progress dialogs aside). */
	private static List<String> alertsAfterTasks() throws Exception {
		waitFor(() -> BackgroundTasks.GetBackgroundTasksForType("Register").isEmpty());
		// Dialogs the ended tasks post to the main thread are shown only once its queue runs.
		ShadowLooper.idleMainLooper();
		List<String> shown = new ArrayList<>();
		// ProgressDialog extends AlertDialog, so it is excluded to keep only message dialogs; the
		// list keeps show order, so a test can demand exactly one.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog))
				shown.add(shadowOf((AlertDialog) d).getMessage().toString());
		return shown;
	}

	/** The Contacts tab of the main screen, once it lists the ME row (row 1). */
	private static ContactFragmentList contactsTab(MainActivity main) throws Exception {
		ContactFragmentList contacts = (ContactFragmentList) main.getSupportFragmentManager().findFragmentByTag("tab1");
		// A count above 1 guarantees getItem(1) exists before a test reads it.
		waitFor(() -> contacts.mContactAdapter.getCount() > 1);
		return contacts;
	}

	private static String latestMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no alert was shown, so comparing it with an expected message fails
		// cleanly.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void signUpSyncsAndShowsMyProfileInContactsTab() throws Exception {
		Intent intent = mainStartedBy(signUp("Sue Full", "sue.signup@example.org", "", "pw-Sue"));
		String me = prefs().getString("UserID", null);
		assertEquals("pw-Sue", prefs().getString("Password", null));
		// Building MainActivity from the very intent Register started keeps its OpenTab extra,
		// which the next two asserts see as three tabs with index 1 selected.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertEquals(3, main.getSupportActionBar().getTabCount());
		assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
		ContactFragmentList contacts = contactsTab(main);
		// The ME row carries the UserID the sign-up stored.
		assertEquals(me, contacts.mContactAdapter.getItem(1).ContactID);
		assertEquals("Sue Full", contacts.mContactAdapter.getItem(1).name);
	}

	@Test
	public void signUpWithEmptyFieldShowsError() {
		// An empty name is refused on the spot: the screen stays open and no UserID is stored.
		Register reg = signUp("", "nobody@example.org", "", "pw");
		assertEquals("Please fill in your name, a password and an e-mail address or mobile number.", latestMessage());
		assertFalse(reg.isFinishing());
		assertNull(prefs().getString("UserID", null));
	}

	@Test
	public void logInByIdEmailOrMobileWithTypedPassword() throws Exception {
		mainStartedBy(signUp("Lou Full", "lou.login@example.org", "+447700900456", "pw-Lou"));
		String id = prefs().getString("UserID", null);
		// One account logs in by its id, its e-mail and its mobile in turn; clearing the
		// preferences first means each stored UserID comes from that log-in alone.
		for (String login : new String[]{id, "lou.login@example.org", "+447700900456"}) {
			prefs().edit().clear().commit();
			mainStartedBy(logIn(login, "pw-Lou"));
			assertEquals(id, prefs().getString("UserID", null));
			assertEquals("pw-Lou", prefs().getString("Password", null));
		}
		prefs().edit().clear().commit();
		// A wrong password leaves the screen open and stores no password.
		Register reg = logIn(id, "wrong");
		waitFor(() -> BackgroundTasks.GetBackgroundTasksForType("Register").isEmpty());
		assertEquals("The password you entered is incorrect!.", latestMessage());
		assertFalse(reg.isFinishing());
		assertNull(prefs().getString("Password", null));
	}

	@Test
	public void signUpWithRegisteredEmailShowsOneDialog() throws Exception {
		User u = newUser("Twice");
		// The e-mail newUser already registered, so sign-up must be refused.
		Register reg = signUp("Twice Again", u.email, "", "pw");
		// Exactly one message is expected, so a repeated alert fails the test.
		assertEquals(Arrays.asList("The entered mobile/email address has already been registered. Try logging in."), alertsAfterTasks());
		assertFalse(reg.isFinishing());
	}

	@Test
	public void migratingMovesTheAccountToTheNewPasswordAndEmail() throws Exception {
		User old = newUser("Mig");
		// Starts from empty preferences so the values checked later come only from the migration.
		prefs().edit().clear().commit();
		Register wrong = migrate(old.id, "wrong", "mig.new@example.org", "pw-new");
		assertEquals(Arrays.asList("You have not filled in all the correct details!"), alertsAfterTasks());
		assertFalse(wrong.isFinishing());
		// A correct old password moves the account: it keeps its UserID but now stores the new
		// password.
		mainStartedBy(migrate(old.id, old.password, "mig.new@example.org", "pw-new"));
		assertEquals(old.id, prefs().getString("UserID", null));
		assertEquals("pw-new", prefs().getString("Password", null));
		prefs().edit().clear().commit();
		// Afterwards the old password is refused, and the new e-mail with the new password logs
		// into the same id.
		logIn(old.id, old.password);
		waitFor(() -> BackgroundTasks.GetBackgroundTasksForType("Register").isEmpty());
		assertEquals("The password you entered is incorrect!.", latestMessage());
		mainStartedBy(logIn("mig.new@example.org", "pw-new"));
		assertEquals(old.id, prefs().getString("UserID", null));
	}

	@Test
	public void facebookSignUpNamesTheAccountAfterTheIdentity() throws Exception {
		// The property is set only for this test; the finally clears it even when an assert fails.
		System.setProperty("cnectd.fb.user", "100004");
		try {
			Session.setActiveSession(null);
			Register reg = open();
			reg.findViewById(R.id.register_facebook).performClick();
			// Register starts FBActivity for a result; the test builds that activity itself and
			// hands its result code and intent back, as Android would.
			Intent toFacebook = shadowOf(reg).getNextStartedActivityForResult().intent;
			FBActivity fb = Robolectric.buildActivity(FBActivity.class, toFacebook).setup().get();
			waitFor(fb::isFinishing);
			shadowOf(reg).receiveResult(toFacebook, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
			MainActivity main = Robolectric.buildActivity(MainActivity.class, mainStartedBy(reg)).setup().get();
			// The ME row takes the name of the Facebook identity, since no name was typed.
			assertEquals("Dee Example", contactsTab(main).mContactAdapter.getItem(1).name);
		} finally {
			System.clearProperty("cnectd.fb.user");
		}
	}
}
