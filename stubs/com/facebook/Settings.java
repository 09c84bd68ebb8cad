// Stands in for the Facebook Android SDK's com.facebook.Settings (3.0 pre-release API), as the app uses it.
package com.facebook;

public final class Settings {
	/**
	 * The stand-in sends no requests, so there is nothing to log.
	 */
	public static void addLoggingBehavior(LoggingBehaviors behavior) {
	}
}
