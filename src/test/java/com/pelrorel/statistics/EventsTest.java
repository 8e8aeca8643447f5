package com.pelrorel.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Events held and written to the cache file. */
public class EventsTest extends SdkTestCase {

	@Test
	public void eachEventFormIsWrittenToTheCache() throws Exception {
		initAgent();
		// A mutable HashMap, the type the event calls take.
		HashMap<String, String> map = new HashMap<>(Map.of("level", "3"));
		MineAgent.onEvent(app, "plain");
		MineAgent.onEvent(app, "mapped", map);
		MineAgent.onEvent(app, "labelled", "gold");
		MineAgent.onEventDuration(app, "d1", 5000);
		MineAgent.onEventDuration(app, "d2", "silver", 6000);
		MineAgent.onEventDuration(app, "d3", map, 7000);
		MineAgent.onEventBegin(app, "b1");
		MineAgent.onEventBegin(app, "b2", "lbl");
		MineAgent.onKVEventBegin(app, "kv", new HashMap<>(Map.of("result", "started")), "start");
		// Twenty milliseconds between begin and end, so b1's duration can be checked as at least
		// 20.
		Thread.sleep(20);
		MineAgent.onEventEnd(app, "b1");
		// Ending b2 with another label must not close it; the matching label does.
		MineAgent.onEventEnd(app, "b2", "other");
		MineAgent.onEventEnd(app, "b2", "lbl");
		MineAgent.onKVEventEnd(app, "kv", "won");

		Map<String, JsonObject> events = new HashMap<>();
		// Waits for kv, ended last, and then checks each form.
		await(() -> cachedEvents(events).containsKey("kv"));
		assertEquals("3", events.get("mapped").get("level").getAsString());
		assertEquals("gold", events.get("labelled").get("label").getAsString());
		assertEquals(5000, events.get("d1").get("duration").getAsLong());
		assertEquals("silver", events.get("d2").get("label").getAsString());
		assertEquals("3", events.get("d3").get("level").getAsString());
		assertTrue(events.get("b1").get("duration").getAsLong() >= 20);
		assertEquals("lbl", events.get("b2").get("label").getAsString());
		assertEquals("won", events.get("kv").get("result").getAsString());
		// Every event carries the package name and the app version.
		assertEquals(app.getPackageName(), events.get("plain").get("packageName").getAsString());
		assertEquals("1.0", events.get("plain").get("appver").getAsString());
	}

	@Test
	public void anEventBegunAgainIsEndedOnceEachTime() throws Exception {
		initAgent();
		// Two begin-and-end pairs on one id must give two cached events.
		for (int i = 0; i < 2; i++) {
			MineAgent.onEventBegin(app, "again");
			MineAgent.onEventEnd(app, "again");
		}

		MineAgent.onEvent(app, "last");
		String[] cached = new String[1];
		await(() -> (cached[0] = cache()).contains("\"last\""));
		// Two occurrences of the id split the text into three pieces.
		assertEquals(3, cached[0].split("\"again\"", -1).length);
	}

	@Test
	public void aNewProcessMayBeginWithAnyCall() throws Exception {
		// Each call here meets fresh state, so every entry point has to start the agent itself.
		newProcess();
		MineAgent.onAppStartEvent(app);
		newProcess();
		MineAgent.onEvent(app, "first");
		await(() -> cache().contains("\"first\""));
		newProcess();
		MineAgent.ensureInit(app);
		Thread main = Looper.getMainLooper().getThread();
		// An exception before any event has been logged must still be cached.
		main.getUncaughtExceptionHandler().uncaughtException(main, new RuntimeException("early"));
		await(() -> cache().contains("RuntimeException: early"));
	}

	@Test
	public void appIntervalIsRecordedOnTheNextStart() throws Exception {
		initAgent();
		MineAgent.onAppStartEvent(app);
		// A session of over a second; its length shows up as app_interval on the next start.
		Thread.sleep(1100);
		MineAgent.onAppExitEvent();
		MineAgent.onAppStartEvent(app);

		Map<String, JsonObject> events = new HashMap<>();
		await(() -> cachedEvents(events).containsKey("app_interval"));
		assertTrue(events.get("app_interval").get("duration").getAsLong() >= 1100);
	}

	@Test
	public void anUncaughtExceptionIsCachedThenHandedOn() throws Exception {
		initAgent();
		Throwable[] handedOn = new Throwable[1];
		String[] cachedWhenHandedOn = new String[1];
		// Reads under MineAgent's lock, so a write in progress is not seen half done.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			handedOn[0] = e;
			synchronized (MineAgent.class) {
				cachedWhenHandedOn[0] = cache();
			}
		});
		Thread main = Looper.getMainLooper().getThread();
		RuntimeException boom = new RuntimeException("boom");
		main.getUncaughtExceptionHandler().uncaughtException(main, boom);

		// The same throwable must be handed on, and only after it is cached.
		assertSame(boom, handedOn[0]);
		assertTrue(cachedWhenHandedOn[0].contains("RuntimeException: boom"));
		Map<String, JsonObject> events = new HashMap<>();
		await(() -> cachedEvents(events).containsKey("apperror"));
		JsonObject error = events.get("apperror");
		assertEquals("java.lang.RuntimeException: boom", error.get("stack").getAsString());
		assertEquals(app.getPackageName(), error.get("packageName").getAsString());
	}

	/** Fills the map with the cached events by id; empty while the file is being written. */
	private static Map<String, JsonObject> cachedEvents(Map<String, JsonObject> events) {
		events.clear();
		try {
			for (JsonElement e : JsonParser.parseString(cache()).getAsJsonObject().getAsJsonArray("evt")) {
				events.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
			}
		} catch (RuntimeException e) {
			// A half-written file fails to parse; treating it as no events lets await retry.
			events.clear();
		}
		return events;
	}
}
