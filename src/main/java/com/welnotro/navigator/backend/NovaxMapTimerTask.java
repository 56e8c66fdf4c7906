/*
 * Timer task that, on each tick, posts a runnable with an empty body onto the activity's UI
 * thread.
 */
package com.welnotro.navigator.backend;

import android.app.Activity;

import java.util.TimerTask;

public class NovaxMapTimerTask extends TimerTask {
	private Activity actx;
	private BluetoothLeService mBluetoothLeService;
	
	public NovaxMapTimerTask(Activity actx, BluetoothLeService mBluetoothLeService,String checkSum){
		this.actx=actx;
		this.mBluetoothLeService=mBluetoothLeService;
	}
	
	
	public void run() {
				actx.runOnUiThread(new Runnable() {
			        public void run() {
			        }
			    });
		
	}

}
