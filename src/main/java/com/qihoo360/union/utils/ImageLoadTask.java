/*
 * Loads one bitmap for an ImageView in the background and shows it only if the view still points
 * at this task. decodeImage, run by doInBackground, reads the context, url and mode from the
 * params, tries the file cache (mode 2) or the image cache, downloads on a miss and stores the
 * result; onPostExecute then passes it to showBitmap. The view is held weakly, so a collected view
 * is simply skipped.
 */
package com.qihoo360.union.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

class ImageLoadTask extends AsyncTask2 {
    private final WeakReference imageViewRef;

    private Context context;

    String url;

    private int mode;
    
    private int extraParam;

    public ImageLoadTask(ImageView imageView) {
        imageViewRef = new WeakReference(imageView);
    }

    protected Object doInBackground(Object... params) {
        return decodeImage(params);
    }

    protected void showBitmap(Bitmap bitmap) {
        if (isCancelled()) {
            bitmap = null;
        }
        if (imageViewRef != null) {
            ImageView imageView = (ImageView)imageViewRef.get();

            // A view reused for another url now carries a different task, so comparing with this
            // drops stale results; a collected view yields null here and also fails the check.
            final ImageLoadTask loaderTask = (mode==2)?ImageUtils.getLoadTaskFromDrawable(imageView):ImageUtils.getLoadTask(imageView);
            if (this == loaderTask) {
                if (bitmap != null) {
                        Drawable d = imageView.getDrawable();
                        if (d!=null) {
                            // Detaches the old drawable, such as the placeholder, before it is
                            // replaced.
                            d.setCallback(null);
                        }
                        if (mode!=2) {
                            ImageUtils.adjustImageViewSize(bitmap, imageView);
                            bitmap = ImageUtils.scaleBitmap(bitmap, 160);
                            imageView.setImageBitmap(bitmap);
                        }else if (mode==2) {
                            ImageUtils.adjustImageViewSize(bitmap, imageView);
                            imageView.setImageBitmap(bitmap);
                        }else{
                            ImageUtils.adjustImageViewSize(bitmap, imageView);
                            imageView.setImageBitmap(bitmap);
                        }
                        // The fade-in animation is found by the name qihoo_show_in in the app's
                        // own package; context was set earlier by decodeImage.
                        Animation ani = AnimationUtils.loadAnimation(context, context.getResources().getIdentifier("qihoo_show_in", "anim", context.getPackageName()));
                        imageView.startAnimation(ani);
                }
            }
                
        }
   }
    
    @Override
    protected void onPostExecute(Object bitmap) {
        showBitmap((Bitmap)bitmap);
    }

    // params: context, url, mode (2 = 文件缓存), 可选的额外参数
    protected Bitmap decodeImage(Object... params) {
        Bitmap bitmap = null;
        context = (Context)params[0];
        url = (String)params[1];
        mode = (Integer)params[2];
        // The fourth param is optional; display passes only three.
        if (params.length>3){
            extraParam = (Integer)params[3];
        }
        ImageView imageView = null;
        final ImageCache cache = ImageCache.getInstance(context);
        final String urlString = url;
        if (imageViewRef != null) {
            imageView = (ImageView)imageViewRef.get();
        }
        if (mode==2) {
            bitmap = ImageUtils.loadFromFileCache(context, urlString);
        }else if (cache.hasImgCache(urlString)) {
            // When memory is low the cache is trimmed and the load is abandoned, so onPostExecute
            // gets null and the placeholder stays.
            if (ImageUtils.trimMemoryIfLow(context)){
                return null;
            }
            //从图片缓存中加载                
            bitmap = ImageUtils.loadFromImgCache(context, urlString,false);
        }
        // 没有找到缓存
        if (bitmap == null) {
            if (mode==2) {
                if (ImageUtils.trimMemoryIfLow(context)){
                    return null;
                }
                bitmap = ImageUtils.downloadBitmap(context, url,true);
            }else{
                bitmap = ImageUtils.downloadBitmap(context, url,false);
            }
            
            // A fresh download goes to the image cache for mode 1 and to the file cache for mode
            // 2, and returns at once.
            if (bitmap != null) {
                if (mode!=2){
                    
                    cache.saveToImgCache(context, urlString, bitmap);
                    return bitmap;
                }else if (mode==2) {
                    cache.saveToFileCache(context, urlString, bitmap);
                    return bitmap;
                }else {
                    if (imageView!=null && bitmap != null) {
                        int viewId = imageView.getId();
                        if (viewId == 0){
                            cache.put(context, urlString, bitmap);
                            return bitmap;
                        }
                    }
                }
            }
        }
        // Reached when a cached bitmap was found or the download gave null; the bitmap, possibly
        // null, is still handed to cache.put.
        cache.put(context, urlString, bitmap);
        return bitmap;

    }
}
