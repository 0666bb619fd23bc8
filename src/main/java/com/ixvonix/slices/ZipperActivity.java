/*
 * Provides a base activity with a zipper-shaped slide-out menu plus shared services for its
 * subclasses: toasts, a help dialog, runtime permissions, in-app billing, and banner ads picked by
 * the app's package name. Touches on the zipper image and on the open button panel feed one
 * GestureDetector, which calls openOrCloseMenu. That method flips mZipperOpened, and runAnimations
 * then chains frame animations on the two zipper ImageViews, showing the button panel only after
 * both finish. Subclasses supply the page content, the tab image and hooks that hide or show their
 * own buttons as the zipper opens, closes or the window loses focus. onCreate must call
 * setContentView before any zipper view is used; onResume rechecks permissions and storage on
 * every resume.
 */
package com.ixvonix.slices;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixvonix.slices.billing.BillingAmazon;
import com.ixvonix.slices.billing.BillingGoogle;
import com.ixvonix.slices.billing.IBilling;
import com.ixvonix.slices.billing.IBillingListener;
import com.ixvonix.slices.tutorial.TutorialHelper;
import com.ixvonix.slices.utils.AdRequestManager;
import com.ixvonix.slices.utils.DatabaseHelper;
import com.ixvonix.slices.utils.XMLsHelper;

import java.util.ArrayList;

/**
 * All Java code regarding menu and other general stuff.
 * Activities that needs to have this kind of menu can extend this class. + Tutorial functionality.
 * 
 * Warning: Zipper menu assumes this hierarchy:
 * 
 * RelativeLayout
 * 		- ImageView for zipper
 * 		- ImageView for taller zipper
 * 		- LinearLayout for clickable buttons
 * 
 *
 */
public abstract class ZipperActivity extends FragmentActivity implements IBillingListener {
	private static String TAG = "ZipperActivity";
	protected ImageView mZipperImage;
	protected ImageView mZipperImageTaller;
	protected View mZipperMenu;
	/**
	 * Single record of whether the menu counts as open; it is flipped before animations start, so
	 * runAnimations reads the new state, not the old one.
	 */
	private boolean mZipperOpened;
	/**
	 * Builds the AdRequest objects used by loadGoogleAdView and createAdView.
	 */
	private AdRequestManager adRequests = new AdRequestManager();

	/**
	 * Nothing in this class assigns it, so it stays null unless a subclass sets it; the uses in
	 * this class check for null first.
	 */
	protected TutorialHelper mTutorial;

	protected ImageView mHelpButton;

	/**
	 * Shared by the zipper image and the button panel touch listeners; onDestroy sets it to null
	 * after both listeners are removed.
	 */
	private GestureDetector mGestureDetect = new GestureDetector(getApplication(), new OnGestureListener() {
		// Compared against raw screen coordinates, so the threshold is in pixels, not
		// density-independent units.
		private static final int GESTURE_MINIMUM_DISTANCE = 50;

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// A scroll of more than 50 px from where the finger went down closes the menu.
			// Scrolling never opens it.
			if (Math.abs(e1.getRawX() - e2.getRawX()) > GESTURE_MINIMUM_DISTANCE || Math.abs(e1.getRawY() - e2.getRawY()) > GESTURE_MINIMUM_DISTANCE) {
				if (mZipperOpened) {
					mZipperOpened = false;
					runAnimations(-1, R.drawable.anim_zipper_reverse);
					mZipperMenu.setVisibility(View.GONE);
					return true;
				}
			}

			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// Start x minus end x above 50 means a leftward fling, which opens a closed menu; any
			// other fling, such as a right, vertical or short one, closes an open menu.
			if ((e1.getRawX() - e2.getRawX()) > GESTURE_MINIMUM_DISTANCE) {
				if (!mZipperOpened)
					openOrCloseMenu();
			} else {
				if (mZipperOpened)
					openOrCloseMenu();
			}
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

	});
	/**
	 * Null until initInAppBilling runs for a known store package; onDestroy releases it.
	 */
	protected IBilling mBillingHelper;

