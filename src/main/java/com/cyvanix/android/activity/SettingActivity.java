/*
 * Builds a settings screen as a list of header and item rows read from SettingItem.settingList,
 * and carries out an action for each tapped item row, chosen by the row's title string resource
 * id. The activity registers itself with Common as a setting-change listener in onCreate and
 * onResume, and unregisters in onPause, onDestroy and onBackPressed. While registered, each change
 * callback rebuilds the settings data and refreshes the adapter on the UI thread. The invite,
 * support-email, help and about actions build intents or dialogs directly.
 */
package com.cyvanix.android.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvanix.android.model.SettingItem;
import com.cyvanix.android.utils.Common;
import com.cyvanix.apprater.AppRater;

import java.util.ArrayList;

import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.BackgroundTasks.FetchLicences;
import mci.cnectd.R;
import mci.cnectd.listenerInterfaces.SettingChangeListener;
import mci.cnectd.remote.ConnectionManager;

public class SettingActivity extends SherlockActivity implements SettingChangeListener,AdapterView.OnItemClickListener{
	/**
	 * Tag handed to BackgroundTasks.SubmitTask when the account manager row starts a FetchLicences
	 * task.
	 */
	private static final String TaskType = "Settings";
	
	/**
	 * These labels are both the text shown in the invite dialog and the values its click listener
	 * compares against, so each shown choice selects the branch that uses the same constant.
	 */
	private static final String VIA_FACEBOOK = "Via Facebook";
	private static final String VIA_EMAIL = "Via Email";
	private static final String VIA_SMS = "Via SMS";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme is set before setContentView so that the inflated layout picks it up.
        setTheme(R.style.CustomTheme);
        
        getWindow().setBackgroundDrawableResource(R.drawable.background_holo_dark);
    	getSupportActionBar( ).setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setTitle( getString(R.string.title_setting) );
    	getSupportActionBar().setIcon(R.drawable.icon_settings);
    	
    	// settingList must be filled before the adapter is attached, because getCount and getItem
    	// read it directly.
    	SettingItem.initSettingData(this);
    	
        setContentView(R.layout.activity_setting);

        ListView lv = (ListView) findViewById(R.id.setting_list);

        mCustomAdapter = new CustomSettingsAdapter();
        lv.setAdapter(mCustomAdapter);
        lv.setOnItemClickListener( this );
        
