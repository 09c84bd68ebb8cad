// Stands in for the Facebook Android SDK's com.facebook.SessionState (3.0 pre-release API), as the app uses it.
package com.facebook;

public enum SessionState {
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED
}
