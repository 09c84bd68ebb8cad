/*
 * Runs server flows end to end by calling ConnectionManager directly and reading the results back
 * through the content provider. Each test makes fresh users with newUser and switches between them
 * with asUser. A change one user makes shows in the other user's local rows only after that user
 * runs sync, so each check on local rows follows a sync by the user whose rows it reads. The
 * helpers read the CONTACTS and NOTIFICATIONS tables through the context's ContentResolver. member
 * instead reads group membership from the server's ListGroupUsers answer.
 */
package mci.cnectd.remote;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.net.Uri;

import com.cyvanix.android.utils.Common;


import mci.cnectd.AppTestBase;
import mci.cnectd.db.CyvanixDataProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The server flows of issue 6, driven through ConnectionManager's own calls against the stub server
 * (sign-up and log-in run through their screen in RegisterTest).
 */
public class ConnectionManagerFlowsTest extends AppTestBase {

	// ---- contacts

	@Test
	public void acceptedRequestMakesBothContacts() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		asUser(ann);
		// Ann's request is only sent here; Bob's rows change only when he syncs below.
		assertOk(ConnectionManager.AddContact(context, bob.id));
		asUser(bob);
		sync();
		assertEquals("104", notifications(ann.id));
		// Adding the requester back is the acceptance: after Bob's next sync Ann's row is a
		// Contact and her notification is gone.
		assertOk(ConnectionManager.AddContact(context, ann.id));
		sync();
		assertEquals("Contact", contactType(ann.id));
		// No notification rows make notifications return the empty string, not null.
		assertEquals("", notifications(ann.id));
		asUser(ann);
		sync();
		assertEquals("Contact", contactType(bob.id));
		assertEquals("", notifications(bob.id));
	}

	@Test
	public void declinedRequestTellsBoth() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		asUser(ann);
		assertOk(ConnectionManager.AddContact(context, bob.id));
		asUser(bob);
		// Deleting a contact who has only asked is the decline. Both sides then hold the same
		// single notification type, and Ann keeps no contact row for Bob, so contactType gives
		// null.
		assertOk(ConnectionManager.DeleteContact(context, ann.id));
		sync();
		assertEquals("110", notifications(ann.id));
		asUser(ann);
		sync();
		assertEquals("110", notifications(bob.id));
		assertNull(contactType(bob.id));
	}

	// ---- messages

	@Test
	public void messageIsDeliveredAndReadWithReceiptsToTheSender() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		asUser(ann);
		assertOk(ConnectionManager.AddContact(context, bob.id));
		asUser(bob);
		assertOk(ConnectionManager.AddContact(context, ann.id));
		asUser(ann);
		// The caller picks the message id, and it is built from Ann's id. The same id then finds
		// the message in both users' stores.
		String id = "m" + ann.id;
		// The text holds & and =, and the equality check after Bob's sync shows that they arrive
		// unchanged.
		assertOk(ConnectionManager.SendMessage(context, bob.id, "Hi & =Bob", "TEXT", false, id));
		// SendMessage has stored the message locally before any sync.
		assertNotNull(Common.getMessageJSON(id, context));
		asUser(bob);
		sync();
		JSONObject got = Common.getMessageJSON(id, context);
		assertEquals("Hi & =Bob", got.getString("Message"));
		assertEquals(ann.id, got.getString("ContactID"));
		asUser(ann);
		sync();
		JSONObject sent = Common.getMessageJSON(id, context);
		// Once Bob's sync has fetched the message, Ann's copy has a delivered time but no read
		// time; only MarkAsRead below adds readTime and Read YES.
		assertTrue(sent.has("deliveredTime"));
		assertFalse(sent.has("readTime"));
		asUser(bob);
		assertOk(ConnectionManager.MarkAsRead(context, id, ann.id));
		asUser(ann);
		sync();
		sent = Common.getMessageJSON(id, context);
		assertEquals("YES", sent.getString("Read"));
		assertTrue(sent.has("readTime"));
	}

	// ---- groups

	@Test
	public void publicGroupIsJoinedAndPrivateOneAsksTheAdmin() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		asUser(ann);
		// true marks the open group. Each name carries ann.id so that createGroup's lookup by
		// DisplayName finds this test's row.
		String open = createGroup("Open " + ann.id, true), closed = createGroup("Closed " + ann.id, false);
		asUser(bob);
		// Joining the open group adds it to Bob's contacts at once. Asking to join the closed one
		// adds no row; instead Ann, as admin, gets a notification on her sync, and the member list
		// shows Bob as Requested.
		assertOk(ConnectionManager.AddGroup(context, open));
		assertEquals("Group", contactType(open));
		assertOk(ConnectionManager.AddGroup(context, closed));
		assertNull(contactType(closed));
		asUser(ann);
		sync();
		assertEquals("111", notifications(closed));
		JSONObject a = member(closed, ann.id), b = member(closed, bob.id);
		assertTrue(a.getBoolean("admin") && !a.getBoolean("Requested"));
		assertTrue(b.getBoolean("Requested") && !b.getBoolean("admin"));
	}

	@Test
	public void invitationReachesTheInviteeAndIsListed() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		asUser(ann);
		String closed = createGroup("Invite " + ann.id, false);
		// The server's member list marks Bob Invited straight away, while Bob sees a notification
		// only after his own sync.
		assertOk(ConnectionManager.InviteToGroup(context, bob.id, closed));
		assertTrue(member(closed, bob.id).getBoolean("Invited"));
		asUser(bob);
		sync();
		assertEquals("115", notifications(closed));
	}

	@Test
	public void leavingAGroupTellsTheAdmin() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		asUser(ann);
		String open = createGroup("Leave " + ann.id, true);
		asUser(bob);
		assertOk(ConnectionManager.AddGroup(context, open));
		// Bob leaves the group he just joined. The server's list drops him before Ann syncs, and
		// her sync brings the notification.
		assertOk(ConnectionManager.DeleteGroup(context, open));
		asUser(ann);
		assertNull(member(open, bob.id));
		sync();
		assertEquals("108", notifications(open));
	}

	/** A request made again clears the admin's earlier rejection of it. */
	@Test
	public void askingAgainClearsTheRejection() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		asUser(ann);
		String closed = createGroup("Again " + ann.id, false);
		asUser(bob);
		assertOk(ConnectionManager.AddGroup(context, closed));
		asUser(ann);
		// Removing a member who has only asked is the rejection Bob sees on his sync. Asking again
		// replaces that row, so afterwards exactly one type is stored, not two.
		assertOk(ConnectionManager.DeleteGroupMember(context, closed, bob.id));
		asUser(bob);
		sync();
		assertEquals("114", notifications(closed));
		assertOk(ConnectionManager.AddGroup(context, closed));
		sync();
		assertEquals("111", notifications(closed));
	}

	/** A contact, group or Facebook account the server does not know is a failure with its reason, not no answer. */
	@Test
	public void anUnknownProfileIsAFailureWithItsReason() throws Exception {
		newUser("Ann");
		// Each call names an id the server does not know. Each must come back unsuccessful with
		// the server's message rather than with no result.
		for (RemoteResult r : new RemoteResult[] { ConnectionManager.GetProfile(context, "FFFFFFF", true),
				ConnectionManager.GetGroupProfile(context, "FFFFFFF", true), ConnectionManager.GetCyvanixIDsFromFB(context, "0", "none", true) }) {
			assertFalse(r.Success);
			assertEquals("You do not have access to send messages to this contact.", r.ResultMessage);
		}
	}

	/** Two requests of one user may be answered in one order and arrive in the other. */
	@Test
	public void aReplyOlderThanTheStoredRowLeavesIt() throws Exception {
		User ann = newUser("Ann");
		// The row is captured before SetSearchable and parsed again afterwards, as if an older
		// reply arrived late. Searchable must stay true, so parseContact must not let the older
		// copy overwrite the newer row.
		String earlier = Common.getContactJSON(ann.id, false, context).toString();
		assertOk(ConnectionManager.SetSearchable(context, true, null, null));
		ConnectionManager.parseContact(context, new JSONObject(earlier), ann.id, false);
		assertTrue(Common.getContactJSON(ann.id, false, context).optBoolean("Searchable"));
	}

	// ---- licences

	@Test
	public void licencesAreRefused() throws Exception {
		User lee = newUser("Lee");
		// The licence list succeeds but is empty, and assigning any key fails with the server's
		// message.
		RemoteResult list = ConnectionManager.fetchLicences(context);
		assertOk(list);
		assertEquals(0, new JSONArray(list.ResultMessage).length());
		RemoteResult assign = ConnectionManager.AssignLicense(context, lee.id, "KEY-1");
		assertFalse(assign.Success);
		assertEquals("The License Key you have entered does not exist!", assign.ResultMessage);
	}

	// ---- helpers

	/** Syncs as the app's first sync does, then lets every sync it started end; no timed sync is left. */
	private void sync() throws Exception {
		// stopSyncs must follow each sync. Otherwise a sync started here could still be writing
		// rows while the test checks them or switches user.
		assertOk(ConnectionManager.doSync_int(context, false, false));
		stopSyncs();
	}

	private String createGroup(String name, boolean open) {
		assertOk(ConnectionManager.CreateGroup(context, name, null, open));
		// The new group's id is read back from local contacts by name, so the name must be unique;
		// with two matches, query returns whichever row comes first.
		return query(CyvanixDataProvider.CONTACTS_URI, "ContactID", "ContactType = 'Group' AND DisplayName = ?", name);
	}

	private JSONObject member(String group, String id) throws Exception {
		// The entry whose ContactID matches is taken from the Contacts array of the server's JSON
		// answer. A user who is not listed, as after leaving, gives null.
		RemoteResult r = ConnectionManager.ListGroupUsers(context, group, null);
		assertOk(r);
		JSONArray users = new JSONObject(r.ResultMessage).getJSONArray("Contacts");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("ContactID").equals(id))
				return users.getJSONObject(i);
		return null;
	}

	private String contactType(String id) {
		return query(CyvanixDataProvider.CONTACTS_URI, "ContactType", "ContactID = ?", id);
	}

	/** The types of the notifications stored for a contact or group, oldest first. */
	private String notifications(String id) {
		// Rows come oldest first by Timestamp and are joined with commas: types A then B give
		// "A,B", and no rows give "".
		Cursor c = context.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[] { "MessageType" }, "ContactID = ?", new String[] { id }, "Timestamp");
		StringBuilder types = new StringBuilder();
		while (c.moveToNext())
			types.append(types.length() > 0 ? "," : "").append(c.getString(0));
		c.close();
		return types.toString();
	}

	private String query(Uri uri, String column, String where, String arg) {
		Cursor c = context.getContentResolver().query(uri, new String[] { column }, where, new String[] { arg }, null);
		// Only the first row is read. No match gives null, which the tests take to mean there is
		// no such contact.
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}
}
