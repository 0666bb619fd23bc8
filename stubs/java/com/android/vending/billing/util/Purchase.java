// Stand-in for Google Play in-app billing v3 helper's Purchase: one bought item.
package com.android.vending.billing.util;

public class Purchase {
	private final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
