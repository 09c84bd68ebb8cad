package mci.cnectd.remote;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import com.cyvanix.android.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import mci.cnectd.Base64;
import mci.cnectd.PushService.PushService;
import mci.cnectd.db.CyvanixDataProvider;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager {
	
	public static String Platform="Android";
	
	public static RemoteResult CreateGroup(Context ctx, String GroupName, String GroupStatus, boolean Public) {
		RemoteResult rr;
		
		try {
			SharedPreferences settings = ctx.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			 
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://live.service.example/app-war/CreateGroup");
			 
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("GroupName", GroupName));
			if (GroupStatus != null && GroupStatus.length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("GroupStatus", GroupStatus));
			}
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
			if (Public) {
				nameValuePairs.add(new BasicNameValuePair("Public", "Y"));
			}
			
			Header cookieHeader = ConnectionManager.getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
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
	            	byte buffer[] = new byte[1024];
	            	int read = is.read(buffer);
	            	while (read >= 0) {
	            		baos.write(buffer, 0, read);
	            		read = is.read(buffer);
	            	}
	            	
	            	RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos.toByteArray(), "UTF-8") );
	            	return ro;
	            }
	        };
	        RespObject ro = (RespObject)httpclient.execute(httppost, responseHandler);
	        
	        switch (ro.getResponseCode()) {
	        case 200:
	        	if (ro.getResponse().length()>5) {
	        		JSONObject jobj = new JSONObject(ro.getResponse());
		        	jobj.getString("ContactID");
	        		parseGroup(ctx, jobj, UserID, false);
	        	}
	        	
	        	rr = new RemoteResult(true, null);
				break;
	        case 409:
	        	// Group Exists
	        	rr = new RemoteResult(false, "Specified group name already exists");
	            break;
	        case 403:
	        	// Login failure
	        	rr = new RemoteResult(false, "Login Failed");
	        	break;
	        case 500:
	        	// Server error
	        	rr = new RemoteResult(false, "Server Error, contact support");
	        	break;
	        case 333:
	        	// License error
	        	loadPurchaseLicensePage(ctx, true);
	        	rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
	        	break;
	        default:
	        	throw new Exception("Default case");
	        }

		} catch (Exception e) {
			rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		
		return rr;
	}
	
	public static RemoteResult DeleteContact(Context ctx, String ContactID) {
		RemoteResult rr;
		
		try {
			SharedPreferences settings = ctx.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			 
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://live.service.example/app-war/DeleteContact");
			 
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
			
			Header cookieHeader = ConnectionManager.getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
			httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			 
			ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
	            public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
	            	storecookies(response);
	            	
	            	return response.getStatusLine().getStatusCode();
	            }
	        };
	        Integer responsecode = (Integer)httpclient.execute(httppost, responseHandler);
	        switch (responsecode) {
	        case 200:
	        	// All is well
	        	
	        	rr = new RemoteResult(true, null);
				break;
			case 404:
	        	// Contact does not exist
	        	rr = new RemoteResult(false, "Specified contact cannot be removed");
	        	break;
	        case 403:
	        	// Login failure
	        	rr = new RemoteResult(false, "Login Failed");
	        	break;
	        case 500:
	        	// Server error
	        	rr = new RemoteResult(false, "Server Error, contact support");
	        	break;
	        case 333:
	        	// License error
	        	loadPurchaseLicensePage(ctx, true);
	        	rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
	        	break;
	        default:
	        	throw new Exception("Default case");
	        }

		} catch (Exception e) {
			rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		
		return rr;
	}
	
	public static RemoteResult DeleteGroup(Context ctx, String ContactID) {
		RemoteResult rr;
		
		try {
			SharedPreferences settings = ctx.getSharedPreferences("cyvanix", 0);
			String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			 
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://live.service.example/app-war/DeleteGroup");
			 
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
			nameValuePairs.add(new BasicNameValuePair("Password", Password));
			nameValuePairs.add(new BasicNameValuePair("GroupID", ContactID));
			nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
			nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
			
			Header cookieHeader = ConnectionManager.getCookie();
			if (cookieHeader != null) {
				httppost.addHeader(cookieHeader);
			}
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
	            	byte buffer[] = new byte[1024];
	            	int read = is.read(buffer);
	            	while (read >= 0) {
	            		baos.write(buffer, 0, read);
	            		read = is.read(buffer);
	            	}
	            	
	            	RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos.toByteArray(), "UTF-8") );
	            	return ro;
	            }
	        };
	        RespObject ro = (RespObject)httpclient.execute(httppost, responseHandler);
	        
	        switch (ro.getResponseCode()) {
		        case 200:
		        	// All is well, now delete all type 111 notification messages for this contact
		        	Cursor cur = ctx.getContentResolver().query(CyvanixDataProvider.NOTIFICATIONS_URI, new String[] { "MessageID","MessageJSON" }, "MessageType = ? AND ContactID = ?", new String[] { "111",ContactID }, null);
		        	while (cur.moveToNext()) {
		        		String MessageIDToDelete = cur.getString(0);
		        		try {
		        			ctx.getContentResolver().delete(CyvanixDataProvider.NOTIFICATIONS_URI, "MessageID = ?", new String[] { MessageIDToDelete });
		        		} catch (Exception ee) {
		        			ee.printStackTrace();
		        		}
		        	}
		        	cur.close();
		        	
		        	rr = new RemoteResult(true, null);
					break;
					
				case 404:
			        	// Contact does not exist
			        	rr = new RemoteResult(false, "Specified contact cannot be removed");
			        	break;
			        case 403:
			        	// Login failure
			        	rr = new RemoteResult(false, "Login Failed");
			        	break;
			        case 500:
			        	// Server error
			        	rr = new RemoteResult(true, "Server Error, contact support");
			        	break;
			        case 333:
			        	// License error
			        	loadPurchaseLicensePage(ctx, true);
			        	rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
			        	break;
		        default:
		        	throw new Exception("Default case");
	        }

		} catch (Exception e) {
			rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		
		return rr;
	}
	
	public static RemoteResult SendMessage(Context ctx, String ContactID, String Message, String MessageType, boolean urlencode, String MessageID) {
		boolean Encrypted = false;
		final String finalMessage = Message;
		RemoteResult rr;
		try {
			
			if (PushService.getEncryptKey(ctx) != null) {
				Message = Common.encryptString(PushService.getEncryptKey(ctx),Message);
				Encrypted = true;
			}
			
			if (MessageType.equalsIgnoreCase("Image")) {
			}
			
			SharedPreferences settings = ctx.getSharedPreferences("cyvanix", 0);
			final String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			 
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://live.service.example/app-war/SendMessage");
			 
			String dataString = "UserID="+UserID.replace("&", "%26").replace("=", "%3D")+"&"
							+ "Password="+Password.replace("&", "%26").replace("=", "%3D")+"&"
							+ "ContactID="+ContactID.replace("&", "%26").replace("=", "%3D")+"&"
							+ "Message="+Message.replace("&", "%26").replace("=", "%3D")+"&"
							+ "MessageType="+MessageType+"&"
							+ "Platform="+Platform+"&"
							+ "Version="+"3.5.1";
			
			if (Encrypted) {
				dataString += "&Encrypted=Y";
			}
			if (MessageID != null) { dataString+="&MessageID="+MessageID; }
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			if (MessageType.equalsIgnoreCase("IMAGE")) {
				nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
				nameValuePairs.add(new BasicNameValuePair("Password", Password));
				nameValuePairs.add(new BasicNameValuePair("ContactID", ContactID));
				nameValuePairs.add(new BasicNameValuePair("Message", Message));
				nameValuePairs.add(new BasicNameValuePair("MessageType", MessageType));
				nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
				nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));
				if (Encrypted) {
					nameValuePairs.add(new BasicNameValuePair("Encrypted", "Y"));
				}
				if (MessageID != null) {
					nameValuePairs.add(new BasicNameValuePair("MessageID", MessageID));
				}
			} else { // other message types are sent as one Base64 field
				dataString = Base64.encode(dataString.getBytes("UTF-8"));
				nameValuePairs.add(new BasicNameValuePair("B64", dataString));
			}
			
			if (urlencode) {
				Header cookieHeader = ConnectionManager.getCookie();
				if (cookieHeader != null) {
					httppost.addHeader(cookieHeader);
				}
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			} else {
				Header cookieHeader = ConnectionManager.getCookie();
				if (cookieHeader != null) {
					httppost.addHeader(cookieHeader);
				}
				httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			}
			
			httppost.addHeader("Accept-Encoding", "gzip");
			 
			ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
	            public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
	            	storecookies(response);
	            	if (response.getStatusLine().getStatusCode() == 200) {
		            	InputStream is = response.getEntity().getContent();
		    			Header contentEncoding = response.getFirstHeader("Content-Encoding");
	                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                    	is = new GZIPInputStream(is);
	                    }
	                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                    byte buffer[] = new byte[1024];
	                    int read = is.read(buffer);
	                    while (read >= 0) {
	                    	baos.write(buffer, 0, read);
	                    	read = is.read(buffer);
	                    }
	                    
	                    try {	                    
		                    String respString = new String(baos.toByteArray(),"UTF-8");
		                    JSONObject in_obj = new JSONObject( respString );
		                    if (in_obj.has("Messages")) {
		                    	JSONArray jsarr = in_obj.getJSONArray("Messages");
				    			for (int i = 0; i < jsarr.length(); i++) {
				    				JSONObject jsobj = jsarr.getJSONObject(i);
				    				
				    				if (MessageType.equalsIgnoreCase("IMAGE")) {
					    				// We need to make sure that the response object contains the full text of the image sent
				    					jsobj.put("Image", finalMessage);
					    			}
				    				
					    			parseMessage(ctx,jsobj,UserID);
				    			}	
		                    } else {
				    			if (MessageType.equalsIgnoreCase("IMAGE")) {
				    				// We need to make sure that the response object contains the full text of the image sent
			    					in_obj.put("Image", finalMessage);
				    			}
		                    	parseMessage(ctx,in_obj,UserID);
		                    }
	                    } catch (JSONException e) {
	                    	e.printStackTrace();
	                    	return 500; // Server Error
	                    }
	            	}
	            	
	            	return response.getStatusLine().getStatusCode();
	            }
	        };
	        int responsecode = (Integer)httpclient.execute(httppost, responseHandler);
	        
	        switch (responsecode) {
	        case 200:
	        	// All is well
	        	rr = new RemoteResult(true, null);
	            break;
			case 333:
	        	// License error
	        	loadPurchaseLicensePage(ctx, true);
	        	rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
	        	break;
	        case 404:
	        	rr = new RemoteResult(false, "You do not have access to send messages to this contact.");
	        	break;
	        default:
	        	throw new Exception("Error transferring data with the Cyvanix servers.");
	        }

		} catch (Exception e) {
			e.printStackTrace();
			rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		
		return rr;
	}
	
	public static RemoteResult SendGroupMessage(Context ctx, String ContactID, String Message, String MessageType, boolean urlencode, String MessageID) {
		final String finalMessage = Message;
		boolean Encrypted = false;
		RemoteResult rr;
		try {
			
			if (PushService.getEncryptKey(ctx) != null) {
				Message = Common.encryptString(PushService.getEncryptKey(ctx),Message);
				Encrypted = true;
			}
			
			if (MessageType.equalsIgnoreCase("Image")) {
			}
			
			SharedPreferences settings = ctx.getSharedPreferences("cyvanix", 0);
			final String UserID = settings.getString("UserID", null);
			String Password = settings.getString("Password", null);
			 
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://live.service.example/app-war/SendGroupMessage");
			 
			String dataString = "UserID="+UserID.replace("&", "%26").replace("=", "%3D")+"&"
							+ "Password="+Password.replace("&", "%26").replace("=", "%3D")+"&"
							+ "GroupID="+ContactID.replace("&", "%26").replace("=", "%3D");
			if (MessageID != null) { dataString+="&MessageID="+MessageID; }
			dataString += "&Message="+Message.replace("&", "%26").replace("=", "%3D")+"&"
						+ "MessageType="+MessageType+"&"
						+ "Platform="+Platform+"&"
						+ "Version="+"3.5.1";
			
			if (Encrypted) {
				dataString += "&Encrypted=Y";
			}
			
			dataString = Base64.encode(dataString.getBytes("UTF-8"));
			 
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("B64", dataString));
			
			if (urlencode) {
				Header cookieHeader = ConnectionManager.getCookie();
				if (cookieHeader != null) {
					httppost.addHeader(cookieHeader);
				}
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			} else {
				Header cookieHeader = ConnectionManager.getCookie();
				if (cookieHeader != null) {
					httppost.addHeader(cookieHeader);
				}
				httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));
			}
			
			httppost.addHeader("Accept-Encoding", "gzip");
			 
			ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
	            public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
	            	storecookies(response);
	            	if (response.getStatusLine().getStatusCode() == 200) {
		            	InputStream is = response.getEntity().getContent();
		    			Header contentEncoding = response.getFirstHeader("Content-Encoding");
	                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                    	is = new GZIPInputStream(is);
	                    }
	                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                    byte buffer[] = new byte[1024];
	                    int read = is.read(buffer);
	                    while (read >= 0) {
	                    	baos.write(buffer, 0, read);
	                    	read = is.read(buffer);
	                    }
	                    
	                    try {
		                    String respString = new String(baos.toByteArray(),"UTF-8");
		                    JSONObject in_obj = new JSONObject( respString );
		                    if (in_obj.has("Messages")) {
		                    	JSONArray jsarr = in_obj.getJSONArray("Messages");
				    			for (int i = 0; i < jsarr.length(); i++) {
				    				JSONObject jsobj = jsarr.getJSONObject(i);
				    				
				    				if (MessageType.equalsIgnoreCase("IMAGE")) {
					    				// We need to make sure that the response object contains the full text of the image sent
				    					jsobj.put("Image", finalMessage);
					    			}
				    				
					    			parseMessage(ctx,jsobj,UserID);
				    			}	
		                    } else {
				    			if (MessageType.equalsIgnoreCase("IMAGE")) {
				    				// We need to make sure that the response object contains the full text of the image sent
			    					in_obj.put("Image", finalMessage);
				    			}
		                    	parseMessage(ctx,in_obj,UserID);
		                    }
	                    } catch (JSONException e) {
	                    	e.printStackTrace();
	                    	return 500; // Server Error
	                    }
	            	}
	            	
	            	return response.getStatusLine().getStatusCode();
	            }
	        };
	        int responsecode = (Integer)httpclient.execute(httppost, responseHandler);
	        
	        switch (responsecode) {
	        case 200:
	        	// All is well
	        	rr = new RemoteResult(true, null);
	            break;
			case 333:
	        	// License error
	        	loadPurchaseLicensePage(ctx, true);
	        	rr = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
	        	break;
	        case 404:
	        	rr = new RemoteResult(false, "You do not have access to send messages to this contact.");
	        	break;
	        default:
	        	throw new Exception("Error transferring data with the Cyvanix servers.");
	        }

		} catch (Exception e) {
			e.printStackTrace();
			rr = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
		}
		
		return rr;
	}
	
	public static RemoteResult UpdateContact(Context ctx, String ContactID, String Param, String Value) {
		return UpdateContact(ctx,ContactID,new String[]{Param},new String[]{Value});
	}
}
