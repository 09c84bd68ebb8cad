/*
 * Tests SearchContactList opened with a search result the way the search task opens it. It covers
 * paging to the end, leaving out the signed-in user, marking people who are already contacts, and
 * each row's actions. rows() scrolls until paging ends and renders every row to read what a user
 * would see. pick() taps a row and answers its options dialog. Results are checked against the
 * local store through Common or against started intents.
 */
package mci.cnectd.ContactList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanix.android.utils.Common;

import java.util.ArrayList;
import java.util.List;

import mci.cnectd.AppTestBase;
import mci.cnectd.R;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchContactListTest extends AppTestBase {

	/** The screen as SearchContactBackgroundTask opens it after a search by name. */
	private SearchContactList search(String term, boolean contactsOnly) {
		// The first page is fetched here and passed to the screen in the json extra, together with
		// the search flags.
		RemoteResult r = ConnectionManager.SearchContact(context, term, null, contactsOnly, false);
		assertOk(r);
		Intent i = new Intent("mci.cnectd.SEARCHCONTACTLIST").putExtra("json", r.ResultMessage).putExtra("ContactIDSearch", term)
				.putExtra("ContactsOnly", contactsOnly).putExtra("GroupsOnly", false).putExtra("SearchType", 0);
		return Robolectric.buildActivity(SearchContactList.class, i).setup().get();
	}

	/** Scrolls to the end until paging has ended and the loading row is gone, then returns the shown rows: id, name and status text. */
	public static List<String[]> rows(SearchContactList screen) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.list);
		waitFor(() -> {
			// Selecting the last row on every poll pulls the next page in.
			list.setSelection(list.getCount() - 1);
			int n = screen.adapter.getCount();
			// Done only when the screen reports paging finished and the last row is not the
			// loading row. An empty list also counts as done.
			return screen.finished && (n == 0 || !(screen.adapter.getItem(n - 1) instanceof SearchContactList.NextBunch));
		});
		List<String[]> rows = new ArrayList<String[]>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			// Only rows with a contact_name view are kept, which leaves out the loading row and
			// any other layout.
			if (v.findViewById(R.id.contact_name) != null)
				rows.add(new String[]{screen.adapter.getItem(i).ContactID, text(v, R.id.contact_name),
						v.findViewById(R.id.contact_message).getVisibility() == View.VISIBLE ? text(v, R.id.contact_message) : ""});
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString().trim();
	}

	private static String[] row(List<String[]> rows, String id) {
		for (String[] r : rows) if (r[0].equals(id)) return r;
		return null;
	}

	@Test
	public void pagesOnLeavesOutMeAndMarksMyContacts() throws Exception {
		User bob = newUser("Pgq Bob"), ann = newUser("Pgq Ann");
		befriend(bob, ann);
		// Bob, Ann and 21 numbered users all match "pgq". rows() pages to the end, and leaving out
		// the signed-in Ann gives 22.
		for (int i = 0; i < 21; i++) newUser("Pgq " + i);
		asUser(ann);
		SearchContactList screen = search("pgq", true);
		List<String[]> rows = rows(screen);
		assertEquals(22, rows.size());
		assertNull(row(rows, ann.id));
		assertEquals("User is already a Contact", row(rows, bob.id)[2]);
		// An existing contact's row is disabled as well as labelled.
		assertFalse(screen.adapter.isEnabled(rows.indexOf(row(rows, bob.id))));
	}

	/** Taps the row of id and picks the dialog item with the given label. */
	private static void pick(SearchContactList screen, String id, String label) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		for (int i = 0; i < screen.adapter.getCount(); i++)
			if (id.equals(screen.adapter.getItem(i).ContactID)) list.performItemClick(null, i, i);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].equals(label)) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		fail(label + " not offered");
	}

	@Test
	public void rowsOfferViewProfileAddContactAndJoinGroup() throws Exception {
		User cat = newUser("Tqz Cat");
		assertOk(ConnectionManager.CreateGroup(context, "Tqz Club", "", true));
		User ann = newUser("Tqz Ann");
		SearchContactList screen = search("tqz", false);
		List<String[]> rows = rows(screen);
		// Cat and the club match while the searching user Ann is left out, and the club comes
		// second.
		assertEquals(2, rows.size());
		String club = rows.get(1)[0];
		assertEquals("Tqz Club", rows.get(1)[1]);

		pick(screen, cat.id, "View Profile");
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, profile.getAction());
		assertEquals(cat.id, profile.getStringExtra("ContactID"));
		// The profile intent carries the row's own JSON, with the same ContactID.
		assertEquals(cat.id, new JSONObject(profile.getStringExtra("JSON")).getString("ContactID"));

		pick(screen, cat.id, "Add Contact");
		waitFor(() -> "Request successfully sent.".equals(ShadowToast.getTextOfLatestToast()));
		// rows() renders again, so Cat's status now shows the sent request.
		assertEquals("Contact Request Sent!", row(rows(screen), cat.id)[2]);

		pick(screen, club, "Join Group");
		waitFor(() -> Common.getContactJSON(club, true, context) != null);
		// Joining a public group stores it locally with MEMBER permission.
		assertEquals("MEMBER", Common.getContactJSON(club, true, context).getString("Permission"));
	}
}
