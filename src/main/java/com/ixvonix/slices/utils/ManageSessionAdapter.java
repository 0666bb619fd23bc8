package com.ixvonix.slices.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.ixvonix.slices.R;
import com.ixvonix.slices.model.Session;

import java.util.ArrayList;

/**
 * 
 * Manages the displayed session items and the selected one. The position and
 * path are encapsulated in a Session object
 * 
 */
@SuppressLint("ViewConstructor")
public class ManageSessionAdapter extends LoadAdapter {

	private final Object mLock = new Object();
	
	/**
	 * The selection is kept as a list index, and -1 means none. It is not shifted when items are
	 * deleted or the list is replaced.
	 */
	private int mCheckedItemPosition = -1;
	private int mBackgroundColor;
	
	public ManageSessionAdapter(Context context,
			ArrayList<Session> objects, int backgroundDrawableID) {
		super(context, objects, backgroundDrawableID);
		mBackgroundColor = context.getResources().getColor(R.color.blue);
	}

	
	/**
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 * 
	 * @return current item Display
	 * Sets the session name and number as the text for the item
	 * Sets the background color according to the selected session
	 */
	public View getView(int position,
			View convertView, ViewGroup parent) {
		
		View returnedView = super.getView(position, convertView, parent);
		
		// Both branches set the colour, because a recycled row may still have the highlight.
		if (position == mCheckedItemPosition) {
			//selected
			returnedView.setBackgroundColor(mBackgroundColor);
		}
		else returnedView.setBackgroundColor(Color.TRANSPARENT);
		
		return returnedView;
	}

	
	public int getSelectedItemPosition() {
		return mCheckedItemPosition;
	}
	
	public Session getSelectedSession() {
		return (mCheckedItemPosition == -1) ? null : mSessions.get(mCheckedItemPosition);
	}

	/**
	 * Null clears the selection. If several sessions match, the last one wins. If none match, the
	 * previous selection is kept.
	 */
	public void setSelectedItem(String text) {
		if (text == null) mCheckedItemPosition = -1;
		else {
			for (Session session: mSessions) {
				if (session.getNameAndNumber().equals(text)) mCheckedItemPosition = mSessions.indexOf(session);
			}
		}
	}

	public boolean isItemSelected(String text) {
		if (mCheckedItemPosition == -1) return false;
		
		Session selectedSession = mSessions.get(mCheckedItemPosition);
		return selectedSession.getNameAndNumber().equals(text);
	
	}

	/**
	 * Remove the item at position from the array adapter list Notify the data
	 * set changed
	 * 
	 * @param position
	 */
	public void deleteContent(int position) {
		// An out-of-range position is ignored.
		if (mSessions != null && position >= 0 && position < mSessions.size()) {
			synchronized (mLock) {
				if (mSessions.remove(position) != null) {
					notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Sets a new path on the session at the given position
	 * 
	 * @param position
	 * @param newPath
	 *            - String
	 */
	public void renameContent(int position, String newPath) {
		if (mSessions != null && position >= 0 && position < mSessions.size()) {
			synchronized (mLock) {
				mSessions.get(position).setPath(newPath);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Checks the set difference between the newList passed as parameter and the
	 * adapter's own list, and replaces the own list if they differ
	 * 
	 * @param newList
	 */
	public void setList(ArrayList<Session> newList) {
		// Same size and containsAll both ways means no change. For example, [a,b] against [b,a]
		// keeps the old order.
		if (mSessions.size() != newList.size() || !mSessions.containsAll(newList)
				|| !newList.containsAll(mSessions)) {
			synchronized (mLock) {
				mSessions.clear();
				mSessions.addAll(newList);
				notifyDataSetChanged();
			}
		}
	}
}
