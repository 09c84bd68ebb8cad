/*
 * Tests the Broadcast contact picker in its two modes. Started with InviteContacts and GroupID, it
 * invites the picked contacts to a group; otherwise it sends one text to each picked contact. Each
 * test creates users, makes them contacts, ticks rows the way a user would and presses send. It
 * then switches to each recipient and syncs to check what arrived. ofKind filters the shared
 * groups list by kind while holding its lock.
 */
package mci.cnectd.Broadcast;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.cyvanix.android.model.ContactItem;
import com.cyvanix.android.model.ConversationItem;
import com.cyvanix.android.utils.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import mci.cnectd.AppTestBase;
import mci.cnectd.R;
import mci.cnectd.remote.ConnectionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BroadcastTest extends AppTestBase {
	private Broadcast open(Intent intent) {
		// Sets the BROADCAST action on the caller's intent, so any extras the caller added are
		// kept.
		return Robolectric.buildActivity(Broadcast.class, intent.setAction("mci.cnectd.BROADCAST")).setup().get();
	}

	/** Ticks the named contacts in the picker, as the user does. */
	private static void tick(Broadcast b, String... names) {
		ListView list = (ListView) b.findViewById(R.id.broadcast_list);
		for (String name : names) {
			// Scans from row 0 for the first adapter item equal to the name. Every name passed in
			// must be listed.
			int i = 0;
			while (!name.equals(list.getAdapter().getItem(i))) i++;
			// Clicks the row as a tap would. Passing a name twice clicks its row twice.
			list.performItemClick(null, i, 0);
		}
	}

	private static List<ContactItem> ofKind(Vector<ContactItem> all, String kind) {
		List<ContactItem> items = new ArrayList<ContactItem>();
		// Vector's own methods lock on the vector itself. Holding the same lock keeps other code
		// from changing it during the loop.
		synchronized (all) {
			for (ContactItem c : all)
				if (kind.equals(c.kind)) items.add(c);
		}
		return items;
	}

	@Test
	public void invitesPickedContactsToGroup() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob"), cal = newUser("Cal"), dan = newUser("Dan");
		befriend(bob, ann);
		befriend(cal, ann);
		befriend(dan, ann);
		assertOk(ConnectionManager.CreateGroup(context, "Hikers " + ann.id, "", false));
		// Takes the first group in the list as the one just created.
		String group = ofKind(Common.getGroupsList(context), ContactItem.KIND_GROUP).get(0).ContactID;

		Broadcast b = open(new Intent().putExtra("InviteContacts", true).putExtra("GroupID", group));
		// One row for each of the inviter's contacts: Bob, Cal and Dan.
		assertEquals(3, ((ListView) b.findViewById(R.id.broadcast_list)).getAdapter().getCount());
		tick(b, "Bob", "Cal");
		b.findViewById(R.id.broadcast_send).performClick();
		// Two toasts, one for each ticked contact, and the latest carries the success text.
		waitFor(() -> "Request successfully sent.".equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() == 2);

		for (User u : new User[] { bob, cal, dan }) {
			asUser(u);
			syncAndWait();
			List<ContactItem> notifs = ofKind(Common.getGroupsList(context), ContactItem.KIND_NOTIF);
			// Dan was not ticked, so no invitation notification reaches him.
			if (u == dan) {
				assertTrue(notifs.isEmpty());
			} else {
				assertEquals(1, notifs.size());
				assertEquals("Ann invited you to join the group Hikers " + ann.id, notifs.get(0).message);
			}
		}
	}

	@Test
	public void sendsTextToEachPickedContact() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob"), cal = newUser("Cal");
		befriend(bob, ann);
		befriend(cal, ann);

		Broadcast b = open(new Intent());
		tick(b, "Bob", "Cal");
		((EditText) b.findViewById(R.id.broadcast_message)).setText("meet at five");
		b.findViewById(R.id.broadcast_send).performClick();
		// The screen closes itself once the texts are sent.
		waitFor(() -> b.isFinishing());

		for (User u : new User[] { bob, cal }) {
			asUser(u);
			syncAndWait();
			// Each recipient's conversation with Ann holds exactly the one broadcast text.
			List<ConversationItem> conv = Common.getConversation(ann.id, false, context).conversationList;
			assertEquals(1, conv.size());
			assertEquals("meet at five", conv.get(0).message);
		}
	}

	@Test
	public void nothingPickedSendsNothing() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		befriend(bob, ann);
		Broadcast b = open(new Intent());
		((EditText) b.findViewById(R.id.broadcast_message)).setText("anyone?");
		b.findViewById(R.id.broadcast_send).performClick();
		// With nothing ticked, a toast asks the user to pick contacts and the screen stays open.
		assertEquals(b.getString(R.string.broadcast_pick_contacts), ShadowToast.getTextOfLatestToast());
		assertFalse(b.isFinishing());
	}
}
