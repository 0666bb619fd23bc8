/*
 * Requests photos that match a list of filter options on a background thread, using the client
 * manager given to the constructor. It then hands the response to the listener on the main thread.
 */
package com.ixvonix.slices.utils;

import android.os.AsyncTask;

import com.ixvonix.slices.cloud.aws.AmazonClientManager;
import com.ixvonix.slices.cloud.aws.tvmclient.GetPhotosResponse;
import com.ixvonix.slices.cloud.aws.tvmclient.Response;
import com.ixvonix.slices.model.FilterOption;

import java.util.ArrayList;

public class LoadPicturesTask extends AsyncTask<ArrayList<FilterOption>, Void, Response> {

	private AmazonClientManager mClientManager = null;
	private AsyncTaskCompleteListener<GetPhotosResponse> mCallback;
	
	
	public LoadPicturesTask(AmazonClientManager clientManager, 
			AsyncTaskCompleteListener<GetPhotosResponse> cb) {
		mClientManager = clientManager;
		mCallback = cb;
	}
	
	@Override
	protected Response doInBackground(ArrayList<FilterOption>... filterOp) {
		
		// Only the first list passed to execute is used.
		ArrayList<FilterOption> filters = filterOp[0];
		return mClientManager.getPhotos(filters);
	}

	@Override
	protected void onPostExecute(Response resp) {
		super.onPostExecute(resp);
		// A response that is not a GetPhotosResponse throws ClassCastException; a null result
		// reaches the listener as null.
		mCallback.onTaskComplete((GetPhotosResponse)resp);
	}
}
