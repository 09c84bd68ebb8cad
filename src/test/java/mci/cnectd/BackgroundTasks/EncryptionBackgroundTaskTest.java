/*
 * Tests turning message encryption on and off from the main screen's menu, with two users taking
 * turns on one emulated phone through on(). Messages go out through ConnectionManager and are
 * synced into each user's local database. They are then read back two ways: raw from the content
 * provider by stored(), and as the conversation screen lists them by shown(). The keys map carries
 * each user's encryptkey preference across switches. The key cached in Common is cleared after
 * every switch and after every test.
 */
package mci.cnectd.BackgroundTasks;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.cyvanix.android.activity.MainActivity;
import com.cyvanix.android.utils.Common;

import com.cyvanix.android.model.ConversationItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mci.cnectd.AppTestBase;
import mci.cnectd.PushService.PushService;
import mci.cnectd.db.CyvanixDataProvider;
import mci.cnectd.db.EncodeKeyPOJO;
import mci.cnectd.remote.ConnectionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class EncryptionBackgroundTaskTest extends AppTestBase {

	/** The key is cached in Common; no later test may send with it. */
	@After
	public void forgetKey() {
		Common.clearEncryptKey();
	}

	/**
	 * User id to that user's saved encryptkey preference, or null if they had none when on() last
	 * switched away from them.
	 */
	private final Map<String, String> keys = new HashMap<String, String>();

	/** Another phone: its own user, database and key (asUser keeps no other preference). */
	private void on(User u) {
		// Saves the departing user's key under their id before asUser replaces the preferences. A
		// user who never had a key is stored as null, so nothing is restored for them below.
		keys.put(prefs().getString("UserID", ""), prefs().getString("encryptkey", null));
		asUser(u);
		if (keys.get(u.id) != null)
			prefs().edit().putString("encryptkey", keys.get(u.id)).commit();
		// Drops the key cached for the previous user, so it is not used for the user just switched
		// to.
		Common.clearEncryptKey();
	}

	/** The stored copy of the message whose text is or was text (the signed-in user's database). */
	private JSONObject stored(String id) throws Exception {
		// Reads the raw MessageJSON column, so assertions see the text as stored, encrypted or
		// not, rather than as the screen shows it.
		Cursor c = context.getContentResolver().query(CyvanixDataProvider.MESSAGES_URI, new String[] { "MessageJSON" }, "MessageID = ?", new String[] { id }, null);
		assertTrue(id + " stored", c.moveToFirst());
		JSONObject json = new JSONObject(c.getString(0));
		c.close();
		return json;
	}

	/** The texts of the conversation with u as its screen lists them. */
	private List<String> shown(User u) {
		List<String> texts = new ArrayList<String>();
		for (ConversationItem item : Common.getConversation(u.id, false, context).conversationList)
			texts.add(item.message);
		return texts;
	}

	private String send(User to, String text) throws Exception {
		// nanoTime gives each message a distinct id, which stored() later looks up by MessageID.
		String id = "m" + System.nanoTime();
		assertOk(ConnectionManager.SendMessage(context, to.id, text, "TEXT", false, id));
		return id;
	}

	@Test
	public void onEncryptsTheStoredMessagesOffDecryptsThemAndBothSidesStillRead() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		befriend(ann, bob);
		String before = send(ann, "before");
		// Ann syncs so that "before" is in her database before encryption is turned on.
		on(ann);
		syncAndWait();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

		clickMenu(main.get(), "Encrypt Messages");
		// Polls until the background task has marked Ann's stored copy as encrypted.
		waitFor(() -> stored(before).optBoolean("encrypted"));
		EncodeKeyPOJO key = PushService.getEncryptKey(context);
		// The stored text differs from the original, and it decrypts back with the key PushService
		// returns.
		assertNotEquals("before", stored(before).getString("Message"));
		assertEquals("before", Common.decryptString(key, stored(before).getString("Message")));

		// Bob's copy of a message Ann sends while her encryption is on is synced and stored as
		// plain text.
		String secret = send(bob, "secret");
		on(bob);
		syncAndWait();
		assertEquals("secret", stored(secret).getString("Message"));
		String reply = send(ann, "reply");
		on(ann);
		syncAndWait();
		assertEquals("reply", stored(reply).getString("Message"));
		// Ann's own conversation with Bob lists her encrypted message and the two later plain
		// ones, in sending order.
		assertEquals(List.of("before", "secret", "reply"), shown(bob));

		clickMenu(main.get(), "Stop Encrypting Messages");
		waitFor(() -> !stored(before).optBoolean("encrypted"));
		assertEquals("before", stored(before).getString("Message"));
		assertEquals("reply", stored(reply).getString("Message"));
		// removed after the messages are decrypted
		waitFor(() -> PushService.getEncryptKey(context) == null);
		// Once the active key is gone, the old one is still kept under oldencryptkey.
		assertTrue(prefs().contains("oldencryptkey"));
		main.pause().stop().destroy();
	}
}
