/*
 * Fetches the licence data from the server on a cancelable background task with a progress dialog.
 * On success, it starts the activity for the "mci.cyvanix.SEARCHLICENCES" action and passes the
 * response JSON in the "json" extra. An exception shows a generic error dialog.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.content.Intent;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

public class FetchLicences extends BackgroundTask<RemoteResult> {
	
	Activity contacts;
	
	@Override
	public boolean isCancelable() {
		return true;
	}
	
	public FetchLicences(Activity contactList) {
		contacts = contactList;
		
	}

	@Override
	public void onCancel() {

	}

	@Override
	public String getDialogMessage() {
		return "Fetching licences...";
	}

	@Override
	public boolean hasProgressDialog() {
		return true;
	}

	@Override
	public RemoteResult doAction() {
		// The activity passed to the constructor is used for the request, not the one given to the
		// callbacks.
		RemoteResult rr = ConnectionManager.fetchLicences(contacts);
		return rr;
	}

	@Override
	public void onSuccess(RemoteResult LicenceResult, final Activity activity) {
		// A result with Success false starts nothing and shows no error.
		if (LicenceResult.Success) {
			Intent intent = new Intent("mci.cyvanix.SEARCHLICENCES");
			intent.putExtra("json", LicenceResult.ResultMessage);
			activity.startActivity(intent);
		}

	}

	@Override
	public void onFail(final Activity activity) {
		try {
			HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
			builder.setMessage("There was an error completing your request.")
					.setCancelable(true)
					.setTitle("Error");

			builder.create().show();
		} catch (Exception e) {
		}
	}

	@Override
	public String getDisplayName() {
		return "Fetching licences...";
	}

}
