/*
 * Sends the client's requests to the remote service and applies the answers to local storage. A
 * typical method reads UserID and Password from the "cyvanix" SharedPreferences. It posts them
 * with Platform and VERSION as a form to HOST plus an endpoint name and attaches the session
 * cookie from getCookie. Its response handler lets storecookies keep any new JSESSIONID, reads the
 * body (unwrapping gzip) and maps the status code to a RemoteResult; 333 means an expired license
 * and opens the purchase page. Syncing runs on a background thread started by doSync or
 * startSyncThread, which repeats doSync_int while SyncWhenDone keeps being set; doSync_int feeds
 * contacts, groups and messages into parseContact, parseGroup and parseMessage, stores the server
 * Timestamp and acknowledges it through doSyncAck. The static fields sessionCookie,
 * AlreadySyncing, SyncWhenDone, syncThread and conversationsToDelete are shared by all these paths
 * and by whichever threads call them.
 */
package mci.cnectd.remote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.CookieSpecBase;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.cyvanix.android.utils.Common;
import com.flurry.android.FlurryAgent;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import mci.cnectd.Base64;
import mci.cnectd.PushService.PushService;
import mci.cnectd.db.CyvanixDataProvider;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.support.v4.app.NotificationCompat;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import com.cyvanix.android.activity.MainActivity;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import mci.cnectd.billing.PurchaseLicensePage;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import android.os.Build;
import android.telephony.TelephonyManager;
import java.util.Locale;
import mci.cnectd.Register.Register;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.HttpEntity;
import mci.cnectd.BackgroundTasks.GPSObject;
import mci.cnectd.BackgroundTasks.SearchNearbyBackgroundTask;

/**
 * Class ConnectionManager.
 * 
 * This class handles all the connections that must be established with the remote servers
 * 
 */
public class ConnectionManager {

	/**
	 * Base address that endpoint names are appended to, so it must end with a slash. The
	 * cnectd.host system property replaces the built-in default when it is set, which points the
	 * client at another server without code changes. It is read once when the class loads, so
	 * setting the property later has no effect. storecookies also passes this string to
	 * CookieOrigin.
	 */
	public static final String HOST = System.getProperty("cnectd.host", "https://live.linkora.example/linkora3EA-war/");
	public static final String BUILD = "$LastChangedRevision: 820 $";
	/**
	 * Client version sent as the Version field by the methods that use this constant.
	 * fetchLicences, AssignLicense, createAndAssignLicense, GetPurchasableLicenses and getTrial
	 * send the same text as a literal, so changing this constant alone does not change what those
	 * five send.
	 */
	public static final String VERSION = "3.5.1";
	private static final String CONNECTION_ERROR_MESSAGE = "Error transferring data with the Linkora servers.";
    /**
     * Contact IDs queued by clearConversationAfterSync. doSyncAck removes each one and deletes its
     * conversation through Common.deleteConversation once its acknowledgement request has
     * returned. It is created lazily, so null means nothing was ever queued. It is a plain
     * ArrayList with no lock, written by callers and drained on the sync thread.
     */
    private static ArrayList<String> conversationsToDelete;
    /**
     * Timer that holds the single pending delayed sync from doTimedSync. Each new call cancels the
     * old timer before creating another, so only the most recent request fires.
     */
    private static Timer syncTimer;
    /**
     * Five seconds expressed in milliseconds, as the Timer and Thread APIs expect: 5 * 1000 =
     * 5000.
     */
    public static final int TIMED_SYNC_DELAY = 5 * 1000;
    /**
     * The thread most recently started to run doSync_int; doForceSync and forceSync interrupt it.
     * It is replaced at each start, so earlier threads are no longer reachable through this field.
     */
    private static Thread syncThread;

    public static final String SYNC_QUERYFBLOGIN = "QFBL";
    public static final String SYNC_SUCCESS = "SS";
	public static final String SYNC_FAIL = "SF";
	public static final String NEW_MESGS = "NMSGS";
	public static final String NEW_GROUP_MESGS = "NGMSGS";
	public static final String CONTACT_UPDATE = "CONTACT_UPDATE";

    private static final String TAG = "cyvanix";
	/**
	 * Name of the one cookie storecookies keeps. The comparison ignores case, so a cookie named
	 * "jsessionid" is accepted as well.
	 */
	private static final String COOKIE_I_WAS_LOOKING_FOR = "JSESSIONID";
	/**
	 * Formats the delivered and read times that parseMessage writes into message JSON as
	 * day/month/year,hour:minute:second in the device time zone. SimpleDateFormat keeps internal
	 * state; this shared instance is used only inside the synchronized parseMessage, so its calls
	 * do not overlap.
	 */
	private static final SimpleDateFormat sdfS = new SimpleDateFormat("dd/MM/yyyy,HH:mm:ss");
    private static ProgressDialog initSyncPG;
    /**
     * Set to null by UpdateGPushID when the server answers 403, 500 or any status that method does
     * not list.
     */
    private static String lastRegID;

	/**
	 * Callbacks which have been registered to receive remote updates.
	 */
	private static final List<SoftReference<RemoteUpdateCallback>> registeredCallbacks = Collections
			.synchronizedList(new ArrayList<SoftReference<RemoteUpdateCallback>>());

    /**
     * The JSESSIONID cookie that the request methods share: getCookie turns it into a header and
     * storecookies replaces it. It is static and has no lock, so when several responses arrive the
     * last one to run storecookies decides which session is kept.
     */
    private static Cookie sessionCookie;
    /**
     * One spec instance parses incoming cookie headers in storecookies and formats the outgoing
     * Cookie header in getCookie, so what is read and what is sent use the same cookie rules.
     */
    private static CookieSpecBase cookieSpecBase = new BrowserCompatSpec();
	
	/**
	 * Returns null until a session cookie has been stored; callers then send their request without
	 * a Cookie header. Otherwise the single stored cookie is wrapped in a one-element list for
	 * formatCookies, and the first header of the result is returned.
	 */
	public static Header getCookie() {
		Header h = null;
		if (sessionCookie == null)
			h = null;
		else {
			ArrayList<Cookie> ca = new ArrayList<Cookie>();
			ca.add(sessionCookie);
			h = cookieSpecBase.formatCookies(ca).get(0);
		}

		return h;
	}

	/**
	 * Response handlers call this before reading the body, so even an error response can refresh
	 * the session; MarkAsRead and MarkAsDelivered call it only on status 200. It looks at all
	 * headers of the response and keeps the last JSESSIONID that has a non-empty value. When a
	 * response has none, the stored cookie is left untouched.
	 */
	public static void storecookies(HttpResponse resp) {

		Header[] headers = resp.getAllHeaders();

		// The origin is fixed rather than taken from the request: the HOST string as host, port
		// 8080, an empty path, not secure. The parser may use it for cookie attributes that a
		// header leaves out.
		CookieOrigin cookieOrigin = new CookieOrigin(HOST, 8080, "", false);

		// Each header is parsed inside its own try. A header the spec rejects raises
		// MalformedCookieException, which is only printed, and the loop goes on to the later
		// headers.
		for (Header header : headers) {
			try {
				List<Cookie> cookies = cookieSpecBase.parse(header, cookieOrigin);

				for (Cookie cook : cookies) {
					// A cookie with a null or empty value never clears the session. For example, a
					// response that sets JSESSIONID to "" keeps the previous cookie, while two
					// non-empty JSESSIONID cookies in one response leave the later one stored.
					if (cook.getName().equalsIgnoreCase(COOKIE_I_WAS_LOOKING_FOR)) {
						if (cook.getValue() != null && !cook.getValue().isEmpty())
							sessionCookie = cook;
					}
				}

			} catch (MalformedCookieException e) {
				e.printStackTrace();
			}
		}
	}

	private static String SyncStatus = "Not Syncing";
	/**
	 * Set when a sync is requested while one is already running. The sync thread clears it before
	 * each pass and loops again while it is set, so any number of requests during one pass lead to
	 * a single extra pass.
	 */
	static boolean SyncWhenDone = false;
	/**
	 * True while a sync thread is working. It is read and written without a lock or volatile.
	 * doSync_int also clears it on its own return paths, not only the thread loop that set it.
	 */
	public static boolean AlreadySyncing = false;
	/**
	 * The two values setSyncState stores under the "SyncState" preference and getSyncState
	 * returns.
	 */
	public static final String NOT_SYNCING = "NS";
	public static final String SYNCING = "S";

    /**
     * Reads the persisted sync state and returns NOT_SYNCING when nothing has been stored yet.
     */
    public static String getSyncState(Context context) {
        SharedPreferences settings = context.getSharedPreferences("cyvanix",
                Context.MODE_PRIVATE);
		String SyncState = settings.getString("SyncState", NOT_SYNCING);

		return SyncState;
    }

