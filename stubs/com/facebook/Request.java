// Stands in for the Facebook Android SDK's com.facebook.Request (3.0 pre-release API), as the app uses it:
// requests are answered by Identities as the session's identity; callbacks run on the thread that executes
// the request (the main thread for executeBatchAsync).
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Unlike the SDK's Request, which sends the call to the Graph API over HTTP, this one asks
 * Identities for the answer in memory, passing null as the identity when the session is missing or
 * not opened; a FacebookException from that answer becomes the Response's error instead of
 * propagating.
 */
public class Request {
	private final Session session;
	private final String graphPath;
	private Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				GraphObject me = response.getGraphObject();
				callback.onCompleted(me == null ? null : new GraphUser(me.getInnerJSONObject()), response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				List<GraphUser> users = null;
				if (response.getGraphObject() != null) {
					users = new ArrayList<GraphUser>();
					JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						users.add(new GraphUser(data.optJSONObject(i)));
					}
				}
				callback.onCompleted(users, response);
			}
		});
	}

	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		RequestAsyncTask task = new RequestAsyncTask(requests);
		task.execute();
		return task;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public Response executeAndWait() {
		Response response;
		try {
			response = new Response(new GraphObject(Identities.answer(session != null && session.isOpened() ? session.identity : null,
					graphPath, parameters, httpMethod.name())), null);
		} catch (FacebookException e) {
			response = new Response(null, e);
		}
		if (callback != null) {
			callback.onCompleted(response);
		}
		return response;
	}
}
