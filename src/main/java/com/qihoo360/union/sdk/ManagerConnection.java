/*
 * Receives the bind result for UnionManager. It stores the service interface in UnionManager's
 * static field while holding UnionManager.lock, wakes a caller blocked on that lock, and opens the
 * app list if startAppList was deferred.
 */
package com.qihoo360.union.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.qihoo360.union.service.UnionServiceStub;

class ManagerConnection implements ServiceConnection {
	final UnionManager manager;

	ManagerConnection(UnionManager manager) {
		this.manager = manager;
	}

	public void onServiceConnected(ComponentName className, IBinder service) {
		synchronized (UnionManager.lock) {
			UnionManager.service = UnionServiceStub.asInterface(service);
			// Wakes a thread blocked in one of UnionManager's lock.wait calls.
			UnionManager.lock.notify();
		}
		// Set by startAppList when it ran before the service connected; the call re-enters it now
		// that service is set.
		if (UnionManager.listPending)
			UnionManager.startAppList();
	}

	public void onServiceDisconnected(ComponentName className) {
		// Once this runs, later UnionManager calls block again until a new connection arrives.
		UnionManager.service = null;
	}
}
