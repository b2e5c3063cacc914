package com.qihoo360.union.service;

import java.util.TimerTask;

/**
 * Two minutes after the list was paused: asks the service's handler to send the pending reports
 * (message 1), which it does if the list is still paused and nothing is downloading.
 */
class ServiceTimerTask extends TimerTask {
	final UnionService service;

	ServiceTimerTask(UnionService service) {
		this.service = service;
	}

	public void run() {
		// A null handler drops this tick, and nothing retries it.
		if (this.service.handler != null)
			this.service.handler.sendEmptyMessage(1);
	}
}
