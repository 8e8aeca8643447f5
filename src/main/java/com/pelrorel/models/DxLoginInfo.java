package com.pelrorel.models;

/** One login of a user, as submitted to the server. */
public class DxLoginInfo {
	/**
	 * SubmitLoginInfo fills userId with the device id.
	 */
	private String userId;
	private String packageName;
	private String channel;
	/**
	 * Kept as text; SubmitLoginInfo stores epoch milliseconds in decimal.
	 */
	private String loginTime;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}
}
