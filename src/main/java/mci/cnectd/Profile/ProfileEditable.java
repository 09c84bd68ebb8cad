/*
 * Hosts the screen for editing one contact's or one group's profile: name and status text, a
 * profile image from the camera or gallery, location, a searchable toggle and a Facebook link.
 * onCreate resolves the profile ID from the intent, loads its JSON through Common, picks a layout
 * by whether the ID ends in "g", and fills the views through LoadFromJSONContact or
 * LoadFromJSONGroup. A picked image goes through onActivityResult, then doCrop, then back into
 * onActivityResult under CROP_FROM_CAMERA, where it is decoded, cached and handed to a resize
 * task. The done button runs processProfileChanges, which validates the edits and submits an
 * update task. Listener callbacks for the same ID reload the views or close the screen, and
 * listener registration is undone on pause, back, finish and destroy.
 */
package mci.cnectd.Profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.WazaBe.HoloEverywhere.EditTextHolo;
import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.cyvanix.android.activity.EnableSearchableBackgroundTask;
import com.cyvanix.android.utils.Common;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.BackgroundTasks.LinkToFacebookBackgroundTask;
import mci.cnectd.BackgroundTasks.LocationUpdateBackgroundTask;
import mci.cnectd.BackgroundTasks.ResizeProfileImageBackgroundTask;
import mci.cnectd.BackgroundTasks.UpdateContactBackgroundTask;
import mci.cnectd.BackgroundTasks.UpdateGroupBackgroundTask;
import mci.cnectd.LocationResult;
import mci.cnectd.R;
import mci.cnectd.constants.Constants;
import mci.cnectd.facebook.SessionStore;
import mci.cnectd.listenerInterfaces.ContactChangeListener;
import mci.cnectd.listenerInterfaces.GroupChangeListener;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with Common as a group or contact listener, so the callbacks at the end of the
 * class fire for profile changes made elsewhere.
 */
public class ProfileEditable extends SherlockActivity implements GroupChangeListener, ContactChangeListener {
	/**
	 * Key for the image resize task and the progress dialogs that onPause dismisses and onResume
	 * redisplays; the location task uses it with the profile ID appended.
	 */
	static final String TaskType = "ContactProfile";
	protected Facebook facebook;
	private String FBNameText;
	
	/***Start Elements**/
	ProgressBar ContactImageLoading;
	ProgressBar FBContactImageLoading;
	ImageButton ContactImage;
	ImageView FBContactImage; 
	TextView FBName;
	/**
	 * Set when the camera is launched, by doCrop to the crop output file, or to the source URI
	 * when no crop activity is available; the CROP_FROM_CAMERA branch decodes from it.
	 */
	private Uri tempUri;
    /**
     * Temp image file name built from the profile ID, e.g. ID "123" gives
     * "ProfileImage_123_TEMP.jpg", so the camera, the crop output and the reload in
     * onActivityResult all refer to the same file.
     */
    private String lastImage;
	private final static String TAG = "cyvanix";
	private Button LogINButton;
	private Button LogOutButton;
	/**
	 * Numeric ID taken from the intent's data path; 0 means the profile ID comes from the
	 * "ContactID" extra instead.
	 */
	long mID;
	/**
	 * Cached profile JSON; uploadValChange writes edited values into it and ReloadFromJSON
	 * replaces it when mID is positive.
	 */
	JSONObject origJSON;
	public String ProfileContactID;
	/**
	 * True when the profile ID ends in "g"; it selects the layout, the load method and which
	 * listener set is registered.
	 */
	public boolean IsGroup;
	private Bitmap FBContactImageBitmap;
    public TextView Location;
    /**
     * Set in onCreate when the JSON has Permission "ADMIN" (any case) or Public "Y".
     */
    private boolean isAdmin;	

	/*****Start Overrides*****/
	Context context = this;

	

