// Stand-in for Amazon Mobile Ads' AdProperties: the properties of a loaded ad.
package com.amazon.device.ads;

public final class AdProperties {
	private AdProperties() {
	}
}
