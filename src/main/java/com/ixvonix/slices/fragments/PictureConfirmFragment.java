/*
 * Shows a just-taken picture so the user can keep or discard it, with a banner ad for non-premium
 * users. newInstance packs the image bytes, preview size and a mirror flag into the arguments.
 * onCreateView reads them back, decodes a bitmap sampled to the preview size, mirrors it when
 * asked and displays it. Keep hands the displayed bitmap to the host, while cancel first removes
 * the ad and then notifies the host. The host activity must implement the listener, which onAttach
 * enforces.
 */
package com.ixvonix.slices.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ixvonix.slices.R;
import com.ixvonix.slices.SlicesActivity;
import com.ixvonix.slices.memory.ImageResizer;
import com.ixvonix.slices.memory.RecyclingBitmapDrawable;
import com.ixvonix.slices.memory.Utils;
import com.ixvonix.slices.tutorial.TutorialHelper;
import com.ixvonix.slices.utils.AdRequestManager;
import com.ixvonix.slices.utils.XMLsHelper;

public class PictureConfirmFragment extends Fragment {
	private static String TAG = "PictureConfirmDialogFragment";
	private static final String DATA_KEY = "data";
	private static final String WIDTH_KEY = "width";
	private static final String PREVIEW_WIDTH_KEY = "preview_width";
	private static final String PREVIEW_HEIGHT_KEY = "preview_height";
	private static final String FLIP_IMAGE = "flip_image";

	/*
	 * The activity that creates an instance of this fragment must
	 * implement this interface in order to receive event callbacks.
	 */
	public interface PictureConfirmDialogFragmentListener {
		/**
		 * Receives the bitmap currently shown, which was decoded at preview size and mirrored if
		 * flip was set, not the raw bytes.
		 */
		public void onConfirmPressed(Bitmap mSelectedBitmap);

		/**
		 * Called after the current store's ad view has been removed.
		 */
		public void onCancelPressed();

	}

	/*Ads View*/
	private AdView mGoogleAdView;
	private AdLayout mAmazonAdView;
	private AdRequestManager adRequests = new AdRequestManager();
	// TutorialHelper
	private TutorialHelper mTutorial = null;

	// Use this instance of the interface to deliver action events
	private PictureConfirmDialogFragmentListener mListener;
	/**
	 * These fields are filled from the arguments in onCreateView, not in newInstance.
	 */
	private byte[] data;
	private int width;
	private int phWidth;
	private int phHeight;
	private boolean flip;

	/**
	 * Note that the height comes before the width here. Each value is stored under its own key, so
	 * onCreateView reads them back correctly.
	 */
	public static PictureConfirmFragment newInstance(byte[] data, int width,
			int pheight, int pwidth, boolean flip) {
		PictureConfirmFragment frag = new PictureConfirmFragment();
		Bundle args = new Bundle();
		args.putByteArray(DATA_KEY, data);
		args.putInt(WIDTH_KEY, width);
		args.putInt(PREVIEW_HEIGHT_KEY, pheight);
		args.putInt(PREVIEW_WIDTH_KEY, pwidth);
		args.putBoolean(FLIP_IMAGE, flip);
		frag.setArguments(args);
		return frag;
	}

	// Override the Fragment.onAttach() method to instantiate the
	// PictureConfirmDialogFragmentListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the PictureConfirmDialogFragmentListener so we can
			// send events to the host
			mListener = (PictureConfirmDialogFragmentListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.getClass().getName()
					+ " must implement PictureConfirmDialogFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This relies on the arguments set by newInstance; a fragment made without it has no
		// Bundle to read.
		data = getArguments().getByteArray(DATA_KEY);
		width = getArguments().getInt(WIDTH_KEY);
		phWidth = getArguments().getInt(PREVIEW_WIDTH_KEY);
		phHeight = getArguments().getInt(PREVIEW_HEIGHT_KEY);
		flip = getArguments().getBoolean(FLIP_IMAGE);
		View v = inflater.inflate(R.layout.confirm_photo_fragment, container,
				false);

		// Get the keep and cancel buttons
		final ImageView mKeepPicture = (ImageView) v
				.findViewById(R.id.imageView_keep_picture);
		final ImageView mCancelPicture = (ImageView) v
				.findViewById(R.id.imageView_cancel_picture);

		// get proper padding
		int buttonDistance = XMLsHelper.getInstance(getActivity())
				.getTwoButtonDistance();
		// The keep button gets left padding and the cancel button gets right padding of the same
		// size, spreading the pair apart by the configured gap.
		mKeepPicture.setPadding(buttonDistance, 0, 0, 0);
		mCancelPicture.setPadding(0, 0, buttonDistance, 0);

		RelativeLayout adRelativeLayoutParent = (RelativeLayout) v.findViewById(R.id.confirmPictureRelativeLayout);
		final ImageView mShowPicture = (ImageView) v
				.findViewById(R.id.imageView_show_picture);

		// decode the bitamp attached
		Bitmap bmp = ImageResizer.decodeSampledBitmapFromByteArray(data,
				phWidth, phHeight);
		// The bitmap was sampled toward phWidth by phHeight, so the mirror works on the
		// preview-sized image, not the full capture.
		if (flip) {
			// flip
			Matrix matrix = new Matrix();
			// Scaling x by -1 swaps left and right; in a 640-pixel-wide image, column 0 ends up at
			// column 639. createBitmap returns a new bitmap, and bmp then points to it.
			matrix.preScale(-1.0f, 1.0f);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
					bmp.getHeight(), matrix, true);
		}

