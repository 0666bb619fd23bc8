/*
 * Tests the rate prompt that AppRater.app_launched may show. The launch helper stores a launch
 * count and a first-launch time, then calls app_launched, so each check controls exactly what that
 * call sees. Dialogs are found through Robolectric's latest-dialog record.
 */
package com.ixvonix.slices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.ixvonix.slices.utils.AppRater;
import com.ixvonix.slices.utils.XMLsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rate prompt from the 5th launch, a day after the first; rate, later, never. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;

	/** The rate prompt on screen, or null. */
	static Dialog prompt() {
		Dialog latest = ShadowDialog.getLatestDialog();
		// Only a dialog that has the rate button counts, so any other dialog that was shown last
		// reads as no prompt.
		return latest != null && latest.isShowing() && latest.findViewById(R.id.buttonRate) != null ? latest : null;
	}

	/**
	 * Stores `launches` as the earlier launch count, so the app_launched call is launch number
	 * launches + 1. For example, launch(activity, 4, 2 * DAY) makes a fifth launch whose first
	 * launch was 48 hours ago.
	 */
	static void launch(SlicesActivity activity, long launches, long firstLaunchAgo) {
		XMLsHelper prefs = XMLsHelper.getInstance(activity);
		prefs.setLaunchCount(launches);
		prefs.setDateFirstLaunch(System.currentTimeMillis() - firstLaunchAgo);
		AppRater.app_launched(activity);
	}

	@Test
	public void fifthLaunchADayLaterPromptsAndEachButtonActs() {
		// Written straight into the "settings" preferences before the activity exists, so the
		// app_launched run during startup is already the fifth launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
				.putLong("launch_count", 4).putLong("date_first_launch", System.currentTimeMillis() - 2 * DAY).commit();
		SlicesActivity activity = ZipperTest.startReturning();
		XMLsHelper prefs = XMLsHelper.getInstance(activity);
		prompt().findViewById(R.id.buttonLater).performClick();
		assertNull(prompt());
		// Later resets the count to 0, so five more launches are needed before the next prompt.
		assertEquals(0, prefs.getLaunchCount());

		launch(activity, 3, 2 * DAY); // 4th launch
		assertNull(prompt());
		// DAY / 2 is 12 hours: the count reaches five, but a full day has not passed since the
		// first launch.
		launch(activity, 4, DAY / 2); // 5th launch, within the first day
		assertNull(prompt());

		launch(activity, 4, 2 * DAY);
		while (shadowOf(activity).getNextStartedActivity() != null);
		prompt().findViewById(R.id.buttonRate).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(activity.getString(R.string.rateLink), market.getDataString());
		assertTrue(prefs.dontShowRater());
		launch(activity, 9, 2 * DAY);
		assertNull(prompt());
		// The count stays at 9: once dontShowRater is set, app_launched stops counting launches.
		assertEquals(9, prefs.getLaunchCount()); // no longer counted

		prefs.setDontShowRater(false);
		launch(activity, 4, 2 * DAY);
		prompt().findViewById(R.id.buttonNever).performClick();
		assertNull(prompt());
		assertTrue(prefs.dontShowRater());
		// Never starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
