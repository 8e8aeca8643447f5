package com.pelrorel.models;

/** The SDK's configuration for this game, as the server gives it. */
public class SdkConfig {
	/**
	 * Package name and channel repeat those in DxLoginInfo and DxUserInfo.
	 */
	private String gameName;
	private String packageName;
	private String channel;
	private int sdkId;
	private int advId;
	/**
	 * The three ids and the status are plain ints, so a field never set reads as 0.
	 */
	private int shangyongStatus;

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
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

	public int getSdkId() {
		return sdkId;
	}

	public void setSdkId(int sdkId) {
		this.sdkId = sdkId;
	}

	public int getAdvId() {
		return advId;
	}

	public void setAdvId(int advId) {
		this.advId = advId;
	}

	public int getShangyongStatus() {
		return shangyongStatus;
	}

	public void setShangyongStatus(int shangyongStatus) {
		this.shangyongStatus = shangyongStatus;
	}
}
