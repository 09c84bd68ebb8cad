/*
 * Abstract base for fetching a contact's or a group's profile behind a progress dialog, with the
 * success handling left to subclasses. doAction calls ConnectionManager.GetGroupProfile when
 * isGroup is set and GetProfile otherwise, passing true as the last argument in both cases. onFail
 * shows a fixed error dialog on the UI thread.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

public abstract class RequestProfileBackgroundTask extends BackgroundTask<RemoteResult> {
		String MessageID;
		String ContactID;
		Context AppContext;
		/**
		 * Selects the group or the contact lookup in doAction. When it is true, ContactID is
		 * passed as the group's ID.
		 */
		boolean isGroup;
		/**
		 * @return
		 * @see mci.cnectd.BackgroundTasks.BackgroundTask#isCancelable()
		 */
		public boolean isCancelable() {
			return true;
		}

		public RequestProfileBackgroundTask(String MessageID, String ContactID, boolean isGroup, Context AppContext) {
			this.MessageID = MessageID;
			this.ContactID = ContactID;
			this.AppContext = AppContext;
			this.isGroup = isGroup;
		}

		/**
		 * @return
		 * @see mci.cnectd.BackgroundTasks.BackgroundTask#doAction()
		 */
		public RemoteResult doAction() {
			return isGroup ? ConnectionManager.GetGroupProfile(AppContext, ContactID, true) : ConnectionManager.GetProfile(AppContext, ContactID, true);
		}

		
		/**
		 * @return
		 * @see mci.cnectd.BackgroundTasks.BackgroundTask#getDialogMessage()
		 */
		public String getDialogMessage() {
			return "Fetching profile. Please wait...";
		}

		/**
		 * @return
		 * @see mci.cnectd.BackgroundTasks.BackgroundTask#hasProgressDialog()
		 */
		public boolean hasProgressDialog() {
			return true;
		}
		
		public void onCancel() {

		}

		public void onFail(final Activity activity) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Any exception thrown while building or showing the dialog is caught and
					// dropped, so onFail itself does not throw from here.
					try{
						HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
						builder.setMessage("There was an error completing your profile request.")
								.setCancelable(true)
								.setTitle("Request Profile Error");
						Dialog alert = builder.create();
						alert.show();
					}catch(Exception E){
						
					}
				}
			});
			
		}
	}
