/*
 * Runs the main screen: a Wi-Fi access point list backed by wifiListAdapter, plus a connect/share
 * fragment. In layouts that hold R.id.frag_wifi_share the two show side by side; otherwise the
 * share fragment is swapped into R.id.container through the back stack. Wi-Fi broadcasts go to a
 * WifiChangeReceiver that is registered in onStart and unregistered in onStop, while location
 * fixes arrive through VFAPLocationListener and are filtered by setNewLocation. The selected
 * network curSel is shared state: onWifiItemSelected sets it, showConnShareFrag displays it,
 * WifiConnect turns it into a WifiConfiguration for WifiManager, and goBackList clears it. One
 * progress dialog and the showError flag link scan and connect progress to error reporting.
 */
package net.zallelio.vietfimobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class MainActivity extends Activity implements VFAPNetListener{

    WifiManager mainWifi;
    /**
     * Created in onCreate only when Wi-Fi was enabled at that moment. When it is null, onStart and
     * onStop skip registration and pd also stays null, so showProgress and progressFinish do
     * nothing.
     */
    private WifiChangeReceiver receiverWifi;
    private IntentFilter intentFilter;

    /**
     * Gates error dialogs: stopShowError clears it and the next showProgress sets it again, so the
     * suppression covers only the operation in progress.
     */
    private boolean showError    = true;

    private static final String TAG_FRAG_WIFILIST   = "current_wifilist_fragment";
    private static final String TAG_FRAG_CONNSHARE  = "current_connshare_fragment";

    /**
     * Bundle key for curSel's AP MAC, which onRestoreInstanceState looks up in the adapter again.
     */
    private static final String STATE_SELECTED_VFAPNet = "selected_vfapnet";


    public static final String LOC_POSITION    = "vf_cur_loc";
    /**
     * Names the SharedPreferences file where VFAPLocationListener records provider enable and
     * disable events.
     */
    public static final String LOC_STAT        = "vf_cur_loc_stat";

    public VFAPNetAdapter wifiListAdapter;
    /**
     * Network the user picked. It is read when filling the share screen, by WifiConnect and by
     * onWifiConnect, and reset to null when goBackList pops the back stack.
     */
    public  VFAPNet curSel = null;
    private ProgressDialog pd;

    private boolean doingQuery = false;

    private VFAPLocationListener locationReceiver;
    private LocationManager locationManager;
    /**
     * Seeded from the last known fix in onStart and refined by setNewLocation. It is stamped onto
     * curSel when connecting and passed to the map screen as extras.
     */
    public Location cur_location = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored fragments take the adapter while super.onCreate runs, so it must exist first.
        if (wifiListAdapter == null) {
           wifiListAdapter =  new VFAPNetAdapter(this, android.R.layout.simple_list_item_activated_1, R.layout.wifi_item);
        }
        super.onCreate(savedInstanceState);

        // The listener and LocationManager are created once per instance; onStart and onStop
        // attach and detach the listener.
        if (locationReceiver == null) {
            locationReceiver = new  VFAPLocationListener();
            locationReceiver.setMain(this);
            locationManager  = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        }
        
        setContentView(R.layout.frag_wifi);
        
        if (mainWifi == null) {
            mainWifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        }
        
        if (mainWifi.isWifiEnabled()) {

            receiverWifi = new WifiChangeReceiver(this);
            intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            
            //---initialize progress dialog---
            pd = new ProgressDialog(this);
            pd.setIndeterminate(true);
        }

        // Only layouts with a container view get the list fragment added here.
        if (findViewById(R.id.container) != null) {

            // If we're being restored from a previous state, the fragment is
            // not added again, or else we could end up with overlapping fragments.
            if (savedInstanceState == null) {

                WifiListFragment listfrag = new WifiListFragment();
                listfrag.setArguments(getIntent().getExtras());
                // Add the fragment to the 'container' FrameLayout
                getFragmentManager().beginTransaction().add(R.id.container, listfrag,TAG_FRAG_WIFILIST).commit();
            }
        }
        
    }

    @Override
    public void  onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // curSel becomes whatever the adapter returns for the saved MAC, so this depends on the
        // adapter already holding that entry when state is restored.
        if (savedInstanceState.containsKey(STATE_SELECTED_VFAPNet)) {
           curSel =  wifiListAdapter.getItemById(savedInstanceState.getString(STATE_SELECTED_VFAPNet));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (curSel != null) {
            outState.putString(STATE_SELECTED_VFAPNet, curSel.getAPMac());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (wifiListAdapter != null) {
           // The list is persisted each time the activity leaves the foreground, not only when it
           // is destroyed.
           wifiListAdapter.saveToLocal();
        }
    }

    public void setAdapterChanged() {
        wifiListAdapter.notifyDataSetChanged();
    }


    public void progressFinish() {
        // clean up and close the progress dialog
        if(pd!=null)    pd.dismiss();
    }

    public void showProgress(int msg) {
        if (pd != null) {
            // Resetting the flag here means a new operation's errors are shown even after an
            // earlier stopShowError.
            showError = true;
            pd.setMessage(getString(msg));
            pd.show();
        }
    }

    public void showError(String msg) {
        // Closes any progress dialog first. A null message falls back to the unknown-error string,
        // and nothing is shown while showError is false.
        progressFinish();
        if (showError) {
            if (msg!=null) {
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage(msg)
                        .show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage(getString(R.string.msg_unknown_error))
                        .show();
            }

        }
    }
    public void showError(int msg) {
        showError(getString(msg));
    }

    public void showSuccessMsg(String msg) {
        progressFinish();
        Toast.makeText(getApplicationContext(), msg,
                Toast.LENGTH_SHORT).show();
    }

    public void stopShowError() {
        showError = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (locationManager!=null && locationReceiver!=null) {


            //for getting the location update
            Criteria criteria = new Criteria();
            // Two update requests are made: the network provider every 1000 ms or 300 m, and the
            // best provider every 1000 ms or 100 m. An empty Criteria with enabledOnly false can
            // pick a provider that is currently disabled.
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 1000,
                    300, locationReceiver);

            String provider = locationManager.getBestProvider(criteria, false);
            if (provider!= null) {
                cur_location = locationManager.getLastKnownLocation(provider);

                Log.d("MainActivity","Init location: "+ (cur_location!=null?cur_location.toString():"null") + " with provider: "+provider);
                locationManager.requestLocationUpdates(
                        provider, 1000, 100,
                        locationReceiver);
            }

        }

        if (receiverWifi!=null) {
            registerReceiver(receiverWifi, intentFilter);
        }
        // nothing listed yet: scan and show progress
        if (wifiListAdapter.getCount() ==0 && mainWifi.startScan()) {
            showProgress(R.string.msg_scanning);
        } else {
            //otherwise, send a scan request to check for new wifi
            mainWifi.startScan();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregister the receiver before leaving the Activity otherwise can cause memory leak
        if (receiverWifi!=null) {
            unregisterReceiver(receiverWifi);
        }

        if (locationManager!=null && locationReceiver != null) {
            locationManager.removeUpdates(locationReceiver);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public void onWifiItemSelected(int pos) {
        // The adapter position becomes curSel before the share screen opens, since
        // showConnShareFrag does nothing without a selection.
        curSel = wifiListAdapter.getItem(pos);

        showConnShareFrag(true);

    }

    /**
     * In two-pane layouts the existing share fragment is filled with curSel in place. In one pane,
     * a new share fragment with empty arguments replaces the list only while the list is visible,
     * and the Up button is enabled either way.
     */
    public void showConnShareFrag(boolean addStack) {
        if (curSel!=null) {
            FragmentManager fm = getFragmentManager();

            WifiConnShareFragment frag = (WifiConnShareFragment) fm
                            .findFragmentById(R.id.frag_wifi_share);

            if (frag != null) {
                // If the share fragment is available, we're in two-pane layout...

                getActionBar().setDisplayHomeAsUpEnabled(false);

                // show details to user
                frag.setVFAPNet(curSel, wifiListAdapter.isCurrentActiveWifi(curSel.getAPMac()));
            } else {
                // Otherwise, we're in the one-pane layout and must swap frags...
                WifiListFragment listfrag = (WifiListFragment) fm.findFragmentByTag(TAG_FRAG_WIFILIST);
                // Create the share fragment
                 frag = new WifiConnShareFragment();
                Bundle args = new Bundle();

                //--set parameters and show
                frag.setArguments(args);

                if (listfrag!=null && listfrag.isVisible()) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.addToBackStack(null);
                    // Replace whatever is in the container view with this fragment,
                    // and add the transaction to the back stack so the user can navigate back
                    transaction.replace(R.id.container, frag, TAG_FRAG_CONNSHARE  );

                    // Commit the transaction
                    transaction.commit();
                }
               getActionBar().setDisplayHomeAsUpEnabled( true);

            }
        }
    }

    /**
     * Builds and enables a configuration for curSel. Unsupported networks only get a toast, and a
     * secured network whose authentication type is not AUTH_PSK returns silently with no progress
     * or error. Key management follows substrings of the capability string. For example,
     * "[WPA2-PSK-CCMP][ESS]" matches both "WPA2" and "WPA", so WPA_PSK and the quoted key are set
     * twice with the same values, and then "CCMP" adds the CCMP group and pairwise ciphers.
     */
    public void  WifiConnect() {
        if (curSel!=null) {
            if (!curSel.isSupported()) {
                Toast.makeText(getApplicationContext(), R.string.hint_auth_not_supported, Toast.LENGTH_LONG).show();
            } else {

                WifiConfiguration wc = new WifiConfiguration();
                // WifiConfiguration expects a plain-text SSID wrapped in double quotes; the PSK
                // below is quoted the same way as a passphrase.
                wc.SSID = "\"" + curSel.getSSID() + "\"";

                if (curSel.isOpenAuthen()) {
                        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                } else {


                    if (!curSel.getAuthenType().equals(VFAPNet.AUTH_PSK)) {
                        return;
                    }

                    if (curSel.getCapa().contains("WPA2")) {
                        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        wc.preSharedKey = "\"" + curSel.getPSK() + "\"";
                    }

                    if (curSel.getCapa().contains("WPA")) {
                        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        wc.preSharedKey = "\"" + curSel.getPSK() + "\"";
                    }

                    if (curSel.getCapa().contains("WEP")) {
                        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

                        // A hex WEP key is passed as is, while any other key is quoted so it is
                        // read as ASCII text.
                        if (isHexWepKey(curSel.getPSK())) {
                            wc.wepKeys[0] = curSel.getPSK();
                        } else {
                            wc.wepKeys[0] = "\"".concat(curSel.getPSK()).concat("\"");
                        }
                        wc.wepTxKeyIndex = 0;
                    }
                }

                wc.status = WifiConfiguration.Status.ENABLED;

                if (curSel.getCapa().contains("TKIP")) {
                    wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                }
                if (curSel.getCapa().contains("CCMP")) {
                    wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                }

                // Both RSN and WPA protocols are allowed on every configuration that reaches this
                // point, open and WEP included.
                wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                int netId =  mainWifi.addNetwork(wc);
                // addNetwork returns a negative ID when the configuration is rejected, which is
                // reported as a connect error.
                if (netId>=0) {
                    //--- connect to the network
                    showProgress(R.string.msg_connecting);
                    // curSel is marked connecting and stamped with the current fix before the
                    // current network is dropped and this one is enabled with disableOthers set to
                    // true.
                    curSel.setConnecting();
                    if (cur_location!=null) {
                       curSel.setLocation(cur_location.getLatitude(),cur_location.getLongitude());
                    }
                    mainWifi.disconnect();
                    mainWifi.enableNetwork(netId, true);

                } else {
                   showError(R.string.msg_connect_error);
                }
            }
        }
    }

    // true if the key is a WEP key written in hex (10, 26 or 58 hex digits)
    private static boolean isHexWepKey(String wepKeyString) {
        if (wepKeyString != null) {
            int len = wepKeyString.length();
            // For example, "A1B2C3D4E5" (10 hex digits) passes, while "12345" fails on length and
            // a 10-character key containing 'g' fails in the loop; null also yields false.
            if (len == 10 || len == 26 || len == 58) {
                for (int i = 0; i < len; ++i) {
                    char c = wepKeyString.charAt(i);
                    if ((c >= '0' && c <= '9') ||
                            (c >= 'a' && c <= 'f') ||
                            (c >= 'A' && c <= 'F')) {

                    } else {
                        return false;
                    }
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void onWifiConnect(boolean add_open_wifi) {

        getActionBar().setDisplayHomeAsUpEnabled( true);
        if (add_open_wifi) {
            // Marks the network sharable before connecting when the caller asks for it.
            curSel.setSharable();
        }
        WifiConnect();
    }


    public void onWifiConnectFinish() {

        // Back to the list; with an empty back stack (two panes) this only closes progress.
        goBackList();
        // Redraws the list rows so the new connection state shows.
        setAdapterChanged();
        // Asks the API service to run its update action.
        Intent newintent = new Intent(getApplicationContext(), VFAPNetAPIService.class);
        newintent.setAction(VFAPNetAPI.VF_ACTION_UPDATE);
        getApplicationContext().startService(newintent);
    }


    /**
     * Returns true only when a back-stack entry was popped, which also clears curSel and hides Up.
     * Otherwise it just closes any progress dialog, and onBackPressed then lets the activity
     * handle Back normally.
     */
    public boolean goBackList() {
        boolean result = false;

        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() >0) {
            fm.popBackStack();
            curSel = null;
            getActionBar().setDisplayHomeAsUpEnabled( false);
            result = true;
        } else {
            progressFinish();
        }

        return result;
    }

    @Override
    public void onBackPressed() {
       if (!goBackList()) {
          super.onBackPressed();
       }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up navigation returns to the list instead of leaving the activity.
            case android.R.id.home:

                goBackList();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        switch (item.getItemId()) {

        case android.R.id.home:
            goBackList();
            return true;

        // Location extras are added only when a fix exists, and VFAPMapActivity reads missing ones
        // as 0 and then ignores them. ap_list carries the adapter's entries from APtoArray, which
        // the map fragment matches against result BSSIDs.
        case R.id.action_view_map:
            Intent mapActivity = new Intent(getApplicationContext(), VFAPMapActivity.class);

            if (cur_location!=null) {
                mapActivity.putExtra("loc_lng",cur_location.getLongitude());
                mapActivity.putExtra("loc_lat",cur_location.getLatitude());
                Log.d("MainActivity","Send location: "+cur_location.toString()+" to map");
            }

            String[] apList = wifiListAdapter.APtoArray();
            mapActivity.putExtra("ap_list", apList);
            startActivity(mapActivity);
            break;


        case R.id.action_about:
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("http://wifishare.example/about"));
            startActivity(intent);
            break;


        case  R.id.action_settings:

            Intent settingsActivity = new Intent(getApplicationContext(), VFSettingsActivity.class);
            startActivity(settingsActivity);
            break;

        default:
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
            break;

        }

        // Other handled items still reach super.
        return super.onMenuItemSelected(featureId, item);
    }


    public boolean isDoingQuery() {return doingQuery;}

    public void setDoingQuery(boolean doingQuery) {this.doingQuery = doingQuery;}

    /**
     * The first fix is stored as given. Later fixes must be newer and also pass one accuracy test:
     * the current fix is worse than 300 m, the new one is more accurate, or the new one is under
     * 60 m. For example, with a current fix of 80 m, a newer 90 m fix is rejected but a newer 50 m
     * fix is accepted. Accepted fixes are copied into the existing object with set, and only
     * accepted fixes are logged.
     */
    public void setNewLocation(Location loc) {
        if (cur_location==null) {
           cur_location = loc;
        } else {

           if ( cur_location.getTime() <  loc.getTime() &&
                (cur_location.getAccuracy() > 300 ||
                 cur_location.getAccuracy() > loc.getAccuracy()
                    || loc.getAccuracy()<60  )) {
                //--if newer and accurate enough, update our location.
                cur_location.set(loc);
            } else {
               return;
           }

            Log.d("MainActivity","New location: "+cur_location.toString());
        }
    }
}
