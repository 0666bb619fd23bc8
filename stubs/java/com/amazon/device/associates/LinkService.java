// Stand-in for Amazon Associates' LinkService: no store app runs here, so no page is opened.
package com.amazon.device.associates;

public final class LinkService {
	LinkService() {
	}

	public void openRetailPage(OpenProductPageRequest request) {
	}
}
