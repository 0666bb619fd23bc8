/*
 * Buys the premium item through Amazon's purchasing service and keeps the premium flag in step
 * with the store's receipts. init registers this object as the service's listener and asks for
 * past purchases. The answers arrive in the listener methods, which set the flag for a receipt of
 * the premium SKU. The app's listener is told only after a new purchase.
 */
package com.ixvonix.slices.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.ixvonix.slices.R;
import com.ixvonix.slices.utils.XMLsHelper;

/**
 * Amazon Appstore in-app purchasing. The store answers through the listener, never through
 * activity results.
 */
public class BillingAmazon implements IBilling, PurchasingListener {
	private Context mContext;
	private IBillingListener mListener;
	private String mSku;

	@Override
	public void init(Activity activity, IBillingListener listener) {
		mContext = activity.getApplicationContext();
		mListener = listener;
		mSku = activity.getString(R.string.premium_sku);
		PurchasingService.registerListener(mContext, this);
		// true asks for the whole purchase history rather than only what changed since the last
		// request.
		PurchasingService.getPurchaseUpdates(true);
	}

	@Override
	public void purchase() {
		PurchasingService.purchase(mSku);
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Always false, so the calling activity handles every result itself.
		return false;
	}

	@Override
	public void destroy() {
		// Only the callback is dropped: responses arriving later still set the premium flag but
		// tell nobody.
		mListener = null;
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			return;
		}
		for (Receipt receipt : response.getReceipts()) {
			// Canceled receipts are skipped; nothing here clears a flag that is already set.
			if (mSku.equals(receipt.getSku()) && !receipt.isCanceled()) {
				XMLsHelper.getInstance(mContext).setPremiumUser(true);
			}
		}
		if (response.hasMore()) {
			// Receipts come in pages; false fetches the next page, which comes back through this
			// same method.
			PurchasingService.getPurchaseUpdates(false);
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		Receipt receipt = response.getReceipt();
		// Anything but a paid receipt for the premium item leaves the user as they were.
		if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL || receipt == null
				|| !mSku.equals(receipt.getSku())) {
			return;
		}
		XMLsHelper.getInstance(mContext).setPremiumUser(true);
		// The store is told the item was delivered only after the flag has been saved.
		PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		if (mListener != null) {
			mListener.onPurchaseFinishedSuccesful();
		}
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
	}
}
