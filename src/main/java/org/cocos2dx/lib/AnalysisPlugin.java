/*
 * Sets up Umeng and TalkingData game analytics and reports game events to them. The constructor
 * must run first: it initialises both SDKs with the shared channel id and registers the phone's
 * IMSI as the TalkingData account. After that, the static methods forward lifecycle pauses and
 * resumes, and level start, finish and failure, to both services, while exit reports only to
 * Umeng.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TalkingDataGA;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

public class AnalysisPlugin
{
	private Context mContext;
	
	//各个平台 AppKey 各不相同
	private static final String youmeng_appkey = "YOUR_UMENG_APPKEY";
	private static final String td_appkey = "YOUR_TALKINGDATA_APPKEY";
	/**
	 * This value is public and is passed as the channel to both Umeng and TalkingData.
	 */
	public static final String channelId = "bingfenggu_bribemex";
	
	public AnalysisPlugin(Context context)
	{
		mContext = context;

		UMGameAgent.init(context);
		UMGameAgent.setDebugMode(true);

		MobclickAgent.UMAnalyticsConfig config = new MobclickAgent.UMAnalyticsConfig(context, youmeng_appkey, channelId);
		MobclickAgent.startWithConfigure(config);
		
		// 初始化talkingData
		TalkingDataGA.init(mContext, td_appkey, channelId);
		// getInfo reads mContext, so mContext has to be assigned first. The IMSI it returns can be
		// null, for example when there is no SIM.
		TDGAAccount.setAccount(getInfo());
	}

	//获取用户手机信息，返回 IMSI 作为账号
	private String getInfo(){
		 // Only the IMSI is returned; model and brand are used just for the log line, which
		 // names no identifier of the phone or its owner.
		 TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		 // Reading the IMSI needs the READ_PHONE_STATE permission, and without it this call throws
		 // a SecurityException.
		 String imsi = tm.getSubscriberId();
		 Log.i("text","手机型号：" + Build.MODEL + "手机品牌：" + Build.BRAND);
		 return imsi;
	}

	public static void onResume(Context context)
	{
		UMGameAgent.onResume(context);
		// Because of this cast, context must be an Activity. Any other Context throws a
		// ClassCastException.
		TalkingDataGA.onResume((Activity)context);
	}
	public static void onPause(Context context)
	{
		UMGameAgent.onPause(context);
		TalkingDataGA.onPause((Activity)context);
	}
	public static void exit(Context context)
	{
		UMGameAgent.onKillProcess(context);
	}
	
	//游戏开始某个关卡
	public static void startStage(String levelname)
	{
		UMGameAgent.startLevel(levelname);
		TDGAMission.onBegin(levelname);
	}
	
	//关卡过关
	public static void successStage(String levelname)
	{
		UMGameAgent.finishLevel(levelname);
		TDGAMission.onCompleted(levelname);
	}
	
	//关卡失败
	public static void failStage(String levelname)
	{
		UMGameAgent.failLevel(levelname);
		// TalkingData takes a failure reason, and the same fixed text is sent for every level.
		TDGAMission.onFailed(levelname, "failed");
	}
}
