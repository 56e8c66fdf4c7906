/*
 * Turns a button into a back control. init stores the views and strings, and run gives the button
 * entry 11 as its label and the cached asset font. It then adds a click listener that finishes the
 * activity only while the view pager allows paging.
 */
package com.welnotro.navigator.backend;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.welnotro.navigator.view.CustomViewPager;

import java.util.ArrayList;

public class SetBackButtonRunnable implements Runnable {

	private Handler nHandler;

	private CustomViewPager viewPager;
	private Activity act;

	private int bId1;
	private int rId1;
	private ArrayList<String> resultUiString;
	private String passedMacAddress;

	/**
	 * init must be called before run, or act is null and run throws NullPointerException.
	 */
	public void init(int bId1, int rId1,
			Activity act, Handler nHandler,CustomViewPager viewPager,ArrayList<String> resultUiString,String passedMacAddress) {

		this.bId1=bId1;
		this.rId1=rId1;
		this.viewPager=viewPager;
		this.act=act;
		this.nHandler=nHandler;
		this.resultUiString=resultUiString;
		this.passedMacAddress=passedMacAddress;

	}

	/**
	 * This edits a view, so it must run on the UI thread; if bId1 is not in the layout,
	 * findViewById returns null and setText throws.
	 */
	public void run() {
		Button image = (Button) act.findViewById(bId1);
		image.setText(resultUiString.get(11));
		Typeface myTypefaceX = FontCache.get("fonts/TitilliumText22L002.otf",act);
		image.setTypeface(myTypefaceX);
		
		image.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {
                 if(viewPager.isPagingEnabled()) {
             	            act.finish();
                        }else{
                 		System.out.println("really can set ");

                        }                      

			}
		});
	}
}
