package com.qihoo360.union.utils;

import android.graphics.drawable.Drawable;

/**
 * The placeholder of a file cache (mode 2) load: shows the holder image and carries its
 * ImageLoadTask (ImageUtils.getLoadTaskFromDrawable).
 */
class HolderDrawable extends AsyncDrawable {

    HolderDrawable(Drawable holder, ImageLoadTask task) {
        // Behaves just like AsyncDrawable; only the class differs.
        super(holder, task);
    }
}
