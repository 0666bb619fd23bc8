package com.ixvonix.slices.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvonix.slices.MapBuilder;
import com.ixvonix.slices.R;
import com.ixvonix.slices.ZipperActivity;
import com.ixvonix.slices.utils.AppAnalyticsController;
import com.ixvonix.slices.utils.DatabaseHelper;

import java.io.File;

/**
 * Confirms and performs deletion of a session folder or a single picture, removing it from disk
 * and the database and then asking for a gallery rescan.
 */
public class DeleteDialogFragment extends DialogFragment {
	private static String TAG = "DeleteDialogFragment";
	private static final String PATH_KEY = "path";
	private static final String CONTENT_KEY = "content";

	/*
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 */
	public interface DeleteDialogFragmentListener {
		public boolean onDeleteConfirmed(File deletedFile);

	}

	// Use this instance of the interface to deliver action events
	private DeleteDialogFragmentListener mListener;
	private String mDeletedPath = null;

	/**
	 * path is the path to delete, either a file or a directory. contentID is a string
	 * resource for the message, or -1 to keep the layout's default text.
	 */
	public static DeleteDialogFragment newInstance(String path,
			int contentID) {
		DeleteDialogFragment frag = new DeleteDialogFragment();
		Bundle args = new Bundle();
		args.putString(PATH_KEY, path);
		args.putInt(CONTENT_KEY, contentID);
		frag.setArguments(args);
		return frag;
	}

	// Override the Fragment.onAttach() method to instantiate the
	// DeleteDialogFragmentListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the DeleteDialogFragmentListener so we can send
			// events to the host
			mListener = (DeleteDialogFragmentListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.getClass().getName()
					+ " must implement DeleteDialogFragmentListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Taken from the arguments here so the path survives the fragment being recreated.
		mDeletedPath = getArguments().getString(PATH_KEY);
		int stringContentID = getArguments().getInt(CONTENT_KEY);

		final Dialog dialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setTitle(R.string.delete_session);
		dialog.setContentView(R.layout.delete_dialog);

		dialog.setCancelable(true);
		if (stringContentID != -1) {
			TextView tv = (TextView) dialog
					.findViewById(R.id.textViewDeleteSession);
			tv.setText(getResources().getString(stringContentID));
		}
		// set up button
		ImageView delete = (ImageView) dialog
				.findViewById(R.id.buttonDeleteSession);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File deletedFile = new File(mDeletedPath);
				// A directory is treated as a whole session; anything else is a single picture.
				if (deletedFile.isDirectory()) {
					// this is a session folder
					if (deleteSessionFile(deletedFile)) {// remove it
						updateGallery(deletedFile);
					}
				} else {
					// this is an unpublished picture
					if (deletePictureFile(deletedFile)) { // remove it!
						updateGallery(deletedFile);
					}
				}

				// The listener is told even when deletion failed, and its return value is ignored.
				mListener.onDeleteConfirmed(deletedFile);
				AppAnalyticsController.getGaTracker().send(MapBuilder
						.createEvent(
								getActivity().getClass().getName() + "_Screen",
								"touch", "deleted:" + mDeletedPath, null)
						.build());
				dismiss();
			}
		});
		// set up button
		ImageView cancelDelete = (ImageView) dialog
				.findViewById(R.id.buttonCancelDeleteSession);
		cancelDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return dialog;
	}

	protected void updateGallery(File deletedFile) {

		// Ask the media scanner to rescan the external storage so that the
		// gallery reflects the deletion.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			try {
				// Broadcasting MEDIA_MOUNTED for the whole external storage forces a rescan. The
				// exception is caught so a refused broadcast does not affect the deletion result.
				getActivity()
						.sendBroadcast(
								new Intent(
										Intent.ACTION_MEDIA_MOUNTED,
										Uri.parse("file://"
												+ Environment
														.getExternalStorageDirectory())));

			} catch (SecurityException e) {
				// android 4.4
				Log.w("Update Gallery",
						"Couln't update gallery on Android 4.4");
			}

		}
	}

	/**
	 * Returns true only if the folder tree is gone from disk and the session row is gone from the
	 * database. Disk comes first, so a failed disk delete leaves the database untouched. Does
	 * nothing and returns false if the host is not a ZipperActivity.
	 */
	protected boolean deleteSessionFile(File deletedFile) {
		boolean result = false;
		if (deletedFile != null) {
			if (getActivity() instanceof ZipperActivity) {
				ZipperActivity activity = (ZipperActivity) getActivity();

				DatabaseHelper mDBHelper = activity.getDBHelper();
				// first try to delete the file itself ...
				if (!deleteFileFromDisk(deletedFile)) {
					// deletion failled !
					activity.getToast();
					Toast.makeText(activity, R.string.deletion_failled,
							Toast.LENGTH_SHORT).show();

				} else {
					// everything went fine now remove the session and
					// pictures
					// info from
					// db as well
					if (!mDBHelper.deleteSession(deletedFile.getAbsolutePath())) {
						// deletion failled
						activity.getToast();
						Toast.makeText(activity, R.string.deletion_failled,
								Toast.LENGTH_SHORT).show();
					} else {
						// session deleted !
						result = true;
					}
				}
			}
		}
		return result;

	}

	protected boolean deletePictureFile(File deletedFile) {
		boolean result = false;
		if (deletedFile != null) {
			if (getActivity() instanceof ZipperActivity) {
				ZipperActivity activity = (ZipperActivity) getActivity();

				DatabaseHelper mDBHelper = activity.getDBHelper();
				// first we check if this is the only picture in this session
				if (mDBHelper.getNumberOfPicturesInSession(deletedFile
						.getParent()) == 1) {
					// then the whole session should be delete
					result = deleteSessionFile(deletedFile.getParentFile());
				} else {
					// we should just delete this single picture
					if (!deletedFile.delete()) {
						// copuldn't delete the file
						activity.getToast();
						Toast.makeText(activity, R.string.deletion_failled,
								Toast.LENGTH_SHORT).show();
						if (!deletedFile.exists()) {
							deletedFile.delete();
						}
					} else {
						// everything went fine now remove its info from db
						// as well
						if (!mDBHelper.deletePictureInfo(deletedFile.getName(), deletedFile.getParent())) {
							// deletion failed
							activity.getToast();
							Toast.makeText(activity, R.string.deletion_failled,
									Toast.LENGTH_SHORT).show();
						} else {
							// picture deleted !
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Depth-first, because File.delete fails on a non-empty directory. Stops at the first child
	 * that cannot be deleted and leaves the rest in place.
	 */
	private boolean deleteFileFromDisk(File item) {
		boolean deleted = false;
		if (item.isDirectory()) {
			for (File child : item.listFiles()) {
				if (!deleteFileFromDisk(child)) {
					return deleted;
				}
			}
		}
		deleted = item.delete();
		return deleted;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is dismissed whenever the host pauses, so the user must open it again after
		// returning.
		if (getDialog() != null && getDialog().isShowing()) {
			getDialog().dismiss();
		}
	}

}
