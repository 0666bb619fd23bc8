/*
 * Buys the premium item through Google Play with the IabHelper. init starts the helper's
 * asynchronous setup and, once it succeeds, queries the inventory so an item already owned sets
 * the premium flag. purchase launches the buy flow, whose result comes back through the activity's
 * handleActivityResult. destroy disposes the helper.
 */
package com.ixvonix.slices.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.ixvonix.slices.R;
import com.ixvonix.slices.utils.XMLsHelper;

/**
 * Google Play in-app billing (v3 helper API).
 */
public class BillingGoogle implements IBilling {
	/**
	 * Request code passed to launchPurchaseFlow; the helper matches the activity result against it
	 * in handleActivityResult.
	 */
	private static final int PURCHASE_REQUEST = 10001;
	// Placeholder for the app's licence public key from the Play console.
	private static final String BASE64_PUBLIC_KEY = "PLACEHOLDER_BASE64_PUBLIC_KEY";

	private IabHelper mHelper;
	private Activity mActivity;
	private IBillingListener mListener;
	private String mSku;
	private boolean mSetupDone;

	@Override
	public void init(Activity activity, IBillingListener listener) {
		mActivity = activity;
		mListener = listener;
		mSku = activity.getString(R.string.premium_sku);
		mHelper = new IabHelper(activity, BASE64_PUBLIC_KEY);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// mHelper is null when destroy ran before setup finished, and then nothing more is
				// done.
				if (mHelper == null || !result.isSuccess()) {
					return;
				}
				mSetupDone = true;
				mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						if (mHelper != null && result.isSuccess() && inventory.hasPurchase(mSku)) {
							XMLsHelper.getInstance(mActivity).setPremiumUser(true);
						}
					}
				});
			}
		});
	}

	@Override
	public void purchase() {
		// A purchase asked for before setup succeeded, or after destroy, does nothing.
		if (mHelper == null || !mSetupDone) {
			return;
		}
		mHelper.launchPurchaseFlow(mActivity, mSku, PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				// A cancelled or failed purchase leaves the user as they were.
				if (mHelper != null && result.isSuccess() && mSku.equals(purchase.getSku())) {
					XMLsHelper.getInstance(mActivity).setPremiumUser(true);
					mListener.onPurchaseFinishedSuccesful();
				}
			}
		});
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False once destroyed, so the caller handles the result itself.
		return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void destroy() {
		if (mHelper != null) {
			mHelper.dispose();
		}
		// The callbacks test mHelper for null, so clearing it keeps late results from acting.
		mHelper = null;
	}
}
