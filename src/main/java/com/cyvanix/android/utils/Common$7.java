package com.cyvanix.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.cyvanix.android.model.ContactItem;
import com.cyvanix.android.model.ConversationItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import mci.cnectd.R;
import mci.cnectd.listenerInterfaces.MessageChangeListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies one message change to the in-memory caches in Common, then tells the registered
 * listeners, and may post a notification. Action 0 deletes, 1 adds and 2 updates, matching the
 * listener calls below. A null message with action 0 drops the whole conversation.
 */
class Common$7 implements Runnable {
    private final long _idFinal;
    private final JSONObject msgJsonFinal;
    private final int action;
    private final String contactID;
    private final boolean isGroup;
    private final String messageID;
    private final Context context;

    /**
     * The _id argument is -1 when the caller lacks the database id. It is then taken from the
     * message JSON, or from the stored copy looked up by messageID.
     */
    Common$7(long param, JSONObject msgJsonArg, int actionArg, String contactIDArg, boolean isGroupArg, String _messageIDArg, Context contextArg) {
        this._idFinal = param;
        this.msgJsonFinal = msgJsonArg;
        this.action = actionArg;
        this.contactID = contactIDArg;
        this.isGroup = isGroupArg;
        this.messageID = _messageIDArg;
        this.context = contextArg;
    }

