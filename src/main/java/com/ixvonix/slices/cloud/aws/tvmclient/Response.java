package com.ixvonix.slices.cloud.aws.tvmclient;

import java.net.HttpURLConnection;

/**
 * A reply of the server: its HTTP status and, when there is one, its message.
 */
public class Response {
	public static final Response SUCCESSFUL = new Response(HttpURLConnection.HTTP_OK, "SUCCESSFUL");

	private final int mResponseCode;
	private final String mResponseMessage;

	public Response(int responseCode, String responseMessage) {
		mResponseCode = responseCode;
		mResponseMessage = responseMessage;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public String getResponseMessage() {
		return mResponseMessage;
	}

	public boolean requestWasSuccessful() {
		return mResponseCode == HttpURLConnection.HTTP_OK;
	}
}
