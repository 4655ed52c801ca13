package net.zallelio.vietfimobile;

import android.net.wifi.ScanResult;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowScanResult;

/**
 * The start: does the host's part of bringing the app up as Android would. The web service
 * stand-in runs on a free loopback port and the setting points at it; the Wi-Fi radio (Robolectric's
 * WifiManager) is on and reports the networks of a text file, one a line:
 * BSSID,SSID,capabilities,frequency MHz,level dBm (default stubs/networks.txt, or -Dnetworks=FILE).
 * MainActivity is launched, the scan is delivered and the list is printed as the screen shows it.
 * Run: mvn -q test -Dtest=StartApp [-Dnetworks=FILE]
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = startMain(
                readNetworks(System.getProperty("networks", "stubs/networks.txt")).toArray(new ScanResult[0]));

        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(((TextView) list.getAdapter().getView(i, null, list)).getText());
        }
    }

    static List<ScanResult> readNetworks(String file) throws Exception {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] f = line.split(",");
            if (f.length == 5) {
                results.add(ShadowScanResult.newInstance(f[1], f[0], f[2],
                        Integer.parseInt(f[4].trim()), Integer.parseInt(f[3].trim())));
            }
        }
        return results;
    }
}
