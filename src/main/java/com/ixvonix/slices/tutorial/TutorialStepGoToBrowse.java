/*
 * Tutorial step that fades in the browse tab while disabling the take-picture and settings tabs,
 * the button row and the zipper. Of all the steps here, it alone asks for the zipper to stay open.
 */
package com.ixvonix.slices.tutorial;

import com.ixvonix.slices.R;

public class TutorialStepGoToBrowse extends TutorialStep{

	private int[] ids = {R.id.imageView_tab_take_picture, R.id.imageView_tab_settings,
			R.id.linearLayoutButtons, R.id.imageViewZipper};
	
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
		return R.id.imageView_tab_browse;
	}
	
	@Override
	public boolean shouldNotCloseZipper(){
		return true;
	}
}