	/**
	 * Hands the Facebook bitmap and name across a configuration change; onCreate reads them back
	 * through getLastNonConfigurationInstance.
	 */
	@Override
    public Object onRetainNonConfigurationInstance() {
		cacheObject cacheObj = new cacheObject();
    	cacheObj.faceBookBitmap = FBContactImageBitmap;
    	cacheObj.facebookName = FBNameText;
        return cacheObj;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// origJSON starts as null on a new instance, so this block runs on each creation; every
		// exception inside it is caught and printed at the end, which leaves the rest of the setup
		// undone.
		if (origJSON == null)
        {
        	// Non-null only when the activity is being recreated after a configuration change.
        	cacheObject cc = (cacheObject) getLastNonConfigurationInstance();
        	if (cc != null){
            	this.FBContactImageBitmap = cc.faceBookBitmap;
            	this.FBNameText = cc.facebookName;
        	}
            try { 
                // The second path segment is the numeric ID, e.g. a data path of "/x/42" gives mID
                // 42; a non-numeric segment throws and ends setup in the outer catch.
                mID = Long.parseLong(getIntent().getData().getPathSegments().get(1));
		        if (mID == 0)	{
		        	// With no numeric ID, the profile ID arrives as a string extra and its "g"
		        	// suffix decides whether group data is looked up.
		        	ProfileContactID = getIntent().getStringExtra("ContactID");
		        	origJSON = Common.getContactJSON(ProfileContactID, ProfileContactID.endsWith("g"), this);
		        	// Falls back to the ID stored in the JSON, or "Unknown" when the JSON has
		        	// none.
		        	if (ProfileContactID == null)
		        		ProfileContactID = origJSON.optString("ContactID", "Unknown");
		        	
		        	// The push toggle flag is false when the profile came from the extra and true
		        	// when it came from the numeric ID.
		        	allowShowPushToggle = false;
		        	
		        } else	{
	            	JSONObject tmpjson = Common.getContactJSON(mID, this);
	            	// A null lookup keeps the previous origJSON rather than clearing it.
	            	if (tmpjson != null)
	            		origJSON = tmpjson;
	            	ProfileContactID = origJSON.optString("ContactID");
	            	allowShowPushToggle = true;
		        }
		        // Group IDs carry a trailing "g", e.g. "15g" is a group and "15" is a contact.
		        IsGroup = ProfileContactID.endsWith("g");
            	
        	
            	getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
            	getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            	getSupportActionBar().setDisplayShowHomeEnabled(false);
            	getSupportActionBar().setDisplayUseLogoEnabled(false);
            	getSupportActionBar().setIcon(R.drawable.save_profile);
            	getSupportActionBar().setTitle("");
            	this.getSupportActionBar().setCustomView(this.getLayoutInflater().inflate(R.layout.actionbar_done_field, null));
            	this.getSupportActionBar().setDisplayShowCustomEnabled(true);
            	
            	if (origJSON != null)
            		isAdmin = (origJSON.optString("Permission").equalsIgnoreCase("ADMIN") || origJSON.optString("Public", "N").equalsIgnoreCase("Y"));
            	
            	
            	this.getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
            	
            	new Handler();
            	// The layout must be set before the load methods run, since they find their views
            	// by ID in the inflated layout.
            	if (IsGroup){
            		setContentView(R.layout.contactprofile_group_editable);
            		LoadFromJSONGroup();
            	} else {
            		setContentView(R.layout.contactprofile_editable);
            		LoadFromJSONContact();
            	}
		        
		        // Both layouts are looked up for these two buttons; a layout without them makes
		        // this throw into the outer catch.
		        ImageButton UseCameraButton = (ImageButton) findViewById(R.id.fromcamera);
		        UseCameraButton.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			try {
		    				// Launched with request code 0, so onActivityResult's case 0 rebuilds
		    				// the same file path and sends it to doCrop.
		    				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		    				File folder = new File(Environment.getExternalStorageDirectory() + "/cyvanixMessageImages");
		    				String path = Environment.getExternalStorageDirectory().getPath(); 


		    				// Uses the "cyvanixMessageImages" folder if it exists or can be
		    				// created. Otherwise the file goes to the storage root.
		    				if (!folder.exists()) {
		    				    if (folder.mkdir()) { 
		    				    	path = path + "/cyvanixMessageImages/";
		    				    }
		    				}
		    				else {
		    					path = path + "/cyvanixMessageImages/";
		    				}
		    				
		    				// The name depends only on the profile ID, so repeated captures
		    				// overwrite the same temp file.
		    				lastImage = "ProfileImage_" + ProfileContactID + "_TEMP.jpg";
		    				tempUri = Uri.fromFile(new File(path, lastImage));
		    				
		    				// Asks the camera to write the full image to tempUri instead of
		    				// returning a thumbnail in the result intent.
		    				intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);

		    				startActivityForResult(intent, 0);
		    			} catch (android.content.ActivityNotFoundException anfe) {
		    			    //display an error message
		    				try{
		    					// Runs when no activity handles the capture action; the dialog is
		    					// shown on the UI thread and any failure is only printed.
		    					final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(ProfileEditable.this);

		    					builder.setMessage("Could not find your camera. Are you sure your device has one?").setCancelable(true).setTitle("Could not find an available camera");
		    					final Dialog alert = builder.create();
		    					alert.setOwnerActivity(ProfileEditable.this);
		    					runOnUiThread(new Runnable(){
		    						public void run() {
		    							try
		    							{
		    								alert.show();
		    							}
		    							catch (Exception ex)
		    							{
		    								ex.printStackTrace();
		    							}
		    						}
		    					});
		    				}
		    				catch (Exception ex)
		    				{
		    				ex.printStackTrace();
		    				}
		    			}
		    		}
		    	});
		        
		        ImageButton UsePhotoButton = (ImageButton) findViewById(R.id.fromgallery);
		        UsePhotoButton.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			// Request code 1 routes the picked image's URI through onActivityResult to
		    			// doCrop.
		    			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		    	        photoPickerIntent.setType("image/*");
		    	        startActivityForResult(photoPickerIntent, 1);
		    		}
		    	});
		        
		        // Registration happens at the end of setup, so a listener callback can only reload
		        // views that already exist.
		        if (IsGroup){
		        	Common.registerGroupListeners(this);
		        } else {
		        	Common.registerContactListeners(this);
		        }
            }
            catch (Exception e) {e.printStackTrace();}
        }
    }
	
	/**
	 * Swaps the image button for its spinner; posting to the UI thread lets worker threads call
	 * this and its three sibling methods.
	 */
	void showProfileImageLoading()
	{
		runOnUiThread(new Runnable(){
			public void run(){
				ContactImage.setVisibility(View.GONE);
				ContactImageLoading.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Reverses showProfileImageLoading; it is called from the download thread's finally block and
	 * by code outside this file, which is why it is public.
	 */
	public void hideProfileImageLoading()
	{
		runOnUiThread(new Runnable(){
			public void run(){
				ContactImage.setVisibility(View.VISIBLE);
				ContactImageLoading.setVisibility(View.GONE);
			}
		});
	}
	
	void showFBProfileImageLoading()
	{
		runOnUiThread(new Runnable(){
			public void run(){
				FBContactImage.setVisibility(View.GONE);
				FBContactImageLoading.setVisibility(View.VISIBLE);
			}
		});
	}

	void hideFBProfileImageLoading()
	{
		runOnUiThread(new Runnable(){
			public void run(){
				FBContactImage.setVisibility(View.VISIBLE);
				FBContactImageLoading.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Safe to call from any thread, since the toast is posted to the UI thread.
	 */
	public void showToast(final String toast)
	{
		runOnUiThread(new Runnable() {
		    public void run()
		    {
		        Toast.makeText(ProfileEditable.this, toast, Toast.LENGTH_SHORT).show();
		    }
		});
	}
	
	/**
	 * Binds the contact views and fills them from the JSON that Common returns for the profile ID;
	 * ReloadFromJSON runs it again, replacing listeners and text.
	 */
	void LoadFromJSONContact()
	{	
		ContactImage = (ImageButton) findViewById(R.id.ContactImage);
		ContactImageLoading = (ProgressBar) findViewById(R.id.ContactProfileImageLoading);
		Location = (TextView) findViewById(R.id.Location);
		Location.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UpdateLocation();
			}
		});
		
		String ContactImageLink;
		// Reads the contact JSON from Common again instead of using origJSON, so the views show
		// what Common currently stores.
		final JSONObject json = Common.getContactJSON(ProfileContactID, IsGroup, getApplicationContext());
		// A cached large image wins over any link in the JSON.
		Bitmap image = Common.getLargeContactImage(ProfileContactID, getApplicationContext());
		final ToggleButton searchable = (ToggleButton) findViewById(R.id.searchable);
		// Set before startListening becomes true, so onToggleClicked ignores clicks until loading
		// is done.
		searchable.setChecked(json.optBoolean("Searchable"));
		if (image != null)
		{
			ContactImage.setImageBitmap(image);
		}
		else if (json.has("ContactImage")) {
			ContactImageLink = json.optString("ContactImage");
			showProfileImageLoading();
			final String ContactImageLink2 = ContactImageLink;
			// Only links starting with "http" are fetched; the cache is checked once more before a
			// download thread is started.
			if (ContactImageLink.startsWith("http")) {

				final Bitmap ContactBMP = Common.getLargeContactImage(ProfileContactID, getApplicationContext());
				if (ContactBMP == null) {
					new Thread(){
						public void run(){
							try{
								// Network fetch and decode run off the UI thread; only setting the
								// bitmap is posted back.
								byte[] imageData = ConnectionManager.GetImageFromURL(ContactImageLink2);
								final Bitmap ContactBMP = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
								
						        runOnUiThread(new Runnable(){
						        	public void run(){
						        		ContactImage.setImageBitmap(ContactBMP);					
						        	}
						        });
								
							}
				        	catch (Exception ex) {
				        		ex.printStackTrace();
				        	}
				        	finally {
				        		// Runs after success or failure, so the spinner is hidden even
				        		// when the download or decode throws.
				        		hideProfileImageLoading();
				        	}
						}
					}.start();
				}
				else
		        	runOnUiThread(new Runnable(){
		        		public void run(){
							ContactImage.setImageBitmap(ContactBMP);					
		        	}
		        });
			}
		}
		else {
			// With no cached image and no link, a stock drawable is chosen; IsGroup is always
			// false on this path because groups use LoadFromJSONGroup.
			if (IsGroup)
				ContactImage.setImageResource(R.drawable.thumb_default_group);
			else
				ContactImage.setImageResource(R.drawable.thumb_default);
		}
		
        // From here on, onToggleClicked submits searchable changes.
        startListening = true;
		// Display name falls back to the raw profile ID and status to an empty string.
		final String contactDisplayNameString = json.optString("DisplayName",  ProfileContactID);
		final String contactStatusString = json.optString("Status", "");
		json.optString("FullName", "Unknown");
		
		ImageButton fbConnectButton = (ImageButton) findViewById(R.id.facebooklogin_out);
		// The button disables itself on click so a second tap cannot submit another link task
		// while one is pending.
		fbConnectButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			ImageButton fbConnectButton = (ImageButton) v;
    			fbConnectButton.setEnabled(false);
    			// Counts as linked only when FacebookUserID is present and FacebookStatus equals
    			// "Connected" ignoring case; a linked profile gets the unlink task with false and
    			// no token.
    			if (origJSON.optString("FacebookUserID", null) != null && origJSON.optString("FacebookStatus", "Not Connected").equalsIgnoreCase("Connected")){
    	 			BackgroundTasks.SubmitTask(new LinkToFacebookBackgroundTask(ProfileEditable.this, null, null, false, null), "LinkFacebook" + ProfileContactID, ProfileEditable.this);
    			} else {
    				// The Facebook app ID is read from private preferences, with a fixed string as
    				// default.
    				final String applicationId = getSharedPreferences("cyvanix", MODE_PRIVATE).getString("FacebookApplicationID", "FACEBOOK_APP_ID");
    				facebook = new Facebook(applicationId);
    				// A stored session is reused with its token; otherwise the Facebook authorize
    				// flow starts and returns through onActivityResult.
    				if (SessionStore.restore(facebook, getApplicationContext())) {
       					BackgroundTasks.SubmitTask(new LinkToFacebookBackgroundTask(ProfileEditable.this, null, facebook.getAccessToken(), true, facebook), "LinkFacebook" + ProfileContactID, ProfileEditable.this);
    				}
    				else
    					facebook.authorize(ProfileEditable.this, Constants._FACEBOOK_PERMISSIONS_ARRAY_WRITE, Constants._FACEBOOK_ACTIVITYRESULT, new Facebook.DialogListener() {
    		    			@Override
    		    			public void onCancel() {}
    		    			@Override
    		    			public void onComplete(Bundle values) {
    		    				// Saves the session first so a later restore skips the login
    		    				// dialog.
    		    				SessionStore.save(facebook, context);
    		    				String accesstoken;
    			   					try {
    			   						accesstoken = facebook.getAccessToken();
    			   						BackgroundTasks.SubmitTask(new LinkToFacebookBackgroundTask(ProfileEditable.this, null, accesstoken, true, facebook), "LinkFacebook" + ProfileContactID, ProfileEditable.this);
    			   					} catch (Exception e) {
    			   						e.printStackTrace();
		    		    			}
    		    			}
    		    			@Override
    		    			public void onError(DialogError e) {
		    		    		// Login failures are shown in a dialog on the UI thread; the
		    		    		// button stays disabled.
		    		    		final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(ProfileEditable.this);
			    					builder.setMessage("Could not login to facebook! Error: " + e.getMessage()).setCancelable(true).setTitle("Send Message Error");
			    					final Dialog alert = builder.create();
			    					alert.setOwnerActivity(ProfileEditable.this);
			    					runOnUiThread(new Runnable(){
			    						public void run() {
			    							alert.show();
			    						}
			    					});
			    					return;
		    		    		}
    		    			@Override
    		    			public void onFacebookError(FacebookError e) {
    		    				
    		    				final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(ProfileEditable.this);
		    					builder.setMessage("Could not login to facebook! Error: " + e.getMessage()).setCancelable(true).setTitle("Send Message Error");
		    					final Dialog alert = builder.create();
		    					alert.setOwnerActivity(ProfileEditable.this);
		    					runOnUiThread(new Runnable(){
		    						public void run() {
		    							alert.show();
		    						}
		    					});
    		    			}
    		    		});
    			}
    		}
    	});
		
		// View text and Facebook-section visibility are set on the UI thread, since ReloadFromJSON
		// can reach this method from listener callbacks.
		runOnUiThread(new Runnable() {public void run() {
			TextView disptitle = (TextView) findViewById(R.id.disptitle);
			TextView statustitle = (TextView) findViewById(R.id.statustitle);
			TextView cidtitle = (TextView) findViewById(R.id.cidtitle);
			
			disptitle.setTypeface(Common.getRobotoTypeface(getApplicationContext()));
			statustitle.setTypeface(Common.getRobotoTypeface(getApplicationContext()));
			cidtitle.setTypeface(Common.getRobotoTypeface(getApplicationContext()));
			
			EditTextHolo DisplayName = (EditTextHolo) findViewById(R.id.DisplayName);
			DisplayName.setText(contactDisplayNameString);
			
			EditTextHolo Status = (EditTextHolo) findViewById(R.id.Status);
			Status.setText(contactStatusString);
			
			TextView ContactID = (TextView) findViewById(R.id.CyvanixID);
			String id = ProfileContactID;
			// Left-pads the ID with zeros to six characters, e.g. "42" becomes "000042"; IDs of
			// six or more characters are shown unchanged.
			while (id.length() < 6)
				id = "0"+id;
			ContactID.setText(id);
			
			
			ImageButton fbConnectButton = (ImageButton) findViewById(R.id.facebooklogin_out);
			// The Facebook login section is shown only when the profile is not linked; otherwise
			// it keeps the visibility set in the layout.
			if (!(json.optString("FacebookUserID", null) != null && json.optString("FacebookStatus", "Not Connected").equalsIgnoreCase("Connected")))
			{
				findViewById(R.id.facebookdivider).setVisibility(View.VISIBLE);
				findViewById(R.id.facebooktitle).setVisibility(View.VISIBLE);
				fbConnectButton.setImageDrawable(getResources().getDrawable(R.drawable.fbloginunfocused));
				fbConnectButton.setVisibility(View.VISIBLE);
			}
			
		}});
	}
	
	/**
	 * Same image and text logic as LoadFromJSONContact, bound to the group layout's views; the
	 * first cache lookup uses the group image cache.
	 */
	void LoadFromJSONGroup(){	
		ContactImage = (ImageButton) findViewById(R.id.GroupImage);
		ContactImageLoading = (ProgressBar) findViewById(R.id.GroupProfileImageLoading);
		
		String ContactImageLink;
		JSONObject json = Common.getContactJSON(ProfileContactID, IsGroup, getApplicationContext());
		Bitmap image = Common.getLargeGroupImage(ProfileContactID, getApplicationContext());
		if (image != null){
			ContactImage.setImageBitmap(image);
		}
		else if (json.has("ContactImage")) {
			ContactImageLink = json.optString("ContactImage");
			showProfileImageLoading();
			// As with contacts, only "http" links are downloaded, on a worker thread with the
			// spinner hidden in the finally block.
			if (ContactImageLink.startsWith("http")) {
				final String ContactImageLink2 = ContactImageLink;
				final Bitmap ContactBMP = Common.getLargeContactImage(ProfileContactID, getApplicationContext());
				if (ContactBMP == null) {
					new Thread(){
						public void run(){
							try{
								byte[] imageData = ConnectionManager.GetImageFromURL(ContactImageLink2);
								final Bitmap ContactBMP = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
								
						        runOnUiThread(new Runnable(){
						        	public void run(){
										ContactImage.setImageBitmap(ContactBMP);					
						        	}
						        });
								
							}
				        	catch (Exception ex) {
				        		ex.printStackTrace();
				        	}
				        	finally {
				        		hideProfileImageLoading();
				        	}
						}
					}.start();
				}
				else
		        	runOnUiThread(new Runnable(){
		        		public void run(){
							ContactImage.setImageBitmap(ContactBMP);					
		        	}
		        });
			}
		}
		
		// Group name falls back to the profile ID and subject to an empty string.
		final String groupNameString = json.optString("DisplayName", ProfileContactID);
		final String groupStatusString = json.optString("Status", "");

		runOnUiThread(new Runnable() {public void run() {
			TextView disptitle = (TextView) findViewById(R.id.disptitle);
			TextView statustitle = (TextView) findViewById(R.id.statustitle);
			TextView cidtitle = (TextView) findViewById(R.id.cidtitle);
			
			disptitle.setTypeface(Common.getRobotoTypeface(getApplicationContext()));
			statustitle.setTypeface(Common.getRobotoTypeface(getApplicationContext()));
			cidtitle.setTypeface(Common.getRobotoTypeface(getApplicationContext()));

			EditTextHolo GroupName = (EditTextHolo) findViewById(R.id.GroupName);
			GroupName.setText(groupNameString);
			
			EditTextHolo GroupSubject = (EditTextHolo) findViewById(R.id.GroupSubject);
			GroupSubject.setText(groupStatusString);
						
			TextView GroupID = (TextView) findViewById(R.id.GroupID);
			String id = ProfileContactID;
			while (id.length() < 6)
				id = "0"+id;
			GroupID.setText(id);
			
			
		}});
	}
	
	/**
	 * Sends one field change on a worker thread and writes it into origJSON on the calling thread
	 * right away, so origJSON is updated before the server answers.
	 */
	public void uploadValChange(final String ContactID, final String UploadParam, final String UploadValue)
	{
		new Thread() {
			public void run() {
				// A DisplayName change for anyone but the signed-in user (UserID in preferences)
				// only reloads the views and skips the server update.
				if (UploadParam.equals("DisplayName"))
					{
					String UserID = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE).getString("UserID", null);
					if (!ContactID.equals(UserID))
					{
						ContentValues values = new ContentValues();
						values.put("DisplayName", UploadValue);
						
						runOnUiThread(new Runnable() {
							public void run() {
								// Refreshes origJSON by numeric ID before rebuilding the views on
								// the UI thread.
								JSONObject tmpjson = Common.getContactJSON(mID, getApplicationContext());
								if (tmpjson != null)
									origJSON = tmpjson;
								
								ReloadFromJSON();
							}
						});
						// Ends the thread here, so the server update below never runs for another
						// user's display name.
						return;
					}
				}
				if (UploadParam.equals("Status"))
				{
    				SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
    			    String UserID = settings.getString("UserID", null);
    			    String applicationId = settings.getString("FacebookApplicationID", "FACEBOOK_APP_ID");

					// A status change on the user's own profile is also posted to Facebook with
					// the "status.set" method when a stored session can be restored; network
					// errors are printed and do not stop the server update.
					if (ContactID.equals(UserID)){
    					facebook = new Facebook(applicationId);
			    		if (SessionStore.restore(facebook, context)) {
				    		Bundle parameters = new Bundle();
				    		parameters.putString("method", "status.set");
				    		parameters.putString("status", UploadValue);
				    		try {
								facebook.request(parameters);
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
			    		}
					}
				}
				
				// On success a sync is started; on failure the user sees a short toast.
				RemoteResult success = ConnectionManager.UpdateContact(context, ContactID, UploadParam, UploadValue);
	        	if (success.Success)
	        	{
	        		ConnectionManager.doSync(getApplicationContext(), false);
	        	}
	        	else
	        	{
	        		runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(ProfileEditable.this, "Failed to update profile.", Toast.LENGTH_SHORT).show();
						}
					});
	        	}
	        	
			}
		}.start();
		try {
			origJSON.put(UploadParam, UploadValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes origJSON only when the profile was opened by numeric ID, then rebuilds all views
	 * on the UI thread through the matching load method.
	 */
	public void ReloadFromJSON()
	{
    	if (mID > 0){
        	JSONObject tmpjson = Common.getContactJSON(mID, getApplicationContext());
        	if (tmpjson != null)
        		origJSON = tmpjson;
    	}
    	
		runOnUiThread(new Runnable() {
	        public void run() {
	        	if (IsGroup)
	        		LoadFromJSONGroup();
	        	else
	        		LoadFromJSONContact();
	        	return;
	        }
		});
	}
	

	/**
	 * Handles four results: the Facebook login, the camera (0), the gallery (1) and the crop step
	 * (CROP_FROM_CAMERA).
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	Bitmap tempSave;
    	// The Facebook callback runs before the RESULT_OK check, so a cancelled login still
    	// reaches the Facebook object.
    	if (facebook != null && requestCode == Constants._FACEBOOK_ACTIVITYRESULT) {
    		facebook.authorizeCallback(requestCode, resultCode, data);
    	}
		
		// Any other result code, e.g. a cancelled camera or picker, is ignored.
		if (resultCode == RESULT_OK) {
			Toast.makeText(this, "Uploading new contact image...", Toast.LENGTH_SHORT).show();
			tempSave = null;
			switch (requestCode) {
				// Reached from the crop activity or called directly from doCrop when cropping is
				// skipped; in both cases the image is read from tempUri.
				case CROP_FROM_CAMERA:
					if (tempUri != null){
						try {
							// Decodes with sampling bounded by 960 by 960; a decode failure leaves
							// tempSave null, so nothing is cached or uploaded.
							tempSave = Common.decodeSampledBitmapFromFile(tempUri, getContentResolver(), 960, 960);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (tempSave != null){
						final Bitmap toSave = tempSave;
						showProfileImageLoading();
						// The cache gets the new bitmap before the resize task starts, so reloads
						// during the upload already show it.
						Common.updateContactImageInCache(ProfileContactID, tempSave);
						BackgroundTasks.SubmitTask(new ResizeProfileImageBackgroundTask(this, toSave), TaskType, this);
					}
					break;
				// Rebuilds the path used at capture time; if lastImage was lost, the name is
				// rebuilt from the profile ID, which gives the same file.
				case 0:
	    			File folder = new File(Environment.getExternalStorageDirectory() + "/cyvanixMessageImages");
	    			String path = Environment.getExternalStorageDirectory().getPath(); 

		            Uri newUri;

	    			if (!folder.exists()) {
	    			    if (folder.mkdir()) { 
		    				path = path + "/cyvanixMessageImages/";
		    			}
	    			}
	    			else {
	    				path = path + "/cyvanixMessageImages/";
	    			}
	    			if (lastImage == null)
	    				lastImage = "ProfileImage_" + ProfileContactID + "_TEMP.jpg";
	    					
	            	newUri = Uri.fromFile(new File(path, lastImage));

	            	doCrop(newUri);
				break;
				case 1:
					// The gallery returns a content URI in the result intent; a null URI is
					// skipped.
					Uri photoUri = data.getData();
		            if (photoUri != null) {
		                doCrop(photoUri);
		            }
				break;
			}
			
		}
	}
	
	/**
	 * Requests a single GPS fix; each terminal callback removes the listener and records the
	 * outcome in locResult under its lock, waking any thread waiting on it.
	 */
	void UpdateLocationGPS(){
		final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		final LocationResult locResult = new LocationResult();
		
		final LocationListener listener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				manager.removeUpdates(this);
				// GettingLocation, Success and TheLocation are written inside the lock and
				// followed by notifyAll, so a waiting thread sees all three together.
				synchronized (locResult)
				{
					locResult.GettingLocation = false;
					locResult.Success = true;
					locResult.TheLocation = location;
					locResult.notifyAll();
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
				manager.removeUpdates(this);
				synchronized (locResult)
				{
					locResult.GettingLocation = false;
					locResult.Success = false;
					locResult.notifyAll();
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
				
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				// Only OUT_OF_SERVICE ends the request; other status changes keep it running.
				if (status == LocationProvider.OUT_OF_SERVICE)
				{
					manager.removeUpdates(this);
					synchronized (locResult)
					{
						locResult.GettingLocation = false;
						locResult.Success = false;
						locResult.notifyAll();
					}
				}
			}
		};
		
		// The task is given the manager, listener and result and is submitted before updates are
		// requested.
		BackgroundTasks.SubmitTask(new LocationUpdateBackgroundTask(manager, listener, locResult), TaskType + ProfileContactID, this);

		// Minimum time and distance of 0 ask for updates as soon as they arrive; the first fix
		// removes the listener.
		manager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 0, 0, listener);
	}
	
	/**
	 * Uses the last known fix of the best provider instead of waiting for a new one, and shows an
	 * error dialog when none exists.
	 */
	void UpdateLocationNoGPS()
	{
		LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		criteria.setSpeedRequired(false);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// Passing false lets disabled providers be chosen as well.
		String bestProvider = manager.getBestProvider(new Criteria(),false);
		Location loc = manager.getLastKnownLocation(bestProvider);
		if (loc == null)
		{
			final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(ProfileEditable.this);

			builder.setMessage("Could not determine your location!").setCancelable(true).setTitle("Send Message Error");
			final Dialog alert = builder.create();
			alert.setOwnerActivity(ProfileEditable.this);
			alert.show();
			return;
		}
		// Uploaded as latitude and longitude separated by a space, e.g. "51.5 -0.12".
		uploadValChange(ProfileContactID, "CurrentGPS", loc.getLatitude() + " " + loc.getLongitude());
		Location.setText("Updating server...");
	}
	
	/**
	 * Offers the GPS path only when the device has a GPS provider; otherwise the
	 * last-known-location path runs at once.
	 */
	void UpdateLocation()
	{
		LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		LocationProvider gps = manager.getProvider(LocationManager.GPS_PROVIDER);
		if (gps != null){
			final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(ProfileEditable.this);

			builder.setMessage("Do you wish to use your GPS to aquire the location? If not, Quick Update will be used.").setCancelable(true)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							UpdateLocationGPS();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							UpdateLocationNoGPS();
						}
					});
			AlertDialog alert = builder.create();
			alert.setOwnerActivity(ProfileEditable.this);
			alert.show();
		}
		else
			UpdateLocationNoGPS();
	}
	
	/**
	 * Listeners are dropped while paused so callbacks do not rebuild a hidden screen; progress
	 * dialogs for TaskType are dismissed after super.onPause.
	 */
	@Override
    protected void onPause() {
    	if (IsGroup){
    		Common.deRegisterGroupListeners(this);
    	} else {
    		Common.deRegisterContactListeners(this);
    	}

		super.onPause();
		BackgroundTasks.DismissAllProgressDialogs(this, TaskType);
	}
	 
	 /**
	  * Mirrors onPause: dialogs for TaskType come back and listeners are registered again.
	  */
	 @Override
	    protected void onResume() {
		 super.onResume();
		 BackgroundTasks.RedisplayAllProgressDialogs(this, TaskType);
	    	if (IsGroup){
	    		Common.registerGroupListeners(this);
	    	} else {
	    		Common.registerContactListeners(this);
	    	}
	 }
	 
	/**
	 * Shows a spinner dialog, then downloads the large image on a worker thread and swaps in an
	 * ImageView scaled to the screen.
	 */
	public void ExpandContactImage()
	{
		final Dialog imgDialog = new Dialog(this, android.R.style.Theme_Light_Panel);
		
		ProgressBar progressBar = new ProgressBar(this);
		progressBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.graybg));
		progressBar.setIndeterminate(true);
		
		WindowManager w = getWindowManager(); 
		Display d = w.getDefaultDisplay(); 
		final int width = d.getWidth(); 
		// Uses two thirds of the screen height; e.g. 720 by 1280 gives height 853, size 720 and a
		// 240 by 240 spinner.
		final int height = d.getHeight() * 2 / 3;
		
		int size = Math.min(width, height);
		
		imgDialog.setContentView(progressBar, new ViewGroup.LayoutParams(size / 3, size / 3));
		imgDialog.show();
		imgDialog.setCancelable(true);
		new Thread() {
			public void run() {
				try {
					// Prefers ContactImageBig and falls back to ContactImage from origJSON.
					byte[] bytes = ConnectionManager.GetImageFromURL(origJSON.optString("ContactImageBig", origJSON.optString("ContactImage")));
	 				final Bitmap bigbmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					
	 				final ImageView iv = new ImageView(ProfileEditable.this);
	 				iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.graybg));
	 				iv.setImageBitmap(bigbmp);
	 				int w = bigbmp.getWidth();
	 				int h = bigbmp.getHeight();
	 				
	 				double sw = (double) w / (double) width;
	 				double sh = (double) h / (double) height;
	 				
	 				final int newwidth;
	 				final int newheight;
	 				
	 				// A zero-size bitmap gets half the screen width and half the usable height.
	 				if (w == h && w == 0) {
	 					newwidth = width / 2;
	 					newheight = height / 2;
	 				}
	 				else if (sw > sh) {
	 					newwidth = width;
	 					newheight = Math.max(height / 2, (int) ((double) h / sw));
	 				}
	 				else {
	 					newwidth = Math.max(width / 2, (int) ((double) w / sh));
	 					newheight = height;
	 				}
	 				
	 				
			        runOnUiThread(new Runnable() {public void run() {
			        		imgDialog.setContentView(iv, new ViewGroup.LayoutParams(newwidth, newheight));
			        }});
				} catch (Exception e) {
					// Any download, decode or sizing failure replaces the spinner with an error
					// text.
					runOnUiThread(new Runnable() {public void run() {
	        			TextView tv = new TextView(ProfileEditable.this);
	        			tv.setText("Could not load expanded image...");
	        			tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.graybg));
	        			imgDialog.setContentView(tv);
					}});
				}
			}
		}.start();
	}
	
	/**
	 * Returns true only when nothing changed, which lets doneButtonClick finish; it returns false
	 * after submitting an update task or showing a validation dialog.
	 */
	public boolean processProfileChanges(){
		Log.d("cyvanix", "Updating profile...");
		JSONObject json = Common.getContactJSON(ProfileContactID, IsGroup, getApplicationContext());
		if (IsGroup)
		{
			EditTextHolo GroupName = (EditTextHolo) findViewById(R.id.GroupName);
			EditTextHolo GroupSubject = (EditTextHolo) findViewById(R.id.GroupSubject);
			final String groupName = GroupName.getText().toString().trim();
			final String groupStatus = GroupSubject.getText().toString().trim();
			final String groupNameString = json.optString("DisplayName", ProfileContactID).trim();
			final String groupStatusString = json.optString("Status", "").trim();
			
			// Trimmed input is compared with the trimmed stored values, so whitespace-only edits
			// count as unchanged.
			if (groupName.equals(groupNameString) && groupStatus.equals(groupStatusString))
			{
				return true;
			}
			else if (groupName != null && !groupName.trim().equals("") && groupName.trim().length() >= 1 && groupName.trim().length() <= 75)
			{
				// Groups always send both fields, even when only one changed.
				BackgroundTasks.SubmitTask(new UpdateGroupBackgroundTask(this, ProfileContactID, new String[]{"DisplayName", "Status"}, new String[]{groupName, groupStatus}), "UpdateGroup" + ProfileContactID, this);
				return false;
			}else{
				try
				{
					final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
	
					builder.setMessage("Please ensure that the groups name is larger than 1 character and less than 75.").setCancelable(true).setTitle("Input Error");
					final AlertDialog alert = builder.create();
					alert.show();
				}
				catch (Exception ex) {}
				return false;
			}
		} else {
			// For contacts the stored values are compared untrimmed, so a stored value with
			// surrounding spaces counts as changed against trimmed input.
			final String contactDisplayNameString = json.optString("DisplayName",  ProfileContactID);
			final String contactStatusString = json.optString("Status", "");
	
			EditTextHolo DisplayName = (EditTextHolo) findViewById(R.id.DisplayName);
			EditTextHolo Status = (EditTextHolo) findViewById(R.id.Status);
			
			String contactDisplayName = DisplayName.getText().toString().trim();
			String contactStatus = Status.getText().toString().trim();
			ArrayList<String> paramsArrayList = new ArrayList<String>();
			ArrayList<String> valuesArrayList = new ArrayList<String>();
			
			// Only changed fields are sent, e.g. editing just the status gives params ["Status"]
			// and one value.
			if (!contactDisplayName.equals(contactDisplayNameString))
			{
				paramsArrayList.add("DisplayName");
				valuesArrayList.add(contactDisplayName);
			}
			if (!contactStatus.equals(contactStatusString))
			{
				paramsArrayList.add("Status");
				valuesArrayList.add(contactStatus);
			}
			if (paramsArrayList.isEmpty())
			{
				return true;
			}
			else if (contactDisplayName != null && !contactDisplayName.trim().equals("") && contactDisplayName.trim().length() >= 1 && contactDisplayName.trim().length() <= 75){
				// Status may be up to 500 characters after trimming, and empty is allowed.
				if (contactStatus != null && contactStatus.trim().length() <= 500){
					for (String param : paramsArrayList) {
					}
					// Parameter and value arrays stay index-aligned because both lists are filled
					// in the same order.
					BackgroundTasks.SubmitTask(new UpdateContactBackgroundTask(this, ProfileContactID, paramsArrayList.toArray(new String[0]), valuesArrayList.toArray(new String[0])), "UpdateContact" + ProfileContactID, this);
					return false;
				}else{
					try
					{
						runOnUiThread(new Runnable() {public void run() {
							final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(ProfileEditable.this);
			
							builder.setMessage("Please ensure that your status does not exceed 500 characters.").setCancelable(true).setTitle("Input Error");
							final AlertDialog alert = builder.create();
							alert.show();
				        }});
					}
					catch (Exception ex) {}
					return false;
				}
			}else{
				try
				{
					runOnUiThread(new Runnable() {public void run() {
						final HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(ProfileEditable.this);
		
						builder.setMessage("Please ensure that your display name is larger than 1 character and less than 75.").setCancelable(true).setTitle("Input Error");
						final AlertDialog alert = builder.create();
						alert.show();
					}});
				}
				catch (Exception ex) {}
				return false;
			}
		}
	}
	
	/**
	 * Request code for the crop step; it differs from 0 (camera) and 1 (gallery) so
	 * onActivityResult can tell them apart.
	 */
	private static final int CROP_FROM_CAMERA = 10;

	/**
	 * Sets the Facebook button for the new link state on the UI thread, then closes the screen in
	 * either case.
	 */
	public void updatefacebook(final boolean loggedIn){
		runOnUiThread(new Runnable(){
			public void run(){		    			
				ImageButton fbConnectButton = (ImageButton) findViewById(R.id.facebooklogin_out);

				if (loggedIn){
					fbConnectButton.setEnabled(false);
					fbConnectButton.setImageDrawable(getResources().getDrawable(R.drawable.facebook_logout));
	    			finish();
				}
				else
				{
					fbConnectButton.setEnabled(true);
					fbConnectButton.setImageDrawable(getResources().getDrawable(R.drawable.fbloginunfocused));
	    			finish();	
				}
			}
		});
	}
	
	
	private static final String SAVE_PROFILE = "Done";
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * Hides the keyboard and drops listeners before the activity is torn down.
	 */
	@Override
	protected void onDestroy()
	{
		this.closeKeyBoard();
		if (IsGroup){
    		Common.deRegisterGroupListeners(this);
    	} else {
    		Common.deRegisterContactListeners(this);
    	}
		super.onDestroy();
	}
	
	/**
	 * Listeners are dropped before super.onBackPressed, which finishes the activity through
	 * finish, where they are dropped again.
	 */
	@Override
	public void onBackPressed() {
    	if (IsGroup){
    		Common.deRegisterGroupListeners(this);
    	} else {
    		Common.deRegisterContactListeners(this);
    	}
		this.closeKeyBoard();
		super.onBackPressed();
	}
	
	/**
	 * Also called after a successful save, a Facebook link change or a deleted profile, so it
	 * hides the keyboard and drops listeners itself.
	 */
	@Override
	public void finish()
	{
		this.closeKeyBoard();
    	if (IsGroup){
    		Common.deRegisterGroupListeners(this);
    	} else {
    		Common.deRegisterContactListeners(this);
    	}
		super.finish();
	}
	
	/**
	 * Each field gets its own try block so one failure does not skip the rest; each layout holds
	 * only two of the four fields, and the null checks skip the others.
	 */
	private void closeKeyBoard()
	{
		try
		{
			final EditTextHolo DisplayName = (EditTextHolo) findViewById(R.id.DisplayName);
			if (DisplayName != null){
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(DisplayName.getWindowToken(), 0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			final EditTextHolo Status = (EditTextHolo) findViewById(R.id.Status);
			if (Status != null){
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(Status.getWindowToken(), 0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			final EditTextHolo GroupName = (EditTextHolo) findViewById(R.id.GroupName);
			if (GroupName != null){
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(GroupName.getWindowToken(), 0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			final EditTextHolo GroupSubject = (EditTextHolo) findViewById(R.id.GroupSubject);
			if (GroupSubject != null){
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(GroupSubject.getWindowToken(), 0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * IDs are compared ignoring case; a match rebuilds the views, and every listener method
	 * returns false.
	 */
	@Override
	public boolean newContact(String contactID, JSONObject contactJson) {
		if (contactID != null && contactID.equalsIgnoreCase(ProfileContactID))
		{
			ReloadFromJSON();
		}
		return false;
	}

	@Override
	public boolean updateContact(String contactID, JSONObject contactJson) {
		if (contactID != null && contactID.equalsIgnoreCase(ProfileContactID))
		{
			ReloadFromJSON();
		}
		return false;
	}

	/**
	 * A deleted contact with this ID closes the screen.
	 */
	@Override
	public boolean deleteContact(String contactID, JSONObject contactJson) {
		if (contactID != null && contactID.equalsIgnoreCase(ProfileContactID))
		{
			finish();
		}
		return false;
	}

	@Override
	public boolean newGroup(String contactID, JSONObject groupJson) {
		if (contactID != null && contactID.equalsIgnoreCase(ProfileContactID))
		{
			ReloadFromJSON();
		}
		return false;
	}

	@Override
	public boolean updateGroup(String contactID, JSONObject groupJson) {
		if (contactID != null && contactID.equalsIgnoreCase(ProfileContactID))
		{
			ReloadFromJSON();
		}
		return false;
	}

	/**
	 * A deleted group with this ID closes the screen.
	 */
	@Override
	public boolean deleteGroup(String contactID, JSONObject groupJson) {
		if (contactID != null && contactID.equalsIgnoreCase(ProfileContactID))
		{
			finish();
		}
		return false;
	}

	/**
	 * Holder returned by onRetainNonConfigurationInstance for the Facebook name and bitmap.
	 */
	public class cacheObject{
		public String facebookName;
		public Bitmap faceBookBitmap;
	}
	
	/**
	 * Closes the screen only when there was nothing to save; with changes pending, it stays open
	 * while the submitted task runs.
	 */
	public void doneButtonClick(View view)
	{
		if (processProfileChanges())
		{
			finish();
		}
	}

	/**
	 * Sends the image to the first activity found for the crop action and asks for a 960 by 960
	 * square JPEG written to the temp file; without a crop activity the source URI is used as is.
	 */
	private void doCrop(Uri data) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        

        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);


        int size = list.size();
        
        // No crop handler: tempUri points at the source and the crop-result branch runs directly
        // with an empty intent.
        if (size == 0) {
        	tempUri = data;
        	onActivityResult(CROP_FROM_CAMERA, RESULT_OK, new Intent());
            return;
        } else {
            // The first match is made explicit by package and class, so no chooser is shown.
            ResolveInfo res = list.get(0);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setData(data);
            intent.putExtra("outputX", 960);
            intent.putExtra("outputY", 960);
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            // With return-data false the result is read from EXTRA_OUTPUT, which is why tempUri
            // must point at that file.
            intent.putExtra("return-data", false);
            intent.putExtra("setWallpaper", false);
            
			File folder = new File(Environment.getExternalStorageDirectory() + "/cyvanixMessageImages");
			String path = Environment.getExternalStorageDirectory().getPath(); 

		    Uri newUri;

			if (!folder.exists()) {
			    if (folder.mkdir()) { 
    				path = path + "/cyvanixMessageImages/";
    			}
			}
			else {
				path = path + "/cyvanixMessageImages/";
			}
			
			lastImage = "ProfileImage_" + ProfileContactID + "_TEMP.jpg";
        	newUri = Uri.fromFile(new File(path, lastImage));
        	// tempUri is set before the crop starts, so the CROP_FROM_CAMERA branch reads the
        	// cropped file.
        	this.tempUri = newUri;
        	intent.putExtra(MediaStore.EXTRA_OUTPUT, newUri);

            
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            
            // If the chosen activity cannot be started, the image is used uncropped the same way
            // as when none is found.
            try {
            	startActivityForResult(intent, CROP_FROM_CAMERA);
            }
            catch (ActivityNotFoundException e)
            {
            	e.printStackTrace();
            	tempUri = data;
            	onActivityResult(CROP_FROM_CAMERA, RESULT_OK, new Intent());
            }
        }

    }
	
	/**
	 * False until LoadFromJSONContact finishes; it gates onToggleClicked.
	 */
	private boolean startListening;
	/**
	 * Set in onCreate: false when the profile came from the "ContactID" extra and true when it
	 * came from the numeric ID.
	 */
	private boolean allowShowPushToggle = false;

	/**
	 * Submits the toggle's checked state under the fixed "EnableSearchable" key; clicks before the
	 * contact views are loaded are ignored.
	 */
	public void onToggleClicked(View view) {
		if (startListening)
		{
		    // Is the toggle on?
		    boolean on = ((ToggleButton) view).isChecked();
		    
		    if (on) {
		    	BackgroundTasks.SubmitTask(new EnableSearchableBackgroundTask(true, this), "EnableSearchable", this);
		    } else {
		    	BackgroundTasks.SubmitTask(new EnableSearchableBackgroundTask(false, this), "EnableSearchable", this);
		    }
		}
	}

}
