/*
 * Holds one app's listing data and its download, install and upload progress as plain fields with
 * no checks. versionName is written by either setVersionName or setVersion, and whichever runs
 * last wins. Most fields share names with DbHelper's app table columns, where every status, both
 * times and retryTimes start at 0.
 */
package com.qihoo360.union.db;

/**
 * A row of the "app" table (see AppTable).
 */
public class AppInfo2 {
	/**
	 * Written by setId but never read here, since the class has no getter for it.
	 */
	private int id;
	private int appId;
	private String appName;
	private String packageName;
	private String versionName;
	/**
	 * Also set-only, and unlike most fields it has no column of the same name in the app table.
	 */
	private int state;
	private int downloadStatus;
	/**
	 * Times are longs that default to 0 here and in the table, so an unset time reads as 0.
	 */
	private long downloadTime;
	private int installStatus;
	private long installTime;
	private int uploadStatus;
	/**
	 * Starts at 0 and changes only through setRetryTimes; nothing here increments it.
	 */
	private int retryTimes;

	public void setId(int id) {
		this.id = id;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	// the list gives the server's appVersion, stored as versionName
	public void setVersion(String version) {
		this.versionName = version;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public long getDownloadTime() {
		return downloadTime;
	}

	public void setDownloadTime(long downloadTime) {
		this.downloadTime = downloadTime;
	}

	public int getInstallStatus() {
		return installStatus;
	}

	public void setInstallStatus(int installStatus) {
		this.installStatus = installStatus;
	}

	public long getInstallTime() {
		return installTime;
	}

	public void setInstallTime(long installTime) {
		this.installTime = installTime;
	}

	public int getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public int getRetryTimes() {
		return retryTimes;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}
}
