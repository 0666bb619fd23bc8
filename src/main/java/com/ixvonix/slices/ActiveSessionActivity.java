package com.ixvonix.slices;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixvonix.slices.model.Session;
import com.ixvonix.slices.utils.DatabaseHelper;
import com.ixvonix.slices.utils.LoadAdapter;
import com.ixvonix.slices.utils.PicturePathProvider;
import com.ixvonix.slices.utils.XMLsHelper;
import com.ixvonix.slices.views.SliceLinesView;

import java.io.File;
import java.util.ArrayList;

/** 
 * This abstract activity defines general functionalities to be used by all specific
 * activities inside Zipper application, such as loading sessions and managing slice lines for the active session.
 * 
 */
public abstract class ActiveSessionActivity extends ZipperActivity {

	private static final String TAG = "ActiveSessionActivity";
	
	protected static final int LOAD_DIALOG = 1;

	/**
	 *  TextView in the relative layout that has to be displayed in every Zipper Activity
	 *  showing the name of the selected session
	 */
	protected TextView mTextSessionName;
	
	/**
	 * Dialog displayed when the user wants to select another session
	 */
	protected Dialog mDialog;
	
	/**
	 * Array containing the coordinates for the slice lines of the current session
	 */
	protected float[] mLines;

	/**
	 * The View that displays the slice lines
	 */
	protected SliceLinesView mLinesView;

	/**
	 * screen width
	 */
	protected int width;

	/**
	 * File of the current session
	 */
	protected File mSession = null;

	/**
	 *  This is a view that was set in the relative layout of the current Zipper Activity
	 *  used for loading the corresponding session
	 */
	protected View mLoadSession;

	/** 
	 * When an activity is created, find the session name view,
	 * get the screen width and load the last session
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTextSessionName = (TextView) findViewById(R.id.textNameSession);

		Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();

		// Must run after mTextSessionName is found, because setSession writes the session name
		// into it.
		loadLastSession();

	}

	/**
	 * Session May be deleted while Activity not visible so we should verify that the session nme we have exist
	 * If the session was deleted we should go back to the last session
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The session file can be deleted while this activity is hidden, so re-check it on every
		// resume.
		if ((mSession != null) && !mSession.exists()) {
			loadLastSession();
		}
	}

	/**
	 * Verify that another session wan't loaded already and then get the last
	 * session that was loaded as the current session
	 */
	private void loadLastSession() {
		XMLsHelper mXML = XMLsHelper.getInstance(this);
		String name = mXML.getLastSessionName();

		// Reload only when the stored name differs from the current session. Stored "a" with
		// current "a" does nothing. Stored "" with a current session clears it through
		// setSession(null, null). Stored "" with no session does nothing.
		if ((mSession == null && !name.equals(""))
				|| (mSession != null && !name.equals(mSession.getName()))) {
			if (!name.equals("")) {
				setSession(PicturePathProvider.getInstance()
						.getSessionFileWithName(name),
						mXML.loadSliceLines());
			} else {
				setSession(null, null);
			}
		}

	}

	/**
	 * If there are any sessions then call the dialog for loading the session
	 * otherwise show error toast
	 * 
	 * @param v - this parameter is not used
	 */	
	public void loadSession(View v) {		
			
		// Blocks repeat taps while the chooser is open. It is made clickable again on an empty
		// list, on cancel, or on a pick.
		mLoadSession.setClickable(false);

		// A null result and an empty array both count as having no sessions.
		String[] allSessionsNames = mDBHelper.getSessions();
		if (allSessionsNames == null
				|| allSessionsNames.length == 0) {
			mLoadSession.setClickable(true);
			//Show error message
			showShortToast(R.string.no_session_error);
		} else {
			showDialog(LOAD_DIALOG);
		}
	}

