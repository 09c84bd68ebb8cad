/*
 * Drives the conversation screen end to end under Robolectric: each test creates users, switches
 * between them with asUser, and opens ConversationActivity for a contact ID given as the
 * "ContactID" extra. It then sends text, images or locations through the real widgets, syncs as
 * the other user, and checks the adapter items, the rendered rows, the notifications and the
 * started intents. A message's status moves from sending to sent, delivered and read only as each
 * side talks to the server, so tests poll with waitFor instead of asserting at once. A side's
 * conversation is destroyed before switching users, so the next open reloads from the local
 * database.
 */
package com.cyvanix.android.activity;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanix.android.adapter.ConversationAdapter;
import com.cyvanix.android.model.ContactItem;
import com.cyvanix.android.model.ConversationItem;
import com.cyvanix.android.utils.Common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import mci.cnectd.AppTestBase;
import mci.cnectd.R;
import mci.cnectd.remote.ConnectionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ConversationActivityTest extends AppTestBase {
	/**
	 * setup() runs the activity through create, start and resume, so the returned controller can
	 * later be paused, stopped and destroyed to leave the conversation closed.
	 */
	private ActivityController<ConversationActivity> open(String contactID) {
		return Robolectric.buildActivity(ConversationActivity.class,
				new Intent(context, ConversationActivity.class).putExtra("ContactID", contactID)).setup();
	}

	/** Types the text and clicks Send, as the user does. */
	private static void send(ConversationActivity conv, String text) {
		// The text goes through the real send button, so the blank-input toast and the clearing of
		// the input run as they do for a user.
		conv.mInputEdit.setText(text);
		conv.findViewById(R.id.conversation_send).performClick();
	}

	/** The row the list shows for its last item. */
	private static View lastRow(ConversationActivity conv) {
		ListView list = (ListView) conv.findViewById(R.id.conversation_list);
		// The list is measured at a fixed 480x2000 and laid out by hand so it creates child rows;
		// without this pass getChildCount is zero and getChildAt(-1) returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(list.getChildCount() - 1);
	}

	private static String text(View row) {
		// The text is trimmed, so comparisons ignore any whitespace around the displayed message.
		return ((TextView) row.findViewById(R.id.conversation_message)).getText().toString().trim();
	}

	private static ConversationItem last(ConversationActivity conv) {
		// This reads the newest item from the adapter itself, whether or not a row is laid out;
		// callers wait for a nonzero count first wherever the list may still be empty.
		return conv.getmAdapter().getItem(conv.getmAdapter().getCount() - 1);
	}

	private void waitUntilRead(ConversationItem item) throws Exception {
		// This polls the local message record until its "Read" field is "YES", which happens once
		// the receiving side has the conversation open.
		waitFor(() -> "YES".equals(Common.getMessageJSON(item.messageID, context).optString("Read")));
	}

	@Test
	public void textReachesOpenConversationOfTheOther() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		// Befriending is needed for the send to be accepted; sendToStrangerIsMarkedFailed shows
		// the result without it.
		befriend(ann, bob);
		asUser(ann);
		ActivityController<ConversationActivity> annC = open(bob.id);
		ConversationActivity annConv = annC.get();
		// The server's echo replaces the pending row in ConnectionManager.parseMessage, which is
		// synchronized on the class: holding it keeps the row pending while it is looked at.
		synchronized (ConnectionManager.class) {
			send(annConv, "hello bob");
			assertEquals("hello bob", last(annConv).message);
			assertEquals(ConversationItem.STATU_SENDING, last(annConv).statu);
			// The input is cleared as soon as the row is added, before the server answers.
			assertEquals("", annConv.mInputEdit.getText().toString());
		}
		// The conversation is destroyed only after the server has echoed the message, so the
		// message exists on the server before the other user syncs.
		waitFor(() -> last(annConv).statu == ConversationItem.STATU_SENT);
		annC.pause().stop().destroy();

		asUser(bob);
		ConversationActivity bobConv = open(ann.id).get();
		// The sync pulls the pending message into the open conversation, which then reloads its
		// adapter.
		syncAndWait();
		waitFor(() -> bobConv.getmAdapter().getCount() == 1);
		assertEquals("hello bob", text(lastRow(bobConv)));
		assertEquals(ConversationAdapter.TYPE_CHATS_HIS, last(bobConv).type);
		// its sound comes in a notification the platform takes: with a small icon, named for Ann
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are posted under the contact's local row _id, so the notification is
		// looked up by that number.
		int annRow = Common.getContactJSON(ann.id, false, context).getInt("_id");
		waitFor(() -> Shadows.shadowOf(nm).getNotification(annRow) != null);
		Notification sound = Shadows.shadowOf(nm).getNotification(annRow);
		assertNotNull(sound.getSmallIcon());
		assertEquals("Ann", Shadows.shadowOf(sound).getContentTitle().toString());
	}

	@Test
	public void blankTextIsNotSent() throws Exception {
		newUser("Ann");
		// The contact ID is arbitrary, because blank text is rejected before any contact or server
		// is involved.
		ConversationActivity conv = open("123456").get();
		send(conv, "   ");
		assertEquals("Please input message!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, conv.getmAdapter().getCount());
	}

	@Test
	public void messageToClosedConversationNotifiesAndOpensIt() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		befriend(ann, bob);
		asUser(ann);
		ActivityController<ConversationActivity> annC = open(bob.id);
		send(annC.get(), "are you there");
		// The message must reach the server before the sender leaves, or the receiver's sync finds
		// nothing.
		waitFor(() -> last(annC.get()).statu == ConversationItem.STATU_SENT);
		annC.pause().stop().destroy();

		asUser(bob);
		// The receiver syncs with no conversation open, which is the case that posts a
		// notification.
		syncAndWait();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int annRow = Common.getContactJSON(ann.id, false, context).getInt("_id");
		waitFor(() -> Shadows.shadowOf(nm).getNotification(annRow) != null);
		Notification n = Shadows.shadowOf(nm).getNotification(annRow);
		assertEquals("are you there", Shadows.shadowOf(n).getContentText().toString());
		// getSavedIntent returns the intent wrapped in the notification's PendingIntent, which is
		// what a tap would start.
		Intent view = Shadows.shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Uri.parse("content://mci.cnectd/messages/contact/" + annRow), view.getData());
		// Starting an activity resolves the type of a content: URI through its provider first.
		Intent resolved = new Intent(view).setDataAndType(view.getData(), view.resolveTypeIfNeeded(context.getContentResolver()));
		ResolveInfo target = context.getPackageManager().resolveActivity(resolved, 0);
		// The manifest filter for the provider's type of that URI must lead to
		// ConversationActivity.
		assertEquals(ConversationActivity.class.getName(), target.activityInfo.name);

		asUser(ann);
		ConversationActivity annConv = open(bob.id).get();
		syncAndWait();
		// The sender's sync brings back the delivery receipt that the receiver's earlier sync
		// produced.
		waitFor(() -> last(annConv).statu == ConversationItem.STATU_DILIVERED);

		asUser(bob);
		// The conversation is opened from the notification's own intent, exactly as a tap would
		// open it.
		ConversationActivity bobConv = Robolectric.buildActivity(ConversationActivity.class, view).setup().get();
		assertEquals("are you there", text(lastRow(bobConv)));
		// Opening the conversation cancels that contact's notification.
		assertNull(Shadows.shadowOf(nm).getNotification(annRow));
		waitUntilRead(last(bobConv));

		asUser(ann);
		ConversationActivity annConv2 = open(bob.id).get();
		syncAndWait();
		// Once the receiver has read the message, the sender's next sync raises its status to
		// read.
		waitFor(() -> last(annConv2).statu == ConversationItem.STATU_READ);
	}

	@Test
	public void galleryImageReachesTheOther() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		befriend(ann, bob);
		asUser(ann);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 400x200 PNG is used; the quality argument does not matter because PNG is lossless.
		Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The activity will read the picked image through the content resolver, which now returns
		// these bytes for that URI.
		Shadows.shadowOf(context.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));

		ActivityController<ConversationActivity> annC = open(bob.id);
		ConversationActivity annConv = annC.get();
		clickMenu(annConv, "Send Image");
		// Item 1 of the image-source dialog is the gallery choice, as the ACTION_PICK check below
		// confirms.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = Shadows.shadowOf(annConv).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// This hands the activity a picked result as though the gallery had returned the URI.
		Shadows.shadowOf(annConv).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		waitFor(() -> annConv.getmAdapter().getCount() == 1);
		assertEquals(ConversationAdapter.TYPE_CHATS_MY_IMAGE, last(annConv).type);
		// The bytes saved on the sending side are kept to compare with what the receiver stores.
		byte[] sent = storedImage(last(annConv).messageID);
		annC.pause().stop().destroy();

		asUser(bob);
		ConversationActivity bobConv = open(ann.id).get();
		syncAndWait();
		waitFor(() -> bobConv.getmAdapter().getCount() == 1);
		ConversationItem item = last(bobConv);
		assertEquals(ConversationAdapter.TYPE_CHATS_HIS_IMAGE, item.type);
		assertArrayEquals(sent, storedImage(item.messageID));
		// The longer edge of the picked 400x200 picture is scaled to 960.
		Bitmap got = Common.getImageForMessageID(item.messageID, ann.id, bobConv, item._id, true);
		// The scale factor is 960 / 400 = 2.4, so the 200-pixel edge becomes 200 * 2.4 = 480.
		assertEquals(960, got.getWidth());
		assertEquals(480, got.getHeight());
	}

	/** The image bytes the local database holds for the message. */
	private byte[] storedImage(String messageID) {
		Cursor c = context.getContentResolver().query(Uri.parse("content://mci.cnectd/messages"), new String[] { "MessageImage" },
				"MessageID = ?", new String[] { messageID }, null);
		// Asserting a first row makes a missing message fail here, not with a cursor error.
		assertTrue(c.moveToFirst());
		byte[] image = c.getBlob(0);
		c.close();
		return image;
	}

	/** Picks Send Location and lets the GPS report the fix 51.5, -0.12. */
	private void sendLocation(ConversationActivity conv) {
		// Without the granted permission the location request would be refused, and nothing would
		// be sent.
		Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		clickMenu(conv, "Send Location");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.12);
		// The fix is simulated after clickMenu so that it reaches the listener the menu action
		// registered.
		Shadows.shadowOf(lm).simulateLocation(fix);
	}

	@Test
	public void locationFixIsSentAndOpensInMaps() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		befriend(ann, bob);
		asUser(ann);
		ActivityController<ConversationActivity> annC = open(bob.id);
		ConversationActivity annConv = annC.get();
		sendLocation(annConv);
		// Both conditions are required, since the row appears while still sending and only then
		// turns to sent.
		waitFor(() -> annConv.getmAdapter().getCount() == 1 && last(annConv).statu == ConversationItem.STATU_SENT);
		assertEquals(ConversationAdapter.TYPE_CHATS_MY_LOCATION, last(annConv).type);
		annC.pause().stop().destroy();

		asUser(bob);
		ConversationActivity bobConv = open(ann.id).get();
		syncAndWait();
		waitFor(() -> bobConv.getmAdapter().getCount() == 1);
		assertEquals(ConversationAdapter.TYPE_CHATS_HIS_LOCATION, last(bobConv).type);
		// The location is carried as latitude and longitude separated by a space.
		assertEquals("51.5 -0.12", last(bobConv).message);
		lastRow(bobConv).findViewById(R.id.openmapbutton).performClick();
		// Only the geo: prefix with the coordinates is checked; the query part after "?" is not.
		assertTrue(Shadows.shadowOf(bobConv).getNextStartedActivity().getData().toString().startsWith("geo:51.5,-0.12?"));
	}

	@Test
	public void locationsOpenInMapsWithEncryptionOn() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		befriend(ann, bob);
		// The message IDs are made unique with nanoTime, so repeated runs do not collide.
		String his = "m" + System.nanoTime();
		assertOk(ConnectionManager.SendMessage(context, ann.id, "51.5 -0.12", "LOCATION", false, his));
		asUser(ann);
		String mine = "m" + System.nanoTime();
		// The two sends give the conversation one location in each direction.
		assertOk(ConnectionManager.SendMessage(context, bob.id, "48.1 11.5", "LOCATION", false, mine));
		syncAndWait();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Encryption is switched on from MainActivity's menu, which rewrites stored messages.
		clickMenu(main.get(), "Encrypt Messages");
		// The test waits until both stored records carry the encrypted flag before opening the
		// conversation.
		waitFor(() -> Common.getMessageJSON(his, context).optBoolean("encrypted") && Common.getMessageJSON(mine, context).optBoolean("encrypted"));
		ConversationActivity conv = open(bob.id).get();
		ListView list = (ListView) conv.findViewById(R.id.conversation_list);
		String[] geo = { "geo:51.5,-0.12?", "geo:48.1,11.5?" };
		for (int i = 0; i < 2; i++) {
			// getView builds each row directly without a layout pass; the geo URI must still carry
			// the plain coordinates despite the encrypted storage.
			conv.getmAdapter().getView(i, null, list).findViewById(R.id.openmapbutton).performClick();
			assertTrue(Shadows.shadowOf(conv).getNextStartedActivity().getData().toString().startsWith(geo[i]));
		}
		main.pause().stop().destroy();
	}

	@Test
	public void sendToStrangerIsMarkedFailed() throws Exception {
		// No befriend call is made, so the server refuses the send.
		User stranger = newUser("Sam");
		newUser("Ann");
		ConversationActivity conv = open(stranger.id).get();
		send(conv, "hi there");
		waitFor(() -> last(conv).statu == ConversationItem.STATU_FAILED);
		// The refusal reason is shown in the row's date text.
		assertTrue(last(conv).date.contains("You do not have access to send messages to this contact."));
		ImageView status = (ImageView) lastRow(conv).findViewById(R.id.conversation_statu);
		// The failed row shows the fail drawable, identified by its resource id.
		assertEquals(R.drawable.fail, Shadows.shadowOf(status.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void locationToStrangerIsMarkedFailed() throws Exception {
		User stranger = newUser("Sam");
		newUser("Ann");
		ConversationActivity conv = open(stranger.id).get();
		sendLocation(conv);
		waitFor(() -> conv.getmAdapter().getCount() == 1 && last(conv).statu == ConversationItem.STATU_FAILED);
		ImageView status = (ImageView) lastRow(conv).findViewById(R.id.conversation_statu);
		assertNotNull(status.getDrawable());
		assertEquals(R.drawable.fail, Shadows.shadowOf(status.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void groupConversationShowsEachMembersMessage() throws Exception {
		User ann = newUser("Ann"), bob = newUser("Bob");
		befriend(ann, bob);
		asUser(ann);
		// The group name includes the creator's ID so that it is unique per run.
		assertOk(ConnectionManager.CreateGroup(context, "Walkers " + ann.id, "", false));
		String group = null;
		Vector<ContactItem> groups = Common.getGroupsList(context);
		// The shared Vector is locked while it is iterated, so other code that locks it cannot
		// change it midway.
		synchronized (groups) {
			for (ContactItem c : groups)
				if ("kind_group".equals(c.kind)) group = c.ContactID;
		}
		assertOk(ConnectionManager.InviteToGroup(context, bob.id, group));
		asUser(bob);
		// The member joins through AddGroup after being invited; only then may the member post.
		assertOk(ConnectionManager.AddGroup(context, group));

		ActivityController<ConversationActivity> bobC = open(group);
		send(bobC.get(), "from bob");
		// The test waits until the status leaves sending, whether it ends as sent or failed.
		waitFor(() -> bobC.get().getmAdapter().getCount() == 1 && last(bobC.get()).statu != ConversationItem.STATU_SENDING);
		bobC.pause().stop().destroy();

		asUser(ann);
		ConversationActivity annConv = open(group).get();
		syncAndWait();
		// The sender writes only after syncing, so the other member's message is item 0.
		send(annConv, "from ann");
		waitFor(() -> annConv.getmAdapter().getCount() == 2 && last(annConv).statu != ConversationItem.STATU_SENDING);
		ConversationItem first = annConv.getmAdapter().getItem(0);
		assertEquals("from bob", first.message);
		// In a group, each item's date text ends with " by " and the sender's name.
		assertTrue(first.date.endsWith(" by Bob"));
		assertEquals("from ann", last(annConv).message);
		assertEquals(ann.id, last(annConv).contactID);
	}
}
