/*
 * Shows a session's saved pictures as three stacked, independently swipeable slices (top, middle
 * and bottom) cut at the session's slicing lines, so that slices of different pictures can be
 * combined and captured as a new picture. onCreate and onResume choose between the picture layout
 * and the no-pictures layouts through changeView, and loadSession and onLoad fill all three pagers
 * from the database with the same picture list, each pager sized and offset from the lines.
 * Screenshots and gallery picks are added to the database and appended to all three adapters,
 * while a filtered server download replaces each slice's adapter contents. The pager fields,
 * mLinesView and numberOfPictures are shared state that changeView resets when no pictures are
 * shown, and the save, load and download handlers expect the picture layout to be present.
 */
package com.ixvonix.slices;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.associates.AssociatesAPI;
import com.amazon.device.associates.LinkService;
import com.amazon.device.associates.NotInitializedException;
import com.amazon.device.associates.OpenProductPageRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.ixvonix.slices.cloud.aws.AmazonClientManager;
import com.ixvonix.slices.cloud.aws.PropertyLoader;
import com.ixvonix.slices.cloud.aws.tvmclient.GetPhotosResponse;
import com.ixvonix.slices.cloud.aws.tvmclient.Response;
import com.ixvonix.slices.memory.ImageCache;
import com.ixvonix.slices.memory.ImageFetcher;
import com.ixvonix.slices.memory.ImageResizer;
import com.ixvonix.slices.model.FilterOption;
import com.ixvonix.slices.model.PictureInfo;
import com.ixvonix.slices.tutorial.TutorialHelper;
import com.ixvonix.slices.utils.AdRequestManager;
import com.ixvonix.slices.utils.AppAnalyticsController;
import com.ixvonix.slices.utils.AsyncTaskCompleteListener;
import com.ixvonix.slices.utils.DefaultValues;
import com.ixvonix.slices.utils.DimensionsProvider;
import com.ixvonix.slices.utils.LoadPicturesTask;
import com.ixvonix.slices.utils.PicturePathProvider;
import com.ixvonix.slices.utils.ShakeEventListener;
import com.ixvonix.slices.utils.ViewPagerAdapter;
import com.ixvonix.slices.utils.XMLsHelper;
import com.ixvonix.slices.views.BlackLinesView;
import com.ixvonix.slices.views.CustomViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import junit.framework.Assert;

public class BrowseActivity extends ActiveSessionActivity {

	/**
	 * Slice ids, used both to pick a pager and as indexes into the slice coordinates.
	 * initialiseViewPager reads sliceCoordinates[position - 1] as a slice's bottom and
	 * sliceCoordinates[position - 2] as its top, so the values must stay 1, 2 and 3 in this order.
	 * Server pictures carry one of these as their slice position, with 0 meaning all slices.
	 */
	public static final int TOP = 1;
	public static final int MIDDLE = 2;
	public static final int BOTTOM = 3;

	private static final String TAG = "BrowseActivity";

	private InterstitialAd interstitialGoogle;
	/**
	 * Static, so one client manager is created by the first onCreate and is then shared by every
	 * later instance of this activity and by the credential and download tasks.
	 */
	public static AmazonClientManager clientManager = null;

	// viewer elements
	private CustomViewPager mViewPagerTop;
	private CustomViewPager mViewPagerMiddle;
	private CustomViewPager mViewPagerBottom;
	private ImageResizer mImageWorker;
	/**
	 * Non-null while the load dialog opened by loadSourceSession is pending. onResume shows it
	 * again, and each of its cancel paths sets it back to null.
	 */
	private Dialog resultLoadDialog;

	// Bottom menu
	private View mSaveButton;
	private View mDownloadButton;

	// Used for enabling the phone shake listener
	private ShakeEventListener mSensorListener = null;

	/**
	 * Request code for the gallery pick started from the load dialog and matched in
	 * onActivityResult.
	 */
	private static final int RESULT_LOAD_IMAGE = 0;
	private static final String MEDIA_TYPE_IMAGE = ".jpg";
	/**
	 * Output file made when the activity object is built; onResume deletes it each time the
	 * activity returns to the front.
	 */
	private File tempPicture = PicturePathProvider.getInstance()
			.getOutputMediaFile(MEDIA_TYPE_IMAGE);
	/**
	 * -1 means the pictures were never counted and disables the count check in needsReload.
	 * changeView sets it to 0 when the no-pictures layout is shown.
	 */
	private int numberOfPictures = -1;
	/**
	 * Time the last shopping link was opened, in milliseconds. 0 means no visit is being timed,
	 * and sendAnalyticsTime sets it back to 0 after reading it.
	 */
	private long startLinkTimer = 0;
	private BlackLinesView mLinesView;
	private static final String SCREEN_LABEL = "Browse Screen";

	/**
	 * The view elements are built before anything loads, because loadSession and onLoad size the
	 * pagers and reset the lines overlay created there. With a session on disk its pictures are
	 * loaded and its name stored as the last session; otherwise one of two no-pictures layouts is
	 * shown, the one with buttons when some other session is available.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViewElements();
		AssociatesAPI.initialize(new AssociatesAPI.Config(getResources().getString(
				R.string.amazon_associates_api), this));

		// add memory cache for BitmapCache etc.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				this, "images");
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of
													// app memory

		// The ImageWorker takes care of loading images into our ImageView
		// children asynchronously
		mImageWorker = createImageWorker(cacheParams, XMLsHelper.getInstance(
				this).loadPicPreviewWidth(), XMLsHelper
				.getInstance(this).loadPicPreviewHeight(),
				null);

		if (!sessionDoesntExists()) {
			if (loadSession()) {
				XMLsHelper.getInstance(this)
						.setLastSessionName(mSession.getName());
				mLinesView.resetPositions(mLines);
			}

		} else {
			if (isAnySessionAvailable()) {
				changeView(getLayoutInflater().inflate(
						R.layout.no_pictures_buttons, null));
			} else {
				changeView(getLayoutInflater().inflate(R.layout.no_pictures,
						null));
			}
		}

		mTutorial = TutorialHelper.getInstance(this);
		mTutorial.goToNextStep(this);

		// The client manager lives in a static field, so it is created only when no earlier
		// instance has set it.
		if (clientManager == null) {
			clientManager = new AmazonClientManager(getSharedPreferences(
					"com.ixvonix.slices.aws.Connection",
					Context.MODE_PRIVATE));
		}

	}

	/**
	 * Makes an ImageFetcher for the given preview size. With no cache given it adds one built from
	 * params through the fragment manager; otherwise it reuses the given cache and params is not
	 * used. Pictures that fail to load show the error drawable.
	 */
	private ImageFetcher createImageWorker(ImageCache.ImageCacheParams params,
			int width, int height, ImageCache cache) {
		ImageFetcher imageWorker = new ImageFetcher(this, width, height);
		if (cache == null) {
			imageWorker.addImageCache(getSupportFragmentManager(), params);
		} else {
			imageWorker.setImageCache(cache);
		}
		imageWorker.setErrorImage(R.drawable.error);
		return imageWorker;
	}

