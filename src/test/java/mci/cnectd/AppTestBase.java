package mci.cnectd;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.cyvanix.android.utils.Common;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import mci.cnectd.db.CyvanixDataProvider;
import mci.cnectd.remote.ConnectionManager;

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
	private static int users;

	protected Context context;

	protected static class User {
		public String id, password, name, email, db;
	}

	@Before
	public void startServerAndResetApp() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("cnectd.host", server.url());
		}
		context = RuntimeEnvironment.getApplication();
		resetStatics();
		ConnectionManager.AlreadySyncing = false;
	}

	private static void resetStatics() throws Exception {
		Common.clearCache();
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
		User u = new User();
		u.name = name;
		u.password = "pw-" + name;
		u.email = name.toLowerCase() + (++users) + "@example.org";
		u.db = "user" + users + ".db3";
		prefs().edit().clear().putString("ALTDB_NAME", u.db).commit();
		switchDatabase();
		assertOk(ConnectionManager.Register(context, name, name + " Full", "1990:01:02", "Male", u.password,
				u.email, null, null, null, null));
		u.id = prefs().getString("UserID", null);
		prefs().edit().putString("Password", u.password).commit();
		return u;
	}

	/** Makes u the signed-in user with u's own local database. */
	protected void asUser(User u) {
		prefs().edit().clear().putString("UserID", u.id).putString("Password", u.password)
				.putString("ALTDB_NAME", u.db).commit();
		switchDatabase();
	}

	private void switchDatabase() {
		try {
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
		org.junit.Assert.assertTrue(r.ResultMessage, r.Success);
	}

	/** Runs the main looper until the condition holds; background tasks run on their own threads. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (Boolean.TRUE.equals(condition.call())) return;
			Thread.sleep(20);
		}
		throw new AssertionError("condition not met in time");
	}
}
