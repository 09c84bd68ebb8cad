// Stands in for jerklib.Session of the jerklib IRC library (served by no registry): one
// connection to an IRC server. PircBot (pircbot:pircbot:1.5.0) does the protocol work; its
// callbacks become jerklib events, handed to the listeners on the thread PircBot calls them on
// (the connecting thread until the login is done, then its input thread).
package jerklib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jerklib.events.AwayEvent;
import jerklib.events.ConnectionLostEvent;
import jerklib.events.ErrorEvent;
import jerklib.events.IRCEvent;
import jerklib.events.JoinCompleteEvent;
import jerklib.events.JoinEvent;
import jerklib.events.KickEvent;
import jerklib.events.MessageEvent;
import jerklib.events.MotdEvent;
import jerklib.events.NickChangeEvent;
import jerklib.events.NickInUseEvent;
import jerklib.events.NickListEvent;
import jerklib.events.NoticeEvent;
import jerklib.events.QuitEvent;
import jerklib.events.TopicEvent;
import jerklib.listeners.IRCEventListener;

import org.jibble.pircbot.PircBot;
import org.jibble.pircbot.User;

public class Session {

	private final Profile profile;
	private final String host;
	private final int port;
	/** How long connect waits between the tries of a connection that failed or was lost. */
	static final int RETRY_MILLIS = 3000;
	/** A new one for each connection: a PircBot is disposed of when its connection ends. */
	volatile Bot bot;
	private final List<IRCEventListener> listeners = new CopyOnWriteArrayList<IRCEventListener>();
	/** True from the login (reply 004) until the connection ends. */
	private volatile boolean loggedIn;
	private volatile boolean closing;
	/** A nick asked for through changeNick while the server refused the login, tried on a new connection. */
	private volatile String nextNick;
	/** The line PircBot is handling, for getRawEventData. */
	private String line = "";
	/** The channels the user of the QUIT line being handled was in (PircBot forgets them first). */
	private List<Channel> quitChannels;

	Session(Profile profile, String host, int port) {
		this.profile = profile;
		this.host = host;
		this.port = port;
		this.bot = new Bot();
	}

	/**
	 * PircBot gives up the login when the server refuses the nick (NICK_IN_USE, or an ERROR such as
	 * an erroneous nickname, both delivered first); if a listener then asked for another nick, the
	 * login is tried again with it, as jerklib does on its one connection. Otherwise, as jerklib
	 * does, the connection is tried again every RETRY_MILLIS until the server answers or the session
	 * is closed; the loss is reported once, unless lost says it has been already.
	 */
	void connect(boolean lost) {
		while (!closing) {
			try {
				bot.connect(host, port);
				return;
			} catch (Exception e) {
				if (nextNick == null) {
					if (!lost) fire(new ConnectionLostEvent(this, e));
					lost = true;
					try {
						Thread.sleep(RETRY_MILLIS);
					} catch (InterruptedException x) {
						return;
					}
					continue;
				}
				bot.useNick(nextNick);
				nextNick = null;
			}
		}
	}

	/**
	 * IRCActivity adds its listener just after requestConnection returns, so an event coming before
	 * any listener waits for one instead of being lost.
	 */
	private void fire(IRCEvent e) {
		synchronized (listeners) {
			while (listeners.isEmpty()) {
				try {
					listeners.wait();
				} catch (InterruptedException x) {
					return;
				}
			}
		}
		// Listeners run here on whichever PircBot thread fired the event, unlike jerklib, which
		// relays events to them from its ConnectionManager's own loop.
		for (IRCEventListener listener : listeners) {
			listener.receiveEvent(e);
		}
	}

