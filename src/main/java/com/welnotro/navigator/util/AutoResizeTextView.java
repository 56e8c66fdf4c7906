package com.welnotro.navigator.util;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that lowers its text size, one pixel at a time, until its text fits its width (down
 * to 8 dp at the least). It never raises the size again.
 */
public class AutoResizeTextView extends TextView {

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitText(w);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText(getWidth());
	}

	private void fitText(int width) {
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Before layout the width is 0, so nothing is measured yet.
		if (available <= 0)
			return;
		String text = getText().toString();
		float minSize = 8 * getResources().getDisplayMetrics().density;
		// A copy, so the trial sizes do not touch the drawn text.
		TextPaint paint = new TextPaint(getPaint());
		float size = getTextSize();
		// Sizes are in pixels: at density 2 the floor is 16 px. The last step may end just under
		// it.
		while (size > minSize && paint.measureText(text) > available) {
			size -= 1;
			paint.setTextSize(size);
		}
		// Only a changed size is set, which spares a needless layout.
		if (size != getTextSize())
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

}
