/*
 * Tests SlicesActivity, the take-picture screen, with Camera replaced by the JpegCamera shadow.
 * Each takePicture hands the app a real red JPEG, and NoCamera makes open fail. setUp makes paused
 * AsyncTasks run inline on the calling thread, and helpers idle the main looper, so each action
 * has finished before the next assertion. Tests follow the EULA, session naming, dragging slice
 * lines, keeping or cancelling pictures, a full disk, and the free limits with their upgrade
 * purchase. tearDown clears the test paid SKU.
 */
package com.ixvonix.slices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.google.android.gms.ads.AdView;
import com.ixvonix.slices.utils.AppAnalyticsController;
import com.ixvonix.slices.utils.DefaultValues;
import com.ixvonix.slices.utils.EulaHelper;
import com.ixvonix.slices.utils.PicturePathProvider;
import com.ixvonix.slices.utils.XMLsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import com.ixvonix.slices.views.SliceLinesView;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Take-picture screen: EULA, new session, slice lines, take picture, free limits and upgrade. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { SlicesTest.JpegCamera.class })
public class SlicesTest {

	/** The device's part: the camera hands the JPEG callback a real JPEG of a red frame. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * The camera that took the most recent picture, kept so tests can check its preview state.
		 */
		static Camera last;
		@RealObject
		Camera camera;

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// A 48 × 64 frame filled with red is compressed as JPEG at quality 90 and given
			// straight to the JPEG callback. The shutter and raw callbacks are never called.
			Bitmap frame = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.RED);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			last = camera;
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}

	/** The device's part when no camera can be had (none, or another app holds it): open() fails. */
	@Implements(Camera.class)
	public static class NoCamera extends JpegCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Before
	public void setUp() {
		EulaHelper.close();
		// Runs each AsyncTask's work at once on the calling thread, so a picture's save is done
		// when the test checks it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		IabHelper.setTestPaidSku(null);
	}

	private static void acceptEulaBefore() {
		// Stores the acceptance before the activity starts, so startup skips the EULA dialog.
		RuntimeEnvironment.getApplication().getSharedPreferences(XMLsHelper.SETTINGS_FILE_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(XMLsHelper.ACCEPTED_EULA, true).commit();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Dialog nameDialog(SlicesActivity activity) {
		// Throws if no fragment has that tag, so a missing name dialog fails the test.
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SessionNameDialogFragment")).getDialog();
	}

	/** Types the name into the open name dialog and presses save; returns the name field. */
	private static EditText enterName(SlicesActivity activity, String name) {
		Dialog dialog = nameDialog(activity);
		EditText field = (EditText) dialog.findViewById(R.id.editTextSession);
		field.setText(name);
		dialog.findViewById(R.id.buttonSaveSession).performClick();
		// Runs the work queued by save, so errors or the dialog's dismissal are in place on
		// return.
		idle();
		return field;
	}

	/** Presses take picture; the camera answers with its JPEG; returns the confirm screen, if one shows. */
	private static View takePicture(SlicesActivity activity) {
		activity.findViewById(R.id.imageView_take_picture).performClick();
		idle();
		// Null when no confirm screen shows, as when a limit is reached or storage is full.
		return activity.findViewById(R.id.confirmPictureRelativeLayout);
	}

	private static void keep(SlicesActivity activity) {
		takePicture(activity).findViewById(R.id.imageView_keep_picture).performClick();
		idle();
	}

	/** Long press at fromY, then drag to toY and release. */
	private static void drag(View view, float fromY, float toY) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		// Advances the main looper's clock 50 ms past the long-press timeout, so the long press
		// fires before the move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, toY, 0));
		idle();
	}

	private static boolean hasAdView(View view) {
		// The container with id includeAdViewTop counts as well as an AdView itself.
		if (view instanceof AdView || view.getId() == R.id.includeAdViewTop)
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (hasAdView(((ViewGroup) view).getChildAt(i)))
					return true;
		return false;
	}

	@Test
	public void eulaDeclineSendsBackAndAsksAgainAcceptStartsDemoSession() {
		SlicesActivity first = AppStartTest.start();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		// Here the positive button declines.
		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // decline
		idle();
		// Declining moves the task to the back and stores no acceptance, so the next start asks
		// again.
		assertTrue(shadowOf(first).isTaskMovedToBack());
		assertFalse(EulaHelper.hasAcceptedEula(first));

		SlicesActivity activity = AppStartTest.start();
		eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // accept
		idle();
		assertTrue(EulaHelper.hasAcceptedEula(activity));
		File demo = PicturePathProvider.getInstance().getSessionFileWithName(activity.getString(R.string.demoSession_name));
		assertEquals(demo, activity.mSession);
		assertEquals(demo.getName(), ((TextView) activity.findViewById(R.id.textNameSession)).getText().toString());
		List<String> photos = activity.getDBHelper().getPhotosPathBySession(demo.getPath());
		// Each of the demo session's three pictures must decode as a bitmap.
		assertEquals(3, photos.size());
		for (String photo : photos)
			assertNotNull(photo, BitmapFactory.decodeFile(photo));
		assertFalse(activity.mLinesView.isLineMovingEnabled());
	}

	@Test
	public void newSessionNameRulesAndTrackerHit() {
		acceptEulaBefore();
		SlicesActivity activity = AppStartTest.start();
		activity.findViewById(R.id.imageView_new_session).performClick();
		Map<String, String> hit = AppAnalyticsController.getGaTracker().getLastHit();
		assertEquals("SlicesActivity_Screen", hit.get("&ec"));
		assertEquals("touch", hit.get("&ea"));
		assertEquals("newSessionButton", hit.get("&el"));

		Dialog dialog = nameDialog(activity);
		View save = dialog.findViewById(R.id.buttonSaveSession);
		// Save stays disabled while the field is empty.
		assertFalse(save.isEnabled());
		EditText field = enterName(activity, "a/b");
		assertEquals(activity.getString(R.string.invalid_character), field.getError());
		assertTrue(save.isEnabled());
		// A name of only spaces gets the same invalid-character error.
		field = enterName(activity, "   ");
		assertEquals(activity.getString(R.string.invalid_character), field.getError());
		assertTrue(dialog.isShowing());
		PicturePathProvider.getInstance().getSessionFileWithName("Beach").mkdirs();
		// "beach" clashes with the existing folder "Beach", so the duplicate check ignores case;
		// no session is set.
		field = enterName(activity, "beach");
		assertEquals(activity.getString(R.string.duplicated_names_error), field.getError());
		assertTrue(dialog.isShowing());
		assertNull(activity.mSession);

		enterName(activity, "Beach day");
		assertFalse(dialog.isShowing());
		assertEquals(PicturePathProvider.getInstance().getSessionFileWithName("Beach day"), activity.mSession);
		assertEquals("Beach day", ((TextView) activity.findViewById(R.id.textNameSession)).getText().toString());
		// A new session starts with the default line positions, and its lines can be moved.
		assertArrayEquals(DefaultValues.getInstance().getSliceLinesPosition(activity), activity.mLinesView.getLinesPosition(), 0);
		assertTrue(activity.mLinesView.isLineMovingEnabled());
	}

	@Test
	@Config(shadows = { NoCamera.class })
	public void withoutCameraNamingASessionSetsIt() {
		acceptEulaBefore();
		SlicesActivity activity = AppStartTest.start();
		assertEquals(activity.getString(R.string.camera_not_available),
				((TextView) activity.findViewById(R.id.noPicturesText)).getText().toString());
		Dialog dialog = nameDialog(activity);
		enterName(activity, "NoCam");
		assertFalse(dialog.isShowing());
		assertEquals(PicturePathProvider.getInstance().getSessionFileWithName("NoCam"), activity.mSession);
		assertEquals("NoCam", activity.mTextSessionName.getText().toString());
	}

	@Test
	public void sliceLinesMoveWithinLimitsAndLockAfterFirstPicture() {
		acceptEulaBefore();
		SlicesActivity activity = AppStartTest.start();
		enterName(activity, "Trip");
		SliceLinesView lines = activity.mLinesView;
		float[] y = lines.getLinesPosition().clone();
		int gap = activity.getResources().getInteger(R.integer.limit_between_lines);
		// The top limit is the preview height times the configured percentage over 100. For
		// example, a height of 1000 at 10 percent gives 100.
		float top = XMLsHelper.getInstance(activity).loadPicPreviewHeight()
				* activity.getResources().getInteger(R.integer.slice_lines_1_top_limit_percentage) / 100;
		drag(lines, y[0], y[0] + 30);
		drag(lines, y[1], y[1] + 40);
		assertArrayEquals(new float[] { y[0] + 30, y[1] + 40 }, lines.getLinesPosition(), 0);
		// Each of these three moves is refused, so both lines stay where the first drags left
		// them.
		drag(lines, y[0] + 30, top - 1); // above the top limit
		drag(lines, y[0] + 30, y[1] + 40 - gap + 1); // too close to the other line
		drag(lines, y[1] + 40, y[0] + 10); // across the other line
		assertArrayEquals(new float[] { y[0] + 30, y[1] + 40 }, lines.getLinesPosition(), 0);
		drag(lines, y[0] + 30, y[0] + 60);
		assertEquals(y[0] + 60, lines.getLinesPosition()[0], 0);

		// Keeping the first picture locks the lines and stores their positions with the session.
		keep(activity);
		assertFalse(lines.isLineMovingEnabled());
		drag(lines, y[0] + 60, y[0] + 90);
		assertEquals(y[0] + 60, lines.getLinesPosition()[0], 0);
		float[] stored = activity.getDBHelper().getSessionLines(activity.mSession.getPath());
		assertArrayEquals(new float[] { y[0] + 60, y[1] + 40 }, stored, 0.01f);
	}

	@Test
	public void takePictureKeepWritesPictureCancelRestartsPreview() {
		acceptEulaBefore();
		SlicesActivity activity = AppStartTest.start();
		enterName(activity, "Trip");
		View confirm = takePicture(activity);
		assertNotNull(confirm);
		// The preview stops while the confirm screen shows and restarts after keep or cancel.
		assertFalse(shadowOf(JpegCamera.last).isPreviewing());
		confirm.findViewById(R.id.imageView_keep_picture).performClick();
		idle();
		assertNull(activity.findViewById(R.id.confirmPictureRelativeLayout));
		assertTrue(shadowOf(JpegCamera.last).isPreviewing());
		File session = PicturePathProvider.getInstance().getSessionFileWithName("Trip");
		List<String> photos = activity.getDBHelper().getPhotosPathBySession(session.getPath());
		assertEquals(1, photos.size());
		assertEquals(session.getPath(), new File(photos.get(0)).getParent());
		Bitmap saved = BitmapFactory.decodeFile(photos.get(0));
		int pixel = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
		// JPEG compression changes colours slightly, so only a clearly red centre pixel is
		// required.
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
		List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
		// The last broadcast asks the media scanner to scan the saved file.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(new File(photos.get(0)).getAbsolutePath(), scan.getData().getPath());

		confirm = takePicture(activity);
		assertFalse(shadowOf(JpegCamera.last).isPreviewing());
		confirm.findViewById(R.id.imageView_cancel_picture).performClick();
		idle();
		assertNull(activity.findViewById(R.id.confirmPictureRelativeLayout));
		assertTrue(shadowOf(JpegCamera.last).isPreviewing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView_take_picture).getVisibility());
		// Cancel stores nothing, so the count stays at 1.
		assertEquals(1, activity.getDBHelper().getNumberOfPicturesInSession(session.getPath()));

		// the pictures' storage is full, whatever the system partition has
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 1000000, 500000, 500000);
		assertNull(takePicture(activity));
		assertEquals(activity.getString(R.string.not_enough_free_space), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void freeLimitsShowUpgradeDialogAndOnlyPaidUpgradeLiftsThem() {
		acceptEulaBefore();
		SlicesActivity activity = AppStartTest.start();
		enterName(activity, "Trip");
		// The confirm screen of a free user contains an ad.
		assertTrue(hasAdView(takePicture(activity)));
		activity.findViewById(R.id.imageView_keep_picture).performClick();
		idle();
		// Starts at 1 because one picture was already kept, so the session reaches
		// max_number_pictures.
		for (int i = 1; i < activity.getResources().getInteger(R.integer.max_number_pictures); i++)
			keep(activity);

		assertNull(takePicture(activity));
		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertTrue(upgrade.isShowing());
		// Without a paid SKU the purchase leaves the user free, and the limit still blocks the
		// next picture.
		upgrade.findViewById(R.id.upgradeButton).performClick(); // the store answers unpaid
		idle();
		assertFalse(XMLsHelper.getInstance(activity).isPremiumUser());
		assertNull(takePicture(activity));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.continueButton).performClick();

		float[] lines = activity.mLinesView.getLinesPosition();
		// Adds sessions until their number reaches max_number_sesions; after that, new session
		// shows the upgrade dialog instead of the name dialog.
		for (int i = activity.getDBHelper().getNumberOfSessions(); i < activity.getResources().getInteger(R.integer.max_number_sesions); i++)
			activity.getDBHelper().addSession(PicturePathProvider.getInstance().getSessionFileWithName("S" + i).getPath(), lines);
		activity.findViewById(R.id.imageView_new_session).performClick();
		idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("SessionNameDialogFragment"));
		upgrade = ShadowDialog.getLatestDialog();
		assertTrue(upgrade.isShowing());

		// With the premium SKU, the purchase succeeds. Pictures are allowed again, no ad is left
		// anywhere in the window, and new session opens the name dialog.
		IabHelper.setTestPaidSku(activity.getString(R.string.premium_sku));
		upgrade.findViewById(R.id.upgradeButton).performClick();
		idle();
		assertTrue(XMLsHelper.getInstance(activity).isPremiumUser());
		assertEquals(activity.getString(R.string.iab_success), ShadowToast.getTextOfLatestToast());
		View confirm = takePicture(activity);
		assertNotNull(confirm);
		assertFalse(hasAdView(activity.getWindow().getDecorView()));
		confirm.findViewById(R.id.imageView_cancel_picture).performClick();
		idle();
		activity.findViewById(R.id.imageView_new_session).performClick();
		idle();
		assertTrue(nameDialog(activity).isShowing());
	}
}
