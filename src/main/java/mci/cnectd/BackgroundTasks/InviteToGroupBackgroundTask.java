/*
 * Invites a contact to a group by calling ConnectionManager.InviteToGroup with the contact ID,
 * group ID and Context stored at construction, then tells the user how it went. doAction returns
 * the RemoteResult. onSuccess shows a short toast when Success is set, and otherwise shows an
 * error dialog with the returned message. onFail shows a fixed error dialog. The task reports
 * itself as cancelable, but onCancel holds no cleanup.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

public class InviteToGroupBackgroundTask extends BackgroundTask<RemoteResult> {
		String ContactID;
		private String GroupID;
		Context AppContext;
		
		/**
		 * @return
		 * @see mci.cnectd.BackgroundTasks.BackgroundTask#isCancelable()
		 */
		public boolean isCancelable() {
			return true;
		}

		public InviteToGroupBackgroundTask(String ContactID,String GroupID, Context AppContext) {
			this.ContactID = ContactID;
			this.GroupID = GroupID;
			this.AppContext = AppContext;
		}

		/**
		 * 
		 * @see mci.cnectd.BackgroundTasks.BackgroundTask#onCancel()
		 */
		public void onCancel() {

		}

		/**
		 * @return
		 * @see mci.cnectd.BackgroundTasks.BackgroundTask#hasProgressDialog()
		 */
		public boolean hasProgressDialog() {
			return true;
		}

		/**
		 * @return
		 * @see mci.cnectd.BackgroundTasks.BackgroundTask#getDialogMessage()
		 */
		public String getDialogMessage() {
			return "Sending Invite. Please wait...";
		}

		/**
		 * @return
		 * @see mci.cnectd.BackgroundTasks.BackgroundTask#doAction()
		 */
		public RemoteResult doAction() {
			// All three values come straight from the constructor and are not checked here, so a
			// null ID reaches ConnectionManager unchanged.
			return ConnectionManager.InviteToGroup(AppContext,ContactID, GroupID);
		}

		/**
		 * @param activity
		 * @see mci.cnectd.BackgroundTasks.BackgroundTask#onFail(android.app.Activity)
		 */
		public void onFail(final Activity activity) {
			// runOnUiThread makes the dialog get built on the UI thread. Any exception thrown
			// while building or showing it is caught and dropped.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try{
						HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
						builder.setMessage("There was an error completing your invite to group request.")
								.setCancelable(true)
								.setTitle("Join Group Error");
						Dialog alert = builder.create();
						alert.show();
					} catch(Exception E){
						
					}
				}
			});
			
		}

		/**
		 * @param AddResult
		 * @param activity
		 * @see mci.cnectd.BackgroundTasks.BackgroundTask#onSuccess(java.lang.Object, android.app.Activity)
		 */
		public void onSuccess(final RemoteResult AddResult, final Activity activity) {
			// Unlike the generic post task, success here always ends in the same toast, and
			// ResultMessage is never shown, even when it is present.
			if(AddResult.Success){
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(activity.getApplicationContext(), "Request successfully sent.",Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			}
			else if(AddResult.ResultMessage!=null){
				// A failure with a non-null message shows that message in a dialog titled for the
				// invite. A null message produces no feedback.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try{
						HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
						builder.setMessage(AddResult.ResultMessage)
								.setCancelable(true)
								.setTitle("Invite to Group Error");
						Dialog alert = builder.create();
						alert.show();
						} catch(Exception E){
							
						}
					}
				});
			}
		}

		@Override
		public String getDisplayName() {
			return "Inviting to Group...";
		}

	}
