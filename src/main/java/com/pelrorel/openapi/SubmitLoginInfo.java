package com.pelrorel.openapi;

import android.content.Context;

import com.pelrorel.models.DxLoginInfo;
import com.pelrorel.statistics.MineAgent;
import com.pelrorel.statistics.json.StatisticUtils;

/**
 * This device's login: the device id as userId, the app's package, the channel set through
 * {@link MineAgent#setChannel} and the time of now.
 */
public class SubmitLoginInfo extends DxLoginInfo {

    public SubmitLoginInfo(Context context) {
	String packageName = context.getPackageName();
	setUserId(StatisticUtils.getDeviceId(context));
	setPackageName(packageName);
	// Reads the preferences file named after the package; an unset channel becomes the empty
	// string.
	setChannel(context.getSharedPreferences("mine_" + packageName, Context.MODE_PRIVATE)
		.getString(MineAgent.KEY_CHANNEL, ""));
	setLoginTime(String.valueOf(System.currentTimeMillis()));
    }
}
