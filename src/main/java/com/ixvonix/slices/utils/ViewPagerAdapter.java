/*
 * Backs a ViewPager with one ImageDetailFragment per picture and makes paging endless: with more
 * than one picture the count is reported as Integer.MAX_VALUE, and every position is wrapped onto
 * the list by modulo. The add and refresh methods change the list under a lock and can set a flag
 * that makes getItemPosition report POSITION_NONE, so the pager rebuilds its fragments. getItem
 * clears that flag when it creates the next fragment.
 */
package com.ixvonix.slices.utils;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ixvonix.slices.memory.ImageDetailFragment;
import com.ixvonix.slices.model.PictureInfo;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
	private static final String TAG = ViewPagerAdapter.class.getSimpleName();
	private ArrayList<PictureInfo> mImages;
	private int mSlicePosition;
	private float[] mSlicesCoordinates;
	private final Object mLock = new Object();
	private boolean mDataSetWasChanged = false;

	public ViewPagerAdapter(FragmentManager fm, Context context,
							ArrayList<PictureInfo> images, int slicePosition,
							float[] slicesCoordinates) {
		super(fm);
		mImages = images;
		mSlicePosition = slicePosition;
		mSlicesCoordinates = slicesCoordinates;
	}

	public int getRealCount() {
		return mImages.size();
	}
	
	@Override
	public int getCount() {
		// A single picture or an empty list is reported with its real size, so there is no
		// wrap-around.
		return mImages.size() > 1 ? Integer.MAX_VALUE : mImages.size();
	}

	@Override
	public Fragment getItem(int position) {
		position = getCircularGalleryPosition(position);
		mDataSetWasChanged = false;
		return ImageDetailFragment.newInstance(
				mImages.get(position).getImagePath(), mSlicePosition, mImages
						.get(position).isPicture(), mSlicesCoordinates);
	}

	public void addItem(PictureInfo newItem, boolean needsImmediateReload) {
		// Items already in the list, as judged by equals, are skipped without any notification.
		if (mImages != null && !mImages.contains(newItem)) {
			synchronized (mLock) {
				if (needsImmediateReload) {
					mDataSetWasChanged = true;
				}
				mImages.add(newItem);
				notifyDataSetChanged();
			}
		}
	}

	public boolean addAll(ArrayList<PictureInfo> list,
			boolean needsImmediateReload) {
		if (mImages != null) {
			synchronized (mLock) {
				// ArrayList.addAll returns false for an empty list, so nothing is notified and
				// false is returned.
				if (mImages.addAll(list)) {
					if (needsImmediateReload) {
						mDataSetWasChanged = true;
					}
					notifyDataSetChanged();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * An empty list leaves the adapter empty and returns false without setting the flag.
	 */
	public boolean refreshAll(ArrayList<PictureInfo> list) {
		if (mImages != null) {
			synchronized (mLock) {
				mImages.clear();
				if (mImages.addAll(list)) {
					mDataSetWasChanged = true;
					notifyDataSetChanged();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Does not call notifyDataSetChanged, so the pager only learns of the change at the next
	 * notification.
	 */
	public void clear() {
		if (mImages != null) {
			synchronized (mLock) {
				mImages.clear();
			}
		}
	}

	public PictureInfo getItemAtPosition(int position) {
		position = getCircularGalleryPosition(position);
		return mImages.get(position);
	}

	@Override
	public int getItemPosition(Object object) {
		if (mDataSetWasChanged) {
			return POSITION_NONE;
		} else {
			return super.getItemPosition(object);
		}

	}

	public int getCircularGalleryPosition(int position) {
		// Example: with 3 pictures, position 7 maps to 1. An empty list makes this divide by zero
		// and throw ArithmeticException.
		return position % mImages.size();
	}
}
