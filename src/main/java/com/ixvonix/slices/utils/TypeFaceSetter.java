/*
 * Lazily creates one shared instance that loads a font from the app assets once, using the first
 * Context passed in, and applies that font to TextViews while skipping null ones.
 */
package com.ixvonix.slices.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class TypeFaceSetter {
	
	private Typeface tf;
	private static TypeFaceSetter instance=null;
	
	private TypeFaceSetter(Context c){
		tf=Typeface.createFromAsset(c.getAssets(), "fonts/book_antigua.TTF");
	}
	
	public static TypeFaceSetter getInstance(Context c){
		if(instance==null){
			instance=new TypeFaceSetter(c);
		}
		return instance;		
	}
	
	public void setFontType(TextView text){
			if(text!=null){
				text.setTypeface(tf);
			}
	}
	
	public void setFontType(TextView text,int type){
		if(text!=null){
			text.setTypeface(tf,type);
		}
	}
	
}
