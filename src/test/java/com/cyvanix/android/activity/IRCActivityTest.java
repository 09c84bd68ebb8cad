/*
 * Runs the IRC screen end to end against a real ngircd process started on a free local port, with
 * Peer socket clients standing in for the other people in the room. Each test makes a user, starts
 * the server, connects any peers, then builds the activity through Robolectric with the same
 * extras the main screen's Chat Rooms menu passes. Progress is checked by polling with waitFor
 * until the screen's list adapter, or a peer's received lines, hold the expected text. The fields
 * keep what was started so that stopAll can tear it down in order: the activity first, then the
 * peer sockets, then the server and its configuration file.
 */
package com.cyvanix.android.activity;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import mci.cnectd.AppTestBase;
import mci.cnectd.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs IRCActivity against a Debian ngircd of the test's own (the shipped stubs/ngircd.conf on a
 * free port), with a plain socket client as the other user in the room.
 */
public class IRCActivityTest extends AppTestBase {
	/**
	 * The running server process. Each startNgircd call replaces it, so after a restart it holds
	 * the newest process, and that is the one stopAll destroys.
	 */
	private Process ngircd;
	/**
	 * Temporary configuration file, created on first start and rewritten on each restart so one
	 * path serves the whole test; stopAll deletes it.
	 */
	private Path conf;
	/**
	 * Set by open; stopAll uses it to drive the screen through the end of its lifecycle.
	 */
	private ActivityController<IRCActivity> controller;
	/**
	 * Every Peer created, so their sockets are closed even when a test fails partway.
	 */
	private final List<Peer> peers = new ArrayList<Peer>();

