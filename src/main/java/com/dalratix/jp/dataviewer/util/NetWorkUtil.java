package com.dalratix.jp.dataviewer.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi state and SSID for the screens that talk to the logger.
 */
public class NetWorkUtil {

    /**
     * True when Wi-Fi is switched on.
     */
    public static boolean wifiCheck(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * The SSID as WifiInfo gives it: a readable name keeps its surrounding double quotes, which
     * callers strip.
     */
    public static String getSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getSSID();
    }
}
