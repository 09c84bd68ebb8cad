package com.cyvanix.android.utils;

import com.cyvanix.android.model.ConversationItem;

import java.util.ArrayList;

/**
 * Per-conversation cache. Common.notifyMessageListeners re-sorts conversationList by timestamp after each add.
 */
public class ConversationCachedItem {
	public String contactID;
	public ArrayList<ConversationItem> conversationList;
	public boolean isGroup;
}
