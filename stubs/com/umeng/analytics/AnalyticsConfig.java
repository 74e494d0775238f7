/*
 * Stand-in for the Umeng analytics SDK, which no registry serves: only the
 * member the app calls. Nothing is encrypted or sent.
 */
package com.umeng.analytics;

public class AnalyticsConfig {

	public static void enableEncrypt(boolean enable) {
	}
}
