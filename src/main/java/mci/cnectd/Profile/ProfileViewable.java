/*
 * Shows the profile of one contact or one group, read from a JSON record, and offers actions on it
 * through the action bar. onCreate works out the profile from the intent: a nonzero row id in the
 * data URI, or else a contact id with an optional JSON extra. It then picks the contact or group
 * layout and fills it through the matching loader, which downloads the large picture on a worker
 * thread when no bitmap is available. The menu entries depend on whether the profile is the
 * signed-in user's own, whether the user is a group admin and whether a record is found. Each
 * entry submits a background task or opens another screen. The activity registers as a contact or
 * group listener while visible and reloads or finishes when its own id changes or is removed;
 * onPause and onResume undo and redo that registration.
 */
package mci.cnectd.Profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvanix.android.activity.ConversationActivity;
import com.cyvanix.android.utils.Common;

import mci.cnectd.BackgroundTasks.AddContactBackgroundTask;
import mci.cnectd.BackgroundTasks.BackgroundTask;
import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.BackgroundTasks.InviteToGroupBackgroundTask;
import mci.cnectd.R;
import mci.cnectd.db.CyvanixDataProvider;
import mci.cnectd.listenerInterfaces.ContactChangeListener;
import mci.cnectd.listenerInterfaces.GroupChangeListener;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.json.JSONObject;

/**
 * Implements both listener interfaces, but only the set that matches IsGroup is registered, so for
 * a given profile only one half of the callbacks below can fire.
 */
public class ProfileViewable extends SherlockActivity implements GroupChangeListener, ContactChangeListener {

	/**
	 * Menu items are added with these titles, and onOptionsItemSelected matches the tapped item by
	 * comparing its title to them, so editing a string changes both the label and the match.
	 */
	private static final String ADD_PERSON_MENU_TITLE = "Add Person";
	private static final int MENU_EDIT = 0;
	private static final int MENU_VIEW_MEMBERS = 1;
	private static final int MENU_INVITE = 2;
	private static final CharSequence EDIT_PROFILE = "Edit Profile";
	private static final String CHAT_WITH_USER = "Open Conversation";
	private static final String DELETE_CONTACT = "Leave Contact";
	private static final String ADD_GROUP_MENU_TITLE = "Add Group";
	private static final String DELETE_GROUP = "Delete Group";
	private static final String MANAGE_MEMBERS = "Manage Group Members";
	private static final String VIEW_MEMBERS = "View Group Members";
	private static final String TAG = "cyvanix";
	/**
	 * The profile record that every loader reads. Reloads replace it only when a lookup returns
	 * non-null, so a failed lookup keeps the previous record.
	 */
	JSONObject origJSON;
	/**
	 * Set once in onCreate. It chooses the layout, the loader, the listener set and the menu
	 * entries.
	 */
	private boolean IsGroup;		
	ImageButton ContactImage;	
	ProgressBar ContactImageLoading;
	ImageView FBContactImage;
	ProgressBar FBContactImageLoading;
	TextView Location;
	TextView FBName;
	private Button LogOutButton;
	private Button LogINButton;
	/**
	 * These two fields are carried across configuration changes through cacheObject.
	 */
	private Bitmap FBContactImageBitmap;
	private String FBNameText;
	/**
	 * Starts from the "Admin" intent extra, but onCreate overwrites it whenever a record is found.
	 */
	private boolean isAdmin;
	private Handler mHandler;
	/**
	 * Set true only when the profile was opened through a nonzero row id.
	 */
	private boolean allowShowPushToggle = false;
	/**
	 * Tag for background tasks started here. onPause dismisses and onResume redisplays their
	 * progress dialogs by this tag.
	 */
	static final String TaskType = "ContactProfile";
	Context context = this;
	
