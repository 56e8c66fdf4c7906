// Stands in for what Android's system and the phone's user do for the app: Bluetooth LE present
// and on, location permissions granted, GPS on, BluetoothLeService bound (one instance, as Android
// keeps it), the answer to the request to enable Bluetooth; and the passing of time.
package com.welnotro.navigator.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.welnotro.navigator.PairNewActivity;
import com.welnotro.navigator.PairOldActivity;
import com.welnotro.navigator.backend.BluetoothLeService;
import com.welnotro.navigator.backend.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;

public class NavigatorHost {

	public static BluetoothLeService service;

	public static void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A fresh process: the app's statics lose what an earlier run in this JVM left.
		if (service != null)
			service.onDestroy();
		PairNewActivity.sightingCounts.clear();
		PairOldActivity.sightingCounts.clear();
		Field db = DatabaseManager.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				service.onBind(new Intent(app, BluetoothLeService.class)));
	}

	/** The user allows the activity's pending request to enable Bluetooth; false when none is pending. */
	public static boolean allowBluetooth(Activity activity) {
		ShadowActivity sa = shadowOf(activity);
		ShadowActivity.IntentForResult request = sa.peekNextStartedActivityForResult();
		if (request == null || !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction()))
			return false;
		sa.getNextStartedActivityForResult();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		sa.receiveResult(request.intent, Activity.RESULT_OK, null);
		return true;
	}

	/** Runs the main looper through ms of its clock. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets ms pass in real time as well, for the app's java.util.Timer tasks, running the main looper alongside. */
	public static void passRealTime(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 20) {
			Thread.sleep(20);
			idle(20);
		}
	}
}
