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
		int bottomHeight = -1;

		if (sliceType == BrowseActivity.MIDDLE)
			bottomHeight = (int) (pagerLines[1] - pagerLines[0] + 0.2 * imageHeight);
		else if (sliceType == BrowseActivity.BOTTOM)
			bottomHeight = imageHeight - (int) pagerLines[1] + (int) (0.1 * imageHeight);
		else if (sliceType == BrowseActivity.TOP)
			bottomHeight = (int) pagerLines[0];

		return bottomHeight;
	}

	public int getViewPagerWidth(int viewPagerHeight, int imageHeight, int imageWidth) {
		// Keeps the image aspect ratio with integer division, e.g. 720*400/1280 = 225.
		return imageWidth * viewPagerHeight / imageHeight;
	}
}
