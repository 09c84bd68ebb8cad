// Stands in for jerklib.events.ErrorEvent of the jerklib IRC library (served by no registry): an
// error reply (numerics 400-599) from the server; getRawEventData() is its line.
package jerklib.events;

import jerklib.Session;

public class ErrorEvent extends IRCEvent {

	/**
	 * Every error here is a numeric reply; jerklib's ErrorEvent also has getErrorType().
	 */
	public ErrorEvent(String rawEventData, Session session) {
		super(Type.ERROR, rawEventData, session, null);
	}
}
