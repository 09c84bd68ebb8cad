// Stands in for jerklib.events.NickInUseEvent of the jerklib IRC library (served by no registry):
// the server refused a nick as taken; the listener picks another with Session.changeNick.
package jerklib.events;

import jerklib.Session;

public class NickInUseEvent extends IRCEvent {

	public NickInUseEvent(String rawEventData, Session session, String inUseNick) {
		super(Type.NICK_IN_USE, rawEventData, session, inUseNick);
	}

	public String getInUseNick() {
		return getNick();
	}
}
