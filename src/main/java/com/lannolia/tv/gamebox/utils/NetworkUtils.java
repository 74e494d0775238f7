/*
 * Checks connectivity through ConnectivityManager and opens the system wireless settings screen.
 */
package com.lannolia.tv.gamebox.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class NetworkUtils {

	/**
	 * 网络是否可用
	 */
	public static boolean isAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// The info is null with no active network, and isConnected is false while a network is
		// still connecting, so both cases count as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * 打开系统的网络设置界面
	 */
	public static void settingNetwork(Context context) {
		context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}
