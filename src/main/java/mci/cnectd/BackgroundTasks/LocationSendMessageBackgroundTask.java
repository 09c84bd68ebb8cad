/*
 * Waits for a location fix gathered elsewhere and sends it to one contact as a LOCATION message
 * through a ConversationActivity. The LocationResult is shared state. doAction blocks on its
 * monitor until GettingLocation turns false. onCancel stops the LocationManager updates and wakes
 * the waiter with Success set to false. A fix is sent as "latitude longitude". No fix gives a null
 * result, which leads to an error dialog.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.cyvanix.android.activity.ConversationActivity;

import mci.cnectd.LocationResult;

public class LocationSendMessageBackgroundTask extends BackgroundTask<Location> {
		final LocationManager manager;
		final LocationListener listener;
		final LocationResult locResult;
		final String ContactID;
		public LocationSendMessageBackgroundTask(LocationManager manager, LocationListener listener, LocationResult locResult, String ContactID){
			this.manager = manager;
			this.listener = listener;
			this.locResult = locResult;
			this.ContactID = ContactID;
		}
		
		/* (non-Javadoc)
		 * @see mci.cnectd.BackgroundTasks.BackgroundTask#isCancelable()
		 */
		@Override
		public boolean isCancelable() {
			return true;
		}

		public Location doAction() {
			// A loop, not a single wait, so a wakeup that arrives while GettingLocation is still
			// true goes back to waiting. An interrupt is logged and the wait resumes.
			synchronized (locResult) {
				while (locResult.GettingLocation) {
					try {
						locResult.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// A failed or cancelled lookup returns null here instead of throwing, and onSuccess
			// handles that null.
			return (locResult.Success) ? locResult.TheLocation : null;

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
			HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(act);
			builder.setMessage("Could not determine your location!")
					.setCancelable(true)
					.setTitle("Send Message Error");
			Dialog alert = builder.create();
			alert.setOwnerActivity(act);
			alert.show();
		}

		public void onSuccess(Location result, Activity act) {
			if (result != null) {
				ConversationActivity cp = (ConversationActivity)act;
				// Latitude 48.2 and longitude 16.37 become the text "48.2 16.37". The cast
				// requires the host activity to be a ConversationActivity.
				cp.SendMessage(ContactID, result.getLatitude() + " " + result.getLongitude(), "LOCATION", false);
			}else{
				HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(act);
				builder.setMessage("Could not determine your location!")
						.setCancelable(true)
						.setTitle("Send Message Error");
				Dialog alert = builder.create();
				alert.setOwnerActivity(act);
				alert.show();
			}
		}

		@Override
		public String getDisplayName() {	
			return "Determining your location...";
		}

	}