	/**
	 * May return null, in which case addSpecificView adds nothing.
	 */
	protected abstract View getSpecificView();

	/**
	 * Runs animations of both zippers. Showing hiding and removing.
	 * 
	 * @param resourceID1
	 *            this has to be drawable with AnimationDrawable
	 * @param resourceID2
	 *            this has to be drawable with AnimationDrawable
	 */
	private void runAnimations(int resourceID1, int resourceID2) {
		// Total delay so far in ms; each animation is scheduled to start when the previous one
		// ends.
		int animationDuration = 0;
		// Opening runs the small zipper, then the taller one, then shows the panel; closing hides
		// the panel at once and runs the two in reverse order.
		if (mZipperOpened) {
			animationDuration = runAnimationDelayed(mZipperImage, resourceID1, animationDuration);
			// -1 means no animation resource was given, so the next step runs with no delay.
			if (animationDuration == -1) {
				animationDuration = 0;
			}
			// When the small zipper finishes, subclass buttons are hidden and the taller zipper
			// becomes visible for its own animation.
			mZipperImage.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideButtonsOnOpen();
					mZipperImageTaller.setVisibility(View.VISIBLE);
				}
			}, animationDuration);
			// The taller zipper starts once the small one ends, so the menu waits for both.
			int tallerDuration = runAnimationDelayed(mZipperImageTaller, resourceID2, animationDuration);
			if (tallerDuration != -1) {
				animationDuration += tallerDuration;
			}
			mZipperMenu.postDelayed(new Runnable() {
				@Override
				public void run() {
					mZipperMenu.setVisibility(View.VISIBLE);
					getTabImageView().setPressed(true);
				}
			}, animationDuration);
		} else {
			// The panel is hidden before the reverse animations so its buttons cannot be tapped
			// mid-close.
			mZipperMenu.setVisibility(View.GONE);
			animationDuration = runAnimationDelayed(mZipperImageTaller, resourceID1, animationDuration);
			if (animationDuration == -1) {
				animationDuration = 0;
			}
			mZipperImage.postDelayed(new Runnable() {
				@Override
				public void run() {
					mZipperImageTaller.setVisibility(View.GONE);
					showButtonsOnClose();
				}
			}, animationDuration);
			// Starts after the taller reverse ends; its duration is not needed because nothing is
			// scheduled after it. When called from onScroll with -1 first, the taller step is
			// skipped and this runs at once.
			runAnimationDelayed(mZipperImage, resourceID2, animationDuration);
		}
	}

	private int runAnimationDelayed(final View view, int resourceID, int addTime) {
		// -1 signals no animation; callers treat it as zero delay.
		int animDuration = -1;
		if (resourceID != -1) {
			// setup the animation on the view
			view.setBackgroundResource(resourceID);

			// get the background, which has been compiled to an AnimationDrawable object, now start the animation
			final AnimationDrawable mAnimation = (AnimationDrawable) view.getBackground();

			// The background changes at once, but visibility and start wait addTime ms, so chained
			// animations play one after another.
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(View.VISIBLE);
					mAnimation.start();
				}
			}, addTime);

			// Returned right away, before the delayed start, so callers can schedule what follows.
			animDuration = getAnimDuration(mAnimation);
		}
		return animDuration;
	}

	private int getAnimDuration(final AnimationDrawable mAnimation) {
		// Sums every frame's duration, e.g. three frames of 40 ms give 120 ms.
		int duration = 0;
		for (int i = 0; i < mAnimation.getNumberOfFrames(); i++) {
			duration += mAnimation.getDuration(i);
		}
		return duration;
	}

	protected Toast mToast;

	protected DatabaseHelper mDBHelper;

	protected static final int HELP_DIALOG = 2;

	/**
	 * Help image shown when the zipper is closed; onCreate sets a default and addHelp replaces it.
	 */
	private int imageHelpID;

	protected static final int HELP_BUTTON_ID = 123;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDBHelper = new DatabaseHelper(this);

		// Must come before every findViewById below, which looks in this layout.
		setContentView(R.layout.zipper_menu);

		mZipperMenu = findViewById(R.id.linearLayoutButtons);

		mZipperMenu.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				mGestureDetect.onTouchEvent(e);
				return true;
			}
		});

		mZipperImage = (ImageView) findViewById(R.id.imageViewZipper);
		mZipperImageTaller = (ImageView) findViewById(R.id.imageViewZipperTall);

		// Needs mZipperImage, so it runs only after the view lookups.
		enableMenu();

		imageHelpID = R.drawable.help_menu;

		// Runs after mZipperImage is found because addSpecificView positions the content above it.
		addSpecificView(getSpecificView());

		XMLsHelper xml = XMLsHelper.getInstance(this);

		// Free users get the current store's ad view loaded and the other store's removed; a
		// package matching neither store keeps both and loads none.
		if (!xml.isPremiumUser()) { // add Ads for free users
			if (isGooglePlayVersion()) {
				destroyAmazonAdView((AdLayout) findViewById(R.id.includeAmazonAdViewTop));
				loadGoogleAdView((AdView) findViewById(R.id.includeAdViewTop));
			} else if (isAmazonStoreVersion()) {
				destroyGoogleAdView((AdView) findViewById(R.id.includeAdViewTop));
				loadAmazonAdView((AdLayout) findViewById(R.id.includeAmazonAdViewTop));
			}
		}
	}

	protected void addSpecificView(View view) {
		// Index 0 puts the page behind the zipper views in drawing order, filling the layout above
		// the zipper image.
		if (view != null) {
			RelativeLayout mainWithTabs = (RelativeLayout) findViewById(R.id.relativeLayoutZipper);

			RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			relParams.addRule(RelativeLayout.ABOVE, mZipperImage.getId());
			mainWithTabs.addView(view, 0, relParams);
		}
	}

	public Toast getToast() {
		return mToast;
	}

	/**
	 * Shows short toast with message from resource.
	 * 
	 * @param id
	 *            of message to be shown in Toast.
	 */
	protected void showShortToast(int id) {
		// Cancelling the previous toast stops messages from queueing one after another.
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(this, id, Toast.LENGTH_SHORT);
		mToast.show();
	}

	protected void showLongToast(int id) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(this, id, Toast.LENGTH_LONG);
		mToast.show();
	}

	public TutorialHelper getTutorial() {
		return mTutorial;
	}

	public void disableMenu() {
		// With no listener, taps and flings on the zipper image no longer reach the gesture
		// detector.
		mZipperImage.setOnTouchListener(null);
	}

	public void enableMenu() {
		// Returning true consumes ACTION_DOWN, which Android requires for the later move and up
		// events to reach this listener and the detector.
		mZipperImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mGestureDetect.onTouchEvent(event);
				return true;
			}
		});
	}

	protected void hideMenu() {
		// INVISIBLE keeps the layout space; isVisualZipperEnabled then returns false, so the menu
		// key is ignored too.
		mZipperImage.setVisibility(View.INVISIBLE);
	}

	protected void showMenu() {
		mZipperImage.setVisibility(View.VISIBLE);
	}

	protected void closeMenuWithoutAnim() {
		if (mZipperOpened) {
			// The tutorial can keep the zipper open, e.g. while a step points at a menu button.
			if (mTutorial != null && mTutorial.shouldNotCloseZipper()) {
				return;
			}
			mZipperOpened = false;
			// Restores the static closed frame directly instead of running the reverse animation.
			mZipperImage.setBackgroundResource(R.drawable.zipper_hdpi_1);
			mZipperImageTaller.setVisibility(View.GONE);
			mZipperMenu.setVisibility(View.GONE);
			// just show hidden buttons again
			showButtonsOnClose();
		}
	}

	protected void openOrCloseMenu() {
		// The flag must change before runAnimations, which branches on it.
		if (!mZipperOpened) {
			mZipperOpened = true;
			runAnimations(R.drawable.anim_zipper, R.drawable.anim_zipper_taller);
			// The tutorial advances only on opening, not closing.
			if (mTutorial != null) {
				mTutorial.goToNextStep(this);
			}
		} else {
			mZipperOpened = false;
			runAnimations(R.drawable.anim_zipper_taller_reverse, R.drawable.anim_zipper_reverse);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dropping the toast and closing the menu means the activity comes back with no stale
		// message and a closed zipper.
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		closeMenuWithoutAnim();
	}

	/**
	 * Releases listeners, billing helper and ad views.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches listeners first so no touch reaches the detector after it is set to null below.
		disableMenu();
		mZipperMenu.setOnTouchListener(null);
		if (mHelpButton != null) {
			mHelpButton.setOnClickListener(null);
			mHelpButton = null;
		}
		mGestureDetect = null;
		if (mBillingHelper != null) {
			mBillingHelper.destroy();
		}
		mBillingHelper = null;
		// Each store uses its own ad view id; only that store's view is destroyed here.
		if (isGooglePlayVersion()) {
			destroyGoogleAdView((AdView) findViewById(R.id.includeAdViewTop));
		} else if (isAmazonStoreVersion()) {
			destroyAmazonAdView((AdLayout) findViewById(R.id.includeAmazonAdViewTop));
		}

	}

	// /////////////////////////////////////////////////
	// Permissions /////////////////////////////////////
	// /////////////////////////////////////////////////

	private static final int PERMISSIONS_REQUEST = 3;

	private static final String[] requiredPermissions = {
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Called only if all permissions are granted.
	 */
	protected void onPermissionsGranted() {
		// Runs on every resume while all permissions are held, building a new helper each time.
		DatabaseHelper db = new DatabaseHelper(this);
		db.updateDatabase();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so permissions revoked in system settings are asked for again.
		checkPermissions();
		if (!isSDcardAvailable()) {
			Toast.makeText(this, R.string.camera_is_unavailable_because_sd_card_is_mounted_on_pc_disconnect_usb_cable_to_proceed_, Toast.LENGTH_LONG)
					.show();
			// With external storage unavailable the task is sent to the background instead of
			// staying on screen.
			moveTaskToBack(true);
		} else {
			XMLsHelper xml = XMLsHelper.getInstance(this);
			// Checked on each resume, so a purchase made elsewhere removes ads the next time this
			// activity returns.
			if (xml.isPremiumUser()) {
				if (isGooglePlayVersion()) {
					destroyGoogleAdView((AdView) findViewById(R.id.includeAdViewTop));
				} else if (isAmazonStoreVersion()) {
					destroyAmazonAdView((AdLayout) findViewById(R.id.includeAmazonAdViewTop));
					destroyGoogleAdView((AdView) findViewById(R.id.includeAdViewTop));
				}
			}
		}
	}

	protected void checkPermissions() {
		// Before API 23 permissions are granted at install time, so there is nothing to ask.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			onPermissionsGranted();
			return;
		}

		ArrayList<String> missingPermissions = new ArrayList<String>();
		for (String permission : requiredPermissions) {
			if (ContextCompat.checkSelfPermission(this, permission)
					!= PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(permission);
			}
		}

		if (missingPermissions.isEmpty()) {
			onPermissionsGranted();
		} else {
			Log.i("Permissions", "Request missing permissions " + TextUtils.join(", ", missingPermissions));
			// Only missing permissions are requested, e.g. just storage when the camera is already
			// allowed.
			ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), PERMISSIONS_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PERMISSIONS_REQUEST: {
				boolean permissionGranted = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						permissionGranted = false;
						break;
					}
				}

				// An empty grantResults array, as when the request is interrupted, counts as a
				// denial. A denial asks again through checkPermissions, so the prompt repeats
				// until everything is granted, unless the user chose not to be asked again: such a
				// request would be refused at once, over and over. An empty answer asks no more:
				// Android gives one at once to a request made while another is pending, and the
				// next resume asks again.
				if (permissionGranted & grantResults.length > 0) {
					Log.i("Permissions", "All permissions granted, proceeding as usual");
					onPermissionsGranted();
				} else {
					Log.i("Permissions", "Permissions denied");
					boolean canAskAgain = grantResults.length > 0;
					for (int i = 0; i < grantResults.length; i++) {
						// permissions[i] and grantResults[i] refer to the same permission, so the
						// index pairs them.
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED
								&& !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
							canAskAgain = false;
						}
					}
					if (canAskAgain) {
						checkPermissions();
					}
				}
				return;
			}
		}
	}

	public void goToBrowse(View view) {
		goToAnotherTab(view.getContext().getClass(), BrowseActivity.class);
	}

	public void goToTakePicture(View view) {
		goToAnotherTab(view.getContext().getClass(), SlicesActivity.class);
	}

	public void goToSettings(View view) {
		goToAnotherTab(view.getContext().getClass(), SelectActivity.class);
	}

	private void goToAnotherTab(Class<?> currentClass, Class<?> switchToClass) {
		// Choosing the current activity's own tab toggles the menu instead of restarting the
		// activity.
		if (!currentClass.equals(switchToClass)) {
			getTabImageView().setPressed(false);
			Intent intent = new Intent(this, switchToClass);
			// CLEAR_TOP brings an existing instance of the target forward and finishes the
			// activities above it, so tabs do not pile up on the back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			openOrCloseMenu();
		}
	}

	/**
	 * Gets hardware button to open zipper on button press
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key toggles the zipper only while it is visible and enabled.
			if (isVisualZipperEnabled()) {
				openOrCloseMenu();
			}
		}
		// The event is still passed on, so default menu-key handling also runs.
		return super.onKeyDown(keyCode, event);
	}

	protected abstract ImageView getTabImageView();

	public boolean isZipperOpened() {
		return mZipperOpened;
	}

	public boolean isVisualZipperEnabled() {
		return mZipperImage.getVisibility() == View.VISIBLE && mZipperImage.isEnabled();
	}

	protected abstract void showButtonsOnClose();

	protected abstract void hideButtonsOnOpen();

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialogs made through showDialog are reused, so the image is refreshed each time because
		// the zipper may have opened or closed since.
		switch (id) {
			case HELP_DIALOG: {
				ImageView img = (ImageView) dialog.findViewById(R.id.imageViewHelp);
				if (isZipperOpened()) {
					img.setImageResource(R.drawable.help_menu);
				} else {
					img.setImageResource(imageHelpID);
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = null;
		switch (id) {
			case HELP_DIALOG: {
				dialog = createHelpDialog();
				dialog.show();
				break;
			}
			default: {
				break;
			}
		}
		return dialog;
	}

	protected Dialog createHelpDialog() {
		final Dialog mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mDialog.setTitle(R.string.help_dialog_title);
		mDialog.setContentView(R.layout.help_dialog);
		ImageView img = (ImageView) mDialog.findViewById(R.id.imageViewHelp);
		// An open zipper shows the menu help; otherwise the page's own help image.
		if (isZipperOpened()) {
			img.setImageResource(R.drawable.help_menu);
		} else {
			img.setImageResource(imageHelpID);
		}
		ImageView close = (ImageView) mDialog.findViewById(R.id.imageViewCloseHelp);
		// Both back-cancel and the close button press the tab again, since moving away left it
		// unpressed.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				getTabImageView().setPressed(true);
			}
		});
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				getTabImageView().setPressed(true);
			}
		});

		return mDialog;
	}

	protected void addHelp(int helpID) {
		// Creates the help button for this page; the help image applies even when the button is
		// not placed.
		imageHelpID = helpID;
		mHelpButton = new ImageView(this);
		mHelpButton.setBackgroundResource(R.drawable.help);
		mHelpButton.setId(HELP_BUTTON_ID);
		mHelpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mToast != null) {
					mToast.cancel();
					mToast = null;
				}
				showDialog(HELP_DIALOG);
			}
		});

		View googleAdView = findViewById(R.id.includeAdViewTop);
		View amazonAdView = findViewById(R.id.includeAmazonAdViewTop);

		// The button is placed only when neither ad view id is found in the layout, and then only
		// if the content root's first child is a RelativeLayout, at its top-right corner.
		if (googleAdView == null && amazonAdView == null) {
			ViewGroup addBelow = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			if (addBelow instanceof ViewGroup) {
				if (addBelow instanceof RelativeLayout) {
					RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					rel_btn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					rel_btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					mHelpButton.setLayoutParams(rel_btn);
					addBelow.addView(mHelpButton);
				}
			} else {
				imageHelpID = -1;
			}
		}
	}

	protected void removeAllViewsExceptZipper() {
		RelativeLayout mainWithTabs = (RelativeLayout) findViewById(R.id.relativeLayoutZipper);

		// Backwards, so a removal does not shift the next child into the index just checked.
		for (int i = mainWithTabs.getChildCount() - 1; i >= 0; i--) {
			View child = mainWithTabs.getChildAt(i);
			// Keeps only the zipper image, the taller zipper and the button panel, matched by id;
			// everything else, including page content, is removed.
			if (child.getId() != mZipperImage.getId() && child.getId() != mZipperImageTaller.getId() && child.getId() != mZipperMenu.getId()) {
				mainWithTabs.removeView(child);
			}
		}
	}

	// ////////////////////////////////////////////
	// In app Billing Purchase Helper ////////////
	// ////////////////////////////////////////////

	/**
	 * Init in app billing + amazon
	 */
	protected void initInAppBilling() {
		// The billing implementation is picked by the same package-name test used for ads; other
		// packages leave mBillingHelper null.
		if (isGooglePlayVersion()) {
			mBillingHelper = new BillingGoogle();
			mBillingHelper.init(this, this);
		} else if (isAmazonStoreVersion()) {
			mBillingHelper = new BillingAmazon();
			mBillingHelper.init(this, this);
			// An IllegalArgumentException here is ignored so logging and testing flags below are
			// still set.
			try {
				AdRegistration.setAppKey(getResources().getString(R.string.amazon_associates_api));
			} catch (IllegalArgumentException e) {
			}
			AdRegistration.enableLogging(false);
			AdRegistration.enableTesting(true);
		}
	}
	
	protected boolean isAmazonStoreVersion() {
		// The store is decided only by comparing the package name to a fixed string; a package
		// matching neither gets no billing, no ads and a null market link.
		return getPackageName().equals("com.ixvonix.mixmeamazon");
	}

	protected boolean isGooglePlayVersion() {
		return getPackageName().equals("com.ixvonix.slices");
	}

	public String getMarketLink() {
		if (isGooglePlayVersion()) {
			return getString(R.string.rateLink);
		} else if (isAmazonStoreVersion()) {
			return getString(R.string.rateLinkAmazon);
		} else {
			// Callers must handle null for packages matching neither store.
			return null;
		}
	}

	@Override
	public void onPurchaseFinishedSuccesful() {
		// Stored in mToast so onPause and other toasts can cancel it.
		mToast = Toast.makeText(this, R.string.iab_success, Toast.LENGTH_SHORT);
		mToast.show();
	}

	/**
	 * Shows information dialog with an option to upgrade.
	 */
	protected void startBetaDialog() {
		final Dialog informationDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		informationDialog.setContentView(R.layout.app_billing_dialog);
		TextView continueButton = (TextView) informationDialog.findViewById(R.id.continueButton);
		TextView upgradeButton = (TextView) informationDialog.findViewById(R.id.upgradeButton);
		upgradeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requires initInAppBilling to have set mBillingHelper before the dialog is shown.
				mBillingHelper.purchase();
				informationDialog.cancel();
			}
		});
		continueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				informationDialog.cancel();
			}
		});
		informationDialog.show();
	}

	public DatabaseHelper getDBHelper() {
		return mDBHelper;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regained focus shows buttons only if the zipper is closed; the open menu keeps them
		// hidden. Losing focus, as when a dialog opens, always hides them.
		if (hasFocus && !mZipperOpened) {
			showButtonsOnClose();
		} else if (!hasFocus) {
			hideButtonsOnOpen();
		}
	}

	@SuppressLint("InlinedApi")
	public boolean isSDcardAvailable() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only, shared over USB or removed storage return false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	protected void destroyGoogleAdView(AdView adView) {
		if (adView != null) {
			// Removing the view from its parent means later findViewById calls return null, so
			// repeated destroy calls do nothing.
			if (adView.getParent() != null) {
				((ViewGroup) adView.getParent()).removeView(adView);
			}
			adView.removeAllViews();
			adView.destroy();
		}
	}

	protected void destroyAmazonAdView(AdLayout adLayout) {
		if (adLayout != null) {
			if (adLayout.getParent() != null) {
				((ViewGroup) adLayout.getParent()).removeView(adLayout);
			}
			adLayout.removeAllViews();
			adLayout.destroy();
		}
	}

	/**
	 * Lets subclasses drop ads once the premium flag is set, without waiting for the next resume.
	 */
	protected void destroyAdViewsIfPremium() {
		XMLsHelper xml = XMLsHelper.getInstance(this);
		if (xml.isPremiumUser()) {
			destroyAdViews();
		}
	}

	protected void destroyAdViews() {
		if (isGooglePlayVersion()) {
			destroyGoogleAdView((AdView) findViewById(R.id.includeAdViewTop));
		} else if (isAmazonStoreVersion()) { 
			destroyAmazonAdView((AdLayout) findViewById(R.id.includeAmazonAdViewTop));
			destroyGoogleAdView((AdView) findViewById(R.id.includeAdViewTop));
		}
	}

	protected void loadGoogleAdView(AdView adView) {
		if (adView != null) {
			// A null view, as when it was already destroyed, is skipped.
			AdRequest adRequest = adRequests.getAdRequestObj();
			adView.loadAd(adRequest);
		}
	}
	
	protected void loadAmazonAdView(AdLayout adLayout) {
		if (adLayout != null) {
			AdTargetingOptions adOptions = new AdTargetingOptions();
			adLayout.loadAd(adOptions);
		}
	}

	protected void createAdView(RelativeLayout laySide) {
		if (laySide != null) {
			if (isGooglePlayVersion()) {
				// The Google banner wraps content at the top and loads before being added; the
				// Amazon layout spans the width and is added before loading.
				RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				AdView mAdView = new AdView(this);
				mAdView.setAdUnitId(getString(R.string.admob_key_banner));
				mAdView.setAdSize(AdSize.SMART_BANNER);
				AdRequest adRequest = adRequests.getAdRequestObj(); // creating request object
				mAdView.loadAd(adRequest);
				laySide.addView(mAdView, lay);
			} else if (isAmazonStoreVersion()) {
				RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				AdLayout adLayout = new AdLayout(this);
				laySide.addView(adLayout, lay);
				AdTargetingOptions adOptions = new AdTargetingOptions();
				adLayout.loadAd(adOptions);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// entering your activity.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// exiting your activity.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	/**
	 * Sets enabled state and alpha of the given image view
	 * @param img 		image view to be changed
	 * @param isEnabled if true, the image view is enabled and fully opaque
	 */
	public void setEnabled(ImageView img, boolean isEnabled) {
		// Disabled images are drawn at alpha 100 of 255, about 40% opaque; enabled ones are fully
		// opaque.
		img.setEnabled(isEnabled);
		if (isEnabled) {
			img.setAlpha(255);
		} else {
			img.setAlpha(100);
		}
	}
}
