/*
 * Runs the owner's doInBackground at background thread priority with the params that execute
 * stored beforehand.
 */
package com.qihoo360.union.utils;

class WorkerCallable extends WorkerTask {
    final AsyncTask2 owner;

    WorkerCallable(AsyncTask2 atask) {
        super();
        this.owner = atask;
    }

    public Object call() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        return owner.doInBackground(params);
    }
}
