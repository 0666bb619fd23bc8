package com.ixvonix.slices.memory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads bitmaps into ImageViews off the UI thread and keeps them in an ImageCache. Subclasses
 * make the bitmap in processBitmap.
 */
public abstract class ImageWorker {
	private static final String TAG = "ImageWorker";
	// Pending load of each view. Only touched on the UI thread.
	private static final Map<ImageView, BitmapWorkerTask> sTasks = new WeakHashMap<ImageView, BitmapWorkerTask>();

	protected Context mContext;
	private ImageCache mImageCache;
	private int mErrorImageId;
	private volatile boolean mExitTasksEarly = false;

	protected ImageWorker(Context context) {
		mContext = context;
	}

	/**
	 * Shows the bitmap of path in imageView, from the memory cache or else loaded in the
	 * background. The progress bar shows meanwhile; a failed load shows the error image in
	 * errorView, or in imageView when there is no errorView.
	 */
	public void loadImage(String path, ImageView imageView, ProgressBar progressBar, ImageView errorView,
			int slicePosition, boolean isPicture) {
		cancelWork(imageView);
		String key = path + "#" + slicePosition + "#" + isPicture;
		BitmapDrawable cached = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
		if (cached != null) {
			imageView.setImageDrawable(cached);
			setVisibility(progressBar, View.GONE);
			setVisibility(errorView, View.GONE);
			return;
		}
		imageView.setImageDrawable(null);
		setVisibility(errorView, View.GONE);
		setVisibility(progressBar, View.VISIBLE);
		BitmapWorkerTask task = new BitmapWorkerTask(path, key, imageView, progressBar, errorView,
				slicePosition, isPicture);
		sTasks.put(imageView, task);
		task.execute();
	}

	private static void setVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Makes the bitmap for path, or returns null when it can't.
	 */
	protected abstract Bitmap processBitmap(String path, int slicePosition, boolean isPicture);

	/**
	 * Stops the pending load of the view, if any.
	 */
	public static void cancelWork(ImageView imageView) {
		BitmapWorkerTask task = sTasks.remove(imageView);
		if (task != null) {
			task.cancel(true);
		}
	}

	public void setErrorImage(int resId) {
		mErrorImageId = resId;
	}

	/**
	 * With true, pending loads give up and leave their views empty.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	protected ImageCache getImageCache() {
		return mImageCache;
	}

	/**
	 * Downloads are written through to the disk cache, so flushing keeps it as it is.
	 */
	public void flushCache() {
	}

	public void clearCache() {
		if (mImageCache != null) {
			mImageCache.clearCache();
		}
	}

	public void closeCache() {
		if (mImageCache != null) {
			mImageCache.close();
		}
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
		private final String mPath, mKey;
		private final ImageView mImageView, mErrorView;
		private final ProgressBar mProgressBar;
		private final int mSlicePosition;
		private final boolean mIsPicture;

		BitmapWorkerTask(String path, String key, ImageView imageView, ProgressBar progressBar,
				ImageView errorView, int slicePosition, boolean isPicture) {
			mPath = path;
			mKey = key;
			mImageView = imageView;
			mProgressBar = progressBar;
			mErrorView = errorView;
			mSlicePosition = slicePosition;
			mIsPicture = isPicture;
		}

		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			if (isCancelled() || mExitTasksEarly || mPath == null) {
				return null;
			}
			Bitmap bitmap = null;
			try {
				bitmap = processBitmap(mPath, mSlicePosition, mIsPicture);
			} catch (RuntimeException e) {
				Log.e(TAG, "Could not load " + mPath, e);
			}
			if (bitmap == null) {
				return null;
			}
			BitmapDrawable drawable = Utils.hasHoneycomb()
					? new BitmapDrawable(mContext.getResources(), bitmap)
					: new RecyclingBitmapDrawable(mContext.getResources(), bitmap);
			if (mImageCache != null) {
				mImageCache.addBitmapToCache(mKey, drawable);
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(BitmapDrawable drawable) {
			if (sTasks.get(mImageView) == this) {
				sTasks.remove(mImageView);
			}
			if (isCancelled() || mExitTasksEarly) {
				return;
			}
			setVisibility(mProgressBar, View.GONE);
			if (drawable != null) {
				mImageView.setImageDrawable(drawable);
			} else {
				ImageView target = mErrorView != null ? mErrorView : mImageView;
				target.setImageResource(mErrorImageId);
				target.setVisibility(View.VISIBLE);
			}
		}
	}
}
