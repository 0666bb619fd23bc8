/*
 * Describes a saved session by its storage path and picture count, deriving the display name from
 * the path. Equality and hashing use both fields.
 */
package com.ixvonix.slices.model;

import java.io.File;

public class Session {
	private String mPath = null;
	/**
	 * The constructor always overwrites the -1.
	 */
	private int mNumberOfPictures = -1;
	
	public Session(String path, int numberOfPictures) {
		mPath = path;
		mNumberOfPictures = numberOfPictures;
	}

	public String getName() {
		// "/sd/sessions/Trip" gives "Trip". A path without a separator gives lastIndexOf -1, so
		// the whole path is returned.
		return mPath.substring(mPath.lastIndexOf(File.separator)+1);
	}
	
	public void setPath(String newPath) {
		// The path must be non-null, because equals is called on it.
		if (!mPath.equals(newPath)) {
			mPath = newPath;
		}
	}

	public String getPath() {
		return mPath;
	}

	public int getNumberOfPictures() {
		return mNumberOfPictures;
	}
	
	public String getNameAndNumber(){
		// A session named "Trip" holding 5 pictures gives "Trip (5)".
		return getName()+" ("+mNumberOfPictures+")";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mNumberOfPictures;
		result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Session other = (Session) obj;
		if (mNumberOfPictures != other.mNumberOfPictures)
			return false;
		if (mPath == null) {
			if (other.mPath != null)
				return false;
		} else if (!mPath.equals(other.mPath))
			return false;
		return true;
	}
	
	
}
