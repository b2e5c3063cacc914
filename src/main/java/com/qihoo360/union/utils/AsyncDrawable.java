package com.qihoo360.union.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import java.lang.ref.WeakReference;

/**
 * Shows the placeholder while its ImageLoadTask runs, and carries the task so a later load for
 * the same view can find it (ImageUtils.getLoadTask).
 */
class AsyncDrawable extends LayerDrawable {
    private final WeakReference taskRef;

    AsyncDrawable(Drawable holder, ImageLoadTask task) {
        super(new Drawable[] { holder });
        // Weak so the placeholder does not keep its task alive; getTask() then returns null once
        // the task is collected.
        taskRef = new WeakReference(task);
    }

    ImageLoadTask getTask() {
        return (ImageLoadTask)taskRef.get();
    }
}
