/*
 * Shows a full-screen dialog for naming a new session or renaming one, then hands the trimmed name
 * to the host activity. newInstance stores the current name and the save icon in the arguments,
 * onAttach binds the activity as the listener, and onCreateDialog builds the views and wires the
 * text, key and click handlers. Pressing save checks the characters and looks for an existing
 * session file or database entry, then asks the listener to accept the name. The dialog closes
 * only if every check passes and the listener returns true. The host must be a ZipperActivity that
 * also implements SessionNameDialogListener.
 */
package com.ixvonix.slices.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixvonix.slices.MapBuilder;
import com.ixvonix.slices.R;
import com.ixvonix.slices.ZipperActivity;
import com.ixvonix.slices.utils.AppAnalyticsController;
import com.ixvonix.slices.utils.DatabaseHelper;
import com.ixvonix.slices.utils.PicturePathProvider;

import java.io.File;

public class SessionNameDialogFragment extends DialogFragment {

	private static String TAG = "SessionNameDialogFragment";

	/**
	 * Argument keys for the drawable resource shown on the save button and for the session's
	 * current name.
	 */
	private static final String OK_ID = "okid";	
	private static final String NAME_KEY = "name";
	
	private SessionNameDialogListener mListener;
	
	/**
	 * Read from the arguments in onCreateDialog; null means the session has no name yet, so any
	 * valid name counts as a change.
	 */
	private String mSessionName = null;
	
	/**
	 * The host's return value from onNameOKButtonPressed decides whether the dialog closes. The
	 * return value of onNameKeyListener is handed back from the dialog's key handler, so true
	 * consumes the key.
	 */
	public interface SessionNameDialogListener {
		/**
		 * Called when the save button is pressed with a valid new name
		 */
		boolean onNameOKButtonPressed(String sessionName, String oldSessionName);
		/**
		 * Called when a key event reaches the dialog
		 */
		boolean onNameKeyListener();

	}
	
