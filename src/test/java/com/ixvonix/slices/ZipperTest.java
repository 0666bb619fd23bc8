/*
 * Drives the zipper menu of a returning user's slices screen. Flings and the menu key open and
 * close it, and a slow drag closes it by distance. Its browse and settings tabs start
 * BrowseActivity or SelectActivity with FLAG_ACTIVITY_CLEAR_TOP, while the current screen's tab
 * only closes the menu. removeAllViewsExceptZipper must leave the zipper's three views, and the
 * help button shows a screen image or, with the menu open, the menu image. startReturning, drag
 * and help are shared helpers that StandbyTest and TutorialTest also call; drag idles the main
 * looper so gesture handling finishes before callers assert.
 */
package com.ixvonix.slices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The zipper menu, its tabs and the help dialog. */
@RunWith(RobolectricTestRunner.class)
public class ZipperTest {

	/** A returning user: EULA accepted, tutorial done. */
	static SlicesActivity startReturning() {
		// The preferences are written before the activity starts, so it comes up with no EULA
		// dialog and no tutorial; commit is synchronous, so the values are stored before start
		// runs.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
				.putBoolean("first_use", false).putBoolean("accepted_eula", true).commit();
		return AppStartTest.start();
	}

	/** A finger drag along x in the given number of moves, each stepMs apart. */
	static void drag(View v, float fromX, float toX, int steps, long stepMs) {
		// All events share one down time t and advance by stepMs, which sets the speed the gesture
		// detector measures. For example, 300 to 100 in 2 steps of 10 ms gives moves at x=200
		// (t+10) and x=100 (t+20).
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		for (int i = 1; i <= steps; i++) {
			// The interpolation is float arithmetic, so 300 to 200 in 5 steps gives moves at 280,
			// 260, 240, 220 and 200, and the last move lands on toX.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * stepMs, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / steps, 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * stepMs, MotionEvent.ACTION_UP, toX, 10, 0));
		// Runs one second of queued looper work so anything posted by the gesture completes before
		// the caller asserts.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	/**
	 * Returns the resource id the dialog's image drawable was created from, read through the
	 * Robolectric drawable shadow, so tests compare ids instead of pixels.
	 */
	static int helpImage(Dialog dialog) {
		return shadowOf(((ImageView) dialog.findViewById(R.id.imageViewHelp)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void flingAndMenuKeyToggleTheMenuWhoseTabsOpenTheScreens() {
		SlicesActivity activity = startReturning();
		View zipper = activity.findViewById(R.id.imageViewZipper);
		View buttons = activity.findViewById(R.id.linearLayoutButtons);

		drag(zipper, 300, 100, 2, 10); // right-to-left fling
		assertTrue(activity.isZipperOpened());
		assertEquals(View.VISIBLE, buttons.getVisibility());
		drag(zipper, 100, 300, 2, 10); // any other fling closes
		assertFalse(activity.isZipperOpened());
		assertEquals(View.GONE, buttons.getVisibility());

		// The menu key opens the zipper just as a fling does.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(activity.isZipperOpened());
		while (shadowOf(activity).getNextStartedActivity() != null);
		// the current screen's tab only closes the menu
		activity.findViewById(R.id.imageView_tab_take_picture).performClick();
		assertFalse(activity.isZipperOpened());
		// Earlier starts were drained above, so null here means this tab started nothing.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		// tabs and screens are parallel arrays: tabs[i] must start screens[i].
		int[] tabs = { R.id.imageView_tab_browse, R.id.imageView_tab_settings };
		Class<?>[] screens = { BrowseActivity.class, SelectActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			// Each pass reopens the menu with the menu key and idles the looper before clicking
			// the tab.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			ShadowLooper.idleMainLooper();
			activity.findViewById(tabs[i]).performClick();
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// Also requires FLAG_ACTIVITY_CLEAR_TOP, with which Android reuses an existing
			// instance of that screen and drops those above it rather than stacking a new one.
			assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		}
	}

	@Test
	public void slowDragOnTheOpenZipperClosesIt() {
		SlicesActivity activity = startReturning();
		// The zipper is opened first, because this test is about closing an open zipper with a
		// slow drag.
		drag(activity.findViewById(R.id.imageViewZipper), 300, 100, 2, 10);
		assertTrue(activity.isZipperOpened());
		// 100 px in five 20 px moves, too slow for a fling: the scroll distance closes it
		drag(activity.findViewById(R.id.imageViewZipper), 300, 200, 5, 500);
		assertFalse(activity.isZipperOpened());
	}

	@Test
	public void removingTheScreensViewsKeepsOnlyTheZipper() {
		SlicesActivity activity = startReturning();
		ViewGroup zipper = activity.findViewById(R.id.relativeLayoutZipper);
		// Two extra children are put at the front so removeAllViewsExceptZipper has views to
		// remove.
		zipper.addView(new View(activity), 0);
		zipper.addView(new View(activity), 0);
		activity.removeAllViewsExceptZipper();
		// Three children must remain: the zipper image, its tall variant and the button row, in
		// any order.
		assertEquals(3, zipper.getChildCount());
		for (int i = 0; i < 3; i++) {
			int id = zipper.getChildAt(i).getId();
			assertTrue(id == R.id.imageViewZipper || id == R.id.imageViewZipperTall || id == R.id.linearLayoutButtons);
		}
	}

	/** Taps the help button; Robolectric's showDialog calls only onCreateDialog(int), so Android's call is played. */
	static Dialog help(ZipperActivity activity) {
		// The click ends in showDialog, which the shadow records by id.
		activity.findViewById(ZipperActivity.HELP_BUTTON_ID).performClick();
		assertEquals((Integer) ZipperActivity.HELP_DIALOG, shadowOf(activity).getLastShownDialogId());
		// The dialog this call builds becomes the latest dialog, and it is already showing.
		activity.onCreateDialog(ZipperActivity.HELP_DIALOG, null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void helpButtonShowsTheScreensHelpOrTheMenusWhenOpen() {
		SlicesActivity activity = startReturning();
		Dialog help = help(activity);
		assertTrue(help.isShowing());
		// With the menu closed, the slices screen's help shows the take-photo image.
		assertEquals(R.drawable.help_take_photo, helpImage(help));
		help.findViewById(R.id.imageViewCloseHelp).performClick();
		assertFalse(help.isShowing());

		// With the menu open, a fresh help() call must show the menu image instead.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(R.drawable.help_menu, helpImage(help(activity)));
	}
}
