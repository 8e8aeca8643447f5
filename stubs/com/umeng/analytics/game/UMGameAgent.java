package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

/**
 * Stand-in for the Umeng game analytics agent: it logs each call with its arguments under the
 * Umeng tag and reports nothing.
 */
public class UMGameAgent {
	public static void init(Context context) {
		log("init " + context.getClass().getName());
	}

	public static void setDebugMode(boolean debug) {
		log("setDebugMode " + debug);
	}

	public static void onResume(Context context) {
		log("onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		log("onPause " + context.getClass().getName());
	}

	public static void onKillProcess(Context context) {
		log("onKillProcess " + context.getClass().getName());
	}

	public static void startLevel(String level) {
		log("startLevel " + level);
	}

	public static void finishLevel(String level) {
		log("finishLevel " + level);
	}

	public static void failLevel(String level) {
		log("failLevel " + level);
	}

	private static void log(String line) {
		Log.i(MobclickAgent.TAG, line);
	}
}
