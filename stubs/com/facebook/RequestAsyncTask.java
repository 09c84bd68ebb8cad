// Stands in for the Facebook Android SDK's com.facebook.RequestAsyncTask (3.0 pre-release API), as the app
// uses it: the requests are answered in memory, so they run later on the main thread, where the real task
// delivers its callbacks.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	public RequestAsyncTask execute() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (Request request : requests) {
					request.executeAndWait();
				}
			}
		});
		return this;
	}
}