	@After
	public void stopAll() throws Exception {
		// The finally block still kills the server and deletes the configuration if closing the
		// screen, or waiting for the reader thread, throws or times out.
		try {
			if (controller != null) {
				// The lifecycle calls must run in this order; destroy is the step that makes the
				// screen leave IRC.
				controller.pause().stop().destroy();
				// The screen quits IRC on a thread of its own; once PircBot's reader has ended no
				// event of this test can reach a later one.
				waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().equals("org.jibble.pircbot.InputThread")));
			}
			// Closing the socket ends the peer's blocking readLine, so its reader thread exits.
			for (Peer p : peers) p.socket.close();
		} finally {
			if (ngircd != null) {
				ngircd.destroy();
				// Blocks until the process has really exited, so no server outlives the test that
				// started it.
				ngircd.waitFor();
			}
			if (conf != null) Files.delete(conf);
		}
	}

	@Test
	public void joinedRoomCarriesLinesBothWays() throws Exception {
		// Irene joins the room where bob is already waiting; the ":Irene!" prefix proves the
		// display name was used unchanged as the nick.
		Peer bob = joins("Irene", "bob", ":Irene!");
		IRCActivity irc = controller.get();

		// Goes through the screen's own input field and send button, the same path a user takes.
		irc.mInputEdit.setText("hello room");
		irc.findViewById(R.id.conversation_send).performClick();
		waitFor(() -> bob.saw(":Irene!", "PRIVMSG #cnectd :hello room"));
		// The screen echoes its own lines with "me: " in place of its nick.
		assertTrue(shows(irc, "me: hello room"));

		// A channel message and a private message to the nick both land in the same list, each
		// prefixed with the sender's nick.
		bob.send("PRIVMSG #cnectd :hi Irene");
		waitFor(() -> shows(irc, "bob: hi Irene"));
		bob.send("PRIVMSG Irene :just you");
		waitFor(() -> shows(irc, "bob: just you"));
	}

	@Test
	public void changesRoomListsUsersAndLeaves() throws Exception {
		newUser("Carl");
		int port = startNgircd();
		// dora sits in both rooms, so she can see Carl join and later part #help.
		Peer dora = peer(port, "dora", "#cnectd,#help");
		IRCActivity irc = open(port);
		waitFor(() -> shows(irc, "Joined #cnectd"));

		pick(irc, "Change Chat Room");
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner rooms = (Spinner) dialog.findViewById(R.id.roomselector);
		// Looks #help up by value rather than by a fixed index, so the order of the room array
		// does not matter.
		for (int i = 0; i < rooms.getCount(); i++) if ("#help".equals(rooms.getItemAtPosition(i))) rooms.setSelection(i);
		dialog.findViewById(R.id.joinroombutton).performClick();
		// The join is confirmed from both sides: the screen lists both nicks, and dora sees Carl's
		// JOIN.
		waitFor(() -> shows(irc, "Joined #help") && shows(irc, "dora") && shows(irc, "Carl") && dora.saw(":Carl!", " JOIN :#help"));
		assertEquals("In room #help", irc.getSupportActionBar().getSubtitle());

		// The line count taken before listing lets only the newly added lines be checked; the
		// names are then sorted because the server does not fix their order.
		int before = irc.mListView.getAdapter().getCount();
		pick(irc, "List Users in Room");
		List<String> listed = lines(irc).subList(before, irc.mListView.getAdapter().getCount());
		assertEquals("Users in #help:", listed.get(0));
		List<String> names = new ArrayList<String>(listed.subList(1, listed.size()));
		Collections.sort(names);
		assertEquals(Arrays.asList("Carl", "dora"), names);

		// The first leave parts #help and returns the subtitle to #cnectd; the second, from the
		// remaining room, finishes the screen, and the peer then sees Carl QUIT.
		pick(irc, "Leave Chat Room");
		waitFor(() -> dora.saw(":Carl!", " PART #help") && "In room #cnectd".equals(irc.getSupportActionBar().getSubtitle()));
		pick(irc, "Leave Chat Room");
		assertTrue(irc.isFinishing());
		waitFor(() -> dora.saw(":Carl!", " QUIT "));
	}

	@Test
	public void takenNickFallsBackToTheNextOne() throws Exception {
		// The peer has already taken the nick Vera, so the screen must join as Vera_.
		joins("Vera", "Vera", ":Vera_");
	}

	@Test
	public void erroneousNickFallsBackToAUserNick() throws Exception {
		// A name that has a space and starts with a digit cannot be a nick, so the screen joins
		// under a nick that starts with "User".
		joins("9 Lives", "zoe", ":User");
	}

	@Test
	public void unreachableServerShowsLostConnection() throws Exception {
		newUser("Uma");
		// freePort closes its probe socket before returning, so nothing is listening there and the
		// connection fails.
		open(freePort());
		waitFor(this::showsLostConnection);
	}

	@Test
	public void lostConnectionRejoinsTheRoomWhenTheServerIsBack() throws Exception {
		newUser("Rita");
		int port = startNgircd();
		IRCActivity irc = open(port);
		waitFor(() -> shows(irc, "Joined #cnectd"));
		// Kills the server in the middle of the session and waits at most ten seconds for it to
		// exit.
		ngircd.destroy();
		assertTrue(ngircd.waitFor(10, TimeUnit.SECONDS));
		waitFor(this::showsLostConnection);
		// Restarts on the same port, so the screen's reconnection finds the server where it was.
		startNgircd(port);
		// Two "Joined #cnectd" lines, the first join and the rejoin, plus the dismissed
		// lost-connection dialog, show that recovery has finished.
		waitFor(() -> lines(irc).stream().filter("Joined #cnectd"::equals).count() == 2 && !ShadowDialog.getLatestDialog().isShowing());
		Peer bob = peer(port, "bob", "#cnectd");
		irc.mInputEdit.setText("back again");
		irc.findViewById(R.id.conversation_send).performClick();
		waitFor(() -> bob.saw(":Rita!", "PRIVMSG #cnectd :back again"));
		bob.send("PRIVMSG #cnectd :welcome back");
		waitFor(() -> shows(irc, "bob: welcome back"));
	}

	/** A new user of that display name opens the room where nick is; nick sees the user join with a line starting with from. */
	private Peer joins(String user, String nick, String from) throws Exception {
		newUser(user);
		int port = startNgircd();
		Peer peer = peer(port, nick, "#cnectd");
		IRCActivity irc = open(port);
		// Both sides must agree: the screen reports the join, and the peer sees a JOIN whose line
		// starts with the expected prefix.
		waitFor(() -> shows(irc, "Joined #cnectd") && peer.saw(from, " JOIN :#cnectd"));
		return peer;
	}

	private boolean showsLostConnection() {
		// String.valueOf turns a null title into "null", so a dialog without a title simply fails
		// the comparison instead of throwing.
		return ShadowDialog.getLatestDialog() != null && "Lost connection.".equals(String.valueOf(Shadows.shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
	}

	private int startNgircd() throws Exception {
		return startNgircd(freePort());
	}

	/** Starts ngircd with the shipped configuration, its port changed to port. */
	private int startNgircd(int port) throws Exception {
		// Created only once per test, so a restart rewrites the same file.
		if (conf == null) conf = Files.createTempFile("ngircd", ".conf");
		// A literal text replace on the shipped configuration's port line; only that exact text is
		// changed.
		Files.writeString(conf, Files.readString(Paths.get("stubs/ngircd.conf")).replace("Ports = 6667", "Ports = " + port));
		// The -n flag keeps ngircd in the foreground, so this Process really is the server and
		// destroy stops it. Discarding its output means a full pipe can never block it.
		ngircd = new ProcessBuilder("/usr/sbin/ngircd", "-n", "-f", conf.toString()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// start returns before the server is listening, so this polls with plain connections until
		// one is accepted.
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		return port;
	}

	private static int freePort() throws IOException {
		// Port 0 asks the system for any free port; the socket closes on return so the server can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Opens the IRC screen with the extras MainActivity's Chat Rooms menu gives it, the server being the test's own. */
	private IRCActivity open(int port) {
		Intent intent = new Intent(context, IRCActivity.class).putExtra("Server", "127.0.0.1:" + port)
				.putExtra("Room", context.getString(R.string.irc_room))
				.putStringArrayListExtra("AvailableRooms", new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.irc_rooms))));
		// setup drives the activity up to resumed and visible, which starts its connection.
		controller = Robolectric.buildActivity(IRCActivity.class, intent).setup();
		return controller.get();
	}

	/** Picks an options menu item by its title, as the framework hands it to the activity. */
	private static void pick(IRCActivity irc, String title) {
		// Builds a new menu and runs both create and prepare each time, so the titles match the
		// screen's current state.
		RoboMenu menu = new RoboMenu(irc);
		irc.onCreateOptionsMenu(menu);
		irc.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				irc.onOptionsItemSelected(item);
				return;
			}
		}
		fail("no menu item " + title);
	}

	private static List<String> lines(IRCActivity irc) {
		List<String> lines = new ArrayList<String>();
		ListAdapter a = irc.mListView.getAdapter();
		// A missing adapter yields an empty list; each item is compared through its toString.
		for (int i = 0; a != null && i < a.getCount(); i++) lines.add(a.getItem(i).toString());
		return lines;
	}

	private static boolean shows(IRCActivity irc, String line) {
		return lines(irc).contains(line);
	}

	private Peer peer(int port, String nick, String room) throws Exception {
		Peer p = new Peer(port);
		peers.add(p);
		// NICK and USER register the connection; JOIN accepts a comma-separated room list, as
		// dora's does.
		p.send("NICK " + nick);
		p.send("USER " + nick + " 0 * :" + nick);
		p.send("JOIN " + room);
		// 366 is the end-of-names reply the server sends after a join, so once it arrives the peer
		// is in every room it asked for.
		waitFor(() -> p.saw(" 366 "));
		return p;
	}

	/** The other user in the room: a plain IRC client that keeps every line the server sends it. */
	private static class Peer {
		final Socket socket;
		/**
		 * Copy-on-write lets the reader thread append while saw iterates on the test thread,
		 * without a ConcurrentModificationException.
		 */
		final List<String> lines = new CopyOnWriteArrayList<String>();

		Peer(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			new Thread(() -> {
				try {
					for (String line; (line = in.readLine()) != null;) {
						// Answers each PING with its own token so the server keeps the idle peer
						// connected; the PING line is stored as well.
						if (line.startsWith("PING ")) send("PONG " + line.substring(5));
						lines.add(line);
					}
				} catch (IOException e) {
				}
			}).start();
		}

		void send(String line) {
			try {
				OutputStream out = socket.getOutputStream();
				// IRC lines end in CR LF.
				out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * The prefix is matched at the start of the line and the text anywhere in it; for example
		 * a line starting ":Irene!" that contains " JOIN :#cnectd" matches saw(":Irene!", " JOIN
		 * :#cnectd").
		 */
		boolean saw(String from, String what) {
			for (String line : lines) {
				if (line.startsWith(from) && line.contains(what)) return true;
			}
			return false;
		}

		boolean saw(String what) {
			// An empty prefix matches every line, so this finds the text on a line from any
			// sender.
			return saw("", what);
		}
	}
}
