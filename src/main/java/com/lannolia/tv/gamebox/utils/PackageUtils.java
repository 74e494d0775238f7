/*
 * Wraps PackageManager and the system installer for game packages: whether a package exists,
 * launching it through its launcher intent, and handing a downloaded APK file to the installer.
 */
package com.lannolia.tv.gamebox.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

public class PackageUtils {

	/**
	 * 应用是否已安装
	 */
	public static boolean whetherApkInstall(Context context, String packageName) {
		try {
			// Flags of 0 ask for no extra details, so this is only an existence check.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 启动应用，未安装或没有启动界面时返回false
	 */
	public static boolean openApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				packageName);
		if (intent == null) {
			return false;
		}
		context.startActivity(intent);
		return true;
	}

	/**
	 * 调用系统安装器安装apk
	 */
	public static void installNormal(Context context, String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		// The new-task flag lets this start from a non-Activity context, such as the application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
