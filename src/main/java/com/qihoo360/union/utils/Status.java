package com.qihoo360.union.utils;

/**
 * Life cycle of an AsyncTask2: a task runs once, from PENDING through RUNNING to FINISHED.
 */
enum Status {
    /**
     * Declared in life-cycle order.
     */
    PENDING, RUNNING, FINISHED
}
