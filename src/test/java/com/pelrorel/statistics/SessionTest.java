package com.pelrorel.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.bribemex.guopan.AppActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/** Activity sessions, their expiry and the session length. */
public class SessionTest extends SdkTestCase {

	@Test
	public void aSessionIsRecordedAndUploadedWhenItExpires() throws Exception {
		initAgent();
		// Pausing starts a 5000 ms grace period, so the expiry alarm should fall about 5000 ms
		// from now; the check below allows 1000 ms either way.
		MineAgent.setSessionContinueMillis(app, 5000);
		Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		MineAgent.onResume(activity);
		// The activity stays resumed a little over one second, so the reported duration comes to
		// 1.
		Thread.sleep(1100);
		MineAgent.onPause(activity);

		ScheduledAlarm expiry = alarm(AlarmService.ACTION_APPLICATION_SESSION_EXPIRED);
		assertEquals(System.currentTimeMillis() + 5000, expiry.getTriggerAtMs(), 1000);
		// Robolectric only records the alarm and never fires it, so the expiry action is delivered
		// by hand.
		startService(AlarmService.ACTION_APPLICATION_SESSION_EXPIRED);

		await(() -> !backEnd.reports.isEmpty());
		// Events are keyed by id, so a later event with the same id replaces an earlier one.
		Map<String, JsonObject> events = new HashMap<>();
		for (JsonElement e : backEnd.reports.get(0).getAsJsonArray("evt")) {
			events.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
		}
		JsonObject session = events.get("activity");
		assertEquals(AppActivity.class.getName(), session.get("class").getAsString());
		assertEquals("Game", session.get("title").getAsString());
		assertEquals(1, session.get("duration").getAsLong());
		assertNotNull(events.get("application"));
		assertNotNull(alarm(AlarmService.ACTION_HEARTBEAT));
	}

	@Test
	public void aContextThatIsNoActivityIsRefused() {
		// The application context is not an Activity, so both calls are refused, each logging one
		// error.
		MineAgent.onResume(app);
		MineAgent.onPause(app);

		assertNull(MineAgent.sCurrentActivity);
		assertNull(alarm(AlarmService.ACTION_APPLICATION_SESSION_EXPIRED));
		long refusals = ShadowLog.getLogsForTag(MineAgent.TAG).stream()
				.filter(item -> item.type == Log.ERROR && item.msg.contains("must be an instance of Activity")).count();
		assertEquals(2, refusals);
	}
}
