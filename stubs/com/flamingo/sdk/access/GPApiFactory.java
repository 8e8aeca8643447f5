package com.flamingo.sdk.access;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the GP sign-in and pay SDK: it logs each call with its arguments under the tag
 * {@link #TAG} and signs in or pays nobody.
 */
public class GPApiFactory {
	public static final String TAG = "GPSDK";
	private static final GPApi sApi = new GPApi();

	public static GPApi getGPApi() {
		return sApi;
	}

	public static class GPApi {
		public void initSdk(Activity activity, String appId, String appKey) {
			log("initSdk", activity, appId + " " + appKey);
		}

		public void onStart(Activity activity) {
			log("onStart", activity, "");
		}

		public void onRestart(Activity activity) {
			log("onRestart", activity, "");
		}

		public void onResume(Activity activity) {
			log("onResume", activity, "");
		}

		public void onNewIntent(Activity activity) {
			log("onNewIntent", activity, "");
		}

		public void onPause(Activity activity) {
			log("onPause", activity, "");
		}

		public void onStop(Activity activity) {
			log("onStop", activity, "");
		}

		public void onDestroy(Activity activity) {
			log("onDestroy", activity, "");
		}

		public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
			log("onActivityResult", activity, requestCode + " " + resultCode + " " + data);
		}

		private static void log(String call, Activity activity, String args) {
			Log.i(TAG, (call + " " + activity.getClass().getName() + " " + args).trim());
		}
	}
}
