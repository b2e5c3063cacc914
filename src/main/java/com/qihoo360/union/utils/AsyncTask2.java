/*
 * Runs a subclass's doInBackground once on a shared thread pool and hands the outcome back through
 * a shared handler. execute calls onPreExecute on the calling thread, stores the params in the
 * worker and submits the future; WorkerCallable runs doInBackground, TaskFutureTask.done posts a
 * message, and InternalHandler then calls finish or onCancelled. The state field moves from
 * PENDING to RUNNING to FINISHED, so each instance can be executed only once.
 */
package com.qihoo360.union.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AsyncTask2 {
    private static final BlockingQueue poolWorkQueue = new LinkedBlockingQueue(20);

    private static final ThreadFactory threadFactory = new TaskThreadFactory();

    /**
     * Up to 10 threads run before tasks queue; once 20 are queued, extra threads are added up to
     * 200, and beyond that execute throws RejectedExecutionException.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 200, 20, TimeUnit.SECONDS, poolWorkQueue, threadFactory);

    static final InternalHandler handler = new InternalHandler();

    private volatile Status state = Status.PENDING;

    private final WorkerTask worker;

    private final FutureTask future;

    public AsyncTask2() {
        this.worker = new WorkerCallable(this);
        this.future = new TaskFutureTask(this, worker);
    }

    protected abstract Object doInBackground(Object... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Object result) {
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    protected void onCancelled() {
    }

    protected void onProgressUpdate(Object... values) {
    }

    public final AsyncTask2 execute(Object... params) {
        if (state != Status.PENDING) {
            switch (state) {
            case RUNNING:
                throw new IllegalStateException("Cannot execute task: the task is already running.");
            case FINISHED:
                throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
            default:
                break;
            }
        }

        state = Status.RUNNING;

        onPreExecute();

        worker.params = params;
        executor.execute(future);

        return this;
    }

    void finish(Object result) {
        if (isCancelled())
            result = null;
        onPostExecute(result);
        state = Status.FINISHED;
    }

    public final boolean isCancelled() {
        return future.isCancelled();
    }
}
