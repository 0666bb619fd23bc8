// Stand-in for Amazon Mobile Ads' AdLayout: no ad network here, so no ad is ever loaded.
package com.amazon.device.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {
	public AdLayout(Context context) {
		super(context);
	}

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Nothing answers a request here: no ad arrives and the view stays empty. */
	public void loadAd(AdTargetingOptions options) {
	}

	public void destroy() {
		removeAllViews();
	}
}
