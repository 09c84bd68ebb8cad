// Stands in for jerklib.events.KickEvent of the jerklib IRC library (served by no registry): a user
// was kicked from a channel; getNick() is the kicker.
package jerklib.events;

import jerklib.Channel;
import jerklib.Session;

public class KickEvent extends IRCEvent {

	private final String who;
	private final Channel channel;

	/**
	 * No kick reason here; jerklib's KickEvent gives it by getMessage().
	 */
	public KickEvent(String rawEventData, Session session, String byWho, String who, Channel channel) {
		super(Type.KICK_EVENT, rawEventData, session, byWho);
		this.who = who;
		this.channel = channel;
	}

	public String getWho() {
		return who;
	}

	public String byWho() {
		return getNick();
	}

	public Channel getChannel() {
		return channel;
	}
}
