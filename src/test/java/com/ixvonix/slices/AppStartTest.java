/*
 * Drives the app's launch under Robolectric so other tests can reuse it. reset clears static
 * fields that would otherwise carry state from one test into the next. session seeds a session
 * folder, its database rows and the XML settings. start calls reset first, launches
 * SlicesActivity, grants whatever permissions it asked for and feeds the preview's surface
 * callbacks. The tests here cover re-asking for denied permissions, the analytics opt-out and the
 * first screen, which is also rendered to a PNG.
 */
package com.ixvonix.slices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ixvonix.slices.utils.AppAnalyticsController;
import com.ixvonix.slices.utils.DatabaseHelper;
import com.ixvonix.slices.utils.PicturePathProvider;
import com.ixvonix.slices.utils.XMLsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The app's start as a phone runs it: Robolectric creates the Application and the launcher
 * SlicesActivity; the user grants what it asks for, the device reports free storage and the
 * preview surface (PreviewSurface, set for every test in robolectric.properties) and its size.
 * `mvn test -Dtest=AppStartTest` writes the screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

	/** The device's part: the preview has a surface, so surfaceChanged sizes and starts the preview. */
	@Implements(SurfaceView.class)
	public static class PreviewSurface extends ShadowSurfaceView {
		/**
		 * One holder per shadowed SurfaceView, so getHolder and getFakeSurfaceHolder return the
		 * same object; start depends on this, because the app adds callbacks through getHolder and
		 * start reads them back through the shadow.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return new Surface();
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			return holder;
		}
	}

	/** The app's singletons outlive Robolectric's per-test Application: drop them. */
	public static void reset() {
		// Each pair is a class name relative to com.ixvonix.slices and the name of a static field
		// in it; a renamed class or field makes forName or getDeclaredField throw, which ends as
		// an AssertionError instead of a value silently kept.
		String[][] singletons = { { "utils.XMLsHelper", "INSTANCE" }, { "tutorial.TutorialHelper", "INSTANCE" },
				{ "SlicesActivity", "mCamera" }, { "cloud.aws.PropertyLoader", "INSTANCE" }, { "utils.AppRater", "mRateDialog" }, { "utils.EulaHelper", "eulaDialog" } };
		try {
			for (String[] singleton : singletons) {
				// getDeclaredField finds fields of that exact class, including private ones, but
				// not fields inherited from superclasses.
				java.lang.reflect.Field field = Class.forName("com.ixvonix.slices." + singleton[0]).getDeclaredField(singleton[1]);
				field.setAccessible(true);
				// setAccessible allows writing a private field; set with a null target writes the
				// static, leaving it null as in a fresh process.
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A session folder with its pictures (IMG_0.jpg, IMG_1.jpg, ...) and rows, as taking pictures
	 * leaves it; it becomes the last session.
	 */
	public static File session(String name, float[] lines, byte[]... pictures) throws IOException {
		// The folder path comes from the app's own provider, so the session lands where the app
		// looks for it.
		File folder = PicturePathProvider.getInstance().getSessionFileWithName(name);
		// The result of mkdirs is ignored, so a session name that was already used reuses its
		// existing folder.
		folder.mkdirs();
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// The session row is added first; each photo row that follows names the same folder path.
		db.addSession(folder.getPath(), lines);
		for (int i = 0; i < pictures.length; i++) {
			// Pictures are named by their index, e.g. the third byte array becomes IMG_2.jpg;
			// BrowseTest's grid checks rely on this naming.
			String picture = "IMG_" + i + ".jpg";
			Files.write(new File(folder, picture).toPath(), pictures[i]);
			db.addPhotoInfo(picture, folder.getPath());
		}
		// getInstance is called here instead of being kept, because reset may have cleared the
		// singleton since the last call.
		XMLsHelper.getInstance(RuntimeEnvironment.getApplication()).updateXML(name, lines);
		return folder;
	}

	public static SlicesActivity start() {
		reset();
		// Storage is reported as mounted, with StatFs figures for its root of 1000000 blocks,
		// 500000 free and 500000 available, so the launch's storage checks see free space.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		// setup runs create, start, postCreate, resume and visible, so the activity is on screen
		// and may already have asked for permissions.
		ActivityController<SlicesActivity> controller = Robolectric.buildActivity(SlicesActivity.class).setup();
		SlicesActivity activity = controller.get();
		// Null when the activity requested nothing; then the grant step is skipped.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			// Granting in the shadow application first makes later permission checks agree with
			// the result delivered below.
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
			// One result per requested permission, all granted, matching the array lengths Android
			// delivers.
			int[] granted = new int[request.requestedPermissions.length];
			java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		}
		// Runs the tasks that the grant posted to the main looper before the layout is inspected.
		ShadowLooper.idleMainLooper();
		ViewGroup holder = (ViewGroup) activity.findViewById(R.id.RelativeLayoutTakePicture);
		// The preview is looked for as the first child of the take-picture layout; if it is absent
		// or not a SurfaceView, the surface step is skipped and the activity is returned as it is.
		if (holder != null && holder.getChildAt(0) instanceof SurfaceView) {
			SurfaceView preview = (SurfaceView) holder.getChildAt(0);
			SurfaceHolder surface = preview.getHolder();
			// Each registered callback gets surfaceCreated and then surfaceChanged, the order the
			// platform uses.
			for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(surface);
				// The format argument is 0, and the size is the view's current laid-out width and
				// height.
				callback.surfaceChanged(surface, 0, preview.getWidth(), preview.getHeight());
			}
			// Lets the work posted by the callbacks run before the activity is returned.
			ShadowLooper.idleMainLooper();
		}
		return activity;
	}

	/** The user's answer to the permission prompt, handed over as Android does once the prompt has closed. */
	static void answer(SlicesActivity activity, ShadowActivity.PermissionsRequest request, int[] results) {
		// Android's Activity keeps this flag while a request is open and answers further requests
		// at once with empty arrays; clearing it lets the answer below ask again.
		org.robolectric.util.ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	@Test
	public void deniedPermissionsAreAskedAgainUnlessTheUserSaidNever() {
		// The raw build is used instead of start, which would grant everything; only the prompt is
		// under test.
		reset();
		ActivityController<SlicesActivity> controller = Robolectric.buildActivity(SlicesActivity.class).setup();
		SlicesActivity activity = controller.get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Every permission is denied, one entry per requested permission.
		int[] denied = new int[request.requestedPermissions.length];
		java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		for (String permission : request.requestedPermissions) {
			// A rationale for each permission means the user only declined, so the activity is
			// expected to ask again.
			shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		}
		answer(activity, request, denied);
		ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
		// A different request object shows that a new prompt was issued.
		assertNotSame(request, again);
		// the screen resumes while that prompt is pending: Android answers its request at once,
		// with empty arrays, and that answer asks no more
		controller.pause().resume();
		// Takes whichever request is latest after the resume; the last step answers it.
		again = shadowOf(activity).getLastRequestedPermission();
		// "don't ask again": Android refuses at once, so asking again would loop
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[0], false);
		answer(activity, again, denied);
		// The same object is still the latest: a refusal with no rationale left started no new
		// prompt.
		assertSame(again, shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void trackingOptOutAppliesAfterAGarbageCollection() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		try {
			// The collection runs before the preference is written, the condition the test's name
			// describes.
			System.gc();
			// commit writes synchronously, so the preference is stored before the hit is sent.
			android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("trackingPreference", true).commit();
			AppAnalyticsController.getGaTracker().send(MapBuilder.createAppView().build());
			// No last hit means the send was dropped for a user who opted out.
			assertNull(AppAnalyticsController.getGaTracker().getLastHit());
		} finally {
			// The opt-out is undone in finally, even when the assertion fails, because the
			// GoogleAnalytics instance outlives this test.
			com.google.android.gms.analytics.GoogleAnalytics.getInstance(app).setAppOptOut(false);
		}
	}

	@Test
	public void startShowsTakePictureScreen() throws Exception {
		SlicesActivity activity = start();
		View root = activity.getWindow().getDecorView();
		for (int id : new int[] { R.id.imageView_take_picture, R.id.imageView_new_session, R.id.imageView_load_session }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertTrue(activity.findViewById(R.id.RelativeLayoutTakePicture) != null);
		// The bitmap takes the decor view's laid-out size; native graphics mode makes draw produce
		// real pixels.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The path is relative, so the PNG lands in target under the directory the tests run from.
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}
}
