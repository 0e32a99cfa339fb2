/*
 * Classifies the device's network connections and decides whether the network a waiting screen
 * needs has been reached; it also holds static state (filePath, tag, run) that
 * NetworkConnectionReceiver reads. isConnectWifi is true on a Wi-Fi whose SSID appears in the
 * app's stored user data. isConnectNetwork is true when connected but not on such a Wi-Fi, so for
 * the same state the two are never both true. getConnectedState reads only the legacy active
 * network, while getConnectedStates classifies every network by its capabilities.
 */
package com.dalratix.jp.dataviewer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.model.UserData;

import java.util.ArrayList;

public class NetworkConnection {

    /**
     * ネットワーク状態の列挙型
     */
    public enum NetworkStatus {
        /**
         * WIMAX is not produced by either classifying method here.
         */
        OFF,
        WIFI,
        MOBILE,
        WIMAX,
        BlUETOOTH,
        ETHERNET,
    }

    /**
     * Passed by the receiver to MainActivity as the "path" extra.
     */
    public static String filePath;

    private static boolean isConnected(ConnectivityManager conMgr) {

        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

        if (null == networkInfo) {
            return false;
        } else {
            return networkInfo.isConnected();
        }
    }

    /**
     * Anything but an active, connected network yields OFF, and so does a type missing from the
     * switch, since there is no default branch.
     */
    public static NetworkStatus getConnectedState(ConnectivityManager conMgr) {
        NetworkStatus netStatus = NetworkStatus.OFF;

        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

        if (null != networkInfo && networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    netStatus = NetworkStatus.WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    netStatus = NetworkStatus.MOBILE;
                    break;
                case ConnectivityManager.TYPE_BLUETOOTH:
                    netStatus = NetworkStatus.BlUETOOTH;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    netStatus = NetworkStatus.ETHERNET;
                    break;
            }
        }

        return netStatus;
    }

    /**
     * Adds one entry per network whose transport is recognised, checked in the order Wi-Fi,
     * mobile, Bluetooth, Ethernet, so duplicates can occur. OFF is added only when nothing was
     * classified, which makes contains(OFF) mean no usable network.
     */
    private static ArrayList<NetworkStatus> getConnectedStates(ConnectivityManager cm) {
        ArrayList<NetworkStatus> arrayList = new ArrayList<>();
        final Network[] listNetworks = cm.getAllNetworks();
        for (Network nw : listNetworks) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(nw);
            // A network that went away since it was listed has no capabilities and is skipped.
            if (nc == null) {
                continue;
            }
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                arrayList.add(NetworkStatus.WIFI);
            } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_DUN)
                    || nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_MMS)
                    || nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_SUPL)) {
                arrayList.add(NetworkStatus.MOBILE);
            } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                arrayList.add(NetworkStatus.BlUETOOTH);
            } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                arrayList.add(NetworkStatus.ETHERNET);
            }
        }
        if (arrayList.size() == 0) {
            arrayList.add(NetworkStatus.OFF);
        }

        return arrayList;
    }

    public static boolean isConnectNetwork(ConnectivityManager cm, Context context) {
        boolean open = false;

        // Needs both an active legacy connection and at least one classified network.
        if (isConnected(cm) && !getConnectedStates(cm).contains(NetworkStatus.OFF)) {

            // ユーザー設定のSSIDに接続中のWi-Fiは対象外
            if (!getConnectedStates(cm).contains(NetworkStatus.WIFI) || !isUserSSID(context)) {
                open = true;
            }
        }

        return open;
    }

    public static boolean isConnectWifi(ConnectivityManager cm, Context context) {
        boolean open = false;

        if (getConnectedStates(cm).contains(NetworkStatus.WIFI)) {
            if (isUserSSID(context)) {
                open = true;
            }
        }

        return open;
    }

    private static boolean isUserSSID(Context context) {
        //現在のWiFiのSSIDを取得
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        // Strips the first and last characters, the double quotes getSSID puts around a name it
        // can decode as UTF-8, so "\"Home\"" becomes Home.
        ssid = ssid.substring(1, ssid.length() - 1);

        //SSIDがリストに存在をチェック
        boolean registered = false;

        ArrayList<UserData> allUserData = ((AppApplication) context.getApplicationContext()).getUserData();

        // An empty list gives false, as the loop below would too.
        if (allUserData.size() == 0) {
            registered = false;
        }

        for (int index = 0; index < allUserData.size(); index++) {
            if (ssid.equals(allUserData.get(index).getSsid())) {
                registered = true;
                break;
            }
        }

        return registered;
    }

    public static boolean isConnectYAMAHA_CCU(Context context) {
        //現在のWiFiのSSIDを取得
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The pattern matches anywhere in the raw SSID, so its surrounding quotes don't matter; a
        // null SSID gives false.
        return wifiInfo.getSSID() != null && wifiInfo.getSSID().matches(".*YAMAHA MOTOR CCU.*");
    }

    /**
     * Picks which check the receiver applies and which screen it opens on success: TO_LOGGER or
     * TO_VIEWER.
     */
    public static int tag = 0;
    public static final int TO_LOGGER = 0;
    public static final int TO_VIEWER = 1;

    /**
     * The receiver ignores broadcasts while this is false and clears it after its first success.
     */
    public static boolean run;

}
