/*
 * Records app analytics events such as key-value events, timed events, activity and session
 * durations and crash reports. It queues them in a static list, mirrors that list to a JSON cache
 * file in the app's private files directory, and posts it with a header and a device snapshot to a
 * report server. The first call to any entry point creates a single instance through ensureInit.
 * That instance installs a main-thread crash handler, loads preferences, and starts a thread that
 * builds device info and reloads cached events. Worker threads call waitInit before touching that
 * state. Recording methods rewrite the cache in the background, while uploadEvent and
 * sendHeartbeat serialize a snapshot under the class lock, post it, and drop the sent events on a
 * reply starting with "success".
 */
package com.pelrorel.statistics;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.pelrorel.models.DxConstants;
import com.pelrorel.statistics.json.JsonReader;
import com.pelrorel.statistics.json.JsonWriter;
import com.pelrorel.statistics.json.StatisticUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineAgent {
	/**
	 * Name under which sHeader is written at the top of upload and heartbeat payloads; cache
	 * writes leave it out.
	 */
	private static final String HEAD_FIELD_NAME = "head";
	/**
	 * Shared by the cache file name and the preferences file name, each followed by the package
	 * name.
	 */
	private static final String NAME_PREFIX = "mine_";
	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000 = 86,400,000); if the last successful heartbeat
	 * is at least this old, an upload also carries the state section.
	 */
	private static final long HEARTBEAT_EXPIRED_DURATION = 24 * 60 * 60 * 1000;
	/**
	 * 30,000 ms session window used when setSessionContinueMillis has never saved a value; onPause
	 * schedules the session-expiry alarm this far ahead.
	 */
	private static final long DEFAULT_SESSION_CONTINUE_MILLIS = 30 * 1000;
	public static final String KEY_CHANNEL = "channel";
	public static final String KEY_SESSION_CONTINUE_MILLIS = "session_continue_millis";
	public static final String KEY_LAST_HEARTBEAT_TIMESTAMP = "last_heartbeat_timestamp";
	public static final String KEY_STATUS = "status";
	public static final String KEY_DEVICE_INFO = "d_i";
	public static final String KEY_APP_START_TIME = "app_start_time";
	public static final String KEY_APP_EXIT_TIME = "app_exit_time";
	public static final String KEY_APPLICATION_LAUNCHER_TIME = "application_launcher_time";
	public static final String KEY_LAST_ACTIVITY_PAUSE_TIME = "last_activity_pause_time";
	/**
	 * Key handed to StatisticUtils.getDESEncryptString when deriving the header's reqid from the
	 * IMSI.
	 */
	private static final long DES_KEY = 194307358;
	public static final String TAG = "MineAgent";
	public static final boolean DBG = DxConstants.DBG;
	/**
	 * Sent as "ver" in the header.
	 */
	public static final int VERSION = 1;
	/**
	 * Set from the package name on first construction; a value that is already non-null is kept.
	 */
	private static String sPrefName;
	private static long sSessionContinueMillis;
	private static SharedPreferences sPref;
	private static JSONObject sDeviceInfo;
	/**
	 * Finished events waiting for the cache file and the next successful upload; the static
	 * synchronized recorders and the worker blocks both hold the MineAgent.class lock when
	 * touching it.
	 */
	private static ArrayList<MineKVEvent> sKVEventList = new ArrayList<MineKVEvent>();
	/**
	 * Events started by the begin variants and waiting for a matching end; cached events reloaded
	 * at startup are added here too, and entries leave only when an upload or heartbeat succeeds.
	 */
	private static ArrayList<MineKVEvent> tKVEventList = new ArrayList<MineKVEvent>();// 临时列表
	/**
	 * Status objects, each with an "id" plus string fields, persisted as one JSON string under
	 * KEY_STATUS.
	 */
	private static JSONArray sStatusArray = new JSONArray();
	/**
	 * Class name of the last resumed activity; null between onPause and the next onResume, which
	 * isSessionExpired reads as the session being over.
	 */
	public static String sCurrentActivity;
	private static long sCurrentResumeTime;
	/**
	 * -1 means no launch time is held in memory; set by the first onResume of a session and reset
	 * by onSessionExpired.
	 */
	private static long sApplicationLauncherTime = -1;
	/**
	 * Handler that was on the main thread before this class replaced it; handleException forwards
	 * to it after recording the crash.
	 */
	private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
	/**
	 * Filled by initHeadInfo from sDeviceInfo once the init thread has device info.
	 */
	private static JSONObject sHeader = new JSONObject();
	private static MineAgent sInstance;
	/**
	 * Becomes true when the init thread finishes; waitInit blocks on sLock until then.
	 */
	private static boolean sInited = false;
	private static Object sLock = new Object();
	private Context mContext;
	/**
	 * Holds the queued events as {"evt":[...]} so they survive a process restart.
	 */
	static File sCachedFile;

	/**
	 * Only called from ensureInit with the application context; the cache file and preferences are
	 * set up synchronously, while device info and the cache reload run on a new thread.
	 */
	private MineAgent(final Context context) {
		mContext = context;
		final Thread mainThread = Looper.getMainLooper().getThread();
		mDefaultUncaughtExceptionHandler = mainThread
				.getUncaughtExceptionHandler();
		mainThread
				.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						handleException(thread, ex);
					}
				});
		// For package "a.b" this gives <filesDir>/mine_a.b.
		String packageName = context.getPackageName();
		sCachedFile = new File(context.getFilesDir().getAbsolutePath() + "/"
				+ NAME_PREFIX + packageName);
		try {
			// createNewFile leaves an existing file untouched, so earlier cached events are kept;
			// a failure is only printed.
			sCachedFile.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (sPrefName == null) {
			sPrefName = NAME_PREFIX + packageName;
		}
		sPref = context.getSharedPreferences(sPrefName, Context.MODE_PRIVATE);
		sSessionContinueMillis = sPref.getLong(
				KEY_SESSION_CONTINUE_MILLIS, DEFAULT_SESSION_CONTINUE_MILLIS);
		// If the saved status JSON cannot be parsed, the empty array stays in place.
		String status = sPref.getString(KEY_STATUS, null);
		if (status != null) {
			try {
				synchronized (MineAgent.class) {
					sStatusArray = new JSONArray(status);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Device info is built and stored once; later starts reparse the stored copy and
				// refresh the fields that can change before rebuilding the header.
				String deviceInfo = sPref.getString(KEY_DEVICE_INFO, null);
				if (deviceInfo == null) {
					deviceInfo = getDeviceInfo(context);
					sPref.edit().putString(KEY_DEVICE_INFO, deviceInfo)
							.commit();
					initHeadInfo();
				} else {
					try {
						sDeviceInfo = new JSONObject(deviceInfo);
						updateDeviceInfo(context);
						initHeadInfo();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				// Reloaded events go into both lists; being in sKVEventList already, they are
				// skipped by the contains checks in the end methods.
				if (sCachedFile.exists()) {
					FileInputStream in = null;
					JsonReader reader = null;
					try {
						in = new FileInputStream(sCachedFile);
						reader = new JsonReader(new InputStreamReader(in,
								"UTF-8"));
						reader.beginObject();
						// Only an object whose first name is "evt" has its events read.
						String type = reader.hasNext() ? reader.nextName() : null;
						if ("evt".equals(type)) {
							reader.beginArray();
							while (reader.hasNext()) {
								// The placeholder id and map are overwritten by readFrom.
								MineKVEvent event = new MineKVEvent("",
										new HashMap<String, String>());// 随便初始化一个
																		// 会被下面的readFrom()覆盖掉
								event.readFrom(reader);
								synchronized (MineAgent.class) {
									sKVEventList.add(event);
									tKVEventList.add(event);
								}
							}
							reader.endArray();
						}
						reader.endObject();
						if (DBG)
							Log.d(TAG, "read cached event size:"
									+ sKVEventList.size());
						// Streams are closed here on the success path; the IOException branch
						// closes them itself.
						reader.close();
						in.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						if (DBG)
							Log.d(TAG, "不支持此编码格式:" + e);
						e.printStackTrace();
					} catch (IOException e) {
						if (DBG)
							Log.d(TAG, "IO异常未关闭流:" + e);
						e.printStackTrace();
						if (in != null) {
							try {
								in.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}

						}
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
				// Also reached after any of the caught read errors, so threads in waitInit are
				// released even when the cache could not be read.
				sInited = true;
				synchronized (sLock) {
					sLock.notifyAll();
				}
			}
		}).start();
	}

	/**
	 * Blocks the calling thread until the init thread sets sInited; an interrupt is printed and
	 * the wait resumes. Callers here are worker threads or the crash path.
	 */
	private static void waitInit() {
		synchronized (sLock) {
			while (!sInited) {
				try {
					sLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Records an "apperror" event with package, app version and the throwable's toString, not the
	 * full trace. It then writes the cache on the crashing thread itself, because the Runnable is
	 * run directly rather than started. Only after that does it pass the crash to the original
	 * handler, so the data is on disk before that handler takes over.
	 */
	private void handleException(Thread thread, Throwable throwable) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (sDeviceInfo != null) {
			try {
				map.put("packageName", sDeviceInfo.getString("pkg"));
				map.put("appver", sDeviceInfo.getString("appver"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		map.put("stack", throwable.toString());
		onEvent(mContext, "apperror", map);
		new Runnable() {
			@Override
			public void run() {
				waitInit();
				synchronized (MineAgent.class) {
					try {
						RandomAccessFile file = new RandomAccessFile(sCachedFile,
								"rw");
						file.setLength(0);
						file.close();
						Log.d("AlarmService", "程序异常退出,清除数据");
						// Written through writeStatToStream(out), which uses the cache format
						// without a header and with absolute timestamps, the same shape the init
						// thread reads back.
						FileOutputStream fo = new FileOutputStream(
								sCachedFile);
						writeStatToStream(fo);
						fo.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.run();
		mDefaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
	}

	/**
	 * Without a network, it stops the calling service and returns. Otherwise it first turns a
	 * stored start/exit pair into an "app_interval" event; for example, a start of 1,000 and an
	 * exit of 61,000 give 60,000 ms, sent as 60. It then posts a snapshot of the queue from a
	 * worker thread.
	 */
	public static void uploadEvent(final Context context) {
		if (DBG)
			Log.d(TAG, "enter uploadEvent");
		if (!StatisticUtils.isNetworkConnected(context)) {
			if (context instanceof Service) {
				((Service) context).stopSelf();
			}
			if (DBG)
				Log.d(TAG, "Network not avaliable!.");
			return;
		}
		ensureInit(context);
		long appStartTime = sPref.getLong(KEY_APP_START_TIME, -1);
		long appExitTime = sPref.getLong(KEY_APP_EXIT_TIME, -1);
		if (appStartTime != -1 && appExitTime != -1) {
			if (DBG)
				Log.d(TAG, "upload............");
			onEventDuration(context, "app_interval", appExitTime - appStartTime);
			sPref.edit().putLong(KEY_APP_START_TIME, -1).commit();
			sPref.edit().putLong(KEY_APP_EXIT_TIME, -1).commit();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				waitInit();
				if (DBG)
					Log.d(TAG, sKVEventList.size() + " events to send");
				// With nothing queued, it only stops a calling service; nothing is posted.
				if (sKVEventList.size() == 0) {
					if (context instanceof Service) {
						((Service) context).stopSelf();
					}
				} else {
					try {
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						// Read before the post so a success only moves the heartbeat time forward
						// when this upload was due to carry the state section.
						boolean isHeartbeatExpired = isHeartbeatExpired(context);
						ArrayList<MineKVEvent> sent;
						// The copy and the serialization happen under one lock, so the sent list
						// matches exactly what went into the payload.
						synchronized (MineAgent.class) {
							sent = new ArrayList<MineKVEvent>(sKVEventList);
							sInstance.writeStatToStream(os, true, false);
						}
						String result = HttpCaller.doPost("http://report.example:28472/mine-server/report", os.toByteArray());

						os.close();
						if (DBG)
							Log.d(TAG, "doPost result:" + result);
						// Only a reply beginning with "success" counts; a null, empty or other
						// reply keeps the events for the next attempt.
						if (!TextUtils.isEmpty(result)
								&& result.startsWith("success")) {
							if (isHeartbeatExpired) {
								sPref.edit()
										.putLong(
												KEY_LAST_HEARTBEAT_TIMESTAMP,
												System.currentTimeMillis())
										.commit();
							}
							synchronized (MineAgent.class) {
								RandomAccessFile file = new RandomAccessFile(
										sCachedFile, "rw");
								file.setLength(0);
								file.close();
								Log.d("AlarmService", "上传数据成功,清除数据");
								// MineKVEvent defines no equals, so removal matches the exact
								// objects in the snapshot; events recorded during the post stay
								// queued, and the cache is rewritten with them.
								tKVEventList.removeAll(sent);
								sKVEventList.removeAll(sent);
								if (!sKVEventList.isEmpty())
									writeEventToStream(context);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		}).start();

	}

	/**
	 * Like uploadEvent, but heartbeat mode adds the state section even when no events are queued.
	 * On success it records the heartbeat time, and it stops a calling service whatever the reply,
	 * unless an IOException ends the run first.
	 */
	public static void sendHeartbeat(final Context context) {
		if (!StatisticUtils.isNetworkConnected(context)) {
			if (context instanceof Service) {
				((Service) context).stopSelf();
			}
			return;
		}
		ensureInit(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				waitInit();
				try {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					ArrayList<MineKVEvent> sent;
					synchronized (MineAgent.class) {
						sent = new ArrayList<MineKVEvent>(sKVEventList);
						sInstance.writeStatToStream(os, true, true);
					}
					String result = HttpCaller.doPost("http://report.example:28472/mine-server/report", os.toByteArray());
					os.close();
					if (!TextUtils.isEmpty(result)
							&& result.startsWith("success")) {
						sPref.edit()
								.putLong(KEY_LAST_HEARTBEAT_TIMESTAMP,
										System.currentTimeMillis()).commit();
						
						synchronized (MineAgent.class) {
							RandomAccessFile file = new RandomAccessFile(
									sCachedFile, "rw");
							file.setLength(0);
							file.close();
							Log.d("AlarmService", "心跳提交数据,清除数据");
							tKVEventList.removeAll(sent);
							sKVEventList.removeAll(sent);
							if (!sKVEventList.isEmpty())
								writeEventToStream(context);
						}
					}
					if (context instanceof Service) {
						((Service) context).stopSelf();
					}
				} catch (IOException e) {
					System.out.println("erro:"+e.toString());
					
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Built only once per process. If a lookup throws, the keys put before it stay in place and
	 * later ones are missing; a missing package, for example, leaves out appver, smscenter, ntype
	 * and appName.
	 */
	private String getDeviceInfo(Context context) {
		if (sDeviceInfo == null) {
			sDeviceInfo = new JSONObject();
			try {
				sDeviceInfo.put("id", "devinfo");
				sDeviceInfo.put("devid", StatisticUtils.getDeviceId(context));
				sDeviceInfo.put("imei", StatisticUtils.getIMEI(context));
				sDeviceInfo.put("imsi",
						StatisticUtils.getSubscriberId(context, 0));
				sDeviceInfo.put("imsi1",
						StatisticUtils.getSubscriberId(context, 1));
				String packageName = context.getPackageName();
				sDeviceInfo.put("pkg", packageName);
				sDeviceInfo.put("channel", sPref.getString(KEY_CHANNEL, ""));
				sDeviceInfo.put("manufacturer", Build.MANUFACTURER);
				sDeviceInfo.put("model", Build.MODEL);

				DisplayMetrics metrics = context.getResources()
						.getDisplayMetrics();
				// Width and height are stored as Integers, so writeJSONObjectTo later sends them
				// as strings.
				sDeviceInfo.put("width", metrics.widthPixels);
				sDeviceInfo.put("height", metrics.heightPixels);

				sDeviceInfo.put("osver", Build.VERSION.RELEASE);
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(packageName, 0);
				sDeviceInfo.put("appver", packageInfo.versionName);
				sDeviceInfo.put("appvercode", packageInfo.versionCode);

				sDeviceInfo.put("smscenter", StatisticUtils.getSmsCenter(context));

				sDeviceInfo.put("ntype", StatisticUtils.getNetworkType(context));
				sDeviceInfo.put("appName", context.getPackageManager()
						.getApplicationLabel(context.getApplicationInfo())
						.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return sDeviceInfo.toString();
	}

	/**
	 * Overwrites only the fields that can differ between starts (IMSI slots, OS version, app
	 * version, network type, channel) in the in-memory object; the stored preference keeps the
	 * first snapshot.
	 */
	private void updateDeviceInfo(Context context) {
		try {
			sDeviceInfo.put("imsi", StatisticUtils.getSubscriberId(context, 0));
			sDeviceInfo
					.put("imsi1", StatisticUtils.getSubscriberId(context, 1));
			sDeviceInfo.put("osver", Build.VERSION.RELEASE);
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			sDeviceInfo.put("appver", packageInfo.versionName);
			sDeviceInfo.put("appvercode", packageInfo.versionCode);
			sDeviceInfo.put("ntype", StatisticUtils.getNetworkType(context));
			sDeviceInfo.put("channel", sPref.getString(KEY_CHANNEL, ""));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The header takes pkg, imsi, devid and ntype from device info, plus a reqid derived from the
	 * IMSI with DES_KEY and the VERSION number. A missing key stops the copying at that point, so
	 * the later header fields are absent.
	 */
	private void initHeadInfo() {
		try {
			sHeader.put("pkg", sDeviceInfo.getString("pkg"));
			String imsi = sDeviceInfo.getString("imsi");
			sHeader.put("reqid",
					StatisticUtils.getDESEncryptString(imsi, DES_KEY));
			sHeader.put("imsi", imsi);
			sHeader.put("devid", sDeviceInfo.getString("devid"));
			sHeader.put("ntype", sDeviceInfo.getInt("ntype"));
			sHeader.put("ver", VERSION);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (DBG)
			Log.d(TAG, "devinfo:\n" + sDeviceInfo.toString());
		if (DBG)
			Log.d(TAG, "head:\n" + sHeader.toString());
	}

	/**
	 * Lazily creates the single instance from the application context, so the instance does not
	 * hold on to a passed Activity.
	 */
	static void ensureInit(Context context) {
		if (sInstance == null) {
			sInstance = new MineAgent(context.getApplicationContext());
		}
	}

	/**
	 * 注意 这里的context必须是Activity对象
	 * 
	 * @param context
	 *            activity
	 */
	public synchronized static void onResume(final Context context) {
		// Cancels a pending session-expiry alarm, so moving between activities inside the window
		// keeps one session. Only the first resume of a session records the launch time, both in
		// memory and in preferences, so onSessionExpired can recover it after the process
		// restarts.
		ensureInit(context);
		if (context instanceof Activity) {
			AlarmService
					.cancelAlarm(context, AlarmService.ACTION_APPLICATION_SESSION_EXPIRED);
			if (sApplicationLauncherTime == -1) {
				sApplicationLauncherTime = System.currentTimeMillis();
				sPref.edit()
						.putLong(KEY_APPLICATION_LAUNCHER_TIME,
								System.currentTimeMillis()).commit();
			}
			sCurrentActivity = context.getClass().getName();
			sCurrentResumeTime = System.currentTimeMillis();
		} else if (DBG)
			Log.e(TAG, "invalidate argument, context must be an instance of Activity");
	}

	/**
	 * 注意 这里的context必须是Activity对象
	 * 
	 * @param context
	 *            activity
	 */
	public synchronized static void onPause(Context context) {
		// The activity event's duration is now minus the resume time; for example, a resume at
		// 10,000 and a pause at 25,000 give 15,000 ms with the class name and title. The pause
		// time is saved as the session's end, and the expiry alarm is scheduled
		// sSessionContinueMillis ahead for a later onResume to cancel.
		ensureInit(context);
		if (context instanceof Activity) {
			String name = context.getClass().getName();
			if (name.equals(sCurrentActivity)) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("class", name);
				map.put("title", ((Activity) context).getTitle().toString());
				long duration = System.currentTimeMillis() - sCurrentResumeTime;
				onEventDuration(context, "activity", map, duration);
				sPref.edit()
						.putLong(KEY_LAST_ACTIVITY_PAUSE_TIME,
								System.currentTimeMillis()).commit();
			} else if (DBG) {
				Log.e(TAG, "onPause() called with a context different from onResume()");
			}
			// Cleared even on a mismatch, so isSessionExpired reports true until the next
			// onResume.
			sCurrentActivity = null;
			AlarmService.scheduleAlarm(context, sSessionContinueMillis,
					AlarmService.ACTION_APPLICATION_SESSION_EXPIRED);
		} else if (DBG) {
			Log.e(TAG, "Invalidate argument, context must be an instance of Activity");
		}
	}

	/**
	 * Cache form: no header, no state section, absolute timestamps and durations in milliseconds.
	 */
	private void writeStatToStream(OutputStream out) {
		writeStatToStream(out, false, false);
	}

	/**
	 * Rewrites the whole cache file from sKVEventList on a new thread, after init and under the
	 * class lock. When called from a static synchronized recorder, the thread's body cannot start
	 * writing until that caller returns and releases the lock.
	 */
	private static void writeEventToStream(final Context context) {
		ensureInit(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				waitInit();
				synchronized (MineAgent.class) {
					try {
						RandomAccessFile file = new RandomAccessFile(sCachedFile,
								"rw");
						file.setLength(0);
						file.close();
						FileOutputStream fo = new FileOutputStream(
								sCachedFile);
						sInstance.writeStatToStream(fo);
						fo.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Writes the head object only for upload or heartbeat, "evt" only when events are queued, and
	 * a "state" array of device info plus statuses only for heartbeat or an upload with an expired
	 * heartbeat. With upload true, events convert ts to seconds ago and duration to seconds.
	 * Checked exceptions are printed, not rethrown.
	 */
	private void writeStatToStream(OutputStream out, boolean upload,
			boolean heartbeat) {
		try {
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(out,
					"UTF-8"));
			writer.beginObject();
			if (heartbeat || upload) {
				writeJSONObjectTo(writer, sHeader, HEAD_FIELD_NAME);
			}
			synchronized (MineAgent.class) {
				if (sKVEventList.size() > 0) {
					writer.name("evt");
					writer.beginArray();
					for (MineKVEvent e : sKVEventList) {
						if (DBG)
							Log.d(TAG, "writetostream event id: " + e.id);
						e.writeTo(writer, upload);
					}
					writer.endArray();
					if (DBG)
						Log.d(TAG, "写入完成......");
				}
			}

			if (DBG)
				Log.d(TAG, "heartbeat:" + heartbeat+" isHeartbeatExpired:"+isHeartbeatExpired(mContext));
			// For example, an upload whose last heartbeat was 25 hours ago gets the state section,
			// while one from 2 hours ago does not.
			if (heartbeat || (upload && isHeartbeatExpired(mContext))) {
				writer.name("state");
				writer.beginArray();
				writeJSONObjectTo(writer, sDeviceInfo, null);
				// status entries are only sent over Wi-Fi
				if (sDeviceInfo.getInt("ntype") == ConnectivityManager.TYPE_WIFI) {
					synchronized (MineAgent.class) {
						int N = sStatusArray.length();
						for (int i = 0; i < N; i++) {
							JSONObject status = sStatusArray.getJSONObject(i);
							writeJSONObjectTo(writer, status, null);
						}
					}
				}
				writer.endArray();
			}
			writer.endObject();
			if (DBG)
				Log.d(TAG, "写入数据完成...........!");
			writer.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies only top-level entries. Long values stay numeric, while everything else, including
	 * Integers such as ntype and nested objects, is written as its toString text; for example, a
	 * width of 1080 is sent as "1080". A null name writes an unnamed object, which is how entries
	 * go into the state array.
	 */
	private static void writeJSONObjectTo(JsonWriter writer, JSONObject object,
			String name) throws IOException, JSONException {
		if (name != null) {
			writer.name(name);
		}
		writer.beginObject();
		@SuppressWarnings("unchecked")
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = object.get(key);
			writer.name(key);
			if (value instanceof Long) {
				writer.value((Long) value);
			} else {
				writer.value(value.toString());
			}
		}
		writer.endObject();
	}

	/**
	 * True when no heartbeat was ever recorded (-1) or at least a day has passed; a last heartbeat
	 * at T counts as expired at T + 86,400,000 but not at T + 86,399,999.
	 */
	static boolean isHeartbeatExpired(Context context) {
		ensureInit(context);
		long lastHeartbeatTime = sPref.getLong(KEY_LAST_HEARTBEAT_TIMESTAMP,
				-1);
		long current = System.currentTimeMillis();
		return lastHeartbeatTime == -1
				|| current - lastHeartbeatTime >= HEARTBEAT_EXPIRED_DURATION;
	}

	/**
	 * Each onEvent variant stamps the current time, sets the package name, queues the event and
	 * schedules a cache rewrite.
	 */
	public synchronized static void onEvent(Context context, String event_id) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.timestamp = System.currentTimeMillis();
		event.packageName = context.getPackageName();
		sKVEventList.add(event);
		writeEventToStream(context);
	}

	public synchronized static void onEvent(Context context, String event_id,
			HashMap<String, String> map) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, map);
		event.timestamp = System.currentTimeMillis();
		event.packageName = context.getPackageName();
		sKVEventList.add(event);
		writeEventToStream(context);

	}

	public synchronized static void onEvent(Context context, String event_id,
			String label) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.timestamp = System.currentTimeMillis();
		event.label = label;
		event.packageName = context.getPackageName();
		sKVEventList.add(event);
		writeEventToStream(context);
	}

	/**
	 * Kept only in memory, in the pending list, until a matching end moves it to the queue.
	 */
	public synchronized static void onEventBegin(Context context,
			String event_id) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.timestamp = System.currentTimeMillis();
		tKVEventList.add(event);

	}

	/**
	 * Matches by id alone, so every pending begin with that id that is not already queued is
	 * completed, each with its own duration. An id with no match still triggers a cache rewrite.
	 */
	public synchronized static void onEventEnd(Context context, String event_id) {
		ensureInit(context);
		for (MineKVEvent e : tKVEventList) {
			if (e.id.equals(event_id) && !sKVEventList.contains(e)) {
				e.duration = System.currentTimeMillis() - e.timestamp;
				sKVEventList.add(e);
			}
		}
		writeEventToStream(context);
	}

	public synchronized static void onEventBegin(Context context,
			String event_id, String label) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.label = label;
		event.timestamp = System.currentTimeMillis();
		tKVEventList.add(event);

	}

	/**
	 * Also requires the label to match through TextUtils.equals, so a null label matches a null
	 * label.
	 */
	public synchronized static void onEventEnd(Context context,
			String event_id, String label) {
		ensureInit(context);
		for (MineKVEvent e : tKVEventList) {
			if (e.id.equals(event_id) && TextUtils.equals(e.label, label)
					&& !sKVEventList.contains(e)) {
				e.duration = System.currentTimeMillis() - e.timestamp;
				sKVEventList.add(e);
			}
		}
		writeEventToStream(context);
	}

	/**
	 * The given map is stored by reference when non-null, so later changes the caller makes to it
	 * appear in the event.
	 */
	public synchronized static void onKVEventBegin(Context context,
			String event_id, HashMap<String, String> map, String ekvFlag) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, map);
		event.ekvFlag = ekvFlag;
		event.timestamp = System.currentTimeMillis();
		tKVEventList.add(event);

	}

	/**
	 * Matches by id only. The flag replaces "result" only when the event's map already has a
	 * non-null "result"; otherwise the map is left as it was.
	 */
	public synchronized static void onKVEventEnd(Context context,
			String event_id, String ekvFlag) {
		ensureInit(context);
		for (MineKVEvent e : tKVEventList) {
			if (e.id.equals(event_id) && !sKVEventList.contains(e)) {
				e.duration = System.currentTimeMillis() - e.timestamp;
				if (e.mMap.get("result") != null)
					e.mMap.put("result", ekvFlag);
				sKVEventList.add(e);
			}
		}
		writeEventToStream(context);
	}

	/**
	 * The duration is given in milliseconds; a zero duration is left out when the event is
	 * written.
	 */
	public synchronized static void onEventDuration(Context context,
			String event_id, long milliseconds) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.timestamp = System.currentTimeMillis();
		event.duration = milliseconds;
		sKVEventList.add(event);
		writeEventToStream(context);
	}

	public synchronized static void onEventDuration(Context context,
			String event_id, String label, long duration) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.label = label;
		event.timestamp = System.currentTimeMillis();
		event.duration = duration;
		sKVEventList.add(event);
		writeEventToStream(context);

	}

	public synchronized static void onEventDuration(Context context,
			String event_id, HashMap<String, String> map, long duration) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, map);
		event.duration = duration;
		event.timestamp = System.currentTimeMillis();
		sKVEventList.add(event);
		writeEventToStream(context);
	}

	/**
	 * Upserts a status by id. An existing entry has the map's keys written over it with its other
	 * keys kept, while an unknown id gets a new object; the whole array is then persisted. A null
	 * map is only logged when DBG is set, then map.keySet() throws NullPointerException.
	 */
	public synchronized static void reportStatus(Context context,
			String status_id, HashMap<String, String> map) {
		if (map == null && DBG) {
			Log.e(TAG, "Invalid argument map should not be null.");
		}
		ensureInit(context);
		synchronized (MineAgent.class) {
			int N = sStatusArray.length();
			boolean found = false;
			try {
				for (int i = 0; i < N; i++) {
					JSONObject status = sStatusArray.getJSONObject(i);
					if (status.getString("id").equals(status_id)) {
						found = true;
						for (String key : map.keySet()) {
							status.put(key, map.get(key));
						}
						sStatusArray.put(i, status);
						break;
					}
				}
				if (!found) {
					JSONObject status = new JSONObject();
					status.put("id", status_id);
					for (String key : map.keySet()) {
						status.put(key, map.get(key));
					}
					sStatusArray.put(status);
				}
				updateStatus();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * commit writes the preference synchronously before returning.
	 */
	private static void updateStatus() {
		synchronized (MineAgent.class) {
			sPref.edit().putString(KEY_STATUS, sStatusArray.toString())
					.commit();
		}
	}

	/**
	 * Affects alarms scheduled by later onPause calls and is persisted, so the constructor picks
	 * it up on the next start.
	 */
	public static void setSessionContinueMillis(Context context,
			long milliseconds) {
		ensureInit(context);
		sSessionContinueMillis = milliseconds;
		sPref.edit()
				.putLong(KEY_SESSION_CONTINUE_MILLIS, sSessionContinueMillis)
				.commit();
	}

	/**
	 * Null or empty channels are ignored. Queued events pick up the new value because
	 * MineKVEvent.writeTo reads the channel from sDeviceInfo at write time; if device info is not
	 * built yet, the init thread reads the channel from preferences instead.
	 */
	public static void setChannel(Context context, String channel) {
		ensureInit(context);
		if (!TextUtils.isEmpty(channel)) {
			try {
				if (sDeviceInfo != null)
					sDeviceInfo.put(KEY_CHANNEL, channel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sPref.edit().putString(KEY_CHANNEL, channel).commit();
		}
	}

	/**
	 * The session duration is the last pause time minus the launch time; for example, a launch at
	 * 100,000 and a last pause at 400,000 give an "application" event of 300,000 ms. After a
	 * restart, both values come from preferences, and a missing one falls back to now. The method
	 * then uploads and schedules the heartbeat alarm.
	 */
	static void onSessionExpired(Context context) {
		ensureInit(context);
		if (DBG)
			Log.d(TAG, "exit app");
		long current = System.currentTimeMillis();
		if (sApplicationLauncherTime == -1) {
			sApplicationLauncherTime = sPref.getLong(
					KEY_APPLICATION_LAUNCHER_TIME, current);
		}
		long lastActivityPauseTime = sPref.getLong(
				KEY_LAST_ACTIVITY_PAUSE_TIME, current);
		onEventDuration(context, "application", lastActivityPauseTime
				- sApplicationLauncherTime);
		sApplicationLauncherTime = -1;
		sPref.edit().remove(KEY_APPLICATION_LAUNCHER_TIME).commit();
		uploadEvent(context);
		AlarmService.scheduleAlarm(context,
				AlarmService.HEARTBEAT_CHECK_PERIOD,
				AlarmService.ACTION_HEARTBEAT);
	}

	/**
	 * Pairs with onAppExitEvent: a previous run's start/exit pair becomes "app_interval" before
	 * the new start is stored. If no exit was recorded, the old start is simply overwritten.
	 */
	public static void onAppStartEvent(Context context) {
		ensureInit(context);
		long appStartTime = sPref.getLong(KEY_APP_START_TIME, -1);
		long appExitTime = sPref.getLong(KEY_APP_EXIT_TIME, -1);
		if(DBG){
			Log.d(TAG, "appStartTime:" );
		}
		if (appStartTime != -1 && appExitTime != -1) {
			if (DBG)
				Log.d(TAG, "onAppDtart.............app_interval."+appExitTime);
			onEventDuration(context, "app_interval", appExitTime - appStartTime);
			sPref.edit().putLong(KEY_APP_START_TIME, -1).commit();
			sPref.edit().putLong(KEY_APP_EXIT_TIME, -1).commit();
		}
		appStartTime = System.currentTimeMillis();
		sPref.edit().putLong(KEY_APP_START_TIME, appStartTime).commit();
	}
	/**
	 * Does not call ensureInit, so some earlier call must already have set sPref, or this throws
	 * NullPointerException.
	 */
	public static void onAppExitEvent(){
		long appExitTime = System.currentTimeMillis();
		sPref.edit().putLong(KEY_APP_EXIT_TIME, appExitTime).commit();
	}

	/**
	 * Plain event fields shared by the key-value subclass, which overrides both serialization
	 * methods.
	 */
	private static class MineEvent {
		String appver;
		String appName;
		String channel;

		long timestamp;
		long duration;

		String id;
		String label;
		String packageName;

		public MineEvent(String id) {
			this.id = id;
		}

		/**
		 * For upload, ts becomes whole seconds since the event; for example, an event at 1,000,000
		 * written at 1,065,000 gives 65. The cache keeps the absolute time, so reloaded events
		 * still compute the right age.
		 */
		public void writeTo(JsonWriter writer, boolean upload)
				throws IOException {
			writer.beginObject();
			writer.name("id").value(id);
			if (!TextUtils.isEmpty(label)) {
				writer.name("label").value(label);
			}
			writer.name("ts").value(
					upload ? (System.currentTimeMillis() - timestamp) / 1000
							: timestamp);
			writer.name("packageName").value(packageName);
			if (duration != 0) {
				writer.name("duration").value(
						upload ? duration / 1000 : duration);
			}
			writer.name("appName").value(appName);
			writer.name("appver").value(appver);
			writer.name("channel").value(channel);
			writer.endObject();
		}

		/**
		 * Reads the field names that writeTo produces in cache form.
		 */
		public void readFrom(JsonReader reader) throws IOException {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("id")) {
					id = reader.nextString();
				} else if (name.equals("label")) {
					label = reader.nextString();
				} else if (name.equals("ts")) {
					timestamp = reader.nextLong();
				} else if (name.equals("duration")) {
					duration = reader.nextLong();
				} else if (name.equals("packageName")) {
					packageName = reader.nextString();
				} else if (name.equals("appName")) {
					appName = reader.nextString();
				} else if (name.equals("appver")) {
					appver = reader.nextString();
				} else if (name.equals("channel")) {
					channel = reader.nextString();
				}
			}
			reader.endObject();
		}
	}

	/**
	 * Adds a string map whose entries are written as extra top-level fields of the event object.
	 */
	private static class MineKVEvent extends MineEvent {
		HashMap<String, String> mMap = new HashMap<String, String>();
		String ekvFlag;

		public MineKVEvent(String id, HashMap<String, String> map) {
			super(id);
			// If the init thread has not built device info yet, these three fields stay null.
			if (sDeviceInfo != null) {
				try {
					appName = sDeviceInfo.getString("appName");
					appver = sDeviceInfo.getString("appver");
					channel = sDeviceInfo.getString("channel");
					System.out.println("appName:" + appName + "...appver:"
							+ appver);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (map != null) {
				mMap = map;
			}

		}

		/**
		 * Package, app name, version and channel come from the current sDeviceInfo at write time
		 * rather than from the event's own fields; each missing key is printed and its value
		 * skipped. Map entries with null or empty values are left out.
		 */
		@Override
		public void writeTo(JsonWriter writer, boolean upload)
				throws IOException {
			writer.beginObject();
			writer.name("id").value(id);
			if (!TextUtils.isEmpty(label)) {
				writer.name("label").value(label);
			}
			writer.name("ts").value(
					upload ? (System.currentTimeMillis() - timestamp) / 1000
							: timestamp);
			try {
				writer.name("packageName").value(sDeviceInfo.getString("pkg"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (duration != 0) {
				writer.name("duration").value(
						upload ? duration / 1000 : duration);
			}
			try {
				writer.name("appName").value(
						sDeviceInfo.getString("appName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				writer.name("appver").value(sDeviceInfo.getString("appver"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				writer.name("channel").value(sDeviceInfo.getString("channel"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for (String key : mMap.keySet()) {
				String value = mMap.get(key);
				if (!TextUtils.isEmpty(value)) {
					writer.name(key).value(value);
				}
			}
			writer.endObject();
		}

		/**
		 * Any name that is not a known field goes into mMap as a string, which is how map entries
		 * written by writeTo come back from the cache.
		 */
		@Override
		public void readFrom(JsonReader reader) throws IOException {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("id")) {
					id = reader.nextString();
				} else if (name.equals("label")) {
					label = reader.nextString();
				} else if (name.equals("ts")) {
					timestamp = reader.nextLong();
				} else if (name.equals("duration")) {
					duration = reader.nextLong();
				} else if (name.equals("packageName")) {
					packageName = reader.nextString();
				} else if (name.equals("appName")) {
					appName = reader.nextString();
				} else if (name.equals("appver")) {
					appver = reader.nextString();
				} else if (name.equals("channel")) {
					channel = reader.nextString();
				} else {
					mMap.put(name, reader.nextString());
				}
			}
			reader.endObject();
		}
	}

	/**
	 * True when no activity is currently resumed, that is, after onPause and before the next
	 * onResume.
	 */
	static boolean isSessionExpired(Context context) {
		System.out.println("sCurrentActivity:" + sCurrentActivity);
		Log.d("AlarmService", "sCurrentActivity:" + sCurrentActivity);
		return sCurrentActivity == null;
	}
}
