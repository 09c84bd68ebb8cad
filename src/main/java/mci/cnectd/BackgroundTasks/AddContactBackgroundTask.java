/*
 * Adds one or more contacts, or joins a group, on a background thread, then reports the outcome to
 * the activity that started it. The ID string is split on commas in the constructor; more than one
 * part switches on multiple mode, where doAction adds each ID in turn and stops at the first
 * failure. The counter and ContactID fields written by doAction are read afterwards by the dialog
 * text, the progress text and onSuccess, so they always describe the last contact attempted.
 * Dialogs and toasts are posted to the UI thread because the callbacks run on the task's own
 * thread.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

import mci.cnectd.ContactList.SearchContactList;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

public class AddContactBackgroundTask extends BackgroundTask<RemoteResult> {

	/**
	 * The ID currently being added; in multiple mode doAction overwrites it with each entry of
	 * cids, so afterwards it holds the last ID attempted, untrimmed.
	 */
	String ContactID;
	private boolean multiple = false;
	/**
	 * Zero-based index into cids of the contact being added; messages show it as counter + 1.
	 */
	private int counter = 0;
	private String[] cids;
	Context AppContext;
	private boolean isGroup;

	public AddContactBackgroundTask(String ContactID, Context ApplicationContext, boolean joingrp) {
		// Example: "a,b,c" gives multiple = true, cids = ["a","b","c"] and ContactID = "a", so the
		// first dialog reads "Adding Multiple Contacts 1/3"; a string without a comma stays in
		// single mode.
		if (ContactID.contains(",")) {
			multiple = true;
			cids = ContactID.split(",");
			this.ContactID = cids[0];
		}
		else
			this.ContactID = ContactID;
		
		this.AppContext = ApplicationContext;
		isGroup = joingrp;
	}

	@Override
	public boolean isCancelable() {
		return false;
	}

	@Override
	public void onCancel() {
	}

	@Override
	public boolean hasProgressDialog() {
		return true;
	}

	@Override
	public String getDialogMessage() {
		if (isGroup)
			return "Joining Group. Please wait...";
		else 
			if (multiple)
				return "Adding Multiple Contacts " + (counter + 1)+"/"+cids.length + ". Please wait.....";
			else
				return "Adding Contact " +ContactID + ". Please wait.....";
	}

	@Override
	public RemoteResult doAction() {
		if (isGroup)
			return ConnectionManager.AddGroup(AppContext, ContactID.trim());
		else {
			if (multiple) {
				RemoteResult lastResult = null;
				// A break leaves counter on the failing index; if every add succeeds, counter ends
				// at cids.length.
				for (counter = 0; counter < cids.length; counter++) {
					ContactID = cids[counter];
					// Refreshes the progress dialog with getDialogMessage, which reads the counter
					// just set.
					updateProgress();
					lastResult = ConnectionManager.AddContact(AppContext, ContactID.trim());
					if (!lastResult.Success)
						break;
				}
				
				// This is the first failing result, or the last result when all succeed.
				return lastResult;
			}
			else
				return ConnectionManager.AddContact(AppContext, ContactID.trim());
		}
	}

	@Override
	public void onFail(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				try {
					HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
					if (isGroup)
						builder.setMessage("There was an error completing your join group request.")
								.setCancelable(true)
								.setTitle("Join Group Error");
					else
						builder.setMessage("There was an error completing your add contact request.")
									.setCancelable(true)
									.setTitle("Add Contact Error");
	
					builder.create().show();
				} catch (Exception e) {
				}

			}
		});
		
	}

	@Override
	public void onSuccess(final RemoteResult AddResult, final Activity activity) {
		// A result whose Success is false and whose ResultMessage is null produces no message at
		// all.
		if (AddResult.Success) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					/*
					 * show a toast saying that the request has been sent
					 */
					Toast toast;
					if (multiple) {
						toast = Toast.makeText(activity.getApplicationContext(), cids.length+" add contact requests sent."
							, Toast.LENGTH_SHORT);						
					} else {
						toast = Toast.makeText(
								activity.getApplicationContext(),
								"Request successfully sent."
								, Toast.LENGTH_SHORT);

					}

					toast.show();
					if (multiple) {							
						if (activity != null && !activity.isFinishing()) {
							if (activity instanceof SearchContactList)
								((SearchContactList)activity).disableSelectedUsers();
						}
					}
					else {
						if (activity != null && !activity.isFinishing()) {
							if (activity instanceof SearchContactList)
								((SearchContactList)activity).disableSelectedUsers(ContactID);
						}						
					}
				}
			});
			
		} else {
			if (AddResult.ResultMessage != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					try {
						HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
						if (isGroup)
							builder.setMessage(AddResult.ResultMessage)
									.setCancelable(true)
									.setTitle("Join Group Error");
						else {
							// Example: with cids ["a","b","c"] and a failure on "b", counter is 1,
							// so the message names contact 2/3 (b).
							if (multiple)
								builder.setMessage("An error occurred while adding contact " + 
										(counter + 1)+"/"+cids.length + " ("+ContactID+"). The error returned was:" +
										AddResult.ResultMessage)
										.setCancelable(true)
										.setTitle("Add Contact Error");
							else
								builder.setMessage(AddResult.ResultMessage)
										.setCancelable(true)
										.setTitle("Add Contact Error");
						}
	
						builder.create().show();
					} catch (Exception e) {
					}
					}
				});
			}

		}

	}

	@Override
	public String getDisplayName() {
		if (isGroup)
			return "Joining Group...";
		else {
			if (multiple)
				return "Adding Multiple Contacts " + (counter + 1) + "/" +cids.length+ "...";
			else
				return "Adding Contact " +ContactID + "...";
		}
	}
}
