// Part of the stand-in for the Facebook Android SDK (com.facebook, 3.0 pre-release, and com.facebook.android):
// not an SDK class. It answers the Graph calls the app makes from identities.json (on the class path beside
// this class) and keeps wall posts in memory; nothing leaves the machine. The signed-in identity is the one
// whose id the Java system property cnectd.fb.user names (default: the first in the file).
package com.facebook;

import android.os.Bundle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Identities {
	private static JSONArray identities;
	private static final Map<String, List<Bundle>> posts = new HashMap<String, List<Bundle>>();

	private static synchronized JSONArray identities() {
		if (identities == null) {
			try {
				InputStream in = Identities.class.getResourceAsStream("identities.json");
				identities = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
			} catch (Exception e) {
				throw new IllegalStateException("com/facebook/identities.json is not readable from the class path", e);
			}
		}
		return identities;
	}

	/**
	 * The identity that signs in: the one cnectd.fb.user names, or the first.
	 */
	public static JSONObject current() {
		String id = System.getProperty("cnectd.fb.user");
		for (int i = 0; i < identities().length(); i++) {
			JSONObject identity = identities().optJSONObject(i);
			if (id == null || id.equals(identity.optString("id"))) {
				return identity;
			}
		}
		throw new IllegalStateException("cnectd.fb.user names no identity in com/facebook/identities.json: " + id);
	}

	/**
	 * The identity an access token belongs to, or null.
	 */
	public static JSONObject byToken(String accessToken) {
		for (int i = 0; i < identities().length(); i++) {
			JSONObject identity = identities().optJSONObject(i);
			if (identity.optString("access_token").equals(accessToken)) {
				return identity;
			}
		}
		return null;
	}

	/**
	 * The posts made to this id's wall, oldest first (the live list; tests may clear it).
	 */
	public static synchronized List<Bundle> posts(String id) {
		List<Bundle> wall = posts.get(id);
		if (wall == null) {
			wall = Collections.synchronizedList(new ArrayList<Bundle>());
			posts.put(id, wall);
		}
		return wall;
	}

	/**
	 * The Graph answer to a call made as identity me: "me", "me/friends", and a POST to "me/feed" or
	 * "<id>/feed", which is kept and answered with the new post's id.
	 */
	public static JSONObject answer(JSONObject me, String graphPath, Bundle parameters, String httpMethod) {
		if (me == null) {
			throw new FacebookException("An active access token must be used to query information about the current user.");
		}
		try {
			if (httpMethod.equals("POST") && graphPath.endsWith("/feed")) {
				String id = graphPath.equals("me/feed") ? me.getString("id") : graphPath.substring(0, graphPath.indexOf('/'));
				List<Bundle> wall = posts(id);
				wall.add(new Bundle(parameters));
				// The new id joins the wall's id and its post count, whereas Graph gives the post
				// its own number after the underscore.
				return new JSONObject().put("id", id + "_" + wall.size());
			}
			if (httpMethod.equals("GET") && graphPath.equals("me")) {
				// Only id and name are answered, where Graph's me also returns the user's other
				// default fields.
				return new JSONObject().put("id", me.getString("id")).put("name", me.getString("name"));
			}
			if (httpMethod.equals("GET") && graphPath.equals("me/friends")) {
				JSONArray friends = me.getJSONArray("friends");
				JSONArray data = new JSONArray();
				for (int i = 0; i < friends.length(); i++) {
					JSONObject friend = new JSONObject(friends.getJSONObject(i).toString());
					// Graph names "installed" only for friends who have the app.
					if (!friend.optBoolean("installed")) {
						friend.remove("installed");
					}
					data.put(friend);
				}
				return new JSONObject().put("data", data);
			}
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
		throw new FacebookException("Unsupported request: " + httpMethod + " " + graphPath);
	}
}