        // From here on, setting changes reach updateSettingValue, which rebuilds the list and
        // refreshes the adapter.
        Common.registerSettingListeners(this);
    }
    
    /**
     * View type values must stay within 0 to NUM_COUNT - 1, because BaseAdapter requires every
     * getItemViewType result to be below getViewTypeCount.
     */
    public static final int TYPE_HEAD = 0;
    public static final int TYPE_ITEM = 1;
    
    public static final int NUM_COUNT = 2;
    
    CustomSettingsAdapter mCustomAdapter;
    
    /**
     * The adapter keeps no copy of the data and indexes SettingItem.settingList live, so after
     * initSettingData rebuilds that list, notifyDataSetChanged is enough to redraw.
     */
    private class CustomSettingsAdapter extends BaseAdapter
    {

		public int getCount()
		{
			return SettingItem.settingList.size();
		}
		
		public int getItemViewType(int position)
		{
            SettingItem s = getItem(position);
            // A position with no item gets null and is treated as a header, so it is never
            // enabled. For example, with 5 entries, position 5 returns null and maps to TYPE_HEAD.
            return ( s != null && s.kind != SettingItem.KIND_HEAD ) ? TYPE_ITEM : TYPE_HEAD;
		}

        @Override
        public int getViewTypeCount() 
        {
            return NUM_COUNT;
        }
        
        @Override
        public boolean areAllItemsEnabled()
        {
        	// Returning false makes ListView ask isEnabled for each row, so header rows are not
        	// selectable and do not fire onItemClick.
        	return false;
        }
        
        @Override
        public boolean isEnabled(int position)
        {
        	return getItemViewType(position) == TYPE_ITEM;
        }
		
		public SettingItem getItem(int position) 
		{
			// Returns null rather than throwing for positions at or past the end of the list.
			return position >= SettingItem.settingList.size() ? null : SettingItem.settingList.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view;
			TextView headerTitle;
			TextView itemSubTitle;
			TextView itemTitle;
			ImageView itemImg;
			int type = getItemViewType(position);
			SettingItem si = getItem( position );
			// A missing item is drawn as an empty placeholder view.
			if( si == null )
				view = new View( SettingActivity.this );
			else
				switch( type )
				{
				case TYPE_HEAD:
					// ListView recycles views only within one view type, so a convertView reaching
					// this branch was inflated from the header layout.
					view = convertView;
					if (view == null) 
					{
						LayoutInflater li = getLayoutInflater();
						view = li.inflate(R.layout.item_setting_head, null);
					}
					headerTitle = (TextView) view.findViewById(R.id.setting_header);
					headerTitle.setText( si.title );
					headerTitle.setTypeface( Common.getBlackRobotoTypeface(SettingActivity.this), Typeface.BOLD );
					break;
				case TYPE_ITEM:
					view = convertView;
					if (view == null) 
					{
						LayoutInflater li = getLayoutInflater();
						view = li.inflate(R.layout.item_setting, null);
					}
					itemImg = (ImageView) view.findViewById(R.id.setting_img);
					itemTitle  = (TextView) view.findViewById(R.id.setting_label);
					itemSubTitle = (TextView) view.findViewById(R.id.setting_label_sub);
					itemImg.setImageResource( si.drawableRec );
					itemTitle.setText( si.title );

					// The subtitle is chosen in this order: a literal subtitleText first (red when
					// expired), then the subTitle string resource, with -1 meaning the subtitle
					// view is hidden.
					if( si.subtitleText != null )
					{
						itemSubTitle.setVisibility( View.VISIBLE );
						itemSubTitle.setText( si.subtitleText );
						if( si.expired )
							itemSubTitle.setTextColor(Color.RED);
					}
					else if( si.subTitle == -1 )
						itemSubTitle.setVisibility( View.GONE );
		            else
		            {
		                itemSubTitle.setVisibility( View.VISIBLE );
		                itemSubTitle.setText( si.subTitle );
		            }
					break;
				// This branch cannot be reached, because getItemViewType returns only TYPE_HEAD or
				// TYPE_ITEM.
				default:
					view = convertView;
					break;
				}
			return view;
		}
    	
    }
    
    @Override
    protected void onPause() 
    {
		// Unregistering here means no change callbacks arrive while the screen is hidden; onResume
		// registers again and redraws the list.
		Common.deRegisterSettingListeners(this);
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() 
    {
		Common.deRegisterSettingListeners(this);
    	super.onDestroy();
    }
    
    @Override
    public void onBackPressed() 
    {
		Common.deRegisterSettingListeners(this);
    	super.onBackPressed();
    }
    
    @Override
	protected void onResume() 
    {
		Common.registerSettingListeners(this);
	    // onResume runs on the UI thread, so runOnUiThread runs the refresh immediately rather
	    // than posting it.
	    runOnUiThread(new Runnable() {
			public void run() {
				mCustomAdapter.notifyDataSetChanged();
			}
	    });
		super.onResume();
	}

	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	Log.d("SettingActivity","menu item click!");
		
		int id = item.getItemId();
		switch (id) 
		{
		case android.R.id.home: 	// Home or Up button
			// Finishing closes the screen for the Up button; the event is still passed on to the
			// superclass.
			finish();
			break;
		default:
			//Nothing to do
			break;
		}
		return super.onOptionsItemSelected(item);
    }

    
    @Override
	public boolean updateSettingValue(String tag, String value) {
		// The settings data is rebuilt before the refresh is queued. runOnUiThread makes
		// notifyDataSetChanged run on the UI thread whichever thread delivers the change.
		SettingItem.initSettingData(this);
	    runOnUiThread(new Runnable() {
			public void run() {
				mCustomAdapter.notifyDataSetChanged();
			}
	    });
		return false;
	}
	
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
		// Only item rows act; headers and out-of-range positions fall through with no effect.
		if( mCustomAdapter.getItemViewType(position) == TYPE_ITEM )
		{
			SettingItem si = mCustomAdapter.getItem( position );
			if( si != null )
				switch( si.title )
				{
				case R.string.label_account_purchase:
					ConnectionManager.loadPurchaseAdditionalLicensesPage(this, true);
					break;
				case R.string.label_sync:
					ConnectionManager.doSync(getApplicationContext(), false, true);
					break;
				case R.string.label_send_invite:
					SendInvite();
					break;
				case R.string.label_sound:
					startActivity( new Intent("mci.cnectd.NOTIFSANDSOUNDSCONTACTLIST") );
					break;			
				case R.string.label_help:
					HelpMenu();
					break;
				case R.string.label_support:
					sendSupportEmail();
					break;
				case R.string.label_about:
					AboutMenu();
					break;
				// The expiration row is display-only, and tapping it does nothing.
				case R.string.label_account_expiration:
                    break;
                case R.string.label_rate_us:
                    AppRater.showRateDialog(this);
                    break;
                case R.string.label_account_manager:
                    // Licence fetching runs through BackgroundTasks, grouped under the TaskType
                    // tag, with this activity as context.
                    BackgroundTasks.SubmitTask(new FetchLicences(this), TaskType,this);
					break;
				default:
					// Any unmatched title id shows a toast that contains the row's resolved title
					// text.
					Toast.makeText(this, "Unknown item click :"+getResources().getString(si.title), Toast.LENGTH_SHORT).show();
				break;
				}
		}
    }
	
    public void AboutMenu()
    {
        HoloAlertDialogBuilder alertDialogBuilder = new HoloAlertDialogBuilder(this);
        
        alertDialogBuilder.setTitle("About Chatly");
        
        // Each keyword string has its "$LastChangedRevision:" prefix, spaces and dollar signs
        // removed, leaving the bare number. The three numbers are joined with dots to form the
        // build text.
        alertDialogBuilder.setMessage("Chatly Chat\n\nVersion: 3.5.1\nBuild: " +"$LastChangedRevision: 691 $".replace("$LastChangedRevision:", "").replace(" ","").replace("$","") 
        		+ "."+"$LastChangedRevision: 691 $".replace("$LastChangedRevision:", "").replace(" ","").replace("$","") 
        		+ "."+"$LastChangedRevision: 820 $".replace("$LastChangedRevision:", "").replace(" ","").replace("$",""));
   
        alertDialogBuilder.create().show();

}
 
	public void HelpMenu()
    {
    	// Opens the help page in whatever app handles ACTION_VIEW for that URI.
    	Intent mywebIntent =  new Intent(Intent.ACTION_VIEW, Uri.parse("http://home.chatly.example/faq.html"));
        startActivity(mywebIntent);
    }
   
    public void SendInvite() 
    {
    	// UserID comes from the private "cyvanix" preferences and is null if it was never stored.
    	// String concatenation then inserts the literal text "null".
    	final SharedPreferences settings = getSharedPreferences("cyvanix", MODE_PRIVATE);
    	final String UserID = settings.getString("UserID", null);

    	
        HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
        builder.setTitle("Send Invite");

        ArrayList<String> itemslist = new ArrayList<String>();
        final String[] itemsArr = {VIA_EMAIL,VIA_SMS,VIA_FACEBOOK};

        DialogInterface.OnClickListener menuListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// which is an index into itemsArr, because the same array was given to
                	// setItems. Reordering itemsArr therefore reorders the dialog entries without
                	// changing which branch each entry selects.
                	String selected = itemsArr[which];
                	if( selected.equals(VIA_EMAIL) )
                	{
		                   Intent i = new Intent(Intent.ACTION_SEND);
		                   i.setType("text/html");
		                   
		                   i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
		                   i.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_body,UserID));
		                   i.putExtra(Intent.EXTRA_BCC, new String[]{"android@chatly.example"});
		                   
		                   startActivity(Intent.createChooser(i, "Send Email Invite..."));
                	} else if (selected.equals(VIA_FACEBOOK) ){
                		Intent intent = new Intent(SettingActivity.this,FBActivity.class);
						// FLAG_ACTIVITY_CLEAR_TASK, together with the required
						// FLAG_ACTIVITY_NEW_TASK, clears the current task before FBActivity
						// starts. This screen is therefore no longer on the back stack.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra(FBActivity.FBActionLabel, FBActivity.FRIEND_INVITE);
						startActivity(intent);
                	}
                	else if (selected.equals(VIA_SMS) )
                	{
	                	try
	                	{
		                     // Opens the messaging app with the invite text prefilled through the
		                     // "sms_body" extra. If no activity handles this type,
		                     // ActivityNotFoundException leads to the error dialog below.
		                     Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		                     sendIntent.putExtra("sms_body", "I am using Chatly Messenger on my phone to chat with my contacts. Get it from http://dl.chatly.example. Add my Chatly ID "+UserID+" to chat.");
		                     sendIntent.setType("vnd.android-dir/mms-sms");
		                     startActivity(sendIntent);
	                	} catch(ActivityNotFoundException e)
	                	{
	                		// Any exception raised while building or showing the error dialog is
	                		// swallowed, so this branch never propagates a failure.
	                		runOnUiThread(new Runnable() {
		            			public void run() {
		            			try{
			            			HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(SettingActivity.this);
				            		builder.setMessage("Your device does not seem to be capable of sending SMS's. Please try using the email option.")
				            		       .setCancelable(true)
				            		       .setTitle("SMS Error");
				            		builder.create().show();
		            	       }catch(Exception e){}
		            			}
		            		});
	                	}
                	}
                  }
        };

        builder.setItems(itemsArr, menuListener);

        builder.setCancelable(true);
        builder.create().show();
    }
    
    private void sendSupportEmail() 
    {
    	final SharedPreferences settings = getSharedPreferences("cyvanix", MODE_PRIVATE);
    	final String UserID = settings.getString("UserID", null);

    	String osversion;
    			
    	    	        // Only the listed API levels get a named label; everything else falls to
    	    	        // default. For example, API level 19 gives "Unknown - 19".
    	    	        switch (Build.VERSION.SDK_INT)
    	    	        {
    	    	                case Build.VERSION_CODES.BASE:
    	    	                        osversion = "1.0 - 1stEdition";
    	    	                        break;
    	    	                case Build.VERSION_CODES.BASE_1_1:
    	    	                        osversion = "1.1 - BASE_1_1";
    	    	                        break;
    	    	                case Build.VERSION_CODES.CUPCAKE:
    	    	                        osversion = "1.5 - CUPCAKE";
    	    	                        break;
    	    	                case Build.VERSION_CODES.DONUT:
    	    	                        osversion = "1.6 - DONUT";
    	    	                        break;
    	    	                case Build.VERSION_CODES.ECLAIR:
    	    	                        osversion = "2.0 - ECLAIR";
    	    	                        break;
    	    	                case Build.VERSION_CODES.ECLAIR_0_1:
    	    	                        osversion = "2.0.1 - ECLAIR_0_1 ";
    	    	                        break;
    	    	                case Build.VERSION_CODES.ECLAIR_MR1:
    	    	                        osversion = "2.1 - ECLAIR_MR1";
    	    	                        break;
    	    	                case Build.VERSION_CODES.FROYO:
    	    	                        osversion = "2.2 - FROYO";
    	    	                        break;
    	    	                case Build.VERSION_CODES.GINGERBREAD:
    	    	                        osversion = "2.3 - GINGERBREAD";
    	    	                        break;
    	    	                case Build.VERSION_CODES.CUR_DEVELOPMENT:
    	    	                        osversion = "10000 - CUR_DEVELOPMENT";
    	    	                        break;
    	    	                default:
    	    	                        osversion = "Unknown - " + Build.VERSION.SDK_INT;
    	    	                        break;
    	    	        }
    	
    	
        // The device details go into both the subject and the body. The body starts with blank
        // lines so the user has room to type above the debug block.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/html");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"androidsupport@chatly.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Support for "+UserID+" for chatly 3.5.1 on a "+Build.MODEL+"("+osversion+")");
        String s = "\n\n\n\n\nDebug-infos:";
        s = s + "\n OS Version: "+osversion+"("+Build.VERSION.INCREMENTAL+")";
        s = s + "\n OS API Level: "+Build.VERSION.SDK_INT;
        s = s + "\n Device: "+Build.DEVICE;
        s = s + "\n Model (and Product): "+Build.MODEL + " ("+Build.PRODUCT+")";
        
        i.putExtra(Intent.EXTRA_TEXT, s);

        // The chooser lets the user pick the mail app, using the text/html type and the support
        // recipient set above.
        startActivity(Intent.createChooser(i, "Send Support Email..."));
        
    }
}
