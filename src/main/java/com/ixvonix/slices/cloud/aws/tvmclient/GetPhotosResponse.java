/*
 * Holds a pictures-service reply: either an error status and message, or HTTP 200 with the parsed
 * list of picture details, which stays null on errors.
 */
package com.ixvonix.slices.cloud.aws.tvmclient;

import com.ixvonix.slices.model.PictureInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class GetPhotosResponse extends Response {
	private ArrayList<PictureInfo> mResult;
	
	public GetPhotosResponse(int statusCode, String message) {
		super(statusCode, message);
	}
	
	public GetPhotosResponse(ArrayList<PictureInfo> result) {
		super(HttpURLConnection.HTTP_OK, null);
		mResult = result;
	}
	
	public ArrayList<PictureInfo> getPhotos() {
		return mResult;
	}
}
