// Stands in for jerklib.events.QuitEvent of the jerklib IRC library (served by no registry): a user
// left IRC; getChannelList() names the channels we shared with them.
package jerklib.events;

import java.util.List;

import jerklib.Channel;
import jerklib.Session;

public class QuitEvent extends IRCEvent {

	private final String quitMessage;
	private final List<Channel> channelList;

	public QuitEvent(String rawEventData, Session session, String nick, String quitMessage, List<Channel> channelList) {
		super(Type.QUIT, rawEventData, session, nick);
		this.quitMessage = quitMessage;
		this.channelList = channelList;
	}

	public String getQuitMessage() {
		return quitMessage;
	}

	public List<Channel> getChannelList() {
		return channelList;
	}
}
