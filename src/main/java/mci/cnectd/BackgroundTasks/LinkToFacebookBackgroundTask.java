/*
 * Links the user's profile with Facebook or unlinks it, as chosen by the loggingIn flag. When
 * linking, doAction fills in a missing Facebook ID from the Graph "me" request and then calls
 * ConnectionManager.ResyncWithFacebook. When unlinking, it sets the stored user's FaceBookStatus
 * to "Not Connected" through UpdateContact. After a successful link, onSuccess offers to post to
 * the user's wall, then opens the main screen and finishes the activity whichever answer is given.
 * After a successful unlink, it shows a toast and tells a ProfileEditable host to refresh.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.facebook.android.Facebook;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import mci.cnectd.Profile.ProfileEditable;
import mci.cnectd.constants.Constants;
import mci.cnectd.facebook.FacebookWallPostParameters;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkToFacebookBackgroundTask extends BackgroundTask<RemoteResult> {
	private static final String TAG = "cyvanix";
	/**
	 * true means link and false means unlink. The flag steers doAction, onSuccess and both display
	 * texts, and the constructor always overwrites this default.
	 */
	private boolean loggingIn = true;
	private Activity context;
	private String facebookID;
	private String facebookAccessToken;
	/**
	 * Used for the "me" lookup in doAction and for the wall post after the user agrees. Both
	 * requests are made on it directly, with no session check here.
	 */
	private Facebook facebook;

	public LinkToFacebookBackgroundTask(Activity context, String facebookID, String facebookAccessToken, boolean loggingIn, Facebook facebook) {
		this.context = context;
		this.facebookID = facebookID;
		this.facebookAccessToken = facebookAccessToken;
		this.loggingIn = loggingIn;
		this.facebook = facebook;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mci.cnectd.BackgroundTasks.BackgroundTask#isCancelable()
	 */
	@Override
	public boolean isCancelable() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mci.cnectd.BackgroundTasks.BackgroundTask#doAction()
	 */
	@Override
	public RemoteResult doAction() {
		RemoteResult result;

		if (loggingIn) {
			// A null facebookID triggers a "me" lookup first. The ID found is stored in the field,
			// so a later run of doAction skips the lookup. If the response has no "id", optString
			// returns null, and that null is passed on to ResyncWithFacebook.
			if (facebookID == null) {
				try {
					final String resp = facebook.request("me");
					facebookID = new JSONObject(resp).optString("id", null);
				} catch (final MalformedURLException e) {
					e.printStackTrace();
					// Network and parse failures are returned as an unsuccessful RemoteResult with
					// a readable message instead of being thrown. onSuccess shows such a result in
					// its "Link to facebook error" dialog.
					return new RemoteResult(false, "Could not access facebook!");
				} catch (final IOException e) {
					e.printStackTrace();
					return new RemoteResult(false, "Could not access facebook!");
				} catch (JSONException e) {
					e.printStackTrace();
					return new RemoteResult(false, "Could not read facebook response!");
				}
			}
			result = ConnectionManager.ResyncWithFacebook(context, facebookID, facebookAccessToken);
		} else {
			// The user ID comes from the "cyvanix" shared preferences and is null if none is
			// stored.
			String UserID = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE).getString("UserID", null);
			result = ConnectionManager.UpdateContact(context, UserID, "FaceBookStatus", "Not Connected");
		}
		
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * mci.cnectd.BackgroundTasks.BackgroundTask#onFail(android.app.Activity)
	 */
	@Override
	public void onFail(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
					builder.setMessage("There was an error completing your link to facebook request.")
							.setCancelable(true)
							.setTitle("Facebook Error");
					final Dialog alert = builder.create();
					alert.show();

				} catch (final Exception E) {

				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * mci.cnectd.BackgroundTasks.BackgroundTask#onSuccess(java.lang.Object,
	 * android.app.Activity)
	 */
	@Override
	public void onSuccess(final RemoteResult AddResult, final Activity activity) {
		if (AddResult.Success) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (loggingIn) {
						final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(context);
						builder.setMessage(Constants._FACEBOOK_WALL_POST_INITIAL_QUERY)
								.setCancelable(true)
								.setTitle("Post to wall")
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										// The feed post is a blocking network request, so it runs
										// on a new thread instead of in the click handler. Its
										// message is the parameters' message text with the stored
										// user ID appended: for example, text "M" and ID "42" give
										// "M42".
										new Thread() {
											@Override
											public void run() {
												super.run();
												final String UserID = context.getSharedPreferences("cyvanix",Context.MODE_PRIVATE).getString("UserID", null);
												final Bundle parameters = new Bundle();
												final FacebookWallPostParameters params = new FacebookWallPostParameters();
												params.setToInitialWallPost();
												parameters.putString("message", params.message + UserID);
												parameters.putString("link", params.linkUrl);
												parameters.putString("picture", params.pictureURL);
												parameters.putString("name", params.linkName);
												parameters.putString("caption", params.linkCaption);
												parameters.putString("description", params.linkDescription);
												parameters.putString("source", params.sourceURL);
												try {
													// A failed post is only logged, and the code still
													// moves on to the main screen.
													facebook.request("me/feed", parameters, "POST");
												} catch (final FileNotFoundException e) {
													e.printStackTrace();
												} catch (final MalformedURLException e) {
													e.printStackTrace();
												} catch (final IOException e) {
													e.printStackTrace();
												}

												activity.startActivity(new Intent("mci.cnectd.MAIN"));
												activity.finish();
											}
										}.start();
									}
								})
								.setNegativeButton("No", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog,int which) {
										// Both No and Yes (after the post attempt) start the
										// mci.cnectd.MAIN intent and finish the callback's
										// activity, so the user leaves this screen either way.
										activity.startActivity(new Intent("mci.cnectd.MAIN"));
										activity.finish();

									}
								});
						// The dialog is built from, created for and owned by the context Activity
						// given at construction, not by the activity passed to onSuccess.
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final Dialog alert = builder.create();
								alert.setOwnerActivity(context);
								alert.show();
							}
						});
					} else {
						Toast toast = Toast.makeText(activity.getApplicationContext(),"Logged out.", Toast.LENGTH_SHORT);
						toast.show();
						// Only a ProfileEditable host is told to update its Facebook state, and
						// loggingIn is false on this branch. Other activities get only the toast.
						if (context instanceof ProfileEditable) {
							ProfileEditable pe = (ProfileEditable) context;
							pe.updatefacebook(loggingIn);
						}
					}
				}
			});
		} else if (AddResult.ResultMessage != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
						builder.setMessage(AddResult.ResultMessage).setCancelable(true).setTitle("Link to facebook error");
						final Dialog alert = builder.create();
						alert.show();
					} catch (final Exception E) {

					}
				}
			});
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mci.cnectd.BackgroundTasks.BackgroundTask#onCancel()
	 */
	@Override
	public void onCancel() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mci.cnectd.BackgroundTasks.BackgroundTask#getDialogMessage()
	 */
	@Override
	public String getDialogMessage() {
		return loggingIn ? "Linking to your facebook profile. Please wait..." : "De-Linking to your facebook profile. Please wait...";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mci.cnectd.BackgroundTasks.BackgroundTask#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
		return loggingIn ? "Linking to facebook..." : "Logging out...";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mci.cnectd.BackgroundTasks.BackgroundTask#hasProgressDialog()
	 */
	@Override
	public boolean hasProgressDialog() {
		return true;
	}

}
