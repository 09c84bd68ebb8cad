/*
 * Runs an IRC chat screen. It reads the server, room, password and room list from the launching
 * Intent, connects through jerklib on a background thread, and turns each IRCEvent passed to
 * receiveEvent into rows in a per-room IRCAdaptor shown in one ListView. The joined Channel
 * objects sit in channels, with currentChannel indexing the one on screen, while mAdapters maps
 * each room name to its adaptor; joinRoom, switchToRoom and the Leave menu keep the two in step.
 * Calls from listener threads reach the UI through runOnUiThread, and a progress dialog from
 * showConnect stays up until an event calls dismissProgressDialog.
 */
package com.cyvanix.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvanix.android.adapter.IRCAdaptor;
import com.cyvanix.android.adapter.IRCMessage;
import com.cyvanix.android.adapter.SmileyMenuAdaptor;
import com.cyvanix.android.utils.Common;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jerklib.Channel;
import jerklib.ConnectionManager;
import jerklib.Profile;
import jerklib.Session;
import jerklib.events.AwayEvent;
import jerklib.events.ConnectionLostEvent;
import jerklib.events.ErrorEvent;
import jerklib.events.IRCEvent;
import jerklib.events.JoinCompleteEvent;
import jerklib.events.JoinEvent;
import jerklib.events.KickEvent;
import jerklib.events.MessageEvent;
import jerklib.events.MotdEvent;
import jerklib.events.NickChangeEvent;
import jerklib.events.NickInUseEvent;
import jerklib.events.NickListEvent;
import jerklib.events.NoticeEvent;
import jerklib.events.QuitEvent;
import jerklib.events.TopicEvent;
import jerklib.listeners.IRCEventListener;

import mci.cnectd.R;
import mci.cnectd.constants.Constants;

import org.json.JSONObject;

/**
 * The activity is its own send-button click listener, list long-click listener, jerklib event
 * listener and cancel listener for the progress dialog, so each of those callbacks lands in a
 * method below.
 */
public class IRCActivity extends SherlockActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, IRCEventListener, DialogInterface.OnCancelListener {

	/**
	 * The menu title strings below are used both to create the items and to route them by text
	 * equality in onPrepareOptionsMenu and onOptionsItemSelected, so editing one changes both
	 * places at once.
	 */
	private static final String SWITCH_TO_PORTRAIT_TEXT = "Portrait Mode";
	/**
	 * Preference key in the "cyvanix" preferences that records the orientation chosen from the
	 * menu.
	 */
	private static final String CONVERSATION_SCREEN_IN_LANDSCAPE = "ConversationScreenInLandscape";
	private static final String SWITCH_TO_LANDSCAPE_TEXT = "Landscape Mode";
	public static final String TAG = "cnectdirc";
	private static final String END_CONVERSATION_MENU_STRING = "Close Chat";
	private static final String INSERT_SMILEY_MENU_STRING = "Insert Smiley";
	private static final String JOIN_CHAT_ROOM = "Change Chat Room";
	private static final String LEAVE_CHAT_ROOM = "Leave Chat Room";
	private static final String MANAGE_MEMBERS = "Manage Group Members";
	private static final String VIEW_MEMBERS = "View Group Members";
	private static final CharSequence LIST_USERS_IN_CHAT_ROOM = "List Users in Room";

	private ImageButton mSend;
	EditText mInputEdit;

	ListView mListView;
	static final String TaskType = "IRC";
	/**
	 * Replaced in onCreate by the Intent's room list, and then used as the backing list of
	 * availableroomsAdapter, so the adapter's remove and insert calls in the join dialog reorder
	 * this same list.
	 */
	ArrayList<String> options = new ArrayList<String>();
	private final SimpleDateFormat sdfS = new SimpleDateFormat("dd/MM/yyyy,HH:mm:ss");
	/**
	 * Room name to adaptor; joinRoom adds an entry before the server confirms the join, so a room
	 * can have an adaptor before it appears in channels.
	 */
	HashMap<String, IRCAdaptor> mAdapters = new HashMap<String, IRCAdaptor>();
	/**
	 * Notification id passed to Common.clearNotificationFromBar each time the screen is created or
	 * resumed.
	 */
	private int roomid = 1001;

	/**
	 * Channels in the order their JOIN_COMPLETE arrived; currentChannel is an index into this
	 * list, and several methods call get(currentChannel) directly.
	 */
	private ArrayList<Channel> channels = new ArrayList<Channel>();
	private int currentChannel = 0;
	private String Server;
	private String Room;
	private String Password;
	private ArrayAdapter<String> availableroomsAdapter;
	/**
	 * Default port, replaced when the Server extra has the form "host:port".
	 */
	private int Port = 6667;
	/**
	 * Set true when a reconnect rejoins the known channels and reset by joinRoom; the
	 * list-swapping runnable in joinRoom reads it when it runs, not when it is posted.
	 */
	private boolean reconnecting = false;
	private boolean quitting = false;
	private JSONObject userJSON;

	private int landscapeID;
	private int portraitID;

	/**
	 * Holds the three nick candidates that the NICK_IN_USE handler walks through in order.
	 */
	protected Profile defaultProfile;
	protected String UserID;

