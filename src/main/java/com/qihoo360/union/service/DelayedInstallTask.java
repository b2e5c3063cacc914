package com.qihoo360.union.service;

import java.util.TimerTask;

/**
 * Two minutes after the last download was handed to the installer while the list was closed:
 * asks the service's handler to let the service go (message 0).
 */
class DelayedInstallTask extends TimerTask {
	final ApkDownloadListener listener;

	DelayedInstallTask(ApkDownloadListener listener) {
		this.listener = listener;
	}

	public void run() {
		// Runs on the Timer's thread; the message moves the work onto the handler's thread.
		if (this.listener.service.handler != null)
			this.listener.service.handler.sendEmptyMessage(0);
	}
}
