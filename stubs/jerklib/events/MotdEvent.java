// Stands in for jerklib.events.MotdEvent of the jerklib IRC library (served by no registry): one
// line of the server's message of the day (its start, body and end lines).
package jerklib.events;

import jerklib.Session;

public class MotdEvent extends IRCEvent {

	private final String motdLine;

	public MotdEvent(String rawEventData, Session session, String motdLine) {
		super(Type.MOTD, rawEventData, session, null);
		this.motdLine = motdLine;
	}

	public String getMotdLine() {
		return motdLine;
	}
}