	/**
	 * Offers two ways to invite someone into GroupID: typing an id, which submits an
	 * InviteToGroupBackgroundTask, or picking an existing contact on the screen started by the
	 * broadcast action. Both buttons close the dialog first; a failed dismiss is only logged and
	 * the invite still goes ahead.
	 */
	public void InviteUserToGroupChoice(final String GroupID)	{
		
		HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
		
		View addcontactdialog = getLayoutInflater().inflate(R.layout.addcontactdialog, null);
		builder.setView(addcontactdialog);
		builder.setTitle("Invite Contact to Group");
		
		final Dialog dialog2 = builder.create();
		final EditText ContactIDEditText = (EditText)addcontactdialog.findViewById(R.id.edittext);
		//let them type in just an id
		final Button AddContactButton = (Button)addcontactdialog.findViewById(R.id.addcontactbutton);
		AddContactButton.setText("Invite to group");
		AddContactButton.setOnClickListener(new View.OnClickListener() {    
			public void onClick(View v) {
				try	{
					dialog2.dismiss();
				}
				catch(Exception e)	{
					Log.e(TAG,e.toString() + "|" + e.getMessage());
				}
				// The typed id is read when the button is clicked, not when the dialog is built.
				BackgroundTasks.SubmitTask(new InviteToGroupBackgroundTask(ContactIDEditText.getText().toString(),GroupID,getApplicationContext()),TaskType,ProfileViewable.this);
			}
		});
			
		Button AddViaCyvanixContact = (Button)addcontactdialog.findViewById(R.id.addcontactviacontactbutton);
		AddViaCyvanixContact.setVisibility(View.VISIBLE);
		//invite by picking an existing contact
		AddViaCyvanixContact.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				try	{
					dialog2.dismiss();
				}
				catch(Exception e)	{
					Log.e(TAG,e.toString() + "|" + e.getMessage());
				}
				// Starts whichever activity handles this action; the two extras tell it to pick
				// contacts for this group instead of opening normally.
				Intent intent = new Intent("mci.cnectd.BROADCAST");
				intent.putExtra("InviteContacts",true);
				intent.putExtra("GroupID", GroupID);
				//Select contact
				startActivity(intent);
			}
		});	
		
		dialog2.show();	
	}

	/**
	 * Holds the bitmap and the name while the activity is recreated after a configuration change.
	 */
	public class cacheObject	{
		public Bitmap faceBookBitmap;
		public String facebookName;		
	}
	
	/**
	 * The object returned here is what getLastNonConfigurationInstance hands back in the next
	 * onCreate.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()	{
		cacheObject cacheObj = new cacheObject();
		cacheObj.faceBookBitmap = this.FBContactImageBitmap;
		cacheObj.facebookName = this.FBNameText;
		
		return cacheObj;
	}
	
	/**
	 * Only the id changes here. onResume then reloads by this id, but only when mID is 0; a
	 * nonzero mID keeps the reload on the old row.
	 */
	@Override
	protected void onNewIntent(Intent intent)	{
		if(intent.hasExtra("ContactID"))
			ProfileContactID = intent.getStringExtra("ContactID");
			
		super.onNewIntent(intent);
	}
	
	/**
	 * Identity of the profile shown. Every lookup, listener match and outgoing intent uses this
	 * id.
	 */
	String ProfileContactID;
	long mID;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		setTheme(R.style.CustomTheme);
		super.onCreate(savedInstanceState);
		
		this.isAdmin = getIntent().getBooleanExtra("Admin",false);
		
		cacheObject cc = (cacheObject)getLastNonConfigurationInstance();
		if(cc != null)	{
			FBContactImageBitmap = cc.faceBookBitmap;
			FBNameText = cc.facebookName;
		}
		
		try	{
			// A missing data URI or a non-numeric segment throws here, and the catch at the end
			// then skips all remaining setup, including setContentView.
			mID = Long.parseLong(getIntent().getData().getPathSegments().get(1));
			// Row 0 means: use the JSON extra if one was passed, or else look the record up by id,
			// where an id ending in "g" is looked up as a group.
			if(mID == 0)	{
				ProfileContactID = getIntent().getStringExtra("ContactID");
				
				if(getIntent().hasExtra("JSON"))	{
                    this.origJSON = new JSONObject(getIntent().getStringExtra("JSON"));
                }		
				else	{
	                this.origJSON = Common.getContactJSON(this.ProfileContactID,this.ProfileContactID.endsWith("g"),this);	                
				}
				
				// The id is recovered from the record when the intent carried none, with "Unknown"
				// if the record has no ContactID either.
				if(ProfileContactID == null)	{
					ProfileContactID = this.origJSON.optString("ContactID","Unknown");
				}
				
				this.allowShowPushToggle = false;
			}
			else	{
				// Lookup by row id; on a null result origJSON keeps its current value.
				JSONObject tmpjson = Common.getContactJSON(this.mID,this);
				if(tmpjson != null)	{
					this.origJSON = tmpjson;
				}
				ProfileContactID = this.origJSON.optString("ContactID");
				
				this.allowShowPushToggle = true;
			}
			
			// An explicit IsGroup extra wins over anything inferred from the record or the id.
			if(getIntent().hasExtra("IsGroup"))	{         	        
				IsGroup = getIntent().getBooleanExtra("IsGroup", false);
			}
			else	{
				// Without a stored record, an id ending in "g" is a group, as in the lookup above.
				IsGroup = this.origJSON == null ? ProfileContactID.endsWith("g") : this.origJSON.optString("ContactType").equalsIgnoreCase("Group");
			}	        
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			
			if(this.origJSON != null)	{
				// The title prefers FullName, then DisplayName, then the raw id.
				getSupportActionBar().setTitle(this.origJSON.optString("FullName",this.origJSON.optString("DisplayName", this.ProfileContactID)));
				// Admin rights come from the record and replace the intent extra. For example,
				// Permission "member" with Public "y" still gives true, because both comparisons
				// ignore case.
				this.isAdmin = this.origJSON.optString("Permission").equalsIgnoreCase("ADMIN") || this.origJSON.optString("Public", "N").equalsIgnoreCase("Y");
			}
			else	{
				getSupportActionBar().setTitle(this.ProfileContactID);
			}
				
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_black));
						
			mHandler = new Handler();
			
			// The layout must be set before the loader runs, because the loaders look their views
			// up by id.
			if(IsGroup)	{			
				setContentView(R.layout.contactprofile_group);	
				LoadFromJSONGroup();
			}
			else	{
				setContentView(R.layout.contactprofile);		
	 			LoadFromJSONContact();
			}
			
			// Registered here and again in onResume, which runs right after onCreate.
			if(this.IsGroup)
				Common.registerGroupListeners(this);
			else
				Common.registerContactListeners(this);
		}
		catch(Exception e)	{
			e.printStackTrace();
		}
	}
	
	void showProfileImageLoading()	{
		// The spinner can be toggled from the download thread, so the view change is posted to the
		// UI thread.
		runOnUiThread(new Runnable()	{
			public void run()	{
				ContactImage.setVisibility(View.GONE);
				ContactImageLoading.setVisibility(View.VISIBLE);		
			}
		});
	}
	
	/**
	 * Posted to the UI thread for the same reason as the show method; the download threads call it
	 * from their finally blocks.
	 */
	void hideProfileImageLoading()	{
		runOnUiThread(new Runnable()	{
			public void run()	{
				ContactImage.setVisibility(View.VISIBLE);
				ContactImageLoading.setVisibility(View.GONE);		
			}
		});
	}
	
	void showFBProfileImageLoading()	{
		runOnUiThread(new Runnable()	{
			public void run()	{
				FBContactImage.setVisibility(View.GONE);
				FBContactImageLoading.setVisibility(View.VISIBLE);		
			}
		});
	}
	
	void hideFBProfileImageLoading()	{
		runOnUiThread(new Runnable()	{
			public void run()	{
				FBContactImage.setVisibility(View.VISIBLE);
				FBContactImageLoading.setVisibility(View.GONE);		
			}
		});
	}
	
	/**
	 * Posted to the UI thread so that worker threads can call it.
	 */
	void showToast(final String toast)	{
		runOnUiThread(new Runnable()	{
			public void run()	{
				Toast.makeText(ProfileViewable.this, toast, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Binds the image views of the contact layout, makes sure a record is present (looking it up
	 * if needed), and then sets the picture and the text fields. The picture comes from the cached
	 * large image if there is one; otherwise it is downloaded on a new thread when the link is
	 * http, and otherwise the default large-image loader is used. The method returns without
	 * changes when the layout has no ContactImage view or no record can be found.
	 */
	void LoadFromJSONContact()	{ 
		ContactImage = (ImageButton)findViewById(R.id.ContactImage);
		ContactImageLoading = (ProgressBar)findViewById(R.id.ContactProfileImageLoading);
		// A null here means the current layout has no such view, so nothing at all is filled in.
		if(ContactImage != null)	{
			final JSONObject json;
			if(this.origJSON != null)
				json = this.origJSON;
			else
			{
				if(ProfileContactID != null)	{
		        	this.origJSON = Common.getContactJSON(this.ProfileContactID,IsGroup,getApplicationContext());
				}
				
				if(this.origJSON != null)
				{
					json = this.origJSON;
				}
				else
					return;
			}
						
			// optString gives "" for a missing key, so the startsWith check below cannot meet a
			// null.
			final String ContactImageLink = json.optString("ContactImageBig");
			if(json.has("ContactImageBig"))	{
				Bitmap contactBitmap = Common.getLargeContactImage(ProfileContactID,getApplicationContext(),false);
				// A download happens only when no bitmap was found and the link is a web URL;
				// other link values fall through to the default loader.
				if(contactBitmap == null && ContactImageLink.startsWith("http"))	{
					showProfileImageLoading();
					new Thread()	{
						public void run()	{
							try	{
								byte[] imageData = ConnectionManager.GetImageFromURL(ContactImageLink);
								// With no bytes the thread stops; the finally block still hides
								// the spinner.
								if(imageData == null)
									return;
								final Bitmap ContactBMP = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
								
								//automatically cache when downloading from remote json
								Common.addContactImageToCache(ProfileContactID,ContactBMP);
								
								runOnUiThread(new Runnable()	{
									public void run()	{
										ContactImage.setImageBitmap(ContactBMP);
									}
								});
							}
							catch(Exception ex)	{
								ex.printStackTrace();
							}
							catch(OutOfMemoryError ex)	{
								ex.printStackTrace();
							}
							finally	{
								hideProfileImageLoading();
							}
						}
					}.start();
				}
				else if(contactBitmap != null)
					ContactImage.setImageBitmap(contactBitmap);
				else	//fall back to the default large image loader
					ContactImage.setImageBitmap(Common.getLargeContactImage(ProfileContactID,getApplicationContext()));
			}
			
			// The listener captures the record that was current at load time; a later reload
			// installs a new listener.
			ContactImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//show larger image if available
					if(json.has("ContactImageBig"))	{
						ExpandContactImage();
					}						
				}
			});
			
			// Missing fields fall back to the id, an empty status and "Unknown" respectively.
			final String contactDisplayNameString = json.optString("DisplayName",ProfileContactID);
			final String contactStatusString = json.optString("Status","");
			final String contactFullName = json.optString("FullName","Unknown");
			final boolean isSearchable = json.optBoolean("Searchable",false);
			// Own profile means the stored UserID equals the profile id exactly, including case,
			// unlike the listener callbacks, which ignore case.
			String userID = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE).getString("UserID",null);
			boolean self = false;
			if (userID.equals(ProfileContactID)) {
				self = true;
			}
			
			final boolean ownProfile = self;
		
			// Called on the UI thread, so runOnUiThread runs this body at once instead of queuing
			// it.
			runOnUiThread(new Runnable()	{
				public void run()	{
					TextView disptitle = (TextView)findViewById(R.id.disptitle);
					TextView statustitle = (TextView)findViewById(R.id.statustitle);
					TextView cidtitle = (TextView)findViewById(R.id.cidtitle);
					TextView searchtitle = (TextView)findViewById(R.id.searchabletitle);
					TextView plattitle = (TextView)findViewById(R.id.platformtitle);

					disptitle.setTypeface(Common.getRobotoTypeface(getApplicationContext()));
					statustitle.setTypeface(Common.getRobotoTypeface(getApplicationContext()));
					cidtitle.setTypeface(Common.getRobotoTypeface(getApplicationContext()));
					searchtitle.setTypeface(Common.getRobotoTypeface(getApplicationContext()));
					plattitle.setTypeface(Common.getRobotoTypeface(getApplicationContext()));

					TextView DisplayName = (TextView)findViewById(R.id.DisplayName);
					DisplayName.setTypeface(Common.getRobotoTypeface(getApplicationContext()));
					DisplayName.setText(Common.getSpannableStringWithSmileys(contactDisplayNameString, DisplayName.getTextSize(), getResources()));
					
					TextView Status = (TextView)findViewById(R.id.Status);
					Status.setTypeface(Common.getRobotoTypeface(getApplicationContext()));
					Status.setText(Common.getSpannableStringWithSmileys(contactStatusString, Status.getTextSize(), getResources()));
					
					TextView ContactID = (TextView)findViewById(R.id.CyvanixID);
					ContactID.setTypeface(Common.getRobotoTypeface(getApplicationContext()));
					String id = ProfileContactID.toUpperCase();

					TextView searchable = (TextView)findViewById(R.id.searchable);

					// The searchable row is made visible only on the user's own profile; on others
					// it keeps the layout's default visibility.
					if (ownProfile) {
						searchable.setVisibility(View.VISIBLE);
						searchtitle.setVisibility(View.VISIBLE);
						findViewById(R.id.searchableDivider).setVisibility(View.VISIBLE);
						
						if (isSearchable)
							searchable.setText(R.string.searchable);
						else
							searchable.setText(R.string.not_searchable);
					}
					
					// Left-pads the upper-cased id with zeros to six characters. For example "a1g"
					// becomes "A1G" and then "000A1G"; ids of six or more characters stay
					// unchanged.
					while(id.length() < 6)
						id = "0" + id;
					ContactID.setText(id);
				}
			});						        
		} 		
	}

	/**
	 * Same flow as the contact loader, but against the group layout's image views. The Status
	 * field is shown as the group subject next to the zero-padded group id.
	 */
	void LoadFromJSONGroup()	{
		ContactImage = (ImageButton)findViewById(R.id.GroupImage);
		ContactImageLoading = (ProgressBar)findViewById(R.id.GroupProfileImageLoading);
		final JSONObject json;
		if(origJSON != null)
		{
			json = this.origJSON;
		}
		else
		{
			if(ProfileContactID != null)	{
	        	this.origJSON = Common.getContactJSON(this.ProfileContactID,IsGroup,getApplicationContext());
			}
			
			if(this.origJSON != null)
			{
				json = this.origJSON;
			}
			else
				return;
		}
		
		if(json != null)	{
			final String ContactImageLink = json.optString("ContactImageBig");
			if(json.has("ContactImageBig"))	{
				Bitmap contactBitmap = Common.getLargeContactImage(ProfileContactID,getApplicationContext(),false);
				if(contactBitmap == null && ContactImageLink.startsWith("http"))	{
					// Unlike the contact loader, this thread has no null check on the downloaded
					// bytes and no OutOfMemoryError catch, so only Exceptions end up in the catch
					// below.
					showProfileImageLoading();
					new Thread()	{
						public void run()	{
							try	{								
								byte[] imageData = ConnectionManager.GetImageFromURL(ContactImageLink);
								final Bitmap ContactBMP = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
								
								Common.addContactImageToCache(ProfileContactID,ContactBMP);								
								
								runOnUiThread(new Runnable()	{
									public void run()	{
										ContactImage.setImageBitmap(ContactBMP);
									}
								});								
							}
							catch(Exception ex)	{
								ex.printStackTrace();
							}
							finally	{
								hideProfileImageLoading();
							}
						}
					}.start();
				}
				else if(contactBitmap != null)
					ContactImage.setImageBitmap(contactBitmap);
				else	//fall back to the default large image loader
					ContactImage.setImageBitmap(Common.getLargeContactImage(ProfileContactID,getApplicationContext()));
			}
			
			ContactImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//show larger image if available
					if(json.has("ContactImageBig"))	{
						ExpandContactImage();
					}					
				}
			});							
			
			final String contactDisplayNameString = json.optString("DisplayName",ProfileContactID);
			final String groupStatusString = json.optString("Status","");					
		
			runOnUiThread(new Runnable()	{
				public void run()	{
					TextView statustitle = (TextView)findViewById(R.id.statustitle);
					TextView cidtitle = (TextView)findViewById(R.id.cidtitle);
					
					statustitle.setTypeface(Common.getRobotoTypeface(getApplicationContext()));
					cidtitle.setTypeface(Common.getRobotoTypeface(getApplicationContext()));
					
					TextView GroupSubject = (TextView)findViewById(R.id.GroupSubject);
					GroupSubject.setTypeface(Common.getRobotoTypeface(getApplicationContext()));
					GroupSubject.setText(Common.getSpannableStringWithSmileys(groupStatusString, GroupSubject.getTextSize(), getResources()));
					
					TextView GroupID = (TextView)findViewById(R.id.GroupID);
					String id = ProfileContactID.toUpperCase();
					// Same six-character zero padding as for contacts.
					while(id.length() < 6)
						id = "0" + id;
					GroupID.setText(id);
				}
			});						        
		} 				
	}
				
	/**
	 * Fetches a fresh record, by row id when mID is positive and otherwise by id and IsGroup, then
	 * re-runs the matching loader on the UI thread. It is called from onResume and from the
	 * listener callbacks; the lookup runs on the caller's thread and only the view update is
	 * posted.
	 */
	private void ReloadFromJSON()	{
		if(mID > 0)	{
			JSONObject tmpjson = Common.getContactJSON(this.mID,this);
			if(tmpjson != null)	{
				this.origJSON = tmpjson;
			}	
		}
		else	{
			JSONObject tmpjson = Common.getContactJSON(this.ProfileContactID,this.IsGroup,this);
			if(tmpjson != null)	{
				this.origJSON = tmpjson;
			}
		}
		
		runOnUiThread(new Runnable(){
			public void run()	{		
				if(IsGroup)
					LoadFromJSONGroup();
				else
					LoadFromJSONContact();
			}
		});		
	}
	
	/**
	 * Listeners are removed so that changes made while paused don't trigger reloads or finish
	 * calls; the progress dialogs tagged for this screen are closed after super.onPause.
	 */
	@Override
	protected void onPause() {
		
		if(this.IsGroup)
			Common.deRegisterGroupListeners(this);
		else
			Common.deRegisterContactListeners(this);
		
		super.onPause();
		BackgroundTasks.DismissAllProgressDialogs(this, TaskType);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Dialogs of tasks still running under this screen's tag are shown again.
		BackgroundTasks.RedisplayAllProgressDialogs(this, TaskType);
		
		if(IsGroup)
			Common.registerGroupListeners(this);
		else
			Common.registerContactListeners(this);		
		
		// Reloads on every resume, so edits made on another screen, such as the edit screen opened
		// from the menu, appear on return.
		ReloadFromJSON();
	}

	//Shows the large contact image in a dialog
	public void ExpandContactImage()	{
				
		final Dialog imgDialog = new Dialog(this,android.R.style.Theme_Light_Panel);
		ProgressBar progressBar = new ProgressBar(this);
		progressBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.graybg));
		progressBar.setIndeterminate(true);
		
		WindowManager w = getWindowManager(); 
		Display d = w.getDefaultDisplay(); 
		final int width = d.getWidth(); 
		// Only two thirds of the screen height is used. For example a 720x1280 display gives
		// height 853 and size 720, so the spinner area is 240 by 240.
		final int height = (2 * d.getHeight()) / 3; 
		int size = Math.min(width,height); 
						
		imgDialog.setContentView(progressBar,new ViewGroup.LayoutParams(size/3,size/3));
		imgDialog.show();
		imgDialog.setCancelable(true);
				
		new Thread()	{
			public void run()	{
				try	{
					Bitmap bigbmp = Common.getLargeContactImage(ProfileContactID,getApplicationContext(),false);					
					if(bigbmp == null && origJSON.has("ContactImageBig"))	{
						byte[] bytes = ConnectionManager.GetImageFromURL(origJSON.optString("ContactImageBig",origJSON.optString("ContactImage")));
				        // Responses of 20 bytes or fewer are not decoded, so bigbmp stays null and
				        // the fallback below is used.
				        if(bytes != null && bytes.length > 20)	{
				            try	
				            {
				            	bigbmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				            }
				            catch(Exception e)	{
				            	e.printStackTrace();
				            }
				        }
					}
					
					if(bigbmp == null)	{
						
						bigbmp = Common.getLargeContactImage(ProfileContactID,getApplicationContext(),true);
					}
					
					final ImageView iv = new ImageView(ProfileViewable.this);
					iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.graybg));
					iv.setImageBitmap(bigbmp);
					
									
					int w = bigbmp.getWidth();
					int h = bigbmp.getHeight();
					final int newwidth,newheight;
					
					// Each ratio tells how many times the bitmap exceeds the usable width or
					// height; the larger ratio decides which side fills its limit.
					double sw = (double)w / (double)width;
					double sh = (double)h / (double)height;
					
					// A zero-sized bitmap gets half the usable width and height.
					if(w == h && w == 0)	{
						newwidth = width / 2;
						newheight = height / 2;
					}
					else	{
						// The side with the larger ratio fills its limit and the other side is
						// scaled by the same ratio, but never below half its limit. For example,
						// 1000x500 on 720x853 gives sw 1.39 and sh 0.59, so the result is width
						// 720 and height max(426, 360) = 426.
						if(sw > sh)	{
							newwidth = width;
							newheight = Math.max(height / 2, (int)(h / sw));
						}
						else	{
							newwidth = Math.max(width / 2, (int)(w / sh));
							newheight = height;
						}
					}
					
					
			        // The ImageView is built on the worker thread, but it is attached to the
			        // dialog only on the UI thread.
			        runOnUiThread(new Runnable()	{
			        	public void run()	{
			        		imgDialog.setContentView(iv,new ViewGroup.LayoutParams(newwidth,newheight));			        			                
			        	}			        		
			        });
				}
				catch(Exception e)	{
					runOnUiThread(new Runnable()	{
			        	public void run()	{
			        		TextView tv = new TextView(ProfileViewable.this);
			        		tv.setText("Could not load expanded image...");
			        		tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.graybg));
			                imgDialog.setContentView(tv);			        			                
			        	}			        		
			        });					
				}
			}
		}.start();
	}
	
	/**
	 * Edit appears on the user's own profile or for a group admin. When a record is found and the
	 * profile is not the user's own, Open Conversation and a delete entry appear; otherwise a
	 * group offers Add Group and another user offers Add Person. Groups always get a members
	 * entry, whose title depends on admin rights.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		String userID = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE).getString("UserID",null);
		
		if (userID.equals(ProfileContactID) || (this.IsGroup && this.isAdmin)) {
			MenuItem itemSearch = menu.add(EDIT_PROFILE);
			itemSearch.setIcon(R.drawable.edit);
			itemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);			
		}
				
		// A fresh lookup, not origJSON, decides between the chat and delete entries and the add or
		// join entries.
		JSONObject json = Common.getContactJSON(this.ProfileContactID,this.IsGroup,getApplicationContext());
		
		if(json != null && !userID.equals(ProfileContactID)) {
			MenuItem itemSearch = menu.add(CHAT_WITH_USER);
			itemSearch.setIcon(R.drawable.chat_white);
			itemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			if (IsGroup) {
				MenuItem delete = menu.add(DELETE_GROUP);
				delete.setIcon(R.drawable.delete);
				delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);					
			} 
			else {
				MenuItem delete = menu.add(DELETE_CONTACT);
				delete.setIcon(R.drawable.delete);
				delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);					
			}
		}
		else if (IsGroup) {
			MenuItem itemNewGroup = menu.add(ADD_GROUP_MENU_TITLE);
			itemNewGroup.setIcon(R.drawable.action_add_group);
			itemNewGroup.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);					
		}
		else if (!userID.equals(ProfileContactID)) {
			MenuItem itemNewPerson = menu.add(ADD_PERSON_MENU_TITLE);
			itemNewPerson.setIcon(R.drawable.action_add_person);
			itemNewPerson.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);					
		}
		
		if(IsGroup)	{
			// The title chosen here also decides which title check in onOptionsItemSelected
			// matches, and both open the same member list.
			MenuItem itemSearch = menu.add(isAdmin ? MANAGE_MEMBERS : VIEW_MEMBERS);
			itemSearch.setIcon(R.drawable.groupmembers);
			itemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		
		// The Up button closes the screen; the title checks below still run but cannot match it.
		switch(itemId)	{
			case android.R.id.home:
				finish();
				break;
		}
		
		if (item.getTitle().equals(CHAT_WITH_USER)) {
    		Intent conIntent = new Intent(this, ConversationActivity.class);
    		conIntent.putExtra("ContactID", ProfileContactID);
    		// NEW_TASK with CLEAR_TASK clears the current task before the conversation starts, and
    		// this screen is finished as well.
    		conIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		startActivity(conIntent);
    		finish();
		} else if (item.getTitle().equals(EDIT_PROFILE)) {
			// The row segment is 0, so the receiver gets no row id and the profile is named only
			// by the ContactID extra.
			Uri contacturi = Uri.parse("content://mci.cnectd/contacts/0");
    		Intent intent = new Intent(Intent.ACTION_EDIT,contacturi);
    		intent.putExtra("ContactID", ProfileContactID);
			startActivity(intent);
		} else if (item.getTitle().equals(MANAGE_MEMBERS) || item.getTitle().equals(VIEW_MEMBERS)) {
			
    	   Intent intent = new Intent("mci.cnectd.GROUPCONTACTLIST");
    	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	   intent.putExtra("ContactIDGroup",ProfileContactID);
    	   // Passes on the admin flag under the same "Admin" key that this class reads in
    	   // onCreate.
    	   intent.putExtra("Admin", isAdmin);
    	   startActivity(intent);						
		} else if (item.getTitle().equals(DELETE_CONTACT)) {
			HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
			builder.setMessage("Are you sure you want to delete this contact?");
			builder.setTitle("Delete Contact");
			builder.setPositiveButton("Delete", new DialogInterface.OnClickListener()	{
				public void onClick(DialogInterface arg0, int arg1) {
					// The local conversation is cleared as soon as deletion is confirmed, before
					// the server has answered.
					Common.clearConversation(ProfileViewable.this,ProfileContactID);
					
					Toast toast = Toast.makeText(ProfileViewable.this,"Removing Contact " + ProfileContactID,Toast.LENGTH_SHORT);
					toast.show();					
					
					BackgroundTasks.SubmitTask(new BackgroundTask<RemoteResult>()	{
						
						// The id is copied into the task when it is created, so doAction and
						// onSuccess use the profile that was on screen at that moment.
						final protected String ContactID = ProfileContactID;
						
						public boolean isCancelable() {
							return true;
						}

						public RemoteResult doAction() {
							return ConnectionManager.DeleteContact(getApplicationContext(), this.ContactID);
						}

						public String getDialogMessage() {
							return "Removing Contact. Please wait...";
						}

						public String getDisplayName() {
							return "Removing " + this.ContactID;
						}

						// No progress dialog is shown, so the toast above is the only sign that
						// the task is running.
						public boolean hasProgressDialog() {
							return false;
						}

						public void onCancel() {							
						}

						public void onFail(Activity activity) {							
						}

						public void onSuccess(final RemoteResult result, final Activity activity) {
							
							// Any non-null ResultMessage is shown as an error dialog, even when
							// Success is also true, and only if the activity is not finishing.
							if(result.ResultMessage != null)	{
								runOnUiThread(new Runnable()	{
									public void run()	{
										if(!activity.isFinishing())	{
											try	{
												HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
												builder.setMessage(result.ResultMessage)
												.setCancelable(true)
												.setTitle("Remove Contact Error");
												AlertDialog alert = builder.create();
												alert.show();
											}
											catch(Exception e)	{
												
											}
										}
									}
								});	
							}							
								
							if(result.Success)	{							
								// The local row is deleted only after the server reports success.
								// The listener notice then reaches this screen's deleteContact
								// callback, which finishes it.
								getContentResolver().delete(CyvanixDataProvider.CONTACTS_URI,"ContactID = ?",new String[] {this.ContactID} );
								if(!activity.isFinishing())	{
									Common.notifyContactListeners(0, ProfileContactID, null, getApplicationContext().getApplicationContext());
								}
							}
						}						
					},"DeleteContact",ProfileViewable.this);					
				}				
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface arg0, int arg1) {}
			});
			AlertDialog alert = builder.create();
			alert.show();				
		} else if (item.getTitle().equals(DELETE_GROUP)) {
			HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
			builder.setMessage("Are you sure you want to leave this group?");
			builder.setTitle("Leave Group");
			builder.setPositiveButton("Delete", new DialogInterface.OnClickListener()	{
				public void onClick(DialogInterface arg0, int arg1) {
					// Group removal follows the same sequence as contact removal: clear the
					// conversation, show a toast, then submit the server call.
					Common.clearConversation(ProfileViewable.this,ProfileContactID);
					
					Toast toast = Toast.makeText(getApplicationContext(),"Removing Group " + ProfileContactID,Toast.LENGTH_SHORT);
					toast.show();
					
					BackgroundTasks.SubmitTask(new BackgroundTask<RemoteResult>()	{

						final protected String ContactID = ProfileContactID;

						@Override
						public boolean isCancelable() {
							return true;
						}



						public RemoteResult doAction() {
							return ConnectionManager.DeleteGroup(getApplicationContext(), this.ContactID);
						}

						public String getDialogMessage() {
							return "Removing Group. Please wait...";
						}

						public String getDisplayName() {
							return "Removing Group " + this.ContactID;
						}

						public boolean hasProgressDialog() {
							return false;
						}

						public void onCancel() {							
						}

						public void onFail(Activity activity) {							
						}

						public void onSuccess(final RemoteResult result, final Activity activity) {
							if(result.ResultMessage != null)	{
								runOnUiThread(new Runnable()	{
									public void run()	{
										if(!activity.isFinishing())	{
											try	{
												HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
												builder.setMessage(result.ResultMessage)
												.setCancelable(true)
												.setTitle("Remove Group Error");
												AlertDialog alert = builder.create();
												alert.show();
											}
											catch(Exception e)	{
												
											}
										}
									}
								});	
							}							
								
							if(result.Success)	{							
								getContentResolver().delete(CyvanixDataProvider.CONTACTS_URI,"ContactID = ?",new String[] {this.ContactID} );
								// Unlike the contact branch, listeners are notified even when the
								// activity is finishing.
								Common.notifyGroupListeners(0, this.ContactID, null, getApplicationContext());
							}
						}						
					},"DeleteGroup",ProfileViewable.this);					
				}				
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface arg0, int arg1) {}
			});
			AlertDialog alert = builder.create();
			alert.show();				
		} else if (item.getTitle().equals(ADD_PERSON_MENU_TITLE)) {
			HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
			builder.setMessage("Are you sure you want to add this user to your contact list?");
			builder.setTitle("Add User");
			builder.setPositiveButton("Add", new DialogInterface.OnClickListener()	{
				public void onClick(DialogInterface arg0, int arg1) {
					// The boolean passed to AddContactBackgroundTask is false for a person and
					// true for the group join below. The tag string is the same value as TaskType.
					BackgroundTasks.SubmitTask(new AddContactBackgroundTask(ProfileContactID,getApplicationContext(),false),"ContactProfile",ProfileViewable.this);
				}				
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface arg0, int arg1) {}
			});
			AlertDialog alert = builder.create();
			alert.show();			
		} else if (item.getTitle().equals(ADD_GROUP_MENU_TITLE)) {
			HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
			builder.setMessage("Are you sure you want to join this group?");
			builder.setTitle("Join Group");
			builder.setPositiveButton("Join", new DialogInterface.OnClickListener()	{
				public void onClick(DialogInterface arg0, int arg1) {
					BackgroundTasks.SubmitTask(new AddContactBackgroundTask(ProfileContactID,getApplicationContext(),true),"ContactProfile",ProfileViewable.this);
				}				
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface arg0, int arg1) {}
			});
			AlertDialog alert = builder.create();
			alert.show();			
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Deregisters again here, as in onPause and onBackPressed, so every way of leaving the screen
	 * removes it from the listener set.
	 */
	@Override
	protected void onDestroy() {
		
		if(this.IsGroup)
			Common.deRegisterGroupListeners(this);
		else
			Common.deRegisterContactListeners(this);		
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		
		if(this.IsGroup)
			Common.deRegisterGroupListeners(this);
		else
			Common.deRegisterContactListeners(this);		
		
		super.onBackPressed();
	}

	/**
	 * Ids are compared ignoring case; a match reloads the record and the views. Every callback
	 * returns false.
	 */
	public boolean newContact(String contactID, JSONObject contactJson) {
		
		if(contactID != null && contactID.equalsIgnoreCase(ProfileContactID))	{
			ReloadFromJSON();
		}
		
		return false;
	}

	public boolean updateContact(String contactID, JSONObject contactJson) {
		
		if(contactID != null && contactID.equalsIgnoreCase(ProfileContactID))	{
			ReloadFromJSON();
		}		
		
		return false;
	}

	/**
	 * The profile no longer exists, so the screen closes instead of reloading.
	 */
	public boolean deleteContact(String contactID, JSONObject contactJson) {
		
		if(contactID != null && contactID.equalsIgnoreCase(ProfileContactID))	{
			finish();	//contact got removed so the page cant be viewed
		}		
		
		return false;
	}

	/**
	 * Group callbacks mirror the contact ones: a new or updated group with this id reloads the
	 * screen, and a deleted one closes it.
	 */
	public boolean newGroup(String contactID, JSONObject groupJson) {
		
		if(contactID != null && contactID.equalsIgnoreCase(ProfileContactID))	{
			ReloadFromJSON();
		}	
		
		return false;
	}

	public boolean updateGroup(String contactID, JSONObject groupJson) {
		
		if(contactID != null && contactID.equalsIgnoreCase(ProfileContactID))	{
			ReloadFromJSON();
		}	
		
		return false;
	}

	/**
	 * Matches ignoring case, like the other callbacks.
	 */
	public boolean deleteGroup(String contactID, JSONObject groupJson) {
		
		if(contactID != null && contactID.equalsIgnoreCase(ProfileContactID))	{
			finish();	//we got deleted so can't remain on the page...
		}	
		return false;
	}
	
}
