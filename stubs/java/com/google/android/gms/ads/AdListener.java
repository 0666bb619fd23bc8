// Stand-in for Google Mobile Ads' AdListener: never called, as no ad is ever loaded here.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
