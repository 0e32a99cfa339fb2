package com.dalratix.jp.dataviewer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

/*
 * for WiFi Hotspot connection
 */

public class CCUConnection {

	private Context context;
	private int readTimeout;
	private int connectTimeout;

	/**
	 * Both timeouts are in milliseconds and apply to the probe request in getCCUNetwork.
	 */
	public CCUConnection(Context context, int readTimeout, int connectTimeout) {
		super();
		this.context = context;
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Returns null when no Wi-Fi network passes the checks in getCCUNetwork.
	 */
	public URLConnection openConnection(URL url) throws IOException {
		Network wifiHotspotNetwork = getCCUNetwork();
		if (wifiHotspotNetwork != null) return wifiHotspotNetwork.openConnection(url);
		return null;
	}

	/**
	 * Specify the process to use WiFi Hostpot network as a default.
	 */
	public void bindProcessToCCUNetwork() throws IOException {
		// When no matching network is found, the current process binding is left unchanged.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network wifiHotspotNetwork = getCCUNetwork();
		if (wifiHotspotNetwork != null) {
			connectivityManager.bindProcessToNetwork(wifiHotspotNetwork);
		}
	}

	/**
	 * Specify the process default network binding is cleared.
	 */
	public void resetBoundNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		connectivityManager.bindProcessToNetwork(null);
	}

	/**
	 * Determine whether the target Network has this app capable of connecting.
	 */
	private Network getCCUNetwork() throws IOException {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		for (Network network : connectivityManager.getAllNetworks()) {
			NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
			// A network that went away since it was listed has no capabilities.
			if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
				LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
				if (isExpectedIPAddress(linkProperties)) {
					HttpURLConnection wifiConnection = (HttpURLConnection) network.openConnection(new URL("http://192.168.0.1"));
					wifiConnection.setReadTimeout(readTimeout);
					wifiConnection.setConnectTimeout(connectTimeout);
					try {
						if (wifiConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							return network;
						}
					} catch (IOException e) {
						// A network that does not answer the probe is passed over like one that refuses it.
					} finally {
						wifiConnection.disconnect();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Determine whether the target Network is making an IP address that can be connected to in this app.
	 */
	private boolean isExpectedIPAddress(LinkProperties linkProperties) {
		try {
			for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
				if (linkAddress.getAddress().equals(InetAddress.getByName("192.168.0.10"))
					|| linkAddress.getAddress().equals(InetAddress.getByName("192.168.0.11"))) return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
