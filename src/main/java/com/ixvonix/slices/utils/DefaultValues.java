/*
 * Supplies default screen positions for the two slice lines and the two slice joints, plus a
 * shared number format. Each position is a resource percentage of the display height (lines) or
 * width (joints), minus half the marker bitmap's height or width. The half-sizes are decoded from
 * the bitmaps on the first position call and cached on the single instance, so getLinesError and
 * getJointsError return 0 until then.
 */
package com.ixvonix.slices.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;

import com.ixvonix.slices.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class DefaultValues {

	private static final DefaultValues INSTANCE = new DefaultValues();

	private static NumberFormat df = null;

	private float mLinesError = 0;
	private float mJointsError = 0;

	private DefaultValues() {
	}

	public static DefaultValues getInstance() {
		return INSTANCE;
	}

	/**
	 * Get the default lines position in slices depending on the screen size
	 * @param mContext 
	 * @return
	 */
	public float[] getSliceLinesPosition(Context mContext) {
		Point size = getDisplaySize(mContext);
		int line1Percentage = mContext.getResources().getInteger(R.integer.slice_lines_1_percentage);
		int line2Percentage = mContext.getResources().getInteger(R.integer.slice_lines_2_percentage);
		Bitmap mLine = null;

		// Zero means not yet measured; a 25-pixel-high line bitmap gives 25 / 2 = 12 by integer
		// division.
		if (mLinesError == 0) {
			mLine = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.slice_line);
			mLinesError = mLine.getHeight() / 2;
		}
		// Product and division are integer, so a height of 800 at 30% puts the first line at 240
		// minus the error.
		float sliceLinesPos[] = { size.y * line1Percentage / 100 - mLinesError,
				size.y * line2Percentage / 100 - mLinesError };
		return sliceLinesPos;
	}

	/**
	 * We get a slice foot position and send back an array with the corresponding slice feet position
	 * @param mContext 
	 * @return
	 */
	public float[] getJointsPosition(Context mContext) {
		Point size = getDisplaySize(mContext);
		int joint1Percentage = mContext.getResources().getInteger(R.integer.slice_joint_1_percentage);
		int joint2Percentage = mContext.getResources().getInteger(R.integer.slice_joint_2_percentage);

		Bitmap mJoint = null;

		if (mJointsError == 0) {
			mJoint = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.slice_point);
			mJointsError = mJoint.getWidth() / 2;
		}
		float jointsPos[] = { size.x * joint1Percentage / 100 - mJointsError,
				size.x * joint2Percentage / 100 - mJointsError };
		return jointsPos;
	}

	private Point getDisplaySize(Context mContext) {
		Point size = null;
		if (mContext instanceof Activity) {
			Activity a = (Activity) mContext;
			Display d = a.getWindowManager().getDefaultDisplay();
			size = getSize(d);
		}
		return size;
	}

	@SuppressWarnings("deprecation")
	public Point getSize(Display d) {
		Point p = new Point();
		int h = d.getHeight();
		int w = d.getWidth();

		// At a 90 or 270 degree rotation the reported width and height are swapped before being
		// stored as x and y.
		if (d.getOrientation() == Surface.ROTATION_90 || d.getOrientation() == Surface.ROTATION_270) {
			int oldH = h;
			h = w;
			w = oldH;

		}


		p.set(w, h);

		return p;
	}

	public static NumberFormat getNumberFormatter() {
		// Built once with US separators, no grouping and at most three fraction digits, so
		// 1234.5678 formats as 1234.568; DatabaseHelper.addSession stores line positions this way.
		if (df == null) {
			df = DecimalFormat.getInstance(Locale.US);
			df.setMaximumFractionDigits(3);
			df.setGroupingUsed(false);
		}
		return df;
	}

	public float getLinesError() {
		return mLinesError;
	}

	public float getJointsError() {
		return mJointsError;
	}
}
