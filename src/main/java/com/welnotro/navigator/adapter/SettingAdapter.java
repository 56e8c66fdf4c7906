/*
 * Renders SettingModel rows in one of three styles chosen by the model's type string: "thead",
 * "head", or, for any other value, a normal item. A normal item shows either an auxiliary text
 * beside a toggle image or, when getShowVer is true, a version panel. For the app version row,
 * that panel shows the installed version name. Each branch sets visibility on both panels and
 * resets the text styling it uses, so a recycled row does not keep another row's look. Child views
 * are cached in a SettingsViewHolder kept in the row tag.
 */
package com.welnotro.navigator.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnotro.navigator.R;
import com.welnotro.navigator.model.SettingModel;

import java.util.List;

public class SettingAdapter extends BaseAdapter {

	private List<SettingModel> settings;
	private Context context;
	/**
	 * When true, the version text is "v " plus versionName. When false, it gets a leading space
	 * and " beta " plus DATE appended. No method here changes it.
	 */
	private boolean release = true;

	public SettingAdapter(Context context, Activity activity, List<SettingModel> settings) {
		super();
		this.context = context;
		this.settings = settings;
	}

	@Override
	public int getCount() {
		return settings.size();
	}

	@Override
	public Object getItem(int position) {

		return settings.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}
	
	/**
	 * Appended only to the version text when release is false.
	 */
	private static final String DATE = "0323";  
	
