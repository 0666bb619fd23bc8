// Stand-in for Google Analytics' GoogleAnalytics: keeps its settings and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public final class GoogleAnalytics {
	private static GoogleAnalytics sInstance;
	private final Logger mLogger = new Logger();
	boolean mAppOptOut;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/** The configuration resource is not read: here nothing is sent, so no tracking id is needed. */
	public Tracker newTracker(int configResId) {
		return new Tracker(this);
	}

	public void setDryRun(boolean dryRun) {
	}

	/** An opted-out app's trackers drop their hits. */
	public void setAppOptOut(boolean optOut) {
		mAppOptOut = optOut;
	}

	public Logger getLogger() {
		return mLogger;
	}

	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}
}
