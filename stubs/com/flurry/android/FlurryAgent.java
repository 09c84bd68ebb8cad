// Stands in for Flurry analytics' FlurryAgent (com.flurry.android): no analytics service is reachable, so
// each call only logs what it was given and changes nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		// The apiKey is dropped here, while the real agent starts its session under that key.
		Log.d(TAG, "onStartSession " + context);
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession " + context);
	}

	public static void setAge(int age) {
		Log.d(TAG, "setAge " + age);
	}

	public static void setGender(byte gender) {
		Log.d(TAG, "setGender " + gender);
	}

	public static void setUserId(String userId) {
		Log.d(TAG, "setUserId " + userId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, "logEvent " + eventId + " " + parameters);
	}
}
