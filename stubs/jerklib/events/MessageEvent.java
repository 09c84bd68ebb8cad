// Stands in for jerklib.events.MessageEvent of the jerklib IRC library (served by no registry): a
// line said in a channel (CHANNEL_MESSAGE) or to us alone (PRIVATE_MESSAGE, no channel).
package jerklib.events;

import jerklib.Channel;
import jerklib.Session;

public class MessageEvent extends IRCEvent {

	private final String message;
	private final Channel channel;

	public MessageEvent(Type type, String rawEventData, Session session, String nick, String message, Channel channel) {
		super(type, rawEventData, session, nick);
		this.message = message;
		this.channel = channel;
	}

	public String getMessage() {
		return message;
	}

	public Channel getChannel() {
		return channel;
	}
}
