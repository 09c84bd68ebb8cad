/*
 * Tests the profile screens: ProfileViewable for the user, a contact, a stranger from search and a
 * group, and ProfileEditable for name, status, group subject, picture, searchable and location.
 * Screens are started with the intents the app uses. Menus are read by building a fresh
 * MenuBuilder and calling onCreateOptionsMenu, so menu() and choose() see what the screen offers
 * at that moment. Effects are checked in the local store through Common.getContactJSON, in toasts
 * and dialogs, by fetching uploaded images, or by switching to the other user and syncing to count
 * their notifications.
 */
package mci.cnectd.Profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.cyvanix.android.activity.ConversationActivity;
import com.cyvanix.android.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import mci.cnectd.AppTestBase;
import mci.cnectd.Base64;
import mci.cnectd.BackgroundTasks.SearchNearbyBackgroundTask;
import mci.cnectd.R;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestBase {

	/** The profile screen as the app starts it: ACTION_VIEW on contacts/0 with the ContactID (and JSON of a search result). */
	private ProfileViewable view(String id, String json) {
		// The URI always points at contacts/0, and the contact shown is chosen by the ContactID
		// extra.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("content://mci.cnectd/contacts/0")).putExtra("ContactID", id);
		if (json != null) i.putExtra("JSON", json);
		return Robolectric.buildActivity(ProfileViewable.class, i).setup().get();
	}

	private ProfileEditable edit(String id) {
		Intent i = new Intent(Intent.ACTION_EDIT, Uri.parse("content://mci.cnectd/contacts/0")).putExtra("ContactID", id);
		return Robolectric.buildActivity(ProfileEditable.class, i).setup().get();
	}

	private static List<String> menu(SherlockActivity screen) {
		// A new MenuBuilder on every call, so the items reflect the screen's state right now.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	private static void choose(SherlockActivity screen, String title) {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				// Calls the selection handler directly, as tapping the item would.
				screen.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		fail(title + " not in the menu");
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString().trim();
	}

	@Test
	public void myProfileShowsMeAndOffersOnlyEdit() throws Exception {
		User ann = newUser("Ann");
		assertOk(ConnectionManager.UpdateContact(context, ann.id, "Status", "Hello all"));
		ProfileViewable me = view(ann.id, null);
		assertEquals("Ann", text(me, R.id.DisplayName));
		assertEquals("Hello all", text(me, R.id.Status));
		// The ID is shown in upper case.
		assertEquals(ann.id.toUpperCase(), text(me, R.id.CyvanixID));
		// A new user starts out not searchable, and Edit is the only menu item on one's own
		// profile.
		assertEquals(me.getString(R.string.not_searchable), text(me, R.id.searchable));
		assertEquals(List.of("Edit Profile"), menu(me));
		choose(me, "Edit Profile");
		Intent edit = shadowOf(me).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ann.id, edit.getStringExtra("ContactID"));
	}

	@Test
	public void aContactOffersTheConversationAndCanBeLeft() throws Exception {
		User bob = newUser("Bob"), ann = newUser("Ann");
		befriend(bob, ann);
		ProfileViewable profile = view(bob.id, null);
		assertEquals("Bob", text(profile, R.id.DisplayName));
		assertEquals(List.of("Open Conversation", "Leave Contact"), menu(profile));
		choose(profile, "Open Conversation");
		Intent chat = shadowOf(profile).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(bob.id, chat.getStringExtra("ContactID"));

		// A second screen is opened for the second action.
		profile = view(bob.id, null);
		choose(profile, "Leave Contact");
		confirm();
		ProfileViewable leaving = profile;
		waitFor(() -> leaving.isFinishing());
		// Leaving removes Bob from Ann's local contacts. After syncing, Bob holds one notification
		// of type 108 from Ann.
		assertNull(Common.getContactJSON(bob.id, false, context));
		asUser(bob);
		syncAndWait();
		assertEquals(1, notifications("108", ann.id));
	}

	@Test
	public void aSearchResultCanBeAddedAsAContact() throws Exception {
		User cat = newUser("Cat"), ann = newUser("Ann");
		RemoteResult found = ConnectionManager.SearchContact(context, cat.id, null, true, false);
		// The first contact of the search result becomes the JSON extra, as the search screen
		// passes it.
		String json = new JSONObject(found.ResultMessage).getJSONArray("Contacts").getJSONObject(0).toString();
		ProfileViewable profile = view(cat.id, json);
		assertEquals("Cat", text(profile, R.id.DisplayName));
		assertEquals(List.of("Add Person"), menu(profile));
		choose(profile, "Add Person");
		confirm();
		waitFor(() -> "Request successfully sent.".equals(ShadowToast.getTextOfLatestToast()));
		asUser(cat);
		syncAndWait();
		// Cat, after syncing, has one notification of type 104 from Ann.
		assertEquals(1, notifications("104", ann.id));
	}

	@Test
	public void aPersonNotStoredHereStillGetsTheProfileScreen() throws Exception {
		User cat = newUser("Cat");
		newUser("Ann");
		ProfileViewable profile = view(cat.id, null);
		// Someone not in the local store is shown with their id as the title and a picture view.
		assertEquals(cat.id, profile.getSupportActionBar().getTitle());
		assertNotNull(profile.findViewById(R.id.ContactImage));
		assertEquals(List.of("Add Person"), menu(profile));
	}

	@Test
	public void myGroupOffersEditMembersAndLeaving() throws Exception {
		newUser("Ann");
		assertOk(ConnectionManager.CreateGroup(context, "Ann Hikers", "Walks on Sundays", false));
		// synced once, as the app does at start; a first sync racing the deletion could bring the group back
		syncAndWait();
		String club = groupOf("Ann Hikers");
		ProfileViewable group = view(club, null);
		assertEquals("Walks on Sundays", text(group, R.id.GroupSubject));
		// The group's creator is its admin, so the full admin menu is offered.
		assertEquals(List.of("Edit Profile", "Open Conversation", "Delete Group", "Manage Group Members"), menu(group));
		choose(group, "Manage Group Members");
		Intent members = shadowOf(group).getNextStartedActivity();
		assertEquals("mci.cnectd.GROUPCONTACTLIST", members.getAction());
		assertEquals(club, members.getStringExtra("ContactIDGroup"));
		assertTrue(members.getBooleanExtra("Admin", false));
		choose(group, "Delete Group");
		confirm();
		waitFor(() -> group.isFinishing());
		assertNull(Common.getContactJSON(club, true, context));
	}

	@Test
	public void aGroupFoundBySearchCanBeJoined() throws Exception {
		newUser("Gil");
		assertOk(ConnectionManager.CreateGroup(context, "Gil Rowers", "", true));
		String club = groupOf("Gil Rowers");
		newUser("Ann");
		RemoteResult found = ConnectionManager.SearchContact(context, "gil rowers", null, false, true);
		String json = new JSONObject(found.ResultMessage).getJSONArray("Contacts").getJSONObject(0).toString();
		ProfileViewable group = view(club, json);
		// A group from search offers Add Group, not Add Person.
		assertTrue(menu(group).contains("Add Group"));
		assertFalse(menu(group).contains("Add Person"));
		choose(group, "Add Group");
		confirm();
		waitFor(() -> Common.getContactJSON(club, true, context) != null);
		assertEquals("MEMBER", Common.getContactJSON(club, true, context).getString("Permission"));
	}

	private static ImageView imageIn(View v) {
		// Depth-first search for the first ImageView showing a bitmap. Image views without one are
		// passed over, and null is returned when none is found.
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) return (ImageView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ImageView found = imageIn(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	private static String jpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank bitmap of the given size, compressed to JPEG at quality 90 and Base64-encoded
		// with the app's own encoder.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encode(out.toByteArray());
	}

	@Test
	public void tappingThePictureEnlargesIt() throws Exception {
		User bob = newUser("Bob");
		// The small picture is uploaded with the flag false and the big 640×480 one with true.
		assertOk(ConnectionManager.UploadContactImage(context, bob.id, jpeg(90, 90), false));
		assertOk(ConnectionManager.UploadContactImage(context, bob.id, jpeg(640, 480), true));
		User ann = newUser("Ann");
		befriend(bob, ann);
		ProfileViewable profile = view(bob.id, null);
		profile.findViewById(R.id.ContactImage).performClick();
		Dialog enlarged = ShadowDialog.getLatestDialog();
		// The enlarged picture may load after the dialog opens, so this polls the dialog's views.
		waitFor(() -> imageIn(enlarged.getWindow().getDecorView()) != null);
		Bitmap shown = ((BitmapDrawable) imageIn(enlarged.getWindow().getDecorView()).getDrawable()).getBitmap();
		// The dialog shows the big upload at 640×480, not the small picture.
		assertEquals(640, shown.getWidth());
		assertEquals(480, shown.getHeight());
	}

	private static void done(ProfileEditable screen) {
		// The action bar's custom view serves as the Done button.
		screen.getSupportActionBar().getCustomView().performClick();
	}

	@Test
	public void editingNameAndStatusSavesThemAndCloses() throws Exception {
		User ann = newUser("Ann");
		ProfileEditable screen = edit(ann.id);
		assertEquals("Ann", ((EditText) screen.findViewById(R.id.DisplayName)).getText().toString());
		((EditText) screen.findViewById(R.id.DisplayName)).setText("Annie");
		((EditText) screen.findViewById(R.id.Status)).setText("On holiday");
		done(screen);
		waitFor(() -> screen.isFinishing());
		JSONObject me = Common.getContactJSON(ann.id, false, context);
		assertEquals("Annie", me.getString("DisplayName"));
		assertEquals("On holiday", me.getString("Status"));
	}

	@Test
	public void anEmptyNameOrAnOverlongStatusIsRefused() throws Exception {
		User ann = newUser("Ann");
		ProfileEditable screen = edit(ann.id);
		((EditText) screen.findViewById(R.id.DisplayName)).setText(" ");
		done(screen);
		assertEquals("Please ensure that your display name is larger than 1 character and less than 75.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((EditText) screen.findViewById(R.id.DisplayName)).setText("Ann");
		((EditText) screen.findViewById(R.id.Status)).setText("x".repeat(501));
		done(screen);
		assertEquals("Please ensure that your status does not exceed 500 characters.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(screen.isFinishing());
		// Neither attempt was saved, and the screen stayed open.
		assertEquals("", Common.getContactJSON(ann.id, false, context).optString("Status"));
	}

	@Test
	public void editingAGroupSavesNameAndSubjectAndCloses() throws Exception {
		newUser("Ann");
		assertOk(ConnectionManager.CreateGroup(context, "Ann Readers", "", false));
		String club = groupOf("Ann Readers");
		ProfileEditable screen = edit(club);
		((EditText) screen.findViewById(R.id.GroupName)).setText("Ann Book Club");
		((EditText) screen.findViewById(R.id.GroupSubject)).setText("One book a month");
		done(screen);
		waitFor(() -> screen.isFinishing());
		// A group's subject is saved in its Status field.
		waitFor(() -> "One book a month".equals(Common.getContactJSON(club, true, context).optString("Status")));
		assertEquals("Ann Book Club", Common.getContactJSON(club, true, context).getString("DisplayName"));
	}

	@Test
	public void aPictureFromTheGalleryIsUploadedSmallAndBig() throws Exception {
		User ann = newUser("Ann");
		File photo = new File(context.getCacheDir(), "photo.jpg");
		// Writes real JPEG bytes into the cache directory, so the gallery result points at a file
		// that can be read.
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(android.util.Base64.decode(jpeg(400, 300), android.util.Base64.DEFAULT));
		}
		ProfileEditable screen = edit(ann.id);
		screen.findViewById(R.id.fromgallery).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Returns the file URI as the gallery's result.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitFor(() -> "Contact image updated.".equals(ShadowToast.getTextOfLatestToast()));
		syncAndWait();
		JSONObject me = Common.getContactJSON(ann.id, false, context);
		byte[] small = ConnectionManager.GetImageFromURL(me.getString("ContactImage"));
		byte[] big = ConnectionManager.GetImageFromURL(me.getString("ContactImageBig"));
		// The 400×300 photo comes back as 100×75 small and 960×720 big, both keeping the 4:3 ratio
		// (400/300 = 100/75 = 960/720).
		assertEquals(100, BitmapFactory.decodeByteArray(small, 0, small.length).getWidth());
		assertEquals(75, BitmapFactory.decodeByteArray(small, 0, small.length).getHeight());
		assertEquals(960, BitmapFactory.decodeByteArray(big, 0, big.length).getWidth());
		assertEquals(720, BitmapFactory.decodeByteArray(big, 0, big.length).getHeight());
	}

	@Test
	public void theSearchableToggleMakesMeFindableWhereIAm() throws Exception {
		// Clears coordinates a previous test may have left in these static fields.
		setStatic(SearchNearbyBackgroundTask.class, "GPS_lat", null);
		setStatic(SearchNearbyBackgroundTask.class, "GPS_long", null);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-8.5);
		here.setLongitude(-20.25);
		// Every provider reports the same last known fix.
		for (String provider : lm.getAllProviders()) shadowOf(lm).setLastKnownLocation(provider, here);
		User ann = newUser("Ann");
		ProfileEditable screen = edit(ann.id);
		screen.findViewById(R.id.searchable).performClick();
		waitFor(() -> "Find Friends Enabled".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Common.getContactJSON(ann.id, false, context).getBoolean("Searchable"));
		newUser("Bob");
		// Bob searches near (-8.4, -20.2), about a tenth of a degree from Ann's fix, and she comes
		// first.
		RemoteResult near = ConnectionManager.SearchNearby(screen, "-8.4", "-20.2", null);
		assertEquals(ann.id, new JSONObject(near.ResultMessage).getJSONArray("Contacts").getJSONObject(0).getString("ContactID"));
	}

	@Test
	public void tappingMyLocationSendsAFixTheServerKeeps() throws Exception {
		User bob = newUser("Bob"), ann = newUser("Ann");
		assertOk(ConnectionManager.SetSearchable(context, true, null, null));
		syncAndWait();
		// The sync timestamp is kept, so a later change shows a new sync has happened.
		String synced = prefs().getString("Timestamp", "0");
		// With the location permission granted and GPS enabled, the location request can go ahead.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ProfileEditable screen = edit(ann.id);
		screen.findViewById(R.id.Location).performClick();
		confirm();
		// Lets main-thread work queued by the confirmation run before the fix is simulated.
		ShadowLooper.idleMainLooper();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(63.25);
		fix.setLongitude(-151.5);
		shadowOf(lm).simulateLocation(fix);
		// the upload syncs once the server holds the fix
		waitFor(() -> !synced.equals(prefs().getString("Timestamp", "0")));
		asUser(bob);
		// Bob searches about 0.05 and 0.1 degrees from Ann's fix and finds her first.
		RemoteResult near = ConnectionManager.SearchNearby(screen, "63.2", "-151.4", null);
		assertEquals(ann.id, new JSONObject(near.ResultMessage).getJSONArray("Contacts").getJSONObject(0).getString("ContactID"));
	}
}
