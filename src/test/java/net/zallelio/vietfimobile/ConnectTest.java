/*
 * Drives the connect screen from end to end. A row is opened from the list and a key is typed,
 * then the Wi-Fi configuration handed to WifiManager is checked for each security type. A
 * simulated connection then has to clear the selection, save the network with its key locally,
 * start the update service and return to the list. Other cases cover a rejected key, the back key
 * and the two-pane layout on large screens.
 */
package net.zallelio.vietfimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Opening a network, connecting, and going back to the list
public class ConnectTest extends AppTestBase {

    private MainActivity activity;

    /**
     * The list keeps scan order, so the positions are 0 HomeNet (WPA2), 1 OldRouter (WEP), 2
     * OfficeEAP and 3 CafeFree (open); idling commits the fragment change before the container's
     * view is read.
     */
    private View openRow(int pos) throws Exception {
        activity = startMain(
                network("AA:BB:CC:00:00:01", "HomeNet", "[WPA2-PSK-CCMP][ESS]"),
                network("AA:BB:CC:00:00:03", "OldRouter", "[WEP][ESS]"),
                network("AA:BB:CC:00:00:04", "OfficeEAP", "[WPA2-EAP-CCMP][ESS]"),
                network("AA:BB:CC:00:00:02", "CafeFree", "[ESS]"));
        ListView list = activity.findViewById(android.R.id.list);
        list.performItemClick(null, pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.container).getView();
    }

    private void typeKeyAndConnect(View screen, String key) {
        ((EditText) screen.findViewById(R.id.editPSK)).setText(key);
        screen.findViewById(R.id.btnConnect).performClick();
    }

    /**
     * Each connect adds a configuration, and the last one in the list belongs to the latest
     * attempt.
     */
    private WifiConfiguration lastConfiguration() {
        List<WifiConfiguration> configured = wifi.getConfiguredNetworks();
        return configured.get(configured.size() - 1);
    }

    @Test
    public void wpaNetworkConnectsIsSavedAndShared() throws Exception {
        View screen = openRow(0);
        // The title shows the SSID in brackets followed by the -50 level that every test network
        // gets.
        assertEquals("[HomeNet] -50dBm", ((TextView) screen.findViewById(R.id.titleWifi)).getText().toString());
        assertTrue((activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Button connect = screen.findViewById(R.id.btnConnect);
        // Connect stays disabled until a key is typed; the same Button object is checked again
        // after typing.
        assertFalse(connect.isEnabled());

        typeKeyAndConnect(screen, "homekey123");
        assertTrue(connect.isEnabled());
        // WPA keys are stored quoted, as WifiConfiguration expects for a passphrase.
        assertEquals("\"homekey123\"", lastConfiguration().preSharedKey);
        assertTrue(lastConfiguration().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertFalse(lastConfiguration().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
        VFAPNet home = activity.curSel;
        assertTrue(home.isConnecting());

        radioConnects("AA:BB:CC:00:00:01");

        assertNull(activity.curSel);
        assertEquals(activity.getString(R.string.msg_connected), ShadowToast.getTextOfLatestToast());
        // The interface MAC set by radioConnects comes back without colons, so 02:11:22:33:44:55
        // becomes 021122334455.
        assertEquals("021122334455", home.getInterfaceMac());
        SQLiteDatabase db = new VFAPNetDB(app).getReadableDatabase();
        // Saved rows are keyed by the AP MAC in lower case without colons, so AA:BB:CC:00:00:01 is
        // looked up as aabbcc000001.
        Cursor cur = db.rawQuery("SELECT psk, conn_stat FROM vfapnet WHERE ap_mac = ?", new String[] {"aabbcc000001"});
        assertTrue(cur.moveToFirst());
        assertEquals("homekey123", cur.getString(0));
        assertEquals(VFAPNet.CONN_OK, cur.getString(1));
        cur.close();
        db.close();
        // Connecting also starts the service that posts the network, recognised here by its
        // action.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("vf_action_update", update.getAction());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof WifiListFragment);
    }

    @Test
    public void wepHexKeyGoesBareAndAsciiKeyQuoted() throws Exception {
        View screen = openRow(1);
        // A 10-digit hex key is stored bare, while the 5-character ASCII key below is quoted; the
        // same screen is reused, so each connect adds a configuration and lastConfiguration reads
        // the newer one.
        typeKeyAndConnect(screen, "0123456789");
        assertEquals("0123456789", lastConfiguration().wepKeys[0]);
        assertTrue(lastConfiguration().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertFalse(lastConfiguration().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(lastConfiguration().allowedPairwiseCiphers.isEmpty());
        typeKeyAndConnect(screen, "abcde");
        assertEquals("\"abcde\"", lastConfiguration().wepKeys[0]);
    }

    @Test
    public void openNetworkConnectsWithoutKey() throws Exception {
        View screen = openRow(3);
        assertEquals(activity.getString(R.string.hint_wifi_ready),
                ((TextView) screen.findViewById(R.id.textConnHint)).getText().toString());
        // An open network needs no key, so connect is pressed straight away.
        screen.findViewById(R.id.btnConnect).performClick();
        assertTrue(lastConfiguration().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        radioConnects("AA:BB:CC:00:00:02");
        assertNull(activity.curSel);
    }

    @Test
    public void eapNetworkCannotBeConnected() throws Exception {
        View screen = openRow(2);
        assertFalse(screen.findViewById(R.id.btnConnect).isEnabled());
        assertEquals(activity.getString(R.string.hint_auth_not_supported),
                ((TextView) screen.findViewById(R.id.textConnHint)).getText().toString());
        // Calling WifiConnect directly bypasses the disabled button, and it still must add no
        // configuration.
        activity.WifiConnect();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void wrongKeyShowsErrorAndMarksNetwork() throws Exception {
        View screen = openRow(0);
        typeKeyAndConnect(screen, "wrongkey99");
        VFAPNet home = activity.curSel;

        // Only the error extra is sent, with no new state, which the receiver handles because it
        // checks the error first.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(home.isAuthOK());
        // The selection survives the failure, so the same network stays open.
        assertSame(home, activity.curSel);
        assertEquals(activity.getString(R.string.msg_auth_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backLeavesConnectScreenAndClearsSelection() throws Exception {
        openRow(0);
        // Back on the connect screen pops that screen rather than closing the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.curSel);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof WifiListFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsBothPanes() throws Exception {
        activity = startMain(network("AA:BB:CC:00:00:01", "HomeNet", "[WPA2-PSK-CCMP][ESS]"));
        ListView list = activity.findViewById(android.R.id.list);
        Fragment share = activity.getFragmentManager().findFragmentById(R.id.frag_wifi_share);
        TextView title = share.getView().findViewById(R.id.titleWifi);
        assertEquals(activity.getString(R.string.title_no_select), title.getText().toString());

        // No idle is needed here, because in two-pane mode the pick updates the share pane at
        // once, as the title check right after shows.
        list.performItemClick(null, 0, 0);

        assertEquals(ListView.CHOICE_MODE_SINGLE, list.getChoiceMode());
        assertEquals("[HomeNet] -50dBm", title.getText().toString());
        assertTrue(share.getView().findViewById(R.id.btnConnect).getVisibility() == View.VISIBLE);

        typeKeyAndConnect(share.getView(), "homekey123");
        radioConnects("AA:BB:CC:00:00:01");
        assertEquals(activity.getString(R.string.msg_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
