package com.pelrorel.statistics;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A new process reads the events an earlier one cached, and uploads them. */
public class CacheTest extends SdkTestCase {

	@Test
	public void cachedEventsAreReadBackUploadedAndCleared() throws Exception {
		// The cache file an earlier process left, named after the package.
		File cached = new File(app.getFilesDir(), "mine_" + app.getPackageName());
		long minuteAgo = System.currentTimeMillis() - 60000;
		// Written in milliseconds; the report should give ts as an age of about 60 seconds and
		// duration as 4.
		Files.writeString(cached.toPath(), "{\"evt\":[{\"id\":\"earlier\",\"ts\":" + minuteAgo
				+ ",\"duration\":4000,\"level\":\"9\"}]}");

		newProcess();
		initAgent();
		// An event logged during the upload must stay cached while the uploaded one is removed.
		backEnd.whileReporting = () -> MineAgent.onEvent(app, "meanwhile");
		MineAgent.uploadEvent(app);

		await(() -> !backEnd.reports.isEmpty() && cache().contains("\"meanwhile\"") && !cache().contains("\"earlier\""));
		JsonObject report = backEnd.reports.get(0);
		JsonObject head = report.getAsJsonObject("head");
		assertEquals(app.getPackageName(), head.get("pkg").getAsString());
		assertEquals(IMSI, head.get("imsi").getAsString());
		assertEquals("device-1", head.get("devid").getAsString());
		assertEquals("1", head.get("ntype").getAsString());
		assertEquals(1, report.getAsJsonArray("evt").size());
		JsonObject event = report.getAsJsonArray("evt").get(0).getAsJsonObject();
		assertEquals("earlier", event.get("id").getAsString());
		assertEquals(60, event.get("ts").getAsLong(), 2);
		assertEquals(4, event.get("duration").getAsLong());
		assertEquals("9", event.get("level").getAsString());
	}

	@Test
	public void aCacheWithNoEventsIsRead() throws Exception {
		newProcess();
		// An object with no evt array must still be accepted as a cache.
		Files.writeString(new File(app.getFilesDir(), "mine_" + app.getPackageName()).toPath(), "{}");
		MineAgent.onEvent(app, "after");

		await(() -> cache().contains("\"after\""));
	}
}
