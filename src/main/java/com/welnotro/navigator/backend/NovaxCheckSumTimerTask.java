/*
 * Timer task that sends a fixed checksum string through setCmdChar on the timer thread, doing so
 * on its first nine runs and cancelling itself on the tenth.
 */
package com.welnotro.navigator.backend;

import android.app.Activity;

import java.util.TimerTask;

public class NovaxCheckSumTimerTask extends TimerTask {
	private Activity actx;
	private String checkSum;
	int count;
	private BluetoothLeService mBluetoothLeService;
	
	public NovaxCheckSumTimerTask(Activity actx, BluetoothLeService mBluetoothLeService, String checkSum){
		this.checkSum=checkSum;
		this.actx=actx;
		this.mBluetoothLeService=mBluetoothLeService;
	}
	
	
	public void run() {
		count++;
				if(count<10){
					mBluetoothLeService.setCmdChar(checkSum);
				}else{
					cancel();
				}

	}


}
