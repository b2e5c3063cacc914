package com.qihoo360.union.utils;

import java.util.concurrent.Callable;

/**
 * The background call of an AsyncTask2; execute() stores its params here before the call runs.
 */
abstract class WorkerTask implements Callable {
    /**
     * Package access so that AsyncTask2 can set it.
     */
    Object[] params;
}
