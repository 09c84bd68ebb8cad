// Stands in for the Facebook Android SDK's com.facebook.HttpMethod (3.0 pre-release API), as the app uses it.
package com.facebook;

public enum HttpMethod {
	GET, POST
}
