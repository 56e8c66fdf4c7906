/*
 * Scans for Bluetooth LE advertisers carrying one fixed service UUID, lists the matches in a grid,
 * and opens MainActivity for the device the user taps. On the first visit an overlay is shown and
 * nothing starts until remove() runs; on later visits onCreate starts right away. Both paths show
 * a progress dialog, bind BluetoothLeService and start a repeating loop: runScanRunnable on
 * scnHandler starts a scan, and scanLeDevice posts stopScanRunnable on mHandler to end it 3200 ms
 * later. The service connection builds the grid adapter and installs the tap handler, so taps do
 * nothing until the service is bound. The scan callback, stopScanRunnable and the GATT receiver
 * share checkedDevice, connectedAddress, the grid adapter and the progress dialog.
 */
package com.welnotro.navigator;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PairNewActivity extends Activity {
	private DatabaseManager dbMan;
	/**
	 * True from the start of a scan until stopScanRunnable or scanLeDevice(false) ends it.
	 */
	private boolean mScanning;
	/**
	 * mHandler carries the per-scan stop runnable and scnHandler carries the repeating start
	 * runnable, so each loop can be cancelled on its own.
	 */
	private Handler mHandler, scnHandler;
	private Runnable stopScanRunnable,runScanRunnable;
	private static final int REQUEST_ENABLE_BT = 1;
	private BluetoothAdapter mBtAdapter;
	private BluetoothLeScanner mLEScanner;
	boolean deviceFound = false;
	/**
	 * Static, so it outlives this instance. It is set from the "addDevice" extra in onCreate and
	 * set to null when the service reports a GATT disconnect.
	 */
	private static String connectedAddress;
	/**
	 * Serves both as the length of one scan and as the interval between scan starts.
	 */
	private static final long SCAN_PERIOD_3 = 3200;
	private PairingAdapter mLeDeviceListAdapter;
	private GridView gv;
	private BluetoothLeService mBluetoothLeService;
	private SharedPreferences pref;
	/**
	 * checkedDevice is set once a matching device has been added to the grid during the current
	 * scan. While it stays false, the end of each scan clears the grid.
	 */
	private boolean receiverRegistered, isRead, checkedDevice;
	private ArrayList<String> resultUiString;
	private ScanSettings settings;
	private List<ScanFilter> filters;
	private ProgressDialog progressD;
	/**
	 * Counts sightings of each unknown device's address. A device is listed only after several
	 * sightings, and the map persists across instances because it is static.
	 */
	public static HashMap<String, Integer> sightingCounts = new HashMap<String, Integer>();

	/**
	 * Each pair of hex characters becomes one byte, high nibble first, so "1A" gives 0x1A (26) and
	 * "00FF" gives {0, -1}. Input of odd length throws StringIndexOutOfBoundsException on its last
	 * character.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * The "novax_pair" preference decides the path: when it is false the overlay is shown and
	 * scanning waits for remove(); when it is true scanning starts here.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resultUiString = ReadExcel.getUIString(getApplicationContext());

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.activity_pair_new);

		SharedPreferences pref = getSharedPreferences("nav", MODE_PRIVATE);
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mCustomView = mInflater.inflate(R.layout.custom_action_bar, null);
		TextView mTitleTextView = (TextView) mCustomView
				.findViewById(R.id.title_text);
		mTitleTextView.setTextColor(Color.RED);
		Typeface myTypefaceR = FontCache.get("fonts/TitilliumText22L004.otf", this);
		mTitleTextView.setTypeface(myTypefaceR,Typeface.BOLD);
		ImageButton imageButton = (ImageButton) mCustomView
				.findViewById(R.id.imageButton);
		// Index 0 of the strings loaded from ReadExcel is the screen title.
		mTitleTextView.setText(resultUiString.get(0));
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://www.navigator-maker.example/About/Who-We-Are/";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		 ImageButton backButton = (ImageButton) mCustomView
		 .findViewById(R.id.imageView1);
		 backButton.setOnClickListener(new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
		 // Both scan loops are cancelled before finishing, so no scan is restarted on a closing
		 // activity.
		 if (mHandler != null && stopScanRunnable != null) {
		 mHandler.removeCallbacks(stopScanRunnable);
		 }
		 if (scnHandler != null && runScanRunnable != null) {
		 scnHandler.removeCallbacks(runScanRunnable);
		 }
		 if (mBluetoothLeService != null) {
		 System.out.println("blueto ");
		 if (mBluetoothLeService.bound
		 && PairNewActivity.this.receiverRegistered) {
		 unregisterReceiver(mGattUpdateReceiver);
		 receiverRegistered = false;
		 }
		 }
		
		 // Setting the service field to null after unbinding stops onDestroy from unbinding a
		 // second time, which would throw IllegalArgumentException.
		 if (mServiceConnection != null && mBluetoothLeService != null) {
		 unbindService(mServiceConnection);
		 mBluetoothLeService = null;
		 }
		
		 if (scnHandler != null && runScanRunnable != null) {
		 scnHandler.removeCallbacksAndMessages(null);
		 }
		
		 if (mHandler != null && stopScanRunnable != null) {
		 mHandler.removeCallbacksAndMessages(null);
		 }
		 PairNewActivity.this.finish();
		 }
		 });

		Intent intent = getIntent();
		connectedAddress = intent.getStringExtra("addDevice");
		// A language value of 1 selects the alternate overlay image and the German button label;
		// any other value uses the defaults.
		final int lang = pref.getInt("novax_lang", 0);
		final boolean visitedPair = pref.getBoolean("novax_pair", false);
		final FrameLayout fm = (FrameLayout) findViewById(R.id.overlay);
		isRead = visitedPair;
		if (!visitedPair) {
			ImageView overimg = (ImageView) findViewById(R.id.overimg);
			overimg.setImageResource(lang == 1 ? R.drawable.pair1g : R.drawable.pair1);
			Typeface myTypefaceX = FontCache.get(
					"fonts/TitilliumText22L005.otf", this);
			TextView btnSkip = (TextView) findViewById(R.id.textView1);
			btnSkip.setVisibility(TextView.VISIBLE);
			btnSkip.setTypeface(myTypefaceX,Typeface.BOLD);
			btnSkip.setText(lang == 1 ? "WEITER" : "NEXT");
		} else {
			System.out.println("go bind this service ");
			fm.setVisibility(FrameLayout.GONE);
			scanDialog();
			Intent gattServiceIntent = new Intent(this,
					BluetoothLeService.class);
			bindService(gattServiceIntent, mServiceConnection,
					BIND_AUTO_CREATE);
			checkedDevice = false;
			initLolliBLE();
			// Reschedules itself every SCAN_PERIOD_3 (3200 ms). Each run starts a scan and posts
			// stopScanRunnable, which stops that scan 3200 ms later, so scans repeat back to back until
			// the handler's callbacks are removed.
			runScanRunnable = new Runnable() {
				@Override
				public void run() {
					scanLeDevice(true);
					scnHandler.postDelayed(this, SCAN_PERIOD_3);
				}
			};
			mHandler = new Handler();
			scnHandler = new Handler();
			// The first scan begins 300 ms after onCreate; each later scan follows at the 3200 ms
			// interval.
			scnHandler.postDelayed(runScanRunnable, 300);
		}
		mActionBar.setCustomView(mCustomView);
		mActionBar.setDisplayShowCustomEnabled(true);
		System.out.println("connectedAddress : " + connectedAddress);
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

		// With no Bluetooth adapter the activity finishes, but the else branch above may already
		// have bound the service and posted the scan loop.
		if (mBluetoothAdapter == null) {
			finish();
		} else {
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			getSharedPreferences("novax", MODE_PRIVATE);
			// set upof listView
			gv = (GridView) findViewById(R.id.pair_gridview);
			dbMan = DatabaseManager.getInstance();
			// Later visits keep the handlers that hold the first scan, so leaving can cancel it.
			if (scnHandler == null) {
				mHandler = new Handler();
				scnHandler = new Handler();
			}
			System.out.println("go there");
		}
	}

	/**
	 * Dismisses the first-visit overlay and then does the same startup as the visited branch of
	 * onCreate. It relies on scnHandler having been created in onCreate's adapter-present branch.
	 */
	public void remove(View v) {
		FrameLayout fm = (FrameLayout) findViewById(R.id.overlay);
		fm.setVisibility(FrameLayout.GONE);
		isRead = true;
		scanDialog();
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		checkedDevice = false;
		initLolliBLE();
		runScanRunnable = new Runnable() {
			@Override
			public void run() {
				scanLeDevice(true);
				scnHandler.postDelayed(this, SCAN_PERIOD_3);
			}
		};
		scnHandler.postDelayed(runScanRunnable, 300);
	}

	/**
	 * Shows the dialog only when no device address was passed in, and dismisses any dialog already
	 * showing so that only one is open. It is closed later when a device is added or when
	 * Bluetooth enabling is cancelled.
	 */
	public void scanDialog() {
		if (connectedAddress == null) {
			if (progressD != null && progressD.isShowing()) {
				progressD.dismiss();
				progressD = null;
			}
			progressD = new ProgressDialog(PairNewActivity.this,
					android.R.style.Theme_Holo_Dialog_NoActionBar);
			// Index 13 of the loaded strings is the dialog message.
			progressD.setMessage(resultUiString.get(13));
			progressD.setTitle(R.string.app_name);
			progressD.setCancelable(true);
			progressD.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			progressD.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// Failed initialisation finishes the activity, but the rest of this method still runs.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				finish();
			}
			// State 2 is the one in which the item-click handler also disconnects. The GATT
			// receiver is registered only then, and receiverRegistered records it so the
			// receiver is unregistered at most once.
			if (mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED) {
				System.out.println("go sdasd there");
				System.out.println("blueto Pairing with binded Service ");
				receiverRegistered = true;
				registerReceiver(mGattUpdateReceiver,
						makeGattUpdateIntentFilter());
			} else if (mBluetoothLeService.getState() == BluetoothProfile.STATE_DISCONNECTED) {
				System.out.println("go sdasd there CXXXX");
			}

			// The grid has no adapter until this point; it receives the connected address and the
			// service so it can mark the current device.
			mLeDeviceListAdapter = new PairingAdapter(PairNewActivity.this,
					connectedAddress, mBluetoothLeService, resultUiString);
			gv.setAdapter(mLeDeviceListAdapter);

			// With a known address, that device is listed at once. Without one, Bluetooth is
			// switched off if it is on and the user is asked to enable it; onActivityResult
			// handles the answer and restarts scanning.
			if (connectedAddress != null) {

				if (mBtAdapter != null) {
					BluetoothDevice deviceConnected = mBtAdapter
							.getRemoteDevice(connectedAddress);
					if (deviceConnected != null) {
						mLeDeviceListAdapter.add(deviceConnected);
					}
				}
			} else {
				if (mBtAdapter.isEnabled()) {
					mBtAdapter.disable();
				}
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}

			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					stopScan();
					final BluetoothDevice device = (BluetoothDevice) parent
							.getItemAtPosition(position);
					if (device != null) {
						// Tapping the device that is already connected does nothing.
						if (!device.getAddress().equals(connectedAddress)) {
							System.out.println("scan00");
							if (mScanning) {
								mScanning = false;
							}
							if ((mBluetoothLeService != null)
									&& (mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED)) {
								mBluetoothLeService.disconnect();
							}
							// A name stored in the database takes precedence over the advertised
							// name. One specific advertised name is always shown under a fixed
							// replacement name.
							NovaxDevice storedDevice = DatabaseManager.getInstance()
									.getDevice(device.getAddress());
							String deviceName = storedDevice == null ? device.getName()
									: storedDevice.getName();
							if ("RCEYE".equals(device.getName())) {
								deviceName = "DATALINK";
							}
							SharedPreferences pref = getSharedPreferences("nav",
									0);
							// Records that pairing was visited, so the next onCreate skips the
							// overlay and scans at once.
							pref.edit().putBoolean("novax_pair", true).commit();
							pref.edit().putBoolean("novax_pair", true).apply();
							// Same teardown as the back button: unregister the receiver, unbind
							// once and cancel both scan loops before leaving.
							if (mBluetoothLeService != null) {
								System.out.println("blueto ");
								if (mBluetoothLeService.bound
										&& PairNewActivity.this.receiverRegistered) {
									unregisterReceiver(mGattUpdateReceiver);
									receiverRegistered = false;
								}
							}

							if (mServiceConnection != null
									&& mBluetoothLeService != null) {
								unbindService(mServiceConnection);
								mBluetoothLeService = null;
							}

							if (scnHandler != null && runScanRunnable != null) {
								scnHandler.removeCallbacksAndMessages(null);
							}

							if (mHandler != null && stopScanRunnable != null) {
								mHandler.removeCallbacksAndMessages(null);
							}

							// The address is sent under both DEVICE_ADDRESS and CheckSum, and
							// DEVI_NAME carries the raw advertised name. This activity is not
							// finished here.
							Intent intent = new Intent(PairNewActivity.this,
									MainActivity.class);
							intent.putExtra("DEVICE_NAME",
									deviceName);
							intent.putExtra("DEVI_NAME",
									device.getName());
							intent.putExtra("DEVICE_ADDRESS",
									device.getAddress());
							intent.putExtra("CheckSum",
									device.getAddress());
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);

						}
					}
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Reverses the array in place by swapping ends inward, so {1,2,3} becomes {3,2,1} and the
	 * middle element stays put. Null, empty and one-element arrays are left unchanged.
	 */
	public static void reverseByte(byte[] array) {
		if (array == null) {
			return;
		}
		int i = 0;
		int j = array.length - 1;
		byte tmp;
		while (j > i) {
			tmp = array[j];
			array[j] = array[i];
			array[i] = tmp;
			j--;
			i++;
		}
	}

	@SuppressWarnings("deprecation")
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			System.out.println("dscan 2");
			BluetoothDevice btDevice = result.getDevice();
			// A record shorter than 57 bytes cannot hold the service UUID where it is read below.
			if (btDevice != null && result.getScanRecord() != null
					&& result.getScanRecord().getBytes().length >= 57) {
				System.out.println("dscan 3");
				byte[] scanRecord = result.getScanRecord().getBytes();
				// Removing the hyphens leaves 32 hex digits, which checkEqualBytes turns into 16
				// bytes.
				String strUUID = SampleGattAttributes.NOVAX_SERVICE_V.replace("-",
						"");
				// in the reversed record the 16-byte service UUID starts at offset 41
				reverseByte(scanRecord);
				byte[] checkBytes = new byte[16];
				System.arraycopy(scanRecord, 41, checkBytes, 0, 16);
				if (checkEqualBytes(strUUID, checkBytes)) {
					System.out.println("dscan 4");
					// The database manager is created on demand if the scan reports before it
					// exists.
					dbMan = DatabaseManager.getInstance();
					if (dbMan == null) {
						DatabaseManager.init(PairNewActivity.this);
						dbMan = DatabaseManager.getInstance();
					}
					NovaxDevice knownDevice = dbMan.getDevice(btDevice.getAddress());
					// Devices already stored in the database are listed on their first sighting
					// and mark the scan as successful.
					if (knownDevice != null) {
						System.out.println("show up  paired  icon");
						checkedDevice = true;
						if (progressD != null && progressD.isShowing()) {
							progressD.dismiss();
							progressD = null;
						}
						mLeDeviceListAdapter.addDevice(btDevice, checkBytes,
								strUUID);
						mLeDeviceListAdapter.notifyDataSetChanged();
					} else {
						// Index 38 of the reversed record is a flag byte: 0 counts a sighting and
						// 1 resets checkedDevice.
						System.out.println("byte scannning [38] :"  + scanRecord[38]);

						// check if contain
						Integer count = sightingCounts.get(btDevice.getAddress());
						if (count == null) {
							System.out.println("enpty");
							// The first sighting only stores 0 and adds nothing to the grid.
							sightingCounts.put(btDevice.getAddress(), 0);
						} else {
							System.out.println("sdadsa first time");
							// update counter if only 0
							if (scanRecord[38] == 0) {
								// For example, the first sighting stores 0, a second sighting with
								// flag 0 makes 1, and a third makes 2, which passes the > 1 test
								// and adds the device. The test also requires that nothing was
								// shown yet in this scan.
								count++;
								sightingCounts.remove(btDevice.getAddress());
								sightingCounts.put(btDevice.getAddress(), count);
								System.out.println("coun = " + count + "");

								if (!checkedDevice && count.intValue() > 1) {
									System.out.println("show up icon");
									checkedDevice = true;
									if (progressD != null
											&& progressD.isShowing()) {
										progressD.dismiss();
										progressD = null;
									}
									mLeDeviceListAdapter.addDevice(btDevice,
											checkBytes, strUUID);
									mLeDeviceListAdapter.notifyDataSetChanged();
								}
							} else if (scanRecord[38] == 1) {
								// reset flag
								checkedDevice = false;
								// check if connect address
								
								if (connectedAddress != null) {
									if (mBtAdapter != null) {
										BluetoothDevice deviceConnected = mBtAdapter
												.getRemoteDevice(connectedAddress);
										if (deviceConnected != null) {
											mLeDeviceListAdapter
													.add(deviceConnected);
										}
									}
								}// end connect

							}

						}

					}
				}
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult sr : results) {
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
			System.out.println("errorCode :" + errorCode);
		}
	};

	/**
	 * Exceptions are swallowed so that calls are harmless before the scanner exists, for example
	 * when initLolliBLE ran while Bluetooth was off and left mLEScanner null.
	 */
	protected void stopScan() {
		try {
			mLEScanner.stopScan(mScanCallback);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		scanLeDevice(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the user declines to enable Bluetooth, both loops are cancelled, the dialog is
		// dismissed and the activity finishes.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
			System.out.println("go 1");

			if (scnHandler != null && runScanRunnable != null) {
				scnHandler.removeCallbacksAndMessages(null);
			}

			if (mHandler != null && stopScanRunnable != null) {
				mHandler.removeCallbacksAndMessages(null);
			}

			if (progressD != null && progressD.isShowing()) {
				progressD.dismiss();
				progressD = null;
			}
			PairNewActivity.this.finish();
		} else if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
			System.out.println("go 2");

			if (connectedAddress != null) {
				if (mBtAdapter != null) {
					BluetoothDevice deviceConnected = mBtAdapter
							.getRemoteDevice(connectedAddress);
					if (deviceConnected != null) {
						mLeDeviceListAdapter.add(deviceConnected);
					}
				}
			}
			// The loop started before Bluetooth was on stops, so only the new one scans.
			if (scnHandler != null && runScanRunnable != null) {
				scnHandler.removeCallbacksAndMessages(null);
			}
			// The loop restarts with fresh handlers and runs its first scan immediately rather
			// than after 300 ms.
			mHandler = new Handler();
			scnHandler = new Handler();
			runScanRunnable = new Runnable() {
				public void run() {
					scanLeDevice(true);
					scnHandler.postDelayed(this, SCAN_PERIOD_3);
				}
			};
			scnHandler.post(runScanRunnable);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * getBluetoothLeScanner returns null while Bluetooth is off. startScan calls this method again
	 * after a failure, and the null check lets a later call pick the scanner up. The empty filter
	 * list passes every advertiser through to the callback.
	 */
	public void initLolliBLE() {
		if (mBtAdapter == null) {
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (mLEScanner == null) {
			mLEScanner = mBtAdapter.getBluetoothLeScanner();
		}
		settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
		filters = new ArrayList<ScanFilter>();
	}

	@Override
	protected void onStop() {
		if (!mScanning && scnHandler != null && runScanRunnable != null) {
			scnHandler.removeCallbacks(runScanRunnable);
			scnHandler.removeCallbacksAndMessages(null);
		}
		if (scnHandler != null && runScanRunnable != null) {
			scnHandler.removeCallbacksAndMessages(null);
		}
		if (mHandler != null && stopScanRunnable != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		stopScan();
		super.onStop();
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			System.out.println("action :");
			System.out.println(action);
			intent.getIntExtra("android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);
			// Only the disconnect action changes state: the service is marked disconnected, the
			// known address is forgotten, and the grid gets a fresh empty adapter.
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				System.out.print("connected");
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				System.out.print("disconnect");
				if (mBluetoothLeService != null) {
					mBluetoothLeService
							.setState(BluetoothProfile.STATE_DISCONNECTED);
				}
				connectedAddress = null;
				mLeDeviceListAdapter.clear();
				mLeDeviceListAdapter.notifyDataSetChanged();
				mLeDeviceListAdapter = new PairingAdapter(PairNewActivity.this,
						connectedAddress, mBluetoothLeService, resultUiString);
				gv.setAdapter(mLeDeviceListAdapter);

				if (connectedAddress != null) {
					if (mBtAdapter != null) {
						BluetoothDevice deviceConnected = mBtAdapter
								.getRemoteDevice(connectedAddress);
						if (deviceConnected != null) {
							mLeDeviceListAdapter.add(deviceConnected);
						}
					}
				}
			}
		}
	};

	/**
	 * Matches the two GATT actions that the receiver handles.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		return intentFilter;
	}

	@Override
	protected void onDestroy() {
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		if (mServiceConnection != null && mBluetoothLeService != null) {
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
		}
		if (receiverRegistered) {
			unregisterReceiver(mGattUpdateReceiver);
			receiverRegistered = false;
		}
		SystemUtils.cleanup();
		super.onDestroy();
	}

	/**
	 * With true, it posts a fresh stop runnable for 3200 ms later and then starts the scan. With
	 * false, it stops the scan, dismisses the dialog and lists the connected device if an address
	 * is known.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			stopScanRunnable = new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					System.out.println("scan stop first@@@ then run again");
					stopScan();

					// If not found
					if (!checkedDevice && mLeDeviceListAdapter != null) {
						mLeDeviceListAdapter.clear();
						mLeDeviceListAdapter.notifyDataSetChanged();
						gv.setAdapter(mLeDeviceListAdapter);
						if (connectedAddress != null) {
							if (mBtAdapter != null) {
								BluetoothDevice deviceConnected = mBtAdapter
										.getRemoteDevice(connectedAddress);
								if (deviceConnected != null) {
									mLeDeviceListAdapter.add(deviceConnected);
								}
							}
						}
					}
				}
			};
			if (mHandler == null) {
				mHandler = new Handler();
			}
			mHandler.postDelayed(stopScanRunnable, SCAN_PERIOD_3);
			mScanning = true;
			startScan();
		} else {
			stopScan();

			System.out.println("scan disable");
			mScanning = false;
			if (connectedAddress != null) {
				if (mBtAdapter != null) {
					BluetoothDevice deviceConnected = mBtAdapter
							.getRemoteDevice(connectedAddress);
					if (deviceConnected != null) {
						if (progressD != null && progressD.isShowing()) {
							progressD.dismiss();
							progressD = null;
						}
						if (mLeDeviceListAdapter != null) {
							mLeDeviceListAdapter.add(deviceConnected);
						}
					}
				}
			}
		}
	}

	/**
	 * A failed start, for example because the scanner is null, re-runs initLolliBLE so a later
	 * start can succeed.
	 */
	private void startScan() {
		try {
			System.out.println("5.0 start scan");
			mLEScanner.startScan(filters, settings, mScanCallback);
		} catch (Exception ex) {
			System.out.println("asasa start scan ");
			ex.printStackTrace();
			initLolliBLE();
		}
	}

	/**
	 * Converts the hex string to bytes and compares them with Arrays.equals, so the result is true
	 * only when the lengths and every byte match.
	 */
	public boolean checkEqualBytes(String serv, byte[] scan) {
		byte[] convertedByte = SystemUtils.hexStringToByteArray(serv);
		System.out.println("service : "+serv);
		// Prints the raw bytes as text for logging only; the printout does not affect the result.
		System.out.println(new String(scan, StandardCharsets.UTF_8));
		if (Arrays.equals(convertedByte, scan))
			return true;
		else
			return false;
	}

}
