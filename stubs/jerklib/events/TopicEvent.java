// Stands in for jerklib.events.TopicEvent of the jerklib IRC library (served by no registry): a
// channel's topic, on joining it or when it is changed.
package jerklib.events;

import jerklib.Channel;
import jerklib.Session;

public class TopicEvent extends IRCEvent {

	private final String topic;
	private final Channel channel;

	/**
	 * Unlike jerklib, no getSetBy() or getSetWhen(); getNick() names the setter.
	 */
	public TopicEvent(String rawEventData, Session session, String setBy, String topic, Channel channel) {
		super(Type.TOPIC, rawEventData, session, setBy);
		this.topic = topic;
		this.channel = channel;
	}

	public String getTopic() {
		return topic;
	}

	public Channel getChannel() {
		return channel;
	}
}
