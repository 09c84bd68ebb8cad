/*
 * Holds the messaging client's shared static state and the helpers built around it. That state
 * covers the cached list models behind the contacts, groups and chats screens, per-conversation
 * message windows, soft-referenced avatar bitmaps, a contact JSON cache and the listener
 * registries. The list getters read the Contacts and Notifications tables once and keep the
 * result. The notify methods then patch those cached lists in place, call the registered listeners
 * on a UI thread when one is available, and post system notifications when no listener claims an
 * event. clearCache and the invalidate methods drop state so the next getter rebuilds it from the
 * database. Bitmap decoding, message-field decryption, smiley spans and analytics logging sit
 * beside them as shared utilities.
 */
package com.cyvanix.android.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;

import com.actionbarsherlock.app.SherlockActivity;
import com.cyvanix.android.activity.ConversationActivity;
import com.cyvanix.android.activity.MainActivity;
import com.cyvanix.android.adapter.ConversationAdapter;
import com.cyvanix.android.model.ContactItem;
import com.cyvanix.android.model.ConversationItem;
import com.facebook.GraphUser;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import mci.cnectd.BitmapUtils;
import mci.cnectd.R;
import mci.cnectd.billing.Base64;
import mci.cnectd.billing.Base64DecoderException;
import mci.cnectd.constants.Constants;
import mci.cnectd.db.CyvanixDataProvider;
import mci.cnectd.db.EncodeKeyPOJO;
import mci.cnectd.listenerInterfaces.ContactChangeListener;
import mci.cnectd.listenerInterfaces.FlurryListenerInterface;
import mci.cnectd.listenerInterfaces.GroupChangeListener;
import mci.cnectd.listenerInterfaces.MessageChangeListener;
import mci.cnectd.listenerInterfaces.NotificationChangeListener;
import mci.cnectd.listenerInterfaces.SettingChangeListener;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Common {
	public static final String BUILD="$LastChangedRevision: 691 $";
	/**
	 * Besides tagging log lines, this string is the SharedPreferences file name every method here
	 * opens. The message notifier opens the same file through the literal "cyvanix", so renaming
	 * it means changing both places.
	 */
	public static final String TAG = "cyvanix";
	public static final String KEY_TYPE = "type_category";

	/**
	 * df labels chat-list rows. tf labels messages older than six hours, and tfdo, time only,
	 * labels newer ones. The same instances are used by UI-thread and background-thread callers,
	 * and SimpleDateFormat holds mutable state, so calls on them should not overlap.
	 */
	public final static SimpleDateFormat df=new SimpleDateFormat("MMM d");
	public final static SimpleDateFormat tf=new SimpleDateFormat("MMM d : h:mm");
	public final static SimpleDateFormat tfdo=new SimpleDateFormat("h:mm");

	/**
	 * Fixed NotificationManager ids, one per summary notification group. Posting again under the
	 * same id replaces the earlier summary instead of adding another.
	 */
	public static final int _CHAT_NOTIF_ID=10000;
	public static final int _CONTACT_NOTIF_ID=10001;
	public static final int _GROUP_NOTIF_ID=10002;
	public static final int _NOTIF_TO_PAGE_OFFSET=10000;

	public static final int TYPE_CHATS=0;
	public static final int TYPE_CONTACT=1;
	public static final int TYPE_GROUPS=2;
	/**
	 * Thumbnail edge in dp. It goes through getDipConversion, which scales it to two thirds of its
	 * pixel size, so 60 dp at density 2.0 becomes 80 px.
	 */
	private static final int DIP_SMALL_SIZE=60;

	/**
	 * Created lazily and reused for the life of the process. Only the first caller's context is
	 * used to reach the assets.
	 */
	private static Typeface mRobotoRegular;
	private static Typeface mRobotoBlack;

	/**
	 * The profile item. getContactsList loads it once, and it then survives clearCache, so later
	 * list rebuilds reuse this same object. notifyContactListeners edits its name and message in
	 * place.
	 */
	private static ContactItem me;

	/**
	 * Returns the one shared regular typeface, creating it from the bundled asset on the first
	 * call. Concurrent first calls may each create one, and the last assignment wins.
	 */
	public static Typeface getRobotoTypeface(Context activity) {
		if (mRobotoRegular==null){
			mRobotoRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/roboto_regular.ttf");
		}
		return mRobotoRegular;
	}

	public static Typeface getBlackRobotoTypeface(Context activity) {
		if (mRobotoBlack==null){
			mRobotoBlack = Typeface.createFromAsset(activity.getAssets(), "fonts/roboto_black.ttf");
		}
		return mRobotoBlack;
	}

	/**
	 * Maps each smiley shortcut text to a drawable resource id for getSpannableStringWithSmileys.
	 */
	private static final HashMap<String, Integer> smileyLibrary;
	static {
		smileyLibrary=new HashMap<String, Integer>();
		// The shortcut and drawable arrays are paired by index, so the drawable array must be at
		// least as long as the shortcut array. A repeated shortcut keeps the drawable of its last
		// occurrence.
		for (int i = 0; i < Constants._strShortcuts.length; i++) {
			String shortcut= Constants._strShortcuts[i];
			int img= Constants._intSmileyEmoticons[i];
			smileyLibrary.put(shortcut,img);
		}
	}

	/**
	 * A null list means it has not been built, and the matching getter will build it. Once built,
	 * the notify methods edit these same Vector objects in place, so every holder of the reference
	 * sees the changes.
	 */
	private static Vector<ContactItem> contactsList=null;
	private static Vector<ContactItem> groupsList=null;

	/**
	 * Action codes passed to every notify method and switched on by its runnable. IMAGES_UPDATED
	 * is handled only by group listeners.
	 */
	public static final int OBJECT_DELETED=0;
	public static final int OBJECT_ADDED=1;
	public static final int OBJECT_UPDATED=2;
	public static final int IMAGES_UPDATED=3;

	/**
	 * Labels of the header items. The notify methods locate a section by comparing a header's
	 * label with these names, so renaming one breaks that lookup.
	 */
	private static final String CONTACTS_HEADER_NAME="CONTACTS";
	private static final String GROUPS_HEADER_NAME="GROUPS";
	private static final String CHATS_HEADER_NAME="CHATS";
	private static final String NOTIFICATIONS_HEADER_NAME="NOTIFICATIONS";
	private static final String ME_HEADER_NAME="ME";

	/**
	 * Builds the contacts screen model once and caches it. The order is the ME header and profile
	 * item, then a NOTIFICATIONS header with its items when any exist, then a CONTACTS header with
	 * the contacts by name, and finally a trailing no-argument item. A non-empty cached list is
	 * returned as is. Any exception returns whatever was built so far.
	 */
	public static synchronized Vector<ContactItem> getContactsList(Context context) {
		try{
			// An empty cached list is rebuilt, so a list emptied by clearCache, or by a failed
			// earlier build, is reloaded here.
			if (contactsList!=null && !contactsList.isEmpty()){
				synchronized(contactsList) {
					return contactsList;
				}
			}
			// The new empty Vector is published before it is filled, so a reader on another thread
			// can see it half built. The method itself is synchronized, so two builds never run at
			// once.
			contactsList=new Vector<ContactItem>();
			synchronized(contactsList) {
				if (contactsList==null)contactsList=new Vector<ContactItem>();
				// The profile row is queried only while me is still null. After a first successful
				// load it is never re-read from the database.
				if (me==null){
					Cursor meCursor = CyvanixDataProvider.getOpenHelper(context).getReadableDatabase().rawQuery("SELECT _id,ContactID,DisplayName,ContactJSON,HasNewMessages,LastMessage,LastMessageTimestamp,ContactImage FROM Contacts WHERE ContactType = 'My Profile'ORDER BY DisplayName", new String[]{});

					if (meCursor !=null&& meCursor.moveToFirst()){
						try{
							String ContactID = meCursor.getString(1);
							String _ID = meCursor.getString(0);
							JSONObject json = new JSONObject(meCursor.getString(3));
							String status = json.optString("Status", "");
							Bitmap bm=null;
							String displayName = meCursor.getString(2);
							me=new ContactItem(_ID, ContactID, displayName, status,bm);
							me.kind=ContactItem.KIND_ME;
							me.ContactID=ContactID;
						}catch(JSONException e){
							e.printStackTrace();
						}
					}
					if (meCursor!=null)meCursor.close();
				}
				// The ME header gets -1 as its count, unlike the other headers, which get a row
				// count.
				contactsList.add(new ContactItem(ME_HEADER_NAME,-1,R.string.unit_contacts));
				// no profile row yet (first run, or before the first sync): no item under ME
				if (me!=null)contactsList.add(me);

				//Display notifications
				String whereClause="";
				// The loop turns the array into " WHERE MessageType = '106' OR MessageType = '104'
				// OR MessageType = '110' OR MessageType = '108'". The first pass sets the WHERE,
				// and each later pass adds an OR.
				int [] notifTypes={106,104,110,108};
				if (notifTypes!=null && notifTypes.length!=0){
					for (int i = 0; i < notifTypes.length; i++) {
						int j= notifTypes[i];
						if (i>0){
							whereClause+=" OR ";
						}else{
							whereClause=" WHERE ";
						}
						whereClause+="MessageType = '"+j+"'";
					}
				}

				// Newest notifications come first. Column 0 is read and discarded, column 1 holds
				// the JSON and column 2 the id.
				Cursor notifCursor = CyvanixDataProvider.getOpenHelper(context).getReadableDatabase().rawQuery("SELECT _id,MessageJSON,MessageID FROM Notifications"+whereClause+" ORDER BY Timestamp DESC", new String[]{});
				boolean doHeaders=false;
				if (notifCursor!=null){
					int count=notifCursor.getCount();
					if(count>0){
						doHeaders=true;
					}
					// The NOTIFICATIONS header appears only when at least one row matched, and its
					// count is the number of rows, including any whose JSON later fails to parse.
					if (doHeaders)contactsList.add(new ContactItem(NOTIFICATIONS_HEADER_NAME,count,R.string.unit_notifs));
					while(notifCursor!=null && !notifCursor.isClosed() && notifCursor.moveToNext()){
						notifCursor.getString(0);
						String MessageID=notifCursor.getString(2);

						try {
							JSONObject json=new JSONObject(notifCursor.getString(1));
							// A row with a blank MessageID column takes the id from the JSON body
							// instead. The resulting id becomes the item's ContactID, which the
							// notify methods match against.
							if (MessageID==null || MessageID.trim().length()==0){
								MessageID=json.optString("MessageID",null);
							}
							ContactItem ci=createNotif(MessageID, json,context);
							contactsList.add(ci);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				if (notifCursor!=null)notifCursor.close();

				//Display Contacts
				Cursor contactCursor = CyvanixDataProvider.getOpenHelper(context).getReadableDatabase().rawQuery("SELECT _id,ContactID,DisplayName,ContactJSON,HasNewMessages,LastMessage,LastMessageTimestamp,ContactImage FROM Contacts WHERE ContactType = 'Contact'ORDER BY DisplayName", new String[]{});
				// The CONTACTS header is always added, even with zero rows. Its count is the
				// cursor's row count, so a row skipped for bad JSON is still counted.
				if (contactCursor!=null){
					contactsList.add(new ContactItem(CONTACTS_HEADER_NAME,contactCursor.getCount(),R.string.unit_contacts));
					while(contactCursor!=null && !contactCursor.isClosed() && contactCursor.moveToNext()){
						try{
							String ContactID = contactCursor.getString(1);
							String _ID = contactCursor.getString(0);
							JSONObject json = new JSONObject(contactCursor.getString(3));
							String status = json.optString("Status", "");
							Bitmap bm=null;
							contactsList.add(new ContactItem(_ID, ContactID, contactCursor.getString(2), status,bm));
						}catch(JSONException e){
							e.printStackTrace();
						}
					}
					contactCursor.close();
					// Every finished list ends with this no-argument item, and
					// notifyNotifListeners checks for a list that holds only such an item.
					contactsList.add(new ContactItem());
					return contactsList;
				}
				// Reached only when the contacts cursor is null. The caller gets a new empty
				// Vector while the partly filled contactsList stays cached.
				return new Vector<ContactItem>();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// On any exception this returns the partly built, still cached list.
		return contactsList;
	}

	private static List<GraphUser> facebookUsers;
	private static Session facebookSession;

	public static Session getFacebookSession() {
		return facebookSession;
	}

	public static void setFacebookSession(Session facebookSession) {
		Common.facebookSession = facebookSession;
	}

	public static List<GraphUser> getFacebookUsers() {
		return facebookUsers;
	}

	public static void setFacebookUsers(List<GraphUser> facebookUsers) {
		Common.facebookUsers = facebookUsers;
	}
	
	/**
	 * Sets the session and the user list together, so a reader never pairs users with a session
	 * other than the one set alongside them.
	 */
	public static void setFacebookUsers(List<GraphUser> facebookUsers,Session session) {
		Common.facebookSession=session;
		Common.facebookUsers = facebookUsers;
	}

	/**
	 * Builds the groups screen model, made of an optional NOTIFICATIONS header with group
	 * notifications, a GROUPS header with groups by name, and a trailing no-argument item. Unlike
	 * getContactsList, any non-null cached list is returned, even an empty one, so an empty result
	 * stays until clearCache or a refresh delete sets the field to null.
	 */
	public static synchronized Vector<ContactItem> getGroupsList(Context context) {
		try{
			if (groupsList!=null){
				synchronized(groupsList) {
					return groupsList;
				}
			}
			groupsList=new Vector<ContactItem>();
			synchronized(groupsList) {
				if (groupsList==null)groupsList=new Vector<ContactItem>();
				// The group-related notification types, built into the same OR-joined WHERE clause
				// as in getContactsList.
				int [] notifTypes={116,112,113,115,111,114,117};
				String whereClause="";
				if (notifTypes!=null && notifTypes.length!=0){
					for (int i = 0; i < notifTypes.length; i++) {
						int j= notifTypes[i];
						if (i>0){
							whereClause+=" OR ";
						}else{
							whereClause=" WHERE ";
						}
						whereClause+="MessageType = '"+j+"'";
					}
				}
				Cursor notifCursor = CyvanixDataProvider.getOpenHelper(context).getReadableDatabase().rawQuery("SELECT _id,MessageJSON,MessageID FROM Notifications"+whereClause+" ORDER BY Timestamp DESC", new String[]{});
				boolean doHeaders=false;
				if (notifCursor!=null){
					int count=notifCursor.getCount();
					if(count>0){
						doHeaders=true;
					}
					if (doHeaders)groupsList.add(new ContactItem(NOTIFICATIONS_HEADER_NAME,count,R.string.unit_notifs));
					while(notifCursor!=null && !notifCursor.isClosed() && notifCursor.moveToNext()){
						notifCursor.getString(0);
						String MessageID=notifCursor.getString(2);

						try {
							JSONObject json=new JSONObject(notifCursor.getString(1));
							if (MessageID==null || MessageID.trim().length()==0){
								MessageID=json.optString("MessageID",null);
							}
							ContactItem ci=createNotif(MessageID, json,context);
							groupsList.add(ci);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				if (notifCursor!=null)notifCursor.close();
				// Only rows with ContactType 'Group' are read here. Each becomes an item of kind
				// KIND_GROUP, which notifyGroupListeners later matches on for updates.
				Cursor groupCursor = CyvanixDataProvider.getOpenHelper(context).getReadableDatabase().rawQuery("SELECT _id,ContactID,DisplayName,ContactJSON,HasNewMessages,LastMessage,LastMessageTimestamp,ContactImage FROM Contacts WHERE ContactType = 'Group'ORDER BY DisplayName", new String[]{});
				if (groupCursor!=null){
					groupsList.add(new ContactItem(GROUPS_HEADER_NAME,groupCursor.getCount(),R.string.unit_groups));
					while(groupCursor!=null && !groupCursor.isClosed() && groupCursor.moveToNext()){
						String ContactID = groupCursor.getString(1);
						String _ID = groupCursor.getString(0);
						try{
							JSONObject json=new JSONObject(groupCursor.getString(3));
							String status = json.optString("Status", "");
							Bitmap bm=null;
							ContactItem ci = new ContactItem(_ID,ContactID,groupCursor.getString(2),status,bm);
							ci.kind=ContactItem.KIND_GROUP;
							groupsList.add(ci);
						}catch(JSONException e){
							e.printStackTrace();
						}
					}
					groupCursor.close();
					// Ends the list with the trailing no-argument item, just as getContactsList
					// does.
					groupsList.add(new ContactItem());
					return groupsList;
				}
				return new Vector<ContactItem>();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return groupsList;
	}

	/**
	 * Package-private because the notify runnables and clearUnreadStatusOnChatItem read and reset
	 * it. A null value makes the next getChatsList call rebuild the list.
	 */
	static Vector<ContactItem> chatsList=null;

	/**
	 * Builds the chats screen model. Any chat notifications come first under a NOTIFICATIONS
	 * header, then every contact or group that has a LastMessage, newest first, then a trailing
	 * no-argument item. A non-empty cached list is returned as is.
	 */
	public static synchronized Vector<ContactItem> getChatsList(Context context) {
		try{
			if (chatsList!=null && !chatsList.isEmpty()){
				synchronized (chatsList) {
					return chatsList;
				}
			}
			chatsList=new Vector<ContactItem>();
			synchronized (chatsList) {
				if (chatsList == null)
					chatsList = new Vector<ContactItem>();
				//Display notifications
				int[] notifTypes = { 201, 202, 203, 204 };
				String whereClause = "";
				if (notifTypes != null && notifTypes.length != 0) {
					for (int i = 0; i < notifTypes.length; i++) {
						int j = notifTypes[i];
						if (i > 0) {
							whereClause += " OR ";
						} else {
							whereClause = " WHERE ";
						}
						whereClause += "MessageType = '" + j + "'";
					}
				}
				// Uses the same OR-joined WHERE clause pattern over the chat notification types,
				// newest first.
				Cursor notifCursor = CyvanixDataProvider.getOpenHelper(context).getReadableDatabase().rawQuery("SELECT _id,MessageJSON,MessageID FROM Notifications" + whereClause + " ORDER BY Timestamp DESC", new String[] {});
				boolean doHeaders = false;
				if (notifCursor != null) {
					int count = notifCursor.getCount();
					if (count > 0) {
						doHeaders = true;
					}
					if (doHeaders)chatsList.add(new ContactItem(NOTIFICATIONS_HEADER_NAME, count, R.string.unit_notifs));
					while (notifCursor != null && !notifCursor.isClosed() && notifCursor.moveToNext()) {
						notifCursor.getString(0);
						String MessageID = notifCursor.getString(2);

						try {
							JSONObject json = new JSONObject(notifCursor.getString(1));
							if (MessageID == null || MessageID.trim().length() == 0) {
								MessageID = json.optString("MessageID", null);
							}
							ContactItem ci = createNotif(MessageID, json, context);
							chatsList.add(ci);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				if (notifCursor != null)
					notifCursor.close();
				Cursor chatCursor = CyvanixDataProvider.getOpenHelper(context).getReadableDatabase()
						.rawQuery("SELECT _id,ContactID,DisplayName,ContactJSON,HasNewMessages,LastMessage,LastMessageTimestamp,ContactImage FROM Contacts WHERE LastMessage IS NOT NULL ORDER BY LastMessageTimestamp DESC",
								new String[] {});
				if (chatCursor != null) {
					// The CHATS header is added only when a NOTIFICATIONS header was, so without
					// notifications the chat rows start at index 0. notifyNotifListeners relies on
					// that when it inserts a NOTIFICATIONS header and a CHATS header above a chat
					// item found at index 0.
					if (doHeaders)chatsList.add(new ContactItem(CHATS_HEADER_NAME,chatCursor.getCount(),R.string.unit_chats));
					while (chatCursor != null && !chatCursor.isClosed() && chatCursor.moveToNext()) {
						String ContactID = chatCursor.getString(1);
						String _ID = chatCursor.getString(0);
						try {
							// The JSON is parsed only so that the catch drops a row whose
							// ContactJSON is malformed. The parsed object itself is not used.
							new JSONObject(chatCursor.getString(3));
							String lastMessage = chatCursor.getString(5);
							String displayName = chatCursor.getString(2);
							// The chat date shows only month and day, for example "Mar 4", from
							// the LastMessageTimestamp milliseconds.
							String formatedDate = df.format(new Date(chatCursor.getLong(6)));
							String hasNew = chatCursor.getString(4);
							// Any HasNewMessages value other than "YES", in any letter case,
							// counts as read. That includes null and "NO".
							boolean isread = !"YES".equalsIgnoreCase(hasNew);
							Bitmap bm=null;
							ContactItem ci = new ContactItem(_ID,ContactID, displayName, 0, lastMessage, bm, formatedDate, isread);
							chatsList.add(ci);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				if (chatCursor != null)
					chatCursor.close();
				// The trailing item is appended even when the chat cursor was null.
				chatsList.add(new ContactItem());
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return chatsList;
	}



	public static SpannableString getSpannableStringWithSmileys(String Message,float height,Resources resources){
		// Rounds a fractional text height to whole pixels, so 17.6 gives 18, before drawing the
		// smileys.
		return getSpannableStringWithSmileys(Message, Math.round(height), resources);
	}
	/**
	 * Normalises common smiley spellings to the shortcut forms in the library, then overlays every
	 * occurrence of every shortcut with an ImageSpan of the given square size. It returns a
	 * SpannableString whose text is the normalised message with one space added at each end, so
	 * span offsets refer to that padded text, not to the input.
	 */
	public static SpannableString getSpannableStringWithSmileys(String Message,int height,Resources resources){
		if (Message==null)Message="";
		// The leading space is added before any replacement. A null message becomes just the two
		// padding spaces.
		Message=" "+Message.replace(":)", ":-)");
		Message=Message.replace(":(", ":-(");
		Message=Message.replace(";)", ";-)");
		Message=Message.replace(":p", ":-P");
		Message=Message.replace(":P", ":-P");
		Message=Message.replace(":-p", ":-P");
		Message=Message.replace(":O", ":-O");
		Message=Message.replace(":*", ":-*");
		Message=Message.replace("B)", "B-)");
		Message=Message.replace(":!", ":-!");
		Message=Message.replace(":$", ":-$");
		// This undoes the earlier ":)" rule for this face. "O:)" first became "O:-)" and is turned
		// back here, so the order of these two rules matters.
		Message=Message.replace("O:-)", "O:)");
		Message=Message.replace(":/", ":-/");
		Message=Message.replace(":'(", ":'-(");
		Message=Message.replace(":x", ":-x");
		Message=Message.replace(":X", ":-x");
		Message=Message.replace(":-X", ":-x");
		Message=Message.replace(":D", ":-D");
		Message=Message.replace("< 3", "<3");
		// This restores a face that the ":O" rule damaged. ">:O" had become ">:-O", and this turns
		// it back to ">:O".
		Message=Message.replace(">:-O", ">:O");
		Message=Message.replace("(y)", "(y)");
		Message=Message.replace("(n)", "(n)");
		Message=Message.replace(":s", ":-S");
		Message=Message.replace(":S", ":-S");
		Message=Message.replace(":-s", ":-S");
		Message=Message.replace(":&", ":-&");
		Message=Message.replace("=-D", "=D");
		Message=Message.replace("=-))", "=))");
		Message=Message.replace(":-[", ":-$");
		Message=Message.replace("=-O", ":-O");
		Message=Message.replace("(=-|", "(=|");
		Message=Message.replace("http:-//", "http://");
		Message+=" ";
		SpannableString ss= new SpannableString(Message);
		// Each shortcut is handled on its own, so when one shortcut is contained in another both
		// can get spans on overlapping text. HashMap order decides which span is applied first.
		Set<String> keys = smileyLibrary.keySet();
		for (Iterator<String> iterator = keys.iterator(); iterator
				.hasNext();) {
			try{
				String shortcut = iterator.next();
				if (Message.contains(shortcut)) {
					Drawable d = resources.getDrawable(smileyLibrary.get(shortcut));
					// All spans of one shortcut share this Drawable and its square bounds of
					// height by height pixels.
					d.setBounds(0, 0, height, height);
					int start = 0;
					// This finds every occurrence, searching again from the end of the previous
					// match. For example, ":-)" in " :-) hi :-) " matches at indexes 1 and 8.
					for (int index = Message.indexOf(shortcut, start); index != -1; index = Message.indexOf(shortcut, start)) {
						ImageSpan span = new ImageSpan(d,ImageSpan.ALIGN_BASELINE);
						// SPAN_EXCLUSIVE_INCLUSIVE means text typed right after a smiley would
						// fall inside its span. These strings are built for display only.
						ss.setSpan(span, index, index + shortcut.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						start = index + shortcut.length();
					} 
				}
			}catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ss;
	}

	/**
	 * Per-conversation message windows keyed by contact or group id. Each value keeps its list
	 * sorted by timestamp, oldest first. The notify runnables and markAsSent edit these lists in
	 * place.
	 */
	static ConcurrentHashMap<String, ConversationCachedItem> contactConversations = new ConcurrentHashMap<String,ConversationCachedItem>();
	static ConcurrentHashMap<String, ConversationCachedItem> groupConversations = new ConcurrentHashMap<String,ConversationCachedItem>();

	/**
	 * Returns the cached conversation or loads it. A first load reads only the newest 30 messages
	 * in ascending timestamp order, builds display items from the decrypted JSON, sorts them by
	 * the JSON Timestamp and caches them. It also records the skipped-row offset that
	 * updateConversationCache uses to page older messages. Contacts and groups are cached in
	 * separate maps.
	 */
	public static synchronized ConversationCachedItem getConversation(String contactID,boolean isGroup,Context context){
		if (!isGroup){
			if (!contactConversations.containsKey(contactID)){
				SharedPreferences settings =context.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
				// Messages whose FromUser equals this id, ignoring case, are shown as own
				// messages. When no UserID is stored, every message counts as incoming.
				String userID=settings.getString("UserID", null);
				ConversationCachedItem cachedItem = new ConversationCachedItem();
				cachedItem.contactID = contactID;
				cachedItem.isGroup=isGroup;
				cachedItem.conversationList = new ArrayList<ConversationItem>();

				Uri ID_URI = Uri.parse("content://mci.cnectd/messages");
				String[] projection = new String[] { "MessageJSON", "MessageImage", "Timestamp", "MessageID", "_id" };
				Cursor cur = context.getContentResolver().query(
						ID_URI,
						projection,
						"ContactID = ?",
						new String []{contactID},"Timestamp");
				// The cursor starts at position -1, so move(size-30) leaves it just before the
				// first of the last 30 rows. With 45 rows, move(15) sets position 14, and the loop
				// reads rows 15 to 44, which is 30 messages.
				int size=cur.getCount();
				if (size>30){
					cur.move(size-30);
					// Rows 0 to 14 of that example are not loaded. Offset 15 tells
					// updateConversationCache where the next older page ends.
					lastConvOffset=size-30;
					lastConv=contactID;
				}else{
					lastConvOffset=0;
					lastConv=contactID;
				}
				while(cur.moveToNext()){
					try{
						String messageID = null;
						long timestamp = 0l; 
						String fromUser = null;
						// Fields of a message stored encrypted are decrypted before display, and
						// the same JSONObject is changed in place.
						JSONObject msgJson = decryptStored(new JSONObject(cur.getString(0)),context);
						messageID=cur.getString(3);
						timestamp = msgJson.getLong("Timestamp");
						fromUser=msgJson.getString("FromUser");

						ConversationItem conversationItem=null;
						int msgType = msgJson.optInt("MessageType", 1);
						String dateString = null;
						Date current = new Date();
						// 1000 × 60 × 60 × 6 is 21600000 ms, which is six hours. Older messages
						// get the month, day and time format, and newer ones the time only.
						if ((current.getTime() - 1000l * 60l * 60l * 6l) > timestamp) {// Time is 6 hours in past
							dateString = tf.format(new Date(timestamp));
						}else {
							dateString = tfdo.format(new Date(timestamp));
						}
						if (fromUser.equalsIgnoreCase(userID)){
							int status;
							// Read takes priority over Synced. A message with both flags set to
							// "YES" shows as read.
							if (msgJson.optString("Read", "NO").equals("YES")){
								status=ConversationItem.STATU_READ;
							}else if (msgJson.optString("Synced", "NO").equals("YES")){
								status=ConversationItem.STATU_DILIVERED;
							}else{
								status=ConversationItem.STATU_SENT;
							}
							conversationItem = new ConversationItem(msgJson.optString("Message","..."),status,dateString);
							// Type 2 and type 3 messages get the image and location item types.
							// Every other type keeps the text type the constructor sets.
							switch (msgType) {
							case 2:
								conversationItem.type=ConversationAdapter.TYPE_CHATS_MY_IMAGE;
								break;
							case 3:
								conversationItem.type=ConversationAdapter.TYPE_CHATS_MY_LOCATION;
								// A location message with no Message field gets the text "0 0".
								String loc=msgJson.optString("Message","0 0");
								conversationItem.message=loc;
								break;
							}
						} else{
							conversationItem = new ConversationItem(msgJson.optString("Message","..."),dateString);
							// A missing Read flag reads as "NO", so the incoming message is marked
							// unread.
							if (!msgJson.optString("Read", "NO").equals("YES"))conversationItem.unread=true;
							switch (msgType) {
							case 2:
								conversationItem.type=ConversationAdapter.TYPE_CHATS_HIS_IMAGE;
								break;
							case 3:
								conversationItem.type=ConversationAdapter.TYPE_CHATS_HIS_LOCATION;
								String loc=msgJson.optString("Message","0 0");
								conversationItem.message=loc;
								break;
							}
						}
						// The item's contactID is the sender, not the conversation id. Group lists
						// rely on it to tell members apart.
						conversationItem.contactID=fromUser;
						conversationItem.messageID = messageID;
						conversationItem.timestamp=timestamp;
						conversationItem._id=cur.getLong(4);
						cachedItem.conversationList.add(conversationItem);
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
				cur.close();

				// Rows come back in database Timestamp order, but the items are re-sorted by the
				// JSON Timestamp, so the list order follows the message bodies.
				Collections.sort(cachedItem.conversationList, new Comparator<ConversationItem>() {

					@Override
					public int compare(ConversationItem lhs, ConversationItem rhs) {
						return lhs.timestamp<rhs.timestamp? -1: lhs.timestamp>rhs.timestamp?1:0; 
					}
				});

				contactConversations.put(contactID, cachedItem);
				return cachedItem;
			}
			return contactConversations.get(contactID);
		}
		// Group conversations are loaded the same way, except that own messages always get
		// STATU_NONE and incoming dates name the sender.
		if (!groupConversations.containsKey(contactID)){
			SharedPreferences settings =context.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
			String userID=settings.getString("UserID", null);
			ConversationCachedItem cachedItem = new ConversationCachedItem();
			cachedItem.contactID = contactID;
			cachedItem.isGroup=isGroup;
			cachedItem.conversationList = new ArrayList<ConversationItem>();

			Uri ID_URI = Uri.parse("content://mci.cnectd/messages");
			String[] projection = new String[] { "MessageJSON", "MessageImage", "Timestamp", "MessageID", "_id" };
			Cursor cur = context.getContentResolver().query(
					ID_URI,
					projection,
					"ContactID = ?",
					new String []{contactID},"Timestamp ASC");
			int size=cur.getCount();
			if (size>30){
				cur.move(size-30);
				lastConvOffset=size-30;
				lastConv=contactID;
			}else{
				lastConvOffset=0;
				lastConv=contactID;
			}
			while(cur.moveToNext()){
				try{
					JSONObject msgJson = decryptStored(new JSONObject(cur.getString(0)),context);
					String messageID=cur.getString(3);
					int msgType = msgJson.optInt("MessageType", 1);
					String fromUser=msgJson.getString("FromUser");
					long timestamp = msgJson.getLong("Timestamp");
					ConversationItem conversationItem=null;
					String dateString = null;
					Date current = new Date();
					if ((current.getTime() - 1000l * 60l * 60l * 6l) > timestamp) {// Time is 6 hours in past
						dateString = tf.format(new Date(timestamp));
					} else {
						dateString = tfdo.format(new Date(timestamp));
					}

					if (fromUser.equalsIgnoreCase(userID)){
						// Own group messages carry no delivery state, so their Read and Synced
						// flags are ignored.
						int status=ConversationItem.STATU_NONE;
						conversationItem = new ConversationItem(msgJson.optString("Message","..."),status,dateString);
						switch (msgType) {
						case 2:
							conversationItem.type=ConversationAdapter.TYPE_CHATS_MY_IMAGE;
							break;
						case 3:
							conversationItem.type=ConversationAdapter.TYPE_CHATS_MY_LOCATION;
							String loc=msgJson.optString("Message","0 0");
							conversationItem.message=loc;
							break;
						}
					} else{
						// An incoming group message's date line is followed by " by " and the
						// sender. FromDisplayName is used when present, otherwise the raw
						// FromUser.
						conversationItem = new ConversationItem(msgJson.optString("Message","..."),dateString+" by "+msgJson.optString("FromDisplayName",fromUser));
						switch (msgType) {
						case 2:
							conversationItem.type=ConversationAdapter.TYPE_CHATS_HIS_IMAGE;
							break;
						case 3:
							conversationItem.type=ConversationAdapter.TYPE_CHATS_HIS_LOCATION;
							String loc=msgJson.optString("Message","0 0");
							conversationItem.message=loc;
							break;
						}
					}
					conversationItem._id=cur.getLong(4);
					conversationItem.contactID=fromUser;
					conversationItem.messageID=messageID;
					conversationItem.timestamp=timestamp;
					cachedItem.conversationList.add(conversationItem);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			cur.close();


			Collections.sort(cachedItem.conversationList, new Comparator<ConversationItem>() {

				@Override
				public int compare(ConversationItem lhs, ConversationItem rhs) {
					return lhs.timestamp<rhs.timestamp? -1: lhs.timestamp>rhs.timestamp?1:0; 
				}
			});

			groupConversations.put(contactID, cachedItem);
			return cachedItem;
		}
		return groupConversations.get(contactID);
	}
	/**
	 * Paging state for the single conversation most recently loaded or paged. lastConvOffset is
	 * how many older rows that conversation still has unloaded, and lastConv is its id.
	 */
	private static int lastConvOffset=0;
	private static String lastConv=null;

	/**
	 * Loads the page of messages just older than what is cached and returns the conversation item.
	 * When nothing older remains, offset 0, it returns without reading. The shared offset is moved
	 * down by 30, or to 0 when fewer than 30 rows remain.
	 */
	public static synchronized ConversationCachedItem updateConversationCache(String contactID,boolean isGroup,Context context){
		// The group branch builds a new item holding only the rows it reads from the new offset
		// on, then stores that item in place of the cached group conversation.
		if (isGroup){
			SharedPreferences settings =context.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
			String userID=settings.getString("UserID", null);
			ConversationCachedItem cachedItem = new ConversationCachedItem();
			cachedItem.contactID = contactID;
			cachedItem.isGroup=isGroup;
			cachedItem.conversationList = new ArrayList<ConversationItem>();

			Uri ID_URI = Uri.parse("content://mci.cnectd/messages");
			String[] projection = new String[] { "MessageJSON", "MessageImage", "Timestamp", "MessageID", "_id" };
			Cursor cur = context.getContentResolver().query(
					ID_URI,
					projection,
					"ContactID = ?",
					new String []{contactID},"Timestamp ASC");
			int size=cur.getCount();
			int newSize=0;
			// the offset kept is another conversation's: the rows this one's cache lacks are its oldest
			if (!contactID.equals(lastConv)){
				ConversationCachedItem shown=groupConversations.get(contactID);
				lastConvOffset=shown==null?0:Math.max(0,size-shown.conversationList.size());
			}
			// Offset 0 means everything is loaded. For groups the returned item is the new empty
			// one, and groupConversations is left untouched.
			if (lastConvOffset==0){
				cur.close();
				return cachedItem;
			}

			// With 50 older rows left, the offset drops to 20, move(20) sets position 19, and
			// reading starts at row 20. With 12 rows left, the offset becomes 0 and reading starts
			// at row 0.
			if (lastConvOffset-30>=0){
				newSize=0;
				lastConvOffset=lastConvOffset-30;
				cur.move(lastConvOffset);
				lastConv=contactID;
			}else{
				newSize=30-lastConvOffset;
				lastConvOffset=0;
				lastConv=contactID;
			}
			while(cur.moveToNext() && newSize<30){
				try{
					JSONObject msgJson = decryptStored(new JSONObject(cur.getString(0)),context);
					String messageID=cur.getString(3);
					int msgType = msgJson.optInt("MessageType", 1);
					String fromUser=msgJson.getString("FromUser");
					long timestamp = msgJson.getLong("Timestamp");
					ConversationItem conversationItem=null;
					String dateString = null;
					Date current = new Date();
					if ((current.getTime() - 1000l * 60l * 60l * 6l) > timestamp) {// Time is 6 hours in past
						dateString = tf.format(new Date(timestamp));
					} else {
						dateString = tfdo.format(new Date(timestamp));
					}

					if (fromUser.equalsIgnoreCase(userID)){
						int status=ConversationItem.STATU_NONE;
						conversationItem = new ConversationItem(msgJson.optString("Message","..."),status,dateString);
						switch (msgType) {
						case 2:
							conversationItem.type=ConversationAdapter.TYPE_CHATS_MY_IMAGE;
							break;
						case 3:
							conversationItem.type=ConversationAdapter.TYPE_CHATS_MY_LOCATION;
							String loc=msgJson.optString("Message","0 0");
							conversationItem.message=loc;
							break;
						}
					} else{
						conversationItem = new ConversationItem(msgJson.optString("Message","..."),dateString+" by "+msgJson.optString("FromDisplayName",fromUser));
						switch (msgType) {
						case 2:
							conversationItem.type=ConversationAdapter.TYPE_CHATS_HIS_IMAGE;
							break;
						case 3:
							conversationItem.type=ConversationAdapter.TYPE_CHATS_HIS_LOCATION;
							String loc=msgJson.optString("Message","0 0");
							conversationItem.message=loc;
							break;
						}
					}
					conversationItem._id=cur.getLong(4);
					conversationItem.contactID=fromUser;
					conversationItem.messageID=messageID;
					conversationItem.timestamp=timestamp;
					cachedItem.conversationList.add(conversationItem);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			cur.close();

			if (cachedItem!=null){
				Collections.sort(cachedItem.conversationList, new Comparator<ConversationItem>() {

					@Override
					public int compare(ConversationItem lhs, ConversationItem rhs) {
						return lhs.timestamp<rhs.timestamp? -1: lhs.timestamp>rhs.timestamp?1:0; 
					}
				});
				// The freshly read list replaces whatever was cached for this group.
				groupConversations.put(contactID, cachedItem);
			}
			return cachedItem;
		}
		// The contact branch appends the older page to the existing cached list rather than
		// replacing it.
		SharedPreferences settings =context.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
		String userID=settings.getString("UserID", null);
		// The cached conversation may be null here. Rows are then still read and decrypted, but
		// not kept.
		ConversationCachedItem cachedItem =contactConversations.get(contactID);

		Uri ID_URI = Uri.parse("content://mci.cnectd/messages");
		String[] projection = new String[] { "MessageJSON", "MessageImage", "Timestamp", "MessageID", "_id" };
		Cursor cur = context.getContentResolver().query(
				ID_URI,
				projection,
				"ContactID = ?",
				new String []{contactID},"Timestamp");
		int size=cur.getCount();
		int newSize=0;
		// the offset kept is another conversation's: the rows this one's cache lacks are its oldest
		if (!contactID.equals(lastConv)){
			lastConvOffset=cachedItem==null?0:Math.max(0,size-cachedItem.conversationList.size());
		}
		// An offset of 0 returns the cache unchanged without touching the cursor again.
		if (lastConvOffset==0){
			cur.close();
			return cachedItem;
		}

		// With 70 older rows left, the offset becomes 40. move(40) sets position 39, so rows 40 to
		// 69 are read, and newSize stops the loop after 30 rows.
		if (lastConvOffset-30>=0){
			newSize=0;
			lastConvOffset=lastConvOffset-30;
			cur.move(lastConvOffset);
			lastConv=contactID;
		}else{
			// With 12 older rows left, newSize starts at 18, so the loop stops after 12 rows,
			// exactly rows 0 to 11, without re-reading rows that are already cached.
			newSize=30-lastConvOffset;
			lastConvOffset=0;
			lastConv=contactID;
		}
		// newSize is counted before parsing, so a row that fails to parse still uses up one of the
		// 30 slots.
		while(cur.moveToNext() && newSize<30){
			newSize++;
			try{
				String messageID = null;
				long timestamp = 0l; 
				String fromUser = null;
				JSONObject msgJson = decryptStored(new JSONObject(cur.getString(0)),context);
				messageID=cur.getString(3);
				timestamp = msgJson.getLong("Timestamp");
				fromUser=msgJson.getString("FromUser");

				ConversationItem conversationItem=null;
				int msgType = msgJson.optInt("MessageType", 1);
				String dateString = null;
				Date current = new Date();
				if ((current.getTime() - 1000l * 60l * 60l * 6l) > timestamp) {
					dateString = tf.format(new Date(timestamp));
				}else {
					dateString = tfdo.format(new Date(timestamp));
				}
				if (fromUser.equalsIgnoreCase(userID)){
					int status;
					if (msgJson.optString("Read", "NO").equals("YES")){
						status=ConversationItem.STATU_READ;
					}else if (msgJson.optString("Synced", "NO").equals("YES")){
						status=ConversationItem.STATU_DILIVERED;
					}else{
						status=ConversationItem.STATU_SENT;
					}
					conversationItem = new ConversationItem(msgJson.optString("Message","..."),status,dateString);
					switch (msgType) {
					case 2:
						conversationItem.type=ConversationAdapter.TYPE_CHATS_MY_IMAGE;
						break;
					case 3:
						conversationItem.type=ConversationAdapter.TYPE_CHATS_MY_LOCATION;
						String loc=msgJson.optString("Message","0 0");
						conversationItem.message=loc;
						break;
					}
				} else{
					conversationItem = new ConversationItem(msgJson.optString("Message","..."),dateString);
					if (!msgJson.optString("Read", "NO").equals("YES"))conversationItem.unread=true;
					switch (msgType) {
					case 2:
						conversationItem.type=ConversationAdapter.TYPE_CHATS_HIS_IMAGE;
						break;
					case 3:
						conversationItem.type=ConversationAdapter.TYPE_CHATS_HIS_LOCATION;
						String loc=msgJson.optString("Message","0 0");
						conversationItem.message=loc;
						break;
					}
				}
				conversationItem.contactID=fromUser;
				conversationItem.messageID=messageID;
				conversationItem.timestamp=timestamp;
				conversationItem._id=cur.getLong(4);
				if (cachedItem!=null){
					// This guards a cached item whose list was never created.
					if (cachedItem.conversationList==null)cachedItem.conversationList=new ArrayList<ConversationItem>();
					cachedItem.conversationList.add(conversationItem);
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		cur.close();

		if (cachedItem!=null){
			// Re-sorting moves the appended older messages to the front, so the list stays oldest
			// first.
			Collections.sort(cachedItem.conversationList, new Comparator<ConversationItem>() {

				@Override
				public int compare(ConversationItem lhs, ConversationItem rhs) {
					return lhs.timestamp<rhs.timestamp? -1: lhs.timestamp>rhs.timestamp?1:0; 
				}
			});

			contactConversations.put(contactID, cachedItem);
		}
		return cachedItem;
	}
	/**
	 * Avatar caches keyed by contact or group id. The soft references let the garbage collector
	 * reclaim bitmaps under memory pressure, so a hit must still check that the bitmap is non-null
	 * and not recycled.
	 */
	private static ConcurrentHashMap<String, SoftReference<Bitmap>> contactImageCache=new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	private static ConcurrentHashMap<String, SoftReference<Bitmap>> groupImageCache=new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	/**
	 * Lazily loaded placeholder bitmaps, shared by every caller and never put into the soft caches
	 * by the default path.
	 */
	private static Bitmap defaultContactImage;
	private static Bitmap defaultGroupImage;

	/**
	 * Returns the avatar for one group member. It tries the soft cache, then the database row, and
	 * otherwise starts a background lookup through the group's member list and returns the default
	 * thumbnail for now. Ids ending in "g" are treated as groups.
	 */
	public static Bitmap getContactImageForGroup(String ContactID,String GroupID,Context context){

		if (ContactID.endsWith("g")){
			return getGroupImage( ContactID,context.getApplicationContext());
		}else{
			if (contactImageCache.containsKey(ContactID)){
				SoftReference<Bitmap> re = contactImageCache.get(ContactID );
				Bitmap bm=re.get();
				if (bm!=null && !bm.isRecycled())return bm;
			}
			// Passing false makes a missing image return null instead of the default, which is the
			// signal to fetch it remotely.
			Bitmap bm=getContactImage( ContactID,context,false);
			if (bm!=null){
				contactImageCache.put(ContactID , new SoftReference<Bitmap>(bm));
			}else{
				getGroupContactImages(ContactID, GroupID, context);

				return getDefaultContactThumb(context.getApplicationContext());
			}
			return bm;
		} 
	}

	/**
	 * At most one fetch thread runs at a time. A call made while it runs starts nothing, so that
	 * member's image is attempted again only on a later call.
	 */
	private static Thread fetchGroupImageThread=null;
	/**
	 * Pages through the group's member list until it finds contactID. It then downloads that
	 * member's large image, decodes it at thumbnail size and caches it. Group listeners are told
	 * IMAGES_UPDATED so rows can redraw, and the guard field is cleared when the thread ends, even
	 * after an exception.
	 */
	private static void getGroupContactImages(final String contactID,final String groupID, final Context context){
		if (fetchGroupImageThread==null){
			fetchGroupImageThread=new Thread(){
				@Override
				public void run() {
					try{
						final int smallrange = getDipConversion(context, DIP_SMALL_SIZE);
						String NextToken=null;
						// Each ListGroupUsers result carries one page of members and an optional
						// NextToken for the page after it.
						RemoteResult result = ConnectionManager.ListGroupUsers(context,groupID,NextToken);
						JSONObject json=null;
						if (result.Success){
							json=new JSONObject(result.ResultMessage);
							NextToken=json.optString("NextToken", null);
						}
						while(result.Success && json!=null){
							JSONArray arr = json.getJSONArray("Contacts");
							boolean found=false;
							for(int i=0;i<arr.length();i++){
								JSONObject cobj = arr.getJSONObject(i);
								Bitmap ContactImage=null;
								String cid=cobj.getString("ContactID");
								// Only the requested member is handled. Every other entry on the
								// page is skipped.
								if (!cid.equals(contactID))continue;
								found=true;
								// A member already cached, even with the default image, is not
								// downloaded again.
								if (contactImageCache.containsKey(cid))continue;
								// The download happens only when the ContactImage field holds an
								// http URL, but it fetches ContactImageBig.
								if (cobj.optString("ContactImage", "").startsWith("http")){
									byte[] imageData = ConnectionManager.GetImageFromURL(cobj.optString("ContactImageBig"));
									// Payloads of 10 bytes or fewer are treated as no image.
									if (imageData!=null && imageData.length>10){
										ContactImage = decodeSampledBitmapFromFile(imageData,smallrange,smallrange);
									}
								}
								// A failed download caches the default thumbnail under the member
								// id, so later calls hit the cache and no further fetch starts for
								// that member.
								if (ContactImage==null){
									ContactImage=getDefaultContactThumb(context.getApplicationContext());
									contactImageCache.put(cid , new SoftReference<Bitmap>(ContactImage));
								}else{
									contactImageCache.put(cid , new SoftReference<Bitmap>(ContactImage));
									// Only a real downloaded image notifies listeners. The group's
									// cached JSON goes along as the payload.
									notifyGroupListeners(IMAGES_UPDATED, groupID, getContactJSON(groupID, true, context), context);
								}
								if (found)break;
							}
							// The next page is requested only while the member has not been found
							// and the server returned a NextToken. Otherwise the loop ends.
							if (!found && NextToken!=null){
								result = ConnectionManager.ListGroupUsers(context,groupID,NextToken);
								if (result.Success){
									json=new JSONObject(result.ResultMessage);
									NextToken=json.optString("NextToken", null);
								}else{
									break;
								}
							}else{ 
								break;
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					fetchGroupImageThread=null;
				}
			};
			fetchGroupImageThread.start();
		}
	}

	/**
	 * Sends the read receipts on a background thread and then logs one analytics event per
	 * contact. Both arguments are comma-joined lists paired by position, so messageIDs needs at
	 * least as many entries as contactIDs.
	 */
	public static void markAsRead(final String contactIDs,final String messageIDs, final Context context){
		new Thread(){
			public void run() {
				ConnectionManager.MarkAsRead(context, messageIDs, contactIDs);
				String[] msgIDs = messageIDs.split(",");
				String[] cIDs = contactIDs.split(",");
				for (int i = 0; i < cIDs.length; i++) {
					String ToContact = cIDs[i];
					String MessageID = msgIDs[i];

					String UserID = context.getSharedPreferences(TAG, Activity.MODE_PRIVATE).getString("UserID", null);
					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("FromUser", UserID);
					parameters.put("ToContact", ToContact);
					parameters.put("MessageID", MessageID);
					logFlurryEvent("MarkAsRead", parameters);
				}
			};
		}.start();
	}

	/**
	 * Shorthand that falls back to the default thumbnail when no image is stored.
	 */
	public static Bitmap getContactImage(String ContactID,Context context){ 
		return getContactImage(ContactID,context,true);
	}
	public static Bitmap getLargeContactImage(String ContactID,Context context){
		return getLargeContactImage(ContactID,context,true);
	}
	/**
	 * Decodes the stored avatar at up to 960 by 960 without caching it, because it is larger than
	 * the thumbnails kept in the soft cache. Group ids are passed to the group version.
	 */
	public static Bitmap getLargeContactImage(String ContactID,Context context,boolean defaultFallback){ 
		Bitmap bm=null;
		if (ContactID.endsWith("g")){
			return getLargeGroupImage(ContactID,context,defaultFallback);
		}
		Cursor cursor = CyvanixDataProvider.getOpenHelper(context).getReadableDatabase().rawQuery("SELECT _id,ContactID,ContactJSON,ContactImage FROM Contacts WHERE ContactID = ?", new String[]{ContactID});
		if (cursor!=null){
			if (cursor.moveToFirst()){
				byte[] imageData=null;
				try{
					imageData=cursor.getBlob(3);
				}catch(Exception e){}
				if (imageData!=null){//decode
					try {
						bm= decodeSampledBitmapFromFile(imageData, 960, 960);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						// When the large decode runs out of memory, this falls back to the
						// thumbnail path, which may return a cached bitmap.
						bm=getContactImage(ContactID, context,defaultFallback);
					}
				}
			} 
			cursor.close();
		}
		// With defaultFallback false, a contact with no stored image returns null.
		if (bm==null && defaultFallback){
			bm= getDefaultContactThumb(context.getApplicationContext());
		}
		return bm;
	}

	/**
	 * Returns a contact's thumbnail from the soft cache, or decodes it from the Contacts row at
	 * the scaled thumbnail size and caches it. Ids ending in "g" go to getGroupImage. The whole
	 * lookup holds the contactImageCache lock, so two callers never decode the same contact at
	 * once.
	 */
	public static Bitmap getContactImage(String ContactID,Context context,boolean defaultFallback){ 
		if (ContactID.endsWith("g")){
			return getGroupImage(ContactID,context,defaultFallback);
		} else{
			synchronized (contactImageCache) {
				// The thumbnail size comes from getDipConversion, so it is two thirds of 60 dp in
				// pixels.
				int smallrange = getDipConversion(context, DIP_SMALL_SIZE);

				//check cache
				if (contactImageCache.containsKey(ContactID)){
					SoftReference<Bitmap> re = contactImageCache.get(ContactID );
					Bitmap bm=re.get();
					if (bm!=null && !bm.isRecycled())return bm;
				}
				Bitmap bm=null;
				Cursor cursor = CyvanixDataProvider.getOpenHelper(context).getReadableDatabase().rawQuery("SELECT _id,ContactID,ContactJSON,ContactImage FROM Contacts WHERE ContactID = ?", new String[]{ContactID});
				if (cursor!=null){
					if (cursor.moveToFirst()){
						byte[] imageData=null;
						try{
							// A failed blob read, such as a null or non-blob column, is treated as
							// no image.
							imageData=cursor.getBlob(3);
						}catch(Exception e){ }
						if (imageData!=null){//decode
							try {
								bm= decodeSampledBitmapFromFile(imageData, smallrange, smallrange);
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								// After a decode that ran out of memory, the default thumbnail is
								// assigned and then cached under this contact below, so later
								// calls keep getting the default until the cache is cleared.
								bm= getDefaultContactThumb(context.getApplicationContext());
							}
						}
					} 
					cursor.close();
				}
				if (bm!=null){
					contactImageCache.put(ContactID , new SoftReference<Bitmap>(bm));
				}else if (defaultFallback){
					bm= getDefaultContactThumb(context.getApplicationContext());
				}
				return bm;
			}
		}
	}

	/**
	 * Synchronized so that only one first call loads the placeholder. If the load fails, null is
	 * returned and the next call tries again.
	 */
	public static synchronized Bitmap getDefaultContactThumb(Context context){
		if (defaultContactImage==null){
			try {
				defaultContactImage = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.thumb_default)).getBitmap();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return defaultContactImage;
	}

	/**
	 * Loads the group placeholder lazily without locking. Concurrent first calls may each load it,
	 * which is harmless because they read the same resource.
	 */
	public static Bitmap getDefaultGroupImage(Context context){
		if (defaultGroupImage==null){
			defaultGroupImage = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.thumb_default_group)).getBitmap();
		}
		return defaultGroupImage;
	}

	public static Bitmap getGroupImage(String ContactID,Context context){ 
		return getGroupImage(ContactID,context,true);
	}
	public static Bitmap getLargeGroupImage(String ContactID,Context context){ 
		return getLargeGroupImage(ContactID,context,true);
	}
	/**
	 * Returns a group's thumbnail from the soft cache or decodes it from its Contacts row, caching
	 * only real decodes and placeholders assigned after running out of memory.
	 */
	public static Bitmap getGroupImage(String ContactID,Context context,boolean defaultFallback){
		//check cache
		if (groupImageCache.containsKey(ContactID)){
			SoftReference<Bitmap> re = groupImageCache.get(ContactID );
			Bitmap bm=re.get();
			if (bm!=null && !bm.isRecycled())return bm;
		}

		synchronized (groupImageCache) {
			int smallrange = getDipConversion(context, DIP_SMALL_SIZE);

			Bitmap bm=null;
			Cursor cursor = CyvanixDataProvider.getOpenHelper(context).getReadableDatabase().rawQuery("SELECT _id,ContactID,ContactJSON,ContactImage FROM Contacts WHERE ContactID = ?", new String[]{ContactID});
			if (cursor!=null){
				if (cursor.moveToFirst()){
					byte[] imageData=null;
					try{
						imageData=cursor.getBlob(3);
					}catch(Exception e){}
					if (imageData!=null){//decode
						try {
							bm= decodeSampledBitmapFromFile(imageData, smallrange, smallrange);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							bm= getDefaultGroupImage(context.getApplicationContext());
						}
					}
				}
				cursor.close();
			}
			if (bm!=null){
				groupImageCache.put(ContactID , new SoftReference<Bitmap>(bm));
			}else if(defaultFallback){
				bm= getDefaultGroupImage(context.getApplicationContext());
			}
			return bm;
		}
	}
	/**
	 * The large group version decodes at up to 960 by 960 and is never cached.
	 */
	public static Bitmap getLargeGroupImage(String ContactID,Context context,boolean defaultFallback){
		Bitmap bm=null;
		Cursor cursor = CyvanixDataProvider.getOpenHelper(context).getReadableDatabase().rawQuery("SELECT _id,ContactID,ContactJSON,ContactImage FROM Contacts WHERE ContactID = ?", new String[]{ContactID});
		if (cursor!=null){
			if (cursor.moveToFirst()){
				byte[] imageData=null;
				try{
					imageData=cursor.getBlob(3);
				}catch(Exception e){}
				if (imageData!=null){//decode
					try {
						bm= decodeSampledBitmapFromFile(imageData, 960, 960);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						bm= getDefaultGroupImage(context.getApplicationContext());
					}
				}
			} 
			cursor.close();
		}
		if (bm==null && defaultFallback){
			bm= getDefaultGroupImage(context.getApplicationContext());
		}
		return bm;
	}


	/**
	 * Drops a cached conversation so the next getConversation reloads it. The contact map is tried
	 * first, and the group map only when the id was not found there.
	 */
	public static void invalidateConversation(String ContactID) {
		if (ContactID==null)return;
		if (contactConversations.remove(ContactID)==null){
			groupConversations.remove(ContactID);
		}
	}
	/**
	 * Contact and group JSON keyed by ContactID. The cached objects are the same instances handed
	 * to callers, so a caller that changes one changes the cache.
	 */
	private static ConcurrentHashMap<String,JSONObject> contactCache=new ConcurrentHashMap<String,JSONObject>();

	public static void invalidateContact(String ContactID) {
		synchronized (contactCache) {
			// a delete without an id (a refresh of the lists) names no contact
			if (ContactID!=null)contactCache.remove(ContactID);
		}
	}

	/**
	 * Empties every cache and sets the three list fields to null so that their getters rebuild
	 * from the database. The profile item me and the paging offset are kept.
	 */
	public static synchronized void clearCache(){
		if (contactImageCache!=null){
			// Clearing each soft reference first drops the bitmaps at once, even for holders of a
			// SoftReference taken from the map.
			for (Iterator<SoftReference<Bitmap>> iterator = contactImageCache.values().iterator(); iterator.hasNext();) {
				try{
					SoftReference<Bitmap> softReference = iterator.next();
					softReference.clear();
				}catch(Exception e){ e.printStackTrace();}
			}
			contactImageCache.clear();
		}
		if (groupImageCache!=null){
			for (Iterator<SoftReference<Bitmap>> iterator = groupImageCache.values().iterator(); iterator.hasNext();) {
				try{
					SoftReference<Bitmap> softReference = iterator.next();
					softReference.clear();
				}catch(Exception e){ e.printStackTrace();}
			}
			groupImageCache.clear();
		}
		if (contactConversations!=null)contactConversations.clear();
		if (groupConversations!=null)groupConversations.clear();
		// Each list is emptied under its own lock before the field is nulled, so a holder of the
		// old Vector sees it empty rather than stale.
		if (contactsList!=null)synchronized(contactsList) {contactsList.clear();contactsList=null;}
		if (groupsList!=null)synchronized(groupsList) {groupsList.clear();groupsList=null;}
		if (chatsList!=null)synchronized(chatsList) {chatsList.clear();chatsList=null;}
		if (contactCache!=null)synchronized (contactCache) {
			contactCache.clear();
		}
	}

	/**
	 * Returns the stored JSON of one message with its ContactID and row _id added. It returns null
	 * when no row matches or parsing fails, and a body that parsed but failed afterwards is
	 * returned without those fields.
	 */
	public static JSONObject getMessageJSON(String messageID,Context context){
		Cursor messageCursor = CyvanixDataProvider.getOpenHelper(context).getReadableDatabase().rawQuery("SELECT MessageJSON,ContactID,_id FROM Messages WHERE MessageID = ?", new String[]{messageID});
		JSONObject json=null;
		if (messageCursor!=null){
			if (messageCursor.moveToFirst()){ 
				try{
					String ContactID = messageCursor.getString(1);
					long _id = messageCursor.getLong(2);
					json=new JSONObject(messageCursor.getString(0));
					json.put("ContactID", ContactID);
					json.put("_id", _id);
				}catch(Exception e){}
			}
			messageCursor.close();
		}
		return json;
	}

	/**
	 * Looks a contact up by numeric row id and adds DisplayName and _id to its JSON. The result is
	 * not cached.
	 */
	public static JSONObject getContactJSON(long mID,Context context){
		Cursor contactCursor = CyvanixDataProvider.getOpenHelper(context).getReadableDatabase().rawQuery("SELECT DisplayName,ContactJSON,_id,ContactID FROM Contacts WHERE _id = "+mID, null);
		JSONObject json=null;
		if (contactCursor!=null){
			if (contactCursor.moveToFirst()){
				try{
					String DisplayName=contactCursor.getString(0);
					json=new JSONObject(contactCursor.getString(1));
					json.put("DisplayName", DisplayName);
					json.put("_id", contactCursor.getInt(2));
				}catch(Exception e){}
			}
			contactCursor.close();
		}
		return json;
	}
	/**
	 * Returns a contact's or group's JSON with DisplayName and _id added, cached by id. The
	 * isGroup argument does not change the lookup. A null id returns null at once.
	 */
	public static JSONObject getContactJSON(String contactID,boolean isGroup, Context context){
		if (contactID==null)return null;
		synchronized (contactCache) {
			// A cache hit returns the shared instance without touching the database.
			if (contactCache.containsKey(contactID)){
				return contactCache.get(contactID);
			}
			Cursor contactCursor = CyvanixDataProvider.getOpenHelper(context).getReadableDatabase().rawQuery("SELECT DisplayName,ContactJSON,_id FROM Contacts WHERE ContactID = ?", new String[]{contactID});
			JSONObject json=null;
			if (contactCursor!=null){
				if (contactCursor.moveToFirst()){
					String DisplayName;
					try{
						DisplayName=contactCursor.getString(0);
						json=new JSONObject(contactCursor.getString(1));
					}catch(Exception e){
						// Malformed ContactJSON returns null, and that result is not cached, so
						// every later call queries the row again.
						contactCursor.close();
						return json;
					}
					try{
						json.put("DisplayName", DisplayName);
						json.put("_id", contactCursor.getInt(2));
					}catch(Exception e){}
				}
				contactCursor.close();
			}
			// Only found contacts are cached, so a contact that does not exist yet is looked up
			// again on every call.
			if (json!=null)contactCache.put(contactID, json);
			return json;
		}
	}
	/**
	 * Message listeners are kept in registration order. notifyMessageListeners calls them while
	 * holding this list's lock.
	 */
	final static ArrayList<MessageChangeListener> messageListeners=new ArrayList<MessageChangeListener>();
	/**
	 * Registering the same listener twice is refused, and false is returned.
	 */
	public static boolean registerMessageListener(MessageChangeListener changeListener) {
		synchronized (messageListeners) {
			if (messageListeners.contains(changeListener))return false;
			messageListeners.add(changeListener);
		}
		return true;
	}

	public static boolean deRegisterMessageListener(MessageChangeListener changeListener) {
		synchronized (messageListeners) {
			if (!messageListeners.contains(changeListener))return false;
			messageListeners.remove(changeListener);
		}
		return true;
	}
	
	/**
	 * The conversation screen shown most recently. The message runnable and markAsSent call
	 * requery on it after each change.
	 */
	static ConversationActivity lastConversation=null;

	/**
	 * Queues the cache update, the listener calls and the optional notification for one message
	 * change, and returns true straight away. The work runs later on a chosen activity's UI
	 * thread, or on a new thread, so callers must not expect the caches to be updated when this
	 * returns.
	 */
	public static boolean notifyMessageListeners(final Context context, final int action, final String contactID, final boolean isGroup, final String messageID, final JSONObject msgJson, final long _id){
		final JSONObject msgJsonFinal=msgJson;
		final long _idFinal=_id;

		/**
		 * Applies one message change to the in-memory caches in Common, then tells the registered
		 * listeners, and may post a notification. Action 0 deletes, 1 adds and 2 updates, matching the
		 * listener calls below. A null message with action 0 drops the whole conversation.
		 */
		final Runnable torun=new Runnable() {

			@Override
			public void run() {
        // The runnable copies the final arguments into locals because the id and the JSON may be
        // replaced, the id when it is -1 and the JSON when it lacks an _id.
        long _id = _idFinal;
        JSONObject msgJsonArg = msgJsonFinal;
        JSONObject msgJson;
        try {
            msgJson = msgJsonArg;
            ContactItem item = null;
            // UserID is null when none has been stored.
            SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
            String userID = settings.getString("UserID", null);
            // Only the pairing of a null message with action 0 takes the else branch, which
            // removes the whole conversation.
            if (msgJson != null || action != Common.OBJECT_DELETED) {
                Iterator it;

                if (_id == -1) {
                    // the stored message carries the database id when the passed one lacks it
                    if (!msgJson.has("_id")) {
                        msgJson = Common.getMessageJSON(messageID, context);
                    }
                    // The id stays -1 when the stored message has no _id either.
                    _id = msgJson.optLong("_id", -1);
                }
                // A missing MessageType defaults to 1, the plain text case, for the cache and
                // chat-list code.
                int msgType = msgJson.optInt("MessageType", 1);

                // A delete with no messageID skips the per-message list edits.
                if (action != Common.OBJECT_DELETED || messageID != null) {
                    // A missing Timestamp reads as 0, so such a message counts as older than six
                    // hours. 21600000 ms is 6 × 60 × 60 × 1000.
                    long time = msgJson.optLong("Timestamp");
                    String dateString;
                    // messages older than six hours use a different date format
                    if (new Date().getTime() - 21600000 > time) {
                        dateString = Common.tf.format(new Date(time));
                    } else {
                        dateString = Common.tfdo.format(new Date(time));
                    }
                    // Only conversations already in the cache are edited. An uncached one is left
                    // alone, and getConversation loads the change from the database when it is
                    // first opened.
                    if (isGroup) {
                        if (Common.groupConversations.containsKey(contactID)) {
                            switch (action) {
                                case Common.OBJECT_DELETED:

                                    // Only the first matching entry is removed. The break keeps
                                    // the index shift after remove() from mattering.
                                    for (int i = 0; i < Common.groupConversations.get(contactID).conversationList.size(); i++) {
                                        if (messageID.equals(Common.groupConversations.get(contactID).conversationList.get(i).messageID)) {
                                            Common.groupConversations.get(contactID).conversationList.remove(i);
                                            break;
                                        }
                                    }
                                    break;
                                case Common.OBJECT_ADDED:
                                    try {
                                        String fromUser = msgJson.getString("FromUser");
                                        long timestamp = msgJson.getLong("Timestamp");
                                        ConversationItem conversationItem;
                                        if (fromUser.equalsIgnoreCase(userID)) {
                                            // Own group messages always get STATU_NONE, whatever
                                            // their Read or Synced flags say.
                                            int status = ConversationItem.STATU_NONE;
                                            conversationItem = new ConversationItem(msgJson.optString(
                                                    "Message", "..."),
                                                    status, dateString);
                                            // An image (2) becomes item type 3, and a location (3)
                                            // becomes type 5 with "0 0" as the default text. Other
                                            // message types keep the constructor's default type.
                                            switch (msgType) {
                                                case 2:
                                                    conversationItem.type = ConversationAdapter.TYPE_CHATS_MY_IMAGE;
                                                    break;
                                                case 3:
                                                    conversationItem.type = ConversationAdapter.TYPE_CHATS_MY_LOCATION;
                                                    conversationItem.message = msgJson.optString(
                                                            "Message", "0 0");
                                                    break;
                                            }
                                        } else {
                                            conversationItem = new ConversationItem(msgJson.optString(
                                                    "Message", "..."), dateString + " by "
                                                    + msgJson.optString("FromDisplayName",
                                                    msgJson.getString("FromUser")));
                                            // Incoming messages map image to type 2 and location
                                            // to type 4.
                                            switch (msgType) {
                                                case 2:
                                                    conversationItem.type = ConversationAdapter.TYPE_CHATS_HIS_IMAGE;
                                                    break;
                                                case 3:
                                                    conversationItem.type = ConversationAdapter.TYPE_CHATS_HIS_LOCATION;
                                                    conversationItem.message = msgJson.optString(
                                                            "Message", "0 0");
                                                    break;
                                            }
                                        }
                                        conversationItem.contactID = fromUser;
                                        conversationItem.timestamp = timestamp;
                                        // The id is stored trimmed.
                                        conversationItem.messageID = messageID.trim();
                                        conversationItem._id = _id;
                                        // An entry with this id is removed before the add, so a
                                        // message delivered twice replaces its entry instead of
                                        // duplicating it. The loop breaks right after remove(), so
                                        // the iterator is never advanced over a modified list.
                                        it = Common.groupConversations.get(contactID).conversationList.iterator();
                                        while (it.hasNext()) {
                                            ConversationItem currentItem = (ConversationItem) it.next();
                                            if (currentItem.messageID.equals(messageID)) {
                                                Common.groupConversations.get(contactID).conversationList.remove(currentItem);
                                                break;
                                            }
                                        }
                                        Common.groupConversations.get(contactID).conversationList.add(conversationItem);
                                        // Collections.sort is stable. A new item with the same
                                        // timestamp as an existing one stays after it.
                                        Collections.sort(Common.groupConversations.get(contactID).conversationList, new Comparator<ConversationItem>() {
                                            public int compare(ConversationItem c1, ConversationItem c2) {
                                                // Comparing rather than subtracting avoids casting a
                                                // long difference to int, which could overflow and
                                                // flip the order.
                                                if (c1.timestamp < c2.timestamp) return -1;
                                                if (c1.timestamp > c2.timestamp) return 1;
                                                return 0;
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case Common.OBJECT_UPDATED:
                                    // This loop has no break, so every entry with this id is
                                    // updated.
                                    for (int i = 0; i < Common.groupConversations.get(contactID).conversationList.size(); i++) {
                                        if (messageID
                                                .equals(Common.groupConversations.get(contactID).conversationList
                                                        .get(i).messageID)) {
                                            try {
                                                String fromUser = msgJson.getString("FromUser");
                                                int msgTypeTmp = msgJson.optInt("MessageType");
                                                if (fromUser.equalsIgnoreCase(userID)) {
                                                    int status = ConversationItem.STATU_NONE;
                                                    Common.groupConversations.get(contactID).conversationList
                                                            .get(i).statu = status;
                                                    // Text and date are refreshed only for message types
                                                    // below 4. A missing MessageType reads as 0 here and
                                                    // is included.
                                                    if (msgTypeTmp < 4) {
                                                        Common.groupConversations.get(contactID).conversationList
                                                                .get(i).message = msgJson.optString(
                                                                "Message", "...");
                                                        Common.groupConversations.get(contactID).conversationList
                                                                .get(i).date = dateString;
                                                    }
                                                } else {
                                                    if (msgTypeTmp < 4) {
                                                        Common.groupConversations.get(contactID).conversationList
                                                                .get(i).message = msgJson.optString(
                                                                "Message", "...");
                                                        Common.groupConversations.get(contactID).conversationList
                                                                .get(i).date = dateString
                                                                + " by "
                                                                + msgJson.optString("FromDisplayName",
                                                                msgJson.getString("FromUser"));
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            }
                        }
                    } else {
                        if (Common.contactConversations.containsKey(contactID)) {
                            switch (action) {
                                case Common.OBJECT_DELETED:

                                    for (int i = 0; i < Common.contactConversations.get(contactID).conversationList.size(); i++) {
                                        if (messageID.equals(Common.contactConversations.get(contactID).conversationList.get(i).messageID)) {
                                            Common.contactConversations.get(contactID).conversationList.remove(i);
                                            break;
                                        }
                                    }
                                    break;
                                case Common.OBJECT_ADDED:
                                    try {
                                        String fromUser = msgJson.getString("FromUser");
                                        long timestamp = msgJson.getLong("Timestamp");
                                        ConversationItem conversationItem;
                                        if (fromUser.equalsIgnoreCase(userID)) {
                                            int status;
                                            // Read takes priority over Synced.
                                            if (msgJson.optString("Read", "NO").equals("YES")) {
                                                status = ConversationItem.STATU_READ;
                                            } else if (msgJson.optString("Synced", "NO").equals("YES")) {
                                                status = ConversationItem.STATU_DILIVERED;
                                            } else {
                                                status = ConversationItem.STATU_SENT;
                                            }
                                            conversationItem = new ConversationItem(msgJson.optString(
                                                    "Message", "..."),
                                                    status, dateString);
                                            switch (msgType) {
                                                case 2:
                                                    conversationItem.type = ConversationAdapter.TYPE_CHATS_MY_IMAGE;
                                                    break;
                                                case 3:
                                                    conversationItem.type = ConversationAdapter.TYPE_CHATS_MY_LOCATION;
                                                    conversationItem.message = msgJson.optString(
                                                            "Message", "0 0");
                                                    break;
                                            }
                                        } else {
                                            conversationItem = new ConversationItem(msgJson.optString(
                                                    "Message", "..."), dateString);
                                            // A missing Read flag counts as unread.
                                            if (!msgJson.optString("Read", "NO").equals("YES")) {
                                                conversationItem.unread = true;
                                            }
                                            switch (msgType) {
                                                case 2:
                                                    conversationItem.type = ConversationAdapter.TYPE_CHATS_HIS_IMAGE;
                                                    break;
                                                case 3:
                                                    conversationItem.type = ConversationAdapter.TYPE_CHATS_HIS_LOCATION;
                                                    conversationItem.message = msgJson.optString(
                                                            "Message", "0 0");
                                                    break;
                                            }
                                        }
                                        conversationItem.contactID = fromUser;
                                        conversationItem.timestamp = timestamp;
                                        conversationItem.messageID = messageID.trim();
                                        conversationItem._id = _id;

                                        it = Common.contactConversations.get(contactID).conversationList.iterator();
                                        while (it.hasNext()) {
                                            ConversationItem currentItem = (ConversationItem) it.next();
                                            if (currentItem.messageID.equals(messageID)) {
                                                Common.contactConversations.get(contactID).conversationList.remove(currentItem);
                                                break;
                                            }
                                        }
                                        Common.contactConversations.get(contactID).conversationList.add(conversationItem);
                                        Collections.sort(Common.contactConversations.get(contactID).conversationList, new Comparator<ConversationItem>() {
                                            public int compare(ConversationItem c1, ConversationItem c2) {
                                                if (c1.timestamp < c2.timestamp) return -1;
                                                if (c1.timestamp > c2.timestamp) return 1;
                                                return 0;
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case Common.OBJECT_UPDATED:

                                    // Contact updates compare the trimmed id, matching the trimmed
                                    // id that an add stores.
                                    for (int i = 0; i < Common.contactConversations.get(contactID).conversationList.size(); i++) {
                                        if (messageID.trim().equals(Common.contactConversations.get(contactID).conversationList.get(i).messageID)) {
                                            try {
                                                String fromUser = msgJson.getString("FromUser");
                                                int msgTypeTmp = msgJson.optInt("MessageType");
                                                if (fromUser.equalsIgnoreCase(userID)) {
                                                    int status;
                                                    // a message once marked read stays read
                                                    if (msgJson.optString("Read", "NO").equals("YES") || Common.contactConversations.get(contactID).conversationList.get(i).statu == ConversationItem.STATU_READ) {
                                                        status = ConversationItem.STATU_READ;
                                                    } else if (msgJson.optString("Synced", "NO").equals("YES")) {
                                                        status = ConversationItem.STATU_DILIVERED;
                                                    } else {
                                                        status = ConversationItem.STATU_SENT;
                                                    }
                                                    Common.contactConversations.get(contactID).conversationList.get(i).statu = status;
                                                    if (msgTypeTmp < 4) {
                                                        Common.contactConversations.get(contactID).conversationList.get(i).message = msgJson.optString("Message", "...");
                                                        Common.contactConversations.get(contactID).conversationList.get(i).date = dateString;
                                                    }
                                                } else {
                                                    if (msgTypeTmp < 4) {
                                                        Common.contactConversations.get(contactID).conversationList.get(i).message = msgJson.optString("Message", "...");
                                                        Common.contactConversations.get(contactID).conversationList.get(i).date = dateString;
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // The list is re-sorted even though an update leaves
                                    // timestamps unchanged.
                                    Collections.sort(Common.contactConversations.get(contactID).conversationList, new Comparator<ConversationItem>() {
                                        public int compare(ConversationItem c1, ConversationItem c2) {
                                            if (c1.timestamp < c2.timestamp) return -1;
                                            if (c1.timestamp > c2.timestamp) return 1;
                                            return 0;
                                        }
                                    });
                            }
                        }
                    }
                }

                // The chat list is only touched for new messages.
                if (Common.chatsList != null && action == Common.OBJECT_ADDED) {
                    // The chat list is locked while its entry is found, changed and moved, so
                    // readers holding the lock see a consistent list.
                    synchronized (Common.chatsList) {
                        boolean found = false;
                        it = Common.chatsList.iterator();
                        while (it.hasNext()) {
                            item = (ContactItem) it.next();
                            // Only the "kind_chats" entry for this contact is updated.
                            if (ContactItem.KIND_CHATS.equalsIgnoreCase(item.kind) && contactID.equals(item.ContactID)) {
                                found = true;
                                // Without a Timestamp the chat date falls back to the current
                                // time.
                                item.date = Common.df.format(new Date(msgJson.optLong("Timestamp", new Date().getTime())));
                                boolean isWe = msgJson.optString("FromUser").equals(userID);
                                // This equals isRead || isWe. An own message marks the chat read,
                                // while an incoming one keeps the previous flag. For example,
                                // false and incoming gives false, and false and own gives true.
                                item.isRead = (item.isRead && !isWe) || isWe;
                                // Image and location messages show a placeholder instead of their
                                // raw text.
                                switch (msgType) {
                                    case 2:
                                        item.message = "[IMAGE]";
                                        break;
                                    case 3:
                                        item.message = "[LOCATION]";
                                        break;
                                    default:
                                        item.message = msgJson.optString("Message", "...");
                                }
                                break;
                            } else {
                                // The reset leaves item null when no chat matched. The read-flag
                                // update after the listeners relies on that.
                                item = null;
                            }
                        }
                        if (!found) {
                            // An unknown chat discards the whole cached list instead of inserting
                            // a new entry.
                            Common.chatsList = null;
                        } else {
                            if (item != null) {
                                // move the chat to the top of its kind
                                Common.chatsList.remove(item);
                                // This finds the first entry of the same kind. If there is none, i
                                // ends at size and the item is appended at the end.
                                int i = 0;
                                for (; i < Common.chatsList.size(); i++) {
                                    if (Common.chatsList.get(i).kind.equals(item.kind)) {
                                        break;
                                    }
                                }
                                Common.chatsList.insertElementAt(item, i);
                            }
                        }
                    }
                }
            } else {
                // the whole conversation was deleted
                if (Common.groupConversations.containsKey(contactID)) {
                    Common.groupConversations.remove(contactID);
                }
                if (Common.contactConversations.containsKey(contactID)) {
                    Common.contactConversations.remove(contactID);
                }
                // Only the first entry with this ContactID is removed, whatever its kind.
                if (Common.chatsList != null) {
                    synchronized (Common.chatsList) {
                        Iterator<ContactItem> chatIt = Common.chatsList.iterator();
                        while (chatIt.hasNext()) {
                            ContactItem currentItem = chatIt.next();
                            if (contactID.equals(currentItem.ContactID)) {
                                Common.chatsList.remove(currentItem);
                                break;
                            }
                        }
                    }
                }
            }

            // Each listener is called even after one returns true, because |= evaluates its right
            // side every time. One listener throwing does not stop the others.
            boolean ret = false;
            // The list's monitor is held for all callbacks.
            synchronized (Common.messageListeners) {
                // Listeners run in registration order. One that deregisters itself during the call
                // would change this list while it is being iterated.
                for (MessageChangeListener msgListener : Common.messageListeners) {
                    if (msgListener != null) {
                        try {
                            switch (action) {
                                case Common.OBJECT_DELETED:
                                    ret |= msgListener.deleteMessage(contactID, isGroup, messageID, msgJson);
                                    break;
                                case Common.OBJECT_ADDED:
                                    ret |= msgListener.newMessage(contactID, isGroup, messageID, msgJson);
                                    break;
                                case Common.OBJECT_UPDATED:
                                    ret |= msgListener.updateMessage(contactID, isGroup, messageID, msgJson);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // item is non-null only when a new message matched an existing chat entry.
            if (ret && item != null && msgJson != null) {
                boolean isWe = msgJson.optString("FromUser").equals(userID);
                item.isRead = (item.isRead && !isWe) || isWe;
            }
            // no listener handled the new message: show a notification
            if (!ret && action == Common.OBJECT_ADDED && !userID.equals(msgJson.optString("FromUser", ""))) {
                // The contact JSON supplies the notification's title and id. Without a stored
                // contact no notification is shown.
                JSONObject json = Common.getContactJSON(contactID, isGroup, context);
                // Here a missing MessageType reads as -1, so it matches neither image nor
                // location.
                int msgType = msgJson.optInt("MessageType", -1);
                if (msgJson != null && json != null) {
                    // The notification id is the contact's _id, with 1000 as the fallback. A newer
                    // message from the same contact replaces the earlier notification instead of
                    // stacking.
                    int id = json.optInt("_id", 1000);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setAutoCancel(true);
                    Uri uri = Uri.parse("content://mci.cnectd/messages/contact/" + id);
                    Intent conIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK is required to start an activity from a non-activity context.
                    // CLEAR_TASK only takes effect together with it.
                    conIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    conIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    conIntent.putExtra("ContactID", contactID);
                    // The data URI differs per contact, so each contact gets its own PendingIntent
                    // despite request code 0. FLAG_UPDATE_CURRENT refreshes its ContactID extra.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, conIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    // The title falls back from the contact's DisplayName to the sender's
                    // FromDisplayName, then to the raw contactID.
                    String displayName = json.optString("DisplayName", msgJson.optString("FromDisplayName", contactID));
                    builder.setContentTitle(displayName);
                    String text = msgJson.optString("Message", "...");
                    switch (msgType) {
                        case 2:
                            text = displayName + " has sent you an image";
                            break;
                        case 3:
                            text = displayName + " has sent you their location";
                            break;
                    }
                    builder.setContentText(text);
                    builder.setLargeIcon(Common.resizeBitmapForNotification(isGroup ? Common.getGroupImage(contactID, context.getApplicationContext())
                            : Common.getContactImage(contactID, context.getApplicationContext())));
                    builder.setSmallIcon(R.drawable.icon_small);
                    builder.setWhen(msgJson.optLong("Timestamp", new Date().getTime()));

                    // The muted list is comma-delimited with a comma at each end. The default ","
                    // is an empty list. Matching ",id," avoids partial hits: ",12,34," contains
                    // ",34," but not ",3,".
                    String curDisabled = settings.getString("UsersWithDisabledSounds", ",");
                    if (!settings.getBoolean("GlobalSoundOff", false) && !curDisabled.contains("," + contactID + ",")) {
                        Uri sound = null;
                        if (settings.contains("CustomSound" + contactID) && settings.getString("CustomSound" + contactID, "").length() > 0) {
                            try {
                                sound = Uri.parse(settings.getString("CustomSound" + contactID, ""));
                            } catch (Exception e) {
                                sound = null;
                            }
                        }
                        // This key is read after the per-contact sound. When both are set,
                        // CustomMessageSound wins.
                        if (settings.contains("CustomMessageSound") && settings.getString("CustomMessageSound", "").length() > 0) {
                            try {
                                sound = Uri.parse(settings.getString("CustomMessageSound", ""));
                            } catch (Exception e) {
                                sound = null;
                            }
                        }
                        // A custom sound leaves DEFAULT_SOUND out of the defaults, because that
                        // flag would replace the sound set here.
                        if (sound != null) {
                            builder.setSound(sound);
                            if (settings.getBoolean("GlobalVibrateOff", false)) {
                                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                            } else {
                                // The default flags are distinct bits, so + gives the same result
                                // as |.
                                builder.setDefaults(Notification.DEFAULT_LIGHTS + Notification.DEFAULT_VIBRATE);
                            }
                        } else {
                            if (settings.getBoolean("GlobalVibrateOff", false)) {
                                builder.setDefaults(Notification.DEFAULT_LIGHTS + Notification.DEFAULT_SOUND);
                            } else {
                                builder.setDefaults(Notification.DEFAULT_LIGHTS + Notification.DEFAULT_SOUND
                                        + Notification.DEFAULT_VIBRATE);
                            }
                        }
                    } else {
                        // A muted contact or a global sound-off posts the notification silently.
                        builder.setSound(null);
                    }
                    // getNotification() is the older name for build().
                    Notification notification = builder.getNotification();
                    String ns = Context.NOTIFICATION_SERVICE;
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
                    mNotificationManager.notify(id, notification);

                    if (Common.chatsList != null) {
                        synchronized (Common.chatsList) {
                            Iterator it = Common.chatsList.iterator();
                            while (it.hasNext()) {
                                ContactItem currentItem = (ContactItem) it.next();
                                if (contactID.equals(currentItem.ContactID) && currentItem.kind.equals(ContactItem.KIND_CHATS)) {
                                    boolean isWe = msgJson.optString("FromUser").equals(userID);
                                    item.isRead = isWe;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (action == Common.OBJECT_ADDED && !userID.equals(msgJson.optString("FromUser", ""))) {
                // a listener showed the message: a notification with the contact's name and only the sound
                String curDisabled = settings.getString("UsersWithDisabledSounds", ",");
                if (!settings.getBoolean("GlobalSoundOff", false) && !curDisabled.contains("," + contactID + ",")) {
                    JSONObject json = Common.getContactJSON(contactID, isGroup, context);
                    if (json != null) {
                        String ns = Context.NOTIFICATION_SERVICE;
                        // This uses the same id as the full notification, so it replaces any
                        // notification already shown for this contact.
                        int id = json.optInt("_id", 1000);
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        // current platforms refuse a notification without a small icon
                        builder.setSmallIcon(R.drawable.icon_small);
                        builder.setContentTitle(json.optString("DisplayName", msgJson.optString("FromDisplayName", contactID)));
                        Uri sound = null;
                        if (settings.contains("CustomSound" + contactID)
                                && settings.getString("CustomSound" + contactID, "").length() > 0) {
                            try {
                                sound = Uri.parse(settings.getString("CustomSound" + contactID, ""));
                            } catch (Exception e) {
                                sound = null;
                            }
                        }
                        if (settings.contains("CustomMessageSound")
                                && settings.getString("CustomMessageSound", "").length() > 0) {
                            try {
                                sound = Uri.parse(settings.getString("CustomMessageSound", ""));
                            } catch (Exception e) {
                                sound = null;
                            }
                        }
                        if (sound != null) {
                            if (!settings.getBoolean("GlobalVibrateOff", false)) {
                                builder.setDefaults(Notification.DEFAULT_LIGHTS + Notification.DEFAULT_VIBRATE);
                            } else {
                                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                            }
                            builder.setSound(sound);
                        } else {
                            if (settings.getBoolean("GlobalVibrateOff", false)) {
                                builder.setDefaults(Notification.DEFAULT_LIGHTS + Notification.DEFAULT_SOUND);
                            } else {
                                // DEFAULT_ALL covers lights, sound and vibration.
                                builder.setDefaults(Notification.DEFAULT_ALL);
                            }
                        }
                        mNotificationManager.notify(id, builder.build());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure above is only logged. The requery below still runs.
            e.printStackTrace();
        }
        try {
            // The requery runs after every change, including failed ones, and its exceptions are
            // ignored.
            if (Common.lastConversation != null) {
                Common.lastConversation.requery();
            }
        } catch (Exception e) {
        }
        return;

			}
		};


		// A UI thread is chosen by scanning the contact listeners, not the message listeners, for
		// an activity. The last registered activity of each kind is remembered.
		Iterator<ContactChangeListener> iterator = contactListeners.iterator();
		MainActivity mainActivity=null;
		Activity lastActivity=null;
		SherlockActivity lastSherlockActivity=null;
		while (iterator.hasNext()) {
			ContactChangeListener contactChangeListener = iterator
					.next();
			if (contactChangeListener instanceof MainActivity){
				mainActivity=((MainActivity)contactChangeListener);
			}else if (contactChangeListener instanceof Activity){
				lastActivity=(Activity)contactChangeListener;
			}else if (contactChangeListener instanceof SherlockActivity){
				lastSherlockActivity=(SherlockActivity)contactChangeListener;
			}
		}
		// If runOnUiThread throws, the work still runs, on a new background thread.
		try{
			//try SherlockActivity then Activity then mainactivity then new Thread
			if (lastSherlockActivity!=null && !lastSherlockActivity.isFinishing()){
				lastSherlockActivity.runOnUiThread(torun);
			}else if (lastActivity!=null && !lastActivity.isFinishing()){
				lastActivity.runOnUiThread(torun);
			}else if (mainActivity!=null && !mainActivity.isFinishing()){
				mainActivity.runOnUiThread(torun);
			}else{
				new Thread(torun).start();
			}
		}catch(Exception e){
			e.printStackTrace();
			new Thread(torun).start();
		}


		return true;
	}

	/**
	 * Contact listeners also serve every notify method as the source of an activity whose UI
	 * thread runs the update.
	 */
	private final static ArrayList<ContactChangeListener> contactListeners=new ArrayList<ContactChangeListener>();
	public static boolean registerContactListeners(ContactChangeListener changeListener) {
		synchronized (contactListeners) {
			if (contactListeners.contains(changeListener))return false;
			contactListeners.add(changeListener);
		}
		return true;
	}

	public static boolean deRegisterContactListeners(ContactChangeListener changeListener) {
		synchronized (contactListeners) {
			if (!contactListeners.contains(changeListener))return false;
			contactListeners.remove(changeListener);
		}
		return true;
	}

	/**
	 * Queues an update of the cached contacts list and chat list for one contact change, drops
	 * that contact's JSON cache entry, and calls the contact listeners. The return value is always
	 * true, and the listeners' results are collected but not used.
	 */
	public static boolean notifyContactListeners(final int action,final String contactID,final JSONObject contactJson,final Context context) {

		final Runnable torun=new Runnable() {

			@Override
			public void run() {
				// update contacts list
				if (contactsList!=null){
					// The list is edited only if it was already built. A list built later reads
					// the change from the database.
					synchronized (contactsList) {
						switch (action) {
						case Common.OBJECT_ADDED:
							// The added contact's JSON is read from the database, or from the
							// cache, instead of the passed contactJson. A contact not yet stored
							// is not added to the list.
							JSONObject json = getContactJSON(contactID, false, context);
							if (json!=null){
								String status = json.optString("Status", "");
								Bitmap bm=null;
								ContactItem ci = new ContactItem(json.optString("_id"), contactID, json.optString("DisplayName",json.optString("FullName",contactID)), status,bm);
								for (int i = 0; i < contactsList.size(); i++) {
									ContactItem co = contactsList.get(i);
									// The new contact goes right under the CONTACTS header, not in
									// name order, and that header's count goes up by one. A list
									// without that header gets nothing.
									if (ContactItem.KIND_HEADER.equals(co.kind) && co.label.equals(CONTACTS_HEADER_NAME)){
										co.numContacts++;
										contactsList.insertElementAt(ci, i+1);
										break;
									}
								}
							}
							break;
						case Common.OBJECT_DELETED:
							// A blank id means a full refresh. The old list is cleared, the field
							// is nulled and the list is rebuilt from the database.
							if (contactID==null || contactID.trim().length()==0){
								//REFRESH
								contactsList.clear();
								contactsList=null;
								Common.getContactsList(context);
							}else{
								// Only the first item with a matching ContactID, ignoring case, is
								// removed, and the header count drops by one only when one was
								// found.
								boolean found=false;
								for (Iterator<ContactItem> it = contactsList.iterator(); it.hasNext();) {
									ContactItem contactItem = it.next();
									if (contactID.equalsIgnoreCase(contactItem.ContactID)){
										contactsList.remove(contactItem);
										found=true;
										break;
									}
								}
								if (found){
									for (int i = 0; i < contactsList.size(); i++) {
										ContactItem co = contactsList.get(i);
										if (ContactItem.KIND_HEADER.equals(co.kind) && co.label.equals(CONTACTS_HEADER_NAME)){
											co.numContacts--;
											break;
										}
									}
								}
							}
							break;
						case Common.OBJECT_UPDATED:
							// An update for the profile contact changes the me item, which is also
							// the object shown under ME in the list.
							if (me!=null && contactID.equals(me.ContactID)){
								String status=contactJson.optString("Status", "");
								String displayName =contactJson.optString("DisplayName", "");
								me.name=displayName;
								me.message=status;
							}else{
								// Only items of kind KIND_CONTACT are updated, and only the first
								// match. A missing Status or DisplayName becomes an empty string.
								for (Iterator<ContactItem> iterator = contactsList.iterator(); iterator.hasNext();) {
									ContactItem contactItem = iterator.next();
									if (ContactItem.KIND_CONTACT.equals(contactItem.kind)){
										if (contactID.equals(contactItem.ContactID)){
											String status=contactJson.optString("Status", "");
											String displayName =contactJson.optString("DisplayName", "");
											contactItem.name=displayName;
											contactItem.message=status;
											break;
										}
									}
								}
							}
							break;
						}
					}
				}
				//UPDATE chatsList
				if (chatsList != null) {
					// Chat rows of kind KIND_CONTACT for this contact are removed on delete or
					// renamed on update. Additions leave the chat list alone.
					synchronized (chatsList) {
						switch (action) {
						case Common.OBJECT_DELETED:
							for (Iterator<ContactItem> iterator = chatsList.iterator(); iterator.hasNext();) {
								ContactItem contactItem = iterator.next();
								if (ContactItem.KIND_CONTACT.equals(contactItem.kind)) {
									if (contactID.equals(contactItem.ContactID)) {
										chatsList.remove(contactItem);
										break;
									}
								}
							}
							break;
						case Common.OBJECT_UPDATED:
							for (Iterator<ContactItem> iterator = chatsList.iterator(); iterator.hasNext();) {
								ContactItem contactItem = iterator.next();
								if (ContactItem.KIND_CONTACT.equals(contactItem.kind)) {
									if (contactID.equals(contactItem.ContactID)) {
										String status = contactJson.optString("Status", "");
										String displayName = contactJson.optString("DisplayName", "");
										contactItem.name = displayName;
										contactItem.message = status;
										break;
									}
								}
							}
							break;
						}
					}
				}

				// The cache entry is dropped after the lists are edited, so the next lookup
				// re-reads the database row.
				invalidateContact(contactID);
				boolean ret = false;
				// Each listener is called for every action. The |= keeps evaluating its right
				// side, so none is skipped.
				synchronized(contactListeners) {
					for (Iterator<ContactChangeListener> iterator = contactListeners.iterator(); iterator.hasNext();) {
						ContactChangeListener contactChangeListener = iterator.next();
						switch (action) {
						case Common.OBJECT_DELETED:
							ret |= contactChangeListener.deleteContact(contactID, contactJson);
							break;
						case Common.OBJECT_ADDED:
							ret |= contactChangeListener.newContact(contactID, contactJson);
							break;
						case Common.OBJECT_UPDATED:
							ret |= contactChangeListener.updateContact(contactID, contactJson);
							break;
						}
					}
				}
			}
		};

		// The UI thread is chosen from contact listeners, here preferring the last plain activity
		// over MainActivity.
		Iterator<ContactChangeListener> iterator = contactListeners.iterator();
		MainActivity mainActivity=null;
		Activity lastActivity=null;
		synchronized (contactListeners) {
			while (iterator.hasNext()) {
				ContactChangeListener contactChangeListener = iterator
						.next();
				if (contactChangeListener instanceof MainActivity){
					mainActivity=((MainActivity)contactChangeListener);
				}else if (contactChangeListener instanceof Activity){
					lastActivity=(Activity)contactChangeListener;
				}
			}
		}
		try{
			//try Activity then mainactivity then new Thread
			if (lastActivity!=null && !lastActivity.isFinishing()){
				lastActivity.runOnUiThread(torun);
			}else if (mainActivity!=null && !mainActivity.isFinishing()){
				mainActivity.runOnUiThread(torun);
			}else{
				new Thread(torun).start();
			}
		}catch(Exception e){
			e.printStackTrace();
			new Thread(torun).start();
		}


		return true;
	}

	private final static ArrayList<GroupChangeListener> groupListeners=new ArrayList<GroupChangeListener>();
	public static boolean registerGroupListeners(GroupChangeListener changeListener) {
		synchronized (groupListeners) {
			if (groupListeners.contains(changeListener))return false;
			groupListeners.add(changeListener);
		}
		return true;
	}

	public static boolean deRegisterGroupListeners(GroupChangeListener changeListener) {
		synchronized (groupListeners) {
			if (!groupListeners.contains(changeListener))return false;
			groupListeners.remove(changeListener);
		}
		return true;
	}

	/**
	 * The group counterpart of notifyContactListeners. It edits the cached groups list and the
	 * group rows in the chat list, drops the group's JSON cache entry and calls the group
	 * listeners. IMAGES_UPDATED only reaches listeners, as updateGroup calls, and leaves the lists
	 * untouched.
	 */
	public static boolean notifyGroupListeners(final int action,final String contactID,final JSONObject groupJson,final Context context) {

		final Runnable torun=new Runnable() {

			@Override
			public void run() {
				// update groups list
				if (groupsList!=null){
					synchronized (groupsList) {
						switch (action) {
						case Common.OBJECT_ADDED:
							JSONObject json = getContactJSON(contactID, true, context);
							if (json!=null){
								String status = json.optString("Status", "");
								Bitmap bm=null;
								// The name falls back from DisplayName to FullName to the raw id.
								// The item is then marked KIND_GROUP so that later group updates
								// find it.
								ContactItem ci = new ContactItem(json.optString("_id"), contactID, json.optString("DisplayName",json.optString("FullName",contactID)), status,bm);
								ci.kind=ContactItem.KIND_GROUP;
								for (int i = 0; i < groupsList.size(); i++) {
									ContactItem co = groupsList.get(i);
									if (ContactItem.KIND_HEADER.equals(co.kind) && co.label.equals(GROUPS_HEADER_NAME)){
										co.numContacts++;
										groupsList.insertElementAt(ci, i+1);
										break;
									}
								}
							}
							break;
						case Common.OBJECT_DELETED:
							// DELETE payload is a contactID
							if (contactID==null || contactID.trim().length()==0){
								//REFRESH
								groupsList.clear();
								groupsList=null;
								Common.getGroupsList(context);
							}else{
								boolean found=false;
								for (Iterator<ContactItem> it = groupsList.iterator(); it.hasNext();) {
									ContactItem contactItem = it.next();
									if (contactID.equalsIgnoreCase(contactItem.ContactID)){
										groupsList.remove(contactItem);
										found=true;
										break;
									}
								}
								if (found){
									for (int i = 0; i < groupsList.size(); i++) {
										ContactItem co = groupsList.get(i);
										if (ContactItem.KIND_HEADER.equals(co.kind) && co.label.equals(GROUPS_HEADER_NAME)){
											co.numContacts--;
											break;
										}
									}
								}
							}
							break;
						// Unlike the contact version, this loop has no break, so every matching
						// group item is updated.
						case Common.OBJECT_UPDATED:
							for (Iterator<ContactItem> iterator = groupsList.iterator(); iterator.hasNext();) {
								ContactItem contactItem = iterator.next();
								if (ContactItem.KIND_GROUP.equals(contactItem.kind)){
									if (contactID.equals(contactItem.ContactID)){
										String status=groupJson.optString("Status", "");
										String displayName =groupJson.optString("DisplayName", "");
										contactItem.name=displayName;
										contactItem.message=status;
									}
								}
							}
							break;
						}
					}
				}
				//UPDATE chatsList
				if (chatsList != null) {
					synchronized (chatsList) {
						switch (action) {
						case Common.OBJECT_DELETED:
							for (Iterator<ContactItem> iterator = chatsList.iterator(); iterator.hasNext();) {
								ContactItem contactItem = iterator.next();
								if (ContactItem.KIND_GROUP.equals(contactItem.kind)) {
									if (contactID.equals(contactItem.ContactID)) {
										chatsList.remove(contactItem);
										break;
									}
								}
							}
							break;
						case Common.OBJECT_UPDATED:
							// Every KIND_GROUP chat row with this id gets the new name and status.
							// The loop does not stop at the first one.
							for (Iterator<ContactItem> iterator = chatsList.iterator(); iterator.hasNext();) {
								ContactItem contactItem = iterator.next();
								if (ContactItem.KIND_GROUP.equals(contactItem.kind)) {
									if (contactID.equals(contactItem.ContactID)) {
										String status = groupJson.optString("Status", "");
										String displayName = groupJson.optString("DisplayName", "");
										contactItem.name = displayName;
										contactItem.message = status;
									}
								}
							}
							break;
						}
					}
				}
				invalidateContact(contactID);
				boolean ret = false;
				synchronized (groupListeners) {
					for (Iterator<GroupChangeListener> iterator = groupListeners.iterator(); iterator.hasNext();) {
						GroupChangeListener contactChangeListener = iterator.next();
						switch (action) {
						case Common.OBJECT_DELETED:
							ret|=contactChangeListener.deleteGroup(contactID, groupJson);
							break;
						case Common.OBJECT_ADDED:
							ret|=contactChangeListener.newGroup(contactID, groupJson);
							break;
						case Common.OBJECT_UPDATED:
							ret|=contactChangeListener.updateGroup(contactID, groupJson);
							break;
						// An image change reaches listeners through updateGroup, with the group
						// JSON that the image fetch passed in.
						case Common.IMAGES_UPDATED:
							ret|=contactChangeListener.updateGroup(contactID, groupJson);
							break;
						}
					}
				}
			}
		};

		Iterator<ContactChangeListener> iterator = contactListeners.iterator();
		MainActivity mainActivity=null;
		Activity lastActivity=null;
		synchronized (contactListeners) {
			while (iterator.hasNext()) {
				ContactChangeListener contactChangeListener = iterator
						.next();
				if (contactChangeListener instanceof MainActivity){
					mainActivity=((MainActivity)contactChangeListener);
				}else if (contactChangeListener instanceof Activity){
					lastActivity=(Activity)contactChangeListener;
				}
			}

		}
		try{
			//try Activity then mainactivity then new Thread
			if (lastActivity!=null&& !lastActivity.isFinishing()){
				lastActivity.runOnUiThread(torun);
			}else if (mainActivity!=null && !mainActivity.isFinishing()){
				mainActivity.runOnUiThread(torun);
			}else{
				new Thread(torun).start();
			}
		}catch(Exception e){
			e.printStackTrace();
			new Thread(torun).start();
		}


		return true;
	}

	private final static ArrayList<NotificationChangeListener> notifListeners=new ArrayList<NotificationChangeListener>();
	public static boolean registerNotifListeners(NotificationChangeListener changeListener) {
		synchronized (notifListeners) {
			if (notifListeners.contains(changeListener))return false;
			notifListeners.add(changeListener);
		}
		return true;
	}

	public static boolean deRegisterNotifListeners(NotificationChangeListener changeListener) {
		synchronized (notifListeners) {
			if (!notifListeners.contains(changeListener))return false;
			notifListeners.remove(changeListener);
		}
		return true;
	}

	/**
	 * Queues the handling of one notification message. It picks the cached list for the message
	 * type, patches it, calls the notification listeners, and then either sounds an alert when a
	 * listener handled it or posts a per-group summary in the status bar. The return value is
	 * always true.
	 */
	public static boolean notifyNotifListeners(final int action,final String messageID,final JSONObject msgJson,final Context contextFinal) {

		final Runnable torun=new Runnable() {

			@Override
			public void run() {
				Context context=contextFinal;
				Vector<ContactItem> list=null;
				// a list first loaded here comes from the database, which already holds this notification
				boolean fresh=false;
				// notifID stays -1 and list stays null for a type outside the three groups. Only
				// the listeners are then called, and the status-bar section falls into its Unknown
				// case.
				int notifID=-1;
				int msgType=-1;
				if (msgJson!=null){
					msgType = msgJson.optInt("MessageType");
				}
				// The case lists map each MessageType to one screen list and one summary
				// notification id. getContactsList also reads type 106 rows, which this switch
				// sends to the default case.
				switch (msgType) {
				case 104:
				case 106:
				case 108:
				case 110:
					notifID=_CONTACT_NOTIF_ID;
					fresh=contactsList==null;
					// Calling the getter builds the list when it is missing. fresh records that it
					// was built here, so the new notification is already in it.
					list=getContactsList(contextFinal);
					break;
				case 111:
				case 112:
				case 113:
				case 114:
				case 115:
				case 116:
				case 117:
					notifID=_GROUP_NOTIF_ID;
					fresh=groupsList==null;
					list=getGroupsList(contextFinal);
					break;	
				case 201:
				case 202:
				case 203:
				case 204:
					notifID=_CHAT_NOTIF_ID;
					fresh=chatsList==null;
					list=getChatsList(contextFinal);
					break;
				default:
					Log.e(TAG, "Unnown Message Received:"+msgType);
					break;
				}
				boolean ret = false;
				MainActivity openMain=null;
				// With no list, the listeners are still called and the MainActivity among them is
				// remembered for the PendingIntent context.
				if (list==null){
					synchronized (notifListeners) {
						for (Iterator<NotificationChangeListener> iterator = notifListeners.iterator(); iterator.hasNext();) {
							NotificationChangeListener notifListener = iterator
									.next();
							if (notifListener instanceof MainActivity){
								openMain=(MainActivity)notifListener;
							}
							switch (action) {
							case Common.OBJECT_DELETED:
								ret|=notifListener.deleteNotification(messageID,msgJson,notifID);
								break;
							case Common.OBJECT_ADDED:
								ret|=notifListener.newNotification(messageID,msgJson,notifID);
								break;
							case Common.OBJECT_UPDATED:
								ret|=notifListener.updateNotification(messageID,msgJson,notifID);
								break;
							}
						}
					}
				}else{
					synchronized (list) {
						switch (action) {
						case Common.OBJECT_ADDED:
							ContactItem ci = createNotif(messageID, msgJson,context);
							int count=0;

							// Notification items store the message id as their ContactID. A
							// duplicate returns from the whole runnable, so no listener call and
							// no system notification follow.
							for (Iterator<ContactItem> iterator = list.iterator(); iterator.hasNext();) {
								ContactItem notif = iterator
										.next();
								if (!fresh && messageID!=null && messageID.equals(notif.ContactID)){
									return;
								}
							}
							// A freshly loaded list already contains this notification, so nothing
							// is inserted. The listeners are still called.
							if (fresh)break;
							// A list that is empty, or that holds only one KIND_EMPTY item, takes
							// the else branch, which appends a NOTIFICATIONS header with count 1
							// and the item.
							if (!list.isEmpty() && (list.size()!=1||!list.get(0).kind.equals(ContactItem.KIND_EMPTY) ) ){
								for (Iterator<ContactItem> iterator = list.iterator(); iterator.hasNext();) {
									ContactItem notif = iterator.next();
									// The scan stops at the first header or the first chat item,
									// and the insertions happen there. Because each insertion is
									// followed by a break, the iterator is never advanced over a
									// changed list.
									if (messageID!=null  && messageID.equals(notif.ContactID))break;
									int index = list.indexOf(notif);
									// A NOTIFICATIONS section is placed above the first CONTACTS,
									// CHATS or GROUPS header reached. The ME header is passed
									// over, so the section goes below the profile.
									if (ContactItem.KIND_HEADER.equals(notif.kind)){
										if (notif.label.equalsIgnoreCase(CONTACTS_HEADER_NAME.toUpperCase())){
											list.insertElementAt(new ContactItem(NOTIFICATIONS_HEADER_NAME,1,R.string.unit_notifs), index);
											index++;
											ci = createNotif(messageID, msgJson,context);
											list.insertElementAt(ci, index);
											break;
										}else if (notif.label.equalsIgnoreCase(ME_HEADER_NAME.toUpperCase())){
										}else if (notif.label.equalsIgnoreCase(CHATS_HEADER_NAME.toUpperCase())){
											list.insertElementAt(new ContactItem(NOTIFICATIONS_HEADER_NAME,1,R.string.unit_notifs), index);
											index++;
											ci = createNotif(messageID, msgJson,context);
											list.insertElementAt(ci, index);
											break;
										}else if (notif.label.equalsIgnoreCase(GROUPS_HEADER_NAME.toUpperCase())){
											list.insertElementAt(new ContactItem(NOTIFICATIONS_HEADER_NAME,1,R.string.unit_notifs), index);
											index++;
											ci = createNotif(messageID, msgJson,context);
											list.insertElementAt(ci, index);
											break;
										}else if (notif.label.equalsIgnoreCase(NOTIFICATIONS_HEADER_NAME.toUpperCase())){
											// An existing NOTIFICATIONS header is replaced by a
											// new one counting one more, and the new item goes
											// right under it, so the newest notification is listed
											// first.
											int numContacts = notif.numContacts;
											list.remove(notif);
											list.insertElementAt(new ContactItem(NOTIFICATIONS_HEADER_NAME,numContacts+1,R.string.unit_notifs), index);
											index++;
											ci = createNotif(messageID, msgJson,context);
											list.insertElementAt(ci, index);
											break;
										}
									}else if (index==0 && ContactItem.KIND_CHATS.equals(notif.kind)){
										// The CHATS header count is the list size taken before the
										// insertions, which includes the trailing no-argument
										// item.
										count=list.size();
										list.insertElementAt(new ContactItem(NOTIFICATIONS_HEADER_NAME,1,R.string.unit_notifs), index);
										index++;
										ci = createNotif(messageID, msgJson,context);
										list.insertElementAt(ci, index);
										list.insertElementAt(new ContactItem(CHATS_HEADER_NAME,count,R.string.unit_chats), index+1);
										break;
									}
								}
							}else{
								list.add(new ContactItem(NOTIFICATIONS_HEADER_NAME,1,R.string.unit_notifs));
								ci = createNotif(messageID, msgJson,context);
								list.add(ci);
							}
							break;
						case Common.OBJECT_DELETED:
							// header tracks the last NOTIFICATIONS header passed before the match,
							// the header of the section that holds the removed item.
							ContactItem header=null;
							boolean found=false;
							for (Iterator<ContactItem> iterator = list.iterator(); iterator.hasNext();) {
								ContactItem notif = iterator
										.next();
								if (ContactItem.KIND_HEADER.equals(notif.kind) && notif.label.equalsIgnoreCase(NOTIFICATIONS_HEADER_NAME))header=notif;
								if (messageID.equals(notif.ContactID)){
									list.remove(notif);
									found=true;
									break;
								}
							}
							// When the removed item was the last of its section, a count of 1 or
							// less, the header is removed as well, so no empty section is left.
							if (found && header!=null){
								if (header.numContacts>1){
									header.numContacts--;
								}else{
									list.remove(header);
								}
							}
							break;
						// Every matching item gets the text, title and icon rebuilt by
						// createNotif. Its position and the header counts do not change.
						case Common.OBJECT_UPDATED:
							for (Iterator<ContactItem> iterator = list.iterator(); iterator.hasNext();) {
								ContactItem notification = iterator
										.next();
								if (messageID.equals(notification.ContactID)){
									ContactItem newnotif = createNotif(messageID, msgJson,context);
									notification.message=newnotif.message;
									notification.name=newnotif.name;
									notification.resPic=newnotif.resPic;
								}
							}
							break;
						}
						// Listeners are called here while the list's lock is still held, so a
						// listener reading that list on another thread waits until they finish.
						ret = false;
						openMain=null;
						synchronized (notifListeners) {
							for (Iterator<NotificationChangeListener> iterator = notifListeners.iterator(); iterator.hasNext();) {
								NotificationChangeListener notifListener = iterator.next();
								if (notifListener instanceof MainActivity){
									openMain=(MainActivity)notifListener;
								}
								switch (action) {
								case Common.OBJECT_DELETED:
									ret|=notifListener.deleteNotification(messageID,msgJson,notifID);
									break;
								case Common.OBJECT_ADDED:
									ret|=notifListener.newNotification(messageID,msgJson,notifID);
									break;
								case Common.OBJECT_UPDATED:
									ret|=notifListener.updateNotification(messageID,msgJson,notifID);
									break;
								}
							}
						}
					}
				}


				final SharedPreferences settings =context.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
				// For types 104 and 111 sent by this user, the runnable returns here, so the
				// sender gets no status-bar notification.
				switch (msgType) {
				case 104:
				case 111:
					String userID= settings.getString("UserID", null);
					String FromUser=msgJson.optString("FromUser");
					if (FromUser.equals(userID))return;
					break;
				default:
					break;
				}

				int [] notifTypes = null;

				// A listener that handled a new notification gets only an alert with no content,
				// using the CustomNotifSound when set, and posted under the group id.
				if (ret && action==Common.OBJECT_ADDED){
					settings.getString("UsersWithDisabledSounds", ",");
					if (!settings.getBoolean("GlobalSoundOff", false)){
						Notification  notification = new Notification ();
						notification.flags|=Notification.FLAG_AUTO_CANCEL;
						String ns = Context.NOTIFICATION_SERVICE;
						Uri sound=null;
						if (settings.contains("CustomNotifSound") && settings.getString("CustomNotifSound", "").length()>0){
							try{
								sound=Uri.parse(settings.getString("CustomNotifSound",""));
							}catch(Exception e){
							}
						}
						if (sound!=null){
							if (!settings.getBoolean("GlobalVibrateOff", false)){
								notification.defaults |= (Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS);
							}else{
								notification.defaults |= Notification.DEFAULT_LIGHTS;
							}
							notification.sound=sound;
						}else{
							if (settings.getBoolean("GlobalVibrateOff", false)){
								notification.defaults |= (Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS);
							}else{
								notification.defaults |= Notification.DEFAULT_ALL;
							}
						}
						NotificationManager mNotificationManager = (NotificationManager) context
								.getSystemService(ns);
						mNotificationManager.notify(notifID, notification);
					}
				}
				// With no listener handling it, a summary status-bar notification is built from
				// the stored count of this group's notifications.
				if (!ret){
					switch (notifID) {
					case _CHAT_NOTIF_ID:
						notifTypes=new int[]{201,202,203,204};
						break;
					case _CONTACT_NOTIF_ID:
						notifTypes=new int[]{104,110,108};
						break;
					case _GROUP_NOTIF_ID:
						notifTypes=new int[]{116,112,113,115,111,114,117};
						break;
					}
					String whereClause="";

					if (notifTypes!=null && notifTypes.length!=0){
						for (int i = 0; i < notifTypes.length; i++) {
							int j= notifTypes[i];
							if (i>0){
								whereClause+=" OR ";
							}else{
								whereClause=" WHERE ";
							}
							whereClause+="MessageType = '"+j+"'";
						}
					}


					// The query counts the group's stored notifications with the same OR-joined
					// type filter as the list builders. That count drives the wording below.
					Cursor notifCursor = CyvanixDataProvider.getOpenHelper(context).getReadableDatabase().rawQuery("SELECT COUNT(_id) FROM Notifications"+whereClause+" ORDER BY Timestamp DESC", new String[]{});
					int count=0;
					if (notifCursor!=null){
						if (notifCursor.moveToFirst())count=notifCursor.getInt(0);
						notifCursor.close();
					}

					String ns = Context.NOTIFICATION_SERVICE;
					NotificationManager mNotificationManager = (NotificationManager) context
							.getSystemService(ns);

					settings.getString("UsersWithDisabledSounds", ",");

					try{
						switch (action) {
						case Common.OBJECT_DELETED:
							{
								NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
								nb.setAutoCancel(true);
								Intent conIntent=new Intent("mci.cnectd.MAIN");
								conIntent.putExtra("OpenTab", notifID);
								conIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								conIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// The remembered MainActivity is used as the PendingIntent context
								// when one is registered.
								if (openMain!=null)context=openMain;
								// Using the group id as the request code keeps one PendingIntent
								// per group, and FLAG_UPDATE_CURRENT refreshes its OpenTab extra.
								PendingIntent contentIntent = PendingIntent.getActivity(context, notifID, conIntent, PendingIntent.FLAG_UPDATE_CURRENT);

								nb .setContentIntent(contentIntent);
								String title;
								String message;
								int resPic=R.drawable.icon;
								// After a delete that leaves no notifications in the group, the
								// status-bar notification is removed and nothing is posted.
								if (count==0){
									mNotificationManager.cancel(notifID);
									break;
								}
								// For example, 3 stored contact notifications give the title
								// "Contact Notifications" and the text "You have received 3
								// contact notifications".
								switch (notifID) {
								case _CHAT_NOTIF_ID:
									resPic=R.drawable.icon_content_email;
									title="General Notifications";
									message="You have received "+count+" general notifications";
									break;
								case _CONTACT_NOTIF_ID:
									resPic=R.drawable.icon_social_person;
									title="Contact Notifications";
									message="You have received "+count+" contact notifications";
									break;
								case _GROUP_NOTIF_ID:
									resPic=R.drawable.icon_social_group;
									title="Group Notifications";
									message="You have received "+count+" group notifications";
									break;
								default:
									title="Unknown";
									message=count+" unhandled messages received";
									break;
								}

								nb.setContentTitle(title);
								nb.setContentText(message);
								nb.setLargeIcon(((BitmapDrawable)context.getResources().getDrawable(resPic)).getBitmap());
								nb.setSmallIcon(R.drawable.icon_small);
								nb.setWhen(new java.util.Date().getTime());
								Notification notification=nb.getNotification() ;
								mNotificationManager.notify(notifID, notification);
							}
							break;
						case Common.OBJECT_UPDATED:
						case Common.OBJECT_ADDED:
							{
								NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
								nb.setAutoCancel(true);
								Intent conIntent=new Intent("mci.cnectd.MAIN");
								conIntent.putExtra("OpenTab", notifID);
								conIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								conIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								if (openMain!=null)context=openMain;
								PendingIntent contentIntent = PendingIntent.getActivity(context, notifID, conIntent, PendingIntent.FLAG_UPDATE_CURRENT);

								nb .setContentIntent(contentIntent);
								String title;
								String message;
								int resPic=R.drawable.icon;
								// A single stored notification is shown with its own title, text
								// and icon, built by createNotif from the current message, rather
								// than as a summary.
								if (count==1){
									ContactItem notif = createNotif(messageID, msgJson,context);
									title=notif.name;
									message=notif.message;
									resPic=notif.resPic;
								}else{
									switch (notifID) {
									case _CHAT_NOTIF_ID:
										resPic=R.drawable.icon_content_email;
										title="General Notifications";
										message="You have received "+count+" general notifications";
										break;
									case _CONTACT_NOTIF_ID:
										resPic=R.drawable.icon_social_person;
										title="Contact Notifications";
										message="You have received "+count+" contact notifications";
										break;
									case _GROUP_NOTIF_ID:
										resPic=R.drawable.icon_social_group;
										title="Group Notifications";
										message="You have received "+count+" group notifications";
										break;
									default:
										title="Unknown";
										message=count+" unhandled messages received";
										break;
									}
								}

								// The count is also set as the notification's number badge.
								nb.setNumber(count);
								nb.setContentTitle(title);
								nb.setContentText(message);
								if (!settings.getBoolean("GlobalSoundOff", false) && !settings.getBoolean("GlobalSoundOff", false)){
									Uri sound=null;
									if (settings.contains("CustomNotifSound") && settings.getString("CustomNotifSound", "").length()>0){
										try{
											sound=Uri.parse(settings.getString("CustomNotifSound",""));
										}catch(Exception e){
										}
									}
									if (sound!=null){
										nb.setSound(sound);
										if (settings.getBoolean("GlobalVibrateOff", false)){
											nb.setDefaults(Notification.DEFAULT_LIGHTS);
										}else{
											nb.setDefaults(Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS);
										}
									}else{
										if (settings.getBoolean("GlobalVibrateOff", false)){
											nb.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS);
										}else{
											nb.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS);
										}
									}
								}
								// The icon is the resource bitmap scaled to 150 by 150 with
								// rounded corners. If scaling throws, the unscaled bitmap is used.
								nb.setLargeIcon(resizeBitmapForNotification(((BitmapDrawable)context.getResources().getDrawable(resPic)).getBitmap()));
								nb.setSmallIcon(R.drawable.icon_small);
								// The shown time is the message's own Timestamp, or the current
								// time when it lacks one.
								nb.setWhen(msgJson.optLong("Timestamp", new java.util.Date().getTime()));
								Notification notification=nb.build();
								if (notification!=null){
									mNotificationManager.notify(notifID, notification);
								}
							}
							break;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}}
		};

		// The UI thread is chosen from contact listeners, as in notifyContactListeners.
		Iterator<ContactChangeListener> iterator = contactListeners.iterator();
		MainActivity mainActivity=null;
		Activity lastActivity=null;
		synchronized (contactListeners) {
			while (iterator.hasNext()) {
				ContactChangeListener contactChangeListener = iterator
						.next();
				if (contactChangeListener instanceof MainActivity){
					mainActivity=((MainActivity)contactChangeListener);
				}else if (contactChangeListener instanceof Activity){
					lastActivity=(Activity)contactChangeListener;
				}
			}
		}
		try{
			//try Activity then mainactivity then new Thread
			if (lastActivity!=null && !lastActivity.isFinishing()){
				lastActivity.runOnUiThread(torun);
			}else if (mainActivity!=null && !mainActivity.isFinishing()){
				mainActivity.runOnUiThread(torun);
			}else{
				new Thread(torun).start();
			}
		}catch(Exception e){
			e.printStackTrace();
			new Thread(torun).start();
		}

		return true;
	}

	/**
	 * Left-pads an id with zeros to at least six characters, so "42" becomes "000042". Longer ids
	 * are returned unchanged.
	 */
	public static String addPadding(String UserID) {
		while (UserID.length()<6)UserID="0"+UserID;
		return UserID;
	}

	/**
	 * Turns a notification message into a list item of kind KIND_NOTIF whose ContactID is the
	 * message id. The title, text and icon depend on MessageType and on whether this user is the
	 * sender or the recipient. An inline base64 icon or an icon URL then replaces the resource
	 * icon.
	 */
	private static ContactItem createNotif(String messageID, JSONObject msgJson,Context context) {
		String Message=msgJson.optString("Message");
		String FromUser=msgJson.optString("FromUser");
		String ToContact=msgJson.optString("ToContact");
		// A missing ToDisplayName or FromDisplayName falls back to the zero-padded raw id, so an
		// id of "42" shows as "000042".
		String ToContactDisplayName=msgJson.optString("ToDisplayName",addPadding(ToContact));
		String FromUserDisplayName=msgJson.optString("FromDisplayName",addPadding(FromUser));
		String icon=msgJson.optString("icon",null);
		String iconUrl=msgJson.optString("iconUrl",null);
		SharedPreferences settings =context.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
		String userID=settings.getString("UserID", null);

		String kind=ContactItem.KIND_NOTIF;
		int msgType=msgJson.optInt("MessageType", -1);
		String title, message;
		int resPic=R.drawable.request;
		switch (msgType) {
		case 104:
			// Type 104 reads differently depending on who sent it. The sender sees a pending
			// entry, and others see a request addressed to them, or a group join request when
			// ToContact is not this user.
			if (FromUser.equals(userID)){
				title="Pending Request: "+ToContactDisplayName;
				message="Awaiting response from "+ToContactDisplayName;
				resPic=R.drawable.pending;
			}else{
				title="Add Contact Request: "+FromUserDisplayName;
				if (ToContact.equals(userID))message=FromUserDisplayName+" wishes to add you as a contact";
				else message=FromUserDisplayName+" has requested to join the group "+ToContactDisplayName;
				resPic=R.drawable.request;
			}
			break;
		case 106:
			title="Request Confirmed: "+ToContactDisplayName;
			message="";
			resPic=R.drawable.pending;
			break;
		case 107:
			title="Request Confirmed: "+ToContactDisplayName;
			message="";
			resPic=R.drawable.pending;
			break;
		case 108:
			if (ToContact.equals(userID)){
				title=FromUserDisplayName+" has removed you.";
				message="Touch to remove "+FromUserDisplayName;
			}else{
				title=FromUserDisplayName+" has left group "+ToContactDisplayName+".";
				message="Touch to clear notification.";
			}
			resPic=R.drawable.removed;
			break;
		case 109:
			if (ToContact.equals(userID)){
				title=FromUserDisplayName+" has cancelled his add contact request.";
			}else{
				title="You have cancelled your add contact request to "+ToContactDisplayName+".";
			}
			message="Touch to clear notification.";
			break;
		case 110:
			if (ToContact.equals(userID)){
				title=FromUserDisplayName+" has rejected your add contact request.";
			}else{
				title="You have rejected "+ToContactDisplayName+"'s add contact request.";
			}
			message="Touch to clear notification.";
			break;
		case 111:
			if (FromUser.equals(userID)){
				title="Pending Group Request: "+ToContactDisplayName;
				message="Awaiting response from Admin";
				resPic=R.drawable.pending;
			}else{
				title="Join Group Request: "+FromUserDisplayName;
				message=FromUserDisplayName+" has requested to join the group "+ToContactDisplayName;
				resPic=R.drawable.request;
			}
			break;
		case 112:
			if (ToContact.equals(userID)){
				title="Deleted from Group";
				// For the group types from 112 on, FromUserDisplayName is used as the group's name
				// and the Message field as the name of the member who acted.
				message=Message+" has removed you from the group "+FromUserDisplayName;
			}else{
				title="Deleted from Group";
				message=Message+" has removed "+ToContactDisplayName+" from the group "+FromUserDisplayName;
			}
			resPic=R.drawable.removed;
			break;
		case 113:
			title="Invite Rescinded";
			message="Your invitation to the group "+FromUserDisplayName+" has been rescinded by "+Message;
			resPic=R.drawable.removed;
			break;
		case 114:
			title="Group Request";
			message="Your request to join the group "+FromUserDisplayName+" has been rejected by "+Message;
			resPic=R.drawable.removed;
			break;
		case 115:
			title="Group Invite";
			message=Message+" invited you to join the group "+FromUserDisplayName;
			resPic=R.drawable.request;
			break;
		case 116:
			title="Banned from group "+FromUserDisplayName+".";
			message=Message;
			resPic=R.drawable.removed;
			break;
		case 117:
			title="Unbanned from group";
			message="You have been un-banned from the group "+FromUserDisplayName+" by "+Message;
			resPic=R.drawable.request;
			break;
		case 201:
			title="Announcement";
			message=Message;
			resPic=R.drawable.notif201;
			break;
		case 202:
			title="Announcement";
			message=Message;
			resPic=R.drawable.notif201;
			break;
		case 203:
			title="Announcement";
			message=Message;
			resPic=R.drawable.notif201;
			break;
		case 204:
			// Type 204 takes its title from the message's header field, defaulting to
			// "Announcement".
			title=msgJson.optString("header","Announcement");
			message=Message;
			resPic=R.drawable.notif201;
			break;
		default:
			// An unknown type shows its raw Message as the title, with a standard alert icon.
			title=Message;
			message="Touch to clear notification.";
			resPic=android.R.drawable.ic_dialog_alert;
			break;
		}
		ContactItem ci=new ContactItem(kind, messageID,msgType, title, message, resPic);
		ci.json=msgJson;
		// An inline base64 icon wins over iconUrl. A resPic of -1 marks an item that carries its
		// own image.
		if (icon!=null){
			ci.resPic=-1;
			ci.resPicImage=decodeBase64(icon);
		}else if(iconUrl!=null && !iconUrl.trim().isEmpty()){
			ci.resPicUrl=iconUrl;
			ci.resPic=-1;
			try {
				// On the UI thread (a notification posted there) the row's WebImageView loads resPicUrl itself.
				byte[] imageData = Looper.myLooper()==Looper.getMainLooper() ? null : ConnectionManager.GetImageFromURL(iconUrl);
				if (imageData!=null)ci.resPicImage=decodeSampledBitmapFromFile(imageData , 100, 100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ci;
	}

	/**
	 * Decodes an encoded String into its respective bitmap image
	 * 
	 * @param input
	 *            the Base 64 encoded String
	 * @return the Bitmap after decoding it
	 */
	public static Bitmap decodeBase64(String input) {
		Bitmap bitmap = null;
		try {
			// Spaces are turned back into '+' before decoding, since '+' in base64 text may arrive
			// as a space. Any failure returns null.
			bitmap = decodeSampledBitmapFromFile(Base64.decode(input.replace(
					" ", "+")), 100, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}



	/**
	 * Settings listeners, notified in registration order.
	 */
	private final static ArrayList<SettingChangeListener> settingsListeners=new ArrayList<SettingChangeListener>();
	public static boolean registerSettingListeners(SettingChangeListener changeListener) {
		synchronized (settingsListeners) {
			if (settingsListeners.contains(changeListener))return false;
			settingsListeners.add(changeListener);
		}
		return true;
	}

	public static boolean deRegisterSettingListeners(SettingChangeListener changeListener) {
		synchronized (settingsListeners) {
			if (!settingsListeners.contains(changeListener))return false;
			settingsListeners.remove(changeListener);
		}
		return true;
	}

	/**
	 * Calls every settings listener with the changed name and value, and always returns false.
	 */
	public static boolean notifySettingListeners(String name, String value) {
		synchronized (settingsListeners) {
			// Iterating over a copy lets a listener deregister itself during its callback. The
			// lock is reentrant, so that call from the same thread does not block.
			for (Iterator<SettingChangeListener> iterator = new ArrayList<SettingChangeListener>(settingsListeners).iterator(); iterator.hasNext();) {
				SettingChangeListener settingChangeListener = iterator.next();
				settingChangeListener.updateSettingValue(name, value);
			}
		}

		return false;
	}

	/**
	 * Returns the stored display name, or the id itself when the contact is unknown or has no
	 * name. Ids ending in "g" are looked up as groups.
	 */
	public static String getDisplayName(String contactID,Context context){
		JSONObject json = Common.getContactJSON(contactID, contactID.endsWith("g"), context);
		if (json!=null){
			return json.optString("DisplayName", contactID);
		}else{
			return contactID;
		}
	}

	/**
	 * Returns true unconditionally, so any branch guarded by it always runs.
	 */
	public static boolean hasImageCaptureBug() {
		return true;
	}

	/**
	 * Returns the bitmap of an image message found by row _id, at full size, up to 960, or at
	 * thumbnail size. When no image bytes are stored yet but a TempURL is known, it starts a
	 * background download and returns null. A later update notification then lets the caller ask
	 * again.
	 */
	public static Bitmap getImageForMessageID(String messageID,final String ContactID,final Context context,final long _id, boolean fullSize){
		Bitmap bmp=null;
		String[] projection = new String[] { "MessageJSON", "MessageImage" };
		Uri ID_URI = Uri.parse("content://mci.cnectd/messages/"+_id);
		Cursor cur = context.getContentResolver().query(
				ID_URI,
				projection,
				null,null,"Timestamp");
		if (cur!=null && cur.moveToFirst()){ 
			try{
				final JSONObject json = new JSONObject(cur.getString(0));
				final int smallrange = getDipConversion(context, DIP_SMALL_SIZE);
				byte[] MessageImage=null;
				// An inline base64 Image is decoded for this call and removed from the JSON. The
				// stripped JSON is then handed to ConnectionManager.parseMessage on a background
				// thread.
				if (json.has("Image")){
					try{
						MessageImage=Base64.decode(json.getString("Image"));
						json.remove("Image");
						final String userID = context.getSharedPreferences(TAG, Activity.MODE_PRIVATE).getString("UserID", null);
						new Thread(new Runnable() {
							public void run() {
								ConnectionManager.parseMessage(context, json, userID);
							}
						}).start();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				if (json.optInt("MessageType")==2){
					byte[] imageData=cur.getBlob(1);
					// Bytes stored in the row win over the inline image, which is used only when
					// the row has none.
					if (MessageImage!=null && MessageImage.length>0 && (imageData==null || imageData.length<=0))
						imageData=MessageImage;
					if (imageData!=null && imageData.length>0){
						//decode
						try {
							if (fullSize){
								bmp=decodeSampledBitmapFromFile(imageData,960, 960);	
							}else{
								bmp=decodeSampledBitmapFromFile(imageData,smallrange, smallrange);
							}
						}catch(OutOfMemoryError e){}//give up
					}else if (json.has("TempURL")){
						// Only messages without image bytes but with a TempURL start a fetch. Each
						// call in that state starts another thread.
						final String MessageID=json.optString("MessageID");
						new Thread(){
							public void run() {
								byte[] MessageImage=null;

								if (json.has("TempURL")){
									MessageImage=ConnectionManager.GetImageFromURL(json.optString("TempURL"));
								}
								// When the TempURL download fails, the image is requested from the
								// server by MessageID.
								if (MessageImage==null){
									MessageImage=ConnectionManager.GetImage(context, MessageID);
								}

								//now save to db
								ContentValues valuesImage = new ContentValues();
								valuesImage.put("MessageID", MessageID);
								valuesImage.put("MessageJSON", json.toString());
								// The row is updated and listeners are notified only when image
								// bytes arrived, so a failed fetch leaves everything unchanged.
								if (MessageImage!=null){
									valuesImage.put("MessageImage", MessageImage);
									try {
										SQLiteDatabase db = CyvanixDataProvider.getOpenHelper(context).getWritableDatabase();
										db.update("Messages", valuesImage, "MessageID=?", new String[] { valuesImage.getAsString("MessageID") });
									} catch (Exception e) {
										e.printStackTrace();
									}
									// The OBJECT_UPDATED notification lets the open conversation
									// redraw, and the next call finds the image bytes in the row.
									notifyMessageListeners(context, Common.OBJECT_UPDATED, ContactID, ContactID.endsWith("g"), MessageID, json, _id);
								}
							}
						}.start();
					}

				}}catch(JSONException e){
					e.printStackTrace();
				}catch(OutOfMemoryError e){

				}//give up
		}
		if (cur!=null)cur.close();
		return bmp;
	}

	/**
	 * Resolves a named placeholder to the current user's value, ignoring case. Account values come
	 * from preferences, profile values from this user's contact JSON and device values from Build
	 * and TelephonyManager. Any other name is looked up first in preferences and then in the
	 * profile JSON. When the profile row is missing, the JSON-backed names throw inside the try
	 * and null is returned.
	 */
	public static String getValueForMappedParam(String param, Context context) {
		SharedPreferences settings =context.getSharedPreferences(TAG, Activity.MODE_PRIVATE);
		String userID=settings.getString("UserID", null);
		try{
			JSONObject json = getContactJSON(userID, false, context);
			String value=null;
			if (param.equalsIgnoreCase("UserID")){
				value=settings.getString("UserID", null);
			}else if (param.equalsIgnoreCase("Password")){
				value= settings.getString("Password", null);
			}else if (param.equalsIgnoreCase("Fullname")){
				value= json.optString("FullName", null);
			}else if (param.equalsIgnoreCase("Version")){
				value= "3.5.1";
			}else if (param.equalsIgnoreCase("Platform")){
				value= ConnectionManager.Platform;
			}else if (param.equalsIgnoreCase("LocationName")){
				value= json.optString("LocName", null);
			}else if (param.equalsIgnoreCase("LocationString")){
				value=json.optString("LocString", null);
			}else if (param.equalsIgnoreCase("Email")){
				value= json.optString("email", null);
			}else if (param.equalsIgnoreCase("Mobile")){
				value= json.optString("mobile", null);
			}else if (param.equalsIgnoreCase("DeviceManufacturer")){
				value=Build.MANUFACTURER;
			}else if (param.equalsIgnoreCase("DeviceModel")){
				// The model is reported together with the product name in brackets, as
				// MODEL[PRODUCT].
				value=Build.MODEL+"["+Build.PRODUCT+"]";
			}else if (param.equalsIgnoreCase("DeviceOSVersion")){
				value=ConnectionManager.getOSVersionDetails();
			}else if (param.equalsIgnoreCase("DeviceNetwork")){
				TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
				if (telephony!=null){
					// The network is reported as operator name followed by the numeric operator
					// code and the country ISO, each in brackets.
					value=telephony.getNetworkOperatorName()+"["+telephony.getNetworkOperator()+"]["+telephony.getNetworkCountryIso()+"]";
				}
			}else if (param.equalsIgnoreCase("DeviceNetworkType")){
				TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
				if (telephony!=null){
					value= ConnectionManager.getNetworkType(telephony);
				}
			}else{
				// A preference of the same name takes precedence over a profile field of that
				// name.
				value= settings.getString(param,null);
				if (value==null)value=json.optString(param, null);
			}


			return value;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes the conversation locally first, then calls
	 * ConnectionManager.clearConversationAfterSync and starts a sync.
	 */
	public static void clearConversation(Context context, String ContactID) {
		deleteConversation(context, ContactID);
		ConnectionManager.clearConversationAfterSync(ContactID);
		ConnectionManager.doSync(context,false,false);            
	}

	/**
	 * Removes all of a conversation's messages and clears the contact's new-message flag and last
	 * message. It ends by notifying a whole-conversation delete, which drops the cached
	 * conversation and its chat-list row.
	 */
	public static void deleteConversation(Context context, String ContactID) {
		if (ContactID==null)return;
		try{
			ContentValues valueshnmsgs = new ContentValues();
			valueshnmsgs.put("HasNewMessages", "NO");
			context.getContentResolver().update(CyvanixDataProvider.CONTACTS_URI, valueshnmsgs, "ContactID = ?", new String[] { ContactID });
			context.getContentResolver().delete(CyvanixDataProvider.MESSAGES_URI,"ContactID = ?", new String[] { ContactID });
			ContentValues values = new ContentValues();
			// Nulling LastMessage takes the contact out of getChatsList's LastMessage IS NOT NULL
			// query on the next rebuild.
			values.putNull("LastMessage");
			values.putNull("LastMessageTimestamp");
			context.getContentResolver().update(CyvanixDataProvider.CONTACTS_URI, values, "ContactID = ?", new String[] { ContactID });
			// A null message with OBJECT_DELETED is the whole-conversation form, and the -1 id
			// skips the per-message lookup.
			notifyMessageListeners(context,Common.OBJECT_DELETED, ContactID, ContactID.endsWith("g"), null, null,-1l);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels one status-bar notification by id. A failure is only logged.
	 */
	public static void clearNotificationFromBar(Context context, int id) {
		try{
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(ns);
			mNotificationManager.cancel(id);
		}catch(Exception e){
			e.printStackTrace();
			Log.i(TAG,""+e.toString());
			Log.i(TAG,""+e.getMessage());
		}

	}

	/**
	 * Clears the new-message flag in the database at once. The cached chat row is updated on a
	 * background thread, so the list may briefly still show it unread.
	 */
	public static void clearUnreadStatusOnChatItem(final String contactID,final Context context) {
		if (contactID==null)return;
		ContentValues values = new ContentValues();
		values.put("HasNewMessages", "NO");
		context.getContentResolver().update(CyvanixDataProvider.CONTACTS_URI, values, "ContactID = ?", new String[] { contactID });
		if (chatsList!=null){
			new Thread(new Runnable() {
				public void run() {
					if (chatsList!=null){
						synchronized (chatsList) {
							for (Iterator<ContactItem> iterator = chatsList.iterator(); iterator.hasNext();) {
								ContactItem contactItem = iterator.next();
								// Only the first chat item with this ContactID is marked read,
								// whatever its kind.
								if (contactID.equals(contactItem.ContactID)){
									contactItem.isRead=true;
									break;
								}
							}
						}
					}
				}
			}).start();
		}
	}



	/**
	 * The current message key, parsed once from preferences and reused until clearEncryptKey sets
	 * it to null.
	 */
	private static EncodeKeyPOJO encryptKey;


	public static void clearEncryptKey() {
		encryptKey=null;
	}

	/**
	 * Returns the cached key, or parses the encryptkey preference. A missing or unparsable
	 * preference returns null, and the null is not cached, so the next call tries again.
	 */
	public static EncodeKeyPOJO getEncryptKey(Context context) {
		if (encryptKey!=null)return encryptKey;
		SharedPreferences settings=context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (settings.contains("encryptkey")){
			try {
				encryptKey = new EncodeKeyPOJO(settings.getString("encryptkey", null));
				return encryptKey;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Parses the previous key from preferences on every call, without caching it.
	 */
	public static EncodeKeyPOJO getOldEncryptKey(Context context) {
		SharedPreferences settings=context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (settings.contains("oldencryptkey")){
			try {
				return new EncodeKeyPOJO(settings.getString("oldencryptkey", null));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static void handleSendTCPMessageError(String messageID, int errorInt,
			String errorString) {
	}

	/**
	 * Analytics listeners. The first one that logs without throwing receives each event.
	 */
	private final static ArrayList<FlurryListenerInterface> flurryListeners=new ArrayList<FlurryListenerInterface>();

	/**
	 * Encrypts a string by base64-encoding its bytes, mapping every base64 character through the
	 * key's conversion table and inserting random filler characters at fixed intervals. Characters
	 * the table lacks are dropped, so the table must cover the whole base64 alphabet for
	 * decryptString to restore the text.
	 */
	public static String encryptString(EncodeKeyPOJO key, String string) {
		Random r = new SecureRandom();
		String b64 = Base64.encode(string.getBytes());
		char[] stCs = b64.toCharArray();
		int skipChars = 0;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < stCs.length; i++) {
			char c = stCs[i];
			Character character = key.getEncryptConversionHash().get(c);
			if (character == null) {
				continue;
			}
			builder.append(character);
			// With getCharsToSkip of 2, filler follows the 3rd mapped character and then every 2nd
			// one, because the counter restarts at 0 and is then incremented. The output runs c c
			// c F c c F c c F and so on, for a filler length of one. decryptString keeps the same
			// counter, so it drops the filler at the same places.
			if (skipChars - key.getCharsToSkip() == 0) {
				skipChars = 0;
				// pad with random filler characters
				for (int j = 0; j < key.getNumCharsSkipped(); j++) {
					// Filler is drawn from the base64 characters, '=' and a newline by
					// SecureRandom, so it cannot be told apart from real characters without the
					// key's spacing.
					char charAt = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=\n"
							.charAt(r
									.nextInt("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=\n".length()));
					builder.append(charAt);
				}
			}
			skipChars++;
		}
		String result = builder.toString();
		return result;
	}

	/** A message stored while encryption is on (EncryptionBackgroundTask) is shown decrypted. */
	public static JSONObject decryptStored(JSONObject msgJson, Context context) throws JSONException {
		// Decrypts only messages flagged encrypted, and only when a key is available. Otherwise
		// the JSON comes back unchanged.
		EncodeKeyPOJO key = getEncryptKey(context);
		if (msgJson.optBoolean("encrypted", false) && key != null) {
			for (String field : new String[] { "Message", "CountryName", "LocName", "LocString" }) {
				// The listed fields are replaced in place, so the caller's JSONObject changes and
				// no encrypted copy is kept.
				if (msgJson.has(field)) msgJson.put(field, decryptString(key, msgJson.getString(field)));
			}
		}
		return msgJson;
	}

	/**
	 * Reverses encryptString. It skips the filler after each group, maps the remaining characters
	 * back through the key's decrypt table and base64-decodes the result. When base64 decoding
	 * fails, the un-decoded mapped text is returned instead of an error.
	 */
	public static String decryptString(EncodeKeyPOJO key, String string) {
		// Spaces are read as '+', so text whose '+' signs became spaces still decodes.
		string = string.replace(' ','+');
		char[] stCs = string.toCharArray();
		int skipChars = 0;
		StringBuilder builder = new StringBuilder();
		int doSkip = 0;
		for (int i = 0; i < stCs.length; i++) {
			char c = stCs[i];
			// doSkip counts down the filler characters of one gap, which are dropped without being
			// looked up in the table.
			if (doSkip > 0) {
				doSkip--;
				continue;

			}
			Character character = key.getDecryptConversionHash().get(c);
			if (character == null) {
				continue;
			}
			builder.append(character);
			// This is the same counter logic as in encryptString, so a gap is expected after the
			// 1st group of getCharsToSkip+1 characters and after each later group of
			// getCharsToSkip.
			if (skipChars == key.getCharsToSkip()) {
				skipChars = 0;
				doSkip = key.getNumCharsSkipped();
			}
			skipChars++;
		}
		String b64 = builder.toString();
		String result = b64;

		try {
			byte[] decode = Base64.decode(b64);
			result = new String(decode);
		} catch (Base64DecoderException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Starts an analytics session for the listener's context. It sets age, gender and user id from
	 * this user's profile when one is stored, then registers the listener so logFlurryEvent can
	 * use it. A listener registered twice gets a second session start but only one registry entry,
	 * and false is returned.
	 */
	public static boolean loadFlurry(FlurryListenerInterface flurryListenerInterface) {
		String userID=flurryListenerInterface.getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).getString("UserID", null);

		FlurryAgent.onStartSession(flurryListenerInterface.getContext(), "YOUR_FLURRY_API_KEY");
		if (userID!=null){
			JSONObject json = Common.getContactJSON(userID, false,flurryListenerInterface.getContext());
			if (json!=null){
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				try {
					// A missing DateOfBirth is read as the fixed default date, so an age is always
					// set.
					Date d = df.parse(json.optString("DateOfBirth","1970-01-01"));
					Calendar dob = Calendar.getInstance();
					dob.setTime(d);

					Calendar today = Calendar.getInstance();  
					// The age is the year difference, lowered by one unless today's day of the
					// year is past the birth day of the year. For example, a difference of 30 with
					// today on day 120 and the birth day on day 150 gives 29.
					int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR); 
					if (today.get(Calendar.DAY_OF_YEAR) <= dob.get(Calendar.DAY_OF_YEAR)) {
						age--;  
					}
					FlurryAgent.setAge(age);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Only the first letter counts, ignoring case. M gives 1, F gives 0, and anything
				// else, including the "Unknown" default, gives -1.
				String gender = json.optString("Gender", "Unknown");
				if (gender.toUpperCase().startsWith("M")){
					FlurryAgent.setGender((byte) 1);
				}else if (gender.toUpperCase().startsWith("F")){
					FlurryAgent.setGender((byte) 0);
				}else{
					FlurryAgent.setGender((byte) -1);
				}
			}
			FlurryAgent.setUserId(userID);
		}
		synchronized (flurryListeners) {
			if (flurryListeners.contains(flurryListenerInterface))return false;
			flurryListeners.add(flurryListenerInterface);
		}
		return true;
	}

	/**
	 * Unregisters the listener and always ends the session for its context, even when it was not
	 * registered. Returns whether it was registered.
	 */
	public static boolean unLoadFlurry(FlurryListenerInterface flurryListenerInterface) {
		boolean ret;
		synchronized (flurryListeners) {
			if (!flurryListeners.contains(flurryListenerInterface)){
				ret=false;
			}else{
				flurryListeners.remove(flurryListenerInterface);
				ret=true;
			}
		}
		FlurryAgent.onEndSession(flurryListenerInterface.getContext());
		return ret;
	}



	public static void logFlurryEvent(String Event, Map<String, String> parameters) {
		
		synchronized (flurryListeners) {
			// log through the first listener that succeeds
			for (Iterator<FlurryListenerInterface> iterator = flurryListeners
					.iterator(); iterator.hasNext();) {
				try{
					FlurryListenerInterface flurryListenerInterface = iterator
							.next();
					// Each listener gets its own copy of the parameters, so the caller's map is
					// not passed on. A throwing listener sends the event on to the next one.
					flurryListenerInterface.logFlurryEvent(Event, new HashMap<String, String>(parameters));
				}catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				break;
			}
		}
	}




	/**
	 * On a background thread, finishes the previously shown conversation screen when a different
	 * contact's screen replaces it, then records the new one. Passing null finishes the current
	 * one and clears the record.
	 */
	public static void setOldConversationPage(final ConversationActivity conversationActivity) {
		
		new Thread(){
			@Override
			public void run() {
				try{
					if (conversationActivity==null){
						if (lastConversation!=null)lastConversation.finish();
					}else{
						// A different activity for the same contact is kept open, and only the
						// record moves to the new one.
						if (lastConversation!=null && !conversationActivity.equals(lastConversation)&& !lastConversation.getContactID().equals(conversationActivity.getContactID()))lastConversation.finish();
					}
					lastConversation=conversationActivity;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}

	public static ConversationActivity getLastConversation() {
		return lastConversation;
	}

	/**
	 * Clears the record only when the closing screen is the one recorded, so a screen that was
	 * already replaced does not clear its successor.
	 */
	public static void resetOldConversationPage(
			ConversationActivity conversationActivity) {
		if (conversationActivity==lastConversation){
			lastConversation=null;
		}
	}

	/**
	 * Stores a bitmap in the group or contact soft cache depending on the "g" suffix. Nothing is
	 * checked for null here.
	 */
	public static void updateContactImageInCache(final String contactID,Bitmap bm) {
		//update contact image cache
		if (contactID.endsWith("g")){
			if (groupImageCache!=null)synchronized (groupImageCache) {
				groupImageCache.put(contactID, new SoftReference<Bitmap>(bm));
			}
		}else{
			if (contactImageCache!=null)synchronized (contactImageCache) {
				contactImageCache.put(contactID, new SoftReference<Bitmap>(bm));
			}
		}
	}
	/**
	 * Decodes raw image bytes at thumbnail size and caches them. A null id or empty data does
	 * nothing.
	 */
	public static void updateContactImageInCache(String contactID,byte[] contactImage,Context context) {
		if (contactID==null||contactImage==null||contactImage.length==0)return;
		int smallrange = getDipConversion(context, DIP_SMALL_SIZE);
		updateContactImageInCache( contactID, decodeSampledBitmapFromFile(contactImage,smallrange,smallrange));
	}

	/**
	 * Decodes image bytes in two passes. The first reads only the dimensions, and the second
	 * decodes with a subsampling factor chosen from them. Running out of memory returns null
	 * instead of failing.
	 */
	public static Bitmap decodeSampledBitmapFromFile(byte[] data,int reqWidth, int reqHeight) {
		Bitmap decodeFile =null;
		// First decode with inJustDecodeBounds=true to check dimensions
		try{
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, BitmapFactory fills in outWidth and outHeight without
			// allocating pixels.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;

			// inSampleSize values above 1 shrink each side by about that factor. The decoder may
			// round the value down to a power of two.
			decodeFile = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}catch(OutOfMemoryError e){
			//just give up
			e.printStackTrace();
		}
		return decodeFile;
	}
	/**
	 * The file-path version of the same two-pass decode.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path,int reqWidth, int reqHeight) {
		Bitmap decodeFile =null;
		// First decode with inJustDecodeBounds=true to check dimensions
		try{
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;

			decodeFile = BitmapFactory.decodeFile(path, options);
		}catch(OutOfMemoryError e){
			//just give up
			e.printStackTrace();
		}
		return decodeFile;
	}

	/**
	 * Picks the subsampling factor from the shorter side, rounded. For example, a 1920 by 1080
	 * image with an 80 by 80 target gives 1080 / 80 = 13.5, rounded to 14. An image within the
	 * target in both dimensions keeps 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// The factor comes from the shorter side, so the decoded image covers the target on that
		// side and is larger on the other.
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float)height / (float)reqHeight);
			} else {
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}
		}
		return inSampleSize;
	}

	/**
	 * The content-URI version of the two-pass decode. It throws IOException when the stream cannot
	 * be opened.
	 */
	public static Bitmap decodeSampledBitmapFromFile(Uri photoUri,ContentResolver contentResolver,int reqWidth, int reqHeight) throws IOException {
		Bitmap decodeFile=null;
		// First decode with inJustDecodeBounds=true to check dimensions
		try{
			InputStream imageStream = contentResolver.openInputStream(photoUri);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(imageStream, null, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;

			// The bounds pass consumes the stream, so it is closed and reopened before the real
			// decode.
			imageStream.close();
			imageStream = contentResolver.openInputStream(photoUri);
			decodeFile = BitmapFactory.decodeStream(imageStream, null, options);
			imageStream.close();
		} catch(OutOfMemoryError e){
			//just give up
			e.printStackTrace();
		}

		return decodeFile;
	}

	/**
	 * Caches a bitmap under a non-blank id, in the group cache for ids ending in "g" and in the
	 * contact cache otherwise. Null or blank input is ignored.
	 */
	public static void addContactImageToCache(String contactID, Bitmap bitmap) {
		if (contactID==null || bitmap==null || contactID.trim().length()<=0)return;
		if (contactID.endsWith("g")){
			groupImageCache.put(contactID, new SoftReference<Bitmap>(bitmap));
		}else{
			contactImageCache.put(contactID, new SoftReference<Bitmap>(bitmap));
		}
	}

	/**
	 * Scales a bitmap to 150 by 150 with rounded corners for a notification icon. If BitmapUtils
	 * throws, the original bitmap is returned.
	 */
	public static Bitmap resizeBitmapForNotification(Bitmap bm){
		try{
			bm=BitmapUtils.resizeBitmapWithRoundedEdges(bm, 150, 150, 5f);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}
	
	/**
	 * On a background thread, marks a cached outgoing contact message as sent once its
	 * acknowledgement arrives, then refreshes the open conversation. Group conversations are not
	 * searched.
	 */
	public static void markAsSent(final String ackNum, final String contactID) {
		new Thread(new Runnable() {
			public void run() {
				if (contactConversations.containsKey(contactID)){
					synchronized(contactConversations) {
						try{
							ConversationCachedItem conv=contactConversations.get(contactID);
							// The search runs from the newest message down. Only a message still
							// in STATU_SENDING is changed, and its date becomes "Sent".
							for (int i = conv.conversationList.size() - 1; i>=0; i--) {
								ConversationItem item = conv.conversationList.get(i);
								if (!item.messageID.equals(ackNum))continue;
								if (item.statu == ConversationItem.STATU_SENDING){
									item.statu = ConversationItem.STATU_SENT;
									item.date="Sent";break;}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					try{
						lastConversation.requery();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * A one-entry cache for getDipConversion. resize holds the dp value last converted and
	 * lastSize its result.
	 */
	static int resize=-1;
	static int lastSize=-1;
	/**
	 * Converts dp to pixels for this display and keeps two thirds of the result. For example, 60
	 * dp at density 2.0 is 120 px, and 120 / 3 × 2 gives 80. Only the last dp value is cached, and
	 * a call with the same value reuses it whatever context is passed.
	 */
	public static int getDipConversion(Context context,int dipSize){

		if (lastSize==-1 || resize!=dipSize){
			lastSize = Math.round(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, dipSize, context
					.getResources().getDisplayMetrics())/3f*2);
			resize=dipSize;
		}
		return lastSize;
	}
}
