// Stands in for jerklib.Channel of the jerklib IRC library (served by no registry): a channel
// joined in a Session.
package jerklib;

import java.util.ArrayList;
import java.util.List;

import org.jibble.pircbot.User;

public class Channel {

	private final String name;
	private final Session session;

	public Channel(String name, Session session) {
		this.name = name;
		this.session = session;
	}

	public String getName() {
		return name;
	}

	public List<String> getNicks() {
		List<String> nicks = new ArrayList<String>();
		for (User user : session.bot.getUsers(name)) {
			nicks.add(user.getNick());
		}
		return nicks;
	}

	public void say(String message) {
		session.bot.sendMessage(name, message);
	}

	public void part(String partMsg) {
		session.bot.partChannel(name, partMsg);
	}

	/** Channel names are case-insensitive on IRC. */
	@Override
	public boolean equals(Object o) {
		return o instanceof Channel && ((Channel) o).name.equalsIgnoreCase(name) && ((Channel) o).session == session;
	}

	@Override
	public int hashCode() {
		return name.toLowerCase().hashCode();
	}
}
