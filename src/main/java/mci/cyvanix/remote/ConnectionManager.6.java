package mci.cyvanix.remote;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Class ConnectionManager.
 * 
 * This class handles all the connections that must be established with the remote servers
 * 
 */
public class ConnectionManager{
	
	public static String Platform = "Android";
	
	public static RemoteResult fetchLicences(Context context)
   	 {
   		RemoteResult result;
   		try{
   			 //preparar el query string
   			HttpClient httpclient = new DefaultHttpClient();
	   		HttpPost httppost = new HttpPost("http://live.server.example/cyvanix3EA-war/GetLicences");
	   		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	   		
	   		SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
	   		
	   		nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
	   		nameValuePairs.add(new BasicNameValuePair("Password", Password));
	   		nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
	   		nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
	   		
	   		Header cookieHeader = getCookie();
	   		if(cookieHeader != null)
	   			httppost.addHeader(cookieHeader);
	   		
	   		httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs,"UTF-8"));
	   		
	   		//create a response handler
	   		ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>()
	   	    {
	   	         public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException
	   	         {
	   	        	storecookies(response);
	   	        	HttpEntity entity = response.getEntity();
	                InputStream is = entity.getContent();
	                Header contentEncoding = response.getFirstHeader("Content-Encoding");
	                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                    is = new GZIPInputStream(is);
	                }
	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                byte[] buffer = new byte[1024];
	                int n = is.read(buffer);
	                while(n >= 0){
	                    baos.write(buffer,0,n);
	                    n = is.read(buffer);
	                }
	                
	   	             RespObject ro = new RespObject(response.getStatusLine().getStatusCode(),new String(baos.toByteArray(),"UTF-8"));
	   	        
	   	             return ro;
	   	         }

	   	    };
	   	    RespObject ro = (RespObject)httpclient.execute(httppost,responseHandler);
	   	    
	   	    //handle the response
	   	    int responsecode = ro.getResponseCode();
	   	    
	   	    switch (responsecode) {
			case 200:
				result = new RemoteResult(true, ro.getResponse());
				break;
			case 333:
				loadPurchaseLicensePage(context,true);
				result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
				break;
			case 403:
				result = new RemoteResult(false, "The Cyvanix ID you have entered does not exists!.");
				break;
			default:
				throw new Exception("Error transferring data with the Cyvanix servers.");
			}
   		}
   		catch(Exception e){
   			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
   		}
   		
   		return result;
   	 }
   	 
    public static RemoteResult AssignLicense(Context context,String ContactID,String LicenseKey)
    {
   		RemoteResult result;
   		try{
   			 //preparar el query string
   			HttpClient httpclient = new DefaultHttpClient();
	   		HttpPost httppost = new HttpPost("http://live.server.example/cyvanix3EA-war/AssignLicense");
	   		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	   		
	   		SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
	   		
	   		nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
	   		nameValuePairs.add(new BasicNameValuePair("Password", Password));
	   		nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
	   		nameValuePairs.add(new BasicNameValuePair("LicenseKey", LicenseKey));
	   		nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
	   		nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
	   		
	   		Header cookieHeader = getCookie();
	   		if(cookieHeader != null)
	   			httppost.addHeader(cookieHeader);
	   		
	   		httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs,"UTF-8"));
	   		
	   		//create a response handler
	   		ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>()
	   	    {
	   	         public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException
	   	         {
	   	        	storecookies(response);
	   	        	HttpEntity entity = response.getEntity();
	                InputStream is = entity.getContent();
	                Header contentEncoding = response.getFirstHeader("Content-Encoding");
	                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                    is = new GZIPInputStream(is);
	                }
	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                byte[] buffer = new byte[1024];
	                int n = is.read(buffer);
	                while(n >= 0){
	                    baos.write(buffer,0,n);
	                    n = is.read(buffer);
	                }
	                
	   	             RespObject ro = new RespObject(response.getStatusLine().getStatusCode(),new String(baos.toByteArray(),"UTF-8"));
	   	        
	   	             return ro;
	   	         }

	   	    };
	   	    RespObject ro = (RespObject)httpclient.execute(httppost,responseHandler);
	   	    
	   	    //handle the response
	   	    int responsecode = ro.getResponseCode();
	   	    
	   	    switch (responsecode) {
			case 200:
				result = new RemoteResult(true, ro.getResponse());
				break;
			case 400:
				result = new RemoteResult(false, "The License Key you have entered has already expired!");
				break;
			case 403:
				result = new RemoteResult(false, "The Cyvanix ID you have entered does not exist!");
				break;
			case 404:
				result = new RemoteResult(false, "The License Key you have entered does not exist!");
				break;
			case 417:
				result = new RemoteResult(false, "The License Key you have entered has already been assigned!");
				break;
			default:
				throw new Exception("Error transferring data with the Cyvanix servers.");
			}
   		}
   		catch(Exception e){
   			e.printStackTrace();
   			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
   		}
   		
   		return result;
    }

   	 
   	 public static RemoteResult InviteToGroup(Context context,String contactID,String groupID) {
   		RemoteResult result;
  		try{
  			 //preparar el query string
  			HttpClient httpclient = new DefaultHttpClient();
	   		HttpPost httppost = new HttpPost("http://live.server.example/cyvanix3EA-war/InviteUserToGroup");
	   		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	   		
	   		SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
	   		
	   		nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
	   		nameValuePairs.add(new BasicNameValuePair("Password", Password));
	   		nameValuePairs.add(new BasicNameValuePair("GroupID", groupID));
	   		nameValuePairs.add(new BasicNameValuePair("ContactID", contactID));
	   		nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
	   		nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
	   		
	   		Header cookieHeader = getCookie();
	   		if(cookieHeader != null)
	   			httppost.addHeader(cookieHeader);
	   		
	   		httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs,"UTF-8"));
	   		
	   		//create a response handler
	   		ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>()
	   	    {
	   	         public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException
	   	         {
	   	        	storecookies(response);
	   	        	HttpEntity entity = response.getEntity();
	                InputStream is = entity.getContent();
	                Header contentEncoding = response.getFirstHeader("Content-Encoding");
	                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                    is = new GZIPInputStream(is);
	                }
	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                byte[] buffer = new byte[1024];
	                int n = is.read(buffer);
	                while(n >= 0){
	                    baos.write(buffer,0,n);
	                    n = is.read(buffer);
	                }
	                
	   	             RespObject ro = new RespObject(response.getStatusLine().getStatusCode(),new String(baos.toByteArray(),"UTF-8"));
	   	        
	   	             return ro;
	   	         }

	   	    };
	   	    RespObject ro = (RespObject)httpclient.execute(httppost,responseHandler);
	   	    
	   	    //handle the response
	   	    int responsecode = ro.getResponseCode();
	   	    
	   	    switch (responsecode) {
			case 200:
				result = new RemoteResult(true, ro.getResponse());
				break;
			case 333:
				loadPurchaseLicensePage(context,true);
				result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
				break;
			case 403:
				result = new RemoteResult(false, "The Cyvanix ID you have entered does not exists!.");
				break;
				
			case 409:
				result = new RemoteResult(false, "The group maximum capacity has been reached. Please try again later.");
				break;
				
			default:
				throw new Exception("Error transferring data with the Cyvanix servers.");
			}
  		}
  		catch(Exception e){
  			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
  		}
  		
  		return result;	}

   	 
		public static RemoteResult DeleteGroupMember(Context context,String groupID,String contactID) {
			RemoteResult result;
	   		try{
	   			 //preparar el query string
	   			HttpClient httpclient = new DefaultHttpClient();
		   		HttpPost httppost = new HttpPost("http://live.server.example/cyvanix3EA-war/DeleteGroup");
		   		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		   		
		   		SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
				String UserID = settings.getString("UserID", null);
				String Password = settings.getString("Password", null);
		   		
		   		nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
		   		nameValuePairs.add(new BasicNameValuePair("Password", Password));
		   		nameValuePairs.add(new BasicNameValuePair("GroupID", groupID));
		   		nameValuePairs.add(new BasicNameValuePair("ContactID", contactID));
		   		nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
		   		nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
		   		
		   		Header cookieHeader = getCookie();
		   		if(cookieHeader != null)
		   			httppost.addHeader(cookieHeader);
		   		
		   		httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs,"UTF-8"));
		   		
		   		//create a response handler
		   		ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>()
		   	    {
		   	         public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException
		   	         {
		   	        	storecookies(response);
		   	        	HttpEntity entity = response.getEntity();
		                InputStream is = entity.getContent();
		                Header contentEncoding = response.getFirstHeader("Content-Encoding");
		                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
		                    is = new GZIPInputStream(is);
		                }
		                ByteArrayOutputStream baos = new ByteArrayOutputStream();
		                byte[] buffer = new byte[1024];
		                int n = is.read(buffer);
		                while(n >= 0){
		                    baos.write(buffer,0,n);
		                    n = is.read(buffer);
		                }
		                
		   	             RespObject ro = new RespObject(response.getStatusLine().getStatusCode(),new String(baos.toByteArray(),"UTF-8"));
		   	        
		   	             return ro;
		   	         }

		   	    };
		   	    RespObject ro = (RespObject)httpclient.execute(httppost,responseHandler);
		   	    
		   	    //handle the response
		   	    int responsecode = ro.getResponseCode();
		   	    
		   	    switch (responsecode) {
				case 200:
					result = new RemoteResult(true, null);
					break;
				case 333:
					loadPurchaseLicensePage(context,true);
					result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
					break;
				case 403:
					result = new RemoteResult(false, "The Cyvanix ID you have entered does not exists!.");
					break;
				default:
					throw new Exception("Error transferring data with the Cyvanix servers.");
				}
	   		}
	   		catch(Exception e){
	   			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
	   		}
	   		
	   		return result;
  		}


		public static RemoteResult BanGroupMember(Context context, String groupID,
				String contactID,String reason) {
			RemoteResult result;
	   		try{
	   			 //preparar el query string
	   			HttpClient httpclient = new DefaultHttpClient();
		   		HttpPost httppost = new HttpPost("http://live.server.example/cyvanix3EA-war/BanGroupUser");
		   		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		   		
		   		SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
				String UserID = settings.getString("UserID", null);
				String Password = settings.getString("Password", null);
		   		
		   		nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
		   		nameValuePairs.add(new BasicNameValuePair("Password", Password));
		   		nameValuePairs.add(new BasicNameValuePair("GroupID", groupID));
		   		nameValuePairs.add(new BasicNameValuePair("ContactID", contactID));
		   		if(reason != null)
		   			nameValuePairs.add(new BasicNameValuePair("Reason", reason));
		   		nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
		   		nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
		   		
		   		Header cookieHeader = getCookie();
		   		if(cookieHeader != null)
		   			httppost.addHeader(cookieHeader);
		   		
		   		httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs,"UTF-8"));
		   		
		   		//create a response handler
		   		ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>()
		   	    {
		   	         public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException
		   	         {
		   	        	storecookies(response);
		   	        	HttpEntity entity = response.getEntity();
		                InputStream is = entity.getContent();
		                Header contentEncoding = response.getFirstHeader("Content-Encoding");
		                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
		                    is = new GZIPInputStream(is);
		                }
		                ByteArrayOutputStream baos = new ByteArrayOutputStream();
		                byte[] buffer = new byte[1024];
		                int n = is.read(buffer);
		                while(n >= 0){
		                    baos.write(buffer,0,n);
		                    n = is.read(buffer);
		                }
		                
		   	             RespObject ro = new RespObject(response.getStatusLine().getStatusCode(),new String(baos.toByteArray(),"UTF-8"));
		   	        
		   	             return ro;
		   	         }

		   	    };
		   	    RespObject ro = (RespObject)httpclient.execute(httppost,responseHandler);
		   	    
		   	    //handle the response
		   	    int responsecode = ro.getResponseCode();
		   	    
		   	    switch (responsecode) {
				case 200:
					result = new RemoteResult(true, ro.getResponse());
					break;
				case 333:
					loadPurchaseLicensePage(context,true);
					result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
					break;
				case 403:
					result = new RemoteResult(false, "The Cyvanix ID you have entered does not exists!.");
					break;
				default:
					throw new Exception("Error transferring data with the Cyvanix servers.");
				}
	   		}
	   		catch(Exception e){
	   			e.printStackTrace();
	   			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
	   		}
	   		
	   		return result;
		}


		public static RemoteResult AddGroupMember(Context context,String GroupID,String ContactID) {
			RemoteResult result;
	   		try{
	   			SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
	   			String UserID = settings.getString("UserID", null);
	   			String Password = settings.getString("Password", null);
	   	   		
	   			 //preparar el query string
	   			HttpClient httpclient = new DefaultHttpClient();
		   		HttpPost httppost = new HttpPost("http://live.server.example/cyvanix3EA-war/AddGroup");
		   		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		   		
		   		nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
		   		nameValuePairs.add(new BasicNameValuePair("Password", Password));
		   		nameValuePairs.add(new BasicNameValuePair("GroupID", GroupID));
		   		nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
		   		nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
		   		nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
		   		
		   		httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs,"UTF-8"));
		   		
		   		Header cookieHeader = getCookie();
		   		if(cookieHeader != null)
		   			httppost.addHeader(cookieHeader);
		   		
		   		//create a response handler
		   		ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>()
		   	    {
		   	         public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException
		   	         {
		   	        	storecookies(response);
		   	        	HttpEntity entity = response.getEntity();
		                InputStream is = entity.getContent();
		                Header contentEncoding = response.getFirstHeader("Content-Encoding");
		                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
		                    is = new GZIPInputStream(is);
		                }
		                ByteArrayOutputStream baos = new ByteArrayOutputStream();
		                byte[] buffer = new byte[1024];
		                int n = is.read(buffer);
		                while(n >= 0){
		                    baos.write(buffer,0,n);
		                    n = is.read(buffer);
		                }
		                
		   	             RespObject ro = new RespObject(response.getStatusLine().getStatusCode(),new String(baos.toByteArray(),"UTF-8"));
		   	        
		   	             return ro;
		   	         }

		   	    };
		   	    RespObject ro= (RespObject)httpclient.execute(httppost,responseHandler);
		   	    
		   	    //handle the response
		   	    int responsecode = ro.getResponseCode();
		   	    
		   	    switch (responsecode) {
				case 200:
					result = new RemoteResult(true, null);
					break;
				case 333:
					loadPurchaseLicensePage(context,true);
					result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
					break;
				case 403:
					result = new RemoteResult(false,"Login Failed");
					break;
				case 404:
					result = new RemoteResult(false, "Specified ContactID does not exist");
					break;
				case 409:
					result = new RemoteResult(false, "The group maximum capacity has been reached. Please try again later.");
					break;
				case 500:
					result = new RemoteResult(false, "Server Error, contact support");
					break;
				default:
					result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
					break;
					
				}
	   		}
	   		catch(Exception e){
	   			e.printStackTrace();
	   			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
	   		}
	   		
	   		return result;
		}


		public static RemoteResult ResyncWithFacebook(Context context,
				String facebookID, String facebookAccessToken) {
			RemoteResult result;
	   		try{
	   			SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
	   			String UserID = settings.getString("UserID", null);
	   			String Password = settings.getString("Password", null);
	   	   		
	   			 //preparar el query string
	   			HttpClient httpclient = new DefaultHttpClient();
		   		HttpPost httppost = new HttpPost("http://live.server.example/cyvanix3EA-war/ResyncWithFB");
		   		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		   		
		   		nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
		   		nameValuePairs.add(new BasicNameValuePair("Password", Password));
		   		nameValuePairs.add(new BasicNameValuePair("FBID", facebookID));
		   		nameValuePairs.add(new BasicNameValuePair("FBAC", facebookAccessToken));
		   		nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
		   		nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
		   		
		   		httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs,"UTF-8"));
		   		
		   		Header cookieHeader = getCookie();
		   		if(cookieHeader != null)
		   			httppost.addHeader(cookieHeader);
		   		
		   		//create a response handler
		   		ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>()
		   	    {
		   	         public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException
		   	         {
		   	        	storecookies(response);
		   	        	HttpEntity entity = response.getEntity();
		                InputStream is = entity.getContent();
		                Header contentEncoding = response.getFirstHeader("Content-Encoding");
		                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
		                    is = new GZIPInputStream(is);
		                }
		                ByteArrayOutputStream baos = new ByteArrayOutputStream();
		                byte[] buffer = new byte[1024];
		                int n = is.read(buffer);
		                while(n >= 0){
		                    baos.write(buffer,0,n);
		                    n = is.read(buffer);
		                }
		                
		   	             RespObject ro = new RespObject(response.getStatusLine().getStatusCode(),new String(baos.toByteArray(),"UTF-8"));
		   	        
		   	             return ro;
		   	         }

		   	    };
		   	    RespObject ro= (RespObject)httpclient.execute(httppost,responseHandler);
		   	    
		   	    //handle the response
		   	    int responsecode = ro.getResponseCode();
		   	    
		   	    switch (responsecode) {
				case 200:
					if(ro.getResponse().length() > 20){
						JSONObject jobj = new JSONObject(ro.getResponse());
						parseContact(context,jobj,UserID,false);
					}
					result = new RemoteResult(true, null);
					break;
				case 333:
					loadPurchaseLicensePage(context,true);
					result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
					break;
				case 403:
					result = new RemoteResult(false,"Login Failed");
					break;
				case 404:
					result = new RemoteResult(false, "Specified ContactID does not exist");
					break;
				case 500:
					result = new RemoteResult(false, "Server Error, contact support");
					break;
				default:
					result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
					break;
					
				}
	   		}
	   		catch(Exception e){
	   			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
	   		}
	   		
	   		return result;
		}
   	 
}
