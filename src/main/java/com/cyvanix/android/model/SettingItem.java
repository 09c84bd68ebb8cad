/*
 * Builds and refreshes the static row list for a settings screen, mixing section headers, icon
 * rows and a progress row told apart by kind. initSettingData fills the list once from resources
 * and the "cyvanix" shared preferences. Later calls keep the rows and only rewrite the license
 * expiry and last sync texts in place. Both paths run inside synchronized(settingList).
 */
package com.cyvanix.android.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import mci.cnectd.R;
import mci.cnectd.remote.ConnectionManager;

public class SettingItem {
	
	public static final int KIND_HEAD = 0x111;
	public static final int KIND_ITEM = 0x222;
	public static final int KIND_PROGRESS = 0x333;
	/**
	 * Headers and the progress row set kind; the icon row constructors leave it 0, so no shown
	 * code assigns KIND_ITEM.
	 */
	public int kind;
	
	public int drawableRec;
	public int communityID;
	
	public int title;
	public int subTitle;
	public String titleString;
	public String subtitleText;
	/**
	 * True when the license row should show the account as lapsed; rows built without it stay
	 * false.
	 */
	public boolean expired;
	
	// Set Adapter Data
    public static ArrayList<SettingItem> settingList = new ArrayList<SettingItem>();
    
    /**
     * @doc build settingList, or refresh the license and sync texts if it is already filled
     */
    public static void initSettingData(Context context) {
    	// Reads the private "cyvanix" preferences: LicenseKey, LicenseExpires in epoch
    	// milliseconds, and Timestamp as a decimal string.
    	SharedPreferences prefs = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);

