/*
 * Builds the filters service URL by appending FiltersService to the URL the parent RestRequest
 * builds.
 */
package com.ixvonix.slices.cloud.aws.tvmclient;

public class GetFiltersRequest extends RestRequest {

	public GetFiltersRequest(String endPoint, boolean useSsl) {
		super(endPoint, useSsl);
	}

	@Override
	public String buildRequestUrl() {
		StringBuilder builder =
				new StringBuilder(super.buildRequestUrl());
		builder.append("FiltersService");
		return builder.toString();
	}

}
