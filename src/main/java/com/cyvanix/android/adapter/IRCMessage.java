/*
 * Holds the parts of one room line: the constructor fixes its kind, sender, text and time, while
 * the colour is set later through setColor and reads as 0 until then.
 */
package com.cyvanix.android.adapter;

/**
 * One line of an IRC room. Type 1 is a system line, 2 a user's line (sender shown), 3 text only.
 */
public class IRCMessage {
	private int type;
	private String from;
	private String message;
	private long timestamp;
	private int color;
	private String username;

	public IRCMessage(int type, String from, String message, long timestamp) {
		this.type = type;
		this.from = from;
		this.message = message;
		this.timestamp = timestamp;
	}

	public int getType() {
		return type;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getFrom() {
		return from;
	}

	public String getMessage() {
		return message;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String toString() {
		// A null sender gives the bare text; otherwise the sender comes first, so sender "ann" and
		// text "hi" give "ann: hi".
		return from == null ? message : from + ": " + message;
	}
}
