/*
 * Handles three Wi-Fi broadcasts on MainActivity's behalf, reading and changing its fields
 * directly. A finished scan rebuilds the list and starts a background query for the rows that need
 * one. A supplicant change marks the selected network's authentication as failed or passed. A
 * connected state then finishes the connection, saves the network locally and hands control back
 * to the activity, and the authenticated field carries a passed handshake from the second step to
 * the third.
 */
package net.zallelio.vietfimobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the Wi-Fi radio for MainActivity: scan results fill the list and are asked of the web
 * service, and the connection to the selected network (curSel) is tracked to its end.
 */
public class WifiChangeReceiver extends BroadcastReceiver {

    private final MainActivity main;

    // The network whose handshake completed, waiting for its connected state
    private VFAPNet authenticated = null;

    public WifiChangeReceiver(MainActivity main) {
        this.main = main;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        VFAPNet curSel = main.curSel;

        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            main.wifiListAdapter.setScanResults(main.mainWifi.getScanResults());
            main.progressFinish();
            queryServer();
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            // Supplicant broadcasts that arrive while nothing is connecting are ignored.
            if (curSel == null || !curSel.isConnecting()) return;
            SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            // The error extra is checked before the state because a failure can arrive with no new
            // state (getIntExtra then defaults to 0); curSel is not cleared, so the same network
            // stays selected.
            if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING) {
                curSel.setAuthOK(false);
                main.setAdapterChanged();
                main.showError(R.string.msg_auth_error);
            } else if (state == SupplicantState.COMPLETED) {
                curSel.setAuthOK(true);
                // Kept so that the connected broadcast below still accepts this network even when
                // it is no longer reported as connecting.
                authenticated = curSel;
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // All of these must hold: the network is up, there is a selection that is either
            // connecting or the one that passed authentication, and the radio's current BSSID is
            // the selected AP, so joining any other network never completes this one.
            if (info != null && info.isConnected() && curSel != null
                    && (curSel.isConnecting() || curSel == authenticated)
                    && main.wifiListAdapter.isCurrentActiveWifi(curSel.getAPMac())) {
                authenticated = null;
                // The network is marked connected with the phone's interface MAC before saving, so
                // the saved row carries the connected state.
                curSel.setConnectOK(main.mainWifi.getConnectionInfo().getMacAddress());
                main.wifiListAdapter.saveToLocal();
                main.showSuccessMsg(main.getString(R.string.msg_connected));
                main.onWifiConnectFinish();
            }
        }
    }

    // Sends the listed networks that need it to /queryVFAP, one query at a time
    private void queryServer() {
        // The doing-query flag is set before the task starts and is cleared only in onPostExecute,
        // so a second scan cannot start another query while one runs.
        if (main.isDoingQuery()) return;
        List<VFAPNet> queryList = new ArrayList<VFAPNet>();
        for (int i = 0; i < main.wifiListAdapter.getCount(); i++) {
            if (main.wifiListAdapter.getItem(i).isNeedServerQuery()) {
                queryList.add(main.wifiListAdapter.getItem(i));
            }
        }
        if (queryList.isEmpty()) return;
        main.setDoingQuery(true);
        new QueryWifiTask(main.cur_location).execute(queryList.toArray(new VFAPNet[0]));
    }

    private class QueryWifiTask extends AsyncTask<VFAPNet, Void, ArrayList<VFAPQueryInfo>> {

        private final VFAPNetAPI api = new VFAPNetAPI(main);
        private final String location;
        private final float accuracy;
        private VFAPNet[] queried;

        QueryWifiTask(Location loc) {
            // The fix is read here on the main thread, so the background work sends the location
            // as it was when the query started; with no fix it sends null and accuracy 0.
            location = (loc != null) ? VFAPNet.buildLocation(loc.getLatitude(), loc.getLongitude()) : null;
            accuracy = (loc != null) ? loc.getAccuracy() : 0;
        }

        @Override
        protected ArrayList<VFAPQueryInfo> doInBackground(VFAPNet... list) {
            queried = list;
            return api.queryWifiInfo(list, location, accuracy);
        }

        @Override
        protected void onPostExecute(ArrayList<VFAPQueryInfo> result) {
            main.setDoingQuery(false);
            // Every queried row is marked before the result is checked, so a failed request marks
            // them as well.
            for (VFAPNet apnet : queried) {
                apnet.setDoQueried();
            }
            if (result == null) {
                main.showError(api.getLastErrorMsg());
                main.stopShowError();
                return;
            }
            for (VFAPQueryInfo info : result) {
                VFAPNet apnet = main.wifiListAdapter.getItemById(info.getBSSID());
                if (apnet != null) {
                    apnet.setPSK(info.getPSK(), info.getServerStat());
                    if (info.getLocation() != null) apnet.setLocation(info.getLocation());
                }
            }
            main.setAdapterChanged();
        }
    }
}
