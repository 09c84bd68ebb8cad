/*
 * Exercises the main tabbed screen under Robolectric: sending users without a login to
 * registration, the contents of each tab, tapping notifications, the menu entries, and contact
 * changes that pass between two users. The helpers open the screen on a chosen tab, wait for that
 * tab's fragment under the tag "tab" plus its index, find rows by ContactItem kind, answer list
 * dialogs by item text, and take started intents until one targets a given class. Tests involving
 * two users switch the current user with asUser and call ConnectionManager directly to act for the
 * other side before the screen is opened.
 */
package com.cyvanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.cyvanix.android.fragment.ContactFragmentList;
import com.cyvanix.android.model.ContactItem;
import com.cyvanix.android.utils.Common;

import java.util.Arrays;

import mci.cnectd.AppTestBase;
import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.Broadcast.Broadcast;
import mci.cnectd.R;
import mci.cnectd.Register.Register;
import mci.cnectd.remote.ConnectionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {
	@Test
	public void withoutLoginGoesToRegister() {
		// No user has been created, so the screen hands off to Register and finishes itself.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Register.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void signedInShowsThreeTabs() throws Exception {
		User u = newUser("Tabby");
		// OpenTab 1 opens on the contacts tab.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("OpenTab", 1)).setup();
		MainActivity main = c.get();
		assertEquals(3, main.getSupportActionBar().getTabCount());
		// The tab's fragment is attached asynchronously, so it is polled for by tag.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("tab1") != null);
		ContactFragmentList contacts = (ContactFragmentList) main.getSupportFragmentManager().findFragmentByTag("tab1");
		// Waits for more than one item, then expects the signed-in user's own id at position 1.
		waitFor(() -> contacts.mContactAdapter != null && contacts.mContactAdapter.getCount() > 1);
		assertEquals(u.id, contacts.mContactAdapter.getItem(1).ContactID);
	}

	private static MainActivity open(int tab) {
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("OpenTab", tab)).setup().get();
	}

	private static ListView list(MainActivity main, int tab) throws Exception {
		// Tab fragments are tagged "tab" plus their index, so tab 2 is "tab2".
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("tab" + tab) != null);
		return ((ContactFragmentList) main.getSupportFragmentManager().findFragmentByTag("tab" + tab)).getListView();
	}

	/** The list position of the first row of that kind, or -1. */
	private static int row(ListView list, String kind) {
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			// Rows that are not ContactItem, or are of another kind, are skipped.
			if (o instanceof ContactItem && kind.equals(((ContactItem) o).kind)) return i;
		}
		return -1;
	}

	/** Picks the item with this text in the latest list dialog. */
	private static void choose(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(text));
	}

	/** The next started activity of this class (the licence page may come between). */
	private static Intent started(MainActivity main, Class<?> c) throws Exception {
		// The one-element array lets the lambda pass its result out.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// Each poll takes one started intent and drops any that belong to another class.
			// resolveActivity is used because an intent may name only an action, with no
			// component.
			Intent i = shadowOf(main).getNextStartedActivity();
			if (i != null && c.getName().equals(i.resolveActivity(main.getPackageManager()).getClassName())) found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** Opens the main screen on Contacts and taps its notification, which has that title. */
	private static ListView tapNotification(String title) throws Exception {
		// Opens on the contacts tab and waits for a notification row to arrive before checking its
		// title and tapping it.
		ListView contacts = list(open(1), 1);
		waitFor(() -> row(contacts, ContactItem.KIND_NOTIF) >= 0);
		assertEquals(title, ((ContactItem) contacts.getItemAtPosition(row(contacts, ContactItem.KIND_NOTIF))).name);
		shadowOf(contacts).performItemClick(row(contacts, ContactItem.KIND_NOTIF));
		return contacts;
	}

	@Test
	public void acceptedContactRequestMakesBothContacts() throws Exception {
		User ann = newUser("Ann");
		User bob = newUser("Bob");
		// Bob, the user just created, asks to add Ann; Ann then answers from the notification on
		// her own screen.
		assertOk(ConnectionManager.AddContact(context, ann.id));
		asUser(ann);
		ListView contacts = tapNotification("Add Contact Request: Bob");
		choose("Accept");
		// Accepting replaces the notification with a contact row for Bob.
		waitFor(() -> row(contacts, ContactItem.KIND_CONTACT) >= 0 && row(contacts, ContactItem.KIND_NOTIF) < 0);
		assertEquals(bob.id, ((ContactItem) contacts.getItemAtPosition(row(contacts, ContactItem.KIND_CONTACT))).ContactID);
		asUser(bob);
		// Bob's side only learns of the acceptance through a sync.
		assertOk(ConnectionManager.doSync_int(context, false, false));
		assertTrue(Common.getContactsList(context).stream().anyMatch(c -> ContactItem.KIND_CONTACT.equals(c.kind) && ann.id.equals(c.ContactID)));
	}

	@Test
	public void createGroupFromMenuShowsItInGroupsTab() throws Exception {
		newUser("Gail");
		// Opens on the groups tab, index 2, which is where the new group must show up.
		MainActivity main = open(2);
		shadowOf(main).clickMenuItem(R.id.menu_create_group);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.group_name)).setText("Hikers");
		((CheckBox) d.findViewById(R.id.group_public)).setChecked(true);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView groups = list(main, 2);
		// The group row appears after the dialog's positive button has been handled
		// asynchronously.
		waitFor(() -> row(groups, ContactItem.KIND_GROUP) >= 0);
		assertEquals("Hikers", ((ContactItem) groups.getItemAtPosition(row(groups, ContactItem.KIND_GROUP))).name);
	}

	@Test
	public void menuOpensTheOtherScreens() throws Exception {
		newUser("Menu");
		MainActivity main = open(0);
		shadowOf(main).clickMenuItem(R.id.menu_add_contacts);
		// Each menu entry is checked by the intent it starts and the extras that intent carries.
		assertNotNull(started(main, AddContactsPageActivity.class).getStringExtra("CommunitiesArr"));
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		started(main, SettingActivity.class);
		shadowOf(main).clickMenuItem(R.id.menu_chat_rooms);
		Intent irc = started(main, IRCActivity.class);
		// These are the extras IRCActivityTest's open passes when it imitates this menu.
		assertEquals("127.0.0.1:6667", irc.getStringExtra("Server"));
		assertEquals("#cnectd", irc.getStringExtra("Room"));
		assertEquals(Arrays.asList("#cnectd", "#help"), irc.getStringArrayListExtra("AvailableRooms"));
		shadowOf(main).clickMenuItem(R.id.menu_tutorial);
		assertEquals(3, started(main, TutorialActivity.class).getIntArrayExtra("IDImageList").length);
		shadowOf(main).clickMenuItem(R.id.menu_broadcast);
		assertFalse(started(main, Broadcast.class).hasExtra("InviteContacts"));
		shadowOf(main).clickMenuItem(R.id.menu_encryption);
		// Encryption shows a progress dialog. Waiting until the screen has no background tasks
		// left keeps that task from running into the next test.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("Enabling Encryption", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		waitFor(() -> BackgroundTasks.GetBackgroundTasksForType("MainActivity").isEmpty());
	}

	@Test
	public void notificationOpenTabSelectsItsTab() {
		newUser("Noti");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				new Intent("mci.cnectd.MAIN").putExtra("OpenTab", Common._NOTIF_TO_PAGE_OFFSET + Common.TYPE_GROUPS)).setup();
		assertEquals(2, c.get().getSupportActionBar().getSelectedNavigationIndex());
		// A new intent sent to the running screen switches it back to the first tab.
		c.newIntent(new Intent("mci.cnectd.MAIN").putExtra("OpenTab", 0));
		assertEquals(0, c.get().getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void openingOnAnotherTabShowsOnlyThatTabsList() throws Exception {
		newUser("Tabs");
		MainActivity main = open(1);
		list(main, 1);
		// Only the open tab's list is present in the content view; the other tabs add nothing to
		// it.
		assertEquals(1, ((ViewGroup) main.findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void touchingRemovedYouRemovesThatContactHere() throws Exception {
		User bob = newUser("Bob"), ann = newUser("Ann");
		befriend(bob, ann);
		asUser(bob);
		// The message gives Ann a chat with Bob, so the test can check that removal also deletes
		// that chat.
		assertOk(ConnectionManager.SendMessage(context, ann.id, "bye", "TEXT", false, "mbye" + bob.id));
		assertOk(ConnectionManager.DeleteContact(context, ann.id));
		asUser(ann);
		// Ann syncs, which delivers both the chat and the removal notification.
		syncAndWait();
		assertTrue(Common.getChatsList(context).stream().anyMatch(c -> bob.id.equals(c.ContactID)));
		ListView contacts = tapNotification("Bob has removed you.");
		// Tapping the notification removes the contact row, the notification, the stored contact
		// record and the chat.
		waitFor(() -> row(contacts, ContactItem.KIND_CONTACT) < 0 && row(contacts, ContactItem.KIND_NOTIF) < 0);
		assertNull(Common.getContactJSON(bob.id, false, context));
		assertTrue(Common.getChatsList(context).stream().noneMatch(c -> bob.id.equals(c.ContactID)));
	}
}
