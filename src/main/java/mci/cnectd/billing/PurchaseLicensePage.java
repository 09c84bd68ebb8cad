/*
 * Runs the licensing screen: the user either redeems a license key or buys a license through
 * in-app billing, and the server records the result. onCreate reads the offered license types from
 * the launching intent, fills a radio group through loadLicenses, and wires the redeem and
 * purchase buttons. When the intent has no types, loadLicenses and reloadLicenses fetch them again
 * on a background thread, up to ten times. The purchase click stores a comma-separated payload in
 * developerPayload; CyvanixPurchaseObserver reads it back when the store reports PURCHASED, asks
 * the server to create the license, then syncs and closes. The static thisInstance tells the
 * background reload whether the page is still shown.
 */
package mci.cnectd.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.cyvanix.android.utils.Common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import mci.cnectd.Base64;
import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.BackgroundTasks.FetchLicences;
import mci.cnectd.R;
import mci.cnectd.listenerInterfaces.FlurryListenerInterface;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also implements the listener interface so the analytics helper can get an Activity context
 * through getContext.
 */
public class PurchaseLicensePage extends Activity implements FlurryListenerInterface
{
    private static final String TAG = "vellum";
    public static final String TaskType = "PurchaseLicensePage";
    /**
     * Comes from the "Expired" intent extra; it only changes the header text, and only when this
     * is not a purchase request.
     */
    private boolean expired;
    /**
     * Parsed offer list; radio button i + 1 maps to element i. It stays null when the extra is
     * missing or not valid JSON, and reloadLicenses overwrites it from the server.
     */
    private JSONArray licenses;
    /**
     * Raw JSON text from the intent, kept as given so error events can include it even when
     * parsing failed.
     */
    private String licensesStr;
    private Handler mHandler;
    private CyvanixPurchaseObserver mPurchaseObserver;
    private BillingService mBillingService;
    private PurchaseDatabase mPurchaseDatabase;
    /**
     * Set on each purchase click and read later by the observer, which uses it as the fallback
     * payload for "android.test." products that report no payload.
     */
    protected String developerPayload;
    /**
     * From the "PurchaseRequest" extra; it chooses the purchase wording and hides textView3.
     */
    private boolean isPurchaseRequest;
private static final String DB_INITIALIZED = "db_initialized";
    /**
     * Remaining server fetch attempts for license types. reloadLicenses decrements it, and
     * loadLicenses stops retrying once it falls below 1.
     */
    private int retries = 10;
    /**
     * Holds the live page from onCreate until onStop or onDestroy clears it. reloadLicenses checks
     * it so a fetch does not start after the page is gone.
     */
    public static PurchaseLicensePage thisInstance = null;

    private void prependLogEntry(CharSequence cs) {
		SpannableStringBuilder contents = new SpannableStringBuilder(cs);
        contents.append('\n');
    }
    
    private void logProductActivity(String product, String activity)
    {
        SpannableStringBuilder contents = new SpannableStringBuilder();
        contents.append(Html.fromHtml("<b>"+product+"</b>: "));
        contents.append(activity);
        prependLogEntry(contents);
    }
    
/**
 * Receives billing callbacks for this page. Because it is an inner class, it reads the page's
 * developerPayload, mBillingService and licensesStr directly and can call finish on the activity.
 */
private class CyvanixPurchaseObserver extends PurchaseObserver
{
    public CyvanixPurchaseObserver(Handler handler)
    {
        super(PurchaseLicensePage.this, handler);
    }

    @Override
    public void onBillingSupported(boolean supported) {
    }

