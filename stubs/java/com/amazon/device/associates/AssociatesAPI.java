// Stand-in for Amazon Associates' AssociatesAPI: hands out the link service once initialized.
package com.amazon.device.associates;

import android.content.Context;

public final class AssociatesAPI {
	private static LinkService sLinkService;

	private AssociatesAPI() {
	}

	public static void initialize(Config config) {
		sLinkService = new LinkService();
	}

	public static LinkService getLinkService() throws NotInitializedException {
		if (sLinkService == null) {
			throw new NotInitializedException();
		}
		return sLinkService;
	}

	public static final class Config {
		public Config(String appKey, Context context) {
		}
	}
}
