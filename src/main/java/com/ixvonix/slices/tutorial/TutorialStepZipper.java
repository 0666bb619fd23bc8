/*
 * Tutorial step that creates its own zipper image, adds it bottom-centred to the
 * R.id.relativeLayoutZipper layout and plays the horizontal transition on it. While the step runs,
 * the new-session, load-session and take-picture views are disabled, and revertStepChanges removes
 * the image through the stored parent. The three browse-scroll steps extend this class for its
 * animation, but replace its view handling and disabled ids.
 */
package com.ixvonix.slices.tutorial;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvonix.slices.R;

public class TutorialStepZipper extends TutorialStep{

	/**
	 * Kept so that revertStepChanges can remove the added image from the same layout.
	 */
	protected ViewGroup parent;
	private int[] ids = {R.id.imageView_new_session, R.id.imageView_load_session,
			R.id.imageView_take_picture};
	
	@Override
	protected int[] getDisabledViewsIds() {
		return ids;
	}
	
	@Override
	protected int getAnimationID() {
		return R.anim.horizontal_transition;
	}

	@Override
	protected int getAnimatedViewId() {
		return View.NO_ID;
	}
	
	@Override
	protected void setAnimatedView(Activity activity){
		mAnimatedView = new ImageView(activity);
		mAnimatedView.setBackgroundResource(R.drawable.zipper_deselect);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		parent = (ViewGroup)activity.findViewById(R.id.relativeLayoutZipper);
		parent.addView(mAnimatedView, params);
	}
	
	@Override
	protected void revertStepChanges(){
		if (mAnimatedView != null){
			mAnimatedView.clearAnimation();
			parent.removeView(mAnimatedView);
			parent = null;
			mAnimatedView = null;
		}
		if (mDisabledViews != null){
			enableViews();
			mDisabledViews.clear();
			mDisabledViews = null;
		}
	}
}
