package com.pelrorel.statistics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import server.BackEnd;

/** A device with a SIM and Wi-Fi, and the back-end replacement running. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	protected static final String IMSI = "460001234567890";
	/**
	 * Static, so the agent's device read is awaited once per test JVM, as its state outlives a
	 * test unless newProcess clears it.
	 */
	private static boolean sAgentReady;
	protected Application app;
	protected BackEnd backEnd;

	@Before
	public void setUpDevice() throws Exception {
		ShadowLog.stream = System.out;
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(IMSI);
		// device-1 is the id the tests expect as userId and devid.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// Wi-Fi, which the reports carry as ntype 1.
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// A fresh back end for each test, stopped after it.
		backEnd = BackEnd.start();
	}

	@After
	public void stopBackEnd() {
		backEnd.stop();
	}

	/** Starts MineAgent as an app's first call does, and waits until it has read the device. */
	protected void initAgent() throws InterruptedException {
		MineAgent.ensureInit(app);
		if (!sAgentReady) {
			// KEY_DEVICE_INFO in the package's preferences marks that the device has been read.
			await(() -> app.getSharedPreferences("mine_" + app.getPackageName(), 0)
					.contains(MineAgent.KEY_DEVICE_INFO));
			sAgentReady = true;
		}
	}

	/** Forgets MineAgent's state once its start is done, as a new process of the app has none. */
	protected static void newProcess() throws InterruptedException {
		// Waits for a start in progress to finish, so it cannot write these fields after they are
		// cleared.
		await(() -> ReflectionHelpers.getStaticField(MineAgent.class, "sInstance") == null
				|| ReflectionHelpers.<Boolean>getStaticField(MineAgent.class, "sInited"));
		for (String field : new String[] { "sInstance", "sPref", "sDeviceInfo" }) {
			ReflectionHelpers.setStaticField(MineAgent.class, field, null);
		}
		ReflectionHelpers.setStaticField(MineAgent.class, "sInited", false);
		// Empty lists rather than null, as a new process starts with them empty.
		ReflectionHelpers.setStaticField(MineAgent.class, "sKVEventList", new ArrayList<>());
		ReflectionHelpers.setStaticField(MineAgent.class, "tKVEventList", new ArrayList<>());
	}

	/** Connects the network of this type; -1 for no network. */
	protected void setNetwork(int type) {
		NetworkInfo info = null;
		if (type >= 0) {
			// Built as connected and available, so isConnected is true.
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
			// The type name is set as well, WIFI or MOBILE, for code that reads it.
			ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** The alarm scheduled to start AlarmService with this action, null when there is none. */
	protected ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			// Matches on the action of the service intent each alarm holds.
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** Starts AlarmService with this action, as its alarm does. */
	protected AlarmService startService(String action) {
		// Flags 0 and start id 1, as for a first start.
		return Robolectric.buildService(AlarmService.class, new Intent(app, AlarmService.class).setAction(action))
				.create().startCommand(0, 1).get();
	}

	/** Waits, at most ten seconds, for the SDK's threads to bring the condition about. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		boolean met = condition.getAsBoolean();
		// Up to 200 checks, 50 ms apart, which makes ten seconds.
		for (int i = 0; i < 200 && !met; i++) {
			Thread.sleep(50);
			met = condition.getAsBoolean();
		}
		assertTrue("timed out", met);
	}

	protected static boolean logged(String tag, String message) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
	}

	protected static String cache() {
		try {
			// Empty while the file doesn't exist or can't be read.
			return new String(Files.readAllBytes(MineAgent.sCachedFile.toPath()), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
