/*
 * Shows a paged list of users returned by a remote search and lets the user open a profile or send
 * contact and group requests. onCreate reads the first page and a paging token from the launching
 * intent, picks a search mode from intent extras, and fills NewContactsListAdapter through
 * showSearch, which ends the list with a NextBunch loading row. Scrolling near the bottom calls
 * GetNewUsers, which runs DoList on a new thread, stores the reply's NextToken and merges the new
 * rows on the UI thread; a null NextToken makes DoList end the search. The adapter is carried
 * across configuration changes, and the Fetching and finished flags keep page requests from
 * overlapping or repeating.
 */
package mci.cnectd.ContactList;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvanix.android.utils.Common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import mci.cnectd.BackgroundTasks.AddContactBackgroundTask;
import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.R;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchContactList extends SherlockActivity {

	/**
	 * Labels for the per-row action dialog; menulistener tells the chosen action apart by
	 * comparing the picked label to these strings.
	 */
	protected static final String _VIEW_PROFILE = "View Profile";
	protected static final String _ADD_GROUP = "Join Group";
	protected static final String _ADD_CONTACT = "Add Contact";
	/**
	 * Search mode codes kept in searchType. DoList has its own case only for EMAIL_LIST,
	 * FACEBOOK_LIST, SEARCH_LAST_UPDATE_LIST, SEARCH_RECENTLY_REGISTERED_LIST and
	 * SEARCH_LOCATION_LIST; the other codes fall through to the name search.
	 */
	public static final int SEARCH_NAME = 0;
	public static final int EMAIL_LIST = 1;
	public static final int FACEBOOK_LIST = 2;
	public static final int SEARCH_LAST_UPDATE_LIST = 3;
	public static final int SEARCH_RECENTLY_REGISTERED_LIST = 4;
	public static final int SEARCH_LOCATION_LIST = 5;
	public static final int SEARCH_COMMUNITY = 6;
	public static final int FACEBOOK_INVITE = 7;
	
	/**
	 * Set when the phone-number request is issued in EMAIL_LIST mode, so the next DoList call
	 * sends the empty follow-up query instead.
	 */
	private boolean searchedMobileFinished;
	/**
	 * Tag under which add-contact tasks are submitted and under which their progress dialogs are
	 * dismissed in onPause and redisplayed in onResume.
	 */
	static final String TaskType = "SearchContactList";
	
	private Handler mHandler;

	Button searchButton;
	String ContactIDSearch;
	/**
	 * Paging token. NOT_YET_RETRIEVED means the first page, for which DoList sends a null token;
	 * null means no further pages, and DoList then ends the search.
	 */
	String NextToken = NOT_YET_RETRIEVED;
	/**
	 * Set by DoList when the search ends; once true, GetNewUsers starts nothing.
	 */
	boolean finished = false;
	/**
	 * True while a page request is running; the scroll listeners and GetNewUsers read it so a
	 * second request does not start.
	 */
	boolean Fetching = false;
	private int searchType;
	/**
	 * This flag and SearchingFacebook decide whether onCreateOptionsMenu adds the Select All item.
	 */
	private boolean SearchingContactList = false;

	private static final String TAG = "cyvanix";
	static final String NOT_YET_RETRIEVED = "NYR";
	private String GPS_lat;
	private String GPS_long;
	/**
	 * Read from the intent in onCreate and passed unchanged to ConnectionManager.SearchContact in
	 * the name search.
	 */
	public boolean ContactsOnly;
	public boolean GroupsOnly;
	
	/**
	 * Multi-select tap handler: toggles the row's selected flag, which getView paints as a blue
	 * background.
	 */
	private AdapterView.OnItemClickListener listSelectClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View v, final int position, long id) {
				runOnUiThread(new Runnable(){
					public void run() {
						adapter.getItem(position).selected = !adapter.getItem(position).selected;
						adapter.notifyDataSetChanged();
					}
				});
		}
	};
	
	@Override
	protected void onDestroy() {
		com.cyvanix.android.utils.Common.clearCache();
		super.onDestroy();
		System.gc();
	}

	/**
	 * getView tags each picture view with its row's Contact, so v.getTag() yields that entry; a
	 * view with no tag does nothing.
	 */
	public void profilePictureClick(View v) {
		Contact contactItem = (Contact) v.getTag();
		if (contactItem != null) {
			// The URI always carries id 0; the contact to show travels in the ContactID and JSON
			// extras.
			Uri contactUri = Uri.parse("content://mci.cnectd/contacts/0");
			Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
			intent.putExtra("ContactID", contactItem.ContactID);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("JSON", contactItem.ContactJSON.toString());
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.CustomTheme);
		super.onCreate(savedInstanceState);

		// An adapter kept from before a configuration change; when present, showSearch reuses it
		// instead of rebuilding the list, and currentactivity is pointed at this new instance.
		adapter = (NewContactsListAdapter) getLastNonConfigurationInstance();

		if (adapter != null) {
			adapter.currentactivity = this;
		}

		String json;
		// Any exception in this block, for example from malformed json or a missing result array,
		// is only printed, and the steps after it are skipped.
		try {
			json = getIntent().getStringExtra("json");
			ContactsOnly = getIntent().getBooleanExtra("ContactsOnly", false);
			GroupsOnly = getIntent().getBooleanExtra("GroupsOnly", false);
			JSONObject jsonObj = new JSONObject(json);
			NextToken = jsonObj.optString("NextToken", null);
			if (NextToken != null) {
				// Newlines are stripped and the token URL-encoded, the same form GetNewUsers gives
				// every later token, so DoList always passes tokens in one encoding.
				NextToken = NextToken.replace("\n", "");
				NextToken = URLEncoder.encode(NextToken, "UTF-8");
			}
			ContactIDSearch = getIntent().getStringExtra("ContactIDSearch");
			GPS_lat = getIntent().getStringExtra("GPSLAT");
			GPS_long = getIntent().getStringExtra("GPSLONG");

			setContentView(R.layout.contactlist_search);
			searchButton = (Button) findViewById(R.id.SearchButton);
			searchButton.setVisibility(View.GONE);
			ListView theList = (ListView) findViewById(R.id.list);
			View emptyView = findViewById(R.id.empty_list_view);
	        theList.setEmptyView(emptyView);
			// EmailList takes precedence over FacebookList, then SearchType; with none of them the
			// name search is used. Email mode sets NextToken to a non-null value so the first
			// DoList call fetches instead of ending, while the FacebookList mode sets null, so its
			// first DoList call ends the search and only the intent's rows stay.
			searchType = 0;
			if (getIntent().hasExtra("EmailList")) {
				searchType = 1;
				SearchingContactList = true;
				NextToken = "Mobiles";
			}
			else if (getIntent().hasExtra("FacebookList")) {
				searchType = 2;
				SearchingFacebook = true;
				NextToken = null;
			}
			else if (getIntent().hasExtra("SearchType")) {
				searchType = getIntent().getIntExtra("SearchType", 0);
			}
			// In multi-select mode a tap toggles selection and a long press opens the action
			// dialog; otherwise a tap opens the dialog.
			if(enableMultiSelect) {
				theList.setOnItemLongClickListener(listItemLongClickListener);
				theList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				theList.setItemsCanFocus(false);
				theList.setOnItemClickListener(listSelectClickListener);
			} else {
				theList.setItemsCanFocus(false);
				theList.setChoiceMode(ListView.CHOICE_MODE_NONE);
				theList.setOnItemClickListener(listClickListener);
			}

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(false);

			String title = "";

			// A searchType outside the listed constants leaves the title empty.
			switch (searchType) {
				case SEARCH_NAME:
					title = "Searching: " + ContactIDSearch;
					break;
				case EMAIL_LIST:
					title = "Searching: Contact List";
					break;
				case SEARCH_LAST_UPDATE_LIST:
					title = "Searching: Trending";
					break;
				case SEARCH_RECENTLY_REGISTERED_LIST:
					title = "Searching: New Registrations";
					break;
				case SEARCH_LOCATION_LIST:
					title = "Searching: Nearby Users";
					break;
				case SEARCH_COMMUNITY:
					title = "Searching: Community Users";
					break;
				case FACEBOOK_INVITE:
					title = "Invite from Facebook";
					break;
				case FACEBOOK_LIST:
					title = "Searching: Facebook";
					break;
			}
			
			getSupportActionBar().setTitle(title);
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_black));
			mHandler = new Handler();
			
			// Community results come under "list", all other modes under "Contacts"; GetNewUsers
			// picks the array for later pages by the same rule.
			if (searchType == SEARCH_COMMUNITY) {
				showSearch(jsonObj.getJSONArray("list"));
			} else {
				showSearch(jsonObj.getJSONArray("Contacts"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Menu items are told apart by title, not by id, so onOptionsItemSelected matches against
	 * these same strings.
	 */
	private static final CharSequence SELECT_ALL = "Select All";
	private static final CharSequence UNSELECT_ALL = "Un-Select All";
	private static final String ADD_SELECTED_USERS = "Add selected users";

	/**
	 * Items are added only in multi-select mode; Select All appears only for the contact-list and
	 * FacebookList modes.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		if(enableMultiSelect) {
			MenuItem itemAddSelected = menu.add(ADD_SELECTED_USERS);
			itemAddSelected.setIcon(R.drawable.action_add_person);
			itemAddSelected.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

			if(SearchingContactList || SearchingFacebook) {
				MenuItem selectAll = menu.add(SELECT_ALL);
				selectAll.setIcon(android.R.drawable.ic_notification_overlay);
				selectAll.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			MenuItem unSelectAll = menu.add(UNSELECT_ALL);
			unSelectAll.setIcon(android.R.drawable.ic_notification_clear_all);
			unSelectAll.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The home item finishes the activity; every item, home included, then goes through the title
	 * checks below, and home matches none of them.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// Collects the IDs of normal rows (view type 0) that are enabled and selected, joined with
		// commas; selected IDs a1 and b2 give "a1,b2". With none selected a dialog is shown and
		// nothing is submitted.
		if (item.getTitle().equals(ADD_SELECTED_USERS)) {
			StringBuilder ids =  null;
			for(int i = 0; i < adapter.getCount(); i++) {
				if(adapter.getItemViewType(i) == 0) {
					final Contact contact = adapter.getItem(i);
					if(adapter.isEnabled(i) && contact.selected) {
						if(ids == null){
							ids = new StringBuilder(contact.ContactID);
						}else{
							ids.append(",");
							ids.append(contact.ContactID);
						}
					}
				}
			}
			if(ids == null){
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(SearchContactList.this);
							builder.setMessage("Please select at least one contact to add.")
									.setCancelable(true).setTitle("No Contacts Selected");
							builder.create().show();
						} catch (Exception e) {
						}
					}
				});
			} else {
				Log.i("cyvanix", "ADDING CONTACTS:" + ids.toString());
				// All selected IDs go into one AddContactBackgroundTask with the same false flag
				// as the single Add Contact action in handleOnClick.
				BackgroundTasks.SubmitTask(new AddContactBackgroundTask(ids.toString(), getApplicationContext(), false) {
					
				}, TaskType, this);

			}
		} else if (item.getTitle().equals(SELECT_ALL)) {
			// Only enabled contact rows are marked, so rows disabled as existing contacts or
			// already-sent requests stay unselected. notifyDataSetChanged is called once per row
			// inside the loop.
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					for(int i = 0; i < adapter.getCount(); i++) {
						if(adapter.getItemViewType(i) == 0) {
							final Contact contact = adapter.getItem(i);
							if(adapter.isEnabled(i)) {
								contact.selected = true;
							}
						}
						adapter.notifyDataSetChanged();
					}		
				}

			});

		}  else if (item.getTitle().equals(UNSELECT_ALL)) {
			// Mirrors Select All, clearing the flag on enabled contact rows only.
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					for(int i = 0; i < adapter.getCount(); i++) {
						if(adapter.getItemViewType(i) == 0) {
							final Contact contact = adapter.getItem(i);
							if(adapter.isEnabled(i)) {
								contact.selected = false;
							}
						}
						adapter.notifyDataSetChanged();
					}		
				}

			});

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shared list model; null until showSearch creates it unless onCreate got one back from a
	 * configuration change.
	 */
	NewContactsListAdapter adapter;

	@Override
	public Object onRetainNonConfigurationInstance() {
		return adapter;
	}

	/**
	 * With no adapter it builds one: it drops the signed-in user's own ID, marks IDs already known
	 * to Common.getContactJSON as existing contacts and disables them, adds one NextBunch row at
	 * the end and installs the scroll listener. With a retained adapter it reattaches it, adds the
	 * intent's rows again (add skips IDs already present) and installs the listener only while the
	 * search is unfinished.
	 */
	void showSearch(JSONArray contactsArr) {
		final ListView theList = (ListView) findViewById(R.id.list);
		if (adapter == null) {
			adapter = new NewContactsListAdapter(this, 0);
			adapter.currentactivity = this;
			theList.setAdapter(adapter);
			SharedPreferences sharedPrefs = getSharedPreferences("cyvanix", MODE_PRIVATE);
			String mUserID = sharedPrefs.getString("UserID", null);
			for (int i = 0; i < contactsArr.length(); i++) {
				final Contact contact = new Contact(contactsArr.optJSONObject(i));
				if(!contact.ContactID.equals(mUserID)) {
					if(Common.getContactJSON(contact.ContactID, false,getApplicationContext()) != null) {
						contact.isContact = true;
						contact.isEnabled = false;
					}
					// showSearch runs from onCreate on the UI thread, where runOnUiThread runs the
					// Runnable at once, so each contact is added in order and all of them come
					// before the NextBunch row added after the loop.
					runOnUiThread(new Runnable() {
						public void run() {
							adapter.add(contact);
						}
					});
				}
			}
			// addStraight skips the overridden add, so the marker gets no mycount;
			// ContactComparator keeps NextBunch last in any case.
			adapter.addStraight(new NextBunch());
			
			
			theList.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					// With 50 rows and 10 visible, FetchOn is 39, so a fetch starts once the first
					// visible index reaches 39, when the last row (index 49) is on screen. When
					// every row fits on screen FetchOn is negative, and the condition holds at
					// once.
					final int FetchOn = (totalItemCount - visibleItemCount) - 1;
					if ((firstVisibleItem >= FetchOn) && !Fetching) {
						// GetNewUsers checks Fetching and finished again itself before starting a
						// thread.
						GetNewUsers(adapter);
					} else if (Fetching) {
					}
				}
			});
		} else {
			theList.setAdapter(adapter);
			for (int i = 0; i < contactsArr.length(); i++) {
				adapter.add(new Contact(contactsArr.optJSONObject(i)));
			}
			if (!adapter.isFinishedSearch) {
				theList.setOnScrollListener(new AbsListView.OnScrollListener() {
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						final int FetchOn = (totalItemCount - visibleItemCount) - 1;
						if ((firstVisibleItem >= FetchOn) && !Fetching) {
							GetNewUsers(adapter);
						} else if (Fetching) {
						}
					}
				});
			}
		}
	}

	/**
	 * Row model around one search-result JSON object. A null object leaves every field unset,
	 * which NextBunch and NoResults rely on. selected is toggled by the user, isContact marks an
	 * ID already known locally, isEnabled false makes the row unselectable and skipped by bulk
	 * actions, and mycount is the insertion number that adapter.add assigns.
	 */
	class Contact {
		protected boolean selected = false;
		protected boolean isContact = false;
		public boolean isEnabled = true;
		JSONObject ContactJSON;
		String ContactID;
		String Status;
		Date timestamp;
		boolean HasImg;
		Integer mycount;

		public Contact(JSONObject json) {
			if (json != null) {
				ContactJSON = json;
				ContactID = json.optString("ContactID");
				Status = json.optString("Status");
				// A missing Timestamp gives the epoch, time 0.
				timestamp = new Date(json.optLong("Timestamp", 0));
					
				// A picture is fetched only when ContactImage starts with "http"; otherwise
				// getView shows a default thumbnail.
				HasImg = json.optString("ContactImage", "none").startsWith("http");
			}
		}
	}
	/**
	 * Marker row at the end of the list: a spinner while the search runs and a hidden view after
	 * it ends (view type 1).
	 */
	class NextBunch extends Contact {

		public NextBunch() {
			super(null);
			this.timestamp = new Date(0);
		}
	}
	/**
	 * Placeholder row added by DoList when the search ends with nothing left in the list (view
	 * type 2).
	 */
	class NoResults extends Contact {

		public NoResults() {
			super(null);
			this.timestamp = new Date(0);
		}
	}
	/**
	 * Orders rows by mycount, which is insertion order, keeps a NextBunch after everything else,
	 * and puts rows with no mycount after numbered ones. For mycount 3 and 7 compareTo gives a
	 * negative value, so the row with 3 comes first.
	 */
	class ContactComparator implements Comparator<Contact> {

		public int compare(Contact object1, Contact object2) {
			int retval = +1;
			if (object1 instanceof NextBunch) {
				retval = +1;
			} else if (object2 instanceof NextBunch) {
				retval = -1;
			} else {
				if (object1.mycount == null) {
					retval = +1;
				} else {
					if (object2.mycount == null) {
						retval = -1;
					} else {
						retval = object1.mycount.compareTo(object2.mycount);
					}
				}
			}
			return retval;
		}
	}

	/**
	 * Adapter with three row types; currentactivity is used to build the blank view for a finished
	 * NextBunch, isFinishedSearch switches that row from spinner to hidden, and counter supplies
	 * each added row's mycount.
	 */
	class NewContactsListAdapter extends ArrayAdapter<Contact> {
		public Activity currentactivity;
		public boolean isFinishedSearch = false;
		private LayoutInflater mInflater;
		int counter = 0;
		/**
		 * The status text's normal colour, saved the first time a row is painted red as an
		 * existing contact, so a recycled view can get it back; -1 means not saved yet.
		 */
		private int oldTextColor = -1;

		public NewContactsListAdapter(Context AppContext, int textViewResourceId) {
			super(AppContext, textViewResourceId);
			mInflater = (LayoutInflater) AppContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Walks backwards so removing a row does not shift the indices still to be visited. An
		 * emptied list is invalidated; otherwise observers are told the data changed.
		 */
		public void clearLoadingViews() {
			android.util.Log.e(TAG, "Removing loading views");
			for (int i = this.getCount() - 1; i >= 0; i--) {
				if (this.getItem(i) != null && (this.getItem(i) instanceof NextBunch)) {
					android.util.Log.e(TAG, "Removing index " + i);
					this.remove(this.getItem(i));
				}
			}
			if (this.getCount() == 0) {
				notifyDataSetInvalidated();
			} else {
				notifyDataSetChanged();
			}
		}

		/**
		 * Appends without the duplicate check and without setting mycount.
		 */
		public void addStraight(NextBunch nextBunch) {
			super.add(nextBunch);
		}

		@Override
		public int getViewTypeCount() {
			// Three types: 0 for contacts, 1 for NextBunch and 2 for NoResults, matching
			// getItemViewType so recycled views are only reused for rows of the same type.
			return 3;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// An empty adapter gives false and a null item the default; every other item is a
			// Contact, so its own isEnabled flag decides. Markers keep the default true, which is
			// why handleOnClick screens out NextBunch itself.
			return getCount() > 0 ? getItem(position) == null ? super.isEnabled(position) : getItem(position) instanceof Contact ? getItem(position).isEnabled : super.isEnabled(position) : false;
			
		}

		@Override
		public int getItemViewType(int position) {
			int retval = 0;
			// A position at or past the end is reported as type 0.
			if (position < this.getCount()) {
				if (this.getItem(position) instanceof NextBunch) {
					retval = 1;
				} else if (this.getItem(position) instanceof NoResults) {
					retval = 2;
				}
			}
			return retval;
		}

		/**
		 * Skips any object whose ContactID matches a row already present, using a linear scan of
		 * the whole list; rows with a null ContactID are always added. With counter at 5, the new
		 * row gets mycount 5 and counter becomes 6.
		 */
		@Override
		public void add(Contact object) {
			for(int i = 0; i < getCount(); i++) {
				if(getItem(i) != null && object.ContactID != null && object.ContactID.equals(getItem(i).ContactID))
					return;
			}
			object.mycount = counter++;
			super.add(object);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions past the end and null items return null instead of a view.
			if (position >= getCount()) {
				return null;
			}
			final Contact contact = this.getItem(position);
			if (contact == null) {
				return null;
			}
			
			// While the search runs the marker shows the loading layout; once isFinishedSearch is
			// set it becomes a hidden view, so the row takes no space.
			if (contact instanceof NextBunch) {
				if (!isFinishedSearch) {
					if (convertView == null) {
						convertView = mInflater.inflate(R.layout.listloading, parent, false);
					}
				
				} else {
					if (convertView == null) {
						convertView = new View(currentactivity);
					}
					convertView.setVisibility(View.GONE);
				}
				return convertView;
			} else if (contact instanceof NoResults) {
				View nv = null;
				if (convertView == null) {
					nv = mInflater.inflate(R.layout.listloaded, parent, false);
				} else {
					nv = convertView;
				}
				return nv;
			} else {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_contact_with_web_image,
							null);
				}
				TextView nameView = (TextView) convertView.findViewById(R.id.contact_name);
				nameView.setTypeface(Common.getRobotoTypeface(getApplicationContext()));

				
				TextView statusview = (TextView) convertView.findViewById(R.id.contact_message);
				statusview.setTypeface(Common.getRobotoTypeface(getApplicationContext()));
				WebImageView pictureView = (WebImageView) convertView
						.findViewById(R.id.contact_pic);
				// IDs ending in "g" get the group placeholder as their default thumbnail, others
				// the person placeholder.
				if (contact.HasImg) {
					pictureView.GetContactImage(SearchContactList.this, contact.ContactID,
							contact.ContactJSON.optString("ContactImage"), (contact.ContactID
									.endsWith("g") ? R.drawable.thumb_default_group
									: R.drawable.thumb_default));
				} else {
					pictureView.SetImage(SearchContactList.this, contact.ContactID
							.endsWith("g") ? R.drawable.thumb_default_group
							: R.drawable.thumb_default);
				}
				// Read back by profilePictureClick to find the row's contact.
				pictureView.setTag(contact);
				// The name falls back from FullName to DisplayName to the raw ContactID when a
				// value is blank after trimming.
				String displayname = contact.ContactJSON.optString("FullName", "");
				if (displayname.trim().equals("")) {
					displayname = contact.ContactJSON.optString("DisplayName", "");
				}
				if (displayname.trim().equals("")) {
					displayname = contact.ContactID;
				}
				nameView.setText(Common.getSpannableStringWithSmileys(displayname,
						nameView.getTextSize(), getResources()));
				// Existing contacts show a fixed red message in place of their Status; the normal
				// colour is saved first so later rows on this recycled view can restore it.
				if(contact.isContact) {
					if(oldTextColor  == -1) {
						oldTextColor = statusview.getTextColors().getDefaultColor();
					}
					statusview.setVisibility(View.VISIBLE);
					statusview.setText("User is already a Contact");
					statusview.setTextColor(Color.parseColor("#FF4444"));
				}
				else if (contact.Status == null || contact.Status.trim().equals("")) {
					statusview.setVisibility(View.GONE);
				} else {
					statusview.setVisibility(View.VISIBLE);
					// The colour is only restored once saved; until a row has been painted red no
					// status colour has been changed.
					if(oldTextColor != -1)
					statusview.setTextColor(oldTextColor);
					statusview.setText(Common.getSpannableStringWithSmileys(contact.Status,
							statusview.getTextSize(), getResources()));
				}
				// The background is set on every call because recycled views keep the previous
				// row's colour.
				if(contact.selected){
					convertView.setBackgroundColor(getResources().getColor(R.color.abs__holo_blue_light));
				}
				else
					convertView.setBackgroundColor(Color.WHITE);

				return convertView;
			}
		}

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Clears the image cache held by WebImageView when the system is low on memory.
		WebImageView.ResetCache();
	}
	
	/**
	 * Fetches the next page for the current searchType. When NextToken is null it instead ends the
	 * search: it hides the progress views, removes the loading row and then adds NoResults to an
	 * empty list. It is called from the worker thread in GetNewUsers and from the UI thread, so view
	 * changes are posted with runOnUiThread.
	 */
	RemoteResult DoList() {
		// Set here as well as in GetNewUsers, because the UI thread calls DoList directly after a
		// merge.
		Fetching = true;
		if (NextToken == null) {
			finished = true;
			// getView hides the NextBunch row once this is set.
			adapter.isFinishedSearch = true;
			try {
				final ProgressBar loadingProgressBar = (ProgressBar) findViewById(R.id.loading);
				final TextView loadingTextView = (TextView) findViewById(R.id.loadingtext);
				if (loadingProgressBar != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							loadingProgressBar.setVisibility(View.GONE);
						}
					});
				}
				if (loadingTextView != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							loadingTextView.setVisibility(View.GONE);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Loading rows are removed first, so NoResults is added only when no real results are
			// left.
			runOnUiThread(new Runnable() {
				public void run() {
					adapter.clearLoadingViews();
					if (adapter.isEmpty()) adapter.add(new NoResults());
				}
			});

			// A failure with no message is what GetNewUsers treats as the end of the list and not
			// as a connection error.
			return new RemoteResult(false, null);
		}
		switch (searchType) {
			case EMAIL_LIST:
				// first search the phone numbers, then an empty search
					if(!searchedMobileFinished) {
						// The flag is set before the request, so the next call takes the
						// empty-query branch even if this request fails.
						searchedMobileFinished = true;
						return ConnectionManager.SearchEmails(this, getMobileList(),1);
					} else {
						// Marking the search finished here hides the loading row at the next
						// redraw; the search itself ends only when a reply lacks NextToken.
						adapter.isFinishedSearch = true;
						return ConnectionManager.SearchEmails(this, "",1);						
					}
							
			case FACEBOOK_LIST:
				adapter.isFinishedSearch = true;
				return ConnectionManager.SearchEmails(this, "",1);
					
			case SEARCH_RECENTLY_REGISTERED_LIST:
			case SEARCH_LAST_UPDATE_LIST:
				// The first page is requested with a null token; later pages send the stored one.
				return NOT_YET_RETRIEVED.equals(NextToken) ? ConnectionManager.SearchForUsers(this,
						null, searchType) : ConnectionManager.SearchForUsers(this, NextToken,
						searchType);

			case SEARCH_LOCATION_LIST:
				return NOT_YET_RETRIEVED.equals(NextToken) ? ConnectionManager.SearchNearby(this,
						GPS_lat, GPS_long, null) : ConnectionManager.SearchNearby(this, GPS_lat, GPS_long,
						NextToken);
		}
		// Name search, also used by any mode without its own case above.
		return NOT_YET_RETRIEVED.equals(NextToken) ? ConnectionManager.SearchContact(this,
				ContactIDSearch, null, ContactsOnly, GroupsOnly) : ConnectionManager.SearchContact(this, ContactIDSearch, 
				NextToken, ContactsOnly, GroupsOnly);
	}

	/**
	 * Builds a comma-separated list of every phone number in the device contacts, with a country
	 * prefix added to local numbers. The country is the English display name of the network
	 * country ISO code, or of the configured locale when there is no TelephonyManager, looked up
	 * in the table below; no match leaves the prefix empty. Returns "" when no number qualifies.
	 */
	private String getMobileList() {
		HashMap<String, String> countryHash = new HashMap<String, String>();
		countryHash.put("Afghanistan", "+93");
		countryHash.put("Albania", "+355");
		countryHash.put("Algeria", "+213");
		countryHash.put("American Samoa", "+1684");
		countryHash.put("Andorra", "+376");
		countryHash.put("Angola", "+244");
		countryHash.put("Anguilla", "+1264");
		countryHash.put("Antarctica", "+672");
		countryHash.put("Antigua and Barbuda", "+1268");
		countryHash.put("Argentina", "+54");
		countryHash.put("Armenia", "+374");
		countryHash.put("Aruba", "+297");
		countryHash.put("Australia", "+61");
		countryHash.put("Austria", "+43");
		countryHash.put("Azerbaijan", "+994");
		countryHash.put("Bahamas", "+1242");
		countryHash.put("Bahrain", "+973");
		countryHash.put("Bangladesh", "+880");
		countryHash.put("Barbados", "+1246");
		countryHash.put("Belarus", "+375");
		countryHash.put("Belgium", "+32");
		countryHash.put("Belize", "+501");
		countryHash.put("Benin", "+229");
		countryHash.put("Bermuda", "+1441");
		countryHash.put("Bhutan", "+975");
		countryHash.put("Bolivia", "+591");
		countryHash.put("Bosnia and Herzegovina", "+387");
		countryHash.put("Botswana", "+267");
		countryHash.put("Brazil", "+55");
		countryHash.put("British Indian Ocean Territory", "+0");
		countryHash.put("British Virgin Islands", "+1284");
		countryHash.put("Brunei", "+673");
		countryHash.put("Bulgaria", "+359");
		countryHash.put("Burkina Faso", "+226");
		countryHash.put("Burma (Myanmar)", "+95");
		countryHash.put("Burundi", "+257");
		countryHash.put("Cambodia", "+855");
		countryHash.put("Cameroon", "+237");
		countryHash.put("Canada", "+1");
		countryHash.put("Cape Verde", "+238");
		countryHash.put("Cayman Islands", "+1345");
		countryHash.put("Central African Republic", "+236");
		countryHash.put("Chad", "+235");
		countryHash.put("Chile", "+56");
		countryHash.put("China", "+86");
		countryHash.put("Christmas Island", "+61");
		countryHash.put("Cocos (Keeling) Islands", "+61");
		countryHash.put("Colombia", "+57");
		countryHash.put("Comoros", "+269");
		countryHash.put("Cook Islands", "+682");
		countryHash.put("Costa Rica", "+506");
		countryHash.put("Croatia", "+385");
		countryHash.put("Cuba", "+53");
		countryHash.put("Cyprus", "+357");
		countryHash.put("Czech Republic", "+420");
		countryHash.put("Democratic Republic of the Congo", "+243");
		countryHash.put("Denmark", "+45");
		countryHash.put("Djibouti", "+253");
		countryHash.put("Dominica", "+1767");
		countryHash.put("Dominican Republic", "+1809");
		countryHash.put("Ecuador", "+593");
		countryHash.put("Egypt", "+20");
		countryHash.put("El Salvador", "+503");
		countryHash.put("Equatorial Guinea", "+240");
		countryHash.put("Eritrea", "+291");
		countryHash.put("Estonia", "+372");
		countryHash.put("Ethiopia", "+251");
		countryHash.put("Falkland Islands", "+500");
		countryHash.put("Faroe Islands", "+298");
		countryHash.put("Fiji", "+679");
		countryHash.put("Finland", "+358");
		countryHash.put("France", "+33");
		countryHash.put("French Polynesia", "+689");
		countryHash.put("Gabon", "+241");
		countryHash.put("Gambia", "+220");
		countryHash.put("Gaza Strip", "+970");
		countryHash.put("Georgia", "+995");
		countryHash.put("Germany", "+49");
		countryHash.put("Ghana", "+233");
		countryHash.put("Gibraltar", "+350");
		countryHash.put("Greece", "+30");
		countryHash.put("Greenland", "+299");
		countryHash.put("Grenada", "+1473");
		countryHash.put("Guam", "+1671");
		countryHash.put("Guatemala", "+502");
		countryHash.put("Guinea", "+224");
		countryHash.put("Guinea-Bissau", "+245");
		countryHash.put("Guyana", "+592");
		countryHash.put("Haiti", "+509");
		countryHash.put("Holy See (Vatican City)", "+39");
		countryHash.put("Honduras", "+504");
		countryHash.put("Hong Kong", "+852");
		countryHash.put("Hungary", "+36");
		countryHash.put("Iceland", "+354");
		countryHash.put("India", "+91");
		countryHash.put("Indonesia", "+62");
		countryHash.put("Iran", "+98");
		countryHash.put("Iraq", "+964");
		countryHash.put("Ireland", "+353");
		countryHash.put("Isle of Man", "+44");
		countryHash.put("Israel", "+972");
		countryHash.put("Italy", "+39");
		countryHash.put("Ivory Coast", "+225");
		countryHash.put("Jamaica", "+1876");
		countryHash.put("Japan", "+81");
		countryHash.put("Jersey", "+91");
		countryHash.put("Jordan", "+962");
		countryHash.put("Kazakhstan", "+7");
		countryHash.put("Kenya", "+254");
		countryHash.put("Kiribati", "+686");
		countryHash.put("Kosovo", "+381");
		countryHash.put("Kuwait", "+965");
		countryHash.put("Kyrgyzstan", "+996");
		countryHash.put("Laos", "+856");
		countryHash.put("Latvia", "+371");
		countryHash.put("Lebanon", "+961");
		countryHash.put("Lesotho", "+266");
		countryHash.put("Liberia", "+231");
		countryHash.put("Libya", "+218");
		countryHash.put("Liechtenstein", "+423");
		countryHash.put("Lithuania", "+370");
		countryHash.put("Luxembourg", "+352");
		countryHash.put("Macau", "+853");
		countryHash.put("Macedonia", "+389");
		countryHash.put("Madagascar", "+261");
		countryHash.put("Malawi", "+265");
		countryHash.put("Malaysia", "+60");
		countryHash.put("Maldives", "+960");
		countryHash.put("Mali", "+223");
		countryHash.put("Malta", "+356");
		countryHash.put("Marshall Islands", "+692");
		countryHash.put("Mauritania", "+222");
		countryHash.put("Mauritius", "+230");
		countryHash.put("Mayotte", "+262");
		countryHash.put("Mexico", "+52");
		countryHash.put("Micronesia", "+691");
		countryHash.put("Moldova", "+373");
		countryHash.put("Monaco", "+377");
		countryHash.put("Mongolia", "+976");
		countryHash.put("Montenegro", "+382");
		countryHash.put("Montserrat", "+1664");
		countryHash.put("Morocco", "+212");
		countryHash.put("Mozambique", "+258");
		countryHash.put("Namibia", "+264");
		countryHash.put("Nauru", "+674");
		countryHash.put("Nepal", "+977");
		countryHash.put("Netherlands", "+31");
		countryHash.put("Netherlands Antilles", "+599");
		countryHash.put("New Caledonia", "+687");
		countryHash.put("New Zealand", "+64");
		countryHash.put("Nicaragua", "+505");
		countryHash.put("Niger", "+227");
		countryHash.put("Nigeria", "+234");
		countryHash.put("Niue", "+683");
		countryHash.put("Norfolk Island", "+672");
		countryHash.put("North Korea", "+850");
		countryHash.put("Northern Mariana Islands", "+1670");
		countryHash.put("Norway", "+47");
		countryHash.put("Oman", "+968");
		countryHash.put("Pakistan", "+92");
		countryHash.put("Palau", "+680");
		countryHash.put("Panama", "+507");
		countryHash.put("Papua New Guinea", "+675");
		countryHash.put("Paraguay", "+595");
		countryHash.put("Peru", "+51");
		countryHash.put("Philippines", "+63");
		countryHash.put("Pitcairn Islands", "+870");
		countryHash.put("Poland", "+48");
		countryHash.put("Portugal", "+351");
		countryHash.put("Puerto Rico", "+1");
		countryHash.put("Qatar", "+974");
		countryHash.put("Republic of the Congo", "+242");
		countryHash.put("Romania", "+40");
		countryHash.put("Russia", "+7");
		countryHash.put("Rwanda", "+250");
		countryHash.put("Saint Barthelemy", "+590");
		countryHash.put("Saint Helena", "+290");
		countryHash.put("Saint Kitts and Nevis", "+1869");
		countryHash.put("Saint Lucia", "+1758");
		countryHash.put("Saint Martin", "+1599");
		countryHash.put("Saint Pierre and Miquelon", "+508");
		countryHash.put("Saint Vincent and the Grenadines", "+1784");
		countryHash.put("Samoa", "+685");
		countryHash.put("San Marino", "+378");
		countryHash.put("Sao Tome and Principe", "+239");
		countryHash.put("Saudi Arabia", "+966");
		countryHash.put("Senegal", "+221");
		countryHash.put("Serbia", "+381");
		countryHash.put("Seychelles", "+248");
		countryHash.put("Sierra Leone", "+232");
		countryHash.put("Singapore", "+65");
		countryHash.put("Slovakia", "+421");
		countryHash.put("Slovenia", "+386");
		countryHash.put("Solomon Islands", "+677");
		countryHash.put("Somalia", "+252");
		countryHash.put("South Africa", "+27");
		countryHash.put("South Korea", "+82");
		countryHash.put("Spain", "+34");
		countryHash.put("Sri Lanka", "+94");
		countryHash.put("Sudan", "+249");
		countryHash.put("Suriname", "+597");
		countryHash.put("Svalbard", "+2");
		countryHash.put("Swaziland", "+268");
		countryHash.put("Sweden", "+46");
		countryHash.put("Switzerland", "+41");
		countryHash.put("Syria", "+963");
		countryHash.put("Taiwan", "+886");
		countryHash.put("Tajikistan", "+992");
		countryHash.put("Tanzania", "+255");
		countryHash.put("Thailand", "+66");
		countryHash.put("Timor-Leste", "+670");
		countryHash.put("Togo", "+228");
		countryHash.put("Tokelau", "+690");
		countryHash.put("Tonga", "+676");
		countryHash.put("Trinidad and Tobago", "+1868");
		countryHash.put("Tunisia", "+216");
		countryHash.put("Turkey", "+90");
		countryHash.put("Turkmenistan", "+993");
		countryHash.put("Turks and Caicos Islands", "+1649");
		countryHash.put("Tuvalu", "+688");
		countryHash.put("Uganda", "+256");
		countryHash.put("Ukraine", "+380");
		countryHash.put("United Arab Emirates", "+971");
		countryHash.put("United Kingdom", "+44");
		countryHash.put("United States", "+1");
		countryHash.put("Uruguay", "+598");
		countryHash.put("US Virgin Islands", "+1340");
		countryHash.put("Uzbekistan", "+998");
		countryHash.put("Vanuatu", "+678");
		countryHash.put("Venezuela", "+58");
		countryHash.put("Vietnam", "+84");
		countryHash.put("Wallis and Futuna", "+681");
		countryHash.put("West Bank", "+970");
		countryHash.put("Western Sahara", "+405");
		countryHash.put("Yemen", "+967");
		countryHash.put("Zambia", "+260");
		countryHash.put("Zimbabwe", "+263");

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		String country = "";
		if (tm != null) {
			country = new Locale("en", tm.getNetworkCountryIso()).getDisplayCountry(Locale.ENGLISH);
		} else {
			country = getResources().getConfiguration().locale.getDisplayCountry(Locale.ENGLISH);
		}

		String countryCode = "";
		// Keys must match the Locale display name exactly after trimming, or the prefix stays
		// empty.
		if (countryHash.containsKey(country.trim())) {
			countryCode = countryHash.get(country.trim());
		}

		StringBuilder phones = null;

		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				cur.getString(cur
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				// HAS_PHONE_NUMBER comes back as a string such as "0" or "1" and is parsed before
				// the comparison.
				if (Integer
						.parseInt(cur.getString(cur
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
					// One phone query per contact that has numbers, filtered by CONTACT_ID; each
					// cursor is closed after its loop.
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
							new String[] { id }, null);
					while (pCur.moveToNext()) {

						pCur.getString(pCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
						String userPhNbr = pCur.getString(pCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
						// Null numbers and numbers of five characters or fewer are skipped.
						if (userPhNbr != null && userPhNbr.length() > 5) {

							userPhNbr = userPhNbr.trim();

							// numbers without an international prefix get the local country code
							if (!userPhNbr.startsWith("+")) {
								if (userPhNbr.startsWith("0")) {
									userPhNbr = userPhNbr.substring(1);
								}
								// With countryCode "+44", "020 1234-567" loses its leading 0,
								// becomes "+4420 1234-567", and after separator removal
								// "+44201234567".
								userPhNbr = countryCode + userPhNbr;
							}
							// Only these separators are removed, after prefixing; other characters
							// such as parentheses stay in the number.
							userPhNbr = userPhNbr.replace("-", "");
							userPhNbr = userPhNbr.replace(" ", "");
							userPhNbr = userPhNbr.replace("_", "");
							userPhNbr = userPhNbr.replace(".", "");
							userPhNbr = userPhNbr.replace(",", "");
							if (phones == null)
								phones = new StringBuilder(userPhNbr.trim());
							else {
								phones.append(",");
								phones.append(userPhNbr.trim());
							}
						}
					}
					pCur.close();
				}
			}
		}
		return phones == null ? "" : phones.toString();

	}

	/**
	 * Fetching is set before the thread starts, so further scroll events do not launch a second
	 * worker. The worker calls DoList, stores the reply's NextToken (null when the key is absent),
	 * picks the result array by mode, drops the user's own ID, marks known contacts and merges the
	 * rows on the UI thread. A failed reply with a message is shown in a dialog; one without a
	 * message calls DoList, which ends the search.
	 */
	void GetNewUsers(final NewContactsListAdapter adapter) {
		if (!Fetching && !finished) {
			Fetching = true;
			new Thread() {
				@Override
				public void run() {
					final RemoteResult rr = DoList();
					if (rr.Success) {
						try {
							JSONObject jsonObj = new JSONObject(rr.ResultMessage);
							if (jsonObj.has("NextToken")) {
								NextToken = jsonObj.optString("NextToken", null);
								// Newlines are stripped and the token URL-encoded, the same as in
								// onCreate.
								NextToken = URLEncoder.encode(NextToken.replace("\n", ""), "UTF-8");
							} else {
								NextToken = null;
							}
							JSONArray arr;
							if (searchType == SEARCH_COMMUNITY) {
								arr = jsonObj.getJSONArray("list");
							} else {
								arr = jsonObj.getJSONArray("Contacts");
							}
							
							SharedPreferences sharedPrefs = getSharedPreferences("cyvanix", MODE_PRIVATE);
							String mUserID = sharedPrefs.getString("UserID", null);
							final ArrayList<Contact> contList = new ArrayList<Contact>();
							for (int i = 0; i < arr.length(); i++) {
								Contact contact = new Contact(arr.optJSONObject(i));
								// Same filtering as showSearch: the signed-in user is left out,
								// and IDs already known locally are marked and disabled.
								if(!contact.ContactID.equals(mUserID)) {
									if(Common.getContactJSON(contact.ContactID, false,getApplicationContext()) != null) {
										contact.isContact = true;
										contact.isEnabled = false;
									}
									contList.add(contact);
								}
							}
							runOnUiThread(new Runnable() {
								public void run() {
									// start and end count the rows add actually kept. If 10
									// results arrive while 21 rows exist and every one is a
									// duplicate, both are 21 and the next page is fetched at once,
									// since the list did not grow and scrolling may not fire the
									// fetch again.
									final int start = adapter.getCount();
									for (Contact contact : contList)
										adapter.add(contact);
									final int end = adapter.getCount();
									// Sorting keeps the NextBunch row at the end after new rows
									// are appended behind it.
									adapter.sort(new ContactComparator());
									// Cleared before the follow-up calls, since GetNewUsers
									// returns without fetching while Fetching is true.
									Fetching = false;
									if (NextToken == null) {
										DoList();
									} else if (start == end) {
										GetNewUsers(adapter);
									}
								}
							});
						} catch (JSONException | UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						if (rr.ResultMessage != null) {
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(SearchContactList.this);
										builder.setMessage(rr.ResultMessage).setCancelable(true)
												.setTitle("Connection Error");
										builder.create().show();
									} catch (Exception e) {
									}
								}
							});
						} else {
							DoList();
						}

					}
					// Runs at the end of the worker thread, which may be before or after the
					// posted Runnable has merged the rows.
					Fetching = false;
				}
			}.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Progress dialogs of tasks tagged TaskType are dismissed on pause and shown again in
		// onResume.
		BackgroundTasks.DismissAllProgressDialogs(this, TaskType);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BackgroundTasks.RedisplayAllProgressDialogs(this, TaskType);
	}
	
	/**
	 * Marks every selected, enabled contact row as having a sent request: deselected, disabled and
	 * given a fixed status, so later bulk actions skip it.
	 */
	public void disableSelectedUsers() {

		for(int i = 0; i < adapter.getCount(); i++) {
			if(adapter.getItemViewType(i) == 0) {
				final Contact contact = adapter.getItem(i);
				if(adapter.isEnabled(i) && contact.selected){
					contact.selected = false;
					contact.isEnabled = false;
					contact.Status ="Contact Request Sent!";
				}
				
			}
			adapter.notifyDataSetChanged();
		}		

	}
	/**
	 * Same marking for the rows whose ID matches, whether or not they were selected or enabled.
	 */
	public void disableSelectedUsers(String ContactID) {
		for(int i = 0; i < adapter.getCount(); i++) {
			if(adapter.getItemViewType(i) == 0) {
				final Contact contact = adapter.getItem(i);
				if(contact.ContactID.equals(ContactID)){
					contact.selected = false;
					contact.isEnabled = false;
					contact.Status ="Contact Request Sent!";
				}
				
			}
			adapter.notifyDataSetChanged();
		}		

	}
	
	private boolean SearchingFacebook = false;
	private boolean enableMultiSelect = false;
	
	/**
	 * Returning true consumes the long press, so no tap event follows it.
	 */
	AdapterView.OnItemLongClickListener listItemLongClickListener = new AdapterView.OnItemLongClickListener() {  
	    @Override  
	    public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {
	    	handleOnClick(adapterView, position);
	    	return true;
	    }  
	};
	AdapterView.OnItemClickListener	listClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> adapterView,
				View v, int position, long id) {
			handleOnClick(adapterView, position);
			
		}		
	};
	
	/**
	 * Ignores the loading marker, null items and rows without JSON such as NoResults. The dialog
	 * offers View Profile unless the row is the signed-in user, and Join Group or Add Contact when
	 * Common.getContactJSON does not know the ID, with IDs ending in "g" looked up as groups. When
	 * no item qualifies, the dialog shows only the title.
	 */
	public void handleOnClick(AdapterView<?> adapterView, int position) {
		if ((adapterView.getAdapter().getItem(position) instanceof NextBunch))
			return;
		final Contact contact = (Contact) adapterView.getAdapter().getItem(position);
		if (contact == null)
			return;
		if(contact.ContactJSON == null)
			return;
		
		String displayname = contact.ContactJSON.optString("FullName", "");
		if (displayname.trim().equals("")) {
			displayname = contact.ContactJSON.optString("DisplayName", "");
		}
		if (displayname.trim().equals("")) {
			displayname = contact.ContactID;
		}
		final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
		builder.setTitle(displayname);
		
		SharedPreferences sharedPrefs = getSharedPreferences("cyvanix", MODE_PRIVATE);
		String mUserID = sharedPrefs.getString("UserID", null);
		ArrayList<String> items = new ArrayList<String>();
		
		if(!contact.ContactID.equals(mUserID))
			items.add(_VIEW_PROFILE);
		
		if (contact.ContactID.endsWith("g")) {
			if(Common.getContactJSON(contact.ContactID, true,getApplicationContext()) == null)
				items.add(_ADD_GROUP);
		} else {
			if(Common.getContactJSON(contact.ContactID, false,getApplicationContext()) == null)
				items.add(_ADD_CONTACT);
		}
		
		final String[] itemsArr = items.toArray(new String[0]);
		
		DialogInterface.OnClickListener menulistener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The clicked index points into itemsArr, which holds the labels in the order
				// shown, so the action is found by comparing labels.
				String selected = itemsArr[item].toString();
				if (selected.equals(_VIEW_PROFILE)) {
					Uri contacturi = Uri.parse("content://mci.cnectd/contacts/0");
					Intent i = new Intent(Intent.ACTION_VIEW, contacturi);
					i.putExtra("ContactID", contact.ContactID);
					i.putExtra("JSON", contact.ContactJSON.toString());
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				} else if (selected.equals(_ADD_CONTACT)) {
					BackgroundTasks.SubmitTask(new AddContactBackgroundTask(contact.ContactID,
							getApplicationContext(), false) {

					}, TaskType, SearchContactList.this);

				} else if (selected.equals(_ADD_GROUP)) {
					// The true flag makes this a group join, unlike the false flag used for
					// contacts.
					BackgroundTasks.SubmitTask(new AddContactBackgroundTask(contact.ContactID,
							getApplicationContext(), true) {

					}, TaskType, SearchContactList.this);
				}
			}
		};
		builder.setItems(itemsArr, menulistener);
		builder.setCancelable(true);
		builder.create().show();
	}
	
}
