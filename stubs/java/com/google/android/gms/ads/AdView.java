// Stand-in for Google Mobile Ads' AdView: no ad network here, so no ad is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	/** Nothing answers a request here: no ad arrives and the view stays empty. */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
		removeAllViews();
	}
}
