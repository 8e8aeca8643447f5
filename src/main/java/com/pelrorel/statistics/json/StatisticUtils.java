package com.pelrorel.statistics.json;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** Device, network and SIM facts the statistics report carries. */
public class StatisticUtils {

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/** The active network's ConnectivityManager type, -1 when there is none. */
	public static int getNetworkType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info == null ? -1 : info.getType();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null with no active network; both callers above handle that.
		return cm.getActiveNetworkInfo();
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static String getIMEI(Context context) {
		// Needs the phone-state permission; without it the telephony service throws.
		return getTelephonyManager(context).getDeviceId();
	}

	/** The IMSI of the SIM in the slot; only slot 0 is reported, null for the others. */
	public static String getSubscriberId(Context context, int slot) {
		return slot == 0 ? getTelephonyManager(context).getSubscriberId() : null;
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The service center of the newest received SMS, null where there is none. */
	public static String getSmsCenter(Context context) {
		Cursor cursor = context.getContentResolver().query(
				Uri.parse("content://sms/inbox"),
				new String[] { "service_center" }, null, null, "date desc");
		if (cursor == null) {
			return null;
		}
		try {
			// Newest first by date, so the first row is the latest message; finally closes the
			// cursor even when reading throws.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** The text DES-encrypted with the key's eight bytes, as hex; null when it can't be. */
	public static String getDESEncryptString(String text, long key) {
		try {
			// The long's big-endian bytes form the key; DES ignores each byte's lowest bit as
			// parity, so keys differing only there encrypt alike.
			byte[] keyBytes = ByteBuffer.allocate(8).putLong(key).array();
			// PKCS5 always pads: an n-byte input becomes (n/8+1)*8 bytes, so 5 bytes give 8 and 8
			// bytes give 16.
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
					.generateSecret(new DESKeySpec(keyBytes)));
			StringBuilder hex = new StringBuilder();
			for (byte b : cipher.doFinal(text.getBytes("UTF-8"))) {
				// Two lowercase hex digits per byte, so the string is twice the cipher length.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
