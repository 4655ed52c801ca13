/*
 * Shared setup for the Robolectric tests. Before each test it starts a local WifiShareServer,
 * points the service address setting at it and turns Wi-Fi on, and after each test it stops the
 * server. The helpers build scan results, launch MainActivity and wait for its background query,
 * and play the broadcasts that a real connection produces.
 */
package net.zallelio.vietfimobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import webservice.WifiShareServer;

/**
 * The host's part for the start and the tests: the web service stand-in on a free loopback port
 * with the setting pointing at it, and the Wi-Fi radio (Robolectric's WifiManager) on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected WifiManager wifi;
    protected WifiShareServer service;

    @Before
    public void startHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; the base URI read back on the next line
        // carries that port.
        service = WifiShareServer.start(0);
        // The setting is written, with a synchronous commit, before any activity starts, so the
        // app's first query already goes to this server.
        setServiceAddress(service.getBaseUri());
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
    }

    @After
    public void stopHost() {
        service.stop();
    }

    protected void setServiceAddress(String uri) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(VFAPNetAPI.PREF_SERVICE_URI, uri).commit();
    }

    protected static ScanResult network(String bssid, String ssid, String capabilities) {
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, -50, 2437);
    }

    // Launches MainActivity as Android does, with the radio reporting these networks
    protected MainActivity startMain(ScanResult... networks) throws InterruptedException {
        // Scan results are set before the activity is built, so the first scan it sees holds these
        // networks.
        shadowOf(wifi).setScanResults(Arrays.asList(networks));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleWhileQuerying(activity);
        return activity;
    }

    // Delivers what is posted, then lets the background query to the service finish
    protected static void idleWhileQuerying(MainActivity activity) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most 500 × 10 ms = 5 s; each pass idles the main looper so that the finished
        // task's onPostExecute can run and clear the doing-query flag.
        for (int i = 0; i < 500 && activity.isDoingQuery(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // The radio joins this access point and sends what a real one sends
    protected void radioConnects(String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setMacAddress("02:11:22:33:44:55");
        // Connection info is set before the broadcasts because the receiver compares its BSSID
        // with the selection and reads its MAC.
        shadowOf(wifi).setConnectionInfo(info);
        // The cast picks putExtra's Parcelable overload; SupplicantState is both Parcelable and
        // Serializable, and the receiver reads it back with getParcelableExtra.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
        // Broadcasts are delivered only when the looper idles, so the receiver has acted by the
        // time this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
