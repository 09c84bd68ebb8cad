package mci.cnectd.remote;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.cyvanix.android.activity.MainActivity;
import com.cyvanix.android.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import mci.cnectd.PushService.PushService;
import mci.cnectd.billing.PurchaseLicensePage;
import mci.cnectd.db.CyvanixDataProvider;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager {

	static boolean SyncWhenDone=false;
	public static boolean AlreadySyncing=false;
	private static Timer syncTimer;
	private static Thread syncThread;
	public static String Platform="Android";

	public static void mergeJson(JSONObject newJSON, JSONObject oldJSON) {
		
		Iterator<String> names = oldJSON.keys();
		
		while (names.hasNext()) {
			String key = names.next();
			if (!newJSON.has(key)) {

				try {
					newJSON.put(key, oldJSON.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	public static void parseContact(Context context, JSONObject in_obj,String UserID,boolean queryFbLogin){
		Common.invalidateContact(in_obj.optString("ContactID","NONE"));
		ConnectionManager.parseContact(context,in_obj,UserID, queryFbLogin,false);
		
	}
	
	public static void parseGroup(Context context, JSONObject in_obj,String UserID,boolean queryFbLogin){
		ConnectionManager.parseContact(context,in_obj,UserID,queryFbLogin,true);
	}
	
	private static synchronized void parseContact(Context context, JSONObject in_obj,String UserID,boolean queryFbLogin,boolean isGroup){
		String ContactID=in_obj.optString("ContactID");
		String Timestamp=in_obj.optString("Timestamp");
		String ContactType="Contact";
		
		String DisplayName=in_obj.optString("DisplayName", in_obj.optString("FullName",ContactID));
		
		if (isGroup){
			ContactType="Group";
		} else {
		if (ContactID.equalsIgnoreCase(UserID)){ //My Profile
			String username=in_obj.optString("ContactID",null);
			SharedPreferences settings = context.getSharedPreferences("cyvanix",Context.MODE_PRIVATE);
		    SharedPreferences.Editor e = settings.edit();
		    if (username!=null){ e.putString("UserID", username); }
		    
		    String password=in_obj.optString("Password",null);
		    if (password!=null){ e.putString("Password", password); in_obj.remove("Password"); }
		    if (DisplayName!=null){ e.putString("DisplayName", DisplayName); }
		    if (in_obj.has("encryptKey")){
		    	String encryptKey=URLDecoder.decode(in_obj.optString("encryptKey"));
		    	if (encryptKey.trim().length()>0)
		    		e.putString("encryptkey", encryptKey);
		    	in_obj.remove("encryptKey");
		    }
		    
		    e.commit();
		    ContactType="My Profile";
		} } // END Is not Group
		
		try {
			in_obj.put("ContactType", ContactType);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		byte ContactImage[]=null;
		if (in_obj.has("ContactImageBig")){
			if (in_obj.optString("ContactImageBig").startsWith("http")){
				ContactImage= ConnectionManager.GetImageFromURL(in_obj.optString("ContactImageBig"));
			}

		} else {
			if (in_obj.optString("ContactImage").startsWith("http")){
			ContactImage= ConnectionManager.GetImageFromURL(in_obj.optString("ContactImage"));
			}
		}
		
		ContentValues values = new ContentValues();
		values.put("ContactID",ContactID);
		values.put("Timestamp",Timestamp);
		values.put("ContactType",ContactType);
		
		if (DisplayName!=null && !DisplayName.trim().equals("")){
			String OldContities=CyvanixDataProvider.GetDisplayNameForContactIDFromJSON(context, ContactID);
			
			if (!OldContities.equals(DisplayName))
				values.put("DisplayName",DisplayName);
		} else { //Try and revert to a normal id
			if (isGroup){
			DisplayName=in_obj.optString("GroupName", in_obj.optString("ContactID","Unknown"));
			} else {
				DisplayName=in_obj.optString("FullName", in_obj.optString("ContactID","Unknown"));
			}
			
			if (DisplayName==null || DisplayName.trim().equals("")){
				DisplayName=ContactID;
			}
			values.put("DisplayName",DisplayName);
			try {
				in_obj.put("DisplayName", DisplayName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (ContactImage!=null){
			values.put("ContactImage",ContactImage);
			try {
				in_obj.put("ContactImageBitmap", ContactImage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				Common.updateContactImageInCache(ContactID,ContactImage, context);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		String ContactJSON=in_obj.toString();
		
		values.put("ContactJSON",ContactJSON);
		String sel   = "ContactID = ?";
		String args[] = { ContactID };
		int items_updated = context.getContentResolver().update(CyvanixDataProvider.CONTACTS_URI, values, sel, args);
	

		Boolean updated=false;
		if (items_updated>0){
			updated=true;
		} else {
			context.getContentResolver().insert(CyvanixDataProvider.CONTACTS_URI, values);
		}
		if (updated){
			if (isGroup){
				Common.notifyGroupListeners(2,ContactID,in_obj,context);
			} else {
				Common.notifyContactListeners(2,ContactID,in_obj,context);
			}
		} else {
			if (isGroup){
				Common.notifyGroupListeners(1,ContactID,in_obj,context);
			} else {
				Common.notifyContactListeners(1,ContactID,in_obj,context);
			}
		}
		


	}
	
	public static synchronized void doTimedSync(final Context context,final long interval){

		if (syncTimer!=null){
			syncTimer.cancel();
			syncTimer=null;
		}
		
		syncTimer=new Timer();
		TimerTask syncCalls=new TimerTask(){
			@Override
			public void run() {
				ConnectionManager.doSync(context,false);
			}
		};
		
		long l=interval;
		if (interval<1){
			l=2000;
		}
		
		syncTimer.schedule(syncCalls, l);
		
	}
	
	public static void doSync(final Context context, final boolean queryFbLogin){
		if (AlreadySyncing){
			SyncWhenDone=true;
		} else {
			doSync_INT1(context,queryFbLogin);
		}
	}
	
	public static void doForceSync(final Context context, final boolean queryFbLogin){
		
		if (AlreadySyncing){
			SyncWhenDone=true;
		} else {
			//Interrupt the Thread
			if (syncThread!=null){
				try {
					syncThread.interrupt();
				} catch (Exception e){}
			}
			AlreadySyncing=true;
			syncThread=new Thread(){
				public void run(){
		do {
			SyncWhenDone=false;
			ConnectionManager.doSync_int(context,queryFbLogin, false);
		} while (SyncWhenDone);
		AlreadySyncing=false;
				}
			};
			syncThread.start();
	} }
	
	public static void doSync_INT1(final Context context, final boolean queryFbLogin){
		if (!AlreadySyncing){
			AlreadySyncing=true;
			syncThread=new Thread(){
				public void run(){
		do {
			SyncWhenDone=false;
			ConnectionManager.doSync_int(context,queryFbLogin, false);
		} while (SyncWhenDone);
		AlreadySyncing=false;
				}
			};
			syncThread.start();
	} else {
		SyncWhenDone=true;
	} }
	
	public static void doSync(final Context context, final boolean queryFbLogin, final boolean doLicenseCheck) {
		
		if (!AlreadySyncing){
				AlreadySyncing=true;
				syncThread=new Thread(){
					public void run(){
			do {
				SyncWhenDone=false;
				ConnectionManager.doSync_int(context,queryFbLogin,doLicenseCheck);
			} while (SyncWhenDone);
			AlreadySyncing=false;
					}
				};
				syncThread.start();
		} else {
			SyncWhenDone=true;
		}

	}
	
	public static void forceSync(Context context){
		if (AlreadySyncing){
			syncThread.interrupt();
			AlreadySyncing=false;
		}
		ConnectionManager.doSync(context,false);
	}
	
		public static RemoteResult doSync_int(final Context context, boolean queryFbLogin, boolean doLicenseCheck) {
			//Notify of Sync Started
			Common.notifySettingListeners("Timestamp","Synchronizing...");
			
			SharedPreferences settings = context.getSharedPreferences("cyvanix",Context.MODE_PRIVATE);
		    String SyncTimestamp = settings.getString("Timestamp", "0");
		    String UserID=settings.getString("UserID", null);
		    String Password=settings.getString("Password", null);
			
			try {
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost("http://live.chatservice.example/chat-war/Sync");

	        // Add your data
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
	        nameValuePairs.add(new BasicNameValuePair("Password", Password));
	        nameValuePairs.add(new BasicNameValuePair("Timestamp", SyncTimestamp));
	        nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
	        nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
	        
	        httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs,"UTF-8"));

	        httppost.addHeader("Accept-Encoding", "gzip");
	        Header cookie=getCookie();
	        if (cookie!=null){
	        httppost.addHeader(cookie);
	        }
	        // Create a response handler
	        ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
	            public RespObject handleResponse(
	                    HttpResponse response) throws ClientProtocolException, IOException {
	            	storecookies(response);
	                
	            	InputStream is = response.getEntity().getContent();
	            	
	            	Header contentEncoding = response.getFirstHeader("Content-Encoding");  
	            	if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {  
	            	    is = new GZIPInputStream(is);  
	            	}  

	            	ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	            	byte[] buffer = new byte[1024];  
	            	int read = is.read(buffer);  
	            	while (read >= 0) {  
	            	    baos.write(buffer, 0, read);  
	            	    read = is.read(buffer);  
	            	}
	            	
	                RespObject ro=new RespObject(response.getStatusLine().getStatusCode(),new String(baos.toByteArray(),"UTF-8"));

	                return ro;
	            }
	        };
	        
	        RespObject responseObj = httpclient.execute(httppost, responseHandler);
            
	        String response=responseObj.getResponse();
	        int responseCode=responseObj.getResponseCode();
            switch (responseCode){
            	case 200:
            	case 201:
            	case 202:
            		if (response!=null && response.startsWith("Invalid Login")){
            			Exception ex=new Exception("Invalid Login");
                        if (MainActivity.getInstance()!=null){
                        	MainActivity.getInstance().runOnUiThread(new Runnable(){
                        		public void run(){
		                        	new AlertDialog.Builder(context)
		                            .setTitle("Invalid Login")
		                            .setMessage("Please verify your User ID and Password")
		                            					                            
		                            .setNegativeButton("Go to Settings", new DialogInterface.OnClickListener() {
		                                public void onClick(DialogInterface dialog, int whichButton) {
		                    				try {
		                    					Intent myIntent = new Intent("mci.cnectd.SETTINGS");
		                    					myIntent.putExtra("Command", "EditProfile");
		                    					MainActivity.getInstance().startActivity(myIntent);
		                    				} catch (Error e){ e.printStackTrace(); 
		                    				} catch (Exception e){ e.printStackTrace(); }
		                                }
		                            })
		                            .show();
                        		}
                        	});
                        }
            			AlreadySyncing=false;
            			return new RemoteResult(false,ex.getMessage());
            		}
            		
		        	try {
		    		
			        	JSONObject obj=new JSONObject(response);
			        	boolean hasCommunities=true;
			        	if (!obj.has("hasCommunities"))
			        		hasCommunities=false;
			        	boolean newVersion=false;
			        	if (obj.has("NewVersion"))
			        		newVersion=true;
			        	String newVersionURL=obj.optString("NewVersionURL","http://getjar.com/chatapp");
			        	
			        	SharedPreferences.Editor e = settings.edit();
						if (newVersion){
				        	e.putBoolean("NewVersion", true);
						} else {
							e.putBoolean("NewVersion", false);
						}
			        	e.putBoolean("hasCommunities", hasCommunities);
			        	e.commit();
			        	String ns = android.content.Context.NOTIFICATION_SERVICE;
			        	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
			        	if (newVersion){
			        		int icon = android.R.drawable.stat_notify_chat;
			        		CharSequence tickerText = "New Version Available";
			        		long when = System.currentTimeMillis();
			        		
				    		CharSequence contentTitle = "Cyvanix Message";
				    		CharSequence contentText = "New Version Available";
				    		
				    		Uri webAddr = Uri.parse(newVersionURL);
				    		Intent notificationIntent = new Intent(Intent.ACTION_VIEW, webAddr);
				    		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				    		
				    		Notification notification = new Notification(icon, tickerText, when);
				    		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				    		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
				    		notification.defaults |=0xffffffff;
				    		mNotificationManager.notify(102, notification);
			        	} else {
			        		try {
			        			mNotificationManager.cancel(102);
			        		} catch (Exception exe){}
			        	}
			        	
			        	JSONArray contacts=obj.getJSONArray("Contacts");
			        	for (int i=0;i<contacts.length();i++){
			        		JSONObject in_obj=contacts.getJSONObject(i);
			        		//Parse the Contact into database
			        		try { parseContact(context,in_obj,UserID,queryFbLogin); } catch (Exception exx){ exx.printStackTrace(); }
			        	}
			        	
			        	JSONArray Groups=obj.getJSONArray("Groups");
			        	for (int i=0;i<Groups.length();i++){
			        		JSONObject in_obj=Groups.getJSONObject(i);
			        		//Parse the Group into database
			        		try { parseGroup(context,in_obj,UserID,queryFbLogin); } catch (Exception exx){ exx.printStackTrace(); }
			        	}
			        	
			    		try {
			    			if (CyvanixDataProvider.getOldMessages()!=null){
			    				JSONArray Messages=CyvanixDataProvider.getOldMessages();

			    				Log.i("cyvanix","Found "+Messages.length()+" legacy messages. Importing...");
			    			
			    				for (int i=0;i<Messages.length();i++){
			    					try {
			    						JSONObject in_obj=Messages.getJSONObject(i);
			    						parseMessage(context,in_obj,UserID);
			    					} catch (Exception exexption){
			    						Log.e("cyvanix","Exception: "+exexption.getClass().getName()+" - "+exexption.getMessage());
			    						exexption.printStackTrace();
			    					}
			    				}
			    				CyvanixDataProvider.setOldMessages(null);
			    			}
			    		} catch (Exception exexption){
			    			Log.e("cyvanix","Exception: "+exexption.getClass().getName()+" - "+exexption.getMessage());
			    			exexption.printStackTrace();
			    		}
			    		
			    		
			        	JSONArray Messages=obj.getJSONArray("Messages");
			    		int numNew=0;
			    		String markAsDeliveredContactIDs="";
			    		String markAsDeliveredMessageIDs="";
			    		
			        	for (int i=0;i<Messages.length();i++){

			        		JSONObject in_obj=Messages.getJSONObject(i);
			        		int messageType=in_obj.optInt("MessageType",0);
			        		
				        		boolean showNotifMessage=false;
				        		if (messageType==1 || messageType==3 || messageType==2){
				        			String msgID=in_obj.optString("MessageID",null);
				        			String fromUser=in_obj.optString("FromUser",null);
				        			if (msgID!=null && fromUser != null && !fromUser.equals(UserID)){
				        				if (markAsDeliveredContactIDs.length()>0){
				        					markAsDeliveredContactIDs+=",";
				        					markAsDeliveredMessageIDs+=",";
				        				}
				        				markAsDeliveredContactIDs+=fromUser;
				        				markAsDeliveredMessageIDs+=msgID;
				        			}
				        			showNotifMessage=true;
				        		}
				        		
				        		if (messageType==104 || messageType==111){
				        			showNotifMessage=true;
				        		}
				        			
			        		boolean isOld=parseMessage(context,in_obj, UserID);
			        		if (!isOld && showNotifMessage){
			        			numNew++;
			        		}
			        	}
			        	
			        	JSONArray GroupMessages=obj.getJSONArray("GroupMessages");
			        	for (int i=0;i<GroupMessages.length();i++){
			        		JSONObject in_obj=GroupMessages.getJSONObject(i);
			        		//Parse the Message into database
			        		if (!parseMessage(context,in_obj,UserID))
			        			numNew++;
			        	}
			        	
		        		if (!PushService.isNotTimedService() && (Messages.length()>0 || GroupMessages.length()>0)){
		        			PushService.startTimedService(context);
		        		}

			        	
			        	SharedPreferences.Editor editor = settings.edit();
			        	
				        	if (obj.has("LicenseKey")){
				        		editor.putString("LicenseKey", obj.getString("LicenseKey"));
				        		if (obj.has("LicenseExpires")){
					        		editor.putLong("LicenseExpires", obj.getLong("LicenseExpires"));
					        		
					        		Date currDate=new Date();
					        		if (obj.getLong("LicenseExpires")<currDate.getTime() && doLicenseCheck){
				                        boolean Expired=true;
				                        loadPurchaseLicensePage(context,Expired);
					        		}
				        		}
				        	} else {
				        		if (doLicenseCheck){
				        			loadPurchaseLicensePage(context,false);
				        		}
				        	}
			        	
			        	SyncTimestamp=obj.optLong("Timestamp", 0)+"";
			        	editor.putString("Timestamp", SyncTimestamp);
			        	editor.commit();
			        	
			        	AlreadySyncing=false;
			    	
			    		//ACK IF 200
			    		if (responseObj.getResponseCode()==200){
			    			doSyncAck(context);
			    			if (markAsDeliveredContactIDs.length()>2){
			        			MarkAsDelivered(context,markAsDeliveredMessageIDs,markAsDeliveredContactIDs);
			        		}
			    		}
			        	
		        	    return new RemoteResult(true,null);
		        	
		        	
		    		} catch (Exception e){
		    			AlreadySyncing=false;
		    			e.printStackTrace();
		    			return new RemoteResult(false,e.getMessage());
		    		}
            	case 333:
            		AlreadySyncing=false;
            		loadPurchaseLicensePage(context,true);
                    return new RemoteResult(true,"No License");
            	default:
            		AlreadySyncing=false;
            		return new RemoteResult(false,"Connection error: "+responseObj.getResponseCode());
            	
            }
	        

			 
			} catch (Exception e) {
				AlreadySyncing=false;
				e.printStackTrace();
				return new RemoteResult(false,e.getMessage());
			}
			
			
	}
		
		public static void loadPurchaseLicensePage(final Context context, final boolean Expired){
			 
			 Thread thread=new Thread(){
				 public void run(){
		            if (PurchaseLicensePage.getThisInstance()==null){
		            	
		            	JSONArray availLicenses=GetPurchasableLicenses(context,1).ResultJSONArray;
		            	
			            Intent intent=new Intent("mci.cnectd.PURCHASELICENSEPAGE");
			            try {
			                intent.putExtra("Expired", Expired);
			                if (availLicenses!=null)
			                	intent.putExtra("AvailableLicenses", availLicenses.toString());
			                
			            		context.startActivity(intent);
			            	
			                
			            } catch (Exception e){
			            	Log.e("cyvanix","Error",e);
			            	e.printStackTrace();
			            } catch (Error r){
			            	Log.e("cyvanix","Error",r);
			            	r.printStackTrace();
			            }
		            }
				 }
			 };
			 thread.start();
		}
		
		public static void loadPurchaseAdditionalLicensesPage(final Context context, final boolean ALL){
			 
			 Thread thread=new Thread(){
				 public void run(){
		            if (PurchaseLicensePage.getThisInstance()==null){
		            	
		            	JSONArray availLicenses=GetPurchasableLicenses(context,ALL?-1:1).ResultJSONArray;
		            	
			            Intent intent=new Intent("mci.cnectd.PURCHASELICENSEPAGE");
			            try {
			                intent.putExtra("PurchaseRequest", true);
			                if (availLicenses!=null)
			                	intent.putExtra("AvailableLicenses", availLicenses.toString());
			                
			            		context.startActivity(intent);
			            	
			                
			            } catch (Exception e){
			            	Log.e("cyvanix","Error",e);
			            	e.printStackTrace();
			            } catch (Error r){
			            	Log.e("cyvanix","Error",r);
			            	r.printStackTrace();
			            }
		            }
				 }
			 };
			 thread.start();
		}
}
