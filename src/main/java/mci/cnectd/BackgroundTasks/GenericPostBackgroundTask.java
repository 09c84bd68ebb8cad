/*
 * Sends a POST of name/value pairs to a URL given by the caller, using
 * ConnectionManager.submitGenericPost, and reports the outcome to the user. doAction makes the
 * network call and returns a RemoteResult. onSuccess reads that result's Success flag and
 * ResultMessage to choose between requerying the MainActivity, showing a dialog and showing a
 * toast. onFail shows a fixed error dialog. Every UI step goes through runOnUiThread, so dialogs
 * and toasts are built on the UI thread whichever thread calls the callback.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.cyvanix.android.activity.MainActivity;

import java.util.List;

import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.apache.http.NameValuePair;

public class GenericPostBackgroundTask extends BackgroundTask<RemoteResult> {
		private MainActivity contacts;
		private String urlLink;
		private List<NameValuePair> nameValuePairs;
		private String MessageID;

	/* (non-Javadoc)
		 * @see mci.cnectd.BackgroundTasks.BackgroundTask#isCancelable()
		 */
		@Override
		public boolean isCancelable() {
			return true;
		}

		public GenericPostBackgroundTask(MainActivity incontacts, String urlLink, List<NameValuePair> nameValuePairs, String MessageID) {
			contacts = incontacts;
			this.urlLink = urlLink;
			this.nameValuePairs = nameValuePairs;
			this.MessageID = MessageID;
		}

		@Override
		public RemoteResult doAction() {
			// The URL and pairs are passed on unchanged. How failures are reported depends on the
			// RemoteResult that submitGenericPost returns.
			return ConnectionManager.submitGenericPost(urlLink, nameValuePairs);
		}

		@Override
		public void onFail(final Activity activity) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					try{
						HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
						builder.setMessage("There was an error completing your request.")
								.setCancelable(true)
								.setTitle("Request Error");
						Dialog alert = builder.create();
						alert.show();
					}catch(Exception E){
						
					}
				}
			});
			
		}

		@Override
		public void onSuccess(final RemoteResult AddResult, final Activity activity) {
			// A successful result first calls requeryAll on the MainActivity given at
			// construction. It then picks the feedback: a non-blank ResultMessage goes into a
			// "Request Complete" dialog. A null message, or whitespace-only text such as "  ",
			// falls back to the generic toast.
			if(AddResult.Success){
				contacts.requeryAll();
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(AddResult.ResultMessage!=null && AddResult.ResultMessage.trim().length()>0){
							HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
							builder.setMessage(AddResult.ResultMessage)
									.setCancelable(true)
									.setTitle("Request Complete");
							Dialog alert = builder.create();
							alert.show();
						}else{
							Toast toast = Toast.makeText(activity.getApplicationContext(), "Request successfully sent.",Toast.LENGTH_SHORT);
							toast.show();
						}
					}
				});
			}
			else if(AddResult.ResultMessage!=null){
				// A failed result shows the returned message in an error dialog. A failed result
				// whose message is null gives no feedback at all.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try{
							HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
							builder.setMessage(AddResult.ResultMessage)
									.setCancelable(true)
									.setTitle("Request Error");
							Dialog alert = builder.create();
							alert.show();
						}catch(Exception E){
							
						}
					}
				});
			}
		}

		@Override
		public boolean hasProgressDialog() {
			return true;
		}

		@Override
		public String getDialogMessage() {
			return "Sending Request. Please wait...";
		}

		@Override
		public void onCancel() {
		}

		@Override
		public String getDisplayName() {
			return "Requesting";
		}

	}
