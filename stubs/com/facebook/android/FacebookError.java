// Stands in for the Facebook Android SDK's legacy com.facebook.android.FacebookError, as the app uses it (the
// stand-in's sign-in never fails, so none is made).
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
