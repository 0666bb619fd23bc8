/*
 * Walks a first-time user through the tutorial, using native graphics and a camera shadow that
 * delivers a JPEG. After the EULA's demo choice only taking a picture is enabled, and keeping the
 * picture enables the zipper. Opening the zipper leads to the browse tab, where swipes through the
 * bottom, middle and top galleries end the demo. Each step asserts which controls are enabled, so
 * the actions must happen in this order; swipe is the shared helper for the gallery steps.
 */
package com.ixvonix.slices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixvonix.slices.utils.XMLsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/** The first-use tutorial, step by step as the user moves on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { SlicesTest.JpegCamera.class })
public class TutorialTest {

	// Moves the given gallery one page on and lets queued main-thread work run. It then checks
	// that the next hint shows (0 means none) and that this gallery's own hint is gone. The id
	// maps as gallery_bottom to swipeViewBottom, gallery_middle to swipeViewMiddle and any other
	// id to swipeViewTop.
	static void swipe(BrowseActivity browse, int pager, int nextHint) {
		ViewPager view = browse.findViewById(pager);
		assertTrue(view.isEnabled());
		view.setCurrentItem(view.getCurrentItem() + 1);
		// Visibility is only checked after the looper runs the work posted by the page change.
		ShadowLooper.idleMainLooper();
		if (nextHint != 0) {
			assertEquals(View.VISIBLE, browse.findViewById(nextHint).getVisibility());
		}
		assertEquals(View.GONE, browse.findViewById(pager == R.id.gallery_bottom ? R.id.swipeViewBottom
				: pager == R.id.gallery_middle ? R.id.swipeViewMiddle : R.id.swipeViewTop).getVisibility());
	}

	@Test
	public void firstUseStepsFollowTheUsersActions() throws Exception {
		SlicesActivity slices = AppStartTest.start();
		View take = slices.findViewById(R.id.imageView_take_picture);
		View zipper = slices.findViewById(R.id.imageViewZipper);
		assertTrue(take.isEnabled());
		assertFalse(zipper.isEnabled());
		assertFalse(slices.findViewById(R.id.imageView_new_session).isEnabled());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // EULA: demo session

		take.performClick(); // the camera delivers a JPEG (SlicesTest.JpegCamera)
		ShadowLooper.idleMainLooper();
		// While the tutorial waits for the picture to be kept, cancelling is not allowed.
		assertFalse(slices.findViewById(R.id.imageView_cancel_picture).isEnabled());
		assertFalse(zipper.isEnabled());

		slices.findViewById(R.id.imageView_keep_picture).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(zipper.isEnabled());
		assertFalse(take.isEnabled());

		// A fast right-to-left drag opens the zipper; during the tutorial this disables the zipper
		// itself and the settings tab.
		ZipperTest.drag(zipper, 300, 100, 2, 10);
		assertFalse(zipper.isEnabled());
		assertFalse(slices.findViewById(R.id.imageView_tab_settings).isEnabled());
		while (shadowOf(slices).getNextStartedActivity() != null);
		slices.findViewById(R.id.imageView_tab_browse).performClick();
		// The loop above drained earlier starts, so this read returns the intent from the browse
		// tab.
		Intent toBrowse = shadowOf(slices).getNextStartedActivity();
		// Runs onPause as leaving the screen would; the zipper must still be open after it.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(slices);
		assertTrue(slices.isZipperOpened());

		// BrowseActivity is built from the captured intent rather than a blank one.
		BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, toBrowse).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, browse.findViewById(R.id.swipeViewBottom).getVisibility());
		// The top gallery stays locked until the two below it have been swiped.
		assertFalse(browse.findViewById(R.id.gallery_top).isEnabled());
		swipe(browse, R.id.gallery_bottom, R.id.swipeViewMiddle);
		swipe(browse, R.id.gallery_middle, R.id.swipeViewTop);
		// 0 because the last swipe has no further hint to show.
		swipe(browse, R.id.gallery_top, 0);
		assertEquals(browse.getString(R.string.demo_finished), ShadowToast.getTextOfLatestToast());
		// Finishing the demo clears the stored first-use flag, and saving becomes enabled.
		assertFalse(XMLsHelper.getInstance(browse).getFirstUseFlag());
		assertTrue(browse.findViewById(R.id.imageView_save).isEnabled());
	}
}
