/*
 * Abstract task that answers a group system message: either a request by ContactID to join
 * GroupID, or an invitation to GroupID. Accepting adds the member or the group through
 * ConnectionManager, and declining deletes it instead; the server's RemoteResult is returned as
 * is.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.content.Context;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

import mci.cnectd.constants.Constants;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

public abstract class RespondGroupSystemMessageBackgroundTask extends BackgroundTask<RemoteResult> {
	/**
	 * Kept for subclasses; doAction does not read it.
	 */
	protected String MessageID;
	private boolean Accept;
	private String GroupID;
	protected Context AppContext;
	private int MessageType;
	private String ContactID;
	
	public RespondGroupSystemMessageBackgroundTask(String MessageID, String ContactID, String GroupID, int MessageType, boolean Accept, Context AppContext)
	{
		this.MessageID = MessageID;
		this.Accept = Accept;
		this.AppContext = AppContext;
		this.MessageType =MessageType;
		this.ContactID = ContactID;
		// GroupID is trimmed once here, so a null GroupID throws at construction.
		this.GroupID = GroupID.trim();
	}
	
	
	@Override
	public boolean isCancelable() {
		return true;
	}

	@Override
	public RemoteResult doAction() {
		RemoteResult result = null;
		// Any other message type leaves result null, and that null is returned.
		switch(MessageType)
		{
		// group membership request
		case Constants._JOIN_GROUP_MESSAGETYPE:
			if(Accept) result = ConnectionManager.AddGroupMember(AppContext, GroupID, ContactID);
			else result = ConnectionManager.DeleteGroupMember(AppContext, GroupID, ContactID); 
			break;
		
		// group invitation
		case Constants._INVITED_TO_GROUP_MESSAGETYPE:
			if(Accept) result = ConnectionManager.AddGroup(AppContext, GroupID);
			else result = ConnectionManager.DeleteGroup(AppContext, GroupID);
			break;
		}

		return result;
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
	public void onFail(final Activity activity) {
		// The dialog is shown on the activity's UI thread, and any exception while building or
		// showing it is ignored.
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				try{
				HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
				builder.setMessage("There was an error completing your add contact request.")
						.setCancelable(true).setTitle("Add Contact Error");

				builder.create().show();
				}catch(Exception ex){}
			}
			
		});

	}	

}
