// Stands in for jerklib.events.JoinEvent of the jerklib IRC library (served by no registry):
// another user joined a channel we are in.
package jerklib.events;

import jerklib.Channel;
import jerklib.Session;

public class JoinEvent extends IRCEvent {

	private final String userName;
	private final Channel channel;

	public JoinEvent(String rawEventData, Session session, String nick, String userName, Channel channel) {
		super(Type.JOIN, rawEventData, session, nick);
		this.userName = userName;
		this.channel = channel;
	}

	public String getUserName() {
		return userName;
	}

	public String getChannelName() {
		return channel.getName();
	}

	public Channel getChannel() {
		return channel;
	}
}
