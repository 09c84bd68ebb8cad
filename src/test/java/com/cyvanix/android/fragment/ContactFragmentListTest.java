/*
 * Exercises the three tabs of the main screen (chats 0, contacts 1, groups 2), each a
 * ContactFragmentList, against users and data made on the stub server. Tests set up server state
 * by switching users, sync as the signed-in user, then open a tab with tab(). The first tab() call
 * builds MainActivity, and later calls only change the selected navigation item. rows() flattens
 * the adapter into header labels and names so whole lists can be compared, and act() drives the
 * long-press action mode as a user would. The one controller is torn down after each test so its
 * listeners do not reach the next test's user.
 */
package com.cyvanix.android.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.cyvanix.android.activity.MainActivity;
import com.cyvanix.android.adapter.CustomAdapter;
import com.cyvanix.android.model.ContactItem;
import com.cyvanix.android.utils.Common;

import java.util.ArrayList;
import java.util.List;

import mci.cnectd.AppTestBase;
import mci.cnectd.Profile.ProfileEditable;
import mci.cnectd.Profile.ProfileViewable;
import mci.cnectd.R;
import mci.cnectd.db.CyvanixDataProvider;
import mci.cnectd.remote.ConnectionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ContactFragmentListTest extends AppTestBase {
	/**
	 * JUnit makes a new instance for every test, so both fields start null in each test and are
	 * set by its first tab() call.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	/** The main screen of one test stops listening before the next test's user signs in. */
	@After
	public void closeMain() {
		if (controller != null) controller.pause().stop().destroy();
	}

	/** Opens the main screen on tab n (as the launcher does) and returns that tab's list. */
	private ContactFragmentList tab(int n) throws Exception {
		// Only the first call builds the activity, passing the tab through the OpenTab extra.
		// Later calls select the tab on the action bar instead, so the same activity and fragments
		// are reused.
		if (main == null)
			main = (controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("OpenTab", n)).setup()).get();
		else
			main.getSupportActionBar().setSelectedNavigationItem(n);
		// Fragments are tagged "tab" plus the index, for example tab1 for contacts. The fragment
		// and its adapter may appear only after queued work runs, hence the two waits, each of
		// which fails after 15 seconds.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("tab" + n) != null);
		ContactFragmentList f = (ContactFragmentList) main.getSupportFragmentManager().findFragmentByTag("tab" + n);
		waitFor(() -> f.mContactAdapter != null);
		return f;
	}

	/** The rows as the list shows them: headers by label, the rest by name. */
	private static List<String> rows(ContactFragmentList f) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < f.mContactAdapter.getCount(); i++) {
			ContactItem item = f.mContactAdapter.getItem(i);
			// Empty placeholder rows are skipped, so a list with nothing in it compares equal to
			// an empty list.
			if (!ContactItem.KIND_EMPTY.equals(item.kind))
				rows.add(ContactItem.KIND_HEADER.equals(item.kind) ? item.label : item.name);
		}
		return rows;
	}

	/**
	 * Returns the adapter position of the first item with that name. fail throws, so the final
	 * return is never reached.
	 */
	private static int position(ContactFragmentList f, String name) {
		for (int i = 0; i < f.mContactAdapter.getCount(); i++)
			if (name.equals(f.mContactAdapter.getItem(i).name)) return i;
		fail(name + " not listed");
		return -1;
	}

	/** Long-presses the row of that name and picks the action of that title from the action bar. */
	private static void act(ContactFragmentList f, String name, String action) {
		ListView list = f.getListView();
		// ListView positions count header views before the adapter's items, so the header count is
		// added. With one header, adapter item 3 is list position 4.
		int pos = position(f, name) + list.getHeaderViewsCount();
		// The listener is called directly with a freshly built row view, and the position doubles
		// as the id. This opens the fragment's action mode, whose menu is read next.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
		Menu menu = f.mCurrentActionMode.getMenu();
		for (int i = 0; i < menu.size(); i++)
			if (action.equals(menu.getItem(i).getTitle())) {
				// The matching item is handed to the fragment's own handler together with the
				// current mode, as the action bar would do on a tap.
				f.onActionItemClicked(f.mCurrentActionMode, menu.getItem(i));
				return;
			}
		fail(action + " not offered");
	}

	/** Bob and then Cat write to Ann, who has read Bob's message. */
	private User annWithTwoChats(User bob, User cat) throws Exception {
		// Order matters: Bob sends before Cat, so Cat's chat is the newer one. Ann is signed in
		// last and her sync brings both messages into her database.
		User ann = newUser("Ann");
		befriend(bob, ann);
		befriend(cat, ann);
		asUser(bob);
		assertOk(ConnectionManager.SendMessage(context, ann.id, "from bob", "TEXT", false, "mb" + bob.id));
		asUser(cat);
		assertOk(ConnectionManager.SendMessage(context, ann.id, "from cat", "TEXT", false, "mc" + cat.id));
		asUser(ann);
		syncAndWait();
		return ann;
	}

	@Test
	public void chatsAreNewestFirstAndUnreadOnesStandOut() throws Exception {
		User bob = newUser("Bob"), cat = newUser("Cat");
		annWithTwoChats(bob, cat);
		// Marks Bob's chat read locally, so of the two chats only Cat's stays unread.
		Common.clearUnreadStatusOnChatItem(bob.id, context);
		ContactFragmentList chats = tab(0);
		// The notification section comes before the chats, and the chats are newest first, so Cat
		// is listed before Bob.
		assertEquals(List.of("NOTIFICATIONS", "Announcement", "CHATS", "Cat", "Bob"), rows(chats));
		assertEquals(CustomAdapter.TYPE_CHATS_UNREAD, chats.mContactAdapter.getItemViewType(position(chats, "Cat")));
		assertEquals(CustomAdapter.TYPE_CHATS_READ, chats.mContactAdapter.getItemViewType(position(chats, "Bob")));
		ListView list = chats.getListView();
		// A real row view is built to read the message preview, which is compared after trimming.
		TextView message = chats.mContactAdapter.getView(position(chats, "Cat"), null, list).findViewById(R.id.chats_message);
		assertEquals("from cat", message.getText().toString().trim());
	}

	/** An announcement whose icon URL does not load shows it from the web; the row it leaves keeps no trace of it. */
	@Test
	public void aNotificationRowAfterAnUnloadedIconShowsItsOwnPicture() throws Exception {
		User ann = newUser("Ann");
		// Feeds a server message straight to parseMessage. Its iconUrl points at a file on the
		// stub server that does not load.
		ConnectionManager.parseMessage(context, new JSONObject().put("MessageID", "news" + ann.id).put("MessageType", 204).put("header", "News")
				.put("FromUser", "0").put("ToContact", ann.id).put("Message", "A new look").put("iconUrl", server.url() + "NoIcon.png")
				.put("Timestamp", System.currentTimeMillis()), ann.id);
		ContactFragmentList chats = tab(0);
		ListView list = chats.getListView();
		View row = chats.mContactAdapter.getView(position(chats, "News"), null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.contact_web_pic).getVisibility());
		// Passing the News row as the convertView makes the adapter reuse it for the Announcement
		// row. The reused row must switch back to the local picture and hide the web one.
		row = chats.mContactAdapter.getView(position(chats, "Announcement"), row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.contact_pic).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.contact_web_pic).getVisibility());
	}

	@Test
	public void contactsShowMeThenRequestsThenContactsAToZ() throws Exception {
		// Ann is made last, so she is the user whose tabs are checked. Req only asks, while Zoe
		// and Abe become contacts.
		User zoe = newUser("Zoe"), abe = newUser("Abe"), req = newUser("Req"), ann = newUser("Ann");
		befriend(zoe, ann);
		befriend(abe, ann);
		asUser(req);
		assertOk(ConnectionManager.AddContact(context, ann.id));
		asUser(ann);
		syncAndWait();
		// My own row sits under ME, pending requests under NOTIFICATIONS, then contacts sorted by
		// name: Abe comes before Zoe although Zoe was befriended first.
		assertEquals(List.of("ME", "Ann", "NOTIFICATIONS", "Add Contact Request: Req", "CONTACTS", "Abe", "Zoe"), rows(tab(1)));
	}

	@Test
	public void groupsShowGroupNotificationsThenGroups() throws Exception {
		User gil = newUser("Gil");
		// groupOf reads the id from the signed-in user's local database, so it is called while Gil
		// is still signed in, before newUser switches to Ann.
		assertOk(ConnectionManager.CreateGroup(context, "Gil Club", "", false));
		String club = groupOf("Gil Club");
		User ann = newUser("Ann");
		assertOk(ConnectionManager.CreateGroup(context, "Ann Club", "", false));
		asUser(gil);
		assertOk(ConnectionManager.InviteToGroup(context, ann.id, club));
		asUser(ann);
		syncAndWait();
		List<String> rows = rows(tab(2));
		// Ann's own group is listed, while Gil's invite shows only as a notification, not as a
		// group row.
		assertEquals(List.of("NOTIFICATIONS", "Group Invite", "GROUPS", "Ann Club"), rows);
	}

	private static int background(ContactFragmentList f) {
		// Reads the resource id the list's background was made from, or 0 when there is none. The
		// tests take 0 to mean that the list has content.
		return f.getListView().getBackground() == null ? 0 : shadowOf(f.getListView().getBackground()).getCreatedFromResId();
	}

	@Test
	public void emptyListsShowTheirBackgroundUntilSomethingArrives() throws Exception {
		newUser("Ann");
		// Stored notifications are deleted and the cache cleared, so no notification rows keep the
		// tabs from being empty.
		context.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, null, null);
		Common.clearCache();
		assertEquals(R.drawable.emptychat, background(tab(0)));
		assertEquals(R.drawable.emptycontacts, background(tab(1)));
		ContactFragmentList groups = tab(2);
		assertEquals(R.drawable.emptygroups, background(groups));
		assertOk(ConnectionManager.CreateGroup(context, "Ann Empty Club", "", false));
		// The new group must reach the already open groups tab through its listeners and drop the
		// empty background without the tab being reopened.
		waitFor(() -> background(groups) == 0);
		assertEquals(List.of("GROUPS", "Ann Empty Club"), rows(groups));
	}

	@Test
	public void aMessageBySyncFillsTheChatsTabAndStillNotifies() throws Exception {
		User bob = newUser("Bob"), ann = newUser("Ann");
		befriend(bob, ann);
		context.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, null, null);
		Common.clearCache();
		ContactFragmentList chats = tab(0);
		assertEquals(R.drawable.emptychat, background(chats));
		syncAndWait();
		// Keeps the timestamp left by the first sync, so that the second sync can be started from
		// the same point.
		String since = prefs().getString("Timestamp", "0");
		asUser(bob);
		assertOk(ConnectionManager.SendMessage(context, ann.id, "hi ann", "TEXT", false, "mh" + bob.id));
		asUser(ann);
		// a sync from where Ann's last ended brings the message alone, not her contacts again
		prefs().edit().putString("Timestamp", since).commit();
		syncAndWait();
		waitFor(() -> background(chats) == 0);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The message notification is posted under the contact's local row id (_id), not the
		// server id, so that is the id looked up.
		int bobRow = Common.getContactJSON(bob.id, false, context).getInt("_id");
		waitFor(() -> shadowOf(nm).getNotification(bobRow) != null);
		assertEquals("hi ann", String.valueOf(shadowOf(shadowOf(nm).getNotification(bobRow)).getContentText()));
	}

	@Test
	public void theSearchFieldFiltersEachTabAsItIsShown() throws Exception {
		User zoe = newUser("Zoe"), ann = newUser("Ann");
		befriend(zoe, ann);
		assertOk(ConnectionManager.CreateGroup(context, "Ann Search Club", "", false));
		ContactFragmentList contacts = tab(1);
		// The search field is the action bar's custom view, shared by all tabs.
		EditText search = (EditText) main.getSupportActionBar().getCustomView();
		search.setText("zo");
		// Only Zoe remains: section headers with no matching rows are left out as well.
		assertEquals(List.of("Zoe"), rows(contacts));
		// a tab first shown now matches the text too
		ContactFragmentList groups = tab(2);
		// The groups tab is first shown while "zo" is still in the field, so its group, which does
		// not match, must disappear.
		waitFor(() -> !rows(groups).contains("Ann Search Club"));
		search.setText("");
		assertTrue(rows(groups).contains("Ann Search Club"));
		// After the field is cleared, returning to contacts must restore the full list there too,
		// including Ann's own row.
		tab(1);
		waitFor(() -> rows(contacts).containsAll(List.of("Ann", "Zoe")));
	}

	@Test
	public void deletingAConversationEmptiesIt() throws Exception {
		User bob = newUser("Bob"), cat = newUser("Cat");
		annWithTwoChats(bob, cat);
		ContactFragmentList chats = tab(0);
		act(chats, "Bob", "Delete Conversation");
		// The list updates only after queued work has run, hence the wait.
		confirm();
		waitFor(() -> !rows(chats).contains("Bob"));
		assertTrue(rows(chats).contains("Cat"));
		// Besides leaving the list, Bob's stored messages must be gone from the database.
		Cursor c = context.getContentResolver().query(CyvanixDataProvider.MESSAGES_URI, null, "ContactID = ?", new String[]{bob.id}, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void deletingAContactRemovesItHereAndTellsThem() throws Exception {
		User bob = newUser("Bob"), ann = newUser("Ann");
		befriend(bob, ann);
		ContactFragmentList contacts = tab(1);
		act(contacts, "Bob", "Delete Contact");
		confirm();
		waitFor(() -> !rows(contacts).contains("Bob"));
		// Bob syncs on his own database to receive what Ann's deletion sent him, and one stored
		// type-108 notification naming Ann is expected.
		asUser(bob);
		syncAndWait();
		assertEquals(1, notifications("108", ann.id));
	}

	@Test
	public void leavingAGroupRemovesItAndTellsTheAdmin() throws Exception {
		User gil = newUser("Gil");
		assertOk(ConnectionManager.CreateGroup(context, "Gil Open Club", "", true));
		String club = groupOf("Gil Open Club");
		User ann = newUser("Ann");
		// Ann joins the open group herself. Its id was read from Gil's database before Ann was
		// made.
		assertOk(ConnectionManager.AddGroup(context, club));
		ContactFragmentList groups = tab(2);
		act(groups, "Gil Open Club", "Leave Group");
		confirm();
		waitFor(() -> !rows(groups).contains("Gil Open Club"));
		asUser(gil);
		syncAndWait();
		assertEquals(1, notifications("108", ann.id));
	}

	/** The server is held (StubServer.dispatch) so that its replies come after the screen has turned. */
	@Test
	public void removalsAnsweredAfterTheScreenTurnsLeaveTheNewLists() throws Exception {
		newUser("Gil");
		assertOk(ConnectionManager.CreateGroup(context, "Gil Turn Club", "", true));
		String club = groupOf("Gil Turn Club");
		User bob = newUser("Bob"), ann = newUser("Ann");
		befriend(bob, ann);
		assertOk(ConnectionManager.AddGroup(context, club));
		ContactFragmentList shown = tab(1);
		// the start sync ends first: its reply, taken before the removals, would bring the group back
		stopSyncs();
		// While the monitor is held, the server does not reply, so both removals and the recreate
		// happen before any answer arrives.
		synchronized (server) {
			act(shown, "Bob", "Delete Contact");
			confirm();
			act(tab(2), "Gil Turn Club", "Leave Group");
			confirm();
			// recreate replaces the activity, and main must follow it so that later tab() calls
			// select tabs on the new instance.
			main = controller.recreate().get();
		}
		// These are the new activity's fragments. The replies that arrive now must update these,
		// not the fragments that were torn down.
		ContactFragmentList contacts = tab(1), groups = tab(2);
		waitFor(() -> !rows(contacts).contains("Bob") && !rows(groups).contains("Gil Turn Club"));
	}

	/** As after the database is made anew: signed in, and no rows (not even my profile) until a sync. */
	@Test
	public void aNewDatabaseListsTheContactsItsSyncBrings() throws Exception {
		User bob = newUser("Bob"), ann = newUser("Ann");
		befriend(bob, ann);
		asUser(ann);
		// Points Ann at a database file name not used before, as if her local database had been
		// made anew.
		prefs().edit().putString("ALTDB_NAME", "new-" + ann.db).commit();
		// the list is built while the server is held, so before the start sync brings a row
		synchronized (server) {
			// The first tab() builds the activity while the server is held, so the contacts list
			// is built before any row arrives.
			tab(1);
		}
		// This call reuses the same activity and returns the same fragment.
		ContactFragmentList contacts = tab(1);
		syncAndWait();
		waitFor(() -> rows(contacts).contains("Bob"));
	}

	/** A delete without an id asks the lists to reload from the database, with a chat listed too. */
	@Test
	public void aDeleteWithoutAnIdReloadsTheContacts() throws Exception {
		User bob = newUser("Bob"), ann = newUser("Ann");
		befriend(bob, ann);
		asUser(bob);
		assertOk(ConnectionManager.SendMessage(context, ann.id, "from bob", "TEXT", false, "mb" + bob.id));
		asUser(ann);
		syncAndWait();
		assertTrue(rows(tab(0)).contains("Bob"));
		ContactFragmentList contacts = tab(1);
		// Bob is listed, so there is no empty background (0) before the delete.
		assertEquals(0, background(contacts));
		// The row is removed straight from the provider. The listeners are then told of a delete
		// with a null id, which must make the tab reload from the database.
		context.getContentResolver().delete(CyvanixDataProvider.CONTACTS_URI, "ContactID = ?", new String[]{bob.id});
		Common.notifyContactListeners(Common.OBJECT_DELETED, null, null, context);
		waitFor(() -> background(contacts) == R.drawable.emptycontacts);
		assertFalse(rows(contacts).contains("Bob"));
	}

	/** The next activity started with that action (the start sync may have started others before). */
	private Intent started(String action) {
		// Returns null once the started intents run out without a match.
		Intent i = shadowOf(main).getNextStartedActivity();
		while (i != null && !action.equals(i.getAction()))
			i = shadowOf(main).getNextStartedActivity();
		return i;
	}

	@Test
	public void contactAndGroupRowsOpenTheirProfile() throws Exception {
		User bob = newUser("Bob"), ann = newUser("Ann");
		befriend(bob, ann);
		assertOk(ConnectionManager.CreateGroup(context, "Ann Profile Club", "", false));
		String club = groupOf("Ann Profile Club");
		act(tab(1), "Bob", "View Profile");
		assertEquals(bob.id, started(Intent.ACTION_VIEW).getStringExtra("ContactID"));
		act(tab(2), "Ann Profile Club", "View Profile");
		Intent view = started(Intent.ACTION_VIEW);
		// The group view intent is resolved by its content type, which is looked up through the
		// content resolver first. It must lead to ProfileViewable.
		Intent typed = new Intent(view).setDataAndType(view.getData(), view.resolveTypeIfNeeded(context.getContentResolver()));
		assertEquals(ProfileViewable.class.getName(), context.getPackageManager().resolveActivity(typed, 0).activityInfo.name);
		ProfileViewable profile = Robolectric.buildActivity(ProfileViewable.class, view).setup().get();
		clickMenu(profile, "Edit Profile");
		Intent edit = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(club, edit.getStringExtra("ContactID"));
		// Done on the edit screen renames the group's row here
		ProfileEditable editor = Robolectric.buildActivity(ProfileEditable.class, edit).setup().get();
		((EditText) editor.findViewById(R.id.GroupName)).setText("Ann Renamed Club");
		// The action bar's custom view is the Done button here, and pressing it saves the new
		// name.
		editor.getSupportActionBar().getCustomView().performClick();
		// The main activity is still the one from before, so the groups tab must learn of the
		// rename through its listeners.
		ContactFragmentList groups = tab(2);
		waitFor(() -> rows(groups).contains("Ann Renamed Club"));
	}

	@Test
	public void groupMembersOpenAsAdminForMyOwnGroup() throws Exception {
		newUser("Ann");
		assertOk(ConnectionManager.CreateGroup(context, "Ann Own Club", "", false));
		String club = groupOf("Ann Own Club");
		act(tab(2), "Ann Own Club", "Manage Group Members");
		// The members screen is matched by its action. Admin is true because Ann created the
		// group.
		Intent members = started("mci.cnectd.GROUPCONTACTLIST");
		assertEquals(club, members.getStringExtra("ContactIDGroup"));
		assertTrue(members.getBooleanExtra("Admin", false));
	}

	@Test
	public void deletingANotificationRemovesIt() throws Exception {
		User req = newUser("Req"), ann = newUser("Ann");
		asUser(req);
		assertOk(ConnectionManager.AddContact(context, ann.id));
		asUser(ann);
		syncAndWait();
		ContactFragmentList contacts = tab(1);
		act(contacts, "Add Contact Request: Req", "Delete Notification");
		// Unlike the other removals, no confirmation is pressed. The row must leave the list and
		// the stored type-104 notification naming Req must be deleted.
		waitFor(() -> !rows(contacts).contains("Add Contact Request: Req"));
		assertEquals(0, notifications("104", req.id));
	}

	private static String header(ContactFragmentList f) {
		ListView list = f.getListView();
		// Position 0 of the list's own adapter is the header view, read here as a TextView.
		return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
	}

	/** The start sync is held back (as by a sync already running) so that it runs once all tabs listen. */
	@Test
	public void theListHeaderShowsTheSyncState() throws Exception {
		newUser("Ann");
		// While the flag is set, no sync starts, so all three tabs are registered before the sync
		// runs. It is cleared before syncAndWait.
		ConnectionManager.AlreadySyncing = true;
		tab(0);
		tab(1);
		ContactFragmentList groups = tab(2);
		ConnectionManager.AlreadySyncing = false;
		syncAndWait();
		assertEquals("Synchronizing...", header(groups));
	}
}
