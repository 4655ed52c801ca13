/*
 * Checks the map screen, how MainActivity chooses between location fixes, the record kept of
 * provider changes, and the about menu entry. The map test posts networks to the local server and
 * connects one under a simulated GPS fix, then expects the map to show only the nearby networks,
 * each with its own icon. The other tests check the default view without a fix, a map closed in
 * the middle of a query, and the rules for taking a newer fix.
 */
package net.zallelio.vietfimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

// The map, location fixes and the about page
public class MapLocationTest extends AppTestBase {

    private static Location fix(double lat, double lng, float accuracy, long time) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(accuracy);
        loc.setTime(time);
        return loc;
    }

    private GoogleMap openMap(MainActivity activity) throws InterruptedException {
        // The map is opened through the menu, and the started intent is replayed into a new
        // VFAPMapActivity so that it gets the extras MainActivity put in.
        activity.onMenuItemSelected(0, new RoboMenuItem(R.id.action_view_map));
        Intent mapIntent = shadowOf(activity).getNextStartedActivity();
        VFAPMapActivity map = Robolectric.buildActivity(VFAPMapActivity.class, mapIntent).setup().get();
        GoogleMap googleMap = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // Markers arrive from a background query, so this waits up to 300 × 10 ms = 3 s, idling
        // the looper on each pass until at least one marker appears.
        for (int i = 0; i < 300 && googleMap.getMarkers().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return googleMap;
    }

    @Test
    public void connectedNetworkIsTaggedWithFixAndShownOnMap() throws Exception {
        VFAPNet faraway = new VFAPNet(network("AA:BB:CC:00:00:09", "FarAway", "[ESS]"));
        // FarAway is placed far from the fix used below and CafeNear close to it; both are posted
        // to the server before the app starts.
        faraway.setLocation(21.0, 105.8);
        new VFAPNetAPI(app).updateWifiInfo(faraway);
        VFAPNet cafe = new VFAPNet(network("AA:BB:CC:00:00:05", "CafeNear", "[ESS]"));
        cafe.setLocation(10.7762, 106.7010);
        new VFAPNetAPI(app).updateWifiInfo(cafe);

        MainActivity activity = startMain(network("AA:BB:CC:00:00:01", "HomeNet", "[ESS]"));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix(10.7760, 106.7009, 20, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10.7760, activity.cur_location.getLatitude(), 1e-9);

        activity.onWifiItemSelected(0);
        shadowOf(Looper.getMainLooper()).idle();
        activity.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.btnConnect).performClick();
        radioConnects("AA:BB:CC:00:00:01");
        // The update service is run by hand with the intent the connection started; it posts
        // HomeNet with the fix as its location.
        Robolectric.buildIntentService(VFAPNetAPIService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent().destroy();

        List<MarkerOptions> markers = openMap(activity).getMarkers();
        // There are two markers, HomeNet and CafeNear; FarAway, about ten degrees of latitude
        // away, is not shown.
        assertEquals(2, markers.size());
        MarkerOptions home = markers.get(0).getTitle().equals("HomeNet") ? markers.get(0) : markers.get(1);
        MarkerOptions other = markers.get(0) == home ? markers.get(1) : markers.get(0);
        assertEquals(10.7760, home.getPosition().latitude, 1e-9);
        // HomeNet is drawn with the wifi_high drawable, and the other network with an azure
        // default marker.
        assertEquals(R.drawable.wifi_high, home.getIcon().resourceId);
        assertEquals("CafeNear", other.getTitle());
        assertEquals(BitmapDescriptorFactory.HUE_AZURE, other.getIcon().hue, 0);
    }

    @Test
    public void mapWithoutFixShowsDefaultPlaceAndAsksNothing() throws Exception {
        MainActivity activity = startMain();
        GoogleMap googleMap = openMap(activity);
        // Without a fix, the camera falls back to a default place at zoom 12 and a latitude of
        // about 10.78.
        assertEquals(12.0f, googleMap.getCameraPosition().zoom, 0);
        assertEquals(10.78, googleMap.getCameraPosition().target.latitude, 0.01);
        assertEquals(0, googleMap.getMarkers().size());
    }

    @Test
    public void leavingMapWhileQueryRunsShowsNothingOnIt() throws Exception {
        // A loopback socket that never accepts gives the map a service that does not reply;
        // leaving the try block closes the socket, so the pending request ends in failure.
        try (ServerSocket silentService = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            setServiceAddress("http://" + silentService.getInetAddress().getHostAddress() + ":" + silentService.getLocalPort());
            Intent intent = new Intent(app, VFAPMapActivity.class).putExtra("loc_lat", 10.77).putExtra("loc_lng", 106.70);
            Robolectric.buildActivity(VFAPMapActivity.class, intent).setup().pause().stop().destroy();
        }
        FutureTask<Void> afterQuery = new FutureTask<Void>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this empty task finishes only
        // after any AsyncTask queued earlier with execute; the idle then delivers that task's
        // onPostExecute.
        AsyncTask.SERIAL_EXECUTOR.execute(afterQuery);
        afterQuery.get();
        shadowOf(Looper.getMainLooper()).idle();

        // The newest dialog is still a progress dialog, so the late result raised no error dialog
        // for the closed map.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void newerFixReplacesOnlyWhenAccurateEnough() throws Exception {
        MainActivity activity = startMain();
        // Cleared so that the first fix meets an empty slot and is taken as it is.
        activity.cur_location = null;
        Location first = fix(10.0, 106.0, 50, 1000);
        activity.setNewLocation(first);
        assertSame(first, activity.cur_location);

        // These cases run against the kept fix (accuracy 50 m, time 1000). A 70 m fix at 2000 is
        // newer but less accurate, so it is rejected. A 10 m fix at 500 is more accurate but
        // older, so it is also rejected. A 40 m fix at 3000 is both newer and more accurate, so it
        // replaces the kept fix.
        activity.setNewLocation(fix(11.0, 106.0, 70, 2000));
        assertEquals(10.0, activity.cur_location.getLatitude(), 0);
        activity.setNewLocation(fix(12.0, 106.0, 10, 500));
        assertEquals(10.0, activity.cur_location.getLatitude(), 0);
        activity.setNewLocation(fix(13.0, 106.0, 40, 3000));
        assertEquals(13.0, activity.cur_location.getLatitude(), 0);
    }

    @Test
    public void providerChangeIsKept() throws Exception {
        startMain();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Turning GPS off must leave the word disable under status_value in the LOC_STAT
        // preferences.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("disable", app.getSharedPreferences(MainActivity.LOC_STAT, Context.MODE_PRIVATE)
                .getString("status_value", null));
    }

    @Test
    public void aboutOpensBrowser() throws Exception {
        MainActivity activity = startMain();
        activity.onMenuItemSelected(0, new RoboMenuItem(R.id.action_about));
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals(Uri.parse("http://wifishare.example/about"), about.getData());
    }
}
