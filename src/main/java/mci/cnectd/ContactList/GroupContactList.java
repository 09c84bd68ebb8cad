/*
 * Shows the members of one group, identified by the "ContactIDGroup" intent extra, and lets a
 * group admin (the "Admin" extra) manage them. Rows live in a NewContactsListAdapter holding three
 * kinds of Contact: members, section HeaderItems and a NextBunch loading row. Each add re-sorts
 * the list so every member lands under its header. Members arrive page by page on worker threads
 * through DoList, with NextToken carrying the position between pages; drawing a NextBunch asks for
 * the following page. Server actions picked from a member's menu run off the UI thread and end
 * with reload, which swaps in a fresh adapter and starts paging again.
 */
package mci.cnectd.ContactList;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvanix.android.utils.Common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import mci.cnectd.BackgroundTasks.AddContactBackgroundTask;
import mci.cnectd.BackgroundTasks.BackgroundTask;
import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.BackgroundTasks.InviteToGroupBackgroundTask;
import mci.cnectd.R;
import mci.cnectd.db.CyvanixDataProvider;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupContactList extends SherlockActivity {

	NewContactsListAdapter adapter;
	/**
	 * Tag given to BackgroundTasks for tasks submitted here, and used in onResume and onPause to
	 * redisplay or dismiss the progress dialogs of those tasks.
	 */
	static final String TaskType = "GroupContactList";
	/**
	 * Read from the "Admin" extra, defaulting to false. It decides whether the requests, invited
	 * and banned headers exist, whether the invite action appears, and which management choices
	 * the member menu offers. It is separate from Contact.isAdmin, which marks one member.
	 */
	private boolean isAdmin;
	/**
	 * Each of these strings is both a label shown in a menu and the key the menu listener compares
	 * the chosen label against, so editing one changes both the text and the matching.
	 */
	protected static final String _ACCEPT_REQUEST = "Accept Join Request";
	protected static final String _REJECT_REQUEST = "Reject Request";

	protected static final String _DELETE_USER = "Remove User From Group";
	protected static final String _CANCEL_INVITE = "Cancel Invitation";
	protected static final String _LEAVE_GROUP = "Leave Group";

	protected static final String _BAN_USER = "Ban User";
	protected static final String _UNBAN_USER = "Un-Ban User";

	protected static final String _ADD_CONTACT = "Add Contact";
	protected static final String _VIEW_PROFILE = "View Profile";

	@Override
	protected void onDestroy() {
		// Drops the shared cache kept by Common before the activity goes; System.gc is only a hint
		// to the runtime.
		Common.clearCache();
		super.onDestroy();
		System.gc();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Nothing is handed over: the adapter and its rows are inner classes of this activity, so
		// the next instance would keep this one alive and page, inflate and show dialogs through
		// it. The next instance fetches the list again.
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.CustomTheme);
		super.onCreate(savedInstanceState);
		// Everything after super.onCreate sits in one try, so an exception here is only printed
		// and leaves the rest of the setup undone.
		try {
			isAdmin = getIntent().getBooleanExtra("Admin", false);

			// The group ID is used for the title fallback and for every server call below; it
			// stays null if the extra is absent.
			ContactIDGroup = getIntent().getStringExtra("ContactIDGroup");

			setContentView(R.layout.contactlist_search);
			ListView theList = (ListView) findViewById(R.id.list);

			theList.setOnItemClickListener(listClickListener);

			// The layout is shared with a search screen; here the search button is hidden because
			// the list only shows the group's members.
			findViewById(R.id.SearchButton).setVisibility(View.GONE);

			// This is null: onRetainNonConfigurationInstance hands no adapter over.
			adapter = (NewContactsListAdapter) getLastNonConfigurationInstance();

			// Because adapter is null at this point, showSearch builds a new adapter and starts
			// the first fetch.
			showSearch();

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			// The title is the group's DisplayName from its stored contact JSON, falling back to
			// the raw group ID when no JSON is stored or it has no DisplayName.
			JSONObject json = Common.getContactJSON(ContactIDGroup, true,
					this);
			if (json != null) {
				getSupportActionBar().setTitle(
						json.optString("DisplayName", ContactIDGroup));
			} else {
				getSupportActionBar().setTitle(ContactIDGroup);

			}
			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.bg_black));

			mHandler = new Handler();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * The invite item is added without an id, so onOptionsItemSelected recognises it by comparing
	 * its title with this constant.
	 */
	private static final CharSequence INVITE_USER_TO_GROUP = "Invite A User";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Only admins get the invite action, pinned to the action bar with SHOW_AS_ACTION_ALWAYS.
		if (isAdmin) {
			MenuItem itemSearch = menu
					.add(INVITE_USER_TO_GROUP);
			itemSearch.setIcon(R.drawable.action_add_person);
			itemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// Home, shown as up, finishes the activity; control still goes on to the title check and
		// to super.
		case android.R.id.home:
			finish();
			break;
		}
		if (item.getTitle().equals(INVITE_USER_TO_GROUP)) {
			InviteUserToGroupChoice(ContactIDGroup);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a dialog offering two ways to invite into GroupID: typing a user ID and sending an
	 * invite task, or opening another screen to pick contacts. The dialog is created before the
	 * buttons are wired so that both click handlers can dismiss it.
	 */
	public void InviteUserToGroupChoice(final String GroupID) {
		HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
		LayoutInflater inflater = getLayoutInflater();
		View addcontactdialog = inflater
				.inflate(R.layout.addcontactdialog, null);
		builder.setView(addcontactdialog);
		builder.setTitle("Invite Contact to Group");
		final Dialog dialog = builder.create();
		final EditText ContactIDEditText = (EditText) addcontactdialog
				.findViewById(R.id.edittext);
		Button AddContactButton = (Button) addcontactdialog
				.findViewById(R.id.addcontactbutton);
		AddContactButton.setText("Invite to group");
		AddContactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The keyboard is hidden with the text field's window token while the field is
				// still attached, before the dialog is dismissed.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ContactIDEditText.getWindowToken(),
						0);

				try {
					// Dismissing can throw when the dialog's window is already gone; that is only
					// logged, and the invite is still sent.
					dialog.dismiss();
				} catch (Exception e) {
					Log.e("cyvanix",
							e.toString() + "|" + e.getMessage());
				}

				// The typed text is sent untrimmed. onSuccess posts its UI work through the
				// activity's runOnUiThread: success shows a toast and reloads so the invitee
				// appears under the invited header; failure shows the server's message in a
				// dialog, and a failure without a message shows nothing.
				BackgroundTasks.SubmitTask(
						new InviteToGroupBackgroundTask(ContactIDEditText
								.getText().toString(), GroupID,
								getApplicationContext()) {

							@Override
							public void onSuccess(final RemoteResult AddResult,
									Activity activity) {
								if (AddResult.Success) {
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast toast = Toast.makeText(
													getApplicationContext(),
													"Request successfully sent.",
													Toast.LENGTH_SHORT);
											toast.show();

											reload();
										}
									});
								} else if (AddResult.ResultMessage != null) {
									activity.runOnUiThread(new Runnable() {
										public void run() {
											try {

												HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(
														GroupContactList.this);

												builder.setMessage(
														AddResult.ResultMessage)
														.setCancelable(true)
														.setTitle(
																"Invite to Group Error");
												builder.create().show();
											} catch (Exception ex) {

											}
										}
									});
								}
							}

						}, TaskType, GroupContactList.this);
			}
		});

		Button AddViaCyvanixContact = (Button) addcontactdialog
				.findViewById(R.id.addcontactviacontactbutton);
		AddViaCyvanixContact.setVisibility(View.VISIBLE);
		AddViaCyvanixContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					Log.e("cyvanix",
							e.toString() + "|" + e.getMessage());
				}

				// Setting needRefresh makes onResume reload the list when the user comes back from
				// the picker, so invites sent there appear.
				needRefresh = true;
				// The intent is resolved by its action string alone; the extras tell the receiving
				// screen to pick contacts to invite into this group.
				Intent intent = new Intent("mci.cnectd.BROADCAST");
				intent.putExtra("InviteContacts", true);
				intent.putExtra("GroupID", GroupID);

				startActivity(intent);
			}

		});

		dialog.show();
	}

	/**
	 * Builds the adapter only when none exists: it adds the two headers every user sees, plus
	 * three more for admins, attaches it and starts the first page fetch. With an existing adapter
	 * it only reattaches it and fetches nothing.
	 */
	void showSearch() {
		ListView theList = (ListView) findViewById(R.id.list);
		if (adapter == null) {
			adapter = new NewContactsListAdapter(this, 0);
			// Headers go in through add, which sorts, so their on-screen order comes from the
			// ranks in add, not from the order of these calls.
			adapter.add(new HeaderItem(_ADMIN_HEADER));
			adapter.add(new HeaderItem(_MEMBER_HEADER));
			if (isAdmin)
			{
				adapter.add(new HeaderItem(_REQUEST_HEADER));
				adapter.add(new HeaderItem(_INVITED_HEADER));
				adapter.add(new HeaderItem(_BANNED_HEADER));
			}
			theList.setAdapter(adapter);
			GetNewUsers(adapter);
		} else {
			theList.setAdapter(adapter);
		}
	}

	/**
	 * Row data parsed from one member's JSON object. A null object leaves every field at its
	 * default, which HeaderItem and NextBunch rely on before setting their own ContactID.
	 */
	class Contact {
		boolean isBanned = false;
		String bannedReason = null;
		boolean isInvited = false;
		boolean isRequested = false;
		boolean isAdmin = false;
		JSONObject ContactJSON;
		String ContactID;
		String Status;
		Date timestamp;
		boolean HasImg;

		public Contact(JSONObject json) {
			if (json != null) {
				isRequested = json.optBoolean("Requested", false);
				isAdmin = json.optBoolean("admin", false);
				isInvited = json.optBoolean("Invited", false);
				// Banned is decided by the key's presence alone, so a "Banned" key with any value
				// marks the member; the value becomes bannedReason.
				isBanned = json.has("Banned");
				if (isBanned) {
					bannedReason = json.optString("Banned", "Banned");
				}
				ContactJSON = json;
				// A member without a ContactID gets "None", the same ID a NextBunch carries.
				ContactID = json.optString("ContactID", "None");
				Status = json.optString("Status");
				// Timestamp is read as milliseconds since the epoch; a missing value gives the
				// epoch itself.
				timestamp = new Date(json.optLong("Timestamp", 0));
				// HasImg is true only when ContactImage starts with "http"; a missing image gives
				// an empty string and so false.
				HasImg = json.optString("ContactImage").startsWith("http");
			}
		}
	}

	/**
	 * Row carrying a section title in ContactID; getView shows it uppercased, and the sort in add
	 * maps it to its section's rank.
	 */
	class HeaderItem extends Contact {
		public HeaderItem(String headerTitle) {
			super(null);
			ContactID = headerTitle;
		}
	}

	/**
	 * Loading row that always sorts last; drawing one with requested still false triggers
	 * loadNextPage.
	 */
	class NextBunch extends Contact {
		// Set once this row's page has been asked for, so a redraw asks for nothing more.
		boolean requested = false;

		public NextBunch() {
			super(null);
			timestamp = new Date(0);
			ContactID = "None";
		}
	}

	class ContactComparator implements Comparator<Contact> {
		@Override
		public int compare(Contact object1, Contact object2) {
			if (object1 instanceof NextBunch) {
				return 1; // NextBunch is last
			} else if (object2 instanceof NextBunch) {
				return -1;
			}

			if (object1.ContactID == null) {
				return 1;
			}
			if (object2.ContactID == null) {
				return -1;
			}
			return object2.ContactID.compareTo(object1.ContactID);
		}
	}

	/**
	 * Adapter whose rows are kept sorted by section. Its view types are 0 for members, 1 for the
	 * loading row and 2 for headers.
	 */
	class NewContactsListAdapter extends ArrayAdapter<Contact> {
		private LayoutInflater mInflater;

		/**
		 * Removes only the first NextBunch found; the break also avoids walking indices that the
		 * removal has shifted. There is at most one loading row per page in the flow below, so
		 * this removes the row of the page just filled.
		 */
		public void clearNextBunch() {
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i) instanceof NextBunch) {
					remove(getItem(i));
					break;
				}
			}
		}

		@Override
		public void add(Contact object) {

			// Locks on the activity's adapter field, not on this, while checking for duplicates,
			// adding and sorting.
			synchronized (adapter) {

				// A row whose ContactID equals one already in the list is dropped, unless either
				// row is a NextBunch. So a member returned on two pages shows once, while a second
				// loading row is still allowed in.
				for (int i = 0; i < getCount(); i++) {
					if (getItem(i) != null)
					{
						if (!(object instanceof NextBunch)
								&& !(getItem(i) instanceof NextBunch)
								&& object.ContactID
										.equals(getItem(i).ContactID)) {
							// duplicate entry. ignore.

							return;
						}
					}
				}

				super.add(object);

				// The whole list is re-sorted on every add, so a page of n members costs n sorts.
				// Ranks run: admin header 0, admins 1, requests header 2, requesters 3, members
				// header 4, members 5, invited header 6, invited 7, banned header 8, banned 9,
				// loading row 10, which puts each member right under its header.
				this.sort(new Comparator<Contact>() {
					@Override
					public int compare(Contact lhs, Contact rhs) {
						int lhsType = 0;
						int rhsType = 0;
						if (lhs instanceof NextBunch) {
							lhsType = 10;

						}
						else if (lhs instanceof HeaderItem )
						{
							if (lhs.ContactID.equals(_ADMIN_HEADER))
							{
								lhsType = 0;
							}
							else if (lhs.ContactID.equals(_REQUEST_HEADER))
							{
								lhsType = 2;
							}
							else if (lhs.ContactID.equals(_MEMBER_HEADER))
							{
								lhsType = 4;
							}
							else if (lhs.ContactID.equals(_INVITED_HEADER))
							{
								lhsType = 6;
							}
							else if (lhs.ContactID.equals(_BANNED_HEADER))
							{
								lhsType = 8;
							}
						}
						else if (lhs.isAdmin)
						{
							lhsType = 1;
						}
						else if (lhs.isBanned)
						{
							lhsType = 9;
						}
						else if (lhs.isInvited)
						{
							lhsType = 7;
						}
						else if (lhs.isRequested)
						{
							lhsType = 3;
						}
						else
						{
							lhsType = 5;
						}

						 if (rhs instanceof NextBunch) {
							 rhsType = 10;
						}
						 else if (rhs instanceof HeaderItem )
							{
								if (rhs.ContactID.equals(_ADMIN_HEADER))
								{
									rhsType = 0;
								}
								else if (rhs.ContactID.equals(_REQUEST_HEADER))
								{
									rhsType = 2;
								}
								else if (rhs.ContactID.equals(_MEMBER_HEADER))
								{
									rhsType = 4;
								}
								else if (rhs.ContactID.equals(_INVITED_HEADER))
								{
									rhsType = 6;
								}
								else if (rhs.ContactID.equals(_BANNED_HEADER))
								{
									rhsType = 8;
								}
							}
							else if (rhs.isAdmin)
							{
								rhsType = 1;
							}
							else if (rhs.isBanned)
							{
								rhsType = 9;
							}
							else if (rhs.isInvited)
							{
								rhsType = 7;
							}
							else if (rhs.isRequested)
							{
								rhsType = 3;
							}
							else
							{
								rhsType = 5;
							}
						 
						 // Equal ranks compare by name only for members: DisplayName, else
						 // FullName, else ContactID, with String.compareTo, which is
						 // case-sensitive, so "Zed" sorts before "bob". Headers and loading rows
						 // with equal rank compare as equal.
						 int i = 0;
						 if (lhsType == rhsType)
						 {
							// Compare names
							 if ((lhs instanceof HeaderItem) || (lhs instanceof NextBunch))
							 {
								 i = 0;
							 }
							 else
							 {								 
								 
								String lhsDisp = lhs.ContactJSON.optString("DisplayName",lhs.ContactJSON.optString("FullName",lhs.ContactID));
								String rhsDisp = rhs.ContactJSON.optString("DisplayName",rhs.ContactJSON.optString("FullName",rhs.ContactID));
								i = lhsDisp.compareTo(rhsDisp);
							 }
						 }
						 else
						 {
							 // Different ranks only need the sign; for example an invited user (7)
							 // against the members header (4) gives 1, placing the user below it.
							 i = lhsType>rhsType?1:-1 ;
						 }

						return i;
					}
				});
			}
		}

		/**
		 * The resource id passed to super is 0; this adapter does not rely on it because getView
		 * builds every row itself.
		 */
		public NewContactsListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getViewTypeCount() {
			// Must match the three values getItemViewType returns, since the list recycles a
			// convertView only into a row of the same type, which is what lets each case below
			// reuse view when it is non-null.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position) instanceof NextBunch ? 1 : (getItem(
					position) instanceof HeaderItem) ? 2 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			final Contact contact = getItem(position);

			final int type = getItemViewType(position);

			switch (type) {
			case 0: {
				if (view == null) {

					view = mInflater.inflate(
							R.layout.item_contact_with_web_image, null);
				}

				TextView name = (TextView) view.findViewById(R.id.contact_name);
				name.setTypeface(Common
						.getRobotoTypeface(getApplicationContext()));
				TextView message = (TextView) view
						.findViewById(R.id.contact_message);
				message.setTypeface(Common
						.getRobotoTypeface(getApplicationContext()));

				WebImageView iv = ((WebImageView) view
						.findViewById(R.id.contact_pic));

				// Members whose image is an http URL have it fetched by GetContactImage with the
				// group default thumbnail passed in; the others show the plain default thumbnail.
				if (contact.HasImg) {
					iv.GetContactImage(GroupContactList.this, contact.ContactID,
							contact.ContactJSON.optString("ContactImage"),
							R.drawable.thumb_default_group);
				} else {
					iv.SetImage(GroupContactList.this, R.drawable.thumb_default);
				}

				// The Contact is stored on the picture view so profilePictureClick can read it
				// back from the clicked view's tag.
				iv.setTag(contact);
				// Blank names are skipped in turn: for example DisplayName "  " and FullName "Ann"
				// shows "Ann", and if both are blank the ContactID is shown.
				String shownName = contact.ContactJSON.optString("DisplayName", "");
				if (shownName.trim().equals("")) {
					shownName = contact.ContactJSON.optString("FullName", "");
				}
				if (shownName.trim().equals("")) {
					shownName = contact.ContactID;
				}

				name.setText(Common.getSpannableStringWithSmileys(shownName,
						name.getTextSize(), getResources()));

				// Both branches set visibility, so a recycled row never keeps the previous
				// member's status line.
				if ((contact.Status != null)
						&& (!contact.Status.trim().equals(""))) {
					message.setVisibility(TextView.VISIBLE);

					message.setText(Common.getSpannableStringWithSmileys(
							contact.Status, message.getTextSize(),
							getResources()));
				} else {
					message.setVisibility(TextView.GONE);
				}
			}
				break;
			case 1: {
				if (view == null) {
					view = mInflater.inflate(R.layout.listloading, parent,
							false);

				}
				// Drawing the loading row is what requests the next page, so paging follows
				// scrolling to the end of the list. Each row asks once.
				if (!((NextBunch) contact).requested) {
					((NextBunch) contact).requested = true;
					loadNextPage();
				}
			}
				break;
			case 2: {

				if (view == null) {
					view = mInflater
							.inflate(R.layout.item_contact_title, null);

				}
				TextView typeView = (TextView) view
						.findViewById(R.id.contact_type_name);
				TextView numContact = (TextView) view
						.findViewById(R.id.contact_count);

				typeView.setTypeface(Common
						.getRobotoTypeface(GroupContactList.this));

				// Header rows show their title uppercased and hide the count view.
				typeView.setText(contact.ContactID.toUpperCase());
				numContact.setVisibility(View.INVISIBLE);

			}
				break;

			}

			return view;
		}

	}

	/**
	 * Token from the last page reply, passed to ListGroupUsers by DoList; null asks for the first
	 * page. setNextToken and reload write it while holding the activity's lock.
	 */
	String NextToken;

	/**
	 * Keeps the token a page's reply gave, unless a reload has since swapped out the adapter that
	 * page was fetched for: the new list keeps its own. reload swaps under the same lock.
	 */
	synchronized void setNextToken(NewContactsListAdapter pageAdapter, String token) {
		if (pageAdapter == adapter)
			NextToken = token;
	}

	/**
	 * Blocking server call for the page after NextToken; in this class it is called only from the
	 * worker threads of GetNewUsers and loadNextPage.
	 */
	RemoteResult DoList() {
		return ConnectionManager.ListGroupUsers(this, ContactIDGroup,
				NextToken);
	}

	/**
	 * The parameter shadows the field, so every step of this fetch writes into the adapter it was
	 * started with, even if reload swaps the field meanwhile.
	 */
	void GetNewUsers(final NewContactsListAdapter adapter) {
		new Thread() {

			@Override
			public void run() {

				// The loading row goes in first, so the list shows progress while DoList blocks
				// this thread. This thread fetches its page, so drawing the row asks for nothing.
				final NextBunch loading = new NextBunch();
				loading.requested = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.add(loading);
					}
				});

				// A successful reply is JSON with a "Contacts" array and an optional "NextToken";
				// a missing "Contacts" array throws JSONException and is only printed.
				final RemoteResult result = DoList();
				if (result.Success) {
					try {

						JSONObject json = new JSONObject(result.ResultMessage);

						final JSONArray arr = json.getJSONArray("Contacts");
						// Each member is posted as its own runnable; posted runnables run in
						// order, so clearNextBunch below runs after every add of this page. For a
						// page of 20: 20 adds, removal of the loading row, then a fresh loading
						// row if more pages exist.
						for (int i = 0; i < arr.length(); i++) {
							final int index = i;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter.add(new Contact(arr
											.optJSONObject(index)));
								}
							});
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.clearNextBunch();
							}
						});

						// A fresh NextBunch starts with requested false, so the list drawing it at
						// the bottom triggers loadNextPage; without a NextToken the token is
						// cleared and no loading row is added.
						if (json.has("NextToken")) {
							setNextToken(adapter, json.optString("NextToken", null));
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter.add(new NextBunch());
								}
							});
						} else {
							setNextToken(adapter, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (result.ResultMessage != null) {

						runOnUiThread(new Runnable() {
							public void run() {
								try {
									// On a failure that carries a message, the loading row is
									// removed before the error dialog; any exception from building
									// or showing the dialog is ignored.
									adapter.clearNextBunch();

									HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(
											GroupContactList.this);

									builder.setMessage(result.ResultMessage)
											.setCancelable(true)
											.setTitle("Connection Error");
									builder.create().show();
								} catch (Exception ex) {

								}
							}
						});
					}
				}
			}
		}.start();
	}

	String ContactIDGroup;

	/**
	 * These titles are both the ContactIDs of the header rows and the keys the sort in add maps to
	 * ranks, so changing one text changes both.
	 */
	protected String _ADMIN_HEADER = "GROUP ADMINISTRATOR";
	protected String _MEMBER_HEADER = "MEMBERS";
	protected String _REQUEST_HEADER = "REQUESTS TO JOIN GROUP";
	protected String _INVITED_HEADER = "INVITED USERS";
	protected String _BANNED_HEADER = "BANNED USERS";
	
	 private Handler mHandler;
	 /**
	  * Set when the user leaves for the contact picker, so the next onResume reloads the list.
	  */
	 private boolean needRefresh = false;
	@Override
	protected void onResume() {
		super.onResume();
		// Brings back the progress dialogs of tasks under TaskType that onPause dismissed.
		BackgroundTasks.RedisplayAllProgressDialogs(this,TaskType);
		
		 if (needRefresh)
		 {
			 // Cleared before reloading so one return from the picker reloads only once;
			 // runOnUiThread called on the UI thread runs the reload at once.
			 needRefresh = false;
			 runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reload();
					}
				});
			
		 }
	}

	/**
	 * Holds the activity's lock, the same one setNextToken takes, so a page thread cannot store
	 * its token between the token reset and the adapter swap. It clears the old adapter, so the
	 * old rows vanish, then builds and fills a new one the way showSearch does. It does nothing
	 * while adapter is still null.
	 */
	public synchronized void reload() {
		NextToken = null;
		if (adapter != null) {
			adapter.clear();
			ListView theList = (ListView) findViewById(R.id.list);
			adapter = new NewContactsListAdapter(this, 0);
			adapter.add(new HeaderItem(_ADMIN_HEADER));
			adapter.add(new HeaderItem(_MEMBER_HEADER));
			if (isAdmin)
			{
				adapter.add(new HeaderItem(_REQUEST_HEADER));
				adapter.add(new HeaderItem(_INVITED_HEADER));
				adapter.add(new HeaderItem(_BANNED_HEADER));
			}
			theList.setAdapter(adapter);
			GetNewUsers(adapter);
		}
	}

	/**
	 * Fetches the page after NextToken into the adapter shown when it is called; a reload meanwhile
	 * leaves the page in that adapter, no longer shown. It adds no loading row of its own: the row
	 * whose drawing triggered this call is still shown, and it is removed once this page's contacts
	 * are in.
	 */
	public void loadNextPage() {
		// Captured once so that all posted updates of this page go to the adapter that was shown
		// when the page was requested.
		final NewContactsListAdapter adapter = this.adapter;
		new Thread() {

			@Override
			public void run() {
				// Same paging flow as GetNewUsers, except that no loading row is added first; the
				// row whose drawing started this call is the one clearNextBunch removes after the
				// page's members are added.
				final RemoteResult result = DoList();
				if (result.Success) {
					try {

						JSONObject json = new JSONObject(result.ResultMessage);

						final JSONArray arr = json.getJSONArray("Contacts");
						for (int i = 0; i < arr.length(); i++) {
							final int index = i;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter.add(new Contact(arr
											.optJSONObject(index)));
								}
							});
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.clearNextBunch();
							}
						});

						if (json.has("NextToken")) {
							setNextToken(adapter, json.optString("NextToken", null));
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter.add(new NextBunch());
								}
							});
						} else {
							setNextToken(adapter, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Unlike the first fetch, a failure here does not remove the loading row; it
					// only shows the message in a dialog.
					if (result.ResultMessage != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(
											GroupContactList.this);

									builder.setMessage(result.ResultMessage)
											.setCancelable(true)
											.setTitle("Connection Error");
									builder.create().show();
								} catch (Exception ex) {

								}
							}
						});
					}
				}
			}
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides progress dialogs of this screen's tasks while paused; onResume brings them back.
		BackgroundTasks.DismissAllProgressDialogs(this,TaskType);
	}

	AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			// Header and loading rows have no member behind them, so taps on them do nothing.
			if ((adapterView.getAdapter().getItem(position) instanceof NextBunch) || (adapterView.getAdapter().getItem(position) instanceof HeaderItem)) {
				return;
			}
			final Contact contact = (Contact) adapterView.getAdapter()
					.getItem(position);
			
			// The title uses the same blank-skipping fallback as getView, with "Manage " in front
			// for admins.
			String shownName = contact.ContactJSON.optString("DisplayName", "");
			if (shownName.trim().equals("")) {
				shownName = contact.ContactJSON.optString("FullName", "");
			}
			if (shownName.trim().equals("")) {
				shownName = contact.ContactID;
			}
			
			if (isAdmin)
			{
				shownName = "Manage "+shownName;
			}
				
			
			HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(GroupContactList.this);
			builder.setTitle(shownName);

			SharedPreferences cyvanixPrefs = getSharedPreferences("cyvanix", MODE_PRIVATE);
			// The signed-in user's ID from the app's preferences; a tap on one's own row offers
			// Leave Group instead of the member choices.
			String mUserID = cyvanixPrefs.getString("UserID", null);
			ArrayList<String> items = new ArrayList<String>();
			
			// For another member the profile is always offered. Admins then get choices by state,
			// tested in order: banned gives Un-Ban and Remove; invited gives Cancel Invitation;
			// requested gives Accept and Reject; anyone else gives Ban and Remove. For example, an
			// admin tapping a join requester gets View Profile, Accept Join Request, Reject
			// Request, plus Add Contact if the requester is not in local contacts.
			if (!contact.ContactID.equals(mUserID))
			{
				items.add(_VIEW_PROFILE);
				if (isAdmin)
				{
					// Handle admin options
					if (contact.isBanned)
					{
						items.add(_UNBAN_USER);
						items.add(_DELETE_USER);
					}
					else if (contact.isInvited)
					{
						items.add(_CANCEL_INVITE);
					}
					else if (contact.isRequested)
					{
						items.add(_ACCEPT_REQUEST);
						items.add(_REJECT_REQUEST);
					}
					else
					{
						// Regular member, so ban or remove
						items.add(_BAN_USER);
						items.add(_DELETE_USER);
					}
				}
			}
			else
			{
				items.add(_LEAVE_GROUP);
			}
			
			// Add Contact is offered only when no local contact JSON exists for this ID, and that
			// holds for one's own row too.
			if (Common.getContactJSON(contact.ContactID, false, getApplicationContext())==null)
			{
				items.add(_ADD_CONTACT);
			}
			 // The array fixes the order shown, so the listener maps the tapped index back to its
			 // label through it.
			 final String[] itemsArr = items.toArray(new String[0]); 

			DialogInterface.OnClickListener menuListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String selected = itemsArr[which];
					if (selected.equals(_VIEW_PROFILE))
					{
						// Opens the profile screen for the content URI with the member's ID and
						// full JSON; FLAG_ACTIVITY_CLEAR_TASK takes effect only together with
						// FLAG_ACTIVITY_NEW_TASK.
						Uri contacturi = Uri.parse("content://mci.cnectd/contacts/0");
						Intent i = new Intent(Intent.ACTION_VIEW, contacturi);
						i.putExtra("ContactID", contact.ContactID);

						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						i.putExtra("JSON", contact.ContactJSON.toString());
						startActivity(i);
						
					}
					else if (selected.equals(_LEAVE_GROUP))
					{
						HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(GroupContactList.this);
						builder.setMessage("Are you sure you want to leave this group?");
						builder.setTitle("Leave Group");
						
						builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   
					        	   // Confirming clears the local conversation for the group at
					        	   // once, before the server call below.
					        	   Common.clearConversation(GroupContactList.this,ContactIDGroup);
									// Delete the group entirely.
									Toast toast = Toast.makeText(getApplicationContext(), "Removing Group "+ContactIDGroup, Toast.LENGTH_SHORT);
									toast.show();
									BackgroundTasks.SubmitTask(new BackgroundTask<RemoteResult>(){
										// The group ID is copied into the task when it is created,
										// and doAction sends it to DeleteGroup.
										protected final String ContactID = ContactIDGroup;
										
										
										@Override
										public RemoteResult doAction() {
											return ConnectionManager.DeleteGroup(getApplicationContext(), ContactID);
										}

										@Override
										public boolean isCancelable() {
											return true;
										}

										@Override
										public String getDialogMessage() {
											return "Removing Group. Please wait...";
										}

										@Override
										public String getDisplayName() {
											return "Removing Group "+ContactID;
										}

										@Override
										public boolean hasProgressDialog() {
											return false;
										}

										@Override
										public void onCancel() {
											
										}

										@Override
										public void onFail(Activity activity) {
											
										}

										@Override
										public void onSuccess(RemoteResult result,
												Activity activity) {
											// A result message is shown in an error dialog
											// whenever one is present, even on success, and only
											// if the activity is not finishing.
											if (result.ResultMessage!=null){
												runOnUiThread(new Runnable() {
											        public void run() {
											        	if (!activity.isFinishing() )
											        	{
											        		try {
																HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
																								    	      
																builder.setMessage(result.ResultMessage)
																       .setCancelable(true)
																       .setTitle("Remove Group Error");
																builder.create().show();
											        		} catch (Exception e)
											        		{
											        		
											        		}
											   	        }
											        }
												});
											}
											// On success the group's row is deleted from the local
											// contacts provider, group listeners are told, and
											// this screen finishes.
											if (result.Success){
												getContentResolver().delete(CyvanixDataProvider.CONTACTS_URI, "ContactID = ?", new String[]{ContactID});
												Common.notifyGroupListeners(0, ContactID, null,getApplicationContext());
											
												finish();
											}
										}
										
									},"DeleteGroup",GroupContactList.this);
					        	   
									
					           }
					       });
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   // Cancel
					           }
					       });
						builder.create().show();
					}
					else if (selected.equals(_BAN_USER))
					{
						final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(GroupContactList.this);
						// Get the layout inflater
						LayoutInflater inflater = getLayoutInflater();
						
						// Inflate and set the layout for the dialog
						// Pass null as the parent view because its going in the
						// dialog layout
						View popupdialog = inflater.inflate(R.layout.banuserdialog, null);
						builder.setView(popupdialog);
						builder.setTitle("Ban User "+contact.ContactID);
						// The dialog is created first so the ban button's handler can dismiss it
						// before the server call.
						final Dialog banDialog = builder.create();
						Button ban = (Button)popupdialog.findViewById(R.id.banbutton);
						
						final EditText reason = (EditText)popupdialog.findViewById(R.id.reason);
						ban.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(reason.getWindowToken(), 0);
								
								try {
									banDialog.dismiss();
								} catch (Exception e) {
									Log.e("cyvanix",
											e.toString() + "|" + e.getMessage());
								}
								new Thread(){
									public void run() {
										// The trimmed reason text is sent along with the ban; on
										// success the list is reloaded so the user moves under the
										// banned header.
										final RemoteResult res = ConnectionManager.BanGroupMember(GroupContactList.this, ContactIDGroup,contact.ContactID, reason.getText().toString().trim());

										if (res.Success)
										{
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													Toast toast = Toast.makeText(GroupContactList.this, "User Banned", Toast.LENGTH_SHORT);
													toast.show();
													reload();
												}
											});
										}
										else
										{
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(GroupContactList.this);
													builder.setMessage(res.ResultMessage)
													       .setCancelable(true)
													       .setTitle("Error");
													builder.create().show();
													
												}
											});
										}
									};
								}.start();
							}
						});
						
						
						banDialog.show();
					}
					else if (selected.equals(_UNBAN_USER))
					{
						new Thread(){
							public void run() {
								// Un-banning is the same server call as banning with a null
								// reason. The toast and the reload are posted separately and run
								// in that order.
								final RemoteResult res = ConnectionManager.BanGroupMember(GroupContactList.this, ContactIDGroup,contact.ContactID, null);
								if (res.Success)
								{
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											Toast toast = Toast.makeText(GroupContactList.this, "User Un-Banned", Toast.LENGTH_SHORT);
											toast.show();
										}
									});
									
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											reload();
										}
									});
								}
								else
								{
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(GroupContactList.this);
											builder.setMessage(res.ResultMessage)
											       .setCancelable(true)
											       .setTitle("Error");
											builder.create().show();
											
										}
									});
								}
							};
						}.start();
					}
					else if (selected.equals(_ACCEPT_REQUEST))
					{
						new Thread(){
							public void run() {
								// After a successful add, local notifications for this group
								// stored with MessageType "111" whose MessageJSON has FromUser
								// equal to this member are deleted. Any exception, such as a row
								// without FromUser, stops the scan, and the cursor is closed
								// afterwards.
								final RemoteResult res = ConnectionManager.AddGroupMember(GroupContactList.this, ContactIDGroup,contact.ContactID);
								if (res.Success)
								{
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											Toast toast = Toast.makeText(GroupContactList.this, "User Added", Toast.LENGTH_SHORT);
											toast.show();
										}
									});
									// Delete the original notification.
									Cursor cur =null;
									try
									{
										cur = getApplicationContext().getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID", "MessageJSON"}, "MessageType = ? AND ContactID = ?", new String[]{"111",ContactIDGroup}, null);
										while (cur.moveToNext()) {
											JSONObject json = new JSONObject(cur.getString(1));
											String fromContact = json.getString("FromUser");
											if (contact.ContactID.equals(fromContact)) {
												String MessageIDToDelete = cur.getString(0);
												getApplicationContext().getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});
											}
											
										}
									} catch (Exception ex)
									{
										ex.printStackTrace();
									}
									if (cur!=null)
									cur.close();

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											reload();
										}
									});
								}
								else
								{
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											try
											{
												HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(GroupContactList.this);
												builder.setMessage(res.ResultMessage)
												       .setCancelable(true)
												       .setTitle("Error");
												
												builder.create().show();
											} catch (Exception e)
											{
												e.printStackTrace();
											}
											
										}
									});
								}
							};
						}.start();						
					
					}
					else if (selected.equals(_ADD_CONTACT))
					{
						// Submitted under TaskType, so its progress dialog follows this screen's
						// onPause and onResume.
						BackgroundTasks.SubmitTask(new AddContactBackgroundTask(contact.ContactID,
								getApplicationContext(), false) {}, TaskType, GroupContactList.this);
					}
					else if (selected.equals(_DELETE_USER) || selected.equals(_REJECT_REQUEST) || selected.equals(_CANCEL_INVITE))
					{
						// Remove, Reject and Cancel Invitation all make the same DeleteGroupMember
						// call. The matching notifications are deleted first, whatever the server
						// then replies.
						new Thread(){
							public void run() {
								// First, clean the notification if it exists.
								
								Cursor cur = null;
								try
								{
									cur = getApplicationContext().getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[]{"MessageID", "MessageJSON"}, "MessageType = ? AND ContactID = ?", new String[]{"111",ContactIDGroup}, null);
									while (cur.moveToNext()) {
										JSONObject json = new JSONObject(cur.getString(1));
										String fromContact = json.getString("FromUser");
										if (contact.ContactID.equals(fromContact)) {
											String MessageIDToDelete = cur.getString(0);
											getApplicationContext().getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[]{MessageIDToDelete});
										}										
									}
								} catch (Exception ex)
								{
									ex.printStackTrace();
								}
								if (cur!=null)
									cur.close();
								
								final RemoteResult res = ConnectionManager.DeleteGroupMember(GroupContactList.this, ContactIDGroup,contact.ContactID);
								if (res.Success)
								{
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											Toast toast = Toast.makeText(GroupContactList.this, "Deleted", Toast.LENGTH_SHORT);
											toast.show();
											
											reload();
										}
									});
								}
								else
								{
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(GroupContactList.this);
											builder.setMessage(res.ResultMessage)
											       .setCancelable(true)
											       .setTitle("Error");
											builder.create().show();
											
										}
									});
								}
							};
						}.start();
					}
					
				}
			};
			builder.setItems(itemsArr, menuListener);
			builder.setCancelable(true);

			builder.create().show();
		}
	};

	/**
	 * Opens the profile of the Contact stored in the clicked view's tag by getView; views without
	 * a tag are ignored.
	 */
	public void profilePictureClick(View v) {
		Contact contactItem = (Contact)v.getTag();
		if(contactItem != null){
			Uri contacturi = Uri.parse("content://mci.cnectd/contacts/0");
			Intent profileIntent = new Intent(Intent.ACTION_VIEW, contacturi);
			profileIntent.putExtra("ContactID", contactItem.ContactID);					
			profileIntent.putExtra("JSON", contactItem.ContactJSON.toString());
			profileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);						
			startActivity(profileIntent); 
		}
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		  
		 // Under memory pressure both the web image cache and Common's cache are dropped; images
		 // are fetched again when rows are redrawn.
		 WebImageView.ResetCache();
		 Common.clearCache();
	}
}