    /**
     * Persists the sync state. The method is synchronized on the class, so while it writes it also
     * excludes parseMessage, the private parseContact and doTimedSync, which share that lock.
     * commit writes before returning, so a getSyncState call made just afterwards sees the new
     * value.
     */
    public static synchronized void setSyncState(Context context, String SyncState) {
        SharedPreferences settings = context.getSharedPreferences("cyvanix",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

		editor.putString("SyncState", SyncState);

        editor.commit();
	}

	private static long lastRun = 0;

	/**
	 * Sent as the Platform field by the request methods. It is public and not final, so other code
	 * can change what the server is told about the client.
	 */
	public static String Platform = "Android";

	/**
	 * Sets a TextView's text from any thread by posting the change to the Activity's UI thread. It
	 * does nothing when either the Activity or the view is null. The text appears only after the
	 * posted Runnable runs, which can be after this method has returned.
	 */
	public static void SetTextViewMessage(Activity context, final TextView tv, final String message) {
		if (context != null && tv != null) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tv.setText(message);
				}
			});
		}
	}


	
	
	/**
	 * Applies one incoming JSON message to the local store through CyvanixDataProvider. Chat messages
	 * become rows in Messages, status and notification types change the Notifications table, and
	 * listeners are told about each change.
	 *
	 * Returns WasUpdate. For stored chat messages it is true when a row with this MessageID
	 * already existed and false when a new row was inserted. Notification types 104 through 120
	 * return true, types 201 to 204 return false, and unknown types return false. FromUser must be
	 * present, because it is dereferenced without a null check.
	 */
	public static synchronized boolean parseMessage(Context ctx, JSONObject in_obj, String userID)
	{
				
				//adding notification logic here as well
				boolean WasUpdate = false;
				// MessageID falls back to an empty string when missing, while FromUser and
				// ToContact fall back to null. The group check and the ContactID choice below rely
				// on those nulls.
				String MessageID, FromUser, ToContact, MessageJSON, Timestamp, Message;
				MessageID = in_obj.optString("MessageID");
				FromUser = in_obj.optString("FromUser",null);
				ToContact = in_obj.optString("ToContact",null);
				boolean hasNoTimestamp = false;
				// hasNoTimestamp later skips the earliest-timestamp merge. As a result, a message
				// without a timestamp neither reads nor writes the Timestamp column of its row in
				// Messages.
				if (!in_obj.has("Timestamp")) {
					hasNoTimestamp = true;
					// logs a stack trace for messages that arrive without a timestamp
					try {
						throw new Exception("Message has no timestamp!!! : "+in_obj.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A missing timestamp becomes twice the current time, a value far in the future.
				// In the notification cases it then counts as newer than any stored notification,
				// so all matching rows are removed. As a contact's last message it beats any real
				// timestamp. Example: with the clock at 1,700,000,000,000 ms the fallback is
				// 3,400,000,000,000.
				long timestamplong = in_obj.optLong("Timestamp",System.currentTimeMillis()*2);
				Timestamp = ""+timestamplong;
				Message = in_obj.optString("Message",null);

				
				SharedPreferences settings = ctx.getSharedPreferences(
						"cyvanix", Context.MODE_PRIVATE);
				// The user's own display name, used for the \me placeholder; it is "me" until a
				// name has been saved.
				String DisplayName =settings.getString(
						"DisplayName", "me");
				
				// Placeholders are expanded before storage: \from becomes the sender's
				// FromDisplayName (or, if that is missing, the FromUser ID), \me becomes the own
				// display name and \id becomes the user ID. Example: with FromDisplayName "Host"
				// and own name "Guest", the text "\from invited \me" becomes "Host invited Guest".
				if (Message != null) {
				Message = Message.replace("\\from",
						in_obj.optString("FromDisplayName",FromUser)).replace("\\me",
								DisplayName).replace("\\id",
										userID);
				try {
					// Writes the expanded text back into in_obj, so the JSON stored below and the
					// JSON handed to listeners carry it instead of the placeholders.
					in_obj.put("Message", Message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				}
				boolean isGroup = false;
				// A message without ToContact is treated as a group message, and ToGroup is copied
				// into ToContact so the later lookups and the stored JSON find the group under the
				// usual key. optString without a default gives an empty string rather than null
				// when ToGroup is absent, so the copy always takes place.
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
		
		// A missing or non-numeric MessageType reads as 0. That value reaches the default branch,
		// which stores nothing.
		int MessageType = in_obj.optInt("MessageType");
		
		// Snapshot of the JSON after the edits above. The image case, the icon case and the
		// timestamp merge take a new snapshot after they change in_obj.
		MessageJSON = in_obj.toString();
		
		byte[] MessageImage = null;
		
		
		Cursor cur = null;
	
		String ContactID = null;
		
			// ContactID is the conversation the message belongs to: the recipient when this user
			// sent it, the sender when it was sent to this user, and otherwise ToContact as a
			// group. Example: with userID "u1", FromUser "u2" and ToContact "u1" give ContactID
			// "u2", while FromUser "u2" and ToContact "g5" give "g5" with isGroup true.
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
		
		// Text (1) and location (3) messages need no preparation and go straight to the storage
		// code after the switch.
		case 1:
		case 3:
			break;
		
		// Image message (2): an inline Base64 Image field is decoded into bytes for the
		// MessageImage column and removed from the JSON, so the stored MessageJSON does not hold
		// the picture a second time as text. Without that field MessageImage stays null, and the
		// image is fetched after the row has been written.
		case 2:
			
			if  (in_obj.has("Image")) {					
				try {					
					MessageImage = Base64.decode(in_obj.getString("Image"));
					in_obj.remove("Image");
					MessageJSON = in_obj.toString();
				} catch (JSONException e) {										
					e.printStackTrace();
				}					
			}break;
		
		// Delivery receipt (4): here Message holds the ID of the original message, not text. That
		// message's stored JSON is marked Synced and given deliveredTime from the receipt's
		// timestamp, and its row is updated by MessageID. Message listeners get change code 2 with
		// the row's _id. No row is written for the receipt itself, and the method returns false.
		case 4:
		{						
			
			JSONObject msgJson = Common.getMessageJSON(Message,ctx);
			if (msgJson!=null) {
				try {
					msgJson.put("Synced", "YES");
					msgJson.put("deliveredTime","Delivered: "
							+ sdfS.format(new Date(timestamplong)));
					ContentValues values1 = new ContentValues();
					values1.put("MessageJSON", msgJson.toString());
					ctx.getContentResolver().update(CyvanixDataProvider.MESSAGES_URI, values1, "MessageID = ?", new String[]{Message});
					// getLong("_id") throws when the stored JSON has no _id. The catch then skips
					// the listener call, but the database update just above has already been
					// applied.
					Common.notifyMessageListeners(ctx, 2, ContactID,isGroup, Message,msgJson, msgJson.getLong("_id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			
						
			}break handleMessage;
		// Read receipt (5): like a delivery receipt, but it also sets Read and readTime.
		// deliveredTime is added only when missing, so an earlier delivery time is kept and a read
		// message always also shows as delivered. This case returns true.
		case 5:
			
		{	
								
				JSONObject msgJson = Common.getMessageJSON(Message,ctx);
				if (msgJson!=null) {
					try {
						msgJson.put("Synced", "YES");
						msgJson.put("Read", "YES");
						msgJson.put("readTime","Read: "
								+ sdfS.format(new Date(timestamplong)));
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
			
		// Pending-request notification (104): removes stored 104 and 108 notifications of this
		// contact by the timestamp rule below, then stores this one. When a removed 108 did not
		// come from this user, that sender's contact row is deleted too. Listeners get code 0 for
		// each removal and code 1 for the new row.
		case 104:
		{
			
			cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON","MessageType"}, "( MessageType = ? OR MessageType = ? ) AND ContactID = ?", new String[]{"104","108",ContactID}, null);
			while (cur.moveToNext()) {
				String MessageIDToDelete = cur.getString(0);
					try {
						JSONObject msgJSON = new JSONObject(cur.getString(1));
						
						//ONLY OLDER NOTIFICATIONS ARE REMOVED ANY COMING IN LATER WILL NOT BE REMOVED BEWARE OF THIS WHILE
						//TROUBLESHOOTING.
						if (timestamplong>=msgJSON.getLong("Timestamp")) {
							
							// Example: an incoming 104 stamped 1500 removes stored rows stamped
							// 1500 or 1200 but keeps one stamped 1800; equal timestamps count as
							// older.
							int msgType = Integer.parseInt(cur.getString(2));
							if (msgType == 108) {
								if (!msgJSON.getString("FromUser").equals(userID)) {
									ctx.getContentResolver().delete(CyvanixDataProvider.CONTACTS_URI, "ContactID = ?", new String[]{msgJSON.getString("FromUser")});
								}
							}
							// Any exception while handling a row, such as stored JSON without
							// Timestamp, is printed and leaves that row in place; the loop
							// continues with the next row.
							ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});
							Common.notifyNotifListeners(0, MessageIDToDelete, msgJSON, ctx);
							
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}						
					
			}			
			// The new notification row stores MessageType as text, matching the string arguments
			// that the notification queries compare against.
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
			
		// Type 106 removes every stored 104 of the contact regardless of age, stores nothing and
		// requests a sync. When this runs inside doSync_int, AlreadySyncing is true, so doSync
		// only sets SyncWhenDone and the running thread makes one more pass instead of a second
		// thread starting.
		case 106:			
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
			
		// Type 107 only requests a sync. Nothing is stored and the method returns false.
		case 107:
			doSync(ctx, false);
			break handleMessage;
			
		// Type 108 removes stored 108 and 104 notifications of the contact that are not newer than
		// this one, then stores the new one. Its query passes "108" twice, because MessageType
		// itself is 108.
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
			
		// Type 109 removes older 109, 104 and 108 notifications of the contact but stores nothing
		// of its own, and WasUpdate stays false.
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
					break handleMessage;
					
		// Type 110 replaces older 110, 104 and 108 notifications of the contact with this one,
		// following the same steps as type 108.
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
		
		// Type 111 selects stored rows of type 111 or 114, or of the literal string given as the
		// query's second argument, for this contact. An older row of another type is always
		// removed. An older row of the same type is removed only when its FromUser and ToContact
		// match this message's, ignoring case. The new row is stored afterwards.
		case 111:
		{
			cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON","MessageType"}, "(MessageType = ? OR MessageType = ? OR MessageType = ?)  AND ContactID = ?", new String[]{MessageType +"","DELETED BY ADMIN:%s","114",ContactID}, null);
			while (cur.moveToNext()) {
				String MessageIDToDelete = cur.getString(0);
				try {
					JSONObject msgJSON = new JSONObject(cur.getString(1));
					int msgType = Integer.parseInt(cur.getString(2));
					// Example: an older stored 114 is removed whoever sent it. An older stored 111
					// from "a" to "g" is kept when this 111 comes from "b", and removed when this
					// one also goes from "a" to "g".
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
		
		// Type 112 applies the same rule to stored 112, 111 and 114 rows: older rows of another
		// type always go, and older 112 rows go only when sender and recipient match ignoring
		// case. The new row is stored afterwards.
		case 112:
		{
			cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON","MessageType"}, "(MessageType = ? OR MessageType = ? OR MessageType = ?)  AND ContactID = ?", new String[]{MessageType +"","111","114",ContactID}, null);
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
			
		// Type 113 removes every stored 115 of the contact regardless of age, stores nothing and
		// returns true.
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
			
		// Type 114 stores itself first and then removes the contact's 111 rows; the delete query
		// selects only type 111, so the new 114 row is not affected. Listeners hear of the new row
		// only after the removals.
		case 114:
		{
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
			
		// Type 115 removes older 115, 112 and 116 rows sent from the same FromUser to the same
		// ToContact, compared exactly. When a removed row is a 112 or 116, the sender's contact
		// row is deleted too, while a removed 115 skips that step through continue. The new row is
		// stored afterwards.
		case 115:
		{
			cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID","MessageJSON","MessageType"}, "(MessageType = ? OR MessageType = ? OR MessageType = ?) AND ContactID = ?", new String[]{MessageType +"","112","116",ContactID}, null);
			while (cur.moveToNext()) {
				String MessageIDToDelete = cur.getString(0);
				try {
					JSONObject msgJSON = new JSONObject(cur.getString(1));
					
						// getString and getInt throw for stored rows that lack FromUser, ToContact
						// or MessageType. The catch prints the error and the row stays.
						if (msgJSON.getString("FromUser").equals(FromUser)&&msgJSON.getString("ToContact").equals(ToContact)&&timestamplong>=msgJSON.getLong("Timestamp")
								&& (msgJSON.getInt("MessageType")!=MessageType||
									(msgJSON.optString("FromUser").equalsIgnoreCase(in_obj.optString("FromUser"))&&
											msgJSON.optString("ToContact").equalsIgnoreCase(in_obj.optString("ToContact"))))) {
							ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});
							Common.notifyNotifListeners(0, MessageIDToDelete, msgJSON, ctx);
							int msgType = Integer.parseInt(cur.getString(2));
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
			
		// Types 116 and 117 share one branch. Older 116 or 117 rows with exactly the same FromUser
		// and ToContact are removed, and the new row is stored under its own type.
		case 116:
		case 117:
		{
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
			
		// Type 120 removes every 111 of the contact regardless of age, stores nothing, returns
		// true and requests a sync.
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
			
		// Type 121 looks up 111 rows under ToContact rather than the computed ContactID. It
		// removes those whose FromUser equals this message's sender, without comparing timestamps.
		// It stores nothing and returns false.
		case 121:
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
				
			// Types 201 to 204 are stored as notifications, reported to listeners as added, and
			// logged as analytics events through FlurryAgent with the sender, recipient, user and
			// message IDs. They return false, so sync counts them as new.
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
				
				 WasUpdate = false;
				 
				 HashMap<String,String> eventParams = new HashMap<String,String>();
				 eventParams.put("FromUserID", FromUser);
				 eventParams.put("ToUserID", ToContact);
				 eventParams.put("MessageID", MessageID);
				 eventParams.put("UserID", userID);
				 FlurryAgent.logEvent("201_receive", eventParams);
				 Common.notifyNotifListeners(1, MessageID, in_obj, ctx);
				 
				 break handleMessage;
			}
				 // Type 202 additionally logs the message's link field as url, or an empty string
				 // when the field is absent.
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
				 
				 HashMap<String,String> eventParams = new HashMap<String,String>();
				 eventParams.put("FromUserID", FromUser);
				 eventParams.put("ToUserID", ToContact);
				 eventParams.put("MessageID", MessageID);
				 eventParams.put("UserID", userID);
				 eventParams.put("url", in_obj.optString("link",""));
				 FlurryAgent.logEvent("202_receive", eventParams);
				 Common.notifyNotifListeners(1, MessageID, in_obj, ctx);
				 
				 break handleMessage;
				 }
				 // Type 203 stores and logs exactly as type 202 does, under its own event name.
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
			
				 HashMap<String,String> eventParams = new HashMap<String,String>();
				 eventParams.put("FromUserID", FromUser);
				 eventParams.put("ToUserID", ToContact);
				 eventParams.put("UserID", userID);
				 eventParams.put("MessageID", MessageID);
				 eventParams.put("url", in_obj.optString("link",""));
				 FlurryAgent.logEvent("203_receive", eventParams);
				 Common.notifyNotifListeners(1, MessageID, in_obj, ctx);
				 break handleMessage;
				 }
				 // Type 204: when iconUrl is non-blank and no icon is present, the icon is
				 // downloaded and embedded Base64-encoded in the stored JSON, so later readers
				 // need no fetch of their own. The download is a blocking network call made while
				 // this synchronized method holds the class lock. A failed download stores the
				 // notification without an icon.
				 case 204:
				 {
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
				 HashMap<String,String> eventParams = new HashMap<String,String>();
				 eventParams.put("FromUserID", FromUser);
				 eventParams.put("ToUserID", ToContact);
				 eventParams.put("UserID", userID);
				 eventParams.put("MessageID", MessageID);
				 eventParams.put("url", in_obj.optString("link",""));
				 // Type 204 is logged under the same event name as type 203.
				 FlurryAgent.logEvent("203_receive", eventParams);
				 Common.notifyNotifListeners(1, MessageID, in_obj, ctx);
				break handleMessage;
				 }
			// Unknown types, including 0 for a missing MessageType, are not stored at all; only
			// the cursor close and the report check after the block still run.
			default:
				break handleMessage;
		}

		
		
		
		
		// Only types 1, 2 and 3 reach this point. Keys from the already stored JSON that the
		// incoming message lacks are copied in, so local fields such as Read, Synced or
		// deliveredTime survive when the server sends the same message again.
		JSONObject oldJson = Common.getMessageJSON(MessageID,ctx);
		if (oldJson!=null) {
			mergeJson(in_obj,oldJson);
		}
		
		ContentValues values = new ContentValues();
		values.put("MessageID", MessageID);
		values.put("ContactID", ContactID);

		// The image column is included only when bytes were decoded. An update without it leaves
		// any image already stored in the row unchanged.
		if (MessageImage != null)
			{
			values.put("MessageImage", MessageImage);
			
			}
		if (!hasNoTimestamp) {
			//keep the earliest timestamp known for this message, from the stored row and its stored JSON
			try {
				cur = ctx.getContentResolver().query(CyvanixDataProvider.MESSAGES_URI,new String[]{"Timestamp","MessageJSON"}, "MessageID = ?", new String[]{MessageID}, null);
				while (cur.moveToNext()) {
					// The stored column and the stored JSON can each hold an earlier timestamp.
					// Example: column 1000, stored JSON 900 and incoming 1200 leave 900, which is
					// then written to both the column and the JSON.
					long l = cur.getLong(0);
					if (l<timestamplong) {
						Timestamp = ""+l;
						timestamplong = l;
					}
					// optLong falls back to the current earliest value, so stored JSON without
					// Timestamp changes nothing. Stored JSON that fails to parse throws into the
					// catch, which keeps whatever earliest value had been found by then.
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
				// The chosen timestamp is also written into the JSON, so the column and the JSON
				// agree.
				in_obj.put("Timestamp", timestamplong);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			values.put("Timestamp", Timestamp);
			MessageJSON = in_obj.toString();
		}	
		
		values.put("MessageJSON", MessageJSON);
		// rowID first holds the number of rows the update changed. Zero means no row exists for
		// this MessageID, and the code then inserts instead. Both the update and the insert go
		// straight to the SQLite database rather than through the content provider.
		long rowID=0;
		String MessagesTable ="Messages";
		try {
			SQLiteDatabase db1 = CyvanixDataProvider.getOpenHelper(ctx).getWritableDatabase();
			rowID =  db1.update(MessagesTable, values, "MessageID=?", new String[]{values.getAsString("MessageID")});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		 SQLiteDatabase db = CyvanixDataProvider.getOpenHelper(ctx).getWritableDatabase();
		 
			// WasUpdate is recomputed here from the row result, replacing any value the switch
			// set. An insert makes it false even when the insert fails.
			if (rowID==0)// if no rows affected
			{				
				 rowID = db.insert(MessagesTable,null,values);
				 WasUpdate=false;
			}
			else
			{
				WasUpdate=true;
			}
			
		// A new message from someone else always sets HasNewMessages on the contact. LastMessage
		// and LastMessageTimestamp change only when this message is newer than the contact's
		// stored last message. Example: stored last message at 5000 and this one at 4000 set only
		// the flag. When no Contacts row exists the update matches nothing.
		if (!FromUser.equals(userID) && !WasUpdate) {
			ContentValues values1 = new ContentValues();
			values1.put("HasNewMessages", "YES");
			try {
        		 String Table = "Contacts";
        		 SQLiteDatabase db1 = (CyvanixDataProvider.getOpenHelper(ctx)).getReadableDatabase();
        		
        		 cur = db1.rawQuery("SELECT LastMessageTimestamp FROM "+Table+" WHERE ContactID = ?", new String[]{ContactID});
        		 if (cur.moveToFirst()) {
        			 long LastMessageTimestamp = cur.getLong(0);
        			 if (LastMessageTimestamp<Long.parseLong(Timestamp))
					{
        				 
        				 values1.put("LastMessageTimestamp", Timestamp);
        				 // Preview text is "[IMAGE]" for type 2 and "[LOCATION]" for type 3.
        				 // Otherwise it is the message text, decrypted with the saved key when the
        				 // message is flagged as encrypted; if decryption throws, the raw text is
        				 // used.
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
						// Not newer than the stored last message, so the contact update is skipped
						// entirely rather than written with empty values.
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
		
		// An image message stored without bytes gets them now: first from TempURL, then by asking
		// the server for the image's URL through GetImage. Both are blocking network calls made
		// under the class lock. The row is updated even when both fail, which refreshes Timestamp
		// and MessageJSON without an image.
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
				CyvanixDataProvider.queryThread.submit(new Callable<Integer>() {
					
					@Override
					public Integer call() throws Exception {
						
						SQLiteDatabase db = CyvanixDataProvider.getOpenHelper(ctx).getWritableDatabase();
						return db.update(MessagesTable, finalValuesImage, "MessageID=?", new String[]{finalValuesImage.getAsString("MessageID")});
					}
				}).get();
			} catch (InterruptedException e) {			
				e.printStackTrace();
			} catch (ExecutionException e) {				
				e.printStackTrace();
			}
			
		}
				
		// Listeners get 2 for a replaced row and 1 for a new row. -1 is passed where the receipt
		// cases pass the stored _id.
		Common.notifyMessageListeners(ctx, WasUpdate ? 2 : 1, ContactID, isGroup ,MessageID,in_obj, -1);
		}
		
		
		// Closes the cursor held in cur at this point. An error from close is ignored so it cannot
		// change the result.
		if (cur != null) {
			try {
				cur.close();
			} catch (Exception e) {
	// safety net..
			}
		}
		
		// Message IDs beginning with "report_" are also passed to reportMessageActivityOnThread
		// with action 1, whatever their type, after storage.
		if (MessageID.startsWith("report_")) {
			reportMessageActivityOnThread(ctx, MessageID, 1, null);
		}
		return WasUpdate;
	}



	/**
	 * Copies into newJSON each key of oldJSON that newJSON lacks; keys present in both keep the
	 * new value, and newJSON is changed in place. Example: {"Message":"hi"} merged with
	 * {"Message":"yo","Read":"YES"} gives {"Message":"hi","Read":"YES"}. has returns true for a
	 * key holding JSON null, so such a key in newJSON is also kept.
	 */
	public static void mergeJson(JSONObject newJSON, JSONObject oldJSON) {
		
		Iterator<String> names = oldJSON.keys();
		
		while (names.hasNext()) {
			String key = names.next();
			if (!newJSON.has(key)) {

				try {
					newJSON.put(key, oldJSON.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Public entry for one contact. It first drops Common's cached copy for this ContactID ("NONE"
	 * when the ID is absent), so later reads cannot return the previous version, and then runs the
	 * shared private parse with isGroup false.
	 */
	public static void parseContact(Context context, JSONObject in_obj,String UserID,boolean queryFbLogin){
		Common.invalidateContact(in_obj.optString("ContactID","NONE"));
		ConnectionManager.parseContact(context,in_obj,UserID, queryFbLogin,false);
		
	}
	
	/**
	 * Public entry for one group. Unlike parseContact, it does not invalidate any cache before
	 * storing.
	 */
	public static void parseGroup(Context context, JSONObject in_obj,String UserID,boolean queryFbLogin){
		ConnectionManager.parseContact(context,in_obj,UserID,queryFbLogin,true);
	}
	
	/**
	 * Stores one contact or group row and notifies listeners. It is synchronized on the class, so
	 * it never runs at the same time as parseMessage.
	 */
	private static synchronized void parseContact(Context context, JSONObject in_obj,String UserID,boolean queryFbLogin,boolean isGroup){
		String ContactID=in_obj.optString("ContactID");
		String Timestamp=in_obj.optString("Timestamp");
		// Replies to two requests may arrive in the other order: one older than the stored row leaves it.
		Cursor stored = context.getContentResolver().query(CyvanixDataProvider.CONTACTS_URI, new String[]{"Timestamp"}, "ContactID = ?", new String[]{ContactID}, null);
		// A missing incoming Timestamp compares as Long.MAX_VALUE and so never counts as older,
		// and equal timestamps are applied. Example: stored 2000 with incoming 1500 returns
		// without any change, while incoming 2000 or 2500 is stored.
		boolean older = stored != null && stored.moveToFirst() && stored.getLong(0) > in_obj.optLong("Timestamp", Long.MAX_VALUE);
		if (stored != null) stored.close();
		if (older) return;
		String ContactType="Contact";
		
		// The display name falls back from DisplayName to FullName to the ContactID.
		String DisplayName=in_obj.optString("DisplayName", in_obj.optString("FullName",ContactID));
		
		if (isGroup){
			ContactType="Group";
		} else {
		// The user's own entry, matched ignoring case, also refreshes saved login data. UserID,
		// Password, DisplayName and a URL-decoded encryptKey go into preferences, and Password and
		// encryptKey are removed from the JSON so they are not written into ContactJSON. A blank
		// key is not saved but is still removed.
		if (ContactID.equalsIgnoreCase(UserID)){ //My Profile
			String username=in_obj.optString("ContactID",null);
			SharedPreferences settings = context.getSharedPreferences("cyvanix",Context.MODE_PRIVATE);
		    SharedPreferences.Editor e = settings.edit();
		    if (username!=null){ e.putString("UserID", username); }
		    
		    String password=in_obj.optString("Password",null);
		    if (password!=null){ e.putString("Password", password); in_obj.remove("Password"); }
		    if (DisplayName!=null){ e.putString("DisplayName", DisplayName); }
		    if (in_obj.has("encryptKey")){
		    	String encryptKey=URLDecoder.decode(in_obj.optString("encryptKey"));
		    	if (encryptKey.trim().length()>0)
		    		e.putString("encryptkey", encryptKey);
		    	in_obj.remove("encryptKey");
		    }
		    
		    e.commit();
		    ContactType="My Profile";
		} } // END Is not Group
		
		try {
			in_obj.put("ContactType", ContactType);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// ContactImageBig wins whenever that field exists. Only values that start with "http" are
		// downloaded, so a Big field that is not a URL leaves the contact without a new image, and
		// ContactImage is not tried.
		byte ContactImage[]=null;
		if (in_obj.has("ContactImageBig")){
			if (in_obj.optString("ContactImageBig").startsWith("http")){
				ContactImage= ConnectionManager.GetImageFromURL(in_obj.optString("ContactImageBig"));
			}

		} else {
			if (in_obj.optString("ContactImage").startsWith("http")){
			ContactImage= ConnectionManager.GetImageFromURL(in_obj.optString("ContactImage"));
			}
		}
		
		ContentValues values = new ContentValues();
		values.put("ContactID",ContactID);
		values.put("Timestamp",Timestamp);
		values.put("ContactType",ContactType);
		
		// A non-blank name is written only when it differs from the name already stored for this
		// contact, so an unchanged name leaves the column alone.
		if (DisplayName!=null && !DisplayName.trim().equals("")){
			String OldDisplayName=CyvanixDataProvider.GetDisplayNameForContactIDFromJSON(context, ContactID);
			
			if (!OldDisplayName.equals(DisplayName))
				values.put("DisplayName",DisplayName);
		} else { //Try and revert to a normal id
			// A blank name falls back to GroupName for groups or FullName for contacts, then to
			// ContactID or "Unknown", and finally to ContactID if the result is still blank. The
			// result is written to both the column and the JSON.
			if (isGroup){
			DisplayName=in_obj.optString("GroupName", in_obj.optString("ContactID","Unknown"));
			} else {
				DisplayName=in_obj.optString("FullName", in_obj.optString("ContactID","Unknown"));
			}
			
			if (DisplayName==null || DisplayName.trim().equals("")){
				DisplayName=ContactID;
			}
			values.put("DisplayName",DisplayName);
			try {
				in_obj.put("DisplayName", DisplayName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A downloaded image goes into the ContactImage column, into the JSON as
		// ContactImageBitmap and into Common's image cache. A cache failure is printed and does
		// not stop the database write.
		if (ContactImage!=null){
			values.put("ContactImage",ContactImage);
			try {
				in_obj.put("ContactImageBitmap", ContactImage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				Common.updateContactImageInCache(ContactID,ContactImage, context);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		String ContactJSON=in_obj.toString();
		
		values.put("ContactJSON",ContactJSON);
		String sel   = "ContactID = ?";
		String args[] = { ContactID };
		// The row is updated by ContactID first, and inserted when no row changed. Listeners then
		// get code 2 for an existing contact or group and code 1 for a new one.
		int items_updated = context.getContentResolver().update(CyvanixDataProvider.CONTACTS_URI, values, sel, args);
	

		Boolean updated=false;
		if (items_updated>0){
			updated=true;
		} else {
			context.getContentResolver().insert(CyvanixDataProvider.CONTACTS_URI, values);
		}
		if (updated){
			if (isGroup){
				Common.notifyGroupListeners(2,ContactID,in_obj,context);
			} else {
				Common.notifyContactListeners(2,ContactID,in_obj,context);
			}
		} else {
			if (isGroup){
				Common.notifyGroupListeners(1,ContactID,in_obj,context);
			} else {
				Common.notifyContactListeners(1,ContactID,in_obj,context);
			}
		}
		


	}
	
	/**
	 * Schedules one delayed doSync and cancels the previously scheduled one, so repeated calls run
	 * only the latest. Each call creates a new Timer with its own thread, and cancel ends the old
	 * one. The method is synchronized on the class, so two callers cannot interleave the cancel
	 * and the replacement.
	 */
	public static synchronized void doTimedSync(final Context context,final long interval){

		if (syncTimer!=null){
			syncTimer.cancel();
			syncTimer=null;
		}
		
		syncTimer=new Timer();
		TimerTask syncCalls=new TimerTask(){
			@Override
			public void run() {
				ConnectionManager.doSync(context,false);
			}
		};
		
		long l=interval;
		// Intervals below 1 ms become 2000 ms. Example: an interval of 0 waits two seconds, and an
		// interval of 500 waits half a second.
		if (interval<1){
			l=2000;
		}
		
		syncTimer.schedule(syncCalls, l);
		
	}
	
	/**
	 * Starts a sync thread through startSyncThread, or, when one is already running, asks it for
	 * another pass. Either way it returns at once; the work happens on the thread.
	 */
	public static void doSync(final Context context, final boolean queryFbLogin){
		if (AlreadySyncing){
			SyncWhenDone=true;
		} else {
			startSyncThread(context,queryFbLogin);
		}
	}
	
	/**
	 * While a sync is running, this behaves like doSync and only asks for another pass. Otherwise
	 * it interrupts the previous sync thread, if there is one, before starting a new thread that
	 * runs the same loop as startSyncThread.
	 */
	public static void doForceSync(final Context context, final boolean queryFbLogin){
		
		if (AlreadySyncing){
			SyncWhenDone=true;
		} else {
			//Interrupt the Thread
			if (syncThread!=null){
				try {
					syncThread.interrupt();
				} catch (Exception e){}
			}
			AlreadySyncing=true;
			syncThread=new Thread(){
				public void run(){
		// SyncWhenDone is cleared before each pass, so any request made during a pass sets it
		// again and causes one more pass. doSync_int clears AlreadySyncing itself before it
		// returns. Between that point and the loop check, a new request therefore starts another
		// thread instead of setting SyncWhenDone.
		do {
			SyncWhenDone=false;
			ConnectionManager.doSync_int(context,queryFbLogin, false);
		} while (SyncWhenDone);
		AlreadySyncing=false;
				}
			};
			syncThread.start();
	} }
	
	/**
	 * Shared start logic for doSync. If no sync is running it marks one as running and starts the
	 * repeating thread, with doLicenseCheck false; otherwise it requests one more pass.
	 */
	public static void startSyncThread(final Context context, final boolean queryFbLogin){
		if (!AlreadySyncing){
			AlreadySyncing=true;
			syncThread=new Thread(){
				public void run(){
		do {
			SyncWhenDone=false;
			ConnectionManager.doSync_int(context,queryFbLogin, false);
		} while (SyncWhenDone);
		AlreadySyncing=false;
				}
			};
			syncThread.start();
	} else {
		SyncWhenDone=true;
	} }
	
	/**
	 * Same start logic as startSyncThread, but passes doLicenseCheck through. That lets doSync_int
	 * open the purchase page when the server reports no license or an expired one.
	 */
	public static void doSync(final Context context, final boolean queryFbLogin, final boolean doLicenseCheck) {
		
		if (!AlreadySyncing){
				AlreadySyncing=true;
				syncThread=new Thread(){
					public void run(){
			do {
				SyncWhenDone=false;
				ConnectionManager.doSync_int(context,queryFbLogin,doLicenseCheck);
			} while (SyncWhenDone);
			AlreadySyncing=false;
					}
				};
				syncThread.start();
		} else {
			SyncWhenDone=true;
		}

	}
	
	/**
	 * Interrupts a running sync and clears the flag, so that doSync starts a fresh thread instead
	 * of only setting SyncWhenDone. doSync_int never checks the interrupt flag, so the old pass
	 * keeps running next to the new one.
	 */
	public static void forceSync(Context context){
		if (AlreadySyncing){
			syncThread.interrupt();
			AlreadySyncing=false;
		}
		ConnectionManager.doSync(context,false);
	}
	
		/**
		 * One full sync pass, run on the sync thread. It posts the stored timestamp to Sync,
		 * stores the returned flags, contacts, groups and messages, saves the new timestamp, and
		 * on 200 acknowledges it and marks incoming messages delivered. The thread loops discard
		 * the returned RemoteResult.
		 */
		public static RemoteResult doSync_int(final Context context, boolean queryFbLogin, boolean doLicenseCheck) {
			//Notify of Sync Started
			Common.notifySettingListeners("Timestamp","Synchronizing...");
			
			SharedPreferences settings = context.getSharedPreferences("cyvanix",Context.MODE_PRIVATE);
		    // The Timestamp the server returned on the last completed pass, sent back unchanged.
		    // It is "0" before any pass has stored one.
		    String SyncTimestamp = settings.getString("Timestamp", "0");
		    String UserID=settings.getString("UserID", null);
		    String Password=settings.getString("Password", null);
			
			try {
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(HOST + "Sync");

	        // Add your data
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
	        nameValuePairs.add(new BasicNameValuePair("Password", Password));
	        nameValuePairs.add(new BasicNameValuePair("Timestamp", SyncTimestamp));
	        nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
	        nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
	        
	        httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs,"UTF-8"));

	        // Asks for a gzip body; the handler below unwraps it when Content-Encoding says gzip.
	        httppost.addHeader("Accept-Encoding", "gzip");
	        Header cookie=getCookie();
	        if (cookie!=null){
	        httppost.addHeader(cookie);
	        }
	        // Create a response handler
	        ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
	            public RespObject handleResponse(
	                    HttpResponse response) throws ClientProtocolException, IOException {
	            	storecookies(response);
	                
	            	InputStream is = response.getEntity().getContent();
	            	
	            	Header contentEncoding = response.getFirstHeader("Content-Encoding");  
	            	// Only a gzip Content-Encoding is unwrapped; a body with any other encoding is
	            	// read as it arrives.
	            	if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {  
	            	    is = new GZIPInputStream(is);  
	            	}  

	            	ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	            	byte[] buffer = new byte[1024];  
	            	int read = is.read(buffer);  
	            	while (read >= 0) {  
	            	    baos.write(buffer, 0, read);  
	            	    read = is.read(buffer);  
	            	}
	            	
	                RespObject ro=new RespObject(response.getStatusLine().getStatusCode(),new String(baos.toByteArray(),"UTF-8"));

	                return ro;
	            }
	        };
	        
	        RespObject responseObj = httpclient.execute(httppost, responseHandler);
            
	        String response=responseObj.getResponse();
	        int responseCode=responseObj.getResponseCode();
            switch (responseCode){
            	case 200:
            	case 201:
            	case 202:
            		// A 2xx answer whose body starts with "Invalid Login" is a failed login, not
            		// data. If MainActivity has an instance, a dialog on its UI thread offers to
            		// open the settings screen with the EditProfile command. The pass ends with
            		// failure and leaves stored data untouched.
            		if (response!=null && response.startsWith("Invalid Login")){
            			Exception ex=new Exception("Invalid Login");
                        if (MainActivity.getInstance()!=null){
                        	MainActivity.getInstance().runOnUiThread(new Runnable(){
                        		public void run(){
		                        	new AlertDialog.Builder(MainActivity.getInstance())
		                            .setTitle("Invalid Login")
		                            .setMessage("Please verify your User ID and Password")
		                            					                            
		                            .setNegativeButton("Go to Settings", new DialogInterface.OnClickListener() {
		                                public void onClick(DialogInterface dialog, int whichButton) {
		                    				try {
		                    					Intent myIntent = new Intent("mci.cnectd.SETTINGS");
		                    					myIntent.putExtra("Command", "EditProfile");
		                    					MainActivity.getInstance().startActivity(myIntent);
		                    				} catch (Error e){ e.printStackTrace(); 
		                    				} catch (Exception e){ e.printStackTrace(); }
		                                }
		                            })
		                            .show();
                        		}
                        	});
                        }
            			AlreadySyncing=false;
            			return new RemoteResult(false,ex.getMessage());
            		}
            		
		        	try {
		    		
			        	// hasCommunities and NewVersion are true only because their keys are
			        	// present, whatever values they hold; both flags are saved to preferences.
			        	JSONObject obj=new JSONObject(response);
			        	boolean hasCommunities=true;
			        	if (!obj.has("hasCommunities"))
			        		hasCommunities=false;
			        	boolean newVersion=false;
			        	if (obj.has("NewVersion"))
			        		newVersion=true;
			        	String newVersionURL=obj.optString("NewVersionURL","http://getjar.com/chatapp");
			        	
			        	SharedPreferences.Editor e = settings.edit();
						if (newVersion){
				        	e.putBoolean("NewVersion", true);
						} else {
							e.putBoolean("NewVersion", false);
						}
			        	e.putBoolean("hasCommunities", hasCommunities);
			        	e.commit();
			        	String ns = android.content.Context.NOTIFICATION_SERVICE;
			        	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
			        	// When a new version is reported, notification 102 opens NewVersionURL in
			        	// a browser. Otherwise the same id is cancelled, so the notice disappears
			        	// once the server stops reporting a new version.
			        	if (newVersion){
			        		int icon = android.R.drawable.stat_notify_chat;
			        		CharSequence tickerText = "New Version Available";
			        		long when = System.currentTimeMillis();
			        		
				    		CharSequence contentTitle = "Cyvanix Message";
				    		CharSequence contentText = "New Version Available";
				    		
				    		Uri webAddr = Uri.parse(newVersionURL);
				    		Intent notificationIntent = new Intent(Intent.ACTION_VIEW, webAddr);
				    		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				    		
				    		Notification notification = new NotificationCompat.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
				    				.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
				    		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
				    		notification.defaults |=Notification.DEFAULT_ALL;
				    		mNotificationManager.notify(102, notification);
			        	} else {
			        		try {
			        			mNotificationManager.cancel(102);
			        		} catch (Exception exe){}
			        	}
			        	
			        	// Contacts and groups are stored before messages, so their Contacts rows
			        	// exist when parseMessage updates LastMessage and HasNewMessages. Each
			        	// entry has its own try, so one bad entry does not stop the pass. A
			        	// missing Contacts or Groups array throws and fails the whole pass.
			        	JSONArray contacts=obj.getJSONArray("Contacts");
			        	for (int i=0;i<contacts.length();i++){
			        		JSONObject in_obj=contacts.getJSONObject(i);
			        		//Parse the Contact into database
			        		try { parseContact(context,in_obj,UserID,queryFbLogin); } catch (Exception exx){ exx.printStackTrace(); }
			        	}
			        	
			        	JSONArray Groups=obj.getJSONArray("Groups");
			        	for (int i=0;i<Groups.length();i++){
			        		JSONObject in_obj=Groups.getJSONObject(i);
			        		//Parse the Group into database
			        		try { parseGroup(context,in_obj,UserID,queryFbLogin); } catch (Exception exx){ exx.printStackTrace(); }
			        	}
			        	
			    		try {
			    			// Messages left from an older local store are imported once through
			    			// parseMessage and then cleared with setOldMessages(null), so later
			    			// passes skip this block. Each message has its own try, so one failure
			    			// does not block the rest.
			    			if (CyvanixDataProvider.getOldMessages()!=null){
			    				JSONArray Messages=CyvanixDataProvider.getOldMessages();

			    				Log.i("cyvanix","Found "+Messages.length()+" legacy messages. Importing...");
			    			
			    				for (int i=0;i<Messages.length();i++){
			    					try {
			    						JSONObject in_obj=Messages.getJSONObject(i);
			    						parseMessage(context,in_obj,UserID);
			    					} catch (Exception exception){
			    						Log.e("cyvanix","Exception: "+exception.getClass().getName()+" - "+exception.getMessage());
			    						exception.printStackTrace();
			    					}
			    				}
			    				CyvanixDataProvider.setOldMessages(null);
			    			}
			    		} catch (Exception exception){
			    			Log.e("cyvanix","Exception: "+exception.getClass().getName()+" - "+exception.getMessage());
			    			exception.printStackTrace();
			    		}
			    		
			    		
			        	// Processes messages in server order. For chat messages of types 1, 2 and
			        	// 3 sent by others, it collects comma-joined sender IDs and message IDs in
			        	// matching order for MarkAsDelivered. Example: m1 from a and m2 from b
			        	// give "a,b" and "m1,m2".
			        	JSONArray Messages=obj.getJSONArray("Messages");
			    		int numNew=0;
			    		String markAsDeliveredContactIDs="";
			    		String markAsDeliveredMessageIDs="";
			    		
			        	for (int i=0;i<Messages.length();i++){

			        		JSONObject in_obj=Messages.getJSONObject(i);
			        		int messageType=in_obj.optInt("MessageType",0);
			        		
				        		boolean showNotifMessage=false;
				        		if (messageType==1 || messageType==3 || messageType==2){
				        			String msgID=in_obj.optString("MessageID",null);
				        			String fromUser=in_obj.optString("FromUser",null);
				        			if (msgID!=null && fromUser != null && !fromUser.equals(UserID)){
				        				if (markAsDeliveredContactIDs.length()>0){
				        					markAsDeliveredContactIDs+=",";
				        					markAsDeliveredMessageIDs+=",";
				        				}
				        				markAsDeliveredContactIDs+=fromUser;
				        				markAsDeliveredMessageIDs+=msgID;
				        			}
				        			showNotifMessage=true;
				        		}
				        		
				        		if (messageType==104 || messageType==111){
				        			showNotifMessage=true;
				        		}
				        			
			        		// parseMessage returns true when the row already existed. numNew
			        		// therefore counts only first-time messages of types 1, 2, 3, 104 and
			        		// 111.
			        		boolean isOld=parseMessage(context,in_obj, UserID);
			        		if (!isOld && showNotifMessage){
			        			numNew++;
			        		}
			        	}
			        	
			        	// Group messages of any type are counted when parseMessage reports them as
			        	// new, and they are not marked delivered.
			        	JSONArray GroupMessages=obj.getJSONArray("GroupMessages");
			        	for (int i=0;i<GroupMessages.length();i++){
			        		JSONObject in_obj=GroupMessages.getJSONObject(i);
			        		//Parse the Message into database
			        		if (!parseMessage(context,in_obj,UserID))
			        			numNew++;
			        	}
			        	
		        		// Starts PushService's timed mode when any direct or group message arrived
		        		// and the service is not flagged as running without a timer.
		        		if (!PushService.isNotTimedService() && (Messages.length()>0 || GroupMessages.length()>0)){
		        			PushService.startTimedService(context);
		        		}

			        	
			        	SharedPreferences.Editor editor = settings.edit();
			        	
				        	// A LicenseKey is saved, together with LicenseExpires when that is
				        	// given. With doLicenseCheck set, an expiry earlier than the current
				        	// time opens the purchase page marked as expired, and a missing key
				        	// opens it unmarked. Example: LicenseExpires 1000 against a clock in
				        	// the trillions counts as expired.
				        	if (obj.has("LicenseKey")){
				        		editor.putString("LicenseKey", obj.getString("LicenseKey"));
				        		if (obj.has("LicenseExpires")){
					        		editor.putLong("LicenseExpires", obj.getLong("LicenseExpires"));
					        		
					        		Date currDate=new Date();
					        		if (obj.getLong("LicenseExpires")<currDate.getTime() && doLicenseCheck){
				                        boolean Expired=true;
				                        loadPurchaseLicensePage(context,Expired);
					        		}
				        		}
				        	} else {
				        		if (doLicenseCheck){
				        			loadPurchaseLicensePage(context,false);
				        		}
				        	}
			        	
			        	// The server's Timestamp replaces the stored one, or 0 when the server
			        	// sends none. It is committed before the acknowledgement, so doSyncAck
			        	// sends the new value.
			        	SyncTimestamp=obj.optLong("Timestamp", 0)+"";
			        	editor.putString("Timestamp", SyncTimestamp);
			        	editor.commit();
			        	
			        	// Cleared before the acknowledgement and delivery requests, so those
			        	// network calls run while other code sees no sync in progress.
			        	AlreadySyncing=false;
			    	
			    		//ACK IF 200
			    		if (responseObj.getResponseCode()==200){
			    			// Only a 200 answer is acknowledged. 201 and 202 answers are applied
			    			// locally without a SyncACK request or delivery marks.
			    			doSyncAck(context);
			    			// Delivery marks are sent only when the joined sender list is longer
			    			// than two characters.
			    			if (markAsDeliveredContactIDs.length()>2){
			        			MarkAsDelivered(context,markAsDeliveredMessageIDs,markAsDeliveredContactIDs);
			        		}
			    		}
			        	
		        	    return new RemoteResult(true,null);
		        	
		        	
		    		} catch (Exception e){
		    			AlreadySyncing=false;
		    			e.printStackTrace();
		    			return new RemoteResult(false,e.getMessage());
		    		}
            	// 333 opens the purchase page marked as expired and still reports success, with
            	// the message "No License".
            	case 333:
            		AlreadySyncing=false;
            		loadPurchaseLicensePage(context,true);
                    return new RemoteResult(true,"No License");
            	// Any other status fails with the code in the message, for example "Connection
            	// error: 404".
            	default:
            		AlreadySyncing=false;
            		return new RemoteResult(false,"Connection error: "+responseObj.getResponseCode());
            	
            }
	        

			 
			} catch (Exception e) {
				AlreadySyncing=false;
				e.printStackTrace();
				return new RemoteResult(false,e.getMessage());
			}
			
			
	}
		
		/**
		 * Opens the license purchase screen from a new thread, because GetPurchasableLicenses is a
		 * blocking network call. It does nothing while a PurchaseLicensePage instance exists, so
		 * repeated 333 answers do not stack screens.
		 */
		public static void loadPurchaseLicensePage(final Context context, final boolean Expired){
			 
			 Thread thread=new Thread(){
				 public void run(){
		            if (PurchaseLicensePage.getThisInstance()==null){
		            	
		            	// Offers only licenses for this platform with access type 1. When the
		            	// fetch yields no array, the AvailableLicenses extra is left out.
		            	JSONArray availLicenses=GetPurchasableLicenses(context,1).ResultJSONArray;
		            	
			            Intent intent=new Intent("mci.cnectd.PURCHASELICENSEPAGE");
			            // the sync's licence check starts it from the application context
			            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            try {
			                intent.putExtra("Expired", Expired);
			                if (availLicenses!=null)
			                	intent.putExtra("AvailableLicenses", availLicenses.toString());
			                
			            		context.startActivity(intent);
			            	
			                
			            } catch (Exception e){
			            	Log.e("cyvanix","Error",e);
			            	e.printStackTrace();
			            } catch (Error r){
			            	Log.e("cyvanix","Error",r);
			            	r.printStackTrace();
			            }
		            }
				 }
			 };
			 thread.start();
		}
		
		/**
		 * Opens the same screen as a purchase request. ALL passes -1 so that any access type for
		 * this platform is listed, and otherwise only type 1 is. No FLAG_ACTIVITY_NEW_TASK is
		 * added, so startActivity needs an Activity context; from another context the platform
		 * throws and the catch logs it.
		 */
		public static void loadPurchaseAdditionalLicensesPage(final Context context, final boolean ALL){
			 
			 Thread thread=new Thread(){
				 public void run(){
		            if (PurchaseLicensePage.getThisInstance()==null){
		            	
		            	JSONArray availLicenses=GetPurchasableLicenses(context,ALL?-1:1).ResultJSONArray;
		            	
			            Intent intent=new Intent("mci.cnectd.PURCHASELICENSEPAGE");
			            try {
			                intent.putExtra("PurchaseRequest", true);
			                if (availLicenses!=null)
			                	intent.putExtra("AvailableLicenses", availLicenses.toString());
			                
			            		context.startActivity(intent);
			            	
			                
			            } catch (Exception e){
			            	Log.e("cyvanix","Error",e);
			            	e.printStackTrace();
			            } catch (Error r){
			            	Log.e("cyvanix","Error",r);
			            	r.printStackTrace();
			            }
		            }
				 }
			 };
			 thread.start();
		}

	
	
	/**
	 * Creates a group on the server and, when the reply holds its data, stores it locally through
	 * parseGroup. Status 409 means the name is taken, 403 a failed login, 500 a server error and
	 * 333 an expired license. Any other status throws into the catch and becomes the generic
	 * transfer error.
	 */
	public static RemoteResult CreateGroup(Context ctx, String GroupName, String GroupStatus, boolean Public) {
		RemoteResult rr;
		
		try {
			SharedPreferences settings = ctx.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			 
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "CreateGroup");
			 
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("GroupName", GroupName));
			// Optional fields: GroupStatus is sent only when non-empty, and Public=Y only for
			// public groups; a private group sends no Public field at all.
			if (GroupStatus != null && GroupStatus.length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("GroupStatus", GroupStatus));
			}
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
			if (Public) {
				nameValuePairs.add(new BasicNameValuePair("Public", "Y"));
			}
			
			Header cookieHeader = ConnectionManager.getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			 
			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
	            public RespObject handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
	            	storecookies(response);
	            	
	            	InputStream is = response.getEntity().getContent();
	            	Header contentEncoding = response.getFirstHeader("Content-Encoding");
	            	if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	            		is = new GZIPInputStream(is);
	            	}
	            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            	byte buffer[] = new byte[1024];
	            	int read = is.read(buffer);
	            	while (read >= 0) {
	            		baos.write(buffer, 0, read);
	            		read = is.read(buffer);
	            	}
	            	
	            	RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos.toByteArray(), "UTF-8") );
	            	return ro;
	            }
	        };
	        RespObject ro = httpclient.execute(httppost, responseHandler);
	        
	        switch (ro.getResponseCode()) {
	        case 200:
	        	// A 200 body of five characters or fewer is treated as carrying no group data. A
	        	// longer body must be JSON with a ContactID; otherwise getString throws and the
	        	// result becomes the generic error.
	        	if (ro.getResponse().length()>5) {
	        		JSONObject jobj = new JSONObject(ro.getResponse());
		        	jobj.getString("ContactID");
	        		parseGroup(ctx, jobj, UserID, false);
	        	}
	        	
	        	rr = new RemoteResult(true, null);
				break;
	        case 409:
	        	// Group Exists
	        	rr = new RemoteResult(false, "Specified group name already exists");
	            break;
	        case 403:
	        	// Login failure
	        	rr = new RemoteResult(false, "Login Failed");
	        	break;
	        case 500:
	        	// Server error
	        	rr = new RemoteResult(false, "Server Error, contact support");
	        	break;
	        case 333:
	        	// License error
	        	loadPurchaseLicensePage(ctx, true);
	        	rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
	        	break;
	        default:
	        	throw new Exception("Default case");
	        }

		} catch (Exception e) {
			rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		
		return rr;
	}
	
	/**
	 * Asks the server to remove a contact. Only the status is read; local rows are left for the
	 * next sync to update. Any status not listed throws into the generic error.
	 */
	public static RemoteResult DeleteContact(Context ctx, String ContactID) {
		RemoteResult rr;
		
		try {
			SharedPreferences settings = ctx.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			 
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "DeleteContact");
			 
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
			
			Header cookieHeader = ConnectionManager.getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			 
			// This handler returns only the status code, so the body is never read or
			// decompressed.
			ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
	            public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
	            	storecookies(response);
	            	
	            	return response.getStatusLine().getStatusCode();
	            }
	        };
	        Integer responsecode = httpclient.execute(httppost, responseHandler);
	        switch (responsecode) {
	        case 200:
	        	// All is well
	        	
	        	rr = new RemoteResult(true, null);
				break;
			case 404:
	        	// Contact does not exist
	        	rr = new RemoteResult(false, "Specified contact cannot be removed");
	        	break;
	        case 403:
	        	// Login failure
	        	rr = new RemoteResult(false, "Login Failed");
	        	break;
	        case 500:
	        	// Server error
	        	rr = new RemoteResult(false, "Server Error, contact support");
	        	break;
	        case 333:
	        	// License error
	        	loadPurchaseLicensePage(ctx, true);
	        	rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
	        	break;
	        default:
	        	throw new Exception("Default case");
	        }

		} catch (Exception e) {
			rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		
		return rr;
	}
	
	/**
	 * Removes a group on the server. On 200 it also deletes the group's type 111 notifications
	 * locally; other local data waits for the next sync.
	 */
	public static RemoteResult DeleteGroup(Context ctx, String ContactID) {
		RemoteResult rr;
		
		try {
			SharedPreferences settings = ctx.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			 
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "DeleteGroup");
			 
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("GroupID", ContactID));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
			
			Header cookieHeader = ConnectionManager.getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			 
			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
	            public RespObject handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
	            	storecookies(response);
	            	
	            	InputStream is = response.getEntity().getContent();
	            	Header contentEncoding = response.getFirstHeader("Content-Encoding");
	            	if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	            		is = new GZIPInputStream(is);
	            	}
	            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            	byte buffer[] = new byte[1024];
	            	int read = is.read(buffer);
	            	while (read >= 0) {
	            		baos.write(buffer, 0, read);
	            		read = is.read(buffer);
	            	}
	            	
	            	RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos.toByteArray(), "UTF-8") );
	            	return ro;
	            }
	        };
	        RespObject ro = httpclient.execute(httppost, responseHandler);
	        
	        switch (ro.getResponseCode()) {
		        case 200:
		        	// All is well, now delete all type 111 notification messages for this contact
		        	Cursor cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[] { "MessageID","MessageJSON" }, "MessageType = ? AND ContactID = ?", new String[] { "111",ContactID }, null);
		        	// Each delete has its own try, so one failed delete does not stop the others;
		        	// the cursor is closed after the loop.
		        	while (cur.moveToNext()) {
		        		String MessageIDToDelete = cur.getString(0);
		        		try {
		        			ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[] { MessageIDToDelete });
		        		} catch (Exception ee) {
		        			ee.printStackTrace();
		        		}
		        	}
		        	cur.close();
		        	
		        	rr = new RemoteResult(true, null);
					break;
					
				case 404:
			        	// Contact does not exist
			        	rr = new RemoteResult(false, "Specified contact cannot be removed");
			        	break;
			        case 403:
			        	// Login failure
			        	rr = new RemoteResult(false, "Login Failed");
			        	break;
			        case 500:
			        	// Server error
			        	rr = new RemoteResult(true, "Server Error, contact support");
			        	break;
			        case 333:
			        	// License error
			        	loadPurchaseLicensePage(ctx, true);
			        	rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
			        	break;
		        default:
		        	throw new Exception("Default case");
	        }

		} catch (Exception e) {
			rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		
		return rr;
	}
	
	/**
	 * Sends one chat message and stores the server's echo of it through parseMessage inside the
	 * response handler, so the local row exists by the time this returns success. 404 means the
	 * contact may not be messaged and 333 an expired license; other statuses and an unreadable
	 * echo end in the generic transfer error.
	 */
	public static RemoteResult SendMessage(Context ctx, String ContactID, String Message, String MessageType, boolean urlencode, String MessageID) {
		boolean Encrypted = false;
		// finalMessage keeps the text as it was before encryption. For images it is put back into
		// the echoed JSON as Image, so parseMessage can decode and store the picture.
		final String finalMessage = Message;
		RemoteResult rr;
		try {
			
			// When an encryption key is saved, the text is encrypted before sending and the
			// request carries Encrypted=Y.
			if (PushService.getEncryptKey(ctx) != null) {
				Message = Common.encryptString(PushService.getEncryptKey(ctx),Message);
				Encrypted = true;
			}
			
			if (MessageType.equalsIgnoreCase("Image")) {
			}
			
			SharedPreferences settings = ctx.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			final String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			 
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "SendMessage");
			 
			// Hand-built form body in which only & and = are escaped in user values, which keeps
			// the field boundaries intact. Example: a password "a=b&c" becomes "a%3Db%26c".
			// MessageType, Platform and Version are added without escaping. A missing saved UserID
			// or Password makes replace throw, which ends in the generic error.
			String dataString = "UserID="+UserID.replace("&", "%26").replace("=", "%3D")+"&"
							+ "Password="+Password.replace("&", "%26").replace("=", "%3D")+"&"
							+ "ContactID="+ContactID.replace("&", "%26").replace("=", "%3D")+"&"
							+ "Message="+Message.replace("&", "%26").replace("=", "%3D")+"&"
							+ "MessageType="+MessageType+"&"
							+ "Platform="+Platform+"&"
							+ "Version="+VERSION;
			
			if (Encrypted) {
				dataString += "&Encrypted=Y";
			}
			if (MessageID != null) { dataString+="&MessageID="+MessageID; }
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// Images are sent as separate form fields. Other types send the whole hand-built body
			// Base64-encoded in a single B64 field, so a text message's form has exactly one
			// field.
			if (MessageType.equalsIgnoreCase("IMAGE")) {
				nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
				nameValuePairs.add(new BasicNameValuePair("Password", Password));
				nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
				nameValuePairs.add(new BasicNameValuePair("Message", Message));
				nameValuePairs.add(new BasicNameValuePair("MessageType", MessageType));
				nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
				nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
				if (Encrypted) {
					nameValuePairs.add(new BasicNameValuePair("Encrypted", "Y"));
				}
				if (MessageID != null) {
					nameValuePairs.add(new BasicNameValuePair("MessageID", MessageID));
				}
			} else { // other message types are sent as one Base64 field
				dataString = Base64.encode(dataString.getBytes("UTF-8"));
				nameValuePairs.add(new BasicNameValuePair("B64", dataString));
			}
			
			// urlencode chooses UrlEncodedFormEntity and otherwise UTF8EncodedFormEntity is used;
			// both branches attach the session cookie first.
			if (urlencode) {
				Header cookieHeader = ConnectionManager.getCookie();
				if (cookieHeader != null) {
					httppost.addHeader(cookieHeader);
				}
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			} else {
				Header cookieHeader = ConnectionManager.getCookie();
				if (cookieHeader != null) {
					httppost.addHeader(cookieHeader);
				}
				httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			}
			
			httppost.addHeader("Accept-Encoding", "gzip");
			 
			ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
	            public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
	            	storecookies(response);
	            	// Only a 200 body is read and applied. A body with a Messages array has each
	            	// entry stored; otherwise the body itself is stored as one message. A body
	            	// that is not JSON turns the status into 500, which the switch then maps to
	            	// the generic error.
	            	if (response.getStatusLine().getStatusCode() == 200) {
		            	InputStream is = response.getEntity().getContent();
		    			Header contentEncoding = response.getFirstHeader("Content-Encoding");
	                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                    	is = new GZIPInputStream(is);
	                    }
	                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                    byte buffer[] = new byte[1024];
	                    int read = is.read(buffer);
	                    while (read >= 0) {
	                    	baos.write(buffer, 0, read);
	                    	read = is.read(buffer);
	                    }
	                    
	                    try {	                    
		                    String respString = new String(baos.toByteArray(),"UTF-8");
		                    JSONObject in_obj = new JSONObject( respString );
		                    if (in_obj.has("Messages")) {
		                    	JSONArray jsarr = in_obj.getJSONArray("Messages");
				    			for (int i = 0; i < jsarr.length(); i++) {
				    				JSONObject jsobj = jsarr.getJSONObject(i);
				    				
				    				// For images, the echo gets the original, unencrypted image
				    				// text as Image, so parseMessage's image branch decodes it
				    				// into the MessageImage column.
				    				if (MessageType.equalsIgnoreCase("IMAGE")) {
					    				// We need to make sure that the response object contains the full text of the image sent
				    					jsobj.put("Image", finalMessage);
					    			}
				    				
					    			parseMessage(ctx,jsobj,UserID);
				    			}	
		                    } else {
				    			if (MessageType.equalsIgnoreCase("IMAGE")) {
				    				// We need to make sure that the response object contains the full text of the image sent
			    					in_obj.put("Image", finalMessage);
				    			}
		                    	parseMessage(ctx,in_obj,UserID);
		                    }
	                    } catch (JSONException e) {
	                    	e.printStackTrace();
	                    	return 500; // Server Error
	                    }
	            	}
	            	
	            	return response.getStatusLine().getStatusCode();
	            }
	        };
	        int responsecode = httpclient.execute(httppost, responseHandler);
	        
	        switch (responsecode) {
	        case 200:
	        	// All is well
	        	rr = new RemoteResult(true, null);
	            break;
			case 333:
	        	// License error
	        	loadPurchaseLicensePage(ctx, true);
	        	rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
	        	break;
	        case 404:
	        	rr = new RemoteResult(false, "You do not have access to send messages to this contact.");
	        	break;
	        default:
	        	throw new Exception("Error transferring data with the Cyvanix servers.");
	        }

		} catch (Exception e) {
			e.printStackTrace();
			rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		
		return rr;
	}
	
	/**
	 * Works like SendMessage for a group, with two differences: images also travel inside the B64
	 * field, and GroupID replaces ContactID. When MessageID is given it is placed before Message
	 * in the body.
	 */
	public static RemoteResult SendGroupMessage(Context ctx, String ContactID, String Message, String MessageType, boolean urlencode, String MessageID) {
		final String finalMessage = Message;
		boolean Encrypted = false;
		RemoteResult rr;
		try {
			
			if (PushService.getEncryptKey(ctx) != null) {
				Message = Common.encryptString(PushService.getEncryptKey(ctx),Message);
				Encrypted = true;
			}
			
			if (MessageType.equalsIgnoreCase("Image")) {
			}
			
			SharedPreferences settings = ctx.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			final String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			 
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "SendGroupMessage");
			 
			String dataString = "UserID="+UserID.replace("&", "%26").replace("=", "%3D")+"&"
							+ "Password="+Password.replace("&", "%26").replace("=", "%3D")+"&"
							+ "GroupID="+ContactID.replace("&", "%26").replace("=", "%3D");
			if (MessageID != null) { dataString+="&MessageID="+MessageID; }
			dataString += "&Message="+Message.replace("&", "%26").replace("=", "%3D")+"&"
						+ "MessageType="+MessageType+"&"
						+ "Platform="+Platform+"&"
						+ "Version="+VERSION;
			
			if (Encrypted) {
				dataString += "&Encrypted=Y";
			}
			
			// The Base64 text covers the whole body, including Encrypted=Y, so the posted form has
			// one field.
			dataString = Base64.encode(dataString.getBytes("UTF-8"));
			 
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("B64", dataString));
			
			if (urlencode) {
				Header cookieHeader = ConnectionManager.getCookie();
				if (cookieHeader != null) {
					httppost.addHeader(cookieHeader);
				}
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			} else {
				Header cookieHeader = ConnectionManager.getCookie();
				if (cookieHeader != null) {
					httppost.addHeader(cookieHeader);
				}
				httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			}
			
			httppost.addHeader("Accept-Encoding", "gzip");
			 
			ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
	            public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
	            	storecookies(response);
	            	if (response.getStatusLine().getStatusCode() == 200) {
		            	InputStream is = response.getEntity().getContent();
		    			Header contentEncoding = response.getFirstHeader("Content-Encoding");
	                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                    	is = new GZIPInputStream(is);
	                    }
	                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                    byte buffer[] = new byte[1024];
	                    int read = is.read(buffer);
	                    while (read >= 0) {
	                    	baos.write(buffer, 0, read);
	                    	read = is.read(buffer);
	                    }
	                    
	                    try {
		                    String respString = new String(baos.toByteArray(),"UTF-8");
		                    JSONObject in_obj = new JSONObject( respString );
		                    // The echo is handled exactly as in SendMessage: an array of messages
		                    // or a single message, each stored through parseMessage with the
		                    // unencrypted image text restored for images.
		                    if (in_obj.has("Messages")) {
		                    	JSONArray jsarr = in_obj.getJSONArray("Messages");
				    			for (int i = 0; i < jsarr.length(); i++) {
				    				JSONObject jsobj = jsarr.getJSONObject(i);
				    				
				    				if (MessageType.equalsIgnoreCase("IMAGE")) {
					    				// We need to make sure that the response object contains the full text of the image sent
				    					jsobj.put("Image", finalMessage);
					    			}
				    				
					    			parseMessage(ctx,jsobj,UserID);
				    			}	
		                    } else {
				    			if (MessageType.equalsIgnoreCase("IMAGE")) {
				    				// We need to make sure that the response object contains the full text of the image sent
			    					in_obj.put("Image", finalMessage);
				    			}
		                    	parseMessage(ctx,in_obj,UserID);
		                    }
	                    } catch (JSONException e) {
	                    	e.printStackTrace();
	                    	return 500; // Server Error
	                    }
	            	}
	            	
	            	return response.getStatusLine().getStatusCode();
	            }
	        };
	        int responsecode = httpclient.execute(httppost, responseHandler);
	        
	        switch (responsecode) {
	        case 200:
	        	// All is well
	        	rr = new RemoteResult(true, null);
	            break;
			case 333:
	        	// License error
	        	loadPurchaseLicensePage(ctx, true);
	        	rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
	        	break;
	        case 404:
	        	rr = new RemoteResult(false, "You do not have access to send messages to this contact.");
	        	break;
	        default:
	        	throw new Exception("Error transferring data with the Cyvanix servers.");
	        }

		} catch (Exception e) {
			e.printStackTrace();
			rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		
		return rr;
	}
	
	/**
	 * Single-field form of UpdateContact; it wraps the name and value in one-element arrays.
	 */
	public static RemoteResult UpdateContact(Context ctx, String ContactID, String Param, String Value) {
		return UpdateContact(ctx,ContactID,new String[]{Param},new String[]{Value});
	}




	/**
	 * Tells the server which Timestamp the client has stored, reading it from preferences after
	 * doSync_int has committed the new value. The outcome is reported to setting listeners under
	 * "Timestamp", for example "Sync Done" or "Sync Error:404".
	 */
	private static RemoteResult doSyncAck(Context context)
	{
		RemoteResult result = null;
		try 
		{
			SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			String SyncTimestamp = settings.getString("Timestamp", "0");

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "SyncACK");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("Timestamp", SyncTimestamp));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			Header cookieHeader = getCookie();
			if(cookieHeader != null)
				httppost.addHeader(cookieHeader);
			
			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				@Override
				public RespObject handleResponse(final HttpResponse resp) throws ClientProtocolException, IOException {
					ConnectionManager.storecookies(resp);
					InputStream is = resp.getEntity().getContent();
					Header contentEncoding = resp.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
					{
						is = new GZIPInputStream(is);
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int readcount = is.read(buffer);
					while(readcount >= 0) {
						baos.write(buffer, 0, readcount);
						readcount = is.read(buffer);
					}
					RespObject ro = new RespObject(resp.getStatusLine().getStatusCode(), new String(baos.toByteArray(),"UTF-8"));
					return ro;
				}
			};

			RespObject ro = httpclient.execute(httppost, responseHandler);
			int responsecode = ro.getResponseCode();
			// Queued conversations are deleted once the request has returned, whatever status came
			// back. A request that throws skips this step and leaves them queued for the next
			// acknowledgement. Removing through the iterator takes each queued entry out before
			// its deletion.
			if(conversationsToDelete != null && !conversationsToDelete.isEmpty())
			{
				Iterator<String> iterator = conversationsToDelete.iterator();
				while(iterator.hasNext())
				{
					String ContactID = iterator.next();
					iterator.remove();
					Common.deleteConversation(context,ContactID);
				}
			}
			switch(responsecode)
			{
			case 200: Common.notifySettingListeners("Timestamp", "Sync Done"); result = new RemoteResult(true, null); break;
			case 403: Common.notifySettingListeners("Timestamp", "Login Failed"); result = new RemoteResult(false, "Login Failed"); break;
			case 500: Common.notifySettingListeners("Timestamp", "Server Error, contact support"); result = new RemoteResult(false, "Server Error, contact support"); break;
			case 333: Common.notifySettingListeners("Timestamp", "Your License has expired. Please purchase a new one."); loadPurchaseLicensePage(context,true); result = new RemoteResult(false, "Your License has expired. Please purchase a new one."); break;
			default: Common.notifySettingListeners("Timestamp", "Sync Error:"+responsecode); result = new RemoteResult(false, "Error transferring data with the Cyvanix servers."); break;
			}
		}
		catch(Exception e)
		{
			Common.notifySettingListeners("Timestamp", "Error transferring data with the Cyvanix servers.");
			e.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	/**
	 * Moves an old account to a new registration: posts the old credentials, the new password,
	 * optional contact data, birth date and device details to Register. On 200 without
	 * MissingParams, the returned contact is stored as the user's own profile and its ID is
	 * returned as the message. 400, 417 and 403 map to specific errors, and other statuses end in
	 * the generic one.
	 */
	public static RemoteResult Migrate(Context context, Register register, String oldUserID, String oldPassword, String dateOfBirth, String password, String email, String mobile)
	{
		RemoteResult result = null;
		try 
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "Register");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("OldUserID", oldUserID));
			nameValuePairs.add(new BasicNameValuePair("OldPass", oldPassword));
			// Device fields are sent only when the telephony service is available; otherwise only
			// the country from the device locale goes out. The country name comes from the
			// network's ISO code; for example, "de" gives "Germany".
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephony != null)
			{
				nameValuePairs.add(new BasicNameValuePair("DeviceManufacturer", Build.MANUFACTURER));
				nameValuePairs.add(new BasicNameValuePair("DeviceModel", Build.MODEL + "[" +  Build.PRODUCT + "]"));
				nameValuePairs.add(new BasicNameValuePair("DeviceOSVersion", getOSVersionDetails()));
				nameValuePairs.add(new BasicNameValuePair("DeviceNetwork", telephony.getNetworkOperatorName() + "["+telephony.getNetworkOperator()+"][" +telephony.getNetworkCountryIso() +"]"));
				nameValuePairs.add(new BasicNameValuePair("DeviceNetworkType", getNetworkType(telephony)));
				nameValuePairs.add(new BasicNameValuePair("Country", new Locale("en",telephony.getNetworkCountryIso()).getDisplayCountry(Locale.ENGLISH)));
			}
			else
			{
				String country = context.getResources().getConfiguration().locale.getDisplayCountry(Locale.ENGLISH);
				nameValuePairs.add(new BasicNameValuePair("Country", country));
			}
			nameValuePairs.add(new BasicNameValuePair("NewPassword", password));
			if(email != null && email.trim().length() > 2)
				nameValuePairs.add(new BasicNameValuePair("Email", email));
			// Email and mobile are sent only when longer than two characters after trimming. Each
			// + in the mobile number is pre-escaped as %2B.
			if(mobile != null && mobile.trim().length() > 2)
				nameValuePairs.add(new BasicNameValuePair("Mobile", mobile.replace("+", "%2B")));
			// dateOfBirth must hold year, month and day separated by colons. Fewer than three
			// parts throw ArrayIndexOutOfBoundsException, which ends in the generic error.
			String[] DOBSplit = dateOfBirth.split(":");
			nameValuePairs.add(new BasicNameValuePair("DateOfBirthYear", DOBSplit[0]));
			nameValuePairs.add(new BasicNameValuePair("DateOfBirthMonth", DOBSplit[1]));
			nameValuePairs.add(new BasicNameValuePair("DateOfBirthDay", DOBSplit[2]));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				@Override
				public RespObject handleResponse(final HttpResponse resp) throws ClientProtocolException, IOException {
					ConnectionManager.storecookies(resp);
					InputStream is = resp.getEntity().getContent();
					Header contentEncoding = resp.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
					{
						is = new GZIPInputStream(is);
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int readcount = is.read(buffer);
					while(readcount >= 0) {
						baos.write(buffer, 0, readcount);
						readcount = is.read(buffer);
					}
					RespObject ro = new RespObject(resp.getStatusLine().getStatusCode(), new String(baos.toByteArray(),"UTF-8"));
					return ro;
				}
			};

			RespObject ro = httpclient.execute(httppost, responseHandler);
			int responsecode = ro.getResponseCode();
			switch(responsecode)
			{
			case 200: 
				JSONObject jobj = new JSONObject(ro.getResponse().toString());
				if(jobj.has("MissingParams"))
					result = new RemoteResult(false, "You have not filled in all the correct details or your original account did not have all your details!");
				else
				{
					String contactID = jobj.getString("ContactID");
					// The Register object serves as the Context. The returned ContactID is passed
					// as the user ID, so parseContact takes the own-profile path and saves the new
					// ID and password.
					parseContact(register,jobj, contactID, false); 
					result = new RemoteResult(true, contactID);
				}
				break;
			case 400: result = new RemoteResult(false, "You have not filled in all the correct details!"); break;
			case 417: result = new RemoteResult(false, "The entered mobile/email address has already been registered. Try logging in."); break;
			case 403: result = new RemoteResult(false, "The Cyvanix ID you have entered already exists. If you are a returning user please select the login tab above otherwise please select another Cyvanix ID."); break;
			default: throw new Exception("Error transferring data with the Cyvanix servers.");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	/**
	 * Creates a new account with names, birth date, gender, optional email, mobile, location and
	 * push ID, plus device details. On 200, the returned ContactID becomes the result message and
	 * the profile is stored through parseContact. 400, 417 and 403 map to specific errors, and
	 * other statuses end in the generic one.
	 */
	public static RemoteResult Register(Context context, String DisplayName, String FullName, String DateOfBirth, String Gender, String Password, String Email, String Mobile, String CurrentGPSLat, String CurrentGPSLong, String PushID)
	{
		RemoteResult result = null;
		try 
		{
			// A null DisplayName falls back to FullName. An empty one is sent as it is.
			if(DisplayName == null) DisplayName = FullName;
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "Register");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("DisplayName", DisplayName));
			nameValuePairs.add(new BasicNameValuePair("FullName", FullName));
			String[] dobSplit = DateOfBirth.split(":");
			nameValuePairs.add(new BasicNameValuePair("DateOfBirthYear", dobSplit[0]));
			nameValuePairs.add(new BasicNameValuePair("DateOfBirthMonth", dobSplit[1]));
			nameValuePairs.add(new BasicNameValuePair("DateOfBirthDay", dobSplit[2]));
			nameValuePairs.add(new BasicNameValuePair("Gender", Gender));
			if(Email != null && !Email.trim().equals(""))
				nameValuePairs.add(new BasicNameValuePair("Email", Email));
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephony != null)
			{
				nameValuePairs.add(new BasicNameValuePair("DeviceManufacturer", Build.MANUFACTURER));
				nameValuePairs.add(new BasicNameValuePair("DeviceModel", Build.MODEL + "[" +  Build.PRODUCT + "]"));
				nameValuePairs.add(new BasicNameValuePair("DeviceOSVersion", getOSVersionDetails()));
				nameValuePairs.add(new BasicNameValuePair("DeviceNetwork", telephony.getNetworkOperatorName() + "["+telephony.getNetworkOperator()+"][" +telephony.getNetworkCountryIso() +"]"));
				nameValuePairs.add(new BasicNameValuePair("DeviceNetworkType", getNetworkType(telephony)));
				nameValuePairs.add(new BasicNameValuePair("Country", new Locale("en",telephony.getNetworkCountryIso()).getDisplayCountry(Locale.ENGLISH)));
			}
			else
			{
				String country = context.getResources().getConfiguration().locale.getDisplayCountry(Locale.ENGLISH);
				nameValuePairs.add(new BasicNameValuePair("Country", country));
			}
			if(Mobile != null && !Mobile.trim().equals(""))
				nameValuePairs.add(new BasicNameValuePair("Mobile", Mobile.replace("+", "%2B")));
			if(CurrentGPSLat != null && CurrentGPSLong != null && !CurrentGPSLat.trim().equals("") && !CurrentGPSLong.trim().equals(""))
			{
				nameValuePairs.add(new BasicNameValuePair("CurrentGPSLat", CurrentGPSLat));
				nameValuePairs.add(new BasicNameValuePair("CurrentGPSLong", CurrentGPSLong));
			}
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			if(PushID != null && !PushID.trim().equals(""))
			{
				// A push ID containing the marker prefix is rewritten to the other push prefix,
				// with both markers stripped from the value. Other IDs are sent unchanged.
				if(PushID.contains("BLACKBERRY:"))
					PushID = "BlackberryPush:"+PushID.replace("BLACKBERRY:","").replace("AndroidPush:", "");
				nameValuePairs.add(new BasicNameValuePair("PushID", PushID));
			}
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

			nameValuePairs.add(new BasicNameValuePair("Password", Password));

			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				@Override
				public RespObject handleResponse(final HttpResponse resp) throws ClientProtocolException, IOException {
					ConnectionManager.storecookies(resp);
					InputStream is = resp.getEntity().getContent();
					Header contentEncoding = resp.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
					{
						is = new GZIPInputStream(is);
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int readcount = is.read(buffer);
					while(readcount >= 0) {
						baos.write(buffer, 0, readcount);
						readcount = is.read(buffer);
					}
					RespObject ro = new RespObject(resp.getStatusLine().getStatusCode(), new String(baos.toByteArray(),"UTF-8"));
					return ro;
				}
			};

			RespObject ro = httpclient.execute(httppost, responseHandler);
			int responsecode = ro.getResponseCode();
			switch(responsecode)
			{
			case 200: 
				JSONObject jobj = new JSONObject(ro.getResponse().toString());
				result = new RemoteResult(true, jobj.getString("ContactID"));
				// The result is built before parseContact runs. If parseContact throws, the catch
				// replaces the success with the generic error even though the server accepted the
				// registration.
				parseContact(context,jobj, jobj.getString("ContactID"), false); 
				break;
			case 400: result = new RemoteResult(false, "You have not filled in all the correct details!"); break;
			case 417: result = new RemoteResult(false, "The entered mobile/email address has already been registered. Try logging in."); break;
			case 403: result = new RemoteResult(false, "The Cyvanix ID you have entered already exists. If you are a returning user please select the login tab above otherwise please select another Cyvanix ID."); break;
			default: throw new Exception("Error transferring data with the Cyvanix servers.");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}


	/**
	 * Adds a contact on the server and stores the returned contact data through parseContact. 404
	 * means no such ID, 403 a failed login, 500 a server error and 333 an expired license;
	 * unlisted statuses give the generic error without throwing.
	 */
	public static RemoteResult AddContact(Context context, String ContactID)
	{
		RemoteResult result = null;
		try 
		{
			SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "AddContact");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			Header cookieHeader = getCookie();
			if(cookieHeader != null)
				httppost.addHeader(cookieHeader);
			
			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				@Override
				public RespObject handleResponse(final HttpResponse resp) throws ClientProtocolException, IOException {
					ConnectionManager.storecookies(resp);
					InputStream is = resp.getEntity().getContent();
					Header contentEncoding = resp.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
					{
						is = new GZIPInputStream(is);
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int readcount = is.read(buffer);
					while(readcount >= 0) {
						baos.write(buffer, 0, readcount);
						readcount = is.read(buffer);
					}
					RespObject ro = new RespObject(resp.getStatusLine().getStatusCode(), new String(baos.toByteArray(),"UTF-8"));
					return ro;
				}
			};

			RespObject ro = httpclient.execute(httppost, responseHandler);
			int responsecode = ro.getResponseCode();
			switch(responsecode)
			{
			case 200:
				if(ro.getResponse().length() > 5)
				{
					JSONObject jobj = new JSONObject(ro.getResponse().toString());
					// Fails on a response without a ContactID
					jobj.getString("ContactID");
					// The reply is stored with the user's own ID as UserID, so the own-profile
					// path runs only when the server returns the user's own entry.
					parseContact(context,jobj, UserID, false);
				}
				result = new RemoteResult(true, null);
				break;
			case 404: result = new RemoteResult(false, "Specified ContactID does not exist"); break;
			// 417 is reported as success, so adding a contact that the server refuses with 417 is
			// not an error to the caller.
			case 417: result = new RemoteResult(true, null); break;
			case 403: result = new RemoteResult(false, "Login Failed"); break;
			case 500: result = new RemoteResult(false, "Server Error, contact support"); break;
			case 333: loadPurchaseLicensePage(context,true);  result = new RemoteResult(false, "Your License has expired. Please purchase a new one."); break;
			default: result = new RemoteResult(false, "Error transferring data with the Cyvanix servers."); break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	/**
	 * Asks to join a group and stores the returned group data. 417 means a join request is already
	 * pending, 409 that the group is full, and 404 that the group does not exist.
	 */
	public static RemoteResult AddGroup(Context context, String ContactID)
	{
		RemoteResult result = null;
		try 
		{
			SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "AddGroup");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("GroupID", ContactID));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			Header cookieHeader = getCookie();
			if(cookieHeader != null)
				httppost.addHeader(cookieHeader);
			
			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				@Override
				public RespObject handleResponse(final HttpResponse resp) throws ClientProtocolException, IOException {
					ConnectionManager.storecookies(resp);
					InputStream is = resp.getEntity().getContent();
					Header contentEncoding = resp.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
					{
						is = new GZIPInputStream(is);
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int readcount = is.read(buffer);
					while(readcount >= 0) {
						baos.write(buffer, 0, readcount);
						readcount = is.read(buffer);
					}
					RespObject ro = new RespObject(resp.getStatusLine().getStatusCode(), new String(baos.toByteArray(),"UTF-8"));
					return ro;
				}
			};

			RespObject ro = httpclient.execute(httppost, responseHandler);
			int responsecode = ro.getResponseCode();
			switch(responsecode)
			{
			case 200:
				// The reply is stored as a group only when its body is longer than five
				// characters; a shorter body still counts as success.
				if(ro.getResponse().length() > 5)
				{
					JSONObject jobj = new JSONObject(ro.getResponse().toString());
					parseGroup(context, jobj, UserID, false);
				}
				result = new RemoteResult(true, null);
				break;
			case 404: result = new RemoteResult(false, "Specified GroupID does not exist"); break;
			case 417: result = new RemoteResult(false, "You have already requested to join this group. Please wait for the group admin to confirm or reject your request."); break;
			case 409: result = new RemoteResult(false, "The group maximum capacity has been reached. Please try again later."); break;
			case 403: result = new RemoteResult(false, "Login Failed"); break;
			case 500: result = new RemoteResult(false, "Server Error, contact support"); break;
			case 333: loadPurchaseLicensePage(context,true); result = new RemoteResult(false, "Your License has expired. Please purchase a new one."); break;
			default: result = new RemoteResult(false, "Error transferring data with the Cyvanix servers."); break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	
	
	
	/**
	 * Sends any number of field changes for a contact, or for the user's own entry when ContactID
	 * is null, and stores the returned contact. Param and Value are parallel arrays: Value must be
	 * at least as long as Param, or the loop throws into the generic error.
	 */
	public static RemoteResult UpdateContact(final Context context, String ContactID, String[] Param,String[] Value) {
		
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix",
					Activity.MODE_PRIVATE);
			
			String UserID = settings.getString("UserID", null);
			
			if (ContactID == null)
			{
				ContactID = UserID;
			}
			
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					HOST + "UpdateContact");
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add((new BasicNameValuePair("Password", Password)));
			nameValuePairs.add((new BasicNameValuePair("ContactID", ContactID)));
			nameValuePairs.add(new BasicNameValuePair("Platform", ConnectionManager.Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
			
			// Each name and value pair becomes its own form field, added after the fixed fields.
			for (int i = 0; i < Param.length; i++) {
				nameValuePairs.add(new BasicNameValuePair(Param[i], Value[i]));
			}

			Header cookieHeader = getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				@Override
				public RespObject handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					storecookies(response);
					InputStream is = response.getEntity().getContent();
					
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
					{
					  is = new GZIPInputStream(is);
					}
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read = is.read(buffer);
					while (read >= 0) {
						baos.write(buffer, 0, read);
						read = is.read(buffer);
					}
					
					RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos.toByteArray(), "UTF-8"));

					return ro;
				}
			};
			RespObject ro = null;

			ro = httpclient.execute(httppost, responseHandler);
			
			
			int responsecode = ro.getResponseCode();

			switch(responsecode) {
				case 200:
					if (ro.getResponse().length() > 5)
					{
						JSONObject jobj = new JSONObject(ro.getResponse());
						// The reply is stored with the own user ID, so updating one's own profile
						// also refreshes the saved DisplayName and credentials through the
						// own-profile path.
						parseContact(context, jobj, UserID,false);
					}
					return new RemoteResult(true, null);
				case 333:
					loadPurchaseLicensePage(context,true);
					return new RemoteResult(false, "Your License has expired. Please purchase a new one.");
				case 403:
					return new RemoteResult(false, "Login Failed");
				case 500:
					return new RemoteResult(false,"Server Error, contact support");
				default:
					return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
			}
		} catch (Exception e) {			
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		
	}
	
	
	/**
	 * Sends field changes for a group and stores the returned group through parseGroup. Param and
	 * Value are used in the same parallel way as in UpdateContact.
	 */
	public static RemoteResult UpdateGroup(final Context context, String ContactID, String[] Param,String[] Value) {
		
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix",
					Activity.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					HOST + "UpdateGroup");
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add((new BasicNameValuePair("Password", Password)));
			nameValuePairs.add((new BasicNameValuePair("GroupID", ContactID)));
			nameValuePairs.add(new BasicNameValuePair("Platform", ConnectionManager.Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

			for (int i = 0; i < Param.length; i++) {
				nameValuePairs.add(new BasicNameValuePair(Param[i], Value[i]));
			}
			
			Header cookieHeader = getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}

			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				@Override
				public RespObject handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					storecookies(response);
					InputStream is = response.getEntity().getContent();

					
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
					{
					  is = new GZIPInputStream(is);
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read = is.read(buffer);
					while (read >= 0) {
						baos.write(buffer, 0, read);
						read = is.read(buffer);
					}

					
					RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos.toByteArray(), "UTF-8"));

					return ro;
				}
			};
			RespObject ro = null;

			ro = httpclient.execute(httppost, responseHandler);

			
			int responsecode = ro.getResponseCode();
			switch(responsecode) {
			case 200:
				if (ro.getResponse().length() > 5)
				{
					JSONObject jobj = new JSONObject(ro.getResponse());
					// Throws, and so fails the update, when the response has no ContactID
					jobj.getString("ContactID");
					parseGroup(context, jobj, UserID,false);
				}
				return new RemoteResult(true, null);
			case 333:
				loadPurchaseLicensePage(context,true);
				return new RemoteResult(false, "Your License has expired. Please purchase a new one.");
			case 403:
				return new RemoteResult(false, "Login Failed");
			case 500:
				return new RemoteResult(false,"Server Error, contact support");
			default:
				return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
			}
		} catch (Exception e) {			
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}
	
	
	
	/**
	 * Sets push delivery for one contact: NoPush true sends PushStatus=Y and false sends N. Only
	 * the status code is read.
	 */
	public static RemoteResult TogglePush(final Context context, String ContactID, boolean NoPush) {
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix",
					Activity.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					HOST + "TogglePush");
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add((new BasicNameValuePair("Password", Password)));
			nameValuePairs.add((new BasicNameValuePair("ContactID", ContactID)));
			nameValuePairs.add(new BasicNameValuePair("Platform", ConnectionManager.Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
			if (NoPush)
			{
				nameValuePairs.add(new BasicNameValuePair("PushStatus", "Y"));
			}
			else
			{
				nameValuePairs.add(new BasicNameValuePair("PushStatus", "N"));
			}
			
			Header cookieHeader = getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			RemoteResult rr = null;

			ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
				@Override
				public Integer handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					storecookies(response);
					
					return response.getStatusLine().getStatusCode();
				}
			};

			int responsecode;
			responsecode = httpclient.execute(httppost, responseHandler);

			
			switch(responsecode) {
			case 200:
				rr = new RemoteResult(true, null);
				break;
			case 333:
				loadPurchaseLicensePage(context,true);
				rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
				break;
			case 403:
				rr = new RemoteResult(false, "Login Failed");
				break;
			case 500:
				rr = new RemoteResult(false,"Server Error, contact support");
				break;
			default:
				rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
				break;
			}
			
			
			return rr;
		} catch (Exception e) {
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}
	
	
	
	/**
	 * Registers the device's push ID with the server. 202 counts as success with newVersion set.
	 * 403, 500 and unlisted statuses also clear lastRegID.
	 */
	public static RemoteResult UpdateGPushID(final Context context) {
		
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix",
					Activity.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					HOST + "UpdatePushID");
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add((new BasicNameValuePair("Password", Password)));
			
			
			String regid = settings.getString("GoogleRegID", "");
			
			// The push ID takes one of three forms. Without a saved GoogleRegID it is "Android".
			// An ID containing the marker prefix gets the other push prefix. Anything else becomes
			// "AndroidPush:" + id + "|JSON"; for example, "abc" is sent as "AndroidPush:abc|JSON".
			if (settings.getString("GoogleRegID", null) == null)
			{
				nameValuePairs.add((new BasicNameValuePair("PushID", "Android")));
			}
			else if (regid.contains("BLACKBERRY:"))
			{
				String pushid = regid.replace("BLACKBERRY:", "");
				pushid = "BlackberryPush:"+pushid;
				nameValuePairs.add((new BasicNameValuePair("PushID", pushid)));
			}
			else
				nameValuePairs.add((new BasicNameValuePair("PushID", "AndroidPush:"+regid + "|JSON")));
			
			
			
			Header cookieHeader = getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			RemoteResult rr = null;

			ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
				@Override
				public Integer handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					storecookies(response);
					
					return response.getStatusLine().getStatusCode();
				}
			};

			int responsecode;
			responsecode = httpclient.execute(httppost, responseHandler);

			switch(responsecode) {
			case 200:
				rr = new RemoteResult(true, null);
				break;
			case 333:
				loadPurchaseLicensePage(context,true);
				rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
				break;
			case 403:
				rr = new RemoteResult(false, "Login Failed");
				lastRegID = null;
				break;
			case 500:
				rr = new RemoteResult(false,"Server Error, contact support");
				lastRegID = null;
				break;
			// A 202 answer is still a success; newVersion tells the caller that the server reports
			// a newer client.
			case 202:
				rr = new RemoteResult(true,"New Version Available");
				rr.newVersion = true;
				break;
			default:
				rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
				lastRegID = null;
				break;
			}

			return rr;
		} catch (Exception e) {		
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}
	
	/**
	 * Downloads raw bytes with a plain GET that carries no session cookie. It returns null for a
	 * non-200 answer, for any exception, and for OutOfMemoryError while buffering a large image.
	 */
	public static byte[] GetImageFromURL(String ImgURL)
	{
		try {
			// Line breaks are removed because URLs taken from JSON or a response body may end with
			// one, and HttpGet rejects a URI that contains them.
			ImgURL = ImgURL.replace("\n", "");
			ImgURL = ImgURL.replace("\r", "");
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(ImgURL);
			byte[] bmp = null;
			
			ResponseHandler<byte[]> responseHandler = new ResponseHandler<byte[]>() {
				@Override
				public byte[] handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					if (response.getStatusLine().getStatusCode() == 200)
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						response.getEntity().writeTo(baos);				
						return baos.toByteArray();
					}
					return null;
				}
			};
	
			bmp = httpclient.execute(httpget, responseHandler);
			return bmp;
		} catch (Exception e) {
			e.printStackTrace();
			// Do nothing if we cant get the image
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Works in two steps: it asks GetMessageImageURL for the image's URL, then downloads the image
	 * through GetImageFromURL. A non-200 first answer leaves url null, so the next call throws and
	 * null is returned. The URL body is decoded with the platform's default charset.
	 */
	public static byte[] GetImage (final Context context, String MessageID) {
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix",
					Activity.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					HOST + "GetMessageImageURL");
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add((new BasicNameValuePair("Password", Password)));
			nameValuePairs.add((new BasicNameValuePair("MessageID", MessageID)));
			nameValuePairs.add(new BasicNameValuePair("Platform", ConnectionManager.Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
			
			Header cookieHeader = getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
				@Override
				public String handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					storecookies(response);
					String ret_val = null;
					if (response.getStatusLine().getStatusCode() == 200)
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						response.getEntity().writeTo(baos);				
						ret_val = new String(baos.toByteArray());
					}
					return ret_val;
				}
			};
			byte[] bmp = null;
			
			
			String url = httpclient.execute(httppost, responseHandler);

			url.replace("\n", "");
			// GetImageFromURL strips CR and LF itself, so a trailing newline in url does not stop
			// the download.
			bmp = GetImageFromURL(url);

			return bmp;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Uploads a contact picture passed as text in the Image field, with Big=true for the large
	 * version. On 200 it starts a sync so the updated contact is pulled back into local storage.
	 */
	public static RemoteResult UploadContactImage(final Context context, String ContactID, String Image, boolean Big) {
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix",
					Activity.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					HOST + "UploadContactImage");
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add((new BasicNameValuePair("Password", Password)));
			nameValuePairs.add((new BasicNameValuePair("ContactID", ContactID)));
			nameValuePairs.add((new BasicNameValuePair("Image", Image)));
			nameValuePairs.add(new BasicNameValuePair("Platform", ConnectionManager.Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
			if (Big)
				nameValuePairs.add((new BasicNameValuePair("Big", "true")));
			
			Header cookieHeader = getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			// Always UrlEncodedFormEntity here, unlike the urlencode switch in the send methods.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Accept-Encoding", "gzip");
			RemoteResult rr = null;


			ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
				@Override
				public Integer handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					storecookies(response);
					return response.getStatusLine().getStatusCode();
				}
			};

			int responsecode;
			responsecode = httpclient.execute(httppost, responseHandler);

			switch(responsecode) {
			case 200:
				/* Refresh the client contact or the changes may not be reflected */
				doSync(context, false);
				rr = new RemoteResult(true, null);
				break;
			case 333:
				loadPurchaseLicensePage(context,true);
				rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
				break;
			case 403:
				rr = new RemoteResult(false, "Login Failed");
				break;
			case 500:
				rr = new RemoteResult(false,"Server Error, contact support");
				break;
			default:
				rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
				break;
			}

			
			return rr;
		} catch (Exception e) {
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}
	
	/**
	 * Uploads a group picture the same way as UploadContactImage, under GroupID, and also starts a
	 * sync on 200.
	 */
	public static RemoteResult UploadGroupImage(final Context context, String ContactID, String Image, boolean Big) {
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix",
					Activity.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					HOST + "UploadGroupImage");
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add((new BasicNameValuePair("Password", Password)));
			nameValuePairs.add((new BasicNameValuePair("GroupID", ContactID)));
			nameValuePairs.add((new BasicNameValuePair("Image", Image)));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
			
			if (Big)
				nameValuePairs.add((new BasicNameValuePair("Big", "true")));
			
			Header cookieHeader = getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Accept-Encoding", "gzip");
			RemoteResult rr = null;


			ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
				@Override
				public Integer handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					storecookies(response);
					return response.getStatusLine().getStatusCode();
				}
			};

			int responsecode;
			responsecode = httpclient.execute(httppost, responseHandler);

			switch(responsecode) {
			case 200:
				/* Refresh the client contact or the changes may not be reflected */
				doSync(context,false);
				rr = new RemoteResult(true, null);
				break;
			case 333:
				loadPurchaseLicensePage(context,true);
				rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
				break;
			case 403:
				rr = new RemoteResult(false, "Login Failed");
				break;
			case 500:
				rr = new RemoteResult(false,"Server Error, contact support");
				break;
			default:
				rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
				break;
			}

			return rr;
		} catch (Exception e) {
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}
	
	
	/**
	 * Lists the user's Facebook contacts and returns the raw body as the message on 200. StartAt
	 * is sent as decimal text for paging. 404 means no linked Facebook account; other statuses
	 * give the generic error.
	 */
	public static RemoteResult ListFacebookContacts(final Context context, int StartAt) {
		
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix",
					Activity.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					HOST + "facebook/ListFacebookContacts");
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add((new BasicNameValuePair("Password", Password)));
			nameValuePairs.add(new BasicNameValuePair("Platform", ConnectionManager.Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
			nameValuePairs.add(new BasicNameValuePair("StartAt",Integer.toString(StartAt)));
			
			Header cookieHeader = getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			httppost.addHeader("Accept-Encoding", "gzip");
			ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {
				@Override
				public RemoteResult handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					storecookies(response);
					
					if (response.getStatusLine().getStatusCode() == 200) {
						InputStream is = response.getEntity().getContent();
						
						Header contentEncoding = response.getFirstHeader("Content-Encoding");
						if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
						{
						  is = new GZIPInputStream(is);
						}
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int read = is.read(buffer);
						while (read >= 0) {
							baos.write(buffer, 0, read);
							read = is.read(buffer);
						}
						String string = new String(baos.toByteArray(), "UTF-8");
						
						return new RemoteResult(true,string);
					}
					else
					{
						if (response.getStatusLine().getStatusCode() == 404)
							return new RemoteResult(false, "Your Cyvanix account is not linked to a facebook account. Please check your 'My Profile' page.");
						else
							return new RemoteResult(false,"Error transferring data with the Cyvanix servers.");
					}
				}
			};
			
			return  httpclient.execute(httppost, responseHandler);
		} catch (Exception e) {			
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}
	
	



	/**
	 * Lists Facebook friends who can be invited and returns the raw body on 200. 404 gives the
	 * not-linked message, and other statuses give the generic error.
	 */
	public static RemoteResult ListFacebookFriendsToInvite(Context context) {
		RemoteResult result;
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			// prepare connection
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "facebook/ListFacebookFriendsToInvite");

			// prepare post data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

			Header cookie = getCookie();
			if (cookie != null) {
				httppost.addHeader(cookie);
			}

			// connect to server
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Accept-Encoding", "gzip");
			ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {

				@Override
				public RemoteResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					if (response.getStatusLine().getStatusCode() == 200) {
						InputStream is = response.getEntity().getContent();
						Header deflate = response.getFirstHeader("Content-Encoding");
						if (deflate != null && deflate.getValue().equalsIgnoreCase("gzip")) {
							is = new GZIPInputStream(is);
						}

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = is.read(buffer);
						while (len >= 0) {
							baos.write(buffer, 0, len);
							len = is.read(buffer);
						}

						String body = new String(baos.toByteArray(), "UTF-8");
						return new RemoteResult(true, body);
					}
					// 404 means no facebook account is linked
					if (response.getStatusLine().getStatusCode() == 404) {
						return new RemoteResult(false, "Your Cyvanix account is not linked to a facebook account. Please check your 'My Profile' page.");
					}
					return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
				}
			};

			result = httpclient.execute(httppost, responseHandler);
		}
		catch (Exception ex) {
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	/**
	 * Maps a list of Facebook IDs to this service's user IDs and returns the raw body on 200. IDs
	 * are sent exactly as given in FacebookIDList.
	 */
	public static RemoteResult TranslateFbIDsToCyvanixIDS(Context context, String IDs) {
		RemoteResult result;
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			// prepare connection
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "facebook/FBIDsToCyvanixIDs");

			// prepare post data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("FacebookIDList", IDs));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

			Header cookie = getCookie();
			if (cookie != null) {
				httppost.addHeader(cookie);
			}

			// connect to server
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Accept-Encoding", "gzip");
			ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {

				@Override
				public RemoteResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					if (response.getStatusLine().getStatusCode() == 200) {
						InputStream is = response.getEntity().getContent();
						Header deflate = response.getFirstHeader("Content-Encoding");
						if (deflate != null && deflate.getValue().equalsIgnoreCase("gzip")) {
							is = new GZIPInputStream(is);
						}

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = is.read(buffer);
						while (len >= 0) {
							baos.write(buffer, 0, len);
							len = is.read(buffer);
						}

						String body = new String(baos.toByteArray(), "UTF-8");

						is.close();
						baos.close();

						return new RemoteResult(true, body);
					}
					else if (response.getStatusLine().getStatusCode() == 500) {
						// read and discard the error body
						InputStream is = response.getEntity().getContent();
						Header deflate = response.getFirstHeader("Content-Encoding");
						if (deflate != null && deflate.getValue().equalsIgnoreCase("gzip")) {
							is = new GZIPInputStream(is);
						}
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = is.read(buffer);
						while (len >= 0) {
							baos.write(buffer, 0, len);
							len = is.read(buffer);
						}
						new String(baos.toByteArray(), "UTF-8");
					}
					// Any non-200 answer becomes a failure without a message. The check after
					// execute turns that into an exception, so the caller gets the generic error.
					return new RemoteResult(false, null);
				}
			};

			result = httpclient.execute(httppost, responseHandler);
			if (!result.Success && result.ResultMessage == null) {
				throw new Exception();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	/**
	 * Searches for a contact or group by ID. NextToken continues a previous page, and ContactsOnly
	 * takes precedence over GroupsOnly when both are set. 333 opens the purchase page from inside
	 * the handler.
	 */
	public static RemoteResult SearchContact(Context context, String ContactID, String NextToken, boolean ContactsOnly, boolean GroupsOnly) {
		RemoteResult result;
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			// prepare connection
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "SearchContact");

			// prepare post data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
			if (NextToken != null) {
				nameValuePairs.add(new BasicNameValuePair("NextToken", NextToken));
			}
			if (ContactsOnly) {
				nameValuePairs.add(new BasicNameValuePair("ContactsOnly", "True"));
			}
			else if (GroupsOnly) {
				nameValuePairs.add(new BasicNameValuePair("GroupsOnly", "True"));
			}

			Header cookie = getCookie();
			if (cookie != null) {
				httppost.addHeader(cookie);
			}

			// connect to server
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Accept-Encoding", "gzip");
			ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {

				@Override
				public RemoteResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					if (response.getStatusLine().getStatusCode() == 200) {
						InputStream is = response.getEntity().getContent();
						Header deflate = response.getFirstHeader("Content-Encoding");
						if (deflate != null && deflate.getValue().equalsIgnoreCase("gzip")) {
							is = new GZIPInputStream(is);
						}

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = is.read(buffer);
						while (len >= 0) {
							baos.write(buffer, 0, len);
							len = is.read(buffer);
						}

						String body = new String(baos.toByteArray(), "UTF-8");

						is.close();
						baos.close();

						return new RemoteResult(true, body);
					}
					else if (response.getStatusLine().getStatusCode() == 333) {
						// 333 signals an expired license
						loadPurchaseLicensePage(context, true);
						return new RemoteResult(false, "Your License has expired. Please purchase a new one.");
					}
					else if (response.getStatusLine().getStatusCode() == 500) {
						// read and discard the error body
						InputStream is = response.getEntity().getContent();
						Header deflate = response.getFirstHeader("Content-Encoding");
						if (deflate != null && deflate.getValue().equalsIgnoreCase("gzip")) {
							is = new GZIPInputStream(is);
						}
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = is.read(buffer);
						while (len >= 0) {
							baos.write(buffer, 0, len);
							len = is.read(buffer);
						}
						new String(baos.toByteArray(), "UTF-8");
					}
					return new RemoteResult(false, null);
				}
			};

			result = httpclient.execute(httppost, responseHandler);
			// A failure without a message, which covers statuses other than 333, is turned into
			// the generic error by throwing.
			if (!result.Success && result.ResultMessage == null) {
				throw new Exception();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	/**
	 * Lists a group's members, one page per call, with nextToken selecting the next page. The body
	 * is read for every status.
	 */
	public static RemoteResult ListGroupUsers(Context context, String ContactID, String nextToken) {
		RemoteResult result;
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			// prepare connection
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "ListGroupUsers");

			// prepare post data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("GroupID", ContactID));
			if (nextToken != null) {
				nameValuePairs.add(new BasicNameValuePair("NextToken", nextToken));
			}
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

			Header cookie = getCookie();
			if (cookie != null) {
				httppost.addHeader(cookie);
			}

			// connect to server
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Accept-Encoding", "gzip");
			ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {

				@Override
				public RemoteResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					InputStream is = response.getEntity().getContent();
					Header deflate = response.getFirstHeader("Content-Encoding");
					if (deflate != null && deflate.getValue().equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(is);
					}

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len = is.read(buffer);
					while (len >= 0) {
						baos.write(buffer, 0, len);
						len = is.read(buffer);
					}

					String body = new String(baos.toByteArray(), "UTF-8");
					// On failure the message is the status code followed directly by the body; for
					// example, 403 with body "denied" gives "403denied". Because that message is
					// never null, only exceptions reach the generic error.
					if (response.getStatusLine().getStatusCode() == 200) {
						return new RemoteResult(true, body);
					}
					// on failure the message is the status code followed by the body
					return new RemoteResult(false, new StringBuilder(String.valueOf(response.getStatusLine().getStatusCode())).append(body).toString());
				}
			};

			result = httpclient.execute(httppost, responseHandler);
			if (!result.Success && result.ResultMessage == null) {
				throw new Exception();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	// builds a "?name=value&..." query string, or "" for no parameters
	private static String getParamString(List<NameValuePair> nameValuePairs) {
		StringBuilder builder = null;
		Iterator<NameValuePair> iterator = nameValuePairs.iterator();
		while (iterator.hasNext()) {
			NameValuePair nameValuePair = iterator.next();
			// Example: pairs (a,1) and (b,2) give "?a=1&b=2". Names and values are joined without
			// any escaping.
			if (builder == null) {
				builder = new StringBuilder("?");
			}
			else {
				builder.append("&");
			}
			builder.append(nameValuePair.getName());
			builder.append("=");
			builder.append(nameValuePair.getValue());
		}
		return builder == null ? "" : builder.toString();
	}

	/**
	 * Fetches information about one Facebook user and returns the raw body on 200. Any other
	 * status becomes the generic error.
	 */
	public static RemoteResult FBUserInfo(Context context, String TargetFacebookUserID) {
		RemoteResult result;
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			// prepare connection
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "facebook/FBUserInfo");

			// prepare post data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("TargetFacebookUserID", TargetFacebookUserID));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

			Header cookie = getCookie();
			if (cookie != null) {
				httppost.addHeader(cookie);
			}

			// connect to server
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Accept-Encoding", "gzip");
			ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {

				@Override
				public RemoteResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					if (response.getStatusLine().getStatusCode() == 200) {
						InputStream is = response.getEntity().getContent();
						Header deflate = response.getFirstHeader("Content-Encoding");
						if (deflate != null && deflate.getValue().equalsIgnoreCase("gzip")) {
							is = new GZIPInputStream(is);
						}

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = is.read(buffer);
						while (len >= 0) {
							baos.write(buffer, 0, len);
							len = is.read(buffer);
						}

						String body = new String(baos.toByteArray(), "UTF-8");
						return new RemoteResult(true, body);
					}
					return new RemoteResult(false, null);
				}
			};

			result = httpclient.execute(httppost, responseHandler);
			if (!result.Success && result.ResultMessage == null) {
				throw new Exception();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	/**
	 * Tells the server messages were read and, on success, marks their local JSON Read and Synced.
	 * MessageID may be a comma-joined list. Cookies are stored only from a 200 answer.
	 */
	public static RemoteResult MarkAsRead(Context context, String MessageID, String ContactID){
		try{
			SharedPreferences settings = context.getSharedPreferences("cyvanix",Context.MODE_PRIVATE);

			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			// prepare connection
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(HOST + "MarkAsRead");

            // prepare post data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("MessageID", MessageID));
            nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

            Header cookie = getCookie();
    		if(cookie != null){
    			httppost.addHeader(cookie);
    		}

            // connect to server
            httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
            ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {

                @Override
                public RemoteResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                	if (response.getStatusLine().getStatusCode() == 200) {
                		storecookies(response);
                		return new RemoteResult(true, null);
                	}
                	return new RemoteResult(false, null);
                }
             };

             RemoteResult result = httpclient.execute(httppost, responseHandler);
             if(result.Success){
            	// mark the messages as read and synced in the local store
            	if(MessageID.contains(",")){
            		// For a list, the IN clause gets one placeholder per ID. split with -1 keeps
            		// empty pieces, so "m1,m2" gives "(?,?)" with arguments m1 and m2, and "m1,"
            		// gives two placeholders, the second bound to "".
            		String[] ids = MessageID.split(",", -1);
            		StringBuilder placeholders = new StringBuilder("(");
            		for (int i = 0; i < ids.length; i++) {
            			if (i > 0) {
            				placeholders.append(",");
            			}
            			placeholders.append("?");
            		}
            		placeholders.append(")");
       		     	Cursor c = context.getContentResolver().query(CyvanixDataProvider.MESSAGES_URI, new String[]{"MessageJSON","MessageID"}, "MessageID IN "+placeholders, ids, null);
                 	while(c.moveToNext()){
                 		JSONObject message = new JSONObject(c.getString(0));
                 		message.put("Read", "YES");
       				 	message.put("Synced", "YES");
       				 	ContentValues cv = new ContentValues();
                 		cv.put("MessageJSON", message.toString());
                 		context.getContentResolver().update(CyvanixDataProvider.MESSAGES_URI, cv, "MessageID = ?", new String[]{c.getString(1)});
                 	}
                 	c.close();
            	}
            	else{
            		// For a single ID, only the first matching row is read and its JSON rewritten
            		// by MessageID.
            		Cursor c = context.getContentResolver().query(CyvanixDataProvider.MESSAGES_URI, new String[]{"MessageJSON"}, "MessageID = ?", new String[]{MessageID}, null);
                	if(c.moveToFirst()){
                		JSONObject message = new JSONObject(c.getString(0));
                		message.put("Read", "YES");
      				 	message.put("Synced", "YES");
      				 	ContentValues cv = new ContentValues();
                		cv.put("MessageJSON", message.toString());
                		context.getContentResolver().update(CyvanixDataProvider.MESSAGES_URI, cv, "MessageID = ?", new String[]{MessageID});
                	}
                	c.close();
            	}
             }
        	return result;

        }
        catch (Exception ex) {
        	ex.printStackTrace();
        	return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
        }
        catch(OutOfMemoryError ex){
        	ex.printStackTrace();
        	return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
        }
	}


	
	/**
	 * Tells the server messages were delivered and, on success, sets Synced to YES in the stored
	 * JSON of the row whose MessageID equals the argument. Cookies are stored only from a 200
	 * answer.
	 */
	public static RemoteResult MarkAsDelivered(Context c, String MessageID, String ContactID)
	{
		RemoteResult result = null;
		String UserID = null, Password = null;
		try
		{
			SharedPreferences settings = c.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			UserID = settings.getString("UserID", null);
			Password = settings.getString("Password", null);
			
			HttpClient httpclient  = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "MarkAsDelivered");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("MessageID", MessageID));
            nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
            Header header = getCookie();
            if(header != null)
        	  httppost.addHeader(header);
            httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
            ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() 
        	{
	        	public RemoteResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException 
	        	{
	        		RemoteResult result = null;
	        		int responsecode = response.getStatusLine().getStatusCode();
	        		if(responsecode == 200)
	        		{
	        			storecookies(response);
	        			result = new RemoteResult(true, null);
	        		}
	        		else
	        		result = new RemoteResult(false, null);
				    return result;
	        	}
        	};
        	result = httpclient.execute(httppost, responseHandler);
        	//Mark the message as synced in the DB.
        	if(result.Success)
        	{
        		//Update the JSON of the message.
            	String[] projection = { "MessageJSON" };
	  			Cursor chatHanging_Cur = c.getContentResolver().query(CyvanixDataProvider.MESSAGES_URI, projection, "MessageID = ?", new String[]{MessageID}, null);
	  			if(chatHanging_Cur.moveToFirst())
		    	{
	  				JSONObject MessageJSON = new JSONObject(chatHanging_Cur.getString(0));
	  				MessageJSON.put("Synced", "YES");
	  				ContentValues values = new ContentValues();
            		values.put("MessageJSON", MessageJSON.toString());
	  				c.getContentResolver().update(CyvanixDataProvider.MESSAGES_URI, values, "MessageID = ?", new String[]{MessageID});
		    	}
	  			chatHanging_Cur.close();
        	}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}
	
	/**
	 * Fetches a contact's profile and returns its JSON as the result message without storing it.
	 * 333 opens the purchase page, 404 gives an access error, and other statuses give the generic
	 * error.
	 */
	public static RemoteResult GetProfile(Context c, String ContactID, boolean urlencode)
	{
		RemoteResult result = null;
		String UserID = null, Password = null;
		try
		{
			SharedPreferences settings = c.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			UserID = settings.getString("UserID", null);
			Password = settings.getString("Password", null);
			
			HttpClient httpclient  = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "GetProfile");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
            if(urlencode)
            {
            	Header header = getCookie();
                if(header != null)
                  httppost.addHeader(header);
            	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            else
            {
            	Header header = getCookie();
                if(header != null)
                  httppost.addHeader(header);
            	httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            httppost.addHeader("Accept-Encoding", "gzip");
            ResponseHandler<ContentValues> responseHandler = new ResponseHandler<ContentValues>() 
        	{
	        	public ContentValues handleResponse(HttpResponse response) throws ClientProtocolException, IOException 
	        	{
	        		// The handler packs the status and, on 200, the re-serialized JSON into
	        		// ContentValues. A body that is not JSON makes it return null, and the method
	        		// then returns null rather than a RemoteResult.
	        		ContentValues result = new ContentValues();
	        		storecookies(response);
	        		int responsecode = response.getStatusLine().getStatusCode();
	        		result.put("responsecode", responsecode);
	        		if(responsecode == 200)
	        		{
	        			InputStream is = response.getEntity().getContent();
				        Header contentEncoding = response.getFirstHeader("Content-Encoding");
				        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
				        {
				            is = new GZIPInputStream(is);
				        }
				        ByteArrayOutputStream baos = new ByteArrayOutputStream();
				        byte[] buff = new byte[1024];
				        int read = is.read(buff);
				        while(read >= 0){
				            baos.write(buff, 0, read);
				            read = is.read(buff);
				        }
				        JSONObject in_obj = null;
				        try 
				        {
							in_obj = new JSONObject(new String(baos.toByteArray(), "UTF-8"));
						} 
				        catch (JSONException e) 
				        {
							e.printStackTrace();
							return null;
						}
				        result.put("ContactJSON", in_obj.toString());
	        		}
				    return result;
	        	}
        	};

        	ContentValues profileCv = httpclient.execute(httppost, responseHandler);
        	if(profileCv != null)
        	{
	        	switch(profileCv.getAsInteger("responsecode"))
	        	{
	        		case 200:
	        			result = new RemoteResult(true, profileCv.getAsString("ContactJSON"));
	        			break;
	    			case 333:
	    				loadPurchaseLicensePage(c, true);
	    				result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
	    				break;
	        		case 404:
	        			result = new RemoteResult(false, "You do not have access to send messages to this contact.");
	        			break;
	        		default:
	        			throw new Exception("Error transferring data with the Cyvanix servers.");
	        	}
        	}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;		
	}
	
	/**
	 * Fetches a group's profile under GroupID; status handling and the null return for an
	 * unreadable body match GetProfile.
	 */
	public static RemoteResult GetGroupProfile(Context c, String groupID, boolean urlencode)
	{
		RemoteResult result = null;
		String UserID = null, Password = null;
		try
		{
			HttpClient httpclient  = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "GetGroupProfile");
			SharedPreferences settings = c.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			UserID = settings.getString("UserID", null);
			Password = settings.getString("Password", null);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("GroupID", groupID));
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
            if(urlencode)
            {
            	Header header = getCookie();
                if(header != null)
                  httppost.addHeader(header);
            	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            else
            {
            	Header header = getCookie();
                if(header != null)
                  httppost.addHeader(header);
            	httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            httppost.addHeader("Accept-Encoding", "gzip");
            ResponseHandler<ContentValues> responseHandler = new ResponseHandler<ContentValues>() 
        	{
	        	public ContentValues handleResponse(HttpResponse response) throws ClientProtocolException, IOException 
	        	{
	        		ContentValues result = new ContentValues();
	        		storecookies(response);
	        		int responsecode = response.getStatusLine().getStatusCode();
	        		result.put("responsecode", responsecode);
	        		if(responsecode == 200)
	        		{
	        			InputStream is = response.getEntity().getContent();
				        Header contentEncoding = response.getFirstHeader("Content-Encoding");
				        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
				        {
				            is = new GZIPInputStream(is);
				        }
				        ByteArrayOutputStream baos = new ByteArrayOutputStream();
				        byte[] buff = new byte[1024];
				        int read = is.read(buff);
				        while(read >= 0){
				            baos.write(buff, 0, read);
				            read = is.read(buff);
				        }
				        JSONObject in_obj = null;
				        try 
				        {
							in_obj = new JSONObject(new String(baos.toByteArray(), "UTF-8"));
						} 
				        catch (JSONException e) 
				        {
							e.printStackTrace();
							return null;
						}
				        result.put("ContactJSON", in_obj.toString());
	        		}
				    return result;
	        	}
        	};

        	ContentValues profileCv = httpclient.execute(httppost, responseHandler);
        	if(profileCv != null)
        	{
	        	switch(profileCv.getAsInteger("responsecode"))
	        	{
	        		case 200:
	        			result = new RemoteResult(true, profileCv.getAsString("ContactJSON"));
	        			break;
	    			case 333:
	    				loadPurchaseLicensePage(c, true);
	    				result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");	
	    				break;
	        		case 404:
	        			result = new RemoteResult(false, "You do not have access to send messages to this contact.");
	        			break;
	        		default:
	        			throw new Exception("Error transferring data with the Cyvanix servers.");
	        	}
        	}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;		
	}
	
	/**
	 * Posts only FBID and FBAC to RegisterUsingFB and returns the profile JSON without storing it.
	 * Unlike RegisterUsingFB it sends no device fields, no Platform and no Version.
	 */
	public static RemoteResult GetCyvanixIDsFromFB(Context c, String fbid, String fbak, boolean urlencode)
	{
		RemoteResult result = null;
		try
		{
			HttpClient httpclient  = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "RegisterUsingFB");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("FBID", fbid));
            nameValuePairs.add(new BasicNameValuePair("FBAC", fbak));
            if(urlencode)
            {
            	Header header = getCookie();
                if(header != null)
                  httppost.addHeader(header);
            	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            else
            {
            	Header header = getCookie();
                if(header != null)
                  httppost.addHeader(header);
            	httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            httppost.addHeader("Accept-Encoding", "gzip");
            ResponseHandler<ContentValues> responseHandler = new ResponseHandler<ContentValues>() 
        	{
	        	public ContentValues handleResponse(HttpResponse response) throws ClientProtocolException, IOException 
	        	{
	        		ContentValues result = new ContentValues();
	        		storecookies(response);
	        		int responsecode = response.getStatusLine().getStatusCode();
	        		result.put("responsecode", responsecode);
	        		if(responsecode == 200)
	        		{
	        			InputStream is = response.getEntity().getContent();
				        Header contentEncoding = response.getFirstHeader("Content-Encoding");
				        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
				        {
				            is = new GZIPInputStream(is);
				        }
				        ByteArrayOutputStream baos = new ByteArrayOutputStream();
				        byte[] buff = new byte[1024];
				        int read = is.read(buff);
				        while(read >= 0){
				            baos.write(buff, 0, read);
				            read = is.read(buff);
				        }
				        JSONObject in_obj = null;
				        try 
				        {
							in_obj = new JSONObject(new String(baos.toByteArray(), "UTF-8"));
						} 
				        catch (JSONException e) 
				        {
							e.printStackTrace();
							return null;
						}
				        result.put("ContactJSON", in_obj.toString());
	        		}
				    return result;
	        	}
        	};

        	ContentValues profileCv = httpclient.execute(httppost, responseHandler);
        	if(profileCv != null)
        	{
	        	switch(profileCv.getAsInteger("responsecode"))
	        	{
	        		case 200:
	        			result = new RemoteResult(true, profileCv.getAsString("ContactJSON"));
	        			break;
	    			case 333:
	    				loadPurchaseLicensePage(c, true);
	    				result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
	    				break;
	        		case 404:
	        			result = new RemoteResult(false, "You do not have access to send messages to this contact.");
	        			break;
	        		default:
	        			throw new Exception("Error transferring data with the Cyvanix servers.");
	        	}
        	}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;		
	}
	
	/**
	 * Asks the server to refresh the account from Facebook and returns nothing. The status is
	 * printed, the handler's result is discarded, and failures are only printed.
	 */
	public static void doResyncWithFB(Context c, String fbid, String fbak, boolean sendParams, boolean urlencode)
	{
		try
		{
			String UserID = null, Password = null;
			SharedPreferences settings = c.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			UserID = settings.getString("UserID", null);
			Password = settings.getString("Password", null);
			
			HttpClient httpclient  = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "ResyncWithFB");
			List<NameValuePair> nameValuePairs = null;
			if(sendParams)
				nameValuePairs = new ArrayList<NameValuePair>(5);
			else
				nameValuePairs = new ArrayList<NameValuePair>(4);
			// With sendParams, UpdatingParams=true is added first; the list's initial capacity
			// differs by one between the two branches.
			if(sendParams)
            	nameValuePairs.add(new BasicNameValuePair("UpdatingParams", "true"));
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("FBID", fbid));
            nameValuePairs.add(new BasicNameValuePair("FBAC", fbak));
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
            if(urlencode)
            {
            	Header header = getCookie();
                if(header != null)
                  httppost.addHeader(header);
            	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            else
            {
            	Header header = getCookie();
                if(header != null)
                  httppost.addHeader(header);
            	httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            httppost.addHeader("Accept-Encoding", "gzip");
            ResponseHandler<ContentValues> responseHandler = new ResponseHandler<ContentValues>() 
        	{
	        	public ContentValues handleResponse(HttpResponse response) throws ClientProtocolException, IOException 
	        	{
	        		ContentValues result = null;
	        		storecookies(response);
	        		System.out.println(response.getStatusLine().getStatusCode());
	        		if(response.getStatusLine().getStatusCode() == 200)
	        		{
	        			InputStream is = response.getEntity().getContent();
				        Header contentEncoding = response.getFirstHeader("Content-Encoding");
				        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
				        {
				            is = new GZIPInputStream(is);
				        }
				        ByteArrayOutputStream baos = new ByteArrayOutputStream();
				        byte[] buff = new byte[1024];
				        int read = is.read(buff);
				        while(read >= 0){
				            baos.write(buff, 0, read);
				            read = is.read(buff);
				        }
				        result = new ContentValues();
				        result.put("ContactJSON", "");
				        result.put("responsecode", response.getStatusLine().getStatusCode());
	        		}
				    return result;
	        	}
        	};

        	httpclient.execute(httppost, responseHandler);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Logs in with a user ID, email or mobile number plus password, optional location and device
	 * details. On 200 the returned contact is stored as the own profile. 403 means a wrong
	 * password and 404 an unknown ID; other statuses give the generic error, and exceptions are
	 * not printed.
	 */
	public static RemoteResult Login(Context c, String UD, String Pwd, int loginType, String currentGPSLat, String currentGPSLong)
	{
		RemoteResult result = null;
		try
		{
			HttpClient httpclient  = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "Login");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            // loginType chooses the identifier field: 1 for UserID, 2 for Email, 3 for Mobile with
            // each + pre-escaped, and anything else for UserID.
            switch(loginType)
			{
		    	case 1:
		    		nameValuePairs.add(new BasicNameValuePair("UserID", UD));
		    		break;
		    	case 2:	    		
		    		nameValuePairs.add(new BasicNameValuePair("Email", UD));	    		
		    		break;
		    	case 3:
		    		nameValuePairs.add(new BasicNameValuePair("Mobile", UD.replace("+","%2B")));
		    		break;
		    	default:
		    		nameValuePairs.add(new BasicNameValuePair("UserID", UD));
			}
            // Location is sent only when both values are non-null; blank strings are still sent.
            if(currentGPSLat != null && currentGPSLong != null)
            {
            	nameValuePairs.add(new BasicNameValuePair("CurrentGPSLat", currentGPSLat));
            	nameValuePairs.add(new BasicNameValuePair("CurrentGPSLong", currentGPSLong));
            }
            nameValuePairs.add(new BasicNameValuePair("Password", Pwd));
            
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            TelephonyManager telephony = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephony != null)
            {
            	nameValuePairs.add(new BasicNameValuePair("DeviceManufacturer", android.os.Build.MANUFACTURER));
            	nameValuePairs.add(new BasicNameValuePair("DeviceModel", android.os.Build.MODEL + "[" + android.os.Build.PRODUCT + "]"));
            	nameValuePairs.add(new BasicNameValuePair("DeviceOSVersion", getOSVersionDetails()));
            	nameValuePairs.add(new BasicNameValuePair("DeviceNetwork",  telephony.getNetworkOperatorName() + "[" + telephony.getNetworkOperator() + "][" + telephony.getNetworkCountryIso() + "]"));
            	nameValuePairs.add(new BasicNameValuePair("DeviceNetworkType", getNetworkType(telephony)));
            	nameValuePairs.add(new BasicNameValuePair("Country", new Locale("en", telephony.getNetworkCountryIso()).getDisplayCountry(Locale.ENGLISH)));
            }
            else
            {
            	String Country = c.getResources().getConfiguration().locale.getDisplayCountry(Locale.ENGLISH);
            	nameValuePairs.add(new BasicNameValuePair("Country", Country));
            }
            nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
            httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
            ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {

	        	public RespObject handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					
        			storecookies(response);
        			InputStream is = response.getEntity().getContent();
			        Header contentEncoding = response.getFirstHeader("Content-Encoding");
			        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			            is = new GZIPInputStream(is);
			        }
			        ByteArrayOutputStream baos = new ByteArrayOutputStream();
			        byte[] buff = new byte[1024];
			        int read = is.read(buff);
			        while(read >= 0){
			            baos.write(buff, 0, read);
			            read = is.read(buff);
			        }
				    RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos.toByteArray(), "UTF-8"));
				    return ro;
	        	}
        	};
        	RespObject ro = httpclient.execute(httppost, responseHandler);
        	switch(ro.getResponseCode())
        	{
        		case 200:
        			JSONObject jobj = new JSONObject(ro.getResponse());
        			String contactid = jobj.getString("ContactID");
        			// The returned ContactID is used as the user ID, so the own-profile path saves
        			// UserID, DisplayName, the key and the Password found in the response JSON;
        			// the Pwd argument itself is not saved here.
        			parseContact(c, jobj, contactid, true);
        			result = new RemoteResult(true, null);
        			break;
        		case 403:
        			result = new RemoteResult(false, "The password you entered is incorrect!.");
        			break;
        		case 404:
        			result = new RemoteResult(false, "The Cyvanix ID you have entered does not exists!.");
        			break;
        		default:
        			throw new Exception("Error transferring data with the Cyvanix servers.");
        	}
		}
		catch(Exception ex)
		{
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	
	
	/**
	 * Lists the user's licences and returns the raw body on 200. 333 opens the purchase page and
	 * 403 gives an unknown-ID message; other statuses give the generic error.
	 */
	public static RemoteResult fetchLicences(Context context)
   	 {
   		RemoteResult result;
   		try{
   			 //preparar el query string
   			HttpClient httpclient = new DefaultHttpClient();
	   		HttpPost httppost = new HttpPost(HOST + "GetLicences");
	   		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	   		
	   		// Mode 0 is MODE_PRIVATE, the same mode the other methods name explicitly.
	   		SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
	   		
	   		nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
	   		nameValuePairs.add(new BasicNameValuePair("Password", Password));
	   		nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
	   		nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
	   		
	   		Header cookieHeader = getCookie();
	   		if(cookieHeader != null)
	   			httppost.addHeader(cookieHeader);
	   		
	   		httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs,"UTF-8"));
	   		
	   		//create a response handler
	   		ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>()
	   	    {
	   	         public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException
	   	         {
	   	        	storecookies(response);
	   	        	HttpEntity entity = response.getEntity();
	                InputStream is = entity.getContent();
	                Header contentEncoding = response.getFirstHeader("Content-Encoding");
	                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                    is = new GZIPInputStream(is);
	                }
	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                byte[] buffer = new byte[1024];
	                int n = is.read(buffer);
	                while(n >= 0){
	                    baos.write(buffer,0,n);
	                    n = is.read(buffer);
	                }
	                
	   	             RespObject ro = new RespObject(response.getStatusLine().getStatusCode(),new String(baos.toByteArray(),"UTF-8"));
	   	        
	   	             return ro;
	   	         }

	   	    };
	   	    RespObject ro = (RespObject)httpclient.execute(httppost,responseHandler);
	   	    
	   	    //handle the response
	   	    int responsecode = ro.getResponseCode();
	   	    
	   	    switch (responsecode) {
			case 200:
				result = new RemoteResult(true, ro.getResponse());
				break;
			case 333:
				loadPurchaseLicensePage(context,true);
				result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
				break;
			case 403:
				result = new RemoteResult(false, "The Cyvanix ID you have entered does not exists!.");
				break;
			default:
				throw new Exception("Error transferring data with the Cyvanix servers.");
			}
   		}
   		catch(Exception e){
   			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
   		}
   		
   		return result;
   	 }
   	 
    /**
     * Assigns a licence key to a contact and returns the body on 200. 400 means an expired key,
     * 403 an unknown ID, 404 an unknown key and 417 an already assigned key. 333 is not handled,
     * so it ends in the generic error.
     */
    public static RemoteResult AssignLicense(Context context,String ContactID,String LicenseKey)
    {
   		RemoteResult result;
   		try{
   			 //preparar el query string
   			HttpClient httpclient = new DefaultHttpClient();
	   		HttpPost httppost = new HttpPost(HOST + "AssignLicense");
	   		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	   		
	   		SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
	   		
	   		nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
	   		nameValuePairs.add(new BasicNameValuePair("Password", Password));
	   		nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
	   		nameValuePairs.add(new BasicNameValuePair("LicenseKey", LicenseKey));
	   		nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
	   		nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
	   		
	   		Header cookieHeader = getCookie();
	   		if(cookieHeader != null)
	   			httppost.addHeader(cookieHeader);
	   		
	   		httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs,"UTF-8"));
	   		
	   		//create a response handler
	   		ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>()
	   	    {
	   	         public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException
	   	         {
	   	        	storecookies(response);
	   	        	HttpEntity entity = response.getEntity();
	                InputStream is = entity.getContent();
	                Header contentEncoding = response.getFirstHeader("Content-Encoding");
	                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                    is = new GZIPInputStream(is);
	                }
	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                byte[] buffer = new byte[1024];
	                int n = is.read(buffer);
	                while(n >= 0){
	                    baos.write(buffer,0,n);
	                    n = is.read(buffer);
	                }
	                
	   	             RespObject ro = new RespObject(response.getStatusLine().getStatusCode(),new String(baos.toByteArray(),"UTF-8"));
	   	        
	   	             return ro;
	   	         }

	   	    };
	   	    RespObject ro = (RespObject)httpclient.execute(httppost,responseHandler);
	   	    
	   	    //handle the response
	   	    int responsecode = ro.getResponseCode();
	   	    
	   	    switch (responsecode) {
			case 200:
				result = new RemoteResult(true, ro.getResponse());
				break;
			case 400:
				result = new RemoteResult(false, "The License Key you have entered has already expired!");
				break;
			case 403:
				result = new RemoteResult(false, "The Cyvanix ID you have entered does not exist!");
				break;
			case 404:
				result = new RemoteResult(false, "The License Key you have entered does not exist!");
				break;
			case 417:
				result = new RemoteResult(false, "The License Key you have entered has already been assigned!");
				break;
			default:
				throw new Exception("Error transferring data with the Cyvanix servers.");
			}
   		}
   		catch(Exception e){
   			e.printStackTrace();
   			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
   		}
   		
   		return result;
    }

   	 
   	 /**
   	  * Invites a contact to a group and returns the body on 200. 333 opens the purchase page, 403
   	  * means an unknown ID and 409 a full group.
   	  */
   	 public static RemoteResult InviteToGroup(Context context,String contactID,String groupID) {
   		RemoteResult result;
  		try{
  			 //preparar el query string
  			HttpClient httpclient = new DefaultHttpClient();
	   		HttpPost httppost = new HttpPost(HOST + "InviteUserToGroup");
	   		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	   		
	   		SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
	   		
	   		nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
	   		nameValuePairs.add(new BasicNameValuePair("Password", Password));
	   		nameValuePairs.add(new BasicNameValuePair("GroupID", groupID));
	   		nameValuePairs.add(new BasicNameValuePair("ContactID", contactID));
	   		nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
	   		nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
	   		
	   		Header cookieHeader = getCookie();
	   		if(cookieHeader != null)
	   			httppost.addHeader(cookieHeader);
	   		
	   		httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs,"UTF-8"));
	   		
	   		//create a response handler
	   		ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>()
	   	    {
	   	         public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException
	   	         {
	   	        	storecookies(response);
	   	        	HttpEntity entity = response.getEntity();
	                InputStream is = entity.getContent();
	                Header contentEncoding = response.getFirstHeader("Content-Encoding");
	                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                    is = new GZIPInputStream(is);
	                }
	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                byte[] buffer = new byte[1024];
	                int n = is.read(buffer);
	                while(n >= 0){
	                    baos.write(buffer,0,n);
	                    n = is.read(buffer);
	                }
	                
	   	             RespObject ro = new RespObject(response.getStatusLine().getStatusCode(),new String(baos.toByteArray(),"UTF-8"));
	   	        
	   	             return ro;
	   	         }

	   	    };
	   	    RespObject ro = httpclient.execute(httppost,responseHandler);
	   	    
	   	    //handle the response
	   	    int responsecode = ro.getResponseCode();
	   	    
	   	    switch (responsecode) {
			case 200:
				result = new RemoteResult(true, ro.getResponse());
				break;
			case 333:
				loadPurchaseLicensePage(context,true);
				result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
				break;
			case 403:
				result = new RemoteResult(false, "The Cyvanix ID you have entered does not exists!.");
				break;
				
			case 409:
				result = new RemoteResult(false, "The group maximum capacity has been reached. Please try again later.");
				break;
				
			default:
				throw new Exception("Error transferring data with the Cyvanix servers.");
			}
  		}
  		catch(Exception e){
  			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
  		}
  		
  		return result;	}

   	 
		/**
		 * Removes a member from a group by posting to the same endpoint as DeleteGroup, with the
		 * member's ContactID added next to GroupID.
		 */
		public static RemoteResult DeleteGroupMember(Context context,String groupID,String contactID) {
			RemoteResult result;
	   		try{
	   			 //preparar el query string
	   			HttpClient httpclient = new DefaultHttpClient();
		   		HttpPost httppost = new HttpPost(HOST + "DeleteGroup");
		   		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		   		
		   		SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
				String UserID = settings.getString("UserID", null);
				String Password = settings.getString("Password", null);
		   		
		   		nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
		   		nameValuePairs.add(new BasicNameValuePair("Password", Password));
		   		nameValuePairs.add(new BasicNameValuePair("GroupID", groupID));
		   		nameValuePairs.add(new BasicNameValuePair("ContactID", contactID));
		   		nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
		   		nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
		   		
		   		Header cookieHeader = getCookie();
		   		if(cookieHeader != null)
		   			httppost.addHeader(cookieHeader);
		   		
		   		httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs,"UTF-8"));
		   		
		   		//create a response handler
		   		ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>()
		   	    {
		   	         public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException
		   	         {
		   	        	storecookies(response);
		   	        	HttpEntity entity = response.getEntity();
		                InputStream is = entity.getContent();
		                Header contentEncoding = response.getFirstHeader("Content-Encoding");
		                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
		                    is = new GZIPInputStream(is);
		                }
		                ByteArrayOutputStream baos = new ByteArrayOutputStream();
		                byte[] buffer = new byte[1024];
		                int n = is.read(buffer);
		                while(n >= 0){
		                    baos.write(buffer,0,n);
		                    n = is.read(buffer);
		                }
		                
		   	             RespObject ro = new RespObject(response.getStatusLine().getStatusCode(),new String(baos.toByteArray(),"UTF-8"));
		   	        
		   	             return ro;
		   	         }

		   	    };
		   	    RespObject ro = httpclient.execute(httppost,responseHandler);
		   	    
		   	    //handle the response
		   	    int responsecode = ro.getResponseCode();
		   	    
		   	    switch (responsecode) {
				case 200:
					result = new RemoteResult(true, null);
					break;
				case 333:
					loadPurchaseLicensePage(context,true);
					result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
					break;
				case 403:
					result = new RemoteResult(false, "The Cyvanix ID you have entered does not exists!.");
					break;
				default:
					throw new Exception("Error transferring data with the Cyvanix servers.");
				}
	   		}
	   		catch(Exception e){
	   			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
	   		}
	   		
	   		return result;
  		}


		/**
		 * Bans a member from a group; Reason is sent only when non-null. 333 opens the purchase
		 * page, and 403 gives the unknown-ID message.
		 */
		public static RemoteResult BanGroupMember(Context context, String groupID,
				String contactID,String reason) {
			RemoteResult result;
	   		try{
	   			 //preparar el query string
	   			HttpClient httpclient = new DefaultHttpClient();
		   		HttpPost httppost = new HttpPost(HOST + "BanGroupUser");
		   		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		   		
		   		SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
				String UserID = settings.getString("UserID", null);
				String Password = settings.getString("Password", null);
		   		
		   		nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
		   		nameValuePairs.add(new BasicNameValuePair("Password", Password));
		   		nameValuePairs.add(new BasicNameValuePair("GroupID", groupID));
		   		nameValuePairs.add(new BasicNameValuePair("ContactID", contactID));
		   		if(reason != null)
		   			nameValuePairs.add(new BasicNameValuePair("Reason", reason));
		   		nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
		   		nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
		   		
		   		Header cookieHeader = getCookie();
		   		if(cookieHeader != null)
		   			httppost.addHeader(cookieHeader);
		   		
		   		httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs,"UTF-8"));
		   		
		   		//create a response handler
		   		ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>()
		   	    {
		   	         public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException
		   	         {
		   	        	storecookies(response);
		   	        	HttpEntity entity = response.getEntity();
		                InputStream is = entity.getContent();
		                Header contentEncoding = response.getFirstHeader("Content-Encoding");
		                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
		                    is = new GZIPInputStream(is);
		                }
		                ByteArrayOutputStream baos = new ByteArrayOutputStream();
		                byte[] buffer = new byte[1024];
		                int n = is.read(buffer);
		                while(n >= 0){
		                    baos.write(buffer,0,n);
		                    n = is.read(buffer);
		                }
		                
		   	             RespObject ro = new RespObject(response.getStatusLine().getStatusCode(),new String(baos.toByteArray(),"UTF-8"));
		   	        
		   	             return ro;
		   	         }

		   	    };
		   	    RespObject ro = httpclient.execute(httppost,responseHandler);
		   	    
		   	    //handle the response
		   	    int responsecode = ro.getResponseCode();
		   	    
		   	    switch (responsecode) {
				case 200:
					result = new RemoteResult(true, ro.getResponse());
					break;
				case 333:
					loadPurchaseLicensePage(context,true);
					result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
					break;
				case 403:
					result = new RemoteResult(false, "The Cyvanix ID you have entered does not exists!.");
					break;
				default:
					throw new Exception("Error transferring data with the Cyvanix servers.");
				}
	   		}
	   		catch(Exception e){
	   			e.printStackTrace();
	   			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
	   		}
	   		
	   		return result;
		}


		/**
		 * Adds a member to a group by posting to the AddGroup endpoint with the member's ContactID
		 * added. Unlisted statuses give the generic error without throwing.
		 */
		public static RemoteResult AddGroupMember(Context context,String GroupID,String ContactID) {
			RemoteResult result;
	   		try{
	   			SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
	   			String UserID = settings.getString("UserID", null);
	   			String Password = settings.getString("Password", null);
	   	   		
	   			 //preparar el query string
	   			HttpClient httpclient = new DefaultHttpClient();
		   		HttpPost httppost = new HttpPost(HOST + "AddGroup");
		   		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		   		
		   		nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
		   		nameValuePairs.add(new BasicNameValuePair("Password", Password));
		   		nameValuePairs.add(new BasicNameValuePair("GroupID", GroupID));
		   		nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
		   		nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
		   		nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
		   		
		   		httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs,"UTF-8"));
		   		
		   		Header cookieHeader = getCookie();
		   		if(cookieHeader != null)
		   			httppost.addHeader(cookieHeader);
		   		
		   		//create a response handler
		   		ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>()
		   	    {
		   	         public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException
		   	         {
		   	        	storecookies(response);
		   	        	HttpEntity entity = response.getEntity();
		                InputStream is = entity.getContent();
		                Header contentEncoding = response.getFirstHeader("Content-Encoding");
		                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
		                    is = new GZIPInputStream(is);
		                }
		                ByteArrayOutputStream baos = new ByteArrayOutputStream();
		                byte[] buffer = new byte[1024];
		                int n = is.read(buffer);
		                while(n >= 0){
		                    baos.write(buffer,0,n);
		                    n = is.read(buffer);
		                }
		                
		   	             RespObject ro = new RespObject(response.getStatusLine().getStatusCode(),new String(baos.toByteArray(),"UTF-8"));
		   	        
		   	             return ro;
		   	         }

		   	    };
		   	    RespObject ro= httpclient.execute(httppost,responseHandler);
		   	    
		   	    //handle the response
		   	    int responsecode = ro.getResponseCode();
		   	    
		   	    switch (responsecode) {
				case 200:
					result = new RemoteResult(true, null);
					break;
				case 333:
					loadPurchaseLicensePage(context,true);
					result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
					break;
				case 403:
					result = new RemoteResult(false,"Login Failed");
					break;
				case 404:
					result = new RemoteResult(false, "Specified ContactID does not exist");
					break;
				case 409:
					result = new RemoteResult(false, "The group maximum capacity has been reached. Please try again later.");
					break;
				case 500:
					result = new RemoteResult(false, "Server Error, contact support");
					break;
				default:
					result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
					break;
					
				}
	   		}
	   		catch(Exception e){
	   			e.printStackTrace();
	   			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
	   		}
	   		
	   		return result;
		}


		/**
		 * Re-links the account with Facebook using the given ID and access token, and stores the
		 * returned own contact.
		 */
		public static RemoteResult ResyncWithFacebook(Context context,
				String facebookID, String facebookAccessToken) {
			RemoteResult result;
	   		try{
	   			SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
	   			String UserID = settings.getString("UserID", null);
	   			String Password = settings.getString("Password", null);
	   	   		
	   			 //preparar el query string
	   			HttpClient httpclient = new DefaultHttpClient();
		   		HttpPost httppost = new HttpPost(HOST + "ResyncWithFB");
		   		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		   		
		   		nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
		   		nameValuePairs.add(new BasicNameValuePair("Password", Password));
		   		nameValuePairs.add(new BasicNameValuePair("FBID", facebookID));
		   		nameValuePairs.add(new BasicNameValuePair("FBAC", facebookAccessToken));
		   		nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
		   		nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
		   		
		   		httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs,"UTF-8"));
		   		
		   		Header cookieHeader = getCookie();
		   		if(cookieHeader != null)
		   			httppost.addHeader(cookieHeader);
		   		
		   		//create a response handler
		   		ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>()
		   	    {
		   	         public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException
		   	         {
		   	        	storecookies(response);
		   	        	HttpEntity entity = response.getEntity();
		                InputStream is = entity.getContent();
		                Header contentEncoding = response.getFirstHeader("Content-Encoding");
		                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
		                    is = new GZIPInputStream(is);
		                }
		                ByteArrayOutputStream baos = new ByteArrayOutputStream();
		                byte[] buffer = new byte[1024];
		                int n = is.read(buffer);
		                while(n >= 0){
		                    baos.write(buffer,0,n);
		                    n = is.read(buffer);
		                }
		                
		   	             RespObject ro = new RespObject(response.getStatusLine().getStatusCode(),new String(baos.toByteArray(),"UTF-8"));
		   	        
		   	             return ro;
		   	         }

		   	    };
		   	    RespObject ro= httpclient.execute(httppost,responseHandler);
		   	    
		   	    //handle the response
		   	    int responsecode = ro.getResponseCode();
		   	    
		   	    switch (responsecode) {
				case 200:
					// Only a body longer than twenty characters is parsed and stored; a shorter
					// 200 body still counts as success.
					if(ro.getResponse().length() > 20){
						JSONObject jobj = new JSONObject(ro.getResponse());
						parseContact(context,jobj,UserID,false);
					}
					result = new RemoteResult(true, null);
					break;
				case 333:
					loadPurchaseLicensePage(context,true);
					result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
					break;
				case 403:
					result = new RemoteResult(false,"Login Failed");
					break;
				case 404:
					result = new RemoteResult(false, "Specified ContactID does not exist");
					break;
				case 500:
					result = new RemoteResult(false, "Server Error, contact support");
					break;
				default:
					result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
					break;
					
				}
	   		}
	   		catch(Exception e){
	   			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
	   		}
	   		
	   		return result;
		}
   	 




	/**
	 * Creates a licence from a purchase access key and assigns it to the user. A non-200 answer is
	 * retried while retries is above zero. An exception is not retried at that level and returns
	 * the generic error.
	 */
	public static RemoteResult createAndAssignLicense(Context context, String accessToken, int retries) {
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "CreateLicense");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("AccessKey", accessToken));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

			Header cookieHeader = getCookie();
			if (cookieHeader != null)
				httppost.addHeader(cookieHeader);

			// Create a response handler
			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					InputStream is = response.getEntity().getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(is);
					}

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read = is.read(buffer);
					while (read >= 0) {
						baos.write(buffer, 0, read);
						read = is.read(buffer);
					}
					RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos
							.toByteArray(), "UTF-8"));
					return ro;
				}
			};

			RemoteResult result;
			RespObject ro = httpclient.execute(httppost, responseHandler);
			int responsecode = ro.getResponseCode();
			// Example: retries 2 allows up to three requests. The final answer's status decides
			// the result, and a 200 returns the body as the message.
			if (responsecode != 200 && retries > 0) {
				result = createAndAssignLicense(context, accessToken, retries - 1);
			} else {

				switch (responsecode) {
				case 200:
					result = new RemoteResult(true, ro.getResponse());
					break;
				case 403:
					result = new RemoteResult(false, "Login Failed");
					break;
				case 404:
					result = new RemoteResult(false, "Specified License does not exist");
					break;
				case 500:
					result = new RemoteResult(false, "Server Error, contact support");
					break;
				default:
					result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
				}
			}
			return result;

		} catch (Exception e) {
			e.printStackTrace();
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}

	}

	/**
	 * Fetches purchasable licences. ResultJSONArray holds those for this platform and access type,
	 * while the message keeps the server's full body. AccessType -1 means any access type.
	 */
	public static RemoteResult GetPurchasableLicenses(Context context, int AccessType) {
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "GetPurchasableLicences");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			// When the os.name system property is "qnx", the other platform name is sent and used
			// for filtering instead of Platform.
			if (System.getProperty("os.name").equals("qnx")) {
				nameValuePairs.add(new BasicNameValuePair("Platform", "Blackberry"));
			} else {
				nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			}

			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

			Header cookieHeader = getCookie();
			if (cookieHeader != null)
				httppost.addHeader(cookieHeader);

			// Create a response handler
			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					InputStream is = response.getEntity().getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(is);
					}

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read = is.read(buffer);
					while (read >= 0) {
						baos.write(buffer, 0, read);
						read = is.read(buffer);
					}
					RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos
							.toByteArray(), "UTF-8"));
					return ro;
				}
			};

			RemoteResult result;
			RespObject ro = httpclient.execute(httppost, responseHandler);

			switch (ro.getResponseCode()) {
			case 200:
				// filter the array to remove all licenses that are not from
				// your platform
				JSONArray arr = new JSONArray(ro.getResponse());
				JSONArray retarr = new JSONArray();
				// The loop runs from the last entry down, so retarr holds the matching licences in
				// reverse order; for example, [A, B, C] with A and C matching gives [C, A].
				for (int i = arr.length() - 1; i >= 0; i--) {
					JSONObject jo = arr.getJSONObject(i);
					if (System.getProperty("os.name").equals("qnx")) {
						if (jo.has("LicencePlatform")
								&& (!jo.has("LicencePlatform") || jo.optString("LicencePlatform").equalsIgnoreCase(
										"Blackberry"))
								&& (AccessType == -1 || (jo.has("LicenseAccess") && jo.optInt("LicenseAccess") == AccessType))) {
							retarr.put(jo);
						}
					} else {
						// An entry is kept only when LicencePlatform is present and equals the
						// platform ignoring case, and AccessType is -1 or LicenseAccess equals it.
						// Example with AccessType 1: {Android, 1} is kept, while {Android, 2} and
						// an entry without LicencePlatform are dropped.
						if (jo.has("LicencePlatform")
								&& (!jo.has("LicencePlatform") || jo.optString("LicencePlatform").equalsIgnoreCase(
										"Android"))
								&& (AccessType == -1 || (jo.has("LicenseAccess") && jo.optInt("LicenseAccess") == AccessType))) {
							retarr.put(jo);
						}
					}
				}
				result = new RemoteResult(true, ro.getResponse());
				result.ResultJSONArray = retarr;
				break;
			case 403:
				result = new RemoteResult(false, "Login Failed");
				break;
			case 500:
				result = new RemoteResult(false, "Server Error, contact support");
				break;
			default:
				result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
			}
			return result;

		} catch (Exception e) {
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}

	}

	/**
	 * Registers or signs in with a Facebook ID and access token and device details, without stored
	 * credentials. On 200 the returned contact is stored as the own profile. 403 means an unknown
	 * ID and 417 a Facebook email already linked elsewhere.
	 */
	public static RemoteResult RegisterUsingFB(Context context, String FBID, String FBAC) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "RegisterUsingFB");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("FBID", FBID));
			nameValuePairs.add(new BasicNameValuePair("FBAC", FBAC));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

			// build device info
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephony != null) {

				nameValuePairs.add(new BasicNameValuePair("DeviceManufacturer", Build.MANUFACTURER));
				nameValuePairs.add(new BasicNameValuePair("DeviceModel", Build.MODEL + "[" + Build.PRODUCT + "]"));

				nameValuePairs.add(new BasicNameValuePair("DeviceOSVersion", getOSVersionDetails()));

				nameValuePairs.add(new BasicNameValuePair("DeviceNetwork", telephony.getNetworkOperatorName() + "["
						+ telephony.getNetworkOperator() + "][" + telephony.getNetworkCountryIso() + "]"));
				nameValuePairs.add(new BasicNameValuePair("DeviceNetworkType", getNetworkType(telephony)));

				String country = new Locale("en", telephony.getNetworkCountryIso()).getDisplayCountry(Locale.ENGLISH);
				nameValuePairs.add(new BasicNameValuePair("Country", country));
			} else {

				// no phone found, set minimum
				String country = context.getResources().getConfiguration().locale.getDisplayCountry(Locale.ENGLISH);
				nameValuePairs.add(new BasicNameValuePair("Country", country));
			}

			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

			// Create a response handler
			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					InputStream is = response.getEntity().getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(is);
					}

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read = is.read(buffer);
					while (read >= 0) {
						baos.write(buffer, 0, read);
						read = is.read(buffer);
					}
					RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos
							.toByteArray(), "UTF-8"));
					return ro;
				}
			};

			RemoteResult result;
			RespObject ro = httpclient.execute(httppost, responseHandler);
			int responsecode = ro.getResponseCode();

			switch (responsecode) {
			case 200:
				JSONObject jobj = new JSONObject(ro.getResponse());

				// getString throws when the reply lacks ContactID, which turns a 200 answer into
				// the generic error.
				String contactID = jobj.getString("ContactID");

				parseContact(context, jobj, contactID, false);

				result = new RemoteResult(true, null);
				break;
			case 403:
				result = new RemoteResult(false, "The Cyvanix ID you have entered does not exists!.");
				break;
			case 417:
				result = new RemoteResult(false,
						"Facebook accounts email address has already been linked to a different account!");
				break;
			default:
				throw new Exception("Error transferring data with the Cyvanix servers.");
			}
			return result;

		} catch (Exception e) {
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}

	/**
	 * Describes the OS for the server as name, build and API level. Example: SDK 16 with
	 * incremental build "X1" gives "4.1 - JELLY_BEAN(X1)[16]". Levels not listed, other than
	 * 10000, give "Unknown - n" followed by the same suffixes.
	 */
	public static String getOSVersionDetails() {
		String osversion;

		switch (Build.VERSION.SDK_INT) {
		case 1:
			osversion = "1.0 - 1stEdition";
			break;
		case 2:
			osversion = "1.1 - BASE_1_1";
			break;
		case 3:
			osversion = "1.5 - CUPCAKE";
			break;
		case 4:
			osversion = "1.6 - DONUT";
			break;
		case 5:
			osversion = "2.0 - ECLAIR";
			break;
		case 6:
			osversion = "2.0.1 - ECLAIR_0_1 ";
			break;
		case 7:
			osversion = "2.1 - ECLAIR_MR1";
			break;
		case 8:
			osversion = "2.2 - FROYO";
			break;
		case 9:
			osversion = "2.3 - GINGERBREAD";
			break;
		case 10:
			osversion = "2.3.2 - GINGERBREAD_MR1";
			break;
		case 11:
			osversion = "3.0 - HONEYCOMB";
			break;
		case 12:
			osversion = "3.1 - HONEYCOMB_MR1";
			break;
		case 13:
			osversion = "3.2 - HONEYCOMB_MR2";
			break;
		case 14:
			osversion = "4.0 - ICE_CREAM_SANDWICH";
			break;
		case 15:
			osversion = "4.0.3 - ICE_CREAM_SANDWICH_MR1";
			break;
		case 16:
			osversion = "4.1 - JELLY_BEAN";
			break;
		case 10000:
			osversion = "10000 - CUR_DEVELOPMENT";
			break;
		default:
			osversion = "Unknown - " + Build.VERSION.SDK_INT;
		}
		osversion += "(" + Build.VERSION.INCREMENTAL + ")";
		osversion += "[" + Build.VERSION.SDK_INT + "]";
		return osversion;
	}

	/**
	 * Names only seven older radio types; any other value reported by getNetworkType is sent as
	 * "UNKNOWN".
	 */
	public static String getNetworkType(TelephonyManager telephony) {
		String ntype;

		switch (telephony.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			ntype = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			ntype = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			ntype = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			ntype = "EVDO_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			ntype = "EVDO_A";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			ntype = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			ntype = "UMTS";
			break;
		default:
			ntype = "UNKNOWN";
		}

		return ntype;
	}

	/**
	 * Requests a trial licence and reads only the status: 200 is success, 403 a failed login and
	 * 500 a server error.
	 */
	public static RemoteResult getTrial(Context context) {
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "GetTrialLicense");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

			Header cookieHeader = getCookie();
			if (cookieHeader != null)
				httppost.addHeader(cookieHeader);
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			// Create a response handler
			ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
				public Integer handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					return response.getStatusLine().getStatusCode();
				}
			};
			RemoteResult result;
			int responsecode = httpclient.execute(httppost, responseHandler);
			switch (responsecode) {
			case 200:
				result = new RemoteResult(true, null);
				break;
			case 403:
				result = new RemoteResult(false, "Login Failed");
				break;
			case 500:
				result = new RemoteResult(false, "Server Error, contact support");
				break;
			default:
				result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
			}
			return result;
		} catch (Exception e1) {
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}

	/**
	 * Posts a form to any full URL, with no credentials or session cookie, and returns the body as
	 * the message for success and failure alike. storecookies still runs, so a JSESSIONID set by
	 * that URL replaces the stored session.
	 */
	public static RemoteResult submitGenericPost(String urlLink, List<NameValuePair> nameValuePairs) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(urlLink);

			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

			// Create a response handler
			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					InputStream is = response.getEntity().getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(is);
					}

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read = is.read(buffer);
					while (read >= 0) {
						baos.write(buffer, 0, read);
						read = is.read(buffer);
					}
					RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos
							.toByteArray(), "UTF-8"));
					return ro;
				}
			};

			RemoteResult result;
			RespObject ro = httpclient.execute(httppost, responseHandler);
			int responsecode = ro.getResponseCode();

			switch (responsecode) {
			case 200:
				result = new RemoteResult(true, ro.getResponse());
				break;
			default:
				result = new RemoteResult(false, ro.getResponse());
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}

	/**
	 * Queues a conversation for deletion after the next acknowledgement in doSyncAck. A duplicate
	 * ID is queued twice and deleted twice.
	 */
	public static void clearConversationAfterSync(String ContactID) {
		if (conversationsToDelete == null)
			conversationsToDelete = new ArrayList<String>();
		conversationsToDelete.add(ContactID);
	}

	/**
	 * Searches users by a list of mobile numbers, Facebook IDs or emails, and returns the raw body
	 * on 200. 333 opens the purchase page.
	 */
	public static RemoteResult SearchEmails(final Context context, String searchString, int type) {
		try {
			// An empty search gets a ready-made empty Contacts result without any network request.
			if (searchString == null || searchString.length() == 0) {
				return new RemoteResult(true, "{\"Contacts\":[]}");

			}

			SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(HOST + "SearchContact");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			// type 1 sends the string as Mobiles, 2 as FacebookIDs and anything else as Emails.
			switch (type) {
			case 1:
				nameValuePairs.add(new BasicNameValuePair("Mobiles", searchString));
				break;
			case 2:
				nameValuePairs.add(new BasicNameValuePair("FacebookIDs", searchString));
				break;
			default:
				nameValuePairs.add(new BasicNameValuePair("Emails", searchString));
			}
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", VERSION));
			Header cookieHeader = getCookie();
			if (cookieHeader != null)
				httppost.addHeader(cookieHeader);
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Accept-Encoding", "gzip");

			// Create a response handler
			ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {
				public RemoteResult handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					RemoteResult result;
					if (response.getStatusLine().getStatusCode() == 200) {
						InputStream is = response.getEntity().getContent();
						Header contentEncoding = response.getFirstHeader("Content-Encoding");
						if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
							is = new GZIPInputStream(is);
						}
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int read = is.read(buffer);
						while (read >= 0) {
							baos.write(buffer, 0, read);
							read = is.read(buffer);
						}
						String body = new String(baos.toByteArray(), "UTF-8");
						is.close();
						baos.close();
						result = new RemoteResult(true, body);
					} else {
						if (response.getStatusLine().getStatusCode() == 333) {
							loadPurchaseLicensePage(context, true);
							result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");

						} else {

							if (response.getStatusLine().getStatusCode() == 500) {
								InputStream is = response.getEntity().getContent();
								Header contentEncoding = response.getFirstHeader("Content-Encoding");
								if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
									is = new GZIPInputStream(is);
								}
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								byte[] buffer = new byte[1024];
								int read = is.read(buffer);
								while (read >= 0) {
									baos.write(buffer, 0, read);
									read = is.read(buffer);
								}
								String body = new String(baos.toByteArray(), "UTF-8");
							}
							result = new RemoteResult(false, null);
						}
					}
					return result;
				}
			};

			RemoteResult result = httpclient.execute(httppost, responseHandler);

			// A failure without a message, meaning any status other than 200 or 333, is converted
			// into the generic error by throwing.
			if (result.Success || result.ResultMessage != null)
				return result;
			else
				throw (new Exception());

		} catch (Exception e) {
			e.printStackTrace();
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");

		}
	}



    /**
     * Pages through user listings from FindFriends; NextToken continues a previous page. 333 opens
     * the purchase page, and other failures become the generic error.
     */
    public static RemoteResult SearchForUsers(Context context, String NextToken, int searchType) {
        try {

            SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);

            String UserID = settings.getString("UserID", null);
            String Password = settings.getString("Password", null);

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(HOST + "FindFriends");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            // searchType 3 lists users by last update; any other value lists them by registration.
            if (searchType == 3) {
                nameValuePairs.add(new BasicNameValuePair("ByLastUpdated", "YES"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("ByRegistered", "YES"));
            }
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

            if (NextToken != null)
                nameValuePairs.add(new BasicNameValuePair("NextToken", NextToken));

            Header cookie = getCookie();
            if (cookie != null)
                httppost.addHeader(cookie);

            httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

            httppost.addHeader("Accept-Encoding", "gzip");

            ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {
                @Override
                public RemoteResult handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
                    storecookies(response);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        InputStream is = response.getEntity().getContent();
                        Header contentEncoding = response.getFirstHeader("Content-Encoding");
                        if (contentEncoding != null
                                && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                            is = new GZIPInputStream(is);
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        byte[] buffer = new byte[1024];
                        int count = is.read(buffer);
                        while (count >= 0) {
                            baos.write(buffer, 0, count);
                            count = is.read(buffer);
                        }
                        String body = new String(baos.toByteArray(), "UTF-8");
                        is.close();
                        baos.close();
                        return new RemoteResult(true, body);
                    } else if (response.getStatusLine().getStatusCode() == 333) {
                        loadPurchaseLicensePage(context, true);
                        return new RemoteResult(false, "Your License has expired. Please purchase a new one.");
                    } else {
                        if (response.getStatusLine().getStatusCode() == 500) {
                            InputStream is = response.getEntity().getContent();
                            Header contentEncoding = response.getFirstHeader("Content-Encoding");
                            if (contentEncoding != null
                                    && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                                is = new GZIPInputStream(is);
                            }

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            byte[] buffer = new byte[1024];
                            int count = is.read(buffer);
                            while (count >= 0) {
                                baos.write(buffer, 0, count);
                                count = is.read(buffer);
                            }
                            String body = new String(baos.toByteArray(), "UTF-8");
                        }

                        return new RemoteResult(false, null);
                    }
                }

            };

            RemoteResult rem = httpclient.execute(httppost, responseHandler);
            if (!rem.Success && rem.ResultMessage == null) {
                throw new Exception();
            }

            return rem;

        } catch (Exception ex) {
            ex.printStackTrace();
            RemoteResult rem = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
            return rem;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            RemoteResult rem = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
            return rem;
        }
    }

    /**
     * Searches for users near a location through FindFriends, one page per call. 333 opens the
     * purchase page, and other failures become the generic error.
     */
    public static RemoteResult SearchNearby(final Activity context, String GPS_lat, String GPS_long, String NextToken) {

        try {
            // A missing or blank coordinate replaces both coordinates with the position from
            // UpdateLocationNoGPS.
            if (GPS_lat == null || GPS_long == null || GPS_lat.trim().length() == 0 || GPS_long.trim().length() == 0) {
                GPSObject gps = SearchNearbyBackgroundTask.UpdateLocationNoGPS(context);
                GPS_lat = gps.getGPS_lat();
                GPS_long = gps.getGPS_long();
            }

            SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);

            String UserID = settings.getString("UserID", null);
            String Password = settings.getString("Password", null);

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(HOST + "FindFriends");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("GeoLat", GPS_lat));
            nameValuePairs.add(new BasicNameValuePair("GeoLong", GPS_long));

            String country = "";
            // The country comes from the network's ISO code when the telephony service exists,
            // otherwise from the device locale.
            TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (teleMgr != null) {
                Locale l = new Locale("en", teleMgr.getNetworkCountryIso());
                country = l.getDisplayCountry(Locale.ENGLISH);
            } else {
                country = context.getResources().getConfiguration().locale.getDisplayCountry(Locale.ENGLISH);
            }

            nameValuePairs.add(new BasicNameValuePair("Country", country));

            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

            if (NextToken != null)
                nameValuePairs.add(new BasicNameValuePair("NextToken", NextToken));

            Header cookie = getCookie();
            if (cookie != null)
                httppost.addHeader(cookie);

            httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

            httppost.addHeader("Accept-Encoding", "gzip");

            ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {
                @Override
                public RemoteResult handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
                    storecookies(response);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        InputStream is = response.getEntity().getContent();
                        Header contentEncoding = response.getFirstHeader("Content-Encoding");
                        if (contentEncoding != null
                                && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                            is = new GZIPInputStream(is);
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        byte[] buffer = new byte[1024];
                        int count = is.read(buffer);
                        while (count >= 0) {
                            baos.write(buffer, 0, count);
                            count = is.read(buffer);
                        }

                        String body = new String(baos.toByteArray(), "UTF-8");
                        is.close();
                        baos.close();
                        return new RemoteResult(true, body);
                    } else if (response.getStatusLine().getStatusCode() == 333) {
                        loadPurchaseLicensePage(context, true);
                        return new RemoteResult(false, "Your License has expired. Please purchase a new one.");
                    } else {
                        if (response.getStatusLine().getStatusCode() == 500) {
                            InputStream is = response.getEntity().getContent();
                            Header contentEncoding = response.getFirstHeader("Content-Encoding");
                            if (contentEncoding != null
                                    && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                                is = new GZIPInputStream(is);
                            }

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            byte[] buffer = new byte[1024];
                            int count = is.read(buffer);
                            while (count >= 0) {
                                baos.write(buffer, 0, count);
                                count = is.read(buffer);
                            }

                            String body = new String(baos.toByteArray(), "UTF-8");
                        }

                        return new RemoteResult(false, null);
                    }
                }

            };

            RemoteResult rem = httpclient.execute(httppost, responseHandler);
            if (!rem.Success && rem.ResultMessage == null) {
                throw new Exception();
            }

            return rem;

        } catch (Exception ex) {
            ex.printStackTrace();
            RemoteResult rem = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
            return rem;
        }
    }

    /**
     * Turns the user's searchability on or off, optionally with a location, and stores the
     * returned own contact. 333 opens the purchase page, 403 means a failed login and 500 a server
     * error.
     */
    public static RemoteResult SetSearchable(final Context context, final boolean enable, String gps_lat, String gps_long) {
        try {

            SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
            String UserID = settings.getString("UserID", null);
            String Password = settings.getString("Password", null);

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(HOST + "SetSearchable");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("Enable", enable ? "yes" : "no"));
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

            // Coordinates are sent only when both are non-blank. The country always comes from the
            // device locale here.
            if (gps_lat != null && gps_long != null && gps_lat.trim().length() > 0 && gps_long.trim().length() > 0) {
                nameValuePairs.add(new BasicNameValuePair("GeoLat", gps_lat));
                nameValuePairs.add(new BasicNameValuePair("GeoLong", gps_long));
            }


            // Get country string
            String country = context.getResources().getConfiguration().locale.getDisplayCountry(Locale.ENGLISH);

            nameValuePairs.add(new BasicNameValuePair("Country", country));

            Header cookie = getCookie();
            if (cookie != null)
                httppost.addHeader(cookie);

            httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

            ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
                @Override
                public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {

                    storecookies(response);

                    InputStream is = response.getEntity().getContent();
                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null
                            && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        is = new GZIPInputStream(is);
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];
                    int count = is.read(buffer);
                    while (count >= 0) {
                        baos.write(buffer, 0, count);
                        count = is.read(buffer);
                    }

                    RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos.toByteArray(), "UTF-8"));

                    return ro;
                }

            };

            RemoteResult rem = null;

            RespObject ro = httpclient.execute(httppost, responseHandler);
            int responsecode = ro.getResponseCode();
            switch (responsecode) {
                case 200:
                    // Only a body longer than five characters is parsed and stored; a shorter 200
                    // body still counts as success.
                    if (ro.getResponse().length() > 5) {
                        JSONObject jobj = new JSONObject(ro.getResponse());
                        parseContact(context, jobj, UserID, false);
                    }

                    rem = new RemoteResult(true, null);
                    break;
                case 333:
                    loadPurchaseLicensePage(context, true);
                    rem = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
                    break;
                case 403:
                    rem = new RemoteResult(false, "Login Failed");
                    break;
                case 500:
                    rem = new RemoteResult(false, "Server Error, contact support");
                    break;
                default:
                    rem = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
                    break;
            }

            return rem;

        } catch (Exception ex) {
            RemoteResult rem = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
            return rem;
        }

    }

    /**
     * Returns the server's list of communities and permissions as a JSONArray on 200, and null for
     * other statuses or errors. 333 first opens the purchase page, then also returns null.
     */
    public static JSONArray ListCommunitesAndPermissions(final Context context) {
        try {

            SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);

            String UserID = settings.getString("UserID", null);
            String Password = settings.getString("Password", null);

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(HOST + "ListCommunitesAndPermissions");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

            Header cookie = getCookie();
            if (cookie != null)
                httppost.addHeader(cookie);


            httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

            ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
                @Override
                public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {

                    storecookies(response);

                    InputStream is = response.getEntity().getContent();
                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null
                            && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        is = new GZIPInputStream(is);
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];
                    int count = is.read(buffer);
                    while (count >= 0) {
                        baos.write(buffer, 0, count);
                        count = is.read(buffer);
                    }

                    RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos.toByteArray(), "UTF-8"));

                    return ro;
                }

            };

            RespObject ro = httpclient.execute(httppost, responseHandler);
            int responsecode = ro.getResponseCode();
            switch (responsecode) {
                case 200:
                    JSONArray CommunitesArray = new JSONArray(ro.getResponse());
                    return CommunitesArray;
                case 333:
                    loadPurchaseLicensePage(context, true);
                    break;
                default:
                    return null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Lists the users of one community and returns the raw body on 200. 333 opens the purchase
     * page, 403 gives a permission message, and other failures become the generic error.
     */
    public static RemoteResult SearchForCommunityUsers(Context context, int communityID, int searchType) {
        try {

            SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
            String UserID = settings.getString("UserID", null);
            String Password = settings.getString("Password", null);

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(HOST + "GetCommunityUsers");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("CommunityID", communityID + ""));

            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", VERSION));

            Header cookie = getCookie();
            if (cookie != null)
                httppost.addHeader(cookie);

            httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

            httppost.addHeader("Accept-Encoding", "gzip");

            ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {
                @Override
                public RemoteResult handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
                    storecookies(response);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        InputStream is = response.getEntity().getContent();
                        Header contentEncoding = response.getFirstHeader("Content-Encoding");
                        if (contentEncoding != null
                                && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                            is = new GZIPInputStream(is);
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        byte[] buffer = new byte[1024];
                        int count = is.read(buffer);
                        while (count >= 0) {
                            baos.write(buffer, 0, count);
                            count = is.read(buffer);
                        }
                        String body = new String(baos.toByteArray(), "UTF-8");
                        is.close();
                        baos.close();
                        return new RemoteResult(true, body);
                    } else if (response.getStatusLine().getStatusCode() == 333) {
                        loadPurchaseLicensePage(context, true);
                        return new RemoteResult(false, "Your License has expired. Please purchase a new one.");
                    } else {
                        if (response.getStatusLine().getStatusCode() == 500) {
                            InputStream is = response.getEntity().getContent();
                            Header contentEncoding = response.getFirstHeader("Content-Encoding");
                            if (contentEncoding != null
                                    && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                                is = new GZIPInputStream(is);
                            }

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            byte[] buffer = new byte[1024];
                            int count = is.read(buffer);
                            while (count >= 0) {
                                baos.write(buffer, 0, count);
                                count = is.read(buffer);
                            }
                            String body = new String(baos.toByteArray(), "UTF-8");
                        }

                        // 403 is checked only after the 500 body has been drained, and it gets its
                        // own message, so it is not turned into the generic error.
                        if (response.getStatusLine().getStatusCode() == 403) {
                            return new RemoteResult(false, "You do not have the required permissions to view your communities users!");
                        }


                        return new RemoteResult(false, null);
                    }
                }

            };

            RemoteResult rem = httpclient.execute(httppost, responseHandler);
            if (!rem.Success && rem.ResultMessage == null) {
                throw new Exception();
            }

            return rem;

        } catch (Exception ex) {
            ex.printStackTrace();
            RemoteResult rem = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
            return rem;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            RemoteResult rem = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
            return rem;
        }
    }

    public static void reportMessageActivityOnThread(Context context, final String messageID, final int action, final String extraDetails) {
        new Thread() {
            @Override
            public void run() {
            }
        }.start();
    }

}
