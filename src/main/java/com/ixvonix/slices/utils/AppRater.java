/*
 * Shows a rating prompt once the app has been launched enough times over enough time, and stores
 * the user's answer in preferences. app_launched counts each call as a launch, remembers the first
 * launch time, and opens the dialog once both limits are met. The dialog's buttons either open the
 * rating link and stop prompting, reset the count for a later prompt, or stop prompting; close
 * releases a dialog that is still held.
 */
package com.ixvonix.slices.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.ixvonix.slices.MapBuilder;
import com.ixvonix.slices.R;
import com.ixvonix.slices.ZipperActivity;

public class AppRater {
	public final static String APP_TITLE = "Mix Me";
	public final static String PACKAGE_NAME = "com.ixvonix.slices";

	private static final int DAYS_UNTIL_PROMPT = 1;
	private static final int LAUNCHES_UNTIL_PROMPT = 5;

	/**
	 * Static so the button handlers and close can dismiss the dialog; each handler also sets it
	 * back to null.
	 */
	private static Dialog mRateDialog;
	    
	public static void app_launched(Context mContext) {
		XMLsHelper prefs = XMLsHelper.getInstance(mContext);
		
		if (prefs.dontShowRater()){
			return;
		}
		
		// The count is stored before any check, so every call counts even when no prompt follows.
		long launch_count = prefs.getLaunchCount() + 1;
		prefs.setLaunchCount(launch_count);
		
		Long date_firstLaunch = prefs.getDateFirstLaunch();
		// -1 marks that no first-launch time has been stored yet.
		if (date_firstLaunch == -1) {
			date_firstLaunch = System.currentTimeMillis();
			prefs.setDateFirstLaunch(date_firstLaunch);
		}
		
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// One day is 86,400,000 ms, which still fits in int arithmetic. From the fifth launch
			// on, the prompt opens once a day has passed since the first launch.
			if (System.currentTimeMillis() >= (date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))) {
				showRateDialog(mContext);
			}
		}
	}
		
	private static void showRateDialog(final Context mContext) {
		mRateDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mRateDialog.setContentView(R.layout.rate_dialog);
			
	    Button button = (Button)mRateDialog.findViewById(R.id.buttonRate);
        button.setText(mContext.getString(R.string.rate_) + "\n" + APP_TITLE);
        button.setOnClickListener(new View.OnClickListener() {
		@Override
		   	 public void onClick(View v) {
				AppAnalyticsController.getGaTracker().send(MapBuilder.createEvent("Rate_Component", "touch", "rateButton", null).build());
		   		mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getRateLink(mContext))));
		   		XMLsHelper.getInstance(mContext).setDontShowRater(true);
		   		mRateDialog.dismiss();
		   		mRateDialog = null;
		   	}
			  
			private String getRateLink(Context mContext){
				if (mContext instanceof ZipperActivity){
					return ((ZipperActivity)mContext).getMarketLink();
				}
				return null;
			}
		});
					
		Button rateLaterButton = (Button)mRateDialog.findViewById(R.id.buttonLater);
		rateLaterButton.setOnClickListener(new View.OnClickListener() {
			@Override
       		public void onClick(View v)
        	{
				AppAnalyticsController.getGaTracker().send(MapBuilder.createEvent("Rate_Component", "touch", "remindMeLaterButton", null).build());
        		// With the count back at zero, the prompt returns after five more launches,
        		// because the first-launch time stays as it is.
        		XMLsHelper.getInstance(mContext).setLaunchCount(0);
				mRateDialog.dismiss();
				mRateDialog = null;
			}
		});
		
		Button neverRateButton = (Button)mRateDialog.findViewById(R.id.buttonNever);
		neverRateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				AppAnalyticsController.getGaTracker().send(MapBuilder.createEvent("Rate_Component", "touch", "noThanksButton", null).build());
				XMLsHelper.getInstance(mContext).setDontShowRater(true);
				mRateDialog.dismiss();
				mRateDialog = null;
			}
		});
		
		
		mRateDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
			    KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
			        XMLsHelper.getInstance(mContext).setLaunchCount(0);
			    }
			    // Returning false leaves the back key to the dialog's own handling, which closes
			    // it.
			    return false;
			}
		});
		mRateDialog.show();
	}

	/**
	 * Dismisses the prompt if it is showing, and lets go of it either way (back closes it without
	 * clearing it).
	 */
	public static void close(){
		if (mRateDialog != null && mRateDialog.isShowing()){
			mRateDialog.dismiss();
		}
		mRateDialog = null;
	}
}
