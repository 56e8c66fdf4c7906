/*
 * Drives a camera on/off screen for one Bluetooth LE device whose address comes in the launching
 * intent. onCreate binds BluetoothLeService, and mServiceConnection either requests the camera
 * tilt or starts a connection. GATT events arrive as broadcasts at mGattUpdateReceiver, which is
 * registered in onResume and unregistered in onPause. Each event moves the link a step: connect,
 * discover services, set characteristics, then poll for a firmware version. Notifications are
 * decoded in onCharacteristicChanged, and text replies reach UpdateTextRunnable, which records the
 * version and stores the device. Much of this state is shared across all the callbacks: the one
 * progressD dialog, the connectionCount retry counter and three timer/task pairs that each path
 * cancels before starting new ones.
 */
package com.welnotro.navigator;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.welnotro.navigator.adapter.ReadExcel;
import com.welnotro.navigator.backend.BluetoothLeService;
import com.welnotro.navigator.backend.DatabaseManager;
import com.welnotro.navigator.backend.FontCache;
import com.welnotro.navigator.backend.NovaxCheckSumTimerTask;
import com.welnotro.navigator.backend.NovaxGetVTimerTask;
import com.welnotro.navigator.backend.PlayMusicIntentService;
import com.welnotro.navigator.model.NovaxDevice;
import com.welnotro.navigator.util.SystemUtils;
import com.welnotro.navigator.util.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraTiltActivity extends Activity{

	/**
	 * Flipped by toggle and overwritten from notification byte 4. The resend task reads it each
	 * time it runs, so the value sent follows the latest state.
	 */
	private boolean isCameraOn = false;
	/**
	 * One field is reused for every wait dialog. Each path dismisses and nulls the old one before
	 * creating another, and the cancel buttons read the field when clicked, so they act on
	 * whatever dialog it holds at that moment.
	 */
	private ProgressDialog progressD;
	private AlertDialog pairingD;
	
	/**
	 * Counts disconnects since the last successful connect. Example: 0 goes to 1, then 2, then 3,
	 * with a reconnect each time; the fourth disconnect finds 3 and opens the pairing screen. The
	 * cancel buttons set it straight to 3, so the next disconnect goes to pairing instead of
	 * retrying.
	 */
	private int connectionCount=0;
	private TextView textView1;
	private TextView textView2;
	
	private BluetoothLeService mBluetoothLeService;
	private SharedPreferences pref;
	private ImageButton imageButton1;
	
	private String mDeviceAddress;
	private String mDeviceName;
	private String mName;
	/**
	 * Read by position throughout the screen, so every index used here must exist in the list
	 * ReadExcel returns.
	 */
	private List<String> resultUiString;
	
	private DCServiceCb mDCServiceCb = new DCServiceCb();
	
	/**
	 * Runs once the bind from onCreate completes. Until then mBluetoothLeService is null, which is
	 * why most later uses check it first.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
			mBluetoothLeService = binder.getService();
			// If initialize fails, no callback is installed and no connection is attempted, so the
			// screen keeps the disconnected text set in onCreate.
			if (mBluetoothLeService.initialize()) {
				mBluetoothLeService.setBLEServiceCb(mDCServiceCb);
				
				// When the service already holds a connection, no connect broadcast will follow.
				// The dialog is shown and the tilt is requested directly here.
				if (mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED) {
					progressD = new ProgressDialog(CameraTiltActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);
					progressD.setMessage(resultUiString.get(76));
					progressD.setTitle(R.string.app_name);
					progressD.setCancelable(false);
					
					progressD.setButton(ProgressDialog.BUTTON_NEGATIVE, resultUiString.get(23),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							progressD.dismiss();
							// Setting the counter to 3 means the disconnect broadcast caused by
							// the disconnect call below opens the pairing screen instead of
							// reconnecting.
							connectionCount = 3;
							
							if ( myCheckTimerT != null ) {
								myCheckTimerT.cancel();
								myCheckTimerT = null;
							}
							
							if ( myTimerTaskY != null ) {
								myTimerTaskY.cancel();
								myTimerTaskY = null;
							}
							
							if ( timerVersion != null ) {
								timerVersion.cancel();
								timerVersion.purge();
								timerVersion = null;
							}
							
							if ( timerCheck != null ) {
								timerCheck.cancel();
								timerCheck.purge();
								timerCheck = null;
							}
							
							if ( mBluetoothLeService != null) {
								mBluetoothLeService.disconnect();
							}
						}
					});
					
					progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					progressD.show();
					
					System.out.println("go this");
					
					textView1.setText(resultUiString.get(11));
					textView2.setText(resultUiString.get(12) + "1.0");
					mBluetoothLeService.getCameraTilt();
				} else {
					textView1.setText(resultUiString.get(10));//Disconnected
					textView2.setText(resultUiString.get(12) + "0.0");
					// When not connected, this starts the connect; the ACTION_GATT_CONNECTED
					// broadcast then continues the setup in mGattUpdateReceiver.
					mBluetoothLeService.connect(mDeviceAddress);
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		// Must run before any setText, because every label on this screen is looked up in this
		// list.
		resultUiString = ReadExcel.getUIString(getApplicationContext());
		setContentView(R.layout.activity_camera_tilt);

		textView1 = (TextView)findViewById(R.id.textView1);
		textView2 = (TextView)findViewById(R.id.textView2);
		
		Intent intent = getIntent();
		// This can be null if the extra is missing. The version handler later falls back to the
		// service's static address before writing to the database.
		mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
		textView1.setText(resultUiString.get(10));//Disconnected
		textView2.setText(resultUiString.get(12) + "0.0");
		TextView textView3 = (TextView)findViewById(R.id.textView3);
		textView3.setText(resultUiString.get(14));		
		
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Binding is asynchronous, so the service is not usable yet when onCreate returns.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		
        
		// Load ActionBar and set buttons to perform specific functions
		ActionBar mActionBar = getActionBar();		
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mCustomView = mInflater.inflate(R.layout.custom_action_bar, null);
		TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title_text);
		mTitleTextView.setTextColor(Color.MAGENTA);
		mTitleTextView.setText(resultUiString.get(4) + " " + resultUiString.get(5));
		
		Typeface font = FontCache.get("fonts/TitilliumText22L004.otf", this);
		mTitleTextView.setTypeface(font ,Typeface.BOLD);

		ImageButton imageButton = (ImageButton) mCustomView.findViewById(R.id.imageButton);
		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				String url = "http://www.maker.example/About/Who-We-Are/";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				// The page opens through ACTION_VIEW in whichever app handles the URI.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}); 
		
		ImageButton backButton = (ImageButton) mCustomView.findViewById(R.id.imageView1);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				finish();
			}
		}); 
		
		
		mActionBar.setCustomView(mCustomView);
		mActionBar.setDisplayShowCustomEnabled(true);
		
		// Holds the "camera" flag and "camera_angle" value written by toggle.
		pref = getSharedPreferences("nav", MODE_PRIVATE);
		imageButton1 = (ImageButton)findViewById(R.id.imageButton1);
}
	
	/**
	 * Takes a View so it can act as a click handler. It only shows a non-cancelable dialog with
	 * two strings and a dismiss button.
	 */
	public void info(View v) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder
		.setMessage(resultUiString.get(15)  + "\n" + resultUiString.get(16))
		.setCancelable(false)
		.setPositiveButton(resultUiString.get(24),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {				
				dialog.dismiss();				
			}
		  });

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.show();
	}
	
	
	/**
	 * Order of work: start the sound service, flip and show the new state, store it, show a
	 * cancelable wait dialog, then start repeating the tilt command. The dialog and the repeats
	 * end when a 0x63 or 0x45 notification arrives.
	 */
	public void toggle(View v) {
		
		Intent intent = new Intent(this, PlayMusicIntentService.class);
    	startService(intent);
    	
		isCameraOn = !isCameraOn;		
		
		ImageButton bt = (ImageButton)v;
		bt.setImageResource( isCameraOn ? R.drawable.camera_on : R.drawable.camera_off );
		
		// Two commits on the same editor: the first stores the camera flag, the second adds the
		// fixed angle of -30 that the resend task also sends.
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean("camera", isCameraOn);
		prefEditor.commit();

		progressD = new ProgressDialog(this , android.R.style.Theme_Holo_Dialog_NoActionBar);		
		progressD.setMessage(resultUiString.get(17));
		progressD.setTitle(R.string.app_name);
		progressD.setCancelable(true);
		progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressD.show();		
		
		prefEditor.putInt("camera_angle", -30);
		prefEditor.commit();
		
		// Without a bound service the image, preferences and dialog still change, but no command
		// is sent and no resend loop starts.
		if ( mBluetoothLeService != null ) {
			
			// The old timer is cancelled first, so only one resend loop exists even after repeated
			// toggles.
			if ( t != null ) {
				t.cancel();
				t.purge();
				t = null;
			}

			if ( resendTask != null ) {
				resendTask.cancel();
				resendTask = null;
			}
			
			t= new Timer();
			// A TimerTask can be scheduled only once, so each toggle builds a fresh task instead
			// of reusing the old one.
			resendTask = new TimerTask() {			
	            @Override
	            public void run() {
	            	mBluetoothLeService.setCameraTilt(isCameraOn, -30);
				}            
			};
			// The first send is immediate (delay 0), then the command repeats every 2 s. The task
			// reads isCameraOn when it runs, so a later toggle changes what is sent.
			t.scheduleAtFixedRate(resendTask,0,2000);
		}
	}
	
	/**
	 * Uses reflection to reach the private mSelectorWheelPaint field, so the wheel items and the
	 * edit box get the same color. It returns true at the first EditText child where this works.
	 * It returns false when there is no such child or when each attempt throws, because exceptions
	 * are swallowed and the loop moves on.
	 */
	public static boolean setNumberPickerTextColor(NumberPicker np, int color)
	{
	    final int count = np.getChildCount();
	    for(int i = 0; i < count; i++){
	        View child = np.getChildAt(i);
	        if( child instanceof EditText){
	            try{
	                Field selectorWheelPaintField = np.getClass()
	                    .getDeclaredField("mSelectorWheelPaint");
	                selectorWheelPaintField.setAccessible(true);
	                ((Paint)selectorWheelPaintField.get(np)).setColor(color);
	                ((EditText)child).setTextColor(color);
	                np.invalidate();
	                return true;
	            }
	            catch(NoSuchFieldException e){}
	            catch(IllegalAccessException e){}
	            catch(IllegalArgumentException e){}
	        }
	    }
	    return false;
	}

	
    /**
     * Calls from the service are moved to the UI thread. Of the four, only displayGATTServices
     * acts: it selects the command characteristic for the current address.
     */
    public class DCServiceCb implements BluetoothLeService.BLEServiceCallback {

		@Override
		public void notifyConnectedGATT() {
			CameraTiltActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}
			});
		}

		@Override
		public void notifyDisconnectedGATT() {
			CameraTiltActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}
			});
		}

		@Override
		public void displayGATTServices() {
			CameraTiltActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Checked again inside the runnable, because the service can be unbound
					// between posting and running.
					if (mBluetoothLeService != null) {
						mBluetoothLeService.setCmdChar(mDeviceAddress);
					}
				}
			});
		}

		@Override
		public void displayRssi(int rssi) {
			CameraTiltActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}
			});
		}
		
		
    };
    
    
    @SuppressWarnings("unused")
	private void onCharacteristicChanged(String uuid, byte[] packet) {
       		System.out.println("notify normal");
       		
       		if ( packet != null ) {
       			for ( int i=0; i< packet.length; i++ ) {
           			System.out.println(" received byte  [" + String.valueOf(i) + "] : " + packet[i]);
       			}
       		}
       		
	        try {
	        	if ( packet != null && packet.length > 4 && packet[2] == 0x45) {
	        		if ( progressD != null ) {
	        			progressD.dismiss();
	        			progressD = null;
	        		}
	        		imageButton1.setImageResource( packet[4] == 2 ? R.drawable.camera_on : R.drawable.camera_off );
	        		// Syncing the field to the device means the next toggle flips from the
	        		// device's reported state, not from the local one.
	        		isCameraOn = packet[4] == 2;        		
	        	} else if ( packet != null && packet.length > 2 && packet[2] == 0x63) {
	        		
	        		if ( progressD != null ) {
	        			progressD.dismiss();
	        			progressD = null;
	        		}
	        		// A 0x63 notification is what ends the 2 s repeat of setCameraTilt begun in
	        		// toggle; without it the command keeps being resent until onDestroy.
	        		if ( t != null ) {
	        			t.cancel();
	        			t.purge();
	        			t = null;
	        		}

	        		if ( resendTask != null ) {
	        			resendTask.cancel();
	        			resendTask = null;
	        		}
	        		
				} else {
		        	// A null packet still reaches displayData, as a fixed message, so it takes the
		        	// version-check path as plain text.
		        	final String result = (packet == null) ? "No bytes , connection problem" :  new String(packet, "UTF-8");
			        	displayData(result);
				}
	        	
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
       
    }
    
    @SuppressWarnings("unused")
	private void onCharacteristicsRead(String uuid, byte[] packet, int status ) {
		System.out.println("read byte");
	}

	@SuppressWarnings("unused")
	private void onCharacteristicWrite(String uuid, int status ) {
	}
    
    /**
     * A null list only shows a toast. Otherwise any running checksum poller is replaced by a new
     * one that first runs after 2 s and then every 1 s, until TX discovery, a version reply or a
     * disconnect stops it.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null) {
			Toast.makeText(this, "not found ", Toast.LENGTH_SHORT).show();
		} else {
			
			if ( myCheckTimerT != null) {
				myCheckTimerT.cancel();
				myCheckTimerT = null;
			}
			
			if ( timerCheck != null) { 
				timerCheck.cancel();
				timerCheck.purge();
				timerCheck = null;               
			}
			
			timerCheck = new Timer();
			myCheckTimerT = new NovaxCheckSumTimerTask(this, mBluetoothLeService , mDeviceAddress );
			timerCheck.schedule(myCheckTimerT,2000,1000); 
			System.out.println("value : " + mDeviceAddress );
		}
	}
   
    
    /**
     * Reads each 4 bytes as one IEEE float, big-endian when byteSwap is false and little-endian
     * when true. Example: {0x3F,0x80,0x00,0x00} without swap gives 0x3F800000, which is 1.0f.
     * Bytes past the last full group of four are dropped, so 6 bytes give one float. inData must
     * be non-null.
     */
    public static final float [] byte2Float( byte[] inData, boolean byteSwap ) {
        final int size = inData.length/4;
        float [] outData = new float[size];
        
        if ( byteSwap == false ) {
	        for ( int i=0; i< size; i++ ) {
	            int val =   ((inData[4*i]&0xff)<<24) 
	                    +   ((inData[4*i+1]&0xff)<<16) 
	                    +   ((inData[4*i+2]&0xff)<<8) 
	                    +   ((inData[4*i+3]&0xff)<<0);
	            
	            outData[i] = Float.intBitsToFloat(val);
	        }
        } else {
	        for ( int i=0; i< size; i++ ) {
	            int val =   ((inData[ (4*i)+3]&0xff)<<24) 
	                    +   ((inData[(4*i)+2]&0xff)<<16) 
	                    +   ((inData[(4*i)+1]&0xff)<<8) 
	                    +   ((inData[4*i]&0xff)<<0);
	            
	            outData[i] = Float.intBitsToFloat(val);
	        }
        }
        
        return outData;
    }

    
    /**
     * Handles a received text message on the UI thread
     */
    public void displayData(final String data) {
        // Each message gets a fresh UpdateTextRunnable that is run directly inside this UI-thread
        // runnable, so no text carries over from one message to the next. Null data is ignored.
        runOnUiThread(new Runnable() {
            public void run() {
                if (data != null) {
                    UpdateTextRunnable ut = new UpdateTextRunnable();
                    ut.addLine(data);
                    ut.run();
                }
            }
        });
    }
    
    
    /**
     * Gathers text in addLine and, in run, tells whether the text is a version reply or an "enable
     * off" notice.
     */
    private class UpdateTextRunnable implements Runnable {

        private StringBuilder mSB;
        public UpdateTextRunnable() {
            mSB = new StringBuilder();
        }
        public void addLine(String line) {
        	
            mSB.append(line);
           
        }
        @Override
        public void run() {
        	
        	String message =  mSB.toString();
        	
        	System.out.println("message :" + message);
        	
        	System.out.println("iSReset :" + isReset);
        	
         	// isReset is false after the TX characteristic is found. Only then is the text checked
         	// as a version reply.
         	if ( !isReset ) {
        	
            	// Matches "V", two digits, any one character, then the rest of the line, for
            	// example "V01.09 ". The lookahead needs at least one whitespace character after
            	// them, so a reply with no trailing space or newline can still pass through the
            	// contains("V01.") fallback.
            	String pattern= "^(V)(\\d{2})(.)(.*)(?=.*[\\s])";
            	
	            // Create a Pattern object
	            Pattern r = Pattern.compile(pattern);
	   	         // Now create matcher object.
	            Matcher m = r.matcher(message);
	            
	            System.out.println("V message :" + message );
	            
	            // On a version reply all four pollers are stopped first, so no further checksum or
	            // version requests go out after the answer is recorded.
	            if( m.find() || message.contains("V01.")) {
	        		if ( myCheckTimerT != null ) {
	        			myCheckTimerT.cancel();
	        			myCheckTimerT = null;
	        		}
	        		
	        		if ( myTimerTaskY != null ) {
	        			myTimerTaskY.cancel();
	        			myTimerTaskY = null;
	        		}
	        		
					
	        		if ( timerVersion != null ) {
	        			timerVersion.cancel();
	        			timerVersion.purge();
	        			timerVersion = null;
	        		}
	        		
					
	        		if ( timerCheck != null ) {
	        			
	        			timerCheck.cancel();
	        			timerCheck.purge();
	        			timerCheck = null;
	        		}
	        		
	        		
	               //save novax version.                
	                Intent intent = new Intent(CameraTiltActivity.this, PlayMusicIntentService.class);
	        		startService(intent);
	        		
	                // Defaults to "1.0" when a reply matches but has none of the known numbers.
	                // The checks run in order 0.96, 1.09, 1.16 and the first hit wins. Example:
	                // "V01.16 " contains only "1.16", so "1.16" is shown and stored.
	                String fVerS = "1.0";
	            	if (message.contains("0.96")){
	            		
	            	   fVerS = "0.96";
	            	  
	            	}else if (message.contains("1.09")) {
	            		
	            	  fVerS = "1.09";
	            	  
	            	}
	            	else if (message.contains("1.16")) {
	            		
	            	   fVerS = "1.16";
	            	  
	            	}
	            	textView1.setText(resultUiString.get(11));
	            	textView2.setText(resultUiString.get(12) + fVerS);
	            	
		        	// Stored under "fVersion" in a separate preferences file from pref. Commit
		        	// writes it at once; the following apply writes the same values again.
		        	SharedPreferences.Editor editor = getSharedPreferences("novax", MODE_PRIVATE).edit();
			   		editor.putString("fVersion", fVerS);
			   		editor.commit();
			   		editor.apply();
	        		
	        		String vCode="";
	    			 try {   	
	    		            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	    		            vCode= pInfo.versionName;
	    		            Double.parseDouble(vCode);
	    		            
	    		        } catch (PackageManager.NameNotFoundException e) {
	    		            e.printStackTrace();
	    		        }
	    			 
	    			 
	    			 // writeToDB keys the device by address, so a missing intent address is
	    			 // replaced with the service's static one first.
	    			 mDeviceAddress = mDeviceAddress == null ? BluetoothLeService.mBluetoothDeviceAddress : mDeviceAddress;
	        			
	    			 writeToDB();
	    			 
	    			 System.out.println("version mDeviceName : " + mDeviceName );
	    			 
	            } else if ( message.contains("enable off")) {
	            	
	            	// An "enable off" notice restarts the connect, stops every poller and shows a
	            	// non-cancelable wait dialog whose only exit is its cancel button. The dialog
	            	// stays until a later broadcast closes it.
	            	mBluetoothLeService.connect(mDeviceAddress);
	    			if( progressD != null && progressD.isShowing() ) {
	    				progressD.dismiss();
	    				progressD = null;    				
	    			}
	            	
	        		if ( myCheckTimerT != null ) {
	        			myCheckTimerT.cancel();
	        			myCheckTimerT = null;
	        		}
	        		
	        		if ( myTimerTaskY != null ) {
	        			myTimerTaskY.cancel();
	        			myTimerTaskY = null;
	        		}
	        		
					
	        		if ( timerVersion != null ) {
	        			timerVersion.cancel();
	        			timerVersion.purge();
	        			timerVersion = null;
	        		}
	        		
					
	        		if ( timerCheck != null ) {
	        			
	        			timerCheck.cancel();
	        			timerCheck.purge();
	        			timerCheck = null;
	        		}
	        		

	        		progressD = new ProgressDialog(CameraTiltActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);
	        		progressD.setMessage( resultUiString.get(19));
	        		progressD.setTitle(R.string.app_name);
	        		progressD.setCancelable(false);
	        		
	        		progressD.setButton(ProgressDialog.BUTTON_NEGATIVE, resultUiString.get(23),new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {	        				
	        				progressD.dismiss();
	        				// As in the other cancel buttons, 3 sends the coming disconnect to the
	        				// pairing screen.
	        				connectionCount = 3;
	        				
	                		if ( myCheckTimerT != null ) {
	                			myCheckTimerT.cancel();
	                			myCheckTimerT = null;
	                		}
	                		
	                		if ( myTimerTaskY != null ) {
	                			myTimerTaskY.cancel();
	                			myTimerTaskY = null;
	                		}
	                		
							
	                		if ( timerVersion != null ) {
	                			timerVersion.cancel();
	                			timerVersion.purge();
	                			timerVersion = null;
	                		}
	                		
							
	                		if ( timerCheck != null ) {
	                			
	                			timerCheck.cancel();
	                			timerCheck.purge();
	                			timerCheck = null;
	                		}
	                		
	                		if ( mBluetoothLeService != null) {        				
	                	 		mBluetoothLeService.disconnect();
	                	 	}
	        			}
	        		});
	        		
	        		
	        		progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	        		progressD.show();	               
	            	
	            }
	        }

       }
    }

    
    /**
     * Three timer/task pairs, each cancelled together: timerCheck with myCheckTimerT for checksum
     * polling, timerVersion with myTimerTaskY for version polling, and t with resendTask for the
     * camera command.
     */
    Timer timerCheck;
    NovaxCheckSumTimerTask myCheckTimerT;
    NovaxGetVTimerTask myTimerTaskY;
    Timer timerVersion;
    Timer t;
    

    /**
     * This first instance only exists so the field is non-null. toggle cancels it and schedules
     * its own new task.
     */
    TimerTask resendTask = new TimerTask() {			
        @Override
        public void run() {
        	mBluetoothLeService.setCameraTilt(isCameraOn, -30);
		}            
    };
    
    
    /**
     * Finishes the version handshake: closes the wait dialog, stops version polling, and adds the
     * device to the database by address if it is not already there, under the device name
     * ("Novax350" unless one was set).
     */
    public void writeToDB() {
       
       if ( progressD != null && progressD.isShowing() ) {
			progressD.dismiss();
			progressD = null;    				
		}
       
       
       if ( myTimerTaskY  != null) { 
           myTimerTaskY.cancel();
           myTimerTaskY = null;               
       }
              
       if ( timerVersion != null ) { 
           timerVersion.cancel();                	            	           	               	
           timerVersion.purge();
           timerVersion = null;               
       }
		    		        	
           
   	   // Looked up by address, so a device that is already stored keeps its existing record and
   	   // name; only a new address adds a row.
   	   NovaxDevice storedDevice = DatabaseManager.getInstance().getDevice(mDeviceAddress);
       
       if (storedDevice == null) {
           storedDevice = new NovaxDevice(mDeviceName, mDeviceAddress);
           DatabaseManager.getInstance().addDevice(storedDevice);
       } else {
           storedDevice.getName();
       }
    }
 
	/**
	 * Cleared when the TX characteristic is found; UpdateTextRunnable parses version replies only
	 * while it is false.
	 */
	private boolean isReset;

    
    /**
     * Handles broadcasts only while the activity is resumed. Setup runs as a chain: connected
     * leads to discoverServices, services discovered to checksum polling, CMDC to setReadChar, RXC
     * to setWriteChar, and TXC to version polling.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			System.out.println("action :");
	        System.out.println(action);
			// Falls back to GATT_SUCCESS when the extra is missing. Only the write and read
			// handlers use it.
			final int status = intent.getIntExtra("android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);

			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				
				System.out.print("connected");
				// A successful connect resets the retry counter, so the three automatic reconnects
				// are counted again from zero.
				connectionCount = 0;
				
				if(pairingD != null && pairingD.isShowing()) {    				
					pairingD.dismiss();
					pairingD = null;
				}
				
				// Any older dialog is closed before the new wait dialog replaces it, so only one
				// stays on screen.
				if( progressD != null && progressD.isShowing()) {
					progressD.dismiss();
					progressD = null;    				
				}
				
				// Service discovery is started on the GATT object the service holds statically;
				// its result comes back as ACTION_GATT_SERVICES_DISCOVERED.
				BluetoothLeService.getBtGatt().discoverServices();
				progressD = new ProgressDialog(CameraTiltActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);
                progressD.setMessage(resultUiString.get(19));
		        progressD.setTitle(R.string.app_name);
		        progressD.setCancelable(false);
				
					
				progressD.setButton(ProgressDialog.BUTTON_NEGATIVE, resultUiString.get(23),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {		    					
							
							progressD.dismiss();
							connectionCount = 3;
							
			        		if ( myCheckTimerT != null ) {
			        			myCheckTimerT.cancel();
			        			myCheckTimerT = null;
			        		}
			        		
			        		if ( myTimerTaskY != null ) {
			        			myTimerTaskY.cancel();
			        			myTimerTaskY = null;
			        		}
			        		
							
			        		if ( timerVersion != null ) {
			        			timerVersion.cancel();
			        			timerVersion.purge();
			        			timerVersion = null;
			        		}
			        		
							
			        		if ( timerCheck != null ) {
			        			
			        			timerCheck.cancel();
			        			timerCheck.purge();
			        			timerCheck = null;
			        		}
			        		
							if ( mBluetoothLeService != null) {	    				
					 			mBluetoothLeService.disconnect();
					 		}
						}
					});				
				
				progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				progressD.show();
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				
				System.out.print("disconnectX \n");
				
				if ( mBluetoothLeService != null ) {
					// Marks the service disconnected, so onResume and onServiceConnected take the
					// connect path again.
					mBluetoothLeService.setState(BluetoothProfile.STATE_DISCONNECTED);
				}    		
				
	            Intent musicIntent = new Intent(CameraTiltActivity.this, PlayMusicIntentService.class);
	    		startService(musicIntent);
				
				textView1.setText(resultUiString.get(10));//Disconnected	
				textView2.setText(resultUiString.get(12) + "0.0");
				
				// All pollers stop on disconnect; version polling is restarted only by a later TXC
				// broadcast or by onResume.
				if ( myCheckTimerT != null ) {
	    			myCheckTimerT.cancel();
	    			myCheckTimerT = null;
	    		}
	    		
	    		if ( myTimerTaskY != null ) {
	    			myTimerTaskY.cancel();
	    			myTimerTaskY = null;
	    		}
	    		
				
	    		if ( timerVersion != null ) {
	    			timerVersion.cancel();
	    			timerVersion.purge();
	    			timerVersion = null;
	    		}
	    		
				
	    		if ( timerCheck != null ) {
	    			
	    			timerCheck.cancel();
	    			timerCheck.purge();
	    			timerCheck = null;
	    		}
				  
	    		
	    		if ( connectionCount == 3  ) {
					
	    			if( progressD != null && progressD.isShowing() ) {
	    				progressD.dismiss();
	    				progressD = null;  
	    				
	    			}
					
					connectionCount = 0;
					Intent intent1 = new Intent();
					// Utils.hasRevisedLolliPop decides which of the two pairing screens opens;
					// CLEAR_TOP is set on the intent.
					intent1.setClass(CameraTiltActivity.this, !Utils.hasRevisedLolliPop() ? PairOldActivity.class :  PairNewActivity.class);
					intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent1);
				} else {
					connectionCount += 1;
					if (mBluetoothLeService != null)
						mBluetoothLeService.connect(mDeviceAddress);
				}
				
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// Hands the discovered services to displayGattServices, which starts checksum
				// polling.
				displayGattServices(mBluetoothLeService.getSupportedGattServices());
			} else if ("android.ble.common.ACTION_DATA_NOTIFY".equals(action)) {
				System.out.print("get data ");
				final byte[] txValue = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				final String characteristicUUID = intent.getStringExtra("android.ble.common.EXTRA_UUID");
				// The float flag is only logged; the packet always goes to onCharacteristicChanged
				// as raw bytes.
				boolean floatFormat = intent.getBooleanExtra("android.ble.common.EXTRA_FLOAT", false);
				System.out.println("status B : " + floatFormat);
				onCharacteristicChanged(characteristicUUID, txValue);
			} else if ("android.ble.common.ACTION_DATA_WRITE".equals(action)) {
				System.out.print("write");
				final String characteristicUUID = intent.getStringExtra("android.ble.common.EXTRA_UUID");
				onCharacteristicWrite(characteristicUUID, status);
			} else if ("android.ble.common.ACTION_DATA_READ".equals(action)) {
				final String characteristicUUID = intent.getStringExtra("android.ble.common.EXTRA_UUID");
				final byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				onCharacteristicsRead(characteristicUUID, data, status);	
			} else if ("com.example.bluetooth.le.ACTION_GATT_CMDC_DISCOVERED".equals(action)) {
				System.out.println("cmd char set");
				mBluetoothLeService.setReadChar();
				// The service is marked connected only after the command characteristic is found,
				// not at the link-level connect.
				mBluetoothLeService.setState(BluetoothProfile.STATE_CONNECTED);
			} else if ("com.example.bluetooth.le.ACTION_GATT_RXC_DISCOVERED".equals(action)) {
				System.out.println("read char set");
				try {
					// Waits 800 ms on the thread delivering this broadcast between
					// read-characteristic and write-characteristic setup.
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mBluetoothLeService.setWriteChar();
			} else if ("com.example.bluetooth.le.ACTION_GATT_TXC_DISCOVERED".equals(action)) {
				System.out.print("w xxx");
				// The TX characteristic is ready, so clear isReset: replies are now checked as
				// version strings, and the checksum task gives way to version polling.
				isReset = false;
				
				if ( myCheckTimerT != null ) {
	    			myCheckTimerT.cancel();
	    			myCheckTimerT = null;
	    		}
    			
				if ( timerCheck != null ) {
	    			
	    			timerCheck.cancel();
	    			timerCheck.purge();
	    			timerCheck = null;
	    		}
	        		
				
	    		// Starts version polling only when none is running, so repeated TXC broadcasts do
	    		// not stack pollers. It first runs after 5.5 s, then every 2.5 s.
	    		if ( timerVersion == null ) {	    			
	    			timerVersion = new Timer();	    			
					myTimerTaskY = new NovaxGetVTimerTask(CameraTiltActivity.this, mBluetoothLeService , timerVersion , new Handler());
					timerVersion.schedule(myTimerTaskY,5500,2500); 
	    		}
				
			} 
		}
	};

    /**
     * Unboxes each element in order; an empty list gives an empty array, and a null element throws
     * on unboxing.
     */
    public static byte[] toByteArray(List<Byte> in) {
	    final int n = in.size();
	    byte ret[] = new byte[n];
	    for (int i = 0; i < n; i++) {
		        ret[i] = in.get(i);
		    }
	    return ret;
	}
	    

    
    @Override
	protected void onResume() {
		super.onResume();
		
		// registered here because onPause unregisters it
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		
		// Keeps any name already set and otherwise applies the default that writeToDB later stores
		// for a new device.
		mDeviceName = mDeviceName == null ? "Novax350" : mDeviceName;
		
		if ( mBluetoothLeService != null ) {
        	// Runs when returning to a screen whose service is still bound and connected. It shows
        	// the wait dialog again and restarts version polling.
        	if (mBluetoothLeService.bound && mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED) {
        		
        		if ( progressD != null && progressD.isShowing() ) {
                	progressD.dismiss();
                	progressD = null ;
        		}
        		
        		progressD = new ProgressDialog(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
        		progressD.setMessage(resultUiString.get(19));
                progressD.setTitle(R.string.app_name);
                progressD.setCancelable(false);
               
                progressD.setButton(ProgressDialog.BUTTON_NEGATIVE, resultUiString.get(23),new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				
        				connectionCount = 3;
        				
        				if( progressD != null && progressD.isShowing()) {
                			progressD.dismiss();
                			progressD = null; 
                		}
        				
                		if ( myCheckTimerT != null ) {
                			myCheckTimerT.cancel();
                			myCheckTimerT = null;
                		}
                		
                		if ( myTimerTaskY != null ) {
                			myTimerTaskY.cancel();
                			myTimerTaskY = null;
                		}
                		
						
                		if ( timerVersion != null ) {
                			timerVersion.cancel();
                			timerVersion.purge();
                			timerVersion = null;
                		}
                		
						
                		if ( timerCheck != null ) {
                			
                			timerCheck.cancel();
                			timerCheck.purge();
                			timerCheck = null;
                		}
                		
        				if ( mBluetoothLeService != null) {	     
        					mBluetoothLeService.disconnect();
        				}
        			}
        		});
				
        		progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        		progressD.show();
				
        		// If a version timer already exists, the method returns with the dialog shown and
        		// leaves the existing poller to finish the handshake.
        		if ( timerVersion == null) {
        			timerVersion = new Timer();  
        		} else {
        			return;
        		}
        		
    			if (mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED ) {

    				myTimerTaskY = new NovaxGetVTimerTask(CameraTiltActivity.this, mBluetoothLeService , timerVersion , new Handler());
    				timerVersion.schedule(myTimerTaskY,5500,2500); 
    			}
        	}
        }
	}
	    
	
	/**
	 * Lists the nine actions mGattUpdateReceiver compares against; an action left out here never
	 * reaches it.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("android.ble.common.ACTION_DATA_NOTIFY");
		intentFilter.addAction("android.ble.common.ACTION_DATA_WRITE");
		intentFilter.addAction("android.ble.common.ACTION_DATA_READ");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CMDC_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_RXC_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_TXC_DISCOVERED");
		return intentFilter;
	}
	
    @Override
	protected void onPause() {
		super.onPause();
		
		System.out.println("go these on Pause");
		
		// Broadcasts that arrive while paused are missed, including disconnects, which is why
		// onResume checks the service state directly.
		unregisterReceiver(mGattUpdateReceiver);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		
		// Stops the camera resend loop so no setCameraTilt call runs after the screen is gone.
		if ( t != null ) {
			t.cancel();
			t.purge();
			t = null;
		}

		if ( resendTask != null ) {
			resendTask.cancel();
			resendTask = null;
		}
		
		// The checksum and version pollers end with the screen.
		if ( timerCheck != null ) {
			timerCheck.cancel();
			timerCheck = null;
		}

		if ( timerVersion != null ) {
			timerVersion.cancel();
			timerVersion = null;
		}

		// The binding made in onCreate is released whether or not the service connected.
		if (mServiceConnection != null) {			
            unbindService(mServiceConnection);
      		mBluetoothLeService = null;
		}
		
		SystemUtils.cleanup();
		super.onDestroy();
	}
    
   
}
