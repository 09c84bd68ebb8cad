// Stands in for jerklib.events.NickChangeEvent of the jerklib IRC library (served by no registry):
// a user (or we) took another nick.
package jerklib.events;

import jerklib.Session;

public class NickChangeEvent extends IRCEvent {

	private final String newNick;

	public NickChangeEvent(String rawEventData, Session session, String oldNick, String newNick) {
		super(Type.NICK_CHANGE, rawEventData, session, oldNick);
		this.newNick = newNick;
	}

	public String getOldNick() {
		return getNick();
	}

	public String getNewNick() {
		return newNick;
	}
}
