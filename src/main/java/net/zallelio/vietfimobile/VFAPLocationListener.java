/*
 * Forwards each location fix to the MainActivity passed to setMain, where setNewLocation decides
 * whether to keep it. It also records provider enable and disable events in the LOC_STAT shared
 * preferences. Until setMain is called, every callback does nothing.
 */
package net.zallelio.vietfimobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class VFAPLocationListener implements LocationListener {

    /**
     * Set by MainActivity.onCreate right after construction.
     */
    MainActivity mainactivity;

    public void setMain(MainActivity m) {
         mainactivity = m;
    }

    @Override
    public void onLocationChanged(Location loc) {

        if (mainactivity!=null){
            mainactivity.setNewLocation(loc);
        }
    }



    @Override
    public void onProviderDisabled(String provider)
    {
        if (mainactivity!=null) {
            // Both events write the same two keys, so the file keeps only the latest provider
            // change; commit writes before returning.
            SharedPreferences p = mainactivity.getSharedPreferences(MainActivity.LOC_STAT, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = p.edit();
            editor.putString("status_name", provider);
            editor.putString("status_value", "disable");
            editor.commit();
        }
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        if (mainactivity!=null) {
            SharedPreferences p = mainactivity.getSharedPreferences(MainActivity.LOC_STAT, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = p.edit();
            editor.putString("status_name", provider);
            editor.putString("status_value", "enable");
            editor.commit();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {}

}
