// Stands in for jerklib.events.NickListEvent of the jerklib IRC library (served by no registry):
// the users in a channel, sent after joining it.
package jerklib.events;

import java.util.List;

import jerklib.Channel;
import jerklib.Session;

public class NickListEvent extends IRCEvent {

	private final Channel channel;
	private final List<String> nicks;

	public NickListEvent(String rawEventData, Session session, Channel channel, List<String> nicks) {
		super(Type.NICK_LIST_EVENT, rawEventData, session, null);
		this.channel = channel;
		this.nicks = nicks;
	}

	public Channel getChannel() {
		return channel;
	}

	public List<String> getNicks() {
		return nicks;
	}
}
