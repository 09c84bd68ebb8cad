// Stands in for jerklib.events.ConnectionLostEvent of the jerklib IRC library (served by no
// registry): the server could not be reached, refused the login, or the connection broke.
package jerklib.events;

import jerklib.Session;

public class ConnectionLostEvent extends IRCEvent {

	private final Exception exception;

	public ConnectionLostEvent(Session session, Exception exception) {
		super(Type.CONNECTION_LOST, String.valueOf(exception), session, null);
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}
}
