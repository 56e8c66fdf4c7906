/*
 * Timer task that, on every tick, posts getBank onto the activity's UI thread with the option
 * fixed at construction, so the same bank request repeats until the timer is cancelled.
 */
package com.welnotro.navigator.backend;

import android.app.Activity;

import java.util.TimerTask;

public class NovaxGetBankTimerTask extends TimerTask {
	private Activity actx;
	private BluetoothLeService mBluetoothLeService;
	private int option;
	
	public NovaxGetBankTimerTask(Activity actx, BluetoothLeService mBluetoothLeService,int option){
		this.actx=actx;
		this.mBluetoothLeService=mBluetoothLeService;
		this.option = option;
	}
	
	
	public void run() {
				actx.runOnUiThread(new Runnable() {
			        public void run() {
			        	mBluetoothLeService.getBank(option);
			        }
			    });
		
	}



}
