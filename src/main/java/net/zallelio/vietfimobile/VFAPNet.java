/*
 * Holds one WiFi access point's identity, security capabilities, key, location and sync state, and
 * maps it both to a local SQLite row and to a server form post. Objects are built from a scan
 * result, a database cursor, a server query record, or a copy of another object. Two string state
 * fields run side by side: ConnectStat follows connection attempts, and UpdateStat tracks whether
 * the key was scanned, changed locally, updated from the server or deleted there. NeedSave,
 * LocalSave and the two timestamps tell callers when to write the row and when to ask the server
 * again. getDBValues and getNameValues read the same fields, one for storage and one for upload.
 */
package net.zallelio.vietfimobile;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// This object contains information of a WiFi Network

public class VFAPNet implements BaseColumns {

    /**
     * Column names shared by getDBValues, the cursor constructor and updateFromDB, so writes and
     * reads use the same names.
     */
    public static final String TABLE_NAME = "vfapnet";
    public static final String COLUMN_NAME_AP_MAC = "ap_mac";
    public static final String COLUMN_NAME_SSID = "ssid";
    public static final String COLUMN_NAME_FREQ = "freq";
    public static final String COLUMN_NAME_CAPA = "capa";
    public static final String COLUMN_NAME_PSK = "psk";
    public static final String COLUMN_NAME_LOCATION = "ap_location";
    public static final String COLUMN_NAME_SHARABLE = "sharable";
    public static final String COLUMN_NAME_LAST_UPDATE = "last_update";
    public static final String COLUMN_NAME_AUTH_TYPE = "auth_type";
    public static final String COLUMN_NAME_CONN_STAT = "conn_stat";
    public static final String COLUMN_NAME_UPDATE_STAT = "update_stat";

    /**
     * Field names for the form post built by getNameValues and for the JSON records parsed by
     * VFAPNetAPI; some share a string with a column name, such as ssid.
     */
    public static final String KEY_BSSID = "bssid";
    public static final String KEY_SSID = "ssid";
    public static final String KEY_CAPA = "capa";
    public static final String KEY_FREQ = "freq";
    public static final String KEY_PSK = "psk_str";
    public static final String KEY_INT_MAC = "interface";
    public static final String KEY_LOCATION = "ap_location";
    public static final String KEY_AUTH_TYPE = "authtype";
    public static final String KEY_CONN_STAT = "connstat";
    public static final String KEY_SERVER_STAT = "serverstat";

    /**
     * Values of AuthenType, chosen from capa by DetectAuthen or taken from the database or server;
     * isSupported accepts only OPEN and PSK.
     */
    public static final String AUTH_UNKNOWN = "UNKN";
    public static final String AUTH_OPEN = "OPEN";
    public static final String AUTH_PSK = "PSK";
    public static final String AUTH_EAP = "EAP";

    /**
     * Values of ConnectStat: NEW after a scan or a local key change, UNKNOWN for server-built
     * objects, and the others set by the connect setters below.
     */
    public static final String CONN_NEW = "NEW";
    public static final String CONN_CONNECTING = "CONNECTING";
    public static final String CONN_AUTH_OK = "AUTH_OK";
    public static final String CONN_AUTH_FAIL = "AUTH_FAIL";
    public static final String CONN_OK = "OK";
    public static final String CONN_FAIL = "FAIL";
    public static final String CONN_UNKNOWN = "UNKNOWN";

    /**
     * Values of UpdateStat: SCANNED at creation, CHANGED while a local key edit awaits upload,
     * UPDATED once server data is applied, DELETED when the server reports the key removed.
     */
    public static final String UPDATE_SCANNED = "SCANNED";
    public static final String UPDATE_CHANGED = "CHANGED";
    public static final String UPDATE_DELETED = "DELETED";
    public static final String UPDATE_UPDATED = "UPDATED";