	/**
	 * okButtonID is a drawable resource id, later set as the save button's image.
	 */
	public static SessionNameDialogFragment newInstance(String sessionName, int okButtonID) {
		SessionNameDialogFragment frag = new SessionNameDialogFragment();
		Bundle args = new Bundle();
		args.putString(NAME_KEY, sessionName);
        args.putInt(OK_ID, okButtonID);
        frag.setArguments(args);
		return frag;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (SessionNameDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getName()
                    + " must implement SessionNameDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog sessionDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        sessionDialog.setTitle(R.string.save_dialog_title);
        sessionDialog.setContentView(R.layout.save_dialog);
        // When the database holds zero sessions, the user cannot back out or tap outside and must
        // enter a name.
        setCancelable(!isFirstSession());
        mSessionName = getArguments().getString(NAME_KEY);
        final EditText nameEditText = (EditText) sessionDialog.findViewById(R.id.editTextSession);
        final ImageView save = (ImageView) sessionDialog.findViewById(R.id.buttonSaveSession);
        // Save starts disabled, and the text watcher below enables it once the field has text.
        setEnabled(save, false);
        nameEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				nameEditText.setError(null);
				// Checks the untrimmed text, so a field of only spaces enables save, and
				// validateSessionName then rejects it.
				if(nameEditText.getText().toString().length() == 0){
					setEnabled(save, false);
				}
				else{
					setEnabled(save, true);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
        // Tapping a field that shows an error clears the error and validates again, so the error
        // returns if the name is still invalid.
        nameEditText .setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v instanceof EditText)
				{
					EditText nameEditText = (EditText) v;
					if(nameEditText.getError() != null){
						nameEditText.requestFocus();
						nameEditText.setError(null);
						validateSessionName(nameEditText);
					}
				}
			}
		});
        // The watcher is already attached, so setting a non-empty name here also enables save.
        if (mSessionName != null)
        	nameEditText.setText(mSessionName);
        sessionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return mListener.onNameKeyListener();
			}
		});
        save.setImageResource(getArguments().getInt(OK_ID));
        save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimming makes "Trip " equal a stored "Trip", so the dialog just closes without
				// calling the listener.
				String newName = nameEditText.getText().toString().trim();
				if (mSessionName != null && mSessionName.equals(newName))
				{
					getDialog().dismiss();
				}
				else
				{
					// Short-circuit order keeps the listener from seeing an invalid name and skips
					// dismissing a dialog that is gone or hidden. The analytics event below is
					// sent on every press that changes the name, valid or not.
					if (validateSessionName(nameEditText) && mListener.onNameOKButtonPressed(newName, mSessionName) 
							&& getDialog() != null && getDialog().isShowing())
					{
						getDialog().dismiss();
					}
	 				AppAnalyticsController.getGaTracker()
	 						.send(MapBuilder.createEvent(getActivity().getClass().getName() + "_Screen", "click", "sessionNameDialog button", null).build());
				}
			}
		});
        return sessionDialog;
    }
    
    /**
     * Check that the name has only allowed characters and no existing session has the same name
     * @param nameBox EditText to validate
     * @return true if session name is valid and not already used
     */
    protected boolean validateSessionName(EditText nameBox) {
    	boolean valid = false;
		String validName = nameBox.getText().toString().trim();
		// A name of only spaces trims to nothing, which names no session.
		if (validName.length() == 0)
		{
			nameBox.setError(getString(R.string.invalid_character));
			return valid;
		}
		// Letters and digits pass, including non-ASCII ones, plus '-', '_' and space. For example
		// "my-trip_2" passes, while "trip.1" fails at '.'.
		for (int i = 0; i < validName.length(); i++)
		{
			if (!Character.isLetterOrDigit(validName.charAt(i))) 
			{
				if (validName.charAt(i) != '-' && validName.charAt(i) != '_' && validName.charAt(i) != ' ')
				{
					nameBox.setError(getString(R.string.invalid_character));
					return valid;
				}
			}
		}
		// Focus moves to the field so the duplicate-name error is visible.
		if (isSessionDuplicated(validName))
		{
			nameBox.requestFocus();
			nameBox.setError(getString(R.string.duplicated_names_error));
		}
		else
		{
			valid = true;		
		}
		return valid;
	}

	/**
	 * A name is taken if a session file with that name already exists, or if the database already
	 * holds the path such a file would have. Throws ClassCastException when the host is not a
	 * ZipperActivity.
	 */
	private boolean isSessionDuplicated(String newName) {
		DatabaseHelper mDBHelper;
		if (!(getActivity() instanceof ZipperActivity)) {
	        throw new ClassCastException(getActivity().toString()
	                + " must implement ZipperActivity");
	    }
		if (PicturePathProvider.getInstance().getExistingSessionFile(newName) != null)
		{
			return true;
		}
		else
		{
			File newSessionFile = PicturePathProvider.getInstance().getSessionFileWithName(newName);
			mDBHelper = ((ZipperActivity)getActivity()).getDBHelper();
			return mDBHelper.isSessionAdded(newSessionFile.getPath());
		}
	}
	
	private boolean isFirstSession() {
		DatabaseHelper mDBHelper;
		if (!(getActivity() instanceof ZipperActivity)) {
	        throw new ClassCastException(getActivity().toString()
	                + " must implement ZipperActivity");
	    }
		mDBHelper = ((ZipperActivity)getActivity()).getDBHelper();
		// A session count of zero marks the first session, which makes the dialog non-cancelable.
		return mDBHelper.getNumberOfSessions() == 0;
	}
	
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    /**
     * Delegates enabling to the host activity, so it also requires a ZipperActivity.
     */
    private void setEnabled(ImageView save, boolean isEnabled) {
		if (!(getActivity() instanceof ZipperActivity)) {
	        throw new ClassCastException(getActivity().toString()
	                + " must implement ZipperActivity");
	    }
		((ZipperActivity)getActivity()).setEnabled(save, isEnabled);
	}
}
