/*
 * Checks the system notifications the app posts after syncs: which tab a contact or group
 * notification opens, and how tone, vibrate, sound-off and per-contact mute settings shape them.
 * It also covers the new-version notice, the invalid-login dialog and the timed sync that follows
 * a sync with messages. Server state is set by acting as one user, then the receiving user syncs
 * and the test waits on the NotificationManager shadow. posted() polls because notifications come
 * from other threads. tabOpenedBy replays the saved PendingIntent into a fresh MainActivity to
 * read which tab it selects.
 */
package com.cyvanix.android.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import com.cyvanix.android.activity.MainActivity;

import mci.cnectd.AppTestBase;
import mci.cnectd.Register.Register;
import mci.cnectd.remote.ConnectionManager;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class NotificationsTest extends AppTestBase {

	private Notification posted(int id) throws Exception {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(id) != null);
		return shadowOf(nm).getNotification(id);
	}

	/** Waits for notification id to carry the title (summaries are posted from their own thread). */
	private Notification posted(int id, String title) throws Exception {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(id) != null
				&& title.equals(String.valueOf(shadowOf(shadowOf(nm).getNotification(id)).getContentTitle())));
		return shadowOf(nm).getNotification(id);
	}

	/** Opens the main screen with the intent the notification's PendingIntent holds; returns the selected tab. */
	private int tabOpenedBy(Notification n) {
		// The saved intent is the one the PendingIntent would deliver. It must carry the main
		// action and resolve to MainActivity through the manifest.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("mci.cnectd.MAIN", open.getAction());
		assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, open).setup();
		int tab = main.get().getSupportActionBar().getSelectedNavigationIndex();
		// The activity is torn down at once so its listeners do not stay registered.
		main.pause().stop().destroy();
		return tab;
	}

	@Test
	public void contactAndGroupNotificationsOpenTheirTabs() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		asUser(ann);
		assertOk(ConnectionManager.AddContact(context, bob.id));
		String knitting = "Knitting " + ann.id;
		assertOk(ConnectionManager.CreateGroup(context, knitting, "", false));
		// Read from Ann's database while she is still signed in.
		String group = groupId(knitting);
		assertOk(ConnectionManager.InviteToGroup(context, bob.id, group));

		asUser(bob);
		syncAndWait();
		// Both notifications reach Bob in one sync. Each is awaited together with its title, since
		// the id alone may appear before the expected text.
		Notification contact = posted(Common._CONTACT_NOTIF_ID, "Add Contact Request: Ann");
		// A contact request opens tab 1 (contacts) and a group invite opens tab 2 (groups).
		assertEquals(1, tabOpenedBy(contact));
		Notification invite = posted(Common._GROUP_NOTIF_ID, "Group Invite");
		assertEquals("Ann invited you to join the group " + knitting, shadowOf(invite).getContentText().toString());
		assertEquals(2, tabOpenedBy(invite));
	}

	private String groupId(String name) {
		android.database.Cursor c = context.getContentResolver().query(mci.cnectd.db.CyvanixDataProvider.CONTACTS_URI,
				new String[] { "ContactID" }, "DisplayName = ?", new String[] { name }, null);
		assertTrue(c.moveToFirst());
		String id = c.getString(0);
		c.close();
		return id;
	}

	@Test
	public void toneVibrateSoundOffAndMuteAreHonoured() throws Exception {
		User carl = newUser("Carl"), dave = newUser("Dave");
		User ann = newUser("Ann"), bob = newUser("Bob");
		befriend(ann, bob);
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		asUser(carl);
		assertOk(ConnectionManager.AddContact(context, bob.id));
		asUser(bob);
		// With a custom tone and vibrate off, the tone becomes the sound and only lights remain in
		// the defaults.
		prefs().edit().putString("CustomNotifSound", tone.toString()).putBoolean("GlobalVibrateOff", true).commit();
		syncAndWait();
		Notification request = posted(Common._CONTACT_NOTIF_ID, "Add Contact Request: Carl");
		assertEquals(tone, request.sound);
		assertEquals(Notification.DEFAULT_LIGHTS, request.defaults);

		asUser(dave);
		assertOk(ConnectionManager.AddContact(context, bob.id));
		asUser(bob);
		prefs().edit().putBoolean("GlobalSoundOff", true).commit();
		syncAndWait();
		// The second request is posted under the same id with a summary title. With sound off,
		// neither a sound nor any default is set.
		Notification silent = posted(Common._CONTACT_NOTIF_ID, "Contact Notifications");
		assertNull(silent.sound);
		assertEquals(0, silent.defaults);

		asUser(ann);
		assertOk(ConnectionManager.SendMessage(context, bob.id, "psst", "TEXT", false, null));
		asUser(bob);
		// Ann's id between commas marks her as muted. Her message still shows, without sound or
		// vibration; other default bits are not checked.
		prefs().edit().putString("UsersWithDisabledSounds", "," + ann.id + ",").commit();
		syncAndWait();
		// Message notifications use the sender's local _id as their id.
		Notification message = posted(Common.getContactJSON(ann.id, false, context).optInt("_id"));
		assertEquals("psst", shadowOf(message).getContentText().toString());
		assertNull(message.sound);
		assertEquals(0, message.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
	}

	@Test
	public void newVersionIsAnnouncedUntilTheServerStopsSayingSo() throws Exception {
		newUser("Ann");
		// The stub server reports a new version on this sync only. The finally clears it even if
		// the sync throws, so later syncs report none.
		server.newVersionURL = "http://127.0.0.1/cnectd-3.6.apk";
		try {
			syncAndWait();
		} finally {
			server.newVersionURL = null;
		}
		// The notice is posted under id 102. It opens the download URL with a view intent, and
		// NewVersion is stored as true.
		Notification notice = posted(102);
		assertEquals("New Version Available", shadowOf(notice).getContentText().toString());
		Intent get = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, get.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/cnectd-3.6.apk"), get.getData());
		assertTrue(prefs().getBoolean("NewVersion", false));

		// The next sync, now without a version URL, must cancel that notice and store NewVersion
		// as false.
		syncAndWait();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(102));
		assertFalse(prefs().getBoolean("NewVersion", true));
	}

	@Test
	public void invalidLoginAsksOnTheMainScreenAndLeadsToRegister() throws Exception {
		newUser("Ann");
		// A wrong stored password makes the main screen's sign-in fail at start.
		prefs().edit().putString("Password", "wrong").commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invalid Login", shadowOf(dialog).getTitle().toString());
		// The dialog must be built on the main activity itself, which is the base context the
		// dialog wraps.
		assertSame(main, ((ContextWrapper) dialog.getContext()).getBaseContext());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idles the main looper so the work posted by the click runs before the started activity
		// is read.
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals("mci.cnectd.SETTINGS", settings.getAction());
		assertEquals("EditProfile", settings.getStringExtra("Command"));
		assertEquals(Register.class.getName(), context.getPackageManager().resolveActivity(settings, 0).activityInfo.name);
		controller.pause().stop().destroy();
	}

	@Test
	public void aSyncThatBroughtMessagesIsFollowedByATimedSync() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		befriend(ann, bob);
		asUser(ann);
		assertOk(ConnectionManager.SendMessage(context, bob.id, "one", "TEXT", false, null));
		asUser(bob);
		syncAndWait();
		// Bob's sync brought a message, which schedules another sync. A change in the stored
		// Timestamp shows that the later sync has run.
		String after = prefs().getString("Timestamp", null);
		waitFor(() -> !after.equals(prefs().getString("Timestamp", null)));
	}
}
