/*
 * Sets up and keeps the Universal Image Loader singleton, and builds display options for it.
 * initImageLoader must run first: it stores the configured loader in a static field that
 * clearCache and getImageLoader read without checking for null. The option builders work on their
 * own, but images load only through an initialised loader.
 */
package com.belrobex.financial_management.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public abstract class ImageLoaderUtils_nostra13 {

	/**
	 * Null until initImageLoader runs.
	 */
	private static ImageLoader	imageLoader;

	public static ImageLoader initImageLoader(Context context) {
		Y.i("initImageLoader_1");
		// Disk cache files go under an "ImageLoader/Cache" directory chosen by StorageUtils for
		// this context.
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, "ImageLoader/Cache");
		Y.i("initImageLoader_2");
		// Decoded images kept in memory are limited to 480x800. Three loader threads run at
		// NORM_PRIORITY - 2 (3). The memory cache holds up to 5 MB, and LIFO order loads the most
		// recently requested images first, which suits fast scrolling lists.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.memoryCacheExtraOptions(480, 800)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCache(new UsingFreqLimitedMemoryCache(5 * 1024 * 1024))
				// 5MB
				.memoryCacheSize(5 * 1024 * 1024)
				.discCacheSize(50 * 1024 * 1024)
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheFileCount(100)
				.discCache(new UnlimitedDiskCache(cacheDir))
				.build();
		Y.i("initImageLoader_3");
		imageLoader = ImageLoader.getInstance();
		Y.i("initImageLoader_4");
		imageLoader.init(config);
		Y.i("initImageLoader_5");
		return imageLoader;
	}

	/**
	 * The three resource ids are shown while loading, on failure and for an empty URI. Images are
	 * cached in memory and on disk and stretched to fill the target exactly. RGB_565 uses 2 bytes
	 * per pixel instead of 4, with no alpha channel. The 1000 ms fade flags are network, disk and
	 * memory in that order, so only images served from the memory cache fade in.
	 */
	public static DisplayImageOptions getFadeOptions(int loadingImageResId, int errorImageResid, int emptyImageResId) {
		Y.i("getFadeOptions_1");
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(loadingImageResId)
				.showImageOnFail(errorImageResid)
				.showImageForEmptyUri(emptyImageResId)
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(1000, false, false, true))
				.build();
		Y.i("getFadeOptions_2");
		return options;
	}

	/**
	 * The library's simple default options.
	 */
	public static DisplayImageOptions getDefaultOptions() {
		return DisplayImageOptions.createSimple();
	}

	/**
	 * Empties both the memory and disk caches of the shared loader.
	 */
	public static void clearCache() {
		imageLoader.clearMemoryCache();
		imageLoader.clearDiscCache();
	}

	public static ImageLoader getImageLoader() {
		return imageLoader;
	}

}
