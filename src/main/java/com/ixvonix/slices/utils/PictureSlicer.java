package com.ixvonix.slices.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class PictureSlicer {
	
	private static final String TAG=PictureSlicer.class.getSimpleName();
	private static final PictureSlicer INSTANCE = new PictureSlicer();
	private Bitmap[] slices=null;
	private String pathName=null;

	private PictureSlicer(){
		
	}

	public static PictureSlicer getInstance(){
		return INSTANCE;
	}

	/**
	 * Slices are cached by pathName alone. For a path that was already sliced, new sizes or slice
	 * lines are ignored.
	 */
	public Bitmap getSlice(String pathName, int reqWidth,int reqHeight,final float[] sliceLines,int sliceIndex){
		if(slices==null || !this.pathName.equals(pathName)){
			slices=slicePicture(pathName, reqWidth, reqHeight, sliceLines);
		}
		return slices[sliceIndex];
	}
	
	/**
	 * Landscape pictures are turned 90 degrees, then stretched to exactly reqWidth x reqHeight.
	 * Slice lines are y values in that result.
	 */
	public Bitmap[] slicePicture(String pathName, int reqWidth,int reqHeight,final float[] sliceLines){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoded down-sampled towards the requested size, so a full-size photo fits in memory.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;

		Bitmap picture=BitmapFactory.decodeFile(pathName, options);
		if(picture.getHeight()<picture.getWidth()){
			Matrix mtx = new Matrix();
			mtx.postRotate(90);
			picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), mtx, true);
		}
		Bitmap finalPicture=Bitmap.createScaledBitmap(picture, reqWidth, reqHeight, false);
		slices=createSlices(sliceLines, finalPicture);	
		this.pathName=pathName;
		
		picture.recycle();
		finalPicture.recycle();
		return slices;
	}
	

	/**
	 * Lines are ascending absolute y values inside the height, or createBitmap throws. For height
	 * 900 and lines {300, 600}, the slices are 0-300, 300-600 and 600-900.
	 */
	private Bitmap[] createSlices(float[] ySlicesLines,Bitmap picture){
		int sliceWidth=picture.getWidth();
		int handledHeight=0;
		Bitmap[] bitmapSlices=new Bitmap[ySlicesLines.length+1];
		for(int i=0;i<ySlicesLines.length;i++){
			// The cast drops fractions, so a line at 300.7 with nothing handled yet gives height
			// 300.
			bitmapSlices[i] = Bitmap.createBitmap(picture,0,handledHeight,sliceWidth,(int)(ySlicesLines[i]-handledHeight));
			handledHeight+=bitmapSlices[i].getHeight();
		}
		bitmapSlices[ySlicesLines.length] = Bitmap.createBitmap(picture,0,handledHeight,sliceWidth,picture.getHeight()-handledHeight);
		return bitmapSlices; 
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			if(width>height){
				// For 4000x3000 scaled to 1000x800, round(3000/800) = 4. Then 12,000,000 / 16 =
				// 750,000, which stays under the 1,600,000 cap.
				inSampleSize = Math.round((float)height / (float)reqHeight);
			}else{
				inSampleSize = (int)Math.floor((float)width / (float)reqWidth);
			}
			
			// This offers some additional logic in case the image has a strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large to fit into the memory of the GPU, which
			// has a finite limit.
			final float totalPixels = width * height;

			// Anything more than 2x the requested pixels we'll sample down further
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}

		}
		return inSampleSize;
	}

}
