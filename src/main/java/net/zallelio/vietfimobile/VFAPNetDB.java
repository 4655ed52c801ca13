/*
 * Creates and opens the local SQLite file that holds one row per VFAPNet, and gives callers the
 * queries they need on it. queryByAPMac finds a network's saved row, queryNeedUpdate picks the
 * rows waiting to be shared, and setVFAPNet inserts or updates a row from a VFAPNet. Each of these
 * takes an open database from the caller, who also closes the helper afterwards.
 */
package net.zallelio.vietfimobile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local store of the networks the app has learned, one row per access point (VFAPNet's table).
 */
public class VFAPNetDB extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "vfapnet.db";
    /**
     * Raising this makes onUpgrade run on existing installs, which drops every saved row.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * ap_mac has no UNIQUE constraint, so the table itself does not stop two rows for one access
     * point; the adapter reads only the first row it finds.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + VFAPNet.TABLE_NAME + " (" +
                    VFAPNet._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    VFAPNet.COLUMN_NAME_AP_MAC + " TEXT NOT NULL," +
                    VFAPNet.COLUMN_NAME_SSID + " TEXT," +
                    VFAPNet.COLUMN_NAME_FREQ + " INTEGER," +
                    VFAPNet.COLUMN_NAME_CAPA + " TEXT," +
                    VFAPNet.COLUMN_NAME_PSK + " TEXT," +
                    VFAPNet.COLUMN_NAME_LOCATION + " TEXT," +
                    VFAPNet.COLUMN_NAME_SHARABLE + " INTEGER," +
                    VFAPNet.COLUMN_NAME_LAST_UPDATE + " INTEGER," +
                    VFAPNet.COLUMN_NAME_AUTH_TYPE + " TEXT," +
                    VFAPNet.COLUMN_NAME_CONN_STAT + " TEXT," +
                    VFAPNet.COLUMN_NAME_UPDATE_STAT + " TEXT)";

    public VFAPNetDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + VFAPNet.TABLE_NAME);
        onCreate(db);
    }

    // The rows that VFAPNet.isNeedUpdate selects: sharable and changed locally
    public Cursor queryNeedUpdate(SQLiteDatabase db) {
        // SHARABLE is stored as an integer, so any nonzero value counts as sharable; the status is
        // bound as an argument rather than pasted into the SQL.
        return db.query(VFAPNet.TABLE_NAME, null,
                VFAPNet.COLUMN_NAME_SHARABLE + " <> 0 AND " + VFAPNet.COLUMN_NAME_UPDATE_STAT + " = ?",
                new String[] {VFAPNet.UPDATE_CHANGED}, null, null, null);
    }

    public Cursor queryByAPMac(SQLiteDatabase db, String apMac) {
        return db.query(VFAPNet.TABLE_NAME, null, VFAPNet.COLUMN_NAME_AP_MAC + " = ?",
                new String[] {apMac}, null, null, null);
    }

    /**
     * A network not saved yet is inserted and read back, which gives it its row id; a saved one is
     * updated by its id. Either way it is marked saved.
     */
    public void setVFAPNet(SQLiteDatabase db, VFAPNet apnet) {
        if (apnet.getLocalId() < 0) {
            long id = db.insert(VFAPNet.TABLE_NAME, null, apnet.getDBValues(true));
            // Reading the new row back lets updateFromDB pick up the _id that AUTOINCREMENT
            // assigned, so the next save of this object takes the update branch.
            Cursor cur = db.query(VFAPNet.TABLE_NAME, null, VFAPNet._ID + " = ?",
                    new String[] {String.valueOf(id)}, null, null, null);
            if (cur.moveToFirst()) {
                apnet.updateFromDB(cur);
            }
            cur.close();
        } else {
            db.update(VFAPNet.TABLE_NAME, apnet.getDBValues(false), VFAPNet._ID + " = ?",
                    new String[] {String.valueOf(apnet.getLocalId())});
            apnet.setSaved();
        }
    }
}
