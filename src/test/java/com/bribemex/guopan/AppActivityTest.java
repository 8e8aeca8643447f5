package com.bribemex.guopan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.AnalysisPlugin;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as the launcher does and runs it through its lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	/**
	 * The SDK log lines name the activity's class, so expected lines are built from it.
	 */
	private static final String APP = AppActivity.class.getName();

	@Before
	public void setUp() {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// granted at install, as for any app that targets SDK 19
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// A known IMSI, so the TalkingData account line can be matched and its absence from the
		// text log checked.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSubscriberId("460001234567890");
	}

	@Test
	public void startsAndForwardsEachLifecycleCall() {
		// setup runs create, start and resume; the chain then drives a new intent and a full
		// pause-to-resume cycle.
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class)
				.setup().newIntent(new Intent()).pause().stop().restart().resume();
		Intent pick = new Intent("pick");
		// A result arrives for request code 3 with result code 7; only GPSDK is expected to log
		// it.
		controller.get().startActivityForResult(pick, 3);
		shadowOf(controller.get()).receiveResult(pick, 7, new Intent("picked"));
		controller.pause().stop().destroy();

		// Umeng logs no new intent or result, and destroy ends in onKillProcess.
		assertEquals(List.of("init " + APP, "setDebugMode true",
				"startWithConfigure YOUR_UMENG_APPKEY bingfenggu_bribemex",
				"onResume " + APP, "onPause " + APP, "onResume " + APP, "onPause " + APP,
				"onKillProcess " + APP), logs("Umeng"));
		// TalkingData takes the IMSI as its account and logs nothing on destroy.
		assertEquals(List.of("init YOUR_TALKINGDATA_APPKEY bingfenggu_bribemex",
				"setAccount 460001234567890", "onResume " + APP, "onPause " + APP,
				"onResume " + APP, "onPause " + APP),
				logs("TalkingData"));
		assertEquals(List.of("initSdk " + APP + " YOUR_GP_APPID YOUR_GP_APPKEY",
				"onStart " + APP, "onResume " + APP, "onNewIntent " + APP, "onPause " + APP,
				"onStop " + APP, "onRestart " + APP, "onStart " + APP, "onResume " + APP,
				"onActivityResult " + APP + " 3 7 Intent { act=picked }", "onPause " + APP,
				"onStop " + APP, "onDestroy " + APP), logs("GPSDK"));
		// The IMSI may reach the TalkingData account but never the log tagged text.
		assertFalse(logs("text").toString().contains("460001234567890"));
	}

	@Test
	public void stagesReachBothSdks() {
		AnalysisPlugin.startStage("level-1");
		AnalysisPlugin.successStage("level-1");
		AnalysisPlugin.failStage("level-2");
		AnalysisPlugin.exit(RuntimeEnvironment.getApplication());

		assertEquals(List.of("startLevel level-1", "finishLevel level-1", "failLevel level-2",
				"onKillProcess android.app.Application"), logs("Umeng"));
		assertEquals(List.of("onBegin level-1", "onCompleted level-1", "onFailed level-2 failed"),
				logs("TalkingData"));
	}

	private static List<String> logs(String tag) {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}
}