    /**
     * Logs every state change with the user and payload, then acts only on PURCHASED. Off QNX, the
     * purchase is turned into a server license; on QNX it only syncs and refreshes licenses.
     */
    @Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState,String itemId,int quantity, long purchaseTime, String developerPayload)
    {
    	// The user ID is empty when none is stored; the same lookup repeats in each callback.
    	String UserID = getSharedPreferences("cyvanix",MODE_PRIVATE).getString("UserID", "");
    	HashMap<String,String> parameters = new HashMap<String,String>();
    	parameters.put("UserID", UserID);
    	parameters.put("State", purchaseState.name());
    	parameters.put("DevPayload", developerPayload);
    	Common.logFlurryEvent("AndroidPurchaseLicenseStateChange", parameters);
    	
        if (developerPayload == null) 
        {
            logProductActivity(itemId, purchaseState.toString());
        }
        else
        {
            logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
        }
        if(purchaseState == Consts.PurchaseState.PURCHASED)
        {
        	
        	// Test product IDs can come back with no payload, so the payload from the last
        	// purchase click in this page is used instead.
        	if(itemId.startsWith("android.test.") && developerPayload == null)
        		developerPayload = PurchaseLicensePage.this.developerPayload;
        	 // On QNX no server call is made here; the page unbinds billing, syncs, queues a
        	 // license fetch and closes.
        	 if(System.getProperty("os.name").equals("qnx"))
			 {
        		 try
        		 {
        			 // Unbind errors are ignored on purpose, so a billing service that is already
        			 // gone does not stop the sync and close steps.
        			 mBillingService.unbind();
        		 }catch(Exception e2){}
             	ConnectionManager.doSync(PurchaseLicensePage.this, false, true);
     			BackgroundTasks.SubmitTask(new FetchLicences(PurchaseLicensePage.this), TaskType, PurchaseLicensePage.this);
             	finish();
			 }
        	 else
             {
        		//We should try to create and assign license
	        	try
	        	{	   
	        		// The token is payload + tuple + "," + tuple, UTF-8 encoded, then Base64. For
	        		// example, payload "u1,pw,1,7,sku," with PURCHASED, item "sku.a", quantity 1
	        		// and time 99 gives "u1,pw,1,7,sku,PURCHASED:sku.a:1:99,PURCHASED:sku.a:1:99"
	        		// before encoding. Commas in the tuple are removed in the first copy and
	        		// turned into spaces in the second.
	        		final String accessToken = Base64.encode((developerPayload + (purchaseState.toString() + ":"+ itemId + ":"+ quantity +":"+ purchaseTime).replace(",", "") + "," + (purchaseState.toString() + ":"+ itemId + ":"+ quantity +":"+ purchaseTime ).replace(",", " ")).getBytes("UTF-8"));
	        		// The server creates a license from the token; 3 is passed as given. Any
	        		// exception thrown here, including a null payload, goes to the catch below.
	        		final RemoteResult res = ConnectionManager.createAndAssignLicense(PurchaseLicensePage.this, accessToken, 3);
	        		// On success the order matters: log, unbind billing, sync, queue FetchLicences
	        		// under TaskType, then finish.
	        		if(res.Success)
	        		{
	        			HashMap<String,String> parameters1 = new HashMap<String,String>();
		    	    	parameters1.put("UserID", UserID);
		    	    	parameters1.put("State", purchaseState.name());
		    	    	parameters1.put("DevPayload", developerPayload);
	        			parameters1.put("ServResp", res.ResultMessage);
		    	    	Common.logFlurryEvent("AndroidPurchaseLicenseSuccess", parameters1);
	        			try
	        			{
	        				mBillingService.unbind();
	        			}catch(Exception e1){}
		        		ConnectionManager.doSync(PurchaseLicensePage.this, false, true);
		        		BackgroundTasks.SubmitTask(new FetchLicences(PurchaseLicensePage.this), TaskType, PurchaseLicensePage.this);
		        		finish();
	        		}
	        		else
	        		{
	    	    		HashMap<String,String> parameters1 = new HashMap<String,String>();
		    	    	parameters1.put("UserID", UserID);
		    	    	parameters1.put("State", purchaseState.name());
		    	    	parameters1.put("DevPayload", developerPayload);
	        			parameters1.put("ServResp", res.ResultMessage);
		    	    	Common.logFlurryEvent("AndroidPurchaseLicenseFail", parameters1);
	        			// Dialogs must be built on the UI thread, so the failure message and
	        			// support email are posted there.
	        			runOnUiThread(new Runnable(){
		        			   public void run() 
		        			   {
		        				   	HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(PurchaseLicensePage.this);
					    	    	builder.setMessage("Could not get a new license! Please send the following email to Vellum support.")
					    	    		   .setCancelable(true).setTitle("Error");
					    	    	
					    		    AlertDialog alert = builder.create();
					    		    alert.show();
					    		    // Puts the server message and the access token into the
					    		    // support email body.
					    		    sendSupportEmail((res.ResultMessage+":"+accessToken+":"+accessToken));
		        			   }
		        		});
	        				
	        		}
	        	}catch(Exception e1)
	        	{
	        		// The full stack trace is captured as text so it can go into the support
	        		// email, not only the log.
	        		final StringWriter sw = new StringWriter();
	        		e1.printStackTrace(new PrintWriter(sw));
	        		final String exceptionAsStrting = sw.toString();
	    	    	
	    	    	HashMap<String,String> parameters1 = new HashMap<String,String>();
	    	    	parameters1.put("UserID", UserID);
	    	    	// The error event carries the raw license JSON, so a bad offer list can be
	    	    	// told apart from a failure in the server call.
	    	    	parameters1.put("Error", e1.getClass().getName()+":"+e1.getMessage()+": JSON: ["+licensesStr+"]");
	    	    	Common.logFlurryEvent("AndroidPurchaseLicenseError", parameters1);
	    	    	final Exception e = e1; 
	    	    	// Copies the payload into a final local so the Runnable can capture it.
	    	    	final String devPayload = developerPayload;
        			runOnUiThread(new Runnable(){
	        			   public void run() 
	        			   {
	        				   	HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(PurchaseLicensePage.this);
				    	    	builder.setMessage("Could not get a new license! Please send the following email to Vellum support.")
				    	    		   .setCancelable(true).setTitle("Error");
				    	    	
				    		    AlertDialog alert = builder.create();
				    		    alert.show();
				    		    sendSupportEmail(e.getClass().getName()+":"+e.getMessage()+":"+devPayload+"\n\n"+exceptionAsStrting);
	        			   }
	        		});
	        		
	        		e1.printStackTrace();	        		
	        		
	        	}
             }
        }
    }

