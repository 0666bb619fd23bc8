// Stand-in for Amazon Mobile Ads' AdError: the failure a listener is told about.
package com.amazon.device.ads;

public final class AdError {
	private AdError() {
	}
}
