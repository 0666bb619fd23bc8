/*
 * Sizes the view pager for one slice of an image from the two line positions, then derives a width
 * that keeps the image's aspect ratio.
 */
package com.ixvonix.slices.utils;

import com.ixvonix.slices.BrowseActivity;

public class DimensionsProvider {

	private static final DimensionsProvider INSTANCE = new DimensionsProvider();

	private DimensionsProvider() {

	}

	public static DimensionsProvider getInstance() {
		return INSTANCE;
	}

	// slice TOP is above the first line, MIDDLE between the lines, BOTTOM below the second line
	public int getViewPagerHeight(int sliceType, float[] pagerLines, int imageHeight) {
		// Stays -1 for an unknown slice type; MIDDLE with lines at 100 and 300 on a 1000-high
		// image gives 200 + 200 = 400.
		int viewPagerHeight = -1;

		if (sliceType == BrowseActivity.MIDDLE)
			viewPagerHeight = (int) (pagerLines[1] - pagerLines[0] + 0.2 * imageHeight);
		else if (sliceType == BrowseActivity.BOTTOM)
			viewPagerHeight = imageHeight - (int) pagerLines[1] + (int) (0.1 * imageHeight);
		else if (sliceType == BrowseActivity.TOP)
			viewPagerHeight = (int) pagerLines[0];

		return viewPagerHeight;
	}

	public int getViewPagerWidth(int viewPagerHeight, int imageHeight, int imageWidth) {
		return imageWidth * viewPagerHeight / imageHeight;
	}
}
