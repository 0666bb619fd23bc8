package com.ixvonix.slices.memory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvonix.slices.utils.PictureSlicer;

/**
 * An ImageWorker that cuts whole pictures at the slicing lines and scales slices to the size they
 * take in the picture.
 */
public class ImageResizer extends ImageWorker {
	protected int mImageWidth;
	protected int mImageHeight;
	private float[] mSlicingLines;

	/**
	 * @param imageWidth width of a whole picture on screen
	 * @param imageHeight height of a whole picture on screen
	 */
	public ImageResizer(Context context, int imageWidth, int imageHeight) {
		super(context);
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public void setSlicingLines(float[] slicingLines) {
		mSlicingLines = slicingLines;
	}

	/**
	 * A whole picture gives its slice at slicePosition (1 top, 2 middle, 3 bottom). Anything else
	 * is decoded whole, and scaled to that slice's size when slicePosition names one.
	 */
	@Override
	protected Bitmap processBitmap(String path, int slicePosition, boolean isPicture) {
		float[] lines = mSlicingLines;
		if (isPicture) {
			PictureSlicer slicer = PictureSlicer.getInstance();
			synchronized (slicer) {
				return slicer.getSlice(path, mImageWidth, mImageHeight, lines, slicePosition - 1);
			}
		}
		Bitmap bitmap = decodeSampledBitmapFromFile(path, mImageWidth, mImageHeight);
		if (bitmap == null || lines == null || slicePosition < 1 || slicePosition > lines.length + 1) {
			return bitmap;
		}
		float top = slicePosition == 1 ? 0 : lines[slicePosition - 2];
		float bottom = slicePosition > lines.length ? mImageHeight : lines[slicePosition - 1];
		return Bitmap.createScaledBitmap(bitmap, mImageWidth, Math.max(1, (int) (bottom - top)), true);
	}

	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = PictureSlicer.calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = PictureSlicer.calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
