/*
 * Forwards touch gestures that begin below the second line to the hosting BrowseActivity's view
 * pager, tagged BOTTOM; any other touch returns false and falls through. The context must be a
 * BrowseActivity, since it is cast to one.
 */
package com.ixvonix.slices.views;

import android.content.Context;
import android.view.MotionEvent;

import com.ixvonix.slices.BrowseActivity;

public class BlackLinesView extends LinesView {

	/**
	 * Set on a down below the line and cleared on the matching up, so the moves of that gesture
	 * keep going to the pager.
	 */
	private boolean mShouldHandleEvents = false;

	public BlackLinesView(Context context) {
		super(context);
	}

	public BlackLinesView(Context context, float[] coordinatesY) {
		super(context);
		setEnabled(false);
		setLinesPosition(coordinatesY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (event.getY() > mLinesY[1]) {
				((BrowseActivity) getContext()).dispatchEventToViewPager(event, BrowseActivity.BOTTOM);
				mShouldHandleEvents = true;
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mShouldHandleEvents) {
				((BrowseActivity) getContext()).dispatchEventToViewPager(event, BrowseActivity.BOTTOM);
				mShouldHandleEvents = false;
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mShouldHandleEvents) {
				((BrowseActivity) getContext()).dispatchEventToViewPager(event, BrowseActivity.BOTTOM);
				return true;
			}
			break;
		}
		return false;
	}
}
