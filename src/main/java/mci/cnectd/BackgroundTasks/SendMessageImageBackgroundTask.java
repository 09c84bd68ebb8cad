/*
 * Loads an image from a Uri, scales and compresses it to JPEG, and sends it Base64-encoded as an
 * IMAGE message to a contact or group. It works for any Activity, but the progress dialog and
 * finishing only apply to a Broadcast activity. Updating the conversation list only applies to a
 * ConversationActivity. onSuccess either marks the pending conversation item as failed and deletes
 * it, or logs an analytics event and, for a Broadcast, closes that screen.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cyvanix.android.activity.ConversationActivity;
import com.cyvanix.android.model.ConversationItem;
import com.cyvanix.android.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mci.cnectd.Base64;
import mci.cnectd.Broadcast.Broadcast;
import mci.cnectd.constants.Constants;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.json.JSONObject;

public class SendMessageImageBackgroundTask extends BackgroundTask<RemoteResult> {
	public static final String TAG = "cyvanix";
	Activity AppContext;
	String ToContact;
	String MessageType;
	boolean urlencode;
	private boolean isGroup;
	private String MessageID;
	/**
	 * Source of the image; it is read through the activity's ContentResolver.
	 */
	private Uri imageURI;

	@Override
	public boolean isCancelable() {
		return true;
	}

	public SendMessageImageBackgroundTask(
			Activity AppContext,
			String ToContact,
			boolean urlencode,
			boolean isGroup,
			String messageID,
			Uri tempUri
			) {
		this.AppContext = AppContext;
		this.ToContact = ToContact;
		this.MessageType = "IMAGE";
		this.urlencode = urlencode;
		this.isGroup = isGroup;
		this.MessageID = messageID;
		this.imageURI = tempUri;
	}

	@Override
	public RemoteResult doAction() {
		RemoteResult result = null;
		try {
			// Decoding is bounded by the big message image width and height constants; a null
			// bitmap is reported as not found.
			Bitmap tempSave = Common.decodeSampledBitmapFromFile(imageURI, AppContext.getContentResolver(), Constants._MESSAGE_IMAGE_BIG_MAX_WIDTH, Constants._MESSAGE_IMAGE_BIG_MAX_HEIGHT); 
			if (tempSave==null) return new RemoteResult(false, "Could not find image to send!");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// JPEG quality is 75; the bitmap is recycled only after its bytes are copied out, so
			// it must not be used after that point.
			tempSave.compress(Bitmap.CompressFormat.JPEG, 75, baos);
			byte[] dataB = baos.toByteArray();
			tempSave.recycle();
			String ImageString = Base64.encode(dataB);
			// Direct images go through the application context and group images through the
			// activity, both with URL encoding on.
			if (!isGroup) result = ConnectionManager.SendMessage(AppContext.getApplicationContext(), ToContact, ImageString, "IMAGE",
					true, MessageID);
			else result = ConnectionManager.SendGroupMessage(AppContext,
					ToContact, ImageString, "IMAGE", true, MessageID);

		} catch (FileNotFoundException e1) {
			// File and I/O errors become failure results with distinct messages instead of
			// propagating.
			e1.printStackTrace();
			return new RemoteResult(false,
					"Could not find image to send!");
		} catch (IOException e) {			
			e.printStackTrace();
			return new RemoteResult(false,
					"Could not access image to send!");
		}
		return result;
	}

	@Override
	public String getDialogMessage() {
		// Broadcast screens get their own wording; elsewhere, sending runs without a dialog.
		return ((AppContext instanceof Broadcast) ? "Sending Broadcast. Please wait..." : "Sending Message. Please wait...");
	}

	@Override
	public boolean hasProgressDialog() {
		return ((AppContext instanceof Broadcast));
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onFail(Activity activity) {
	}

	@Override
	public void onSuccess(final RemoteResult result, final Activity activity) {
		// Any non-null ResultMessage is treated as a failed send, whatever the value of Success.
		if (result.ResultMessage != null) {
			try{
				activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						try{
							Iterator<ConversationItem> iter = Common.getConversation(ToContact,isGroup,activity).conversationList.iterator();
							while (iter.hasNext()) {
								ConversationItem item = iter.next();
								// mark the pending message as failed and append the server's reason
								if (item.messageID.equals(MessageID) && (item.statu == ConversationItem.STATU_SENDING)) {
									item.statu = ConversationItem.STATU_FAILED;
									item.date=Common.tfdo.format(new Date())+(result.ResultMessage.trim().length()>0 ? "\n "+result.ResultMessage : "");
								}
							}
							// Only a ConversationActivity has an adapter to refresh; other
							// activities just keep the updated item.
							if(AppContext instanceof ConversationActivity) {
								ConversationActivity act = (ConversationActivity) AppContext;
								if(act.getmAdapter()!=null)act.getmAdapter().notifyDataSetChanged();
							}
						}catch(Exception e)
						{
						}
					}});
			}
			catch(Exception e)
			{
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Images pass an empty JSON object rather than message text.
					JSONObject messageJson = new JSONObject();
					if (AppContext instanceof ConversationActivity)((ConversationActivity) AppContext).deleteMessage(ToContact, isGroup, MessageID, messageJson);
				}
			});
		} 
		else{
			// The sender id is read from private preferences and may be null if none has been
			// saved.
			SharedPreferences sharedPref = AppContext.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = sharedPref.getString("UserID", null);

			Map<String,String> parameters = new HashMap<String,String>();
			parameters.put("FromUser", UserID);
			parameters.put("ToContact", ToContact);
			parameters.put("MessageID",  MessageID );
			parameters.put("GroupMessage",  isGroup+"" );
			if(isGroup) {
				Common.logFlurryEvent("SendGroupMessage"+MessageType, parameters);
			}
			else {
				Common.logFlurryEvent("SendMessage"+MessageType, parameters);
			}
			// A broadcast screen closes only after a send with no error message.
			if (AppContext instanceof Broadcast) {
				AppContext.finish();
			}
		}

	}

	@Override
	public String getDisplayName() {
		return "Sending Image...";
	}

}
