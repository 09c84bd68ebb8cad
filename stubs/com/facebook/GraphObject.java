// Stands in for the Facebook Android SDK's GraphObject (3.0 pre-release API), as the app uses it: a Graph
// answer around its JSON.
package com.facebook;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject json;

	GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}

	public Object getProperty(String propertyName) {
		return json.opt(propertyName);
	}
}
