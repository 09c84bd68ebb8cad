/*
 * Tests GroupContactList, the screen listing a group's people under section headers, along with
 * finding and joining groups through SearchContactList. Groups are created through
 * ConnectionManager by the signed-in user, who becomes their admin. Other users act once created
 * or after asUser switches to them. Tests tap rows, choose an item from the options dialog by its
 * label, and read results back through the adapter rows (headers by title, contacts by id) or the
 * local content provider. Pages arrive in the background, with a NextBunch row for one still
 * loading, so waitLoaded has to follow every action that reloads the list.
 */
package mci.cnectd.ContactList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.cyvanix.android.utils.Common;

import mci.cnectd.AppTestBase;
import mci.cnectd.Broadcast.Broadcast;
import mci.cnectd.R;
import mci.cnectd.db.CyvanixDataProvider;
import mci.cnectd.remote.ConnectionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class GroupContactListTest extends AppTestBase {

	/** Creates the group as the signed-in user (its admin) and returns its id from the local store; names are unique on the server. */
	private String createGroup(String name, boolean isPublic) {
		name += " " + Long.toHexString(System.nanoTime());
		assertOk(ConnectionManager.CreateGroup(context, name, "", isPublic));
		// Finds the new group's id by display name in the local contacts table. The assertion
		// fails if the create did not store the group locally.
		Cursor c = context.getContentResolver().query(CyvanixDataProvider.CONTACTS_URI, new String[] { "ContactID" }, "DisplayName = ?", new String[] { name }, null);
		assertTrue(c.moveToFirst());
		String id = c.getString(0);
		c.close();
		return id;
	}

	private GroupContactList open(String group, boolean admin) throws Exception {
		GroupContactList screen = screen(group, admin).get();
		waitLoaded(screen);
		return screen;
	}

	private static ActivityController<GroupContactList> screen(String group, boolean admin) {
		Intent i = new Intent("mci.cnectd.GROUPCONTACTLIST").putExtra("ContactIDGroup", group).putExtra("Admin", admin);
		return Robolectric.buildActivity(GroupContactList.class, i).setup();
	}

	/** Waits until the first page is in: members listed (a group always has its admin), no loading row left. */
	private void waitLoaded(GroupContactList screen) throws Exception {
		// waitFor polls this until it returns true.
		waitFor(() -> {
			boolean members = false;
			for (int i = 0; i < screen.adapter.getCount(); i++) {
				// A NextBunch row means a page is still loading, so the list is not ready yet.
				if (screen.adapter.getItem(i) instanceof GroupContactList.NextBunch)
					return false;
				// Any row that is not a header counts as a person. A list holding only headers is
				// not yet loaded.
				members |= !(screen.adapter.getItem(i) instanceof GroupContactList.HeaderItem);
			}
			return members;
		});
	}

	/** The rows as the list shows them: headers by title, contacts by id. */
	private List<String> rows(GroupContactList screen) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < screen.adapter.getCount(); i++)
			l.add(screen.adapter.getItem(i).ContactID);
		return l;
	}

	/** Taps the row of the contact and picks the labelled item of its options dialog. */
	private void tapAndPick(GroupContactList screen, String contactID, String label) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		int pos = rows(screen).indexOf(contactID);
		assertTrue(contactID + " listed", pos >= 0);
		// Clicking at the row's own index opens that contact's options dialog, which pick then
		// answers.
		list.performItemClick(null, pos, pos);
		pick(label);
	}

	private static void pick(String label) {
		// Works on the latest AlertDialog, so it must be called right after the action that opens
		// the dialog.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(d).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(label)) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		fail(label + " not offered");
	}

	@Test
	public void adminSeesEverySectionOthersOnlyAdminsAndMembers() throws Exception {
		User mia = newUser("Mia"), ivan = newUser("Ivan"), xena = newUser("Xena");
		User ada = newUser("Ada");
		String g = createGroup("Chess Club", false);
		// Mia is added, Ivan invited and Xena banned. Rita, created next, asks to join the private
		// group and ends up under requests rather than members.
		assertOk(ConnectionManager.AddGroupMember(context, g, mia.id));
		assertOk(ConnectionManager.InviteToGroup(context, ivan.id, g));
		assertOk(ConnectionManager.BanGroupMember(context, g, xena.id, "spam"));
		User rita = newUser("Rita");
		assertOk(ConnectionManager.AddGroup(context, g));

		asUser(ada);
		GroupContactList screen = open(g, true);
		// The admin sees every section in this order, each header followed by its one person.
		assertEquals(List.of("GROUP ADMINISTRATOR", ada.id, "REQUESTS TO JOIN GROUP", rita.id, "MEMBERS", mia.id,
				"INVITED USERS", ivan.id, "BANNED USERS", xena.id), rows(screen));

		asUser(mia);
		// A plain member sees only the administrator and members sections.
		assertEquals(List.of("GROUP ADMINISTRATOR", ada.id, "MEMBERS", mia.id), rows(open(g, false)));
	}

	@Test
	public void joinsAPublicGroupAndAsksToJoinAPrivateOne() throws Exception {
		User ada = newUser("Ada");
		String open = createGroup("Open Go", true), closed = createGroup("Closed Go", false);
		User bob = newUser("Bob");
		String found = ConnectionManager.SearchContact(context, "Go", null, false, true).ResultMessage;
		// The search result JSON is handed to the screen through the json extra.
		SearchContactList search = Robolectric.buildActivity(SearchContactList.class,
				new Intent("mci.cnectd.SEARCHCONTACTLIST").putExtra("json", found).putExtra("ContactIDSearch", "Go")).setup().get();
		// The public group is joined at once and appears in the local store.
		tapSearchRow(search, open, "Join Group");
		waitFor(() -> Common.getContactJSON(open, true, context) != null);
		tapSearchRow(search, closed, "Join Group");
		// The private group only gets a request. That makes the second success toast, and the
		// group stays out of the local store.
		waitFor(() -> "Request successfully sent.".equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() == 2);
		assertNull(Common.getContactJSON(closed, true, context));
		// Asking again for the same private group brings up an error dialog saying the request was
		// already made.
		tapSearchRow(search, closed, "Join Group");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Join Group Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("already requested"));

		asUser(ada);
		List<String> rows = rows(open(closed, true));
		// Bob's row comes directly after the requests header.
		assertEquals(rows.indexOf("REQUESTS TO JOIN GROUP") + 1, rows.indexOf(bob.id));
	}

	private void tapSearchRow(SearchContactList search, String id, String label) {
		ListView list = (ListView) search.findViewById(R.id.list);
		for (int i = 0; i < search.adapter.getCount(); i++)
			if (search.adapter.getItem(i) != null && id.equals(search.adapter.getItem(i).ContactID)) {
				list.performItemClick(null, i, i);
				pick(label);
				return;
			}
		fail(id + " not found");
	}

	@Test
	public void adminInvitesById() throws Exception {
		User ivan = newUser("Ivan");
		User ada = newUser("Ada");
		String g = createGroup("Poker", false);
		GroupContactList screen = open(g, true);
		clickMenu(screen, "Invite A User");
		// An empty id is refused with an error dialog.
		invite("");
		waitFor(() -> "Invite to Group Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

		clickMenu(screen, "Invite A User");
		invite(ivan.id);
		waitFor(() -> "Request successfully sent.".equals(ShadowToast.getTextOfLatestToast()));
		// The list reloads after the invite. Ivan must then sit directly under INVITED USERS.
		waitLoaded(screen);
		waitFor(() -> rows(screen).indexOf(ivan.id) == rows(screen).indexOf("INVITED USERS") + 1);
	}

	private static void invite(String id) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.edittext)).setText(id);
		d.findViewById(R.id.addcontactbutton).performClick();
	}

	@Test
	public void inviteViaContactsOpensTheContactPicker() throws Exception {
		newUser("Ada");
		String g = createGroup("Bridge", false);
		GroupContactList screen = open(g, true);
		clickMenu(screen, "Invite A User");
		// The dialog's contacts button starts the picker, which must be Broadcast in invite mode
		// for this group.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.addcontactviacontactbutton).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals("mci.cnectd.BROADCAST", next.getAction());
		assertEquals(g, next.getStringExtra("GroupID"));
		assertTrue(next.getBooleanExtra("InviteContacts", false));
		// Resolving the intent through the package manager checks that the action is routed to
		// Broadcast.
		assertEquals(Broadcast.class.getName(), context.getPackageManager().resolveActivity(next, 0).activityInfo.name);
	}

	@Test
	public void adminAcceptsOneRequestAndRejectsAnother() throws Exception {
		User ada = newUser("Ada");
		String g = createGroup("Darts", false);
		User rita = newUser("Rita");
		assertOk(ConnectionManager.AddGroup(context, g));
		User rob = newUser("Rob");
		assertOk(ConnectionManager.AddGroup(context, g));
		asUser(ada);
		// Syncing as the admin stores one notification for each of the two join requests.
		syncAndWait();
		assertEquals(2, requestNotifications(g));

		GroupContactList screen = open(g, true);
		tapAndPick(screen, rita.id, "Accept Join Request");
		// Accepting moves Rita under MEMBERS and removes her request notification.
		waitFor(() -> rows(screen).indexOf(rita.id) == rows(screen).indexOf("MEMBERS") + 1);
		assertEquals(1, requestNotifications(g));
		tapAndPick(screen, rob.id, "Reject Request");
		waitFor(() -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
		waitLoaded(screen);
		// A rejected requester disappears from every section, and the last request notification
		// goes too.
		waitFor(() -> !rows(screen).contains(rob.id));
		assertEquals(0, requestNotifications(g));
	}

	private int requestNotifications(String group) {
		// Counts the locally stored notifications with MessageType 111 for the given group.
		Cursor c = context.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, null, "MessageType = ? AND ContactID = ?", new String[] { "111", group }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void adminRemovesAMember() throws Exception {
		User mia = newUser("Mia");
		newUser("Ada");
		String g = createGroup("Snooker", false);
		assertOk(ConnectionManager.AddGroupMember(context, g, mia.id));
		GroupContactList screen = open(g, true);
		tapAndPick(screen, mia.id, "Remove User From Group");
		waitFor(() -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
		waitLoaded(screen);
		assertFalse(rows(screen).contains(mia.id));
	}

	@Test
	public void adminBansWithAReasonAndLiftsTheBan() throws Exception {
		User mia = newUser("Mia");
		newUser("Ada");
		String g = createGroup("Bowling", false);
		assertOk(ConnectionManager.AddGroupMember(context, g, mia.id));
		GroupContactList screen = open(g, true);
		tapAndPick(screen, mia.id, "Ban User");
		AlertDialog ban = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ban.findViewById(R.id.reason)).setText("  spam  ");
		ban.findViewById(R.id.banbutton).performClick();
		waitFor(() -> "User Banned".equals(ShadowToast.getTextOfLatestToast()));
		waitLoaded(screen);
		waitFor(() -> rows(screen).indexOf(mia.id) == rows(screen).indexOf("BANNED USERS") + 1);
		assertEquals("spam", screen.adapter.getItem(rows(screen).indexOf(mia.id)).bannedReason);

		tapAndPick(screen, mia.id, "Un-Ban User");
		waitFor(() -> "User Un-Banned".equals(ShadowToast.getTextOfLatestToast()));
		waitLoaded(screen);
		// Lifting the ban takes Mia off the list altogether rather than back under members.
		waitFor(() -> !rows(screen).contains(mia.id));
	}

	@Test
	public void memberLeavesTheGroup() throws Exception {
		User ada = newUser("Ada");
		String g = createGroup("Open Darts", true);
		User mia = newUser("Mia");
		assertOk(ConnectionManager.AddGroup(context, g));
		// Mia syncs so the group she joined is stored locally before her screen opens.
		syncAndWait();
		GroupContactList screen = open(g, false);
		tapAndPick(screen, mia.id, "Leave Group");
		// Confirms leaving with the dialog's positive button. The screen then closes and the group
		// row is gone from Mia's contacts.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
		waitFor(() -> screen.isFinishing());
		Cursor c = context.getContentResolver().query(CyvanixDataProvider.CONTACTS_URI, null, "ContactID = ?", new String[] { g }, null);
		assertEquals(0, c.getCount());
		c.close();
		asUser(ada);
		// The admin's list no longer shows Mia.
		assertFalse(rows(open(g, true)).contains(mia.id));
	}

	@Test
	public void aPageThatCannotLoadSaysSoOnce() throws Exception {
		newUser("Ada");
		String g = createGroup("Quiz", true);
		// Twenty new users each join the public group, so with the admin it has 21 people.
		for (int i = 0; i < 20; i++) {
			newUser("Member" + i);
			assertOk(ConnectionManager.AddGroup(context, g));
		}
		// the last to join opens the 21 members: the first page of 20, then a loading row
		GroupContactList screen = screen(g, false).get();
		// 2 headers (administrator, members) plus 20 people plus the NextBunch row make 23 rows,
		// so the loading row is at index 22.
		waitFor(() -> screen.adapter.getCount() == 23 && screen.adapter.getItem(22) instanceof GroupContactList.NextBunch);
		// and leaves the group elsewhere before scrolling down, twice, to the loading row
		assertOk(ConnectionManager.DeleteGroup(context, g));
		ListView list = (ListView) screen.findViewById(R.id.list);
		// Rendering the loading row is what scrolling to it does. This first load fails and shows
		// a dialog.
		screen.adapter.getView(22, null, list);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// A second render of the same row while the first error is still up.
		screen.adapter.getView(22, null, list);
		// Waits until no thread of a class nested in GroupContactList is left, so both loads have
		// ended.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(GroupContactList.class.getName() + "$")));
		// Runs queued main-thread work, then requires exactly one Connection Error dialog among
		// all dialogs shown.
		ShadowLooper.idleMainLooper();
		assertEquals(1, ShadowDialog.getShownDialogs().stream()
				.filter(d -> "Connection Error".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count());
	}

	@Test
	public void turningTheScreenLetsTheOldOneGo() throws Exception {
		newUser("Ada");
		String g = createGroup("Go", false);
		ActivityController<GroupContactList> screen = screen(g, true);
		waitLoaded(screen.get());
		// A weak reference lets the test see whether the old screen can be collected after
		// recreate.
		WeakReference<GroupContactList> before = new WeakReference<GroupContactList>(screen.get());
		screen.recreate();
		waitLoaded(screen.get());
		// Up to 20 rounds of gc with a 50 ms pause, about a second, before requiring that nothing
		// still holds the old screen.
		for (int i = 0; i < 20 && before.get() != null; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertNull(before.get());
	}
}
