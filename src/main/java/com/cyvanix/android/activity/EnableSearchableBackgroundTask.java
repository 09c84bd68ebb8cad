/*
 * Sets whether the user can be found by others. doAction gets coordinates from
 * SearchNearbyBackgroundTask.UpdateLocationNoGPS and sends them with the flag through
 * ConnectionManager.SetSearchable. onSuccess shows a toast on success, or an error dialog with the
 * result message. The task is cancelable and shows a progress dialog whose text follows the flag.
 */
package com.cyvanix.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

import mci.cnectd.BackgroundTasks.BackgroundTask;
import mci.cnectd.BackgroundTasks.GPSObject;
import mci.cnectd.BackgroundTasks.SearchNearbyBackgroundTask;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

public class EnableSearchableBackgroundTask  extends BackgroundTask<RemoteResult>{

	/**
	 * Serves as the context for both the location lookup and the remote call.
	 */
	private Activity AppContext;
	private boolean enable;

	public EnableSearchableBackgroundTask(boolean enable, Activity appContext){
		this.AppContext = appContext;
		this.enable = enable;
	}

	@Override
	public RemoteResult doAction() {
		GPSObject gps = SearchNearbyBackgroundTask.UpdateLocationNoGPS(AppContext);
		return ConnectionManager.SetSearchable(AppContext, enable, gps.getGPS_lat(), gps.getGPS_long());
	}

	@Override
	public boolean isCancelable() {
		return true;
	}

	@Override
	public void onSuccess(RemoteResult SearchResult, final Activity activity) {
		try {
			// A failed result with a null ResultMessage shows nothing.
			if (SearchResult.Success) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(activity, enable? "Find Friends Enabled" : "Find Friends Disabled", Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			} else {
				if (SearchResult.ResultMessage != null) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
								builder.setMessage(SearchResult.ResultMessage).setCancelable(true).setTitle("Enable Searchable Error");
								AlertDialog alertdialog = builder.create();
								alertdialog.show();
							} catch (Exception e) { }
						}
					});
				}
			}
		} catch (Exception e) {
			// Any exception while handling the result, including one from a null result, is
			// printed and not rethrown.
			e.printStackTrace();
		}

	}

	@Override
	public void onFail(Activity activity) {
	}

	@Override
	public void onCancel() {
	}
	
	@Override
	public String getDialogMessage() {
		return enable ? "Enabling Find Friends" : "Disabling Find Friends"; 
	}	

	@Override
	public String getDisplayName() {
		return enable ? "Enabling Find Friends" : "Disabling Find Friends"; 
	}
	
	@Override
	public boolean hasProgressDialog() {
		return true;
	}

}
