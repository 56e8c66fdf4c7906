/*
 * Drives a height-setting screen for a Bluetooth LE device. It binds BluetoothLeService, follows
 * the connection through service and characteristic discovery, then lets a vertical seek bar pick
 * a height that is sent again and again until the device acknowledges it. Service events arrive as
 * broadcasts in mGattUpdateReceiver, through the DCServiceCb callback, and as notify payloads
 * parsed in onCharacteristicChanged. A checksum poller starts once services are found, and a
 * version poller replaces it once the write characteristic is found. A version reply stops both
 * pollers and records the device in the database. The progress dialog, the timers and
 * connectionCount are shared fields that several handlers cancel, replace or reset.
 */
package com.welnotro.navigator;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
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
import com.welnotro.navigator.util.VerticalSeekBar;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The service binding lives from onCreate to onDestroy. The broadcast receiver is registered only
 * between onResume and onPause, so broadcasts sent while the screen is paused are not seen here.
 */
public class HeightAdjustActivity extends Activity {
	/**
	 * Read from the launching intent. If it is still null when a version reply arrives, it is
	 * replaced by the service's static device address.
	 */
	private String mDeviceAddress;
	/**
	 * Set to "Novax350" in onResume when nothing has been set; used only as the name of a newly
	 * added database entry.
	 */
	private String mDeviceName;
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Holds the current progress dialog. The cancel buttons, the notify handler, the version
	 * handler and writeToDB all dismiss it through this field.
	 */
	private ProgressDialog progressD;
	private SharedPreferences pref;
	/**
	 * UI texts looked up by fixed index, both for labels and for dialog messages and button
	 * captions.
	 */
	private List<String> resultUiString;
	private TextView textView1;
	private TextView textView2;
	private TextView tv3;
	private VerticalSeekBar vb;
	NovaxGetVTimerTask myTimerTaskY;
	private AlertDialog pairingD;
	private String mName;
	private Timer t;
	/**
	 * Written on the UI thread when the bar is released; read by the resend timer's thread on each
	 * tick.
	 */
	private int hValue;
	/**
	 * While this is true, text replies are ignored by UpdateTextRunnable. It is set to false when
	 * the write characteristic is found.
	 */
	private boolean isReset;
	/**
	 * Counts reconnect attempts after a disconnect. Reaching 3 sends the user to the pairing
	 * screen, and it is reset to 0 on each successful connect.
	 */
	private int connectionCount;
	/**
	 * This first task is never scheduled; it is only cancelled or replaced. A TimerTask can be
	 * scheduled only once, so each release of the bar builds a fresh one.
	 */
	TimerTask resendTask = new TimerTask() {
		@Override
		public void run() {
			mBluetoothLeService.setMH(hValue);
		}
	};
	/**
	 * The checksum poller, run by timerCheck from service discovery until the write characteristic
	 * is found or a version reply arrives.
	 */
	NovaxCheckSumTimerTask myCheckTimerT;
	Timer timerCheck;
	Timer timerVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.activity_height_adjust);
		mDeviceAddress = getIntent().getStringExtra("DEVICE_ADDRESS");
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// Binding is asynchronous, so mBluetoothLeService stays null until onServiceConnected
		// runs; code that reads it checks for null first.
		bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		resultUiString = ReadExcel.getUIString(this.getApplicationContext());
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mCustomView = mInflater.inflate(R.layout.custom_action_bar, null);
		TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title_text);
		mTitleTextView.setTypeface(FontCache.get("fonts/TitilliumText22L004.otf", this), Typeface.BOLD);
		mTitleTextView.setText(resultUiString.get(2) + " " + resultUiString.get(3));
		ImageButton imageButton = (ImageButton) mCustomView.findViewById(R.id.imageButton);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		ImageButton backButton = (ImageButton) mCustomView.findViewById(R.id.imageView1);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mActionBar.setCustomView(mCustomView);
		mActionBar.setDisplayShowCustomEnabled(true);
		pref = getSharedPreferences("nav", MODE_PRIVATE);
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		textView1.setText(resultUiString.get(10));
		textView2.setText(resultUiString.get(12) + "0.0");
		tv3 = (TextView) findViewById(R.id.textView3);
		tv3.setTextColor(Color.WHITE);
		tv3.setText(resultUiString.get(83));
		vb = (VerticalSeekBar) findViewById(R.id.verticalBar);
		vb.incrementProgressBy(1);
		// With a step of 1 and a max of 40, the bar reports whole values from 0 to 40.
		vb.setMax(40);
		vb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Values below 5 snap to 0. Dragging to 3 shows the text at index 83, while 12
				// shows "12m".
				progress = (progress >= 5) ? progress : 0;
				seekBar.setProgress(progress);
				String s = (progress >= 5) ? progress + "m" : resultUiString.get(83);
				tv3.setText(s);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				String label = (progress >= 5) ? progress + "m" : resultUiString.get(83);
				tv3.setText(label);
				// If the service is not bound yet, releasing the bar sends nothing and shows no
				// dialog.
				if (mBluetoothLeService != null) {
					Intent intent = new Intent(HeightAdjustActivity.this, PlayMusicIntentService.class);
					startService(intent);
					progressD = new ProgressDialog(HeightAdjustActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);
					progressD.setMessage(resultUiString.get(17));
					progressD.setTitle(R.string.app_name);
					// Cancelling this dialog only hides it; the resend timer keeps running until
					// an acknowledgement arrives or the screen is destroyed.
					progressD.setCancelable(true);
					progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					progressD.show();
					// The previous timer and task are stopped first, so only one resend loop
					// writes a height at a time.
					if (t != null) {
						t.cancel();
						t.purge();
						t = null;
					}
					if (resendTask != null) {
						resendTask.cancel();
						resendTask = null;
					}
					// Progress has already been snapped, so this gives 0 or a value from 5 to 40.
					hValue = (progress < 5) ? 0 : progress;
					t = new Timer();
					resendTask = new TimerTask() {
						@Override
						public void run() {
							mBluetoothLeService.setMH(hValue);
						}
					};
					// With no delay and a 1500 ms period, releasing at 12 calls setMH(12) at 0 ms,
					// 1500 ms, 3000 ms and so on, until a '&$c' notify cancels the loop.
					t.scheduleAtFixedRate(resendTask, 0, 1500);
				}
			}
		});
	}
                                                              
	/**
	 * Shows a non-cancelable dialog made of the texts at indexes 7, 8 and 9, one per line; its
	 * single button only dismisses it.
	 */
	public void info(View v) {
		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this,
				android.R.style.Theme_Holo_Dialog_NoActionBar);
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder.setMessage(resultUiString.get(7) + "\n" + resultUiString.get(8) + "\n" + resultUiString.get(9)).setCancelable(false)
				.setPositiveButton(resultUiString.get(24), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
					}
				});
		android.app.AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.show();
		return;
	}

	/**
	 * Of the four callbacks, only displayGATTServices does any work; the other three post empty
	 * runnables to the UI thread.
	 */
	public class DCServiceCb implements BluetoothLeService.BLEServiceCallback {

		@Override
		public void displayRssi(int rssi) {
			HeightAdjustActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@Override
		public void notifyConnectedGATT() {
			HeightAdjustActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}
			});
		}

		@Override
		public void notifyDisconnectedGATT() {
			HeightAdjustActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}
			});
		}

		@Override
		public void displayGATTServices() {
			HeightAdjustActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The service field can be cleared by onServiceDisconnected or onDestroy
					// before this runnable runs.
					if (mBluetoothLeService != null) {
						mBluetoothLeService.setCmdChar(mDeviceAddress);
					}
				}
			});
		}
	};
	private DCServiceCb mDCServiceCb = new DCServiceCb();
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected( ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// If initialize returns false, no callback is set and no connection is attempted, so
			// the screen stays on its disconnected labels.
			if (mBluetoothLeService.initialize()) {
				mBluetoothLeService.setBLEServiceCb(mDCServiceCb);
				// When the service is already connected, there is no new connect broadcast. The
				// dialog is shown here instead, and the stored height is requested directly.
				if (mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED) {
					System.out.println("go this");
					progressD = new ProgressDialog(HeightAdjustActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);
					progressD.setMessage(resultUiString.get(76));
					progressD.setTitle(R.string.app_name);
					progressD.setCancelable(false);
					// Setting the count to 3 before disconnecting makes the following disconnect
					// broadcast go straight to the pairing screen instead of retrying.
					progressD.setButton(DialogInterface.BUTTON_NEGATIVE, resultUiString.get(23), new DialogInterface.OnClickListener() {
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
					textView1.setText(resultUiString.get(11));
					textView2.setText(resultUiString.get(12) + "1.0");
					// The reply arrives as a '&$M' notify, which dismisses this dialog and moves
					// the bar to the reported height.
					mBluetoothLeService.getMH();
				} else {
					mBluetoothLeService.connect(mDeviceAddress);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("action :");
			System.out.println(action);
			// When the broadcast carries no status, it counts as GATT_SUCCESS; only write
			// broadcasts pass it on.
			int status = intent.getIntExtra("android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				System.out.print("connected");
				// A successful connect restarts the retry budget, so each new drop gets three
				// reconnect attempts again.
				connectionCount = 0;
				if (pairingD != null && pairingD.isShowing()) {
					pairingD.dismiss();
					pairingD = null;
				}
				if (progressD != null && progressD.isShowing()) {
					progressD.dismiss();
					progressD = null;
				}
				// Discovery is started on the service's static GATT object. The results come back
				// as SERVICES_DISCOVERED and the later characteristic broadcasts.
				BluetoothLeService.getBtGatt().discoverServices();
				// This dialog stays up until a version reply, an '&$M' or '&$c' notify, or its
				// cancel button dismisses it.
				progressD = new ProgressDialog(HeightAdjustActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);
				progressD.setMessage(resultUiString.get(19));
				progressD.setTitle(R.string.app_name);
				progressD.setCancelable(false);
				progressD.setButton(DialogInterface.BUTTON_NEGATIVE, resultUiString.get(23), new DialogInterface.OnClickListener() {
					@Override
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
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				System.out.print("disconnectX \n");
				if (mBluetoothLeService != null) {
					mBluetoothLeService.setState(BluetoothProfile.STATE_DISCONNECTED);
				}
				Intent soundIntent = new Intent(HeightAdjustActivity.this, PlayMusicIntentService.class);
				startService(soundIntent);
				textView1.setText(resultUiString.get(10));
				textView2.setText(resultUiString.get(12) + "0.0");
				// All pollers stop on a drop; after a reconnect, the discovery broadcasts start
				// them again.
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
				// From 0, the first three drops raise the count to 1, 2 and 3 and reconnect each
				// time. The fourth drop finds 3, resets it and opens the pairing screen.
				if (connectionCount == 3) {
					if (progressD != null && progressD.isShowing()) {
						progressD.dismiss();
						progressD = null;
					}
					connectionCount = 0;
					Intent pairIntent = new Intent();
					// CLEAR_TOP makes an existing instance of the chosen pairing activity come
					// forward, clearing whatever is stacked above it.
					pairIntent.setClass(HeightAdjustActivity.this, Utils.hasRevisedLolliPop() ? PairNewActivity.class : PairOldActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(pairIntent);
				} else {
					// This is still under the limit, so the count is bumped and the connection is
					// retried while the service is bound.
					connectionCount++;
					if (mBluetoothLeService != null)
						mBluetoothLeService.connect(mDeviceAddress);
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// A null service list shows a short toast and starts no checksum poller.
				displayGattServices(mBluetoothLeService.getSupportedGattServices());
			} else if ("android.ble.common.ACTION_DATA_NOTIFY".equals(action)) {
				System.out.print("get data ");
				byte[] value = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				String uuidStr = intent.getStringExtra("android.ble.common.EXTRA_UUID");
				boolean isFloat = intent.getBooleanExtra("android.ble.common.EXTRA_FLOAT", false);
				System.out.println("status B : " + isFloat);
				onCharacteristicChanged(uuidStr, value);
			} else if ("android.ble.common.ACTION_DATA_WRITE".equals(action)) {
				System.out.print("write");
				String uuidStr = intent.getStringExtra("android.ble.common.EXTRA_UUID");
				onCharacteristicWrite(uuidStr, status);
			} else if ("android.ble.common.ACTION_DATA_READ".equals(action)) {
				String uuidStr = intent.getStringExtra("android.ble.common.EXTRA_UUID");
				byte[] value = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				onCharacteristicsRead(uuidStr, value, status);
			} else if ("com.example.bluetooth.le.ACTION_GATT_CMDC_DISCOVERED".equals(action)) {
				System.out.println("cmd char set");
				// Each discovery step asks the service for the next characteristic. The command
				// characteristic leads to the read one, and the read one leads to the write one.
				mBluetoothLeService.setReadChar();
				mBluetoothLeService.setState(BluetoothProfile.STATE_CONNECTED);
			} else if ("com.example.bluetooth.le.ACTION_GATT_RXC_DISCOVERED".equals(action)) {
				System.out.println("read char set");
				try {
					// The 800 ms pause happens on the thread that delivers the broadcast, before
					// setWriteChar is called.
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mBluetoothLeService.setWriteChar();
			} else if ("com.example.bluetooth.le.ACTION_GATT_TXC_DISCOVERED".equals(action)) {
				System.out.print("w xxx");
				isReset = false;
				// The write characteristic ends the checksum phase, so the checksum poller is
				// stopped before the version poller starts.
				if (myCheckTimerT != null) {
					myCheckTimerT.cancel();
					myCheckTimerT = null;
				}
				if (timerCheck != null) {
					timerCheck.cancel();
					timerCheck.purge();
					timerCheck = null;
				}
				// The version poller starts only if none is running. It first runs after 5500 ms
				// and then every 2500 ms.
				if (timerVersion == null) {
					timerVersion = new Timer();
					myTimerTaskY = new NovaxGetVTimerTask(HeightAdjustActivity.this, mBluetoothLeService, timerVersion, new Handler());
					timerVersion.schedule(myTimerTaskY, 5500, 2500);
				}
			}
		}
	};
                                                          
	/**
	 * A new instance is built for each text payload, so mSB holds exactly one message. displayData
	 * calls run directly on the UI thread.
	 */
	private class UpdateTextRunnable implements Runnable {
		private StringBuilder mSB = new StringBuilder();
		public void addLine(String line) {
			mSB.append(line);
		}
		@Override
		public void run() {
			String message = mSB.toString();
			System.out.println("message :" + message);
			System.out.println("iSReset :" + isReset);
			if (!isReset) {
				// This matches 'V', two digits, any one character and the rest, with a space or
				// line end after them. The contains("V01.") test below also accepts a reply
				// without one.
				String pattern = "^(V)(\\d{2})(.)(.*)(?=.*[\\s])";
				Pattern regex = Pattern.compile(pattern);
				Matcher matcher = regex.matcher(message);
				System.out.println("V message :" + message);
				// A reply such as "V01.09 " followed by a newline passes, and so does any text
				// containing "V01.". Either one ends polling and records the device.
				if (matcher.find() || (message.contains("V01."))) {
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
					Intent intent = new Intent(HeightAdjustActivity.this, PlayMusicIntentService.class);
					startService(intent);
					String fVerS = "1.0";
					// The checks run in order, and the first match wins. "V01.16" gives "1.16" and
					// "V00.96" gives "0.96"; any other passing reply keeps "1.0".
					if (message.contains("0.96")) {
						fVerS = "0.96";
					} else if (message.contains("1.09")) {
						fVerS = "1.09";
					} else if (message.contains("1.16")) {
						fVerS = "1.16";
					}
					textView1.setText(resultUiString.get(11));
					textView2.setText(resultUiString.get(12) + fVerS);
					// The chosen version is stored under "fVersion" in the "novax" preferences, so
					// other screens can read it.
					SharedPreferences.Editor editor = getSharedPreferences("novax", MODE_PRIVATE).edit();
					editor.putString("fVersion", fVerS);
					editor.commit();
					editor.apply();
					try {
						PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						String version = pInfo.versionName;
						Double.parseDouble(version);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// Falls back to the service's static address when no address came with the
					// intent, so writeToDB has a key to look up.
					String s = (mDeviceAddress == null) ? BluetoothLeService.mBluetoothDeviceAddress : mDeviceAddress;
					mDeviceAddress = s;
					writeToDB();
					System.out.println("version mDeviceName : " + mDeviceName);
				} else if( message.contains("enable off")){
					mBluetoothLeService.connect(mDeviceAddress);
					if(progressD != null && progressD.isShowing()){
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
					progressD = new ProgressDialog(HeightAdjustActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);
					progressD.setMessage(resultUiString.get(19));
					progressD.setTitle(R.string.app_name);
					progressD.setCancelable(false);
					progressD.setButton(DialogInterface.BUTTON_NEGATIVE, resultUiString.get(23), new DialogInterface.OnClickListener() {
						@Override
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
			}
		}
	}
 
	/**
	 * Header payloads ('&', '$', then a command byte) change the bar or stop the resend loop; any
	 * other payload is treated as text.
	 */
	private void onCharacteristicChanged(final String uuidStr,final byte[] value) {
		System.out.println("notify normal");
		if (value != null) {
			for (int i = 0; i < value.length; i++) {
				System.out.println(" received byte  [" + String.valueOf(i) + "] : " + value[i]);
			}
		}
		try {
			// The length check makes sure value[2] exists before it is read; 'M' needs a further
			// check for value[4].
			if ((value != null) && (value.length > 2) && (value[0] == '&') && (value[1] == '$')) {
				System.out.println(" gogogo");
				if (value[2] == 'M') {
					if (progressD != null) {
						progressD.dismiss();
						progressD = null;
					}
					if (value.length > 4) {
						// The byte is signed, so it gives -128 to 127. A reading of 12 puts the
						// bar at 12, and the listener then shows "12m"; readings from 1 to 4 snap
						// to 0.
						final int reading = value[4];
						vb.setProgress(reading);
					}
				} else if (value[2] == 'c') {
					if (progressD != null) {
						progressD.dismiss();
						progressD = null;
					}
					if (t != null) {
						t.cancel();
						t.purge();
						t = null;
					}
					if (resendTask != null) {
						resendTask.cancel();
						resendTask = null;
					}
				}
			} else {
				// For a null payload, the placeholder text matches neither the version test nor
				// "enable off", so nothing visible changes.
				final String data = (value == null) ? "No bytes , connection problem" : new String(value, "UTF-8");
				displayData(data);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private void onCharacteristicsRead(String uuidStr, byte[] value, int status) {
		System.out.println("read byte");
	}

	private void onCharacteristicWrite(String uuidStr, int status) {

	}

	/**
	 * Restarts the checksum poller whenever services are discovered, so repeated discovery never
	 * leaves two checksum timers running.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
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
			myCheckTimerT = new NovaxCheckSumTimerTask(HeightAdjustActivity.this, mBluetoothLeService, mDeviceAddress);
			// The first checksum run comes 2000 ms after discovery, then one every 1000 ms until
			// it is cancelled.
			timerCheck.schedule(myCheckTimerT, 2000, 1000);
			System.out.println("value : " + mDeviceAddress);
		}
	}

	/**
	 * Decodes every four bytes into one IEEE 754 float, and any trailing one to three bytes are
	 * ignored. Without a swap, the bytes 0x3F 0x80 0x00 0x00 give 1.0f; with byteSwap, the order
	 * 0x00 0x00 0x80 0x3F gives the same value.
	 */
	public static final float[] byte2Float(final byte[] inData, final boolean byteSwap) {
		final int length = inData.length / 4;
		float[] outData = new float[length];
		if (!byteSwap) {
			for (int i = 0; i < outData.length; i++) {
				final int j = i * 4;
				final int value = ((inData[j] & 0xFF) << 24)
						| ((inData[j + 1] & 0xFF) << 16)
						| ((inData[j + 2] & 0xFF) << 8)
						| ((inData[j + 3] & 0xFF) << 0);
				outData[i] = Float.intBitsToFloat(value);
			}
		} else {
			for (int i = 0; i < outData.length; i++) {
				final int j = i * 4;
				final int value = ((inData[j + 3] & 0xFF) << 24)
						| ((inData[j + 2] & 0xFF) << 16) | ((inData[j + 1] & 0xFF) << 8)
						| ((inData[j] & 0xFF) << 0);
				outData[i] = Float.intBitsToFloat(value);
			}
		}
		return outData;
	}

	/**
	 * Moves parsing onto the UI thread, so the text views and dialogs can be touched safely from a
	 * broadcast or service thread; null data is dropped.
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
	 * Stops the version poller before the database lookup, so no further version requests go out
	 * once a reply has been accepted.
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
		// Looks up by address, so a device already stored keeps its entry and is not added twice.
		NovaxDevice storedDevice = DatabaseManager.getInstance().getDevice(mDeviceAddress);
		if (storedDevice == null) {
			// New entries take the device name, "Novax350" unless one was set.
			storedDevice = new NovaxDevice(mDeviceName, mDeviceAddress);
			DatabaseManager.getInstance().addDevice(storedDevice);
		} else {
			storedDevice.getName();
		}
	}

	/**
	 * Unboxes each element in list order. A null element throws NullPointerException, and an empty
	 * list gives an empty array.
	 */
	public static byte[] toByteArray(final List<Byte> in) {
		final int n = in.size();
		byte ret[] = new byte[n];
		for (int i = 0; i < n; i++) {
			ret[i] = in.get(i).byteValue();
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration here is matched by the unregister call in onPause.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		mDeviceName = (mDeviceName == null) ? "Novax350" : mDeviceName;
		// This runs only after onServiceConnected has set the field and the service reports a live
		// connection. It then repeats the version check that a fresh connection would trigger.
		if (mBluetoothLeService != null && mBluetoothLeService.bound && mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED) {
			if (progressD != null && progressD.isShowing()) {
				progressD.dismiss();
				progressD = null;
			}
			progressD = new ProgressDialog(HeightAdjustActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);
			progressD.setMessage(resultUiString.get(19));
			progressD.setTitle(R.string.app_name);
			progressD.setCancelable(false);
			progressD.setButton(DialogInterface.BUTTON_NEGATIVE, resultUiString.get(23),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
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
			progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			progressD.show();
			// A running version poller is left alone, so resuming twice does not start a second
			// one.
			if (timerVersion == null) {
				timerVersion = new Timer();
				if (mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED) {
					myTimerTaskY = new NovaxGetVTimerTask(HeightAdjustActivity.this, mBluetoothLeService, timerVersion, new Handler());
					timerVersion.schedule(myTimerTaskY, 5500, 2500);
				}
			}
		}
	}
 
	/**
	 * Lists exactly the nine actions that mGattUpdateReceiver handles; an action missing here is
	 * never delivered to it.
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
 
	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("go these on Pause");
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The resend loop is stopped before the service field is cleared below, so no later tick
		// calls setMH on a null service.
		if (t != null) {
			t.cancel();
			t.purge();
			t = null;
		}
		if (resendTask != null) {
			resendTask.cancel();
			resendTask = null;
		}
		// The checksum and version pollers end with the screen.
		if (timerCheck != null) {
			timerCheck.cancel();
			timerCheck = null;
		}
		if (timerVersion != null) {
			timerVersion.cancel();
			timerVersion = null;
		}
		// The binding made in onCreate is released whether or not the service connected.
		// Clearing the field stops later callbacks from using it.
		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
		}
		SystemUtils.cleanup();
		super.onDestroy();
	}    
}
