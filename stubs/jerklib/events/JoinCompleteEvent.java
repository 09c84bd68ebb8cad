// Stands in for jerklib.events.JoinCompleteEvent of the jerklib IRC library (served by no
// registry): we have joined a channel.
package jerklib.events;

import jerklib.Channel;
import jerklib.Session;

public class JoinCompleteEvent extends IRCEvent {

	private final Channel channel;

	public JoinCompleteEvent(String rawEventData, Session session, String nick, Channel channel) {
		super(Type.JOIN_COMPLETE, rawEventData, session, nick);
		this.channel = channel;
	}

	public Channel getChannel() {
		return channel;
	}
}
