package com.qihoo360.union.db;

/**
 * A row of AppLookup's "record" table. The show, click and download counts are reported as
 * appId_showCount_clickCount_downloadCount; downloadStatus and installStatus are 1 while a
 * download or install report is still to be sent.
 */
public class AppRecord {
	/**
	 * Package-private so AppLookup.query can fill the fields directly.
	 */
	int appId;
	/**
	 * -1 when no packageId was ever stored.
	 */
	int packageId;
	String packageName;
	int showCount;
	int clickCount;
	int downloadCount;
	int downloadStatus;
	int installStatus;

	public int getAppId() {
		return appId;
	}

	public int getPackageId() {
		return packageId;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getShowCount() {
		return showCount;
	}

	public int getClickCount() {
		return clickCount;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public int getInstallStatus() {
		return installStatus;
	}
}
