/*
 * Shows the signed-in user's licences, read as a JSON array string from the launching intent's
 * "json" extra, in a ListView whose first row is a fixed explanatory text and whose other rows are
 * one per licence record. Tapping a licence opens a dialog describing who bought it, who redeemed
 * it, when it was activated and when it expires, built from which of the keys LicenseUsedBy,
 * LicenseOwnedBy, LicenseActivationDate and LicenseExpires the record has. Owner and user IDs are
 * turned into hex strings and compared with the "UserID" preference loaded in onCreate, so that
 * matches read as "you". An unexpired licence that has an owner but no user offers email and SMS
 * buttons that send its key. The options menu adds one item that opens the purchase page through
 * ConnectionManager.
 */
package mci.cnectd.Contacts;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;

import mci.cnectd.R;
import mci.cnectd.db.CyvanixDataProvider;
import mci.cnectd.remote.ConnectionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageLicences extends SherlockActivity {

	private static final String TAG = "cyvanix";
	/**
	 * Set in onCreate from the "UserID" preference and compared with Integer.toHexString of the
	 * record IDs, so it only matches when stored as lowercase hex without leading zeros; when
	 * null, no record is ever shown as "you".
	 */
	private String mUserID = null;

	/**
	 * Formats every date shown in rows and dialogs as day/month/year with two-digit day and month;
	 * shared by the adapter and the click handler, both of which run on the UI thread.
	 */
	final SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Item ID checked in onOptionsItemSelected to recognise the purchase entry.
	 */
	private static final int MENU_PURCHASE_LICENSE = 1;

	public boolean onCreateOptionsMenu(Menu menu) {

		// Group 1, order 0; the ID is the constant above so the selection switch can match it.
		menu.add(
				1,
				MENU_PURCHASE_LICENSE,
				0,
				"Purchase License").setIcon(
				android.R.drawable.ic_menu_view);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true when this activity handles the item; other items defer to the superclass
		// result.
		boolean ret = true;
		switch(item.getItemId()) {
		case MENU_PURCHASE_LICENSE:
		{
			// Opens the page for buying more licences; nothing in this activity refreshes the list
			// afterwards.
			ConnectionManager.loadPurchaseAdditionalLicensesPage(ManageLicences.this,true);
		}
		break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {


		// The theme must be set before super.onCreate and setContentView so the inflated layout
		// picks it up.
		setTheme(R.style.CustomTheme);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.managelicences);
		setTitle("Manage Licences");

		// Kept for the anonymous adapter, which needs a Context to build the header TextView.
		final ManageLicences handle = this;

		final ListView lv = (ListView)findViewById(R.id.list);

		// Expected to be a JSON array of licence objects; a null extra shows an error dialog
		// instead of a list.
		final String ResultMessage = this.getIntent().getStringExtra("json");




		SharedPreferences mAppPreferences = getSharedPreferences("cyvanix",
				Context.MODE_PRIVATE);
		mUserID = mAppPreferences.getString("UserID", null);
		// A malformed string makes the JSONArray constructor throw; the catch at the end only logs
		// it, leaving the list with no adapter.
		try {

			if (ResultMessage == null) {
				try {
					HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(
							ManageLicences.this);
					builder.setMessage(
							"Could not retrieve your licenses. Please try again later.")
							.setCancelable(true)
							.setTitle("Invalid license list received");
					final Dialog alert = builder.create();
					alert.setOwnerActivity(ManageLicences.this);
					// onCreate already runs on the UI thread, so runOnUiThread runs the show
					// immediately; show failures are logged, not rethrown.
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								alert.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				final JSONArray jarr = new JSONArray(ResultMessage);
				final ListAdapter adaptor = new ListAdapter(){

					@Override
					public boolean areAllItemsEnabled() {
						return true;
					}

					@Override
					public boolean isEnabled(int position) {
						return true;
					}

					@Override
					public int getCount() {
						// One extra row for the header: three licences give four rows, and
						// positions 1 to 3 map to array indexes 0 to 2.
						return jarr.length()+1;
					}

					@Override
					public Object getItem(int position) {
						try {
							// Position 0 returns a String marker, not a JSONObject; the click
							// handler returns before casting for that position. A bad index logs
							// the JSONException and returns null.
							return position==0?"TEXT":jarr.getJSONObject(position-1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					public long getItemId(int position) {
						return position;
					}

					@Override
					public int getItemViewType(int position) {
						// Two view types keep ListView from recycling a licence row into the
						// header position or the reverse; the instanceof check below is an extra
						// guard for the header.
						return position==0?0:1;
					}

					@Override
					public View getView(int position, View convertView,ViewGroup parent) {
						// Stays null if reading the record throws, in which case null is returned
						// to the ListView.
						View view = null;
						if (convertView == null) {
							if (position==0) {
								TextView textView2 = new TextView(handle);
								textView2.setPadding(5, 5, 5, 10);
								textView2.setText("If you have any licenses which have not yet been redeemed you can share these with your friends");
								view = textView2;
								return textView2;
							} else { 
								// Inflating with parent but attachToRoot false gives the row its
								// layout params without adding it to the list directly.
								convertView = getLayoutInflater().inflate(R.layout.license_item, parent,false);
							}
						} else {
							if (position==0) {
								if (convertView instanceof TextView)
									return convertView;
								TextView textView2 = new TextView(handle);


								textView2.setPadding(5, 5, 5, 10);
								textView2.setText("If you have any licenses which have not yet been redeemed you can share these with your friends");
								view = textView2;
								return textView2;
							}

						}
						// From here the position is at least 1 and convertView is a licence row,
						// either recycled or just inflated.
						try{
							JSONObject jObject = jarr.getJSONObject(position-1);
							final TextView textView1 = (TextView)convertView.findViewById(R.id.firstLine);

							final TextView textView2 = (TextView)convertView.findViewById(R.id.secondLine);
							final TextView statusTextView = (TextView)convertView.findViewById(R.id.status);

							// Every access value currently gives the same title.
							switch (jObject.getInt("LicenseAccess")){
							case 0x1:
								textView1.setText("Cyvanix License");
								break;
							default:
								textView1.setText("Cyvanix License");

							}
							boolean expired = false;
							// LicenseExpires is read as epoch milliseconds; when present it
							// decides the second line, and the activation date is used only when
							// there is no expiry.
							if (jObject.has("LicenseExpires")) {
								Date curr = new Date();
								Date expDate = new Date(jObject.getLong("LicenseExpires"));

								if (expDate.before(curr)) {
									expired = true;
									textView2.setText("Expired "+sd.format(expDate));
									// Opaque red ARGB marks an expired licence.
									textView2.setTextColor(0xffff0000);
								}else{
									textView2.setText("Expires "+sd.format(expDate));
								}
							}else if (jObject.has("LicenseActivationDate")){
								Date curr = new Date();
								Date expDate = new Date(jObject.getLong("LicenseActivationDate"));
								textView2.setText("Activated "+sd.format(expDate));
							}
							// Status order: expired wins over redeemed, and a licence with neither
							// shows "Send".
							if (expired){
								statusTextView.setText("Expired");
							}
							else if (jObject.has("LicenseUsedBy")) {
								int userID = jObject.getInt("LicenseUsedBy");
								String ID = Integer.toHexString(userID);
								statusTextView.setText("Redeemed");
							} else {
								statusTextView.setText("Send");
							}	
							view = convertView;
						} catch (Exception e) {
							e.printStackTrace();
						}
						return view;
					}

					@Override
					public int getViewTypeCount() {
						return 2;
					}

					@Override
					public boolean hasStableIds() {
						// IDs are positions, which never change because the array is fixed after
						// onCreate.
						return true;
					}

					@Override
					public boolean isEmpty() {
						// Reports empty when there are no licences even though getCount still
						// returns 1 for the header.
						return jarr == null || jarr.length()==0;
					}

					@Override
					public void registerDataSetObserver(DataSetObserver observer) {
					}

					@Override
					public void unregisterDataSetObserver(DataSetObserver observer) {
					}



				};
				lv.setAdapter(adaptor



						);
				lv.setOnItemClickListener(
						new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								

								// The header row has no record behind it and does nothing when
								// tapped.
								if (position==0){
									return;
								}

								JSONObject jObject = (JSONObject)adaptor.getItem(position);
								try {
									String LicenseKey = jObject.getString("LicenseKey");
									// Expiry is worked out the same way as in getView, so the
									// dialog agrees with the row's status.
									boolean expired = false;
									// Stays null when the license has no expiry date
									Date expDate = null;
									if (jObject.has("LicenseExpires")) {
										Date curr = new Date();
										expDate =  new Date(jObject.getLong("LicenseExpires"));
										if (expDate.before(curr)) {
											expired=true;
										}
									}

									// Null when the record has no activation date; each dialog
									// only adds " on <date>" when this is set.
									Date actDate = null;
									if (jObject.has("LicenseActivationDate")) {
										Date curr = new Date();
										actDate = new Date(jObject.getLong("LicenseActivationDate"));
									}
									// Four cases by key presence: used and owned, used only, owned
									// only, or neither. Each builds one sentence that ends with
									// expiry and key.
									if  (jObject.has("LicenseUsedBy") && jObject.has("LicenseOwnedBy")) {
										//redeemed
										final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(ManageLicences.this);
										View popupdialog = getLayoutInflater().inflate(R.layout.redeemeddialog, null);
										builder.setView(popupdialog);
										builder.setTitle("License Redeemed");
										final Dialog dialog2 = builder.create();
										final TextView redeemString = (TextView)popupdialog.findViewById(R.id.redeemedString);

										int userID = jObject.getInt("LicenseUsedBy");
										// Hex form for comparison with mUserID; for example a
										// LicenseUsedBy of 255 becomes "ff".
										String usedById = Integer.toHexString(userID);
										userID = jObject.getInt("LicenseOwnedBy");
										String ownedById = Integer.toHexString(userID);
										boolean ownedByYou = false;
										boolean usedByYou = false;
										if (usedById.equals(mUserID)) {
											usedByYou = true;
										} else {
											// For someone else, the hex ID is replaced by a
											// display name from CyvanixDataProvider before it is
											// put into the sentence.
											usedById = CyvanixDataProvider.GetDisplayNameForContactIDFromJSON(ManageLicences.this,usedById);
										}
										if (ownedById.equals(mUserID)) {
											ownedByYou = true;
										} else {
											ownedById = CyvanixDataProvider.GetDisplayNameForContactIDFromJSON(ManageLicences.this,ownedById);
										}

										String redString;
										// The four combinations of owned-by-you and used-by-you
										// choose the wording; the activation date suffix is the
										// same in each.
										if  (ownedByYou && usedByYou) {
											redString = "This license was redeemed by you";
											if (actDate != null){
												redString+= " on "+sd.format(actDate);
											}
										} else {
											if (ownedByYou) {
												redString = "This license was purchased by you and was redeemed by "+usedById;
												if (actDate != null){
													redString+= " on "+sd.format(actDate);
												}
											} else {
												if (usedByYou) {
													redString = "This license was purchased by "+ownedById+" and was redeemed by you";
													if (actDate != null){
														redString+= " on "+sd.format(actDate);
													}
												} else {
													redString = "This license was purchased by "+ownedById+" and was redeemed by "+usedById;
													if (actDate != null){
														redString+= " on "+sd.format(actDate);
													}
												}
											}
										}
										// Expired gives a past-tense suffix, a future expiry gives
										// a will-expire suffix, and no LicenseExpires adds
										// nothing.
										if (expired) {
											redString += " and expired on "+sd.format(expDate);
										}
										else if (expDate != null) {
											redString += " and will expire on "+sd.format(expDate);
										}
										redString += ". License Key: "+ LicenseKey;

										redeemString.setText(redString);

										dialog2.show();

									} else if (jObject.has("LicenseUsedBy")) {
										// Redeemed
										final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(ManageLicences.this);
										View popupdialog = getLayoutInflater().inflate(R.layout.redeemeddialog, null);
										builder.setView(popupdialog);
										builder.setTitle("License Redeemed");
										final Dialog dialog2 = builder.create();

										int userID = jObject.getInt("LicenseUsedBy");
										String usedById = Integer.toHexString(userID);
										boolean usedByYou = false;
										if (usedById.equals(mUserID)) {
											usedByYou = true;
										} else {
											usedById = CyvanixDataProvider.GetDisplayNameForContactIDFromJSON(ManageLicences.this,usedById);
										}

										final TextView redeemString = (TextView)popupdialog.findViewById(R.id.redeemedString);
										String redString;
										if  (usedByYou) {
											redString = "This license was redeemed by you";
											if (actDate != null){
												redString+= " on "+sd.format(actDate);
											}
										} else {
											redString = "This license was redeemed by "+usedById;
											if (actDate != null){
												redString+= " on "+sd.format(actDate);
											}
										}
										if (expired) {
											redString += " and expired on "+sd.format(expDate);
										}
										else if (expDate != null) {
											redString += " and will expire on "+sd.format(expDate);
										}
										redString += ". License Key: "+ LicenseKey;

										redeemString.setText(redString);

										dialog2.show();
									} else if (jObject.has("LicenseOwnedBy")) {
										// Owned but not yet used: an unexpired licence gets the
										// send layout and title, and an expired one gets the
										// read-only redeemed layout.
										final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(ManageLicences.this);

										
										View popupdialog;
										final TextView redeemString;

										if (!expired) {
											popupdialog = getLayoutInflater().inflate(R.layout.sendlicensedialog, null);
											redeemString = (TextView)popupdialog.findViewById(R.id.redeemedString);
											builder.setTitle("Send License");
										} else {

											popupdialog = getLayoutInflater().inflate(R.layout.redeemeddialog, null);
											builder.setTitle("License Redeemed");
											redeemString = (TextView)popupdialog.findViewById(R.id.redeemedString);
										}
										
										builder.setView(popupdialog);
										// The dialog is created after setView so it holds the
										// chosen layout; the buttons are wired later on the same
										// inflated view.
										final Dialog dialog2 = builder.create();
										
										
										int userID = jObject.getInt("LicenseOwnedBy");
										String ownedById = Integer.toHexString(userID);
										boolean ownedByYou = false;
										if (ownedById.equals(mUserID)) {
											ownedByYou = true;
										} else {
											ownedById = CyvanixDataProvider.GetDisplayNameForContactIDFromJSON(ManageLicences.this,ownedById);
										}
										String redString;
										if  (ownedByYou) {
											redString = "This license was purchased by you";
											if (actDate != null){
												redString+= " on "+sd.format(actDate);
											}
										} else {
											redString = "This license was purchased by "+ownedById;
											if (actDate != null){
												redString+= " on "+sd.format(actDate);
											}
										}
										if (expired) {
											redString += " and expired on "+sd.format(expDate);
										}
										else if (expDate != null) {
											redString += " and will expire on "+sd.format(expDate);
										}
										redString += ". License Key: "+ LicenseKey;

										redeemString.setText(redString);


										// The send buttons are only looked up when the send layout
										// was inflated above.
										if (!expired) {
											Button emailButton = (Button) popupdialog.findViewById(R.id.sendthroughemailbutton);
											emailButton.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {

													try {
														// The dialog is closed before leaving for the mail
														// app; any dismiss failure is logged so the send
														// still goes ahead.
														dialog2.dismiss();
													} catch (Exception e) {
														Log.e(TAG, e.toString()+"|"+e.getMessage());
													}
													// ACTION_SEND with subject and body, wrapped in a
													// chooser so the user picks the mail app; the
													// licence key is added to the end of the body.
													Intent i = new Intent(Intent.ACTION_SEND);
													i.setType("text/html");

													i.putExtra(Intent.EXTRA_SUBJECT, "I want to keep in touch with you on Cyvanix Messenger");
													i.putExtra(Intent.EXTRA_TEXT,   "Hi \n\nI have purchased a licence for you on Cyvanix Messenger so we can chat to each other from our smart phones.\n\nCyvanix Messenger lets you chat with contacts using iPhone, Android or Blackberry smart phones.  Cyvanix Messenger is fast, reliable and secure and your messages always arrive instantly!\n\nDownload Cyvanix Messenger onto your phone from http://dl.chatapp.example Once itâ€™s installed choose Sign Up and then choose Redeem Licence Code and enter the code found below.\n\nRemember youâ€™ll be able to use Cyvanix Messenger for unlimited usage for 1-year from the date of activation.\n\nDonâ€™t worry about adding me, I will be automatically added as your contact as you redeem your licence.\n\nLICENCE CODE:\n"+LicenseKey+"\n\n");
													startActivity(Intent.createChooser(i, "Send License Email ..."));


												}
											});
											Button smsButton = (Button) popupdialog.findViewById(R.id.sendthroughsms);
											smsButton.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {

													try {
														dialog2.dismiss();
													} catch (Exception e) {
														Log.e(TAG, e.toString()+"|"+e.getMessage());
													}
													// ACTION_VIEW with the messaging MIME type and an
													// "sms_body" extra opens a messaging app with the
													// key already in the text.
													Intent sendIntent = new Intent(Intent.ACTION_VIEW);         
													sendIntent.putExtra("sms_body", "I have purchased a licence for you on Cyvanix Messenger so we can chat to each other from our smart phones. Download it at http://dl.chatapp.example Sign Up and Redeem your License Code. Your FREE code is "+LicenseKey); 


													sendIntent.setType("vnd.android-dir/mms-sms");
													startActivity(sendIntent);  


												}});
										}

										dialog2.show();

									} else {
										// Neither owner nor user is set; only activation, expiry
										// and key are described.
										final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(ManageLicences.this);
										View popupdialog = getLayoutInflater().inflate(R.layout.redeemeddialog, null);
										builder.setView(popupdialog);
										builder.setTitle("License Redeemed");
										final Dialog dialog2 = builder.create();
										final TextView redeemString = (TextView)popupdialog.findViewById(R.id.redeemedString);
										String redString ="This license is not owned by or used by anyone";
										if (actDate != null){
											redString+= ". It was activated on "+sd.format(actDate);
										}
										if (expired) {
											redString += " and expired on "+sd.format(expDate);
										}
										else if (expDate != null) {
											redString += " and will expire on "+sd.format(expDate);
										}
										redString += ". License Key: "+ LicenseKey;

										redeemString.setText(redString);

										dialog2.show();
									}
								} catch (JSONException e) {
									// A missing LicenseKey or a bad number value aborts the tap
									// and logs it; no dialog appears.
									e.printStackTrace();
								}
							}
						});
			}
		} catch (JSONException e) {
			// Reached when the extra is not a valid JSON array; the screen stays without list
			// content.
			e.printStackTrace();
		}
	}

}
