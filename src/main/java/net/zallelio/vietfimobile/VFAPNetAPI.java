/*
 * Sends access point data to a web service as HTTP form posts and parses the JSON replies. The
 * base address is read from the default shared preferences under service_uri when the object is
 * built, with a built-in default. updateWifiInfo posts one AP's fields and returns a result code.
 * queryWifiInfo posts either a list of APs or a location and turns the returned records into
 * VFAPQueryInfo objects. Both keep the text of the latest failure in lastErrorMsg, which callers
 * read after a negative code or a null list.
 */
package net.zallelio.vietfimobile;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class VFAPNetAPI {

    /**
     * All local error codes are negative, matching the rule that a result below zero is a failure;
     * the server may also return negative codes of its own.
     */
    public static final int ERROR_GENERAL = -10099;
    public static final int ERROR_API = -10001;
    public static final int ERROR_NETWORK = -10000;
    public static final int ERROR_DATAFORMAT = -10002;
    public static final int ERROR_SERVER = -10003;
    /**
     * Intent actions; VFAPNetAPIService acts only on the update action.
     */
    public static final String VF_ACTION_UPDATE = "vf_action_update";
    public static final String VF_ACTION_REFRESH = "vf_action_refresh";
    public static final String VF_ACTION_QUERY ="vf_action_query";
    private static final String serviceURI = "https://wifi-service.example/app/userapi";
    public static final int DO_NOTHING = 0;
    // The setting (VFSettingsActivity) that holds the service address; serviceURI is its default
    public static final String PREF_SERVICE_URI = "service_uri";
    private final String serviceAddress;

    /**
     * Set on each failure; queryWifiInfo resets it to null after a call that ends without error.
     */
    private String lastErrorMsg = null;
    public String getLastErrorMsg() { return lastErrorMsg; }

    public VFAPNetAPI(Context context) {
        serviceAddress = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_SERVICE_URI, serviceURI);
    }

    // Call Update Server API, to update WiFi/PSK SSID, Location, etc..
    public int updateWifiInfo(final VFAPNet apNet) {
        // Stays 0 (DO_NOTHING) when apNet is null or the reply is not a JSON object; otherwise it
        // takes the server's result field or a negative error code.
        int resultCode = DO_NOTHING;
        List<NameValuePair> nameValuePairs = null;
        if (apNet != null) {
            nameValuePairs = apNet.getNameValues(true);
        }

        if (nameValuePairs != null && nameValuePairs.size() != 0) {
            // A new client for each call, closed in the finally block whether the post succeeds or
            // throws.
            AndroidHttpClient httpclient = AndroidHttpClient.newInstance(null);

            HttpPost httppost = new HttpPost(serviceAddress + "/updateAP");
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                Log.i("VFAPNetAPI", "Updating Wifi PSK...");
                HttpResponse response = httpclient.execute(httppost);
                InputStream in = response.getEntity().getContent();
                // Needs both a body and HTTP 200; any other status becomes ERROR_SERVER, with the
                // status line as the message.
                if (in != null && response.getStatusLine().getStatusCode() == 200) {
                    BufferedReader streamReader =
                            new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuilder responseStr = new StringBuilder();
                    String inputStr;
                    while ((inputStr = streamReader.readLine()) != null)
                        responseStr.append(inputStr).append("\n");
                    // The whole body is gathered line by line and parsed as one JSON value; an
                    // empty body leaves json null and the code at 0.
                    JSONTokener token = new JSONTokener(responseStr.toString());
                    Object json = null;
                    if (token.more()) {
                        json = token.nextValue();
                    }

                    if (json != null && json.getClass().getName().equals("org.json.JSONObject")) {
                        JSONObject jsonObject = (JSONObject) json;
                        // A missing result field reads as 0 through optInt; a non-empty error
                        // field replaces the code with ERROR_API.
                        resultCode = jsonObject.optInt("result");
                        String error_msg = jsonObject.optString("error");
                        if (error_msg != null && !error_msg.isEmpty()) {
                            resultCode = VFAPNetAPI.ERROR_API;
                            this.lastErrorMsg = error_msg;
                        } else if (resultCode < 0) {
                            lastErrorMsg = "Server error code " + String.valueOf(resultCode);
                        } else
                            Log.i("VFAPNetAPI", "Updated successfully...");
                    }
                }
                else {
                    resultCode = VFAPNetAPI.ERROR_SERVER;
                    lastErrorMsg = "HTTP Error " + response.getStatusLine().toString();
                }
            } catch (ClientProtocolException e) {
                // ClientProtocolException is a subclass of IOException, so it must be caught first
                // to map to ERROR_GENERAL rather than ERROR_NETWORK.
                resultCode = VFAPNetAPI.ERROR_GENERAL;
                this.lastErrorMsg = e.getMessage();
            } catch (IOException e) {
                resultCode = VFAPNetAPI.ERROR_NETWORK;
                this.lastErrorMsg = e.getMessage();
            } catch (JSONException e) {
                resultCode = VFAPNetAPI.ERROR_DATAFORMAT;
                this.lastErrorMsg = e.getMessage();
            } finally {
                httpclient.close();
            }
        }

        return resultCode;
    }

    /**
     * Posts the location (plus loc_acc when accuracy is positive) and, for each AP in queryList, a
     * repeated ssid and bssid pair; two APs give ssid=A, bssid=a, ssid=B, bssid=b. A non-null
     * list, even an empty one, selects the queryVFAP endpoint, while a location alone selects
     * queryAPnearby. With neither, nothing is sent and an empty list is returned.
     */
    public ArrayList<VFAPQueryInfo> queryWifiInfo(final VFAPNet[] queryList, final String location, final float accuracy) {
        ArrayList<VFAPQueryInfo> resAPNets = new ArrayList<VFAPQueryInfo>();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        boolean bReqList = false;

        // Add current Location to search if location available
        if (location != null) {
            nameValuePairs.add(new BasicNameValuePair("location", location));
            if (accuracy > 0) {
                nameValuePairs.add(new BasicNameValuePair("loc_acc", String.valueOf(accuracy)));
            }
        }

        // If search list included, add to search list
        if (queryList != null) {
            bReqList = true;
            for (int i = 0; i < queryList.length; i++) {
                nameValuePairs.add(new BasicNameValuePair(VFAPNet.KEY_SSID, queryList[i].getSSID()));
                nameValuePairs.add(new BasicNameValuePair(VFAPNet.KEY_BSSID, queryList[i].getAPMac()));
            }
        }

        // If we have search list or Location info to query from server
        if (nameValuePairs.size() != 0) {

            AndroidHttpClient httpclient = AndroidHttpClient.newInstance(null);

            HttpPost httppost = new HttpPost(serviceAddress + (bReqList? "/queryVFAP" : "/queryAPnearby"));
            // Errors set a negative code, which turns the result into null at the end; a reply
            // with no body or no data array leaves the code at 0 and yields an empty list.
            int resultCode = DO_NOTHING;
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                InputStream in = httpclient.execute(httppost).getEntity().getContent();

                if (in != null) {
                    BufferedReader streamReader =
                            new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuilder responseStr = new StringBuilder();
                    String inputStr;
                    while((inputStr = streamReader.readLine()) != null)
                        responseStr.append(inputStr).append("\n");
                    JSONTokener token = new JSONTokener(responseStr.toString());
                    Object json = null;
                    if (token.more()) {
                        json = token.nextValue();
                    }

                    if (json != null && json.getClass().getName().equals("org.json.JSONObject")) {
                        JSONObject jsonObject = (JSONObject) json;
                        String error_msg = jsonObject.optString("error");
                        if (error_msg != null && !error_msg.isEmpty()) {
                            resultCode = ERROR_GENERAL;
                            this.lastErrorMsg = error_msg;
                        }
                        else {
                            JSONArray data = null;
                            if (jsonObject != null)
                                data = jsonObject.optJSONArray("data");
                            if (data != null) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject item = (JSONObject) data.get(i);
                                    String bssid = item.optString(VFAPNet.KEY_BSSID);
                                    String ssid = item.optString(VFAPNet.KEY_SSID);
                                    // Records lacking a bssid or ssid are skipped; a key is copied
                                    // only for a non-open record whose psk_str is not JSON null,
                                    // and a location only when it is not JSON null.
                                    if (!bssid.isEmpty() && !ssid.isEmpty()) {
                                        VFAPQueryInfo apinfo = new VFAPQueryInfo(bssid, ssid);
                                        apinfo.setAuthenType(item.optString(VFAPNet.KEY_AUTH_TYPE));
                                        apinfo.setChangeRate(item.optInt("change_rate", 0));
                                        apinfo.setServerStat(item.optString(VFAPNet.KEY_SERVER_STAT));
                                        if (!item.isNull(VFAPNet.KEY_LOCATION))
                                            apinfo.setLocation(item.optString(VFAPNet.KEY_LOCATION));
                                        if (!apinfo.isOpenAuthen() && !item.isNull(VFAPNet.KEY_PSK))
                                            apinfo.setPSK(item.optString(VFAPNet.KEY_PSK));
                                        resAPNets.add(apinfo);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // A reply that parses to anything but a JSON object, such as an array,
                        // counts as a data format error.
                        resultCode = ERROR_DATAFORMAT;
                        lastErrorMsg = "Server returned data is not valid or server error";
                    }
                }
            } catch (ClientProtocolException e) {
                resultCode = ERROR_GENERAL;
                this.lastErrorMsg = e.getMessage();
            } catch (IOException e) {
                resultCode = ERROR_NETWORK;
                this.lastErrorMsg = e.getMessage();
            } catch (JSONException e) {
                resultCode = ERROR_DATAFORMAT;
                this.lastErrorMsg = e.getMessage();
            } finally {
                httpclient.close();
            }
            // Any failure discards partial results, so callers get either the whole list or null.
            if (resultCode < 0) {
                resAPNets = null;
            }
            else lastErrorMsg = null;
        }

        return resAPNets;
    }
}
