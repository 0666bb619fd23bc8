// Stand-in for Google Analytics' HitBuilders: builds the parameter map of an event or screen view hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	static class HitBuilder {
		final Map<String, String> mParams = new HashMap<String, String>();

		HitBuilder(String hitType) {
			mParams.put("&t", hitType);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mParams);
		}
	}

	public static class EventBuilder extends HitBuilder {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			mParams.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			mParams.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			mParams.put("&el", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			mParams.put("&ev", Long.toString(value));
			return this;
		}
	}

	public static class ScreenViewBuilder extends HitBuilder {
		public ScreenViewBuilder() {
			super("screenview");
		}
	}
}
