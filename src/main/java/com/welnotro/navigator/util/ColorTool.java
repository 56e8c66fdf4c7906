package com.welnotro.navigator.util;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Resizes the flight bank's buttons by a factor taken from the screen height.
 */
public class ColorTool {

	/**
	 * Sets the button's layout size to its background image's size times factor. The image size
	 * is the base, so scaling the same button again does not shrink it further; a side the
	 * background gives no size for keeps a fixed layout size scaled, or is left as it is.
	 */
	public static void scaleButton(Button button, double factor) {
		ViewGroup.LayoutParams lp = button.getLayoutParams();
		Drawable bg = button.getBackground();
		// Without an intrinsic size the layout size is used. MATCH_PARENT and WRAP_CONTENT are
		// negative, so they are left as they are.
		int w = (bg != null && bg.getIntrinsicWidth() > 0) ? bg.getIntrinsicWidth() : lp.width;
		int h = (bg != null && bg.getIntrinsicHeight() > 0) ? bg.getIntrinsicHeight() : lp.height;
		// Example: a 100 px image with factor 1.5 gives 150 px.
		if (w > 0)
			lp.width = (int) (w * factor);
		if (h > 0)
			lp.height = (int) (h * factor);
		button.setLayoutParams(lp);
	}

	/**
	 * For the five value buttons: the size as in scaleButton, and the value text by the same
	 * factor so it still fits.
	 */
	public static void scaleFive(Button button, double factor) {
		scaleButton(button, factor);
		// The text scales from its current size, unlike the button, so each call multiplies it
		// again.
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (button.getTextSize() * factor));
	}

}
