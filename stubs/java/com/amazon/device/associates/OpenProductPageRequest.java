// Stand-in for Amazon Associates' OpenProductPageRequest: a request to open a product's page.
package com.amazon.device.associates;

public final class OpenProductPageRequest {
	public OpenProductPageRequest(String productId) {
	}
}
