/*
 * Lists the photo sessions and lets the user select one to rename, delete, or open in the grid.
 * The selection is kept in the adapter by session name. Tapping a row clears any selection and
 * then selects that row unless it was already selected, so a second tap unselects it. The three
 * buttons are enabled only while a row is selected. onResume reloads sessions from the database
 * and switches between the list layout and a "no pictures" layout, and changeView re-binds or
 * nulls the view fields to match. Rename and delete go through dialog fragments that call back
 * into onNameOKButtonPressed and onDeleteConfirmed.
 */
package com.ixvonix.slices;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonix.slices.fragments.DeleteDialogFragment;
import com.ixvonix.slices.fragments.SessionNameDialogFragment;
import com.ixvonix.slices.model.Session;
import com.ixvonix.slices.utils.AppAnalyticsController;
import com.ixvonix.slices.utils.DatabaseHelper;
import com.ixvonix.slices.utils.ManageSessionAdapter;
import com.ixvonix.slices.utils.PicturePathProvider;
import com.ixvonix.slices.utils.XMLsHelper;

import java.io.File;
import java.util.ArrayList;

public class ManageSessionsActivity extends ZipperActivity implements SessionNameDialogFragment.SessionNameDialogListener, DeleteDialogFragment.DeleteDialogFragmentListener {

    private static final String SCREEN_LABEL = "ManageSessions Screen";
    public static final String SESSION_NAME = "Session name";
    /**
     * These dialog kinds are the values passed to showFragmentDialog.
     */
    public static final int RENAME = 1;
    public static final int DELETE = 2;
    /**
     * This class declares its own mDBHelper field, which is created in onCreate and used by all
     * database calls here.
     */
    private DatabaseHelper mDBHelper;
    private ListView mListView;
    private ManageSessionAdapter mAdapter;
    private ImageView mEditButton;
    private ImageView mDeleteButton;
    private ImageView mOpenButton;
    private XMLsHelper xmlHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTabImageView().setEnabled(true);
        
        initViewElements();

