/*
 * Holds one chat message for display, plus a shared static list that own messages can be appended
 * to. The two constructors tell incoming from own messages by setting isMyself and type together.
 */
package com.cyvanix.android.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

import mci.cnectd.R;

public class ConversationItem {
	public String message;
	public Bitmap messageBitmap;
	public String date;
	public boolean unread = false;
	public boolean isMyself;
	public String contactID;
	public String messageID;
	public String MessageType;
	public long timestamp = 0;
	public int type;
	public int statu;
	
	public static final int STATU_NONE = 0x4444;
	public static final int STATU_SENT = 0x111;
	public static final int STATU_DILIVERED = 0x222;
	public static final int STATU_READ = 0x333;
	public static final int STATU_SENDING = 0x5555;
	public static final int STATU_FAILED = 0x6666;
	
	public int myPic = R.drawable.thumb_default;
	public int HisPic = R.drawable.thumb_default;

	public long _id;
	
	public static ArrayList<ConversationItem> conversationList = new ArrayList<ConversationItem>();
	
	/**
	 * Incoming message: type 0, and statu stays 0, which matches none of the STATU_ constants.
	 */
	public ConversationItem(String _msg, String _date)
	{
		isMyself = false;
		type = 0;
		message = _msg;
		date = _date;
	}
	
	/**
	 * Own message: type 1 with the caller's delivery state, normally one of the STATU_ constants.
	 */
	public ConversationItem(String _msg, int _statu, String _date)
	{
		isMyself = true;
		type = 1;
		message = _msg;
		statu = _statu;
		date = _date;
	}
	
	public static void addConversationItem(String _msg, int _statu, String _date)
	{
		conversationList.add(new ConversationItem(_msg, _statu, _date));
	}
}
