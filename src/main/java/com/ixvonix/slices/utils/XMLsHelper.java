/*
 * Keeps the app's settings as key-value pairs in two private SharedPreferences files, one for
 * general settings and one for filter options, behind a lazily created shared instance. Each
 * setter opens an editor, writes one key and commits synchronously. Each getter returns a fixed
 * default when its key was never written. Slice lines are stored under numbered keys and read back
 * as an array whose size comes from a resource integer. Filter values are stored under an option
 * name plus an index, and getFilters regroups them into FilterOption objects.
 */
package com.ixvonix.slices.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvonix.slices.R;
import com.ixvonix.slices.model.FilterOption;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XMLsHelper {
	
	public static final String FILTERS_FILE_NAME = "filters";
	public static final String SETTINGS_FILE_NAME = "settings";
	public static final String SERVER_SLICE = "server_slice";
	public static final String SCREEN_WIDTH = "screen_width_";
	public static final String SCREEN_HEIGHT = "screen_height_";
	public static final String LINE = "line_";
	public static final String SESSION_NAME = "session_name";
	public static final String SELECTED_SESSION = "selected_session";
	public static final String FIRST_USE = "first_use";
	public static final String ACCEPTED_EULA = "accepted_eula";
	public static final String LAUNCH_COUNT = "launch_count";
	public static final String DATE_FIRST_LAUNCH = "date_first_launch";
	public static final String OPEN_SESSION_LAUNCH_COUNT = "open_session_launch_count";
	public static final String DONT_SHOW_RATER = "dont_show_again";
	public static final String PREMIUM = "premium_user";
	public static final String START_DOWNLOAD = "start_download";
	public static final int ERROR_CODE=-1;
	public static final String SESSION_BROWSE = "session_browse";
	public static final String TWO_BUTTON_DISTANCE = "two_button";
	public static final String THREE_BUTTON_DISTANCE = "three_button";
	private SharedPreferences preferences;
	private SharedPreferences filterPref;
	private static XMLsHelper INSTANCE = null;

	/**
	 * Stays -1 until the first getInstance call reads it from resources; loadSliceLines sizes its
	 * result by it.
	 */
	private static int slice_lines_number = -1;

	
	private XMLsHelper(Context myContext) {
		preferences = myContext.getSharedPreferences(SETTINGS_FILE_NAME,
				Context.MODE_PRIVATE);
		filterPref = myContext.getSharedPreferences(FILTERS_FILE_NAME,
				Context.MODE_PRIVATE);
	}
	
	public static XMLsHelper getInstance(Context myContext){
		// Only the Context of the first call builds the instance and reads the line count;
		// Contexts passed in later calls are ignored.
		if(slice_lines_number==-1){
			slice_lines_number=myContext.getResources().getInteger(R.integer.slice_lines_number);
		}
		if(INSTANCE==null){
			INSTANCE = new XMLsHelper(myContext);
		}
		return INSTANCE;
	}
	
	// LINES - START 
	/**
	 * Save the coordinates of the last used slice.
	 */
	public void saveSliceLines(float[] lines) {
		SharedPreferences.Editor editor = preferences.edit();
		NumberFormat df = DefaultValues.getNumberFormatter();
		for (int i = 0; i < lines.length; i++) {
			// Round-trips each value through the shared number formatter, so only the digits that
			// formatter prints are stored.
			float formattedValue = Float.valueOf(df.format(lines[i]));
			editor.putFloat(LINE+i,formattedValue);
		}
		editor.commit();
	}
	
	/**
	 * Reads exactly slice_lines_number keys, so saving fewer lines than that makes this return
	 * null, and extra saved lines are ignored. A missing key and a stored -1 both read as -1, so
	 * either one makes the whole result null.
	 */
	public float[] loadSliceLines(){
		float defValue=-1;
		float[] result=new float[slice_lines_number];
		for(int i=0;i<slice_lines_number;i++){
			result[i]=preferences.getFloat(LINE+i, defValue);
			if(result[i]==-1){
				result=null;
				break;
			}
		}
		return result;
	}
	// LINES - FINISH
	
	// PICTURE PREVIEW - START
	/**
	 * Save the height of the preview picture.
	 */
	public void savePicPreviewHeight(int height) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(SCREEN_HEIGHT,height);
		editor.commit();
	}
	
	public int loadPicPreviewHeight(){
		// Returns ERROR_CODE, -1, when no height was saved; the width getter below behaves the
		// same way.
		return preferences.getInt(SCREEN_HEIGHT, ERROR_CODE);
	}
	
	/**
	 * Save the width of the preview picture.
	 */
	public void savePicPreviewWidth(int width){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(SCREEN_WIDTH,width);
		editor.commit();
	}
	
	public int loadPicPreviewWidth(){
		return preferences.getInt(SCREEN_WIDTH, ERROR_CODE);
	}
	//PREVIEW -FINISH
	
	// SESSION - START, save the different sessions options
	/**
	 * Last selected session name.
	 */
	public String getLastSessionName(){
		return preferences.getString(SESSION_NAME, "");
	}
	
	public void setLastSessionName(String value){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SESSION_NAME,value);
		editor.commit();
	}
	
	/**
	 * Session name selected in the gallery
	 */
	public String getGallerySelectedSession(){
		return preferences.getString(SELECTED_SESSION, "");
	}
	
	public void setGallerySelectedSession(String value){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SELECTED_SESSION,value);
		editor.commit();
	}
	// SESSION - FINISH
	
	public void setFirstUseFlag(boolean val){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(FIRST_USE,val);
		editor.commit();		
	}
	public boolean getFirstUseFlag(){
		// Defaults to true, so first use is reported until the flag is explicitly set to false.
		return preferences.getBoolean(FIRST_USE, true);
	}
	
	public void setEula(boolean val){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(ACCEPTED_EULA,val);
		editor.commit();		
	}
	public boolean getEulaValue(){
		return preferences.getBoolean(ACCEPTED_EULA, false);
	}
	

	
	/**
	 * Commits the session name and the lines in two separate writes, the session name first.
	 */
	public void updateXML(String session,float[] lines){
		setLastSessionName(session);
		saveSliceLines(lines);
	}
	
	public boolean dontShowRater() {
		return preferences.getBoolean(DONT_SHOW_RATER, false);
	}
	
	public void setLaunchCount(long value){
		SharedPreferences.Editor ed = preferences.edit();
        ed.putLong(LAUNCH_COUNT, value);
        ed.commit();
	}
	
	public long getLaunchCount(){
		// Zero when no count has been stored, as for the session activity count below.
		return preferences.getLong(LAUNCH_COUNT, 0);
	}

	
	public void setOpenSessionActivityLaunchCount(long value){
		SharedPreferences.Editor ed = preferences.edit();
        ed.putLong(OPEN_SESSION_LAUNCH_COUNT, value);
        ed.commit();
	}
	
	
	public long getOpenSessionActivityLaunchCount(){
		return preferences.getLong(OPEN_SESSION_LAUNCH_COUNT, 0);
	}
	
	public long getDateFirstLaunch(){
		// -1 means no first-launch date has been stored yet.
		return preferences.getLong(DATE_FIRST_LAUNCH, -1);
	}
	
	public void setDateFirstLaunch(long val){
		SharedPreferences.Editor ed = preferences.edit();
        ed.putLong(DATE_FIRST_LAUNCH, val);
        ed.commit();
	}
	
	public void setDontShowRater(boolean val){
		SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean(DONT_SHOW_RATER, val);
        ed.commit();
	}
	
	public void setPremiumUser(boolean val){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREMIUM,val);
		editor.commit();		
	}
	
	public boolean isPremiumUser(){
		return preferences.getBoolean(PREMIUM, false);
	}
	
	public void setStartDownload(boolean val){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(START_DOWNLOAD,val);
		editor.commit();		
	}
	
	public boolean canStartDownload(){
		return preferences.getBoolean(START_DOWNLOAD, false);
	}
	
	public void setServerSlice(int val){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(SERVER_SLICE, val);
		editor.commit();
	}
	
	public int getServerSlice(){
		return preferences.getInt(SERVER_SLICE, 0);
	}
	
	public void setFilterOptions(String option, ArrayList<String> values) {
		SharedPreferences.Editor editor = filterPref.edit();
		String key;
		
		// Writes only the keys option0 to option(n-1); higher indices left by an earlier, longer
		// list stay in the file until clearFilterFile removes them.
		for (int i = 0; i < values.size(); i++) {
			key = option + i;
			editor.putString(key, values.get(i));
		}
		
		editor.commit();
	}
	
	public ArrayList<FilterOption> getFilters() {
		Map<String, ?> all = filterPref.getAll();
		ArrayList<FilterOption> result = new ArrayList<FilterOption>();
		String key;
		List<String> valuesForOption;
		int index;
		String option;

		while(all.size() > 0) {
			// Takes any remaining key and uses the text before its first run of digits as the
			// option name, then collects option0, option1 and so on until an index is missing.
			// Example: the keys color0, color1 and size0 yield color with two values and size with
			// one.
			key = all.keySet().iterator().next();
			
			if (key != null) {
				option = key.split("[0-9]+")[0];
				
				// A key that starts with a digit gives an empty name, so it is only removed.
				if (option != null && option.length() > 0) {
					valuesForOption = new ArrayList<String>(1);
					index = 0;
					
					// Iterate while the key contains a number in it
					while (all.containsKey(option + index)) {
						// A gap in the indices stops the scan. With color0 and color2, the later
						// key is reached on its own and produces a second color entry that has no
						// values.
						valuesForOption.add((String) all.get(option + index));
						// delete the entry that has been read
						all.remove(option + index);
						index++;
					}
					
					result.add(new FilterOption(option, valuesForOption));
				}
			}
			// make sure the current key is consumed so the loop always progresses
			all.remove(key);
		}
		
		return result;
	}
	
	public void clearFilterFile() {
		SharedPreferences.Editor editor = filterPref.edit();
    	editor.clear();
    	editor.commit();
	}

	
	public void setThreeButtonDistance(int val){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(THREE_BUTTON_DISTANCE, val);
		editor.commit();		
	}
	
	public int getThreeButtonDistance(){
		// Zero is returned when no distance has been saved, as for the two-button distance below.
		return preferences.getInt(THREE_BUTTON_DISTANCE, 0);
	}
	
	public void setTwoButtonDistance(int val){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(TWO_BUTTON_DISTANCE, val);
		editor.commit();		
	}
	
	public int getTwoButtonDistance(){
		return preferences.getInt(TWO_BUTTON_DISTANCE, 0);
	}
	

}