    // Lifetime of local DB data
    public static final long LOCAL_LIFETIME = 60*60*1000; // Local data updated every 1 hour
    public static final long QUERY_LIFETIME = 5*60*1000; // Local data updated every 5 mins by query from network

    // Last server update time and last server query time
    private long lastUpdated = 0;
    private long lastQuery = 0;

    // Is this network saved in local database?
    private boolean LocalSave;
    /**
     * Database row _ID, set by updateFromDB; stays -1 for objects never read from the database.
     */
    private long LocalId = -1;
    /**
     * True when fields changed that the local row does not hold yet; setSaved clears it.
     */
    private boolean NeedSave;
    /**
     * Stored as 1 or 0 in the sharable column; isNeedUpdate reports uploads only for sharable
     * entries.
     */
    private boolean Sharable;
    private String AuthenType;
    private String ConnectStat;
    private String UpdateStat;

    private final String SSID;
    private final String APMac;
    private final int freq;
    /**
     * Signal strength in dBm from the scan; it has no column, so objects read from the database
     * report 0.
     */
    private int level = 0;
    private final String capa;
    private String PSK_STR;

    // Interface only used by Android App, not exists in local DB
    private String intMac;
    private String location;

    // Create object based on info from local Database
    public VFAPNet(Cursor cur) {
        // A null cursor leaves the remaining fields at their defaults, with AuthenType,
        // ConnectStat and UpdateStat null.
        if (cur == null) {
            this.APMac = null;
            this.SSID = null;
            this.capa = null;
            this.freq = 0;
        }
        else {
            this.APMac = cur.getString(cur.getColumnIndex(COLUMN_NAME_AP_MAC));
            this.SSID = cur.getString(cur.getColumnIndex(COLUMN_NAME_SSID));
            this.freq = cur.getInt(cur.getColumnIndex(COLUMN_NAME_FREQ));
            this.capa = cur.getString(cur.getColumnIndex(COLUMN_NAME_CAPA));
            this.location = cur.getString(cur.getColumnIndex(COLUMN_NAME_LOCATION));
            // AuthenType must be set before updateFromDB, which reads it to decide whether to load
            // the key; since APMac and SSID come from the same row, its match check passes.
            this.AuthenType = cur.getString(cur.getColumnIndex(COLUMN_NAME_AUTH_TYPE));
            // Get the rest for DB cursor
            updateFromDB(cur);
        }
    }

    // Create Object based on info from Android ScanList
    public VFAPNet(ScanResult ap) {
        // The BSSID is reduced to lowercase hex digits and the SSID stripped of enclosing quotes,
        // so scan entries match rows and server records keyed the same way.
        this.APMac = buildAPMac(ap.BSSID);
        this.SSID = buildSSID(ap.SSID);
        this.freq = ap.frequency;
        this.capa = ap.capabilities;
        this.level = ap.level;
        this.PSK_STR = null;
        this.location = null;
        // Must run after capa is assigned, since DetectAuthen reads it.
        this.AuthenType = DetectAuthen();
        this.ConnectStat = CONN_NEW;
        this.UpdateStat = UPDATE_SCANNED;
        // Only open networks start as sharable; keyed ones become sharable through setSharable or
        // a server-supplied key.
        if (this.AuthenType.equals(AUTH_OPEN)) {
            this.Sharable = true;
        }
        else this.Sharable = false;
        this.LocalSave = false;
        this.NeedSave = false;
        this.lastUpdated = 0;
        this.lastQuery = 0;
    }

    // Copy constructor
    public VFAPNet(VFAPNet apnet) {
        this.APMac = apnet.APMac;
        this.SSID = apnet.SSID;
        this.PSK_STR = apnet.PSK_STR;
        this.capa = apnet.capa;
        this.intMac = apnet.intMac;
        this.freq = apnet.freq;
        this.level = apnet.level;
        this.location = apnet.location;
        this.lastUpdated = apnet.lastUpdated;
        this.lastQuery = apnet.lastQuery;
        this.LocalSave = apnet.LocalSave;
        this.NeedSave = apnet.NeedSave;
        this.LocalId = apnet.LocalId;
        this.Sharable = apnet.Sharable;
        this.AuthenType = apnet.AuthenType;
        this.ConnectStat = apnet.ConnectStat;
        this.UpdateStat = apnet.UpdateStat;
    }

