// Stands in for the Facebook Android SDK's legacy com.facebook.android.DialogError, as the app uses it (the
// stand-in's sign-in never fails, so none is made).
package com.facebook.android;

public class DialogError extends Throwable {
}
