package com.pelrorel.models;

/** A user's device and app, as submitted to the server. */
public class DxUserInfo {
	/**
	 * userId and deviceId are separate fields; SubmitLoginInfo uses the device id as a login's
	 * userId.
	 */
	private String userId;
	private String deviceId;
	private String imei;
	private String imsi;
	private String packageName;
	private String channel;
	private String manufacture;
	private String model;
	/**
	 * Height comes before width; both are plain ints with separate setters, so swapped values go
	 * unnoticed.
	 */
	private int screenHeight;
	private int screenWidth;
	/**
	 * The underscore carries into the getter and setter names, so any mapping by field or property
	 * name sees this spelling.
	 */
	private String version_release;
	private int versionCode;
	private String versionName;
	private String phoneNumber;
	/**
	 * Text here, while StatisticUtils.getNetworkType gives an int, with -1 for no network.
	 */
	private String curNetType;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getManufacture() {
		return manufacture;
	}

	public void setManufacture(String manufacture) {
		this.manufacture = manufacture;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public String getVersion_release() {
		return version_release;
	}

	public void setVersion_release(String version_release) {
		this.version_release = version_release;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCurNetType() {
		return curNetType;
	}

	public void setCurNetType(String curNetType) {
		this.curNetType = curNetType;
	}
}
