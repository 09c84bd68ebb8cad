/*
 * Exposes contacts, messages and notifications stored in a local SQLite database through content
 * URIs. Each incoming URI is classified by the static UriMatcher. Query, insert, update and delete
 * each hand their database work to the single-thread queryThread executor and block on the result,
 * so all database access runs one call at a time on that thread. The shared static DatabaseHelper
 * is built lazily by getOpenHelper, and its file name can be switched through the ALTDB_NAME
 * preference when the file cannot be opened. Writes notify the content resolver on the affected
 * URI so that cursors registered by query can refresh, and the static display-name helpers read
 * contacts back through this same provider.
 */
package mci.cnectd.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mci.cnectd.remote.ConnectionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CyvanixDataProvider extends ContentProvider {
	
	private static final String TAG = "CyvanixDataProvider";
	/**
	 * Process-wide holder set and read only through the three static accessors below; the
	 * provider's own query and write paths never touch it.
	 */
	private static JSONArray oldMessages;

	/**
	 * Used both to build the public URIs below and to register the matcher patterns, so the two
	 * always agree on the authority.
	 */
	public static final String AUTHORITY = "mci.cnectd";
		
	public static final Uri CONTACTS_URI =
	          Uri.parse("content://" + AUTHORITY + "/contacts");
	
	public static final Uri MESSAGES_URI =
	          Uri.parse("content://" + AUTHORITY + "/messages");
	
	public static final Uri NOTIFICATIONS_URI =
	          Uri.parse("content://" + AUTHORITY + "/notifications");

	// UriMatcher codes
	private static final int CONTACTS = 1;
	/**
	 * Match codes returned by sUriMatcher; query, insert, getType, delete and update each switch
	 * on them, and each method accepts a different subset.
	 */
	private static final int CONTACT_ID = 2;
	private static final int CONTACT_BY_TYPE = 3;
	private static final int MESSAGES = 4;
	private static final int MESSAGE_ID = 5;
	private static final int MESSAGES_BY_CONTACT = 6;
	private static final int CONTACT_TYPES = 7;
	private static final int CONTACT_BY_CONTACTID = 8;
	private static final int NOTIFICATIONS = 9;
	private static final int NOTIFICATION_MESSAGE_ID = 10;
	/**
	 * Built once in the static block; match returns one of the codes above, or NO_MATCH for any
	 * other path, which every method turns into IllegalArgumentException.
	 */
	private static final UriMatcher sUriMatcher;

	/**
	 * Shared by every provider instance and every static helper, so there is one open-helper per
	 * process; only getOpenHelper creates or replaces it.
	 */
	private static DatabaseHelper mHelper = null;
    /**
     * Default file name, used only while the preferences hold no ALTDB_NAME entry.
     */
    private static final String DATABASE_NAME = "cyvanix.db3";
    /**
     * Raising this makes an existing database run onUpgrade, which drops every table and its rows.
     */
    private static final int DATABASE_VERSION = 5;
    public static final String CONTACTS_TABLE_NAME = "Contacts";
    public static final String MESSAGES_TABLE_NAME = "Messages";
    public static final String NOTIFICATIONS_TABLE_NAME = "Notifications";
    
    /**
     * A single worker thread: every operation submits a task and then waits on get(), so calls
     * from different threads are serialized. A task running on this thread must not call query,
     * insert, update or delete here, because it would wait on itself.
     */
    public static final ExecutorService queryThread = Executors.newSingleThreadExecutor();
    
    static {
    	sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    	sUriMatcher.addURI(AUTHORITY, "contacts", CONTACTS);
    	// "#" matches only numeric segments, so contacts/type cannot fall into this pattern and
    	// reaches CONTACT_TYPES instead.
    	sUriMatcher.addURI(AUTHORITY, "contacts/#", CONTACT_ID);
    	// The wildcard segment is the type. For example, contacts/type/Group matches here with
    	// path segment 2 equal to Group.
    	sUriMatcher.addURI(AUTHORITY, "contacts/type/*", CONTACT_BY_TYPE);
    	sUriMatcher.addURI(AUTHORITY, "contacts/type", CONTACT_TYPES);
    	sUriMatcher.addURI(AUTHORITY, "messages", MESSAGES);
    	sUriMatcher.addURI(AUTHORITY, "messages/#", MESSAGE_ID);
    	sUriMatcher.addURI(AUTHORITY, "messages/contact/*", MESSAGES_BY_CONTACT);
    	// Takes a URL-encoded ContactID string rather than a numeric _id; the display-name helpers
    	// below build these URIs with URLEncoder.
    	sUriMatcher.addURI(AUTHORITY, "contactbycontactid/*", CONTACT_BY_CONTACTID);
    	sUriMatcher.addURI(AUTHORITY, "notifications", NOTIFICATIONS);
    	sUriMatcher.addURI(AUTHORITY, "notifications/#", NOTIFICATION_MESSAGE_ID);

    	mHelper = null;
    }

    /**
     * Returns without opening the database; the helper is built only on first use, inside a
     * queryThread task, through getOpenHelper with getContext().
     */
    @Override
    public boolean onCreate() {
        return true;
    }
    
    /**
     * Same effect as setOldMessages: both replace the shared reference with the given array, with
     * no copy made.
     */
    public static void StoreOldMessages(JSONArray msgs){
    	oldMessages = msgs;
    }
    
    public static JSONArray getOldMessages() {
    	return oldMessages;
    }
    
    public static void setOldMessages(JSONArray oldMessages) {
		CyvanixDataProvider.oldMessages = oldMessages;
	}
    
    /**
     * Builds the table and WHERE clause from the URI on the calling thread, then runs the query on
     * queryThread and waits for it. Single-row matches discard the caller's sortOrder, while list
     * matches supply a default order only when none was given. CONTACT_TYPES never touches the
     * database.
     */
    @Override
    public Cursor query(Uri uri, final String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String contactid = null;
        String Type;
        switch (sUriMatcher.match(uri)) {
            case CONTACTS:
                qb.setTables(CONTACTS_TABLE_NAME);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "ContactID";
                }
                break;
            case CONTACT_ID:
                qb.setTables(CONTACTS_TABLE_NAME);
    			// Path segment 1 is the numeric _id, which the "#" pattern guarantees; the decoded
    			// text is appended into the WHERE clause as is.
    			contactid = URLDecoder.decode(uri.getPathSegments().get(1));
                if(contactid.contains("'")){
                	contactid.replace("'", "\"");
                }
                qb.appendWhere(BaseColumns._ID + " = " + contactid);
    		sortOrder = null;
                break;
            case CONTACT_BY_TYPE:
             	// Segment 2 after contacts/type. The value Notifications, in any case, switches to
             	// the Notifications table ordered newest first and ignores the caller's order; any
             	// other value filters Contacts by ContactType.
             	Type = uri.getPathSegments().get(2);
            	if("Notifications".equalsIgnoreCase(Type)){
	                qb.setTables(NOTIFICATIONS_TABLE_NAME);
	        		sortOrder = "Timestamp desc";           		
            	}
            	else{
	                qb.setTables(CONTACTS_TABLE_NAME);
	        		qb.appendWhere("ContactType = ");
	        		// Quotes the value as a SQL string literal, so Group gives the clause
	        		// ContactType = 'Group'.
	        		qb.appendWhereEscapeString(Type);
	                if (TextUtils.isEmpty(sortOrder)) {
	                    sortOrder = "ContactID";
	                }
            	}
                break;
            case CONTACT_BY_CONTACTID:
                qb.setTables(CONTACTS_TABLE_NAME);
        		try {
        			// Reverses the URLEncoder.encode applied by the display-name helpers. For
        			// example, a segment a+b%2Fc decodes back to the ContactID a b/c.
        			contactid = URLDecoder.decode(
        					uri.getPathSegments().get(1), "UTF-8");
        		} catch (UnsupportedEncodingException e) {
        			e.printStackTrace();
        		}
                if(contactid.contains("'")){
                	contactid.replace("'", "\"");
                }
                qb.appendWhere("ContactID = ");
                qb.appendWhereEscapeString(contactid);
        		sortOrder = null;
                break;
            case CONTACT_TYPES:
            	MatrixCursor c = new MatrixCursor(new String[] {"ContactType", "DisplayName"});
            	c.addRow(new String[] {"Notifications", "Notifications"});
            	c.addRow(new String[] {"Contact", "Contacts"});
            	c.addRow(new String[] {"Group", "Groups"});
            	c.addRow(new String[] {"My Profile", "My Profile"});
            	return c;
            case MESSAGES:
            	qb.setTables(MESSAGES_TABLE_NAME);
                break;
            case MESSAGE_ID:
            	qb.setTables(MESSAGES_TABLE_NAME);
        		try {
                	contactid = uri.getPathSegments().get(1);
        			contactid = URLDecoder.decode(contactid, "UTF-8");
        		} catch (UnsupportedEncodingException e) {
        			e.printStackTrace();
        		}
                if(contactid.contains("'")){
                	contactid.replace("'", "\"");
                }
                qb.appendWhere(BaseColumns._ID + " = " + contactid);
        		sortOrder = null;
                break;
            case MESSAGES_BY_CONTACT:
            	qb.setTables(MESSAGES_TABLE_NAME);
                // Replaces any selection and arguments from the caller. Rows are filtered only by
                // the ContactID from segment 2, bound as an argument, and sorted by ascending
                // Timestamp unless an order was given.
                selection = "ContactID = ?";
                final String contactID = uri.getPathSegments().get(2);
                selectionArgs = new String[] {contactID};
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "Timestamp";
                }
                break;
            case NOTIFICATIONS:
	                qb.setTables(NOTIFICATIONS_TABLE_NAME);
                break;
            case NOTIFICATION_MESSAGE_ID:
                qb.setTables(NOTIFICATIONS_TABLE_NAME);
        		try {
					contactid = URLDecoder.decode(
							uri.getPathSegments().get(1), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
                if(contactid.contains("'")){
                	contactid.replace("'", "\"");
                }
                qb.appendWhere(BaseColumns._ID + " = " + contactid);
        		sortOrder = null;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Final copies are needed because the anonymous Callable can only capture final locals.
        final String order = sortOrder;
        final String finalSelection = selection;
        final String[] finalSelectionArgs = selectionArgs;
        Cursor c = null;
        try {
        	// get() blocks the calling thread until the worker has run the query. Interrupts and
        	// task failures are only printed here.
        	c = queryThread.submit(new Callable<Cursor>() {
	        		 public Cursor call() throws Exception {
				     // getContext() supplies the context used if this is the first call that
				     // builds the helper.
				     SQLiteDatabase db = getOpenHelper(getContext()).getReadableDatabase();
				     return qb.query(db, projection, finalSelection, finalSelectionArgs, null, null, order);
	        		 }
        	}).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
        // Registers the cursor with the resolver for this URI, so that notifyChange calls from the
        // write methods can tell the cursor's observers that its data changed.
        c.setNotificationUri(getContext().getContentResolver(), uri);
	    return c;
    }
    
    /**
     * Stores a new file name under ALTDB_NAME and resets the Timestamp preference to "0". With a
     * clock value of 1000 the name becomes cyvanix.db31000.db3. commit() writes synchronously, so
     * a DatabaseHelper built right after opens the new file.
     */
    protected static void recreateDBFile(Context context){
		SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ALTDB_NAME", DATABASE_NAME+System.currentTimeMillis()+".db3");
		editor.putString("Timestamp", "0");
		editor.commit();
    }
    
    /**
     * Only three match codes have a MIME type: the two single-contact routes are items and a
     * conversation is a directory. Every other URI, including the collection URIs, throws.
     */
    @Override
    public String getType(Uri uri) {
        String returnType;
        switch (sUriMatcher.match(uri)) {
	        case CONTACT_ID:
	            returnType = "vnd.android.cursor.item/vnd.cyvanix.contact";
	            break;
	        case CONTACT_BY_CONTACTID:
	            returnType = "vnd.android.cursor.item/vnd.cyvanix.contact";
	            break;
	        case MESSAGES_BY_CONTACT:
	            returnType = "vnd.android.cursor.dir/vnd.cyvanix.conversation";
	            break;
	        default:
	            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return returnType;
    }
    
    /**
     * Works as an upsert keyed on ContactID for contacts or MessageID for messages and
     * notifications. It first updates the row whose key equals the value in the given values and
     * inserts only if no row changed. It returns the collection URI with that row's _id appended,
     * or null when the task fails.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
    	
        String Table = null;
        Uri returnURI = null;
        String PK = null;

        if(sUriMatcher.match(uri) == CONTACTS){
        	Table = CyvanixDataProvider.CONTACTS_TABLE_NAME;
        	returnURI = CyvanixDataProvider.CONTACTS_URI;
        	PK = "ContactID";
        }
        else if(sUriMatcher.match(uri) == MESSAGES){
        	Table = CyvanixDataProvider.MESSAGES_TABLE_NAME;
        	returnURI = CyvanixDataProvider.MESSAGES_URI;
        	PK = "MessageID";
        }
        else if(sUriMatcher.match(uri) == NOTIFICATIONS){
        	Table = CyvanixDataProvider.NOTIFICATIONS_TABLE_NAME;
        	returnURI = CyvanixDataProvider.NOTIFICATIONS_URI;
        	PK = "MessageID";
        }
        
        if(Table == null){
            throw new IllegalArgumentException("Unknown URI " + uri);        	
        }
        
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        
        // Only logs: an entry with MessageJSON but no Timestamp is still written, after every key
        // and value has been dumped to the error log.
        if(!values.containsKey("Timestamp") && values.containsKey("MessageJSON")){
	    	Log.e(TAG, "Table Entry does not contain a timestamp:"+values.toString());
	    	Set<Map.Entry<String, Object>> keys = values.valueSet();
	    	Iterator<Map.Entry<String, Object>> Iter = keys.iterator();
	    	while(Iter.hasNext()){
	    		Map.Entry<String, Object> entry = Iter.next();
	    		Log.e(TAG, entry.getKey()+":"+entry.getValue());
	    	}
        }
        
        Uri insertUri = null;
        try {
        	final String tableName = Table;
        	final ContentValues contentValues = values;
        	final String keyColumn = PK;
        	final Uri baseUri = returnURI;
        	insertUri = queryThread.submit(new Callable<Uri>() {
     			 public Uri call() throws Exception {
					 SQLiteDatabase db = getOpenHelper(getContext()).getWritableDatabase();
		        	 long rowId = 0;		        	 
	        		 // update returns the number of rows changed, so 0 means no row has this key
	        		 // value yet and a new row is inserted instead.
	        		 if(db.update(tableName, contentValues, keyColumn+"=?", new String[] {contentValues.getAsString(keyColumn)}) == 0)
	        		 {
	    				 // SQLiteDatabase.insert returns -1 on failure, which fails the rowId
	    				 // check below and leads to the SQLException.
	    				 rowId = db.insert(tableName, null, contentValues);
	        		 }
	        		 else{
	        			 // the entry already existed, look up its row id
	        			 Cursor cur = db.query(tableName, new String[]{BaseColumns._ID}, keyColumn+"=?", new String[] {contentValues.getAsString(keyColumn)}, null, null, null);
	        			 // The key columns are UNIQUE in the schema, so at most one row matches,
	        			 // and its _id becomes the returned id.
	        			 cur.moveToFirst();
	        			 rowId = cur.getLong(0);
	        			 cur.close();
	        		 }
	        		 
	        		 if (rowId >= 0) {
	        			 Uri insertUri = ContentUris.withAppendedId(baseUri, rowId);
	        			 // Notifies on the item URI, for example contacts/7, rather than on the
	        			 // URI the caller passed in.
	        			 getContext().getContentResolver().notifyChange(insertUri, null);
	        			 return insertUri;
	        		 }
        		 
	                 // Thrown inside the task, so get() raises ExecutionException, which is
	                 // printed, and insert returns null.
	                 throw new SQLException("Failed to insert row into " + uri);
     			 }
     		}).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

        return insertUri;
    }
    
    /**
     * Deletes from the table picked by the collection URI using the caller's where clause; a null
     * where removes every row of that table. It notifies on the given URI even when nothing was
     * deleted, and returns 0 when the task fails, including for an unknown URI.
     */
    @Override
    public int delete(final Uri uri, final String where, final String[] whereArgs) {
    	int count = 0;
    	try {
        	count = queryThread.submit(new Callable<Integer>() {
     				public Integer call() throws Exception {
     					SQLiteDatabase db = getOpenHelper(getContext()).getWritableDatabase();
						int count = 0;
        		        switch (sUriMatcher.match(uri)) {
        		        case CONTACTS:
        		        	count = db.delete(CONTACTS_TABLE_NAME, where, whereArgs);
        		            break;
        		        case MESSAGES:
        		        	count = db.delete(MESSAGES_TABLE_NAME, where, whereArgs);
        		            break;
        		        case NOTIFICATIONS:
        		        	count = db.delete(NOTIFICATIONS_TABLE_NAME, where, whereArgs);
        		            break;
        		        default:
        		            throw new IllegalArgumentException("Unknown URI " + uri);
        		        }
		                getContext().getContentResolver().notifyChange(uri, null);
        				return count;
     				}
     		}).get();
    	} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
        return count;
    }

    /**
     * Only Contacts and Messages can be updated. A notifications URI throws inside the task, which
     * surfaces as an ExecutionException and a returned count of 0.
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String where, final String[] whereArgs) {
    	int count = 0;
    	
    	try {
        	count = queryThread.submit(new Callable<Integer>() {
     				public Integer call() throws Exception {
     					SQLiteDatabase db = getOpenHelper(getContext()).getWritableDatabase();
     					int count = 0;
        		        switch (sUriMatcher.match(uri)) {
        		        case CONTACTS:
        		            count = db.update(CONTACTS_TABLE_NAME, values, where, whereArgs);
        		            break;
        		        case MESSAGES:
        		            count = db.update(MESSAGES_TABLE_NAME, values, where, whereArgs);
        		            break;
        		        default:
        		            throw new IllegalArgumentException("Unknown URI " + uri);
        		        }
		                getContext().getContentResolver().notifyChange(uri, null);
        		        return count;
     				}
     		}).get();
    	} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
        return count;
    }
    
    /**
     * Looks up a contact by numeric _id through the contacts/# route. Id 0 skips the query and
     * returns null, as does an id with no matching row. A null DisplayName falls back to the
     * ContactID column.
     */
    public static String GetDisplayNameForContact(Context context, long id){
        Uri contacturi;
        contacturi = Uri.parse("content://"+CyvanixDataProvider.AUTHORITY+"/contacts/"+id);
        
        String DisplayName = null;
		if(id != 0){
	        Cursor cursor = context.getContentResolver().query(contacturi, new String[] {"DisplayName", "ContactID"}, null, null, null);
	        if(cursor.moveToFirst()){
		        DisplayName = cursor.getString(0);
		        if(DisplayName == null){
		        	DisplayName = cursor.getString(1);
		        }
	        }
	        cursor.close();
		}
		
		return DisplayName;
    }
    
    /**
     * Retrieves the display name for the given ContactID.
     * Returns "Unknown" for a missing or blank ContactID and the ContactID itself if no contact is found.
     */
    public static String GetDisplayNameForContactID(Context context, String ContactID){
    	String DisplayName = "Unknown";
    	if(ContactID != null){
    		if(ContactID.trim().length() != 0){
		        Uri contacturi = null;
				try {
					// Encoding keeps an ID that holds spaces or slashes within one path segment,
					// which the CONTACT_BY_CONTACTID branch of query decodes back.
					contacturi = Uri.parse("content://"+CyvanixDataProvider.AUTHORITY+"/contactbycontactid/"+URLEncoder.encode(ContactID, "UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
		        
		        Cursor cursor = context.getContentResolver().query(contacturi, new String[] {"DisplayName", "ContactID"}, null, null, null);
		        // An unknown ID is returned as is, so ID abc with no matching row yields abc. A
		        // blank or null ID never reaches the query and yields "Unknown".
		        if(cursor.getCount() == 0){
		        	cursor.close();
		        	DisplayName = ContactID;
		        }
		        else{
			        cursor.moveToFirst();
			        DisplayName = cursor.getString(0);
			        if(DisplayName == null){
			        	DisplayName = cursor.getString(1);
			        }
			        cursor.close();
		        }
    		}
    	}
    	
		return DisplayName;
    }
        
    /**
     * Retrieves the display name for the given ContactID from the DisplayName field of the stored ContactJSON.
     * Returns the ContactID itself if no contact is found or the name can't be read.
     */
    public static String GetDisplayNameForContactIDFromJSON(Context context, String ContactID){
    	// Starts as the ContactID so that a contact with no row returns the ID itself.
    	String DisplayName = ContactID;
        Uri contacturi = null;
		try {
			contacturi = Uri.parse("content://"+CyvanixDataProvider.AUTHORITY+"/contactbycontactid/"+URLEncoder.encode(ContactID, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
        
        Cursor cursor = context.getContentResolver().query(contacturi, new String[] {"ContactJSON", "ContactID"}, null, null, null);
        if(cursor.getCount() == 0){
        	cursor.close();
        }
        else{
	        cursor.moveToFirst();
	        // DisplayName first holds the raw ContactJSON text, which is then parsed below.
	        DisplayName = cursor.getString(0);
	        if(DisplayName == null){
	        	DisplayName = cursor.getString(1);
	        }
	        else{
	        	try {
					JSONObject j = new JSONObject(DisplayName);
					// Falls back to the ContactID column when the JSON lacks the key. For example,
					// {"DisplayName":"Ann"} gives Ann, while {} gives the ContactID.
					DisplayName = j.optString("DisplayName", cursor.getString(1));
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i(TAG, e.toString());
					Log.i(TAG, e.getMessage());
					DisplayName = cursor.getString(1);
				}
	        }
	        cursor.close();
        }
		return DisplayName;
    }
    
    /**
     * Database helper
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	
    	/**
    	 * Kept so that onCreate and onUpgrade can read and write the preferences and pass a
    	 * context to forceSync.
    	 */
    	Context mContext;
    	
        DatabaseHelper(Context context) {
            // The file name comes from ALTDB_NAME when present, so after recreateDBFile a newly
            // built helper opens a different file from the default.
            super(context, context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE).getString("ALTDB_NAME", DATABASE_NAME), null, DATABASE_VERSION);
        	mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // ContactID and MessageID are UNIQUE, which the upsert in insert relies on to find
            // exactly one existing row.
            db.execSQL("CREATE TABLE " + CONTACTS_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ContactID TEXT UNIQUE," +
                "ContactType TEXT," +
                "ContactJSON TEXT," +
                "Timestamp INTEGER," +
                "DisplayName TEXT," +
                "ContactImage TEXT," +
                "HasNewMessages TEXT, LastMessage TEXT, LastMessageTimestamp INTEGER" +                
                ");");
            db.execSQL("CREATE TABLE " + MESSAGES_TABLE_NAME + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "MessageID TEXT UNIQUE," +
                    "ContactID TEXT," +
                    "MessageJSON TEXT," +
                    "Timestamp INTEGER," +
                    "MessageImage TEXT" +                
                    ");");
            db.execSQL("CREATE TABLE " + NOTIFICATIONS_TABLE_NAME + " (" +
            		"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            		"MessageID TEXT UNIQUE," +
            		"MessageJSON TEXT," +
            		"Timestamp INTEGER, " +
            		"MessageType TEXT," +
            		"ContactID TEXT" +
            		");");
            
            // ALTDB_NAME is written only by recreateDBFile, so its presence means this file
            // replaced one that could not be opened. A notification row of MessageType 201 is then
            // seeded telling the user the database was recreated, with the current milliseconds as
            // its MessageID and Timestamp.
            if(mContext.getSharedPreferences("cyvanix", Context.MODE_PRIVATE).contains("ALTDB_NAME")){
            	long msgID = System.currentTimeMillis();
                db.execSQL("INSERT INTO Notifications(MessageID ,MessageJSON ,Timestamp ,MessageType ,ContactID) VALUES ('"+msgID+"','{\"Message\":\"There was a problem with accessing the cyvanix database on your device and it had to be recreated. If this problem persists please uninstall and reinstall cyvanix. Thank you from Cyvanix Support\",\"Timestamp\":"+msgID+",\"MessageID\":\""+msgID+"\",\"MessageType\":201,\"FromUser\":\"0\",\"ToContact\":\"0\",\"CharacterSet\":\"UTF-8\",\"encrypted\":false}',"+msgID+",'201','0')");
            }
        }

        /**
         * Any version change discards all stored data: the three tables are dropped and rebuilt,
         * the Timestamp preference is reset to "0", and ConnectionManager.forceSync is then called
         * with the stored context.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            
        	db.execSQL("DROP TABLE IF EXISTS Contacts");
            db.execSQL("DROP TABLE IF EXISTS Messages");
            db.execSQL("DROP TABLE IF EXISTS Notifications");
            onCreate(db);
            
			SharedPreferences settings = mContext.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("Timestamp", "0");
			editor.commit();
			ConnectionManager.forceSync(mContext);
        }
    }
    
    /**
     * Returns the shared helper, building it on the first call. If construction fails with "unable
     * to open database file", a new file name is stored through recreateDBFile and one more helper
     * is built; any other SQLiteException is rethrown. Within this class it is called only from
     * queryThread tasks, so those calls run one at a time.
     */
    public static SQLiteOpenHelper getOpenHelper(Context ApplicationContext){
    	try{
	    	if(mHelper == null){
		    	mHelper = new DatabaseHelper(ApplicationContext);
	    	}
    	}
    	catch(SQLiteException e){
    		if(e.getMessage().toLowerCase().contains("unable to open database file")){
    			recreateDBFile(ApplicationContext);
    	    	mHelper = null;
    	    	
    	    	if(mHelper == null){
    		    	mHelper = new DatabaseHelper(ApplicationContext);
    	    	}
    		}
    		else{
    			throw e;
    		}
    	}
    	
    	return mHelper;
    }
    
}
