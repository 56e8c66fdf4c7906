/*
 * Timer task that, on every tick, posts a call to the service's compass method onto the activity's
 * UI thread instead of running it on the timer thread.
 */
package com.welnotro.navigator.backend;

import android.app.Activity;

import java.util.TimerTask;

public class NovaxCompassTimerTask extends TimerTask {
	private Activity actx;
	private BluetoothLeService mBluetoothLeService;
	
	public NovaxCompassTimerTask(Activity actx, BluetoothLeService mBluetoothLeService){
		this.actx=actx;
		this.mBluetoothLeService=mBluetoothLeService;
	}
	
	
	public void run() {
				actx.runOnUiThread(new Runnable() {
			        public void run() {
			        	mBluetoothLeService.compass();
			        }
			    });
		
	}

}