    /**
     * Only logs the store's answer to the purchase request, as OK, CANCELLED or FAILED with the
     * current payload. Granting the license waits for onPurchaseStateChange.
     */
    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
    {
        	String UserID = getSharedPreferences("cyvanix",MODE_PRIVATE).getString("UserID", "");
        	
        	if (responseCode == Consts.ResponseCode.RESULT_OK)
            {
            	HashMap<String,String> parameters = new HashMap<String,String>();
    	    	parameters.put("UserID", UserID);
    	    	parameters.put("ResponseCode", "OK");
    	    	parameters.put("DevPayload", developerPayload);
    	    	Common.logFlurryEvent("AndroidPurchaseLicenseRequest", parameters);
                logProductActivity(request.mProductId, "sending purchase request");
            } 
            else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
            {
                	HashMap<String,String> parameters = new HashMap<String,String>();
        	    	parameters.put("UserID", UserID);
        	    	parameters.put("ResponseCode", "CANCELLED");
        	    	parameters.put("DevPayload", developerPayload);
        	    	Common.logFlurryEvent("AndroidPurchaseLicenseRequest", parameters);
                logProductActivity(request.mProductId, "dismissed purchase dialog");
            }
            else
            {
                	HashMap<String,String> parameters = new HashMap<String,String>();
        	    	parameters.put("UserID", UserID);
        	    	parameters.put("ResponseCode", "FAILED");
        	    	parameters.put("DevPayload", developerPayload);
        	    	Common.logFlurryEvent("AndroidPurchaseLicenseRequest", parameters);
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
            }
    }

