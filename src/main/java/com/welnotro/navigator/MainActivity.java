/*
 * Drives the app's start screen: it binds BluetoothLeService, connects to the device address
 * passed in the intent, and walks the GATT setup through broadcast actions until a version reply
 * arrives. Connection events reach mGattUpdateReceiver, which is registered only between onResume
 * and onPause. They step through service discovery, the command, read and write characteristics, a
 * checksum poller and then a version poller. Notified bytes become text that UpdateTextRunnable
 * checks: a version reply stops both pollers, shows and stores the version, and records the
 * device. The timers, the wait dialog progressD and connectionCount are shared by all these paths.
 */
package com.welnotro.navigator;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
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
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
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
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {

	/**
	 * Read from the intent in onCreate and passed to every screen this activity opens; if still
	 * null when a version reply arrives, it is taken from
	 * BluetoothLeService.mBluetoothDeviceAddress.
	 */
	private String mDeviceAddress;
	private String mDeviceName;
	/**
	 * Loaded in onResume by ReadExcel and read by fixed position. Index 10 is shown while not
	 * connected, 11 once a version arrives, and 12 prefixes the version. Indices 19 and 23 are the
	 * wait dialog's message and cancel label, and 0 to 5 are the button texts. Every dialog built
	 * here reads from it.
	 */
	private List<String> resultUiString;
	TextView textView1, textView2;
	// constants
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_NAMEX = "DEVI_NAME";

	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	private AlertDialog pairingD;
	private BluetoothLeService mBluetoothLeService;
	NovaxGetVTimerTask myTimerTaskY;

	NovaxCheckSumTimerTask myCheckTimerT;
	/**
	 * While true, UpdateTextRunnable ignores every message; the TXC discovery broadcast sets it
	 * back to false before starting the version poller.
	 */
	private boolean isReset;
	/**
	 * timerCheck runs the checksum task from displayGattServices, and timerVersion runs the
	 * version task from the TXC discovery branch. Each is set to null when canceled, so the null
	 * checks elsewhere know a new one may be created.
	 */
	Timer timerVersion, timerCheck;
	private Button btn1, btn2, btn3, btn4;
	private Typeface fontStyle;
	private String mName;
	/**
	 * Counts reconnect attempts after disconnects. Starting at 0, disconnects seen at 0, 1 and 2
	 * each retry and raise it; the fourth, seen at 3, opens the pairing screen instead. A connect
	 * broadcast resets it to 0, and cancel buttons jump it straight to 3.
	 */
	private int connectionCount;
	/**
	 * The wait dialog shown while connecting or waiting for the version; writeToDB and the
	 * connect, disconnect and "enable off" paths dismiss it.
	 */
	private ProgressDialog progressD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(null);
		SharedPreferences pfs = getSharedPreferences("nav", Context.MODE_PRIVATE);
		// On the first launch only, the firstrun flag is cleared and novax_lang is stored as 1
		// when the system display language is "Deutsch" and as 0 otherwise; onResume reads it to
		// pick the button padding.
		boolean isFirstRun = pfs.getBoolean("firstrun", true);
		if (isFirstRun) {
			pfs.edit().putBoolean("firstrun", false).commit();
			// user first time.
			String systemLang = getResources().getConfiguration().locale.getDisplayLanguage();
			System.out.println(systemLang);
			SharedPreferences pref = getSharedPreferences("nav", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			if ("Deutsch".equals(systemLang)) {
				editor.putInt("novax_lang", 1);

			} else
				editor.putInt("novax_lang", 0);
			editor.commit();
			editor.apply();
		}

		setContentView(R.layout.activity_main);
		// write device information when first launch
		boolean hasWrite = SystemUtils.searchString("Navigator App Debug Info");
		if (!hasWrite) {
			SystemUtils.writefile(this, SystemUtils.getDeviceInfo(this));
		}
		SystemUtils.writefile(this, "Coverpage");
		// Device's Name
		mName = getIntent().getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceAddress = getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS);
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);

		View mCustomView = mInflater.inflate(R.layout.custom_action_bar_3, null);
		TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title_text);
		mTitleTextView.setText(R.string.title_activity_main);
		mTitleTextView.setTextColor(android.graphics.Color.WHITE);
		Typeface tf = FontCache.get("fonts/TitilliumText22L004.otf", this);
		mTitleTextView.setTypeface(tf, Typeface.NORMAL);
		// imageButton
		ImageButton imageButton = (ImageButton) mCustomView.findViewById(R.id.imageButton);
		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String url = "http://www.vendor.example/About/Who-We-Are/";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MainActivity.this.startActivity(i);
			}
		});
		ImageButton backButton = (ImageButton) mCustomView.findViewById(R.id.imageView1);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Hidden, so its finish() listener cannot be reached while it stays gone.
		backButton.setVisibility(View.GONE);
		mActionBar.setCustomView(mCustomView);
		mActionBar.setDisplayShowCustomEnabled(true);
		final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

		BluetoothAdapter btAdapter = manager.getAdapter();

		boolean btEnable = false;

		// Without an adapter the activity finishes and btEnable stays false, so the service is
		// never bound.
		if (btAdapter == null) {
			// Device does not support Bluetooth
			finish();
		} else {
			btEnable = true;
		}

		if (btEnable) {

			// Below Lollipop the adapter is switched on directly if it is off; on newer versions
			// it is left as it is.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
					BluetoothAdapter.getDefaultAdapter().enable();

				}
			Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
			// Binding is asynchronous: connection work continues in
			// mServiceConnection.onServiceConnected, not here.
			bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
			
			ScrollView scroll2 = (ScrollView) findViewById(R.id.scroll);
			// Returning true consumes every touch, so the scroll view's own handling never runs
			// and it does not scroll by finger.
			scroll2.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					return true;
				}
			});
		}
	}
	

	/**
	 * True only when both coarse and fine location are granted; one alone is not enough.
	 */
	private boolean checkLocationPermission() {

		String permission1 = android.Manifest.permission.ACCESS_COARSE_LOCATION;
		String permission2 = android.Manifest.permission.ACCESS_FINE_LOCATION;
		int res1 = checkCallingOrSelfPermission(permission1);
		int res2 = checkCallingOrSelfPermission(permission2);
		return (res1 == PackageManager.PERMISSION_GRANTED && res2 == PackageManager.PERMISSION_GRANTED);
	}
	

	/**
	 * Continues the flow pair starts with request code 179 after the location settings screen
	 * returns. If GPS is now on, the pairing screen opens without the addDevice extra; if it is
	 * still off, nothing happens.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 179) {
			System.out.println("10");
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (statusOfGPS) {
				System.out.println("12");

				Intent intent = new Intent();

				intent.setClass(this, Utils.hasRevisedLolliPop() ? PairNewActivity.class : PairOldActivity.class)

				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(intent);
				overridePendingTransition(0, 0);

			}

		}
	}
	

	/**
	 * Opens PairNewActivity or PairOldActivity, chosen by Utils.hasRevisedLolliPop. Missing
	 * location permission stops here: a toast is shown and the app's settings page opens instead.
	 */
	public void pair(View view) {

		System.out.println("permit :" + checkLocationPermission());
		if (!checkLocationPermission()) {

			Toast.makeText(this, "Please grant permission for location in NavControl App", Toast.LENGTH_SHORT).show();
			Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", getPackageName(), null));
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(settingsIntent);
			return;
		}

		Intent intent = new Intent();

		intent.setClass(this, Utils.hasRevisedLolliPop() ? PairNewActivity.class : PairOldActivity.class)

		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// When a device is already connected, its address travels along as the addDevice extra.
		if (mBluetoothLeService != null)
			if (mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED)
				intent.putExtra("addDevice", mDeviceAddress);
		// When checkOSVersionThenPairing returns 3 and no device is connected, GPS must be on. If
		// it is off, location settings open and onActivityResult resumes the flow. Any other
		// return value opens the pairing screen directly.
		if (SystemUtils.checkOSVersionThenPairing() == 3) {

			if (mBluetoothLeService != null && mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED) {
				intent.putExtra("addDevice", mDeviceAddress);
				startActivity(intent);
			}
			else {
				LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (!statusOfGPS) {
					// enable gps
					Intent enableGPSIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(enableGPSIntent, 179);

				} else {

					startActivity(intent);
					overridePendingTransition(0, 0);

				}

			}
		} else {

			startActivity(intent);
			overridePendingTransition(0, 0);

		}
	}
	

	/**
	 * Each of the three menu handlers opens its screen with the current address as DEVICE_ADDRESS
	 * and no transition animation.
	 */
	public void settings(View view) {

		startActivity(new Intent().setClass(this, SettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("DEVICE_ADDRESS", mDeviceAddress));
		overridePendingTransition(0, 0);

	}
	

	public void adjustHeight(View view) {
		startActivity(new Intent().setClass(this, HeightAdjustActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("DEVICE_ADDRESS", mDeviceAddress));
		overridePendingTransition(0, 0);

	}
	

	public void tiltAngle(View view) {
		startActivity(new Intent().setClass(this, CameraTiltActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("DEVICE_ADDRESS", mDeviceAddress));
		overridePendingTransition(0, 0);

	}
	

	/**
	 * Logs each byte, then passes the bytes to displayData as UTF-8 text. Values shorter than six
	 * bytes stop after logging, so they never reach the version check.
	 */
	private void onCharacteristicChanged(final String uuidStr, final byte[] value) {

		System.out.println("notify normal");
		for (int i = 0; i < value.length; i++) {
			System.out.println(" received byte  [" + String.valueOf(i) + "] : " + value[i]);
		}
		if (value.length >= 6) {
			try {
				displayData((value == null) ? "No bytes , connection problem" : new String(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

	}
	

	/**
	 * Read and write results are received from the receiver but only logged or ignored.
	 */
	private void onCharacteristicsRead(final String uuidStr, final byte[] value, final int status) {
		System.out.println("read byte");

	}
	

	private void onCharacteristicWrite(final String uuidStr, final int status) {

	}
	

	/**
	 * Gathers text and, when run, decides whether it is a version reply or an "enable off" notice.
	 * displayData calls run directly inside its UI-thread runnable, so views may be touched here.
	 */
	private class UpdateTextRunnable implements Runnable {
		private StringBuilder mSB = new StringBuilder();

		public void addLine(String line) {
			mSB.append(line);
		}

		@Override
		public void run() {
			// version 0.96,1.09,1.16
			String message = mSB.toString();

			System.out.println("message :" + message);
			System.out.println("iSReset :" + isReset);

			if (isReset) {
				return;
			}
			// The text must start with "V" and two digits and hold a space or line end after them.
			// The "V01." check below also accepts messages the regex rejects.
			String pattern = "^(V)(\\d{2})(.)(.*)(?=.*[\\s])";
			// Create a Pattern object
			Pattern r = Pattern.compile(pattern);

			// Now create matcher object.
			Matcher m = r.matcher(message);
			System.out.println("V message :" + message);
			// For "V01.16", which holds no whitespace, the pattern fails but the "V01." check
			// still accepts it; for "V01.09 " the pattern itself matches.
			if (m.find() || message.contains("V01.")) {
				// A version reply ends the setup: both tasks and both timers are stopped and
				// nulled, so a later TXC discovery can start a new version timer.
				if (myCheckTimerT != null) {
					myCheckTimerT.cancel();
					myCheckTimerT = null;
				}
				if (myTimerTaskY != null) {
					myTimerTaskY.cancel();
					myTimerTaskY = null;
				}
				if (timerVersion != null) {
					timerVersion.cancel();
					timerVersion.purge();
					timerVersion = null;
				}
				if (timerCheck != null) {
					timerCheck.cancel();
					timerCheck.purge();
					timerCheck = null;
				}
				Intent intent = new Intent(MainActivity.this, PlayMusicIntentService.class);
				startService(intent);
				textView1.setText(resultUiString.get(11));
				// Defaults to "1.0" and is replaced by the first of 0.96, 1.09 and 1.16 found in
				// the text, so "V01.16" yields "1.16". The result is shown and stored as fVersion
				// in the novax preferences.
				String fVerS = "1.0";

				if (message.contains("0.96"))

				{
					fVerS = "0.96";

				} else if (message.contains("1.09")) {

					fVerS = "1.09";

				} else if (message.contains("1.16")) {

					fVerS = "1.16";

				}
				textView2.setText(resultUiString.get(12) + fVerS);

				SharedPreferences preferences = getSharedPreferences("novax", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();

				editor.putString("fVersion", fVerS);
				editor.commit();
				editor.apply();

				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					String versionName = pInfo.versionName;
					Double.parseDouble(versionName);

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				// A null address falls back to the service's static address before the database
				// lookup.
				mDeviceAddress = mDeviceAddress == null ? BluetoothLeService.mBluetoothDeviceAddress : mDeviceAddress;
				writeToDB();
				System.out.println("version mDeviceName : " + mDeviceName);
			} else {
				// An "enable off" notice reconnects, stops all pollers and shows a new wait
				// dialog; any other text that is not a version reply is ignored.
				if (message.contains("enable off")) {

					mBluetoothLeService.connect(mDeviceAddress);
					if (progressD != null && progressD.isShowing()) {
						progressD.dismiss();
						progressD = null;
					}
					if (myCheckTimerT != null) {
						myCheckTimerT.cancel();
						myCheckTimerT = null;
					}
					if (myTimerTaskY != null) {
						myTimerTaskY.cancel();
						myTimerTaskY = null;
					}
					if (timerVersion != null) {
						timerVersion.cancel();
						timerVersion.purge();
						timerVersion = null;
					}
					if (timerCheck != null) {
						timerCheck.cancel();
						timerCheck.purge();
						timerCheck = null;
					}
					progressD = new ProgressDialog(MainActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);

					progressD.setMessage(resultUiString.get(19));
					progressD.setTitle(R.string.app_name);
					progressD.setCancelable(false);
					progressD.setButton(DialogInterface.BUTTON_NEGATIVE, resultUiString.get(23), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							/* User clicked cancel */
							progressD.dismiss();
							// Setting 3 makes the disconnect requested below open the pairing
							// screen instead of retrying.
							connectionCount = 3;

							if (myCheckTimerT != null) {
								myCheckTimerT.cancel();
								myCheckTimerT = null;
							}
							if (myTimerTaskY != null) {
								myTimerTaskY.cancel();
								myTimerTaskY = null;
							}
							if (timerVersion != null) {
								timerVersion.cancel();
								timerVersion.purge();
								timerVersion = null;
							}
							if (timerCheck != null) {
								timerCheck.cancel();
								timerCheck.purge();
								timerCheck = null;
							}

							if (mBluetoothLeService != null) {

								mBluetoothLeService.disconnect();
							}

						}
					});
					progressD.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					progressD.show();
				}
			}

		}
	}
	

	/**
	 * A null list only shows a toast. Otherwise any old checksum poller is replaced with one that
	 * first runs after 2000 ms and then every 1000 ms, until the TXC branch, a version reply, a
	 * cancel or a disconnect stops it.
	 */
	private void displayGattServices(final List<BluetoothGattService> gattServices) {

		if (gattServices == null) {
			Toast.makeText(this, "not found ", Toast.LENGTH_SHORT).show();
		} else {

			if (myCheckTimerT != null) {
				myCheckTimerT.cancel();
				myCheckTimerT = null;
			}
			if (timerCheck != null) {
				timerCheck.cancel();
				timerCheck.purge();
				timerCheck = null;
			}

			timerCheck = new Timer();
			myCheckTimerT = new NovaxCheckSumTimerTask(this, mBluetoothLeService, mDeviceAddress);
			timerCheck.schedule(myCheckTimerT, 2000, 1000);

			System.out.println("value : " + mDeviceAddress);
		}

	}
	

	/**
	 * Packs every 4 bytes into one float by IEEE bit pattern; trailing bytes beyond a multiple of
	 * 4 are ignored. Big-endian order is read when byteSwap is false: 3F 80 00 00 gives 1.0f. With
	 * byteSwap true, 00 00 80 3F gives 1.0f.
	 */
	public static final float[] byte2Float(byte[] inData, boolean byteSwap) {
		final float[] outData = new float[inData.length / 4];
		int i, val;
		if (byteSwap == false) {
			for (i = 0; i < outData.length; i++) {
				val = ((inData[i * 4] & 0xFF) << 24) + ((inData[i * 4 + 1] & 0xFF) << 16) + ((inData[i * 4 + 2] & 0xFF) << 8) + (((inData[i * 4 + 3] & 0xFF) << 0));
				outData[i] = Float.intBitsToFloat(val);
			}
		} else {
			for (i = 0; i < outData.length; i++) {
				val = ((inData[i * 4 + 3] & 0xFF) << 24) + ((inData[i * 4 + 2] & 0xFF) << 16) + ((inData[i * 4 + 1] & 0xFF) << 8) + (((inData[i * 4] & 0xFF) << 0));
				outData[i] = Float.intBitsToFloat(val);
			}
		}
		return outData;
	}
	

	/**
	 * Null data is dropped; a new UpdateTextRunnable per call means text never carries over from
	 * one notification to the next.
	 */
	public void displayData(final String data) {
		runOnUiThread(new Runnable() {

			@Override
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
	 * Stops the version poller and dismisses the wait dialog, then stores the device if the
	 * database does not know its address yet.
	 */
	public void writeToDB() {

		if (progressD != null && progressD.isShowing()) {
			progressD.dismiss();
			progressD = null;
		}
		if (myTimerTaskY != null) {
			myTimerTaskY.cancel();
			myTimerTaskY = null;
		}
		if (timerVersion != null) {
			timerVersion.cancel();
			timerVersion.purge();
			timerVersion = null;
		}
		 // The lookup by address keeps one record per device, so a repeated version reply for a
		 // known address adds nothing.
		 NovaxDevice storedDevice = DatabaseManager.getInstance().getDevice(mDeviceAddress);
		    
		 if (storedDevice == null)
		 {
				NovaxDevice newDevice = new NovaxDevice(mName, mDeviceAddress );
				
				DatabaseManager.getInstance().addDevice(newDevice);
					
		 }

	}
	

	/**
	 * Unboxes each element in order; an empty list gives an empty array, and a null element throws
	 * NullPointerException when unboxed.
	 */
	public static byte[] toByteArray(List<Byte> in) {
		final int n = in.size();
		byte ret[] = new byte[n];
		for (int i = 0; i < n; i++) {
			ret[i] = in.get(i);
		}
		return ret;
	}
	

	/** Callbacks from the Bluetooth LE service. */
	public class DCServiceCb implements BluetoothLeService.BLEServiceCallback {

		/**
		 * displayRssi, notifyConnectedGATT and notifyDisconnectedGATT post empty runnables;
		 * connection changes are handled by mGattUpdateReceiver instead.
		 */
		@Override
		public void displayRssi(final int rssi) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

				}
			});

		}
		

		@Override
		public void notifyConnectedGATT() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
		

		@Override
		public void notifyDisconnectedGATT() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}

			});
		}

		/**
		 * The only callback that acts: on the UI thread it asks the service to set the command
		 * characteristic for the current address.
		 */
		@Override
		public void displayGATTServices() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mBluetoothLeService != null) {
						mBluetoothLeService.setCmdChar(mDeviceAddress);
					}

				}
			});
		}

	}
	

	/**
	 * Handed to the service in onServiceConnected once initialize succeeds.
	 */
	private DCServiceCb mDCServiceCb = new DCServiceCb();
	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// A failed initialize returns before the callback is set and before any connect, so
			// the screen stays in its not-connected state.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				return;
			}

			else {
				if (mBluetoothLeService != null)
					mBluetoothLeService.setBLEServiceCb(mDCServiceCb);

				// A wait dialog appears only when an address was passed in; it reads
				// resultUiString, which onResume loads.
				if (mDeviceAddress != null) {
					progressD = new ProgressDialog(MainActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);

					progressD.setMessage(resultUiString.get(19));
					progressD.setTitle(R.string.app_name);
					progressD.setCancelable(false);
					progressD.setButton(DialogInterface.BUTTON_NEGATIVE, resultUiString.get(23), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							/* User clicked cancel */
							progressD.dismiss();
							// Same cancel behavior as the other wait dialogs: stop every timer,
							// then disconnect so the pairing screen opens.
							connectionCount = 3;
							if (myCheckTimerT != null) {
								myCheckTimerT.cancel();
								myCheckTimerT = null;
							}
							if (myTimerTaskY != null) {
								myTimerTaskY.cancel();
								myTimerTaskY = null;
							}
							if (timerVersion != null) {
								timerVersion.cancel();
								timerVersion.purge();
								timerVersion = null;
							}
							if (timerCheck != null) {
								timerCheck.cancel();
								timerCheck.purge();
								timerCheck = null;
							}

							if (mBluetoothLeService != null) {

								mBluetoothLeService.disconnect();
							}

						}
					});
					progressD.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					progressD.show();

				}
				// An already connected service is asked for the version at once; otherwise a
				// connect starts and the status shows not connected with version 0.0.
				if (mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED) {
					System.out.println("go this");
					mBluetoothLeService.getVersion();

				} else {
					mBluetoothLeService.connect(mDeviceAddress);
					textView1.setText(resultUiString.get(10));
					textView2.setText(resultUiString.get(12) + "0.0");
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};
	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_NOTIFY / ACTION_DATA_READ / ACTION_DATA_WRITE: data exchanged with the device.

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			System.out.println("action :");
			System.out.println(action);

			// Defaults to GATT_SUCCESS when the extra is absent; only the write and read branches
			// pass it on.
			final int status = intent.getIntExtra("android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);
			// A connect resets the retry count and closes open dialogs. It starts service
			// discovery on the service's static GATT object and shows a new wait dialog, which
			// stays until writeToDB or another path dismisses it.
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

				System.out.print("connected");
				connectionCount = 0;
				if (pairingD != null)
					if (pairingD.isShowing()) {

						pairingD.dismiss();
						pairingD = null;

					}
				if (progressD != null && progressD.isShowing()) {
					progressD.dismiss();
					progressD = null;
				}

				BluetoothLeService.getBtGatt().discoverServices();

				progressD = new ProgressDialog(MainActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);

				progressD.setMessage(resultUiString.get(19));
				progressD.setTitle(R.string.app_name);
				progressD.setCancelable(false);
				progressD.setButton(DialogInterface.BUTTON_NEGATIVE, resultUiString.get(23), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						/* User clicked cancel */
						progressD.dismiss();
						connectionCount = 3;
						if (myCheckTimerT != null) {
							myCheckTimerT.cancel();
							myCheckTimerT = null;
						}
						if (myTimerTaskY != null) {
							myTimerTaskY.cancel();
							myTimerTaskY = null;
						}
						if (timerVersion != null) {
							timerVersion.cancel();
							timerVersion.purge();
							timerVersion = null;
						}
						if (timerCheck != null) {
							timerCheck.cancel();
							timerCheck.purge();
							timerCheck = null;
						}

						if (mBluetoothLeService != null) {

							mBluetoothLeService.disconnect();
						}

					}
				});
				progressD.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				progressD.show();
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

				System.out.print("disconnectX \n");

				// The service is marked disconnected and every timer stopped before choosing
				// between a retry and the pairing screen.
				if (mBluetoothLeService != null)
					mBluetoothLeService.setState(BluetoothProfile.STATE_DISCONNECTED);

				if (myCheckTimerT != null) {
					myCheckTimerT.cancel();
					myCheckTimerT = null;
				}
				if (myTimerTaskY != null) {
					myTimerTaskY.cancel();
					myTimerTaskY = null;
				}
				if (timerVersion != null) {
					timerVersion.cancel();
					timerVersion.purge();
					timerVersion = null;
				}
				if (timerCheck != null) {
					timerCheck.cancel();
					timerCheck.purge();
					timerCheck = null;
				}

				// Reached after three retries or a cancel; the count returns to 0 so a later
				// session starts fresh.
				if (connectionCount == 3) {

					if (progressD != null && progressD.isShowing()) {
						progressD.dismiss();
						progressD = null;
					}

					connectionCount = 0;

					Intent pairIntent = new Intent();
					Class<?> cls = Utils.hasRevisedLolliPop() ? PairNewActivity.class : PairOldActivity.class;

					pairIntent.setClass(MainActivity.this,cls).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					MainActivity.this.startActivity(pairIntent);

				} else {
					connectionCount++;
					if (mBluetoothLeService != null)
						mBluetoothLeService.connect(mDeviceAddress);

				}
				// Whichever way was taken, the status shows not connected with version 0.0.
				textView1.setText(resultUiString.get(10));
				textView2.setText(resultUiString.get(12) + "0.0");

			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

				displayGattServices(mBluetoothLeService.getSupportedGattServices());
			} else if ("android.ble.common.ACTION_DATA_NOTIFY".equals(action)) {

				System.out.print("get data ");
				byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				final String uuidStr = intent.getStringExtra("android.ble.common.EXTRA_UUID");
				// isFloat is only logged; the bytes go on as text regardless.
				final boolean isFloat = intent.getBooleanExtra("android.ble.common.EXTRA_FLOAT", false);
				System.out.println("status B : " + isFloat);
				onCharacteristicChanged(uuidStr, data);

			} else if ("android.ble.common.ACTION_DATA_WRITE".equals(action)) {
				System.out.print("write");
				final String uuidStr = intent.getStringExtra("android.ble.common.EXTRA_UUID");
				onCharacteristicWrite(uuidStr, status);
			} else if ("android.ble.common.ACTION_DATA_READ".equals(action)) {
				final String uuidStr = intent.getStringExtra("android.ble.common.EXTRA_UUID");
				byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				onCharacteristicsRead(uuidStr, data, status);
			} else if ("com.example.bluetooth.le.ACTION_GATT_CMDC_DISCOVERED".equals(action)) {
				System.out.println("cmd char set");
				// Command characteristic found: the read characteristic is set next, and the
				// service is marked connected, which pair and onResume check.
				mBluetoothLeService.setReadChar();

				mBluetoothLeService.setState(BluetoothProfile.STATE_CONNECTED);

			} else if ("com.example.bluetooth.le.ACTION_GATT_RXC_DISCOVERED".equals(action)) {
				System.out.println("read char set");
				try {
					// Waits 800 ms on the main thread, where this receiver runs, before setting
					// the write characteristic.
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mBluetoothLeService.setWriteChar();

			} else if ("com.example.bluetooth.le.ACTION_GATT_TXC_DISCOVERED".equals(action)) {
				System.out.print("w xxx");
				// Write characteristic ready: isReset is cleared and the checksum poller stops. A
				// version poller then starts after 5500 ms and repeats every 2500 ms.
				isReset = false;

				if (myCheckTimerT != null) {
					myCheckTimerT.cancel();
					myCheckTimerT = null;
				}
				if (timerCheck != null) {
					timerCheck.cancel();
					timerCheck.purge();
					timerCheck = null;
				}

				// The null check keeps a repeated broadcast from starting a second version timer.
				if (timerVersion == null) {
					timerVersion = new Timer();
					myTimerTaskY = new NovaxGetVTimerTask(MainActivity.this, mBluetoothLeService, timerVersion, new Handler());
					timerVersion.schedule(myTimerTaskY, 5500, 2500);
				}

			}
		}
	};

	/**
	 * Lists each action onReceive branches on; an action left out here would never reach the
	 * receiver.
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
	

	protected void onResume() {
		super.onResume();
		// Texts are reloaded on every resume, so views and dialogs built afterwards use the
		// current language.
		resultUiString = ReadExcel.getUIString(getApplicationContext());

		textView2 = (TextView) this.findViewById(R.id.textView2);
		textView1 = (TextView) this.findViewById(R.id.textView1);
		textView1.setText(resultUiString.get(10));
		textView2.setText(resultUiString.get(12) + "0.0");

		btn1 = (Button) this.findViewById(R.id.imageButton2);
		btn2 = (Button) this.findViewById(R.id.imageButton1);
		btn3 = (Button) this.findViewById(R.id.imageButton3);
		btn4 = (Button) this.findViewById(R.id.imageButton4);

		fontStyle = Typeface.createFromAsset(getAssets(), "fonts/TitilliumText22L004.otf");
		btn1.setTypeface(fontStyle);
		btn2.setTypeface(fontStyle);
		btn3.setTypeface(fontStyle);
		btn4.setTypeface(fontStyle);
		btn1.setText(resultUiString.get(0));
		btn2.setText(resultUiString.get(1));
		// Measure
		btn3.setText(resultUiString.get(2) + "\n"+resultUiString.get(3));
		// settings
		btn4.setText(resultUiString.get(4) + "\n"+resultUiString.get(5));

		SharedPreferences pref = getSharedPreferences("nav", Context.MODE_PRIVATE);
		float padding;
		
		// Language 1 uses a fixed 120 px; otherwise 30 dp is converted, so density 2.0 gives 60
		// px.
		int language = pref.getInt("novax_lang", 0);
		if (language == 1){
			padding = 120;
		}
		else 
			padding =  30* getResources().getDisplayMetrics().density;
		
		btn2.setPadding((int)padding, 0, 0, 0);
		// Pairs with unregisterReceiver in onPause; broadcasts sent while paused are not seen.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		
		// mDeviceName only gets a default here and is used only in log output.
		mDeviceName = mDeviceName == null ? "Novax350" : mDeviceName;
	

		// Returning to a bound, connected service shows the wait dialog and asks for the version
		// again.
		if (mBluetoothLeService != null && mBluetoothLeService.bound && mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED) {

			if (progressD != null && progressD.isShowing()) {
				progressD.dismiss();
				progressD = null;
			}
			progressD = new ProgressDialog(MainActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);
			progressD.setMessage(resultUiString.get(19));
			progressD.setTitle(R.string.app_name);
			progressD.setCancelable(false);
			progressD.setButton(DialogInterface.BUTTON_NEGATIVE, resultUiString.get(23), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					/* User clicked cancel */
					connectionCount = 3;
					if (progressD != null && progressD.isShowing()) {
						progressD.dismiss();
						progressD = null;
					}
					if (myCheckTimerT != null) {
						myCheckTimerT.cancel();
						myCheckTimerT = null;
					}
					if (myTimerTaskY != null) {
						myTimerTaskY.cancel();
						myTimerTaskY = null;
					}
					if (timerVersion != null) {
						timerVersion.cancel();
						timerVersion.purge();
						timerVersion = null;
					}
					if (timerCheck != null) {
						timerCheck.cancel();
						timerCheck.purge();
						timerCheck = null;
					}

					if (mBluetoothLeService != null) {

						mBluetoothLeService.disconnect();
					}

				}
			});
			progressD.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			progressD.show();

			if (mBluetoothLeService != null)

				mBluetoothLeService.getVersion();

		}

	}
	

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("go these on Pause XXXX");
		unregisterReceiver(mGattUpdateReceiver);

	}
	

	@Override
	protected void onStop() {
		super.onStop();

	}
	

	protected void onDestroy() {
		// The checksum and version pollers and the wait dialog end with the screen.
		if (timerCheck != null) {
			timerCheck.cancel();
			timerCheck = null;
		}
		if (timerVersion != null) {
			timerVersion.cancel();
			timerVersion = null;
		}
		if (progressD != null) {
			progressD.dismiss();
			progressD = null;
		}
		// The service is stopped and unbound only if it had connected; clearing the field keeps
		// later null checks from using it.
		if (mServiceConnection != null && mBluetoothLeService != null) {
			stopService(new Intent(this, BluetoothLeService.class));

			unbindService(mServiceConnection);
			mBluetoothLeService = null;
		}
		SystemUtils.cleanup();
		super.onDestroy();

	}

}
