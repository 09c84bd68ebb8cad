/*
 * Feeds one incoming message, in the JSON shape parseMessage reads, through ConnectionManager,
 * then checks it was stored in the messages provider and shows in the sender's cached
 * conversation.
 */
package mci.cnectd;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.net.Uri;

import com.cyvanix.android.utils.Common;
import com.cyvanix.android.utils.ConversationCachedItem;

import mci.cnectd.remote.ConnectionManager;

import org.json.JSONObject;
import org.junit.Test;

public class SmokeTest extends AppTestBase {
	@Test
	public void syncedMessageIsStoredAndReadBack() throws Exception {
		User ann = newUser("Ann");
		JSONObject msg = new JSONObject().put("MessageID", "m1").put("FromUser", "77").put("ToContact", ann.id)
				.put("MessageType", 1).put("Message", "hello").put("Timestamp", System.currentTimeMillis());
		ConnectionManager.parseMessage(context, msg, ann.id);
		Cursor c = context.getContentResolver().query(Uri.parse("content://mci.cnectd/messages"), null, "MessageID = ?", new String[]{"m1"}, null);
		assertTrue(c.moveToFirst());
		c.close();
		// The conversation is looked up by the sender "77", and holds exactly this one message.
		ConversationCachedItem conv = Common.getConversation("77", false, context);
		assertEquals(1, conv.conversationList.size());
	}
}
