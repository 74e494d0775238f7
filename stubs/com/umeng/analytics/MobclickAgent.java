/*
 * Stand-in for the Umeng analytics SDK, which no registry serves: only the
 * member the app calls. Events are written to the log, not sent.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

	public static void onEvent(Context context, String eventId,
			Map<String, String> map) {
		Log.i("MobclickAgent", eventId + " " + map);
	}
}
