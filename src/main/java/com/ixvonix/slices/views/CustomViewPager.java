package com.ixvonix.slices.views;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.ixvonix.slices.utils.ViewPagerAdapter;

public class CustomViewPager extends ViewPager {
	private static final String TAG = "CustomViewPager";
	private boolean enabled = true;

	public CustomViewPager(Context context) {
		super(context);
		this.enabled = true;
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While disabled, touches are neither consumed nor intercepted, so they stay with the
		// child views.
		return enabled ? super.onTouchEvent(event) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return enabled ? super.onInterceptTouchEvent(event) : false;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);

		// With a ViewPagerAdapter, this lands on position getRealCount() * 100 rather than on 0.
		setCurrentItem(0);
	}

	/**
	 * this method will set the current item of the ViewPager. If the Adapter is
	 * an instance of ViewPagerAdapter then the item is shifted by the offset
	 * amount. Otherwise it will fallback to the normal ViewPager behavior.
	 * 
	 * @param item
	 */
	@Override
	public void setCurrentItem(int item) {
		// Example: 4 real pages makes the offset 400, so setCurrentItem(1) selects position 401.
		item = getAdapter() instanceof ViewPagerAdapter ? item + getOffsetAmount() : item;
		super.setCurrentItem(item);
	}

	/**
	 * 
	 * @return the real page count multiplied by 100. 0 will be returned if the
	 *         adapter isn't an instance of ViewPagerAdapter
	 */
	private int getOffsetAmount() {
		if (getAdapter() instanceof ViewPagerAdapter) {
			ViewPagerAdapter infAdapter = (ViewPagerAdapter) getAdapter();
			return infAdapter.getRealCount() * 100;
		} else {
			return 0;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean wasHandled = false;
		try {
			// Events without pointer id 0 are dropped. Exceptions from the pager are logged or
			// printed, and the event is reported as unhandled.
			int index = MotionEventCompat.findPointerIndex(ev, 0);
			// Check if we're receiving an Event that we cannot process
			if (index >= 0)
				wasHandled = super.dispatchTouchEvent(ev);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException ex) {
			Log.e(TAG, "IllegalArgumentException: event content " + ev.describeContents(), ex);
		}
		return wasHandled;
	}
}
