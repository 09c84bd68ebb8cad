/*
 * Turns message encryption on or off on the server, then rewrites every stored message to match.
 * The user's credentials are read from the "cyvanix" preferences. Disabling posts SetEncryptionKey
 * with Remove=Y and then decrypts the stored messages that are flagged encrypted. Enabling posts
 * CreateEncryptionKey, sends the returned key back through SetEncryptionKey, saves it, and then
 * encrypts the stored messages that are not flagged. onSuccess updates the saved keys afterwards.
 * For a disable, the stored key stays readable until after the decrypt loop has finished. Each
 * message is rewritten as a whole JSON string in the MessageJSON column, looked up by MessageID.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.cyvanix.android.utils.Common;

import java.net.URLDecoder;
import java.util.ArrayList;

import mci.cnectd.constants.Constants;
import mci.cnectd.db.CyvanixDataProvider;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EncryptionBackgroundTask extends BackgroundTask<RemoteResult> {

	/**
	 * True means disable; the constructor sets it and it chooses every branch and message.
	 */
	private boolean remove = false;
	private Activity mActivity;
	/**
	 * The URL-decoded key from CreateEncryptionKey; doAction sets it and onSuccess saves it again.
	 */
	private String encryptKey;

	public EncryptionBackgroundTask(boolean disable, Activity contacts) {
		remove = disable;
		mActivity = contacts;
	}

	@Override
	public boolean isCancelable() {
		return false;
	}

	@Override
	public void onCancel() {
		
	}

	@Override
	public String getDialogMessage() {
		return remove ? "Disabling Encryption" : "Enabling Encryption";
	}

	@Override
	public boolean hasProgressDialog() {
		return true;
	}

	@Override
	public RemoteResult doAction() {
		RemoteResult EncryptResult = null;
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// Missing preferences give null, and null is sent as the value of the parameter.
		SharedPreferences settings = mActivity.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
		String UserID = settings.getString("UserID",null);
		String Password = settings.getString("Password",null);
		
		nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
		nameValuePairs.add(new BasicNameValuePair("Password",Password));		
		nameValuePairs.add(new BasicNameValuePair("Platform", ConnectionManager.Platform));
		nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

		if (remove) { /* Disable Encryption */
			nameValuePairs.add(new BasicNameValuePair("Remove", "Y"));
			// If this post fails, no messages are touched and the failed result is returned.
			EncryptResult = ConnectionManager.submitGenericPost(ConnectionManager.HOST + "SetEncryptionKey", nameValuePairs);
			if (EncryptResult.Success) {
				/*
				 * need to now decrypt all messages
				 */
				Cursor cur = mActivity.getContentResolver().query(CyvanixDataProvider.MESSAGES_URI,
		        		new String[] { "MessageID",
		        				   	"MessageJSON",
		        		},
		        		null,                        // Return all rows
		        		null, null);
		        // The query has no selection, so every stored message is visited.
		        while (cur.moveToNext())
		        {
		        	try {
		        		JSONObject MessageJSON = new JSONObject(cur.getString(1));
		        		String MessageID = cur.getString(0);
		        		boolean encrypted = MessageJSON.optBoolean("encrypted", false);
						// Messages without an "encrypted" field count as not encrypted and are
						// skipped.
						if (encrypted) {
							int MessageType = MessageJSON.getInt("MessageType"); 
		        			ContentValues values = null;
		        			String selection = null;
		        			String[] selectionArgs = null;

		        			/* messages that need to be decrypted - type 1 or 2 , message. Type 3 - message, countryname, laName, locstring */
		        			switch (MessageType) {
							
		        			case Constants._TEXT_MESSAGE_TYPE:
							case Constants._IMAGE_MESSAGE_TYPE:
								// The key is read here while it is still in the settings, because
								// onSuccess removes it only after this loop.
								MessageJSON.put("Message", Common.decryptString(Common.getEncryptKey(mActivity), MessageJSON.optString("Message")));
								MessageJSON.put("encrypted", false);
								values = new ContentValues();
								values.put("MessageJSON", MessageJSON.toString());
								selection = "MessageID = ?";
								selectionArgs = new String[] { MessageID };
								// The whole JSON is written back, so the changed fields and the
								// cleared flag are saved together.
								mActivity.getContentResolver().update(CyvanixDataProvider.MESSAGES_URI, values, selection, selectionArgs);
								
								break;
								
							case Constants._LOCATION_MESSAGE_TYPE:
								MessageJSON.put("Message", Common.decryptString(Common.getEncryptKey(mActivity), MessageJSON.optString("Message")));
								MessageJSON.put("CountryName", Common.decryptString(Common.getEncryptKey(mActivity), MessageJSON.optString("CountryName")));
								MessageJSON.put("LocName", Common.decryptString(Common.getEncryptKey(mActivity), MessageJSON.optString("LocName")));
								MessageJSON.put("LocString", Common.decryptString(Common.getEncryptKey(mActivity), MessageJSON.optString("LocString")));
								MessageJSON.put("encrypted", false);
								values = new ContentValues();
								values.put("MessageJSON", MessageJSON.toString());
								selection = "MessageID = ?";
								selectionArgs = new String[] { MessageID };
								mActivity.getContentResolver().update(CyvanixDataProvider.MESSAGES_URI, values, selection, selectionArgs);
								
								break;
								
		        			}		
		        			}
		        	} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		        cur.close();
			}
		} else { /* Enable Encryption */
			// A failure here ends the enable and returns this result, so SetEncryptionKey is not
			// called.
			EncryptResult = ConnectionManager.submitGenericPost(ConnectionManager.HOST + "CreateEncryptionKey", nameValuePairs);
			if (EncryptResult.Success) {
				/* need to get the encryptkey now and set it */
				nameValuePairs.add(new BasicNameValuePair("EncryptionKey", EncryptResult.ResultMessage));
				encryptKey = URLDecoder.decode(EncryptResult.ResultMessage);
				EncryptResult = ConnectionManager.submitGenericPost(ConnectionManager.HOST + "SetEncryptionKey", nameValuePairs);
				if (EncryptResult.Success) {
					// The key is committed before the encryption loop that follows.
					SharedPreferences.Editor edit = settings.edit();
					if (encryptKey != null)
						edit.putString("encryptkey", encryptKey);
					edit.commit();
					
					/*
					 * need to now encrypt all existing messages
					 */
					Cursor cur = mActivity.getContentResolver().query(CyvanixDataProvider.MESSAGES_URI,
			        		new String[] { "MessageID",
			        				   	"MessageJSON",
			        		},
			        		null,                        // Return all rows
			        		null, null);
			        while (cur.moveToNext())
			        {
			        	try {
			        		JSONObject MessageJSON = new JSONObject(cur.getString(1));
			        		String MessageID = cur.getString(0);
			        		boolean encrypted = MessageJSON.optBoolean("encrypted", false);
							// Only messages not already flagged are encrypted, so a row is never
							// encrypted twice.
							if (!encrypted) {
								int MessageType = MessageJSON.getInt("MessageType"); 
			        			ContentValues values = null;
			        			String selection = null;
			        			String[] selectionArgs = null;

			        			/* messages that need to be encrypted - type 1 or 2 , message. Type 3 - message, countryname, laName, locstring */
			        			switch (MessageType) {
								
			        			case Constants._TEXT_MESSAGE_TYPE:
								case Constants._IMAGE_MESSAGE_TYPE:
									MessageJSON.put("Message", Common.encryptString(Common.getEncryptKey(mActivity), MessageJSON.optString("Message")));
									MessageJSON.put("encrypted", true);
									values = new ContentValues();
									values.put("MessageJSON", MessageJSON.toString());
									selection = "MessageID = ?";
									selectionArgs = new String[] { MessageID };
									mActivity.getContentResolver().update(CyvanixDataProvider.MESSAGES_URI, values, selection, selectionArgs);
									
									break;
									
								case Constants._LOCATION_MESSAGE_TYPE:
									// A location message has four fields encrypted, each with the
									// same key.
									MessageJSON.put("Message", Common.encryptString(Common.getEncryptKey(mActivity), MessageJSON.optString("Message")));
									MessageJSON.put("CountryName", Common.encryptString(Common.getEncryptKey(mActivity), MessageJSON.optString("CountryName")));
									MessageJSON.put("LocName", Common.encryptString(Common.getEncryptKey(mActivity), MessageJSON.optString("LocName")));
									MessageJSON.put("LocString", Common.encryptString(Common.getEncryptKey(mActivity), MessageJSON.optString("LocString")));
									MessageJSON.put("encrypted", true);
									values = new ContentValues();
									values.put("MessageJSON", MessageJSON.toString());
									selection = "MessageID = ?";
									selectionArgs = new String[] { MessageID };
									mActivity.getContentResolver().update(CyvanixDataProvider.MESSAGES_URI, values, selection, selectionArgs);
									
									break;
									
			        			}		
			        			}
			        	} catch (JSONException e) {
							e.printStackTrace();
						}
			        }
			        cur.close();
				}
			}
		}
		
		// The result is whichever server call ran last: the first post if it failed, otherwise
		// SetEncryptionKey.
		return EncryptResult;
	}

	@Override
	public void onSuccess(RemoteResult EncryptionTaskResult,
			final Activity activity) {
		// A result with Success false changes no settings and shows nothing.
		if (EncryptionTaskResult.Success){
			SharedPreferences settings = mActivity.getSharedPreferences("cyvanix",Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			if(remove){
				//keep the old key and remove the current one
				edit.putString("oldencryptkey", settings.getString("encryptkey", null));
				edit.remove("encryptkey");
			}else{
				// The same key that doAction already committed is written again.
				if (encryptKey != null)
					edit.putString("encryptkey", encryptKey);
			}
			edit.commit();
			// only once the key is gone from the settings, or a read in between would cache it again
			if (remove) Common.clearEncryptKey();
		}
	}

	@Override
	public void onFail(final Activity activity) {
		try {
			HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
			builder.setMessage("There was an error completing your request.")
					.setCancelable(true)
					.setTitle("Error");

			builder.create().show();
		} catch (Exception e) {
		}
	}

	@Override
	public String getDisplayName() {
		return remove ? "Disabling Encryption" : "Enabling Encryption";
	}

}
