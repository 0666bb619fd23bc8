/*
 * Renders one filter's values as rows of white text with a checkbox, for the multi-choice filter
 * dialog. The checked state comes from a boolean array that the caller passes in and the adapter
 * keeps by reference. The caller changes that array and then calls notifyDataSetChanged to redraw
 * the rows; the adapter never writes to the array itself. Recycled rows reuse a holder stored in
 * the view's tag.
 */
package com.ixvonix.slices.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvonix.slices.R;

import java.util.ArrayList;

public class FilterDialogListAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private ArrayList<String> mFilterOptionNames;
	/**
	 * Element i is the checked state of mFilterOptionNames element i, so the array must be at
	 * least as long as the name list.
	 */
	private boolean[] mSelectedValues;
	
	public FilterDialogListAdapter(Context _context, ArrayList<String> _filterOptionNames, boolean[] _selectedValues) {
		mInflater = LayoutInflater.from(_context);
		mFilterOptionNames = _filterOptionNames;
		mSelectedValues = _selectedValues;
		
	}
	

	@Override
	public int getCount() {
		return mFilterOptionNames.size();
	}

	@Override
	public Object getItem(int position) {
		return mFilterOptionNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FilterViewHolder holder = null;
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.list_filter_option_item, parent, false);
			holder = new FilterViewHolder();
			holder.checkbox = (CheckBox)convertView.findViewById(R.id.filterCheck);
			holder.text = (TextView)convertView.findViewById(R.id.filterText);
			holder.text.setTextColor(Color.WHITE);
			convertView.setTag(holder);
		}
		else {
			holder = (FilterViewHolder) convertView.getTag();
		}
		
		holder.text.setText(mFilterOptionNames.get(position));
		// Rebinding on every call keeps a recycled row from showing the checkbox state of the row
		// it last displayed.
		holder.checkbox.setChecked(mSelectedValues[position]);
		
		return convertView;
	}
	
	
	private static class FilterViewHolder {
		CheckBox checkbox;
		TextView text;
	}

}
