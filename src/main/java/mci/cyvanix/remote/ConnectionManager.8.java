package mci.cyvanix.remote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import mci.cyvanix.BackgroundTasks.GPSObject;
import mci.cyvanix.BackgroundTasks.SearchNearbyBackgroundTask;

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

    public static RemoteResult SearchForUsers(Context context, String NextToken, int searchType) {
        try {

            SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);

            String UserID = settings.getString("UserID", null);
            String Password = settings.getString("Password", null);

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://api.server.example/cyvanix3EA-war/FindFriends");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            if (searchType == 3) {
                nameValuePairs.add(new BasicNameValuePair("ByLastUpdated", "YES"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("ByRegistered", "YES"));
            }
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

            if (NextToken != null)
                nameValuePairs.add(new BasicNameValuePair("NextToken", NextToken));

            Header cookie = getCookie();
            if (cookie != null)
                httppost.addHeader(cookie);

            httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

            httppost.addHeader("Accept-Encoding", "gzip");

            ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {
                @Override
                public RemoteResult handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
                    storecookies(response);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        InputStream is = response.getEntity().getContent();
                        Header contentEncoding = response.getFirstHeader("Content-Encoding");
                        if (contentEncoding != null
                                && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                            is = new GZIPInputStream(is);
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        byte[] buffer = new byte[1024];
                        int count = is.read(buffer);
                        while (count >= 0) {
                            baos.write(buffer, 0, count);
                            count = is.read(buffer);
                        }
                        String respnse = new String(baos.toByteArray(), "UTF-8");
                        is.close();
                        baos.close();
                        return new RemoteResult(true, respnse);
                    } else if (response.getStatusLine().getStatusCode() == 333) {
                        loadPurchaseLicensePage(context, true);
                        return new RemoteResult(false, "Your License has expired. Please purchase a new one.");
                    } else {
                        if (response.getStatusLine().getStatusCode() == 500) {
                            InputStream is = response.getEntity().getContent();
                            Header contentEncoding = response.getFirstHeader("Content-Encoding");
                            if (contentEncoding != null
                                    && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                                is = new GZIPInputStream(is);
                            }

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            byte[] buffer = new byte[1024];
                            int count = is.read(buffer);
                            while (count >= 0) {
                                baos.write(buffer, 0, count);
                                count = is.read(buffer);
                            }
                            String respnse = new String(baos.toByteArray(), "UTF-8");
                        }

                        return new RemoteResult(false, null);
                    }
                }

            };

            RemoteResult rem = httpclient.execute(httppost, responseHandler);
            if (!rem.Success && rem.ResultMessage == null) {
                throw new Exception();
            }

            return rem;

        } catch (Exception ex) {
            ex.printStackTrace();
            RemoteResult rem = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
            return rem;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            RemoteResult rem = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
            return rem;
        }
    }

    public static RemoteResult SearchNearby(final Activity context, String GPS_lat, String GPS_long, String NextToken) {

        try {
            if (GPS_lat == null || GPS_long == null || GPS_lat.trim().length() == 0 || GPS_long.trim().length() == 0) {
                GPSObject gps = SearchNearbyBackgroundTask.UpdateLocationNoGPS(context);
                GPS_lat = gps.getGPS_lat();
                GPS_long = gps.getGPS_long();
            }

            SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);

            String UserID = settings.getString("UserID", null);
            String Password = settings.getString("Password", null);

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://api.server.example/cyvanix3EA-war/FindFriends");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("GeoLat", GPS_lat));
            nameValuePairs.add(new BasicNameValuePair("GeoLong", GPS_long));

            String country = "";
            TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (teleMgr != null) {
                Locale l = new Locale("en", teleMgr.getNetworkCountryIso());
                country = l.getDisplayCountry();
            } else {
                country = context.getResources().getConfiguration().locale.getDisplayCountry();
            }

            nameValuePairs.add(new BasicNameValuePair("Country", country));

            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

            if (NextToken != null)
                nameValuePairs.add(new BasicNameValuePair("NextToken", NextToken));

            Header cookie = getCookie();
            if (cookie != null)
                httppost.addHeader(cookie);

            httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

            httppost.addHeader("Accept-Encoding", "gzip");

            ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {
                @Override
                public RemoteResult handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
                    storecookies(response);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        InputStream is = response.getEntity().getContent();
                        Header contentEncoding = response.getFirstHeader("Content-Encoding");
                        if (contentEncoding != null
                                && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                            is = new GZIPInputStream(is);
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        byte[] buffer = new byte[1024];
                        int count = is.read(buffer);
                        while (count >= 0) {
                            baos.write(buffer, 0, count);
                            count = is.read(buffer);
                        }

                        String respnse = new String(baos.toByteArray(), "UTF-8");
                        is.close();
                        baos.close();
                        return new RemoteResult(true, respnse);
                    } else if (response.getStatusLine().getStatusCode() == 333) {
                        loadPurchaseLicensePage(context, true);
                        return new RemoteResult(false, "Your License has expired. Please purchase a new one.");
                    } else {
                        if (response.getStatusLine().getStatusCode() == 500) {
                            InputStream is = response.getEntity().getContent();
                            Header contentEncoding = response.getFirstHeader("Content-Encoding");
                            if (contentEncoding != null
                                    && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                                is = new GZIPInputStream(is);
                            }

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            byte[] buffer = new byte[1024];
                            int count = is.read(buffer);
                            while (count >= 0) {
                                baos.write(buffer, 0, count);
                                count = is.read(buffer);
                            }

                            String respnse = new String(baos.toByteArray(), "UTF-8");
                        }

                        return new RemoteResult(false, null);
                    }
                }

            };

            RemoteResult rem = httpclient.execute(httppost, responseHandler);
            if (!rem.Success && rem.ResultMessage == null) {
                throw new Exception();
            }

            return rem;

        } catch (Exception ex) {
            ex.printStackTrace();
            RemoteResult rem = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
            return rem;
        }
    }

    public static RemoteResult SetSearchable(final Context context, final boolean enable, String gps_lat, String gps_long) {
        try {

            SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
            String UserID = settings.getString("UserID", null);
            String Password = settings.getString("Password", null);

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://api.server.example/cyvanix3EA-war/SetSearchable");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("Enable", enable ? "yes" : "no"));
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

            if (gps_lat != null && gps_long != null && gps_lat.trim().length() > 0 && gps_long.trim().length() > 0) {
                nameValuePairs.add(new BasicNameValuePair("GeoLat", gps_lat));
                nameValuePairs.add(new BasicNameValuePair("GeoLong", gps_long));
            }


            // Get country string
            String country = context.getResources().getConfiguration().locale.getDisplayCountry();

            nameValuePairs.add(new BasicNameValuePair("Country", country));

            Header cookie = getCookie();
            if (cookie != null)
                httppost.addHeader(cookie);

            httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

            ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
                @Override
                public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {

                    storecookies(response);

                    InputStream is = response.getEntity().getContent();
                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null
                            && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        is = new GZIPInputStream(is);
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];
                    int count = is.read(buffer);
                    while (count >= 0) {
                        baos.write(buffer, 0, count);
                        count = is.read(buffer);
                    }

                    RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos.toByteArray(), "UTF-8"));

                    return ro;
                }

            };

            RemoteResult rem = null;

            RespObject ro = httpclient.execute(httppost, responseHandler);
            int responsecode = ro.getResponseCode();
            switch (responsecode) {
                case 200:
                    if (ro.getResponse().length() > 5) {
                        JSONObject jobj = new JSONObject(ro.getResponse());
                        parseContact(context, jobj, UserID, false);
                    }

                    rem = new RemoteResult(true, null);
                    break;
                case 333:
                    loadPurchaseLicensePage(context, true);
                    rem = new RemoteResult(false, "Your License has expired. Please purchase a new one.");
                    break;
                case 403:
                    rem = new RemoteResult(false, "Login Failed");
                    break;
                case 500:
                    rem = new RemoteResult(false, "Server Error, contact support");
                    break;
                default:
                    rem = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
                    break;
            }

            return rem;

        } catch (Exception ex) {
            RemoteResult rem = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
            return rem;
        }

    }

    public static JSONArray ListCommunitesAndPermissions(final Context context) {
        try {

            SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);

            String UserID = settings.getString("UserID", null);
            String Password = settings.getString("Password", null);

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://api.server.example/cyvanix3EA-war/ListCommunitesAndPermissions");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

            Header cookie = getCookie();
            if (cookie != null)
                httppost.addHeader(cookie);


            httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

            ResponseHandler<RespObject> responseHandler = new ResponseHandler<RespObject>() {
                @Override
                public RespObject handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {

                    storecookies(response);

                    InputStream is = response.getEntity().getContent();
                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null
                            && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        is = new GZIPInputStream(is);
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];
                    int count = is.read(buffer);
                    while (count >= 0) {
                        baos.write(buffer, 0, count);
                        count = is.read(buffer);
                    }

                    RespObject ro = new RespObject(response.getStatusLine().getStatusCode(), new String(baos.toByteArray(), "UTF-8"));

                    return ro;
                }

            };

            RespObject ro = httpclient.execute(httppost, responseHandler);
            int responsecode = ro.getResponseCode();
            switch (responsecode) {
                case 200:
                    JSONArray CommunitesArray = new JSONArray(ro.getResponse());
                    return CommunitesArray;
                case 333:
                    loadPurchaseLicensePage(context, true);
                    break;
                default:
                    return null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static RemoteResult SearchForCommunityUsers(Context context, int communityID, int searchType) {
        try {

            SharedPreferences settings = context.getSharedPreferences("cyvanix", 0);
            String UserID = settings.getString("UserID", null);
            String Password = settings.getString("Password", null);

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://api.server.example/cyvanix3EA-war/GetCommunityUsers");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("UserID", UserID));
            nameValuePairs.add(new BasicNameValuePair("Password", Password));
            nameValuePairs.add(new BasicNameValuePair("CommunityID", communityID + ""));

            nameValuePairs.add(new BasicNameValuePair("Platform", Platform));
            nameValuePairs.add(new BasicNameValuePair("Version", "3.5.1"));

            Header cookie = getCookie();
            if (cookie != null)
                httppost.addHeader(cookie);

            httppost.setEntity(new UTF8EncodedFormEntity(nameValuePairs, "UTF-8"));

            httppost.addHeader("Accept-Encoding", "gzip");

            ResponseHandler<RemoteResult> responseHandler = new ResponseHandler<RemoteResult>() {
                @Override
                public RemoteResult handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
                    storecookies(response);

                    if (response.getStatusLine().getStatusCode() == 200) {
                        InputStream is = response.getEntity().getContent();
                        Header contentEncoding = response.getFirstHeader("Content-Encoding");
                        if (contentEncoding != null
                                && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                            is = new GZIPInputStream(is);
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        byte[] buffer = new byte[1024];
                        int count = is.read(buffer);
                        while (count >= 0) {
                            baos.write(buffer, 0, count);
                            count = is.read(buffer);
                        }
                        String respnse = new String(baos.toByteArray(), "UTF-8");
                        is.close();
                        baos.close();
                        return new RemoteResult(true, respnse);
                    } else if (response.getStatusLine().getStatusCode() == 333) {
                        loadPurchaseLicensePage(context, true);
                        return new RemoteResult(false, "Your License has expired. Please purchase a new one.");
                    } else {
                        if (response.getStatusLine().getStatusCode() == 500) {
                            InputStream is = response.getEntity().getContent();
                            Header contentEncoding = response.getFirstHeader("Content-Encoding");
                            if (contentEncoding != null
                                    && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                                is = new GZIPInputStream(is);
                            }

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            byte[] buffer = new byte[1024];
                            int count = is.read(buffer);
                            while (count >= 0) {
                                baos.write(buffer, 0, count);
                                count = is.read(buffer);
                            }
                            String respnse = new String(baos.toByteArray(), "UTF-8");
                        }

                        if (response.getStatusLine().getStatusCode() == 403) {
                            return new RemoteResult(false, "You do not have the required permissions to view your communities users!");
                        }


                        return new RemoteResult(false, null);
                    }
                }

            };

            RemoteResult rem = httpclient.execute(httppost, responseHandler);
            if (!rem.Success && rem.ResultMessage == null) {
                throw new Exception();
            }

            return rem;

        } catch (Exception ex) {
            ex.printStackTrace();
            RemoteResult rem = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
            return rem;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            RemoteResult rem = new RemoteResult(false, "Error transferring data with the Cyvanix servers.");
            return rem;
        }
    }

    public static void reportMessageActivityOnThread(Context context, final String messageID, final int action, final String extraDetails) {
        new Thread() {
            @Override
            public void run() {
            }
        }.start();
    }
}
