/*
 * Wraps a single mutable int colour value in a public field.
 */
package com.welnotro.navigator.view;

public class ColorBean {
	
	public int color;
	
}
