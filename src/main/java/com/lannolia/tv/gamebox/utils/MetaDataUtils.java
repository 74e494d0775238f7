/*
 * Reads a named string from the application's manifest meta-data through PackageManager. It
 * returns null, rather than throwing, whenever the value cannot be found.
 */
package com.lannolia.tv.gamebox.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaDataUtils {

	/**
	 * 读取manifest中application的meta-data，没有时返回null
	 */
	public static String getMetaData(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares none, and Bundle.getString gives null
			// for a missing key or a non-string value.
			return info.metaData == null ? null : info.metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
