/*
 * Reuses the filters handler's status logic for the pictures service. It overrides only the two
 * factory methods, so a 200 body is parsed as a JSON array of picture details. Every outcome,
 * including parse failures and error statuses, comes back as a GetPhotosResponse.
 */
package com.ixvonix.slices.cloud.aws.tvmclient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvonix.slices.model.PictureInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class GetPhotosResponseHandler extends GetFiltersResponseHandler {

	@Override
	protected Response convertFromJson(String responseContent) {
		Gson gson = new Gson();
		Type picturesCollectionType =
				new TypeToken<ArrayList<PictureInfo>>(){}.getType();
		ArrayList<PictureInfo> result =
				gson.fromJson(responseContent, picturesCollectionType);
		return new GetPhotosResponse(result);
	}

	@Override
	protected Response createResponse(int statusCode,
	                                  String responseContent) {
		return new GetPhotosResponse(statusCode, responseContent);
	}

}
