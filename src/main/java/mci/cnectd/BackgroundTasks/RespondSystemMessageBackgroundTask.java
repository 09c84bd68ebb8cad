/*
 * Abstract task that accepts or declines a system message about a single id: an add-contact
 * request, a group join request or a group invitation. Accepting calls the matching
 * ConnectionManager add method and declining calls the delete method; the server's RemoteResult is
 * returned unchanged.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.content.Context;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

import mci.cnectd.constants.Constants;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

public abstract class RespondSystemMessageBackgroundTask extends BackgroundTask<RemoteResult> {
	/**
	 * Kept for subclasses; doAction does not read it.
	 */
	protected String MessageID;
	private boolean Accept;
	protected Context AppContext;
	private int MessageType;
	private String ContactID;
	
	public RespondSystemMessageBackgroundTask(String MessageID, String ContactID, int MessageType, boolean Accept, Context AppContext)
	{
		this.MessageID = MessageID;
		this.Accept = Accept;
		this.AppContext = AppContext;
		this.MessageType =MessageType;
		this.ContactID = ContactID;
	}
	
	@Override
	public boolean isCancelable() {
		return true;
	}

	@Override
	public RemoteResult doAction() {
		RemoteResult result = null;
		// Message types not listed fall out of the switch and return null.
		switch(MessageType)
		{
		// add contact request
		case Constants._ADDCONTACT_REQUEST_MESSAGETYPE:
			// Accepting adds ContactID as a contact; declining deletes that contact.
			if(Accept) result = ConnectionManager.AddContact(AppContext, ContactID);
			else result = ConnectionManager.DeleteContact(AppContext, ContactID); 
			break;
		
		// group membership request
		case Constants._JOIN_GROUP_MESSAGETYPE:
			// For both group message types, ContactID is the value passed as the group id, so
			// these two cases make the same calls.
			if(Accept) result = ConnectionManager.AddGroup(AppContext, ContactID);
			else result = ConnectionManager.DeleteGroup(AppContext, ContactID);
			break;
		
		// group invitation
		case Constants._INVITED_TO_GROUP_MESSAGETYPE:
			if(Accept) result = ConnectionManager.AddGroup(AppContext, ContactID);
			else result = ConnectionManager.DeleteGroup(AppContext, ContactID);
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
