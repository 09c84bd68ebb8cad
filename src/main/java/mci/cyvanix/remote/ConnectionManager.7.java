package mci.cyvanix.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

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
import org.json.JSONObject;

public class ConnectionManager {

	public static String Platform = "Android";

	private static ArrayList<String> conversationsToDelete;

	public static RemoteResult createAndAssignLicense(Context context, String accessToken, int retries) {
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://live.messaging.example/app3EA-war/CreateLicense");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("AccessKey", accessToken));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

			Header cookieHeader = getCookie();
			if (cookieHeader != null)
				httppost.addHeader(cookieHeader);

			// Create a response handler
			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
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
					RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos
							.toByteArray(), "UTF-8"));
					return ro;
				}
			};

			RemoteResult result;
			RespObject ro = httpclient.execute(httppost, responseHandler);
			int responsecode = ro.getResponseCode();
			if (responsecode != 200 && retries > 0) {
				result = createAndAssignLicense(context, accessToken, retries - 1);
			} else {

				switch (responsecode) {
				case 200:
					result = new RemoteResult(true, ro.getResponse());
					break;
				case 403:
					result = new RemoteResult(false, "Login Failed");
					break;
				case 404:
					result = new RemoteResult(false, "Specified License does not exist");
					break;
				case 500:
					result = new RemoteResult(false, "Server Error, contact support");
					break;
				default:
					result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
				}
			}
			return result;

		} catch (Exception e) {
			e.printStackTrace();
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}

	}

	public static RemoteResult GetPurchasableLicenses(Context context, int AccessType) {
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://live.messaging.example/app3EA-war/GetPurchasableLicences");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			if (System.getProperty("os.name").equals("qnx")) {
				nameValuePairs.add(new BasicNameValuePair("Platform", "Blackberry"));
			} else {
				nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			}

			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

			Header cookieHeader = getCookie();
			if (cookieHeader != null)
				httppost.addHeader(cookieHeader);

			// Create a response handler
			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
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
					RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos
							.toByteArray(), "UTF-8"));
					return ro;
				}
			};

			RemoteResult result;
			RespObject ro = httpclient.execute(httppost, responseHandler);

			switch (ro.getResponseCode()) {
			case 200:
				// filter the array to remove all licenses that are not from
				// your platform
				JSONArray arr = new JSONArray(ro.getResponse());
				JSONArray retarr = new JSONArray();
				for (int i = arr.length() - 1; i >= 0; i--) {
					JSONObject jo = arr.getJSONObject(i);
					if (System.getProperty("os.name").equals("qnx")) {
						if (jo.has("LicencePlatform")
								&& (!jo.has("LicencePlatform") || jo.optString("LicencePlatform").equalsIgnoreCase(
										"Blackberry"))
								&& (AccessType == -1 || (jo.has("LicenseAccess") && jo.optInt("LicenseAccess") == AccessType))) {
							retarr.put(jo);
						}
					} else {
						if (jo.has("LicencePlatform")
								&& (!jo.has("LicencePlatform") || jo.optString("LicencePlatform").equalsIgnoreCase(
										"Android"))
								&& (AccessType == -1 || (jo.has("LicenseAccess") && jo.optInt("LicenseAccess") == AccessType))) {
							retarr.put(jo);
						}
					}
				}
				result = new RemoteResult(true, ro.getResponse());
				result.ResultJSONArray = retarr;
				break;
			case 403:
				result = new RemoteResult(false, "Login Failed");
				break;
			case 500:
				result = new RemoteResult(false, "Server Error, contact support");
				break;
			default:
				result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
			}
			return result;

		} catch (Exception e) {
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}

	}

	public static RemoteResult RegisterUsingFB(Context context, String FBID, String FBAC) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://live.messaging.example/app3EA-war/RegisterUsingFB");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("FBID", FBID));
			nameValuePairs.add(new BasicNameValuePair("FBAC", FBAC));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

			// build device info
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephony != null) {

				nameValuePairs.add(new BasicNameValuePair("DeviceManufacturer", Build.MANUFACTURER));
				nameValuePairs.add(new BasicNameValuePair("DeviceModel", Build.MODEL + "[" + Build.PRODUCT + "]"));

				nameValuePairs.add(new BasicNameValuePair("DeviceOSVersion", getOSVersionDetails()));

				nameValuePairs.add(new BasicNameValuePair("DeviceNetwork", telephony.getNetworkOperatorName() + "["
						+ telephony.getNetworkOperator() + "][" + telephony.getNetworkCountryIso() + "]"));
				nameValuePairs.add(new BasicNameValuePair("DeviceNetworkType", getNetworkType(telephony)));

				String country = new Locale("en", telephony.getNetworkCountryIso()).getDisplayCountry();
				nameValuePairs.add(new BasicNameValuePair("Country", country));
			} else {

				// no phone found, set minimum
				String country = context.getResources().getConfiguration().locale.getDisplayCountry();
				nameValuePairs.add(new BasicNameValuePair("Country", country));
			}

			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

			// Create a response handler
			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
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
					RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos
							.toByteArray(), "UTF-8"));
					return ro;
				}
			};

			RemoteResult result;
			RespObject ro = httpclient.execute(httppost, responseHandler);
			int responsecode = ro.getResponseCode();

			switch (responsecode) {
			case 200:
				JSONObject jobj = new JSONObject(ro.getResponse());

				String contactID = jobj.getString("ContactID");

				parseContact(context, jobj, contactID, false);

				result = new RemoteResult(true, null);
				break;
			case 403:
				result = new RemoteResult(false, "The Cyvanix ID you have entered does not exists!.");
				break;
			case 417:
				result = new RemoteResult(false,
						"Facebook accounts email address has already been linked to a different account!");
				break;
			default:
				throw new Exception("Error transferring data with the Cyvanix servers.");
			}
			return result;

		} catch (Exception e) {
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}

	public static String getOSVersionDetails() {
		String osversion;

		switch (Build.VERSION.SDK_INT) {
		case 1:
			osversion = "1.0 - 1stEdition";
			break;
		case 2:
			osversion = "1.1 - BASE_1_1";
			break;
		case 3:
			osversion = "1.5 - CUPCAKE";
			break;
		case 4:
			osversion = "1.6 - DONUT";
			break;
		case 5:
			osversion = "2.0 - ECLAIR";
			break;
		case 6:
			osversion = "2.0.1 - ECLAIR_0_1 ";
			break;
		case 7:
			osversion = "2.1 - ECLAIR_MR1";
			break;
		case 8:
			osversion = "2.2 - FROYO";
			break;
		case 9:
			osversion = "2.3 - GINGERBREAD";
			break;
		case 10:
			osversion = "2.3.2 - GINGERBREAD_MR1";
			break;
		case 11:
			osversion = "3.0 - HONEYCOMB";
			break;
		case 12:
			osversion = "3.1 - HONEYCOMB_MR1";
			break;
		case 13:
			osversion = "3.2 - HONEYCOMB_MR2";
			break;
		case 14:
			osversion = "4.0 - ICE_CREAM_SANDWICH";
			break;
		case 15:
			osversion = "4.0.3 - ICE_CREAM_SANDWICH_MR1";
			break;
		case 16:
			osversion = "4.1 - JELLY_BEAN";
			break;
		case 10000:
			osversion = "10000 - CUR_DEVELOPMENT";
			break;
		default:
			osversion = "Unknown - " + Build.VERSION.SDK_INT;
		}
		osversion += "(" + Build.VERSION.INCREMENTAL + ")";
		osversion += "[" + Build.VERSION.SDK_INT + "]";
		return osversion;
	}

	public static String getNetworkType(TelephonyManager telephony) {
		String ntype;

		switch (telephony.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			ntype = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			ntype = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			ntype = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			ntype = "EVDO_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			ntype = "EVDO_A";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			ntype = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			ntype = "UMTS";
			break;
		default:
			ntype = "UNKNOWN";
		}

		return ntype;
	}

	public static RemoteResult getTrial(Context context) {
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://live.messaging.example/app3EA-war/GetTrialLicense");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

			Header cookieHeader = getCookie();
			if (cookieHeader != null)
				httppost.addHeader(cookieHeader);
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			// Create a response handler
			ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
				public Integer handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					return response.getStatusLine().getStatusCode();
				}
			};
			RemoteResult result;
			int responsecode = httpclient.execute(httppost, responseHandler);
			switch (responsecode) {
			case 200:
				result = new RemoteResult(true, null);
				break;
			case 403:
				result = new RemoteResult(false, "Login Failed");
				break;
			case 500:
				result = new RemoteResult(false, "Server Error, contact support");
				break;
			default:
				result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
			}
			return result;
		} catch (Exception e1) {
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}

	public static RemoteResult submitGenericPost(String urlLink, List<NameValuePair> nameValuePairs) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(urlLink);

			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

			// Create a response handler
			ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
				public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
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
					RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos
							.toByteArray(), "UTF-8"));
					return ro;
				}
			};

			RemoteResult result;
			RespObject ro = httpclient.execute(httppost, responseHandler);
			int responsecode = ro.getResponseCode();

			switch (responsecode) {
			case 200:
				result = new RemoteResult(true, ro.getResponse());
				break;
			default:
				result = new RemoteResult(false, ro.getResponse());
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
	}

	public static void clearConversationAfterSync(String ContactID) {
		if (conversationsToDelete == null)
			conversationsToDelete = new ArrayList<String>();
		conversationsToDelete.add(ContactID);
	}

	public static RemoteResult SearchEmails(final Context context, String searchString, int type) {
		try {
			if (searchString == null || searchString.length() == 0) {
				return new RemoteResult(true, "{\"Contacts\":[]}");

			}

			SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://live.messaging.example/app3EA-war/SearchContact");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			switch (type) {
			case 1:
				nameValuePairs.add(new BasicNameValuePair("Mobiles", searchString));
				break;
			case 2:
				nameValuePairs.add(new BasicNameValuePair("FacebookIDs", searchString));
				break;
			default:
				nameValuePairs.add(new BasicNameValuePair("Emails", searchString));
			}
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
			Header cookieHeader = getCookie();
			if (cookieHeader != null)
				httppost.addHeader(cookieHeader);
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Accept-Encoding", "gzip");

			// Create a response handler
			ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {
				public RemoteResult handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					RemoteResult result;
					if (response.getStatusLine().getStatusCode() == 200) {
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
						String body = new String(baos.toByteArray(), "UTF-8");
						is.close();
						baos.close();
						result = new RemoteResult(true, body);
					} else {
						if (response.getStatusLine().getStatusCode() == 333) {
							loadPurchaseLicensePage(context, true);
							result = new RemoteResult(false, "Your License has expired. Please purchase a new one.");

						} else {

							if (response.getStatusLine().getStatusCode() == 500) {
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
								String body = new String(baos.toByteArray(), "UTF-8");
							}
							result = new RemoteResult(false, null);
						}
					}
					return result;
				}
			};

			RemoteResult result = httpclient.execute(httppost, responseHandler);

			if (result.Success || result.ResultMessage != null)
				return result;
			else
				throw (new Exception());

		} catch (Exception e) {
			e.printStackTrace();
			return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");

		}
	}

}
