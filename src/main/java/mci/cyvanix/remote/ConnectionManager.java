package mci.cyvanix.remote;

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

public class ConnectionManager {

	public static final String HOST = "http://live.linkora.example/linkora3EA-war/";
	public static final String BUILD = "$LastChangedRevision: 820 $";
	public static final String VERSION = "3.5.1";
	private static final String CONNECTION_ERROR_MESSAGE = "Error transferring data with the Linkora servers.";
    private static ArrayList<String> conversationsToDelete;
    private static Timer syncTimer;
    public static final int TIMED_SYNC_DELAY = 5 * 1000;
    private static Thread syncThread;

    public static final String SYNC_QUERYFBLOGIN = "QFBL";
    public static final String SYNC_SUCCESS = "SS";
	public static final String SYNC_FAIL = "SF";
	public static final String NEW_MESGS = "NMSGS";
	public static final String NEW_GROUP_MESGS = "NGMSGS";
	public static final String CONTACT_UPDATE = "CONTACT_UPDATE";

    private static final String TAG = "cyvanix";
	private static final String COOKIE_I_WAS_LOOKING_FOR = "JSESSIONID";
	private static final SimpleDateFormat sdfS = new SimpleDateFormat("dd/MM/yyyy,HH:mm:ss");
    private static ProgressDialog initSyncPG;
    private static String lastRegID;

	/**
	 * Callbacks which have been registered to receive remote updates.
	 */
	private static final List<SoftReference<RemoteUpdateCallback>> registeredCallbacks = Collections
			.synchronizedList(new ArrayList<SoftReference<RemoteUpdateCallback>>());

    private static Cookie sessionCookie;
    private static CookieSpecBase cookieSpecBase = new BrowserCompatSpec();
	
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

	public static void storecookies(HttpResponse resp) {

		Header[] headers = resp.getAllHeaders();

		CookieOrigin cookieOrigin = new CookieOrigin(HOST, 8080, "", false);

		for (Header header : headers) {
			try {
				List<Cookie> cookies = cookieSpecBase.parse(header, cookieOrigin);

				for (Cookie cook : cookies) {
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
	static boolean SyncWhenDone = false;
	public static boolean AlreadySyncing = false;
	public static final String NOT_SYNCING = "NS";
	public static final String SYNCING = "S";

    public static String getSyncState(Context context) {
        SharedPreferences settings = context.getSharedPreferences("cyvanix",
                Context.MODE_PRIVATE);
		String SyncState = settings.getString("SyncState", NOT_SYNCING);

		return SyncState;
    }

    public static synchronized void setSyncState(Context context, String SyncState) {
        SharedPreferences settings = context.getSharedPreferences("cyvanix",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

		editor.putString("SyncState", SyncState);

        editor.commit();
	}

	private static long lastRun = 0;

	public static String Platform = "Android";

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

}
