package mci.cyvanix.remote;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import mci.cyvanix.db.CyvanixDataProvider;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager
{	
	public static String Platform = "Android";
	
	public static RemoteResult MarkAsDelivered(Context c, String MessageID, String ContactID)
	{
		RemoteResult result = null;
		String UserID = null, Password = null;
		try
		{
			SharedPreferences settings = c.getSharedPreferences("cyvanix", 0);
			UserID = settings.getString("UserID", null);
			Password = settings.getString("Password", null);
			
			HttpClient httpclient  = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://api.messenger.example/app-war/MarkAsDelivered");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("MessageID", MessageID));
            nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
            Header header = getCookie();
            if(header != null)
        	  httppost.addHeader(header);
            httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
            ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() 
        	{
	        	public RemoteResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException 
	        	{
	        		RemoteResult result = null;
	        		int responsecode = response.getStatusLine().getStatusCode();
	        		if(responsecode == 200)
	        		{
	        			storecookies(response);
	        			result = new RemoteResult(true, null);
	        		}
	        		else
	        		result = new RemoteResult(false, null);
				    return result;
	        	}
        	};
        	result = httpclient.execute(httppost, responseHandler);
        	//Mark the message as synced in the DB.
        	if(result.Success)
        	{
        		//Update the JSON of the message.
            	String[] projection = { "MessageJSON" };
	  			Cursor chatHanging_Cur = c.getContentResolver().query(CyvanixDataProvider.MESSAGES_URI, projection, "MessageID = ?", new String[]{MessageID}, null);
	  			if(chatHanging_Cur.moveToFirst())
		    	{
	  				JSONObject MessageJSON = new JSONObject(chatHanging_Cur.getString(0));
	  				MessageJSON.put("Synced", "YES");
	  				ContentValues values = new ContentValues();
            		values.put("MessageJSON", MessageJSON.toString());
	  				c.getContentResolver().update(CyvanixDataProvider.MESSAGES_URI, values, "MessageID = ?", new String[]{MessageID});
		    	}
	  			chatHanging_Cur.close();
        	}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}
	
	public static RemoteResult GetProfile(Context c, String ContactID, boolean urlencode)
	{
		RemoteResult result = null;
		String UserID = null, Password = null;
		try
		{
			SharedPreferences settings = c.getSharedPreferences("cyvanix", 0);
			UserID = settings.getString("UserID", null);
			Password = settings.getString("Password", null);
			
			HttpClient httpclient  = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://api.messenger.example/app-war/GetProfile");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
            if(urlencode)
            {
            	Header header = getCookie();
                if(header != null)
                  httppost.addHeader(header);
            	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            else
            {
            	Header header = getCookie();
                if(header != null)
                  httppost.addHeader(header);
            	httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            httppost.addHeader("Accept-Encoding", "gzip");
            ResponseHandler<ContentValues> responseHandler = new ResponseHandler<ContentValues>() 
        	{
	        	public ContentValues handleResponse(HttpResponse response) throws ClientProtocolException, IOException 
	        	{
	        		ContentValues result = null;
	        		storecookies(response);
	        		int responsecode = response.getStatusLine().getStatusCode();
	        		if(responsecode == 200)
	        		{
	        			InputStream is = response.getEntity().getContent();
				        Header contentEncoding = response.getFirstHeader("Content-Encoding");
				        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
				        {
				            is = new GZIPInputStream(is);
				        }
				        ByteArrayOutputStream baos = new ByteArrayOutputStream();
				        byte[] buff = new byte[1024];
				        int read = is.read(buff);
				        while(read >= 0){
				            baos.write(buff, 0, read);
				            read = is.read(buff);
				        }
				        JSONObject in_obj = null;
				        try 
				        {
							in_obj = new JSONObject(new String(baos.toByteArray(), "UTF-8"));
						} 
				        catch (JSONException e) 
				        {
							e.printStackTrace();
							return null;
						}
				        result = new ContentValues();
				        result.put("ContactJSON", in_obj.toString());
				        result.put("responsecode", responsecode);
	        		}
				    return result;
	        	}
        	};

        	ContentValues profileCv = httpclient.execute(httppost, responseHandler);
        	if(profileCv != null)
        	{
	        	switch(profileCv.getAsInteger("responsecode"))
	        	{
	        		case 200:
	        			result = new RemoteResult(true, profileCv.getAsString("ContactJSON"));
	        			break;
	    			case 333:
	    				loadPurchaseLicensePage(c, true);
	    				result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
	    				break;
	        		case 404:
	        			result = new RemoteResult(false, "You do not have access to send messages to this contact.");
	        			break;
	        		default:
	        			throw new Exception("Error transferring data with the Cyvanix servers.");
	        	}
        	}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;		
	}
	
	public static RemoteResult GetGroupProfile(Context c, String groupID, boolean urlencode)
	{
		RemoteResult result = null;
		String UserID = null, Password = null;
		try
		{
			HttpClient httpclient  = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://api.messenger.example/app-war/GetGroupProfile");
			SharedPreferences settings = c.getSharedPreferences("cyvanix", 0);
			UserID = settings.getString("UserID", null);
			Password = settings.getString("Password", null);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("GroupID", groupID));
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
            if(urlencode)
            {
            	Header header = getCookie();
                if(header != null)
                  httppost.addHeader(header);
            	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            else
            {
            	Header header = getCookie();
                if(header != null)
                  httppost.addHeader(header);
            	httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            httppost.addHeader("Accept-Encoding", "gzip");
            ResponseHandler<ContentValues> responseHandler = new ResponseHandler<ContentValues>() 
        	{
	        	public ContentValues handleResponse(HttpResponse response) throws ClientProtocolException, IOException 
	        	{
	        		ContentValues result = null;
	        		storecookies(response);
	        		int responsecode = response.getStatusLine().getStatusCode();
	        		if(responsecode == 200)
	        		{
	        			InputStream is = response.getEntity().getContent();
				        Header contentEncoding = response.getFirstHeader("Content-Encoding");
				        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
				        {
				            is = new GZIPInputStream(is);
				        }
				        ByteArrayOutputStream baos = new ByteArrayOutputStream();
				        byte[] buff = new byte[1024];
				        int read = is.read(buff);
				        while(read >= 0){
				            baos.write(buff, 0, read);
				            read = is.read(buff);
				        }
				        JSONObject in_obj = null;
				        try 
				        {
							in_obj = new JSONObject(new String(baos.toByteArray(), "UTF-8"));
						} 
				        catch (JSONException e) 
				        {
							e.printStackTrace();
							return null;
						}
				        String contactIDs = in_obj.optString("ContactID");
				        result = new ContentValues();
				        result.put("ContactJSON", in_obj.toString());
				        result.put("responsecode", responsecode);
	        		}
				    return result;
	        	}
        	};

        	ContentValues profileCv = httpclient.execute(httppost, responseHandler);
        	if(profileCv != null)
        	{
	        	switch(profileCv.getAsInteger("responsecode"))
	        	{
	        		case 200:
	        			result = new RemoteResult(true, profileCv.getAsString("ContactJSON"));
	        			break;
	    			case 333:
	    				loadPurchaseLicensePage(c, true);
	    				result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");	
	    				break;
	        		case 404:
	        			result = new RemoteResult(false, "You do not have access to send messages to this contact.");
	        			break;
	        		default:
	        			throw new Exception("Error transferring data with the Cyvanix servers.");
	        	}
        	}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;		
	}
	
	public static RemoteResult GetCyvanixIDsFromFB(Context c, String fbid, String fbak, boolean urlencode)
	{
		RemoteResult result = null;
		try
		{
			HttpClient httpclient  = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://api.messenger.example/app-war/RegisterUsingFB");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("FBID", fbid));
            nameValuePairs.add(new BasicNameValuePair("FBAC", fbak));
            if(urlencode)
            {
            	Header header = getCookie();
                if(header != null)
                  httppost.addHeader(header);
            	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            else
            {
            	Header header = getCookie();
                if(header != null)
                  httppost.addHeader(header);
            	httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            httppost.addHeader("Accept-Encoding", "gzip");
            ResponseHandler<ContentValues> responseHandler = new ResponseHandler<ContentValues>() 
        	{
	        	public ContentValues handleResponse(HttpResponse response) throws ClientProtocolException, IOException 
	        	{
	        		ContentValues result = null;
	        		storecookies(response);
	        		int responsecode = response.getStatusLine().getStatusCode();
	        		if(responsecode == 200)
	        		{
	        			InputStream is = response.getEntity().getContent();
				        Header contentEncoding = response.getFirstHeader("Content-Encoding");
				        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
				        {
				            is = new GZIPInputStream(is);
				        }
				        ByteArrayOutputStream baos = new ByteArrayOutputStream();
				        byte[] buff = new byte[1024];
				        int read = is.read(buff);
				        while(read >= 0){
				            baos.write(buff, 0, read);
				            read = is.read(buff);
				        }
				        JSONObject in_obj = null;
				        try 
				        {
							in_obj = new JSONObject(new String(baos.toByteArray(), "UTF-8"));
						} 
				        catch (JSONException e) 
				        {
							e.printStackTrace();
							return null;
						}
				        result = new ContentValues();
				        result.put("ContactJSON", in_obj.toString());
				        result.put("responsecode", responsecode);
	        		}
				    return result;
	        	}
        	};

        	ContentValues profileCv = httpclient.execute(httppost, responseHandler);
        	if(profileCv != null)
        	{
	        	switch(profileCv.getAsInteger("responsecode"))
	        	{
	        		case 200:
	        			result = new RemoteResult(true, profileCv.getAsString("ContactJSON"));
	        			break;
	    			case 333:
	    				loadPurchaseLicensePage(c, true);
	    				result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
	    				break;
	        		case 404:
	        			result = new RemoteResult(false, "You do not have access to send messages to this contact.");
	        			break;
	        		default:
	        			throw new Exception("Error transferring data with the Cyvanix servers.");
	        	}
        	}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;		
	}
	
	public static void doResyncWithFB(Context c, String fbid, String fbak, boolean sendParams, boolean urlencode)
	{
		try
		{
			String UserID = null, Password = null;
			SharedPreferences settings = c.getSharedPreferences("cyvanix", 0);
			UserID = settings.getString("UserID", null);
			Password = settings.getString("Password", null);
			
			HttpClient httpclient  = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://api.messenger.example/app-war/ResyncWithFB");
			List<NameValuePair> nameValuePairs = null;
			if(sendParams)
				nameValuePairs = new ArrayList<NameValuePair>(5);
			else
				nameValuePairs = new ArrayList<NameValuePair>(4);
			if(sendParams)
            	nameValuePairs.add(new BasicNameValuePair("UpdatingParams", "true"));
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("FBID", fbid));
            nameValuePairs.add(new BasicNameValuePair("FBAC", fbak));
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
            if(urlencode)
            {
            	Header header = getCookie();
                if(header != null)
                  httppost.addHeader(header);
            	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            else
            {
            	Header header = getCookie();
                if(header != null)
                  httppost.addHeader(header);
            	httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            httppost.addHeader("Accept-Encoding", "gzip");
            ResponseHandler<ContentValues> responseHandler = new ResponseHandler<ContentValues>() 
        	{
	        	public ContentValues handleResponse(HttpResponse response) throws ClientProtocolException, IOException 
	        	{
	        		ContentValues result = null;
	        		storecookies(response);
	        		System.out.println(response.getStatusLine().getStatusCode());
	        		if(response.getStatusLine().getStatusCode() == 200)
	        		{
	        			InputStream is = response.getEntity().getContent();
				        Header contentEncoding = response.getFirstHeader("Content-Encoding");
				        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
				        {
				            is = new GZIPInputStream(is);
				        }
				        ByteArrayOutputStream baos = new ByteArrayOutputStream();
				        byte[] buff = new byte[1024];
				        int read = is.read(buff);
				        while(read >= 0){
				            baos.write(buff, 0, read);
				            read = is.read(buff);
				        }
				        result = new ContentValues();
				        result.put("ContactJSON", "");
				        result.put("responsecode", response.getStatusLine().getStatusCode());
	        		}
				    return result;
	        	}
        	};

        	ContentValues profileCv = httpclient.execute(httppost, responseHandler);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static RemoteResult Login(Context c, String UD, String Pwd, int loginType, String currentGPSLat, String currentGPSLong)
	{
		RemoteResult result = null;
		try
		{
			HttpClient httpclient  = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://api.messenger.example/app-war/Login");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            switch(loginType)
			{
		    	case 1:
		    		nameValuePairs.add(new BasicNameValuePair("UserID", UD));
		    		break;
		    	case 2:	    		
		    		nameValuePairs.add(new BasicNameValuePair("Email", UD));	    		
		    		break;
		    	case 3:
		    		nameValuePairs.add(new BasicNameValuePair("Mobile", UD.replace("+","%2B")));
		    		break;
		    	default:
		    		nameValuePairs.add(new BasicNameValuePair("UserID", UD));
			}
            if(currentGPSLat != null && currentGPSLong != null)
            {
            	nameValuePairs.add(new BasicNameValuePair("CurrentGPSLat", currentGPSLat));
            	nameValuePairs.add(new BasicNameValuePair("CurrentGPSLong", currentGPSLong));
            }
            nameValuePairs.add(new BasicNameValuePair("Password", Pwd));
            
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            TelephonyManager telephony = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephony != null)
            {
            	nameValuePairs.add(new BasicNameValuePair("DeviceManufacturer", android.os.Build.MANUFACTURER));
            	nameValuePairs.add(new BasicNameValuePair("DeviceModel", android.os.Build.MODEL + "[" + android.os.Build.PRODUCT + "]"));
            	nameValuePairs.add(new BasicNameValuePair("DeviceOSVersion", getOSVersionDetails()));
            	nameValuePairs.add(new BasicNameValuePair("DeviceNetwork",  telephony.getNetworkOperatorName() + "[" + telephony.getNetworkOperator() + "][" + telephony.getNetworkCountryIso() + "]"));
            	nameValuePairs.add(new BasicNameValuePair("DeviceNetworkType", getNetworkType(telephony)));
            	nameValuePairs.add(new BasicNameValuePair("Country", new Locale("en", telephony.getNetworkCountryIso()).getDisplayCountry()));
            }
            else
            {
            	String Country = c.getResources().getConfiguration().locale.getDisplayCountry();
            	nameValuePairs.add(new BasicNameValuePair("Country", Country));
            }
            nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
            httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
            ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {

	        	public RespObject handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					
        			storecookies(response);
        			InputStream is = response.getEntity().getContent();
			        Header contentEncoding = response.getFirstHeader("Content-Encoding");
			        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			            is = new GZIPInputStream(is);
			        }
			        ByteArrayOutputStream baos = new ByteArrayOutputStream();
			        byte[] buff = new byte[1024];
			        int read = is.read(buff);
			        while(read >= 0){
			            baos.write(buff, 0, read);
			            read = is.read(buff);
			        }
				    RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos.toByteArray(), "UTF-8"));
				    return ro;
	        	}
        	};
        	RespObject ro = httpclient.execute(httppost, responseHandler);
        	switch(ro.getResponseCode())
        	{
        		case 200:
        			JSONObject jobj = new JSONObject(ro.getResponse());
        			String contactid = jobj.getString("ContactID");
        			parseContact(c, jobj, contactid, true);
        			result = new RemoteResult(true, null);
        			break;
        		case 403:
        			result = new RemoteResult(false, "The password you entered is incorrect!.");
        			break;
        		case 404:
        			result = new RemoteResult(false, "The Cyvanix ID you have entered does not exists!.");
        			break;
        		default:
        			throw new Exception("Error transferring data with the Cyvanix servers.");
        	}
		}
		catch(Exception ex)
		{
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}
}
