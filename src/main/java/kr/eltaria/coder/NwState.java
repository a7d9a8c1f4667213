/*
 * Reports the current network as one int. WiFi gives its clamped signal strength, mobile gives 1,
 * and anything else gives 2, including no active network or any exception. The stored context
 * supplies the connectivity and WiFi services.
 */
package kr.eltaria.coder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NwState {

    public Context context;

    public NwState(Context ctx) {
        context = ctx;
    }

    /**
     * returns connection state:
     * 2 : no active network connection or another network type
     * 1 : connected via mobile network
     * rssi : connected via WIFI;
     */
    public final int getConnectionQuality() {
        int ret = 0;
        try {
            String type = null;
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = manager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no active network. The
            // NullPointerException that follows is caught below and yields 2.
            type = ni.getTypeName();
            if (type.equalsIgnoreCase("WIFI")) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                ret = connectionInfo.getRssi();
                // Readings below -100 become -65 and positive ones become 0. WiFi results thus
                // stay within -100..0 and never equal 1 or 2, e.g. -120 gives -65.
                if (ret < -100) {
                    ret = -65;
                } else if (ret > 0) {
                    ret = 0;
                }
            } else if (type.equalsIgnoreCase("MOBILE")) {
                ret = 1;
            } else {
                ret = 2;
            }
        } catch (NullPointerException e) {
            ret = 2;
        } catch (Exception e) {
            ret = 2;
        }
        return ret;
    }

}
