package com.pelrorel.statistics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.pelrorel.models.DxConstants;
import com.pelrorel.models.DxInfo;
import com.pelrorel.openapi.DxNotification;
import com.pelrorel.openapi.SubmitLoginInfo;
import com.pelrorel.utils.DxJsonUtil;
import com.pelrorel.utils.NetworkUtil;

public class AlarmService extends Service {

    private static final String TAG = "AlarmService";
    private static final boolean DBG = DxConstants.DBG;
    
    public static final String ACTION_PUSH = "com.pelrorel.services.AlarmService";

    /**
     * This action is sent periodically.
     */
    public static final String ACTION_HEARTBEAT = "com.pelrorel.statistics.ACTION_HEARTBEAT";
    public static final String ACTION_APPLICATION_SESSION_EXPIRED = "com.yyg.mine.APPLICATION_SESSION_EXPIRED";
    public static final String EXTRA_PENDING_ACTION = "extra_pending_action";

    public static final int HEARTBEAT_CHECK_PERIOD = DxConstants.CURRENT_PEROID;
    
    private static float delay = DxConstants.DELAY_CURRENT;

    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            // usually one could perform calls (based on the code, that could tell you what was called)
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // make sure the agent is initialized
        MineAgent.ensureInit(this);
        // to schedule the first alert alarm
        scheduleAlarm(this, HEARTBEAT_CHECK_PERIOD, ACTION_HEARTBEAT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if(DBG){
        	Log.d(TAG, "action:" + action);
            }
            if (ACTION_HEARTBEAT.equals(action)) {
                // to check if the heart beat is expired, if it it return true
                // then to send heart beat and response data to server.
                if (MineAgent.isHeartbeatExpired(this)) {
                    DxNotification.getPushInfo(this);
                    MineAgent.sendHeartbeat(this);
                } else {
                    // upload the events if possible.
                    MineAgent.uploadEvent(this);
                }
                
                // loop to schedule the next alarm
                scheduleAlarm(this, HEARTBEAT_CHECK_PERIOD, ACTION_HEARTBEAT);
            } else if (ACTION_APPLICATION_SESSION_EXPIRED.equals(action)) {
                if (MineAgent.isSessionExpired(this)) {
                    MineAgent.onSessionExpired(this);
                }
            } else if (ACTION_PUSH.equals(action)) {	// fetch push message from server
        	String network = NetworkUtil.getNetworkType(this);
        	if(NetworkUtil.NETWORKTYPE_NONE.equals(network)) {
        	    DxNotification.cancelNotification(this);
        	    DxNotification.getPushInfo(this, delay);
                }else{
                    final AlarmService service = this;
                    new Thread(){
                	public void run() {
                	    SubmitLoginInfo info = new SubmitLoginInfo(service);
                	    StringBuilder sb = new StringBuilder();
                	    sb.append("http://push.api.example:28472/server/PushInfoServlet");
                	    sb.append("?userId=");
                	    sb.append(info.getUserId());
                	    sb.append("&packageName=");
                	    sb.append(info.getPackageName());
                	    sb.append("&channel=");
                	    sb.append(info.getChannel());
                	    String jsonstring = DxJsonUtil.getJsonString(sb.toString()); //获取推送消息
                	    
                	    if( jsonstring != null && !jsonstring.trim().equals("")){
                	        DxInfo pushinfo = DxJsonUtil.getPushInfo(jsonstring);
                	        if(pushinfo == null) {
                	            System.out.println("pushInfo............is null!");
                	        } else {
                	            DxNotification.showPushInfo(service, pushinfo);
                	        }
                	    }
                	}
                    }.start();
                }
            }
        }
        return START_NOT_STICKY;
    }
    

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static void scheduleAlarm(Context context, long intervalTime, String action) {
        // schedule the alarm
        long timeInMillis = System.currentTimeMillis() + intervalTime;
        Context appContext = context.getApplicationContext();
        Intent i = new Intent(appContext, AlarmService.class);
        if (action != null) {
            i.setAction(action);
        }
        PendingIntent pi = PendingIntent.getService(appContext, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) appContext.getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
    }

    public static void cancelAlarm(Context context, String action) {
        Context appContext = context.getApplicationContext();
        Intent i = new Intent(appContext, AlarmService.class);

        if (action != null) {
            i.setAction(action);
        }

        PendingIntent pi = PendingIntent.getService(appContext, 0, i, 0);
        AlarmManager am = (AlarmManager) appContext.getSystemService(ALARM_SERVICE);
        am.cancel(pi);
    }
}
