/*
 * Runs server sync work on the IntentService worker thread. For the update action, and only while
 * a network connection is active, it reads the local rows flagged for upload and posts each one
 * through VFAPNetAPI, stopping at the first failure. The rows that succeeded are then written back
 * to the database in one transaction. The outcome is kept in result and lastErrorMsg and shown as
 * a toast when the service is destroyed after the work ends.
 */
package net.zallelio.vietfimobile;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class VFAPNetAPIService extends IntentService {

    /**
     * Code of the last update call: negative for an error, positive for a server result, 0 when
     * nothing was sent; onDestroy reads it.
     */
    private int result = 0;
    private String lastErrorMsg = "";

    public VFAPNetAPIService() {
        super("VFAPNetAPIService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy runs on the main thread once the queued work is done; a zero result shows no
        // toast.
        if (result < 0) {
            Toast.makeText(this, lastErrorMsg, Toast.LENGTH_SHORT).show();
        }
        else if (result > 0) {
            Toast.makeText(this, getString(R.string.msg_updated) + " " + String.valueOf(result), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Update WiFi Information
        String Action = intent.getAction();
        // Intents without an action are dropped before any network or database work.
        if (Action == null || Action.isEmpty()) return;

        ConnectivityManager conMgr =
                (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            NetworkInfo ni = conMgr.getActiveNetworkInfo();
            // Without a connected active network no request is made, and result keeps its previous
            // value.
            if (ni != null && ni.isConnected()) {

                VFAPNetAPI api = new VFAPNetAPI(this);
                VFAPNetDB localDB = new VFAPNetDB(getApplicationContext());
                SQLiteDatabase db = localDB.getWritableDatabase();

                if (Action.equals(VFAPNetAPI.VF_ACTION_UPDATE)) {
                    Cursor cur = localDB.queryNeedUpdate(db);
                    if (cur == null) {
                        db.close();
                        localDB.close();
                        return;
                    }
                    List<VFAPNet> updatedList = new ArrayList<VFAPNet>();
                    if (cur.moveToFirst()) {
                        do {
                            VFAPNet apnet = new VFAPNet(cur);
                            // Rows are sent one at a time; a negative code ends the loop, so rows
                            // after the failing one are not sent in this run.
                            if (apnet != null) result = api.updateWifiInfo(apnet);
                            if (result < 0) {
                                break;
                            } else {
                                // setUpdated marks the object UPDATED with fresh timestamps before
                                // it is written back.
                                apnet.setUpdated();
                                updatedList.add(apnet);
                            }
                        } while (cur.moveToNext());
                    }
                    cur.close();
                    // Update updated Information onto local SQL.DB
                    if (updatedList.size() > 0) {
                        // All successful rows are written inside one transaction, so they are
                        // committed together.
                        db.beginTransaction();
                        for (int i = 0; i < updatedList.size(); i++) {
                            localDB.setVFAPNet(db, updatedList.get(i));
                        }
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                    if (result < 0) {
                        lastErrorMsg = api.getLastErrorMsg();
                        Log.d(getClass().getName(), "VF update error: " + api.getLastErrorMsg());
                    }
                    db.close();
                }
            }
        }
    }

}