    /**
     * Only a RESULT_OK restore marks the purchase database as initialized; other codes leave the
     * flag unchanged.
     */
    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
    {
        if (responseCode == Consts.ResponseCode.RESULT_OK)
        {
            // Mark the purchase database as initialized.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(DB_INITIALIZED, true);
            edit.commit();
        } 
    }


}
     
 
    /**
     * Reads the intent extras and credentials, sets the header text, wires redeem, loads the
     * license list, then sets up billing. The purchase button gets its listener only when billing
     * is supported.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.purchase_license_page);
        thisInstance  = this;
        // The "AvailableLicenses" extra is a JSON array of offers. If it is missing, or a parse
        // error leaves licenses null, loadLicenses starts a server fetch instead.
        licensesStr = getIntent().getStringExtra("AvailableLicenses");
        if(licensesStr != null)
        {        
	        try
		    {
	        	licenses = new JSONArray(licensesStr);
			} catch (JSONException e1) {e1.printStackTrace();}
        }
        expired = getIntent().getBooleanExtra("Expired", false);
        isPurchaseRequest = getIntent().getBooleanExtra("PurchaseRequest", false);
        SharedPreferences settings = getSharedPreferences("cyvanix",MODE_PRIVATE);
        final String UserID = settings.getString("UserID", "");
        // Password defaults to null; a purchase click with no stored password fails at trim and is
        // logged by that click's catch block.
        final String Password = settings.getString("Password", null);
        Common.loadFlurry(this);
        setTitle("Licensing");
        if(isPurchaseRequest)
        {
            final TextView header = (TextView) findViewById(R.id.pageheader);
            header.setText("In order to use Vellum you need a valid license. You can purchase additional licenses that you can share with friends and family. All your licenses can be managed from Settings -> Manage Licenses.");
            final TextView textView3 = (TextView) findViewById(R.id.textView3);
            textView3.setVisibility(View.GONE);
            final TextView ph = (TextView) findViewById(R.id.pageheader2);
            ph.setText("Each purchase gives you 3 license keys which can be shared with your friends. Should your current license expire the first unused non-expired license will be automatically assigned to your account.");
        }
        else
        {
        	if(expired)
        	{
	            final TextView header = (TextView) findViewById(R.id.pageheader);
	            header.setText("In order to use Vellum you need a valid license. You can purchase one now or redeem one you received via an invite");
        	}
        }
        
        final NumberFormat df = NumberFormat.getCurrencyInstance(Locale.US);
        df.setMaximumFractionDigits(2);
        df.setMaximumIntegerDigits(10);
        final Button redeemButton = (Button) findViewById(R.id.redeem);
        final EditText licenseKeyEditText = (EditText) findViewById(R.id.licensecode);
        // Redeeming makes network calls, so the click starts a new thread and posts UI work back
        // with runOnUiThread.
        redeemButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				new Thread()
				{
					public void run()
					{
						try
						{
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
							imm.hideSoftInputFromWindow(licenseKeyEditText.getWindowToken(),0); 
							final HashMap<String,String> parameters = new HashMap<String,String>();
					    	parameters.put("UserID", UserID);
					    	parameters.put("LicenseKey", licenseKeyEditText.getText().toString());
					    	Common.logFlurryEvent("AndroidRedeemLicenseRequest", parameters);
							// Sends the typed key for this user. On success it shows a toast,
							// syncs, unbinds billing and finishes; on failure it shows the
							// server's message in a dialog.
							final RemoteResult res = ConnectionManager.AssignLicense(PurchaseLicensePage.this, UserID, licenseKeyEditText.getText().toString());
					        if(res.Success)
					        {
					        	HashMap<String,String> parameters1 = new HashMap<String,String>();
						    	parameters1.put("UserID", UserID);
						    	parameters1.put("LicenseKey", licenseKeyEditText.getText().toString());
						    	Common.logFlurryEvent("AndroidRedeemLicenseSuccess", parameters1);
							    runOnUiThread(new Runnable(){
				        			public void run()
				        			{
					        			Toast toast = Toast.makeText(PurchaseLicensePage.this, "Assigned License", Toast.LENGTH_SHORT);
							            toast.show();
								    }
							    });
							    // Uses the application context because this runs on the worker
							    // thread just before finish.
							    ConnectionManager.doSync(getApplicationContext(), false, true);
							    try
							    {
							    	mBillingService.unbind();
							    }catch(Exception e2){}
							    finish(); 
					        }
					        else
					        {
					        	HashMap<String,String> parameters1 = new HashMap<String,String>();
						    	parameters1.put("UserID", UserID);
						    	parameters1.put("LicenseKey", licenseKeyEditText.getText().toString());
						    	parameters1.put("Error", res.ResultMessage);
						    	Common.logFlurryEvent("AndroidRedeemLicenseError", parameters1);
						    	 runOnUiThread(new Runnable(){
				        			   public void run() 
				        			   {
							    	    	try
							    	    	{
								    
							    	    		HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(PurchaseLicensePage.this);
										    	builder.setMessage(res.ResultMessage)
										    		   .setCancelable(true).setTitle("Error");
										    	AlertDialog alert = builder.create();
										    	alert.show();
							    	    	}catch(Exception e){e.printStackTrace();}
				        			   }
				        		   });  	 
					        }				
						}
					    catch(Exception e)
					    {
					    	e.printStackTrace();
					    }
					}
				}.start();
			}
		});
        // Runs before billing setup, so a reload thread may already be running when the observer
        // is registered.
        loadLicenses();
        
        // The Handler is created here on the UI thread and given to the observer, which is
        // registered with ResponseHandler before the support check.
        mHandler = new Handler();
        mPurchaseObserver = new CyvanixPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        mPurchaseDatabase = new PurchaseDatabase(this);
        
        // Check if billing is supported.
        final Button purchaseButton = (Button) findViewById(R.id.purchase);
        ResponseHandler.register(mPurchaseObserver);
        // Without billing support, the purchase button is disabled and the choices hidden, but
        // redeeming still works.
        if (!mBillingService.checkBillingSupported()) 
        {
        	HashMap<String,String> parameters = new HashMap<String,String>();
            parameters.put("UserID", UserID);
            parameters.put("Error", "Could not connect to market service! Please check that the android market application has been installed on your device.");
            Common.logFlurryEvent("AndroidPurchaseLicenseError", parameters);
        	HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this);
	    	builder.setMessage("Could not connect to market service! Please check that the android market application has been installed on your device.")
	    		   .setCancelable(true).setTitle("Error");
	    	AlertDialog alert = builder.create();
		    alert.show();
            purchaseButton.setEnabled(false);
            final RadioGroup licenseRadioGroup = (RadioGroup) findViewById(R.id.licenseChoice);
            licenseRadioGroup.setVisibility(View.GONE);
            
        }
        else
        {
        	purchaseButton.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
    				final RadioGroup licenseRadioGroup = (RadioGroup) findViewById(R.id.licenseChoice);
    				try
    				{
	    				final JSONObject license;
	    				// Button IDs are position + 1, so the checked ID minus 1 is the array
	    				// index. With no choice, -1 gives index -2 and a JSONException, and null
	    				// licenses gives a NullPointerException; both reach the catch and are only
	    				// logged.
	    				license = licenses.getJSONObject(licenseRadioGroup.getCheckedRadioButtonId()-1);
	    				HashMap<String,String> parameters = new HashMap<String,String>();
	        			parameters.put("UserID", UserID);
	        			parameters.put("License", license.toString());
	        			Common.logFlurryEvent("AndroidPurchaseLicenseRequest", parameters);
	        			// Payload layout is user,password,1,typeID,SKU, ending with a comma. For
	        			// example, "u1", "p,w", type "7" and SKU " s1 " give "u1,pw,1,7,s1,".
	        			// Commas are removed from the password and SKU so the field split stays
	        			// fixed.
	        			developerPayload = UserID+","+Password.trim().replace(",", "")+","+1+","+license.getString("LicenseTypeID")+","+license.getString("LicenseSKU").trim().replace(",", "")+",";
	        			// QNX buys by LicenseSKU; other platforms buy by LicenseProductID.
	        			mBillingService.requestPurchase((System.getProperty("os.name").equals("qnx") ? license.getString("LicenseSKU") : license.getString("LicenseProductID")), developerPayload);
    				} catch (Exception e) {
    					HashMap<String,String> parameters = new HashMap<String,String>();
	        			parameters.put("UserID", UserID);
	        			parameters.put("Error", e.getClass().getName()+":"+e.getMessage()+": JSON: ["+licensesStr+"]");
	        			Common.logFlurryEvent("PurchaseLicenseError", parameters);
    					e.printStackTrace();
    				}  				
    			}
    		});
        }
    }
    
    /**
     * Adds one radio button per offer and sets the button state. A null or empty list makes it
     * start another fetch while retries remain, or disable purchasing for good once they run out.
     */
    public void loadLicenses()
    {
		final Button purchaseButton = (Button) findViewById(R.id.purchase);
		final RadioGroup licenseRadioGroup = (RadioGroup) findViewById(R.id.licenseChoice);
		if(licenses != null)
		{
	        for(  
	            int i = 0; //Used to put new element at the end of RadioGroup   
	            i < licenses.length(); 
	            i++
	           )  
	        {  
	            try{
	            	RadioButton rb = new RadioButton(this); //Create a RadioButton  
	                // ID i + 1 keeps every ID above 0, and the purchase click undoes this offset.
	                rb.setId(i+1); //Give button an ID  
	                rb.setText(licenses.getJSONObject(i).optString("LicenseTypeName")); //Set button text  
	                // The first offer is preselected, so a click with only one offer always has a
	                // choice even when the group is hidden.
	                if(i==0)  
	                    rb.setChecked(true); //Select only first button  
	                licenseRadioGroup.addView(rb,i);} catch (JSONException e) {e.printStackTrace();}   
	        }
	        if(licenses.length() == 0)
	        {
	        	// retries starts at 10, and each reloadLicenses call lowers it by one. After ten
	        	// empty fetches it reaches 0, so this branch shows the permanent disabled text.
	        	if(retries < 1)
	            {
	            	purchaseButton.setEnabled(false);
		            purchaseButton.setText("Purchase (Disabled:Failed to retrieve valid license types)");	
		            licenseRadioGroup.setVisibility(View.GONE);
	            }
	            else
	            {
	        	purchaseButton.setEnabled(false);
	            purchaseButton.setText("Purchase (Loading ...)");	
	            licenseRadioGroup.setVisibility(View.GONE);
	            reloadLicenses();
	            }
	        }
	        else
	        {
	        	// A single offer needs no choice, so the group is hidden and the purchase button
	        	// keeps its enabled state.
	        	if(licenses.length() == 1)
	        	{
	        		licenseRadioGroup.setVisibility(View.GONE);
	        		purchaseButton.setText("Purchase");
	        	}
	        }
		}
		else
		{
            if(retries < 1)
            {
            	purchaseButton.setEnabled(false);
	            purchaseButton.setText("Purchase (Disabled:Failed to retrieve valid license types)");	
	            licenseRadioGroup.setVisibility(View.GONE);
            }
            else
            {
        	purchaseButton.setEnabled(false);
            purchaseButton.setText("Purchase (Loading ...)");	
            licenseRadioGroup.setVisibility(View.GONE);
            reloadLicenses();
            }
		}
    }
    
    /**
     * Fetches the purchasable license types off the UI thread, then calls loadLicenses again on
     * the UI thread. This forms the retry loop, bounded by retries.
     */
    private void reloadLicenses() 
    {
    	// The decrement happens before the thread starts, so a fetch that is skipped because the
    	// page is gone still uses up an attempt.
    	retries--;
    	new Thread(){
    		
    		public void run()
    		{
    			// Only reload while the page is still shown
    			if(PurchaseLicensePage.getThisInstance() != null)
    			{
	    			// A failed fetch can leave ResultJSONArray null, which loadLicenses treats the
	    			// same as an empty list.
	    			RemoteResult res = ConnectionManager.GetPurchasableLicenses(PurchaseLicensePage.this, 1);
	        		licenses = res.ResultJSONArray;
	        		runOnUiThread(new Runnable(){
	        			public void run() {
	        	    		loadLicenses();
	        	    	}
	        		});
    			}
    		}
    	}.start();   	
	}

	/**
	 * Registers the observer again each time the page returns to the foreground.
	 */
	@Override
    protected void onStart() {
        super.onStart();
        ResponseHandler.register(mPurchaseObserver);
    }
    
    /**
     * Opens an email chooser addressed to support. The argument is any diagnostic text, such as a
     * server message with token or a stack trace, and it goes into the body as "Payload".
     */
    private void sendSupportEmail( String developerPayload )
    {
    	String UserID = getSharedPreferences("cyvanix",MODE_PRIVATE).getString("UserID", "");
    	String osversion = null;
		// Turns the API level into a readable label for the subject; levels without a case fall to
		// "Unknown - " plus the number.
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
		    case Build.VERSION_CODES.CUR_DEVELOPMENT:
		    	osversion = "10000 - CUR_DEVELOPMENT";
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
		    default:
		    	osversion = "Unknown - "+Build.VERSION.SDK_INT;
		        break;
		}
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/html");
        i.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[] { "billing-help@vendor.example" });
        i.putExtra(android.content.Intent.EXTRA_SUBJECT,"Payment Failure Support for "
                + UserID
                + " for vellum 3.5.1 on a "
                + Build.MODEL + "(" +osversion+ ")");
        // The leading blank lines leave room for the user's own text above the debug block.
        String s = "\n\n\n\n\nDebug-infos:";
        s += "\n OS Version: " + osversion + "("
                + Build.VERSION.INCREMENTAL + ")";
        s += "\n OS API Level: " + Build.VERSION.SDK_INT;
        s += "\n Device: " + android.os.Build.DEVICE;
        s += "\n Model (and Product): " + android.os.Build.MODEL + " ("
                + android.os.Build.PRODUCT + ")";
        s += "\n\nPayload: " + developerPayload;
        i.putExtra(android.content.Intent.EXTRA_TEXT, s);
        startActivity(Intent.createChooser(i,"Send Email Invite..."));	
    }

	/**
	 * Clearing the instance here stops a queued license reload from fetching once the page is
	 * hidden.
	 */
	@Override
    protected void onStop() {
		thisInstance = null;
        super.onStop();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Clears the instance and unloads analytics; back presses also unload analytics first.
     */
    @Override
    protected void onDestroy() {
        thisInstance = null;
	Common.unLoadFlurry(this);
        super.onDestroy();
    }
 
    @Override
	public void onBackPressed()
	{
		Common.unLoadFlurry(this);
		super.onBackPressed();
	}

	/**
	 * Used by the reload thread to check whether the page is still alive.
	 */
	public static PurchaseLicensePage getThisInstance() {
		return thisInstance;
	}

	public static void setThisInstance(PurchaseLicensePage thisInstance) {
		PurchaseLicensePage.thisInstance = thisInstance;
	}

	/**
	 * Empty because this class sends its events through Common directly.
	 */
	@Override
    public void logFlurryEvent(String Event, HashMap<String,String> parameters) {
    }

	@Override
	public Activity getContext() {
		return this;
	}

}
