/*
 * Lists each filter option as a row with a button whose label joins the option's selected values.
 * Tapping the button opens a dialog of checkboxes, built on FilterDialogListAdapter. The dialog
 * edits the same boolean array that this adapter keeps for that option. Index 0 of each option
 * acts as the "All" value: it is exclusive with the other values, it becomes the fallback when
 * nothing is selected, and when it is selected saveSelectedFilters skips the option. The OK and
 * cancel listeners apply that fallback and log an analytics event, and saveSelectedFilters writes
 * the remaining selections to an XMLsHelper.
 */
package com.ixvonix.slices.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvonix.slices.MapBuilder;
import com.ixvonix.slices.R;
import com.ixvonix.slices.model.FilterOption;

import java.util.ArrayList;
import java.util.List;

public class FilterListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<FilterOption> mOptions;
	/**
	 * Parallel to mOptions: entry i holds one flag per value of option i, in getOptionValues
	 * order.
	 */
	private ArrayList<boolean[]> mSelectedValues;
	private Context mContext;
	private ListView mAssociatedView;
	private boolean isAmazonVersion ;
	
	public FilterListAdapter(Context context, ListView associatedView, ArrayList<FilterOption> currentOptions, 
			ArrayList<FilterOption> totalOptions, boolean isAmazonStoreVersion) {
		
		int i = 0;
		// Removes only the first option named Provider, and removes it from the caller's
		// totalOptions list itself, before the copy is made.
		for (i = 0; i < totalOptions.size(); i++) {
			if (totalOptions.get(i).getOptionName().equals("Provider")) {
				totalOptions.remove(i);
				break;
			}
		}
		mContext = context;
		mAssociatedView = associatedView;
		mInflater = LayoutInflater.from(context);
		mOptions = new ArrayList<FilterOption>(totalOptions);
		isAmazonVersion = isAmazonStoreVersion;
		int genderIndex = -1; //needed to delete female/male filter option from the main view
		
		mSelectedValues = new ArrayList<boolean[]>(mOptions.size());
		
		//if current version is Amazon-enabled, then set the Amazon Provider button as clicked by default
		
		for (i = 0; i < mOptions.size(); i++) {
			
			String currentOptionName = mOptions.get(i).getOptionName();
			List<String> currentOptionValueNames = mOptions.get(i).getOptionValues();
			// Null when currentOptions has no option with this name; that case takes the
			// default-selection branch below.
			List<String> actualOptionValueNames= getOptionValueNames(currentOptions, currentOptionName);
			mSelectedValues.add(i, new boolean[currentOptionValueNames.size()]);
			
			// If several options are named Gender, only the last index is kept, so only that one
			// is removed.
			if (currentOptionName.equals("Gender")) {
				genderIndex = i;
			}
			
			//initialize all buttons to unchecked
			for (int val = 0; val < mSelectedValues.get(i).length; val++) {
				mSelectedValues.get(i)[val] = false;
			}
			
			if (actualOptionValueNames == null || actualOptionValueNames.isEmpty()) {
				//if there is no specified selection for a filter option, set by default the first 'ALL' option to 'checked'
				//but if it is the Provider filter and it is Amazon enabled, set by default the Amazon option
				
				if (currentOptionName.equals("Provider") && isAmazonVersion) {
					for (int val = 0; val < mSelectedValues.get(i).length; val++) {
						if (mOptions.get(i).getOptionValues().get(val).equals("Amazon")) {
							mSelectedValues.get(i)[val] = true;
						}
						else {
							mSelectedValues.get(i)[val] = false;
						}
					}
				}
				else {
					// Requires the option to have at least one value; with none, this index is out
					// of bounds.
					mSelectedValues.get(i)[0] = true;
				}
			}
			else {
				// Example: values [All, Red, Blue] with current selection [Blue] gives [false,
				// false, true]. Selected names that are not among the values are ignored.
				int index = 0;
				for (String optionName: currentOptionValueNames) {
					if (actualOptionValueNames.contains(optionName)) {
						mSelectedValues.get(i)[index] = true;
					}
					index++;
				}
			}
		}
		
		//delete male/female filter option
		if (genderIndex != -1) {
			// Removed after the loop so indices stay aligned while the arrays are built. Both
			// lists drop the same index to stay parallel.
			mOptions.remove(genderIndex);
			mSelectedValues.remove(genderIndex);
		}
		
	}
	
	
	/**
	 * Returns the values of the first option whose name matches. It returns null for a null name,
	 * for a null or empty list, or when no option matches.
	 */
	private List<String> getOptionValueNames(ArrayList<FilterOption> currentOptions, String optionName) {
		List<String> result = null;
		if (optionName != null) {
			if (currentOptions != null && !currentOptions.isEmpty()) {
				for (FilterOption currentOption: currentOptions) {
					if (currentOption.getOptionName().equals(optionName)) {
						result = currentOption.getOptionValues();
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	

	@Override
	public int getCount() {
		return mOptions.size();
	}

	@Override
	public Object getItem(int position) {
		return mOptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void saveSelectedFilters(XMLsHelper xmlHelper) {
		for (int i = 0; i < mOptions.size(); i++) {
			boolean[] selectedValues = mSelectedValues.get(i);
			// A selected "All" value means no restriction, so nothing is written for this option.
			if (selectedValues[0] == false) {
				//if first one is not selected then something is
				ArrayList<String> selectedStrings = new ArrayList<String>();
				for (int index = 0; index < selectedValues.length; index++) {
					if (selectedValues[index]) {
						// Stores the raw option values, not the display values shown in the
						// dialog.
						selectedStrings.add(mOptions.get(i).getOptionValues().get(index));
					}
				}
				
				if (selectedStrings.size() > 0) {
					xmlHelper.setFilterOptions(mOptions.get(i).getOptionName(), selectedStrings);
				}
				selectedStrings.clear();
			}
		}
	}
	

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		FilterOption currentOption = (FilterOption) getItem(position);
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_filter_item, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.textViewOption);
			holder.button = (Button) convertView.findViewById(R.id.buttonFilterValues);
			holder.button.setText(currentOption.getDefaultValue());
			holder.button.setTextColor(mContext.getResources().getColor(R.color.white));
			final ViewHolder holder1 = holder;
			holder.button.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Reads holder1.position, which each bind updates, so a recycled row opens the
					// dialog for the option it shows now.
					holder1.dialog = createFilterValuesDialog(holder1.position, v);
					holder1.dialog.show();
					
				}
			});
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.text.setText(currentOption.getDisplayOptionName());
		// Overrides the default-value text set at inflation with the current selection.
		holder.button.setText(getSelectedValuesText(position));
		holder.position = position;
		
		return convertView;
	}
	
	private Dialog createFilterValuesDialog(final int position, View clickedItem) {
		FilterOption currentOption = (FilterOption) getItem(position);
		// The dialog shows display values but indexes the flags by option values, so both lists
		// must have the same length.
		ArrayList<String> options = (ArrayList<String>) currentOption.getDisplayOptionValues();
		Dialog filterOptionDialog = new Dialog(mContext, R.style.CustomDialogTheme);
		filterOptionDialog.setContentView(R.layout.list_filter_option_dialog);
		ListView filterOptionListView = (ListView) filterOptionDialog.findViewById(R.id.filterOptionListView);
		Button okButton = (Button) filterOptionDialog.findViewById(R.id.okButton);
	
		// Passes this option's flag array itself, so the dialog's clicks below change this
		// adapter's state directly.
		FilterDialogListAdapter filterOptionAdapter = new FilterDialogListAdapter (mContext, options, mSelectedValues.get(position));
		filterOptionListView.setAdapter(filterOptionAdapter);
		filterOptionListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		
		filterOptionDialog.setTitle(mContext.getString(R.string.select_) + mOptions.get(position).getDisplayOptionName());
		
		filterOptionListView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int which,
					long id) {
				if (adapterView instanceof ListView) {
					ListView list = (ListView) adapterView;
					boolean[] selectedVal = mSelectedValues.get(position);
					
					boolean isChecked = false;
					// isChecked is the toggled state of the clicked row.
					if (selectedVal[which] == false) {
						isChecked = true;
					}
					
					try {
						if (which != 0) {
							list.setItemChecked(which, isChecked);
							selectedVal[which] = isChecked;
						}
						
						//1. if "All" is selected, remove the other options 
						if (which == 0) {
							if (!selectedVal[0]) {
								list.setItemChecked(which, true);
								selectedVal[which] = true;
								for (int i = 1; i < list.getCount(); i++) {
									if (selectedVal[i]) {
										//remove all filters above position 0 
										list.setItemChecked(i, false);
										selectedVal[i] = false;
									}
								}
							}
							return;
						}
						
						//2. if another option is selected and "All" was selected, remove the All option
						if (selectedVal[0]) {
							list.setItemChecked(0, false);
							selectedVal[0] = false;
							return;
						}
						
						int selectedOptionNr = 0;
						for (int i = 1; i < list.getCount(); i++) {
							if (selectedVal[i]) selectedOptionNr++;
						}
						
						//3. if there is nothing selected in the list, select All
						if (selectedOptionNr == 0) {
							list.setItemChecked(0, true);
							selectedVal[0] = true;
						}
						
						//4. if all are selected, remove them and select All
						if (selectedOptionNr == list.getCount() - 1) {
							list.setItemChecked(0, true);
							selectedVal[0] = true;
							for (int i = 1; i < list.getCount(); i++) {
								//remove all filters
								list.setItemChecked(i, false);
								selectedVal[i] = false;
							}
						}
					} finally {
						// Runs even after the early returns, so the checkboxes always redraw from
						// the updated array.
						FilterDialogListAdapter adapter = (FilterDialogListAdapter) list.getAdapter();
						adapter.notifyDataSetChanged();
					}
				}
				
			}
			
		});
		
		
		// Cancelling does not undo the changes the dialog already made to the shared array. It
		// only applies the empty-selection fallback and logs the event.
		OptionSelectionCancelListener onCancelListener = new OptionSelectionCancelListener(position);
		filterOptionDialog.setOnCancelListener(onCancelListener);
		
		OptionSelectionOkClickListener onClickListener = new OptionSelectionOkClickListener(clickedItem, filterOptionDialog,position);
		okButton.setOnClickListener(onClickListener);
		
		
		return filterOptionDialog;
	}
	
	/**
	 * Joins the display values of the checked entries with ";". For example, checked A and C gives
	 * "A;C"; none checked gives an empty builder.
	 */
	private StringBuilder getSelectedValuesText(int position) {
		StringBuilder optionName = new StringBuilder();
		for (int i = 0; i < mSelectedValues.get(position).length; i++) {
			if (mSelectedValues.get(position)[i]) {
				optionName.append(mOptions.get(position).getDisplayOptionValues().get(i) + ";");
			}
		}
		if (optionName.length() != 0)
			optionName.deleteCharAt(optionName.length() - 1);
		return optionName;
	}
	
	/**
	 * Fills an empty selection in place with the first display value. It resets the flags so that
	 * only index 0 is set, or for an Amazon-enabled Provider option only the value "Amazon". The
	 * analytics event is sent in every case.
	 */
	private void onNothingSelected(StringBuilder optionName, int position) {
		if (optionName.length() == 0) {
			optionName.append(mOptions.get(position).getDisplayOptionValues().get(0));
			
			Toast.makeText(mContext, R.string.since_there_is_no_selection_the_default_option_will_be_automatically_set, Toast.LENGTH_LONG).show();
			for(int i = 0; i < mSelectedValues.get(position).length; i++) {	
				mSelectedValues.get(position)[i] = (i == 0);
				
				if (isAmazonVersion && mOptions.get(position).getOptionName().equals("Provider")) {
					if (mOptions.get(position).getOptionValues().get(i).equals("Amazon")) {
						mSelectedValues.get(position)[i] = true;
					}
					else {
						mSelectedValues.get(position)[i] = false;
					}
				}
			}
		}
		AppAnalyticsController.getGaTracker().send(MapBuilder
				.createEvent("FilterActivity_Component",
						"touch",
						"Filters selected" + optionName,
						null).build());
	}
	
	
	private static class ViewHolder {
		Button button;
		TextView text;
		
		/**
		 * Position of the row this holder currently shows; each bind updates it.
		 */
		int position;
		Dialog dialog;

	}
	
	private class OptionSelectionCancelListener implements DialogInterface.OnCancelListener {

		private int mPosition = -1;
		
		public OptionSelectionCancelListener(int position) {
			mPosition = position;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
		
			StringBuilder optionName = getSelectedValuesText(mPosition);
			onNothingSelected(optionName, mPosition);

		}
		
	}
	
	
	private class OptionSelectionOkClickListener implements View.OnClickListener {

		private View mClickedButton;
		private Dialog mParentDialog;
		private int mPosition = -1;
		
		
		
		public OptionSelectionOkClickListener(View clickedButton, Dialog dialog, int position) {
			mClickedButton = clickedButton;
			mParentDialog = dialog;
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			
			StringBuilder optionName = getSelectedValuesText(mPosition);
			onNothingSelected(optionName, mPosition);
			
			((TextView) mClickedButton).setText(optionName);
			
			mParentDialog.dismiss();
			// Scrolls the list back to the edited row once the dialog is closed.
			mAssociatedView.smoothScrollToPosition(mPosition);
		}
		
	}
	
	
}
