// Stands in for the Facebook Android SDK's com.facebook.Session (3.0 pre-release API), as the app uses it:
// a sign-in stand-in. Opening signs in the identity Identities.current() names at once (no login screen);
// reauthorizing adds the asked permissions. Each state change is posted to the main thread for every
// registered callback, as the real Session does. A test may have the next reauthorization declined.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Session {
	private static final String SAVED_TOKEN = "com.facebook.Session.token";
	private static final String SAVED_PERMISSIONS = "com.facebook.Session.permissions";
	private static Session activeSession;
	/**
	 * Set by a test: the next reauthorization is declined, as when the user cancels Facebook's permission
	 * screen. The session keeps its state and permissions, and its callbacks get an exception.
	 */
	public static boolean declineNextReauthorization;

	private SessionState state = SessionState.CREATED;
	private ArrayList<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	JSONObject identity;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class ReauthorizeRequest {
		private final List<String> permissions;
		private StatusCallback callback;

		public ReauthorizeRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public ReauthorizeRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * No screen is started, so there is no result to tell apart.
		 */
		public ReauthorizeRequest setRequestCode(int requestCode) {
			return this;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * The open session saveSession kept in the bundle, or null.
	 */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		String token = bundle.getString(SAVED_TOKEN);
		if (token == null) {
			return null;
		}
		Session session = new Session(context);
		session.identity = Identities.byToken(token);
		session.permissions = bundle.getStringArrayList(SAVED_PERMISSIONS);
		session.state = SessionState.OPENED;
		session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && session.isOpened()) {
			bundle.putString(SAVED_TOKEN, session.getAccessToken());
			bundle.putStringArrayList(SAVED_PERMISSIONS, session.permissions);
		}
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		}
		return session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public void openForRead(OpenRequest request) {
		addCallback(request.callback);
		identity = Identities.current();
		permissions = new ArrayList<String>(request.permissions);
		change(SessionState.OPENED, null);
	}

	public void reauthorizeForRead(ReauthorizeRequest request) {
		reauthorize(request);
	}

	public void reauthorizeForPublish(ReauthorizeRequest request) {
		reauthorize(request);
	}

	private void reauthorize(ReauthorizeRequest request) {
		addCallback(request.callback);
		if (declineNextReauthorization) {
			declineNextReauthorization = false;
			change(state, new FacebookException("User canceled operation."));
			return;
		}
		for (String permission : request.permissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		change(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	public void closeAndClearTokenInformation() {
		identity = null;
		permissions = new ArrayList<String>();
		change(SessionState.CLOSED, null);
	}

	public synchronized void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public synchronized void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * Sign-in finishes at once, so no screen reports back.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public String getAccessToken() {
		return identity == null ? null : identity.optString("access_token");
	}

	public List<String> getPermissions() {
		return permissions;
	}

	private synchronized void change(final SessionState newState, final Exception exception) {
		state = newState;
		for (final StatusCallback callback : callbacks) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callback.call(Session.this, newState, exception);
				}
			});
		}
	}
}
