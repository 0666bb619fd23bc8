// Stand-in for Google Mobile Ads' InterstitialAd: no ad network here, so no ad loads or shows.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	/** Nothing answers a request here, so the listener is never called. */
	public void loadAd(AdRequest request) {
	}

	/** No ad has loaded, so there is nothing to show. */
	public void show() {
	}
}
