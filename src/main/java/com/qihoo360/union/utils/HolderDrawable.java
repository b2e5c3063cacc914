package com.qihoo360.union.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import java.lang.ref.WeakReference;

/**
 * The placeholder of a file cache (mode 2) load: shows the holder image and carries its
 * ImageLoadTask (ImageUtils.getLoadTaskFromDrawable).
 */
class HolderDrawable extends LayerDrawable {
    private final WeakReference taskRef;

    HolderDrawable(Drawable holder, ImageLoadTask task) {
        super(new Drawable[] { holder });
        taskRef = new WeakReference(task);
    }

    ImageLoadTask getTask() {
        return (ImageLoadTask)taskRef.get();
    }
}
