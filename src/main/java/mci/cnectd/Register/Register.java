/*
 * Each action builds a background task under TaskType. Sign-up and migration use
 * RegisterBackgroundTask; log-in and Facebook use AccountTask, which submits a SyncBackgroundTask
 * on success. Form values are read and trimmed at click time. Stored login data sits in the
 * "cyvanix" preferences under UserID, Password and GoogleRegID. Pressing back while one of these
 * tasks runs hides its dialog and sets regCancelled instead of leaving the screen.
 */
package mci.cnectd.Register;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.actionbarsherlock.app.SherlockActivity;
import com.cyvanix.android.activity.FBActivity;

import java.util.List;
import java.util.Locale;

import mci.cnectd.BackgroundTasks.BackgroundTask;
import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.R;
import mci.cnectd.constants.Constants;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

/**
 * Signs a new user up, logs an existing one in by ID, e-mail or mobile number, moves an old account
 * to new details, or signs up with Facebook. Each way ends in the first sync, which opens the main screen. It is also the screen
 * behind "Go to Settings" when the stored login is refused.
 */
public class Register extends SherlockActivity {
	/**
	 * The BackgroundTasks key shared by every task this screen submits, including the follow-up
	 * sync.
	 */
	static final String TaskType = "Register";
	/** Set when the user gave up waiting for a sign-up; the next attempt may then log in instead. */
	boolean regCancelled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.CustomTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Prefills the log-in ID with the stored UserID when there is one.
		String userID = getSharedPreferences("cyvanix", MODE_PRIVATE).getString("UserID", null);
		if (userID != null) ((EditText) findViewById(R.id.login_id)).setText(userID);
	}

	private String text(int id) {
		// Surrounding spaces are removed from every field read through this helper.
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	/** The sign-up form's date of birth as yyyy:MM:dd. */
	private String dateOfBirth() {
		DatePicker dob = (DatePicker) findViewById(R.id.register_dob);
		// DatePicker counts months from 0, hence the +1, so 5 March 1990 gives 1990:03:05.
		// Locale.US keeps ASCII digits whatever the phone's language.
		return String.format(Locale.US, "%04d:%02d:%02d", dob.getYear(), dob.getMonth() + 1, dob.getDayOfMonth());
	}

	private void showError(String title, String message) {
		new HoloAlertDialogBuilder(this).setMessage(message).setCancelable(true).setTitle(title).create().show();
	}

	public void signUpClick(View v) {
		String fullName = text(R.id.register_full_name), password = text(R.id.register_password);
		String email = text(R.id.register_email), mobile = text(R.id.register_mobile);
		// Name and password are required, plus at least one of e-mail and mobile.
		if (fullName.length() == 0 || password.length() == 0 || (email.length() == 0 && mobile.length() == 0)) {
			showError("Registration Error", "Please fill in your name, a password and an e-mail address or mobile number.");
			return;
		}
		// Only the presence of an @ is checked; the mobile number is not validated.
		if (email.length() > 0 && !email.contains("@")) {
			showError("Registration Error", "Please enter a valid e-mail address.");
			return;
		}
		String displayName = text(R.id.register_display_name);
		String dateOfBirth = dateOfBirth();
		// Any checked button other than female, including none, is sent as Male.
		String gender = ((RadioGroup) findViewById(R.id.register_gender)).getCheckedRadioButtonId() == R.id.register_female ? "Female" : "Male";
		// Null when no push registration ID is stored, and passed on as such.
		String pushID = getSharedPreferences("cyvanix", MODE_PRIVATE).getString("GoogleRegID", null);
		// An empty display name is sent as null, not as an empty string.
		BackgroundTasks.SubmitTask(new RegisterBackgroundTask(this, displayName.length() == 0 ? null : displayName, fullName,
				dateOfBirth, gender, password, email, mobile, null, null, pushID), TaskType, this);
	}

	/**
	 * Moves an old account: the log-in fields name it, the sign-up form's date of birth, password,
	 * e-mail and mobile are its new details. It ends as a sign-up does.
	 */
	public void migrateClick(View v) {
		final String oldID = text(R.id.login_id), oldPassword = text(R.id.login_password), password = text(R.id.register_password);
		final String email = text(R.id.register_email), mobile = text(R.id.register_mobile);
		final String dateOfBirth = dateOfBirth();
		// Only doAction is overridden, so a migration gets RegisterBackgroundTask's dialogs and
		// success handling. No field is validated before the call, and full name, display name and
		// gender are passed as null.
		BackgroundTasks.SubmitTask(new RegisterBackgroundTask(this, null, null, dateOfBirth, null, password, email, mobile, null, null, null) {
			public RemoteResult doAction() {
				return ConnectionManager.Migrate(Register.this, Register.this, oldID, oldPassword, dateOfBirth, password, email, mobile);
			}
		}, TaskType, this);
	}

	@Override
	public void onBackPressed() {
		List<BackgroundTask> running = BackgroundTasks.GetBackgroundTasksForType(TaskType);
		// Both null and an empty list mean nothing is running, so back behaves normally.
		if (running != null && !running.isEmpty()) {
			regCancelled = true;
			// The tasks keep running; only their dialogs are hidden.
			BackgroundTasks.DismissAllProgressDialogs(this, TaskType);
			return;
		}
		super.onBackPressed();
	}

	/** The ID is an e-mail address when it holds an @, a mobile number when it starts with +. */
	public void loginClick(View v) {
		final String id = text(R.id.login_id), password = text(R.id.login_password);
		if (id.length() == 0 || password.length() == 0) {
			showError("Login Error", "Please enter your ID, e-mail or mobile number and your password.");
			return;
		}
		final int loginType = id.contains("@") ? 2 : id.startsWith("+") ? 3 : 1;
		BackgroundTasks.SubmitTask(new AccountTask("Logging in. Please wait...", password) {
			public RemoteResult doAction() {
				return ConnectionManager.Login(Register.this, id, password, loginType, null, null);
			}
		}, TaskType, this);
	}

	public void facebookClick(View v) {
		Intent i = new Intent(this, FBActivity.class);
		i.putExtra(FBActivity.FBActionLabel, FBActivity.LOGIN_REGISTER);
		// The result comes back to onActivityResult under the same request code.
		startActivityForResult(i, Constants._FACEBOOK_ACTIVITYRESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, cancelled results and missing data do nothing.
		if (requestCode != Constants._FACEBOOK_ACTIVITYRESULT || resultCode != RESULT_OK || data == null) return;
		// The password is null, so nothing is written to Password after a Facebook sign-up.
		BackgroundTasks.SubmitTask(new AccountTask("Signing up with Facebook. Please wait...", null) {
			public RemoteResult doAction() {
				return ConnectionManager.RegisterUsingFB(Register.this,
						data.getStringExtra(FBActivity.FBIDLabel), data.getStringExtra(FBActivity.FBACLabel));
			}
		}, TaskType, this);
	}

	/**
	 * Log-in and Facebook sign-up: on success the typed password is stored (the server's reply
	 * stores the UserID) and the first sync starts, as after a sign-up.
	 */
	private abstract class AccountTask extends BackgroundTask<RemoteResult> {
		/**
		 * message serves as both the dialog text and the display name.
		 */
		private final String message, password;

		AccountTask(String message, String password) {
			this.message = message;
			this.password = password;
		}

		public boolean hasProgressDialog() { return true; }
		public boolean isCancelable() { return false; }
		public String getDialogMessage() { return message; }
		public String getDisplayName() { return message; }
		public void onCancel() { }

		public void onSuccess(final RemoteResult result, final Activity activity) {
			// A refused login shows the server's text, and the password is not stored.
			if (!result.Success) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						showError("Login Error", result.ResultMessage);
					}
				});
				return;
			}
			if (password != null) {
				SharedPreferences.Editor editor = getSharedPreferences("cyvanix", MODE_PRIVATE).edit();
				editor.putString("Password", password);
				// commit writes synchronously, so Password is saved before the sync task is
				// submitted.
				editor.commit();
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Submitted under the same TaskType, so back during the first sync still only
					// hides its dialog.
					BackgroundTasks.SubmitTask(new SyncBackgroundTask(Register.this), TaskType, Register.this);
				}
			});
		}

		public void onFail(final Activity activity) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// A failed task reports a fixed connection error, not a server message.
					showError("Login Error", "Connection Error");
				}
			});
		}
	}
}
