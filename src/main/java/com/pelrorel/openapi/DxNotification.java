package com.pelrorel.openapi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.RemoteViews;

import com.bribemex.guopan.R;
import com.pelrorel.models.DxInfo;
import com.pelrorel.statistics.AlarmService;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Fetches push messages through AlarmService and shows them as a notification. */
public class DxNotification {
    /**
     * One fixed id, so each new push replaces the one shown and cancelNotification removes it.
     */
    private static final int NOTIFICATION_ID = 1;

    /** Fetches the push message now. */
    public static void getPushInfo(Context context) {
	Intent intent = new Intent(context, AlarmService.class);
	intent.setAction(AlarmService.ACTION_PUSH);
	context.startService(intent);
    }

    /** Fetches the push message after the delay, in hours. */
    public static void getPushInfo(Context context, float delay) {
	// Hours to milliseconds: 1.5 becomes 5,400,000; the cast drops any fraction of a millisecond.
	AlarmService.scheduleAlarm(context, (long) (delay * 60 * 60 * 1000), AlarmService.ACTION_PUSH);
    }

    public static void showPushInfo(Context context, DxInfo info) {
	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.push_notification_layout);
	views.setTextViewText(R.id.title, info.getTitle());
	views.setTextViewText(R.id.content, info.getContent());
	views.setTextViewText(R.id.time, new SimpleDateFormat("HH:mm").format(new Date()));
	Bitmap icon = null;
	// Any failure, such as a bad link or an image that won't decode, falls back to the default
	// icon.
	if (info.getIconLink() != null) {
	    try {
		InputStream in = new URL(info.getIconLink()).openStream();
		icon = BitmapFactory.decodeStream(in);
		in.close();
	    } catch (Exception e) {
		icon = null;
	    }
	}
	if (icon != null) {
	    views.setImageViewBitmap(R.id.largeIcon, icon);
	} else {
	    views.setImageViewResource(R.id.largeIcon, R.drawable.default_icon);
	}

	// The website link wins over the download link; with neither, the intent carries no data.
	String link = info.getWebsiteLink() != null ? info.getWebsiteLink() : info.getDownloadLink();
	Intent intent = new Intent(Intent.ACTION_VIEW);
	if (link != null) {
	    intent.setData(Uri.parse(link));
	}
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	// Request code 0 with FLAG_UPDATE_CURRENT, so a matching earlier pending intent is reused with
	// the new extras.
	PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	Notification notification = new Notification.Builder(context)
		.setSmallIcon(R.drawable.push_icon)
		.setContent(views)
		.setContentIntent(pi)
		.setAutoCancel(true)
		.build();
	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	nm.notify(NOTIFICATION_ID, notification);

	// Chains the next fetch only for a positive nextPush, after the notification is posted; 6
	// hours schedules 21,600,000 ms ahead.
	if (info.getNextPush() > 0) {
	    getPushInfo(context, info.getNextPush());
	}
    }

    public static void cancelNotification(Context context) {
	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	nm.cancel(NOTIFICATION_ID);
    }
}
