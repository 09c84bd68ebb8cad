package mci.cyvanix.remote;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import com.cyvanix.android.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import mci.cyvanix.Register.Register;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ConnectionManager {

	private static ArrayList<String> conversationsToDelete;

	public static String Platform = "Android";

	private static RemoteResult doSyncAck(Context context)
	{
		RemoteResult result = null;
		try 
		{
			SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			String SyncTimestamp = settings.getString("Timestamp", "0");

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://api.chatservice.example/app-war/SyncACK");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("Timestamp", SyncTimestamp));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			Header cookieHeader = getCookie();
			if(cookieHeader != null)
				httppost.addHeader(cookieHeader);
			
			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				@Override
				public RespObject handleResponse(final HttpResponse resp) throws ClientProtocolException, IOException {
					ConnectionManager.storecookies(resp);
					InputStream is = resp.getEntity().getContent();
					Header contentEncoding = resp.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
					{
						is = new GZIPInputStream(is);
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int readcount = is.read(buffer);
					while(readcount >= 0) {
						baos.write(buffer, 0, readcount);
						readcount = is.read(buffer);
					}
					RespObject ro = new RespObject(resp.getStatusLine().getStatusCode(), new String(baos.toByteArray(),"UTF-8"));
					return ro;
				}
			};

			RespObject ro = httpclient.execute(httppost, responseHandler);
			int responsecode = ro.getResponseCode();
			if(conversationsToDelete != null && !conversationsToDelete.isEmpty())
			{
				Iterator<String> iterator = conversationsToDelete.iterator();
				while(iterator.hasNext())
				{
					String ContactID = iterator.next();
					iterator.remove();
					Common.deleteConversation(context,ContactID);
				}
			}
			switch(responsecode)
			{
			case 200: Common.notifySettingListeners("Timestamp", "Sync Done"); result = new RemoteResult(true, null); break;
			case 403: Common.notifySettingListeners("Timestamp", "Login Failed"); result = new RemoteResult(false, "Login Failed"); break;
			case 500: Common.notifySettingListeners("Timestamp", "Server Error, contact support"); result = new RemoteResult(false, "Server Error, contact support"); break;
			case 333: Common.notifySettingListeners("Timestamp", "Your License has expired. Please purchase a new one."); loadPurchaseLicensePage(context,true); result = new RemoteResult(false, "Your License has expired. Please purchase a new one."); break;
			default: Common.notifySettingListeners("Timestamp", "Sync Error:"+responsecode); result = new RemoteResult(false, "Error transferring data with the Cyvanix servers."); break;
			}
		}
		catch(Exception e)
		{
			Common.notifySettingListeners("Timestamp", "Error transferring data with the Cyvanix servers.");
			e.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	public static RemoteResult Migrate(Context context, Register register, String oldUserID, String oldPassword, String dateOfBirth, String password, String email, String mobile)
	{
		RemoteResult result = null;
		try 
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://api.chatservice.example/app-war/Register");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("OldUserID", oldUserID));
			nameValuePairs.add(new BasicNameValuePair("OldPass", oldPassword));
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephony != null)
			{
				nameValuePairs.add(new BasicNameValuePair("DeviceManufacturer", Build.MANUFACTURER));
				nameValuePairs.add(new BasicNameValuePair("DeviceModel", Build.MODEL + "[" +  Build.PRODUCT + "]"));
				nameValuePairs.add(new BasicNameValuePair("DeviceOSVersion", getOSVersionDetails()));
				nameValuePairs.add(new BasicNameValuePair("DeviceNetwork", telephony.getNetworkOperatorName() + "["+telephony.getNetworkOperator()+"][" +telephony.getNetworkCountryIso() +"]"));
				nameValuePairs.add(new BasicNameValuePair("DeviceNetworkType", getNetworkType(telephony)));
				nameValuePairs.add(new BasicNameValuePair("Country", new Locale("en",telephony.getNetworkCountryIso()).getDisplayCountry()));
			}
			else
			{
				String country = context.getResources().getConfiguration().locale.getDisplayCountry();
				nameValuePairs.add(new BasicNameValuePair("Country", country));
			}
			nameValuePairs.add(new BasicNameValuePair("NewPassword", password));
			if(email != null && email.trim().length() > 2)
				nameValuePairs.add(new BasicNameValuePair("Email", email));
			if(mobile != null && mobile.trim().length() > 2)
				nameValuePairs.add(new BasicNameValuePair("Mobile", mobile.replace("+", "%2B")));
			String[] DOBSplit = dateOfBirth.split(":");
			nameValuePairs.add(new BasicNameValuePair("DateOfBirthYear", DOBSplit[0]));
			nameValuePairs.add(new BasicNameValuePair("DateOfBirthMonth", DOBSplit[1]));
			nameValuePairs.add(new BasicNameValuePair("DateOfBirthDay", DOBSplit[2]));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				@Override
				public RespObject handleResponse(final HttpResponse resp) throws ClientProtocolException, IOException {
					ConnectionManager.storecookies(resp);
					InputStream is = resp.getEntity().getContent();
					Header contentEncoding = resp.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
					{
						is = new GZIPInputStream(is);
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int readcount = is.read(buffer);
					while(readcount >= 0) {
						baos.write(buffer, 0, readcount);
						readcount = is.read(buffer);
					}
					RespObject ro = new RespObject(resp.getStatusLine().getStatusCode(), new String(baos.toByteArray(),"UTF-8"));
					return ro;
				}
			};

			RespObject ro = httpclient.execute(httppost, responseHandler);
			int responsecode = ro.getResponseCode();
			switch(responsecode)
			{
			case 200: 
				JSONObject jobj = new JSONObject(ro.getResponse().toString());
				if(jobj.has("MissingParams"))
					result = new RemoteResult(false, "You have not filled in all the correct details or your original account did not have all your details!");
				else
				{
					String contactID = jobj.getString("ContactID");
					parseContact(register,jobj, contactID, false); 
					result = new RemoteResult(true, contactID);
				}
				break;
			case 400: result = new RemoteResult(false, "You have not filled in all the correct details!"); break;
			case 417: result = new RemoteResult(false, "The entered mobile/email address has already been registered. Try logging in."); break;
			case 403: result = new RemoteResult(false, "The Cyvanix ID you have entered already exists. If you are a returning user please select the login tab above otherwise please select another Cyvanix ID."); break;
			default: throw new Exception("Error transferring data with the Cyvanix servers.");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	public static RemoteResult Register(Context context, String DisplayName, String FullName, String DateOfBirth, String Gender, String Password, String Email, String Mobile, String CurrentGPSLat, String CurrentGPSLong, String PushID)
	{
		RemoteResult result = null;
		try 
		{
			if(DisplayName == null) DisplayName = FullName;
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://api.chatservice.example/app-war/Register");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("DisplayName", DisplayName));
			nameValuePairs.add(new BasicNameValuePair("FullName", FullName));
			String[] dobSplit = DateOfBirth.split(":");
			nameValuePairs.add(new BasicNameValuePair("DateOfBirthYear", dobSplit[0]));
			nameValuePairs.add(new BasicNameValuePair("DateOfBirthMonth", dobSplit[1]));
			nameValuePairs.add(new BasicNameValuePair("DateOfBirthDay", dobSplit[2]));
			nameValuePairs.add(new BasicNameValuePair("Gender", Gender));
			if(Email != null && !Email.trim().equals(""))
				nameValuePairs.add(new BasicNameValuePair("Email", Email));
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephony != null)
			{
				nameValuePairs.add(new BasicNameValuePair("DeviceManufacturer", Build.MANUFACTURER));
				nameValuePairs.add(new BasicNameValuePair("DeviceModel", Build.MODEL + "[" +  Build.PRODUCT + "]"));
				nameValuePairs.add(new BasicNameValuePair("DeviceOSVersion", getOSVersionDetails()));
				nameValuePairs.add(new BasicNameValuePair("DeviceNetwork", telephony.getNetworkOperatorName() + "["+telephony.getNetworkOperator()+"][" +telephony.getNetworkCountryIso() +"]"));
				nameValuePairs.add(new BasicNameValuePair("DeviceNetworkType", getNetworkType(telephony)));
				nameValuePairs.add(new BasicNameValuePair("Country", new Locale("en",telephony.getNetworkCountryIso()).getDisplayCountry()));
			}
			else
			{
				String country = context.getResources().getConfiguration().locale.getDisplayCountry();
				nameValuePairs.add(new BasicNameValuePair("Country", country));
			}
			if(Mobile != null && !Mobile.trim().equals(""))
				nameValuePairs.add(new BasicNameValuePair("Mobile", Mobile.replace("+", "%2B")));
			if(CurrentGPSLat != null && CurrentGPSLong != null && !CurrentGPSLat.trim().equals("") && !CurrentGPSLong.trim().equals(""))
			{
				nameValuePairs.add(new BasicNameValuePair("CurrentGPSLat", CurrentGPSLat));
				nameValuePairs.add(new BasicNameValuePair("CurrentGPSLong", CurrentGPSLong));
			}
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			if(PushID != null && !PushID.trim().equals(""))
			{
				if(PushID.contains("BLACKBERRY:"))
					PushID = "BlackberryPush:"+PushID.replace("BLACKBERRY:","").replace("AndroidPush:", "");
				nameValuePairs.add(new BasicNameValuePair("PushID", PushID));
			}
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

			nameValuePairs.add(new BasicNameValuePair("Password", Password));

			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				@Override
				public RespObject handleResponse(final HttpResponse resp) throws ClientProtocolException, IOException {
					ConnectionManager.storecookies(resp);
					InputStream is = resp.getEntity().getContent();
					Header contentEncoding = resp.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
					{
						is = new GZIPInputStream(is);
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int readcount = is.read(buffer);
					while(readcount >= 0) {
						baos.write(buffer, 0, readcount);
						readcount = is.read(buffer);
					}
					RespObject ro = new RespObject(resp.getStatusLine().getStatusCode(), new String(baos.toByteArray(),"UTF-8"));
					return ro;
				}
			};

			RespObject ro = httpclient.execute(httppost, responseHandler);
			int responsecode = ro.getResponseCode();
			switch(responsecode)
			{
			case 200: 
				JSONObject jobj = new JSONObject(ro.getResponse().toString());
				result = new RemoteResult(true, jobj.getString("ContactID"));
				parseContact(context,jobj, jobj.getString("ContactID"), false); 
				break;
			case 400: result = new RemoteResult(false, "You have not filled in all the correct details!"); break;
			case 417: result = new RemoteResult(false, "The entered mobile/email address has already been registered. Try logging in."); break;
			case 403: result = new RemoteResult(false, "The Cyvanix ID you have entered already exists. If you are a returning user please select the login tab above otherwise please select another Cyvanix ID."); break;
			default: throw new Exception("Error transferring data with the Cyvanix servers.");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}


	public static RemoteResult AddContact(Context context, String ContactID)
	{
		RemoteResult result = null;
		try 
		{
			SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://api.chatservice.example/app-war/AddContact");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			Header cookieHeader = getCookie();
			if(cookieHeader != null)
				httppost.addHeader(cookieHeader);
			
			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				@Override
				public RespObject handleResponse(final HttpResponse resp) throws ClientProtocolException, IOException {
					ConnectionManager.storecookies(resp);
					InputStream is = resp.getEntity().getContent();
					Header contentEncoding = resp.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
					{
						is = new GZIPInputStream(is);
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int readcount = is.read(buffer);
					while(readcount >= 0) {
						baos.write(buffer, 0, readcount);
						readcount = is.read(buffer);
					}
					RespObject ro = new RespObject(resp.getStatusLine().getStatusCode(), new String(baos.toByteArray(),"UTF-8"));
					return ro;
				}
			};

			RespObject ro = httpclient.execute(httppost, responseHandler);
			int responsecode = ro.getResponseCode();
			switch(responsecode)
			{
			case 200:
				if(ro.getResponse().length() > 5)
				{
					JSONObject jobj = new JSONObject(ro.getResponse().toString());
					// Fails on a response without a ContactID
					jobj.getString("ContactID");
					parseContact(context,jobj, UserID, false);
				}
				result = new RemoteResult(true, null);
				break;
			case 404: result = new RemoteResult(false, "Specified ContactID does not exist"); break;
			case 417: result = new RemoteResult(true, null); break;
			case 403: result = new RemoteResult(false, "Login Failed"); break;
			case 500: result = new RemoteResult(false, "Server Error, contact support"); break;
			case 333: loadPurchaseLicensePage(context,true);  result = new RemoteResult(false, "Your License has expired. Please purchase a new one."); break;
			default: result = new RemoteResult(false, "Error transferring data with the Cyvanix servers."); break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	public static RemoteResult AddGroup(Context context, String ContactID)
	{
		RemoteResult result = null;
		try 
		{
			SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://api.chatservice.example/app-war/AddGroup");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("GroupID", ContactID));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			Header cookieHeader = getCookie();
			if(cookieHeader != null)
				httppost.addHeader(cookieHeader);
			
			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				@Override
				public RespObject handleResponse(final HttpResponse resp) throws ClientProtocolException, IOException {
					ConnectionManager.storecookies(resp);
					InputStream is = resp.getEntity().getContent();
					Header contentEncoding = resp.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
					{
						is = new GZIPInputStream(is);
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int readcount = is.read(buffer);
					while(readcount >= 0) {
						baos.write(buffer, 0, readcount);
						readcount = is.read(buffer);
					}
					RespObject ro = new RespObject(resp.getStatusLine().getStatusCode(), new String(baos.toByteArray(),"UTF-8"));
					return ro;
				}
			};

			RespObject ro = httpclient.execute(httppost, responseHandler);
			int responsecode = ro.getResponseCode();
			switch(responsecode)
			{
			case 200:
				if(ro.getResponse().length() > 5)
				{
					JSONObject jobj = new JSONObject(ro.getResponse().toString());
					parseGroup(context, jobj, UserID, false);
				}
				result = new RemoteResult(true, null);
				break;
			case 404: result = new RemoteResult(false, "Specified GroupID does not exist"); break;
			case 417: result = new RemoteResult(false, "You have already requested to join this group. Please wait for the group admin to confirm or reject your request."); break;
			case 409: result = new RemoteResult(false, "The group maximum capacity has been reached. Please try again later."); break;
			case 403: result = new RemoteResult(false, "Login Failed"); break;
			case 500: result = new RemoteResult(false, "Server Error, contact support"); break;
			case 333: loadPurchaseLicensePage(context,true); result = new RemoteResult(false, "Your License has expired. Please purchase a new one."); break;
			default: result = new RemoteResult(false, "Error transferring data with the Cyvanix servers."); break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}
}