    // Create Object based on server query information
    public VFAPNet(VFAPQueryInfo queryInfo) {
        // With capa empty, isReadyConnect can be true here only for an OPEN type; NeedSave starts
        // true because no local row holds this data yet.
        this.APMac = queryInfo.getBSSID();
        this.SSID = queryInfo.getSSID();
        this.PSK_STR = queryInfo.getPSK();
        this.capa = "";     // Server infomration not contains Security Capa.
        this.intMac = "";   // Interface Mac not use info from server
        this.freq = 0;
        this.location = queryInfo.getLocation();
        this.lastUpdated = System.currentTimeMillis();
        this.LocalSave = false;
        this.NeedSave = true;
        this.Sharable = true;
        this.AuthenType = queryInfo.getAuthenType();
        this.ConnectStat = CONN_UNKNOWN;
        this.UpdateStat = UPDATE_UPDATED;
    }

    /**
     * Copies stored state from a row, but only when that row's AP MAC and SSID equal this
     * object's; any other row, or a null cursor, changes nothing. The key is loaded only for PSK
     * networks whose psk column is non-null, so otherwise PSK_STR keeps its value. Afterwards the
     * object counts as saved and clean, and null state columns fall back to SCANNED and NEW.
     */
    public void updateFromDB(Cursor cur) {
        if (cur != null &&
                this.APMac.equals(cur.getString(cur.getColumnIndex(COLUMN_NAME_AP_MAC))) &&
                this.SSID.equals(cur.getString(cur.getColumnIndex(COLUMN_NAME_SSID)))) {
            if (AuthenType.equals(AUTH_PSK) && !cur.isNull(cur.getColumnIndex(COLUMN_NAME_PSK))) {
                this.PSK_STR = cur.getString(cur.getColumnIndex(COLUMN_NAME_PSK));
            }
            this.lastUpdated = cur.getLong(cur.getColumnIndex(COLUMN_NAME_LAST_UPDATE));
            int iSharable = cur.getInt(cur.getColumnIndex(COLUMN_NAME_SHARABLE));
            this.Sharable = (iSharable != 0);
            this.LocalSave = true;
            this.NeedSave = false;
            this.LocalId = cur.getLong(cur.getColumnIndex(_ID));
            this.location = cur.getString(cur.getColumnIndex(COLUMN_NAME_LOCATION));
            this.UpdateStat = cur.getString(cur.getColumnIndex(COLUMN_NAME_UPDATE_STAT));
            if (UpdateStat == null)
                UpdateStat = UPDATE_SCANNED;
            this.ConnectStat = cur.getString(cur.getColumnIndex(COLUMN_NAME_CONN_STAT));
            if (ConnectStat == null)
                ConnectStat = CONN_NEW;
        }
    }

    /**
     * With full false, the AP MAC and SSID columns are left out, so these values do not write the
     * key columns. The psk column is put only for a PSK network that has a key; otherwise it is
     * absent, and an update with these values leaves the stored key as it is.
     */
    public ContentValues getDBValues(boolean full) {
        ContentValues values = new ContentValues();
        if (full) {
            values.put(COLUMN_NAME_AP_MAC, APMac);
            values.put(COLUMN_NAME_SSID, SSID);
        }
        values.put(COLUMN_NAME_CAPA, capa);
        values.put(COLUMN_NAME_FREQ, freq);
        if (PSK_STR != null && AuthenType.equals(AUTH_PSK)) {
            values.put(COLUMN_NAME_PSK, PSK_STR);
        }
        values.put(COLUMN_NAME_LOCATION, location);
        values.put(COLUMN_NAME_SHARABLE, Sharable ? 1 : 0);
        values.put(COLUMN_NAME_LAST_UPDATE, lastUpdated);
        values.put(COLUMN_NAME_AUTH_TYPE, AuthenType);
        values.put(COLUMN_NAME_CONN_STAT, ConnectStat);
        values.put(COLUMN_NAME_UPDATE_STAT, UpdateStat);
        return values;
    }

