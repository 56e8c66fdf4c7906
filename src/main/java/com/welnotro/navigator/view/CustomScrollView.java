package com.welnotro.navigator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view of a flight bank page (frag_flight_bank); the page scrolls it back to the top
 * with fullScroll after a save or an edit toggle.
 */
public class CustomScrollView extends ScrollView {

	/**
	 * Adds nothing to ScrollView; layouts refer to it as a type of its own.
	 */
	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
