package mci.cyvanix.remote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class ConnectionManager {
	
	public static String Platform = "Android";
	
	private static String lastRegID;
	
	public static RemoteResult UpdateContact(final Context context, String ContactID, String[] Param,String[] Value) {
		
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix",
					Activity.MODE_PRIVATE);
			
			String UserID = settings.getString("UserID", null);
			
			if (ContactID == null)
			{
				ContactID = UserID;
			}
			
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"https://live.service.example/app-war/UpdateContact");
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add((new BasicNameValuePair("Password", Password)));
			nameValuePairs.add((new BasicNameValuePair("ContactID", ContactID)));
			nameValuePairs.add(new BasicNameValuePair("Platform", ConnectionManager.Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
			
			for (int i = 0; i < Param.length; i++) {
				nameValuePairs.add(new BasicNameValuePair(Param[i], Value[i]));
			}

			Header cookieHeader = getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				@Override
				public RespObject handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					storecookies(response);
					InputStream is = response.getEntity().getContent();
					
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
					{
					  is = new GZIPInputStream(is);
					}
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read = is.read(buffer);
					while (read >= 0) {
						baos.write(buffer, 0, read);
						read = is.read(buffer);
					}
					
					RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos.toByteArray(), "UTF-8"));

					return ro;
				}
			};
			RespObject ro = null;

			ro = (RespObject) httpclient.execute(httppost, responseHandler);
			
			
			int responsecode = ro.getResponseCode();

			switch(responsecode) {
				case 200:
					if (ro.getResponse().length() > 5)
					{
						JSONObject jobj = new JSONObject(ro.getResponse());
						parseContact(context, jobj, UserID,false);
					}
					return new RemoteResult(true, null);
				case 333:
					loadPurchaseLicensePage(context,true);
					return new RemoteResult(false, "Your License has expired. Please purchase a new one.");
				case 403:
					return new RemoteResult(false, "Login Failed");
				case 500:
					return new RemoteResult(false,"Server Error, contact support");
				default:
					return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
			}
		} catch (Exception e) {			
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		
	}
	
	
	public static RemoteResult UpdateGroup(final Context context, String ContactID, String[] Param,String[] Value) {
		
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix",
					Activity.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"https://live.service.example/app-war/UpdateGroup");
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add((new BasicNameValuePair("Password", Password)));
			nameValuePairs.add((new BasicNameValuePair("GroupID", ContactID)));
			nameValuePairs.add(new BasicNameValuePair("Platform", ConnectionManager.Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

			for (int i = 0; i < Param.length; i++) {
				nameValuePairs.add(new BasicNameValuePair(Param[i], Value[i]));
			}
			
			Header cookieHeader = getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}

			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				@Override
				public RespObject handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					storecookies(response);
					InputStream is = response.getEntity().getContent();

					
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
					{
					  is = new GZIPInputStream(is);
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read = is.read(buffer);
					while (read >= 0) {
						baos.write(buffer, 0, read);
						read = is.read(buffer);
					}

					
					RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos.toByteArray(), "UTF-8"));

					return ro;
				}
			};
			RespObject ro = null;

			ro = (RespObject) httpclient.execute(httppost, responseHandler);

			
			int responsecode = ro.getResponseCode();
			switch(responsecode) {
			case 200:
				if (ro.getResponse().length() > 5)
				{
					JSONObject jobj = new JSONObject(ro.getResponse());
					// Throws, and so fails the update, when the response has no ContactID
					jobj.getString("ContactID");
					parseGroup(context, jobj, UserID,false);
				}
				return new RemoteResult(true, null);
			case 333:
				loadPurchaseLicensePage(context,true);
				return new RemoteResult(false, "Your License has expired. Please purchase a new one.");
			case 403:
				return new RemoteResult(false, "Login Failed");
			case 500:
				return new RemoteResult(false,"Server Error, contact support");
			default:
				return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
			}
		} catch (Exception e) {			
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}
	
	
	
	public static RemoteResult TogglePush(final Context context, String ContactID, boolean NoPush) {
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix",
					Activity.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"https://live.service.example/app-war/TogglePush");
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add((new BasicNameValuePair("Password", Password)));
			nameValuePairs.add((new BasicNameValuePair("ContactID", ContactID)));
			nameValuePairs.add(new BasicNameValuePair("Platform", ConnectionManager.Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
			if (NoPush)
			{
				nameValuePairs.add(new BasicNameValuePair("PushStatus", "Y"));
			}
			else
			{
				nameValuePairs.add(new BasicNameValuePair("PushStatus", "N"));
			}
			
			Header cookieHeader = getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			RemoteResult rr = null;

			ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
				@Override
				public Integer handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					storecookies(response);
					
					return response.getStatusLine().getStatusCode();
				}
			};

			int responsecode;
			responsecode = (Integer) httpclient.execute(httppost, responseHandler);

			
			switch(responsecode) {
			case 200:
				rr = new RemoteResult(true, null);
				break;
			case 333:
				loadPurchaseLicensePage(context,true);
				rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
				break;
			case 403:
				rr = new RemoteResult(false, "Login Failed");
				break;
			case 500:
				rr = new RemoteResult(false,"Server Error, contact support");
				break;
			default:
				rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
				break;
			}
			
			
			return rr;
		} catch (Exception e) {
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}
	
	
	
	public static RemoteResult UpdateGPushID(final Context context) {
		
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix",
					Activity.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"https://live.service.example/app-war/UpdatePushID");
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add((new BasicNameValuePair("Password", Password)));
			
			
			String regid = settings.getString("GoogleRegID", "");
			
			if (settings.getString("GoogleRegID", null) == null)
			{
				nameValuePairs.add((new BasicNameValuePair("PushID", "Android")));
			}
			else if (regid.contains("BLACKBERRY:"))
			{
				String pushid = regid.replace("BLACKBERRY:", "");
				pushid = "BlackberryPush:"+pushid;
				nameValuePairs.add((new BasicNameValuePair("PushID", pushid)));
			}
			else
				nameValuePairs.add((new BasicNameValuePair("PushID", "AndroidPush:"+regid + "|JSON")));
			
			
			
			Header cookieHeader = getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			RemoteResult rr = null;

			ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
				@Override
				public Integer handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					storecookies(response);
					
					return response.getStatusLine().getStatusCode();
				}
			};

			int responsecode;
			responsecode = (Integer) httpclient.execute(httppost, responseHandler);

			switch(responsecode) {
			case 200:
				rr = new RemoteResult(true, null);
				break;
			case 333:
				loadPurchaseLicensePage(context,true);
				rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
				break;
			case 403:
				rr = new RemoteResult(false, "Login Failed");
				lastRegID = null;
				break;
			case 500:
				rr = new RemoteResult(false,"Server Error, contact support");
				lastRegID = null;
				break;
			case 202:
				rr = new RemoteResult(true,"New Version Available");
				rr.newVersion = true;
				break;
			default:
				rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
				lastRegID = null;
				break;
			}

			return rr;
		} catch (Exception e) {		
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}
	
	public static byte[] GetImageFromURL(String ImgURL)
	{
		try {
			ImgURL = ImgURL.replace("\n", "");
			ImgURL = ImgURL.replace("\r", "");
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(ImgURL);
			byte[] bmp = null;
			
			ResponseHandler<byte[]> responseHandler = new ResponseHandler<byte[]>() {
				@Override
				public byte[] handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					if (response.getStatusLine().getStatusCode() == 200)
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						response.getEntity().writeTo(baos);				
						return baos.toByteArray();
					}
					return null;
				}
			};
	
			bmp = (byte[]) httpclient.execute(httpget, responseHandler);
			return bmp;
		} catch (Exception e) {
			e.printStackTrace();
			// Do nothing if we cant get the image
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static byte[] GetImage (final Context context, String MessageID) {
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix",
					Activity.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"https://live.service.example/app-war/GetMessageImageURL");
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add((new BasicNameValuePair("Password", Password)));
			nameValuePairs.add((new BasicNameValuePair("MessageID", MessageID)));
			nameValuePairs.add(new BasicNameValuePair("Platform", ConnectionManager.Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
			
			Header cookieHeader = getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
				@Override
				public String handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					storecookies(response);
					String ret_val = null;
					if (response.getStatusLine().getStatusCode() == 200)
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						response.getEntity().writeTo(baos);				
						ret_val = new String(baos.toByteArray());
					}
					return ret_val;
				}
			};
			byte[] bmp = null;
			
			
			String url = (String) httpclient.execute(httppost, responseHandler);

			url.replace("\n", "");
			bmp = GetImageFromURL(url);

			return bmp;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static RemoteResult UploadContactImage(final Context context, String ContactID, String Image, boolean Big) {
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix",
					Activity.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"https://live.service.example/app-war/UploadContactImage");
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add((new BasicNameValuePair("Password", Password)));
			nameValuePairs.add((new BasicNameValuePair("ContactID", ContactID)));
			nameValuePairs.add((new BasicNameValuePair("Image", Image)));
			nameValuePairs.add(new BasicNameValuePair("Platform", ConnectionManager.Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
			if (Big)
				nameValuePairs.add((new BasicNameValuePair("Big", "true")));
			
			Header cookieHeader = getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Accept-Encoding", "gzip");
			RemoteResult rr = null;


			ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
				@Override
				public Integer handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					storecookies(response);
					return response.getStatusLine().getStatusCode();
				}
			};

			int responsecode;
			responsecode = (Integer) httpclient.execute(httppost, responseHandler);

			switch(responsecode) {
			case 200:
				/* Refresh the client contact or the changes may not be reflected */
				doSync(context, false);
				rr = new RemoteResult(true, null);
				break;
			case 333:
				loadPurchaseLicensePage(context,true);
				rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
				break;
			case 403:
				rr = new RemoteResult(false, "Login Failed");
				break;
			case 500:
				rr = new RemoteResult(false,"Server Error, contact support");
				break;
			default:
				rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
				break;
			}

			
			return rr;
		} catch (Exception e) {
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}
	
	public static RemoteResult UploadGroupImage(final Context context, String ContactID, String Image, boolean Big) {
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix",
					Activity.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"https://live.service.example/app-war/UploadGroupImage");
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add((new BasicNameValuePair("Password", Password)));
			nameValuePairs.add((new BasicNameValuePair("GroupID", ContactID)));
			nameValuePairs.add((new BasicNameValuePair("Image", Image)));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
			
			if (Big)
				nameValuePairs.add((new BasicNameValuePair("Big", "true")));
			
			Header cookieHeader = getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Accept-Encoding", "gzip");
			RemoteResult rr = null;


			ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
				@Override
				public Integer handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					storecookies(response);
					return response.getStatusLine().getStatusCode();
				}
			};

			int responsecode;
			responsecode = (Integer) httpclient.execute(httppost, responseHandler);

			switch(responsecode) {
			case 200:
				/* Refresh the client contact or the changes may not be reflected */
				doSync(context,false);
				rr = new RemoteResult(true, null);
				break;
			case 333:
				loadPurchaseLicensePage(context,true);
				rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
				break;
			case 403:
				rr = new RemoteResult(false, "Login Failed");
				break;
			case 500:
				rr = new RemoteResult(false,"Server Error, contact support");
				break;
			default:
				rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
				break;
			}

			return rr;
		} catch (Exception e) {
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}
	
	
	public static RemoteResult ListFacebookContacts(final Context context, int StartAt) {
		
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix",
					Activity.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"https://live.service.example/app-war/facebook/ListFacebookContacts");
			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add((new BasicNameValuePair("Password", Password)));
			nameValuePairs.add(new BasicNameValuePair("Platform", ConnectionManager.Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
			nameValuePairs.add(new BasicNameValuePair("StartAt",Integer.toString(StartAt)));
			
			Header cookieHeader = getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			httppost.addHeader("Accept-Encoding", "gzip");
			ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {
				@Override
				public RemoteResult handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					storecookies(response);
					
					if (response.getStatusLine().getStatusCode() == 200) {
						InputStream is = response.getEntity().getContent();
						
						Header contentEncoding = response.getFirstHeader("Content-Encoding");
						if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
						{
						  is = new GZIPInputStream(is);
						}
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int read = is.read(buffer);
						while (read >= 0) {
							baos.write(buffer, 0, read);
							read = is.read(buffer);
						}
						String string = new String(baos.toByteArray(), "UTF-8");
						
						return new RemoteResult(true,string);
					}
					else
					{
						if (response.getStatusLine().getStatusCode() == 404)
							return new RemoteResult(false, "Your Cyvanix account is not linked to a facebook account. Please check your 'My Profile' page.");
						else
							return new RemoteResult(false,"Error transferring data with the Cyvanix servers.");
					}
				}
			};
			
			return  (RemoteResult) httpclient.execute(httppost, responseHandler);
		} catch (Exception e) {			
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}
	
	
}
