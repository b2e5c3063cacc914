package com.lorverix.lifeclock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of the screens that show head icons from the network: holds the shared ImageLoader, the
 * display options (memory and disk cache) and a listener that fades each image in the first time
 * it is shown.
 */
public class BaseActivity extends Activity {

	protected ImageLoader imageLoader;

	protected DisplayImageOptions options;

	protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One ImageLoader instance is shared by every screen; each screen only reads it back here.
		imageLoader = ImageLoader.getInstance();
		// 整个应用只初始化一次
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration
					.createDefault(getApplicationContext()));
		}
		// Each screen builds its own options. Images are cached in memory and on disk, so a URL
		// shown once is not fetched again while it stays cached.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so a URI fades in only the first time any screen shows it during the process.
		 * The list is wrapped in a synchronized list so concurrent add and contains calls do not
		 * corrupt it.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				// The listener must only be used with ImageViews; any other view type throws
				// ClassCastException here.
				ImageView imageView = (ImageView) view;
				if (!displayedImages.contains(imageUri)) {
					// Fade runs for 500 ms.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
