// Stand-in for Google Play in-app billing v3 helper's IabResult: a store response code.
package com.android.vending.billing.util;

public class IabResult {
	private final int mResponse;

	public IabResult(int response, String message) {
		mResponse = response;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
