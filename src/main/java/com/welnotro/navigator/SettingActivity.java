/*
 * Settings screen that keeps a Bluetooth LE link to a device open and lets the user switch the UI
 * language, read and change the device's return-to-home and geofence values, reboot it or
 * factory-reset it. onCreate binds BluetoothLeService and registers mGattUpdateReceiver.
 * Connection broadcasts then drive a chain: connect starts service discovery, discovered services
 * start a checksum poller, the characteristic-discovery actions select the command, read and write
 * characteristics, and the last one starts a version poller. Device notifications reach
 * onCharacteristicChanged, which turns framed binary replies into edit dialogs and passes any
 * other payload as text to UpdateTextRunnable for version, reset and acknowledgement handling.
 * Handlers share the one progress dialog, two Timers with their tasks, and flags that a request
 * sets before sending so its reply is routed.
 */
package com.welnotro.navigator;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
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
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welnotro.navigator.adapter.ReadExcel;
import com.welnotro.navigator.adapter.SettingAdapter;
import com.welnotro.navigator.backend.BluetoothLeService;
import com.welnotro.navigator.backend.DatabaseManager;
import com.welnotro.navigator.backend.FontCache;
import com.welnotro.navigator.backend.NovaxCheckSumTimerTask;
import com.welnotro.navigator.backend.NovaxDialog;
import com.welnotro.navigator.backend.NovaxGetVTimerTask;
import com.welnotro.navigator.backend.PlayMusicIntentService;
import com.welnotro.navigator.model.NovaxDevice;
import com.welnotro.navigator.model.SettingModel;
import com.welnotro.navigator.util.SystemUtils;
import com.welnotro.navigator.util.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingActivity extends Activity {

    /**
     * Reconnect attempts since the last successful connection. A connect broadcast resets it to 0;
     * a disconnect with the value 3 opens the pairing screen instead of retrying. Every Cancel
     * button sets it to 3 before disconnecting, so the following disconnect skips the retries.
     */
    private int connectionCount;
    /**
     * Timer that runs the version poll task myTimerTaskY; it is replaced on characteristic
     * discovery and on resume, and cancelled once a version reply is parsed.
     */
    Timer timerVersion;
	private ListView journalListView;
	private SettingAdapter adapter;
    /**
     * Rows of the settings list. The click handler branches on fixed positions, so the order of
     * the add calls in onCreate must match it.
     */
    private ArrayList<SettingModel> smList = new ArrayList<SettingModel>();
    /**
     * Localized UI strings read by index; every dialog, toast and list label below picks its text
     * by a fixed index into this list.
     */
    private ArrayList<String> resultUiString;
	private SharedPreferences pref;
	/**
	 * The one progress dialog shared by all handlers. Each place that shows a new one dismisses
	 * and clears the current one first, and replies from the device dismiss it.
	 */
	private ProgressDialog progressD;

	private String mName, mDeviceName;
	private String mDeviceAddress;
	/**
	 * Replaced by a new empty list before each return-to-home or geofence request.
	 */
	private List<byte[]> byteList;
	/**
	 * Set to 10 before each return-to-home or geofence request.
	 */
	private int packetLength = 0;
	/**
	 * Set just before a geofence request so its binary reply opens the geofence dialog; cleared
	 * when that reply is handled.
	 */
	private boolean isSetGeo = false;
	/**
	 * Set just before a return-to-home request so its binary reply opens the return-to-home
	 * dialog; cleared when that reply is handled.
	 */
	private boolean isSetRTH = false;
	private float[] resultSetF;
	NovaxGetVTimerTask myTimerTaskY;
	/**
	 * "RTH" or "Geo"; picks which success toast is shown when the device sends its text
	 * acknowledgement.
	 */
	private String paramType;
	/**
	 * While true, text from the device is checked for the reset progress message instead of a
	 * version string. Set before reboot or factory reset and cleared when the characteristics are
	 * found again after reconnecting.
	 */
	private boolean isReset;
	/**
	 * Dismissed and cleared whenever a connect broadcast arrives.
	 */
	private AlertDialog pairingD;
	/**
	 * Timer that runs the checksum task myCheckTimerT, created when GATT services are discovered.
	 */
	Timer timerCheck;
	NovaxCheckSumTimerTask myCheckTimerT;

	private BluetoothLeService mBluetoothLeService;

	/**
	 * Receives the service instance once bindService completes. The callback object is registered
	 * only when initialize() returns true, so without it displayGATTServices is never delivered
	 * here.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
			mBluetoothLeService = binder.getService();
			if (mBluetoothLeService.initialize()) {
				mBluetoothLeService.setBLEServiceCb(mDCServiceCb);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared so the null checks in the cancel handlers and the reconnect path skip calls
			// on a service that is gone.
			mBluetoothLeService = null;
		}
	};


	/**
	 * Dispatches on the action string; each action here must also be added in
	 * makeGattUpdateIntentFilter or it is never delivered. The status extra defaults to
	 * GATT_SUCCESS when a broadcast carries none.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			System.out.println("action :");
			System.out.println(action);
			final int status = intent.getIntExtra(
					"android.ble.common.EXTRA_STATUS",
					BluetoothGatt.GATT_SUCCESS);
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				System.out.print("connected");
				// A fresh connection restarts the retry count, so a later drop gets its full set
				// of reconnect attempts.
				connectionCount = 0;
				if(pairingD != null && pairingD.isShowing()){
					pairingD.dismiss();
					pairingD = null;
				}
				if (progressD != null && progressD.isShowing()) {
	                progressD.dismiss();
	                progressD = null;
	            }
				// Service discovery starts here; its outcome comes back as the services-discovered
				// action handled further down.
				BluetoothLeService.getBtGatt().discoverServices();
				progressD = new ProgressDialog(SettingActivity.this,
                        android.R.style.Theme_Holo_Dialog_NoActionBar);
                progressD.setMessage(resultUiString.get(19));
                progressD.setTitle(R.string.app_name);
                progressD.setCancelable(false);
                progressD.setButton(ProgressDialog.BUTTON_NEGATIVE,
						resultUiString.get(23),
						 new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
			                        progressD.dismiss();
			                        // Setting the count to 3 before disconnecting makes the
			                        // disconnect broadcast open the pairing screen rather than
			                        // reconnect.
			                        connectionCount = 3;
									if(myCheckTimerT != null){
										myCheckTimerT.cancel();
										myCheckTimerT = null;
									}
									if(myTimerTaskY != null){
										myTimerTaskY.cancel();
										myTimerTaskY = null;
									}
									if(timerVersion != null){
										timerVersion.cancel();
										timerVersion.purge();
										timerVersion = null;
									}
									if(timerCheck != null){
										timerCheck.cancel();
										timerCheck.purge();
										timerCheck = null;
									}
									if (mBluetoothLeService != null) {
										mBluetoothLeService.disconnect();
									}
			                    }
			                });
				progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressD.show();

			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				System.out.print("disconnectX \n");
				if (mBluetoothLeService != null) {
					// Marking the state disconnected makes the list rows for device actions show
					// the pairing dialog instead of sending commands.
					mBluetoothLeService.setState(BluetoothProfile.STATE_DISCONNECTED);
				}

				final Intent soundIntent = new Intent(SettingActivity.this, PlayMusicIntentService.class);
				startService(soundIntent);

				// All pollers stop on disconnect; new ones are started only by later discovery
				// events or onResume.
				if(myCheckTimerT != null){
					myCheckTimerT.cancel();
					myCheckTimerT = null;
				}
				if(myTimerTaskY != null){
					myTimerTaskY.cancel();
					myTimerTaskY = null;
				}
				if(timerVersion != null){
					timerVersion.cancel();
					timerVersion.purge();
					timerVersion = null;
				}
				if(timerCheck != null){
					timerCheck.cancel();
					timerCheck.purge();
					timerCheck = null;
				}
				// Trace from a count of 0: the first three disconnects raise it to 1, 2 and 3 and
				// each calls connect again; the fourth sees 3 and opens the pairing screen. Any
				// successful connect in between resets the count.
				if (connectionCount == 3) {
					if (progressD != null && progressD.isShowing()) {
						progressD.dismiss();
						progressD = null;
					}
					connectionCount = 0;
					Intent pairIntent = new Intent();
					// The pairing activity class is picked by Utils.hasRevisedLolliPop();
					// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance of it.
					pairIntent.setClass(SettingActivity.this, Utils.hasRevisedLolliPop() ? PairNewActivity.class : PairOldActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(pairIntent);
				} else {
					// The connection is retried while the service is bound.
					connectionCount++;
					if (mBluetoothLeService != null)
						mBluetoothLeService.connect(mDeviceAddress);
				}

			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// A null list shows a short toast; a non-null one restarts the checksum poller.
				displayGattServices(mBluetoothLeService
						.getSupportedGattServices());
			} else if ("android.ble.common.ACTION_DATA_NOTIFY".equals(action)) {

				System.out.print("get data ");
				byte[] value = intent
						.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				String uuid = intent
						.getStringExtra("android.ble.common.EXTRA_UUID");
				boolean status_B = intent.getBooleanExtra(
						"android.ble.common.EXTRA_FLOAT", false);
				// status_B is only logged; the payload and UUID go on to onCharacteristicChanged.
				System.out.println("status B : " + status_B);

				onCharacteristicChanged(uuid, value);
			} else if ("android.ble.common.ACTION_DATA_WRITE".equals(action)) {
				System.out.print("write");
				String uuid = intent
						.getStringExtra("android.ble.common.EXTRA_UUID");
				onCharacteristicWrite(uuid, status);
			} else if ("android.ble.common.ACTION_DATA_READ".equals(action)) {
				String uuid = intent
						.getStringExtra("android.ble.common.EXTRA_UUID");
				byte[] value = intent
						.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				// The read handler only logs; uuid, value and status are not used there.
				onCharacteristicsRead(uuid, value, status);
			} else if ("com.example.bluetooth.le.ACTION_GATT_CMDC_DISCOVERED"
					.equals(action)) {
				System.out.println("cmd char set");
				// The command characteristic is ready, so the read characteristic is selected and
				// the link is marked connected, which lets the list rows send commands.
				mBluetoothLeService.setReadChar();
				mBluetoothLeService.setState(BluetoothProfile.STATE_CONNECTED);

			} else if ("com.example.bluetooth.le.ACTION_GATT_RXC_DISCOVERED"
					.equals(action)) {
				System.out.println("read char set");
				try {
					// Blocks the receiving thread for 800 ms before the write characteristic is
					// selected.
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mBluetoothLeService.setWriteChar();
			} else if ("com.example.bluetooth.le.ACTION_GATT_TXC_DISCOVERED"
					.equals(action)) {
				System.out.print("w xxx");
				// The link is set up again, so text from the device is read as a version reply
				// rather than reset progress.
				isReset = false;

				if(myCheckTimerT != null){
					myCheckTimerT.cancel();
					myCheckTimerT = null;
				}
				if(timerCheck != null){
					timerCheck.cancel();
					timerCheck.purge();
					timerCheck = null;
				}
				if(timerVersion != null){
					timerVersion.cancel();
					timerVersion.purge();
					timerVersion = null;
				}
				if(myTimerTaskY != null){
					myTimerTaskY.cancel();
					myTimerTaskY = null;
				}
                timerVersion = new Timer();
				myTimerTaskY = new NovaxGetVTimerTask(SettingActivity.this, mBluetoothLeService, timerVersion, new Handler());
				// First version request after 5500 ms, then every 2500 ms until a version reply in
				// UpdateTextRunnable cancels the task and timer.
				timerVersion.schedule(myTimerTaskY, 5500, 2500);
			}
		}
	};

	/**
	 * Passed to the service in onServiceConnected once initialize() succeeds.
	 */
	private DCServiceCb mDCServiceCb = new DCServiceCb();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
	    setContentView(R.layout.list_gen);

    	// Address of the device to control; used to reconnect, to re-select the command
    	// characteristic and as the database key in writeToDB.
    	mDeviceAddress = getIntent().getStringExtra("DEVICE_ADDRESS");

	    Intent gattServiceIntent = new Intent(SettingActivity.this, BluetoothLeService.class);
		// Binding is asynchronous: mBluetoothLeService stays null until onServiceConnected runs,
		// which is after onCreate and usually after the first onResume.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}

		resultUiString = ReadExcel.getUIString(getApplicationContext());
		pref = getSharedPreferences("nav", MODE_PRIVATE);
		// 0 or 1, written by setLanguage; selects which label row each language entry shows.
		int language = pref.getInt("novax_lang", 0);
		ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);

        View mCustomView = mInflater.inflate(R.layout.custom_action_bar, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title_text);
        // The title typeface is taken from FontCache by asset path.
        final Typeface tf = FontCache.get("fonts/TitilliumText22L004.otf", this);
		mTitleTextView.setTypeface(tf, Typeface.BOLD);
		mTitleTextView.setTextColor(Color.parseColor("#ffbd2e"));
		mTitleTextView.setText(resultUiString.get(1));
        ImageButton imageButton = (ImageButton) mCustomView.findViewById(R.id.imageButton);
		 imageButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                String url = "http://www.vendor.example/About/Who-We-Are/";
	                // Opens the external page in a browser or other handler for ACTION_VIEW.
	                Intent i = new Intent(Intent.ACTION_VIEW);
	                i.setData(Uri.parse(url));
	                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(i);
	            }
	        });
		 ImageButton backButton = (ImageButton) mCustomView.findViewById(R.id.imageView1);
		 backButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	finish();
	            }
	        });
		 mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);

		journalListView = (ListView) findViewById(R.id.list_journal);
		adapter = new SettingAdapter(this, SettingActivity.this, smList);
		final String head = "head";
		final String tail = "tail";
		// Resulting positions: 0 header, 1 and 2 rows, 3 header, 4 English, 5 German, 6 header, 7
		// return-to-home, 8 geofence, 9 reboot, 10 factory reset. The click handler relies on 2,
		// 4, 5, 7, 8, 9 and 10.
		smList.add(new SettingModel(resultUiString.get(58), head, false, "OPTED"));
		smList.add(new SettingModel(resultUiString.get(28), tail, true, "OPTED"));
		smList.add(new SettingModel(resultUiString.get(29), tail, true, "OPTED"));
		smList.add(new SettingModel(resultUiString.get(29), head, true, "OPTED"));
		// For language 0 the English row shows label 26 from the English sheet and the German row
		// label 27 from the German sheet; for any other value the two label indices swap.
		if(language == 0){
			smList.add(new SettingModel(resultUiString.get(60), tail, false, ReadExcel.getLabel(SettingActivity.this, R.raw.navigator_en, 26)));
			smList.add(new SettingModel(resultUiString.get(61), tail, false, ReadExcel.getLabel(SettingActivity.this, R.raw.navigator_de, 27)));
		}else{
			smList.add(new SettingModel(resultUiString.get(60), tail, false, ReadExcel.getLabel(SettingActivity.this, R.raw.navigator_en, 27)));
			smList.add(new SettingModel(resultUiString.get(61), tail, false, ReadExcel.getLabel(SettingActivity.this, R.raw.navigator_de, 26)));
		}
		smList.add(new SettingModel(resultUiString.get(80), head, false, resultUiString.get(11)));
		smList.add(new SettingModel(resultUiString.get(52), tail, true, resultUiString.get(76)));
		smList.add(new SettingModel(resultUiString.get(53), tail, true, resultUiString.get(76)));
		smList.add(new SettingModel(resultUiString.get(30), tail,  true, resultUiString.get(76)));
		smList.add(new SettingModel(resultUiString.get(31), tail,  true, resultUiString.get(76)));
		journalListView.setAdapter(adapter);
		journalListView.setDivider(null);
		journalListView.setDividerHeight(0);
		journalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            	// pos indexes smList directly, so inserting or removing a row shifts every branch
            	// below.
            	SettingModel sm = smList.get(pos);
            	SystemUtils.takeLog(SettingActivity.this, "sm option = " + sm.getName());
            	if(pos == 2){
            		String url = "http://www.vendor.example/About/Who-We-Are/";
	                Intent i = new Intent(Intent.ACTION_VIEW);
	                i.setData(Uri.parse(url));
	                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                 startActivity(i);
            	}else if(pos == 4){
            		// Position 4 stores English and position 5 stores German; either way
            		// setLanguage restarts this screen.
            		setLanguage(false);
            	}else if(pos == 5){
            		setLanguage(true);
            	}else if(pos == 7){
					// When the link is down the pairing dialog is shown and no request is sent.
					if(mBluetoothLeService.getState() == BluetoothProfile.STATE_DISCONNECTED) {
						NovaxDialog.pairingDialog(resultUiString, SettingActivity.this, Utils.hasRevisedLolliPop() ? PairNewActivity.class : PairOldActivity.class, null).show();
					}else{
						if (progressD != null && progressD.isShowing()) {
							progressD.dismiss();
							progressD = null;
						}

						progressD = new ProgressDialog(SettingActivity.this,
								android.R.style.Theme_Holo_Dialog_NoActionBar);
						progressD.setMessage(resultUiString.get(76));
						progressD.setTitle(R.string.app_name);
						progressD.setCancelable(false);
						progressD.setButton(ProgressDialog.BUTTON_NEGATIVE,
								resultUiString.get(23),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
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
						progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						progressD.show();
						// request the current return-to-home settings
						paramType = "RTH";
						// Flags are set before getRTH so the binary reply, matched by its header
						// in onCharacteristicChanged, opens the return-to-home dialog, and so a
						// later acknowledgement shows the return-to-home toast.
						isSetRTH = true;
						isSetGeo = false;
						byteList = new ArrayList<byte[]>();
						packetLength = 10;
						mBluetoothLeService.getRTH();
					}
				}else if(pos == 8){
					if(mBluetoothLeService.getState() == BluetoothProfile.STATE_DISCONNECTED) {
						NovaxDialog.pairingDialog(resultUiString, SettingActivity.this, Utils.hasRevisedLolliPop() ? PairNewActivity.class : PairOldActivity.class, null).show();
					} else{
						if (progressD != null && progressD.isShowing()) {
							progressD.dismiss();
							progressD = null;
						}

						progressD = new ProgressDialog(SettingActivity.this,
								android.R.style.Theme_Holo_Dialog_NoActionBar);
						progressD.setMessage(resultUiString.get(76));
						progressD.setTitle(R.string.app_name);
						progressD.setCancelable(false);
						progressD.setButton(ProgressDialog.BUTTON_NEGATIVE,
								resultUiString.get(23),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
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
						progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						progressD.show();
						// Same routing as the return-to-home branch, but for the geofence reply
						// and toast.
						paramType = "Geo";
						isSetRTH = false;
						isSetGeo = true;
						byteList = new ArrayList<byte[]>();
						packetLength = 10;
						mBluetoothLeService.getGeo();
					}
				}else if(pos == 9){
					if(mBluetoothLeService.getState() != BluetoothProfile.STATE_DISCONNECTED){
						// isReset must be set before reboot so the reset progress text is not
						// taken as a version reply.
						isReset = true;
						reboot();
					}else{
						NovaxDialog.pairingDialog(resultUiString, SettingActivity.this, Utils.hasRevisedLolliPop() ? PairNewActivity.class : PairOldActivity.class, null).show();
					}

				}else if(pos == 10){
					if(mBluetoothLeService.getState() != BluetoothProfile.STATE_DISCONNECTED){
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this,
								android.R.style.Theme_Holo_Dialog_NoActionBar);
						builder.setTitle(getResources().getString(
								R.string.app_name))
								.setMessage(resultUiString.get(31) + " ?")
								.setCancelable(false)
								.setNegativeButton(resultUiString.get(23),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
																int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(resultUiString.get(24),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
																int id) {
												// isReset is set before the command, so the device's
												// text replies are read as reset progress rather
												// than as a version reply.
												isReset = true;
												createProgressing();
												mBluetoothLeService.factoryReset();
											}
										});
						AlertDialog alertDialog = builder.create();
						alertDialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(Color.TRANSPARENT));
						alertDialog.show();
					}else{
						NovaxDialog.pairingDialog(resultUiString, SettingActivity.this, Utils.hasRevisedLolliPop() ? PairNewActivity.class : PairOldActivity.class, null).show();
					}
				}
            }
        });
	}

	public void reboot(){
		// Shows the cancellable progress dialog, sends the reset command, and 7200 ms later
		// selects the command characteristic again for mDeviceAddress. UpdateTextRunnable calls
		// this again each time the reset progress text arrives while isReset is true, so each such
		// message sends another reset and schedules another re-selection.
		createProgressing();
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mBluetoothLeService.setCmdChar(mDeviceAddress);
			}
		}, 7200);

		mBluetoothLeService.reset();
	}

	private void createProgressing(){
		// Replaces any showing dialog with one that has a Cancel button; Cancel stops all four
		// timer objects, sets the retry count to 3 and disconnects, so the next disconnect goes to
		// pairing.
		if(progressD != null && progressD.isShowing()){
			progressD.dismiss();
			progressD = null;
        }

		progressD = new ProgressDialog(SettingActivity.this,
                android.R.style.Theme_Holo_Dialog_NoActionBar);
        progressD.setMessage(resultUiString.get(19));
        progressD.setTitle(R.string.app_name);
        progressD.setCancelable(false);
        progressD.setButton(ProgressDialog.BUTTON_NEGATIVE,
				resultUiString.get(23),
				 new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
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
		progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressD.show();
	}

	public void setLanguage(boolean isGerman){
		// Stores 1 for German and 0 for English under novax_lang in the "nav" preferences. The
		// relaunch of this same class with FLAG_ACTIVITY_CLEAR_TOP replaces the current instance,
		// so onCreate runs again and rebuilds the list with the swapped labels; the device address
		// is passed on so the new instance can reconnect.
		int n = isGerman == true ? 1 : 0;
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("novax_lang", n);
		editor.commit();
		editor.apply();
		startActivity(new Intent().setClass(this, SettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("DEVICE_ADDRESS",mDeviceAddress));
	}

	public void justifyListViewHeightBasedOnChildren (ListView listView) {

	    ListAdapter adapter = listView.getAdapter();

	    if (adapter == null) {
	        return;
	    }
	    ViewGroup vg = listView;
	    int totalHeight = 0;
	    for (int i = 0; i < adapter.getCount(); i++) {
	        View listItem = adapter.getView(i, null, vg);
	        // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
	        // natural height.
	        listItem.measure(0, 0);
	        totalHeight += listItem.getMeasuredHeight();
	    }

	    ViewGroup.LayoutParams par = listView.getLayoutParams();
	    par.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
	    listView.setLayoutParams(par);
	    listView.requestLayout();
	    listView.setFocusable(false);
	    listView.setFocusableInTouchMode(false);
	}

	private void onCharacteristicChanged(String uuid, byte[] characteristic) {

		System.out.println("notify normal");
		for (int i = 0; i < characteristic.length; i++) {

			System.out.println(" received byte " + " [" + String.valueOf(i)
					+ "] : " + characteristic[i]);

		}

		if (characteristic[0] == 0x26 && characteristic[1] == 0x24 && characteristic[2] == 0x48) {

			if (characteristic[3] == 0x05) {

				if (progressD != null) {
					progressD.dismiss();
					progressD = null;
				}

				// Byte 3 is the payload length, so bytes 4 to 8 are copied; byte 8 also gives the
				// second picker value directly.
				int dataLength = characteristic[3];
				int fInt2 = characteristic[8];
				System.out.println("dataLength paramType: "+paramType);
				byte[] data = new byte[dataLength];
				System.arraycopy(characteristic, 4, data, 0, dataLength);

				resultSetF = new float[1];
				if (isSetRTH) {
					// The five payload bytes give one little-endian float from bytes 4 to 7; the
					// fifth byte is left over by byte2Float. Example: a float of 3000.0 gives fInt
					// 30.
					resultSetF = byte2Float(data, true);

					int fInt = 0;
					for (float i : resultSetF) {
						System.out.println("float : " + i);
						displayData("RTH : " + String.valueOf(i));
						fInt = (int) (i / 100);
					}

					paramType = "RTH";
					isSetRTH = false;

					LayoutInflater factory = LayoutInflater.from(SettingActivity.this);
					final View textEntryView = factory.inflate(R.layout.rth_dialog,
							null);
					TextView tv1 = (TextView) textEntryView.findViewById(R.id.textView1a);
					tv1.setText(resultUiString.get(74));
					final NumberPicker np = (NumberPicker) textEntryView
							.findViewById(R.id.numberPicker1);
					np.setMaxValue(100);
					np.setMinValue(1);
					// The first picker shows the float divided by 100 in the range 1 to 100; the
					// second picker's 0 to 2 index comes from byte 8.
					np.setValue(fInt);
					np.setWrapSelectorWheel(true);
					TextView tv11 = (TextView) textEntryView.findViewById(R.id.textView1);
					tv11.setText(resultUiString.get(66));
					final NumberPicker np1 = (NumberPicker) textEntryView
							.findViewById(R.id.numberPicker2);
					np1.setMaxValue(2);
					np1.setMinValue(0);
					np1.setValue(fInt2);
					// Three labels replace the numbers 0, 1 and 2 of the second picker.
					np1.setDisplayedValues(new String[] {resultUiString.get(67), resultUiString.get(68), resultUiString.get(69)});
					np1.setWrapSelectorWheel(false);
					setNumberPickerTextColor(np, Color.WHITE);
					setNumberPickerTextColor(np1, Color.WHITE);
					AlertDialog.Builder alert = new AlertDialog.Builder(SettingActivity.this, android.R.style.Theme_Holo_Dialog);
					alert.setTitle(resultUiString.get(52))
							.setView(textEntryView)
							.setPositiveButton(
									resultUiString.get(45).toUpperCase(),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
	                                        // A cancellable progress dialog covers the write; it
	                                        // is dismissed when the acknowledgement text arrives.
	                                        progressD = new ProgressDialog(
	                                                SettingActivity.this,
	                                                android.R.style.Theme_Holo_Dialog_NoActionBar);
	                                        progressD
	                                                .setMessage(resultUiString
	                                                        .get(17));
	                                        progressD
	                                                .setTitle(R.string.app_name);
	                                        progressD.setCancelable(true);
	                                        progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	                                        progressD.show();
											// send the new values to the device
	                                        mBluetoothLeService.setRTH(
	                                                np.getValue(), np1.getValue());
										}
									})
							.setNegativeButton(
									resultUiString.get(23),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									});
					Dialog dialog = alert.create();
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.show();
				}
			}
		} else if (characteristic[0] == 0x26 && characteristic[1] == 0x24 && characteristic[2] == 0x4E) {

			if (characteristic[3] == 0x06) {

				if (progressD != null) {
					progressD.dismiss();
					progressD = null;
				}

				// Byte 3 is 6, so payload bytes 4 to 9 are copied; the values below are read
				// straight from the frame instead.
				int dataLength = characteristic[3];
				byte[] data = new byte[dataLength];
				System.arraycopy(characteristic, 4, data, 0, dataLength);

				paramType = "Geo";
				if (isSetGeo) {
					isSetGeo = false;
					// Bytes 5 and 6 give the first value and bytes 7 and 8 the second, each as an
					// unsigned little-endian 16-bit number; bits 0 and 1 of byte 4 give the two
					// toggles.
					int bitH = bitsToInt(characteristic, 5);
					int bitD = bitsToInt(characteristic, 7);
					boolean toggle1 = isBitSet(characteristic[4], 0);
					boolean toggle2 = isBitSet(characteristic[4], 1);

					LayoutInflater factory = LayoutInflater.from(SettingActivity.this);
					final View textEntryView = factory.inflate(R.layout.text_entry, null);
					final ToggleButton toggleButton1 = (ToggleButton) textEntryView.findViewById(R.id.toggleButton1);
					final ToggleButton toggleButton2 = (ToggleButton) textEntryView.findViewById(R.id.toggleButton2);
					TextView tv1 = (TextView) textEntryView.findViewById(R.id.textView1);
					TextView tv2 = (TextView) textEntryView.findViewById(R.id.textView2);
					TextView tv4 = (TextView) textEntryView.findViewById(R.id.textView4);
					TextView tv5 = (TextView) textEntryView.findViewById(R.id.textView5);
					tv1.setText(resultUiString.get(71));
					tv2.setText(resultUiString.get(72));
					tv4.setText(resultUiString.get(74));
					tv5.setText(resultUiString.get(75));
					toggleButton1.setChecked(toggle1);
					toggleButton2.setChecked(toggle2);

					final NumberPicker numberPicker1 = (NumberPicker) textEntryView.findViewById(R.id.numberPicker1);
					final NumberPicker numberPicker2 = (NumberPicker) textEntryView.findViewById(R.id.numberPicker2);
					// The first picker spans 6 to 40 and the second 0 to 300; both start at the
					// values from the frame.
					numberPicker1.setMinValue(6);
					numberPicker1.setMaxValue(40);
					numberPicker1.setValue(bitH);
					numberPicker1.setWrapSelectorWheel(true);
					numberPicker2.setMinValue(0);
					numberPicker2.setMaxValue(300);
					numberPicker2.setValue(bitD);
					numberPicker2.setWrapSelectorWheel(true);
					setNumberPickerTextColor(numberPicker1, Color.WHITE);
					setNumberPickerTextColor(numberPicker2, Color.WHITE);
					AlertDialog.Builder alert = new AlertDialog.Builder(SettingActivity.this, android.R.style.Theme_Holo_Dialog);
					alert.setTitle(resultUiString.get(53))
							.setView(textEntryView)
							.setPositiveButton(
									resultUiString.get(45).toUpperCase(),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											boolean isGeo = toggleButton1.isChecked();
											boolean isPs = toggleButton2.isChecked();
											// isSet is passed as false on every geofence write
											// from this dialog.
											boolean isSet = false;

											final int[] input = {numberPicker1.getValue(), numberPicker2.getValue()};

											progressD = new ProgressDialog(
													SettingActivity.this,
													android.R.style.Theme_Holo_Dialog_NoActionBar);
											progressD
													.setMessage(resultUiString
															.get(17));
											progressD
													.setTitle(R.string.app_name);
											progressD.setCancelable(true);
											progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
											progressD.show();
											// send the new values to the device
											mBluetoothLeService.setGeofence(isGeo, isPs, isSet, input);
										}
									})
							.setNegativeButton(
									resultUiString.get(23),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									});
					Dialog dialog = alert.create();
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.show();
				}
			}

		} else {
			String strValue;
			try {
				// Non-frame payloads are decoded as UTF-8 and handed to displayData, which routes
				// them through UpdateTextRunnable on the UI thread.
				strValue = characteristic == null ? "No bytes , connection problem"
						: new String(characteristic, "UTF-8");
				displayData(strValue);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}


	public int bitsToInt(byte[] bytes, int i){
		// Adding 256 to a negative byte gives its unsigned value, e.g. -1 becomes 255.
		int int1 = bytes[i+1] >= 0 ? bytes[i+1] : bytes[i+1] + 256; // to unsigned
		int int2 = bytes[i] >= 0 ? bytes[i] : bytes[i] + 256; // to unsigned

		// little-endian: bytes[i] is the low byte
		int value = int2 | (int1 << 8);

		return value;
	}

	public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color)
	{
		final int count = numberPicker.getChildCount();
		for(int i = 0; i < count; i++){
			View child = numberPicker.getChildAt(i);
			if(child instanceof EditText){
				try{
					Field selectorWheelPaintField = numberPicker.getClass()
							.getDeclaredField("mSelectorWheelPaint");
					selectorWheelPaintField.setAccessible(true);
					((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
					((EditText)child).setTextColor(color);
					numberPicker.invalidate();
					return true;
				}
				catch(NoSuchFieldException e){
				}
				catch(IllegalAccessException e){
				}
				catch(IllegalArgumentException e){
				}
			}
		}
		return false;
	}


	public boolean isBitSet(byte b, int bit) {
		// Tests one bit counted from 0 at the least significant end; e.g. b = 0b10 with bit 1
		// gives true, with bit 0 gives false.
		return (b & (1 << bit)) != 0;
	}

	private void onCharacteristicsRead(String uuid, byte[] data, int status) {
		System.out.println("read byte");
	}

	private void onCharacteristicWrite(String uuid, int status) {

	}

	private void displayGattServices(List<BluetoothGattService> gattServices) {
		// A null list only shows a toast. Otherwise any running checksum task and timer are
		// cancelled and replaced, so at most one checksum poller runs: first run after 2000 ms,
		// then every 1000 ms.
		if (gattServices == null)
			Toast.makeText(SettingActivity.this, "not found ",
					Toast.LENGTH_SHORT).show();
		else {
			if(myCheckTimerT != null){
				myCheckTimerT.cancel();
				myCheckTimerT = null;
			}
			if(timerCheck != null){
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

	final public static float[] byte2Float(byte[] inData,
			boolean byteSwap) {
		int length = inData.length / 4;
		float[] outData = new float[length];

		if (byteSwap == false) {
			// big-endian input
			for (int i = 0; i < length; i++) {
				int j = i * 4;
				int accum = ((inData[j] & 0xff) << 24)
						+ ((inData[j + 1] & 0xff) << 16)
						+ ((inData[j + 2] & 0xff) << 8)
						+ ((inData[j + 3] & 0xff) << 0);
				outData[i] = Float.intBitsToFloat(accum);
			}
		} else {
			// little-endian input
			for (int i = 0; i < length; i++) {
				int j = i * 4;
				int accum = ((inData[j + 3] & 0xff) << 24)
						+ ((inData[j + 2] & 0xff) << 16)
						+ ((inData[j + 1] & 0xff) << 8)
						+ ((inData[j] & 0xff) << 0);
				outData[i] = Float.intBitsToFloat(accum);
			}
		}

		return outData;
	}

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
	 * Interprets one text message from the device. With isReset set it only looks for the reset
	 * progress text; otherwise it checks for a version reply, a link-off notice or a write
	 * acknowledgement, in that order.
	 */
	private class UpdateTextRunnable implements Runnable {
		private StringBuilder sb = new StringBuilder();

		public void addLine(String line) {
			sb.append(line);

		}

		public void run() {

			final String message = sb.toString();

			System.out.println("message :" + message);
			System.out.println("iSReset :" + isReset);

			if(isReset == true)
			{
				if (message.contains("Set Copter")) {
					reboot();
				}
			}else{
				// Matches a leading V, two digits, any character, then the rest with at least one
				// whitespace character further on; e.g. "V01.16 " matches. Text containing "V01."
				// is accepted too even without whitespace.
				String pattern = "^(V)(\\d{2})(.)(.*)(?=.*[\\s])";

				// Create a Pattern object
				Pattern r = Pattern.compile(pattern);

				// Now create matcher object.
				Matcher matcher = r.matcher(message);

				System.out.println("V message :" + message);

				if ((matcher.find()) || (message.contains("V01."))) {

					// A version reply ends the checksum and version polling.
					if(myCheckTimerT != null){
						myCheckTimerT.cancel();
						myCheckTimerT = null;
					}
					if(myTimerTaskY != null){
						myTimerTaskY.cancel();
						myTimerTaskY = null;
					}
					if(timerVersion != null){
						timerVersion.cancel();
						timerVersion.purge();
						timerVersion = null;
					}
					if(timerCheck != null){
						timerCheck.cancel();
						timerCheck.purge();
						timerCheck = null;
					}

					final Intent intent = new Intent(SettingActivity.this, PlayMusicIntentService.class); startService(intent);
					// Defaults to "1.0"; the first substring found wins, e.g. "V01.16 " yields
					// "1.16". The result goes to the "novax" preferences, a different file from
					// "nav".
					String fVerS = "1.0";


					if (message.contains("0.96")) {
						fVerS = "0.96";
					} else if (message.contains("1.09")) {
						fVerS = "1.09";
					}else if (message.contains("1.16")) {
						fVerS = "1.16";
					}

					SharedPreferences.Editor editor = getSharedPreferences(
							"novax", Context.MODE_PRIVATE).edit();
					editor.putString("fVersion", fVerS);
					editor.commit();
					editor.apply();

					try {
						PackageInfo pInfo = getPackageManager().getPackageInfo(
								getPackageName(), 0);
						String version = pInfo.versionName;
						Double.parseDouble(version);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					// Falls back to the address held by BluetoothLeService when none came with the
					// intent.
					mDeviceAddress = mDeviceAddress == null ? BluetoothLeService
							.mBluetoothDeviceAddress : mDeviceAddress;

					writeToDB();

					System.out.println("version mDeviceName : " + mDeviceName);

				} else { if (message.contains("enable off")) {

						mBluetoothLeService.connect(mDeviceAddress);
						if(progressD != null && progressD.isShowing())
						{
							progressD.dismiss();
							progressD = null;
						}

					if(myCheckTimerT != null){
						myCheckTimerT.cancel();
						myCheckTimerT = null;
					}
					if(myTimerTaskY != null){
						myTimerTaskY.cancel();
						myTimerTaskY = null;
					}
					if(timerVersion != null){
						timerVersion.cancel();
						timerVersion.purge();
						timerVersion = null;
					}
					if(timerCheck != null){
						timerCheck.cancel();
						timerCheck.purge();
						timerCheck = null;
					}

					progressD = new ProgressDialog(SettingActivity.this,
                            android.R.style.Theme_Holo_Dialog_NoActionBar);
                    progressD.setMessage(resultUiString.get(19));
                    progressD.setTitle(R.string.app_name);
                    progressD.setCancelable(false);
                    progressD.setButton(ProgressDialog.BUTTON_NEGATIVE,
							resultUiString.get(23),
							 new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int which) {
				                        progressD.dismiss();
				                        connectionCount = 3;
										if(myCheckTimerT != null){
											myCheckTimerT.cancel();
											myCheckTimerT = null;
										}
										if(myTimerTaskY != null){
											myTimerTaskY.cancel();
											myTimerTaskY = null;
										}
										if(timerVersion != null){
											timerVersion.cancel();
											timerVersion.purge();
											timerVersion = null;
										}
										if(timerCheck != null){
											timerCheck.cancel();
											timerCheck.purge();
											timerCheck = null;
										}
										if (mBluetoothLeService != null) {
											mBluetoothLeService.disconnect();
										}
				                    }
				                });
                    progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					progressD.show();
					}
						else if (message.contains("&$c")) {

							if(progressD != null){
								progressD.dismiss();
								progressD = null;
							}

							if("Geo".equals(paramType)){
								// geofence update succeeded
								Toast toastG = Toast.makeText(SettingActivity.this, resultUiString.get(77), Toast.LENGTH_SHORT);
								toastG.show();

							} else if("RTH".equals(paramType)){
								// return-to-home update succeeded
								Toast toastR = Toast.makeText(SettingActivity.this, resultUiString.get(70), Toast.LENGTH_SHORT);
								toastR.show();
							}

					}
				}

			}

		}
	}


	public void writeToDB() {

		if (progressD != null && progressD.isShowing()) {
          progressD.dismiss();
          progressD = null;
      }

		if(myTimerTaskY != null){
			myTimerTaskY.cancel();
			myTimerTaskY = null;
		}
		if(timerVersion != null){
			timerVersion.cancel();
			timerVersion.purge();
			timerVersion = null;
		}

		NovaxDevice storedDevice = DatabaseManager.getInstance().getDevice(
				mDeviceAddress);
		if (storedDevice == null) {
			NovaxDevice insert = new NovaxDevice(mDeviceName, mDeviceAddress);

			DatabaseManager.getInstance().addDevice(insert);

		} else {
			storedDevice.getName();
		}

	}

	public static byte[] toByteArray(List<Byte> in) {
		// Unboxes each element in order; an empty list gives an empty array.
		final int n = in.size();
		byte ret[] = new byte[n];
		for (int i = 0; i < n; i++) {
			ret[i] = in.get(i);
		}
		return ret;
	}

	/**
	 * Callback given to the service. Only displayGATTServices does work: on the UI thread it
	 * selects the command characteristic for mDeviceAddress when the service is present. The other
	 * three post empty runnables.
	 */
	public class DCServiceCb implements
			BluetoothLeService.BLEServiceCallback {

		@Override
		public void displayRssi(int value) {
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

		@Override
		public void displayGATTServices() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mBluetoothLeService != null) {
						mBluetoothLeService.setCmdChar(mDeviceAddress);

					}
				}
			});
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// mDeviceName is given a default name here when unset; writeToDB stores it with a newly
		// added device.
		mDeviceName = mDeviceName == null ? "Novax350" : mDeviceName;

		// The block only acts when the service is already bound and connected, e.g. when returning
		// to this screen; on first launch mBluetoothLeService is usually still null.
		if (mBluetoothLeService != null) {
			if (mBluetoothLeService.bound) {

				if (mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED) {

					if (progressD != null && progressD.isShowing()) {
						progressD.dismiss();
						progressD = null;
					}

					progressD = new ProgressDialog(SettingActivity.this,
							android.R.style.Theme_Holo_Dialog_NoActionBar);
					progressD.setMessage(resultUiString.get(19));
					progressD.setTitle(R.string.app_name);
					progressD.setCancelable(false);
					progressD.setButton(ProgressDialog.BUTTON_NEGATIVE,
							resultUiString.get(23),
							 new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int which) {
				                        connectionCount = 3;

										if(progressD != null && progressD.isShowing()){
											progressD.dismiss();
											progressD = null;
										}

										if(myCheckTimerT != null){
											myCheckTimerT.cancel();
											myCheckTimerT = null;
										}
										if(myTimerTaskY != null){
											myTimerTaskY.cancel();
											myTimerTaskY = null;
										}
										if(timerVersion != null){
											timerVersion.cancel();
											timerVersion.purge();
											timerVersion = null;
										}
										if(timerCheck != null){
											timerCheck.cancel();
											timerCheck.purge();
											timerCheck = null;
										}
										if (mBluetoothLeService != null) {
											mBluetoothLeService.disconnect();
										}
				                    }
				                });
                    progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					progressD.show();

					// A version poller is started only when none exists, so resuming does not
					// stack a second timer; same 5500 ms delay and 2500 ms period as after
					// discovery.
					if(timerVersion == null){
						 timerVersion = new Timer();
						 if (mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED) {
							 myTimerTaskY = new NovaxGetVTimerTask(this, mBluetoothLeService, timerVersion, new Handler());
							 timerVersion.schedule(myTimerTaskY, 5500, 2500);
						 }
					}

				}

			}
		}

	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		// The nine actions handled by mGattUpdateReceiver; a string here and in onReceive must
		// match exactly.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("android.ble.common.ACTION_DATA_NOTIFY");
		intentFilter.addAction("android.ble.common.ACTION_DATA_WRITE");
		intentFilter.addAction("android.ble.common.ACTION_DATA_READ");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CMDC_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_RXC_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_TXC_DISCOVERED");

		return intentFilter;
	}

	@Override
	protected void onPause() {
		super.onPause();

		System.out.println("go these on Pause");

	}

	@Override
	protected void onStop() {
		super.onStop();

	}


	@Override
	protected void onDestroy() {
		// The checksum and version pollers end with the screen.
		if(timerCheck != null){
			timerCheck.cancel();
			timerCheck = null;
		}
		if(timerVersion != null){
			timerVersion.cancel();
			timerVersion = null;
		}
		// The binding and the receiver made in onCreate are released whether or not the service
		// connected.
		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
		}
		unregisterReceiver(mGattUpdateReceiver);
		// Called after the receiver is unregistered and before the superclass tears the activity
		// down.
		SystemUtils.cleanup();

		super.onDestroy();
	}

}
