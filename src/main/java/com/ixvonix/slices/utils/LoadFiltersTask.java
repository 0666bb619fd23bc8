/*
 * Fetches every filter from the client manager on a background thread and passes the result to the
 * listener on the main thread.
 */
package com.ixvonix.slices.utils;

import android.os.AsyncTask;

import com.ixvonix.slices.cloud.aws.AmazonClientManager;
import com.ixvonix.slices.cloud.aws.tvmclient.GetFiltersResponse;
import com.ixvonix.slices.cloud.aws.tvmclient.Response;

public class LoadFiltersTask extends AsyncTask<Object, Void, Response> {

	private AsyncTaskCompleteListener<GetFiltersResponse> mCallback;

	public LoadFiltersTask(AsyncTaskCompleteListener<GetFiltersResponse> asyncTaskCompleteListener) {
		mCallback = asyncTaskCompleteListener;
	}

	@Override
	protected Response doInBackground(Object... params) {
		// The caller must pass an AmazonClientManager as the first execute argument.
		AmazonClientManager clientManager = (AmazonClientManager) params[0];
		return clientManager.getAllFilters();
	}

	@Override
	protected void onPostExecute(Response result) {
		super.onPostExecute(result);
		// A response that is not a GetFiltersResponse throws ClassCastException here; a null
		// result reaches the listener as null.
		mCallback.onTaskComplete((GetFiltersResponse)result);
	}

}
