package com.ixvonix.slices.memory;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * The drawable used for bitmaps on Gingerbread or older. The bitmap is released with the drawable;
 * nothing recycles it while a view or PictureSlicer may still hold it.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}
}