        mDBHelper = new DatabaseHelper(this);
        xmlHelper = XMLsHelper.getInstance(this);
    }

    private void initViewElements() {
        mListView = (ListView) findViewById(R.id.listSessions);
        mEditButton = (ImageView) findViewById(R.id.renameSession);
        mDeleteButton = (ImageView) findViewById(R.id.deleteSession);
        mOpenButton = (ImageView) findViewById(R.id.openSession);
        // addHelp reads mListView's layout params, so mListView must be found first, as it is
        // above.
        addHelp(R.drawable.help_manage_sessions);
        // The same distance pads rename on the left and delete on the right.
        final int buttonDistance = XMLsHelper.getInstance(this).getThreeButtonDistance();
        mEditButton.setPadding(buttonDistance, 0, 0, 0);
        mDeleteButton.setPadding(0, 0, buttonDistance, 0);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View itemView, int position, long id) {
                // Only TextView rows are handled; any other item view is ignored.
                if (itemView instanceof TextView) {
                    TextView view = (TextView) itemView;
                    String textName = view.getText().toString().trim();

                    // This is read before deselectSession clears the selection; it is what makes a
                    // second tap on the same row leave nothing selected.
                    boolean alreadySelected = mAdapter.isItemSelected(textName);

                    deselectSession();

                    if (!alreadySelected) {
                        selectSession(view, textName);
                    }
                }
            }
        });
        // setEnableForButtons uses all three buttons, so it must run after they are looked up.
        setEnableForButtons(false);
    }

    private void createListAdapter(ArrayList<Session> list, ListView listView) {
        if (listView != null) {
            // Single choice mode makes the ListView keep the tapped row as checked.
            // saveSessionName and onDeleteConfirmed read that position, because by then
            // showFragmentDialog has already cleared the adapter's selection.
            mAdapter = new ManageSessionAdapter(getApplication(), list, R.drawable.list_selector);
            listView.setAdapter(mAdapter);
            listView.setItemsCanFocus(false);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    public void renameSession(View v) {
        // -1 means nothing is selected, so the buttons are disabled again instead of opening a
        // dialog.
        if (mAdapter.getSelectedItemPosition() == -1) {
            setEnableForButtons(false);
        } else {
            showFragmentDialog(RENAME);
        }
    }
    
    private void showFragmentDialog(int dialog) {
    	DialogFragment newFragment = null; 
    	switch (dialog) {
		case RENAME: {
            // The selected session is read here, before deselectSession below clears it.
            newFragment = SessionNameDialogFragment.newInstance(mAdapter.getSelectedSession().getName(), R.drawable.ok_blue);
			break;
		}
		case DELETE: {
			newFragment = DeleteDialogFragment.newInstance(mAdapter.getSelectedSession().getPath(), R.string.delete_session);
			break;
		}
		// Unknown kinds return early, so show is only reached with a dialog created.
		default:
			return;
		}
    	deselectSession();
    	newFragment.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Changes the database path first and renames the folder second. Returns false when the
     * database update fails, or when it succeeded but the folder rename failed. In that case the
     * database path is put back.
     */
    protected boolean saveSessionName(String newName, String oldName) {
        // Both folders are resolved from session names by PicturePathProvider.
        File session = PicturePathProvider.getInstance().getSessionFileWithName(oldName);
        boolean returnedValue = true;
        String oldPath = session.getPath();
        File newFile = PicturePathProvider.getInstance().getSessionFileWithName(newName);

        // The folder rename is attempted only after the database update returns true.
        if (!mDBHelper.updateSessionPath(oldPath, newFile.getPath())) {
            returnedValue = false;
            showShortToast(R.string.save_session_error);
        } else if (!session.renameTo(newFile)) {
            // Roll back the database change when the folder could not be renamed
            returnedValue = false;
            mDBHelper.updateSessionPath(newFile.getPath(), oldPath);

            showShortToast(R.string.save_session_error);
        } else {
            // The adapter row is found through the ListView's checked position, because the
            // adapter's own selection was cleared when the dialog opened.
            mAdapter.renameContent(mListView.getCheckedItemPosition(), newFile.getPath());
            // The stored last-session name follows the rename. For example, if it was "Trip" and
            // "Trip" becomes "Beach", it is updated to "Beach".
            if (session.getName().equals(xmlHelper.getLastSessionName())) {
                xmlHelper.setLastSessionName(newName);
            }
        }

        return returnedValue;
    }

    /**
     * Returns the index among the currently visible child rows, not the adapter position. It gives
     * -1 when v is not among them.
     */
    public int getPosition(View v) {
        int position = -1;
        int count = mListView.getChildCount();
        for (int i = 0; i < count; i++) {
            if (mListView.getChildAt(i).equals(v)) {
                position = i;
            }
        }
        return position;
    }
    
    public void deleteSession(View v) {
        if (mAdapter.getSelectedItemPosition() == -1) {
            setEnableForButtons(false);
        } else {
            showFragmentDialog(DELETE);
        }
    }
    
    /**
     * The chosen session path is stored as the gallery selection, the same setting
     * ImageDetailActivity reads to list photos.
     */
    public void openSession(View v) {
        if (mAdapter.getSelectedItemPosition() == -1) {
            setEnableForButtons(false);
        } else {
            XMLsHelper.getInstance(this).setGallerySelectedSession(mAdapter.getSelectedSession().getPath());
            Intent i = new Intent(this, ImageGridActivity.class);
			// CLEAR_TOP reuses an existing grid instance in the task, removing the activities
			// above it.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // There are three cases. With no sessions, the empty layout is shown. With a null list
        // view, the empty layout was showing, so the list layout is inflated and then bound.
        // Otherwise the existing adapter gets the new data, or a new adapter is created.
        ArrayList<Session> sessions = mDBHelper.getSessionsWithNumbers();
        if(sessions == null || sessions.size() == 0) {
        	changeView(getLayoutInflater().inflate(R.layout.no_pictures, null));
        } else {
        	if (mListView == null) {
        		changeView(getSpecificView());
            	// The adapter is created after changeView because changeView, through
            	// initViewElements, is what sets mListView.
            	createListAdapter(sessions, mListView);
        	} else {
        		if (mListView.getAdapter() == null) {
        			createListAdapter(sessions, mListView);
        		} else {
        			((ManageSessionAdapter)mListView.getAdapter()).setList(sessions);
        		}
        	}
        }
    }
    
    @Override
    protected View getSpecificView() {
        return getLayoutInflater().inflate(R.layout.list_manage_sessions, null);
    }
    
    @Override
    protected ImageView getTabImageView(){
    	return (ImageView) this.findViewById(R.id.imageView_tab_settings);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops the selection and disables the buttons.
        deselectSession();
    }

    @Override
    protected void hideButtonsOnOpen() {
        // The buttons are null while the empty layout is shown, and then nothing is changed.
        if (mEditButton != null && mDeleteButton != null && mOpenButton != null) {
            mEditButton.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.GONE);
            mOpenButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showButtonsOnClose() {
        if (mEditButton != null && mDeleteButton != null && mOpenButton != null) {
            mEditButton.setVisibility(View.VISIBLE);
            mDeleteButton.setVisibility(View.VISIBLE);
            mOpenButton.setVisibility(View.VISIBLE);
        }
    }

    protected void changeView(View newView) {
        // Nothing happens when a view with the same id is already on screen. For example, repeated
        // resumes with no sessions do not re-inflate the empty layout.
        if (findViewById(newView.getId()) == null) {
            removeAllViewsExceptZipper();
            addSpecificView(newView);
            
            if (newView.findViewById(R.id.noPicturesText) == null) {
                initViewElements();
            } else {
            	// The fields are nulled so onResume knows to re-inflate the list, and so
            	// deselectSession and the button hooks skip their work.
            	mListView = null;
            	mAdapter = null;
            	mDeleteButton = null;
            	mEditButton = null;
            	mOpenButton = null;
                ((TextView) findViewById(R.id.noPicturesText)).setText(R.string.no_sessions);
                // With nothing to list, the zipper menu is opened if it is closed.
                if (!isZipperOpened()) {
                    openOrCloseMenu();
                }
            }
            destroyAdViewsIfPremium();
        }
    }

    public void deselectSession() {
        if (mListView != null) {
            int selectedPosition = mAdapter.getSelectedItemPosition();
            if (selectedPosition != -1) {
                mAdapter.setSelectedItem(null);

                int firstVisiblePosition = mListView.getFirstVisiblePosition();
                // The row is redrawn only if it is visible, and its child index is relative to the
                // first visible row. For example, with first visible 10 and selected 12, child 2
                // is redrawn.
                if (selectedPosition >= firstVisiblePosition && selectedPosition <= mListView.getLastVisiblePosition()) {
                    View view = mListView.getChildAt(selectedPosition - firstVisiblePosition);
                    mAdapter.getView(selectedPosition, view, mListView);
                }
                setEnableForButtons(false);
            }
        }
    }

    public void selectSession(TextView view, String sessionName) {
        mAdapter.setSelectedItem(sessionName);
        // Passing the tapped view to getView redraws that row in place with its selected look.
        mAdapter.getView(mAdapter.getSelectedItemPosition(), view, mListView);
        setEnableForButtons(true);
    }

    private void setEnableForButtons(boolean isEnabled) {
        mEditButton.setEnabled(isEnabled);
        mDeleteButton.setEnabled(isEnabled);
        mOpenButton.setEnabled(isEnabled);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on every start, since onStop clears it.
        AppAnalyticsController.setScreenName(SCREEN_LABEL);
        AppAnalyticsController.getGaTracker().send(MapBuilder.createAppView().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppAnalyticsController.setScreenName(null);
    }
    
    @Override
    public boolean onNameKeyListener() {
        return false;
    }

    @Override
    public boolean onNameOKButtonPressed(String newSessionName, String oldSessionName) {
        boolean returnedValue = false;
        if (newSessionName != null && oldSessionName != null) {
            returnedValue = saveSessionName(newSessionName, oldSessionName);
            // After a successful rename with storage mounted, a media-mounted broadcast is sent so
            // the gallery picks up the renamed folder. If the platform refuses it with a
            // SecurityException, the error is only logged and the rename still counts as done.
            if (returnedValue && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                try {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                            + Environment.getExternalStorageDirectory())));
                } catch (SecurityException e) {
                    Log.w("Update Gallery", "Couln't update gallery on Android 4.4");
                }
            }
        }
        return returnedValue;
    }
    @Override
    public boolean onDeleteConfirmed(File deletedFile) {
        // The row is removed at the ListView's checked position. If the database then lists no
        // sessions, the screen switches to the empty layout.
        mAdapter.deleteContent(mListView.getCheckedItemPosition());
        String[] list = mDBHelper.getSessions();
        if (list.length == 0) {
            changeView(getLayoutInflater().inflate(R.layout.no_pictures, null));
        }
        return true;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mListView != null) {
            // The click listener is removed when the activity is destroyed.
            mListView.setOnItemClickListener(null);
        }
    }
    
    @Override
    protected void addHelp(int imageHelpID) {
    	super.addHelp(imageHelpID);
    	
    	View googleAdView = findViewById(R.id.includeAdViewTop);
        View amazonAdView = findViewById(R.id.includeAmazonAdViewTop);
        
    	// The layout changes only when an ad view is present. The help button goes right-aligned
    	// under the ads at index 1 of the layout, and the list is placed below the help button.
    	if(googleAdView != null || amazonAdView != null) {
	    	RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(
	                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        
	        rel_btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        rel_btn.addRule(RelativeLayout.BELOW, R.id.includeAds);
	        
	        mHelpButton.setLayoutParams(rel_btn);
	        RelativeLayout rl = (RelativeLayout) findViewById(R.id.manageSessions);
	        rl.addView(mHelpButton, 1);
	        
	        RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
	        listParams.addRule(RelativeLayout.BELOW, HELP_BUTTON_ID);
	        mListView.setLayoutParams(listParams);
    	}
    	
    }
    
    public void helpButton(View v){
    	showDialog(HELP_DIALOG);
    }
}
