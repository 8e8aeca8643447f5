package com.pelrorel.utils;

import android.content.Context;

import com.pelrorel.models.DxInfo;
import com.pelrorel.models.SdkConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DxJsonUtil {
    
    /**
     * 把指定的URL路径中的字符串数据获取出来
     * @param urlPath
     * @return
     */
    public static String getJsonString(String urlPath){
	try{
	    URL url = new URL(urlPath);
	    HttpURLConnection conn= (HttpURLConnection) url.openConnection();
	    conn.setConnectTimeout(5000);
	    conn.setRequestMethod("GET");   
	    conn.setDoInput(true);  
	    if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
		System.out.println("请求失败,code!=200");
		conn.disconnect();
		return null;
	    }
	    
	    BufferedReader bufr = new BufferedReader(new InputStreamReader(conn.getInputStream())); 
	    StringBuffer sb = new StringBuffer();
	    String line = null;	    
	    while((line=bufr.readLine()) != null){
		sb.append(line);
	    }
	    bufr.close();
	    return sb.toString();
	}catch(Exception e){
	    return null;
	}
	
    }
    
    public static String getString(JSONObject jsonObject, String sName, String defValue) {
        if (null != jsonObject) {
            try {
                return jsonObject.getString(sName);
            } catch (JSONException e) {
            }
        }
        return defValue;
    }

    public static int getInt(JSONObject jsonObject, String sName, int nDefValue) {
        if (null != jsonObject) {
            try {
                return jsonObject.getInt(sName);
            } catch (JSONException e) {
            }
        }
        return nDefValue;
    }
    
    /**
     * 获得后台推送消息
     * @param jsonString
     * @return
     */
    public static DxInfo getPushInfo(String jsonString){
	DxInfo pushinfo = new DxInfo();
	try {
	    JSONObject jsonObject = new JSONObject(jsonString);
	    pushinfo.setType(getString(jsonObject, "type", null));
	    pushinfo.setTitle(getString(jsonObject, "title", null));
	    pushinfo.setContent(getString(jsonObject, "content", null));
	    pushinfo.setIconLink(getString(jsonObject, "iconLink", null));
	    pushinfo.setWebsiteLink(getString(jsonObject, "websiteLink", null));
	    pushinfo.setDownloadLink(getString(jsonObject, "downloadLink", null));
	    pushinfo.setAdvice(getString(jsonObject, "advice", null));
	    pushinfo.setNextPush(getInt(jsonObject, "nextPush", 0));
	} catch (JSONException e) {
	    e.printStackTrace();
	}

	return pushinfo;
    }
    
    public static SdkConfig getSdkConfigInfo(String jsonString){
	SdkConfig sdkConfig = new SdkConfig();
	
	try {
	    JSONObject jsonObject = new JSONObject(jsonString);
	    sdkConfig.setGameName(getString(jsonObject, "gameName", null));
	    sdkConfig.setPackageName(getString(jsonObject, "packageName", null));
	    sdkConfig.setChannel(getString(jsonObject, "channel", null));
	    
	    sdkConfig.setSdkId(getInt(jsonObject, "sdkId", -1));
	    sdkConfig.setAdvId(getInt(jsonObject, "advId", -1));
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	
	return sdkConfig;
    }
    
    public static SdkConfig setSdkConfigInfo(Context context, String jsonString){
	SdkConfig sdkConfig = new SdkConfig();
	int sdkId = -1;
	int advId = -1;
	int shangyong = -1;
	try {
	    JSONObject jsonObject = new JSONObject(jsonString);
	    sdkId = getInt(jsonObject, "sdkId", -1);
	    advId = getInt(jsonObject, "advId", -1);
	    shangyong =getInt(jsonObject, "shangyongStatus", -1);
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	sdkConfig.setSdkId(sdkId);
	sdkConfig.setAdvId(advId);
	sdkConfig.setShangyongStatus(shangyong);
	DxPreferenceHelper helper = new DxPreferenceHelper(context);
	helper.putInt("key-sdkid", sdkId);
	helper.putInt("key-advid", advId);
	helper.putInt("key-shangyong", shangyong);
	
	return sdkConfig;
    }
}
