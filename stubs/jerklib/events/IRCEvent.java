// Stands in for jerklib.events.IRCEvent of the jerklib IRC library (served by no registry): one
// thing that happened on a Session. Listeners switch on getType() and cast to the event class.
package jerklib.events;

import jerklib.Session;

public class IRCEvent {

	/**
	 * Only the types this stub fires; jerklib's Type also has others, PART and MODE_EVENT among
	 * them.
	 */
	public enum Type {
		CONNECT_COMPLETE, CONNECTION_LOST, ERROR, MOTD, NICK_IN_USE, JOIN_COMPLETE, JOIN, NICK_LIST_EVENT, TOPIC, CHANNEL_MESSAGE,
		PRIVATE_MESSAGE, NOTICE, NICK_CHANGE, KICK_EVENT, QUIT, AWAY_EVENT
	}

	private final Type type;
	private final String rawEventData;
	private final Session session;
	private final String nick;

	/** nick is the user the line came from, where it came from one. */
	public IRCEvent(Type type, String rawEventData, Session session, String nick) {
		this.type = type;
		this.rawEventData = rawEventData;
		this.session = session;
		this.nick = nick;
	}

	public Type getType() {
		return type;
	}

	/** The line the server sent. */
	public String getRawEventData() {
		return rawEventData;
	}

	public Session getSession() {
		return session;
	}

	public String getNick() {
		return nick;
	}
}
