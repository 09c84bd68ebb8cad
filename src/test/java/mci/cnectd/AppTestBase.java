/*
 * Base for the Robolectric tests. It starts one StubServer per run, points ConnectionManager at it
 * and resets the app's static state before each test. Users are registered through the real
 * ConnectionManager.Register and each gets a local database file. Switching users first stops
 * running syncs, then clears static caches, then rewrites the preferences, and that order must
 * hold. syncAndWait, waitFor and joinSyncThreads turn the app's background threads and main looper
 * into steps a test can wait on, and stopSyncs runs after every test to cancel the sync timer.
 */
package mci.cnectd;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.cyvanix.android.utils.Common;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import mci.cnectd.db.CyvanixDataProvider;
import mci.cnectd.remote.ConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

/**
 * Runs every test against one stub server (stubs/server) that ConnectionManager reaches through
 * the cnectd.host setting. Users live on the server for the whole run, so each test makes its own.
 * The app keeps one signed-in user in its preferences and one local database; asUser switches
 * both, as a second phone would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static StubServer server;
	/**
	 * Counts the users made in the run, so e-mail addresses and database names stay unique.
	 */
	private static int users;

	protected Context context;

	protected static class User {
		public String id, password, name, email, db;
	}

	@Before
	public void startServerAndResetApp() throws Exception {
		if (server == null) {
			// Port 0 lets the server pick a free port. Its url() reaches the app through the
			// cnectd.host system property.
			server = StubServer.start(0);
			System.setProperty("cnectd.host", server.url());
		}
		context = RuntimeEnvironment.getApplication();
		resetStatics();
		// screens of earlier tests are never destroyed, so their listener registrations go here
		for (String list : new String[]{"messageListeners", "contactListeners", "groupListeners", "notifListeners",
				"settingsListeners", "flurryListeners"}) {
			// The listener lists are private statics of Common, so reflection is used to reach and
			// empty them.
			Field f = Common.class.getDeclaredField(list);
			f.setAccessible(true);
			((java.util.List<?>) f.get(null)).clear();
		}
		// A flag left set by an earlier test would otherwise hold back every sync in this one.
		ConnectionManager.AlreadySyncing = false;
	}

	/**
	 * A sync that brought messages schedules another one (PushService.startTimedService), and a
	 * 106 starts one on its own thread; neither may run into the next test's user.
	 */
	@After
	public void stopSyncs() throws Exception {
		joinSyncThreads();
		Field timer = ConnectionManager.class.getDeclaredField("syncTimer");
		timer.setAccessible(true);
		// The timer is cancelled between two joins, because a running sync may schedule another
		// one before the cancel.
		if (timer.get(null) != null) ((java.util.Timer) timer.get(null)).cancel();
		joinSyncThreads();
	}

	/**
	 * A sync thread may start the next one (a 106 it brings) and go on with its own ack, so this waits until no
	 * thread of ConnectionManager's runs and none is being made (AlreadySyncing is set before it is).
	 */
	private static void joinSyncThreads() throws Exception {
		// Gives up after 30 seconds without failing.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Thread running = null;
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getName().startsWith(ConnectionManager.class.getName() + "$")) running = t;
			// Joins in 100 ms steps so each pass re-scans for newly started threads. With none
			// running, it still waits while AlreadySyncing is set, since that flag is set before
			// the thread exists.
			if (running != null) running.join(100);
			else if (ConnectionManager.AlreadySyncing) Thread.sleep(10);
			else return;
		}
	}

	private static void resetStatics() throws Exception {
		Common.clearCache();
		Common.clearEncryptKey();
		// Nulls the cached user and database helper so that neither holds the previous user's
		// state.
		setStatic(Common.class, "me", null);
		setStatic(CyvanixDataProvider.class, "mHelper", null);
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Registers a new user through the app's own ConnectionManager.Register and signs in as them. */
	protected User newUser(String name) {
		return newUser(name, "example.org", null);
	}

	/** Makes u the signed-in user with u's own local database, once the last user's syncs have ended. */
	protected void asUser(User u) {
		switchDatabase();
		// clear() drops every other setting of the previous user before the three are written, and
		// commit writes them synchronously.
		prefs().edit().clear().putString("UserID", u.id).putString("Password", u.password)
				.putString("ALTDB_NAME", u.db).commit();
	}

	private void switchDatabase() {
		try {
			stopSyncs();
			resetStatics();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected SharedPreferences prefs() {
		return context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
	}

	protected static void assertOk(mci.cnectd.remote.RemoteResult r) {
		org.junit.Assert.assertNotNull(r);
		// The server's ResultMessage becomes the failure text.
		org.junit.Assert.assertTrue(r.ResultMessage, r.Success);
	}

	/** Runs the main looper until the condition holds; background tasks run on their own threads. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 15 seconds, idling the main looper each round so posted UI
		// work runs before the check.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (Boolean.TRUE.equals(condition.call())) return;
			Thread.sleep(20);
		}
		throw new AssertionError("condition not met in time");
	}

	/** a asks b to be a contact and b accepts (ConnectionManager.AddContact), then both sync; b stays signed in. */
	protected void befriend(User a, User b) throws Exception {
		asUser(a);
		assertOk(ConnectionManager.AddContact(context, b.id));
		asUser(b);
		assertOk(ConnectionManager.AddContact(context, a.id));
		asUser(a);
		// Both users sync only after both requests are made, so each database holds the other as a
		// contact.
		syncAndWait();
		asUser(b);
		syncAndWait();
	}

	/**
	 * Syncs the signed-in user as the app does (ConnectionManager.doSync on its sync thread), waits for that
	 * thread and the syncs it asked for, then runs what they posted to the UI thread.
	 */
	protected void syncAndWait() throws Exception {
		ConnectionManager.doSync(context, false);
		joinSyncThreads();
		// Runs the work the syncs posted to the UI thread.
		ShadowLooper.idleMainLooper();
	}

	/** Registers a new user (e-mail at the given domain, the given mobile number or null) through the app's own
	 * ConnectionManager.Register and signs in as them. */
	protected User newUser(String name, String domain, String mobile) {
		User u = new User();
		u.name = name;
		u.password = "pw-" + name;
		u.email = name.toLowerCase() + (++users) + "@" + domain;
		u.db = "user" + users + ".db3";
		switchDatabase();
		// The database name is written before Register runs, after the previous user's preferences
		// are cleared.
		prefs().edit().clear().putString("ALTDB_NAME", u.db).commit();
		assertOk(ConnectionManager.Register(context, name, name + " Full", "1990:01:02", "Male", u.password,
				u.email, mobile, null, null, null));
		// Register leaves the new id in the preferences. The password is stored afterwards so
		// later sign-ins use it.
		u.id = prefs().getString("UserID", null);
		prefs().edit().putString("Password", u.password).commit();
		return u;
	}

	/** Builds the screen's options menu as the action bar does and picks the item with that title. */
	protected static void clickMenu(android.app.Activity a, String title) {
		com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(a);
		// The menu is created and then prepared, in the order used before an options menu is
		// shown.
		a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	/** Stored notifications of that type whose JSON names that user. */
	protected int notifications(String type, String from) {
		android.database.Cursor c = context.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, null,
				"MessageType = ? AND MessageJSON LIKE ?", new String[]{type, "%" + from + "%"}, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The id of the stored group with that name. */
	protected String groupOf(String name) {
		android.database.Cursor c = context.getContentResolver().query(CyvanixDataProvider.CONTACTS_URI,
				new String[]{"ContactID"}, "DisplayName = ?", new String[]{name}, null);
		org.junit.Assert.assertTrue(c.moveToFirst());
		String id = c.getString(0);
		c.close();
		return id;
	}

	/** Presses OK on the dialog that shows. */
	protected static void confirm() {
		// Uses the latest dialog Robolectric recorded, so it must follow the action that opened
		// the dialog.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
