/*
 * Tutorial step that fades in the keep-picture view while disabling the cancel-picture view and
 * the zipper.
 */
package com.ixvonix.slices.tutorial;

import com.ixvonix.slices.R;

public class TutorialStepKeepPicture extends TutorialStep{
	
	private int[] ids = {R.id.imageView_cancel_picture,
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
		return R.id.imageView_keep_picture;
	}
}
