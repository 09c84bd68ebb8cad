/*
 * Sends one chat message for a ConversationActivity, either over the push service's TCP channel or
 * over HTTP through ConnectionManager. Direct messages try TCP first when it is allowed, and
 * register the message with the activity's timed resend map before the attempt. If TCP is not
 * used, or the push send fails, the entry is removed and the message goes over HTTP. Group
 * messages always use HTTP. onSuccess then either marks the pending conversation item as failed
 * and deletes it through the activity, or logs an analytics event recording how the message was
 * sent.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cyvanix.android.activity.ConversationActivity;
import com.cyvanix.android.model.ConversationItem;
import com.cyvanix.android.utils.Common;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mci.cnectd.PushService.PushService;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageBackgroundTask extends BackgroundTask<RemoteResult> {
	public static final String TAG = "cyvanix";
	ConversationActivity AppContext;
	String ToContact;
	String MessageString;
	String MessageType;
	boolean urlencode;
	private boolean isGroup;
	private String DisplayName;
	private String MessageID;
	/**
	 * Caller's permission to try the TCP path; also reported in the analytics event.
	 */
	private boolean canSendOnTCP;
	private boolean wasSentOnTCP;
	/**
	 * Set when the message went over HTTP; reported in the analytics event.
	 */
	private boolean httpSend;

	@Override
	public boolean isCancelable() {
		return true;
	}

	public SendMessageBackgroundTask(ConversationActivity AppContext,
			String ToContact, String Message, String messageType,
			boolean urlencode, boolean isGroup, String displayName,
			String messageID, boolean attemptToSendOnTCP) {
		this.AppContext = AppContext;
		this.ToContact = ToContact;
		this.MessageString = Message;
		this.MessageType = messageType;
		this.urlencode = urlencode;
		this.isGroup = isGroup;
		this.DisplayName = displayName;
		this.MessageID = messageID;
		this.canSendOnTCP = attemptToSendOnTCP;
		this.httpSend = false;
	}

	@Override
	public RemoteResult doAction() {
		// Text longer than 3000 characters is cut, but images are not. Example: a 3500-character
		// text becomes the first 3000 characters plus " ... ", 3005 in all.
		if (!MessageType.equalsIgnoreCase("IMAGE")
				&& MessageString.length() > 3000) {
			MessageString = MessageString.substring(0, 3000) + " ... ";
		}
		RemoteResult result = null;
		if (!isGroup) {
			// The message is registered before the push attempt, so the resend map already holds
			// it when the send is made.
			if (canSendOnTCP)
				AppContext.addToTimedMessageSendMap(ToContact, MessageString,
						MessageType, urlencode, isGroup, DisplayName, MessageID);
			if (canSendOnTCP
					&& PushService.sendMessage(AppContext.getApplicationContext(), MessageID,
							MessageString, ToContact, DisplayName)) {
				// After a successful push send, a timed resend is started for the message.
				AppContext.startTimedResend(ToContact, MessageString,
						MessageType, urlencode, isGroup, DisplayName, MessageID);
				// The TCP path yields a null message, so onSuccess takes the logging branch.
				result = new RemoteResult(true, null);
			} else {

				// Reached when TCP was not allowed or the push send failed; the timed entry is
				// dropped so that only the HTTP send goes out.
				AppContext.removeFromTimedMessageSendMap(MessageID);
				httpSend = true;
				result = ConnectionManager.SendMessage(AppContext, ToContact,
						MessageString, MessageType, urlencode, MessageID);
			}
		} else {
			httpSend = true;
			result = ConnectionManager.SendGroupMessage(AppContext, ToContact,
					MessageString, MessageType, urlencode, MessageID);
		}
		return result;
	}

	@Override
	public String getDialogMessage() {
		return "Sending Message. Please wait...";
	}

	@Override
	public boolean hasProgressDialog() {
		return false;
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onFail(Activity activity) {
	}

	@Override
	public void onSuccess(final RemoteResult result, final Activity activity) {
		// Branches on ResultMessage alone, not on Success; any non-null message counts as a failed
		// send.
		if (result.ResultMessage != null) {
			try {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Iterator<ConversationItem> iter = Common
									.getConversation(ToContact, isGroup,
											activity).conversationList
									.iterator();
							while (iter.hasNext()) {
								ConversationItem item = iter.next();
								// mark the pending message as failed and append the server's reason
								if (item.messageID.equals(MessageID)
										&& (item.statu == ConversationItem.STATU_SENDING)) {
									item.statu = ConversationItem.STATU_FAILED;
									item.date = Common.tfdo.format(new Date())
											+ (result.ResultMessage.trim()
													.length() > 0 ? "\n "
													+ result.ResultMessage : "");
								}
							}
							// The adapter is refreshed so the failed state appears in the list.
							if (AppContext.getmAdapter() != null)
								AppContext.getmAdapter().notifyDataSetChanged();
						} catch (Exception e) {
						}
					}
				});
			} catch (Exception e) {
			}
			// Posted after the status update, so it runs on the UI thread after it.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					JSONObject messageJson = null;

					// For text messages the original text is wrapped as {"Message": text}; images
					// and locations pass null.
					if (!(MessageType.equalsIgnoreCase("IMAGE") || MessageType
							.equalsIgnoreCase("LOCATION")))
					{
						messageJson = new JSONObject();
						try {
							messageJson.put("Message", MessageString);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					AppContext.deleteMessage(ToContact, isGroup, MessageID,
							messageJson);
				}
			});
		} 
		else{
			// The sender id comes from private preferences and may be null if none has been saved.
			SharedPreferences sharedPref = AppContext.getSharedPreferences(
					"cyvanix", Context.MODE_PRIVATE);
			String UserID = sharedPref.getString("UserID", null);

			Map<String,String> parameters = new HashMap<String,String>();
			parameters.put("FromUser", UserID);
			parameters.put("ToContact", ToContact);
			parameters.put("MessageID",  MessageID );
			parameters.put("GroupMessage",  isGroup+"" );
			parameters.put("AttemptToSendOnTCP",  canSendOnTCP+"" );
			parameters.put("SentOverHTTP",  httpSend+"" );
			// The event name joins the send kind and message type, for example "SendMessageTEXT"
			// if the type is "TEXT".
			if(isGroup)Common.logFlurryEvent("SendGroupMessage"+MessageType, parameters);
			else Common.logFlurryEvent("SendMessage"+MessageType, parameters);
		}

	}

	@Override
	public String getDisplayName() {
		return "Sending Message...";
	}

}