	// colour assigned to each nick
	HashMap<String, Integer> colorCache = new HashMap<String, Integer>();

	/**
	 * Connecting or reconnecting dialog from showConnect; cleared to null by dismissProgressDialog
	 * and queryQuit.
	 */
	protected ProgressDialog pdialog;
	Handler mHandler;
	/**
	 * True until CONNECT_COMPLETE or JOIN_COMPLETE and again after a lost connection; the "No"
	 * button in queryQuit reads it to decide whether to bring the wait dialog back.
	 */
	private boolean connecting = true;

	private Session session;

	private ConnectionManager manager;

	/**
	 * Holds the finished MOTD text, copied from motdBuilder when the end-of-MOTD line arrives.
	 */
	private String motdString = "";

	private StringBuilder motdBuilder = new StringBuilder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the views inflated below pick it up.
		this.setTheme(R.style.CustomTheme);
		super.onCreate(savedInstanceState);

		// Use get intent to define what we're doing
		Server = getIntent().getStringExtra("Server");
		// Splits "host:port" into its parts, for example "chat.host:7000" gives Server "chat.host"
		// and Port 7000; parts after a second colon are dropped, and a non-numeric port throws
		// NumberFormatException.
		if (Server != null && Server.contains(":")) {
			String[] arr = Server.split(":");
			Server = arr[0];
			Port = Integer.parseInt(arr[1]);
		}
		Room = getIntent().getStringExtra("Room");
		Password = getIntent().getStringExtra("Password");
		options = getIntent().getStringArrayListExtra("AvailableRooms");
		// Puts the requested room at the front of the list when it is missing, so the join
		// dialog's spinner always offers it.
		if (!options.contains(Room)) {
			options.add(0, Room);
		}
		availableroomsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options);
		// Without a server or room no UI is built and no connection is tried; the activity is
		// finished instead.
		if (Server == null || Room == null) {
			new Thread() {
				public void run() {
					finish();
				}
			}.start();

		} else {

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSupportActionBar().setTitle("Chat");
			getSupportActionBar().setSubtitle("In room " + Room);
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_black));

			mHandler = new Handler();

			setContentView(R.layout.activity_conversation);

			mListView = (ListView) findViewById(R.id.conversation_list);
			// Rows stack from the bottom so the newest message sits just above the input box.
			mListView.setStackFromBottom(true);
			// The transcript mode depends on the os.name system property: forced scrolling on
			// "qnx", normal scrolling elsewhere.
			if ("qnx".equalsIgnoreCase(System.getProperty("os.name"))) {
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			} else {
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			}
			mListView.setOnItemLongClickListener(this);
			mListView.setOnItemClickListener(this);

			GridView mSmileyGridView = (GridView) findViewById(R.id.smileygridview);
			mSmileyGridView.setAdapter(new SmileyMenuAdaptor(this));

			mSmileyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The grid and Constants._strShortcuts share indexing, so a tap appends the
					// shortcut text at the same position to the input.
					mInputEdit.getText().append(Constants._strShortcuts[position]);
				}
			});

			mSend = (ImageButton) findViewById(R.id.conversation_send);
			mSend.setOnClickListener(this);

			mInputEdit = (EditText) findViewById(R.id.conversation_input);
			mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (mInputEdit.getText() != null && !"".equals(mInputEdit.getText().toString())) {

							String message = mInputEdit.getText().toString();

							SendMessage(message);

							mInputEdit.setText("");
						} else {
							Toast.makeText(IRCActivity.this, "Please input message!", Toast.LENGTH_SHORT).show();
						}

						handled = true;
					}
					return handled;
				}
			});
			// The Go action set here is the one the listener below checks for; a typed Go sends
			// the text and clears the field.
			mInputEdit.setImeOptions(EditorInfo.IME_ACTION_GO);
			mInputEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
			mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// An empty input shows a toast and returns false, leaving the key event
					// unhandled.
					if (actionId == EditorInfo.IME_ACTION_GO) {
						if (mInputEdit.getText() != null && !"".equals(mInputEdit.getText().toString())) {

							String message = mInputEdit.getText().toString();

							SendMessage(message);

							mInputEdit.setText("");
							handled = true;
						} else {
							Toast.makeText(IRCActivity.this, "Please input message!", Toast.LENGTH_SHORT).show();
						}

					}
					return handled;
				}
			});

			// Preferences, contact lookup and the connection request all run off the main thread;
			// only showConnect and later event handlers touch the UI, through runOnUiThread.
			new Thread() {
				public void run() {
					SharedPreferences settings = getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
					UserID = settings.getString("UserID", null);

					userJSON = Common.getContactJSON(UserID, false, IRCActivity.this);

					clearNotifications();
					// When either the stored UserID or its contact JSON is missing, no wait dialog
					// is shown and no connection is made, so the screen stays empty.
					if (UserID != null && userJSON != null) {
						String disp = userJSON.optString("DisplayName", UserID);

						showConnect(false);
						// Nick candidates come from the display name with spaces turned into
						// underscores: the first is cut to 15 characters, the next to 30
						// characters plus "_N" only for names under 15, and the last is the
						// 15-character cut plus "_N", with N from 0 to 1000. "Jane Doe" gives
						// "Jane_Doe", then something like "Jane_Doe_417" and "Jane_Doe_88".
						defaultProfile = new Profile(userJSON.optString("FullName", UserID), UserID, disp.replace(" ", "_").substring(0,
								Math.min(15, disp.length())), disp.replace(" ", "_").substring(0, Math.min(30, disp.length()))
								+ (((disp.length() < 15) ? ("_" + Math.round(Math.random() * 1000)) : "")), disp.replace(" ", "_")
								.substring(0, Math.min(15, disp.length()))
								+ ("_" + Math.round(Math.random() * 1000)));
						// The user's own nick is always shown in blue; getColor reads this cache
						// before picking a random colour.
						colorCache.put(defaultProfile.getActualNick(), Color.BLUE);

						// From here on, server events arrive in receiveEvent; CONNECT_COMPLETE
						// there triggers the first joinRoom.
						manager = new ConnectionManager(defaultProfile);
						session = manager.requestConnection(Server, Port);
						session.addIRCEventListener(IRCActivity.this);
					}
				}
			}.start();
		}
	}

	/**
	 * Sends to the channel at currentChannel and echoes the text locally in blue under the nick
	 * "me"; before the first JOIN_COMPLETE channels is empty and the text is dropped, and send
	 * errors are only printed.
	 */
	protected void SendMessage(String message) {
		if (!channels.isEmpty()) {
			try {
				Channel channel = channels.get(currentChannel); 
				if (channel != null) {
					channel.say(message); 
					doNormalMessage(UserID, Color.BLUE, "me", message, channel);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		// Refreshes every room's adaptor in case rows were added while the screen was paused.
		notifyDataChangedInAdapters();
		clearNotifications();
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	private void notifyDataChangedInAdapters() {
		// Walks every room adaptor, not only the visible one.
		Iterator<String> iterator = mAdapters.keySet().iterator();
		while (iterator.hasNext()) {
			IRCAdaptor mAdapter = mAdapters.get(iterator.next());
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		try {
			// Hides the soft keyboard as the screen goes to the background; failures are only
			// printed.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Opens the main screen and quits the IRC connection before the views are torn down.
		deLoadPage();
		super.onDestroy();
		try {
			// Detaches background drawables and child views of the whole layout so they can be
			// collected.
			unbindDrawables(findViewById(R.id.convroot));
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Depth-first: children are unbound before their parent calls removeAllViews. AdapterView
	 * subclasses throw UnsupportedOperationException there, which is caught so the walk goes on.
	 */
	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				try {
					((ViewGroup) view).removeAllViews();
				} catch (UnsupportedOperationException e) {
				}
			}
		}
	}

	@Override
	public void onBackPressed() {

		GridView mSmileyGridView = (GridView) findViewById(R.id.smileygridview);
		// Back first closes an open smiley grid; only when it is hidden does back ask whether to
		// quit.
		if (mSmileyGridView.isShown()) {
			mSmileyGridView.setVisibility(View.GONE);
		} else {
			queryQuit();
		}

	}

	/**
	 * Hides the keyboard, brings the main screen forward on tab 0 with SINGLE_TOP, then quits the
	 * connection manager on its own thread so network work stays off the main thread.
	 */
	public void deLoadPage() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Intent conIntent = new Intent("mci.cnectd.MAIN");
			conIntent.putExtra("OpenTab", 0);

			conIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(conIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (manager != null) {
			new Thread(new Runnable() {
				public void run() {
					try { 
						// The null check is repeated inside the lock so that a second deLoadPage,
						// which happens when onDestroy follows a menu exit, quits the manager only
						// once.
						if (manager != null) {
							synchronized (manager) {
								if (manager != null) {
									manager.quit("Leaving...");
									manager = null;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		// Items are routed by title in onOptionsItemSelected, not by id.
		MenuItem smiley = menu.add(INSERT_SMILEY_MENU_STRING);
		smiley.setIcon(R.drawable.smileymenu);
		smiley.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem itemCall = menu.add(END_CONVERSATION_MENU_STRING);
		itemCall.setIcon(R.drawable.delete);
		itemCall.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);

		MenuItem itemSwitchToLandscape = menu.add(SWITCH_TO_LANDSCAPE_TEXT);
		itemSwitchToLandscape.setIcon(R.drawable.sync);
		itemSwitchToLandscape.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		MenuItem itemSwitchToPortrait = menu.add(SWITCH_TO_PORTRAIT_TEXT);
		itemSwitchToPortrait.setIcon(R.drawable.sync);
		itemSwitchToPortrait.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		portraitID = itemSwitchToPortrait.getItemId();
		landscapeID = itemSwitchToLandscape.getItemId();
		MenuItem joinChatRoom = menu.add(JOIN_CHAT_ROOM);
		joinChatRoom.setIcon(R.drawable.creategroup02);
		joinChatRoom.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		MenuItem leaveChatRoom = menu.add(LEAVE_CHAT_ROOM);
		leaveChatRoom.setIcon(R.drawable.removed);
		leaveChatRoom.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		MenuItem listUsers = menu.add(LIST_USERS_IN_CHAT_ROOM);
		listUsers.setIcon(R.drawable.group_icon);
		listUsers.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Exactly one orientation item is visible: "Landscape Mode" in portrait and "Portrait
		// Mode" otherwise.
		for (int i = 0; i < menu.size(); i++) {
			com.actionbarsherlock.view.MenuItem menuItem = menu.getItem(i);
			if (menuItem.getTitle().equals(SWITCH_TO_LANDSCAPE_TEXT)) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					menuItem.setVisible(true);
				} else {
					menuItem.setVisible(false);
				}
			} else if (menuItem.getTitle().equals(SWITCH_TO_PORTRAIT_TEXT)) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					menuItem.setVisible(false);
				} else {
					menuItem.setVisible(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// The home button hides the keyboard, leaves the chat and finishes; its title matches none
		// of the checks below.
		case android.R.id.home:
			try {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				deLoadPage();
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (item.getTitle().equals(END_CONVERSATION_MENU_STRING)) {
			deLoadPage();
			finish();
		} else if (item.getTitle().equals(INSERT_SMILEY_MENU_STRING)) {
			showSmileyMenu();
		} else if (item.getTitle().equals(SWITCH_TO_LANDSCAPE_TEXT)) {
			// The choice is saved under CONVERSATION_SCREEN_IN_LANDSCAPE in the "cyvanix"
			// preferences.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// The choice is committed at once so a later open of the conversation screen can read
			// it.
			SharedPreferences settings = getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(CONVERSATION_SCREEN_IN_LANDSCAPE, true);
			editor.commit();
		} else if (item.getTitle().equals(SWITCH_TO_PORTRAIT_TEXT)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			SharedPreferences settings = getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(CONVERSATION_SCREEN_IN_LANDSCAPE, false);
			editor.commit();
		} else if (item.getTitle().equals(JOIN_CHAT_ROOM)) {
			// Builds the room picker over availableroomsAdapter, which keeps its order between
			// openings.
			HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
			View roomSelectionDialog = getLayoutInflater().inflate(R.layout.selectchatroom, null);
			builder.setView(roomSelectionDialog);
			builder.setTitle("Join Chat Room");
			final Dialog dialog = builder.create();
			final Spinner mSpinner = (Spinner) roomSelectionDialog.findViewById(R.id.roomselector);
			int i;
			// First drops any old "[Current]" marker, leaving that room at the front; then the
			// room of the current channel moves to the front with the marker. For [a, b, c] with b
			// current this gives ["[Current]b", a, c]; opened again with c current, it gives
			// ["[Current]c", b, a].
			for (i = 0; i < availableroomsAdapter.getCount(); i++) {
				String room = availableroomsAdapter.getItem(i);
				if (room.contains("[Current]")) {
					availableroomsAdapter.remove(room);
					availableroomsAdapter.insert(room.replace("[Current]", ""), 0);
					break;
				}
			}
			for (i = 0; i < availableroomsAdapter.getCount(); i++) {
				String room = availableroomsAdapter.getItem(i);
				if (!channels.isEmpty() && room.equals(channels.get(currentChannel).getName())) {
					availableroomsAdapter.remove(room);
					availableroomsAdapter.insert("[Current]" + room, 0);
					break;
				}
			}
			mSpinner.setAdapter(availableroomsAdapter);
			Button JoinRoomButton = (Button) roomSelectionDialog.findViewById(R.id.joinroombutton);
			JoinRoomButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								dialog.dismiss();
							} catch (Exception e) {
								Log.e("cyvanix", e.toString() + "|" + e.getMessage());
							}
							// The marker is stripped so joinRoom gets the plain room name.
							String room = (String) mSpinner.getSelectedItem();
							room = room.replace("[Current]", "");
							joinRoom(room);
						}
					});

				}
			});

			dialog.show();
		} else if (item.getTitle().equals(LEAVE_CHAT_ROOM)) {
			// With at most one room adaptor, leaving closes the whole session on a background
			// thread and exits the screen.
			if (mAdapters.size() == 1 || mAdapters.isEmpty()) {
				quitting = true;
				new Thread() {
					public void run() {
						try {
							session.close("Bye all");
						} catch (Exception e) {
						}
					}
				}.start();
				deLoadPage();
				finish();

			} else {
				// Otherwise it parts the current channel and moves to its neighbour: with [a, b,
				// c] and c current, the list becomes [a, b] and b is shown; with a current, it
				// becomes [b, c] and the index stays 0, showing b.
				String name = channels.get(currentChannel).getName();
				channels.get(currentChannel).part("Leaving channel...");
				channels.remove(currentChannel);
				if (currentChannel > 0) {
					currentChannel--;
				}
				switchToRoom(channels.get(currentChannel).getName());
				mAdapters.remove(name);

			}

		} else if (item.getTitle().equals(LIST_USERS_IN_CHAT_ROOM)) {
			// Prints the current channel's nick list into its own room as system rows, each nick
			// in its cached colour.
			if (!channels.isEmpty()) {
				Channel channel = channels.get(currentChannel);
				List<String> nicks = channel.getNicks();
				displaySystemMessage("Users in " + channel.getName() + ":", channel);
				for (String nick : nicks) {
					displaySystemMessage(nick, getColor(nick), channel);
				}
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Callable from the join dialog on the UI thread and from receiveEvent on the listener thread.
	 * A room that is already joined is only switched to. Otherwise a new adaptor is registered,
	 * shown and the server join sent; the channel itself enters channels only on JOIN_COMPLETE.
	 */
	private void joinRoom(String room) {
		reconnecting = false;
		for (Channel chnl : channels) {
			if (chnl.getName().equals(room)) {
				switchToRoom(room);
				return;
			}
		}
		{
			final IRCAdaptor mAdapter = new IRCAdaptor(IRCActivity.this, R.layout.irclistelement);
			mAdapters.put(room, mAdapter);
			runOnUiThread(new Runnable() {

				public void run() {
					// Skips the list swap if a reconnect has set reconnecting by the time this
					// runnable runs.
					if (!reconnecting) {

						mListView = (ListView) findViewById(R.id.conversation_list);
						mListView.setAdapter(mAdapter);
						mListView.setStackFromBottom(true);
						if ("qnx".equalsIgnoreCase(System.getProperty("os.name"))) {
							mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						} else {
							mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
						}
						mListView.setOnItemLongClickListener(IRCActivity.this);
						mListView.setOnItemClickListener(IRCActivity.this);

						getSupportActionBar().setSubtitle("In room " + room);

					}
				}
			});
			session.join(room);
		}
	}

	/**
	 * Swaps the list to the room's adaptor and moves currentChannel to the channel with that name;
	 * if no channel matches, currentChannel keeps its old value.
	 */
	private void switchToRoom(final String room) {
		runOnUiThread(new Runnable() {

			public void run() {
				mListView = (ListView) findViewById(R.id.conversation_list);
				mListView.setAdapter(mAdapters.get(room));
				mListView.setStackFromBottom(true);
				if ("qnx".equalsIgnoreCase(System.getProperty("os.name"))) {
					mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				} else {
					mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
				}
				mListView.setOnItemLongClickListener(IRCActivity.this);
				mListView.setOnItemClickListener(IRCActivity.this);
				for (int i = 0; i < channels.size(); i++) {
					if (channels.get(i).getName().equals(room)) {
						currentChannel = i;
						break;
					}
				}
				getSupportActionBar().setSubtitle("In room " + room);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.conversation_send:
			// Same send path as the Go key: send, echo, clear the field, or show a toast when the
			// field is empty.
			if (mInputEdit.getText() != null && !"".equals(mInputEdit.getText().toString())) {

				String message = mInputEdit.getText().toString();

				SendMessage(message);

				mInputEdit.setText("");

			} else {
				Toast.makeText(this, "Please input message!", Toast.LENGTH_SHORT).show();
			}

			break;
		}
	}

	/**
	 * Lets callers on other threads refresh all adaptors through the UI thread.
	 */
	public void requery() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataChangedInAdapters();
			}
		});
	}

	@Override
	public void onLowMemory() {
		Common.clearCache();
		super.onLowMemory();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void clearNotifications() {
		Common.clearNotificationFromBar(this, roomid);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// Long-press works on the adaptor of the current channel, so the position refers to rows
		// of the room on screen.
		final IRCAdaptor mAdapter = mAdapters.get(channels.get(currentChannel).getName());
		final IRCMessage item = mAdapter.getItem(position);

		if (item != null) {
			HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
			try {
				// Probes for android.content.ClipboardManager, which exists from API 11. If it is
				// missing, ClassNotFoundException leads to the older android.text.ClipboardManager
				// path.
				Class.forName("android.content.ClipboardManager");
				builder.setCancelable(true);

				builder.setItems(new String[] { "Copy Text" }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The item is fetched again by position when the dialog choice is made.
						IRCMessage item = mAdapter.getItem(position);
						switch (which) {

						case 0:
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("cyvanix Message", item.getMessage());
							if (clip != null) {
								clipboard.setPrimaryClip(clip);
							}
							break;

						}

					}
				});

			} catch (ClassNotFoundException e2) {
				// Fall back to the older clipboard API
				builder.setItems(new String[] { "Copy Text", "View Message Details" }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						IRCMessage item = mAdapter.getItem(position);
						switch (which) {
						case 0:
							android.text.ClipboardManager clip = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							clip.setText(item.getMessage());
							break;
						}

					}
				});
				

			}
			builder.setIcon(R.drawable.icon_dialog_attachment);

			builder.setTitle("Message Options");

			AlertDialog itemDialog = builder.create();
			itemDialog.show();
		}

		// Returning false lets the list go on handling the long-press as well.
		return false;
	}

	public Activity getContext() {
		return this;
	}

	public void logFlurryEvent(String Event, HashMap<String, String> parameters) {
		FlurryAgent.logEvent(Event, parameters);
	}

	public void showSmileyMenu() {
		GridView mSmileyGridView = (GridView) findViewById(R.id.smileygridview);
		// The menu action toggles: a hidden grid is shown; a visible grid is hidden and a list
		// dialog with icon, label and shortcut per emoticon opens instead.
		if (mSmileyGridView.isShown()) {
			mSmileyGridView.setVisibility(View.GONE);

			HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
			builder.setTitle("Insert Smiley");

			// ListView Adapter displays Icon, name and alias for the emoticons
			List<Map<String, Object>> objRows = new ArrayList<Map<String, Object>>();
			// For each emoticon add another row to the table
			for (int iCnt = 0; iCnt < Constants._intSmileyEmoticons.length; iCnt++) {
				// The three Constants arrays are read in parallel by index, so the label and
				// shortcut arrays need at least as many entries as _intSmileyEmoticons.
				objRows.add(createIconDetailListItemMap(Constants._intSmileyEmoticons[iCnt], Constants._strEmoticonLabels[iCnt],
						Constants._strShortcuts[iCnt]));
			}

			// Specify mapping of keys from table to icon, Name and Alias in
			// ListView Adapter
			String[] strKeys = { "icon", "label", "shortcut" };

			// Views in the list item that show each key
			int[] intIds = { R.id.icon_smiley, R.id.text_smiley_label, R.id.text_smiley_shortcut };

			// Create and set ListView Adapter
			SimpleAdapter objEmoticonList = new SimpleAdapter(this, objRows, R.layout.emoticon_list_item, strKeys, intIds);

			builder.setAdapter(objEmoticonList, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Chosen rows append the shortcut at the same index into the input field.
					mInputEdit.getText().append(Constants._strShortcuts[which]);
				}
			});

			builder.show();
		} else {
			mSmileyGridView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The map keys have to match the strKeys array in showSmileyMenu, or SimpleAdapter leaves the
	 * matching view empty.
	 */
	public Map<String, Object> createIconDetailListItemMap(int intIcon, CharSequence strLabel, CharSequence strShortcut) {
		Map<String, Object> objRow = new HashMap<String, Object>();
		objRow.put("icon", Integer.valueOf(intIcon));
		objRow.put("label", strLabel);
		objRow.put("shortcut", strShortcut);

		return objRow;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * Builds a type 2 row with a timestamp and posts it to the UI thread. The row goes to the
	 * channel's adaptor, or, when channel is null, to whichever adaptor the list is showing. Rows
	 * for a room other than the current one also call addStarToTab.
	 */
	public void doNormalMessage(String userName, int color, String nick, final String message, final Channel channel) {
		final IRCMessage msg = new IRCMessage(2, nick, message, System.currentTimeMillis());
		msg.setColor(color);
		msg.setUsername(userName);

		runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// If the channel's adaptor has already been removed (after leaving it), the
				// message is dropped.
				IRCAdaptor mAdapter = channel != null ? mAdapters.get(channel.getName()) : (IRCAdaptor) mListView.getAdapter();
				if (mAdapter != null) {
					mAdapter.add(msg);
					mAdapter.notifyDataSetChanged();
					if (channel != null && !channels.get(currentChannel).getName().equals(channel.getName())) {
						addStarToTab(channel.getName());
					}
				}
			}
		});
	}

	protected void addStarToTab(String name) {
	}

	/**
	 * Black system row that is also written to the log.
	 */
	public void displaySystemMessage(String message, Channel channel) {
		int color = Color.BLACK;
		displaySystemMessage(message, color, channel);
		Log.i("cnectdirc", message);
	}

	public void displaySystemMessage(String header, String message, Channel channel) {
		int color = Color.BLACK;
		// Header and text are sent as one string joined by "|||", for example "TOPIC|||Welcome".
		displaySystemMessage(header + "|||" + message, color, channel);
		Log.i("cnectdirc", header + " " + message);
	}

	/**
	 * Builds a type 1 row from the user "System". A null channel writes it to every room's
	 * adaptor; otherwise only to that room, and addStarToTab is called when that room is not on
	 * screen.
	 */
	public void displaySystemMessage(String message, int color, final Channel channel) {
		final IRCMessage msg = new IRCMessage(1, null, message, System.currentTimeMillis());
		msg.setColor(color);
		msg.setUsername("System");

		runOnUiThread(new Runnable() {
			public void run() {
				if (channel == null) {
					Iterator<String> iterator = mAdapters.keySet().iterator();
					while (iterator.hasNext()) {
						IRCAdaptor mAdapter = mAdapters.get(iterator.next());
						mAdapter.add(msg);
						mAdapter.notifyDataSetChanged();
					}
				} else {
					IRCAdaptor mAdapter = mAdapters.get(channel.getName());
					if (mAdapter != null) {
						mAdapter.add(msg);
						mAdapter.notifyDataSetChanged();
						if (!channels.get(currentChannel).getName().equals(channel.getName())) {
							addStarToTab(channel.getName());
						}
					}
				}
			}
		});
	}

	/**
	 * The first lookup of a nick picks a random hue and caches it, so the nick keeps that colour
	 * for the life of the activity. A draw of 0.4567 gives round(456.7) = 457, and 457 % 360 = 97,
	 * at saturation 0.9 and full value.
	 */
	private int getColor(String nick) {
		int color;
		if (colorCache.containsKey(nick)) {
			color = colorCache.get(nick);
		} else {

			float hue = Math.round(Math.random() * 1000) % 360;

			float[] hsv = { hue, 0.9f, 1.0f };
			color = Color.HSVToColor(hsv);
			colorCache.put(nick, color);
		}
		return color;
	}

	/**
	 * Called by jerklib on its own thread; all UI work below goes through runOnUiThread in the
	 * display helpers.
	 */
	public void receiveEvent(IRCEvent e) {

		switch (e.getType()) {
		// Private messages fall through into the channel-message case, so both become normal rows
		// coloured by the sender's nick.
		case PRIVATE_MESSAGE:
			dismissProgressDialog();
		case CHANNEL_MESSAGE:
			dismissProgressDialog();
			MessageEvent me = (MessageEvent) e;
			{
				String message_user = me.getNick();
				int color = getColor(message_user);
				String userName = me.getNick();
				String message = me.getMessage();
				doNormalMessage(message_user, color, userName, message, me.getChannel());
			}
			break;
		case TOPIC:
			dismissProgressDialog();
			// The topic is shown in its channel as a "TOPIC" header row.
			TopicEvent topic = (TopicEvent) e;
			displaySystemMessage("TOPIC", topic.getTopic(), topic.getChannel());
			Log.e("cnectdirc", "TOPIC " + topic.getTopic());
			break;
		case NICK_CHANGE:
			dismissProgressDialog();
			NickChangeEvent nce = (NickChangeEvent) e;
			{
				// Nick changes are announced in every room, since a null channel reaches all
				// adaptors.
				displaySystemMessage(nce.getOldNick() + " has changed his name to " + nce.getNewNick(), getColor(nce.getNick()), null);
				Log.e("cnectdirc",
						"NICKCHANGE " + nce.getOldNick() + " has changed his name to " + nce.getNewNick() + " in room " + Room);
				colorCache.put(nce.getNewNick(), getColor(nce.getOldNick()));
				colorCache.remove(nce.getNewNick());
			}
			break;
		case CONNECTION_LOST:
			// Marks the session as connecting again, so the quit dialog's "No" button re-shows the
			// reconnect dialog, and posts the exception message to every room.
			connecting = true;
			showConnect(true);
			ConnectionLostEvent le = (ConnectionLostEvent) e;
			displaySystemMessage("Lost connection:" + le.getException().getMessage(), null);
			
			Log.e("cnectdirc", "CONNECTION Lost connection:" + le.getException().getMessage());
			break;
		case CONNECT_COMPLETE:
			// On the first connect the requested Room is joined through joinRoom. After a
			// reconnect each known channel is rejoined by name straight on the session, keeping
			// its existing adaptor.
			connecting = false;
			if (channels.isEmpty()) {
				joinRoom(Room);
			} else {
				reconnecting = true;
				for (Channel chnl : channels) {
					e.getSession().join(chnl.getName());
				}
			}
			dismissProgressDialog();
			break;
		case JOIN_COMPLETE:
			connecting = false;
			// The joined channel is removed and added again so it sits at the end of channels, and
			// currentChannel is moved to it.
			JoinCompleteEvent jce = (JoinCompleteEvent) e;
			jce.getChannel().getName();
			colorCache.put(jce.getNick(), Color.BLUE);
			channels.remove(jce.getChannel());
			channels.add(jce.getChannel());
			currentChannel = channels.indexOf(jce.getChannel());
			displaySystemMessage("Joined " + jce.getChannel().getName(), jce.getChannel());
			// A non-blank password is sent to NickServ as IDENTIFY after each completed join.
			if (Password != null && !Password.trim().equals("")) {
				displaySystemMessage("Authenticating...", jce.getChannel());
				session.sayPrivate("NickServ", "IDENTIFY " + Password);
			}
			dismissProgressDialog();
			break;
		case ERROR:
			// Only "erroneous nickname" errors, matched case-insensitively, are handled: the nick
			// becomes "User" plus a number from 0 to 1000.
			ErrorEvent ee = (ErrorEvent) e;{
				String rawErrorData = ee.getRawEventData();
				if (rawErrorData.toLowerCase().contains("erroneous nickname")) {
					String newNick = "User" +Math.round(Math.random()*1000);
					displaySystemMessage("Invalid Display Name. Changing to "+newNick, Color.BLUE, null);	
					session.changeNick(newNick);
				}
			}
			break;
		case JOIN:
			JoinEvent j = (JoinEvent) e;
			// Another user's join is announced only in that channel, in the user's cached colour.
			displaySystemMessage(j.getNick() + " has joined " + j.getChannelName(), getColor(j.getNick()), j.getChannel());
			Log.e("cnectdirc", "JOIN " + j.getNick() + "[" + j.getUserName() + "] has joined " + j.getChannelName());
			dismissProgressDialog();
			break;
		case KICK_EVENT:
			dismissProgressDialog();
			KickEvent ke = (KickEvent) e;
			displaySystemMessage(ke.getWho() + " has been ejected from " + ke.getChannel().getName() + " by " + ke.byWho(),
					getColor(ke.getNick()), ke.getChannel());
			Log.e("cnectdirc", "KICKED " + ke.getWho() + " has been ejected from " + Room + " by " + ke.byWho());
			break;
		case MOTD:
			MotdEvent motd = (MotdEvent) e;
			// Lines holding "/MOTD" or "Message of the Day" are not shown. The end-of-MOTD line
			// copies the collected text into motdString and starts a new builder; every other line
			// is shown in all rooms and collected.
			if (motd.getMotdLine().contains("/MOTD") || motd.getMotdLine().contains("Message of the Day")) {
				if (motd.getMotdLine().contains("MOTD End of /MOTD command.")) {
					motdString = motdBuilder.toString();
					motdBuilder = new StringBuilder();
				}
			} else {
				displaySystemMessage(motd.getMotdLine(), null);
				motdBuilder.append(motd.getMotdLine()).append("\n");
			}
			Log.e("cnectdirc", "MOTD " + motd.getMotdLine());
			dismissProgressDialog();
			break;
		case NICK_IN_USE:
			NickInUseEvent niu = (NickInUseEvent) e;
			String newNick = null;
			// Tries the second nick, then the third, then the first nick plus a number from 0 to
			// 100. Afterwards the new nick is cached as blue and the rejected one loses its cached
			// colour.
			if (niu.getInUseNick().equals(defaultProfile.getFirstNick())) {
				// backup 1
				newNick = defaultProfile.getSecondNick();
				session.changeNick(newNick);
				displaySystemMessage(niu.getInUseNick() + " has already been used. Trying " + newNick, getColor(niu.getNick()), null);
			} else if (niu.getInUseNick().equals(defaultProfile.getSecondNick())) {
				// backup 2
				newNick = defaultProfile.getThirdNick();
				session.changeNick(newNick);
				displaySystemMessage(niu.getInUseNick() + " has already been used. Trying " + newNick, getColor(niu.getNick()), null);
			} else {
				// backup with a random number appended
				newNick = defaultProfile.getFirstNick() + (int) Math.round(Math.random() * 100);
				session.changeNick(newNick);
				displaySystemMessage(niu.getInUseNick() + " has already been used. Trying " + newNick, getColor(niu.getNick()), null);
			}
			colorCache.remove(newNick);
			colorCache.remove(niu.getInUseNick());
			colorCache.put(newNick, Color.BLUE);
			dismissProgressDialog();
			break;
		case NOTICE:
			NoticeEvent notice = (NoticeEvent) e;
			// Notices are only logged and leave the wait dialog up.
			Log.e("cnectdirc", "NOTICE " + notice.getNoticeMessage());
			break;
		case QUIT:
			QuitEvent q = (QuitEvent) e;
			{
				// The quit is announced in each channel listed in the event, with the nick as
				// header and the quit message as text.
				Iterator<Channel> iterator = q.getChannelList().iterator();
				while (iterator.hasNext()) {
					Channel channel = iterator.next();
					displaySystemMessage(q.getNick(), q.getQuitMessage(), channel);
				}
				Log.e("cnectdirc", "QUIT " + q.getQuitMessage());
				dismissProgressDialog();
				break;
			}
		case NICK_LIST_EVENT:
			dismissProgressDialog();
			NickListEvent nle = (NickListEvent) e;
			// The server's nick list for a channel is printed into that channel, one row per nick.
			displaySystemMessage("Users in " + nle.getChannel().getName() + ":", nle.getChannel());
			for (String name : nle.getNicks()) {
				displaySystemMessage(name, getColor(name), nle.getChannel());
			}
			break;
		case AWAY_EVENT:
			dismissProgressDialog();
			AwayEvent ae = (AwayEvent) e;
			{
				// Away notices are shown in every room.
				displaySystemMessage(ae.getNick() + " went away: " + ae.getAwayMessage(), getColor(ae.getNick()), null);
				Log.e("cnectdirc", "AWAY " + ae.getNick() + " went away : " + ae.getAwayMessage());
				break;
			}
		default:
			// Any other event type closes the wait dialog and is logged with its raw data.
			dismissProgressDialog();
			Log.e("cnectdirc", e.getType() + " " + e.getRawEventData());
			break;
		}
	}

	/**
	 * The null check runs on the calling thread and again on the UI thread, since pdialog can be
	 * cleared between posting and running; either way the field ends up null.
	 */
	private void dismissProgressDialog() {
		if (pdialog != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (pdialog != null)
						try {
							pdialog.dismiss();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					pdialog = null;
				}
			});
		}
	}

	public void queryQuit() {
		// Drops the reference to the wait dialog; when this comes from onCancel that dialog has
		// already been cancelled.
		pdialog = null;
		HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(getContext());
		builder.setTitle("Exit Chat");
		builder.setMessage("Are you sure you want to quit chatting?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				deLoadPage();
				finish();
				System.gc();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Declining while still connecting brings back a wait dialog, shown with the "Lost
				// connection" wording because true is passed.
				if (connecting) {
					showConnect(true);
				}
			}
		});

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Shown through runOnUiThread so it can be called from any thread.
				builder.create().show();
			}
		});

	}

	/**
	 * Cancelling the wait dialog with back asks whether to quit instead of leaving an empty chat
	 * screen.
	 */
	public void onCancel(DialogInterface dialog) {
		queryQuit();
	}

	private void showConnect(final boolean reconnect) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The flag only picks the dialog text. Taps outside the dialog don't close it, but
				// back cancels it, which reaches onCancel and then queryQuit.
				if (reconnect) {
					pdialog = ProgressDialog.show(IRCActivity.this, "Lost connection.", "Reconnecting. Please wait...", true, true);
				} else {
					pdialog = ProgressDialog.show(IRCActivity.this, "Connecting", "Please wait...", true, true);
				}
				pdialog.setCanceledOnTouchOutside(false);
				pdialog.setOnCancelListener(IRCActivity.this);
			}
		});
	}

}
