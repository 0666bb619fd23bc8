/*
 * Tutorial step that shows the bottom swipe view and animates it, while disabling six views that
 * include the middle and top gallery rows.
 */
package com.ixvonix.slices.tutorial;

import android.app.Activity;
import android.view.View;

import com.ixvonix.slices.R;

public class TutorialStepBrowseScrollBottom extends TutorialStepZipper{
	
	private int ids[] = {R.id.imageView_save, R.id.load_session, R.id.loadServerImage,
            R.id.imageViewZipper, R.id.gallery_middle, R.id.gallery_top};

	@Override
	protected void setAnimatedView(Activity activity){
		mAnimatedView = activity.findViewById(R.id.swipeViewBottom);
		if (mAnimatedView != null){
			mAnimatedView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void revertStepChanges(){
		if (mAnimatedView != null){
			mAnimatedView.clearAnimation();
			mAnimatedView.setVisibility(View.GONE);
			mAnimatedView = null;
		}
		if (mDisabledViews != null){
			enableViews();
			mDisabledViews.clear();
			mDisabledViews = null;
		}
	}
	
	@Override
	protected int[] getDisabledViewsIds(){
		return ids;
	}
}
