/*
 * Exercises the Facebook linking flows against the Session and Identities test classes: linking
 * and unlinking from the profile editor, FBActivity's login and logout button, listing Facebook
 * friends who use the app, and inviting friends from FacebookInviteList. The active Session is
 * static, so each test clears it first. Wall posts persist across tests, so checks look only at
 * the last post or compare counts taken before and after. Dialogs are found by title among every
 * shown dialog, and waitFor covers the asynchronous login and posting.
 */
package com.cyvanix.android.activity;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanix.android.model.SettingItem;
import com.cyvanix.android.utils.Common;
import com.facebook.Identities;
import com.facebook.Session;

import java.util.List;

import mci.cnectd.AppTestBase;
import mci.cnectd.R;
import mci.cnectd.ContactList.FacebookInviteList;
import mci.cnectd.ContactList.SearchContactList;
import mci.cnectd.Profile.ProfileEditable;
import mci.cnectd.remote.ConnectionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class FacebookTest extends AppTestBase {
	@Before
	public void signOutOfFacebook() {
		// Clearing the static active session makes every test start logged out.
		Session.setActiveSession(null);
	}

	/** The shown alert dialog with this title, or null. */
	static AlertDialog dialog(String title) {
		// getShownDialogs also returns dialogs already dismissed, hence the isShowing check;
		// String.valueOf also handles a null title.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	/** The message last posted to this Facebook id's wall (the stand-in's walls outlive a test). */
	private static String lastPost(String fbId) {
		List<Bundle> wall = Identities.posts(fbId);
		// This fails with an index error if the wall has no posts.
		return wall.get(wall.size() - 1).getString("message");
	}

	@Test
	public void linkingFromProfileStoresFacebookIdAndPostsToWall() throws Exception {
		User u = newUser("Ada");
		// The profile editor is opened in edit mode on the user's contact record, with the ID also
		// passed as an extra.
		ProfileEditable profile = Robolectric.buildActivity(ProfileEditable.class, new Intent(Intent.ACTION_EDIT, Uri.parse("content://mci.cnectd/contacts/0")).putExtra("ContactID", u.id)).setup().get();
		profile.findViewById(R.id.facebooklogin_out).performClick();
		waitFor(() -> dialog("Post to wall") != null);
		// The Facebook ID and the connected status are stored before the post prompt appears.
		assertEquals("100001", Common.getContactJSON(u.id, false, context).optString("FacebookUserID"));
		assertEquals("Connected", Common.getContactJSON(u.id, false, context).optString("FacebookStatus"));
		// Confirming the prompt posts to the wall and then finishes the profile.
		dialog("Post to wall").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> profile.isFinishing());
		// The post text ends with the user's ID.
		assertTrue(lastPost("100001").endsWith(u.id));
		assertEquals("mci.cnectd.MAIN", Shadows.shadowOf(profile).getNextStartedActivity().getAction());
	}

	@Test
	public void unlinkingFromProfileSetsNotConnected() throws Exception {
		User u = newUser("Ada");
		// The account is linked beforehand, so the profile button acts as logout.
		assertOk(ConnectionManager.ResyncWithFacebook(context, "100001", "stub-token-100001"));
		ProfileEditable profile = Robolectric.buildActivity(ProfileEditable.class, new Intent(Intent.ACTION_EDIT, Uri.parse("content://mci.cnectd/contacts/0")).putExtra("ContactID", u.id)).setup().get();
		View button = profile.findViewById(R.id.facebooklogin_out);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		waitFor(() -> profile.isFinishing());
		assertEquals("Logged out.", ShadowToast.getTextOfLatestToast());
		assertEquals("Not Connected", Common.getContactJSON(u.id, false, context).optString("FacebookStatus"));
	}

	/** FBActivity without an FBAction links: it logs in at once, and its button logs out and in again. */
	@Test
	public void linkingScreenLogsInAndOutWithItsButton() throws Exception {
		FBActivity fb = Robolectric.buildActivity(FBActivity.class, new Intent(context, FBActivity.class)).setup().get();
		Button button = (Button) fb.findViewById(R.id.buttonLoginLogout);
		waitFor(() -> Session.getActiveSession().isOpened() && "Logout".equals(button.getText().toString()));
		button.performClick();
		// Idling the main looper runs the logout callbacks before the session and label are
		// checked.
		ShadowLooper.idleMainLooper();
		assertFalse(Session.getActiveSession().isOpened());
		assertEquals("Login", button.getText().toString());
		// A second click logs in again and restores the "Logout" label.
		button.performClick();
		waitFor(() -> Session.getActiveSession().isOpened() && "Logout".equals(button.getText().toString()));
	}

	@Test
	public void findingFacebookFriendsListsLinkedAppUsers() throws Exception {
		newUser("Ben");
		// A linked app user is created first; the next newUser makes a different user current.
		assertOk(ConnectionManager.ResyncWithFacebook(context, "100002", "stub-token-100002"));
		User ada = newUser("Ada");
		AddContactsPageActivity add = Robolectric.buildActivity(AddContactsPageActivity.class).setup().get();
		ListView rows = (ListView) add.findViewById(R.id.setting_list);
		// The row is found by its title resource, not by position, so menu order does not matter.
		for (int i = 0; i < rows.getCount(); i++)
			if (((SettingItem) rows.getItemAtPosition(i)).title == R.string.label_add_facebook_friends)
				rows.performItemClick(null, i, i);
		// FBActivity is started with the intent the row click produced.
		FBActivity fb = Robolectric.buildActivity(FBActivity.class, Shadows.shadowOf(add).getNextStartedActivity()).setup().get();
		waitFor(() -> dialog("Post to wall") != null);
		dialog("Post to wall").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> fb.isFinishing());
		assertEquals("100001", Common.getContactJSON(ada.id, false, context).optString("FacebookUserID"));
		Intent found = Shadows.shadowOf(fb).getNextStartedActivity();
		// After the wall post, FBActivity hands off to the contact search list.
		assertEquals("mci.cnectd.SEARCHCONTACTLIST", found.getAction());
		SearchContactList list = Robolectric.buildActivity(SearchContactList.class, found).setup().get();
		ListView shown = (ListView) list.findViewById(R.id.list);
		// The first row is built with getView directly, without laying out the list.
		View row = shown.getAdapter().getView(0, null, shown);
		assertEquals("Ben Full", ((TextView) row.findViewById(R.id.contact_name)).getText().toString().trim());
	}

	/** A linked user's Facebook invite list (FBActivity's friend invite), with the friend Ben ticked. */
	private FacebookInviteList inviteListWithBenTicked() throws Exception {
		assertOk(ConnectionManager.ResyncWithFacebook(context, "100001", "stub-token-100001"));
		// The FRIEND_INVITE action makes FBActivity finish and start the invite list.
		ActivityController<FBActivity> fb = Robolectric.buildActivity(FBActivity.class, new Intent(context, FBActivity.class).putExtra(FBActivity.FBActionLabel, FBActivity.FRIEND_INVITE)).setup();
		waitFor(() -> fb.get().isFinishing());
		FacebookInviteList invite = Robolectric.buildActivity(FacebookInviteList.class, Shadows.shadowOf(fb.get()).getNextStartedActivity()).setup().get();
		fb.pause().stop();
		ListView friends = (ListView) invite.findViewById(R.id.list);
		// The list first shows a single "Loading" placeholder until the friends arrive.
		waitFor(() -> friends.getCount() == 1 && !"Loading".equals(friends.getItemAtPosition(0).toString()));
		assertEquals("Ben Example", friends.getItemAtPosition(0).toString());
		// Idling runs pending main-thread work, so the list has a child row to click.
		ShadowLooper.idleMainLooper();
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		return invite;
	}

	/** Picks "Invite Selected Contacts" and waits until its "Sending invites..." dialog has closed. */
	private static void sendInvites(FacebookInviteList invite) throws Exception {
		// The latest dialog is recorded so that the new progress dialog can be told apart from it.
		Dialog before = ShadowDialog.getLatestDialog();
		Shadows.shadowOf(invite).clickMenuItem(Menu.FIRST);
		// The test waits for a newer dialog that has already been dismissed.
		waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
	}

	private static boolean benTicked(FacebookInviteList invite) {
		ShadowLooper.idleMainLooper();
		return ((CheckBox) ((ListView) invite.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.fbchecked)).isChecked();
	}

	@Test
	public void invitingFriendsPostsToTheirWalls() throws Exception {
		User u = newUser("Ada");
		FacebookInviteList invite = inviteListWithBenTicked();
		// Menu.FIRST is the "Invite Selected Contacts" item.
		Shadows.shadowOf(invite).clickMenuItem(Menu.FIRST);
		waitFor(() -> invite.isFinishing());
		assertTrue(lastPost("100002").endsWith(u.id));
	}

	@Test
	public void decliningThePublishPermissionSendsNothingUntilAskedAgain() throws Exception {
		User u = newUser("Ada");
		FacebookInviteList invite = inviteListWithBenTicked();
		int posts = Identities.posts("100002").size();
		// The next request for publish permission is declined.
		Session.declineNextReauthorization = true;
		sendInvites(invite);
		assertFalse(invite.isFinishing());
		assertEquals(posts, Identities.posts("100002").size());
		// After the refusal nothing is posted, the list stays open and the ticked friend remains
		// selected.
		assertTrue(benTicked(invite));

		// The second attempt is not declined, so it posts and finishes the list.
		sendInvites(invite);
		assertTrue(invite.isFinishing());
		assertTrue(lastPost("100002").endsWith(u.id));
	}
}
