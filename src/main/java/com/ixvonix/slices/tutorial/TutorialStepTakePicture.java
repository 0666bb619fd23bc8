/*
 * First tutorial step: fades in the take-picture view while disabling the new-session and
 * load-session views and the zipper.
 */
package com.ixvonix.slices.tutorial;

import com.ixvonix.slices.R;

public class TutorialStepTakePicture extends TutorialStep{
	
	private int[] ids = {R.id.imageView_new_session, R.id.imageView_load_session,
			R.id.imageViewZipper};
	
	@Override
	protected int[] getDisabledViewsIds() {
		return ids;
	}

	@Override
	protected int getAnimationID() {
		return R.anim.fade_in;
	}

	@Override
	protected int getAnimatedViewId() {
		return R.id.imageView_take_picture;
	}

}
