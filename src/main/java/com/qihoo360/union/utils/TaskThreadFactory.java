package com.qihoo360.union.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the pool threads of AsyncTask2 "AsyncTask2 #n".
 */
class TaskThreadFactory implements ThreadFactory {
    /**
     * Starts at 1, so the first thread is "AsyncTask2 #1"; atomic because several threads may ask
     * at once.
     */
    private final AtomicInteger count = new AtomicInteger(1);

    public Thread newThread(Runnable r) {
        return new Thread(r, "AsyncTask2 #" + count.getAndIncrement());
    }
}
