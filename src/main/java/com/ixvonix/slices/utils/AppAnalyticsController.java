/*
 * Application class that, on creation, sets up the analytics tracker and stores button spacings
 * derived from the screen width. The tracker is static, so getGaTracker and setScreenName only
 * work after onCreate has run. A preference listener turns analytics opt-out on or off whenever
 * the tracking preference changes.
 */
package com.ixvonix.slices.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.ixvonix.slices.R;

public class AppAnalyticsController extends MultiDexApplication{

	private static final int GA_LOG_VERBOSITY = Logger.LogLevel.INFO;
    /**
     * False, so hits are sent rather than held back as a dry run.
     */
    private static final boolean GA_IS_DRY_RUN = false;
    private static final String TRACKING_PREF_KEY = "trackingPreference";
    private static GoogleAnalytics mGa;
    private static Tracker mTracker;
    /**
     * Preferences hold their listeners weakly, so this field keeps the tracking listener alive.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mTrackingListener;
	
	private void initializeGa(){
        mGa = GoogleAnalytics.getInstance(this);
        mTracker = mGa.newTracker(R.xml.analytics);

        mGa.setDryRun(GA_IS_DRY_RUN);
        mGa.getLogger().setLogLevel(GA_LOG_VERBOSITY);

        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Set the opt out flag when user updates a tracking preference.
        mTrackingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals(TRACKING_PREF_KEY)) {
                    // Opt-out follows the stored boolean; a missing value reads as false, which
                    // leaves tracking on.
                    GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(
                            sharedPreferences.getBoolean(key, false));
                }
            }
        };
        userPrefs.registerOnSharedPreferenceChangeListener(mTrackingListener);
    }
	
	
	public static void setScreenName(String screenName){
		mTracker.setScreenName(screenName);
	}

	@Override
    public void onCreate() {
        super.onCreate();
        initializeGa();
        initializeViewSizes();
    }

    private void initializeViewSizes(){
    	final DisplayMetrics metrics = getResources().getDisplayMetrics();
    	int screenWidth = metrics.widthPixels;
    	int terminationButtonWidth = getResources().getDrawable(R.drawable.keep).getMinimumWidth();
    	int addButtonWidth = getApplicationContext().getResources().getDrawable(R.drawable.take_photo).getMinimumWidth();
    	// Two buttons leave three equal gaps: with a 1080-pixel screen and 200-pixel buttons,
    	// (1080 - 400) / 3 gives 226 after integer division.
    	XMLsHelper.getInstance(getApplicationContext()).setTwoButtonDistance((screenWidth - terminationButtonWidth*2)/3);
    	// Three buttons leave four gaps: adding a 180-pixel button to that example gives (1080 -
    	// 180 - 400) / 4 = 125.
    	XMLsHelper.getInstance(getApplicationContext()).setThreeButtonDistance((screenWidth- addButtonWidth - terminationButtonWidth*2)/4);
    }
    
    public static Tracker getGaTracker(){
    	return mTracker;
    }
}
