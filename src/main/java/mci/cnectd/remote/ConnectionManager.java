package mci.cnectd.remote;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.cyvanix.android.utils.Common;
import com.flurry.android.FlurryAgent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import mci.cnectd.Base64;
import mci.cnectd.PushService.PushService;
import mci.cnectd.db.CyvanixDataProvider;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies one incoming JSON message to the local store through CyvanixDataProvider. Chat messages
 * become rows in Messages, status and notification types change the Notifications table, and
 * listeners are told about each change.
 */
public class ConnectionManager {
	
	
	/**
	 * SimpleDateFormat keeps mutable state, so this shared instance depends on parseMessage being
	 * static synchronized.
	 */
	private static final SimpleDateFormat sdfS = new SimpleDateFormat("dd/MM/yyyy,HH:mm:ss");

	/**
	 * Returns WasUpdate. For stored chat messages it is true when a row with this MessageID
	 * already existed and false when a new row was inserted. Notification types 104 through 120
	 * return true, types 201 to 204 return false, and unknown types return false. FromUser must be
	 * present, because it is dereferenced without a null check.
	 */
	public static synchronized boolean parseMessage(Context ctx, JSONObject in_obj, String userID)
	{
				
				//adding notification logic here as well
				boolean WasUpdate = false;
				String MessageID, FromUser, ToContact, MessageJSON, Timestamp, Message;
				MessageID = in_obj.optString("MessageID");
				FromUser = in_obj.optString("FromUser",null);
				ToContact = in_obj.optString("ToContact",null);
				boolean hasNoTimestamp = false;
				if (!in_obj.has("Timestamp")) {
					hasNoTimestamp = true;
					// logs a stack trace for messages that arrive without a timestamp
					try {
						throw new Exception("Message has no timestamp!!! : "+in_obj.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A missing timestamp defaults to twice the current time, so it sorts after every
				// real timestamp. With a clock of 1,700,000,000,000 ms it becomes
				// 3,400,000,000,000. Every stored notification then counts as older in the
				// timestamp checks below, and the contact preview comparison treats this message
				// as the newest.
				long timestamplong = in_obj.optLong("Timestamp",System.currentTimeMillis()*2);
				Timestamp = ""+timestamplong;
				Message = in_obj.optString("Message",null);

				
				SharedPreferences settings = ctx.getSharedPreferences(
						"cyvanix", 0);
				String DisplayName =settings.getString(
						"DisplayName", "me");
				
				if (Message != null) {
				Message = Message.replace("\\from",
						in_obj.optString("FromDisplayName",FromUser)).replace("\\me",
								DisplayName).replace("\\id",
										userID);
				try {
					in_obj.put("Message", Message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				}
				boolean isGroup = false;
				// A missing ToContact marks the message as a group message. ToGroup is copied into
				// ToContact so later code and the stored JSON read the recipient from a single
				// key.
				if (ToContact==null)
				{
					isGroup = true;
					if ((ToContact = in_obj.optString("ToGroup"))!=null)
					{
						try {
							in_obj.put("ToContact",ToContact);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
		
		// A missing MessageType reads as 0, which falls to default. Nothing is stored in that
		// case, but the cursor close and the report_ check still run.
		int MessageType = in_obj.optInt("MessageType");
		
		MessageJSON = in_obj.toString();
		
		byte[] MessageImage = null;
		
		
		Cursor cur = null;
	
		String ContactID = null;
		
			// ContactID is the other party of the conversation. It is the recipient for the user's
			// own messages and the sender for messages addressed to the user. Anything else is
			// keyed by ToContact and treated as a group. ToContact must be present whenever
			// FromUser is not the user.
			if (FromUser.equals(userID)) {
				ContactID = ToContact;
			}
			else if (ToContact.equals(userID))
			{
				
				ContactID = FromUser;
			}
			else
			{
				isGroup = true;
				ContactID = ToContact;
			}
			

		// only text, image and location messages leave the switch normally and get stored as chat messages;
		// every other type breaks out of this block
		handleMessage:
		{
		switch (MessageType) {
		
		case 1:
		case 3:
			break;
		
		case 2:
			
			// The decoded bytes go into the MessageImage column, and the Base64 text is removed so
			// the stored MessageJSON does not carry a second copy.
			if  (in_obj.has("Image")) {					
				try {					
					MessageImage = Base64.decode(in_obj.getString("Image"));
					in_obj.remove("Image");
					MessageJSON = in_obj.toString();
				} catch (JSONException e) {										
					e.printStackTrace();
				}					
			}break;
		
		case 4:
		{						
			
			// For this type, Message holds the MessageID of a message that is already stored. That
			// row is marked synced and given a delivery time, and listeners get an update (2) with
			// its _id. WasUpdate stays false.
			JSONObject msgJson = Common.getMessageJSON(Message,ctx);
			if (msgJson!=null) {
				try {
					msgJson.put("Synced", "YES");
					msgJson.put("deliveredTime","Delivered: "
							+ sdfS.format(new Date(timestamplong)));
					ContentValues values1 = new ContentValues();
					values1.put("MessageJSON", msgJson.toString());
					ctx.getContentResolver().update(CyvanixDataProvider.MESSAGES_URI, values1, "MessageID = ?", new String[]{Message});
					Common.notifyMessageListeners(ctx, 2, ContactID,isGroup, Message,msgJson, msgJson.getLong("_id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			
						
			}break handleMessage;
		case 5:
			
		{	
								
				JSONObject msgJson = Common.getMessageJSON(Message,ctx);
				if (msgJson!=null) {
					try {
						msgJson.put("Synced", "YES");
						msgJson.put("Read", "YES");
						msgJson.put("readTime","Read: "
								+ sdfS.format(new Date(timestamplong)));
						// A delivery time that was set earlier is kept. It is only filled here
						// when the read receipt arrives first.
						if (!msgJson.has("deliveredTime")) {
							msgJson.put("deliveredTime","Delivered: "
								+ sdfS.format(new Date(timestamplong)));
						}
						ContentValues values1 = new ContentValues();
						values1.put("MessageJSON", msgJson.toString());
						ctx.getContentResolver().update(CyvanixDataProvider.MESSAGES_URI, values1, "MessageID = ?", new String[]{Message});
						Common.notifyMessageListeners(ctx, 2, ContactID,isGroup, Message, msgJson, msgJson.getLong("_id"));
						WasUpdate = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			
			
			
		}break handleMessage;
			
		case 104:
		{
			
			// Removes type 104 and 108 notifications for this contact whose timestamp is not later
			// than the incoming one, then stores the new notification. Each row is handled inside
			// its own try, so one unparsable row does not stop the loop.
			cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON","MessageType"}, "( MessageType = ? OR MessageType = ? ) AND ContactID = ?", new String[]{"104","108",ContactID}, null);
			while (cur.moveToNext()) {
				String MessageIDToDelete = cur.getString(0);
					try {
						JSONObject msgJSON = new JSONObject(cur.getString(1));
						
						//ONLY OLDER NOTIFICATIONS ARE REMOVED ANY COMING IN LATER WILL NOT BE REMOVED BEWARE OF THIS WHILE
						//TROUBLESHOOTING.
						if (timestamplong>=msgJSON.getLong("Timestamp")) {
							
							int msgType = Integer.parseInt(cur.getString(2));
							// A type 108 row from someone other than the user also removes that
							// sender's contact row.
							if (msgType == 108) {
								if (!msgJSON.getString("FromUser").equals(userID)) {
									ctx.getContentResolver().delete(CyvanixDataProvider.CONTACTS_URI, "ContactID = ?", new String[]{msgJSON.getString("FromUser")});
								}
							}
							ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});
							Common.notifyNotifListeners(0, MessageIDToDelete, msgJSON, ctx);
							
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}						
					
			}			
			ContentValues values = new ContentValues();
			values.put("MessageID", MessageID);
			values.put("ContactID", ContactID);
			values.put("Timestamp", Timestamp);
			values.put("MessageJSON", MessageJSON);						
			values.put("MessageType",MessageType+"");
			 ctx.getContentResolver().insert(
					CyvanixDataProvider.NOTIFICATIONS_URI, values);	
			
			Common.notifyNotifListeners(1, MessageID, in_obj, ctx);
			
			WasUpdate = true;
			
			break handleMessage;
		}
			
		case 106:			
			// Every type 104 notification for the contact is removed, whatever its timestamp,
			// before a sync is started.
			cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON"}, "MessageType = ? AND ContactID = ?", new String[]{"104",ContactID}, null);
			while (cur.moveToNext()) {
				JSONObject msgJson = null;
				try {
					msgJson = new JSONObject(cur.getString(1));
				} catch (JSONException e) {					
					e.printStackTrace();
				}
				String MessageIDToDelete = cur.getString(0);				
				ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});					
				Common.notifyNotifListeners(0, MessageIDToDelete, msgJson, ctx);
			}
			
			WasUpdate = true;
			doSync(ctx, false);
			break handleMessage;
			
		case 107:
			doSync(ctx, false);
			break handleMessage;
			
		case 108:
		{
			cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON","MessageType"}, "( MessageType = ? OR MessageType = ? OR MessageType = ? ) AND ContactID = ?", new String[]{MessageType +"","104","108",ContactID}, null);
			while (cur.moveToNext()) {
				String MessageIDToDelete = cur.getString(0);
				try {
					JSONObject msgJSON = new JSONObject(cur.getString(1));  
					if (timestamplong>=msgJSON.getLong("Timestamp")) {
						ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});
						Common.notifyNotifListeners(0, MessageIDToDelete, msgJSON, ctx);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}                     
			}
			ContentValues values = new ContentValues();
			values.put("MessageID", MessageID);
			values.put("ContactID", ContactID);
			values.put("Timestamp", Timestamp);
			values.put("MessageJSON", MessageJSON);           
			values.put("MessageType",MessageType+"");
			ctx.getContentResolver().insert(CyvanixDataProvider.NOTIFICATIONS_URI, values); 
			Common.notifyNotifListeners(1, MessageID, in_obj, ctx);
			WasUpdate = true;
			break handleMessage;
		}
			
		case 109:
			
			 cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON","MessageType"}, "( MessageType = ? OR MessageType = ? OR MessageType = ?) AND ContactID = ?", new String[]{MessageType +"","104","108",ContactID}, null);
			while (cur.moveToNext()) {
					String MessageIDToDelete = cur.getString(0);
					
					try {
						JSONObject msgJSON = new JSONObject(cur.getString(1));
						
							if (timestamplong>=msgJSON.getLong("Timestamp")) {
								
								ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});
								Common.notifyNotifListeners(0, MessageIDToDelete, msgJSON, ctx);
							}					
						} catch (Exception e) {
						
						e.printStackTrace();
					}						
				}
					// Type 109 only clears older rows; nothing new is inserted.
					new ContentValues();
					break handleMessage;
					
		case 110:
		{
			cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON","MessageType"}, "( MessageType = ? OR MessageType = ? OR MessageType = ? ) AND ContactID = ?", new String[]{MessageType +"","104","108",ContactID}, null);
			while (cur.moveToNext()) {
				String MessageIDToDelete = cur.getString(0);
				try {
					JSONObject msgJSON = new JSONObject(cur.getString(1));
					if (timestamplong>=msgJSON.getLong("Timestamp")) {
						ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});
						Common.notifyNotifListeners(0, MessageIDToDelete, msgJSON, ctx);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ContentValues values = new ContentValues();
			values.put("MessageID", MessageID);
			values.put("ContactID", ContactID);
			values.put("Timestamp", Timestamp);
			values.put("MessageJSON", MessageJSON);
			values.put("MessageType",MessageType+"");
			ctx.getContentResolver().insert(CyvanixDataProvider.NOTIFICATIONS_URI, values);
			Common.notifyNotifListeners(1, MessageID, in_obj, ctx);
			WasUpdate = true;
			break handleMessage;
		}
		
		case 111:
		{
			cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON","MessageType"}, "(MessageType = ? OR MessageType = ? OR MessageType = ?)  AND ContactID = ?", new String[]{MessageType +"","DELETED BY ADMIN:%s","REJECTED BY ADMIN:%s",ContactID}, null);
			while (cur.moveToNext()) {
				String MessageIDToDelete = cur.getString(0);
				try {
					JSONObject msgJSON = new JSONObject(cur.getString(1));
					int msgType = Integer.parseInt(cur.getString(2));
					// Rows of a different type are cleared whenever they are not newer. Rows of
					// the same type are cleared only when they have the same FromUser and
					// ToContact, compared without regard to case.
					if (timestamplong>=msgJSON.getLong("Timestamp") && (msgType!=MessageType||
							(msgJSON.optString("FromUser").equalsIgnoreCase(in_obj.optString("FromUser"))&&
									msgJSON.optString("ToContact").equalsIgnoreCase(in_obj.optString("ToContact"))))) {
						ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});
						Common.notifyNotifListeners(0, MessageIDToDelete, msgJSON, ctx);
						if (msgType == 112) {
							ctx.getContentResolver().delete(CyvanixDataProvider.CONTACTS_URI, "ContactID = ?", new String[]{FromUser});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ContentValues values = new ContentValues();
			values.put("MessageID", MessageID);
			values.put("ContactID", ContactID);
			values.put("Timestamp", Timestamp);
			values.put("MessageJSON", MessageJSON);
			values.put("MessageType",MessageType+"");
			ctx.getContentResolver().insert(CyvanixDataProvider.NOTIFICATIONS_URI, values);
			Common.notifyNotifListeners(1, MessageID, in_obj, ctx);
			WasUpdate = true;
			break handleMessage;
		}
		
		case 112:
		{
			cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON","MessageType"}, "(MessageType = ? OR MessageType = ? OR MessageType = ?)  AND ContactID = ?", new String[]{MessageType +"","111","REJECTED BY ADMIN:%s",ContactID}, null);
			while (cur.moveToNext()) {
				String MessageIDToDelete = cur.getString(0);
				try {
					JSONObject msgJSON = new JSONObject(cur.getString(1));
					int msgType = Integer.parseInt(cur.getString(2));
					if (timestamplong>=msgJSON.getLong("Timestamp") && (msgType!=MessageType||
							(msgJSON.optString("FromUser").equalsIgnoreCase(in_obj.optString("FromUser"))&&
									msgJSON.optString("ToContact").equalsIgnoreCase(in_obj.optString("ToContact"))))) {
						ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});
						Common.notifyNotifListeners(0, MessageIDToDelete, msgJSON, ctx);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ContentValues values = new ContentValues();
			values.put("MessageID", MessageID);
			values.put("ContactID", ContactID);
			values.put("Timestamp", Timestamp);
			values.put("MessageJSON", MessageJSON);
			values.put("MessageType",MessageType+"");
			ctx.getContentResolver().insert(CyvanixDataProvider.NOTIFICATIONS_URI, values);
			Common.notifyNotifListeners(1, MessageID, in_obj, ctx);
			WasUpdate = true;
			break handleMessage;
		}
			
		case 113:
			cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON"}, "MessageType = ? AND ContactID = ?", new String[]{"115",ContactID}, null);
			while (cur.moveToNext()) {
				JSONObject msgJson = null;
				try {
					msgJson = new JSONObject(cur.getString(1));
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				String MessageIDToDelete = cur.getString(0);				
				ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});					
				Common.notifyNotifListeners(0, MessageIDToDelete, msgJson, ctx);
			}
			WasUpdate = true;
			break handleMessage;
			
		case 114:
		{
			// The new type 114 row is inserted before the type 111 query runs. Because its own
			// type differs, it is never matched by that query.
			ContentValues values = new ContentValues();
			values.put("MessageID", MessageID);
			values.put("ContactID", ContactID);
			values.put("Timestamp", Timestamp);
			values.put("MessageJSON", MessageJSON);
			values.put("MessageType", MessageType + "");
			ctx.getContentResolver().insert(
					CyvanixDataProvider.NOTIFICATIONS_URI, values);
			cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON"}, "MessageType = ? AND ContactID = ?", new String[]{"111",ContactID}, null);
			while (cur.moveToNext()) {
				JSONObject msgJson = null;
				try {
					msgJson = new JSONObject(cur.getString(1));
				} catch (JSONException e) {					
					e.printStackTrace();
				}
				String MessageIDToDelete = cur.getString(0);				
				ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});					
				Common.notifyNotifListeners(0, MessageIDToDelete, msgJson, ctx);
			}
			Common.notifyNotifListeners(1, MessageID, in_obj, ctx);
			WasUpdate = true;
			break handleMessage;
		}
			
		case 115:
		{
			cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON","MessageType"}, "(MessageType = ? OR MessageType = ? OR MessageType = ?) AND ContactID = ?", new String[]{MessageType +"","112","116",ContactID}, null);
			while (cur.moveToNext()) {
				String MessageIDToDelete = cur.getString(0);
				try {
					JSONObject msgJSON = new JSONObject(cur.getString(1));
					
						// A row is cleared only when it has exactly the same sender and recipient
						// as the incoming message and is not newer.
						if (msgJSON.getString("FromUser").equals(FromUser)&&msgJSON.getString("ToContact").equals(ToContact)&&timestamplong>=msgJSON.getLong("Timestamp")
								&& (msgJSON.getInt("MessageType")!=MessageType||
									(msgJSON.optString("FromUser").equalsIgnoreCase(in_obj.optString("FromUser"))&&
											msgJSON.optString("ToContact").equalsIgnoreCase(in_obj.optString("ToContact"))))) {
							ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});
							Common.notifyNotifListeners(0, MessageIDToDelete, msgJSON, ctx);
							int msgType = Integer.parseInt(cur.getString(2));
							// Only cleared rows of type 112 or 116 also remove the sender's
							// contact row. Other types skip that step.
							if (msgType != 112 && msgType != 116) {
								continue;
							}
							ctx.getContentResolver().delete(CyvanixDataProvider.CONTACTS_URI, "ContactID = ?", new String[]{FromUser});
						}					
					} catch (Exception e) {					
					e.printStackTrace();
				}						
			}
		
			ContentValues valuesN = new ContentValues();
			valuesN.put("MessageID", MessageID);
			valuesN.put("ContactID", ContactID);
			valuesN.put("Timestamp", Timestamp);
			valuesN.put("MessageJSON", MessageJSON);						
			valuesN.put("MessageType",MessageType+"");
			 ctx.getContentResolver().insert(
					CyvanixDataProvider.NOTIFICATIONS_URI, valuesN);	
			
			Common.notifyNotifListeners(1, MessageID, in_obj, ctx);
			 WasUpdate = true;
			break handleMessage;
		}
			
		case 116:
		case 117:
		{
			// Types 116 and 117 clear each other. A stale row of either type from the same sender
			// to the same recipient is replaced by the incoming one.
			cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON"}, "( MessageType = ? OR MessageType = ? ) AND ContactID = ?", new String[]{"117","116",ContactID}, null);
			while (cur.moveToNext()) {
				String MessageIDToDelete = cur.getString(0);
				try {
					JSONObject msgJSON = new JSONObject(cur.getString(1));
					
						if (msgJSON.getString("FromUser").equals(FromUser)&&msgJSON.getString("ToContact").equals(ToContact)&&timestamplong>=msgJSON.getLong("Timestamp")
								&& (msgJSON.getInt("MessageType")!=MessageType||
									(msgJSON.optString("FromUser").equalsIgnoreCase(in_obj.optString("FromUser"))&&
											msgJSON.optString("ToContact").equalsIgnoreCase(in_obj.optString("ToContact"))))) {
							ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});
							Common.notifyNotifListeners(0, MessageIDToDelete, msgJSON, ctx);
						}					
					} catch (Exception e) {					
					e.printStackTrace();
				}						
			}
		
			ContentValues valuesN = new ContentValues();
			valuesN.put("MessageID", MessageID);
			valuesN.put("ContactID", ContactID);
			valuesN.put("Timestamp", Timestamp);
			valuesN.put("MessageJSON", MessageJSON);						
			valuesN.put("MessageType",MessageType+"");
			 ctx.getContentResolver().insert(
					CyvanixDataProvider.NOTIFICATIONS_URI, valuesN);	
			
			Common.notifyNotifListeners(1, MessageID, in_obj, ctx);
			 WasUpdate = true;
			break handleMessage;
		}
			
		case 120:
			cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON"}, "MessageType = ? AND ContactID = ?", new String[]{"111",ContactID}, null);
			while (cur.moveToNext()) {
				JSONObject msgJson = null;
				try {
					msgJson = new JSONObject(cur.getString(1));
				} catch (JSONException e) {					
					e.printStackTrace();
				}
				String MessageIDToDelete = cur.getString(0);				
				ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});					
				Common.notifyNotifListeners(0, MessageIDToDelete, msgJson, ctx);
			}
			WasUpdate = true;
			doSync(ctx, false);
			break handleMessage;
			
		case 121:
			// The lookup uses ToContact rather than ContactID, and only rows from the same
			// FromUser are removed. Nothing is inserted, and WasUpdate stays false.
			cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON","MessageType"}, "MessageType = ? AND ContactID = ?", new String[]{"111",ToContact}, null);
			while (cur.moveToNext()) {
				String MessageIDToDelete = cur.getString(0);
				try {
					JSONObject msgJSON = new JSONObject(cur.getString(1));
					
						if (msgJSON.getString("FromUser").equals(FromUser)) {
							ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});
							Common.notifyNotifListeners(0, MessageIDToDelete, msgJSON, ctx);
						}					
					} catch (Exception e) {					
					e.printStackTrace();
				}						
			}
			
			
			break handleMessage;
				
			case 201:
			{
				ContentValues valuesN = new ContentValues();
				valuesN.put("MessageID", MessageID);
				valuesN.put("ContactID", ContactID);
				valuesN.put("Timestamp", Timestamp);
				valuesN.put("MessageJSON", MessageJSON);						
				valuesN.put("MessageType",MessageType+"");
				 ctx.getContentResolver().insert(
						CyvanixDataProvider.NOTIFICATIONS_URI, valuesN);	
				
				 // Types 201 to 204 are stored as notifications and logged to Flurry, but are
				 // always reported as not being updates.
				 WasUpdate = false;
				 
				 HashMap<String,String> values3 = new HashMap<String,String>();
				 values3.put("FromUserID", FromUser);
				 values3.put("ToUserID", ToContact);
				 values3.put("MessageID", MessageID);
				 values3.put("UserID", userID);
				 FlurryAgent.logEvent("201_receive", values3);
				 Common.notifyNotifListeners(1, MessageID, in_obj, ctx);
				 
				 break handleMessage;
			}
				 case 202:
				 {
				 ContentValues valuesN = new ContentValues();
				 valuesN.put("MessageID", MessageID);
				 valuesN.put("ContactID", ContactID);
				 valuesN.put("Timestamp", Timestamp);
				 valuesN.put("MessageJSON", MessageJSON);
				 valuesN.put("MessageType",MessageType+"");
				 ctx.getContentResolver().insert(
											
				 CyvanixDataProvider.NOTIFICATIONS_URI, valuesN);
				 
				 WasUpdate = false;
				 
				 HashMap<String,String> values3 = new HashMap<String,String>();
				 values3.put("FromUserID", FromUser);
				 values3.put("ToUserID", ToContact);
				 values3.put("MessageID", MessageID);
				 values3.put("UserID", userID);
				 values3.put("url", in_obj.optString("link",""));
				 FlurryAgent.logEvent("202_receive", values3);
				 Common.notifyNotifListeners(1, MessageID, in_obj, ctx);
				 
				 break handleMessage;
				 }
				 case 203:
				 {
				 ContentValues valuesN = new ContentValues();
				 valuesN.put("MessageID", MessageID);
				 valuesN.put("ContactID", ContactID);
				 valuesN.put("Timestamp", Timestamp);
				 valuesN.put("MessageJSON", MessageJSON);
				 valuesN.put("MessageType",MessageType+"");
				 ctx.getContentResolver().insert(CyvanixDataProvider.NOTIFICATIONS_URI, valuesN);				
				 WasUpdate = false;
			
				 HashMap<String,String> values3 = new HashMap<String,String>();
				 values3.put("FromUserID", FromUser);
				 values3.put("ToUserID", ToContact);
				 values3.put("UserID", userID);
				 values3.put("MessageID", MessageID);
				 values3.put("url", in_obj.optString("link",""));
				 FlurryAgent.logEvent("203_receive", values3);
				 Common.notifyNotifListeners(1, MessageID, in_obj, ctx);
				 break handleMessage;
				 }
				 case 204:
				 {
				 // An icon is fetched only when iconUrl is non-blank and no icon is already
				 // embedded. It is then stored as Base64 inside MessageJSON. A failed fetch leaves
				 // MessageJSON unchanged.
				 if(in_obj.has("iconUrl")&&(!(in_obj.has("icon")))) {
		        	  		try {
		        	  			if (!in_obj.optString("iconUrl","").trim().isEmpty()) {		        	  			
		        	  			byte arIcon[] = GetImageFromURL(in_obj.optString("iconUrl"));
		        	  			if (arIcon != null) {
		        	  				in_obj.put("icon", Base64.encode(arIcon));
		        	  				MessageJSON = in_obj.toString();
		        	  			}
		        	  			}
		        	  		} catch (Exception e) {		
		        	  			e.printStackTrace();
		        	  		}
		          }
				 ContentValues valuesN = new ContentValues();
				 valuesN.put("MessageID", MessageID);
				 valuesN.put("ContactID", ContactID);
				 valuesN.put("Timestamp", Timestamp);
				 valuesN.put("MessageJSON", MessageJSON);
				 valuesN.put("MessageType",MessageType+"");
				 ctx.getContentResolver().insert(
						CyvanixDataProvider.NOTIFICATIONS_URI, valuesN);				
				 WasUpdate = false;			
				 HashMap<String,String> values3 = new HashMap<String,String>();
				 values3.put("FromUserID", FromUser);
				 values3.put("ToUserID", ToContact);
				 values3.put("UserID", userID);
				 values3.put("MessageID", MessageID);
				 values3.put("url", in_obj.optString("link",""));
				 FlurryAgent.logEvent("203_receive", values3);
				 Common.notifyNotifListeners(1, MessageID, in_obj, ctx);
				break handleMessage;
				 }
			default:
				break handleMessage;
		}

		
		
		
		
		// When a stored JSON exists for this MessageID, it is passed to mergeJson together with
		// in_obj before in_obj is serialized again.
		JSONObject oldJson = Common.getMessageJSON(MessageID,ctx);
		if (oldJson!=null) {
			mergeJson(in_obj,oldJson);
		}
		
		ContentValues values = new ContentValues();
		values.put("MessageID", MessageID);
		values.put("ContactID", ContactID);

		if (MessageImage != null)
			{
			values.put("MessageImage", MessageImage);
			
			}
		// This step is skipped for messages without a timestamp. In that case no Timestamp column
		// is written, and MessageJSON stays the snapshot taken before mergeJson.
		if (!hasNoTimestamp) {
			//keep the earliest timestamp known for this message, from the stored row and its stored JSON
			try {
				cur = ctx.getContentResolver().query(CyvanixDataProvider.MESSAGES_URI,new String[]{"Timestamp","MessageJSON"}, "MessageID = ?", new String[]{MessageID}, null);
				while (cur.moveToNext()) {
					// Example: an incoming timestamp of 1500, a stored column of 1200 and a stored
					// JSON value of 1000 give 1000. That value is written to both the column and
					// in_obj, so a redelivered copy keeps the earliest time seen.
					long l = cur.getLong(0);
					if (l<timestamplong) {
						Timestamp = ""+l;
						timestamplong = l;
					}
					l = new JSONObject(cur.getString(1)).optLong("Timestamp", timestamplong);
					if (l<timestamplong){
						 Timestamp = ""+l;
						 timestamplong = l;
					}			
									
				}
				cur.close();
			} catch (Exception e) {
				e.printStackTrace();
			} 
			try {
				in_obj.put("Timestamp", timestamplong);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			values.put("Timestamp", Timestamp);
			MessageJSON = in_obj.toString();
		}	
		
		values.put("MessageJSON", MessageJSON);
		long rowID=0;
		String Table1 ="Messages";
		// The row is updated first and inserted only when no row matched. An update that throws
		// leaves rowID at 0, which also leads to an insert. WasUpdate is set here from the row
		// count, overriding whatever the case branches set.
		try {
			SQLiteDatabase db1 = CyvanixDataProvider.getOpenHelper(ctx).getWritableDatabase();
			rowID =  db1.update(Table1, values, "MessageID=?", new String[]{values.getAsString("MessageID")});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		 SQLiteDatabase db = CyvanixDataProvider.getOpenHelper(ctx).getWritableDatabase();
		 
			if (rowID==0)// if no rows affected
			{				
				 rowID = db.insert(Table1,null,values);
				 WasUpdate=false;
			}
			else
			{
				WasUpdate=true;
			}
			
		// Contact previews change only for newly inserted messages. A message from someone else
		// always sets HasNewMessages, even when its preview is not newer. If the contact has no
		// row, the update matches nothing.
		if (!FromUser.equals(userID) && !WasUpdate) {
			ContentValues values1 = new ContentValues();
			values1.put("HasNewMessages", "YES");
			try {
        		 String Table = "Contacts";
        		 SQLiteDatabase db1 = (CyvanixDataProvider.getOpenHelper(ctx)).getReadableDatabase();
        		
        		 cur = db1.rawQuery("SELECT LastMessageTimestamp FROM "+Table+" WHERE ContactID = ?", new String[]{ContactID});
        		 if (cur.moveToFirst()) {
        			 long LastMessageTimestamp = cur.getLong(0);
        			 // LastMessage and LastMessageTimestamp only move forward. An older or equal
        			 // timestamp leaves the preview as it is.
        			 if (LastMessageTimestamp<Long.parseLong(Timestamp))
					{
        				 
        				 values1.put("LastMessageTimestamp", Timestamp);
        				 if (in_obj.optInt("MessageType")==2)
        					 values1.put("LastMessage", "[IMAGE]");
        				 else if (in_obj.optInt("MessageType")==3)
        					 values1.put("LastMessage", "[LOCATION]");
        				 else
        				 {
        					 try {
								// Encrypted text is decrypted for the preview only when a key
								// exists. Any decryption failure falls back to the raw Message
								// text.
								if (in_obj.optBoolean("encrypted",false)&&PushService.getEncryptKey(ctx)!=null) {
									values1.put("LastMessage",Common.decryptString(PushService.getEncryptKey(ctx), in_obj.optString("Message")));
								}
								else
								{
									values1.put("LastMessage", in_obj.optString("Message"));
								}
							} catch (Exception e) {
								
								values1.put("LastMessage", in_obj.optString("Message"));
							}
        				 }
					}
				}
        		 else
        		 {
        			 values1.put("LastMessageTimestamp", Timestamp);
        			 if (in_obj.optInt("MessageType")==2)
        				 values1.put("LastMessage", "[IMAGE]");
    				 else if (in_obj.optInt("MessageType")==3)
    					 values1.put("LastMessage", "[LOCATION]");
    				 else
    				 {
    					 try {
							if (in_obj.optBoolean("encrypted",false)&&PushService.getEncryptKey(ctx)!=null) {
								values1.put("LastMessage",Common.decryptString(PushService.getEncryptKey(ctx), in_obj.optString("Message")));
							}
							else
							{
								values1.put("LastMessage", in_obj.optString("Message"));
							}
    					 } catch (Exception e) {														
							values1.put("LastMessage", in_obj.optString("Message"));
							}
    				 }
        		 }
        		 } catch (Exception e) {
        			 e.printStackTrace();
				}
			ctx.getContentResolver().update(CyvanixDataProvider.CONTACTS_URI, values1, "ContactID = ?", new String[]{ContactID});
		} 
		else 	if (!WasUpdate) {
			//also if update we are not inserting any last message..
			ContentValues values1 = new ContentValues();
			// For the user's own messages, an older timestamp leaves nothing to write, so the
			// contact update is skipped.
			boolean donotInsert=false;
			try {
				  cur = CyvanixDataProvider.getOpenHelper(ctx).getReadableDatabase().rawQuery("SELECT LastMessageTimestamp FROM Contacts" +
				  " WHERE ContactID = ?", new String[]{ContactID});
					
        		 if (cur.moveToFirst()) {
        			 long LastMessageTimestamp = cur.getLong(0);
        			 if (LastMessageTimestamp<Long.parseLong(Timestamp))
					{
        				 values1.put("LastMessageTimestamp", Timestamp);
        				 if (in_obj.optInt("MessageType")==2)
        					 values1.put("LastMessage", "[IMAGE]");
        				 else if (in_obj.optInt("MessageType")==3)
        					 values1.put("LastMessage", "[LOCATION]");
        				 else
        				 {
        					 try {
								if (in_obj.optBoolean("encrypted",false)&&PushService.getEncryptKey(ctx)!=null) {
									values1.put("LastMessage",Common.decryptString(PushService.getEncryptKey(ctx), in_obj.optString("Message")));
								}
								else
								{
									values1.put("LastMessage", in_obj.optString("Message"));
								}
							} catch (Exception e) {														
								values1.put("LastMessage", in_obj.optString("Message"));
							}
        				 }
					}else
					{
						donotInsert = true;
					}
				}
        		 else
        		 {
        			 values1.put("LastMessageTimestamp", Timestamp);
        			 if (in_obj.optInt("MessageType")==2)
        				 values1.put("LastMessage", "[IMAGE]");
    				 else if (in_obj.optInt("MessageType")==3)
    					 values1.put("LastMessage", "[LOCATION]");
    				 else
    				 {
    					 try {
							if (in_obj.optBoolean("encrypted",false)&&PushService.getEncryptKey(ctx)!=null) {
								values1.put("LastMessage",Common.decryptString(Common.getEncryptKey(ctx), in_obj.optString("Message")));
							}
							else
							{
								values1.put("LastMessage", in_obj.optString("Message"));
							}
						} catch (Exception e) {														
							values1.put("LastMessage", in_obj.optString("Message"));
						}
    				 }
        		 }
        		 } catch (Exception e) {
        			 e.printStackTrace();
				}
        		 if (!donotInsert) {
					
				
			ctx.getContentResolver().update(CyvanixDataProvider.CONTACTS_URI, values1, "ContactID = ?", new String[]{ContactID});
        		 }
		}
		
		// An image message that arrived without inline bytes tries TempURL first and then GetImage
		// for this MessageID. The row is rewritten even when neither returns an image.
		if (MessageType==2 && MessageImage == null) {
			if  (in_obj.has("TempURL")) {						
				MessageImage = GetImageFromURL(in_obj.optString("TempURL"));				
			}
			if (MessageImage == null) {					
				MessageImage = GetImage(ctx, MessageID);
			}
			ContentValues valuesImage = new ContentValues();
			valuesImage.put("MessageID", MessageID);
			valuesImage.put("ContactID", ContactID);
			valuesImage.put("Timestamp", Timestamp);
			valuesImage.put("MessageJSON", MessageJSON);
			if (MessageImage != null)
			{
				valuesImage.put("MessageImage", MessageImage);				
			}			
			
			final ContentValues finalValuesImage = valuesImage;
			try {
				// The update runs on CyvanixDataProvider.queryThread, and get() blocks this
				// synchronized method until it finishes. The row already exists at this point
				// because of the insert or update above.
				long nr =  CyvanixDataProvider.queryThread.submit(new Callable<Integer>() {
					
					@Override
					public Integer call() throws Exception {
						
						SQLiteDatabase db = CyvanixDataProvider.getOpenHelper(ctx).getWritableDatabase();
						return db.update(Table1, finalValuesImage, "MessageID=?", new String[]{finalValuesImage.getAsString("MessageID")});
					}
				}).get();
			} catch (InterruptedException e) {			
				e.printStackTrace();
			} catch (ExecutionException e) {				
				e.printStackTrace();
			}
			
		}
				
		// The code 2 reports an update of an existing row and 1 reports a new row. The id is
		// passed as -1.
		Common.notifyMessageListeners(ctx, WasUpdate ? 2 : 1, ContactID, isGroup ,MessageID,in_obj, -1);
		}
		
		
		if (cur != null) {
			try {
				cur.close();
			} catch (Exception e) {
	// safety net..
			}
		}
		
		// Message IDs starting with report_ are reported after processing, whatever their type.
		if (MessageID.startsWith("report_")) {
			reportMessageActivityOnThread(ctx, MessageID, 1, null);
		}
		return WasUpdate;
	}
}
