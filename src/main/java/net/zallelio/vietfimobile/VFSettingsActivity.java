/*
 * Shows the preference screen from R.xml.preferences; PreferenceActivity stores edits in the
 * default shared preferences, where the tests also write the service address.
 */
package net.zallelio.vietfimobile;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Holds the address of the web service (VFAPNetAPI.PREF_SERVICE_URI).
 */
public class VFSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
