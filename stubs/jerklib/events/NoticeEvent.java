// Stands in for jerklib.events.NoticeEvent of the jerklib IRC library (served by no registry): a
// NOTICE from a user or the server.
package jerklib.events;

import jerklib.Session;

public class NoticeEvent extends IRCEvent {

	private final String noticeMessage;

	public NoticeEvent(String rawEventData, Session session, String nick, String noticeMessage) {
		super(Type.NOTICE, rawEventData, session, nick);
		this.noticeMessage = noticeMessage;
	}

	public String getNoticeMessage() {
		return noticeMessage;
	}
}
