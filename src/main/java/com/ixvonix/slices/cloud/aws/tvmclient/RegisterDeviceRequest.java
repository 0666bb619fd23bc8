package com.ixvonix.slices.cloud.aws.tvmclient;

/**
 * Registers the device's id and key with the token vending machine.
 */
public class RegisterDeviceRequest extends RestRequest {
	private final String mUid;
	private final String mKey;

	public RegisterDeviceRequest(String endpoint, boolean useSSL, String uid, String key) {
		super(endpoint, useSSL);
		mUid = uid;
		mKey = key;
	}

	@Override
	public String buildRequestUrl() {
		return super.buildRequestUrl() + "RegisterDevice?uid=" + mUid
				+ "&key=" + mKey;
	}
}
