/*
 * Sets up the FileDownloader library once, when the application process starts.
 */
package com.lannolia.tv.gamebox.app;

import android.app.Application;

import com.liulishuo.filedownloader.FileDownloader;

public class GameBoxApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// 初始化下载器
		FileDownloader.setup(this);
	}
}
