// Stands in for the Facebook Android SDK's legacy com.facebook.android.Facebook, as the app uses it: a
// sign-in stand-in. authorize signs in the identity com.facebook.Identities.current() names at once (no
// login dialog); requests are answered in memory as the identity the access token belongs to, and posts
// are kept there (Identities.posts); nothing leaves the machine.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Identities;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class Facebook {
	private static final long EXPIRES_IN = 60L * 24 * 60 * 60;
	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		// Permissions and activityCode are ignored, and the listener runs before authorize
		// returns; the real authorize asks for those permissions and reports through
		// authorizeCallback.
		accessToken = Identities.current().optString("access_token");
		accessExpires = System.currentTimeMillis() + EXPIRES_IN * 1000;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		listener.onComplete(values);
	}

	/**
	 * authorize finishes at once, so no screen reports back.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * The old REST call; the app makes only "status.set", a post to the user's own wall.
	 */
	public String request(Bundle parameters) throws MalformedURLException, IOException {
		// The method parameter is neither read nor needed and every call posts to me/feed, whereas
		// the real call throws IllegalArgumentException without it.
		return request("me/feed", parameters, "POST");
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/**
	 * The answer's JSON text; a failure is answered, as Graph does, with an error object.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws FileNotFoundException, MalformedURLException, IOException {
		try {
			return Identities.answer(Identities.byToken(accessToken), graphPath, parameters, httpMethod).toString();
		} catch (FacebookException e) {
			return "{\"error\":{\"message\":" + JSONObject.quote(e.getMessage()) + "}}";
		}
	}
}
