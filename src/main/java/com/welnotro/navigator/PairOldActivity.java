/*
 * Pairing screen that finds nearby Bluetooth LE devices and hands the chosen one to MainActivity.
 * On a first visit it shows a help overlay; otherwise, or once remove() is clicked, it checks
 * Bluetooth and binds BluetoothLeService. onServiceConnected builds the grid adapter and starts a
 * repeating scan. The scan callback posts a delayed job that checks each advertisement before it
 * is added to the grid. The static connectedAddress and sightingCounts are shared with the scan,
 * click and broadcast handlers, and they outlive a single instance.
 */
package com.welnotro.navigator;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotro.navigator.adapter.PairingAdapter;
import com.welnotro.navigator.adapter.ReadExcel;
import com.welnotro.navigator.backend.BluetoothLeService;
import com.welnotro.navigator.backend.DatabaseManager;
import com.welnotro.navigator.backend.FontCache;
import com.welnotro.navigator.model.NovaxDevice;
import com.welnotro.navigator.util.SampleGattAttributes;
import com.welnotro.navigator.util.SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class PairOldActivity extends Activity {

	private boolean isRead;
	/**
	 * Static, so one value is shared by every instance; it is read from the "addDevice" extra and
	 * set to null by the disconnect broadcast. When it is non-null, scanDialog shows nothing.
	 */
	private static String connectedAddress;
	/**
	 * Maps a device address to its number of counted sightings; scan jobs for unknown devices
	 * whose service bytes match read and update it.
	 */
	public static HashMap<String, Integer> sightingCounts = new HashMap<>();

	private PairingAdapter mLeDeviceListAdapter;
	private BluetoothManager bluetoothManager;
	private BluetoothLeService mBluetoothLeService;
	private static final int REQUEST_ENABLE_BT = 1;
	private boolean receiverRegistered;

	/**
	 * The three handlers are created only in onServiceConnected, so every caller checks them for
	 * null before use.
	 */
	private Handler scnHandler;
	private Handler handlerScan;
	private SharedPreferences pref;
	/**
	 * Set once a device passes the sighting threshold, which blocks further threshold additions
	 * until a byte-38 value of 1 or a new service connection clears it.
	 */
	private boolean checkedDevice;
	private ProgressDialog progressD;
	/**
	 * Holds only the most recently posted scan job; earlier jobs stay queued on handlerScan.
	 */
	private Runnable runScan;
	/**
	 * Re-posts itself every SCAN_PERIOD, so the scan restarts about every 10 seconds for as long
	 * as it stays queued.
	 */
	private Runnable runScanRunnable;
	private DatabaseManager dbMan;
	private BluetoothAdapter mBtAdapter;
	private Handler mHandler;

	// Stops scanning after 10 seconds.
	private static final long SCAN_PERIOD = 10000;
	private GridView gv;
	/**
	 * UI strings read by index: entry 0 is the action bar title and entry 13 is the
	 * searching-dialog message.
	 */
	private ArrayList<String> resultUiString;
	boolean deviceFound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		resultUiString = ReadExcel.getUIString(getApplicationContext());
		setContentView(R.layout.activity_pair_new);
		connectedAddress = getIntent().getStringExtra("addDevice");

		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);

		View mCustomView = mInflater.inflate(R.layout.custom_action_bar, null);
		TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title_text);
		mTitleTextView.setText(resultUiString.get(0));
		mTitleTextView.setTextColor(Color.RED);
		mTitleTextView.setTypeface(FontCache.get("fonts/TitilliumText22L004.otf", this), Typeface.BOLD);
		ImageButton imageButton = (ImageButton) mCustomView.findViewById(R.id.imageButton);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				String url = "http://www.maker.example/About/Who-We-Are/";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		ImageButton backButton = (ImageButton) mCustomView.findViewById(R.id.imageView1);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// The scan handlers may still be null if the service never connected, so each is
				// checked before its callbacks are removed.
				if (mHandler != null) {
					mHandler.removeCallbacksAndMessages(null);
				}
				if (scnHandler != null && runScanRunnable != null)
					scnHandler.removeCallbacks(runScanRunnable);

				if (handlerScan != null && runScan != null)
					handlerScan.removeCallbacks(runScan);

				finish();
			}
		});
		mActionBar.setCustomView(mCustomView);
		mActionBar.setDisplayShowCustomEnabled(true);
		// If getInstance returns null, init is called and the instance is fetched again.
		dbMan = DatabaseManager.getInstance();
		if (dbMan == null) {
			DatabaseManager.init(this);
		}
		dbMan = DatabaseManager.getInstance();
		connectedAddress = getIntent().getStringExtra("addDevice");
		pref = getSharedPreferences("nav", MODE_PRIVATE);
		int language = pref.getInt("novax_lang", 0);
		// The flag is written as true only when a device is picked in the grid, so the help
		// overlay appears until the first successful pairing.
		boolean visitedPair = pref.getBoolean("novax_pair", false);
		FrameLayout fm = (FrameLayout) findViewById(R.id.overlay);

		if (!visitedPair) {
			ImageView overimg = (ImageView) findViewById(R.id.overimg);
			// A language value of 1 selects the alternate overlay image and the "WEITER" label;
			// any other value uses the defaults.
			overimg.setImageResource((language == 1) ? R.drawable.pair1g : R.drawable.pair1);
			Typeface myTypefaceX = FontCache.get("fonts/TitilliumText22L005.otf", this);
			TextView btnSkip = (TextView) findViewById(R.id.textView1);
			btnSkip.setVisibility(View.VISIBLE);
			btnSkip.setTypeface(myTypefaceX,Typeface.BOLD);
			btnSkip.setText((language == 1) ? "WEITER" : "NEXT");
		} else {
			// For a returning user the overlay is hidden and Bluetooth setup runs at once; the
			// service is bound here even when enabling Bluetooth was just requested.
			fm.setVisibility(View.GONE);

			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				finish();
			} else {
				bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				// Checks if Bluetooth is supported on the device.
				if (bluetoothManager.getAdapter() == null) {
					finish();
				} else {
					mBtAdapter = BluetoothAdapter.getDefaultAdapter();
					// Ensures Bluetooth is enabled on the device. If Bluetooth
					// is not currently enabled,
					// fire an intent to display a dialog asking the user to
					// grant permission to enable it.
					if (!mBtAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					}
					Intent gattServiceIntent = new Intent(PairOldActivity.this, BluetoothLeService.class);
					bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
				}
			}
		}

	}

	public void scanDialog() {
		// The searching dialog appears only when no device address was passed in. Any earlier
		// dialog is dismissed first, so only one is ever showing.
		if (connectedAddress == null) {
			if (progressD != null && progressD.isShowing()) {
				progressD.dismiss();
				progressD = null;
			}
			progressD = new ProgressDialog(PairOldActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);
			progressD.setMessage(resultUiString.get(13));
			progressD.setTitle(R.string.app_name);
			progressD.setCancelable(true);
			progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			progressD.show();
		}
	}

	/**
	 * Hides the help overlay, shows the searching dialog and runs the same Bluetooth checks as
	 * onCreate. Unlike onCreate, it binds the service only when Bluetooth is already on; otherwise
	 * binding waits for the RESULT_OK branch of onActivityResult.
	 */
	public void remove(View v) {
		FrameLayout fm = (FrameLayout) findViewById(R.id.overlay);
		fm.setVisibility(View.GONE);
		isRead = true;
		scanDialog();
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			finish();
		} else {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			// Checks if Bluetooth is supported on the device.
			if (bluetoothManager.getAdapter() == null) {
				finish();
			} else {
				mBtAdapter = BluetoothAdapter.getDefaultAdapter();
				// Ensures Bluetooth is enabled on the device. If Bluetooth is
				// not currently enabled,
				// fire an intent to display a dialog asking the user to grant
				// permission to enable it.
				if (!mBtAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				} else {
					Intent gattServiceIntent = new Intent(PairOldActivity.this, BluetoothLeService.class);
					bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Passing true starts an LE scan and posts a stop after SCAN_PERIOD on mHandler; passing false
	 * stops the scan at once. The options menu is invalidated either way.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBtAdapter.stopLeScan(mLeScanCallback);
				}
			}, SCAN_PERIOD);

			mBtAdapter.startLeScan(mLeScanCallback);
		} else {

			mBtAdapter.stopLeScan(mLeScanCallback);
		}
		invalidateOptionsMenu();
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

			// Each advertisement is handled 700 ms later on handlerScan, not inside the scan
			// callback.
			runScan = new Runnable() {
				public void run() {
					// A record shorter than 57 bytes cannot hold the service bytes read below.
					if (mLeDeviceListAdapter != null && scanRecord.length >= 57) {
						// The raw record is reversed in place before it is read, so offsets 38 and
						// 41 to 56 count in the reversed array. For example, {1,2,3} becomes
						// {3,2,1}.
						reverseByte(scanRecord);
						byte[] serviceBytes = new byte[16];
						// Copies the 16 bytes at indices 41 to 56, which is why the length check
						// requires at least 57 bytes.
						System.arraycopy(scanRecord, 41, serviceBytes, 0, 16);
						String novaxService = SampleGattAttributes.NOVAX_SERVICE_V.replace("-", "");
						if (dbMan != null && device != null) {
							// Devices already stored in the database are added at once, whatever
							// their service bytes. Other devices must match the service bytes and
							// build up sightings first.
							NovaxDevice knownDevice = dbMan.getDevice(device.getAddress());

							if (knownDevice != null) {

								if (progressD != null && progressD.isShowing()) {
									progressD.dismiss();
									progressD = null;
								}
								mLeDeviceListAdapter.addDevice(device, serviceBytes, novaxService);
								mLeDeviceListAdapter.notifyDataSetChanged();

							} else if (checkEqualBytes(novaxService, serviceBytes)) {

								// sightingCounts is static, so counts persist across instances of this
								// activity for the life of the process.
								Integer count = sightingCounts.get(device.getAddress());

								// The first matching sighting only records 0; no device is added
								// on it.
								if (count == null) {
									sightingCounts.put(device.getAddress(), 0);
								} else if (scanRecord[38] == 0) {
									count++;

									sightingCounts.remove(device.getAddress());
									sightingCounts.put(device.getAddress(), count);

									if (count > 9 && checkedDevice == false) {
										checkedDevice = true;
										if (progressD != null && progressD.isShowing()) {
											progressD.dismiss();
											progressD = null;
										}
										mLeDeviceListAdapter.addDevice(device, serviceBytes, novaxService);
										mLeDeviceListAdapter.notifyDataSetChanged();
									}

								} else if (scanRecord[38] == 1) {
									checkedDevice = false;
									sightingCounts.remove(device.getAddress());
									sightingCounts.put(device.getAddress(), 0);
								}
							}
						}
					}
				}
			};
			handlerScan.postDelayed(runScan, 700);
		}
	};
	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder is cast to the service's LocalBinder, so this connection works only with
			// a service in the same process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.initialize();
			// The receiver is registered only when the service is already connected;
			// receiverRegistered records this so the receiver is unregistered only once.
			if (mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED) {
				System.out.println("blueto ");
				receiverRegistered = true;
				registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

			} else if (mBluetoothLeService.getState() == BluetoothProfile.STATE_DISCONNECTED) {
				System.out.println("go sdasd there CXXXX");
				scanDialog();
			}

			// The adapter is built from connectedAddress, and when that address resolves, its
			// device is added first, ahead of any scan results.
			gv = (GridView) findViewById(R.id.pair_gridview);

			// Initializes list view adapter.

			mLeDeviceListAdapter = new PairingAdapter(PairOldActivity.this, connectedAddress, mBluetoothLeService, resultUiString);
			gv.setAdapter(mLeDeviceListAdapter);

			if (connectedAddress != null && mBtAdapter != null) {
				BluetoothDevice deviceConnected = mBtAdapter.getRemoteDevice(connectedAddress);
				if (deviceConnected != null) {
					mLeDeviceListAdapter.add(deviceConnected);
					mLeDeviceListAdapter.getItem(0);
				}
			}

			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final BluetoothDevice device = mLeDeviceListAdapter.getDevice(position);

					// Clicking the device that is already connected does nothing; any other device
					// ends an existing connection first.
					if (device != null && !device.getAddress().equals(PairOldActivity.connectedAddress)) {
						if (mBluetoothLeService != null && mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED)
							mBluetoothLeService.disconnect();

						// The display name comes from the stored record when one exists and from
						// the advertised name otherwise. The advertised name "RCEYE" is always
						// shown as "DATALINK".
						NovaxDevice storedDevice = DatabaseManager.getInstance().getDevice(device.getAddress());
						String deviceName = (storedDevice == null) ? device.getName() : storedDevice.getName();

						if ("RCEYE".equals(device.getName()))
							deviceName = "DATALINK";

						SharedPreferences pref = getSharedPreferences("nav", MODE_PRIVATE);
						// Saving this flag stops the help overlay from appearing on later visits.
						pref.edit().putBoolean("novax_pair", true).commit();
						// All pending scan stops, restarts and advertisement jobs are removed, and
						// the scan is stopped, before MainActivity opens.
						if (mHandler != null) {
							mHandler.removeCallbacksAndMessages(null);
							mBtAdapter.stopLeScan(mLeScanCallback);
						}
						if (scnHandler != null && runScanRunnable != null) {
							scnHandler.removeCallbacks(runScanRunnable);

						}
						if (handlerScan != null && runScan != null) {
							handlerScan.removeCallbacks(runScan);

						}
						// The device address is sent under both "DEVICE_ADDRESS" and "CheckSum";
						// the advertised name is sent as "DEVI_NAME".
						Intent intent = new Intent(PairOldActivity.this, MainActivity.class);
						intent.putExtra("DEVICE_NAME", deviceName);
						intent.putExtra("DEVI_NAME", device.getName());
						intent.putExtra("DEVICE_ADDRESS", device.getAddress());
						intent.putExtra("CheckSum", device.getAddress());
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						startActivity(intent);
					}
				}
			});

			// The handlers and adapter are set only after the click listener is attached, so none
			// of them is used before this point.
			mHandler = new Handler();
			handlerScan = new Handler();
			scnHandler = new Handler();
			mBtAdapter = bluetoothManager.getAdapter();

			runScanRunnable = new Runnable() {
				@Override
				public void run() {

					scanLeDevice(true);
					scnHandler.postDelayed(this, SCAN_PERIOD);
				}
			};
			checkedDevice = false;
			// checkedDevice is reset and the first scan starts 50 ms after the service connects.
			scnHandler.postDelayed(runScanRunnable, 50);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference keeps onKeyDown and onDestroy from unbinding a service that
			// is already gone.
			mBluetoothLeService = null;
		}
	};
	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			System.out.println("action :");
			System.out.println(action);
			intent.getIntExtra("android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);

			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				System.out.print("connected");

			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				System.out.print("disconnect");
				if (mBluetoothLeService != null)
					mBluetoothLeService.setState(BluetoothProfile.STATE_DISCONNECTED);
				// On disconnect the static address is cleared and a fresh adapter is built with
				// it. As a result, the grid no longer treats any device as the connected one.
				connectedAddress = null;
				mLeDeviceListAdapter.clear();
				mLeDeviceListAdapter.notifyDataSetChanged();
				mLeDeviceListAdapter = new PairingAdapter(PairOldActivity.this, connectedAddress, mBluetoothLeService, resultUiString);

				gv.setAdapter(mLeDeviceListAdapter);
			}

		}
	};

	/**
	 * Swaps elements from both ends toward the middle. A null array is left alone, and arrays of
	 * length 0 or 1 are unchanged.
	 */
	public static void reverseByte(byte[] array) {
		if (array != null) {
			for (int i = 0, j = array.length - 1; j > i; j--, i++) {
				byte tmp = array[j];
				array[j] = array[i];
				array[i] = tmp;
			}
		}
	}

	/**
	 * Matches only the two GATT action strings that onReceive checks.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");

		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");

		return intentFilter;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On Back, the receiver is unregistered and the service unbound before the default
		// handling runs. Nulling mBluetoothLeService here stops onDestroy from unbinding a second
		// time.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mBluetoothLeService != null && mBluetoothLeService.bound == true && receiverRegistered == true) {
				unregisterReceiver(mGattUpdateReceiver);
				receiverRegistered = false;
			}

			if (mServiceConnection != null && mBluetoothLeService != null) {
				unbindService(mServiceConnection);
				mBluetoothLeService = null;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {

		// The pending stop is removed, so the scan is stopped here; onRestart starts it again.
		if (mHandler != null) {
			// Removing every mHandler message also removes the pending scan stop, so the scan is
			// stopped here directly.
			mHandler.removeCallbacksAndMessages(null);
			mBtAdapter.stopLeScan(mLeScanCallback);
		}
		if (scnHandler != null && runScanRunnable != null)
			scnHandler.removeCallbacks(runScanRunnable);

		// removeCallbacks(runScan) drops only the latest job, so removeCallbacksAndMessages(null)
		// is used to clear the earlier queued ones as well.
		if (handlerScan != null && runScan != null) {
			handlerScan.removeCallbacks(runScan);
			handlerScan.removeCallbacksAndMessages(null);
		}

		// The receiver is unregistered only if it was registered and the service still reports
		// itself bound.
		if (mBluetoothLeService != null) {
			System.out.println("blueto ");
			if (mBluetoothLeService.bound && receiverRegistered) {
				unregisterReceiver(mGattUpdateReceiver);
				receiverRegistered = false;
			}

		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// Cancels any classic discovery on the adapter; the service is unbound only if onKeyDown
		// has not already done so.
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		if (mServiceConnection != null && mBluetoothLeService != null) {
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
		}

		SystemUtils.cleanup();

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Restarts the repeating scan that onStop removed, 50 ms after the activity returns.
		if (scnHandler != null && runScanRunnable != null)
			scnHandler.postDelayed(runScanRunnable, 50);
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("go there");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// If the user refuses to enable Bluetooth, the searching dialog is closed and the screen
		// exits.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			System.out.println("go 1");
			if (progressD != null && progressD.isShowing()) {
				progressD.dismiss();
				progressD = null;
			}
			finish();
		} else if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
			System.out.println("go 2");
			// Once Bluetooth is enabled, the service is bound so onServiceConnected can start
			// scanning.
			Intent gattServiceIntent = new Intent(PairOldActivity.this, BluetoothLeService.class);
			bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		} else {

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Reads two hex digits per byte. For example, "1a" gives (1 << 4) + 10 = 26. An odd-length
	 * string makes charAt(i + 1) throw.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * The dashes are already stripped from the service string, so it converts to bytes.
	 * Arrays.equals then requires the same length and the same bytes, so only a 16-byte conversion
	 * can match the scanned bytes.
	 */
	public boolean checkEqualBytes(String service, byte[] scanned) {
		byte[] convertedByte = hexStringToByteArray(service);
		if (Arrays.equals(convertedByte, scanned))
			return true;
		else
			return false;
	}
}
