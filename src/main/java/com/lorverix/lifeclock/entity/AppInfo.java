/*
 * Plain holder for one app entry: name, introduction, download URL and icon image bytes, with an
 * id that can be set but not read back.
 */
package com.lorverix.lifeclock.entity;

/**
 * A recommended app as listed by YuepaoService.getAPPInfo().
 */
public class AppInfo {

	private int id;
	private String name;
	private String introduce;
	private String downUrl;
	private byte[] icon;

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public String getDownUrl() {
		return downUrl;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}

	public byte[] getIcon() {
		return icon;
	}

	/**
	 * Stores the caller's array itself, so later changes to that array show here.
	 */
	public void setIcon(byte[] icon) {
		this.icon = icon;
	}
}
