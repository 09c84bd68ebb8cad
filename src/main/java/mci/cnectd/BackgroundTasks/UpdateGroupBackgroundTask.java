package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

import mci.cnectd.Profile.ProfileEditable;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

/**
 * Sends a group's new fields (Params[i] = Values[i]). On success the edit screen closes; on
 * failure it stays open and shows the error.
 */
public class UpdateGroupBackgroundTask extends BackgroundTask<RemoteResult> {
	private Context AppContext;
	private String GroupID;
	private String[] Params;
	private String[] Values;

	public UpdateGroupBackgroundTask(ProfileEditable AppContext, String GroupID, String[] Params, String[] Values) {
		this.AppContext = AppContext;
		this.GroupID = GroupID;
		this.Params = Params;
		this.Values = Values;
	}

	@Override
	public RemoteResult doAction() {
		return ConnectionManager.UpdateGroup(AppContext, GroupID, Params, Values);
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
		return "Updating Group. Please wait...";
	}

	@Override
	public void onSuccess(final RemoteResult UpdateResult, final Activity activity) {
		if (UpdateResult.Success) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.finish();
				}
			});
		} else if (UpdateResult.ResultMessage != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
						builder.setMessage(UpdateResult.ResultMessage)
								.setCancelable(true)
								.setTitle("Update Group Error");
						Dialog alert = builder.create();
						alert.show();
					} catch (Exception E) {
					}
				}
			});
		}
	}

	@Override
	public void onFail(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
					builder.setMessage("There was an error updating the group.")
							.setCancelable(true)
							.setTitle("Update Group Error");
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
		return "Updating Group...";
	}
}
