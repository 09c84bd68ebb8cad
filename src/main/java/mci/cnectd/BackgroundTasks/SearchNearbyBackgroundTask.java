/*
 * Finds the device's last known location and asks the server for contacts near it, then opens the
 * contact-list search screen with the result and the coordinates. doAction first resolves the
 * location through UpdateLocationNoGPS, which stores the formatted latitude and longitude in
 * static fields and uploads the raw position on a separate thread. The findingLocation flag is
 * switched between these steps so that getDialogMessage shows which stage is running. Because the
 * coordinates are static, any later call in the same process reuses the first fix that was stored.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import mci.cnectd.ContactList.SearchContactList;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.json.JSONObject;

public class SearchNearbyBackgroundTask extends BackgroundTask<RemoteResult> {
	@Override
	public boolean isCancelable() {
		return true;
	}

	protected static final String TAG = "cyvanix";
	/**
	 * Used for system services, preferences, the contacts queries and the server calls.
	 */
	Activity AppContext;
	private int counter=0;
	/**
	 * Selects the progress message; true while the location is being resolved.
	 */
	private boolean findingLocation =true;



	public SearchNearbyBackgroundTask(Activity AppContext) {
		this.AppContext = AppContext;

	}


	@Override
	public RemoteResult doAction() {
		RemoteResult result = null;


		findingLocation=true;
		// Refreshes the dialog so the location message shows before the possibly slow lookup.
		updateProgress();
		UpdateLocation();
		// GPS_lat stays null when no last known location exists; the failure result then skips the
		// server search.
		if(GPS_lat==null) result = new RemoteResult(false, "Could not determine your location.");
		else
		{

			findingLocation=false;
			updateProgress();
			// The formatted strings are sent, not the raw doubles.
			result = ConnectionManager.SearchNearby(AppContext,GPS_lat,GPS_long,null);
		}
		return result;
	}

	@Override
	public void onFail(Activity activity) {
		try{
			HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(
					activity);
			builder.setMessage("There was an error completing your request.")
			.setCancelable(true).setTitle("Error");
			builder.create().show();
		}catch (Exception e) {}
	}

	@Override
	public void onSuccess(final RemoteResult SearchResult, final Activity activity) {

		try {
			if (SearchResult.Success) {
				// throws if the result has no contact list
				JSONObject SearchResultJson = new JSONObject(SearchResult.ResultMessage);
				// The returned array is not used here; this check only makes the catch below skip
				// opening the list.
				SearchResultJson.getJSONArray("Contacts");

				Intent i = new Intent("mci.cnectd.SEARCHCONTACTLIST");
				i.putExtra("json", SearchResult.ResultMessage);
				// The coordinates are passed on as strings together with the raw JSON.
				i.putExtra("GPSLAT", GPS_lat);
				i.putExtra("GPSLONG", GPS_long);

				// search type 5: nearby
				i.putExtra("SearchType", SearchContactList.SEARCH_LOCATION_LIST);

				activity.startActivity(i);
			}
			else if (SearchResult.ResultMessage!=null) {
				activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						try{
							HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(
									activity);
							builder.setMessage(SearchResult.ResultMessage)
							.setCancelable(true).setTitle("Add Contact Error");
							builder.create().show();
						}catch (Exception e) {}
					}


				});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean hasProgressDialog() {
		return true;
	}

	@Override
	public void onCancel() {
	}

	@Override
	public String getDisplayName() {

		return "Searching...";
	}

	/**
	 * Queries every contact and then, for each one, its email rows by contact id. Addresses longer
	 * than three trimmed characters are kept, and updateProgress is called for each email row.
	 */
	public ArrayList<String> getNameEmailDetails() {
		ArrayList<String> emails = new ArrayList<String>();

		ContentResolver cr = AppContext.getContentResolver();
		Cursor cur = cr
				.query(ContactsContract.Contacts.CONTENT_URI,
						null, null, null, null);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String id = cur.getString(cur
						.getColumnIndex(ContactsContract.Contacts._ID));
				Cursor emailCur = cr
						.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID
								+ " = ?",
								new String[] { id }, null);
				while (emailCur
						.moveToNext()) {
					emailCur
							.getString(emailCur
									.getColumnIndex("display_name"));
					String email = emailCur
							.getString(emailCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					if (email != null
							&& email.trim().length() > 3) {
						emails.add(email);

					}
					counter++;
					updateProgress();
				}
				// Each per-contact email cursor is closed once its rows are read.
				emailCur
				.close();
			}

		}

		return emails;
	}



	/**
	 * These are shared by every instance and persist between tasks; null means that no fix has
	 * been stored yet.
	 */
	public static String GPS_lat=null;
	public static String GPS_long=null;
	void UpdateLocation()
	{
		UpdateLocationNoGPS(AppContext);
	}

	public static GPSObject UpdateLocationNoGPS(final Activity AppContext) {
		// Once GPS_lat is set, the cached pair is returned and no location lookup or upload is
		// made.
		if (GPS_lat!=null || (GPS_long!=null && GPS_lat.trim().length()>0 && GPS_long.trim().length()>0)) return new GPSObject(GPS_lat, GPS_long);
		LocationManager locationManager = (LocationManager) AppContext.getSystemService(AppContext.LOCATION_SERVICE);
		Criteria criteria = new Criteria();

		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		criteria.setSpeedRequired(false);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// Only the last known location is read from the chosen provider; no fresh update is
		// requested, so the result can be stale or null.
		String prov = locationManager.getBestProvider(new Criteria(), false);
		Location loc = locationManager.getLastKnownLocation(prov);

		// With no location, an alert is posted to the UI thread and the returned object holds
		// whatever the static fields already contain.
		if(loc==null)
		{
			AppContext.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(
							AppContext);
					builder.setMessage("Could not determine your location!")
					.setCancelable(true).setTitle("Add Contact Error");
					Dialog alert = builder.create();
					alert.setOwnerActivity(AppContext);
					alert.show();
				}
			});
		}

		else
		{							

			final SharedPreferences MyPrefs = AppContext.getSharedPreferences(
					"cyvanix", Context.MODE_PRIVATE);


			// The stored user id is read from private preferences and may be null if none has been
			// saved.
			String ProfileContactID = MyPrefs.getString("UserID", null);


			// The raw doubles are uploaded as "latitude longitude", separated by a space, on a
			// separate thread.
			uploadValChange(ProfileContactID, "CurrentGPS", loc.getLatitude()+" "+loc.getLongitude(), AppContext);

			// No grouping, up to 10 fraction digits and a '.' separator give locale-independent
			// strings. For example, -0.12345678901234 becomes "-0.123456789", since the tenth
			// digit rounds to zero and trailing zeros are dropped.
			DecimalFormat dc = new DecimalFormat(); 

			dc.setGroupingUsed(false);

			dc.setMaximumFractionDigits(10);
			dc.setMaximumIntegerDigits(100);

			DecimalFormatSymbols dcf = dc.getDecimalFormatSymbols();

			dcf.setDecimalSeparator('.');

			dc.setDecimalFormatSymbols(dcf);

			GPS_lat = dc.format(loc.getLatitude());
			GPS_long= dc.format(loc.getLongitude());

			Log.i(TAG,"Location is: "+GPS_lat+" : "+GPS_long+" from "+loc.getLatitude()+" : "+loc.getLongitude());


		}
		// A new holder is built each time from the static fields.
		return new GPSObject(GPS_lat, GPS_long);
	}

	/**
	 * Sends a single contact field update without waiting: the server result is ignored and the
	 * caller returns at once.
	 */
	public static void uploadValChange(final String ContactID,final String UploadParam,final String UploadValue,final Activity AppContext)
	{

		new Thread() {
			public void run() {

				ConnectionManager.UpdateContact(AppContext,ContactID,UploadParam,UploadValue);
			}
		}.start();
	}

	@Override
	public String getDialogMessage() {

		// Follows the findingLocation stage that doAction sets.
		return findingLocation ? "Attempting to determine your location. Please wait..." : "Searching for nearby contacts. Please wait...";


	}

}
