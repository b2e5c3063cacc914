/*
 * Runs UnionService work on the looper of the thread that constructed the handler. Message 0
 * destroys the manager. Message 1 runs processTasks only when bindState is 1 and AppTable records
 * no running download. Any other message is ignored.
 */
package com.qihoo360.union.service;

import android.os.Handler;
import android.os.Message;

import com.qihoo360.union.db.AppTable;
import com.qihoo360.union.sdk.UnionManager;

class ServiceHandler extends Handler {
	final UnionService service;

	ServiceHandler(UnionService service) {
		this.service = service;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
                     UnionManager manager = UnionManager.getInstance(this.service.context);
		     manager.onDestroy();
                     break;
		case 1:
                        // Both conditions must hold; otherwise the message is dropped and not
                        // retried.
                        if (this.service.bindState == 1 && !AppTable.hasDownloading(this.service.context)) {
                                this.service.processTasks();
                        }
                        break;
		}
	}
}
