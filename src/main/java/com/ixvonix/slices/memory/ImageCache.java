package com.ixvonix.slices.memory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import java.io.File;

/**
 * A memory cache of bitmaps and a disk cache folder. The cache is kept in a retained fragment, so
 * a recreated activity gets the same one back.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	private LruCache<String, BitmapDrawable> mMemoryCache;
	private final File mDiskCacheFolder;
	private File mDiskCacheDir;

	private ImageCache(ImageCacheParams params) {
		// LruCache counts in kilobytes here.
		int size = Math.round(params.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
		mMemoryCache = new LruCache<String, BitmapDrawable>(Math.max(size, 1)) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				Bitmap bitmap = value.getBitmap();
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
		mDiskCacheFolder = params.diskCacheDir;
	}

	/**
	 * Returns the cache kept in the fragment manager, or a new one kept there.
	 */
	public static ImageCache getInstance(FragmentManager fm, ImageCacheParams params) {
		String tag = TAG + params.uniqueName;
		RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = new RetainFragment();
			fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
		}
		if (fragment.mCache == null) {
			fragment.mCache = new ImageCache(params);
		}
		fragment.mCache.openDiskCache();
		return fragment.mCache;
	}

	public BitmapDrawable getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public void addBitmapToCache(String key, BitmapDrawable value) {
		mMemoryCache.put(key, value);
	}

	/**
	 * The disk cache folder, or null once it was closed.
	 */
	public synchronized File getDiskCacheDir() {
		return mDiskCacheDir;
	}

	public synchronized void openDiskCache() {
		mDiskCacheFolder.mkdirs();
		mDiskCacheDir = mDiskCacheFolder;
	}

	public synchronized void clearCache() {
		mMemoryCache.evictAll();
		File[] files = mDiskCacheFolder.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	public synchronized void close() {
		mDiskCacheDir = null;
	}

	public static class ImageCacheParams {
		public final String uniqueName;
		public final File diskCacheDir;
		public float memCacheSizePercent = 0.1f;

		public ImageCacheParams(Context context, String uniqueName) {
			this.uniqueName = uniqueName;
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/**
		 * @param percent share of the app's memory, e.g. 0.25f for a quarter
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSizePercent = percent;
		}
	}

	public static class RetainFragment extends Fragment {
		private ImageCache mCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
