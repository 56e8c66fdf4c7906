package com.welnotro.navigator.util;

import android.os.Build;

/**
 * Platform level checks.
 */
public class Utils {

	/**
	 * True from Android 5.0 (API 21) on, where BluetoothLeScanner exists, so PairNewActivity can
	 * scan; older versions pair through PairOldActivity.
	 */
	public static boolean hasRevisedLolliPop() {
		// SDK_INT is the level of the device running the app.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

}
