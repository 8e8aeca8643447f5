package com.pelrorel.utils;

import android.content.Context;

import com.pelrorel.models.DxLoginInfo;
import com.pelrorel.models.DxUserInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpSubmitUtil {
    private DxLoginInfo loginInfo;
    private DxUserInfo userInfo;
    
    private DxPreferenceHelper helper;
    
    public HttpSubmitUtil(Context context, DxUserInfo userInfo){
	this.userInfo = userInfo;
	helper = new DxPreferenceHelper(context);
    }
    
    public HttpSubmitUtil(Context context, DxLoginInfo loginInfo){
	this.loginInfo = loginInfo;
	helper = new DxPreferenceHelper(context);
    }
    
    //提交用户信息数据
    public void doPostUserInfoSubmit(){
	String submittedUserId = helper.getString("userId", null);
	if(userInfo.getUserId().equals(submittedUserId))
	    return;
	
	new Thread(){
	    public void run() {
		try {
		    HttpClient httpClient=new DefaultHttpClient();  
		    HttpPost httpPost = new HttpPost("http://push.api.example:28472/server/SubmitUserInfoServlet");
		    List<NameValuePair> params = new ArrayList<NameValuePair>();
		    params.add(new BasicNameValuePair("userId", userInfo.getUserId()));
		    params.add(new BasicNameValuePair("deviceId", userInfo.getDeviceId()));
		    params.add(new BasicNameValuePair("imei", userInfo.getImei()));
		    params.add(new BasicNameValuePair("imsi", userInfo.getImsi()));
		    params.add(new BasicNameValuePair("packageName", userInfo.getPackageName()));
		    params.add(new BasicNameValuePair("channel", userInfo.getChannel()));
		    params.add(new BasicNameValuePair("manufacture", userInfo.getManufacture()));
		    params.add(new BasicNameValuePair("model", userInfo.getModel()));
		    params.add(new BasicNameValuePair("screenHeight", userInfo.getScreenHeight()+""));
		    params.add(new BasicNameValuePair("screenWidth", userInfo.getScreenWidth()+""));
		    params.add(new BasicNameValuePair("version_release", userInfo.getVersion_release()));
		    params.add(new BasicNameValuePair("versionCode", userInfo.getVersionCode()+""));
		    params.add(new BasicNameValuePair("versionName", userInfo.getVersionName()));
		    params.add(new BasicNameValuePair("phoneNumber", userInfo.getPhoneNumber()));
		    params.add(new BasicNameValuePair("curNetType", userInfo.getCurNetType()));
		    
		    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));  
		    
			HttpResponse response = httpClient.execute(httpPost);
			InputStream is = response.getEntity().getContent();  
			BufferedReader bufr = new BufferedReader(new InputStreamReader(is)); 
			String line = bufr.readLine();
			bufr.close();
			System.out.println("从服务端返回的数据:"+ line);
			if(Boolean.parseBoolean(line)) {
			    helper.putString("userId", userInfo.getUserId());
			    System.out.println("提交用户数据成功...........");
			}
		} catch (Exception e) {
		    System.out.println("提交用户数据失败:"+e);
		}	    
	    }
	    
	}.start();
    }
    
    //提交登录数据
    public String doPostLoginSubmit(){
	try {
	    HttpClient httpClient=new DefaultHttpClient();  
	    HttpPost httpPost = new HttpPost("http://push.api.example:28472/server/SubmitLoginInfoServlet");
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("userId", loginInfo.getUserId()));
	    params.add(new BasicNameValuePair("packageName", loginInfo.getPackageName()));
	    params.add(new BasicNameValuePair("channel", loginInfo.getChannel()));
	    params.add(new BasicNameValuePair("loginTime", loginInfo.getLoginTime()));
	    
	    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));  
	    
		HttpResponse response = httpClient.execute(httpPost);
		InputStream is = response.getEntity().getContent();  
		BufferedReader bufr = new BufferedReader(new InputStreamReader(is)); 
		String line = null;
		StringBuffer sb = new StringBuffer();
		while((line=bufr.readLine()) != null){
		    sb.append(line);
		    System.out.println(line);
		}
		bufr.close();
		String result = sb.toString();
		
		System.out.println("提交登录数据成功...........");
		return result;
	} catch (Exception e) {
	    System.out.println("提交登录数据失败:"+ e);
	}
	
	return null;	
    }
}
