package com.ixvonix.slices.billing;

import android.app.Activity;
import android.content.Intent;

/**
 * In-app purchase of the premium item through one store.
 */
public interface IBilling {
	/**
	 * Connects to the store; a premium item the store reports as owned sets the premium flag.
	 */
	public void init(Activity activity, IBillingListener listener);

	/**
	 * Starts the purchase of the premium item; a paid purchase sets the premium flag and tells the
	 * listener.
	 */
	public void purchase();

	/**
	 * @return true when the result belonged to the purchase and was consumed here
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	public void destroy();
}
