/*
 * Exercises the settings screen and the notifications and sounds screen reached from one of its
 * rows. Rows are found by their title resource in the static SettingItem.settingList, drawn
 * through the list adapter and tapped with performItemClick. Results are read from started
 * intents, dialogs, toasts and shared preferences. Per-contact muting is stored in
 * "UsersWithDisabledSounds" as ids wrapped in commas, for example ",7," for one id and "," for
 * none.
 */
package com.cyvanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanix.android.model.SettingItem;
import com.facebook.Identities;

import java.text.SimpleDateFormat;
import java.util.Date;

import mci.cnectd.AppTestBase;
import mci.cnectd.ContactList.NotifsAndSoundsContactList;
import mci.cnectd.R;
import mci.cnectd.remote.ConnectionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends AppTestBase {

	private SettingActivity open() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/**
	 * Header rows that share a title with an item are skipped, so the index returned is always a
	 * tappable row. The index is also used as the adapter position, which holds while the adapter
	 * follows settingList order.
	 */
	private static int position(int title) {
		for (int i = 0; i < SettingItem.settingList.size(); i++)
			if (SettingItem.settingList.get(i).title == title && SettingItem.settingList.get(i).kind != SettingItem.KIND_HEAD)
				return i;
		throw new AssertionError("no row " + title);
	}

	/** The row as the list draws it. */
	private static View row(SettingActivity settings, int title) {
		ListView list = (ListView) settings.findViewById(R.id.setting_list);
		// Passing no convertView builds a fresh row each time, so its text reflects the current
		// state.
		return list.getAdapter().getView(position(title), null, list);
	}

	private static TextView subtitle(SettingActivity settings, int title) {
		return (TextView) row(settings, title).findViewById(R.id.setting_label_sub);
	}

	private static void tap(SettingActivity settings, int title) {
		ListView list = (ListView) settings.findViewById(R.id.setting_list);
		// The view is null and the id is the position; the screen's click handling is expected to
		// need only the position.
		list.performItemClick(null, position(title), position(title));
	}

	private static Intent chosen(Activity a) {
		// The screen wraps its intent in a chooser, which carries the real intent in EXTRA_INTENT.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void syncNowShowsTheTimeOfTheLastSync() throws Exception {
		newUser("Sam");
		SettingActivity settings = open();
		tap(settings, R.string.label_sync);
		// Timestamp stays "0" until a sync stores its time in milliseconds; AlreadySyncing must
		// also have cleared before the label is read.
		waitFor(() -> !"0".equals(prefs().getString("Timestamp", "0")) && !ConnectionManager.AlreadySyncing);
		// KK is the hour from 0 to 11 with an AM/PM marker, so 14:05 is written "02:05 PM",
		// matching how the row formats it.
		String when = new SimpleDateFormat("dd/MM/yyyy KK:mm a").format(new Date(Long.parseLong(prefs().getString("Timestamp", "0"))));
		waitFor(() -> ("Last Sync - " + when).equals(subtitle(settings, R.string.label_sync).getText().toString()));
	}

	@Test
	public void expiryRowShowsTheMissingLicenceInRedAndDoesNothing() throws Exception {
		newUser("Sam");
		// A sync without a licence sets up the expiry row's missing-licence state.
		syncAndWait();
		SettingActivity settings = open();
		TextView expiry = subtitle(settings, R.string.label_account_expiration);
		assertEquals("You do not have a valid license!", expiry.getText().toString());
		assertEquals(Color.RED, expiry.getCurrentTextColor());
		tap(settings, R.string.label_account_expiration);
		// Tapping that row must neither start a screen nor show a toast.
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void helpOpensTheFaq() {
		newUser("Sam");
		SettingActivity settings = open();
		tap(settings, R.string.label_help);
		// Help opens a web page through a VIEW intent on its data URI.
		Intent web = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://home.chatly.example/faq.html"), web.getData());
	}

	@Test
	public void aboutShowsVersionAndBuild() {
		newUser("Sam");
		SettingActivity settings = open();
		tap(settings, R.string.label_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About Chatly", shadowOf(about).getTitle().toString());
		// Only the end of the message is checked: the version and build lines.
		assertTrue(shadowOf(about).getMessage().toString().endsWith("Version: 3.5.1\nBuild: 691.691.820"));
	}

	@Test
	public void supportMailNamesTheUserAndTheDevice() {
		User sam = newUser("Sam");
		SettingActivity settings = open();
		tap(settings, R.string.label_support);
		Intent mail = chosen(settings);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "androidsupport@chatly.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The subject names the user's id, and the body gives the device's API level.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Support for " + sam.id + " for chatly 3.5.1"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("OS API Level: " + android.os.Build.VERSION.SDK_INT));
	}

	@Test
	public void rateUsOpensTheStorePage() {
		newUser("Sam");
		SettingActivity settings = open();
		tap(settings, R.string.label_rate_us);
		// button1 is the dialog's positive button; idling the main looper runs the start that the
		// click posts.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
		ShadowLooper.idleMainLooper();
		Intent store = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=mci.cnectd"), store.getData());
	}

	@Test
	public void invitesFriendsByMailOrSms() {
		User sam = newUser("Sam");
		SettingActivity settings = open();
		tap(settings, R.string.label_send_invite);
		// Invite dialog items in order: 0 is mail, 1 is SMS, 2 is the social network invite.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent mail = chosen(settings);
		assertEquals("Chat with me on Cnectd", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("my ID is " + sam.id + "."));

		tap(settings, R.string.label_send_invite);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent sms = shadowOf(settings).getNextStartedActivity();
		// The SMS intent is matched by MIME type and carries its text in sms_body.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").contains("Add my Chatly ID " + sam.id + " to chat."));
	}

	/** Settings → Send an invite → Via Facebook on an account not yet linked, up to "Post to wall". */
	private FBActivity inviteViaFacebookUntilPostToWall() throws Exception {
		newUser("Sam");
		// Clearing the active session leaves the account unlinked, which forces the linking path.
		com.facebook.Session.setActiveSession(null);
		SettingActivity settings = open();
		tap(settings, R.string.label_send_invite);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The FBActivity is built from the intent the settings screen started, so it gets the same
		// extras.
		FBActivity fb = Robolectric.buildActivity(FBActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		// not yet linked: linking asks for publish permission, then offers the first wall post
		waitFor(() -> FacebookTest.dialog("Post to wall") != null);
		return fb;
	}

	@Test
	public void facebookInviteLinksTheAccountThenOpensTheFriendsToInvite() throws Exception {
		FBActivity fb = inviteViaFacebookUntilPostToWall();
		confirm();
		waitFor(() -> fb.isFinishing());
		// Once the post is accepted, the screen finishes and starts the friend invite list by
		// action.
		assertEquals("mci.cnectd.LISTINVITEFACEBOOKFRIENDS", shadowOf(fb).getNextStartedActivity().getAction());
	}

	@Test
	public void decliningTheWallPostStillOpensTheFriendsToInvite() throws Exception {
		FBActivity fb = inviteViaFacebookUntilPostToWall();
		String me = Identities.current().getString("id");
		// The wall post count before declining must equal the count after, proving the decline
		// posted nothing.
		int posts = Identities.posts(me).size();
		FacebookTest.dialog("Post to wall").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> fb.isFinishing());
		assertEquals("mci.cnectd.LISTINVITEFACEBOOKFRIENDS", shadowOf(fb).getNextStartedActivity().getAction());
		assertEquals(posts, Identities.posts(me).size());
	}

	@Test
	public void smsInviteWithoutAnSmsAppExplains() {
		newUser("Sam");
		SettingActivity settings = open();
		// With checkActivities on, Robolectric fails to start intents that have no matching
		// activity, so the SMS intent finds no app and the screen must show its error dialog.
		shadowOf(settings.getApplication()).checkActivities(true);
		tap(settings, R.string.label_send_invite);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("SMS Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	// ---- notifications and sounds (NotifsAndSoundsContactList, from the Settings row)

	private NotifsAndSoundsContactList openSounds() {
		return soundsScreen().get();
	}

	/**
	 * Returns the controller rather than the activity, so a test can recreate the screen.
	 */
	private ActivityController<NotifsAndSoundsContactList> soundsScreen() {
		SettingActivity settings = open();
		tap(settings, R.string.label_sound);
		Intent i = shadowOf(settings).getNextStartedActivity();
		// The started intent is checked by what it resolves to, since it may not name a component.
		assertEquals(NotifsAndSoundsContactList.class.getName(), context.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		return Robolectric.buildActivity(NotifsAndSoundsContactList.class, i).setup();
	}

	@Test
	public void vibrateTurnsOffAndOn() {
		newUser("Sam");
		NotifsAndSoundsContactList sounds = openSounds();
		TextView vibrate = (TextView) sounds.findViewById(R.id.globalnotiftoggle);
		// The first click stores GlobalVibrateOff as true and relabels the toggle; the second
		// stores false.
		vibrate.performClick();
		assertTrue(prefs().getBoolean("GlobalVibrateOff", false));
		assertEquals("Turn vibrate ON", vibrate.getText().toString());
		vibrate.performClick();
		assertFalse(prefs().getBoolean("GlobalVibrateOff", true));
	}

	@Test
	public void notificationAndMessageTonesArePickedOrCleared() {
		newUser("Sam");
		NotifsAndSoundsContactList sounds = openSounds();
		Uri bell = Uri.parse("content://media/internal/audio/media/7");
		sounds.findViewById(R.id.customnotifsound).performClick();
		// Request codes 5 and 6 tell the notification picker from the message picker.
		pickTone(sounds, 5, bell);
		assertEquals(bell.toString(), prefs().getString("CustomNotifSound", null));

		sounds.findViewById(R.id.custommessagesound).performClick();
		pickTone(sounds, 6, bell);
		assertEquals(bell.toString(), prefs().getString("CustomMessageSound", null));
		sounds.findViewById(R.id.custommessagesound).performClick();
		// A null picked URI removes the stored tone instead of saving it.
		pickTone(sounds, 6, null);
		assertFalse(prefs().contains("CustomMessageSound"));
	}

	/** Answers the ringtone picker the screen started with requestCode. */
	private static void pickTone(Activity a, int requestCode, Uri tone) {
		org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		assertEquals(requestCode, picker.requestCode);
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
	}

	@Test
	public void soundsOffHidesTheContactsAndOnUnmutesThemAll() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		befriend(ann, bob);
		// Seeds Ann as already muted, wrapped in commas.
		prefs().edit().putString("UsersWithDisabledSounds", "," + ann.id + ",").commit();
		NotifsAndSoundsContactList sounds = openSounds();
		CheckBox all = (CheckBox) sounds.findViewById(R.id.gstogglebutton);
		// Turning all sounds off hides the contact list; turning them on shows it again and resets
		// the muted list to "," so every contact is unmuted.
		all.performClick();
		assertTrue(prefs().getBoolean("GlobalSoundOff", false));
		assertEquals(View.GONE, sounds.findViewById(R.id.list).getVisibility());
		all.performClick();
		assertFalse(prefs().getBoolean("GlobalSoundOff", true));
		assertEquals(View.VISIBLE, sounds.findViewById(R.id.list).getVisibility());
		assertEquals(",", prefs().getString("UsersWithDisabledSounds", null));
	}

	@Test
	public void afterTurningTheScreenSoundsOffAndOnThenMutingAContactKeepsItMuted() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		befriend(ann, bob);
		prefs().edit().putString("UsersWithDisabledSounds", "," + ann.id + ",").commit();
		ActivityController<NotifsAndSoundsContactList> screen = soundsScreen();
		// Recreating first checks that the toggle and the list still work together on a new
		// instance of the screen.
		screen.recreate();
		NotifsAndSoundsContactList sounds = screen.get();
		CheckBox all = (CheckBox) sounds.findViewById(R.id.gstogglebutton);
		all.performClick();
		all.performClick();
		// After off and on the muted list is empty again; muting Ann afterwards must still be
		// recorded.
		assertEquals(",", prefs().getString("UsersWithDisabledSounds", null));
		ListView list = (ListView) sounds.findViewById(R.id.list);
		View annRow = list.getAdapter().getView(0, null, list);
		list.performItemClick(annRow, 0, 0);
		assertEquals("," + ann.id + ",", prefs().getString("UsersWithDisabledSounds", null));
	}

	@Test
	public void aContactIsMutedAndUnmuted() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		befriend(ann, bob);
		NotifsAndSoundsContactList sounds = openSounds();
		ListView list = (ListView) sounds.findViewById(R.id.list);
		// The signed-in user's only contact, Ann, is the sole row.
		assertEquals(1, list.getAdapter().getCount());
		View annRow = list.getAdapter().getView(0, null, list);
		assertEquals("Ann", ((TextView) annRow.findViewById(R.id.fblistname)).getText().toString());
		list.performItemClick(annRow, 0, 0);
		assertEquals("," + ann.id + ",", prefs().getString("UsersWithDisabledSounds", null));
		// An unchecked box means the contact's sounds are off; a second click empties the list
		// back to ",".
		assertFalse(((CheckBox) annRow.findViewById(R.id.fbchecked)).isChecked());
		list.performItemClick(annRow, 0, 0);
		assertEquals(",", prefs().getString("UsersWithDisabledSounds", null));
	}
}
