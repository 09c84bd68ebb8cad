/*
 * Waits for a location fix gathered elsewhere and saves it as the CurrentGPS value of the contact
 * shown on a ProfileEditable screen. It shares a LocationResult with the code collecting the fix.
 * doAction blocks on that object's monitor until GettingLocation is false, and onCancel stops the
 * updates and wakes it with Success set to false. Unlike the send-message task, an unsuccessful
 * lookup is thrown as a RuntimeException rather than returned as null.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;

import mci.cnectd.LocationResult;
import mci.cnectd.Profile.ProfileEditable;

public class LocationUpdateBackgroundTask extends BackgroundTask<Location> {
		final LocationManager manager;
		final LocationListener listener;
		final LocationResult locResult;
		public LocationUpdateBackgroundTask(LocationManager manager, LocationListener listener, LocationResult locResult){
			this.manager = manager;
			this.listener = listener;
			this.locResult = locResult;
		}
		
		/* (non-Javadoc)
		 * @see mci.cnectd.BackgroundTasks.BackgroundTask#isCancelable()
		 */
		@Override
		public boolean isCancelable() {
			return false;
		}

		public Location doAction() {
			synchronized (locResult) {
				while (locResult.GettingLocation) {
					try {
						locResult.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if(!locResult.Success)
			{
				// Covers both a failed lookup and a cancellation, since onCancel clears Success
				// before it notifies.
				throw new RuntimeException("Could not determine location");
			}
			return locResult.TheLocation;

		}

		public String getDialogMessage() {
			return "Determining your location using GPS...";
		}

		public boolean hasProgressDialog() {
			return true;
		}

		public void onCancel() {
			manager.removeUpdates(listener);
			synchronized (locResult) {
				locResult.GettingLocation = false;
				locResult.Success = false;
				locResult.notifyAll();
			}
		}

		public void onFail(Activity act) {
			act.runOnUiThread(new Runnable() {
				public void run() {
					HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(act);
					builder.setMessage("Could not determine your location!")
							.setCancelable(true)
							.setTitle("Send Message Error");
					Dialog alert = builder.create();
					alert.setOwnerActivity(act);
					alert.show();
				}
			});
		}

		public void onSuccess(final Location result, Activity act) {
			final ProfileEditable cp = (ProfileEditable) act;
			// Nothing happens if the profile screen is already finishing. Otherwise the fix is
			// uploaded as "lat lon" text, such as "48.2 16.37", and the location label is set to a
			// pending note.
			if (!cp.isFinishing()) {
				cp.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cp.uploadValChange(cp.ProfileContactID, "CurrentGPS",result.getLatitude() + " " + result.getLongitude());
						cp.Location.setText("Updating server...");
					}
				});
			}
		}

		@Override
		public String getDisplayName() {	
			return "Retrieving location...";
		}

	}
