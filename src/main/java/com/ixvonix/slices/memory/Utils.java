/*
 * Tells whether the running platform is Honeycomb or newer.
 */
package com.ixvonix.slices.memory;

import android.os.Build;

public class Utils {

	private Utils() {
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
