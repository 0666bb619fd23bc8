/*
 * Runs a one-time tutorial as one shared instance that walks a linked chain of seven steps, from
 * taking a picture to scrolling each browse row. The activity passes itself to getInstance, calls
 * setCurrentStepState to disable the current step's views and animate it, and calls goToNextStep
 * when a step is done. Once the stored first-use flag is false or the chain has run out, the
 * tutorial counts as finished and the other methods do nothing or return false.
 */
package com.ixvonix.slices.tutorial;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.ixvonix.slices.R;
import com.ixvonix.slices.utils.AppAnalyticsController;
import com.ixvonix.slices.utils.XMLsHelper;

import java.util.ArrayList;

public class TutorialHelper{
	
	private static TutorialHelper INSTANCE;
	
	private TutorialStep mCurrentStep;
	/**
	 * Read from storage only when the instance is built; goToNextStep clears the stored flag, but
	 * a finished run is then seen through the null current step.
	 */
	private boolean mIsFirstUse;
	

	/**
	 * The first call builds the instance on the activity; on later calls an unfinished current
	 * step lets go of the old activity's views and takes up the given activity's.
	 */
	public static TutorialHelper getInstance(Activity activity){
		if (INSTANCE == null){
			INSTANCE = new TutorialHelper(activity);
		}else if (!INSTANCE.isFinished()){
			INSTANCE.mCurrentStep.revertStepChanges();
			// revertStepChanges sets the list to null, so initStep needs a new one before it can
			// add the new activity's views.
			INSTANCE.mCurrentStep.mDisabledViews = new ArrayList<View>(1);
			INSTANCE.mCurrentStep.initStep(activity);
		}
		return INSTANCE;
	}
	
	private TutorialHelper(Activity activity){
		mIsFirstUse = XMLsHelper.getInstance(activity).getFirstUseFlag();
		mCurrentStep = new TutorialStepTakePicture();
		TutorialStep keepPictureStep = new TutorialStepKeepPicture();
		TutorialStep zipperStep = new TutorialStepZipper();
		TutorialStep goToBrowseStep = new TutorialStepGoToBrowse();
		TutorialStep browseScrollBottomStep = new TutorialStepBrowseScrollBottom();
		TutorialStep browseScrollMiddleStep = new TutorialStepBrowseScrollMiddle();
		TutorialStep browseScrollTopStep = new TutorialStepBrowseScrollTop();
		
		mCurrentStep.setNextStep(keepPictureStep);
		keepPictureStep.setNextStep(zipperStep);
		zipperStep.setNextStep(goToBrowseStep);
		goToBrowseStep.setNextStep(browseScrollBottomStep);
		browseScrollBottomStep.setNextStep(browseScrollMiddleStep);
		browseScrollMiddleStep.setNextStep(browseScrollTopStep);
		
		// Only looks up the first step's views; nothing is disabled or animated until
		// setCurrentStepState calls handleStep.
		mCurrentStep.initStep(activity);
	}
	
	public void goToNextStep(Activity activity){
		if (!isFinished()){
			mCurrentStep = mCurrentStep.goToNextStep(activity);
			// A null step means the last step has passed or the next step's views were missing
			// from this activity; either way the tutorial ends for good.
			if (mCurrentStep == null){
				 XMLsHelper.getInstance(activity).setFirstUseFlag(false);
				 Toast.makeText(activity.getApplicationContext(), R.string.demo_finished, Toast.LENGTH_LONG).show();
			}else{
				AppAnalyticsController.getGaTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Tutorial_Component")
                .setAction("touch")
                .setLabel(mCurrentStep.getClass().toString())
                .build());
			}
		}
	}
	
	public void setCurrentStepState(){
		if (!isFinished()){
			mCurrentStep.handleStep();
		}
	}
	
	public boolean isFinished(){
		return !mIsFirstUse || mCurrentStep == null;
	}
	
	public boolean shouldNotCloseZipper(){
		return isFinished() ? false : mCurrentStep.shouldNotCloseZipper();
	}
}
