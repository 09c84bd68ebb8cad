/*
 * Static entry points for message delivery and key lookup. Both push checks return false, so
 * callers fall back to timed syncs started here and to sending messages over HTTP themselves.
 */
package mci.cnectd.PushService;

import android.content.Context;

import com.cyvanix.android.utils.Common;

import mci.cnectd.db.EncodeKeyPOJO;
import mci.cnectd.remote.ConnectionManager;

/**
 * The push side of messaging. The push channel (Constants.PUSH_SERVER) has no server that can be
 * had, so the app always runs in timed mode: new messages are fetched by timed syncs.
 */
public class PushService {

	/**
	 * @return the user's message encryption key (pref "encryptkey"), or null when encryption is off
	 */
	public static EncodeKeyPOJO getEncryptKey(Context context) {
		// Delegates entirely to Common; nothing is cached in this class.
		return Common.getEncryptKey(context);
	}

	/**
	 * @return false: there is no push link, so syncs are timed
	 */
	public static boolean isNotTimedService() {
		// Callers that branch on this always take the timed-sync path.
		return false;
	}

	/**
	 * Syncs again after ConnectionManager.TIMED_SYNC_DELAY; a sync that brings messages starts the next.
	 */
	public static void startTimedService(Context context) {
		// Schedules one sync after the delay; repetition depends on each sync starting the next.
		ConnectionManager.doTimedSync(context, ConnectionManager.TIMED_SYNC_DELAY);
	}

	/**
	 * @return false: the push channel's server cannot be had, so the message is not taken here and
	 *         SendMessageBackgroundTask sends it over HTTP instead
	 */
	public static boolean sendMessage(Context context, String messageID, String message, String toContact, String displayName) {
		// Every argument is ignored and nothing is sent.
		return false;
	}
}
