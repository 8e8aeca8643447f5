package com.pelrorel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 针对 ConnectivityManager.getActiveNetworkInfo提供的一些遍历工具类。 
 */
public class NetworkUtil {
    public static final String NETWORKTYPE_WIFI = "wifi";
    public static final String NETWORKTYPE_MOBILE = "2g/3g";
    public static final String NETWORKTYPE_NONE = "none";
    
    /**
     * 判断网络类型（没有网络、WIFI，2g/3g）
     * @param context
     * @return
     */
    public static String getNetworkType(final Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        String type = NETWORKTYPE_NONE;
        if (info != null && info.isConnected()) {
            String typeName = info.getTypeName();
            if (typeName.equalsIgnoreCase("WIFI")) {
                type = NETWORKTYPE_WIFI;
            } else if (typeName.equalsIgnoreCase("MOBILE")) {
                type = NETWORKTYPE_MOBILE;
            }
        }
        return type;
    }
}
