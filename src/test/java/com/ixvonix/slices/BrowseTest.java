/*
 * Exercises the browsing screens end to end on generated pictures. setUp launches the app through
 * AppStartTest with the EULA accepted and first use off, then derives the slice edges from the
 * app's default lines and the preview size. painted and jpeg build pictures whose three bands fill
 * exactly those edges, and AppStartTest.session registers them, so a test can check that each
 * pager shows its band's colour at the expected height. shown and slice poll the main looper until
 * no page is still loading, and open goes through the grid to the photo screen.
 */
package com.ixvonix.slices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvonix.slices.utils.DatabaseHelper;
import com.ixvonix.slices.utils.DefaultValues;
import com.ixvonix.slices.utils.XMLsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Browse, the session chooser, the grid and photo screens, on sessions of JPEGs
 * painted in a colour band per slice and registered in the database as the app registers them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseTest {
	/**
	 * Two three-band colour sets, top to bottom; one distinct colour per slice lets a single pixel
	 * tell which picture and which slice a pager shows.
	 */
	static final int[] A = { Color.RED, Color.GREEN, Color.BLUE }, B = { Color.YELLOW, Color.CYAN, Color.MAGENTA };
	/**
	 * PAGERS and VIEWS match by index, one slice each: 0 top, 1 middle, 2 bottom.
	 */
	static final int[] PAGERS = { R.id.gallery_top, R.id.gallery_middle, R.id.gallery_bottom };
	static final int[] VIEWS = { R.id.imageViewTop, R.id.imageViewMiddle, R.id.imageViewBottom };
	SlicesActivity slices;
	float[] lines;
	/** Bottom edge of each slice on the screen: the session's lines as Browse draws them, and the preview height. */
	float[] edges;
	int width, height;

	@Before
	public void setUp() {
		AppStartTest.reset();
		// Both flags are written before start, so the launch reads them.
		XMLsHelper.getInstance(RuntimeEnvironment.getApplication()).setEula(true);
		XMLsHelper.getInstance(RuntimeEnvironment.getApplication()).setFirstUseFlag(false);
		slices = AppStartTest.start();
		// The preview surface's size as the start reported it.
		width = XMLsHelper.getInstance(slices).loadPicPreviewWidth();
		height = XMLsHelper.getInstance(slices).loadPicPreviewHeight();
		lines = DefaultValues.getInstance().getSliceLinesPosition(slices);
		float error = DefaultValues.getInstance().getLinesError();
		edges = new float[] { lines[0] + error, lines[1] + error, height };
	}

	Bitmap painted(int[] bands) {
		// Preview-sized, so slices cut at the edges have the heights the app cuts.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		for (int i = 0; i < 3; i++) {
			paint.setColor(bands[i]);
			// Band i runs from the previous edge, or 0 for the top, down to its own edge; every
			// new Canvas draws on the same bitmap.
			new Canvas(bitmap).drawRect(0, i == 0 ? 0 : edges[i - 1], width, edges[i], paint);
		}
		return bitmap;
	}

	byte[] jpeg(int[] bands) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps JPEG colour drift small, though assertColour still allows a tolerance.
		painted(bands).compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/** Browse as the zipper's browse tab starts it. */
	BrowseActivity browse() {
		slices.findViewById(R.id.imageView_tab_browse).performClick();
		Intent intent = shadowOf(slices).getNextStartedActivity();
		// Checking the target class before building it catches a tab that opens another screen;
		// the new activity gets the exact intent, extras included.
		assertEquals(BrowseActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
	}

	/** Turns the pager to the given picture as a swipe does, and lets the page settle. */
	static void swipe(Activity browse, int pager, int picture) {
		((ViewPager) browse.findViewById(pager)).setCurrentItem(picture);
		// Advancing the main looper by a second lets the pager's scroll animation and its posted
		// tasks finish.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	static void idle() throws InterruptedException {
		// A short real sleep gives background loads time to finish before their posted results run
		// on the main looper.
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The fragment view that the pager of the slice shows now, once every page's load has ended. */
	static View shown(Activity browse, int slice) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about ten seconds of sleeping in all, before giving up.
		for (int wait = 0; wait < 500; wait++, idle()) {
			boolean loading = false;
			for (int p = 0; p < 3; p++) {
				ViewGroup pages = (ViewGroup) browse.findViewById(PAGERS[p]);
				for (int i = 0; i < pages.getChildCount(); i++) {
					View page = pages.getChildAt(i);
					// A page counts as loading while its image has no drawable and its error view
					// is hidden; the pages held by all three pagers, not only the current ones,
					// must be done.
					loading |= ((ImageView) page.findViewById(VIEWS[p])).getDrawable() == null
							&& page.findViewById(R.id.errorImage).getVisibility() != View.VISIBLE;
				}
			}
			if (!loading) {
				ViewPager pager = (ViewPager) browse.findViewById(PAGERS[slice]);
				return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
			}
		}
		throw new AssertionError("pictures still loading");
	}

	static Bitmap slice(Activity browse, int slice) throws InterruptedException {
		// Expects a loaded page; a page that shows the error view has no drawable, and this call
		// fails on it.
		return ((BitmapDrawable) ((ImageView) shown(browse, slice).findViewById(VIEWS[slice])).getDrawable()).getBitmap();
	}

	static void assertColour(int expected, int actual) {
		// Compares the blue, green and red bytes (shifts 0, 8, 16) and ignores alpha; each must
		// differ by less than 24, e.g. ff0000 against f00a08 passes, since 15, 10 and 8 are all
		// under 24.
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
					Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 24);
		}
	}

	/** Each pager's current picture shows the slice of its band, as high as the lines make it. */
	void assertShows(Activity browse, int[] bands) throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			Bitmap bitmap = slice(browse, i);
			assertEquals(width, bitmap.getWidth());
			// The expected height is the slice's span truncated to int; e.g. edges 205.5 and 405.5
			// give a middle height of 200.
			assertEquals((int) (edges[i] - (i == 0 ? 0 : edges[i - 1])), bitmap.getHeight());
			// Sampled at the centre, away from the cuts, where JPEG blending mixes neighbouring
			// bands.
			assertColour(bands[i], bitmap.getPixel(width / 2, bitmap.getHeight() / 2));
		}
	}

	@Test
	public void browseShowsSlicesAndSavesTheCombination() throws Exception {
		// Two pictures, so the middle pager can be moved to the second one's band.
		File folder = AppStartTest.session("Bands", lines, jpeg(A), jpeg(B));
		BrowseActivity browse = browse();
		assertEquals("Bands", ((TextView) browse.findViewById(R.id.textNameSession)).getText().toString());
		assertShows(browse, A);

		swipe(browse, R.id.gallery_middle, 1);
		// y 10 is near the top of the middle slice and still inside B's middle band.
		assertColour(B[1], slice(browse, 1).getPixel(width / 2, 10));
		browse.findViewById(R.id.imageView_save).performClick();

		// The two seeded pictures plus the saved combination, counted both on disk and in the
		// database.
		assertEquals(3, folder.list().length);
		assertEquals(3, new DatabaseHelper(browse).getNumberOfPicturesInSession(folder.getPath()));
		// Index 2 expects the session's photos in the order they were added, so the saved one
		// comes last.
		String saved = new DatabaseHelper(browse).getPhotosPathBySession(folder.getPath()).get(2);
		Bitmap combined = BitmapFactory.decodeFile(saved);
		int[] mix = { A[0], B[1], A[2] };
		for (int i = 0; i < 3; i++) {
			// Samples the vertical middle of each slice, e.g. edges 205 and 405 give y 305 for the
			// middle; the int cast truncates the midpoint.
			assertColour(mix[i], combined.getPixel(width / 2, (int) ((i == 0 ? 0 : edges[i - 1]) + edges[i]) / 2));
		}
		// The new picture joins the pagers and shows its slices where they were taken from.
		for (int pager : PAGERS) {
			// Every pager is moved to position 2, the newly saved picture, which must have been
			// appended to all three.
			swipe(browse, pager, 2);
		}
		assertShows(browse, mix);
	}

	@Test
	public void galleryPictureIsAddedToThePagers() throws Exception {
		File folder = AppStartTest.session("Gallery", lines, jpeg(A));
		BrowseActivity browse = browse();
		assertShows(browse, A);
		// Load session opens a dialog whose gallery entry starts the picker.
		browse.findViewById(R.id.load_session).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.addGalleryLayout).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(browse).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		// Written two folders above the session folder, outside it, as a gallery file would be.
		final File picked = new File(folder.getParentFile().getParentFile(), "picked.jpg");
		Files.write(picked.toPath(), jpeg(B));
		// The gallery's row of the picked picture: the media provider answers with its file's path.
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// Registers the media authority with no provider; setCursor then answers queries on this
		// URI with the cursor below.
		ShadowContentResolver.registerProviderInternal("media", null);
		// A minimal cursor: one row with only the DATA column, at index 0, and any string read
		// returns the picked file's path; close does nothing.
		shadowOf(browse.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public int getColumnIndex(String column) {
				return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1;
			}

			@Override
			public String getString(int column) {
				return picked.getPath();
			}

			@Override
			public void close() {
			}
		});
		// Delivers RESULT_OK with the URI as data, as the picker does after a choice.
		shadowOf(browse).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

		// The one seeded picture plus the added one.
		assertEquals(2, new DatabaseHelper(browse).getNumberOfPicturesInSession(folder.getPath()));
		// With no swipe made, every pager shows B, so the added picture has become the current one
		// in all three.
		assertShows(browse, B);
	}

	@Test
	public void unreadablePictureShowsTheErrorView() throws Exception {
		// The second picture's bytes are text, so decoding it fails.
		AppStartTest.session("Broken", lines, jpeg(A), "not a picture".getBytes());
		BrowseActivity browse = browse();
		assertShows(browse, A);
		for (int i = 0; i < 3; i++) {
			swipe(browse, PAGERS[i], 1);
			View page = shown(browse, i);
			// No drawable and a visible error view is exactly the state that lets shown stop
			// waiting.
			assertNull(((ImageView) page.findViewById(VIEWS[i])).getDrawable());
			assertEquals(View.VISIBLE, page.findViewById(R.id.errorImage).getVisibility());
		}
	}

	@Test
	public void noPicturesLayouts() throws Exception {
		// No session exists yet, so Browse shows its no-sessions layout.
		BrowseActivity browse = browse();
		assertNotNull(browse.findViewById(R.id.RelativeLayoutNoPictureRoot));
		assertEquals(browse.getString(R.string.no_sliced_pictures_no_sessions),
				((TextView) browse.findViewById(R.id.noPicturesText)).getText().toString());

		AppStartTest.session("Kept", lines, jpeg(A));
		// A session on record but an empty last-session name gives the other empty layout, in
		// which save is disabled and load stays enabled.
		XMLsHelper.getInstance(slices).setLastSessionName("");
		browse = browse();
		assertNotNull(browse.findViewById(R.id.RelativeLayoutNoPictureButtonsRoot));
		assertEquals(browse.getString(R.string.no_sliced_pictures),
				((TextView) browse.findViewById(R.id.noPicturesText)).getText().toString());
		assertFalse(browse.findViewById(R.id.imageView_save).isEnabled());
		assertTrue(browse.findViewById(R.id.load_session).isEnabled());
	}

	/**
	 * Picks the row of the session chooser that reads as given. Robolectric's showDialog only
	 * calls onCreateDialog(int); the platform calls onCreateDialog(int, Bundle), as here.
	 */
	static void choose(ActiveSessionActivity activity, String row) {
		assertEquals(ActiveSessionActivity.LOAD_DIALOG, (int) shadowOf(activity).getLastShownDialogId());
		activity.onCreateDialog(ActiveSessionActivity.LOAD_DIALOG, null);
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// getView with no convertView builds a fresh row, which is enough to read its text and to
		// pass to performItemClick.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			// A row reads as the session name with its picture count in brackets, e.g. Two (2).
			if (((TextView) view.findViewById(R.id.textViewLoad)).getText().toString().equals(row)) {
				list.performItemClick(view, i, i);
				return;
			}
		}
		throw new AssertionError(row + " is not offered");
	}

	@Test
	public void loadSessionFromTheChooser() throws Exception {
		AppStartTest.session("Two", lines, jpeg(A), jpeg(B));
		// Seeded second, so One is the session Browse opens on, and it shows B.
		AppStartTest.session("One", lines, jpeg(B));
		BrowseActivity browse = browse();
		assertShows(browse, B);
		browse.findViewById(R.id.load_session).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.chooseSessionLayout).performClick();
		choose(browse, "Two (2)");
		assertEquals("Two", ((TextView) browse.findViewById(R.id.textNameSession)).getText().toString());
		assertShows(browse, A);

		// The main screen's load button reaches the same chooser, and the session name shown there
		// changes too.
		slices.findViewById(R.id.imageView_load_session).performClick();
		choose(slices, "One (1)");
		assertEquals("One", ((TextView) slices.findViewById(R.id.textNameSession)).getText().toString());
	}

	/** The photo screen opened by a tap on the grid of the session, chosen as Manage sessions stores it. */
	ImageDetailActivity open(File session, int photo) {
		// The grid finds its session in the XML settings; the intent carries only the flag.
		XMLsHelper.getInstance(slices).setGallerySelectedSession(session.getPath());
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class,
				new Intent(slices, ImageGridActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
		// The grid is the first child of the grid frame.
		GridView photos = (GridView) ((ViewGroup) grid.findViewById(R.id.FrameLayout_grid)).getChildAt(0);
		// One cell per file in the folder.
		assertEquals(session.list().length, photos.getAdapter().getCount());
		// Item i is the path of IMG_i.jpg, so the cells follow picture order.
		assertEquals(new File(session, "IMG_" + photo + ".jpg").getPath(), photos.getAdapter().getItem(photo));
		photos.performItemClick(photos.getAdapter().getView(photo, null, photos), photo, photo);
		Intent intent = shadowOf(grid).getNextStartedActivity();
		// The tapped position travels as EXTRA_IMAGE; the default of -1 would mean the extra is
		// missing.
		assertEquals(photo, intent.getIntExtra(ImageDetailActivity.EXTRA_IMAGE, -1));
		return Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
	}

	@Test
	public void gridOpensTheTappedPhotoWhichIsShared() throws Exception {
		File session = AppStartTest.session("Grid", lines, jpeg(A), jpeg(B));
		ImageDetailActivity detail = open(session, 1);
		Bitmap photo = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.pictureHolder)).getDrawable()).getBitmap();
		// y 10 lies in the top band, so B's top colour shows that photo 1 is the one on screen.
		assertColour(B[0], photo.getPixel(photo.getWidth() / 2, 10));

		detail.findViewById(R.id.sharePhoto).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared stream is a file URI of the tapped photo.
		assertEquals(Uri.fromFile(new File(session, "IMG_1.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// started without a photo index there is nothing to show: the screen closes
		assertTrue(Robolectric.buildActivity(ImageDetailActivity.class, new Intent(slices, ImageDetailActivity.class)).setup().get().isFinishing());
	}

	@Test
	public void deletingTheLastPhotoDeletesItsSession() throws Exception {
		File session = AppStartTest.session("Last", lines, jpeg(A));
		ImageDetailActivity detail = open(session, 0);
		detail.findViewById(R.id.deletePhoto).performClick();
		// Lets the dialog fragment's transaction run, so findFragmentByTag finds it.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("dialog");
		// The dialog's session-delete button is pressed, removing the session along with its only
		// photo.
		dialog.getDialog().findViewById(R.id.buttonDeleteSession).performClick();

		assertFalse(session.exists());
		assertEquals(0, detail.getDBHelper().getSessions().length);
		assertTrue(detail.isFinishing());
	}
}
