package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the TalkingData game analytics SDK: it logs each call with its arguments under
 * the tag {@link #TAG} and reports nothing.
 */
public class TalkingDataGA {
	public static final String TAG = "TalkingData";

	public static void init(Context context, String appKey, String channelId) {
		Log.i(TAG, "init " + appKey + " " + channelId);
	}

	public static void onResume(Activity activity) {
		Log.i(TAG, "onResume " + activity.getClass().getName());
	}

	public static void onPause(Activity activity) {
		Log.i(TAG, "onPause " + activity.getClass().getName());
	}
}
