/*
 * Background task that fetches a contact's profile through ConnectionManager.GetProfile, using the
 * stored application context and contact ID. It runs without a progress dialog, can be cancelled,
 * does nothing extra on cancel, and on failure shows an error alert on the activity's UI thread.
 */
package mci.cnectd.ContactList;

import android.app.Activity;
import android.content.Context;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

import mci.cnectd.BackgroundTasks.BackgroundTask;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

abstract class RequestProfileBackgroundTask extends
		BackgroundTask<RemoteResult> {
	String MessageID;
	String ContactID;
	Context AppContext;

	public RequestProfileBackgroundTask(String MessageID, String ContactID, Context AppContext) {
		this.MessageID = MessageID;
		this.ContactID = ContactID;
		this.AppContext = AppContext;
	}
	@Override
	public RemoteResult doAction() {
		return ConnectionManager.GetProfile(AppContext, ContactID, true);
	}

	@Override
	public String getDialogMessage() {
		return "Responding. Please wait...";
	}

	@Override
	public boolean hasProgressDialog() {
		return false;
	}

	@Override
	public void onCancel() {
	}

	@Override
	public boolean isCancelable() {
		return true;
	}

	@Override
	public void onFail(final Activity activity) {
		// runOnUiThread makes sure the dialog is built on the UI thread, whichever thread calls
		// onFail.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
				builder.setMessage(
						"There was an error completing your profile request.")
						.setCancelable(true).setTitle("Request Profile Error");
				builder.create().show();
			}
		});
	}
}
