/*
 * Holds one filter option: its internal name, its internal values and their optional display
 * labels. Display labels fall back to the internal ones, both for the name and value by value.
 * Sorting keeps values and labels paired, puts "all" first and orders the rest by label.
 */
package com.ixvonix.slices.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilterOption {
	private List<String> mOptionValues;
	private List<FilterOptionValue> mFilterOptionValues;
	private String mOptionName;
	/**
	 * The default is the same string the comparator places first. The comparator compares against
	 * the literal "all", not against this field.
	 */
	private String mDefaultValue = "all";
	private String mDisplayOptionName;
	/**
	 * Parallel to mOptionValues by index, where a null entry means the internal value is shown.
	 */
	private List<String> mDisplayOptionValues;
	
	public FilterOption(String optionName, List<String> values){
		mOptionName = optionName;
		mOptionValues = values;
	}
	
	public String getOptionName() {
		return mOptionName;
	}
	public void setOptionName(String mOptionName) {
		this.mOptionName = mOptionName;
	}
	public List<String> getOptionValues() {
		return mOptionValues;
	}
	public void setOptionValues(List<String> mOptionValues) {
		this.mOptionValues = mOptionValues;
	}
	public String getDefaultValue() {
		return mDefaultValue;
	}
	public void setDefaultValue(String mDefaultValue) {
		this.mDefaultValue = mDefaultValue;
	}
	public void setDisplayOptionName(String displayOptionName) {
		this.mDisplayOptionName = displayOptionName;
	}
	public void setDisplayOptionValues(List<String> displayOptionValues) {
		this.mDisplayOptionValues = displayOptionValues; 
	}
	public String getDisplayOptionName() {
		return mDisplayOptionName == null ? mOptionName : mDisplayOptionName;
	}
	/**
	 * Pairs values with labels before resetting the label list, then writes the sorted names back
	 * into mOptionValues in place. For values [b, all, a] with labels [Beta, All, Alpha], the
	 * result is [all, a, b] and [All, Alpha, Beta]. mOptionValues must be mutable.
	 */
	public void sortOptionValuesAlphabetically(){
		FilterOptionsComparator comparator = new FilterOptionsComparator();
		setFilterOptionValues(mOptionValues, getDisplayOptionValues());
		mDisplayOptionValues = new ArrayList<String>();

		Collections.sort(mFilterOptionValues, comparator);
		for(int i=0; i<mFilterOptionValues.size(); i++){
			mOptionValues.set(i, mFilterOptionValues.get(i).optionValueName);
			mDisplayOptionValues.add(mFilterOptionValues.get(i).displayOptionValue);
		}
	}

	/**
	 * With no labels set, this returns mOptionValues itself. Otherwise it fills each null label
	 * with the value at the same index, changing the stored list.
	 */
	public List<String> getDisplayOptionValues() {
		if (mDisplayOptionValues == null){
			return mOptionValues;
		}else{
			for(int i=0; i<mDisplayOptionValues.size(); i++)
				if(mDisplayOptionValues.get(i) == null)
					mDisplayOptionValues.set(i, mOptionValues.get(i));
		}
		return mDisplayOptionValues;
	}
	
	/**
	 * Reads one label per value by index, so the label list must be at least as long as the value
	 * list.
	 */
	private void setFilterOptionValues(List<String> optionValues, List<String> displayOptionValue){
		List<FilterOptionValue> filterOptionValues = new ArrayList<FilterOption.FilterOptionValue>();
		FilterOptionValue filterOptionValue;
		for(int i=0; i<optionValues.size();i++){
			filterOptionValue = new FilterOptionValue();
			filterOptionValue.optionValueName = optionValues.get(i);
			filterOptionValue.displayOptionValue = displayOptionValue.get(i);
			filterOptionValues.add(filterOptionValue);
		}
		mFilterOptionValues = filterOptionValues;
	}
	
	private class FilterOptionValue{
		public String optionValueName;
		public String displayOptionValue;
	}
	
	private class FilterOptionsComparator implements Comparator<FilterOptionValue>{

		@Override
		public int compare(FilterOptionValue lhs, FilterOptionValue rhs) {
			// Any "all" entry sorts before every other value, whatever its label.
			if (lhs.optionValueName.equals("all"))
				return -1;
			else if (rhs.optionValueName.equals("all"))
				return 1;
	    	return lhs.displayOptionValue.compareTo(rhs.displayOptionValue);
		}
	}
}
