package com.pelrorel.models;

/** A push message from the server. */
public class DxInfo {
	/**
	 * Only title, content, the links and nextPush have getters; type and advice have setters only.
	 */
	private String type;
	private String title;
	private String content;
	private String iconLink;
	private String websiteLink;
	private String downloadLink;
	private String advice;
	/** Hours until the next fetch; 0 for none. */
	private int nextPush;

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getIconLink() {
		return iconLink;
	}

	public void setIconLink(String iconLink) {
		this.iconLink = iconLink;
	}

	public String getWebsiteLink() {
		return websiteLink;
	}

	public void setWebsiteLink(String websiteLink) {
		this.websiteLink = websiteLink;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	public void setAdvice(String advice) {
		this.advice = advice;
	}

	public int getNextPush() {
		return nextPush;
	}

	/**
	 * DxNotification schedules the next fetch only when this is above zero, so negatives act like
	 * zero.
	 */
	public void setNextPush(int nextPush) {
		this.nextPush = nextPush;
	}
}
