/*
 * Waits for a connectivity change that brings up the network the current mode needs, then opens
 * the next screen once. With tag TO_LOGGER it waits for a registered Wi-Fi and opens
 * DownLoadActivity. With TO_VIEWER it waits for a connection other than a registered Wi-Fi and
 * opens MainActivity with NetworkConnection.filePath. Success clears NetworkConnection.run and
 * unregisters the receiver, so later broadcasts do nothing.
 */
package com.dalratix.jp.dataviewer.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalratix.jp.dataviewer.BaseActivity;
import com.dalratix.jp.dataviewer.DownLoadActivity;
import com.dalratix.jp.dataviewer.MainActivity;

public class NetworkConnectionReceiver extends BroadcastReceiver {

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!NetworkConnection.run) return;
        String action = intent.getAction();
        // Kept so connectionSucceed can unregister, start activities and finish through the same
        // context.
        this.context = context;
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (NetworkConnection.tag == NetworkConnection.TO_LOGGER) {
                if (NetworkConnection.isConnectWifi(cm, this.context)) {
                    connectionSucceed();
                }
            } else if (NetworkConnection.tag == NetworkConnection.TO_VIEWER) {

                if (NetworkConnection.isConnectNetwork(cm, this.context)) {
                    connectionSucceed();
                }
            }
        }
    }

    private void connectionSucceed() {
        NetworkConnection.run = false;
        // Unregistering through this context assumes the receiver was registered on it.
        context.unregisterReceiver(this);
        if (NetworkConnection.tag == NetworkConnection.TO_LOGGER) {
            Intent intent = new Intent(context, DownLoadActivity.class);
            context.startActivity(intent);

        } else if (NetworkConnection.tag == NetworkConnection.TO_VIEWER) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("path", NetworkConnection.filePath);
            context.startActivity(intent);
        }
        ((Activity) context).finishActivity(BaseActivity.REQUEST_ACTION_WIFI_SETTINGS);
    }

}
