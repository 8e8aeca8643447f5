package com.pelrorel.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribemex.guopan.R;
import com.pelrorel.models.DxConstants;
import com.pelrorel.models.DxInfo;
import com.pelrorel.statistics.AlarmService;
import com.pelrorel.statistics.SdkTestCase;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The push fetch and its notification. */
public class PushTest extends SdkTestCase {
	/**
	 * One hour in milliseconds, the scale the delay overload uses.
	 */
	private static final long HOUR = 60 * 60 * 1000;

	@Test
	public void aPushMessageIsFetchedShownAndTheNextFetchScheduled() throws Exception {
		// nextPush 6 should schedule the next fetch six hours on; with no iconLink, the default
		// icon is expected.
		backEnd.putPush(app.getPackageName(), Map.of("title", "New level", "content", "Play it now",
				"downloadLink", "http://push.api.example/game.apk", "nextPush", 6));
		startService(AlarmService.ACTION_PUSH);

		// showPushInfo sets the alarm after posting, so its presence means the notification is up
		// too.
		await(() -> alarm(AlarmService.ACTION_PUSH) != null);
		assertEquals("device-1", backEnd.fetches.get(0).get("userId"));
		assertEquals(app.getPackageName(), backEnd.fetches.get(0).get("packageName"));
		Notification notification = notifications().get(0);
		assertEquals(R.drawable.push_icon, notification.getSmallIcon().getResId());
		// With no website link, the download link is the tap target.
		assertEquals("http://push.api.example/game.apk",
				shadowOf(notification.contentIntent).getSavedIntent().getDataString());
		View view = notification.contentView.apply(app, new FrameLayout(app));
		assertEquals("New level", ((TextView) view.findViewById(R.id.title)).getText().toString());
		assertEquals("Play it now", ((TextView) view.findViewById(R.id.content)).getText().toString());
		assertTrue(((TextView) view.findViewById(R.id.time)).getText().toString().matches("\\d\\d:\\d\\d"));
		assertEquals(R.drawable.default_icon,
				shadowOf(((ImageView) view.findViewById(R.id.largeIcon)).getDrawable()).getCreatedFromResId());
		// One second of tolerance for the time between scheduling and this check.
		assertEquals(System.currentTimeMillis() + 6 * HOUR, alarm(AlarmService.ACTION_PUSH).getTriggerAtMs(), 1000);
	}

	@Test
	public void anEmptyAnswerShowsNothing() throws Exception {
		// No push is put on the back end, so the fetch happens but nothing should be shown.
		startService(AlarmService.ACTION_PUSH);

		await(() -> !backEnd.fetches.isEmpty());
		// A short wait, so that a late notification would still be caught.
		Thread.sleep(300);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void withoutANetworkTheNotificationIsCancelledAndTheFetchRetried() {
		DxInfo shown = new DxInfo();
		shown.setTitle("Old");
		shown.setWebsiteLink("http://push.api.example/site");
		DxNotification.showPushInfo(app, shown);
		assertEquals(1, notifications().size());
		// The network drops after showing, so the push action must cancel what is shown.
		setNetwork(-1);

		startService(AlarmService.ACTION_PUSH);
		assertTrue(notifications().isEmpty());
		// Retried after DELAY_CURRENT hours.
		assertEquals(System.currentTimeMillis() + (long) (DxConstants.DELAY_CURRENT * HOUR),
				alarm(AlarmService.ACTION_PUSH).getTriggerAtMs(), 1000);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
