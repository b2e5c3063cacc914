/*
 * Static helpers behind the image loading in this package: fetching bitmaps over HTTP, reading and
 * writing two cache directories on external storage, sizing the ImageView and checking memory.
 * display is the entry point: it shows a bitmap from the in-memory ImageCache at once, or sets a
 * placeholder wrapped in an AsyncDrawable that carries a new ImageLoadTask and starts it.
 * getLoadTask later reads that task back from the view, which is how isDownloadNeeded and
 * ImageLoadTask.showBitmap tell current loads from stale ones.
 */
package com.qihoo360.union.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qihoo360.union.net.HttpClientManager;
import com.qihoo360.union.net.UnionHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class ImageUtils {
    /**
     * 读取SDCard中缓存的文件
     * @param context
     * @param url 图片的url
     * @return 找到返回图片，找不到返回null
     */
    public static Bitmap loadFromFileCache(Context context, String url){        
        // Files here are named key.expiry with the expiry in epoch milliseconds; a suffix that
        // converts to 0 or less is treated as no expiry.
        File dir = new File("sdcard/360union/filesCache/");
        // The key is String.hashCode of the url, so different urls can share a key; the match
        // below compares the whole key.
        String urlHash = String.valueOf(url.hashCode());
        Options options = new Options();
        options.inPurgeable = true;  
        options.inInputShareable = true;
        // ARGB_4444 keeps two bytes per pixel, half of the default ARGB_8888, and the purgeable
        // flags let the system reclaim the pixel memory.
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        Bitmap bitmap = null;
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Every file is scanned, so expired entries are deleted even when they belong to other
        // urls, and with several matching keys the last one decoded wins; e.g. 42.500 is deleted
        // because 500 ms after the epoch has passed.
        for(String fn:dir.list()) {
            int p = fn.lastIndexOf(".");
            if (p>=0) {
                String key = fn.substring(0, p);
                String expireString = fn.substring(p+1);
                long expireTime = ConvertUtils.toLong(expireString);
                if (expireTime>0L) {
                    if (expireTime<System.currentTimeMillis()) {
                        File f = new File(dir,fn);
                        f.delete();
                        continue;
                    }
                }
                if (key.equals(urlHash)) {
                    //找到对应的文件
                    File f = new File(dir,fn);
                    try{
                        bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                    }catch (OutOfMemoryError e) {
                        Log.e("ImageUtils","decode bitmap from sdcard erroe",e);
                    }
                }
                
            }
        }
        return bitmap;
    }
    /**
     * 从网络上下载图片
     * @param context
     * @param url 文件的url 
     * @return 返回下载的图片，如果下载失败，返回null
     */
    public static Bitmap downloadBitmap(Context context, String url,boolean savetoFileCache) {
        String r=url;
        // Only spaces are escaped, e.g. a b.png becomes a%20b.png; other characters pass through
        // as given.
        if (url.indexOf(" ")>=0){
            r = url.replaceAll(" ", "%20");
        }
        HttpGet getRequest = new HttpGet(r);
        UnionHttpClient client = HttpClientManager.getInstance().getClient("qihoo_union");

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.e("ImageUtils", "Error " + statusCode + " while retrieving bitmap from " + url);
                return null;

            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                        Options options = new Options();
                        options.inPurgeable = true;  
                        options.inInputShareable = true;
                        // Decoding reads straight from the response stream; the inner finally
                        // closes it and consumes the entity whether or not decoding succeeds.
                        return BitmapFactory.decodeStream(new InputStreamWrapper(inputStream),null, options);
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } catch (ClientProtocolException e) {
            Log.e("ImageUtils", "ClientProtocolException " + url, e);
        } catch (IOException e) {
            Log.e("ImageUtils", "IOException " + url, e);
        } catch (Exception e) {
            Log.e("ImageUtils", "other exception when download images from " + url, e);
        } catch (OutOfMemoryError e) {
            Log.e("ImageUtils", "OutOfMemoryError when download images from " + url, e);
        } finally {
            // The request is aborted on every path, success included, after the entity has been
            // consumed.
            if (getRequest != null) {
                getRequest.abort();
            }
        }
        return null;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int SCREEN_WIDTH) {
        return bitmap;
    }
    /**
     * 保存图片
     * @param context 上下文
     * @param id 文件名
     * @param sourceBmp 位图
     */
    public static void saveImage(Context context, String id, Bitmap sourceBmp){
        // 第一步，创建缓存目录
        File dir = new File("sdcard/360union/imgCache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // 第二步，保存文件
        File f = null;
        FileOutputStream output = null;
        try {
            f = new File(dir,String.valueOf(id));            
            output = new FileOutputStream(f);
            sourceBmp.compress(CompressFormat.PNG, 100, output);
        }catch(FileNotFoundException e) {
            Log.e("ImageUtils", "Error when save bitmap to sdcard", e);
        }finally {
            if(output!=null) {
                try{
                    output.close();
                }catch(IOException e){
                    // 忽略之
                }
            }
        }

    }
    
    /**
     * 图片展示
     * @param context
     * @param url 图片url
     * @param holder 图片的页面组件
     * @param holderID 需要显示的默认图片Id
     * @param fileCache 是否需要FileCache
     */
    public static void display(Context context, String url, ImageView holder, int holderID,boolean fileCache) {
        // The in-memory cache is tried first; a hit is shown synchronously and no task is started.
        Bitmap image = ImageCache.getInstance(context).getBitmap(context, url);
        // 尝试中缓存中读取，如果找到，则不从SDCard中读取，提升性能
        Drawable d = holder.getDrawable();
        if (d!=null) {
            d.setCallback(null);
        }
        if (image!=null){
            ImageUtils.adjustImageViewSize(image, holder);
            holder.setImageDrawable(new BitmapDrawable(scaleBitmap(image, 0)));
        }else{
            Drawable holderDrawable = context.getResources().getDrawable(holderID);
            // Returns early when the view already has a task for the same url, leaving that task
            // running.
            if (!isDownloadNeeded(url, holder)) {
                return;
            }
            ImageLoadTask task = new ImageLoadTask(holder);
            // The task is only started when the placeholder is non-null, and if the pool rejects
            // it the placeholder simply stays.
            if (holderDrawable!=null) {
                // Wrapping the placeholder in an AsyncDrawable is what lets getLoadTask find this
                // task later; mode 2 selects the file cache, 1 the image cache.
                holder.setImageDrawable(new AsyncDrawable(holderDrawable,task));
                try{
                	task.execute(context,url,fileCache?2:1);
                }catch(RejectedExecutionException e) {
                }
            }
        }
    }
    public static void displayLoading(Context context, String url, ImageView holder,boolean fileCache) {
        // The loading icon is looked up by name in the app's package; getIdentifier gives 0 when
        // no such drawable exists.
        int loadingIcon = context.getResources().getIdentifier("qihoo_loading_icon", "drawable", context.getPackageName());
        
        display(context,url,holder,loadingIcon,fileCache);
    }
    public static void adjustImageViewSize(Bitmap bitmap,ImageView holder) {
    	// Resizing happens only when the view's tag is Boolean.TRUE; any other tag, or none,
    	// leaves the layout alone.
    	Object tag = holder.getTag();
        if (tag!=null && tag instanceof Boolean){
            Boolean scale = (Boolean)tag;
            if (!scale){
                return;
            }
            // The view must sit in a RelativeLayout, since its layout params are cast to
            // RelativeLayout.LayoutParams.
            RelativeLayout.LayoutParams layparams= (RelativeLayout.LayoutParams)holder.getLayoutParams();
            
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int w,h;
            // Portrait bitmaps grow by 10 percent, with the height trimmed by 5 when it then
            // exceeds the width by more than 5: 100x200 gives 110x215.
            if (bitmap.getHeight()>bitmap.getWidth()){
                h= (int)(height*1.1);
                w = (int)(width*1.1);
                if (h-w>5){
                    h = h - 5;
                }
            }else{
                // Landscape or square bitmaps lose 5 from a width more than 5 above the height,
                // then shrink by 10 percent: 200x100 gives 175x90, 100x100 gives 90x90.
                if (width-height>5){
                    w = width-5;
                }else{
                    w = width;
                }
                w = (int)(w*0.9);
                h = (int)(height*0.9);
            }
            layparams.width = w;
            layparams.height = h;
            holder.setLayoutParams(layparams);
        } 
    }
    
    public static boolean trimMemoryIfLow(Context context) {
        // Nothing is trimmed while the native heap plus this 3 MiB reserve stays under the Java
        // max heap, or native allocations plus the reserve stay under the native heap size; with a
        // 64 MiB max, a 62 MiB native heap and 60 MiB allocated, both checks fail (65 >= 64, 63 >=
        // 62) and the cache is cleared.
        long reserveSize = 3l*1024l*1024l;
        long nativeAllocated =Debug.getNativeHeapAllocatedSize(); 
        long nativeHeapSize = Debug.getNativeHeapSize();
        if ( nativeHeapSize + reserveSize<Runtime.getRuntime().maxMemory()){
            return false;
        }else if (nativeAllocated + reserveSize<nativeHeapSize) {
            return false;
        }else{
            // Returning true after clearing tells decodeImage to give up on this load.
            ImageCache.getInstance(context).clearMemory(context);
            System.gc();
            return true;
        }
    }
    private static boolean isDownloadNeeded(String url, ImageView holder) {
        // A running task for another url, or one whose url is not set yet because decodeImage has
        // not run, is cancelled so its result cannot land on this view; the same url means the
        // download is already under way.
        ImageLoadTask loader = getLoadTask(holder);
        if (loader!=null) {
            String u = loader.url;
            if (u==null || !u.equals(url)) {
                loader.cancel(true);
            }else{
                return false;
            }
        }

        return true;
    }
/**
     * 从图片缓存目录中读取图片
     * @param context
     * @param id 文件的url
     * @return 返回缓存中的图片，找不到返回null
     */
    public static Bitmap loadFromImgCache(Context context, String id, boolean compress) {
        File dir = new File("sdcard/360union/imgCache");
        Options options = new Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        ImageCache cache = ImageCache.getInstance(context);
        Bitmap bitmap = null;
        // The file name is resolved through ImageCache; a null name or a missing file gives null.
        String fn= cache.getImgCacheFileName(id);
        if (fn!=null){
            File f = new File(dir,fn);
            if (f.exists()) {
                try{
                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                }catch (OutOfMemoryError e) {
                    Log.e("ImageUtils","decode bitmap from sdcard erroe",e);
                }
            }
        }
        return bitmap;
    }

    
    /**
     * 保存图片
     * @param context 上下文
     * @param url 文件名
     * @param bitmap 位图
     */
    public static void saveImageToCache(Context context, String url,Bitmap bitmap){
        // 第一步，创建缓存目录
        File dir = new File("sdcard/360union/filesCache/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Saving is skipped when any file's name before its last dot starts with the url argument,
        // e.g. url 42 matches both 42.500 and 421.500.
        for(String fn:dir.list()) {
            int p = fn.lastIndexOf(".");
            if (p>=0){
                String key = fn.substring(0,p);
                
                if (key.startsWith(String.valueOf(url))) {
                    return ;
                }
            }
        }
        // 第二步，保存文件
        File f = null;
        FileOutputStream output = null;
        try {
            // The file is named exactly by the url argument, with no expiry suffix.
            f = new File(dir,String.valueOf(url));            
            output = new FileOutputStream(f);
            bitmap.compress(CompressFormat.PNG, 100, output);
        }catch(FileNotFoundException e) {
            Log.e("ImageUtils", "Error when save bitmap to sdcard", e);
        }finally {
            if(output!=null) {
                try{
                    output.close();
                }catch(IOException e){
                    // 忽略之
                }
            }
        }

    }
    
    
    
    static ImageLoadTask getLoadTask(ImageView v) {
        if (v!=null) {
            Drawable drawable = v.getDrawable();
            // The background is consulted only when the foreground drawable is not an
            // AsyncDrawable.
            if (drawable !=null && drawable instanceof AsyncDrawable) {
                AsyncDrawable aDrawable = (AsyncDrawable)drawable;
                return aDrawable.getTask();
            }else{
                Drawable d = v.getBackground();
                if (d!=null && d instanceof AsyncDrawable) {
                    AsyncDrawable aDrawable = (AsyncDrawable)d;
                    return aDrawable.getTask();
                }
            }
        }
        return null;
    }
   static ImageLoadTask getLoadTaskFromDrawable(ImageView v) {
        if (v!=null) {
            // Unlike getLoadTask, only the foreground drawable is checked, and only for a
            // HolderDrawable; ImageLoadTask uses this for mode 2.
            Drawable drawable = v.getDrawable();
            if (drawable !=null && drawable instanceof HolderDrawable) {
                HolderDrawable aDrawable = (HolderDrawable)drawable;
                return aDrawable.getTask();
            }else{
                return null;
            }
        }
        return null;
    }
    
}
