package com.ixvonix.slices.billing;

/**
 * Told when the premium item has been bought and paid.
 */
public interface IBillingListener {
	public void onPurchaseFinishedSuccesful();
}
