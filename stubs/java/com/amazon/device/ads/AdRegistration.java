// Stand-in for Amazon Mobile Ads' AdRegistration: there is no ad network to register with.
package com.amazon.device.ads;

public final class AdRegistration {
	private AdRegistration() {
	}

	public static void setAppKey(String appKey) {
	}

	public static void enableLogging(boolean enable) {
	}

	public static void enableTesting(boolean enable) {
	}
}
