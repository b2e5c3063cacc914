package com.qihoo360.union.db;

/**
 * A row of AppLookup's "record" table. adId, subId and extraId are the app's show, click and
 * download counts, reported as appId_adId_subId_extraId; downloadStatus and installStatus are 1
 * while a download or install report is still to be sent.
 */
public class AppRecord {
	int appId;
	int packageId;
	String packageName;
	int adId;
	int subId;
	int extraId;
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

	public int getAdId() {
		return adId;
	}

	public int getSubId() {
		return subId;
	}

	public int getExtraId() {
		return extraId;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public int getInstallStatus() {
		return installStatus;
	}
}