	/**
	 * If a dialog is still displayed from a previous time then dismiss and set
	 * it to null
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if ((mDialog != null) && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/**
	 * Calls onCreate dialog from superclass, then checks the specific dialog
	 * type to display
	 * 
	 * @param id - identifier for dialog that has to be displayed
	 * @param args : any arguments to be used in displaying the dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Returning null stops the framework from caching the dialog, so each showDialog call
		// rebuilds it from the current session list. The dialog is shown and kept in mDialog
		// instead.
		super.onCreateDialog(id, args);
		switch (id) {
		case LOAD_DIALOG:
			// Final so the click listener can index it by the position picked.
			final ArrayList<Session> sessions = mDBHelper.getSessionsWithNumbers();
			ListAdapter adapter = new LoadAdapter(this, sessions, getBackgroundDrawableID());
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LayoutInflater inflater = getLayoutInflater();
			View view = null;
			if (inflater != null){
				view = inflater.inflate(R.layout.custom_alert_dialog_view,null);
			}
			if (view != null){
				builder.setCustomTitle(view);
			} else {
				builder.setTitle(R.string.choose_your_session);
			}

			builder.setCancelable(true);

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mLoadSession.setClickable(true);
				}
			});

			// -1 means no item is preselected.
			builder.setSingleChoiceItems(adapter, -1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							mLoadSession.setClickable(true);

							File mNewSession = new File(sessions.get(which)
									.getPath());
							// File.equals compares pathnames. Picking the loaded session only
							// shows a toast and closes the dialog.
							if (mNewSession.equals(mSession)) {
								//Show error message
								showShortToast(R.string.session_already_loaded_);
								dialog.cancel();
								return;
							}
							if (mDBHelper == null){
								mDBHelper = new DatabaseHelper(ActiveSessionActivity.this);
							}
							// The new session's lines are read from the database by its path.
							setSession(mNewSession, mDBHelper.getSessionLines(mNewSession.getPath()));
							onLoad();
							dialog.cancel();
						}
					});
			mDialog = builder.create();
			if (mDialog != null){
				mDialog.show();
			}
			return null;
		default:
			break;
		}
		return null;
	}
	
	
	/**
	 * set the new mSession and mLines values as the selected from the user
	 * @param mNewSession: selected new session [could be <code> null</code> to reset to </code>null</code>]
	 * @param mNewLines: selected new session lines
	 */
	public void setSession(File mNewSession, float[] mNewLines) {
		// Applies when either side is null or the paths differ. Passing a null session always
		// resets the name to "". Passing the same path again changes nothing, not even the lines.
		if (mSession == null || mNewSession == null
				|| !(mSession.getPath().equals(mNewSession.getPath()))) {
			mSession = mNewSession;
			mLines = mNewLines;
			if (mLinesView != null) {
				// Only subclasses that have set a lines view get its positions reset.
				mLinesView.resetPositions(mLines);
			}
			if (mSession == null){
				mTextSessionName.setText("");
			} else {
				mTextSessionName.setText(mSession.getName());
			}
		}
	}

	@Override
	protected abstract View getSpecificView();

	@Override
	protected abstract ImageView getTabImageView();

	protected abstract void hideButtonsOnOpen();

	protected abstract void showButtonsOnClose();	
	
	/**
	 * Handles all actions that has to be done by a child activity when current session changes and the new session is loaded.
	 */
	public abstract void onLoad();


	/**
	 * Sends message to gallery to include new image inside
	 * 
	 * @param picture
	 *            image which we have to include
	 */
	protected void updateGallery(File picture) {
		if (isSDcardAvailable()) {
			Intent intent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(picture));
			sendBroadcast(intent);
		}
	}
	
	/**
	 * According to activity that is using this listAdapter, different background
	 * will be set to listView items. Edit and browse activities has preference
	 * to use one ListAdapter/ListView, so some different handling should be
	 * done to have same listAdapter implementation for both.
	 * 
	 * @return id of the drawable background for list view items.
	 */
	private int getBackgroundDrawableID() {
		// Any activity other than these two gets -1.
		if (this instanceof SlicesActivity) {
			return R.drawable.custom_dialog_item_pink;
		} else if (this instanceof BrowseActivity) {
			return R.drawable.custom_dialog_item_green;
		} else {
			return -1;
		}
	}
	
	protected boolean isAnySessionAvailable(){
		return mDBHelper.getNumberOfSessions() > 0;
	}

}