		// create the correctly sized drawable
		mShowPicture.setImageDrawable(getDrawableFromBitmap(bmp));
		mKeepPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// We'll disable the ability to click on the keep picture
				// until the picture taking process will end up.
				mKeepPicture.setClickable(false);
				// The cast holds because getDrawableFromBitmap always returns a BitmapDrawable or
				// a subclass of it.
				final Bitmap bitmap = ((BitmapDrawable) mShowPicture
						.getDrawable()).getBitmap();
				// The keep button stays disabled after this; the class never re-enables it, so a
				// second tap cannot send the bitmap again.
				mListener.onConfirmPressed(bitmap);
			}
		});
		mCancelPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ad is torn down before the host is told about the cancel.
				if (isGooglePlayVersion())
					destroyGoogleAdView(mGoogleAdView);
				else if (isAmazonStoreVersion())
					destroyAmazonAdView(mAmazonAdView);
				// cancel the take of the picture
				mListener.onCancelPressed();
			}
		});
		// Create the AdView
		XMLsHelper helper = XMLsHelper.getInstance(getActivity());
		// Premium users get no ad, so the ad fields stay null, and the destroy helpers skip null
		// views.
		if (!helper.isPremiumUser()) {
			this.createAdView(adRelativeLayoutParent);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume under a SlicesActivity fetches the tutorial and advances one step.
		// Later resumes only restore the current step, so returning to this screen does not
		// advance it again. Under any other host, mTutorial stays null and nothing happens.
		if (mTutorial == null && getActivity() instanceof SlicesActivity) {
			// Tutorial
			mTutorial = ((SlicesActivity) getActivity()).getTutorial();
			mTutorial.goToNextStep(getActivity());
		} else if (mTutorial != null) {
			mTutorial.setCurrentStepState();
		}
	}

	/**
	 * Only one ad type is made per build. An existing view of that type is destroyed before its
	 * replacement, so repeated calls do not stack banners.
	 */
	private void createAdView(RelativeLayout parent) {
		if (parent != null) {
			if (isGooglePlayVersion()) {
				// The Google banner.
				RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				if (mGoogleAdView != null) {
					destroyGoogleAdView(mGoogleAdView);
				}
				mGoogleAdView = new AdView(getActivity());
				mGoogleAdView.setAdUnitId(getString(R.string.admob_key_banner));
				mGoogleAdView.setAdSize(AdSize.SMART_BANNER);
				// The Google view starts loading before it is added to the parent, whereas the
				// Amazon view below is added first and then loaded.
				AdRequest adRequest = adRequests.getAdRequestObj();
				// Start loading the ad in the background.
				mGoogleAdView.loadAd(adRequest);
				parent.addView(mGoogleAdView, lay);

			} else if (isAmazonStoreVersion()) {
				// The Amazon banner.
				RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				if (mAmazonAdView != null) {
					destroyAmazonAdView(mAmazonAdView);
				}
				mAmazonAdView = new AdLayout(getActivity());
				parent.addView(mAmazonAdView, lay);
				mAmazonAdView.loadAd(new AdTargetingOptions());
			}
		}

	}

	private BitmapDrawable getDrawableFromBitmap(Bitmap bitmap) {
		Resources res = getResources();
		BitmapDrawable drawable;
		// Honeycomb and newer get a plain BitmapDrawable; older versions get a
		// RecyclingBitmapDrawable.
		if (Utils.hasHoneycomb()) {
			// Running on Honeycomb or newer, so wrap in a standard
			// BitmapDrawable
			drawable = new BitmapDrawable(res, bitmap);
		} else {
			// Running on Gingerbread or older, so wrap in a
			// RecyclingBitmapDrawable
			// which will recycle automagically
			drawable = new RecyclingBitmapDrawable(res, bitmap);
		}
		return drawable;
	}

	/**
	 * This acts only on a view that is still attached. It removes the view from its parent before
	 * destroying it, and because removal clears the parent, a second call does nothing.
	 */
	protected void destroyGoogleAdView(AdView view) {
		if (view != null && view.getParent() != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
			view.destroy();
		}
	}

	protected void destroyAmazonAdView(AdLayout view) {
		if (view != null && view.getParent() != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
			view.destroy();
		}
	}

	protected boolean isAmazonStoreVersion() {
		// The store is detected by an exact package-name match. A package matching neither name
		// gets no ad and no ad cleanup.
		return getActivity().getPackageName().equals("com.ixvonix.mixmeamazon");
	}

	protected boolean isGooglePlayVersion() {
		return getActivity().getPackageName().equals("com.ixvonix.slices");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This repeats the cancel button's cleanup. If cancel already removed the view, the parent
		// check turns this into a no-op.
		if (isGooglePlayVersion())
			destroyGoogleAdView(mGoogleAdView);
		else if (isAmazonStoreVersion())
			destroyAmazonAdView(mAmazonAdView);
	}
}
