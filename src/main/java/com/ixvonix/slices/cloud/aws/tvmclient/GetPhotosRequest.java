/*
 * Sends the chosen filter options to the pictures service. The URL is the parent's URL with
 * PicturesService appended, and setJsonOutputParam makes the connection a POST whose body is the
 * filter list serialized as JSON.
 */
package com.ixvonix.slices.cloud.aws.tvmclient;

import com.google.gson.Gson;
import com.ixvonix.slices.model.FilterOption;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class GetPhotosRequest extends RestRequest {

	private ArrayList<FilterOption> mFilters = null;

	public GetPhotosRequest(String endPoint, boolean useSsl,
	                        ArrayList<FilterOption> filters) {
		super(endPoint, useSsl);
		mFilters = filters;
	}

	@Override
	public String buildRequestUrl() {
		StringBuilder builder =
				new StringBuilder(super.buildRequestUrl());
		builder.append("PicturesService");
		return builder.toString();
	}

	@Override
	public void setJsonOutputParam (HttpURLConnection con) throws IOException{
		con.setRequestMethod("POST");	 

		Gson gson = new Gson();
		// A null filter list serializes as the JSON literal null.
		String urlParameters = gson.toJson(mFilters);
		// Output must be enabled before getOutputStream is called, or the connection refuses to
		// supply a body stream.
		con.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		// UTF-8, as JSON is read: writeBytes would keep only the low byte of each char.
		wr.write(urlParameters.getBytes("UTF-8"));
		wr.flush();
		wr.close();
	}
}
