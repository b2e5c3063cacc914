/*
 * Bridges FutureTask completion to the handler: done runs once the future completes or is
 * cancelled and turns the outcome into a message for InternalHandler.
 */
package com.qihoo360.union.utils;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class TaskFutureTask extends FutureTask {

    final AsyncTask2 owner;

    TaskFutureTask(AsyncTask2 atask, Callable callable) {
        super(callable);
        this.owner = atask;
    }

    protected void done() {
        Object result = null;

        try {
            // get does not block here since the future is already done.
            result = get();
        } catch (InterruptedException e) {
            // After an interrupt the result stays null and is still posted.
            Log.w("AsyncTaskEx", e);
        } catch (ExecutionException e) {
            // A failure in doInBackground is rethrown on the pool thread, so no result or cancel
            // message is posted.
            throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
        } catch (CancellationException e) {
            AsyncTask2.handler.obtainMessage(InternalHandler.MESSAGE_POST_CANCEL, new TaskResult(owner, (Object[])null))
                .sendToTarget();
            return;
        } catch (Throwable t) {
            throw new RuntimeException("An error occured while executing doInBackground()", t);
        }

        AsyncTask2.handler.obtainMessage(InternalHandler.MESSAGE_POST_RESULT, new TaskResult(owner, new Object[]{result}))
            .sendToTarget();

    }

}
