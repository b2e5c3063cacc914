/*
 * Runs task callbacks on the handler's thread: a result message calls finish with the single
 * posted value, a cancel message calls onCancelled, and a progress message passes the whole data
 * array to onProgressUpdate.
 */
package com.qihoo360.union.utils;

import android.os.Handler;
import android.os.Message;

class InternalHandler extends Handler {
    static final int MESSAGE_POST_RESULT = 1;

    static final int MESSAGE_POST_PROGRESS = 2;
    
    static final int MESSAGE_POST_CANCEL = 3;
 
    @Override
    public void handleMessage(Message msg) {
        TaskResult result = (TaskResult)msg.obj;

        switch (msg.what) {
        case MESSAGE_POST_RESULT:
            result.task.finish(result.data[0]);
            break;
        case MESSAGE_POST_PROGRESS:
            result.task.onProgressUpdate(result.data);
            break;
            
        case MESSAGE_POST_CANCEL:
        	result.task.onCancelled();
            break;
        }
    }
}
