// Stands in for the Facebook Android SDK's com.facebook.LoggingBehaviors (3.0 pre-release API), as the app uses it.
package com.facebook;

public enum LoggingBehaviors {
	REQUESTS
}
