/*
 * Data holder for one row of a contact or chat list, where the kind string tells which public
 * fields a constructor filled. Each constructor sets kind itself, so a reader checks kind first
 * and then uses the fields that kind fills; the rest stay null or zero.
 */
package com.cyvanix.android.model;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class ContactItem {
	public int titleUnit;
	public int numContacts;
	public String label;

    public static final String KIND_GROUP = "kind_group";
    public static final String KIND_CONTACT = "kind_contact";
    public static final String KIND_ME = "kind_me";
    public static final String KIND_NOTIF = "kind_notif";
    public static final String KIND_HEADER = "kind_header";
	public static final String KIND_CHATS = "kind_chats";
	public static final String KIND_EMPTY = "kind_empty";

    /**
     * kind starts as KIND_CHATS, but every shown constructor overwrites it, so the initializer
     * only matters for a constructor that skips setting kind.
     */
    public String kind = KIND_CHATS, ContactID, name, _ID, resPicUrl, date, message;
	public int count, resPic;
	public Bitmap resPicImage;
	/**
	 * Defaults to true; only the two chat constructors set it from their argument.
	 */
	public boolean isRead = true;
	private int messageType;

	public JSONObject json;
	
	/**
	 * Empty placeholder row: kind is KIND_EMPTY and every other field keeps its default.
	 */
	public ContactItem() {
		this.kind = KIND_EMPTY;
	}

    // Header item with a label
    public ContactItem(String label, int num, int unit) {
        super();
        this.kind = KIND_HEADER;
        this.label = label;
        this.numContacts = num;
        this.titleUnit = unit;
    }

    // Contact item; the bitmap is not stored
    public ContactItem(String _ID, String ContactID, String name, String msg, Bitmap resPicImage) {
        super();
        this.kind = KIND_CONTACT;
        this.name = name;
        this.message = msg;
        this.ContactID = ContactID;
        this._ID = _ID;
    }

    // Contact item with a picture resource
    public ContactItem(String _ID, String ContactID, String name, String msg, int resPic) {
        super();
        this.kind = KIND_CONTACT;
        this.name = name;
        this.message = msg;
        this.resPic = resPic;
        this.ContactID = ContactID;
        this._ID = _ID;
    }

    // Contact item with a picture URL
    public ContactItem(String _ID, String ContactID, String name, String msg, String resUrl) {
        super();
        this.kind = KIND_CONTACT;
        this.name = name;
        this.message = msg;
        this.resPicUrl = resUrl;
        this.ContactID = ContactID;
        this._ID = _ID;
    }

    // Chat item with a picture resource
    public ContactItem(String _ID, String ContactID, String name, int count, String message, int resPic, String date, boolean read) {
        super();
        this.kind = KIND_CHATS;
        this.name = name;
        this.count = count;
        this.message = message;
        // Only this chat variant sets resPic; the Bitmap variant below leaves it 0.
        this.resPic = resPic;
        this.date = date;
        // false marks the chat unread.
        this.isRead = read;
        this.ContactID = ContactID;
        this._ID = _ID;
    }

    // Chat item; the bitmap is not stored
    public ContactItem(String _ID, String ContactID, String name, int count, String message, Bitmap resBitmap, String date, boolean read) {
        super();
        this.kind = KIND_CHATS;
        this.name = name;
        this.count = count;
        this.message = message;
        this.date = date;
        this.isRead = read;
        this.ContactID = ContactID;
        this._ID = _ID;
    }
	
	/**
	 * Generic row whose kind comes straight from item_type, so it may be any string, not just a
	 * KIND_ constant. MessageID is stored in ContactID, and _ID is left null.
	 */
	public ContactItem(String item_type, String MessageID, int MessageType, String Name, String Message, int resid) {
        super();
        this.kind = item_type;
		this.name = Name;
		this.message = Message;
		this.resPic = resid;
		this.ContactID = MessageID;
		this.messageType = MessageType;
	}
}
