// Stand-in for Google Analytics' Tracker: takes hits and keeps the last one instead of sending it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final GoogleAnalytics mAnalytics;
	private String mScreenName;
	private Map<String, String> mLastHit;

	Tracker(GoogleAnalytics analytics) {
		mAnalytics = analytics;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	/** The hit is filed under the screen name set at the time ("&cd"). */
	public void send(Map<String, String> params) {
		if (mAnalytics.mAppOptOut) {
			return;
		}
		Map<String, String> hit = new HashMap<String, String>(params);
		if (mScreenName != null) {
			hit.put("&cd", mScreenName);
		}
		mLastHit = hit;
	}

	/** The last hit taken, or null if none: nothing leaves this machine, so this is where it ends. */
	public Map<String, String> getLastHit() {
		return mLastHit;
	}
}
