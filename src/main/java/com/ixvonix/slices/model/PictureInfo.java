/*
 * Describes one image by path, link and slice position, where position 0 means a whole picture and
 * not a slice. Equality and hashing use all three fields.
 */
package com.ixvonix.slices.model;

public class PictureInfo {
    private String mImagePath;
    private String mLink;
    /**
     * Stays 0 under the single-argument constructor, so that constructor always describes a whole
     * picture with a null link.
     */
    private int mSlicePosition = 0;
    
    public PictureInfo(String imagePath) {
        this.mImagePath = imagePath;
    }

    /**
     * The joints array is accepted but not stored.
     */
    public PictureInfo(String imagePath, float[] joints, String link, int slicePosition) {
        this.mImagePath = imagePath;
        this.mLink = link;
        this.mSlicePosition = slicePosition;
    }

    /**
     * @return the imagePath
     */
    public String getImagePath() {
        return mImagePath;
    }

    /**
	 * @return the mLink
	 */
	public String getLink() {
		return mLink;
	}

	/**
     * @return true if this is an entire picture rather than a slice
     */
    public boolean isPicture() {
        return mSlicePosition == 0;
    }
    
    public int getSlicePosition() {
		return mSlicePosition;
	}
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
    	// With a null link and a null path at position 2, the steps give 31, then 961, then
    	// 31*961+2 = 29793.
    	final int prime = 31;
    	int result = 1;
    	result = prime * result + ((mLink == null) ? 0 : mLink.hashCode());
    	result = prime * result + ((mImagePath == null) ? 0 : mImagePath.hashCode());
    	result = prime * result + mSlicePosition;
    	return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Compares the same three fields that hashCode mixes, so equal objects hash alike.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PictureInfo other = (PictureInfo) obj;
        if (mLink == null) {
            if (other.mLink != null)
                return false;
        } else if (!mLink.equals(other.mLink))
            return false;
        if (mImagePath == null) {
            if (other.mImagePath != null)
                return false;
        } else if (!mImagePath.equals(other.mImagePath))
            return false;
        if (mSlicePosition != other.mSlicePosition)
            return false;
        return true;
    }
}
