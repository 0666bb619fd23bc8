/*
 * Checks that a returning user's slices screen schedules a wakeup alarm about standby_time ms
 * ahead. Firing that alarm must start StandbyActivity showing the standby message, and a tap on
 * that screen must finish it. The alarm is read from the shadow AlarmManager and fired by hand,
 * because no real time passes in the test.
 */
package com.ixvonix.slices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The inactivity alarm opens the standby screen; a tap closes it. */
@RunWith(RobolectricTestRunner.class)
public class StandbyTest {

	@Test
	public void inactivityAlarmOpensStandbyAndATapClosesIt() throws Exception {
		SlicesActivity slices = ZipperTest.startReturning();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) slices.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The alarm was set before this clock read, so the gap is at most standby_time; the 5000
		// ms slack covers time spent starting the activity. For example, a standby_time of 60000
		// accepts any wait in (55000, 60000].
		long wait = alarm.triggerAtTime - System.currentTimeMillis();
		int standby = slices.getResources().getInteger(R.integer.standby_time);
		assertTrue(wait > standby - 5000 && wait <= standby);

		alarm.operation.send();
		Intent started = shadowOf(slices.getApplication()).getNextStartedActivity();
		assertEquals(StandbyActivity.class.getName(), started.getComponent().getClassName());
		// The captured intent is built into a full activity so its layout and click handling exist
		// before the tap below.
		StandbyActivity standbyScreen = Robolectric.buildActivity(StandbyActivity.class, started).setup().get();
		assertEquals(slices.getString(R.string.standby_message),
				((TextView) standbyScreen.findViewById(R.id.TextViewStandBy)).getText().toString());
		((ViewGroup) standbyScreen.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertTrue(standbyScreen.isFinishing());
	}
}
