package com.dalratix.jp.dataviewer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalratix.jp.dataviewer.BaseActivity;
import com.dalratix.jp.dataviewer.DownLoadActivity;
import com.dalratix.jp.dataviewer.MainActivity;

import java.util.TimerTask;

/**
 * Polled by BaseActivity while the Wi-Fi settings screen is open. Once the connection that
 * NetworkConnection.tag asks for is there, it opens the next screen and closes the settings, as
 * NetworkConnectionReceiver does for a broadcast. Clearing NetworkConnection.run stops it.
 */
public class TimerConnectionCheck extends TimerTask {

    private final Activity activity;

    public TimerConnectionCheck(Activity activity) {
        this.activity = activity;
        NetworkConnection.run = true;
    }

    @Override
    public void run() {
        if (!NetworkConnection.run) {
            cancel();
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected;
        if (NetworkConnection.tag == NetworkConnection.TO_LOGGER) {
            connected = NetworkConnection.isConnectWifi(cm, activity) || NetworkConnection.isConnectYAMAHA_CCU(activity);
        } else {
            connected = NetworkConnection.tag == NetworkConnection.TO_VIEWER && NetworkConnection.isConnectNetwork(cm, activity);
        }
        if (!connected) {
            return;
        }
        // 一度だけ次の画面へ
        NetworkConnection.run = false;
        cancel();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                if (NetworkConnection.tag == NetworkConnection.TO_LOGGER) {
                    intent = new Intent(activity, DownLoadActivity.class);
                } else {
                    intent = new Intent(activity, MainActivity.class);
                    intent.putExtra("path", NetworkConnection.filePath);
                }
                activity.startActivity(intent);
                activity.finishActivity(BaseActivity.REQUEST_ACTION_WIFI_SETTINGS);
            }
        });
    }
}
