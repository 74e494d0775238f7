/*
 * Filters through URLUtil.isNetworkUrl, so null, empty and non-http(s) strings become null.
 */
package com.lannolia.tv.gamebox.utils;

import android.webkit.URLUtil;

public class UrlUtils {

	/**
	 * 可用的http(s)地址原样返回，否则返回null
	 */
	public static String formatUrl(String url) {
		return URLUtil.isNetworkUrl(url) ? url : null;
	}
}
