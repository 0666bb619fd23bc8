// Stand-in for Amazon Mobile Ads' InterstitialAd: no ad network here, so no ad loads or shows.
package com.amazon.device.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
	public InterstitialAd(Context context) {
	}

	/** Nothing answers a request here, so the listener is never called. */
	public void loadAd() {
	}

	public void setListener(DefaultAdListener listener) {
	}

	/** No ad has loaded, so there is nothing to show. */
	public void showAd() {
	}
}
