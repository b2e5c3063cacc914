package com.lorverix.lifeclock.entity;

/**
 * One grid item of a tab in AddClockActivity: icon as PNG bytes and its label.
 */
public class Schedule {

	/**
	 * The icon is encoded image bytes, not a drawable id, so preset ids from Resource must be
	 * converted before they are stored here.
	 */
	private byte[] picRes;
	private String content;
	private String title;
	private int position;

	public byte[] getPicRes() {
		return picRes;
	}

	public void setPicRes(byte[] picRes) {
		this.picRes = picRes;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
