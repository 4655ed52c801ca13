/*
 * Runs the app against the local WifiShareServer. Keys shared by another phone must fill in a
 * scanned network. A key used to connect must reach the server through the update service and be
 * marked as updated locally. The address setting must switch the app to another server, and
 * request failures must show as error dialogs.
 */
package net.zallelio.vietfimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.WifiShareServer;

// Filling in shared keys, sharing a key and the service address setting, against the service stand-in
public class ShareServiceTest extends AppTestBase {

    /**
     * One WPA2 network is used throughout; a VFAPNet is built from it both for sharing and for
     * querying.
     */
    private static final ScanResult HOME = network("AA:BB:CC:00:00:01", "HomeNet", "[WPA2-PSK-CCMP][ESS]");

    // What another phone shares: the network with its key, posted to /updateAP
    private int shareFromElsewhere(String key) {
        VFAPNet shared = new VFAPNet(HOME);
        shared.setPSK(key);
        // Posts straight through VFAPNetAPI, as another phone would, and returns what
        // updateWifiInfo returns; the tests expect 1 for one network posted.
        return new VFAPNetAPI(app).updateWifiInfo(shared);
    }

    @Test
    public void sharedKeyFillsScannedNetworkOnConnectScreen() throws Exception {
        assertEquals(1, shareFromElsewhere("sharedkey1"));
        MainActivity activity = startMain(HOME, network("AA:BB:CC:00:00:02", "CafeFree", "[ESS]"));

        VFAPNet home = activity.wifiListAdapter.getItem(0);
        // The query after the first scan copied the shared key, and the row now counts as
        // sharable.
        assertEquals("sharedkey1", home.getPSK());
        assertTrue(home.isSharable());

        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        EditText key = activity.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.editPSK);
        assertEquals("sharedkey1", key.getText().toString());
    }

    @Test
    public void connectedKeyReachesServiceAndIsSavedUpdated() throws Exception {
        MainActivity activity = startMain(HOME);
        activity.onWifiItemSelected(0);
        activity.curSel.setPSK("typedkey12");
        // Called with true, as the connect button would, asking for the network to be shared.
        activity.onWifiConnect(true);
        radioConnects("AA:BB:CC:00:00:01");
        Intent update = shadowOf(app).getNextStartedService();

        Robolectric.buildIntentService(VFAPNetAPIService.class, update).create().handleIntent().destroy();

        // The update service toasts the updated message followed by the count it got back, here 1.
        assertEquals(activity.getString(R.string.msg_updated) + " 1", ShadowToast.getTextOfLatestToast());
        // The server is then queried directly with no location (null, accuracy 0) to read back
        // what it stored.
        ArrayList<VFAPQueryInfo> stored = new VFAPNetAPI(app).queryWifiInfo(new VFAPNet[] {new VFAPNet(HOME)}, null, 0);
        assertEquals("typedkey12", stored.get(0).getPSK());
        SQLiteDatabase db = new VFAPNetDB(app).getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT update_stat FROM vfapnet", null);
        assertTrue(cur.moveToFirst());
        // After the upload, the local row's update status has moved to UPDATE_UPDATED.
        assertEquals(VFAPNet.UPDATE_UPDATED, cur.getString(0));
        cur.close();
        db.close();
    }

    @Test
    public void settingsMoveAppToAnotherService() throws Exception {
        WifiShareServer other = WifiShareServer.start(0);
        try {
            MainActivity activity = startMain();
            activity.onMenuItemSelected(0, new RoboMenuItem(R.id.action_settings));
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(VFSettingsActivity.class.getName(), settings.getComponent().getClassName());
            VFSettingsActivity screen = Robolectric.buildActivity(VFSettingsActivity.class, settings).setup().get();
            EditTextPreference address = (EditTextPreference) screen.findPreference(VFAPNetAPI.PREF_SERVICE_URI);
            // The preference screen shows the address that AppTestBase wrote, since both use
            // PREF_SERVICE_URI.
            assertEquals(service.getBaseUri(), address.getText());
            // EditTextPreference.setText persists the value, so later VFAPNetAPI calls and the
            // next MainActivity use the other server.
            address.setText(other.getBaseUri());

            assertEquals(1, shareFromElsewhere("otherkey12"));
            MainActivity later = startMain(HOME);
            assertEquals("otherkey12", later.wifiListAdapter.getItem(0).getPSK());
        } finally {
            other.stop();
        }
    }

    @Test
    public void serviceErrorIsShown() throws Exception {
        setServiceAddress(service.getBaseUri() + "/missing");
        startMain(HOME);
        // The server answers an unknown path with this message, which the app shows as it is; the
        // path shows that queries go to the address followed by /queryVFAP.
        assertEquals("unknown request /missing/queryVFAP",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void unreachableServiceErrorIsShownOnce() throws Exception {
        WifiShareServer gone = WifiShareServer.start(0);
        // Starting and then stopping a server yields an address on which nothing listens.
        setServiceAddress(gone.getBaseUri());
        gone.stop();
        MainActivity activity = startMain(HOME);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertNull(activity.wifiListAdapter.getItem(0).getPSK());
        error.dismiss();

        wifi.startScan();
        idleWhileQuerying(activity);
        // The rescan must neither raise a second dialog nor leave a query running, so the same
        // dismissed dialog is still the latest one.
        assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isDoingQuery());
    }
}
