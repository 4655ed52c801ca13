package net.zallelio.vietfimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

// Listing nearby networks, and keeping them in the local database
public class WifiListTest extends AppTestBase {

    @Test
    public void scanResultsBecomeRowsAndProgressCloses() throws Exception {
        MainActivity activity = startMain(
                network("AA:BB:CC:00:00:01", "HomeNet", "[WPA2-PSK-CCMP][ESS]"),
                network("AA:BB:CC:00:00:02", "CafeFree", "[ESS]"),
                network("aa:bb:cc:00:00:01", "HomeNet", "[WPA2-PSK-CCMP][ESS]"));

        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("[HomeNet] -50dBm", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("[CafeFree] -50dBm", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
    }

    @Test
    public void rescanKeepsListedNetworkObject() throws Exception {
        MainActivity activity = startMain(network("AA:BB:CC:00:00:01", "HomeNet", "[WPA2-PSK-CCMP][ESS]"));
        VFAPNet home = activity.wifiListAdapter.getItem(0);
        home.setPSK("typedkey1");

        shadowOf(wifi).setScanResults(Arrays.asList(
                network("AA:BB:CC:00:00:02", "CafeFree", "[ESS]"),
                network("AA:BB:CC:00:00:01", "HomeNet", "[WPA2-PSK-CCMP][ESS]")));
        wifi.startScan();
        idleWhileQuerying(activity);

        assertEquals(2, activity.wifiListAdapter.getCount());
        assertSame(home, activity.wifiListAdapter.getItemById("aabbcc000001"));
        assertEquals("typedkey1", home.getPSK());
    }

    @Test
    public void wifiOffStartsWithoutReceiverOrProgress() {
        wifi.setWifiEnabled(false);
        Robolectric.buildActivity(MainActivity.class).setup();

        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.getIntentFilter().hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void savedNetworkComesBackInLaterScan() throws Exception {
        shadowOf(wifi).setScanResults(Arrays.asList(network("AA:BB:CC:00:00:01", "HomeNet", "[WPA2-PSK-CCMP][ESS]")));
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        idleWhileQuerying(first.get());
        VFAPNet home = first.get().wifiListAdapter.getItem(0);
        home.setConnectOK(null);
        home.setPSK("keptkey12");
        first.pause().stop().destroy();

        MainActivity later = startMain(network("AA:BB:CC:00:00:01", "HomeNet", "[WPA2-PSK-CCMP][ESS]"));
        VFAPNet restored = later.wifiListAdapter.getItem(0);
        assertEquals("keptkey12", restored.getPSK());
        assertTrue(restored.getLocalId() > 0);
        assertFalse(restored.isNeedSave());
    }

    @Test
    public void recreatedActivityListsNetworksAgain() throws Exception {
        shadowOf(wifi).setScanResults(Arrays.asList(network("AA:BB:CC:00:00:01", "HomeNet", "[WPA2-PSK-CCMP][ESS]")));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        idleWhileQuerying(controller.get());

        ListView list = controller.get().findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
    }
}
