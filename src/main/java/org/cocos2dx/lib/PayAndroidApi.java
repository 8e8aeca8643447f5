package org.cocos2dx.lib;

import android.app.Activity;

import com.flamingo.sdk.access.GPApiFactory;

/**
 * The game's pay bridge: keeps the activity and initialises the GP SDK with it.
 */
public class PayAndroidApi
{
	//GP 平台分配的 AppId 与 AppKey
	private static final String gp_appid = "YOUR_GP_APPID";
	private static final String gp_appkey = "YOUR_GP_APPKEY";

	private Activity mActivity;

	public PayAndroidApi(Activity activity)
	{
		mActivity = activity;
		// Each construction calls initSdk again with the given activity.
		GPApiFactory.getGPApi().initSdk(mActivity, gp_appid, gp_appkey);
	}
}
