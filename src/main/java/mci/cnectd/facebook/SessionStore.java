/*
 * save writes the access token and its expiry time into the private "facebook-session" preferences
 * file. restore reads both back into a Facebook object and lets that object decide whether the
 * session is still valid.
 */
package mci.cnectd.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps a Facebook session's access token and expiry in SharedPreferences, so a later start can
 * reuse it without signing in again.
 */
public class SessionStore {
	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		// commit writes synchronously and its result is returned, so false means the values were
		// not stored.
		return editor.commit();
	}

	/**
	 * @return true if a saved session that is still valid was loaded into session
	 */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// A missing token loads as null and a missing expiry as 0, so with nothing saved the
		// session is still overwritten and restore returns whatever isSessionValid reports for
		// those values.
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}
}
