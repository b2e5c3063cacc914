/*
 * Thread that binds the application context to UnionService with BIND_AUTO_CREATE. It passes the
 * manager's ManagerConnection, whose callback later fills UnionManager.service.
 */
package com.qihoo360.union.sdk;

import android.content.Context;
import android.content.Intent;

import com.qihoo360.union.service.UnionService;

class ConnectThread extends Thread {
	final UnionManager manager;

	ConnectThread(UnionManager manager) {
		this.manager = manager;
	}

	public void run() {
		Intent intent = new Intent(UnionManager.appContext, UnionService.class);
		// Binds through the application context; UnionManager.onDestroy unbinds with that same
		// context.
		UnionManager.appContext.getApplicationContext().bindService(intent,
				this.manager.connection,
				Context.BIND_AUTO_CREATE);
	}
}
