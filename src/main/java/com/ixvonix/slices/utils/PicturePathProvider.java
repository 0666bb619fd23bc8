package com.ixvonix.slices.utils;

import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PicturePathProvider {
	
	private static final PicturePathProvider INSTANCE = new PicturePathProvider();
	private static final String TAG = "PicturePathProvider";
	private static final String DIR = "MixMe";
	

	private PicturePathProvider() {}
	
	/**
	 * Gets the only instance of the path provider
	 * 
	 * @return
	 */
	public static PicturePathProvider getInstance() {
		return INSTANCE;
	}
	
	
	/**
	 * @param mediaTypeImage to generate the filename to save
	 * @param folderPath to the save the file to
	 * 
	 * @return
	 */
	public File getOutputMediaFile(String mediaTypeImage, String folderPath) {
		// Unlike the other overload, this one never creates the folder. It returns null if the
		// folder is missing or is not a directory.
		File mediaStorageDir = new File(folderPath);

		// The folder must already exist
		if (!mediaStorageDir.exists() || !mediaStorageDir.isDirectory()) {
			return null;
		}
		
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS",
				Locale.getDefault()).format(new Date());
		return new File(mediaStorageDir.getPath() + File.separator + "IMG_"
				+ timeStamp + mediaTypeImage);
	}
	
	
	/**
	 * Places a MixMe dir inside the Pictures dir of external storage
	 * To be used when creating pictures
	 * 
	 * @param mediaTypeImage to generate the filename to save
	 * @return
	 */
	public File getOutputMediaFile(String mediaTypeImage) {
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"MixMe");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());
		return new File(mediaStorageDir.getPath() + File.separator + "IMG_"
				+ timeStamp + mediaTypeImage);
	}

	/**
	 * Gets the path for the MixMe folder
	 * 
	 * @return MixMe folder path
	 */
	public String getSessionPath() {
		// File normalises away the trailing separator, so the result ends with the folder name.
		return new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				DIR + File.separator).toString();

	}

	/**
	 * Gets a session File named after the current timestamp
	 * 
	 * @return File object
	 */

	public File getSessionFile() {
		// Two calls within the same second return the same folder.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());

		return getSessionFileWithName(timeStamp);
	}

	/**
	 * Gets a File from a specified name
	 * 
	 * @param name
	 * @return File object
	 */
	public File getSessionFileWithName(String name) {
		return new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				DIR + File.separator + name);
	}

	/**
	 * Test for existence of a session path and creates it if it doesn't exist
	 * 
	 * @param file
	 *            - File object test
	 * @return created folder
	 */
	public File createSessionFile(File file) {
		if (file == null) {
			return null;
		}
		if (!file.exists()) {
			if (!file.mkdirs()) {
				return null;
			}
		}
		return file;
	}

	/**
	 * Gets the names of all sessions
	 * 
	 * @return
	 */
	public String[] getAllSessionsNames() {
		// Returns null when the folder is missing or cannot be listed. Only subdirectories are
		// returned.
		String[] names = null;

		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				DIR);

		if (!mediaStorageDir.exists()) {
			return names;
		}

		FilenameFilter filter = new FilenameFilter() {

			public boolean accept(File dir, String filename) {
				File sel = new File(dir, filename);
				return sel.isDirectory();
			}
		};

		names = mediaStorageDir.list(filter);

		return names;
	}
	
	
	/**
	 * sessionName must be non-null. Names are compared ignoring case, and the first match is
	 * returned. Returns null when nothing matches.
	 */
	public File getExistingSessionFile(String sessionName) {
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				DIR);
		
		if (mediaStorageDir.exists() == false) {
			return null;
		}

		FilenameFilter filter = new FilenameFilter() {

			public boolean accept(File dir, String filename) {
				File sel = new File(dir, filename);
				return sel.isDirectory();
			}
		};
		
		
		File[] files = mediaStorageDir.listFiles(filter);
		
		if (files != null) {
			for (File current: files) {
				if (current.getName().toUpperCase().equals(sessionName.toUpperCase())){
					return current;
				}
			}
		}
		
		return null;
	}

}
