/*
 * Runs a remote search for contacts and groups by SearchString, passing ContactsOnly and
 * GroupsOnly through as filters. On a successful result whose JSON holds a Contacts array, it
 * starts the activity for action "mci.cnectd.SEARCHCONTACTLIST". That activity receives the raw
 * JSON, the search string, both flags and SEARCH_NAME as the search type. An unsuccessful result
 * that carries a message is shown in a dialog.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

import mci.cnectd.ContactList.SearchContactList;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.json.JSONObject;

public class SearchContactBackgroundTask extends BackgroundTask<RemoteResult> {
	String SearchString;
	Context AppContext;
	private boolean ContactsOnly;
	private boolean GroupsOnly;
	
	public SearchContactBackgroundTask(String SearchString, Context AppContext, boolean ContactsOnly, boolean GroupsOnly)
	{
		this.SearchString = SearchString;
		this.AppContext = AppContext;
		this.ContactsOnly = ContactsOnly;
		this.GroupsOnly = GroupsOnly;
	}
		
	@Override
	public boolean isCancelable() {
		return true;
	}

	@Override
	public RemoteResult doAction() {
		// The third argument is always passed as null.
		return ConnectionManager.SearchContact(AppContext, SearchString, null, ContactsOnly, GroupsOnly);
	}

	@Override
	public String getDialogMessage() {
		return "Searching. Please wait...";
	}

	@Override
	public boolean hasProgressDialog() {
		return true;
	}

	@Override
	public void onCancel() {
		
	}

	@Override
	public void onFail(final Activity activity) {
		// Unlike onSuccess, this builds and shows the dialog on the calling thread; exceptions are
		// ignored.
		try{
		HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
		builder.setMessage("There was an error completing your request.")
				.setCancelable(true).setTitle("Error");

		builder.create().show();
		}catch(Exception ex){}
	}

	@Override
	public void onSuccess(RemoteResult SearchResult, Activity activity) {
		try
		{
			
			// An unsuccessful result with a null message shows nothing.
			if(SearchResult.Success)
			{
				JSONObject searchResultJson = new JSONObject(SearchResult.ResultMessage);
				
				// throws if the response holds no contact list
				searchResultJson.getJSONArray("Contacts");
					
				Intent i = new Intent("mci.cnectd.SEARCHCONTACTLIST");
				// The raw response string is handed over; the parsed object is used only for the
				// check above.
				i.putExtra("json", SearchResult.ResultMessage);
				i.putExtra("ContactIDSearch", SearchString);
				i.putExtra("ContactsOnly", ContactsOnly);
				i.putExtra("GroupsOnly", GroupsOnly);
				i.putExtra("SearchType", SearchContactList.SEARCH_NAME);
				
				activity.startActivity(i);
			}
			else if(SearchResult.ResultMessage != null)
			{
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						try{
						HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
						builder.setMessage(SearchResult.ResultMessage)
								.setCancelable(true).setTitle("Add Contact Error");

						builder.create().show();
						}catch(Exception ex){}
					}
					
				});
			}
		}
		catch(Exception ex)
		{
			// A parse error or a missing Contacts array lands here and is only printed, so no list
			// is opened.
			ex.printStackTrace();
		}
	}

	@Override
	public String getDisplayName() {
		return "Searching...";
	}

}
