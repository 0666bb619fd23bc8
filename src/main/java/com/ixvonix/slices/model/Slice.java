/*
 * Pairs a bitmap with its joint coordinates, and the getters return both exactly as they were
 * given.
 */
package com.ixvonix.slices.model;

import android.graphics.Bitmap;

public class Slice {

	private Bitmap mImage;
	private float[] mJoints;
	
	public Slice(Bitmap image, float[] joints){
		mImage = image;
		mJoints = joints;
	}
	
	
	/**
	 * @return the image
	 */
	public Bitmap getImage() {
		return mImage;
	}
	/**
	 * @return the joints
	 */
	public float[] getJoints() {
		return mJoints;
	}
	
	
}
