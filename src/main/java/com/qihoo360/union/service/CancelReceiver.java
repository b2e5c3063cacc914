package com.qihoo360.union.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Cancels the download whose id the cancel broadcast (from the download notification) carries.
 */
class CancelReceiver extends BroadcastReceiver {
	final UnionService service;

	CancelReceiver(UnionService service) {
		this.service = service;
	}

	public void onReceive(Context context, Intent intent) {
		if (intent != null && "com.qihoo360.union.action.DOWNLOAD_CANCEL".equals(intent.getAction())) {
			// A missing id reads as -1 and is ignored, as is any other negative id.
			int id = intent.getIntExtra("ID", -1);
			if (id >= 0)
				this.service.cancelDownload(id);
		}
	}
}
