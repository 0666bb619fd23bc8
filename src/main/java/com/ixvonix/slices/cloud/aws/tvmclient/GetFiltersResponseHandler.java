/*
 * Turns a status and body from the filters service into a GetFiltersResponse. A 200 body is parsed
 * as a JSON array of filter options. A parse failure becomes a 500 response that carries the
 * exception message, and any other status keeps its code with the body as the message. Subclasses
 * reuse this flow by overriding the two factory methods.
 */
package com.ixvonix.slices.cloud.aws.tvmclient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvonix.slices.model.FilterOption;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class GetFiltersResponseHandler extends ResponseHandler {

	@Override
	public Response handleResponse(int statusCode,
	                               String responseContent) {

		Response response = null;

		if (statusCode == HttpURLConnection.HTTP_OK) {
			try {
				response = convertFromJson(responseContent);
			}
			catch (Exception ex) {
				response = createResponse (
					HttpURLConnection.HTTP_INTERNAL_ERROR,
					ex.getMessage());
			}

		}
		else {
			response = createResponse(statusCode, responseContent);
		}
		return response;
	}

	protected Response createResponse(int statusCode,
	                                  String responseContent) {
		return new GetFiltersResponse(statusCode, responseContent);
	}

	protected Response convertFromJson(String responseContent) {
		Gson gson = new Gson();
		// The TypeToken keeps the element type that erasure drops, so Gson builds FilterOption
		// objects rather than generic maps.
		Type filtersCollectionType = new TypeToken<ArrayList<FilterOption>>(){}.getType();
		ArrayList<FilterOption> result = gson.fromJson(responseContent,
				filtersCollectionType);
		return new GetFiltersResponse(result);
	}
}
