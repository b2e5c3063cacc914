/*
 * Pairs a task with the values a handler message carries for it.
 */
package com.qihoo360.union.utils;

class TaskResult {
    final AsyncTask2 task;

    final Object[] data;

    TaskResult(AsyncTask2 task, Object... data) {
        this.task = task;
        this.data = data;
    }
}
