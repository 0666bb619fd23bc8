/*
 * One tutorial step: a subclass names a view to animate, an animation, and views to disable while
 * the step runs. initStep looks these views up in an activity, handleStep disables and animates
 * them, and revertStepChanges undoes both. goToNextStep reverts this step and then prepares and
 * applies the next one.
 */
package com.ixvonix.slices.tutorial;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;

public abstract class TutorialStep {
	protected abstract int[] getDisabledViewsIds();
	protected abstract int getAnimationID();
	protected abstract int getAnimatedViewId();
	
	protected TutorialStep mNextStep;
	/**
	 * revertStepChanges sets this to null, and initStep cannot add to it again until a new list is
	 * assigned.
	 */
	protected ArrayList<View> mDisabledViews = new ArrayList<View>(1);
	protected View mAnimatedView;
	protected Animation mAnimation;
	
	public TutorialStep getNextStep() {
		return mNextStep;
	}

	public void setNextStep(TutorialStep nextStep) {
		this.mNextStep = nextStep;
	}
	
	protected void disableViews(){
		if (mDisabledViews != null){
			for (View disabledView : mDisabledViews){
				disabledView.setEnabled(false);
			}
		}	
	}
	
	protected void enableViews(){
		if (mDisabledViews != null){
			for (View disabledView : mDisabledViews){
				disabledView.setEnabled(true);
			}
		}	
	}
	
	protected void revertStepChanges(){
		if (mAnimatedView != null){
			mAnimatedView.clearAnimation();
			mAnimatedView = null;
		}
		if (mDisabledViews != null){
			enableViews();
			mDisabledViews.clear();
			mDisabledViews = null;
		}
	}
	
	/**
	 * Returns false, leaving the step unapplied, when the animated view or any of the ids to
	 * disable is missing from the activity.
	 */
	protected boolean initStep(Activity activity){		
		setAnimatedView(activity);
		if (mAnimatedView != null){
			mAnimation = AnimationUtils.loadAnimation(activity, getAnimationID());
			int[] viewsIds = getDisabledViewsIds();
			for (int i = 0; i < viewsIds.length; i++){
				if (activity.findViewById(viewsIds[i]) == null){
					return false;
				}
				mDisabledViews.add(activity.findViewById(viewsIds[i]));
			}
			return true;
		}
		return false;
	}
	
	protected void setAnimatedView(Activity activity){
		mAnimatedView = activity.findViewById(getAnimatedViewId());
	}
	
	public void handleStep(){
		disableViews();
		if (mAnimatedView != null){
			mAnimatedView.setAnimation(mAnimation);
		}
	}
	
	public TutorialStep goToNextStep(Activity activity){
		// Reverting first re-enables this step's views, so a view both steps list ends up disabled
		// only by the next step. R.id.imageViewZipper is one such view for the take-picture and
		// keep-picture steps.
		revertStepChanges();
		if (mNextStep != null){
			if (!mNextStep.initStep(activity)){
				return null;
			}
			mNextStep.handleStep();
		}
		return mNextStep;
	}

	public boolean shouldNotCloseZipper(){
		return false;
	}
}
