/*
 * Backs a list of scanned Bluetooth devices and draws each one as a row. A row is named from the
 * device's database record or, if there is none, from its advertised name. Devices enter through
 * addDevice, which keeps only those whose scanned bytes match a given hex service string, or
 * through add, which only skips duplicates. getView binds rows through a ViewHolder kept in the
 * view tag. The row whose address equals the one given at construction is drawn as connected: its
 * cross button calls disconnect on the service, and tapping the row opens a rename dialog that
 * saves the new name to the database and to the row.
 */
package com.welnotro.navigator.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnotro.navigator.R;
import com.welnotro.navigator.backend.BluetoothLeService;
import com.welnotro.navigator.backend.DatabaseManager;
import com.welnotro.navigator.backend.FontCache;
import com.welnotro.navigator.model.NovaxDevice;
import com.welnotro.navigator.util.SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class PairingAdapter extends BaseAdapter {
	private Activity ctx;
	private ArrayList<BluetoothDevice> mLeDevices;
	/**
	 * Compared with each row's address in getView to pick the connected style; no method here
	 * changes it after construction.
	 */
	private String connectedAddress;
	private BluetoothLeService bleService;
	/**
	 * Indexed by position: getView uses entry 18 as the rename dialog message and entry 24 as its
	 * confirm button label, so the list needs at least 25 entries.
	 */
	private ArrayList<String> strings;
	
	public PairingAdapter(Activity actx, String connectedDeviceAddress,
			BluetoothLeService serv, ArrayList<String> strings) {
		super();
		mLeDevices = new ArrayList<BluetoothDevice>();
		ctx = actx;
		connectedAddress = connectedDeviceAddress;
		bleService = serv;
		this.strings = strings;
	}
	
	/**
	 * The hex string is decoded to bytes and compared with the scanned bytes element by element,
	 * so a length difference alone rejects the device. Nothing here refreshes the view, so the
	 * caller must call notifyDataSetChanged.
	 */
	public void addDevice(BluetoothDevice device, byte[] scanned, String novaxServiceString) {
		
		if(!mLeDevices.contains(device) && (Arrays.equals(SystemUtils.hexStringToByteArray(novaxServiceString),scanned))) {
			mLeDevices.add(device);
		}
	}

	public void clear() {
		mLeDevices.clear();
	}

	@Override
	public int getCount() {
		return mLeDevices.size();
	}

	@Override
	public BluetoothDevice getItem(int position) {
		return mLeDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they change when clear empties the list.
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder viewHolder;
		final Typeface myTypefaceX = FontCache.get("fonts/TitilliumText22L002.otf", ctx);	
		// Only a new row inflates the layout and looks up its three child views; a recycled row
		// takes its holder back from the tag.
		if(v == null) {
    		
    		LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		v = li.inflate(R.layout.adapter_pair, parent, false);
    		viewHolder = new ViewHolder();
    		viewHolder.background = (RelativeLayout)v.findViewById(R.id.layout1);
    		viewHolder.txName = (TextView)v.findViewById(R.id.textView1);
    		viewHolder.btnC = (Button)v.findViewById(R.id.buttonCross);
    		v.setTag(viewHolder);
    		    	
    	} else {
    		viewHolder = (ViewHolder)v.getTag();
    	}
		
		final BluetoothDevice dev = getItem(position); 
		
		if(dev != null) {
			// A stored name takes priority over the advertised name, so a name saved from the
			// dialog is kept across rescans.
			NovaxDevice storedDevice = DatabaseManager.getInstance().getDevice(dev.getAddress());
			String names = "";
			if(storedDevice == null)
	    	{
				// Used when the device has no database record; a device with no advertised name
				// keeps the empty label.
				names = dev.getName() == null ? "" : dev.getName();
	    	} 
	    	else 
	    	{	    		
				names = storedDevice.getName();
	    	}
			
			viewHolder.txName.setText(names);
			
			viewHolder.txName.setTextSize(25.0f);
			viewHolder.txName.setTypeface(myTypefaceX);
			viewHolder.txName.setTextColor(Color.WHITE);			
			
			// Only the connected row gets the cross button and the rename tap.
			if(dev.getAddress().equals(connectedAddress) && (dev.getAddress() != null)) {
				viewHolder.background.setBackgroundResource(R.drawable.pair_connected);
				viewHolder.btnC.setVisibility(View.VISIBLE);
				
				viewHolder.btnC.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bleService.disconnect();
					}
				});
				// Final copy so the dialog's listener can update this row's label after a rename.
				final ViewHolder holder=viewHolder;
				viewHolder.background.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 final EditText  input = new EditText (ctx); 
						 // Rejects the input if any of its characters is neither a letter nor a digit
						 InputFilter filter = new InputFilter() { 
						      @Override 
						      public CharSequence filter(CharSequence source, int start, int end, 
						       Spanned dest, int dstart, int dend) { 
						           // Every character of each inserted chunk is tested, so pasting
						           // "a-b" or "-ab" is dropped whole.
						           for (int i = start; i < end; i++) { 
						            if (!Character.isLetter(source.charAt(i)) && !Character.isDigit(source.charAt(i))) { 
						             return ""; 
						            } 
						           } 
						        return source; 
						      }                     
						     }; 
						     // Filters run in order: the character filter may drop a whole chunk,
						     // then LengthFilter keeps at most 10 characters, so a pasted
						     // 12-letter name keeps its first 10.
						     input.setFilters(new InputFilter[] { filter, new InputFilter.LengthFilter(10) }); 
						     
						  input.setTextColor (Color.WHITE); 
						  // This text also passes through the filters, so a current name that
						  // contains a space is replaced by an empty field.
						  input.setText (holder.txName.getText().toString()); 
						  
						  
						  input.setSingleLine(); 
						  
						  AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx,android.R.style.Theme_Holo_Dialog_NoActionBar)
				    	  
						  .setTitle(ctx.getResources().getString(R.string.app_name))
				    	  .setMessage(strings.get(18))
				    	  .setView(input)
				    	  .setPositiveButton(strings.get(24), new DialogInterface.OnClickListener() {
				    	      public void onClick(DialogInterface dialog, int whichButton) { 
				    	    	  Editable value = input.getText();
				    	    	  String newName = value.toString(); 
				    	    	  // An empty field changes nothing, and neither does a device
				    	    	  // without a database record, because only stored records are
				    	    	  // renamed.
				    	    	  if(newName.length() > 0) {
				    	    		  NovaxDevice storedDevice = DatabaseManager.getInstance().getDevice(dev.getAddress());
				    	    		  if(storedDevice == null) {
				    	    			  return ;
				    	    		  }
				    	    		  
				    	    		  storedDevice.setName(newName);
				    	    		  DatabaseManager.getInstance().updateDevice(storedDevice, dev.getAddress());
				    	    		  holder.txName.setText(newName);
				    	    	  }
				    	      }
				    	  });
						  
				      Dialog ag = alertDialog.create(); 
				      ag.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				      ag.show();
					}
				});
			} else {
				// Recycled rows must reset the button, background and rename tap, or a previous
				// connected row's look and rename would carry over.
				viewHolder.btnC.setVisibility(View.GONE);
				viewHolder.background.setBackgroundResource(R.drawable.pair_select);
				viewHolder.background.setOnClickListener(null);
				viewHolder.background.setClickable(false);
			}
		}
		
		return v;
	}

	/**
	 * Unlike addDevice, this accepts any device not already listed, with no byte check.
	 */
	public void add(BluetoothDevice device) {
		if(!mLeDevices.contains(device)) {
			mLeDevices.add(device);
		}
	}

	/**
	 * Caches the row's child views in its tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
        TextView txName;
        Button btnC;
        RelativeLayout background;
    }

	/**
	 * Same lookup as getItem; a position out of range throws IndexOutOfBoundsException.
	 */
	public BluetoothDevice getDevice(int position) {
		return mLeDevices.get(position);
	}

	

	
}
