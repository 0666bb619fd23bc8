/*
 * Carries a filters reply: either an error status and message, or HTTP 200 with the filter options
 * parsed from the body.
 */
package com.ixvonix.slices.cloud.aws.tvmclient;

import com.ixvonix.slices.model.FilterOption;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class GetFiltersResponse extends Response {
	
	private ArrayList<FilterOption> mResult;
	
	public GetFiltersResponse(int statusCode, String message) {
		super(statusCode, message);
	}
	
	public GetFiltersResponse(ArrayList<FilterOption> result) {
		super(HttpURLConnection.HTTP_OK, null);
		mResult = result;
	}
	
	/**
	 * Null when the status-and-message constructor built this response.
	 */
	public ArrayList<FilterOption> getFilters() {
		return mResult;
	}
}
