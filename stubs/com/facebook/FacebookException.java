// Stands in for the Facebook Android SDK's com.facebook.FacebookException (3.0 pre-release API), as the app uses it.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