	@SuppressLint("InflateParams")
	public View getView(int position, View v, ViewGroup parent) {
		SettingsViewHolder viewHolder;
    	
    	// Only a new row inflates the layout and finds its children; a recycled row reuses the
    	// holder from its tag.
    	if(v == null) {
    		
    		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		v = li.inflate(R.layout.list_header, parent, false);
    		viewHolder = new SettingsViewHolder();
    		viewHolder.txName = (TextView)v.findViewById(R.id.list_header_title);
    		viewHolder.buttonPanel = (RelativeLayout)v.findViewById(R.id.buttonPanel);
    		viewHolder.versionPanel = (LinearLayout)v.findViewById(R.id.versionPanel);
    		viewHolder.txtVersion = (TextView)v.findViewById(R.id.txtVersion);
    		viewHolder.ImageView1 = (ImageView)v.findViewById(R.id.ImageView1);
    		viewHolder.myImageViewText = (TextView)v.findViewById(R.id.myImageViewText);
    		v.setTag(viewHolder);
    		    	
    	} else {
    		viewHolder = (SettingsViewHolder)v.getTag();
    	}
    	
    	SettingModel sm = settings.get(position);
    	
    	if(sm != null) {
    		// The name is set for every type, and the thead branch sets it again.
    		viewHolder.txName.setText(sm.getName().toString());
    		
    	
    		// thead and head rows differ only in right padding: 10 for thead and 30 for head. Both
    		// hide the two panels and use the setting_headc background.
    		if("thead".equals(sm.getType().toString())) {
    			viewHolder.buttonPanel.setVisibility(View.GONE);
    			viewHolder.versionPanel.setVisibility(View.GONE);
    			
    			viewHolder.txName.setTextSize(25.0f);
    			// The typeface is loaded from assets again on every bind.
    			final Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/TitilliumText22L004.otf");
    			viewHolder.txName.setTypeface(myTypeface);
    			viewHolder.txName.setText(sm.getName());
    			
    			viewHolder.txName.setPadding(10, 20, 10, 20);
    			viewHolder.txName.setTextColor(Color.BLACK);
    			viewHolder.txName.setGravity(Gravity.RIGHT);
    			v.setBackgroundResource(R.drawable.setting_headc);
    			
    		} else if("head".equals(sm.getType().toString())) {
    			
    			viewHolder.txName.setTextSize(25.0f);
    			viewHolder.txName.setGravity(Gravity.RIGHT);
    			final Typeface myTypefaceX = Typeface.createFromAsset(context.getAssets(), "fonts/TitilliumText22L004.otf");
    			viewHolder.txName.setTypeface(myTypefaceX);
    			viewHolder.txName.setTextColor(Color.BLACK);
    			viewHolder.txName.setPadding(10, 20, 30, 20);
    			
    			viewHolder.buttonPanel.setVisibility(View.GONE);
    			viewHolder.versionPanel.setVisibility(View.GONE);
    			v.setBackgroundResource(R.drawable.setting_headc);
    			
    			
    		} else {
    			viewHolder.txName.setTextSize(20.0f);
    			
    			final Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/TitilliumText22L002.otf");
    			viewHolder.txName.setTypeface(myTypeface);
    			viewHolder.txName.setTextColor(Color.WHITE);
    			viewHolder.txName.setGravity(Gravity.NO_GRAVITY);
    			viewHolder.txName.setPadding(30, 20, 10, 30);
    			
    			// Rows without a version show the auxi text and a toggle image, and they hide the
    			// version panel.
    			if(!sm.getShowVer()) {
    				viewHolder.buttonPanel.setVisibility(View.VISIBLE);
    				viewHolder.versionPanel.setVisibility(View.GONE);
    				
	    			viewHolder.myImageViewText.setTypeface(myTypeface);
	    			viewHolder.myImageViewText.setGravity(Gravity.RIGHT);
	    			viewHolder.myImageViewText.setTextSize(20.0f);
	    			viewHolder.myImageViewText.setText(sm.getAuxi());
	    			
	    			// Text containing "OPTED" or "Ausge" uses setting_tbc with black text; any
	    			// other text uses setting_tb with white text. For example, "OPTED IN" takes
	    			// the first case.
	    			if(sm.getAuxi().contains("OPTED") || sm.getAuxi().contains("Ausge")) {
	    				viewHolder.ImageView1.setImageResource(R.drawable.setting_tbc);
	    				viewHolder.myImageViewText.setTextColor(Color.BLACK);
	    			} else {
	    				viewHolder.ImageView1.setImageResource(R.drawable.setting_tb);
	    				viewHolder.myImageViewText.setTextColor(Color.WHITE);
	    			}
	    			
    			} else {
    				
    				viewHolder.versionPanel.setVisibility(View.VISIBLE);
    				
    				
    				viewHolder.txtVersion.setTypeface(myTypeface);
    				viewHolder.txtVersion.setTextColor(Color.WHITE);
    				viewHolder.txtVersion.setGravity(Gravity.NO_GRAVITY);
    				viewHolder.txtVersion.setPadding(30, 20, 10, 30);
    				viewHolder.txtVersion.setTextSize(20.0f);
    				
    				// The name matches in either spelling. Other version-panel rows get null text,
    				// so a recycled row drops an earlier version string.
    				if(sm.getName().contains("App Version") || sm.getName().contains("App-Version")) {
    					try {
							// versionName of this package; a versionName of 2.1 shows as "v 2.1"
							// while release is true.
							PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
							String s = null;
							if(release)
							{
								s = "v " + pInfo.versionName;
							} else 
							{
								s = " v " + pInfo.versionName + " beta " + DATE;
							}
							viewHolder.txtVersion.setText(s);
							
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
    				} else
    					viewHolder.txtVersion.setText(null);
    				
    				viewHolder.buttonPanel.setVisibility(View.GONE);
    				
    				
    			}
    			// Every normal item uses setting_item, which replaces a header background on a
    			// recycled row.
    			v.setBackgroundResource(R.drawable.setting_item);
    		}
    	}
    	
		return v;
	}
	
	/**
	 * Child views cached in the row tag, so binding avoids repeated findViewById calls.
	 */
	static class SettingsViewHolder {
        TextView txName;
        RelativeLayout buttonPanel;
        LinearLayout versionPanel;
        TextView txtVersion;
        ImageView ImageView1;
        TextView myImageViewText;
    }

}
