/*
 * Shows one photo of the gallery's selected session full screen, with share and delete buttons.
 * onCreate reads that session's photo paths from the database and takes the one at the index
 * passed in EXTRA_IMAGE. It decodes a reduced-size bitmap of that file into the picture view.
 * onResume closes the screen whenever that file is missing, after asking the database helper to
 * update the session. Delete opens a confirmation dialog whose confirm callback finishes the
 * activity, and share sends the file to a system chooser.
 */
package com.ixvonix.slices;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixvonix.slices.fragments.DeleteDialogFragment;
import com.ixvonix.slices.memory.ImageResizer;
import com.ixvonix.slices.utils.AppAnalyticsController;
import com.ixvonix.slices.utils.DatabaseHelper;
import com.ixvonix.slices.utils.XMLsHelper;

import java.io.File;
import java.util.ArrayList;

public class ImageDetailActivity extends ZipperActivity implements DeleteDialogFragment.DeleteDialogFragmentListener {

    public static final String EXTRA_IMAGE = "extra_image";

    private ImageView mShareButton;
    private ImageView mDeleteButton;
    private Bitmap mBitmap;
    private XMLsHelper xmlHelper;

    private File mPictureFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mDBHelper is not declared in this class. It is set before the base onCreate runs and is
        // used later in this method to read the session's photo paths.
        mDBHelper = new DatabaseHelper(this);
        super.onCreate(savedInstanceState);
        getTabImageView().setEnabled(true);
        mShareButton = (ImageView) findViewById(R.id.sharePhoto);
        mDeleteButton = (ImageView) findViewById(R.id.deletePhoto);
        ImageView iv = (ImageView) findViewById(R.id.pictureHolder);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // -1 is the value when no index was passed, and the checks below treat it as "no photo".
        int currItem = getIntent().getIntExtra(EXTRA_IMAGE, -1);
        
        // The same distance pads delete on the left and share on the right, which pushes the two
        // buttons apart symmetrically.
        final int buttonDistance = XMLsHelper.getInstance(this).getTwoButtonDistance();
        mDeleteButton.setPadding(buttonDistance, 0, 0, 0);
        mShareButton.setPadding(0, 0, buttonDistance, 0);
        
        // The preview size is the size requested from ImageResizer, so the bitmap is decoded to
        // fit the preview rather than at full file size.
        final int previewWidth = XMLsHelper.getInstance(this).loadPicPreviewWidth();
    	final int previewHeight = XMLsHelper.getInstance(this).loadPicPreviewHeight();

        ArrayList<String> photosPaths = mDBHelper.getPhotosPathBySession(XMLsHelper.getInstance(this).getGallerySelectedSession());
        // Without an index or a photo list the file is an empty path, which does not exist, so
        // onResume closes the screen.
        mPictureFile = new File((photosPaths == null || currItem == -1) ? "" : photosPaths.get(currItem));
        // When the file is missing, the image view is left empty and onResume closes the screen.
        if(mPictureFile.exists() && currItem != -1){
        	mBitmap = ImageResizer.decodeSampledBitmapFromFile(mPictureFile.getPath(), previewWidth, previewHeight);
            iv.setImageBitmap(mBitmap);
        }

        xmlHelper = XMLsHelper.getInstance(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This also runs when the user comes back to this screen. If the photo was deleted
        // meanwhile, the session is refreshed in the database and the screen is closed instead of
        // showing a stale picture.
        if (!mPictureFile.exists()) {
            mDBHelper.updateDatabase(XMLsHelper.getInstance(this).getGallerySelectedSession());
            finish();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected View getSpecificView() {
        return getLayoutInflater().inflate(R.layout.image_detail_screen, null);
    }

    @Override
    protected void hideButtonsOnOpen() {
        if (mShareButton != null) {
            mShareButton.setVisibility(View.GONE);
        }
        if (mDeleteButton != null) {
            mDeleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showButtonsOnClose() {
        if (mShareButton != null) {
            mShareButton.setVisibility(View.VISIBLE);
        }
        if (mDeleteButton != null) {
            mDeleteButton.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected ImageView getTabImageView(){
    	return (ImageView) this.findViewById(R.id.imageView_tab_settings);
    }

    public void onDeletePhoto(View v) {
        DialogFragment newFragment; 
        // The dialog text depends on the session size: exactly one photo gets the "last picture"
        // message. Any other count, or a null list, gets the plain delete message.
        ArrayList<String> photosPathsList = mDBHelper.getPhotosPathBySession(XMLsHelper.getInstance(this).getGallerySelectedSession());
        if (photosPathsList != null && photosPathsList.size() == 1) {
            newFragment = DeleteDialogFragment.newInstance(mPictureFile.getPath(), R.string.delete_last_picture);
        } else {
            newFragment = DeleteDialogFragment.newInstance(mPictureFile.getPath(), R.string.delete_picture);
        }
        
        newFragment.show(getSupportFragmentManager(), "dialog"); 
    }

    public void onSharePhoto(View v){
        // This blocks a second tap from opening another chooser. The delayed runnable below turns
        // clicks back on after 1000 ms.
        mShareButton.setClickable(false);
    	
    	Intent share = new Intent(Intent.ACTION_SEND);
    	share.setType("image/jpeg");
    	
    	share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mPictureFile));
    	share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
    	
    	startActivity(Intent.createChooser(share, getResources().getString(R.string.share_title)));

    	// Re-enable the share button after a short delay to avoid double taps
    	Runnable r = new Runnable() {
            @Override
            public void run() {
                mShareButton.setClickable(true);
            }
        };
        // The Handler is created on the UI thread, so the runnable runs there and may touch the
        // button.
        Handler h = new Handler();
        h.postDelayed(r, 1000);

    // Records an analytics event for the share tap.
    AppAnalyticsController.getGaTracker().send(MapBuilder
    .createEvent("ImageDetailActivity_Screen",     // Event category (required)
               "touch",  // Event action (required)
               "shareButton",   // Event label
               null)            // Event value
    .build()
    );
    }

    /**
     * This callback does not touch the file. It only closes the screen and reports true to the
     * dialog.
     */
    @Override
    public boolean onDeleteConfirmed(File deletedFile) {
        finish();
        return true;
    }
}
