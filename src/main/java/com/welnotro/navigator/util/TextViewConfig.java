/*
 * Sizes, colours, fonts and positions Android text views. The setText overloads that take a size
 * scale it to the screen width, then by 1.5 when ReadExcel.isTabletDevice reports a tablet, and
 * then apply text, a parsed colour and a FontCache typeface. The five-argument setText applies the
 * same three steps but leaves the size alone. The setPo and setPoInDP helpers first place the
 * view, either at a fraction of the display or at a dp offset, and then call one of the setText
 * overloads.
 */
package com.welnotro.navigator.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Button;
import android.widget.TextView;

import com.welnotro.navigator.adapter.ReadExcel;
import com.welnotro.navigator.backend.FontCache;

public class TextViewConfig {

	/**
	 * Pixels per dp for the context's display. Both converters below use it, so 10 dp at density
	 * 2.75 is 27.5 px.
	 */
	public static float getDensity(final Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static float convertDpToPixel(final float dp, final Context context) {
		return dp * getDensity(context);
	}

	public static float convertPixelToDp(final float px, final Context context) {
		return px / getDensity(context);
	}

	public static void setText(final Activity ctx, final TextView tvLabel,
			final String text, final String colorString,
			final String fontStyle, float fSize) {

		Display display = ctx.getWindowManager().getDefaultDisplay();
		Point pSize = new Point();
		display.getSize(pSize);
		int screenWidth = pSize.x;
		// narrow screens get a smaller text size
		float ratio = (screenWidth / 1080f) < .6f ? .8f : 1;

		// Only two steps exist. A 600 px wide screen gives 600 / 1080 ≈ 0.56, which is below 0.6,
		// so fSize 20 becomes 16. Any width from 648 px up keeps 20.
		fSize = fSize * ratio;

		boolean isTablet = ReadExcel.isTabletDevice(ctx);
		// Tablet scaling stacks on the width step, so the 600 px case ends at 16 × 1.5 = 24.
		if (isTablet) {
			fSize = (float) (fSize * 1.5);
		}

		// TextView.setTextSize(float) reads the value as scaled pixels, so the user's font scale
		// applies on top of these factors.
		tvLabel.setTextSize(fSize);
		tvLabel.setText(text);

		Typeface myTypefaceX = FontCache.get(fontStyle, ctx);
		// Color.parseColor throws IllegalArgumentException on a string it cannot parse, and by
		// then the text and size are already set.
		tvLabel.setTextColor(Color.parseColor(colorString));
		tvLabel.setTypeface(myTypefaceX);

	}

	public static void setText(final Activity ctx, final Button tvLabel,
			final String text, final String colorString,
			final String fontStyle, int fSize) {

		Display display = ctx.getWindowManager().getDefaultDisplay();
		Point pSize = new Point();
		display.getSize(pSize);
		int screenWidth = pSize.x;
		// The Button size scales linearly with width. fSize 18 on a 720 px screen gives 18 × 720 /
		// 1080 = 12.
		double ratio = screenWidth / 1080.0;
		float size = (float) (fSize * ratio);

		boolean isTablet = ReadExcel.isTabletDevice(ctx);
		if (isTablet)
			size = (float) (size * 1.5);

		tvLabel.setTextSize(size);
		tvLabel.setText(text);

		Typeface myTypefaceX = FontCache.get(fontStyle, ctx);
		tvLabel.setTextColor(Color.parseColor(colorString));
		tvLabel.setTypeface(myTypefaceX);

	}

	public static void setPoInDP(final float xPos, final float yPos,
			final Activity ctx, final TextView tvLabel, String text,
			final String colorString, final String fontStyle, final int fSize) {

		tvLabel.setX(convertDpToPixel(xPos, ctx.getApplicationContext()));
		tvLabel.setY(convertDpToPixel(yPos, ctx.getApplicationContext()));

		// The int size widens to float, so this call resolves to the TextView overload with the
		// width step, not the Button one.
		setText(ctx, tvLabel, text, colorString, fontStyle, fSize);

	}

	public static void setPo(final double xPos, final double yPos,
			final Activity ctx, final TextView tvLabel, String text,
			final String colorString, final String fontStyle, final int fSize) {

		// 99999 marks a position that is left unchanged
		if (xPos != 99999 && yPos != 99999) {
			// If either coordinate is the sentinel, neither is applied. Otherwise the fractions
			// scale the display size, so xPos 0.25 on a 1080 px wide screen puts the view at x =
			// 270 px.
			Display display = ctx.getWindowManager().getDefaultDisplay();
			Point pSize = new Point();
			display.getSize(pSize);
			int screenWidth = pSize.x;
			int screenHeight = pSize.y;

			tvLabel.setX((float) (screenWidth * xPos));
			tvLabel.setY((float) (screenHeight * yPos));
		}

		setText(ctx, tvLabel, text, colorString, fontStyle, fSize);

	}

	public static void setPo(final double xPos, final double yPos,
			final Activity ctx, final AutoResizeTextView tvConfig1,
			String text, String colorString, String fontStyle) {

		// No sentinel check and no size, so the view keeps its current text size.
		Display display = ctx.getWindowManager().getDefaultDisplay();
		Point pSize = new Point();
		display.getSize(pSize);
		int screenWidth = pSize.x;
		int screenHeight = pSize.y;

		tvConfig1.setX((float) (screenWidth * xPos));
		tvConfig1.setY((float) (screenHeight * yPos));

		setText(ctx, tvConfig1, text, colorString, fontStyle);

	}

	@SuppressLint("DefaultLocale")
	public static void setText(final Activity ctx, final TextView tvLabel,
			final String text, final String colorString, final String fontStyle) {

		tvLabel.setText(text);

		Typeface myTypefaceX = FontCache.get(fontStyle, ctx);
		tvLabel.setTextColor(Color.parseColor(colorString));
		tvLabel.setTypeface(myTypefaceX);

	}

}
