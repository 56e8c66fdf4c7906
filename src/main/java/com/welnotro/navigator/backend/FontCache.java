/*
 * Loads typefaces from app assets once per asset path and keeps them in a static map shared by all
 * callers, and positions and styles a TextView in one call.
 */
package com.welnotro.navigator.backend;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Hashtable;

public class FontCache {

	private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

	/**
	 * Synchronizing on the map makes the check and the insert one step, so concurrent first calls
	 * create one Typeface per path.
	 */
	public static Typeface get(String fontStyle,Context context) {
        synchronized (fontCache){
		if (!fontCache.containsKey(fontStyle)) {
			Typeface t = Typeface.createFromAsset(context.getAssets(),fontStyle);
			fontCache.put(fontStyle, t);
		}
		return fontCache.get(fontStyle);
        }
	}
	
	
	public static void setLabel(TextView tv, Typeface myTypefaceX,float posX,float posY,String textString,float size,String colorHex){
		tv.setX(posX);
		tv.setY(posY);
		tv.setTypeface(myTypefaceX);
		tv.setText(textString);
		tv.setTextSize(size);
		tv.setTextColor(Color.parseColor(colorHex));
	}

}
