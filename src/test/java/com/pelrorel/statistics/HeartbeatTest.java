package com.pelrorel.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelrorel.models.DxConstants;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Heartbeat, status and channel, and the upload's failure paths. */
public class HeartbeatTest extends SdkTestCase {

	@Test
	public void aHeartbeatPostsTheStateThenUploadsWhileFresh() throws Exception {
		initAgent();
		MineAgent.setChannel(app, "store-7");
		MineAgent.reportStatus(app, "game", new HashMap<>(Map.of("level", "3")));
		MineAgent.reportStatus(app, "vip", new HashMap<>(Map.of("on", "1")));
		// A second status with id game merges into the first in order, level then coins.
		MineAgent.reportStatus(app, "game", new HashMap<>(Map.of("coins", "12")));
		MineAgent.onEvent(app, "before");
		// An event logged while the report is in flight must survive the clearing of sent events.
		backEnd.whileReporting = () -> MineAgent.onEvent(app, "meanwhile");

		startService(AlarmService.ACTION_HEARTBEAT);
		// The first heartbeat also starts a push fetch.
		assertEquals(AlarmService.ACTION_PUSH, shadowOf(app).getNextStartedService().getAction());
		// The heartbeat reschedules itself one CURRENT_PEROID on.
		assertEquals(System.currentTimeMillis() + DxConstants.CURRENT_PEROID,
				alarm(AlarmService.ACTION_HEARTBEAT).getTriggerAtMs(), 1000);
		// The log text is matched exactly, so changing it in AlarmService breaks this wait.
		await(() -> logged("AlarmService", "心跳提交数据,清除数据"));
		backEnd.whileReporting = null;
		JsonObject heartbeat = backEnd.reports.get(0);
		assertEquals(IMSI, heartbeat.getAsJsonObject("head").get("imsi").getAsString());
		assertTrue(heartbeat.getAsJsonArray("evt").toString().contains("\"before\""));
		JsonArray state = heartbeat.getAsJsonArray("state");
		// The channel is the first state entry, and statuses follow in the order first reported.
		assertEquals("store-7", state.get(0).getAsJsonObject().get("channel").getAsString());
		assertEquals("{\"id\":\"game\",\"level\":\"3\",\"coins\":\"12\"}", state.get(1).toString());
		assertEquals("{\"id\":\"vip\",\"on\":\"1\"}", state.get(2).toString());

		MineAgent.onEvent(app, "after");
		startService(AlarmService.ACTION_HEARTBEAT);
		// The second heartbeat starts no push fetch and posts no state.
		assertNull(shadowOf(app).getNextStartedService());
		await(() -> backEnd.reports.size() == 2);
		JsonObject upload = backEnd.reports.get(1);
		assertTrue(upload.getAsJsonArray("evt").toString().contains("\"after\""));
		assertTrue(upload.getAsJsonArray("evt").toString().contains("\"meanwhile\""));
		// Events sent in the first report are gone; the one logged meanwhile goes with this
		// upload.
		assertFalse(upload.getAsJsonArray("evt").toString().contains("\"before\""));
		assertFalse(upload.has("state"));
	}

	@Test
	public void eventsAreKeptWhenTheReportIsNotAccepted() throws Exception {
		// the back end down: no answer, as with a report answered "fail"
		initAgent();
		backEnd.stop();
		MineAgent.onEvent(app, "kept");
		MineAgent.uploadEvent(app);
		await(() -> logged(MineAgent.TAG, "doPost result:null"));

		MineAgent.onEvent(app, "next");
		await(() -> cache().contains("\"next\""));
		// The unsent event is still cached next to the new one.
		assertTrue(cache().contains("\"kept\""));
	}

	@Test
	public void withoutANetworkNothingIsSentAndTheServiceStops() throws Exception {
		initAgent();
		setNetwork(-1);
		MineAgent.onEvent(app, "offline");

		AlarmService service = startService(AlarmService.ACTION_HEARTBEAT);
		// Without a network, the service stops itself straight away.
		assertTrue(shadowOf(service).isStoppedBySelf());
		MineAgent.uploadEvent(app);
		Thread.sleep(500);
		assertTrue(backEnd.reports.isEmpty());
		// The log text is matched as it is spelled.
		assertTrue(logged(MineAgent.TAG, "Network not avaliable!."));
	}
}