    /**
     * A psk_str field is always sent: the key for a non-open network that has one, otherwise an
     * empty string. The interface and location fields are added only when non-null; a server-built
     * object carries an empty interface value, which is sent.
     */
    public List<NameValuePair> getNameValues(boolean full) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair(KEY_BSSID, APMac));
        nameValuePairs.add(new BasicNameValuePair(KEY_SSID, SSID));
        nameValuePairs.add(new BasicNameValuePair(KEY_CAPA, capa));
        nameValuePairs.add(new BasicNameValuePair(KEY_FREQ, String.valueOf(freq)));
        if (PSK_STR != null && !isOpenAuthen()) {
            nameValuePairs.add(new BasicNameValuePair(KEY_PSK, this.PSK_STR));
        } else {
            // Send an empty PSK value
            nameValuePairs.add(new BasicNameValuePair(KEY_PSK, ""));
        }
        nameValuePairs.add(new BasicNameValuePair(KEY_AUTH_TYPE, this.AuthenType));
        nameValuePairs.add(new BasicNameValuePair(KEY_CONN_STAT, this.ConnectStat));
        if (intMac != null)
            nameValuePairs.add(new BasicNameValuePair(KEY_INT_MAC, intMac));
        if (location != null) {
            nameValuePairs.add(new BasicNameValuePair(KEY_LOCATION, location));
        }
        return nameValuePairs;
    }

    /**
     * Checks the capability text in a fixed order, so text with both PSK and EAP counts as PSK.
     * For example [WPA2-PSK-CCMP][ESS] gives PSK, [WPA2-EAP-CCMP][ESS] gives EAP, a WPA entry with
     * neither gives UNKN, and [ESS] gives OPEN. WEP networks are grouped with PSK.
     */
    private String DetectAuthen() {
        if (capa.contains("PSK") || capa.contains("WEP")) {
            return AUTH_PSK;
        }
        else if (capa.contains("EAP")) {
            return AUTH_EAP;
        }
        else if (capa.contains("WPA")) {
            return AUTH_UNKNOWN; // this type is not supported yet
        }
        else return AUTH_OPEN;
    }

    public String getAPMac() {
        return this.APMac;
    }

    public String getSSID() {
        return this.SSID;
    }

    public String getCapa() {
        return this.capa;
    }

    public int getFreq() {
        return this.freq;
    }

    public int getLevel() { return this.level; }

    public String getPSK() {
        return this.PSK_STR;
    }

    public void setInterfaceMac(final String mac) {
        this.intMac = buildAPMac(mac);
    }

    public String getInterfaceMac() {
        return this.intMac;
    }

    public String toString() {
        return "[" + this.SSID + "] " + this.level + "dBm";
    }

    /**
     * Removes one pair of enclosing double quotes, so "Home" becomes Home; null or a string of
     * just two quotes comes back unchanged because of the null and length checks.
     */
    public static String buildSSID(final String ssid) {
        if (ssid != null &&
                ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 2) {
            return ssid.substring(1, ssid.length() - 1);
        }
        else return ssid;
    }

    /**
     * Lowercases, trims and drops every character outside 0-9 and a-f, so AA:BB:CC:00:11:22
     * becomes aabbcc001122; setInterfaceMac uses the same form.
     */
    public static String buildAPMac(final String BSSID) {
        return BSSID.toLowerCase().trim().replaceAll("[^a-f0-9]", "");
    }

    public void setPSK(final String psk) {
        setPSK(psk, null);
    }

    /**
     * A non-empty serverStat means the key came from the server: the entry becomes sharable,
     * lastUpdated is stamped, DELETED is copied, SCANNED is raised to UPDATED while CHANGED or
     * UPDATED are kept, and NeedSave is set. Otherwise it is a local edit: only a different or
     * first key moves UpdateStat to CHANGED (DELETED is kept) and resets ConnectStat to NEW. For
     * example, a SCANNED entry given abc12345 locally ends CHANGED and NEW. Both paths store the
     * new key.
     */
    public void setPSK(final String psk, final String serverStat) {
        if (serverStat != null && !serverStat.isEmpty()) {
            // Received PSK information from server
            this.Sharable = true;
            this.lastUpdated = System.currentTimeMillis();
            if (serverStat.equals(UPDATE_DELETED)) {
                // PSK was deleted on server
                this.UpdateStat = UPDATE_DELETED;
            }
            else {
                // If update PSK from server
                if (this.UpdateStat.equals(UPDATE_SCANNED))
                    // For Upgrade local password from servers
                    this.UpdateStat = UPDATE_UPDATED;
            }
            this.NeedSave = true;
        }
        else {
            // Update PSK from local User change
            if (this.PSK_STR == null || !this.PSK_STR.equals(psk)) {
                // PSK is changed, keep the DELETED state
                if (!this.UpdateStat.equals(UPDATE_DELETED))
                    this.UpdateStat = UPDATE_CHANGED;
                this.ConnectStat = CONN_NEW;
            }
        }
        this.PSK_STR = psk;
    }

    public void setConnecting() {
        this.ConnectStat = CONN_CONNECTING;
    }

    public void setLocation(final String loc) {
        this.location = loc;
    }

    public void setLocation(double latitude, double longitude) {
        this.location = buildLocation(latitude, longitude);
        Log.d("VFAPNet", "Set location to: " + location);
    }

    public static String buildLocation(double latitude, double longitude) {
        // Writes longitude first: latitude 21.03 and longitude 105.85 give POINT(105.85 21.03);
        // the two parsers below rely on this layout.
        return "POINT(" + longitude + " " + latitude +")";
    }

    public double getLocationLng() {
        return getLocationLng(this.location);
    }

    public double getLocationLat() {
        return getLocationLat(this.location);
    }

    /**
     * Reads the text between '(' and the first space, so POINT(105.85 21.03) yields 105.85; null
     * or empty input gives 0.
     */
    public static double getLocationLng(final String location) {
        if (location != null && !location.isEmpty()) {
            int idx_s = location.indexOf('(');
            int idx_e = location.indexOf(' ');
            return Double.parseDouble(location.substring(idx_s + 1, idx_e));
        }
        else return 0;
    }

    /**
     * Reads the text between the first space and ')', so POINT(105.85 21.03) yields 21.03; null or
     * empty input gives 0.
     */
    public static double getLocationLat(final String location_str) {
        if (location_str != null && !location_str.isEmpty()) {
            int idx_s = location_str.indexOf(' ');
            int idx_e = location_str.indexOf(')');
            return Double.parseDouble(location_str.substring(idx_s + 1, idx_e));
        }
        else return 0;
    }

    public boolean isConnecting() {
        return ConnectStat.equals(CONN_CONNECTING);
    }

    public void setConnectFail() { ConnectStat = CONN_FAIL; }

    public boolean isConnectFail() { return ConnectStat.equals(CONN_FAIL); }

    /**
     * A success records AUTH_OK and asks for a save. A failure turns UPDATED into CHANGED only
     * when the entry is not already in AUTH_FAIL, so an UPDATED entry that fails twice becomes
     * CHANGED on the first call and is not touched again on the second.
     */
    public void setAuthOK(boolean status) {
        if (status) {
            this.ConnectStat = CONN_AUTH_OK;
            this.NeedSave = true;
        }
        else {
            if (this.UpdateStat.equals(UPDATE_UPDATED) &&
                    !this.ConnectStat.equals(CONN_AUTH_FAIL)) {
                // upgrade UpdateStat=UPDATED to CHANGED if first time Auth Fail
                this.UpdateStat = UPDATE_CHANGED;
            }
            this.ConnectStat = CONN_AUTH_FAIL;
        }
    }

    /**
     * A null interface MAC keeps the stored one; a non-null one is normalized through buildAPMac.
     */
    public void setConnectOK(String iMac) {
        ConnectStat = CONN_OK;
        if (iMac != null)
            setInterfaceMac(iMac);
        this.NeedSave = true;
    }

    // Check if this object is not saved in local database
    public boolean isNeedSave() { return this.NeedSave; }

    /**
     * True only for sharable entries whose key was changed locally; SCANNED, UPDATED and DELETED
     * entries never qualify.
     */
    public boolean isNeedUpdate() {
        return (this.Sharable && this.UpdateStat.equals(UPDATE_CHANGED));
    }

    // check if Local data is updated, and need to call server query/update
    public boolean isNeedServerQuery() {
        // if not LocalSave, do query more frequently
        return ((!this.LocalSave && this.lastQuery < System.currentTimeMillis() - QUERY_LIFETIME) ||
                this.lastUpdated < System.currentTimeMillis() - LOCAL_LIFETIME);
    }

    public boolean isSupported() {
        return (AuthenType.equals(AUTH_OPEN) || AuthenType.equals(AUTH_PSK));
    }

    /**
     * && binds tighter than ||, so an OPEN network is ready at once. A PSK network needs a key and
     * either WEP in capa with a key of exactly 5, 10, 13, 26 or 58 characters, or WPA in capa with
     * at least 8 characters. For example, a WPA2 entry with key abc1234 (7 characters) is not
     * ready, but abc12345 is. EAP and UNKN are never ready.
     */
    public boolean isReadyConnect() {
        return (AuthenType.equals(AUTH_OPEN) ||
                AuthenType.equals(AUTH_PSK) &&
                this.PSK_STR != null &&
                ((capa.contains("WEP") &&
                        (this.PSK_STR.length() == 5 ||
                        this.PSK_STR.length() == 13 ||
                        this.PSK_STR.length() == 10 ||
                        this.PSK_STR.length() == 26 ||
                        this.PSK_STR.length() == 58)) ||
                (capa.contains("WPA") && this.PSK_STR.length() >= 8))
                );
    }

    // return the last time this AP object updated on server
    public long getLastUpdate() {
        return this.lastUpdated;
    }

    // Set server query time to now
    public void setDoQueried() { this.lastQuery = System.currentTimeMillis(); }

    // set update Time and server query time to now
    public void setUpdated() {
        // lastQuery takes the same instant, so both age checks in isNeedServerQuery read as fresh.
        this.lastUpdated = System.currentTimeMillis();
        this.lastQuery = this.lastUpdated;
        this.UpdateStat = UPDATE_UPDATED;
        this.NeedSave = true;
    }

    /**
     * Called after the row is written; isNeedSave then reports false until a setter sets NeedSave
     * again.
     */
    public void setSaved() {
        this.LocalSave = true;
        this.NeedSave = false;
    }

    public boolean isOpenAuthen() {
        return this.AuthenType.equals(AUTH_OPEN);
    }

    /**
     * True for every connection state but AUTH_FAIL, including NEW and UNKNOWN.
     */
    public boolean isAuthOK() {
        return !this.ConnectStat.equals(CONN_AUTH_FAIL);
    }

    // Can this AP Network be shared with others?
    public boolean isSharable() {
        return this.Sharable;
    }

    public void setSharable() { this.Sharable = true; }

    // Return AP database ID if existing on local database
    public long getLocalId() {
        return this.LocalId;
    }

    public String getAuthenType() {
        return this.AuthenType;
    }

}
