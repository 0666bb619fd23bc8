package com.ixvonix.slices;

import java.util.Map;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Builds the analytics hits of the app's screens and buttons, in the form that Tracker.send takes.
 */
public class MapBuilder {
	private final Map<String, String> mHit;

	private MapBuilder(Map<String, String> hit) {
		mHit = hit;
	}

	/** An event hit; a null value leaves the value out. */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category)
				.setAction(action).setLabel(label);
		if (value != null) {
			event.setValue(value);
		}
		return new MapBuilder(event.build());
	}

	/** A screen view hit, filed under the tracker's screen name. */
	public static MapBuilder createAppView() {
		return new MapBuilder(new HitBuilders.ScreenViewBuilder().build());
	}

	public Map<String, String> build() {
		return mHit;
	}
}