	/**
	 * Re-enables image loading, then rebuilds the picture layout and reloads the session only when
	 * needsReload reports a change. The session check afterwards runs even after a reload, so a
	 * session folder deleted from disk still switches to a no-pictures layout. A pending load
	 * dialog is shown again, a requested server download starts, and time spent at a shopping link
	 * is reported.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		mImageWorker.setExitTasksEarly(false);
		if (tempPicture != null) {
			tempPicture.delete();
		}
		if (needsReload()) {
			if (!isPictureLayoutLoaded()) {
				changeView(getSpecificView());
			}
			if (loadSession()) {
				mLinesView.resetPositions(mLines);
			}
		}
		if (!sessionDoesntExists()) {
			mTutorial.setCurrentStepState();
		} else {
			if (isAnySessionAvailable()) {
				changeView(getLayoutInflater().inflate(
						R.layout.no_pictures_buttons, null));
			} else {
				changeView(getLayoutInflater().inflate(R.layout.no_pictures,
						null));
			}
		}
		if (resultLoadDialog != null) {

			resultLoadDialog.show();

		}
		downloadFromServer();
		sendAnalyticsTime();
	}

	/**
	 * Adds the lines overlay as child 1 of the root, so it draws above child 0 and below every
	 * later child. It falls back to the default line positions when mLines is unset. Each call
	 * adds a new overlay.
	 */
	private void addBlackLinesView() {

		ViewGroup mRelativeLayout = (ViewGroup) findViewById(R.id.RelativeLayoutBrowseRoot);
		if (mLines == null) {
			mLines = DefaultValues.getInstance().getSliceLinesPosition(this);
		}
		mLinesView = new BlackLinesView(this, mLines);
		mRelativeLayout.addView(mLinesView, 1);
	}

	/**
	 * Reports the time spent away after a shopping link. Example: a return 4500 ms after viewURI
	 * gives 4500 / 1000 = 4 seconds by integer division, and the event is sent only when that is
	 * below the link_visit_time integer; the timer is cleared either way.
	 */
	private void sendAnalyticsTime() {
		if (startLinkTimer != 0) {
			long linkTimer = (System.currentTimeMillis() - startLinkTimer);
			long linktime = getApplicationContext().getResources().getInteger(
					R.integer.link_visit_time);
			if (linkTimer / 1000 < linktime) {
				AppAnalyticsController
						.getGaTracker()
						.send(MapBuilder
								.createEvent(
										"BrowseActivity_Screen",
										"shopping link touch",
										"Time spent outside Mix Me: "
												+ linkTimer
												+ " = "
												+ (linkTimer / 1000)
												+ " seconds", null).build());
			}
			startLinkTimer = 0;
		}
	}

