/*
 * Map fragment that, the first time a map is available, centers on the hosting VFAPMapActivity's
 * init_loc at zoom 18, or on a fixed default position at zoom 12. Only when init_loc exists does
 * it start QueryWifiInRectTask, which asks VFAPNetAPI for access points around that point on a
 * background thread and turns each result with a location into a marker. The progress dialog pd
 * and the task are shared between setup, the task and onDestroy. Markers whose BSSID is in the
 * activity's scanned set get the Wi-Fi icon, and the rest get an azure default marker.
 */
package net.zallelio.vietfimobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class VFAPMapFragment extends MapFragment implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        GoogleMap.OnCameraChangeListener{

    /**
     * Camera target used when the activity received no usable location.
     */
    private static final LatLng POS_HCM = new LatLng(10.780389248624674,106.65954619646072);

    private VFAPMapActivity mapactivity;

    private GoogleMap mMap;

    private ProgressDialog pd = null;

    /**
     * Kept so onDestroy can cancel a query that is still running.
     */
    private QueryWifiInRectTask task = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment reads init_loc and scanBSSID from its host, so any other host is rejected
        // with ClassCastException at attach time.
        if (activity instanceof VFAPMapActivity) {
            mapactivity = (VFAPMapActivity) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement VFAPMapActivity");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but setup acts only while mMap is still null, so the query starts
        // at most once per fragment instance.
        setUpMapIfNeeded();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The query's result must not reach a destroyed activity.
        if (task != null) task.cancel(true);
        super.onDestroy();
    }

    private void
    setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the MapFragment.
            mMap = getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
                mMap.setIndoorEnabled(true);

                if (mapactivity.init_loc==null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(POS_HCM, 12.0f));
                } else {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapactivity.init_loc, 18.0f));
                    // The dialog stays up until onPostExecute dismisses it.
                    pd = new ProgressDialog(mapactivity);
                    pd.setIndeterminate(true);
                    pd.setMessage(getString(R.string.msg_gettingdata));
                    pd.show();
                    task = new QueryWifiInRectTask();
                    task.execute(mapactivity.init_loc);
                }


            }
        }
    }



    @Override
    public void onConnected(Bundle connectionHint) {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Shows the failure's text in an alert; the connect and disconnect callbacks do nothing.
        new AlertDialog.Builder(mapactivity)
                .setTitle("Error")
                .setMessage(result.toString())
                .show();

    }


    /**
     * Takes a LatLng and returns the query results, or null on failure, keeping the API's error
     * message for the dialog.
     */
    private class QueryWifiInRectTask extends AsyncTask<LatLng, Void, List<VFAPQueryInfo>> {

        private String  errorMsg = null;

        @Override
        protected ArrayList<VFAPQueryInfo> doInBackground(LatLng...  location)  {

            VFAPNetAPI query = new VFAPNetAPI(mapactivity);

            // Only the first LatLng is used; accuracy 0 is not sent.
            ArrayList<VFAPQueryInfo> resultList = query.queryWifiInfo(null,
                    VFAPNet.buildLocation(location[0].latitude, location[0].longitude), 0.0f);

            // The message is read right after the query so onPostExecute can show it when the list
            // is null.
            errorMsg = query.getLastErrorMsg();

            return resultList;
        }

        @Override
        protected void onPostExecute(final List<VFAPQueryInfo> resultList) {

            // Clearing pd after dismissing leaves no stale dialog reference behind.
            if (pd!=null) {  pd.dismiss(); pd = null; }

            if (resultList == null) {
                Log.i("MapFragment", "Error: " + errorMsg);
                new AlertDialog.Builder(mapactivity)
                        .setTitle("Error")
                        .setMessage(errorMsg)
                        .show();

            } else {

                for (VFAPQueryInfo info:resultList) {

                    // Results without a stored location are skipped, since a marker needs
                    // coordinates.
                    if (info.getLocation()!=null) {

                        Log.d("MapFragment", "Adding Marker "+info.getBSSID()+ " with location: "+ info.getLocation());
                        mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(VFAPNet.getLocationLat(info.getLocation()), VFAPNet.getLocationLng(info.getLocation())))
                                .title(info.getSSID())
                                     .flat(true)
                                    .icon(mapactivity.scanBSSID!=null && mapactivity.scanBSSID.contains(info.getBSSID())? BitmapDescriptorFactory.fromResource(R.drawable.wifi_high) :
                                             BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
                    }

                }

            }

        }


    }


    @Override
    public void onCameraChange(CameraPosition newPosition) {
    }
}
