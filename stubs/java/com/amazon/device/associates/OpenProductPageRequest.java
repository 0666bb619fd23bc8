// Stand-in for Amazon Associates' OpenProductPageRequest: a request to open a product's page.
package com.amazon.device.associates;

public final class OpenProductPageRequest {
	private final String mProductId;

	public OpenProductPageRequest(String productId) {
		mProductId = productId;
	}
}
