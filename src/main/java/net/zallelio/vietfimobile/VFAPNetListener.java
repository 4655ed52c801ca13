package net.zallelio.vietfimobile;

/**
 * Callbacks from the list and connect/share fragments to their hosting activity.
 */
public interface VFAPNetListener {

    // A row of the Wi-Fi list was picked, by its position in the adapter
    void onWifiItemSelected(int pos);

    // The connect button was pressed; true marks an open network as sharable
    void onWifiConnect(boolean add_open_wifi);
}