    public void run() {
        long _id = this._idFinal;
        JSONObject msgJsonArg = this.msgJsonFinal;
        JSONObject msgJson;
        try {
            msgJson = msgJsonArg;
            ContactItem item = null;
            // Mode 0 is MODE_PRIVATE. UserID is null when none has been stored.
            SharedPreferences settings = this.context.getSharedPreferences("cyvanix", 0);
            String userID = settings.getString("UserID", null);
            // Only the pairing of a null message with action 0 takes the else branch, which
            // removes the whole conversation.
            if (msgJson != null || action != 0) {
                Iterator it;

                if (_id == -1) {
                    // the stored message carries the database id when the passed one lacks it
                    if (!msgJson.has("_id")) {
                        msgJson = Common.getMessageJSON(messageID, context);
                    }
                    // The id stays -1 when the stored message has no _id either.
                    _id = msgJson.optLong("_id", -1);
                }
                int msgType = msgJson.optInt("MessageType", 1);

                // A delete with no messageID skips the per-message list edits.
                if (action != 0 || messageID != null) {
                    // A missing Timestamp reads as 0, so such a message counts as older than six
                    // hours. 21600000 ms is 6 × 60 × 60 × 1000.
                    long time = msgJson.optLong("Timestamp");
                    String dateString;
                    // messages older than six hours use a different date format
                    if (new Date().getTime() - 21600000 > time) {
                        dateString = Common.tf.format(new Date(time));
                    } else {
                        dateString = Common.tfdo.format(new Date(time));
                    }
                    if (isGroup) {
                        if (Common.groupConversations.containsKey(contactID)) {
                            switch (action) {
                                case 0:

                                    // Only the first matching entry is removed. The break keeps
                                    // the index shift after remove() from mattering.
                                    for (int i = 0; i < Common.groupConversations.get(contactID).conversationList.size(); i++) {
                                        if (messageID.equals(Common.groupConversations.get(contactID).conversationList.get(i).messageID)) {
                                            Common.groupConversations.get(contactID).conversationList.remove(i);
                                            break;
                                        }
                                    }
                                    break;
                                case 1:
                                    try {
                                        String fromUser = msgJson.getString("FromUser");
                                        long timestamp = msgJson.getLong("Timestamp");
                                        ConversationItem conversationItem;
                                        if (fromUser.equalsIgnoreCase(userID)) {
                                            // Own group messages always get status 17476, whatever
                                            // their Read or Synced flags say.
                                            int status = 17476;
                                            conversationItem = new ConversationItem(msgJson.optString(
                                                    "Message", "..."),
                                                    status, dateString);
                                            // An image (2) becomes item type 3, and a location (3)
                                            // becomes type 5 with "0 0" as the default text. Other
                                            // message types keep the constructor's default type.
                                            switch (msgType) {
                                                case 2:
                                                    conversationItem.type = 3;
                                                    break;
                                                case 3:
                                                    conversationItem.type = 5;
                                                    conversationItem.message = msgJson.optString(
                                                            "Message", "0 0");
                                                    break;
                                            }
                                        } else {
                                            conversationItem = new ConversationItem(msgJson.optString(
                                                    "Message", "..."), dateString + " by "
                                                    + msgJson.optString("FromDisplayName",
                                                    msgJson.getString("FromUser")));
                                            // Incoming messages map image to type 2 and location
                                            // to type 4.
                                            switch (msgType) {
                                                case 2:
                                                    conversationItem.type = 2;
                                                    break;
                                                case 3:
                                                    conversationItem.type = 4;
                                                    conversationItem.message = msgJson.optString(
                                                            "Message", "0 0");
                                                    break;
                                            }
                                        }
                                        conversationItem.contactID = fromUser;
                                        conversationItem.timestamp = timestamp;
                                        // The id is stored trimmed.
                                        conversationItem.messageID = messageID.trim();
                                        conversationItem._id = _id;
                                        // An entry with this id is removed before the add, so a
                                        // message delivered twice replaces its entry instead of
                                        // duplicating it. The loop breaks right after remove(), so
                                        // the iterator is never advanced over a modified list.
                                        it = Common.groupConversations.get(contactID).conversationList.iterator();
                                        while (it.hasNext()) {
                                            ConversationItem currentItem = (ConversationItem) it.next();
                                            if (currentItem.messageID.equals(messageID)) {
                                                Common.groupConversations.get(contactID).conversationList.remove(currentItem);
                                                break;
                                            }
                                        }
                                        Common.groupConversations.get(contactID).conversationList.add(conversationItem);
                                        // Collections.sort is stable. A new item with the same
                                        // timestamp as an existing one stays after it.
                                        Collections.sort(Common.groupConversations.get(contactID).conversationList, new Comparator<ConversationItem>() {
                                            public int compare(ConversationItem c1, ConversationItem c2) {
                                                // Comparing rather than subtracting avoids casting a
                                                // long difference to int, which could overflow and
                                                // flip the order.
                                                if (c1.timestamp < c2.timestamp) return -1;
                                                if (c1.timestamp > c2.timestamp) return 1;
                                                return 0;
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 2:
                                    // This loop has no break, so every entry with this id is
                                    // updated.
                                    for (int i = 0; i < Common.groupConversations.get(contactID).conversationList.size(); i++) {
                                        if (messageID
                                                .equals(Common.groupConversations.get(contactID).conversationList
                                                        .get(i).messageID)) {
                                            try {
                                                String fromUser = msgJson.getString("FromUser");
                                                int msgTypeTmp = msgJson.optInt("MessageType");
                                                if (fromUser.equalsIgnoreCase(userID)) {
                                                    int status = 17476;
                                                    Common.groupConversations.get(contactID).conversationList
                                                            .get(i).statu = status;
                                                    // Text and date are refreshed only for message types
                                                    // below 4. A missing MessageType reads as 0 here and
                                                    // is included.
                                                    if (msgTypeTmp < 4) {
                                                        Common.groupConversations.get(contactID).conversationList
                                                                .get(i).message = msgJson.optString(
                                                                "Message", "...");
                                                        Common.groupConversations.get(contactID).conversationList
                                                                .get(i).date = dateString;
                                                    }
                                                } else {
                                                    if (msgTypeTmp < 4) {
                                                        Common.groupConversations.get(contactID).conversationList
                                                                .get(i).message = msgJson.optString(
                                                                "Message", "...");
                                                        Common.groupConversations.get(contactID).conversationList
                                                                .get(i).date = dateString
                                                                + " by "
                                                                + msgJson.optString("FromDisplayName",
                                                                msgJson.getString("FromUser"));
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            }
                        }
                    } else {
                        if (Common.contactConversations.containsKey(contactID)) {
                            switch (action) {
                                case 0:

                                    for (int i = 0; i < Common.contactConversations.get(contactID).conversationList.size(); i++) {
                                        if (messageID.equals(Common.contactConversations.get(contactID).conversationList.get(i).messageID)) {
                                            Common.contactConversations.get(contactID).conversationList.remove(i);
                                            break;
                                        }
                                    }
                                    break;
                                case 1:
                                    try {
                                        String fromUser = msgJson.getString("FromUser");
                                        long timestamp = msgJson.getLong("Timestamp");
                                        ConversationItem conversationItem;
                                        if (fromUser.equalsIgnoreCase(userID)) {
                                            int status;
                                            // Read takes priority over Synced: 819 means read, 546
                                            // means synced and 273 means neither.
                                            if (msgJson.optString("Read", "NO").equals("YES")) {
                                                status = 819;
                                            } else if (msgJson.optString("Synced", "NO").equals("YES")) {
                                                status = 546;
                                            } else {
                                                status = 273;
                                            }
                                            conversationItem = new ConversationItem(msgJson.optString(
                                                    "Message", "..."),
                                                    status, dateString);
                                            switch (msgType) {
                                                case 2:
                                                    conversationItem.type = 3;
                                                    break;
                                                case 3:
                                                    conversationItem.type = 5;
                                                    conversationItem.message = msgJson.optString(
                                                            "Message", "0 0");
                                                    break;
                                            }
                                        } else {
                                            conversationItem = new ConversationItem(msgJson.optString(
                                                    "Message", "..."), dateString);
                                            // A missing Read flag counts as unread.
                                            if (!msgJson.optString("Read", "NO").equals("YES")) {
                                                conversationItem.unread = true;
                                            }
                                            switch (msgType) {
                                                case 2:
                                                    conversationItem.type = 2;
                                                    break;
                                                case 3:
                                                    conversationItem.type = 4;
                                                    conversationItem.message = msgJson.optString(
                                                            "Message", "0 0");
                                                    break;
                                            }
                                        }
                                        conversationItem.contactID = fromUser;
                                        conversationItem.timestamp = timestamp;
                                        conversationItem.messageID = messageID.trim();
                                        conversationItem._id = _id;

                                        it = Common.contactConversations.get(contactID).conversationList.iterator();
                                        while (it.hasNext()) {
                                            ConversationItem currentItem = (ConversationItem) it.next();
                                            if (currentItem.messageID.equals(messageID)) {
                                                Common.contactConversations.get(contactID).conversationList.remove(currentItem);
                                                break;
                                            }
                                        }
                                        Common.contactConversations.get(contactID).conversationList.add(conversationItem);
                                        Collections.sort(Common.contactConversations.get(contactID).conversationList, new Comparator<ConversationItem>() {
                                            public int compare(ConversationItem c1, ConversationItem c2) {
                                                if (c1.timestamp < c2.timestamp) return -1;
                                                if (c1.timestamp > c2.timestamp) return 1;
                                                return 0;
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 2:

                                    for (int i = 0; i < Common.contactConversations.get(contactID).conversationList.size(); i++) {
                                        if (messageID.trim().equals(Common.contactConversations.get(contactID).conversationList.get(i).messageID)) {
                                            try {
                                                String fromUser = msgJson.getString("FromUser");
                                                int msgTypeTmp = msgJson.optInt("MessageType");
                                                if (fromUser.equalsIgnoreCase(userID)) {
                                                    int status;
                                                    // a message once marked read stays read
                                                    if (msgJson.optString("Read", "NO").equals("YES") || Common.contactConversations.get(contactID).conversationList.get(i).statu == 819) {
                                                        status = 819;
                                                    } else if (msgJson.optString("Synced", "NO").equals("YES")) {
                                                        status = 546;
                                                    } else {
                                                        status = 273;
                                                    }
                                                    Common.contactConversations.get(contactID).conversationList.get(i).statu = status;
                                                    if (msgTypeTmp < 4) {
                                                        Common.contactConversations.get(contactID).conversationList.get(i).message = msgJson.optString("Message", "...");
                                                        Common.contactConversations.get(contactID).conversationList.get(i).date = dateString;
                                                    }
                                                } else {
                                                    if (msgTypeTmp < 4) {
                                                        Common.contactConversations.get(contactID).conversationList.get(i).message = msgJson.optString("Message", "...");
                                                        Common.contactConversations.get(contactID).conversationList.get(i).date = dateString;
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // The list is re-sorted even though an update leaves
                                    // timestamps unchanged.
                                    Collections.sort(Common.contactConversations.get(contactID).conversationList, new Comparator<ConversationItem>() {
                                        public int compare(ConversationItem c1, ConversationItem c2) {
                                            if (c1.timestamp < c2.timestamp) return -1;
                                            if (c1.timestamp > c2.timestamp) return 1;
                                            return 0;
                                        }
                                    });
                            }
                        }
                    }
                }

                // The chat list is only touched for new messages.
                if (Common.chatsList != null && action == 1) {
                    synchronized (Common.chatsList) {
                        boolean found = false;
                        it = Common.chatsList.iterator();
                        while (it.hasNext()) {
                            item = (ContactItem) it.next();
                            // Only the "kind_chats" entry for this contact is updated.
                            if ("kind_chats".equalsIgnoreCase(item.kind) && contactID.equals(item.ContactID)) {
                                found = true;
                                // Without a Timestamp the chat date falls back to the current
                                // time.
                                item.date = Common.df.format(new Date(msgJson.optLong("Timestamp", new Date().getTime())));
                                boolean isWe = msgJson.optString("FromUser").equals(userID);
                                // This equals isRead || isWe. An own message marks the chat read,
                                // while an incoming one keeps the previous flag. For example,
                                // false and incoming gives false, and false and own gives true.
                                item.isRead = (item.isRead && !isWe) || isWe;
                                // Image and location messages show a placeholder instead of their
                                // raw text.
                                switch (msgType) {
                                    case 2:
                                        item.message = "[IMAGE]";
                                        break;
                                    case 3:
                                        item.message = "[LOCATION]";
                                        break;
                                    default:
                                        item.message = msgJson.optString("Message", "...");
                                }
                                break;
                            } else {
                                // The reset leaves item null when no chat matched. The read-flag
                                // update after the listeners relies on that.
                                item = null;
                            }
                        }
                        if (!found) {
                            // An unknown chat discards the whole cached list instead of inserting
                            // a new entry.
                            Common.chatsList = null;
                        } else {
                            if (item != null) {
                                // move the chat to the top of its kind
                                Common.chatsList.remove(item);
                                // This finds the first entry of the same kind. If there is none, i
                                // ends at size and the item is appended at the end.
                                int i = 0;
                                for (; i < Common.chatsList.size(); i++) {
                                    if (Common.chatsList.get(i).kind.equals(item.kind)) {
                                        break;
                                    }
                                }
                                Common.chatsList.insertElementAt(item, i);
                            }
                        }
                    }
                }
            } else {
                // the whole conversation was deleted
                if (Common.groupConversations.containsKey(contactID)) {
                    Common.groupConversations.remove(contactID);
                }
                if (Common.contactConversations.containsKey(contactID)) {
                    Common.contactConversations.remove(contactID);
                }
                // Only the first entry with this ContactID is removed, whatever its kind.
                if (Common.chatsList != null) {
                    synchronized (Common.chatsList) {
                        Iterator<ContactItem> chatIt = Common.chatsList.iterator();
                        while (chatIt.hasNext()) {
                            ContactItem currentItem = chatIt.next();
                            if (contactID.equals(currentItem.ContactID)) {
                                Common.chatsList.remove(currentItem);
                                break;
                            }
                        }
                    }
                }
            }

            // Each listener is called even after one returns true, because |= evaluates its right
            // side every time. One listener throwing does not stop the others.
            boolean ret = false;
            // The list's monitor is held for all callbacks.
            synchronized (Common.messageListeners) {
                for (MessageChangeListener msgListener : Common.messageListeners) {
                    if (msgListener != null) {
                        try {
                            switch (action) {
                                case 0:
                                    ret |= msgListener.deleteMessage(contactID, isGroup, messageID, msgJson);
                                    break;
                                case 1:
                                    ret |= msgListener.newMessage(contactID, isGroup, messageID, msgJson);
                                    break;
                                case 2:
                                    ret |= msgListener.updateMessage(contactID, isGroup, messageID, msgJson);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // item is non-null only when a new message matched an existing chat entry.
            if (ret && item != null && msgJson != null) {
                boolean isWe = msgJson.optString("FromUser").equals(userID);
                item.isRead = (item.isRead && !isWe) || isWe;
            }
            // no listener handled the new message: show a notification
            if (!ret && action == 1 && !userID.equals(msgJson.optString("FromUser", ""))) {
                JSONObject json = Common.getContactJSON(contactID, isGroup, context);
                // Here a missing MessageType reads as -1, so it matches neither image nor
                // location.
                int msgType = msgJson.optInt("MessageType", -1);
                if (msgJson != null && json != null) {
                    // The notification id is the contact's _id, with 1000 as the fallback. A newer
                    // message from the same contact replaces the earlier notification instead of
                    // stacking.
                    int id = json.optInt("_id", 1000);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setAutoCancel(true);
                    Uri uri = Uri.parse("content://mci.cnectd/messages/contact/" + id);
                    Intent conIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK is required to start an activity from a non-activity context.
                    // CLEAR_TASK only takes effect together with it.
                    conIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    conIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    conIntent.putExtra("ContactID", contactID);
                    // The data URI differs per contact, so each contact gets its own PendingIntent
                    // despite request code 0. FLAG_UPDATE_CURRENT refreshes its ContactID extra.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, conIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    // The title falls back from the contact's DisplayName to the sender's
                    // FromDisplayName, then to the raw contactID.
                    String displayName = json.optString("DisplayName", msgJson.optString("FromDisplayName", contactID));
                    builder.setContentTitle(displayName);
                    String text = msgJson.optString("Message", "...");
                    switch (msgType) {
                        case 2:
                            text = displayName + " has sent you an image";
                            break;
                        case 3:
                            text = displayName + " has sent you their location";
                            break;
                    }
                    builder.setContentText(text);
                    builder.setLargeIcon(Common.resizeBitmapForNotification(isGroup ? Common.getGroupImage(contactID, context.getApplicationContext())
                            : Common.getContactImage(contactID, context.getApplicationContext())));
                    builder.setSmallIcon(R.drawable.icon_small);
                    builder.setWhen(msgJson.optLong("Timestamp", new Date().getTime()));

                    // The muted list is comma-delimited with a comma at each end. The default ","
                    // is an empty list. Matching ",id," avoids partial hits: ",12,34," contains
                    // ",34," but not ",3,".
                    String curDisabled = settings.getString("UsersWithDisabledSounds", ",");
                    if (!settings.getBoolean("GlobalSoundOff", false) && !curDisabled.contains("," + contactID + ",")) {
                        Uri sound = null;
                        if (settings.contains("CustomSound" + contactID) && settings.getString("CustomSound" + contactID, "").length() > 0) {
                            try {
                                sound = Uri.parse(settings.getString("CustomSound" + contactID, ""));
                            } catch (Exception e) {
                                sound = null;
                            }
                        }
                        // This key is read after the per-contact sound. When both are set,
                        // CustomMessageSound wins.
                        if (settings.contains("CustomMessageSound") && settings.getString("CustomMessageSound", "").length() > 0) {
                            try {
                                sound = Uri.parse(settings.getString("CustomMessageSound", ""));
                            } catch (Exception e) {
                                sound = null;
                            }
                        }
                        // A custom sound leaves DEFAULT_SOUND out of the defaults, because that
                        // flag would replace the sound set here.
                        if (sound != null) {
                            builder.setSound(sound);
                            if (settings.getBoolean("GlobalVibrateOff", false)) {
                                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                            } else {
                                // The default flags are distinct bits, so + gives the same result
                                // as |.
                                builder.setDefaults(Notification.DEFAULT_LIGHTS + Notification.DEFAULT_VIBRATE);
                            }
                        } else {
                            if (settings.getBoolean("GlobalVibrateOff", false)) {
                                builder.setDefaults(Notification.DEFAULT_LIGHTS + Notification.DEFAULT_SOUND);
                            } else {
                                builder.setDefaults(Notification.DEFAULT_LIGHTS + Notification.DEFAULT_SOUND
                                        + Notification.DEFAULT_VIBRATE);
                            }
                        }
                    } else {
                        // A muted contact or a global sound-off posts the notification silently.
                        builder.setSound(null);
                    }
                    // getNotification() is the older name for build().
                    Notification notification = builder.getNotification();
                    String ns = Context.NOTIFICATION_SERVICE;
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
                    mNotificationManager.notify(id, notification);

                    if (Common.chatsList != null) {
                        synchronized (Common.chatsList) {
                            Iterator it = Common.chatsList.iterator();
                            while (it.hasNext()) {
                                ContactItem currentItem = (ContactItem) it.next();
                                if (contactID.equals(currentItem.ContactID) && currentItem.kind.equals("kind_chats")) {
                                    boolean isWe = msgJson.optString("FromUser").equals(userID);
                                    item.isRead = isWe;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (action == 1 && !userID.equals(msgJson.optString("FromUser", ""))) {
                // a listener showed the message: only play the sound
                String curDisabled = settings.getString("UsersWithDisabledSounds", ",");
                if (!settings.getBoolean("GlobalSoundOff", false) && !curDisabled.contains("," + contactID + ",")) {
                    JSONObject json = Common.getContactJSON(contactID, isGroup, context);
                    if (json != null) {
                        String ns = Context.NOTIFICATION_SERVICE;
                        // This uses the same id as the full notification, so it replaces any
                        // notification already shown for this contact.
                        int id = json.optInt("_id", 1000);
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        Uri sound = null;
                        if (settings.contains("CustomSound" + contactID)
                                && settings.getString("CustomSound" + contactID, "").length() > 0) {
                            try {
                                sound = Uri.parse(settings.getString("CustomSound" + contactID, ""));
                            } catch (Exception e) {
                                sound = null;
                            }
                        }
                        if (settings.contains("CustomMessageSound")
                                && settings.getString("CustomMessageSound", "").length() > 0) {
                            try {
                                sound = Uri.parse(settings.getString("CustomMessageSound", ""));
                            } catch (Exception e) {
                                sound = null;
                            }
                        }
                        if (sound != null) {
                            if (!settings.getBoolean("GlobalVibrateOff", false)) {
                                builder.setDefaults(Notification.DEFAULT_LIGHTS + Notification.DEFAULT_VIBRATE);
                            } else {
                                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                            }
                            builder.setSound(sound);
                        } else {
                            if (settings.getBoolean("GlobalVibrateOff", false)) {
                                builder.setDefaults(Notification.DEFAULT_LIGHTS + Notification.DEFAULT_SOUND);
                            } else {
                                // DEFAULT_ALL covers lights, sound and vibration.
                                builder.setDefaults(Notification.DEFAULT_ALL);
                            }
                        }
                        mNotificationManager.notify(id, builder.build());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure above is only logged. The requery below still runs.
            e.printStackTrace();
        }
        try {
            // The requery runs after every change, including failed ones, and its exceptions are
            // ignored.
            if (Common.lastConversation != null) {
                Common.lastConversation.requery();
            }
        } catch (Exception e) {
        }
        return;

    }
}
