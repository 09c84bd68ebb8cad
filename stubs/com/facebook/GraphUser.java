// Stands in for the Facebook Android SDK's com.facebook.GraphUser (3.0 pre-release API), as the app uses it.
package com.facebook;

import org.json.JSONObject;

public class GraphUser extends GraphObject {
	GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return getInnerJSONObject().optString("id", null);
	}

	public String getName() {
		return getInnerJSONObject().optString("name", null);
	}
}
