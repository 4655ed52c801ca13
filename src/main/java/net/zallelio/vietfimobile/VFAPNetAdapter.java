/*
 * Keeps the displayed Wi-Fi rows in step with scans and with the local database. setScanResults
 * rebuilds the rows from a scan, reusing row objects already listed and loading saved state for
 * new ones, while saveToLocal writes back only the rows flagged as changed. getItemById,
 * isCurrentActiveWifi and APtoArray all work on the buildAPMac form of a BSSID, which is the key
 * every row is stored and compared under.
 */
package net.zallelio.vietfimobile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ArrayAdapter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The list of networks around the phone, one VFAPNet per access point, shown by their toString.
 */
public class VFAPNetAdapter extends ArrayAdapter<VFAPNet> {

    public VFAPNetAdapter(Context context, int resource, int dropDownResource) {
        super(context, resource);
        setDropDownViewResource(dropDownResource);
    }

    // The listed network with this AP MAC (VFAPNet.buildAPMac form), or null
    public VFAPNet getItemById(String apMac) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getAPMac().equals(apMac)) {
                return getItem(i);
            }
        }
        return null;
    }

    /**
     * The scan results become the rows. An access point already listed keeps its object; a new
     * one gets its key and states back from the local database when it was saved there.
     */
    public void setScanResults(List<ScanResult> results) {
        // LinkedHashMap keeps rows in scan order and, with the containsKey check, lets only the
        // first result per access point through, so two results with the same BSSID give one row.
        Map<String, VFAPNet> rows = new LinkedHashMap<String, VFAPNet>();
        VFAPNetDB localDB = new VFAPNetDB(getContext());
        SQLiteDatabase db = localDB.getReadableDatabase();
        for (ScanResult sr : results) {
            String apMac = VFAPNet.buildAPMac(sr.BSSID);
            if (rows.containsKey(apMac)) continue;
            // An already listed row is reused as it is, so its in-memory state and any reference
            // to it kept outside the adapter survive a rescan; its fields are not refreshed from
            // the new result.
            VFAPNet apnet = getItemById(apMac);
            if (apnet == null) {
                apnet = new VFAPNet(sr);
                Cursor cur = localDB.queryByAPMac(db, apMac);
                // With no saved row the network stays as built from the scan result; if several
                // rows share the AP MAC, only the first is read.
                if (cur.moveToFirst()) {
                    apnet.updateFromDB(cur);
                }
                cur.close();
            }
            rows.put(apMac, apnet);
        }
        localDB.close();
        // Auto-notify is turned off so clear and addAll do not each redraw the list; the single
        // notifyDataSetChanged afterwards draws the final rows and turns auto-notify back on.
        setNotifyOnChange(false);
        clear();
        addAll(rows.values());
        notifyDataSetChanged();
    }

    // Writes the listed networks that changed since they were last saved
    public void saveToLocal() {
        VFAPNetDB localDB = new VFAPNetDB(getContext());
        SQLiteDatabase db = localDB.getWritableDatabase();
        // One transaction around all the writes means they reach the file in a single commit when
        // endTransaction runs after setTransactionSuccessful.
        db.beginTransaction();
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).isNeedSave()) {
                localDB.setVFAPNet(db, getItem(i));
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        localDB.close();
    }

    // Is the phone connected to this AP MAC now?
    public boolean isCurrentActiveWifi(String apMac) {
        WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // getBSSID is null while the phone is not associated; both sides are compared in
        // buildAPMac form.
        return info != null && info.getBSSID() != null && apMac != null
                && VFAPNet.buildAPMac(info.getBSSID()).equals(apMac);
    }

    public String[] APtoArray() {
        String[] apList = new String[getCount()];
        for (int i = 0; i < getCount(); i++) {
            apList[i] = getItem(i).getAPMac();
        }
        return apList;
    }
}
