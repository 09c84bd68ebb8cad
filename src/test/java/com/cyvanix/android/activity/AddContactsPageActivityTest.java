/*
 * Robolectric tests that drive the add-contacts page as a user would: tap a row by its title, type
 * into the latest alert dialog, then wait for a toast, a dialog or the SEARCHCONTACTLIST intent.
 * AppTestBase supplies users, a server and polling (newUser, asUser, syncAndWait, waitFor). The
 * helpers read the results intent's JSON and the notifications table. The tests rely on the most
 * recently created user being the one driving the page.
 */
package com.cyvanix.android.activity;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanix.android.model.SettingItem;
import com.cyvanix.android.utils.Common;

import java.util.ArrayList;
import java.util.List;

import mci.cnectd.AppTestBase;
import mci.cnectd.BackgroundTasks.SearchNearbyBackgroundTask;
import mci.cnectd.ContactList.SearchContactList;
import mci.cnectd.ContactList.SearchContactListTest;
import mci.cnectd.R;
import mci.cnectd.db.CyvanixDataProvider;
import mci.cnectd.remote.ConnectionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AddContactsPageActivityTest extends AppTestBase {

	private AddContactsPageActivity open(Intent intent) {
		// setup runs create, start and resume, so the settings list is filled before any tap.
		return Robolectric.buildActivity(AddContactsPageActivity.class, intent).setup().get();
	}

	/** Taps the row whose title is the given string, as the user does. */
	private static void tap(AddContactsPageActivity page, int title) {
		// Rows are matched by comparing the string resource ID with item.title as an int.
		ListView list = (ListView) page.findViewById(R.id.setting_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			SettingItem item = (SettingItem) list.getAdapter().getItem(i);
			if (item.title == title) {
				// A freshly built row view is passed to performItemClick, and the page's item
				// listener receives position i.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		// Fails the test when no row carries the title, instead of silently doing nothing.
		fail("no row " + title);
	}

	private static AlertDialog enter(String text) {
		// Works on whichever dialog opened last, so it must follow the tap that opens the input
		// dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edittext)).setText(text);
		// The dialog is returned so a caller can check whether a new dialog replaced it.
		dialog.findViewById(R.id.addcontactbutton).performClick();
		return dialog;
	}

	private Intent waitForSearchList(AddContactsPageActivity page) throws Exception {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity consumes the intent it returns, so successive calls wait for
		// successive searches, as the trending test relies on.
		waitFor(() -> (next[0] = Shadows.shadowOf(page).getNextStartedActivity()) != null);
		assertEquals("mci.cnectd.SEARCHCONTACTLIST", next[0].getAction());
		return next[0];
	}

	private static List<String> ids(Intent searchList, String key) throws Exception {
		// The results JSON keeps its entries under a key such as Contacts or list, and each
		// entry's ContactID is collected in order.
		JSONArray arr = new JSONObject(searchList.getStringExtra("json")).getJSONArray(key);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < arr.length(); i++) ids.add(arr.getJSONObject(i).getString("ContactID"));
		return ids;
	}

	private int notificationsFrom(User from, int type) {
		// A LIKE substring match: any notification of this type whose JSON text contains the
		// sender's ID anywhere is counted.
		Cursor c = context.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, null,
				"MessageType = ? AND MessageJSON LIKE ?", new String[]{"" + type, "%" + from.id + "%"}, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void addByIdSendsARequestToEachIdOfAList() throws Exception {
		// ann, created last, sends the requests; bob and cat each sync in turn and must see
		// exactly one type 104 notification from her.
		User bob = newUser("Bob"), cat = newUser("Cat"), ann = newUser("Ann");
		AddContactsPageActivity page = open(new Intent());
		tap(page, R.string.label_add_using_id);
		// Two comma-separated IDs lead to one request each, and the toast reports the count.
		enter(bob.id + "," + cat.id);
		waitFor(() -> "2 add contact requests sent.".equals(ShadowToast.getTextOfLatestToast()));
		for (User u : new User[]{bob, cat}) {
			asUser(u);
			syncAndWait();
			assertEquals(1, notificationsFrom(ann, 104));
		}
	}

	@Test
	public void unknownIdAndEmptySearchTermAreRefused() throws Exception {
		newUser("Dan");
		AddContactsPageActivity page = open(new Intent());
		tap(page, R.string.label_search_using_name);
		// A whitespace-only term is refused before any search: the search dialog is replaced by a
		// new dialog showing the error.
		AlertDialog search = enter("  ");
		assertNotSame(search, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Please enter a valid search term!", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		tap(page, R.string.label_add_using_id);
		// An ID that none of the test users holds; the server's refusal text ends up in a dialog.
		enter("7fffffff");
		waitFor(() -> "Specified ContactID does not exist".equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void searchByNameOpensTheResultsWithOthersOfThatName() throws Exception {
		// Both names share the word, but the results must leave out ann, the user doing the
		// search.
		User bob = newUser("Quillon Bob"), ann = newUser("Quillon Ann");
		AddContactsPageActivity page = open(new Intent());
		tap(page, R.string.label_search_using_name);
		// The lowercase term still finds the capitalised name.
		enter("quillon");
		Intent results = waitForSearchList(page);
		// A name search has SearchType 0, and the typed term is passed on unchanged.
		assertEquals(0, results.getIntExtra("SearchType", -1));
		assertEquals("quillon", results.getStringExtra("ContactIDSearch"));
		assertTrue(ids(results, "Contacts").contains(bob.id));
		assertFalse(ids(results, "Contacts").contains(ann.id));
	}

	@Test
	public void aNameThatNobodyHasShowsNoResults() throws Exception {
		newUser("Ann");
		AddContactsPageActivity page = open(new Intent());
		tap(page, R.string.label_search_using_name);
		enter("Xylophonists");
		SearchContactList list = Robolectric.buildActivity(SearchContactList.class, waitForSearchList(page)).setup().get();
		// With no match, the list shows a single plain TextView row reading "No results".
		waitFor(() -> names(list).equals(List.of("No results")));
	}

	/** Taps the result row at i and picks Join Group. */
	private static void join(SearchContactList list, int i) {
		((ListView) list.findViewById(R.id.list)).performItemClick(null, i, i);
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// The index is checked before clicking, so a change in menu order fails here instead of
		// picking another action.
		assertEquals("Join Group", Shadows.shadowOf(pick).getItems()[1]);
		Shadows.shadowOf(pick).clickOnItem(1);
	}

	@Test
	public void searchByNameJoinsAPublicGroupAndAsksToJoinAPrivateOne() throws Exception {
		User gil = newUser("Gil");
		// gil, the current user, creates both groups, which differ only in the last flag. The test
		// expects the true one to be joined at once and the false one to yield a request.
		assertOk(ConnectionManager.CreateGroup(context, "Zqv Rowers", "", true));
		assertOk(ConnectionManager.CreateGroup(context, "Zqv Sailors", "", false));
		String rowers = groupOf("Zqv Rowers");
		User ann = newUser("Ann");
		AddContactsPageActivity page = open(new Intent());
		tap(page, R.string.label_search_using_name);
		enter("zqv");
		SearchContactList list = Robolectric.buildActivity(SearchContactList.class, waitForSearchList(page)).setup().get();
		// Both groups match the term and are listed in this order.
		assertEquals(List.of("Zqv Rowers", "Zqv Sailors"), names(list));
		join(list, 0);
		waitFor(() -> Common.getContactJSON(rowers, true, context) != null);
		// Joining the first group gives the searcher MEMBER permission right away.
		assertEquals("MEMBER", Common.getContactJSON(rowers, true, context).getString("Permission"));
		join(list, 1);
		// Waits for a second toast, one for each join action.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		asUser(gil);
		syncAndWait();
		// As the groups' creator, gil must receive exactly one type 111 notification tied to ann's
		// ID.
		assertEquals(1, notifications("111", ann.id));
	}

	/** The phone's address book: one person with an e-mail address, one with a local mobile number. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Each row is name, e-mail, phone, and a null means the person has none. The array is
		 * static so a test can fill it before the provider is registered.
		 */
		static String[][] people = {};

		public boolean onCreate() { return true; }

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The contacts path lists every person, with the array index as _id and
			// has_phone_number taken from the phone column. Every other path is a per-person data
			// query.
			if (uri.getPath().equals("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number"});
				for (int i = 0; i < people.length; i++) c.addRow(new Object[]{"" + i, people[i][0], people[i][2] == null ? "0" : "1"});
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Data.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.Data.DATA1});
			// args[0] is the _id given out above. Paths ending in emails read the e-mail column
			// and others the phone column, and a null value gives an empty cursor.
			String[] p = people[Integer.parseInt(args[0])];
			String value = uri.getPath().endsWith("emails") ? p[1] : p[2];
			if (value != null) c.addRow(new Object[]{p[0], p[0], value});
			return c;
		}

		/**
		 * The write operations do nothing; the page only reads the phone book.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static List<String> names(SearchContactList list) {
		ListView lv = (ListView) list.findViewById(R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Result rows hold a contact_name view, while the "No results" row is itself a
			// TextView, so both kinds are read.
			View row = lv.getAdapter().getView(i, null, lv);
			TextView name = row.findViewById(R.id.contact_name);
			if (name != null) names.add(name.getText().toString().trim());
			else if (row instanceof TextView) names.add(((TextView) row).getText().toString());
		}
		return names;
	}

	/** On a phone set to German: the network's country is still looked up by its English name for the code. */
	@Test
	@Config(qualifiers = "de-rDE")
	public void phoneContactsAreMatchedByEmailThenByMobile() throws Exception {
		// The phone book holds bob's e-mail padded with spaces and cat's number in local form with
		// spaces and a dash, while cat signed up in international form. Matching must therefore
		// trim and normalise.
		User bob = newUser("Bob"), cat = newUser("Cat", "example.org", "+447700900123");
		newUser("Ann");
		PhoneBook.people = new String[][]{{"Bobby", " " + bob.email + " ", null}, {"Kitty", null, "07700 900-123"}};
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		// The network country gb is what lets a local number be turned into international form,
		// even on a German-language phone.
		Shadows.shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("gb");
		AddContactsPageActivity page = open(new Intent());
		tap(page, R.string.label_add_friends_from_contact_list);
		Intent results = waitForSearchList(page);
		// Only the e-mail match is in the intent's Contacts; the mobile match appears once the
		// list has loaded, giving both full names.
		assertEquals(List.of(bob.id), ids(results, "Contacts"));
		SearchContactList list = Robolectric.buildActivity(SearchContactList.class, results).setup().get();
		waitFor(() -> names(list).size() == 2);
		assertEquals(List.of("Bob Full", "Cat Full"), names(list));
	}

	@Test
	public void trendingAndNewUsersListTheFindableUsers() throws Exception {
		User bob = newUser("Bob");
		// Makes the user just created findable without a location.
		assertOk(ConnectionManager.SetSearchable(context, true, null, null));
		User cat = newUser("Cat");
		assertOk(ConnectionManager.SetSearchable(context, true, null, null));
		asUser(bob);
		// Only bob changes his status after both sign-ups. Trending puts him first, while recently
		// joined puts cat, the later sign-up, first; only the first two entries are checked.
		assertOk(ConnectionManager.UpdateContact(context, bob.id, "Status", "busy"));
		newUser("Ann");
		AddContactsPageActivity page = open(new Intent());
		tap(page, R.string.label_find_trending);
		Intent trending = waitForSearchList(page);
		assertEquals(3, trending.getIntExtra("SearchType", -1));
		assertEquals(List.of(bob.id, cat.id), ids(trending, "Contacts").subList(0, 2));
		tap(page, R.string.label_recently_joined);
		Intent joined = waitForSearchList(page);
		assertEquals(4, joined.getIntExtra("SearchType", -1));
		assertEquals(List.of(cat.id, bob.id), ids(joined, "Contacts").subList(0, 2));
	}

	@Test
	public void nearbyUsersAreListedNearestFirst() throws Exception {
		// Clears the task's cached coordinates so the search uses the simulated fix, not a value
		// left from an earlier test.
		setStatic(SearchNearbyBackgroundTask.class, "GPS_lat", null);
		setStatic(SearchNearbyBackgroundTask.class, "GPS_long", null);
		User far = newUser("Far");
		// far is placed thousands of kilometres away. near sits 0.01 degrees north and east of the
		// fix at 48.13, 11.57, roughly a kilometre off, so it must come first.
		assertOk(ConnectionManager.SetSearchable(context, true, "-33.9", "151.2"));
		User near = newUser("Near");
		assertOk(ConnectionManager.SetSearchable(context, true, "48.14", "11.58"));
		newUser("Ann");
		AddContactsPageActivity page = open(new Intent());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.13);
		here.setLongitude(11.57);
		Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		tap(page, R.string.label_find_nearby);
		Intent nearby = waitForSearchList(page);
		assertEquals(5, nearby.getIntExtra("SearchType", -1));
		List<String> ids = ids(nearby, "Contacts");
		assertEquals(near.id, ids.get(0));
		assertTrue(ids.indexOf(far.id) > 0);
	}

	@Test
	public void nearbyResultsPageOnFromWhereTheSearchWasMade() throws Exception {
		setStatic(SearchNearbyBackgroundTask.class, "GPS_lat", null);
		setStatic(SearchNearbyBackgroundTask.class, "GPS_long", null);
		List<String> row = new ArrayList<String>();
		for (int i = 0; i < 21; i++) {
			row.add(newUser("Nby " + i).id);
			// 21 users at latitudes 30.00 to 30.20 in steps of 0.01, all at longitude 60; the test
			// expects every one of them after paging.
			assertOk(ConnectionManager.SetSearchable(context, true, "" + (30 + i / 100.0), "60"));
		}
		newUser("Ann");
		// Grants fine location so the page can take the simulated fixes.
		Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		AddContactsPageActivity page = open(new Intent());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30);
		here.setLongitude(60);
		Shadows.shadowOf(lm).simulateLocation(here);
		tap(page, R.string.label_find_nearby);
		Intent nearby = waitForSearchList(page);
		// the phone moves on while the results are read; the search's own place still pages them
		Location later = new Location(here);
		later.setLatitude(30.2);
		// The new fix is 60,000,000,000 ns, one minute, later in elapsed time, so it counts as
		// newer than the first.
		later.setElapsedRealtimeNanos(here.getElapsedRealtimeNanos() + 60000000000L);
		Shadows.shadowOf(lm).simulateLocation(later);
		// Waits until the task's cached latitude has followed the move, before the results screen
		// starts paging.
		waitFor(() -> "30.2".equals(SearchNearbyBackgroundTask.GPS_lat));
		List<String> shown = new ArrayList<String>();
		for (String[] r : SearchContactListTest.rows(Robolectric.buildActivity(SearchContactList.class, nearby).setup().get()))
			shown.add(r[0]);
		// All 21 must be shown even though the cached place has moved 0.2 degrees, about 22 km,
		// north.
		assertTrue(shown.toString(), shown.containsAll(row));
	}

	@Test
	public void communityRowsListTheOtherMembers() throws Exception {
		// Both sign up with the same example.com domain, which the test expects to place them in
		// one community.
		User dee = newUser("Dee", "example.com", null);
		newUser("Eve", "example.com", null);
		syncAndWait();
		// The communities list is fetched as the current user, after a sync, and handed to the
		// page as a JSON string extra.
		Intent intent = new Intent().putExtra("CommunitiesArr", ConnectionManager.ListCommunitesAndPermissions(context).toString());
		AddContactsPageActivity page = open(intent);
		tap(page, R.string.label_search_using_community);
		Intent members = waitForSearchList(page);
		assertEquals(6, members.getIntExtra("SearchType", -1));
		// SearchType 6 puts member IDs under list, not Contacts, and leaves out the current user.
		assertEquals(List.of(dee.id), ids(members, "list"));
		SearchContactList list = Robolectric.buildActivity(SearchContactList.class, members).setup().get();
		assertEquals(List.of("Dee Full"), names(list));
	}
}