	public void addIRCEventListener(IRCEventListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
			listeners.notifyAll();
		}
	}

	public void join(String channel) {
		bot.joinChannel(channel);
	}

	public void changeNick(String nick) {
		if (loggedIn) {
			bot.changeNick(nick);
		} else {
			nextNick = nick;
		}
	}

	public void sayPrivate(String nick, String msg) {
		bot.sendMessage(nick, msg);
	}

	public void close(String quitMessage) {
		closing = true;
		bot.quitServer(quitMessage);
	}

	private Channel channel(String name) {
		return new Channel(name, this);
	}

	class Bot extends PircBot {

		Bot() {
			setName(profile.getFirstNick());
			setLogin(profile.userName);
			setVersion(profile.name);
		}

		void useNick(String nick) {
			setName(nick);
		}

		@Override
		protected void handleLine(String line) {
			Session.this.line = line;
			String[] parts = line.split(" ", 3);
			if (parts.length > 1 && parts[1].equals("QUIT")) {
				String nick = parts[0].substring(1).split("!")[0];
				quitChannels = new ArrayList<Channel>();
				for (String name : getChannels()) {
					if (channel(name).getNicks().contains(nick)) {
						quitChannels.add(channel(name));
					}
				}
			}
			super.handleLine(line);
		}

		@Override
		protected void onDisconnect() {
			loggedIn = false;
			dispose();
			if (!closing) {
				fire(new ConnectionLostEvent(Session.this, new IOException("Disconnected from " + host)));
				bot = new Bot();
				new Thread(() -> Session.this.connect(true)).start();
			}
		}

		@Override
		protected void onServerResponse(int code, String response) {
			String[] parts = response.split(" ", 3);
			String text = response.substring(response.indexOf(" :") + 2);
			// PircBot counts the login done at 004, before its input thread starts, so the events
			// after it come in order.
			if (code == 4) {
				loggedIn = true;
				profile.actualNick = getNick();
				// A plain IRCEvent of type CONNECT_COMPLETE here, where jerklib fires a
				// ConnectionCompleteEvent.
				fire(new IRCEvent(IRCEvent.Type.CONNECT_COMPLETE, line, Session.this, null));
			} else if (code == RPL_MOTDSTART || code == RPL_MOTD || code == RPL_ENDOFMOTD) {
				fire(new MotdEvent(line, Session.this, text));
			} else if (code == ERR_NICKNAMEINUSE) {
				fire(new NickInUseEvent(line, Session.this, parts[1]));
			} else if (code == RPL_AWAY) {
				fire(new AwayEvent(line, Session.this, parts[1], text));
			} else if (code >= 400 && code < 600) {
				fire(new ErrorEvent(line, Session.this));
			}
		}

		@Override
		protected void onJoin(String channel, String sender, String login, String hostname) {
			if (sender.equals(getNick())) {
				fire(new JoinCompleteEvent(line, Session.this, sender, channel(channel)));
			} else {
				fire(new JoinEvent(line, Session.this, sender, login, channel(channel)));
			}
		}

		@Override
		protected void onUserList(String channel, User[] users) {
			List<String> nicks = new ArrayList<String>();
			for (User user : users) {
				nicks.add(user.getNick());
			}
			fire(new NickListEvent(line, Session.this, channel(channel), nicks));
		}

		@Override
		protected void onTopic(String channel, String topic, String setBy, long date, boolean changed) {
			fire(new TopicEvent(line, Session.this, setBy, topic, channel(channel)));
		}

		@Override
		protected void onMessage(String channel, String sender, String login, String hostname, String message) {
			fire(new MessageEvent(IRCEvent.Type.CHANNEL_MESSAGE, line, Session.this, sender, message, channel(channel)));
		}

		@Override
		protected void onPrivateMessage(String sender, String login, String hostname, String message) {
			fire(new MessageEvent(IRCEvent.Type.PRIVATE_MESSAGE, line, Session.this, sender, message, null));
		}

		@Override
		protected void onNotice(String sourceNick, String sourceLogin, String sourceHostname, String target, String notice) {
			fire(new NoticeEvent(line, Session.this, sourceNick, notice));
		}

		@Override
		protected void onNickChange(String oldNick, String login, String hostname, String newNick) {
			if (newNick.equals(getNick())) {
				profile.actualNick = newNick;
			}
			fire(new NickChangeEvent(line, Session.this, oldNick, newNick));
		}

		@Override
		protected void onKick(String channel, String kickerNick, String kickerLogin, String kickerHostname, String recipientNick, String reason) {
			fire(new KickEvent(line, Session.this, kickerNick, recipientNick, channel(channel)));
		}

		@Override
		protected void onQuit(String sourceNick, String sourceLogin, String sourceHostname, String reason) {
			fire(new QuitEvent(line, Session.this, sourceNick, reason, quitChannels));
		}
	}
}
