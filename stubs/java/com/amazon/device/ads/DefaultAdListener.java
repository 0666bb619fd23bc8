// Stand-in for Amazon Mobile Ads' DefaultAdListener: never called, as no ad is ever loaded here.
package com.amazon.device.ads;

public class DefaultAdListener {
	public void onAdLoaded(Ad ad, AdProperties adProperties) {
	}

	public void onAdFailedToLoad(Ad ad, AdError error) {
	}

	public void onAdDismissed(Ad ad) {
	}
}
