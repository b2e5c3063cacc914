package com.qihoo360.union.download;

/**
 * What a DownloadThread tells about its request: onStart and onProgress from the download thread,
 * onComplete and onError on the main thread.
 */
public interface DownloadCallback {
	/**
	 * Runs on the download thread, so views must not be touched here.
	 */
	void onStart(DownloadRequest request);

	/** progress in percent, told each time it changes */
	void onProgress(DownloadRequest request, int progress);

	void onComplete(DownloadRequest request);

	void onError(DownloadRequest request, String message);

	/** told by cancel(), on the caller's thread */
	void onCancel(DownloadRequest request);
}
