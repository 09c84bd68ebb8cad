/*
 * Lets the user set app-wide notification behaviour and choose which contacts play sounds, with
 * all of it stored in the "cyvanix" shared preferences. onCreate wires the vibrate and wake-up
 * toggle buttons and two ringtone-picker buttons, whose picks return through onActivityResult, and
 * then calls showContacts. showContacts binds the global sound checkbox, fills the list through
 * GetNewUsers from the contacts provider and sorts it with ContactComparator. Per-contact muting
 * is held in curDisabled, a comma-wrapped ID string: GetNewUsers loads it, each row's checkbox
 * listener edits and rewrites it, and the global toggle resets it.
 */
package mci.cnectd.ContactList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Comparator;

import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.R;
import mci.cnectd.db.CyvanixDataProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifsAndSoundsContactList extends Activity {
	private static final String TAG = "cyvanix";
	/**
	 * Key under which BackgroundTasks dismisses this screen's progress dialogs in onPause and
	 * redisplays them in onResume.
	 */
	static final String TaskType = "FacebookContactList";
	private Button globalnotiftoggle;
	private Button globalwakeuptoggle;
	private CheckBox gstoggle;
	private ListView theList;
	NewContactsListAdapter contactsAdapter;
	/**
	 * Comma-wrapped list of contact IDs whose sounds are off, e.g. ",a,b,". It starts as "," and
	 * is reset to "," so that every ID can be matched as ",id,".
	 */
	protected String curDisabled;
	boolean notCyvanixFetching = true;
	boolean hasLoading = false;
	protected int contactsAdded;

	/**
	 * Hands nothing to the next instance on a configuration change: the adapter is an inner class
	 * of this activity, and its rows' listeners would go on using this instance's disabled list.
	 * The next instance queries the contacts again; every change is already stored.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return null;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.CustomTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactlist_sounds);
		// This is always null here, because onRetainNonConfigurationInstance returns null, so
		// showContacts builds and loads a new adapter.
		contactsAdapter = (NewContactsListAdapter) getLastNonConfigurationInstance();

		gstoggle = (CheckBox) findViewById(R.id.gstogglebutton);

		globalnotiftoggle = (Button) findViewById(R.id.globalnotiftoggle);
		SharedPreferences settings = getSharedPreferences("cyvanix", MODE_PRIVATE);
		boolean vibrateOff = settings.getBoolean("GlobalVibrateOff", false);
		// The label names what the next press does: while vibrate is off, the button offers to
		// turn it on.
		globalnotiftoggle.setText((vibrateOff ? "Turn vibrate ON"
				: "Turn Vibrate OFF"));
		globalnotiftoggle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences("cyvanix", MODE_PRIVATE);
				// The stored flag is read again on every press and flipped, rather than cached in
				// a field.
				boolean vibrateOff = !settings.getBoolean("GlobalVibrateOff",
						false);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("GlobalVibrateOff", vibrateOff);
				globalnotiftoggle.setText((vibrateOff ? "Turn vibrate ON"
						: "Turn Vibrate OFF"));
				editor.commit();
			}
		});

		boolean wakeup = settings.getBoolean("WakeOnMessage", false);
		globalwakeuptoggle = (Button) findViewById(R.id.globalwakeuptoggle);
		globalwakeuptoggle.setText((wakeup ? "Don't Wake up on new Messages"
				: "Wake up on new Messages"));
		globalwakeuptoggle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences("cyvanix", MODE_PRIVATE);
				boolean getWake = !settings.getBoolean("WakeOnMessage", false);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("WakeOnMessage", getWake);
				globalwakeuptoggle
						.setText((getWake ? "Don't Wake up on new Messages"
								: "Wake up on new Messages"));
				editor.commit();
			}
		});

		Button customNotifSound = (Button) findViewById(R.id.customnotifsound);
		customNotifSound.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(
						RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
						RingtoneManager.TYPE_NOTIFICATION);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
						"Select Tone");

				SharedPreferences settings = getSharedPreferences("cyvanix", MODE_PRIVATE);
				try
				{
					// A stored, non-empty URI preselects that tone in the picker. Otherwise, or if
					// reading the setting fails, the picker opens with nothing preselected.
					if(settings.contains("CustomNotifSound") && settings.getString("CustomNotifSound", "").length()>0){
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
								Uri.parse(settings.getString("CustomNotifSound", null)));
					}
					else{
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
								(Parcelable)null);
					}
				}catch (Exception e)
				{
					e.printStackTrace();
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
							(Parcelable)null);
				}
				// Request code 5 sends the picked tone to CustomNotifSound in onActivityResult;
				// code 6 below sends it to CustomMessageSound.
				startActivityForResult(intent, 5);
			}
		});
		Button customMessageSound = (Button) findViewById(R.id.custommessagesound);
		customMessageSound.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(
						RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
						RingtoneManager.TYPE_NOTIFICATION);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
						"Select Tone");

				SharedPreferences settings = getSharedPreferences("cyvanix", MODE_PRIVATE);
				try
				{
					if(settings.contains("CustomMessageSound") && settings.getString("CustomMessageSound", "").length()>0){
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
								Uri.parse(settings.getString("CustomMessageSound", null)));
					}
					else{
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
								(Parcelable)null);
					}
				}catch (Exception e)
				{
					e.printStackTrace();
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
							(Parcelable)null);
				}
				startActivityForResult(intent, 6);
			}
		});
		showContacts();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from one of the two pickers changes anything, so a cancelled picker
		// leaves the stored sound as it was.
		if (resultCode == RESULT_OK && requestCode == 5) {
			Uri uri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				SharedPreferences settings = getSharedPreferences("cyvanix", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("CustomNotifSound", uri.toString());
				editor.commit();
			} else {
				// A null picked URI, which is the picker's silent choice, removes the key so that
				// the next picker opens with nothing preselected.
				SharedPreferences settings = getSharedPreferences("cyvanix", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("CustomNotifSound");
				editor.commit();
			}
		} else if (resultCode == RESULT_OK && requestCode == 6) {
			Uri uri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				SharedPreferences settings = getSharedPreferences("cyvanix", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("CustomMessageSound", uri.toString());
				editor.commit();
			} else {
				SharedPreferences settings = getSharedPreferences("cyvanix", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("CustomMessageSound");
				editor.commit();
			}
		}
	}

	void showContacts() {
		theList = (ListView) findViewById(R.id.list);

		SharedPreferences settings = getSharedPreferences("cyvanix", MODE_PRIVATE);
		// gstoggled is true when global sound is on, and the contact list is shown only in that
		// case.
		boolean gstoggled = !settings.getBoolean("GlobalSoundOff", false);
		if (!gstoggled) {
			gstoggle.setChecked(false);
			theList.setVisibility(ListView.GONE);
		} else {
			gstoggle.setChecked(true);
			theList.setVisibility(ListView.VISIBLE);
		}
		// The listener is attached after setChecked above, so restoring the saved state does not
		// write it back.
		gstoggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences settings = getSharedPreferences(
								"cyvanix", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						if (isChecked) {
							editor.putBoolean("GlobalSoundOff", false);
							NotifsAndSoundsContactList.this
									.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											boolean hasupdate = false;
											// Turning sound back on unmutes every contact: each
											// unchecked row is checked, and the stored disabled
											// list is reset to ",".
											for (int i = 0; i < contactsAdapter
													.getCount(); i++) {
												FBContact fb = contactsAdapter
														.getItem(i);
												if (!fb.checked) {
													fb.checked = true;
													hasupdate = true;
												}
											}
											if (hasupdate) {
												curDisabled = ",";
												SharedPreferences settings = getSharedPreferences(
														"cyvanix", MODE_PRIVATE);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.putString(
														"UsersWithDisabledSounds",
														curDisabled);
												editor.commit();
												// Setting the adapter again redraws the rows so that
												// their checkboxes show the new checked values.
												theList.setAdapter(contactsAdapter);
											}
											theList.setVisibility(ListView.VISIBLE);
										}
									});
						} else {
							// Turning global sound off only hides the list. Each contact's muted
							// state is kept for when sound is turned back on.
							editor.putBoolean("GlobalSoundOff", true);
							NotifsAndSoundsContactList.this
									.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											theList.setVisibility(ListView.GONE);
										}
									});
						}
						editor.commit();
					}
				});

		// GetNewUsers adds rows directly to the adapter that is already attached to the list.
		if (contactsAdapter == null) {
			contactsAdapter = new NewContactsListAdapter(this, 0);
			theList.setAdapter(contactsAdapter);
			GetNewUsers(contactsAdapter, true);
		} else {
			theList.setAdapter(contactsAdapter);
		}
		theList.setTextFilterEnabled(true);
		theList.setClickable(false);
		theList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FBContact currContact = contactsAdapter.getItem(position);
				// Placeholder rows have no checkbox to toggle. Toggling a row's checkbox fires the
				// listener set in getView, which updates curDisabled and saves it.
				if (!((currContact instanceof NoneFound) || (currContact instanceof LoadingStatic))) {
					CheckBox check = (CheckBox) view
							.findViewById(R.id.fbchecked);
					check.setChecked(!currContact.checked);
				}
			}
		});
	}

	void GetNewUsers(NewContactsListAdapter adapter, boolean ShowNotCyvanix) {
		hasLoading = false;
		SharedPreferences settings = getSharedPreferences("cyvanix", MODE_PRIVATE);
		// The signed-in user's own contact is left out of the list by comparing each row against
		// this ID.
		String mUserID = settings.getString("UserID", null);
		// The disabled list is reloaded from storage. With nothing stored it is ",", so every
		// contact starts checked.
		curDisabled = settings.getString("UsersWithDisabledSounds", ",");
		Cursor cursor = getContentResolver().query(
				CyvanixDataProvider.CONTACTS_URI, new String[] { "ContactID",
						"DisplayName", "ContactJSON" }, null, null,
				"ContactID");
		// Rows arrive ordered by ContactID; the sort at the end reorders them by display name.
		while (cursor.moveToNext()) {
			if (!cursor.getString(0).equals(mUserID)) {
				JSONObject js;
				try {
					js = new JSONObject(cursor.getString(2));
					FBContact fb = new FBContact(cursor.getString(0),
							cursor.getString(1), js);
					// Matching ",id," rather than the bare id keeps ID 12 from matching inside
					// ",312,".
					if (!curDisabled.contains("," + fb.cyvanixID + ",")) {
						fb.checked = true;
					} else {
						fb.checked = false;
					}
					adapter.add(fb);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i(TAG, e.toString());
					Log.i(TAG, e.getMessage());

				}
			}
		}
		cursor.close();
		// For example, contacts named Bob and Al end up in the order Al, Bob.
		adapter.sort(new ContactComparator());

	}

	/**
	 * Adapter over FBContact rows with three layouts, one for each row kind. Each row's checkbox
	 * listener writes straight to curDisabled and to preferences.
	 */
	class NewContactsListAdapter extends ArrayAdapter<FBContact>
			implements Filterable {
		private LayoutInflater mInflater;
		private Filter mFilter;
		private NewContactsListAdapter adaptor = this;

		@Override
		public void add(FBContact object) {
			super.add(object);
		}

		public NewContactsListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getViewTypeCount() {
			// This must stay above every value that getItemViewType returns, so that recycled
			// views are reused only for rows with the same layout.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// Returns 1 for LoadingStatic, 2 for NoneFound and 0 for every other row, matching the
			// three layouts chosen in getView.
			return (getItem(position) instanceof LoadingStatic) ? 1 : getItem(
					position) instanceof NoneFound ? 2 : 0;
		}

		/**
		 * Populate new items in the list. Before a view is returned to be
		 * displayed, it has to be set up with the appropriate text labels,
		 * buttons, etc.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final FBContact contact = getItem(position);
			View view;
			if (contact instanceof NoneFound) {
				view = (convertView == null) ? mInflater.inflate(
						R.layout.listempty, parent, false) : convertView;

			} else if (contact instanceof LoadingStatic) {
				view = (convertView == null) ? mInflater.inflate(
						R.layout.listloading, parent, false) : convertView;
			} else {
				view = (convertView == null) ? mInflater
						.inflate(
								R.layout.contactlist_item_facebook_single_line_no_image,
								parent, false) : convertView;

				if (contact instanceof GlobalSounds) {
					final TextView tv1 = (TextView) view
							.findViewById(R.id.fblistname);
					tv1.setText(contact.toString());
					CheckBox check = (CheckBox) view
							.findViewById(R.id.fbchecked);
					// Clearing the old listener before setChecked stops a recycled view's previous
					// listener from firing and changing another contact's state or stored setting.
					check.setOnCheckedChangeListener(null);
					check.setChecked(contact.checked);
					check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							SharedPreferences settings = getSharedPreferences(
									"cyvanix", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							if (isChecked) {
								editor.putBoolean("GlobalSoundOff", false);
							} else
								editor.putBoolean("GlobalSoundOff", true);

							// The GlobalSounds row writes the same GlobalSoundOff flag as the
							// checkbox at the top of the screen.
							contact.checked = isChecked;

							editor.commit();
						}
					});
					check.setFocusable(false);
				} else if (contact.ContactJSON != null) {
					// The shown name falls back in order: displayName, then the JSON DisplayName,
					// then FullName, then the contact ID when the others are blank.
					String shownName = contact.displayName;
					if (shownName == null)
						shownName = contact.ContactJSON
								.optString("DisplayName", "");
					if (shownName.trim().equals(""))
						shownName = contact.ContactJSON.optString("FullName", "");
					if (shownName.trim().equals(""))
						shownName = contact.cyvanixID;
					final TextView tv1 = (TextView) view
							.findViewById(R.id.fblistname);
					tv1.setText(shownName);
					CheckBox check = (CheckBox) view
							.findViewById(R.id.fbchecked);
					check.setOnCheckedChangeListener(null);
					check.setChecked(contact.checked);
					check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							// curDisabled is a comma-delimited list of IDs, e.g. ",id1,id2,"
							if (curDisabled.contains("," + contact.cyvanixID + ",")) {
								// This toggles membership instead of following isChecked. Toggling
								// a in ",a,b," gives ",b,", and toggling c gives ",a,b,c,".
								curDisabled = curDisabled.replace(
										"," + contact.cyvanixID + ",", ",");
							} else
								curDisabled += contact.cyvanixID + ",";

							// The in-memory flag is kept in step, so a redrawn row shows the same
							// state that was saved.
							contact.checked = isChecked;
							SharedPreferences settings = getSharedPreferences(
									"cyvanix", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("UsersWithDisabledSounds",
									curDisabled);
							editor.commit();
						}

					});
					// The checkbox is not focusable, so the list row itself can still take clicks
					// and reach onItemClick.
					check.setFocusable(false);
				}
			}
			return view;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Progress dialogs filed under TaskType are dismissed here and redisplayed in onResume.
		BackgroundTasks.DismissAllProgressDialogs(this, TaskType);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BackgroundTasks.RedisplayAllProgressDialogs(this, TaskType);
	}

	/**
	 * Orders GlobalSounds first, then contacts by displayName, then LoadingStatic, with NoneFound
	 * last. For example, [NoneFound, Bob, GlobalSounds, Al] sorts to [GlobalSounds, Al, Bob,
	 * NoneFound].
	 */
	class ContactComparator implements Comparator<FBContact> {

		@Override
		public int compare(FBContact object1, FBContact object2) {
			int i = 1;
			if (!(object1 instanceof NoneFound)) {
				if (object2 instanceof NoneFound)
					i = -1;
				else if (object1 instanceof GlobalSounds) {
					i = -1;
				} else if (object2 instanceof GlobalSounds
						|| (object1 instanceof LoadingStatic)) {
					i = 1;
				} else if ((object2 instanceof LoadingStatic)) {
					i = -1;
				} else
					i = object1.displayName.compareTo(object2.displayName);
			} else {
				i = 1;
			}

			return i;
		}
	}

	/**
	 * One list row, holding the contact's ID, its parsed JSON, the name shown and whether its
	 * sounds are on.
	 */
	class FBContact {
		String cyvanixID;
		JSONObject ContactJSON;
		String displayName;
		public boolean checked = false;

		public FBContact(String ContactID, String DisplayName,
				JSONObject ContactJSON) {
			this.cyvanixID = ContactID;
			this.ContactJSON = ContactJSON;
			this.displayName = DisplayName;
			// A missing or blank name falls back to the JSON DisplayName, and then to the contact
			// ID.
			if (this.displayName == null
					|| this.displayName.trim().equals(""))
				this.displayName = ContactJSON.optString("DisplayName",
						ContactID);
		}

		public String toString() {
			return displayName;
		}

	}

	/**
	 * Placeholder row that getView draws with the listempty layout and that ContactComparator
	 * sorts last.
	 */
	class NoneFound extends FBContact {
		public NoneFound() {
			super(null, null, null);
		}

		public String toString() {
			return "None Found";
		}
	}

	/**
	 * Row whose checkbox, set up in getView, writes GlobalSoundOff; ContactComparator sorts it
	 * first.
	 */
	class GlobalSounds extends FBContact {
		public GlobalSounds() {
			super(null, null, null);
		}

		public String toString() {
			return "Global Sounds";
		}
	}

	/**
	 * Placeholder row that getView draws with the listloading layout and that ContactComparator
	 * sorts after the contacts.
	 */
	class LoadingStatic extends FBContact {
		public LoadingStatic() {
			super(null, null, null);
		}

		public String toString() {
			return "Loading";
		}
	}

}
