// Stands in for jerklib.ConnectionManager of the jerklib IRC library (served by no registry):
// opens Sessions, each connecting on a thread of its own.
package jerklib;

import java.util.ArrayList;
import java.util.List;

public class ConnectionManager {

	private final Profile profile;
	private final List<Session> sessions = new ArrayList<Session>();

	public ConnectionManager(Profile defaultProfile) {
		this.profile = defaultProfile;
	}

	/**
	 * Returns at once; the outcome arrives at the session's listeners as CONNECT_COMPLETE, or as
	 * CONNECTION_LOST when the server cannot be reached (and CONNECT_COMPLETE once a retry reaches it).
	 */
	public Session requestConnection(String hostName, int port) {
		final Session session = new Session(profile, hostName, port);
		sessions.add(session);
		// A thread per session here; jerklib drives every session from one networking loop.
		new Thread() {
			public void run() {
				session.connect(false);
			}
		}.start();
		return session;
	}

	public void quit(String quitMsg) {
		for (Session session : sessions) {
			session.close(quitMsg);
		}
		sessions.clear();
	}
}
