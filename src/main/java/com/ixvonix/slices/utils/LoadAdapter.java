package com.ixvonix.slices.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvonix.slices.R;
import com.ixvonix.slices.model.Session;

import java.util.ArrayList;

public class LoadAdapter extends ArrayAdapter<Session> {
	
	static class ViewHolder {
		TextView mNameTextView; 
	}

	protected ArrayList<Session> mSessions;
	private static final int RESOURCE = R.layout.list_load_item;

	/**
	 * Constructor is the same as the parent adapter. Has a 3rd param for the
	 * Session textView's background drawable id
	 * 
	 * @param context
	 * @param objects
	 * @param backgroundDrawableID
	 */
	public LoadAdapter(Context context, ArrayList<Session> objects, int backgroundDrawableID) {
		// mSessions is the same list handed to the parent adapter, so changes made through it are
		// reflected once notifyDataSetChanged is called.
		super(context, R.layout.list_load_item, objects);
		mSessions = objects;
		mDrawableID = backgroundDrawableID;
	}

	
	private int mDrawableID = -1;

	/**
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 * 
	 * @return current item display Sets the session name and number as the
	 *         text for the item
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(RESOURCE,
					null);

			holder = new ViewHolder();
			holder.mNameTextView = (TextView) convertView
					.findViewById(R.id.textViewLoad);
			// The background is the same for every row, so it is applied only when the row is
			// inflated.
			holder.mNameTextView.setBackgroundResource(mDrawableID);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Session currentSession = mSessions.get(position);

		holder.mNameTextView.setText(currentSession.getNameAndNumber());

		return convertView;
	}

}
