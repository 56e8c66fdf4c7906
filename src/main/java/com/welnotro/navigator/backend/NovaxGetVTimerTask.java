/*
 * Timer task that asks the device for its version on every tick.
 */
package com.welnotro.navigator.backend;

import android.app.Activity;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class NovaxGetVTimerTask extends TimerTask {
	private Activity actx;
    private Handler handler;
    private String passedMacAddress;
	private BluetoothLeService mBluetoothLeService;
	private int counter=0;
    private Timer timer;

	public NovaxGetVTimerTask(Activity actx,BluetoothLeService mBluetoothLeService){
		this.actx=actx;
		this.mBluetoothLeService=mBluetoothLeService;
	}

    public NovaxGetVTimerTask(Activity actx,BluetoothLeService mBluetoothLeService,Timer timer,Handler handler){
        this.actx=actx;
        this.mBluetoothLeService=mBluetoothLeService;
        this.timer=timer;
        this.handler=handler;
    }
	
	/**
	 * getVersion runs directly on the timer thread, unlike the compass and bank tasks, which post
	 * their call to the UI thread.
	 */
	public void run() {
                    mBluetoothLeService.getVersion();
		
	}

}
