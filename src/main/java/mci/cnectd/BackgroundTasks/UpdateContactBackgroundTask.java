/*
 * Runs a contact profile update through the BackgroundTask hooks. doAction makes the blocking
 * server call, then onSuccess or onFail react on the activity's UI thread. The what field labels
 * every dialog and error text. Subclasses change what and doAction to reuse the same flow for
 * other records.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

import mci.cnectd.Profile.ProfileEditable;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

/**
 * Sends the changed profile fields of a contact (Params[i] = Values[i]). On success the edit
 * screen closes; on failure it stays open and shows the error.
 */
public class UpdateContactBackgroundTask extends BackgroundTask<RemoteResult> {
	/**
	 * Stored as a plain Context, although the constructor only accepts a ProfileEditable.
	 */
	protected Context AppContext;
	protected String ContactID;
	protected String[] Params;
	protected String[] Values;
	/** What is updated, in the texts the user sees. */
	protected String what = "Profile";

	public UpdateContactBackgroundTask(ProfileEditable AppContext, String ContactID, String[] Params, String[] Values) {
		this.AppContext = AppContext;
		this.ContactID = ContactID;
		this.Params = Params;
		this.Values = Values;
	}

	@Override
	public RemoteResult doAction() {
		return ConnectionManager.UpdateContact(AppContext, ContactID, Params, Values);
	}

	@Override
	public boolean hasProgressDialog() {
		return true;
	}

	@Override
	public boolean isCancelable() {
		return false;
	}

	@Override
	public String getDialogMessage() {
		return "Updating " + what + ". Please wait...";
	}

	@Override
	public void onSuccess(final RemoteResult UpdateResult, final Activity activity) {
		// A reply that is not a success and carries no message shows nothing, and the edit screen
		// stays open.
		if (UpdateResult.Success) {
			// finish is posted to the UI thread instead of being called directly from this
			// callback.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.finish();
				}
			});
		} else if (UpdateResult.ResultMessage != null) {
			showError(activity, UpdateResult.ResultMessage);
		}
	}

	@Override
	public void onFail(final Activity activity) {
		// With what set to "Group", this reads "There was an error updating the group."
		showError(activity, "There was an error updating the " + what.toLowerCase() + ".");
	}

	private void showError(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any exception from building or showing the dialog is dropped, so the error is
				// lost instead of crashing the app.
				try {
					HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
					builder.setMessage(message)
							.setCancelable(true)
							.setTitle("Update " + what + " Error");
					Dialog alert = builder.create();
					alert.show();
				} catch (Exception E) {
				}
			}
		});
	}

	@Override
	public void onCancel() {
	}

	@Override
	public String getDisplayName() {
		// Built from what, like the dialog message, so a subclass that sets what changes both
		// texts.
		return "Updating " + what + "...";
	}
}
