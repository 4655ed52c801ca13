/*
 * Holds one access point record returned by the web service. BSSID and SSID are fixed at
 * construction, and the other fields are filled through setters. WifiChangeReceiver matches a
 * record to a listed row by getBSSID and copies its key, server status and location across.
 */
package net.zallelio.vietfimobile;

// One access point record as the web service returns it

public class VFAPQueryInfo {

    private final String BSSID;
    private final String SSID;
    /**
     * Starts as AUTH_UNKNOWN, so isOpenAuthen is false until an auth type is set; because the
     * constant is on the left, a null type also gives false.
     */
    private String AuthenType = VFAPNet.AUTH_UNKNOWN;
    private String PSK_STR = null;
    private String location = null;
    private String serverStat = null;
    private int changeRate = 0;

    public VFAPQueryInfo(String bssid, String ssid) {
        this.BSSID = bssid;
        this.SSID = ssid;
    }

    public String getBSSID() { return this.BSSID; }

    public String getSSID() { return this.SSID; }

    public String getAuthenType() { return this.AuthenType; }

    public void setAuthenType(String authenType) { this.AuthenType = authenType; }

    public boolean isOpenAuthen() { return VFAPNet.AUTH_OPEN.equals(this.AuthenType); }

    public String getPSK() { return this.PSK_STR; }

    public void setPSK(String psk) { this.PSK_STR = psk; }

    public String getLocation() { return this.location; }

    public void setLocation(String loc) { this.location = loc; }

    public String getServerStat() { return this.serverStat; }

    public void setServerStat(String stat) { this.serverStat = stat; }

    public void setChangeRate(int rate) { this.changeRate = rate; }
}
