/*
 * Gathers the ids of a list of Facebook friends into one comma-separated string on a background
 * thread and sends it to the server as a friend search. On success it opens the contact-list
 * search screen with the returned JSON; otherwise it shows an error dialog. The counter and
 * searching fields are written by doAction and read by getDialogMessage, so the progress text
 * follows the loop and then changes once the server call starts. When the context is an
 * FBActivity, that screen is finished after a successful search or when an error dialog is
 * cancelled.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.cyvanix.android.activity.FBActivity;
import com.facebook.GraphUser;

import java.util.ArrayList;
import java.util.List;

import mci.cnectd.ContactList.SearchContactList;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

public class SearchFacebookBackgroundTask extends BackgroundTask<RemoteResult> {
	@Override
	public boolean isCancelable() {
		return true;
	}

	private static final String TAG = "cyvanix";
	/**
	 * Used for the server call and the contacts queries, and finished after the search when it is
	 * an FBActivity.
	 */
	Context AppContext;
	private List<GraphUser> users;
	/**
	 * Counts friends handled in doAction, or email rows in getNameEmailDetails; shown in the
	 * progress message.
	 */
	private int counter=0;
	/**
	 * True while ids are being gathered; cleared just before the server call so the dialog
	 * switches to its second message.
	 */
	private boolean searching=true;

	public SearchFacebookBackgroundTask(Context AppContext,List<GraphUser> users) {
		this.AppContext = AppContext;
		this.users=users;
	}


	@Override
	public RemoteResult doAction() {
		RemoteResult result = null;
		// A null list fails at once without contacting the server.
		if(users==null) result = new RemoteResult(false, "An error occurred while searching. The search failed.");
		else {
			StringBuilder frList=null;
			try {
				for(int i=0;i<users.size();i++){
					GraphUser friend = users.get(i);
					String id = friend.getId();
					// Null or blank ids are skipped, but counter still advances below, so the
					// dialog counts every friend. Example: ids "10", " " and "12" give "10,12"
					// with counter at 3.
					if(id!=null && id.trim().length()>0) {
						if(frList==null) frList = new StringBuilder(id);
						else {
							frList.append(",");
							frList.append(id);
						}
					}
					counter++;
					updateProgress();
				}
				// With no usable ids the search still runs, sending an empty string.
				if(frList==null) frList = new StringBuilder("");
				searching=false;
				// search type 2: Facebook friends
				result = ConnectionManager.SearchEmails(AppContext,frList.toString(),2);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including one from the server call, becomes a failure result that
				// carries the exception message.
				result = new RemoteResult(false, "An error occurred while searching : "+e.getMessage());
			}
		}
		return result;
	}

	@Override
	public void onFail(Activity activity) {
		try{
			HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(
					activity);
			builder.setMessage("There was an error completing your request.")
			.setCancelable(true).setTitle("Error");
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog closes the Facebook screen as well.
					if (AppContext instanceof FBActivity) {
						((FBActivity) AppContext).finish();
					}
				}
			});
			builder.create().show();
		}catch (Exception e) {}
	}

	@Override
	public void onSuccess(final RemoteResult SearchResult, final Activity activity) {

		try {
			// The raw result message is passed on as the "json" extra, together with the Facebook
			// flag and list type.
			if (SearchResult.Success) {

				Intent i = new Intent("mci.cnectd.SEARCHCONTACTLIST");
				i.putExtra("json", SearchResult.ResultMessage);
				i.putExtra("FacebookList", true);
				i.putExtra("SearchType", SearchContactList.FACEBOOK_LIST);

				activity.startActivity(i);

				if (AppContext instanceof FBActivity) {
					((FBActivity) AppContext).finish();
				}
			}
			else if (SearchResult.ResultMessage!=null) {
				// Runs the dialog on the activity's UI thread.
				activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						try{
							HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(
									activity);
							builder.setMessage(SearchResult.ResultMessage)
							.setCancelable(true).setTitle("Add Contact Error");
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									if (AppContext instanceof FBActivity) {
										((FBActivity) AppContext).finish();
									}
								}
							});
							builder.create().show();
						}catch (Exception e) {}
					}


				});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean hasProgressDialog() {
		return true;
	}

	@Override
	public void onCancel() {
	}

	@Override
	public String getDisplayName() {

		return "Searching...";
	}

	/**
	 * Queries every contact and then, for each one, its email rows by contact id. It returns the
	 * addresses in cursor order and calls updateProgress for each email row.
	 */
	public ArrayList<String> getNameEmailDetails() {
		ArrayList<String> emails = new ArrayList<String>();

		ContentResolver cr = AppContext.getContentResolver();
		Cursor cur = cr
				.query(ContactsContract.Contacts.CONTENT_URI,
						null, null, null, null);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String id = cur.getString(cur
						.getColumnIndex(ContactsContract.Contacts._ID));
				Cursor emailCur = cr
						.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID
								+ " = ?",
								new String[] { id }, null);
				while (emailCur
						.moveToNext()) {
					emailCur
							.getString(emailCur
									.getColumnIndex("display_name"));
					String email = emailCur
							.getString(emailCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					// Keeps only addresses longer than three characters after trimming; counter
					// advances for every row, kept or not.
					if (email != null
							&& email.trim().length() > 3) {
						emails.add(email);

					}
					counter++;
					updateProgress();
				}
				// Each per-contact email cursor is closed once its rows are read.
				emailCur
				.close();
			}

		}

		return emails;
	}

	@Override
	public String getDialogMessage() {

		// While ids are being gathered the message shows the running count; after that it shows
		// the waiting text.
		return searching ? "Processing. Found "+ counter +" contacts. Please wait..." : "Searching for matching contacts. Please wait...";


	}

}
