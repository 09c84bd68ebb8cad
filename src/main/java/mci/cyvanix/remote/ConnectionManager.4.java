package mci.cyvanix.remote;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import mci.cyvanix.db.CyvanixDataProvider;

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

	public static String Platform = "Android";

	public static RemoteResult ListFacebookFriendsToInvite(Context context) {
		RemoteResult result;
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			// prepare connection
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://api.service.example/server-war/facebook/ListFacebookFriendsToInvite");

			// prepare post data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

			Header cookie = getCookie();
			if (cookie != null) {
				httppost.addHeader(cookie);
			}

			// connect to server
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Accept-Encoding", "gzip");
			ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {

				@Override
				public RemoteResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					if (response.getStatusLine().getStatusCode() == 200) {
						InputStream is = response.getEntity().getContent();
						Header deflate = response.getFirstHeader("Content-Encoding");
						if (deflate != null && deflate.getValue().equalsIgnoreCase("gzip")) {
							is = new GZIPInputStream(is);
						}

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = is.read(buffer);
						while (len >= 0) {
							baos.write(buffer, 0, len);
							len = is.read(buffer);
						}

						String body = new String(baos.toByteArray(), "UTF-8");
						return new RemoteResult(true, body);
					}
					// 404 means no facebook account is linked
					if (response.getStatusLine().getStatusCode() == 404) {
						return new RemoteResult(false, "Your Cyvanix account is not linked to a facebook account. Please check your 'My Profile' page.");
					}
					return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
				}
			};

			result = httpclient.execute(httppost, responseHandler);
		}
		catch (Exception ex) {
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	public static RemoteResult TranslateFbIDsToCyvanixIDS(Context context, String IDs) {
		RemoteResult result;
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			// prepare connection
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://api.service.example/server-war/facebook/FBIDsToCyvanixIDs");

			// prepare post data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("FacebookIDList", IDs));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

			Header cookie = getCookie();
			if (cookie != null) {
				httppost.addHeader(cookie);
			}

			// connect to server
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Accept-Encoding", "gzip");
			ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {

				@Override
				public RemoteResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					if (response.getStatusLine().getStatusCode() == 200) {
						InputStream is = response.getEntity().getContent();
						Header deflate = response.getFirstHeader("Content-Encoding");
						if (deflate != null && deflate.getValue().equalsIgnoreCase("gzip")) {
							is = new GZIPInputStream(is);
						}

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = is.read(buffer);
						while (len >= 0) {
							baos.write(buffer, 0, len);
							len = is.read(buffer);
						}

						String body = new String(baos.toByteArray(), "UTF-8");

						is.close();
						baos.close();

						return new RemoteResult(true, body);
					}
					else if (response.getStatusLine().getStatusCode() == 500) {
						// read and discard the error body
						InputStream is = response.getEntity().getContent();
						Header deflate = response.getFirstHeader("Content-Encoding");
						if (deflate != null && deflate.getValue().equalsIgnoreCase("gzip")) {
							is = new GZIPInputStream(is);
						}
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = is.read(buffer);
						while (len >= 0) {
							baos.write(buffer, 0, len);
							len = is.read(buffer);
						}
						new String(baos.toByteArray(), "UTF-8");
					}
					return new RemoteResult(false, null);
				}
			};

			result = httpclient.execute(httppost, responseHandler);
			if (!result.Success && result.ResultMessage == null) {
				throw new Exception();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	public static RemoteResult SearchContact(Context context, String ContactID, String NextToken, boolean ContactsOnly, boolean GroupsOnly) {
		RemoteResult result;
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			// prepare connection
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://api.service.example/server-war/SearchContact");

			// prepare post data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
			if (NextToken != null) {
				nameValuePairs.add(new BasicNameValuePair("NextToken", NextToken));
			}
			if (ContactsOnly) {
				nameValuePairs.add(new BasicNameValuePair("ContactsOnly", "True"));
			}
			else if (GroupsOnly) {
				nameValuePairs.add(new BasicNameValuePair("GroupsOnly", "True"));
			}

			Header cookie = getCookie();
			if (cookie != null) {
				httppost.addHeader(cookie);
			}

			// connect to server
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Accept-Encoding", "gzip");
			ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {

				@Override
				public RemoteResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					if (response.getStatusLine().getStatusCode() == 200) {
						InputStream is = response.getEntity().getContent();
						Header deflate = response.getFirstHeader("Content-Encoding");
						if (deflate != null && deflate.getValue().equalsIgnoreCase("gzip")) {
							is = new GZIPInputStream(is);
						}

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = is.read(buffer);
						while (len >= 0) {
							baos.write(buffer, 0, len);
							len = is.read(buffer);
						}

						String body = new String(baos.toByteArray(), "UTF-8");

						is.close();
						baos.close();

						return new RemoteResult(true, body);
					}
					else if (response.getStatusLine().getStatusCode() == 333) {
						// 333 signals an expired license
						loadPurchaseLicensePage(context, true);
						return new RemoteResult(false, "Your License has expired. Please purchase a new one.");
					}
					else if (response.getStatusLine().getStatusCode() == 500) {
						// read and discard the error body
						InputStream is = response.getEntity().getContent();
						Header deflate = response.getFirstHeader("Content-Encoding");
						if (deflate != null && deflate.getValue().equalsIgnoreCase("gzip")) {
							is = new GZIPInputStream(is);
						}
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = is.read(buffer);
						while (len >= 0) {
							baos.write(buffer, 0, len);
							len = is.read(buffer);
						}
						new String(baos.toByteArray(), "UTF-8");
					}
					return new RemoteResult(false, null);
				}
			};

			result = httpclient.execute(httppost, responseHandler);
			if (!result.Success && result.ResultMessage == null) {
				throw new Exception();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	public static RemoteResult ListGroupUsers(Context context, String ContactID, String nextToken) {
		RemoteResult result;
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			// prepare connection
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://api.service.example/server-war/ListGroupUsers");

			// prepare post data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("GroupID", ContactID));
			if (nextToken != null) {
				nameValuePairs.add(new BasicNameValuePair("NextToken", nextToken));
			}
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

			Header cookie = getCookie();
			if (cookie != null) {
				httppost.addHeader(cookie);
			}

			// connect to server
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Accept-Encoding", "gzip");
			ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {

				@Override
				public RemoteResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					InputStream is = response.getEntity().getContent();
					Header deflate = response.getFirstHeader("Content-Encoding");
					if (deflate != null && deflate.getValue().equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(is);
					}

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len = is.read(buffer);
					while (len >= 0) {
						baos.write(buffer, 0, len);
						len = is.read(buffer);
					}

					String body = new String(baos.toByteArray(), "UTF-8");
					if (response.getStatusLine().getStatusCode() == 200) {
						return new RemoteResult(true, body);
					}
					// on failure the message is the status code followed by the body
					return new RemoteResult(false, new StringBuilder(String.valueOf(response.getStatusLine().getStatusCode())).append(body).toString());
				}
			};

			result = httpclient.execute(httppost, responseHandler);
			if (!result.Success && result.ResultMessage == null) {
				throw new Exception();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	// builds a "?name=value&..." query string, or "" for no parameters
	private static String getParamString(List<NameValuePair> nameValuePairs) {
		StringBuilder builder = null;
		Iterator<NameValuePair> iterator = nameValuePairs.iterator();
		while (iterator.hasNext()) {
			NameValuePair nameValuePair = iterator.next();
			if (builder == null) {
				builder = new StringBuilder("?");
			}
			else {
				builder.append("&");
			}
			builder.append(nameValuePair.getName());
			builder.append("=");
			builder.append(nameValuePair.getValue());
		}
		return builder == null ? "" : builder.toString();
	}

	public static RemoteResult FBUserInfo(Context context, String TargetFacebookUserID) {
		RemoteResult result;
		try {
			SharedPreferences settings = context.getSharedPreferences("cyvanix", Context.MODE_PRIVATE);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			// prepare connection
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://api.service.example/server-war/facebook/FBUserInfo");

			// prepare post data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("TargetFacebookUserID", TargetFacebookUserID));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

			Header cookie = getCookie();
			if (cookie != null) {
				httppost.addHeader(cookie);
			}

			// connect to server
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.addHeader("Accept-Encoding", "gzip");
			ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {

				@Override
				public RemoteResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					storecookies(response);
					if (response.getStatusLine().getStatusCode() == 200) {
						InputStream is = response.getEntity().getContent();
						Header deflate = response.getFirstHeader("Content-Encoding");
						if (deflate != null && deflate.getValue().equalsIgnoreCase("gzip")) {
							is = new GZIPInputStream(is);
						}

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = is.read(buffer);
						while (len >= 0) {
							baos.write(buffer, 0, len);
							len = is.read(buffer);
						}

						String body = new String(baos.toByteArray(), "UTF-8");
						return new RemoteResult(true, body);
					}
					return new RemoteResult(false, null);
				}
			};

			result = httpclient.execute(httppost, responseHandler);
			if (!result.Success && result.ResultMessage == null) {
				throw new Exception();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			result = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		return result;
	}

	public static RemoteResult MarkAsRead(Context context, String MessageID, String ContactID){
		try{
			SharedPreferences settings = context.getSharedPreferences("cyvanix",Context.MODE_PRIVATE);

			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);

			// prepare connection
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://api.service.example/server-war/MarkAsRead");

            // prepare post data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("MessageID", MessageID));
            nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

            Header cookie = getCookie();
    		if(cookie != null){
    			httppost.addHeader(cookie);
    		}

            // connect to server
            httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
            ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {

                @Override
                public RemoteResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                	if (response.getStatusLine().getStatusCode() == 200) {
                		storecookies(response);
                		return new RemoteResult(true, null);
                	}
                	return new RemoteResult(false, null);
                }
             };

             RemoteResult result = httpclient.execute(httppost, responseHandler);
             if(result.Success){
            	// mark the messages as read and synced in the local store
            	if(MessageID.contains(",")){
            		String[] ids = MessageID.split(",", -1);
            		StringBuilder placeholders = new StringBuilder("(");
            		for (int i = 0; i < ids.length; i++) {
            			if (i > 0) {
            				placeholders.append(",");
            			}
            			placeholders.append("?");
            		}
            		placeholders.append(")");
       		     	Cursor c = context.getContentResolver().query(CyvanixDataProvider.MESSAGES_URI, new String[]{"MessageJSON","MessageID"}, "MessageID IN "+placeholders, ids, null);
                 	while(c.moveToNext()){
                 		JSONObject mesage = new JSONObject(c.getString(0));
                 		mesage.put("Read", "YES");
       				 	mesage.put("Synced", "YES");
       				 	ContentValues cv = new ContentValues();
                 		cv.put("MessageJSON", mesage.toString());
                 		context.getContentResolver().update(CyvanixDataProvider.MESSAGES_URI, cv, "MessageID = ?", new String[]{c.getString(1)});
                 	}
                 	c.close();
            	}
            	else{
            		Cursor c = context.getContentResolver().query(CyvanixDataProvider.MESSAGES_URI, new String[]{"MessageJSON"}, "MessageID = ?", new String[]{MessageID}, null);
                	if(c.moveToFirst()){
                		JSONObject mesage = new JSONObject(c.getString(0));
                		mesage.put("Read", "YES");
      				 	mesage.put("Synced", "YES");
      				 	ContentValues cv = new ContentValues();
                		cv.put("MessageJSON", mesage.toString());
                		context.getContentResolver().update(CyvanixDataProvider.MESSAGES_URI, cv, "MessageID = ?", new String[]{MessageID});
                	}
                	c.close();
            	}
             }
        	return result;

        }
        catch (Exception ex) {
        	ex.printStackTrace();
        	return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
        }
        catch(OutOfMemoryError ex){
        	ex.printStackTrace();
        	return new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
        }
	}

}
