package com.ixvonix.slices.cloud.aws.tvmclient;

/**
 * Asks the token vending machine for fresh credentials for a registered device.
 */
public class GetTokenRequest extends RestRequest {
	private final String mUid;

	public GetTokenRequest(String endpoint, boolean useSSL, String uid) {
		super(endpoint, useSSL);
		mUid = uid;
	}

	@Override
	public String buildRequestUrl() {
		return super.buildRequestUrl() + "GetToken?uid=" + mUid;
	}
}
