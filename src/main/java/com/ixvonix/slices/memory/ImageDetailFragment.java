/*
 * Shows one stored picture or one slice of a picture, loaded in the background through the hosting
 * BrowseActivity's image worker. newInstance packs the path, slice position, whole-picture flag
 * and slice coordinates into arguments, and onCreate reads them back. onCreateView picks a top,
 * middle or bottom layout from the position and uses the coordinates to offset the progress bar
 * and error image. Loading starts in onActivityCreated. onPause records whether a bitmap is
 * showing, so onResume can restart an unfinished load, and onDestroy cancels pending work and
 * releases the drawable.
 */
package com.ixvonix.slices.memory;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixvonix.slices.BrowseActivity;
import com.ixvonix.slices.R;

public class ImageDetailFragment extends Fragment {
    private static final String IMAGE_DATA_EXTRA = "extra_image_data";
    private static final String POSITION_DATA_EXTRA = "extra_image_position";
    private static final String IS_PICTURE_DATA_EXTRA = "extra_is_entire_image";
    private static final String SLICES_COORDINATES = "extra_slices_coordinates";
    private String mImagePath;
    private int mSlicePosition;
    private boolean mIsPicture;
    /**
     * Indexes 0, 1 and 2 are read by the layout offsets in onCreateView for middle and bottom
     * slices.
     */
    private float[] sliceCoordinates;
    private ImageView mImageView;
    private ProgressBar mProgressBar;
    private ImageView mImageErrorView;
    private ImageResizer mImageResizer;
    /**
     * Set in onPause when no bitmap is displayed yet, and cleared in onResume just before it loads
     * again.
     */
    private boolean mLoadNotFinishedBeforePaused = false;

    /**
     * Factory method to generate a new instance of the fragment given an image path.
     *
     * @param imagePath The path of the image to be displayed.
     * @param slicePosition The slice position for the image to be displayed.
     * @param isPicture The isPicture for the image to be displayed.
     * @param slicesCoordinates The slices coordinates for the image to be displayed.
     * @return A new instance of ImageDetailFragment with the given extras.
     */
    public static ImageDetailFragment newInstance(String imagePath, int slicePosition, boolean isPicture, float[] slicesCoordinates) {
        // All four values go into the same Bundle before the fragment is returned.
        final ImageDetailFragment f = new ImageDetailFragment();

        final Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, imagePath);
        f.setArguments(args);
        
        args.putBoolean(IS_PICTURE_DATA_EXTRA, isPicture);
        f.setArguments(args);
        
        args.putInt(POSITION_DATA_EXTRA, slicePosition);
        f.setArguments(args);
        
        args.putFloatArray(SLICES_COORDINATES, slicesCoordinates);
        return f;
    }

    /**
     * Empty constructor, required as per {@link Fragment} docs.
     */
    public ImageDetailFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the path is null, the position is -1, the item counts as a whole
        // picture, and there are no coordinates.
        mImagePath = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : null;
        mSlicePosition = getArguments() != null ? getArguments().getInt(POSITION_DATA_EXTRA) : -1;
        mIsPicture = getArguments() != null ? getArguments().getBoolean(IS_PICTURE_DATA_EXTRA) : true;
        sliceCoordinates = getArguments() != null ? getArguments().getFloatArray(SLICES_COORDINATES) : null;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // Any position other than TOP or MIDDLE, including the default -1, gets the bottom layout.
        if (mSlicePosition == BrowseActivity.TOP)
        {
        	v = inflater.inflate(R.layout.image_detail_fragment_top, container, false);
        	mImageView = (ImageView) v.findViewById(R.id.imageViewTop);
        }
        else if (mSlicePosition == BrowseActivity.MIDDLE)
        {
        	v = inflater.inflate(R.layout.image_detail_fragment_middle, container, false);
        	mImageView = (ImageView) v.findViewById(R.id.imageViewMiddle);
        }
        else
        {
        	v = inflater.inflate(R.layout.image_detail_fragment_bottom, container, false);
        	mImageView = (ImageView) v.findViewById(R.id.imageViewBottom);
        }
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressImage);
        mImageErrorView = (ImageView) v.findViewById(R.id.errorImage);
        if (mImageErrorView != null)
        	mImageErrorView.setVisibility(View.GONE);
        if (mSlicePosition == BrowseActivity.MIDDLE)
        {
        	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        	// For coordinates {100, 300, 600}, the bottom margin is (int)(0.2*600/2) = 60 px.
        	lp.setMargins(0, 0, 0, (int)(0.2*sliceCoordinates[2]/2));
        	mProgressBar.setLayoutParams(lp);
        	
        	// For {100, 300, 600}, the padding is (int)((300-100+120)/2) = 160 px.
        	int paddingBottom = (int)((sliceCoordinates[1]-sliceCoordinates[0]+0.2*sliceCoordinates[2])/2);
        	mImageErrorView.setPadding(0, 0, 0, paddingBottom);
        }
        else if (mSlicePosition == BrowseActivity.BOTTOM)
        {
        	// For {100, 300, 600}, the padding is (int)((600-300-60)/2) = 120 px.
        	int paddingBottom = (int)(( sliceCoordinates[2]-sliceCoordinates[1]-0.1*sliceCoordinates[2])/2);
        	mImageErrorView.setPadding(0, 0, 0, paddingBottom);
        }
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading waits until the activity exists, because the worker comes from it.
        loadImageAsync();
    }

	/**
	 * Nothing loads unless the host is a BrowseActivity, and in that case mImageResizer stays
	 * null.
	 */
	private void loadImageAsync() {
		if (BrowseActivity.class.isInstance(getActivity())) {
        	mImageResizer = ((BrowseActivity)getActivity()).getImageWorker();
            mImageResizer.loadImage(mImagePath, mImageView, mProgressBar, mImageErrorView, mSlicePosition, mIsPicture);
        }
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The flag is cleared before reloading so that one pause causes one reload.
    	if (mLoadNotFinishedBeforePaused) {
			mLoadNotFinishedBeforePaused = false;
			loadImageAsync();
		}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// A missing drawable, or a BitmapDrawable without a bitmap, counts as unfinished. Any
    	// other drawable type counts as loaded.
    	if (mImageView.getDrawable() == null || (mImageView.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)mImageView.getDrawable()).getBitmap() == null)) {
    		mLoadNotFinishedBeforePaused = true;
    	}
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImageView != null) {
            // Cancels any background load still aimed at this view before the drawable is cleared.
            ImageWorker.cancelWork(mImageView);
            mImageView.setImageDrawable(null);
        }
    }

}