	/**
	 * verifies if this activity needs to be refreshed. This means that a
	 * complete reload of the database is done. New pictures is added to the
	 * view. Returns true if this activity needs to be reloaded
	 * 
	 */
	private boolean needsReload() {
		if (!sessionDoesntExists()) {
			// A null overlay means the picture layout was never built for this session, so a
			// reload is needed.
			if (mLinesView == null) {
				return true;
			}
			// The update runs here, so a true result from this branch also means the database has
			// already been brought up to date.
			if (mDBHelper.needsUpdate(mSession.getPath())) {
				mDBHelper.updateDatabase(mSession.getPath());
				return true;
			}
			// The picture at the top pager's current item tells which session the pagers are
			// showing now.
			PictureInfo pic = getViewPagerAdapter(
					BrowseActivity.TOP).getItemAtPosition(
					mViewPagerTop.getCurrentItem());
			// The session of a picture is taken to be its parent folder. For example, a picture at
			// /a/s1/p.jpg belongs to /a/s1. A downloaded picture (a URL) belongs to none.
			String picSession = new File(pic.getImagePath()).getParent();
			if (!pic.getImagePath().startsWith("http") && !mSession.getPath().equals(picSession)) {
				return true;
			}
			int picturesInDB = mDBHelper
					.getNumberOfPicturesInSession(mSession.getPath());
			// The count check is skipped while numberOfPictures is -1; otherwise any difference
			// from the database count, such as a picture added elsewhere, forces a reload.
			if (numberOfPictures != -1 && picturesInDB != numberOfPictures) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Initializes ViewPagers that shows the Images
	 */
	private void initViewElements() {

		addHelp(R.drawable.help_browse);
		// Pagers and their page listeners are bound only when some pager reference is null, as
		// after changeView shows a no-pictures layout; otherwise the existing references are kept.
		// The lines overlay and bottom buttons are set up again on every call.
		if (mViewPagerTop == null || mViewPagerMiddle == null
				|| mViewPagerBottom == null) {
			mViewPagerTop = (CustomViewPager) findViewById(R.id.gallery_top);
			mViewPagerTop
					.setOnPageChangeListener(new ViewerPageChangeListener(TOP));
			mViewPagerMiddle = (CustomViewPager) findViewById(R.id.gallery_middle);
			mViewPagerMiddle
					.setOnPageChangeListener(new ViewerPageChangeListener(
							MIDDLE));
			mViewPagerBottom = (CustomViewPager) findViewById(R.id.gallery_bottom);

			mViewPagerBottom
					.setOnPageChangeListener(new ViewerPageChangeListener(
							BOTTOM));
		}
		addBlackLinesView();
		initializeBottomButtons();

	}

	/**
	 * Looks up the three bottom buttons and spaces them by the three-button distance: padding on
	 * the left of the load button and on the right of the download button. changeView nulls these
	 * fields when no session exists, so they must be found again here.
	 */
	private void initializeBottomButtons() {
		mSaveButton = findViewById(R.id.imageView_save);
		mLoadSession = findViewById(R.id.load_session);
		mDownloadButton = findViewById(R.id.loadServerImage);
		int buttonsDistance = XMLsHelper.getInstance(this)
				.getThreeButtonDistance();
		mLoadSession.setPadding(buttonsDistance, 0, 0, 0);
		mDownloadButton.setPadding(0, 0, buttonsDistance, 0);
	}

	/**
	 * gets this activity's specific view.
	 * 
	 * @return the view specific to this activity.
	 */
	@Override
	protected View getSpecificView() {
		return getLayoutInflater()
				.inflate(R.layout.browse_pictures, null);
	}

	/**
	 * loads last session
	 * 
	 * 
	 * @return true if a new session is loaded
	 * 
	 */
	private boolean loadSession() {
		// Asserts a session is set. When the database returns null for the session's photos, the
		// first stored lines pick the last created session with those lines, and the query repeats
		// until photos are found; with no stored lines the no-pictures layout is shown and false
		// is returned.
		boolean sessionLoaded = false;
		Assert.assertNotNull(mSession);
		ArrayList<PictureInfo> photos = mDBHelper.getPhotosInfoBySession(mSession
				.getPath());
		
		while (photos == null) {
			
			mLines = mDBHelper.getFirstLines();
			
			if (mLines == null) {
				changeView(getLayoutInflater().inflate(R.layout.no_pictures,
						null));
				return sessionLoaded;
			}
			setSession(
					PicturePathProvider.getInstance() .getSessionFileWithName(mDBHelper.getLastCreatedSessionByLines(mLines))
					, mLines);
			photos = mDBHelper.getPhotosInfoBySession(mSession.getPath());
		}
		

		// The chosen session may still be missing on disk, in which case the no-pictures layout is
		// shown instead of loading.
		if (sessionDoesntExists()) {
			changeView(getLayoutInflater().inflate(R.layout.no_pictures, null));
		} else {
			onLoad();
			sessionLoaded = true;
		}
		return sessionLoaded;
	}

	@SuppressWarnings("deprecation")
	protected void changeView(View view) {
		if (findViewById(view.getId()) != null) {
			return; // no need to change view
		}
		removeAllViewsExceptZipper();

		addSpecificView(view);

		// Picture and no-pictures layouts are told apart by the noPicturesText view, as
		// isPictureLayoutLoaded checks.
		if (isPictureLayoutLoaded()) {
			// There are some pictures so updating buttons and viewer
			initViewElements();
		} else {
			// Without pictures the pager and overlay references are dropped, so a later
			// initViewElements binds listeners to the pagers of the next picture layout shown.
			mViewPagerBottom = null;
			mViewPagerMiddle = null;
			mViewPagerTop = null;
			mLinesView = null;
			numberOfPictures = 0;

			if (mSensorListener != null) {
				mSensorListener.stop();
			}

			TextView text = (TextView) findViewById(R.id.noPicturesText);
			showXMLAd();
			if (!isAnySessionAvailable()) {
				// No pictures exists so open menu and disable buttons

				if (!isZipperOpened()) {
					openOrCloseMenu();

				}
				// With no session at all the buttons are dropped; hideButtonsOnOpen and
				// showButtonsOnClose check the same condition before touching them.
				mLoadSession = null;
				mDownloadButton = null;
				mSaveButton = null;

				text.setText(R.string.no_sliced_pictures_no_sessions);
			} else {
				text.setText(R.string.no_sliced_pictures);

				// With other sessions available the buttons are kept, but save and download are
				// disabled because there are no pictures to capture or add to.
				initializeBottomButtons();

				setEnabled((ImageView) mSaveButton, false);
				setEnabled((ImageView) mDownloadButton, false);

			}
		}
	}

	/**
	 * The picture layout counts as loaded whenever the no-pictures text view is absent.
	 */
	private boolean isPictureLayoutLoaded() {
		return (findViewById(R.id.noPicturesText) == null);
	}

	private void showXMLAd() {
		destroyAdViewsIfPremium();
	}

	/**
	 * 
	 * @param v
	 */
	public void onSavePresssed(View v) {

		// Saving is refused while any slice image is still loading, so the capture never shows an
		// incomplete picture.
		if (isLoading()) {
			showShortToast(R.string.can_t_save_picture_s_still_loding_);

		} else {
			// The save button stays unclickable until the delayed runnable below re-enables it
			// 2000 ms later, which blocks repeated saves in that window.
			mSaveButton.setClickable(false);
			// The lines overlay and visible link texts are hidden before the capture and shown
			// again after it, so they do not appear in the saved picture.
			final View[] hiddenViews = changeViewsBeforeSaving(mSaveButton);

			File photo = getPictureFile();

			if (photo != null) {

				boolean photoWasAddedToDB = mDBHelper.addPhotoInfo(photo
						.getName(), mSession.getPath());
				if (!photoWasAddedToDB) {
					// Picture could not be added to Data base, it needs to be
					// deleted
					photo.delete();

				} else {
					showShortToast(R.string.picture_was_saved);
					// On success the picture is appended to all three pagers so that it can be
					// chosen in any slice.
					numberOfPictures++;
					((ViewPagerAdapter) mViewPagerTop.getAdapter())
							.addItem(new PictureInfo(photo.getPath()), false);
					((ViewPagerAdapter) mViewPagerMiddle.getAdapter()).addItem(
							new PictureInfo(photo.getPath()), false);
					((ViewPagerAdapter) mViewPagerBottom.getAdapter()).addItem(
							new PictureInfo(photo.getPath()), false);

					updateGallery(photo);
					// A count of 2 means the session just went from one picture to two (1 before
					// this save, 2 after the increment), so each pager jumps to the new last item;
					// with more pictures the current selection is kept.
					if (numberOfPictures == 2) {
						mViewPagerTop
								.setCurrentItem(((ViewPagerAdapter) mViewPagerTop
										.getAdapter()).getRealCount() - 1);
						mViewPagerMiddle
								.setCurrentItem(((ViewPagerAdapter) mViewPagerMiddle
										.getAdapter()).getRealCount() - 1);
						mViewPagerBottom
								.setCurrentItem(((ViewPagerAdapter) mViewPagerBottom
										.getAdapter()).getRealCount() - 1);
					}

				}
			}

			changeViewsAfterSaving(mSaveButton, hiddenViews);

			Runnable r = new Runnable() {
				public void run() {
					mSaveButton.setClickable(true);
				}
			};

			Handler h = new Handler();
			h.postDelayed(r, 2000);
		}
	}

	/**
	 * Maps a pager's current item, which can lie in a circular range, to an index into the
	 * adapter's real items.
	 */
	private int getCurrentRealItem(ViewPager vp) {
		return ((ViewPagerAdapter) vp.getAdapter())
				.getCircularGalleryPosition(vp.getCurrentItem());
	}

	/**
	 * 
	 * @param vp
	 * @return true if the recentItemId is the first or the last item of the
	 *         viewpager
	 */
	private boolean needReloadAfterAddingItem(ViewPager vp) {
		// Example: with 5 real items, real positions 0 and 4 give true and positions 1 to 3 give
		// false.
		int recentItemId = getCurrentRealItem(vp);
		int numberOfItems = ((ViewPagerAdapter) vp.getAdapter()).getRealCount();
		if (recentItemId == 0 || recentItemId == numberOfItems - 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if viewpager images are loaded
	 * 
	 * @return true if there are images with some errors
	 */
	private boolean isLoading() {
		// A save is blocked if any one of the three slice images is still loading.
		return (isLoading((ImageView) findViewById(R.id.imageViewBottom))
				|| isLoading((ImageView) findViewById(R.id.imageViewMiddle)) || isLoading((ImageView) findViewById(R.id.imageViewTop)));
	}

	/**
	 * An image view counts as loading when it is absent, has no drawable, or has a bitmap drawable
	 * whose bitmap is null; a drawable of any other type counts as loaded.
	 */
	private boolean isLoading(ImageView imgView) {
		return imgView == null
				|| imgView.getDrawable() == null
				|| (imgView.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) (imgView
						.getDrawable())).getBitmap() == null);
	}

	/**
	 * Undoes changeViewsBeforeSaving: re-enables the pressed button and shows each hidden view
	 * again; null slots mean that view was never hidden.
	 */
	private void changeViewsAfterSaving(View pressedButton, View[] hiddenViews) {

		pressedButton.setEnabled(true);
		for (View view : hiddenViews) {
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Some views are hidden in order to save the picture
	 * 
	 * @param pressedButton
	 *            that was clicked by user
	 * @return the view that are hidden
	 */
	private View[] changeViewsBeforeSaving(View pressedButton) {
		// Slot 0 always holds the lines overlay; slots 1 and 2 stay null unless the top or middle
		// link text was visible. The bottom link text is not hidden.
		View[] hiddenViews = new View[3];
		pressedButton.setEnabled(false);
		mLinesView.setVisibility(View.GONE);
		hiddenViews[0] = mLinesView;
		View v = findViewById(R.id.textViewTop);
		if (v != null && v.getVisibility() == View.VISIBLE) {
			v.setVisibility(View.GONE);
			hiddenViews[1] = v;
		}

		v = findViewById(R.id.textViewMiddle);
		if (v != null && v.getVisibility() == View.VISIBLE) {
			v.setVisibility(View.GONE);
			hiddenViews[2] = v;
		}

		return hiddenViews;

	}

	/**
	 * creates a USER session bitmap file that is a screen shot of the displayed
	 * activity
	 * 
	 * @return the user session bitmap file
	 */
	public File getPictureFile() {

		// Captures RelativeLayoutBrowse as a quality-100 JPEG in the session folder. It returns
		// null when no output file can be created or written.
		File file = PicturePathProvider.getInstance().getOutputMediaFile(
				MEDIA_TYPE_IMAGE, mSession.getPath());
		if (file != null) {
			View v1 = findViewById(R.id.RelativeLayoutBrowse);
			// The drawing cache is enabled only for this capture and disabled again afterwards.
			v1.setDrawingCacheEnabled(true);

			Bitmap bitmap = v1.getDrawingCache();
			try {
				FileOutputStream fos = new FileOutputStream(file);
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				}
				fos.close();

			} catch (FileNotFoundException e1) {

				Log.e(TAG, "FileNotFoundException", e1);
				// When the file cannot be opened null is returned; on a write error the partly
				// written file is deleted first.
				file = null;

			} catch (IOException e) {

				Log.e(TAG, "IOEception", e);
				file.delete();
				file = null;

			}
			v1.setDrawingCacheEnabled(false);

		}
		return file;
	}

	/**
	 * With a session on disk, stores its name as the last session and flushes or clears the image
	 * cache. It also restores the load button if a pending dialog left it unclickable.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (!sessionDoesntExists()) {
			XMLsHelper.getInstance(this).setLastSessionName(mSession.getName());
			onPauseImageResizer(mImageWorker);

			if (mLoadSession != null && !mLoadSession.isClickable()) {
				mLoadSession.setClickable(true);
			}
		}
	}

	/**
	 * Needs mLines to hold at least two values. When the first two lines equal the default
	 * positions the cache is flushed; with any other lines it is cleared.
	 */
	private void onPauseImageResizer(ImageResizer mImageResizer) {
		float[] defaultPosition = DefaultValues.getInstance()
				.getSliceLinesPosition(this);
		if (mLines[0] == defaultPosition[0]
				&& mLines[1] == defaultPosition[1]) {

			mImageResizer.flushCache();
		} else {
			mImageResizer.clearCache();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Send a screen view, under this screen's name: onStop clears it.
		AppAnalyticsController.setScreenName(SCREEN_LABEL);
		AppAnalyticsController.getGaTracker().send(
				MapBuilder.createAppView().build());
	}

	/**
	 * Clears the analytics screen name set in onStart and makes the load button clickable again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AppAnalyticsController.setScreenName(null);
		if (mLoadSession != null && !mLoadSession.isClickable()) {
			mLoadSession.setClickable(true);
		}

	}

	/**
	 * Closes the image cache and detaches the page listeners from any pagers still set; the pager
	 * fields are null when a no-pictures layout was shown last.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		mImageWorker.closeCache();
		if (mViewPagerTop != null) {

			mViewPagerTop.setOnPageChangeListener(null);
		}
		if (mViewPagerMiddle != null) {
			mViewPagerMiddle.setOnPageChangeListener(null);
		}
		if (mViewPagerBottom != null) {
			mViewPagerBottom.setOnPageChangeListener(null);
		}
	}

	/**
	 * A session counts as missing when none is set or when its folder no longer exists on disk.
	 */
	private boolean sessionDoesntExists() {
		boolean sessionMissing = true;
		if (mSession != null) {
			File file = new File(mSession.getPath());
			if (file.exists()) {
				sessionMissing = false;
			}
		}

		return sessionMissing;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// set to portrait always
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	/**
	 * The guard matches the case in which changeView nulls the three buttons: no session on disk
	 * and none available.
	 */
	@Override
	protected void hideButtonsOnOpen() {
		if (sessionDoesntExists() && !isAnySessionAvailable()) {
			// Just return to avoid making buttons unclickable and invisible
			return;
		}
		mSaveButton.setVisibility(View.GONE);
		mLoadSession.setVisibility(View.GONE);
		mDownloadButton.setVisibility(View.GONE);

	}

	@Override
	protected void showButtonsOnClose() {
		if (sessionDoesntExists() && !isAnySessionAvailable()) {
			// Just return to avoid making buttons unclickable and invisible
			return;
		}
		mSaveButton.setVisibility(View.VISIBLE);
		mLoadSession.setVisibility(View.VISIBLE);
		mDownloadButton.setVisibility(View.VISIBLE);

	}

	@Override
	protected ImageView getTabImageView() {
		return (ImageView) findViewById(R.id.imageView_tab_browse);
	}

	/**
	 * Fills the three pagers for the current session. The lines are written through saveToXMLFile
	 * before the shift below, so the stored lines stay unshifted while the image worker, pagers
	 * and overlay use the shifted ones.
	 */
	@Override
	public void onLoad() {

		if (mViewPagerTop == null || mViewPagerMiddle == null
				|| mViewPagerBottom == null) {
			changeView(getSpecificView());
		}

		saveToXMLFile();

		float[] registerSlicingLines = mDBHelper.getSessionLines(mSession
				.getPath());
		// shift the lines by the default error when they match the lines
		// stored for the session
		if (registerSlicingLines[0] == mLines[0]) {
			// Example: lines [200, 400] with an error of 2 become [202, 402]; the shift changes
			// mLines in place.
			float defaultError = DefaultValues.getInstance().getLinesError();
			for (int i = 0; i < mLines.length; i++) {
				mLines[i] += defaultError;
			}
		}
		getImageWorker().setSlicingLines(mLines);
		// Each pager gets its own copy of this list, made in initialiseViewPager.
		ArrayList<PictureInfo> photosInfo = mDBHelper
				.getPhotosInfoBySession(mSession.getPath());
		numberOfPictures = mDBHelper
				.getNumberOfPicturesInSession(mSession.getPath());
		int previewHeight = XMLsHelper.getInstance(this).loadPicPreviewHeight();

		initialiseViewPager(mViewPagerTop, DimensionsProvider.getInstance()
				.getViewPagerHeight(TOP, mLines, previewHeight), TOP,
				photosInfo);
		initialiseViewPager(mViewPagerMiddle, DimensionsProvider.getInstance()
				.getViewPagerHeight(MIDDLE, mLines, previewHeight), MIDDLE,
				photosInfo);
		initialiseViewPager(mViewPagerBottom, DimensionsProvider.getInstance()
				.getViewPagerHeight(BOTTOM, mLines, previewHeight), BOTTOM,
				photosInfo);

		if (mLinesView != null) {
			mLinesView.resetPositions(mLines);
		}

		// With a single picture every pager shows item 0, so each slice's link text is set from
		// that item here instead of waiting for a page change.
		if (mDBHelper.getNumberOfPicturesInSession(mSession.getPath()) == 1) {
			Toast.makeText(this, R.string.only_one_picture, Toast.LENGTH_LONG).show();
			changeTextViewOnWebsite(
					((ViewPagerAdapter) mViewPagerTop.getAdapter())
							.getItemAtPosition(0),
					findViewById(R.id.textViewTop));
			changeTextViewOnWebsite(
					((ViewPagerAdapter) mViewPagerMiddle.getAdapter())
							.getItemAtPosition(0),
					findViewById(R.id.textViewMiddle));
			changeTextViewOnWebsite(
					((ViewPagerAdapter) mViewPagerBottom.getAdapter())
							.getItemAtPosition(0),
					findViewById(R.id.textViewBottom));
		}

		destroyAdViews();
	}

	/**
	 * Shows the link text only when the picture has a link, and changes visibility only when it
	 * differs from the wanted state.
	 */
	private void changeTextViewOnWebsite(PictureInfo pictureatPosition,
			View viewById) {
		if (pictureatPosition.getLink() == null) {
			if (viewById.getVisibility() != View.GONE) {
				viewById.setVisibility(View.GONE);
			}

		} else {
			if (viewById.getVisibility() != View.VISIBLE) {
				viewById.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * initialises the view pager
	 * 
	 * @param vp
	 *            the view pager being initialised
	 * @param size
	 *            the height of the view pager
	 * @param position
	 *            the viewpager's position on the screen. eg TOP, MIDDLE or
	 *            BOTTOM
	 * @param photosInfo
	 *            the pictures shown by the view pager
	 */
	private void initialiseViewPager(ViewPager vp, int size, int position,
			ArrayList<PictureInfo> photosInfo) {
		ViewGroup.LayoutParams lp = vp.getLayoutParams();

		lp.height = size;

		// Every pager is as wide as the preview; only its height and margins differ.
		lp.width = XMLsHelper.getInstance(this).loadPicPreviewWidth();
		float[] sliceCoordinates = new float[mLines.length + 1];
		for (int i = 0; i < mLines.length; i++) {
			sliceCoordinates[i] = mLines[i];
		}
		// The preview height is appended as the last coordinate, which is the bottom edge of the
		// bottom slice.
		sliceCoordinates[mLines.length] = XMLsHelper.getInstance(this)
				.loadPicPreviewHeight();
		// The slice is centred in its pager, which is taller than the slice, so the pager reaches
		// half the difference above and below the slice and the slices meet at the lines.
		float sliceTop = position == TOP ? 0 : sliceCoordinates[position - 2];
		// Example with lines [200, 400], preview height 600 and a middle pager of size 300:
		// sliceCoordinates is [200, 400, 600], sliceTop is 200, the slice is 400 - 200 = 200 high,
		// extra is (300 - 200) / 2 = 50, so the top margin is 150 and the bottom margin is -50.
		// For a top pager of the same size sliceTop is 0, giving a top margin of -50.
		float extra = (size - (sliceCoordinates[position - 1] - sliceTop)) / 2;
		((ViewGroup.MarginLayoutParams) lp).setMargins(0, (int) (sliceTop - extra), 0, (int) -extra);

		vp.setLayoutParams(lp);
		vp.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), this,
				new ArrayList<PictureInfo>(photosInfo), position,
				sliceCoordinates));
	}

	public ImageResizer getImageWorker() {
		return mImageWorker;
	}

	/**
	 * The load button stays unclickable until the dialog is cancelled or an option is picked. Once
	 * the dialog is shown, an interstitial ad is requested unless the user is premium or
	 * isAmazonStoreVersion is true.
	 */
	public void loadSourceSession(View view) {
		mLoadSession.setClickable(false);
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		resultLoadDialog = createLoadDialog(view);
		if (resultLoadDialog != null) {

			resultLoadDialog.show();
			XMLsHelper xmlHelper = XMLsHelper
					.getInstance(this);
			if (xmlHelper.isPremiumUser() || isAmazonStoreVersion()) {

			} else {
				displayGoogleInterstitial();
			}
		}

		// start and send google analytics information
		AppAnalyticsController
				.getGaTracker()
				.send(MapBuilder.createEvent("BrowseActivity_Screen", "touch",
						"loadButton", null).build());
		// end google analytics information

	}

	/**
	 * The ad is shown as soon as it finishes loading; closing it does nothing more.
	 */
	private void displayGoogleInterstitial() {
		AdRequestManager adRequestManager = new AdRequestManager();
		interstitialGoogle = new InterstitialAd(this);
		interstitialGoogle.setAdUnitId(getResources().getString(
				R.string.admob_key_interstitial));
		interstitialGoogle.loadAd(adRequestManager.getAdRequestObj());
		interstitialGoogle.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {

				interstitialGoogle.show();
			}

			@Override
			public void onAdClosed() {

			}
		});

	}

	/**
	 * Creates the dialog for loading a new pair of pictures the new pictures can
	 * come from a past session or sdcard
	 * 
	 * @param view
	 */
	public Dialog createLoadDialog(View view) {
		// The dialog is kept in mDialog, and loadSourceSession also keeps the returned object in
		// resultLoadDialog, so both fields refer to the same dialog.
		mDialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		mDialog.setTitle(R.string.load_session);
		mDialog.setContentView(R.layout.load_pictures);

		mDialog.setCancelable(true);
		// Cancelling makes the load button clickable again and drops the pending reference, so
		// onResume stops showing the dialog again.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				mLoadSession.setClickable(true);
				if (resultLoadDialog != null) {

					resultLoadDialog.cancel();
				}
				resultLoadDialog = null;
			}
		});
		View dialogOptions = mDialog.findViewById(R.id.chooseSessionLayout);
		dialogOptions.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mLoadSession.setClickable(true);
				// start and send google analytics information
				AppAnalyticsController.getGaTracker().send(
						MapBuilder.createEvent("BrowseActivity_Screen",
								"touch", "chooseSessionButton", null).build());
				// end google analytics information

				if (mDialog != null) {
					mDialog.cancel();
				}
				// The session list is shown through the activity's managed LOAD_DIALOG.
				showDialog(LOAD_DIALOG);
				resultLoadDialog.cancel();
				resultLoadDialog = null;
			}
		});

		dialogOptions = mDialog.findViewById(R.id.addGalleryLayout);
		dialogOptions.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mLoadSession.setClickable(true);
				// start and send google analytics information
				AppAnalyticsController.getGaTracker().send(
						MapBuilder
								.createEvent("BrowseActivity_Screen", "touch",
										"loadFromGallery", null).build());
				// end google analytics information
				Intent i = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				i.setType("image/*");
				// The picked image comes back in onActivityResult under RESULT_LOAD_IMAGE.
				startActivityForResult(i, RESULT_LOAD_IMAGE);
				resultLoadDialog.cancel();
				resultLoadDialog = null;
				if (mDialog != null) {
					mDialog.cancel();
				}
			}
		});
		XMLsHelper xmlHelper = XMLsHelper
				.getInstance(this);
		// Non-premium users get an ad view inside the dialog's container.
		if (xmlHelper.isPremiumUser() == false) {
			/** XML Ad View **/
			super.createAdView((RelativeLayout) mDialog
					.findViewById(R.id.RelativeLayoutLoadContainer));
		}
		return mDialog;
	}

	/**
	 * Starts credential validation in the background, which opens FilterActivity on success. The
	 * download button is made clickable again after 1000 ms whatever the outcome.
	 */
	public void onDownload(View v) {
		v.setClickable(false);
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		if (haveNetworkConnection()) {
			new ValidateCredentialsTask().execute(FilterActivity.class);
		} else {
			showShortToast(R.string.connect_to_network);
		}
		Runnable r = new Runnable() {
			public void run() {
				mDownloadButton.setClickable(true);

			}
		};
		Handler h = new Handler();
		h.postDelayed(r, 1000);
		// start and send google analytics information
		AppAnalyticsController
				.getGaTracker()
				.send(MapBuilder.createEvent("BrowseActivity_Screen", "touch",
						"loadFromServer", null).build());
		// end google analytics information
	}

	/**
	 * 
	 * @param response
	 */
	protected void displayError(final Response response, int stringId) {

		// Without a response the title shows an unknown code and a fixed message, and stringId is
		// ignored; otherwise the title carries the response code followed by a closing bracket and
		// the message comes from stringId.
		final Dialog confirm = new Dialog(this);
		confirm.setContentView(R.layout.error_dialog);

		confirm.setCancelable(true);

		TextView confirmContent = (TextView) confirm
				.findViewById(R.id.infoText);
		Button okButton = (Button) confirm.findViewById(R.id.infoOkButton);

		if (response == null) {
			confirm.setTitle(getString(R.string.error_code_unkown));
			confirmContent.setText(R.string.please_review_the_readme_file_);
		} else {
			confirm.setTitle(getString(R.string.error_code_)
					+ response.getResponseCode() + "]");
			confirmContent.setText(stringId);
		}
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirm.dismiss();
			}
		});

		confirm.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(this.getClass().getSimpleName(), "entering onActivityResult");
		// Handles only a successful gallery pick that carries data. The picked image's file path
		// is read from the media store's DATA column of the first row.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK
				&& null != data) {

			Uri selectedImage = data.getData();

			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();

			// string picturePath contains the path of selected Image
			File destination = PicturePathProvider.getInstance()
					.getOutputMediaFile(MEDIA_TYPE_IMAGE, mSession.getPath());
			FileOutputStream optimizedPictureFile = null;

			// A null or empty path, or no destination file, is only logged and leaves the session
			// unchanged.
			if (picturePath == null
					|| (picturePath != null && "".equals(picturePath))) {
				Log.d(TAG, "Picture path is null or empty");

			} else if (destination == null) {
				Log.d(TAG, "Picture file descriptor is null");
			} else {

				FileInputStream in = null;
				FileOutputStream out = null;

				// The picked file is first copied in 1024-byte blocks into the session folder; a
				// read or write failure shows a toast and stops before anything is added.
				try {
					in = new FileInputStream(picturePath);
					out = new FileOutputStream(destination.getPath());

					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} catch (IOException e) {

					showShortToast(R.string.file_not_found);
					e.printStackTrace();
					return;

				} catch (NullPointerException e) {
					showShortToast(R.string.error_while_loading_pictures);
					e.printStackTrace();
					return;

				} finally {
					try {
						if (in != null)
							in.close();
						if (out != null)
							out.close();
					} catch (IOException e) {

						showShortToast(R.string.error_while_loading_pictures);

						Log.d(TAG, "IOException when closing descriptors");
						e.printStackTrace();
					}
				}

				int width = XMLsHelper.getInstance(this).loadPicPreviewWidth();
				int height = XMLsHelper.getInstance(this)
						.loadPicPreviewHeight();

				// Decode a down-sampled version of the picture sized for the
				// preview.
				Bitmap finalBitmap = ImageResizer.decodeSampledBitmapFromFile(
						picturePath, width, height);

				// The downsampled bitmap overwrites the copy made above as a quality-100 JPEG. On
				// a write error the destination is deleted, and the bitmap is recycled in every
				// case.
				try {
					optimizedPictureFile = new FileOutputStream(destination);
					finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
							optimizedPictureFile);
					optimizedPictureFile.flush();
					optimizedPictureFile.close();

				} catch (IOException e) {
					e.printStackTrace();
					showShortToast(R.string.picture_could_not_loaded);
					destination.delete();
					return;
				} finally {
					finalBitmap.recycle();
				}

				// A picture the database does not accept is deleted, so the session folder keeps
				// only pictures with database entries.
				boolean photoWasAddedToDB = mDBHelper.addPhotoInfo(
						destination.getName(), mSession.getPath());

				if (photoWasAddedToDB) {
					showShortToast(R.string.picture_was_loaded);
				} else {
					showShortToast(R.string.picture_could_not_loaded);
					destination.delete();
					return;
				}
				// The new picture is added to all three pagers and each jumps to its last real
				// item, so the loaded picture shows in every slice.
				numberOfPictures++;
				((ViewPagerAdapter) mViewPagerTop.getAdapter())
						.addItem(new PictureInfo(destination.getPath()), false);
				((ViewPagerAdapter) mViewPagerMiddle.getAdapter()).addItem(
						new PictureInfo(destination.getPath()), false);
				((ViewPagerAdapter) mViewPagerBottom.getAdapter()).addItem(
						new PictureInfo(destination.getPath()), false);
				mImageWorker.setExitTasksEarly(false);
				mViewPagerTop
						.setCurrentItem(((ViewPagerAdapter) mViewPagerTop
								.getAdapter()).getRealCount() - 1);
				mViewPagerMiddle
						.setCurrentItem(((ViewPagerAdapter) mViewPagerMiddle
								.getAdapter()).getRealCount() - 1);
				mViewPagerBottom
						.setCurrentItem(((ViewPagerAdapter) mViewPagerBottom
								.getAdapter()).getRealCount() - 1);

			}
		}
	}

	/*
	 * Downloads pictures from server with the filters selected by the user and
	 * adds them to the view pagers
	 */
	private void downloadFromServer() {
		if (!sessionDoesntExists()) {
			XMLsHelper xmlHelper = XMLsHelper.getInstance(this);
			// Runs only when a download was requested through XMLsHelper. The flag is cleared
			// before the task starts, so later onResume calls do not start it again.
			if (xmlHelper.canStartDownload()) {
				xmlHelper.setStartDownload(false);
				// The session's photos are read now, before the task runs, and are later appended
				// after the downloaded ones in each slice.
				final ArrayList<PictureInfo> currentPhotosOnSession = mDBHelper.getPhotosInfoBySession(mSession.getPath());

				
				View header = getLayoutInflater().inflate(
						R.layout.browser_download_header, null);

				View textView = findViewById(R.id.textNameSession);
				final View mHelp = findViewById(HELP_BUTTON_ID);
				// The progress header replaces the session name and help button only when both are
				// on screen; removeDownloadVisualFeedback undoes this when the task completes.
				if (textView != null && mHelp != null) {
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					textView.setVisibility(View.GONE);
					mHelp.setVisibility(View.GONE);

					ViewGroup mParent = (ViewGroup) textView.getParent();
					mParent.addView(header, lp);
				}

				ArrayList<FilterOption> filters = xmlHelper.getFilters();

				LoadPicturesTask loadTask = new LoadPicturesTask(
						clientManager,
						new AsyncTaskCompleteListener<GetPhotosResponse>() {
							public void onTaskComplete(GetPhotosResponse result) {
								if (result.requestWasSuccessful()) {
									ArrayList<PictureInfo> photos = result
											.getPhotos();
									if (photos != null && photos.size() > 0) {
										Hashtable<Integer, ArrayList<PictureInfo>> picturesBySlices = getPicturesPerSlice(photos);

										// Only slices that got pictures are refreshed, and each
										// keeps its current item index across the refresh.
										// Example: with two downloaded top pictures and three
										// session pictures, the top pager gets five items,
										// downloaded ones first.
										for (int sliceNumber : picturesBySlices.keySet()) {
											ViewPagerAdapter adapterInView = getViewPagerAdapter(sliceNumber);

											adapterInView.getCircularGalleryPosition(getViewBySlice(sliceNumber).getCurrentItem());
											int currentPosition = getViewBySlice(sliceNumber).getCurrentItem();
											ArrayList<PictureInfo> picturesToAdd=picturesBySlices.get(sliceNumber);
											picturesToAdd.addAll(currentPhotosOnSession);
											adapterInView.refreshAll(picturesToAdd);
											getViewBySlice(sliceNumber).setCurrentItem(currentPosition);
										}
									} else {
										showShortToast(R.string.there_is_no_picture_for_the_given_filters_);
										
									}
								} else {
									// Failures open an error dialog, naming the missing network
									// when no connection is found at that moment.
									if (!haveNetworkConnection()) {
										displayError(result,
												R.string.no_network_connection_toast);
									} else {

										displayError(result,
												R.string.error_while_loading_pictures);
									}
								}
								// The header is removed after every completion, whatever the
								// result.
								removeDownloadVisualFeedback();

							}
						});
				loadTask.execute(filters);

			}
		}
	}

	/**
	 * Returns the adapter of the pager for a slice id; any other id gives null.
	 */
	private ViewPagerAdapter getViewPagerAdapter(int serverSlice) {
		ViewPagerAdapter adapter = null;
		switch (serverSlice) {
		case TOP:
			adapter = (ViewPagerAdapter) mViewPagerTop.getAdapter();
			break;
		case MIDDLE:
			adapter = (ViewPagerAdapter) mViewPagerMiddle.getAdapter();
			break;
		case BOTTOM:
			adapter = (ViewPagerAdapter) mViewPagerBottom.getAdapter();
			break;
		}
		return adapter;
	}

	/**
	 * Same mapping as getViewPagerAdapter, but returns the pager itself.
	 */
	private CustomViewPager getViewBySlice(int sliceNumber) {
		CustomViewPager customView = null;
		switch (sliceNumber) {
		case TOP:
			customView = mViewPagerTop;
			break;
		case MIDDLE:
			customView = mViewPagerMiddle;
			break;
		case BOTTOM:
			customView = mViewPagerBottom;
			break;
		}
		return customView;
	}

	/**
	 * Shows the session name and help button again and removes the ProgressBarDownload view from
	 * the name's parent. Both views must be on screen when it runs.
	 */
	private void removeDownloadVisualFeedback() {
		View textView = findViewById(R.id.textNameSession);
		textView.setVisibility(View.VISIBLE);
		View helpButton = findViewById(HELP_BUTTON_ID);
		helpButton.setVisibility(View.VISIBLE);
		View header = findViewById(R.id.ProgressBarDownload);
		((ViewGroup) textView.getParent()).removeView(header);
	}

	/**
	 * Groups server pictures by slice position. Position 0 puts a picture into all three lists,
	 * and any value outside 0 to 3 is dropped. A list is made only when it gets a picture, so
	 * slices without pictures have no key. Example: positions [1, 0, 3] give TOP two pictures,
	 * MIDDLE one and BOTTOM two.
	 */
	private Hashtable<Integer, ArrayList<PictureInfo>> getPicturesPerSlice(
			ArrayList<PictureInfo> photos) {
		Hashtable<Integer, ArrayList<PictureInfo>> picturesPerSlice = new Hashtable<Integer, ArrayList<PictureInfo>>();

		ArrayList<PictureInfo> topPictures = null;
		ArrayList<PictureInfo> middlePictures = null;
		ArrayList<PictureInfo> bottomPictures = null;

		for (PictureInfo picture : photos) {
			switch (picture.getSlicePosition()) {
			case BrowseActivity.TOP:
				topPictures = addPictureToArray(topPictures, picture);
				break;
			case BrowseActivity.MIDDLE:
				middlePictures = addPictureToArray(middlePictures, picture);
				break;
			case BrowseActivity.BOTTOM:
				bottomPictures = addPictureToArray(bottomPictures, picture);
				break;
			case 0:
				// picture is used for all slices
				topPictures = addPictureToArray(topPictures, picture);
				middlePictures = addPictureToArray(middlePictures, picture);
				bottomPictures = addPictureToArray(bottomPictures, picture);
				break;
			}

		}
		if (topPictures != null) {
			picturesPerSlice.put(BrowseActivity.TOP, topPictures);
		}
		if (middlePictures != null) {
			picturesPerSlice.put(BrowseActivity.MIDDLE, middlePictures);

		}
		if (bottomPictures != null) {
			picturesPerSlice.put(BrowseActivity.BOTTOM, bottomPictures);

		}
		return picturesPerSlice;
	}

	/**
	 * Creates the list on first use and returns it, so callers must keep the returned reference.
	 */
	private ArrayList<PictureInfo> addPictureToArray(
			ArrayList<PictureInfo> picturesArray, PictureInfo picture) {
		if (picturesArray == null) {
			picturesArray = new ArrayList<PictureInfo>();
		}
		picturesArray.add(picture);
		return picturesArray;
	}
	

	/**
	 * Opens the link of the picture currently shown in the slice whose link text was tapped, after
	 * logging the tap with the slice name; views with any other id do nothing.
	 */
	public void onViewWebSiteClicked(View v) {
		int viewId = v.getId();
		String linkText = "";
		if (viewId == R.id.textViewTop) {
			linkText = getViewPagerAdapter(TOP).getItemAtPosition(mViewPagerTop
					.getCurrentItem()).getLink();
			// start and send google analytics information
			AppAnalyticsController
					.getGaTracker()
					.send(MapBuilder
							.createEvent("BrowseActivity_Screen", "link_touch",
									"TOP : " + linkText, null).build());
			// end google analytics information
			viewURI(linkText);

		} else if (viewId == R.id.textViewMiddle) {
			linkText = getViewPagerAdapter(MIDDLE).getItemAtPosition(
					mViewPagerMiddle.getCurrentItem()).getLink();
			// start and send google analytics information
			AppAnalyticsController
					.getGaTracker()
					.send(MapBuilder
							.createEvent("BrowseActivity_Screen", "link_touch",
									"MIDDLE : " + linkText, null).build());
			// end google analytics information
			viewURI(linkText);

		} else if (viewId == R.id.textViewBottom) {
			linkText = getViewPagerAdapter(BOTTOM).getItemAtPosition(
					mViewPagerBottom.getCurrentItem()).getLink();
			// start and send google analytics information
			AppAnalyticsController
					.getGaTracker()
					.send(MapBuilder
							.createEvent("BrowseActivity_Screen", "link_touch",
									"BOTTOM : " + linkText, null).build());
			// end google analytics information
			viewURI(linkText);

		}
	}

	private void viewURI(String URI) {
		startLinkTimer = System.currentTimeMillis();
		if (URI != null) {
			if (!URI.startsWith("http://") && !URI.startsWith("https://")) {
				OpenProductPageRequest request = new OpenProductPageRequest(URI);
				try {
					LinkService linkService = AssociatesAPI.getLinkService();

					linkService.openRetailPage(request);
				} catch (NotInitializedException ex) {
					ex.printStackTrace();
				}

			} else {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(URI));
				startActivity(i);
			}
		}
	}

	/**
	 * Forwards a touch event to the pager of the given slice id, which must be TOP, MIDDLE or
	 * BOTTOM.
	 */
	public void dispatchEventToViewPager(MotionEvent event, int viewPosition) {

		getViewBySlice(viewPosition).dispatchTouchEvent(event);
	}

	/**
	 * Reports a connection only when some network whose type name is WIFI or MOBILE, compared
	 * ignoring case, is connected; networks of any other type are not counted.
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	/**
	 * Leaving this screen with back is blocked until the tutorial has finished.
	 */
	@Override
	public void onBackPressed() {
		if (mTutorial.isFinished()) {
			super.onBackPressed();
		} else {
			showShortToast(R.string.tutorial_in_progress);
		}
	}

	/**
	 * Stores the slicing lines and the session name only when both are set.
	 */
	private void saveToXMLFile() {
		if (mLines != null && mSession != null) {
			XMLsHelper helper = XMLsHelper
					.getInstance(this);
			helper.saveSliceLines(mLines);
			helper.setLastSessionName(mSession.getName());
		}
	}

	/**
	 * Checks the client credentials in the background and, on success, starts the activity class
	 * passed to execute. When PropertyLoader reports localhost, validation is skipped and counted
	 * as successful.
	 */
	private class ValidateCredentialsTask extends
			AsyncTask<Class<?>, Void, Response> {

		private Class<?> cls;

		@Override
		protected Response doInBackground(
				Class<?>... params) {
			cls = params[0];
			// Validate the credentials to ensure that they are correct
			if (PropertyLoader.getInstance().isOnLocalhost()) {

				return Response.SUCCESSFUL;
			} else {

				return clientManager.validateCredentials();
			}

		}

		@Override
		protected void onPostExecute(Response result) {
			// The load dialog is closed if it is still showing, before either starting the
			// activity or showing the error.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.cancel();
			}

			if (result == null || !result.requestWasSuccessful()) {
				// A missing or failed response means the credentials could
				// not be validated

				displayError(result, R.string.authentication_failed_please_try_again_later);

			} else { // If there is no error, we are good to go!
				BrowseActivity.this
						.startActivity(new Intent(BrowseActivity.this, cls));
			}
		}
	}

	/**
	 * Reacts when the user swipes left or right.
	 */
	private class ViewerPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Delay until the margins are deleted
		 * 
		 */
		private static final int TIME_UNTIL_MARGINS_DELETED = 300;

		/**
		 * Slice id of the pager this listener belongs to; it selects which pager and which link
		 * text the listener updates.
		 */
		private int mViewPosition;

		public ViewerPageChangeListener(int position) {
			this.mViewPosition = position;
		}

		public void onPageScrollStateChanged(int state) {

		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		/**
		 * Acts only once the middle and bottom pagers have adapters. It updates this slice's link
		 * text, then advances the tutorial as soon as any of the three pagers is away from real
		 * item 0.
		 */
		public void onPageSelected(int position) {
			if (mViewPagerMiddle.getAdapter() != null
					&& mViewPagerBottom.getAdapter() != null) {

				setVisibilityForWebsite(position);
				long posTop = ((ViewPagerAdapter) mViewPagerTop.getAdapter())
						.getCircularGalleryPosition(mViewPagerTop
								.getCurrentItem());
				long posMiddle = ((ViewPagerAdapter) mViewPagerMiddle
						.getAdapter()).getCircularGalleryPosition(mViewPagerMiddle
						.getCurrentItem());
				long posBottom = ((ViewPagerAdapter) mViewPagerBottom
						.getAdapter()).getCircularGalleryPosition(mViewPagerBottom
						.getCurrentItem());
				if (posTop != 0 || posMiddle != 0 || posBottom != 0) {
					mTutorial.goToNextStep(BrowseActivity.this);
				}
			}

		}

		private ViewPager getCurrentView() {
			ViewPager currentlyActiveView = null;
			switch (mViewPosition) {
			case TOP:
				currentlyActiveView = mViewPagerTop;
				break;
			case MIDDLE:
				currentlyActiveView = mViewPagerMiddle;
				break;
			case BOTTOM:
				currentlyActiveView = mViewPagerBottom;
				break;

			}
			return currentlyActiveView;
		}

		/**
		 * Reads the picture at the selected position from this pager's adapter and shows or hides
		 * the matching link text.
		 */
		protected void setVisibilityForWebsite(int position) {
			ViewPager currentView = getCurrentView();
			if (currentView.getAdapter() instanceof ViewPagerAdapter) {
				PictureInfo item = ((ViewPagerAdapter) currentView.getAdapter())
						.getItemAtPosition(position);
				changeTextViewOnWebsite(item, getWebsiteTextView());
			}
		}

		private View getWebsiteTextView() {
			View textViewWeb = null;
			switch (mViewPosition) {
			case TOP:
				textViewWeb = findViewById(R.id.textViewTop);
				break;
			case MIDDLE:
				textViewWeb = findViewById(R.id.textViewMiddle);
				break;
			case BOTTOM:
				textViewWeb = findViewById(R.id.textViewBottom);
				break;

			}
			return textViewWeb;
		}
	}

}
