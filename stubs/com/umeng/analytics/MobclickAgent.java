package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK's agent: it logs the configuration it is started with
 * under the tag {@link #TAG} and reports nothing.
 */
public class MobclickAgent {
	public static final String TAG = "Umeng";

	public static class UMAnalyticsConfig {
		final String appKey;
		final String channelId;

		public UMAnalyticsConfig(Context context, String appKey, String channelId) {
			this.appKey = appKey;
			this.channelId = channelId;
		}
	}

	public static void startWithConfigure(UMAnalyticsConfig config) {
		Log.i(TAG, "startWithConfigure " + config.appKey + " " + config.channelId);
	}
}
