package com.ixvonix.slices.cloud.aws.tvmclient;

import java.net.HttpURLConnection;

/**
 * The credentials vended by the token vending machine; the error form carries a status and message.
 */
public class GetTokenResponse extends Response {
	private String mAccessKey;
	private String mSecretKey;
	private String mSecurityToken;
	private String mExpirationDate;

	public GetTokenResponse(int responseCode, String responseMessage) {
		super(responseCode, responseMessage);
	}

	public GetTokenResponse(String accessKey, String secretKey, String securityToken,
			String expirationDate) {
		super(HttpURLConnection.HTTP_OK, null);
		mAccessKey = accessKey;
		mSecretKey = secretKey;
		mSecurityToken = securityToken;
		mExpirationDate = expirationDate;
	}

	public String getAccessKey() {
		return mAccessKey;
	}

	public String getSecretKey() {
		return mSecretKey;
	}

	public String getSecurityToken() {
		return mSecurityToken;
	}

	/**
	 * @return the expiry in milliseconds since the epoch, as text
	 */
	public String getExpirationDate() {
		return mExpirationDate;
	}
}
