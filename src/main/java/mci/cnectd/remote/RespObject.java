/*
 * An immutable pair of an HTTP status code and body text, set once in the constructor; the body is
 * whatever the caller passed, including null.
 */
package mci.cnectd.remote;

/**
 * An HTTP reply: its status code and its body.
 */
public class RespObject {
	private final int responseCode;
	private final String response;

	public RespObject(int responseCode, String response) {
		this.responseCode = responseCode;
		this.response = response;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}
}
