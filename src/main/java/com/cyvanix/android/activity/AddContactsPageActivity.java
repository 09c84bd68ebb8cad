/*
 * Shows the add-contact menu as a list of headers and clickable rows, and turns each row tap into
 * a dialog, another activity or a task submitted to BackgroundTasks under one task type. onCreate
 * builds the fixed rows in CustomAddContactAdapter. If the "hasCommunities" preference is set, it
 * then parses the "CommunitiesArr" intent extra and posts one UI-thread runnable per community,
 * which can append a header and a search row. onItemClick dispatches on each row's title resource
 * id, so the adapter's rows and the switch cases must use the same ids. While the activity lives,
 * it also takes location updates and writes formatted coordinates into
 * SearchNearbyBackgroundTask's static GPS fields; onBackPressed and onDestroy stop those updates.
 */
package com.cyvanix.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvanix.android.model.SettingItem;
import com.cyvanix.android.utils.Common;
import com.facebook.android.Facebook;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import mci.cnectd.BackgroundTasks.AddContactBackgroundTask;
import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.BackgroundTasks.SearchContactBackgroundTask;
import mci.cnectd.BackgroundTasks.SearchContactListBackgroundTask;
import mci.cnectd.BackgroundTasks.SearchNearbyBackgroundTask;
import mci.cnectd.R;
import mci.cnectd.facebook.SessionStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddContactsPageActivity extends SherlockActivity implements AdapterView.OnItemClickListener, LocationListener {

	/**
	 * Task type passed with every BackgroundTasks.SubmitTask call made from this activity,
	 * including the one in querySearchable.
	 */
	private static final String TaskType = "Settings";
	/**
	 * View-type codes returned by getItemViewType; NUM_COUNT is what getViewTypeCount reports to
	 * the ListView.
	 */
	public static final int TYPE_HEAD = 0;
	public static final int TYPE_ITEM = 1;
	public static final int TYPE_PROGRESS = 3;
	public static final int NUM_COUNT = 3;

	/**
	 * Labels of the invite dialog; SendInvite's click listener compares the chosen label against
	 * them, so they serve both as display text and as the dispatch key.
	 */
	private static final String VIA_EMAIL = "Via Email";
	private static final String VIA_SMS = "Via SMS";
	private static final String VIA_FACEBOOK = "Via Facebook";
	/**
	 * Read from preferences in onCreate; when it is false, the community block is skipped and only
	 * the fixed rows appear.
	 */
	private boolean hasCommunities = false;
	CustomAddContactAdapter mCustomAdapter;

	/**
	 * Kept so onBackPressed and onDestroy can unregister this listener; if onCreate's location
	 * block fails before assigning it, those removeUpdates calls throw and the exception is
	 * swallowed.
	 */
	protected LocationManager manager;
	/**
	 * Formatter for coordinates in onLocationChanged, configured in onCreate to give plain
	 * decimals without grouping.
	 */
	private DecimalFormat dc;
	private DecimalFormatSymbols dcf;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTheme(R.style.CustomTheme);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Add Contact");
		getSupportActionBar().setIcon(R.drawable.action_add_person);

		this.setContentView(R.layout.activity_setting);
		ListView lv = (ListView) this.findViewById(R.id.setting_list);

		// The "hasCommunities" flag in the "cyvanix" preferences decides whether community rows are
		// appended below the fixed entries.
		SharedPreferences settings = this.getSharedPreferences("cyvanix", Activity.MODE_PRIVATE);
		hasCommunities = settings.getBoolean("hasCommunities", false);

		// The adapter fills its fixed rows in its constructor, so the list is complete before any
		// community rows are added.
		mCustomAdapter = new CustomAddContactAdapter(hasCommunities);
		lv.setAdapter(mCustomAdapter);
		lv.setOnItemClickListener(this);

		if (hasCommunities) {
			try {
				// The extra holds an array of objects, each with a "community" object and a
				// "permissions" int array; a missing extra or bad JSON throws, is caught below and
				// leaves only the fixed rows.
				JSONArray arr = new JSONArray(getIntent().getStringExtra("CommunitiesArr"));
				if (arr != null) {
					for (int i = 0; i < arr.length(); i++) {
						JSONObject commObj = arr.optJSONObject(i);
						if (commObj != null) {
							final JSONObject comm = commObj.optJSONObject("community");
							final JSONArray perms = commObj.optJSONArray("permissions");
							if (comm != null) {
								// Permissions are copied into an Integer list so that contains(6)
								// in the runnable can test membership; the finals let the runnable
								// see this iteration's values.
								final ArrayList<Integer> permArr = new ArrayList<Integer>();
								for (int j = 0; j < perms.length(); j++) {
									permArr.add(perms.optInt(j));
								}
								// Row changes and notify calls stay on the UI thread that owns the
								// ListView; called from onCreate, runOnUiThread runs the runnable
								// at once because this is already the UI thread.
								this.runOnUiThread(new Runnable(){
									public void run(){
										// drop a trailing progress row before appending community entries
										if (!mCustomAdapter.addContactMenuList.isEmpty()) {
											// Only the last row is checked, so at most one
											// progress row is removed per community.
											SettingItem last = mCustomAdapter.addContactMenuList.get(mCustomAdapter.addContactMenuList.size() - 1);
											if (last.kind == SettingItem.KIND_PROGRESS) {
												mCustomAdapter.addContactMenuList.remove(last);
											}
										}

										// Only communities whose permissions contain 6 get rows: a
										// header showing CommunityName as a string title, then a
										// search row carrying CommunityID for onItemClick. For
										// example, permissions [2, 6] add two rows, and [2] adds
										// none.
										if (permArr.contains(6)) {
											mCustomAdapter.addContactMenuList.add(new SettingItem(comm.optString("CommunityName")));
											SettingItem community = new SettingItem(R.drawable.search, R.string.label_search_using_community);
											community.communityID = comm.optInt("CommunityID");
											mCustomAdapter.addContactMenuList.add(community);

										}

										// Both notifications are sent so the ListView drops its
										// cached rows and re-reads the count.
										mCustomAdapter.notifyDataSetInvalidated();
										mCustomAdapter.notifyDataSetChanged();   
									}
								});
							}
						}
					}
				}

			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

		// No grouping and up to 10 fraction digits, so a latitude of 51.50742 is formatted as
		// "51.50742" with no thousands separators or rounding to three places.
		dc = new DecimalFormat();
		dc.setGroupingUsed(false);
		dc.setMaximumFractionDigits(10);
		dc.setMaximumIntegerDigits(100);
		// getDecimalFormatSymbols returns a copy, so the modified symbols must be set back; this
		// forces '.' as the separator whatever the device locale.
		dcf = dc.getDecimalFormatSymbols();
		dcf.setDecimalSeparator('.');
		dc.setDecimalFormatSymbols(dcf);

		try {
			manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

			Criteria criteria = new Criteria();
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_HIGH);
			criteria.setSpeedRequired(false);
			criteria.setAccuracy(Criteria.ACCURACY_FINE);

			// getBestProvider with enabledOnly false may name a disabled provider; updates are
			// then requested at most every 1000 ms or 500 m of movement, and any failure is
			// printed while the activity carries on without location.
			String bestProvider = manager.getBestProvider(new Criteria(),false);
			manager.requestLocationUpdates(bestProvider, 1000, 500, this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops location updates before leaving; the exception is ignored so that a null manager
	 * cannot block going back.
	 */
	public void onBackPressed() {
		try {
			manager.removeUpdates(this);
		}
		catch (Exception e) { 

		}
		super.onBackPressed();
	}

	/**
	 * Also stops updates when the activity ends by other routes, such as finish() from the home
	 * button.
	 */
	protected void onDestroy() {
		try {
			manager.removeUpdates(this);
		}
		catch (Exception e) {

		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Refreshes the list each time the activity returns to the foreground.
	 */
	protected void onResume() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCustomAdapter.notifyDataSetChanged();
			}
		});
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("SettingActivity", "menu item click!");
		int id = item.getItemId();
		switch (id) {
			// The action-bar up icon, enabled in onCreate, closes the activity.
			case android.R.id.home: {
				finish();
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only TYPE_ITEM rows act on clicks; isEnabled also disables header and progress rows.
		if (mCustomAdapter.getItemViewType(position) == TYPE_ITEM) {
			SettingItem item = mCustomAdapter.getItem(position);
			if (item != null) {
				// Dispatch is by the row's title resource id, and an id with no case shows a toast
				// with its title. Community search rows all share one title id and are told apart
				// by communityID.
				switch (item.title) {
					case R.string.label_help: {
						this.HelpMenu();
						break;
					}
					case R.string.label_about: {
						this.AboutMenu();
						break;
					}
					case R.string.label_add_using_id: {
						this.AddContactUsingID();
						break;
					}
					case R.string.label_search_using_name: {
						this.SearchContact();
						break;
					}
					case R.string.label_add_friends_from_contact_list: {
						BackgroundTasks.SubmitTask(new SearchContactListBackgroundTask(getApplicationContext()), TaskType, this);
						break;
					} case R.string.label_add_facebook_friends: {
						Intent intent = new Intent(this, FBActivity.class);
						// NEW_TASK together with CLEAR_TASK makes FBActivity start in a cleared
						// task, so activities already in that task are finished first.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra(FBActivity.FBActionLabel, FBActivity.FRIEND_SEARCH);
						startActivity(intent);
						break;
					} case R.string.label_find_nearby: {
						BackgroundTasks.SubmitTask(new SearchNearbyBackgroundTask(this), TaskType, this);
						break;
					} case R.string.label_find_trending: {
						// The numbers passed to SearchUsersBackgroundTask select the kind of
						// search; the community search also passes the tapped row's communityID.
						BackgroundTasks.SubmitTask(new SearchUsersBackgroundTask(3, this), TaskType, this);
						break;
					} case R.string.label_recently_joined: {
						BackgroundTasks.SubmitTask(new SearchUsersBackgroundTask(4, this), TaskType, this);
						break;
					} case R.string.label_search_using_community: {
						BackgroundTasks.SubmitTask(new SearchUsersBackgroundTask(6, this, item.communityID), TaskType, this);
						break;
					} default: {
						Toast.makeText(this, "Unknown item click :" + getResources().getString(item.title), Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}
		}
	}

	public void AboutMenu() {
		HoloAlertDialogBuilder alertDialogBuilder = new HoloAlertDialogBuilder(this);
		alertDialogBuilder.setTitle("About Cyvanix");
		// Each build part strips "$LastChangedRevision:", spaces and "$" from a keyword string and
		// keeps only the number, so the build reads as three numbers joined by dots.
		alertDialogBuilder.setMessage("Cyvanix Chat\n\nVersion: 3.5.1\nBuild: "
				+ "$LastChangedRevision: 691 $".replace("$LastChangedRevision:", "").replace(" ", "").replace("$", "")
				+ "."
				+ "$LastChangedRevision: 691 $".replace("$LastChangedRevision:", "").replace(" ", "").replace("$", "")
				+ "."
				+ "$LastChangedRevision: 820 $".replace("$LastChangedRevision:", "").replace(" ", "").replace("$", ""));
		alertDialogBuilder.create().show();

	}

	public void HelpMenu() {
		Intent mywebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/faq.html"));
		startActivity(mywebIntent);
	}

	/**
	 * UserID is read from preferences once and captured for the email and SMS texts; it is null if
	 * it was never stored.
	 */
	public void SendInvite() {

		SharedPreferences settings = getSharedPreferences("cyvanix", Activity.MODE_PRIVATE);
		final String UserID = settings.getString("UserID", null);
		HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
		builder.setTitle("Send Invite");
		ArrayList<String> menuItems = new ArrayList<String>();
		final String[] itemsArr;
		menuItems.add(VIA_EMAIL);
		menuItems.add(VIA_SMS);
		menuItems.add(VIA_FACEBOOK);

		// The array order matches the dialog rows, so itemsArr[which] gives the tapped label.
		itemsArr = menuItems.toArray(new String[menuItems.size()]);
		DialogInterface.OnClickListener menuListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				String selected = itemsArr[which];
				if (selected.equals(VIA_EMAIL)) {
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/html");
					i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
					i.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_body, UserID));
					i.putExtra(Intent.EXTRA_BCC, new String[] { "invites@mail.example" });
					startActivity(Intent.createChooser(i, "Send Email Invite..."));
				} else if (selected.equals(VIA_FACEBOOK)) {
					SharedPreferences settings = getSharedPreferences("cyvanix", Activity.MODE_PRIVATE);
					String fbAppID = settings.getString("FacebookApplicationID", "YOUR_FACEBOOK_APP_ID");
					Facebook facebook = new Facebook(fbAppID);
					// A session restored by SessionStore opens the friend-invite screen; otherwise
					// a dialog asks the user to connect the profile first.
					if (SessionStore.restore(facebook, getApplicationContext()))
						startActivity(new Intent("mci.cnectd.LISTINVITEFACEBOOKFRIENDS"));
					else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(AddContactsPageActivity.this);
									builder.setMessage("You have not connected your profile with facebook. Please go to your profile and click connect to facebook to login.").setCancelable(true).setTitle("Facebook Error");
									AlertDialog alertdialog = builder.create();
									alertdialog.show();
								} catch (Exception e) { }

							}
						});
					}
				} else if (selected.equals(VIA_SMS)) {
					try {
						// The SMS app is reached through its MIME type; if no activity handles it,
						// ActivityNotFoundException leads to a dialog that suggests email instead.
						Intent sendIntent = new Intent(Intent.ACTION_VIEW);
						sendIntent.putExtra("sms_body", "I am using Cyvanix Messenger on my phone to chat with my contacts. Get it from http://download.example. Add my Cyvanix ID " + UserID + " to chat.");
						sendIntent.setType("vnd.android-dir/mms-sms");
						startActivity(sendIntent);
					} catch (ActivityNotFoundException e) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(AddContactsPageActivity.this);
									builder.setMessage("Your device does not seem to be capable of sending SMS's. Please try using the email option.").setCancelable(true).setTitle("SMS Error");
									AlertDialog alertdialog = builder.create();
									alertdialog.show();
								} catch (Exception e) { }

							}
						});
					}
				}
			}
		};

		builder.setItems(itemsArr, menuListener);
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();

	}

	public void AddContactUsingID() {

		HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
		LayoutInflater inflater = this.getLayoutInflater();
		// Shares the addcontactdialog layout with SearchContact; here the button is relabelled
		// "Add" and the entered text is passed to AddContactBackgroundTask as it is.
		View view = inflater.inflate(R.layout.addcontactdialog, null);
		builder.setView(view);
		builder.setTitle("Add Contact");
		final Button AddContactButton = (Button) view.findViewById(R.id.addcontactbutton);
		AddContactButton.setText("Add");
		final AlertDialog addcontactdialog = builder.create();

		AddContactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//get the edit text
				final EditText ContactIDEditText = (EditText) addcontactdialog.findViewById(R.id.edittext);
				//hide keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ContactIDEditText.getWindowToken(), 0);

				// A dismiss error is only logged, and the task is still submitted.
				try {
					addcontactdialog.dismiss();
				} catch (Exception e1) {
					Log.e("cyvanix", e1.toString() + "|" + e1.getMessage());
				}

				BackgroundTasks.SubmitTask(new AddContactBackgroundTask(ContactIDEditText.getText().toString(), getApplicationContext(), false), TaskType, AddContactsPageActivity.this);
			}
		});

		addcontactdialog.show();

	}

	/**
	 * A blank or whitespace-only term shows an error dialog and leaves the search dialog open; any
	 * other term dismisses it and submits SearchContactBackgroundTask with the untrimmed text.
	 */
	public void SearchContact() {

		HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
		LayoutInflater inflater = this.getLayoutInflater();
		View addcontactdialog = inflater.inflate(R.layout.addcontactdialog, null);
		builder.setView(addcontactdialog);
		builder.setTitle("Search For Contact");
		final Dialog dialog = builder.create();

		final EditText ContactIDEditText = (EditText) addcontactdialog.findViewById(R.id.edittext);
		ContactIDEditText.setHint("Enter Name");
		final Button AddContactButton = (Button) addcontactdialog.findViewById(R.id.addcontactbutton);
		AddContactButton.setText("Search");

		AddContactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//hide keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ContactIDEditText.getWindowToken(), 0);

				//make sure user does not enter empty strings
				if (ContactIDEditText.getText().toString().trim().equals("")) {
					try {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(AddContactsPageActivity.this);
								builder.setMessage("Please enter a valid search term!").setCancelable(true).setTitle("Search Error");
								AlertDialog alertdialog = builder.create();
								alertdialog.show();
							}
						});
					} catch (Exception e2) { }
				}
				else {

					try {
						dialog.dismiss();
					} catch (Exception e2) {
						Log.e("cyvanix", e2.toString() + "|" + e2.getMessage());
					}

					BackgroundTasks.SubmitTask(new SearchContactBackgroundTask(ContactIDEditText.getText().toString(), getApplicationContext(), false, false), TaskType, AddContactsPageActivity.this);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Only the Enable button submits EnableSearchableBackgroundTask(true). The dialog is shown
	 * through the given activity's runOnUiThread, so a call from another thread still shows it on
	 * the UI thread, and a failure to show is swallowed.
	 */
	public void querySearchable(final Activity activity) {
		final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
		builder.setMessage("You have not enabled the find-friends option in your profile. " +
				"If you enable this you will be findable by other users. " +
				"Would you like to enable this option?").setCancelable(true).setTitle("Find Friends");

		builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BackgroundTasks.SubmitTask(new EnableSearchableBackgroundTask(true, AddContactsPageActivity.this), TaskType, AddContactsPageActivity.this);
			}
		});

		builder.setNegativeButton("Do Not Enable", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Not doing anything, Do Not Enable option is implicit
			}
		});

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					builder.create().show();
				} catch (Exception e) { }
			}
		});

	}

	/**
	 * Rows are headers (KIND_HEAD, or null past the end), progress rows (KIND_PROGRESS) or clickable
	 * items. List order is display order, and community rows are appended after the fixed entries.
	 */
	private class CustomAddContactAdapter extends BaseAdapter {

		/**
		 * Shared with onCreate's runnables, which append and remove rows directly; changes should
		 * stay on the UI thread and be followed by notify calls.
		 */
		private ArrayList<SettingItem> addContactMenuList = new ArrayList<SettingItem>();

		public CustomAddContactAdapter(boolean hasCommunities) {

			addContactMenuList.add(new SettingItem(R.string.label_add_friends));
			addContactMenuList.add(new SettingItem(R.drawable.add_contact_using_id, R.string.label_add_using_id));
			addContactMenuList.add(new SettingItem(R.drawable.search, R.string.label_search_using_name));
			// The contact-list row is left out when os.name is "qnx" (case-insensitive);
			// onItemClick needs no change, since it matches rows by title id.
			if (!"qnx".equalsIgnoreCase(System.getProperty("os.name"))) {
				addContactMenuList.add(new SettingItem(R.drawable.address_book, R.string.label_add_friends_from_contact_list));
			}
			addContactMenuList.add(new SettingItem(R.drawable.fb_icon, R.string.label_add_facebook_friends));

			// Second section header; each header's rows follow it in list order.
			addContactMenuList.add(new SettingItem(R.string.label_meet_new_ppl));
			addContactMenuList.add(new SettingItem(R.drawable.location, R.string.label_find_nearby));
			addContactMenuList.add(new SettingItem(R.drawable.trending, R.string.label_find_trending));
			addContactMenuList.add(new SettingItem(R.drawable.create_group, R.string.label_recently_joined));

		}

		@Override
		public int getCount() {
			return addContactMenuList.size();
		}

		@Override
		public int getItemViewType(int position) {
			// A null item, meaning a position past the end, is treated as a header, so that
			// position is neither clickable nor enabled.
			SettingItem s = getItem(position);
			if (s == null || s.kind == SettingItem.KIND_HEAD) {
				return TYPE_HEAD;
			}
			else if (s.kind == SettingItem.KIND_PROGRESS) {
				return TYPE_PROGRESS;
			}
			return TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return NUM_COUNT;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// False because header and progress rows must not be selectable; isEnabled decides for
			// each row.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) == TYPE_ITEM;
		}

		@Override
		public SettingItem getItem(int position) {
			// Positions at or past the end return null instead of throwing.
			if (position >= addContactMenuList.size()) return null;
			return addContactMenuList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;
			int type = getItemViewType(position);
			SettingItem si = getItem(position);
			// A null item gets an empty View.
			if (si == null) {
				convertView = new View(AddContactsPageActivity.this);
				view = convertView;
			}
			else {
				switch (type) {
					case TYPE_HEAD: {
						// The ListView reuses convertView only for rows of the same view type, so
						// a recycled view here already has the header layout.
						if (convertView == null) {
							convertView = AddContactsPageActivity.this.getLayoutInflater().inflate(R.layout.item_addcontact_head, null);
						}
						TextView headerTitle = (TextView) convertView.findViewById(R.id.setting_header);
						// Community headers carry a string title with title set to -1, while fixed
						// headers use a string resource id.
						if (si.title == -1 && si.titleString != null) {
							headerTitle.setText(si.titleString);
						}
						else {
							headerTitle.setText(si.title);
						}
						headerTitle.setTypeface(Common.getBlackRobotoTypeface(AddContactsPageActivity.this), Typeface.BOLD);
						view = convertView;

					}
					break;
					case TYPE_ITEM: {
						if (convertView == null) {
							convertView = AddContactsPageActivity.this.getLayoutInflater().inflate(R.layout.item_addcontact, null);
						}
						ImageView itemImg = (ImageView) convertView.findViewById(R.id.setting_img);
						TextView itemTitle = (TextView) convertView.findViewById(R.id.setting_label);
						TextView itemSubTitle = (TextView) convertView.findViewById(R.id.setting_label_sub);
						itemImg.setImageResource(si.drawableRec);
						itemTitle.setText(si.title);

						// Subtitle precedence is: subtitleText if set, shown in red when expired;
						// otherwise a subTitle of -1 hides the line; otherwise subTitle is used as
						// a resource id.
						if (si.subtitleText != null) {
							itemSubTitle.setVisibility(View.VISIBLE);
							itemSubTitle.setText(si.subtitleText);
							if (si.expired)
								itemSubTitle.setTextColor(Color.RED);
						} else if (si.subTitle == -1)
							itemSubTitle.setVisibility(View.GONE);
						else {
							itemSubTitle.setVisibility(View.VISIBLE);
							itemSubTitle.setText(si.subTitle);
						}
						view = convertView;
					}
					break;
					case TYPE_PROGRESS: {
						if (convertView == null) {
							LayoutInflater inflater = AddContactsPageActivity.this.getLayoutInflater();
							// Inflating with parent and attachToRoot false keeps the row layout's
							// params without adding the view to the list.
							convertView = inflater.inflate(R.layout.listloading, parent, false);
						}

						view = convertView;
					}
					break;
				}
			}

			return view;
		}

	}

	/**
	 * Status and provider changes are ignored; only onLocationChanged acts on location.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(Location location) {

		// These are static fields, so the latest fix is shared with any nearby search, including
		// searches started after this activity ends.
		SearchNearbyBackgroundTask.GPS_lat = dc.format(location.getLatitude());
		SearchNearbyBackgroundTask.GPS_long = dc.format(location.getLongitude());

	}

}
