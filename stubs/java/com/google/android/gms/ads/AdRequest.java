// Stand-in for Google Mobile Ads' AdRequest: a request that no ad network ever receives.
package com.google.android.gms.ads;

public final class AdRequest {
	/** The id under which the emulator asks for test ads. */
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private AdRequest() {
	}

	public static final class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