	    synchronized(settingList) {
	    	// A filled list means an earlier call built it, so only the two time-dependent
	    	// subtitles are recomputed and row order is kept.
	    	if(settingList.size() > 0) 
	    		for(SettingItem settingItem : settingList)
	    		{
	    			// Matched by title resource, not by object, so any row with this title is
	    			// updated.
	    			if(settingItem.title == R.string.label_account_expiration)
	    			{
	    				String LicenseKey = prefs.getString("LicenseKey", null);
							long LicenseExpires = prefs.getLong("LicenseExpires", 0);
							String licenseStatus = "";
							boolean expired = false;
							if (LicenseKey == null)
							{
								licenseStatus = "You do not have a valid license!";
								expired = true;
							}
							else
							{
								Date licenseExpDate = new Date(LicenseExpires);
								Date currDate = new Date();
								// Strictly before now counts as expired. A key with no
								// LicenseExpires reads 0, the epoch, so it always shows as
								// expired. The date prints through Date.toString in the default
								// time zone.
								if (licenseExpDate.before(currDate))
								{
									licenseStatus = "Your account expired on " + licenseExpDate;
									expired = true;
								}
								else
								{
									licenseStatus = "Your account expires on " + licenseExpDate;
								}
							}
							settingItem.subtitleText = licenseStatus;
							settingItem.expired = expired;
	    			}
	    			else
	    			if(settingItem.title == R.string.label_sync)
	    			{
	    				String SyncTimestamp = prefs.getString("Timestamp", "0");
	    				String syncText = "";
								if (ConnectionManager.AlreadySyncing){
									syncText = "Synchronising...";
								}else{
									SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy KK:mm a");
									// Timestamp holds epoch milliseconds as a string; the default
									// "0" gives the epoch date, and a non-numeric value throws
									// NumberFormatException out of this method. KK is the 0-11
									// hour, so 13:05 prints as 01:05 with the pm marker.
									syncText = "Last Sync - " + sd.format(new Date(Long.parseLong(SyncTimestamp)));
								}
							settingItem.subtitleText = syncText;
							settingItem.expired = false;
	    			}
	    		}
	    	else
	    	{
		    	// Rows are added in display order, each header followed by its icon rows, fifteen
		    	// in all.
		    	settingList.clear();
    			
		        SettingItem generalTitle = new SettingItem(R.string.label_general);
		        settingList.add(generalTitle);
		        	
		        SettingItem itemHelp = new SettingItem(R.drawable.help, R.string.label_help);
		        settingList.add(itemHelp);

		        SettingItem itemAbout = new SettingItem(R.drawable.about, R.string.label_about);
		        settingList.add(itemAbout);

		        SettingItem itemSupport = new SettingItem(R.drawable.support_email, R.string.label_support);
		        settingList.add(itemSupport);

		        SettingItem itemRateUs = new SettingItem(R.drawable.rateus, R.string.label_rate_us);
		        settingList.add(itemRateUs);
		        
		        SettingItem account = new SettingItem(R.string.label_account);
		        settingList.add(account);
		        	
						// Same license rule as the refresh branch above; the two copies must stay
						// in step so a rebuild and a refresh give the same text.
						String LicenseKey = prefs.getString("LicenseKey", null);
						long LicenseExpires = prefs.getLong("LicenseExpires", 0);
						String licenseStatus = "";
						boolean expired = false;
						if (LicenseKey == null)
						{
							licenseStatus = "You do not have a valid license!";
							expired = true;
						}
						else
						{
							Date licenseExpDate = new Date(LicenseExpires);
							Date currDate = new Date();
							if (licenseExpDate.before(currDate))
							{
								licenseStatus = "Your account expired on " + licenseExpDate;
								expired = true;
							}
							else
							{
								licenseStatus = "Your account expires on " + licenseExpDate;
							}
						}
						
		        // Only this row and the sync row get a subtitle string; the refresh branch finds
		        // them again by their title resources.
		        SettingItem itemExpiration = new SettingItem(R.drawable.account_expiration, R.string.label_account_expiration, licenseStatus, expired);
		        settingList.add(itemExpiration);

		        SettingItem itemManage = new SettingItem(R.drawable.manage_licenses, R.string.label_account_manager);
		        settingList.add(itemManage);

		        SettingItem itemPurchase = new SettingItem(R.drawable.purchase_licenses, R.string.label_account_purchase);
		        settingList.add(itemPurchase);

		        SettingItem notifications = new SettingItem(R.string.label_notifications);
		        settingList.add(notifications);

		        SettingItem itemSound = new SettingItem(R.drawable.sound, R.string.label_sound);
		        settingList.add(itemSound);

		        SettingItem tellyourfriend = new SettingItem(R.string.label_tell_friend);
		        settingList.add(tellyourfriend);

		        SettingItem sendInvite = new SettingItem(R.drawable.send_invite, R.string.label_send_invite);
		        settingList.add(sendInvite);
		        
		        SettingItem syncTitle = new SettingItem(R.string.label_sync);
		        settingList.add(syncTitle);
		        
		        String SyncTimestamp = prefs.getString("Timestamp", "0");
	    		String syncText = "";
					// While a sync runs, the text is a fixed notice instead of the stored time;
					// calling initSettingData again after it ends replaces it.
					if (ConnectionManager.AlreadySyncing){
						syncText = "Synchronising...";
					}else{
						SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy KK:mm a");
						syncText = "Last Sync - " + sd.format(new Date(Long.parseLong(SyncTimestamp)));
					}

		        SettingItem itemSync = new SettingItem(R.drawable.sync, R.string.label_sync, syncText, false);
		        settingList.add(itemSync);
		        
	    	}
	    }
    }
    
    /**
     * @doc add a section (or Title )
     */
    public SettingItem(int t) {
    	kind = KIND_HEAD;
    	this.title = t;
    }
    
    /**
     * @doc add item (image with title and subtitle resource)
     */
    public SettingItem(int d, int t, int st) {
    	this.drawableRec = d;
    	this.title = t;
    	this.subTitle = st;
    }
    
    /**
     * @doc add item (image with text )
     */
    public SettingItem(int d, int t) {
    	this.drawableRec = d;
    	this.title = t;
    	// -1 marks no subtitle resource; the four-argument text constructor leaves subTitle 0
    	// instead.
    	this.subTitle = -1;
    }

    /**
     * @doc add item (image with text and subtitle text)
     */
    public SettingItem(int d, int t, String subtitle, boolean expired) {
    	this.drawableRec = d;
    	this.title = t;
    	this.subtitleText = subtitle;
    	this.expired = expired;
    }

    /**
     * @doc section with a text title
     */
    public SettingItem(String titleText) {
    	// -1 marks that the header text is in titleString rather than a resource.
    	this.title = -1;
    	this.kind = KIND_HEAD;
    	this.titleString = titleText;
    }
    
   /**
     * @doc progress item
     */
    public SettingItem() {
    	this.kind = KIND_PROGRESS;
    }

}
