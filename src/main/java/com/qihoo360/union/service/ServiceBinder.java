package com.qihoo360.union.service;

import com.qihoo360.union.download.ApkItem;

/**
 * The binder UnionService hands to its clients; every call goes to the service.
 */
class ServiceBinder extends UnionServiceStub {
	final UnionService service;

	ServiceBinder(UnionService service) {
		this.service = service;
	}

	public boolean downloadApk(ApkItem item) {
		return this.service.addItem(item);
	}

	public void cancelDownload(int id) {
		this.service.cancelDownload(id);
	}

	// 0: the list is shown, 1: it is paused, 2: it is closed while downloads go on
	public void changeStatus(int status) {
		// Only stored here, with no range check, so a value outside 0-2 is kept as well.
		this.service.bindState = status;
	}

	public void startTimer() {
		this.service.startTimer();
	}
}
