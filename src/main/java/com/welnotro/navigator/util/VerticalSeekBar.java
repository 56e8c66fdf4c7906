package com.welnotro.navigator.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned a quarter left: the bottom is 0 and the top is the maximum. The SeekBar lays
 * itself out with width and height swapped and is drawn rotated; a drag maps y to the progress.
 */
public class VerticalSeekBar extends SeekBar {

	private OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The SeekBar gets the height as its width, so its track runs along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured with the specs swapped, then the result is swapped back for the parent.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		// Rotating by -90 puts the track's start at the bottom. The translate moves the drawing
		// back into the view.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	/**
	 * The SeekBar places its thumb along its own width, so the swapped size is handed to it again
	 * after every change.
	 */
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// This goes through the override above, which swaps the size again.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	/**
	 * A press starts tracking, moves follow the finger, and the release sets the last value and
	 * then calls onStopTrackingTouch. Changes by touch reach the listener with fromUser true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			if (listener != null)
				listener.onStartTrackingTouch(this);
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
			trackTouch(event);
			setPressed(false);
			if (listener != null)
				listener.onStopTrackingTouch(this);
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel keeps the last tracked value.
			setPressed(false);
			if (listener != null)
				listener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}

	/**
	 * y 0 (the top) gives the maximum, y at the height gives 0.
	 */
	private void trackTouch(MotionEvent event) {
		int before = getProgress();
		// Detached so that setProgress's own callback, with fromUser false, never reaches the
		// listener. The one call below passes true, and only on a change.
		super.setOnSeekBarChangeListener(null);
		// Example: max 100, height 200, y 50 gives 100 - 25 = 75. SeekBar clamps values outside
		// its range.
		setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
		super.setOnSeekBarChangeListener(listener);
		if (listener != null && getProgress() != before)
			listener.onProgressChanged(this, getProgress(), true);
	}

}
