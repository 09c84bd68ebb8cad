// Stands in for jerklib.events.AwayEvent of the jerklib IRC library (served by no registry): a user
// we wrote to is away (reply 301).
package jerklib.events;

import jerklib.Session;

public class AwayEvent extends IRCEvent {

	private final String awayMessage;

	public AwayEvent(String rawEventData, Session session, String nick, String awayMessage) {
		super(Type.AWAY_EVENT, rawEventData, session, nick);
		this.awayMessage = awayMessage;
	}

	public String getAwayMessage() {
		return awayMessage;
	}
}
