/*
 * Unpacks the location and access point list that MainActivity puts in its map intent into public
 * fields that VFAPMapFragment reads.
 */
package net.zallelio.vietfimobile;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashSet;

public class VFAPMapActivity extends Activity {

      public LatLng init_loc  = null;

      public HashSet<String> scanBSSID = null;

      @Override
      protected void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);

            setContentView(R.layout.frag_map);

            double lng = getIntent().getDoubleExtra("loc_lng",0);
            double lat = getIntent().getDoubleExtra("loc_lat",0);

            // Extras default to 0, so a location counts only when either coordinate exceeds 0.1
            // degrees in magnitude. For example, lat 0.05 with lng 0.2 is kept, while absent
            // extras leave init_loc null.
            if (Math.abs(lng)>0.1 || Math.abs(lat)>0.1) {
                 init_loc = new LatLng(lat,lng);
                 Log.d("APMapActivity", "init with location: "+init_loc.toString());
            }

          String[] apList = getIntent().getStringArrayExtra("ap_list");

          if (apList != null) {
              // The set is built only when the list is present and gives quick BSSID lookups when
              // choosing marker icons.
              scanBSSID = new HashSet<String>();
              for (String s:apList) {
                  scanBSSID.add(s);
              }
          }
      }

}
