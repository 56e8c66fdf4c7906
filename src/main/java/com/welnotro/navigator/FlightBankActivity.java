/*
 * Drives a seven-page screen where each page shows, edits, saves and uploads one stored flight
 * profile, while holding a Bluetooth LE link to the device whose address comes in the launching
 * intent. The activity binds the BLE service on resume and reacts to its broadcasts in a fixed
 * chain: connect, discover services, set up the command, read and write characteristics, ask for
 * the version, and then treat a version reply as a finished connection. Each page fragment loads
 * and saves profiles through the DatabaseManager singleton, keyed by its page index. Pages reach
 * the activity's shared state through static fields, so onCreate must fill those fields before the
 * pager adapter is set.
 */
package com.welnotro.navigator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnotro.navigator.adapter.ReadExcel;
import com.welnotro.navigator.backend.BluetoothLeService;
import com.welnotro.navigator.backend.DatabaseManager;
import com.welnotro.navigator.backend.FontCache;
import com.welnotro.navigator.backend.NovaxDialog;
import com.welnotro.navigator.backend.PlayMusicIntentService;
import com.welnotro.navigator.backend.SetBackButtonRunnable;
import com.welnotro.navigator.model.FlightProfile;
import com.welnotro.navigator.util.ColorTool;
import com.welnotro.navigator.util.SystemUtils;
import com.welnotro.navigator.util.TextViewConfig;
import com.welnotro.navigator.util.Utils;
import com.welnotro.navigator.view.CustomScrollView;
import com.welnotro.navigator.view.CustomViewPager;
import com.welnotro.navigator.view.NumberPickerFragment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The static fields below are read by the static nested page fragment, which holds no reference to
 * an activity instance. They therefore hold the values from whichever instance last assigned them.
 */
public class FlightBankActivity extends BetterFragmentActivity {

	/**
	 * UI text table loaded by ReadExcel in onCreate. Every label, button and message takes its
	 * text from a fixed index into this table, so it must be loaded before any page or dialog is
	 * built.
	 */
	static ArrayList<String> resultUiString;
	/**
	 * Custom pager whose paging flag doubles as the edit-mode switch. Page buttons turn paging off
	 * while a page is edited, and the save button turns it back on when editing ends.
	 */
	static CustomViewPager mViewPager;

	static Handler handler = new Handler();

	static int masterCount = 0;

	static LinearLayout bankgr;

	/**
	 * Connection progress dialog. It is created on each connect and set to null whenever it is
	 * dismissed: by the version reply, by its cancel button, or before a new connect.
	 */
	private ProgressDialog progressD;


	/**
	 * Keeps the row of page dots in step with the pager.
	 */
	ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
	

		@SuppressWarnings("deprecation")
		@Override
		public void onPageSelected(int position) {
			

			FlightBankActivity.this.overridePendingTransition(
					R.anim.fade_in, R.anim.fade_out);

			Animation animationFadeIn = AnimationUtils.loadAnimation(
					FlightBankActivity.this, R.anim.fade_in);
			// Every dot is first reset to the empty image, so afterwards only the selected page's
			// dot shows the filled image.
			for (int i = 0; i < dotsCount; i++) {
				dots[i].setImageResource(R.drawable.dot_e);

			}
			// dots is indexed by page position and sized from the adapter count, so the pager
			// count and the dot array must stay the same size.
			dots[position].setAnimation(animationFadeIn);
			dots[position].setImageResource(R.drawable.dot_s);
			mViewPager.setCurrentItem(position, true);

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * Device address from the launching intent's "xaddress" extra. It is used for every reconnect
	 * and passed on when leaving for the settings screen.
	 */
	static String passedMacAddress;


	/**
	 * Runs on the main thread for each registered service broadcast. Each action either starts the
	 * next setup step on the service or passes received data to one of the handlers below.
	 */
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			System.out.println("action " + action);

			// Status defaults to GATT_SUCCESS when the broadcast carries none. It is only passed
			// on for read and write events.
			final int status = intent.getIntExtra(
					"android.ble.common.EXTRA_STATUS",
					BluetoothGatt.GATT_SUCCESS);
			// Connection made: the retry counter starts over, and a non-cancelable progress dialog
			// stays up until UpdateTextRunnable sees the version reply or the user presses the
			// dialog's button.
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				connectionCount = 0;

				// Any dialog left from an earlier connect is closed first, so only one is shown at
				// a time.
				if (progressD != null && progressD.isShowing()) {
					progressD.dismiss();
					progressD = null;
				}

				progressD = new ProgressDialog(FlightBankActivity.this,
						android.R.style.Theme_Holo_Dialog_NoActionBar);
				progressD.setMessage(resultUiString.get(90) + "...");
				progressD.setTitle("EYEControl");
				progressD.setCancelable(false);
				// The negative button closes the dialog and asks the service to disconnect, if the
				// service is bound.
				progressD.setButton(DialogInterface.BUTTON_NEGATIVE ,resultUiString.get(89),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								if (progressD != null && progressD.isShowing()) {
									progressD.dismiss();
									progressD = null;
								}

								if (mBluetoothLeService != null)
									mBluetoothLeService.disconnect();

							}
						});
				progressD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				progressD.show();

				// Starts service discovery on the gatt object the service exposes statically.
				// Completion comes back as the services-discovered action.
				BluetoothLeService.getBtGatt().discoverServices();


			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

		

				// Each disconnect is retried until three retries have been made. Trace: the
				// counter goes 0 to 1 with a reconnect, then 1 to 2, then 2 to 3. The fourth
				// disconnect finds 3, resets the counter and shows the pairing dialog instead of
				// reconnecting. A successful connect resets the counter at any point.
				if (connectionCount == 3) {
					connectionCount = 0;
					
					// Utils.hasRevisedLolliPop picks which pairing activity the dialog opens.
					NovaxDialog.pairingDialog(resultUiString, FlightBankActivity.this,  Utils.hasRevisedLolliPop() ? PairNewActivity.class : PairOldActivity.class,null).show();
				

				} else {
					connectionCount++;
					if (mBluetoothLeService != null)
						mBluetoothLeService.connect(passedMacAddress);
				}

			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

				System.out.print("find service");
				// Passes on the discovered services. A null list only shows a toast.
				displayGattServices(mBluetoothLeService.getSupportedGattServices());

			} else if ("android.ble.common.ACTION_DATA_NOTIFY".equals(action)) {
				byte[] broadcastData = intent
						.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				String uuid = intent
						.getStringExtra("android.ble.common.EXTRA_UUID");

				boolean isFloat = intent.getBooleanExtra(
						"android.ble.common.EXTRA_FLOAT", false);
				// Stored for the parameterised notify path, which only logs it. It defaults to 20
				// when the extra is missing.
				packetLength = intent.getIntExtra(
						"android.ble.common.EXTRA_LENGTH",
						20);
				System.out.println("status B : " + isFloat);
				// The float flag picks the handler. The parameter handler only reports a missing
				// payload, while the normal handler decodes the bytes as text and checks them for
				// a version reply.
				if (isFloat) {
					onCharacteristicChangedWithParam(uuid, broadcastData);
				} else
					onCharacteristicChanged(uuid, broadcastData);

			} else if ("android.ble.common.ACTION_DATA_WRITE".equals(action)) {
				System.out.print("write");
				String uuid = intent
						.getStringExtra("android.ble.common.EXTRA_UUID");

				onCharacteristicWrite(uuid, status);

			} else if ("android.ble.common.ACTION_DATA_READ".equals(action)) {
				String uuid = intent
						.getStringExtra("android.ble.common.EXTRA_UUID");
				byte[] broadcastData = intent
						.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				onCharacteristicsRead(uuid, broadcastData, status);
			} else if ("com.example.bluetooth.le.ACTION_GATT_CMDC_DISCOVERED".equals(action)) {

				System.out.println("cmd char set");
				// Each of these three broadcasts starts the next setup call on the service, in
				// this order: setReadChar, then setWriteChar, then getVersion.
				mBluetoothLeService.setReadChar();

			} else if ("com.example.bluetooth.le.ACTION_GATT_RXC_DISCOVERED".equals(action)) {
				System.out.println("read char set");
				mBluetoothLeService.setWriteChar();

			} else if ("com.example.bluetooth.le.ACTION_GATT_TXC_DISCOVERED".equals(action)) {
				System.out.print("w xxx");

				try {
					// Waits 1.5 seconds on the main thread before calling getVersion. Nothing else
					// on that thread runs in the meantime.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				
				mBluetoothLeService.getVersion();

			}
		}
	};

	/**
	 * Only tests the service list for null. With any list, including an empty one, it sets up the
	 * command characteristic for the stored address.
	 */
	protected void displayGattServices(
			List<BluetoothGattService> supportedGattServices) {

		if (supportedGattServices == null)

			Toast.makeText(FlightBankActivity.this, "not found ", Toast.LENGTH_SHORT).show();
		else {

			mBluetoothLeService.setCmdChar(passedMacAddress);
		}
	}

	/**
	 * Reads four bytes per float. Without byteSwap the first byte is the most significant
	 * (big-endian); with it, the fourth byte is. Example: unswapped bytes 3F 80 00 00 give
	 * 0x3F800000, which is 1.0f. Bytes past the last full group of four are ignored, since len is
	 * length / 4, so a 10-byte input gives two floats.
	 */
	@SuppressWarnings("unused")
	public static final float[] byte2Float(byte[] inData,
			final boolean byteSwap) {

		int len = inData.length / 4;
		float[] outData = new float[len];
		int i, j;

		if (!byteSwap) {
			for (i = 0; i < len; i++) {
				j = i * 4;
				int value = ((inData[j] & 0xff) << 24)
						+ ((inData[j + 1] & 0xff) << 16)
						+ ((inData[j + 2] & 0xff) << 8)
						+ ((inData[j + 3] & 0xff) << 0);
				outData[i] = Float.intBitsToFloat(value);
			}
		} else {
			for (i = 0; i < len; i++) {
				j = i * 4;
				int value = ((inData[j + 3] & 0xff) << 24)
						+ ((inData[j + 2] & 0xff) << 16)
						+ ((inData[j + 1] & 0xff) << 8)
						+ ((inData[j] & 0xff) << 0);
				outData[i] = Float.intBitsToFloat(value);
			}
		}

		return outData;
	}

	/**
	 * Created empty in onCreate and passed into each page's upload call.
	 */
	public static List<byte[]> byteList;

	/**
	 * Only a null payload leads to any action. Its message then goes through displayData like any
	 * other reply.
	 */
	protected void onCharacteristicChangedWithParam(final String uuid,
			byte[] byteArrayExtra) {

		System.out.println("notify packetLength " + packetLength);

		if (byteArrayExtra == null)
			displayData("No bytes received, connection problem");

	}

	/**
	 * A null payload becomes a fixed message; otherwise the bytes are decoded as UTF-8, a charset
	 * every Java platform must support. The result goes to displayData.
	 */
	private void onCharacteristicChanged(final String uuid,
			byte[] byteArrayExtra) {

		System.out.println("notify normal");
		String data;
		try {
			data = byteArrayExtra == null ? "No bytes , connection problem"
					: new String(byteArrayExtra, "UTF-8");
			displayData(data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Write and read events are only logged.
	 */
	private void onCharacteristicWrite(String uuidStr, int status) {
		System.out.println("fligh bank sent ");

	}


	private void onCharacteristicsRead(String uuid, byte[] byteArrayExtra,
			int status) {
		System.out.println("read byte");

	}

	/**
	 * Posts the check to the UI thread, where it can dismiss the dialog and start a service.
	 */
	public void displayData(final String data) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (data != null) {
					// A new runnable for each message means its buffer holds only that one
					// message. Text is never joined across notifications.
					UpdateTextRunnable ut = new UpdateTextRunnable();
					ut.addLine(data);
					ut.run();
				}

			}
		});

	}

	/**
	 * Set in onCreate from ReadExcel.isTabletDevice before the pager adapter is set, so every page
	 * reads the settled value.
	 */
	static boolean isTablet;

	/**
	 * Inspects one device reply. A version reply ends connection setup, a reply containing "enable
	 * off" starts a reconnect, and any other text is ignored.
	 */
	private class UpdateTextRunnable implements Runnable {
		private StringBuilder mSB = new StringBuilder();

		public void addLine(String line) {
			mSB.append(line);
		}

		public void run() {

			String message = mSB.toString();
			System.out.println("message :" + message);

			// Matches text that starts with V, then two digits, then any one character, followed
			// later by whitespace. For example, "V01.2 x" matches, while "V1.2" fails both tests.
			// "V01.2" with no whitespace fails the pattern but still passes the contains test.
			String pattern = "^(V)(\\d{2})(.)(.*)(?=.*[\\s])";
			Pattern regex = Pattern.compile(pattern);
			Matcher matcher = regex.matcher(message);

			System.out.println("V message :" + message);
			if (matcher.find() || message.contains("V01.")) {

				if (progressD != null && progressD.isShowing()) {
					progressD.dismiss();
					progressD = null;
				}
				// Marks the link as connected in the service. Pages read this state to decide
				// whether to show their upload button.
				mBluetoothLeService.setState(BluetoothProfile.STATE_CONNECTED);

				// Starts PlayMusicIntentService once the device has answered with its version.
				Intent intent = new Intent(FlightBankActivity.this,
						PlayMusicIntentService.class);
				startService(intent);

			} else if (message.contains("enable off"))// reconnect
				mBluetoothLeService.connect(passedMacAddress);

		}
	}

	/**
	 * Fragment manager saved in onCreate and used to build the pager adapter.
	 */
	static FragmentManager fm;

	@Override
	protected void onResume() {
		System.out.println("on resumee");

		// The receiver is registered and the service bound on every resume. The receiver is
		// unregistered in onPause, and the service is unbound in onStop.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		Intent i1 = new Intent(this, BluetoothLeService.class);
		// BIND_AUTO_CREATE creates the service if needed. mServiceConnection then stores it in the
		// static field.
		bindService(i1, mServiceConnection, Context.BIND_AUTO_CREATE);
		super.onResume();

	}

	/**
	 * Lists every action the receiver handles. An action left out here never reaches onReceive.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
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

	/**
	 * Copies the boxed bytes into a new array of the same length. A null element throws
	 * NullPointerException when it is unboxed.
	 */
	public static byte[] toByteArray(List<Byte> in) {
		final int n = in.size();
		byte ret[] = new byte[n];
		for (int i = 0; i < n; i++) {
			ret[i] = in.get(i);
		}
		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the receiver only gets broadcasts while the
		// activity is resumed.
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		fragment.getClass();
	}

	/**
	 * Stores the bound service in the static field the pages also use, then attaches the callback
	 * object. A false result from initialize is only logged, and the callback is still attached.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				System.out.println("sadadas");
			}

			mBluetoothLeService.setBLEServiceCb(mDCServiceCb);

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared when the service connection is lost, so later reads must allow for null.
			mBluetoothLeService = null;
		}
	};

	/**
	 * Created in onCreate with a count of 7.
	 */
	static SectionsPagerAdapter mSectionsPagerAdapter;
	private ImageView[] dots = null;

	private int dotsCount;

	/**
	 * One pager page showing the five values of one flight profile, its name and its mode, plus
	 * save and upload buttons. The save button moves the page between showing stored values and
	 * editing them.
	 */
	public static class PlaceholderFragment extends Fragment {

		Button btn1;
		Button btn2;
		Button btn3;
		Button btn4;
		Button btn5;
		private Button btnNormal;
		Button nameBank;
		Button buttonUpload;
		Button btnSave;
		TextView tvCustom;

		RelativeLayout rTop;
		/**
		 * Key of the page-index argument set by SectionsPagerAdapter.getItem.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Root view kept from onCreateView so that later click handlers and the delayed reload in
		 * upload can rebuild the page.
		 */
		public View rootZ;
		public static final int PICKER_FRAGMENT = 1;

		/**
		 * Picker bounds for the first three values. onCreateView reads them from the activity
		 * intent, with defaults. The fourth and fifth values get no bounds.
		 */
		public float max1;
		public float min1;
		public float max2;
		public float min2;
		public float max3;
		public float min3;

	
		ProgressDialog progressD;

		public PlaceholderFragment() {

		}

		private String tag;

		public String getFTag() {
			return tag;
		}

		public void setTag(String s) {
			tag = s;

		}

		/**
		 * Unit suffixes from string resources. They are appended to the numbers on buttons 1, 2, 3
		 * and 5; button 4 shows a bare number.
		 */
		static String unit1;
		static String unit2;
		static String unit3;

		static String unit5;

		/**
		 * Profile shown on this page, or null when none is stored at this index.
		 */
		public FlightProfile flightP;

		/**
		 * Page position taken from the arguments. It is also the profile id used for loading and
		 * saving.
		 */
		int index;

		private TextView tv1;

		private TextView tv2;

		private TextView tv3;

		private TextView tv4;

		private TextView tv5;

		@Override
		public void onDestroyView() {

			// Drops the label references with the view. The next onCreateView looks them up again.
			tv1 = tv2 = tv3 = tv4 = tv5 = null;

			System.gc();
			Runtime.getRuntime().gc();
			super.onDestroyView();
		}

		/**
		 * Sends the profile stored at the pager's current page to the device. The flight mode goes
		 * in a two-byte array that starts with 2, the five values go as floats in fixed order, and
		 * the name goes alongside. Nothing is sent if no profile is stored there or the service is
		 * not bound.
		 */
		public void upload(List<byte[]> byteList,
				BluetoothLeService mBluetoothLeService, Activity act) {

			int currentItem = mViewPager.getCurrentItem();

			System.out.println(" ss :  " + currentItem);
			FlightProfile fsp = DatabaseManager.getInstance().getFlightProfile(
					currentItem);

			if (fsp != null) {

				byte[] bankFlight = { 2, fsp.getFlightmode() };

				float[] dataInput = { fsp.getMaxAngle(), fsp.getMaxRotate(),
						fsp.getMaxClimb(), fsp.getMidDeadBand(),
						fsp.getSlowDownAcc() };
				String profileName = fsp.getName();

				System.out.println(" logic");

				if (mBluetoothLeService == null) {
					System.out.println(" no service binds  ");
				} else {

					mBluetoothLeService.setBank(bankFlight, dataInput, profileName);
				}

				// After one second the profile at this fragment's own index is reloaded and
				// redrawn, unless the page has left the pager by then.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (getActivity() == null)
							return;
						PlaceholderFragment.this.flightP = DatabaseManager
								.getInstance().getFlightProfile(index);
						initialise(rootZ, flightP);

					}
				}, 1000);

			} else {
				System.out.println(" logic 2  ");

			}

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// Must run first, because the page index decides which profile is loaded below.
			this.index = getArguments().getInt(ARG_SECTION_NUMBER);

			getActivity().getWindow().setBackgroundDrawable(null);

			View rootView = inflater.inflate(R.layout.frag_flight_bank,
					container, false);

	

			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();

			DisplayMetrics dm = new DisplayMetrics();

			// The units are static, so every page writes the same resource values here.
			unit1 = getResources().getString(R.string.unit_1);
			unit2 = getResources().getString(R.string.unit_2);
			unit3 = getResources().getString(R.string.unit_3);
			unit5 = getResources().getString(R.string.unit_5);

			tv1 = (TextView) rootView.findViewById(R.id.textViewLabel1);

			tv2 = (TextView) rootView.findViewById(R.id.textViewLabel2);
			tv3 = (TextView) rootView.findViewById(R.id.textViewLabel3);
			tv4 = (TextView) rootView.findViewById(R.id.textViewLabel4);
			tv5 = (TextView) rootView.findViewById(R.id.textViewLabel5);

			buttonUpload = (Button) rootView
					.findViewById(R.id.imageViewButUpload);

		

			// Upload label, font and click wiring. initialise then decides whether the button is
			// shown.
			buttonUpload.setText(resultUiString.get(118));
			buttonUpload.setTextColor(Color.WHITE);
			buttonUpload.setTextSize(17);
			Typeface myTypefaceX = FontCache.get("fonts/TitilliumText22L002.otf",  getActivity());
			buttonUpload.setTypeface(myTypefaceX);

			buttonUpload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					upload(byteList, mBluetoothLeService, getActivity());
				}
			});

			tvCustom = (TextView) rootView.findViewById(R.id.ttvCustomize);
			btn1 = (Button) rootView.findViewById(R.id.imageButton1);
			btn2 = (Button) rootView.findViewById(R.id.imageButton2);
			btn3 = (Button) rootView.findViewById(R.id.imageButton3);
			btn4 = (Button) rootView.findViewById(R.id.imageButton4);
			btn5 = (Button) rootView.findViewById(R.id.imageButton5);
		

			Typeface customFont = FontCache.get("fonts/TitilliumText22L002.otf",  getActivity());

			// Text size for the five value buttons. Example: density 3.0 gives 5 * 3.0 + 0.5 =
			// 15.5, cast to 15. On a 480 dpi (XXHIGH) display it is 4 * 3.0 + 0.5 = 12.5, cast to
			// 12. On a tablet the result is multiplied by 1.5, so 12 becomes 18.
			final float scale = getActivity().getResources()
					.getDisplayMetrics().density;
			int pixels = (int) (5.0 * scale + 0.5);

			display.getMetrics(dm);
			int densityDpi = dm.densityDpi;

			if (densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
				pixels = (int) (4.0 * scale + 0.5);
			}
			if (isTablet)
				pixels = (int) (pixels * 1.5);

			// Picker limits come from the activity's launch intent. When the extras are absent
			// they fall back to 20–35, 120–200 and 150–300.
			max1 = getActivity().getIntent().getFloatExtra("param1Max", 35f);
			min1 = getActivity().getIntent().getFloatExtra("param1Min", 20f);

			max2 = getActivity().getIntent().getFloatExtra("param2Max", 200f);
			min2 = getActivity().getIntent().getFloatExtra("param2Min", 120f);
			max3 = getActivity().getIntent().getFloatExtra("param3Max", 300f);
			min3 = getActivity().getIntent().getFloatExtra("param3Min", 150f);

			btn1.setTypeface(customFont);
			btn1.setTextSize(pixels);

			btn2.setTypeface(customFont);
			btn2.setTextSize(pixels);

			btn3.setTypeface(customFont);
			btn3.setTextSize(pixels);

			btn4.setTypeface(customFont);
			btn4.setTextSize(pixels);

			btn5.setTypeface(customFont);
			btn5.setTextSize(pixels);

			btnSave = (Button) rootView.findViewById(R.id.save);

			nameBank = (Button) rootView.findViewById(R.id.imageViewBank);

			btnNormal = (Button) rootView.findViewById(R.id.imageViewMode);

			// set text view

			setText(resultUiString.get(112), tv1, isTablet, false);
			setText(resultUiString.get(113), tv2, isTablet, false);
			setText(resultUiString.get(114), tv3, isTablet, false);
			setText(resultUiString.get(115), tv4, isTablet, false);
			setText(resultUiString.get(116), tv5, isTablet, false);

			nameBank.setTypeface(customFont);
			nameBank.setText(resultUiString.get(111));

	
			// Shrink factor for screens shorter than 1824 px. Below 1, it is squared until it is
			// at most 0.85: a height of 1600 gives 0.877, which squares to 0.769. A height of 1824
			// or more gives 1 or above and is left alone, as is a factor already at or below 0.85.
			// initialise repeats the same calculation.
			double reducefactor = (screenHeight * 1.0 / 1824);
			if (reducefactor < 1) {
				while (reducefactor > 0.85) {
					reducefactor = reducefactor * reducefactor;
				}

			}

			display.getMetrics(dm);
			int dens = dm.densityDpi;

			ColorTool.scaleFive(btn1, reducefactor);
			ColorTool.scaleFive(btn2, reducefactor);
			ColorTool.scaleFive(btn3, reducefactor);
			ColorTool.scaleFive(btn4, reducefactor);
			ColorTool.scaleFive(btn5, reducefactor);

			// Tablets and 480 dpi phones scale the name button with scaleButton; other devices use
			// scaleFive.
			if (isTablet)
				ColorTool.scaleButton(nameBank, reducefactor);
			else if (dens == DisplayMetrics.DENSITY_XXHIGH)
				ColorTool.scaleButton(nameBank, reducefactor);
			else
				ColorTool.scaleFive(nameBank, reducefactor);

			SystemUtils.writefile(getActivity().getApplicationContext(),
					"Flight bank reduce factor " + reducefactor);


			// tvCustom starts with placeholder string 105. Every later check treats that exact
			// text as "no name entered".
			TextViewConfig.setPo(99999, 99999, getActivity(), tvCustom,
					resultUiString.get(105), "#ffffff",
					"fonts/TitilliumText22L002.otf", 12);

		
			// One-based page number.
			sIndex = index + 1;

			System.out.println("index :" + sIndex);

			// Loads this page's stored profile. The activity's onCreate initialises
			// DatabaseManager before the pager exists.
			this.flightP = DatabaseManager.getInstance().getFlightProfile(index);

		

			initialise(rootView, flightP);

			rootZ = rootView;
			return rootView;
		}

		/**
		 * Fills the page from a profile. With no profile, the page is a blank form: the fields,
		 * the name and the mode are all clickable at once, upload is hidden and save shows no
		 * text. With a profile, the values are shown and only the save button is wired here;
		 * editing starts from it.
		 */
		private void initialise(View rootView, FlightProfile ffp) {

			System.out.println("isTablet :" + isTablet);
			if (ffp == null) {
			
				buttonUpload.setVisibility(View.GONE);
				setClick(nameBank, rootZ, 6);
				setClick(btnNormal, rootZ, 7);
				setClick(btn1, rootZ, 1);
				setClick(btn2, rootZ, 2);
				setClick(btn3, rootZ, 3);
				setClick(btn4, rootZ, 4);
				setClick(btn5, rootZ, 5);
				btnSave.setBackgroundResource(0);
				btnSave.setText(null);

				// On tablets, the blank page also shows the Normal mode button.
				if (ReadExcel.isTabletDevice(getActivity())) {
					btnNormal.setBackgroundResource(R.drawable.mode_sea);
					btnNormal.setPadding(0, 0, 180, 0);
					btnNormal.setText("Normal");
				}

			} else {

				// Upload is shown only when the service is bound and reports STATE_CONNECTED.
				if (mBluetoothLeService != null) {

					buttonUpload
							.setVisibility(mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED ? View.VISIBLE
									: View.GONE);

				} else {
					buttonUpload
							.setVisibility(View.GONE);
				}

				this.count++;

				System.out.println("profile id:" + ffp.getId());
				System.out.println("profile nameId :" + ffp.getName());

				// loadState 2 marks a page showing saved values.
				loadState = 2;
				btn1.setText(ffp.getMaxAngle() + unit1);
				btn2.setText(ffp.getMaxRotate() + unit2);
				btn3.setText(ffp.getMaxClimb() + unit3);
				btn4.setText(ffp.getMidDeadBand() + "");
				btn5.setText(ffp.getSlowDownAcc() + unit5);

				btn1.setBackgroundResource(R.drawable.fbl02);
				btn2.setBackgroundResource(R.drawable.fbl02);
				btn3.setBackgroundResource(R.drawable.fbl02);
				btn4.setBackgroundResource(R.drawable.fbl02);
				btn5.setBackgroundResource(R.drawable.fbl02);

				// Save labels longer than five characters get a smaller text size of 13.5.
				String sav = resultUiString.get(120);
				if (sav.length() > 5)
					btnSave.setTextSize((float) 13.5);

				btnSave.setText(sav);

				btnSave.setVisibility(View.VISIBLE);

				Drawable d = nameBank.getBackground();
				int h = d.getIntrinsicHeight();
				System.out.println("custom bank height : " + h);


		

				double reducefactor = (screenHeight * 1.0 / 1824);

				if (reducefactor < 1) {
					while (reducefactor > 0.85) {
						reducefactor = reducefactor * reducefactor;
					}

				}

				ColorTool.scaleButton(nameBank, reducefactor);
				tvCustom.setVisibility(View.VISIBLE);

				SystemUtils.writefile(getActivity().getApplicationContext(),
						"Flight bank reduce factor " + reducefactor);

				System.out.println("ffp.getName() :" + ffp.getName());

				nameBank.setText(null);
				// A stored name switches the name button to its selected background and shows the
				// name in tvCustom. Without a name, the placeholder text shows.
				nameBank.setBackgroundResource(ffp.getName() != null
						? R.drawable.fb_cus_select
						: R.drawable.fb_customize_bank);

				tvCustom.setText(ffp.getName() != null
						? ffp.getName()
						: resultUiString.get(105));

				tvCustom.setTextColor(Color.WHITE);
				tvCustom.setPadding(0, 0, 0, 0);
				tvCustom.setTextSize(isTablet ? 20 : 15);

				btnSave.setVisibility(View.VISIBLE);

				// Flight mode 4 is I.R.P.C; any other value is shown as Normal. isExert belongs to
				// this page.
				if (ffp.getFlightmode() == 4) {
					isExert = true;

				} else
					isExert = false;

				if (isExert) {

					btnNormal.setBackgroundResource(R.drawable.mode_sel);
					btnNormal.setText("I.R.P.C");
					btnNormal.setPadding(200, 0, 0, 0);

				} else {
					btnNormal.setBackgroundResource(R.drawable.mode_sea);
					btnNormal.setPadding(0, 0, 200, 0);
					btnNormal.setText("Normal");
				}

				setClick(btnSave, rootView, 8);

			}

		}

		/**
		 * Mode chosen on this page. True means I.R.P.C, saved as flight mode 4; false means
		 * Normal, saved as 0.
		 */
		boolean isExert = false;

		/**
		 * 0 before any profile is shown, 2 after saved values are shown or saved, and 1 when every
		 * field and the name are filled during editing.
		 */
		int loadState = 0;

		int count = 0;
		int sIndex = 0;

		/**
		 * Handles every page button by type. Types 1–5 open a number picker for one value, 6 asks
		 * for the name, 7 flips the mode, and 8 starts or finishes editing. Types 1–7 turn paging
		 * off so the user stays on the page being edited.
		 */
		public void onButtonClick(final int flag) {

			// The type goes to the picker as "num". onActivityResult reads a "flag" extra from the
			// result to pick which button to update.
			Bundle args = new Bundle();
			args.putInt("num", flag);
			args.putString("ok", resultUiString.get(18));
			args.putString("cancel", resultUiString.get(89));
			NumberPickerFragment nf = new NumberPickerFragment();
			nf.setCancelable(true);

			// Types 1 to 3 also pass that value's min and max. Each picker opens under its own tag
			// and reports back to this fragment with request code PICKER_FRAGMENT.
			if (flag == 1) {

				mViewPager.setPagingEnabled(false);
				args.putString("title", resultUiString.get(112));
				args.putInt("bgId", R.drawable.fb1_heli);
				args.putFloat("min", min1);
				args.putFloat("max", max1);

				nf.setArguments(args);
				nf.setTargetFragment(this, PICKER_FRAGMENT);

				nf.show(getFragmentManager().beginTransaction(),
						"MyProgressDialog");

			} else if (flag == 2) {

				mViewPager.setPagingEnabled(false);

				args.putString("title", resultUiString.get(113));
				args.putInt("bgId", R.drawable.fb1_rotate);
				args.putFloat("min", min2);
				args.putFloat("max", max2);

				nf.setArguments(args);
				nf.setTargetFragment(this, PICKER_FRAGMENT);

				nf.show(getFragmentManager().beginTransaction(),
						"MyProgressDialogX");

			} else if (flag == 3) {

				mViewPager.setPagingEnabled(false);
				args.putString("title", resultUiString.get(114));
				args.putInt("bgId", R.drawable.fb1_climb);
				args.putFloat("min", min3);
				args.putFloat("max", max3);

				nf.setArguments(args);
				nf.setTargetFragment(this, PICKER_FRAGMENT);

				nf.show(getFragmentManager().beginTransaction(),
						"MyProgressDialogS");

			} else if (flag == 4) {

				// Types 4 and 5 open the picker with no min or max.
				mViewPager.setPagingEnabled(false);

				args.putString("title", resultUiString.get(115));
				args.putInt("bgId", R.drawable.fb1_mid);

				nf.setArguments(args);
				nf.setTargetFragment(this, PICKER_FRAGMENT);

				nf.show(getFragmentManager().beginTransaction(),
						"MyProgressDialXog");

			} else if (flag == 5) {

				mViewPager.setPagingEnabled(false);

				args.putString("title", resultUiString.get(116));
				args.putInt("bgId", R.drawable.fb1_slow);

				nf.setArguments(args);
				nf.setTargetFragment(this, PICKER_FRAGMENT);

				nf.show(getFragmentManager().beginTransaction(),
						"MyProgresXsDialog");

			} else if (flag == 6) {

				mViewPager.setPagingEnabled(false);

				final EditText input = new EditText(getActivity());

				// Rejects a whole typed or pasted chunk if any of its characters is not a letter,
				// digit, '-' or '_'; returning null keeps the chunk unchanged. For example,
				// pasting "ab c" drops all four characters. The length filter then caps the name
				// at 10 characters.
				InputFilter filter = new InputFilter() {
					public CharSequence filter(CharSequence source, int start,
							int end, Spanned dest, int dstart, int dend) {
						for (int i = start; i < end; i++) {
							if (!Character.isLetterOrDigit(source.charAt(i))
									&& source.charAt(i) != '-'
									&& source.charAt(i) != '_') {
								return "";
							}
						}
						return null;
					}
				};

				input.setFilters(new InputFilter[] {
						filter,
						new InputFilter.LengthFilter(10) });

				input.setTextColor(Color.WHITE);
				// The placeholder text is not copied into the box, so the user starts from an
				// empty field.
				if (tvCustom.getText().toString() != null) {
					if (tvCustom.getText().toString()
							.equals(resultUiString.get(105)))
						input.setText(null);
					else
						input.setText(tvCustom.getText().toString());
				}
				input.setSingleLine();

				AlertDialog alertDialog = new AlertDialog.Builder(getActivity(),android.R.style.Theme_Holo_Dialog_NoActionBar)
						.setTitle(getActivity().getResources().getString(
								R.string.app_name))
						.setIcon(R.drawable.ic_launcher)
						.setMessage(
								resultUiString
										.get(119))
						.setView(input)
						.setPositiveButton(
								resultUiString.get(18),
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										String val = input.getText()
												.toString();
										if ((val == null
												|| val.contains(",,,,"))) {

											Toast.makeText(
													getActivity(),
													"\"" + val
															+ "\" is not valid!",
													Toast.LENGTH_LONG)
													.show();

										} else {

											System.out
													.println("customName1 should goes there");

											// On OK, the entered text becomes the page's name and
											// all five value buttons are rewired. An empty entry
											// is not the placeholder, so later checks count it as
											// a name.
											tvCustom.setText(val);

											nameBank.setText(null);
											nameBank.setBackgroundResource(val !=
													null ? R.drawable.fb_cus_select
															: R.drawable.fb_customize_bank);
											nameBank.setText("");
											tvCustom.setBackgroundResource(0);
											tvCustom.setTextColor(Color.WHITE);
											tvCustom.setPadding(0, 0, 0, 0);
											tvCustom.setTextSize(isTablet ? 20
													: 15);

											if (!val
													.equals(resultUiString
															.get(105))) {
												setClick(nameBank, rootZ, 6);
												setClick(btn1, rootZ, 1);
												setClick(btn2, rootZ, 2);
												setClick(btn3, rootZ, 3);
												setClick(btn4, rootZ, 4);
												setClick(btn5, rootZ, 5);
											}

											setClick(btn1, rootZ, 1);
											setClick(btn2, rootZ, 2);
											setClick(btn3, rootZ, 3);
											setClick(btn4, rootZ, 4);
											setClick(btn5, rootZ, 5);

											// Reads the values back from the button texts. A text
											// containing "..." counts as unset (0); otherwise the
											// literal unit suffix is stripped and the rest parsed,
											// and Float.parseFloat throws NumberFormatException if
											// any other characters remain. The picker result
											// handler and updateDataElseSave use the same parsing.
											float maxAngle = 0.0f;
											float maxRotate = 0.0f;
											float maxClimb = 0.0f;
											float midDeadBand = 0.0f;
											float slowDownAcc = 0.0f;

											if (!btn1.getText().toString()
													.contains("..."))

												maxAngle = Float
														.parseFloat(btn1
																.getText()
																.toString()
																.replace("°",
																		""));

											if (!btn2.getText().toString()
													.contains("..."))

												maxRotate = Float
														.parseFloat(btn2
																.getText()
																.toString()
																.replace("°/s",
																		""));
											if (!btn3.getText().toString()
													.contains("..."))

												maxClimb = Float
														.parseFloat(btn3
																.getText()
																.toString()
																.replace(
																		"cm/s",
																		""));

											if (!btn4.getText().toString()
													.contains("..."))

												midDeadBand = Float
														.parseFloat(btn4
																.getText()
																.toString());

											if (!btn5.getText().toString()
													.contains("..."))

												slowDownAcc = Float
														.parseFloat(btn5
																.getText()
																.toString()
																.replace(
																		"m/s/s",
																		""));
											String nameProfile = tvCustom
													.getText().toString();

											if (nameProfile.equals(resultUiString
													.get(105)))
												nameProfile = null;

										

										 // Save becomes active, with loadState 1, only when all
										 // five values are positive and a name other than the
										 // placeholder is set. Otherwise partly filled values are
										 // only logged.
										 if (maxAngle > 0&& maxRotate > 0 && maxClimb > 0
										 && midDeadBand > 0&&slowDownAcc>0
										 && nameProfile!=null
										
										 )
										 {
										
										 PlaceholderFragment.this.loadState
										 = 1;
										
										 btnSave.setVisibility(View.VISIBLE);
										
										 btnSave.setBackgroundResource(R.drawable.save);
										 
										 String sav = resultUiString.get(117);
										 if(sav.length()>5)
											 btnSave.setTextSize((float)13.5);
										 btnSave.setText(sav);
										
											setClick(btnSave,
										 rootZ, 8);
										
										 }else if (maxAngle != 0 ||
										 maxRotate != 0 ||
										 maxClimb != 0 ||
										 midDeadBand != 0 ||
										 slowDownAcc != 0 || nameProfile !=
										 null) {
										 System.out.println("ss btn1 " +
										 maxAngle);
										 System.out.println("ss btn2 " +
										 maxRotate);
										 System.out.println("ss btn3 " +
										 maxClimb);
										 System.out.println("ss btn4 " +
										 midDeadBand);
										 System.out.println("ss btn5 "
										 +slowDownAcc);
										
										 String bankName =
										 nameBank.getText().toString();
										
										 if (bankName.equals(resultUiString
										 .get(111)))
										 bankName = "";
										
										 System.out.println("profile name : "
										 + bankName);
										
										 }

											dialog.dismiss();

										}

									}
								})
						.setNegativeButton(
								resultUiString.get(89),
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										dialog.dismiss();
									}
								}).create();

				alertDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				// show returns at once, so the check below runs on the values and name as they
				// stand before the user answers. The positive button repeats the check after the
				// name changes.
				alertDialog.show();

				String ss = btn1.getText().toString();
				System.out.println("ss btn1 " + ss);

				float maxAngle = 0.0f;
				float maxRotate = 0.0f;
				float maxClimb = 0.0f;
				float midDeadBand = 0.0f;
				float slowDownAcc = 0.0f;

				if (!btn1.getText().toString().contains("..."))

					maxAngle = Float.parseFloat(btn1.getText().toString()
							.replace("°", ""));

				if (!btn2.getText().toString().contains("..."))

					maxRotate = Float.parseFloat(btn2.getText().toString()
							.replace("°/s", ""));
				if (!btn3.getText().toString().contains("..."))

					maxClimb = Float.parseFloat(btn3.getText().toString()
							.replace("cm/s", ""));

				if (!btn4.getText().toString().contains("..."))

					midDeadBand = Float.parseFloat(btn4.getText().toString());

				if (!btn5.getText().toString().contains("..."))

					slowDownAcc = Float.parseFloat(btn5.getText().toString()
							.replace("m/s/s", ""));

				String nameProfile = tvCustom.getText().toString();

				if (nameProfile.equals(resultUiString.get(105)))
					nameProfile = null;

			

			 if (maxAngle > 0&& maxRotate > 0 && maxClimb > 0 &&
			 midDeadBand > 0&&slowDownAcc>0 && nameProfile!=null) {
			
			 loadState = 1;
			
			 btnSave.setVisibility(View.VISIBLE);
			
			 btnSave.setBackgroundResource(R.drawable.save);
			 String sav = resultUiString.get(117);
			 if(sav.length()>5)
				 btnSave.setTextSize((float)13.5);
			 btnSave.setText(sav);
			 
			 setClick(btnSave, rootZ, 8);
			
			 }else if (maxAngle != 0 ||
			 maxRotate != 0 || maxClimb != 0 || midDeadBand != 0 ||
			 slowDownAcc != 0 || nameProfile != null) {
			 System.out.println("ss btn1 " + maxAngle);
			 System.out.println("ss btn2 " + maxRotate);
			 System.out.println("ss btn3 " + maxClimb);
			 System.out.println("ss btn4 " + midDeadBand);
			 System.out.println("ss btn5 " + slowDownAcc);
			
			 String bankName = nameBank.getText().toString();
			
			 if (bankName.equals(resultUiString.get(111)))
			 bankName = "";
			
			 System.out.println("profile name : " + bankName);
			
			 }

			} else if (flag == 7) {

				mViewPager.setPagingEnabled(false);

				// Only this page's mode flag and the button appearance change. The mode is stored
				// when the profile is saved.
				isExert = !isExert;

			

				 if (isExert) {
				
				
				 btnNormal.setBackgroundResource(R.drawable.mode_sel);
				 btnNormal.setText("I.R.P.C");
				 btnNormal.setPadding(165, 0, 0, 0);
				
				 } else {
					 btnNormal.setBackgroundResource(R.drawable.mode_sea);
					 btnNormal.setPadding(0, 0, 165, 0);
					 btnNormal.setText("Normal");
				 }


			} else if (flag == 8) {

				System.out.println("goes there");

				String customName = nameBank.getText().toString();

				if (customName.equals(resultUiString.get(111)))
					customName = "";

				System.out.println("customName there :" + customName);

				// The stored-profile check uses the pager's current item, while updateDataElseSave
				// saves under this page's own index.
				int profileId = mViewPager.getCurrentItem();
				System.out.println("customName profileId :" + profileId);

				if (DatabaseManager.getInstance().getFlightProfile(profileId) != null) {

					// Paging on means the page is only being shown. The press starts editing: it
					// turns paging off, wires every field plus the name and mode buttons, and
					// relabels save with string 117. Paging off means editing is under way. The
					// press turns paging back on and runs updateDataElseSave, whether or not the
					// values pass its checks.
					if (mViewPager.isPagingEnabled()) {

						mViewPager.setPagingEnabled(false);

						System.out.println("start edit  there");

						setClick(nameBank, rootZ, 6);
						setClick(btn1, rootZ, 1);
						setClick(btn2, rootZ, 2);
						setClick(btn3, rootZ, 3);
						setClick(btn4, rootZ, 4);
						setClick(btn5, rootZ, 5);
						setClick(btnNormal, rootZ, 7);
						
						String sav = resultUiString.get(117);
						if(sav.length()>5)
							btnSave.setTextSize((float)13.5);
						
						
						btnSave.setText(sav);


					} else {

						mViewPager.setPagingEnabled(true);
						System.out.println("finish there");
						updateDataElseSave();

						String sav = resultUiString.get(120);
						
						if(sav.length()>5)
							btnSave.setTextSize((float)13.5);
						btnSave.setText(sav);


						buttonUpload
								.setVisibility(mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED ? View.VISIBLE
										: View.GONE);

					}

				} else {
					// No stored profile yet, so the first press saves at once.
					System.out.println("start create  there");

					mViewPager.setPagingEnabled(true);
					updateDataElseSave();

					buttonUpload
							.setVisibility(mBluetoothLeService.getState() == BluetoothProfile.STATE_CONNECTED ? View.VISIBLE
									: View.GONE);
				
					String sav = resultUiString.get(120);
					if(sav.length()>5)
						btnSave.setTextSize((float)13.5);
					
					btnSave.setText(sav);

				}
				// Both branches end by scrolling the page back to the top.
				CustomScrollView scrollView1 = ((CustomScrollView) rootZ
						.findViewById(R.id.scrollView1));

				scrollView1.fullScroll(View.FOCUS_UP);
			

			}

		}

		/**
		 * Applies a number-picker result. A RESULT_OK result must carry extras with "result" and
		 * "flag". The matching button gets the value plus its unit; then all five values and the
		 * name are re-read to decide whether save becomes active, as in the name dialog.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			switch (requestCode) {
			case PICKER_FRAGMENT:
				if (resultCode == Activity.RESULT_OK) {

					Bundle bundle = data.getExtras();
					String result = bundle.getString("result");
					System.out.println("result selected : " + result);

					int flag = bundle.getInt("flag");

					System.out.println("result flag : " + flag);



					if (flag == 1) {
						btn1.setBackgroundResource(R.drawable.fbl02);
						btn1.setText(result + unit1);

					} else

					if (flag == 2) {

						btn2.setBackgroundResource(R.drawable.fbl02);
						btn2.setText(result + unit2);

					} else if (flag == 3) {

						btn3.setBackgroundResource(R.drawable.fbl02);
						btn3.setText(result + unit3);

					} else if (flag == 4) {

						btn4.setBackgroundResource(R.drawable.fbl02);
						btn4.setText(result);

					} else if (flag == 5) {
						btn5.setBackgroundResource(R.drawable.fbl02);
						btn5.setText(result + unit5);

					}

					float maxAngle = 0.0f;
					float maxRotate = 0.0f;
					float maxClimb = 0.0f;
					float midDeadBand = 0.0f;
					float slowDownAcc = 0.0f;
					if (!btn1.getText().toString().contains("..."))

						maxAngle = Float.parseFloat(btn1.getText().toString()
								.replace("°", ""));

					if (!btn2.getText().toString().contains("..."))

						maxRotate = Float.parseFloat(btn2.getText().toString()
								.replace("°/s", ""));
					if (!btn3.getText().toString().contains("..."))

						maxClimb = Float.parseFloat(btn3.getText().toString()
								.replace("cm/s", ""));

					if (!btn4.getText().toString().contains("..."))

						midDeadBand = Float.parseFloat(btn4.getText()
								.toString());

					if (!btn5.getText().toString().contains("..."))

						slowDownAcc = Float.parseFloat(btn5.getText()
								.toString().replace("m/s/s", ""));

					String nameProfile = tvCustom.getText().toString();

					if (nameProfile.equals(resultUiString.get(105)))
						nameProfile = null;

					if (maxAngle > 0 && maxRotate > 0 && maxClimb > 0
							&& midDeadBand > 0
							&&slowDownAcc>0
							&& (nameProfile != null)) {

						this.loadState = 1;

						btnSave.setVisibility(View.VISIBLE);

						btnSave.setBackgroundResource(R.drawable.save);
						
						String sav = resultUiString.get(117);
						if(sav.length()>5)
							btnSave.setTextSize((float)13.5);
						btnSave.setText(sav);

						setClick(btnSave, rootZ, 8);
					}

				}// result_ok

				break;

			default:
				break;
			}

		}

		/**
		 * Styles one label: text size 15, or 22 on tablets, and the L003 font loaded from assets
		 * on each call. The text is white and left-aligned, shifted right by 2% of the screen
		 * width, for example 21.6 px on a 1080 px wide screen.
		 */
		public void setText(String words, TextView stv, boolean isTablet,
				boolean capital) {

			stv.setTextSize(15);
			if (isTablet)
				stv.setTextSize(22);

			Typeface myTypeface = Typeface.createFromAsset(
					getActivity().getAssets(),
					"fonts/TitilliumText22L003.otf");
			stv.setTypeface(myTypeface);
			stv.setText(words);
			stv.setPadding(20, 10, 20, 20);
			stv.setTextColor(Color.WHITE);

			stv.setGravity(Gravity.LEFT);
			stv.setX((float) (screenWidth * 0.02));

		}

		/**
		 * Sets the font and routes clicks to onButtonClick with the given type. Calling it again
		 * on the same button replaces the earlier listener.
		 */
		public void setClick(Button btn, final View rtView, final int type) {

			Typeface myTypeface = FontCache.get("fonts/TitilliumText22L003.otf",  getActivity());
			btn.setTypeface(myTypeface);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					onButtonClick(type);
			

				}

			});

		}

		/**
		 * Checks the values in order, then saves. The first value still at 0 shows its label with
		 * message 63 and stops; a missing name does the same. Negative values pass, since only 0
		 * is rejected. Otherwise a FlightProfile is built with this page's index as id, the five
		 * values, the name and mode 4 or 0. It goes to createOrUpdateProfile together with two
		 * messages built from strings 121 and 122.
		 */
		public void updateDataElseSave() {
			float maxAngle = 0.0f;
			float maxRotate = 0.0f;
			float maxClimb = 0.0f;
			float midDeadBand = 0.0f;
			float slowDownAcc = 0.0f;
			if (!btn1.getText().toString().contains("..."))

				maxAngle = Float.parseFloat(btn1.getText().toString()
						.replace("°", ""));

			if (!btn2.getText().toString().contains("..."))

				maxRotate = Float.parseFloat(btn2.getText().toString()
						.replace("°/s", ""));
			if (!btn3.getText().toString().contains("..."))

				maxClimb = Float.parseFloat(btn3.getText().toString()
						.replace("cm/s", ""));

			if (!btn4.getText().toString().contains("..."))

				midDeadBand = Float.parseFloat(btn4.getText().toString());

			if (!btn5.getText().toString().contains("..."))

				slowDownAcc = Float.parseFloat(btn5.getText().toString()
						.replace("m/s/s", ""));

			if (maxAngle == 0) {

				Toast.makeText(
						getActivity(),
						resultUiString.get(112) + " "
								+ resultUiString.get(63), Toast.LENGTH_LONG)
						.show();
				
			} else if (maxRotate == 0) {
				Toast.makeText(
						getActivity(),
						resultUiString.get(113) + " "
								+ resultUiString.get(63), Toast.LENGTH_LONG)
						.show();
			} else if (maxClimb == 0) {
				Toast.makeText(
						getActivity(),
						resultUiString.get(114) + " "
								+ resultUiString.get(63), Toast.LENGTH_LONG)
						.show();
			} else if (midDeadBand == 0) {
				Toast.makeText(
						getActivity(),
						resultUiString.get(115) + " "
								+ resultUiString.get(63), Toast.LENGTH_LONG)
						.show();
				
			} else if (slowDownAcc == 0) {
				Toast.makeText(
						getActivity(),
						resultUiString.get(116) + " "
								+ resultUiString.get(63), Toast.LENGTH_LONG)
						.show();
				
			} else {
				

				String nameProfile = tvCustom.getText().toString();
				
				if (nameProfile == null
						|| nameProfile.equals(resultUiString.get(105)))

					Toast.makeText(
							getActivity(),
							"Profile " + resultUiString.get(8) + " "
									+ resultUiString.get(63), Toast.LENGTH_LONG)
							.show();
				else {

					FlightProfile profile = new FlightProfile();

					profile.setId(index);
					profile.setMaxAngle(maxAngle);
					profile.setMaxRotate(maxRotate);
					profile.setMaxClimb(maxClimb);
					profile.setMidDeadBand(midDeadBand);
					profile.setSlowDownAcc(slowDownAcc);
					profile.setName(nameProfile);
					// 4 = I.R.P.C mode, 0 = normal mode
					int i = isExert ? 4
							: 0 ;
					profile.setFlightmode((byte) i);

			

					this.loadState = 2;

					System.out
							.println("flightmode normal or IRPC:" + i);

					DatabaseManager.getInstance().createOrUpdateProfile(index, profile,
							"Profile : " + nameProfile + " "+resultUiString.get(121),
							"Profile : " + nameProfile + " "+resultUiString.get(122),
							getActivity());

					setClick(btnSave, rootZ, 8);

				}

			}
		}

	}

	/**
	 * Builds a fresh page fragment for each position it is asked for. The page count comes from
	 * setCount.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
	
			// Each page object is a fragment, so its view identifies it.
			return object != null && ((PlaceholderFragment) object).getView() == view;
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(PlaceholderFragment.ARG_SECTION_NUMBER, position);
			fragment.setArguments(args);
			return fragment;

		}

		/**
		 * Set to 7 in onCreate; the dot array is sized from it.
		 */
		public int count;

		public void setCount(int count) {
			this.count = count;
		}

		@Override
		public int getCount() {
			return count;
		}

		/**
		 * Only the first two positions have titles; the rest return null.
		 */
		@Override
		public CharSequence getPageTitle(int position) {

			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.title_section1).toUpperCase(l);
			case 1:
				return getString(R.string.title_section2).toUpperCase(l);
			}
			return null;
		}
	}

	@Override
	protected void onDestroy() {

		dots = null;

		super.onDestroy();

	}

	/**
	 * Callback attached to the service on connection. Of its four methods, only
	 * notifyConnectedGATT does any work: it redraws the options menu on the UI thread.
	 */
	public class DCServiceCb implements BluetoothLeService.BLEServiceCallback {

		public void displayRssi(final int rssi) {
			runOnUiThread(new Runnable() {
				public void run() {

				}
			});

		}

		public void notifyConnectedGATT() {
			runOnUiThread(new Runnable() {
				public void run() {
					invalidateOptionsMenu();
				}
			});
		}

		public void notifyDisconnectedGATT() {
			runOnUiThread(new Runnable() {
				public void run() {

				}
			});
		}

		public void displayGATTServices() {
			runOnUiThread(new Runnable() {
				public void run() {

				}
			});
		}
	}

	private DCServiceCb mDCServiceCb = new DCServiceCb();

	/**
	 * Static so the pages can reach the service. It is null until onServiceConnected runs and
	 * again after onServiceDisconnected.
	 */
	public static BluetoothLeService mBluetoothLeService;

	/**
	 * Order matters here. The database, the UI text table, the screen size and isTablet are all
	 * set before setAdapter, because the pages the adapter builds read them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_flight_bank);
		// Must run before any page calls DatabaseManager.getInstance.
		DatabaseManager.init(this);

		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		SystemUtils.writefile(this, "FlightBank");
		SystemUtils.writefile(this, "density "
				+ getResources().getDisplayMetrics().density);

		// Diagonal screen size in inches, only logged. Example: 1080 × 1920 at 480 dpi gives 2.25
		// and 4 inches, and sqrt(5.0625 + 16) ≈ 4.59.
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int dens = dm.densityDpi;
		double wi = (double) width / (double) dens;
		double hi = (double) height / (double) dens;
		double x = Math.pow(wi, 2);
		double y = Math.pow(hi, 2);
		double screenInches = Math.sqrt(x + y);

		System.out.print(" getResources().getDisplayMetrics().density "
				+ screenInches);

		passedMacAddress = getIntent().getStringExtra("xaddress");

		ImageView dot1 = (ImageView) findViewById(R.id.imageViewDot1);

		ImageView dot2 = ((ImageView) findViewById(R.id.imageView3));
		ImageView dot3 = ((ImageView) findViewById(R.id.imageView4));
		ImageView dot4 = ((ImageView) findViewById(R.id.imageView5));

		ImageView dot5 = ((ImageView) findViewById(R.id.imageView6));

		ImageView dot6 = ((ImageView) findViewById(R.id.imageView7));

		ImageView dot7 = ((ImageView) findViewById(R.id.imageView8));


		resultUiString = ReadExcel
				.getUIString(getApplicationContext());

		bankgr = (LinearLayout) findViewById(R.id.bac);
		bankgr.setBackgroundColor(Color.parseColor("#474747"));

		TextView textViewC1 = (TextView) findViewById(R.id.textViewC1);

		TextViewConfig.setText( this,textViewC1,
				resultUiString.get(97), "#000000",
				"fonts/TitilliumText22L004.otf", 20);

		TextView tvCh6 = (TextView) findViewById(R.id.textViewCh6);

		TextViewConfig.setText( this,tvCh6,
				resultUiString.get(51), "#ffffff",
				"fonts/TitilliumText22L004.otf", 12);

	
		// screenWidth and screenHeight feed the pages' label offset and shrink factor.
		display = getWindowManager().getDefaultDisplay();
		size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;

		(findViewById(R.id.imageViewButUpload))
				.getLayoutParams().width = (int) (screenWidth * 0.12);

		(findViewById(R.id.imageViewPLay))
				.getLayoutParams().width = (int) (screenWidth * 0.12);

		// The activity's fragment manager, also kept in the static field.
		fm = getFragmentManager();

		byteList = new ArrayList<byte[]>();

		mSectionsPagerAdapter = new SectionsPagerAdapter(fm);

		// Seven pages, each matched to one of the seven dot views found above.
		mSectionsPagerAdapter.setCount(7);
		dotsCount = mSectionsPagerAdapter.getCount();
		dots = new ImageView[dotsCount];

		dots[0] = dot1;
		dots[1] = dot2;
		dots[2] = dot3;
		dots[3] = dot4;

		dots[4] = dot5;
		dots[5] = dot6;
		dots[6] = dot7;

		setUiPageViewController();

		isTablet = ReadExcel.isTabletDevice(this);

		mViewPager = (CustomViewPager) findViewById(R.id.pager);

		mViewPager.setEnabled(true);


		// ViewPager raises any limit below 1 to 1, so the pages on either side are still kept
		// alive.
		mViewPager.setOffscreenPageLimit(0);

		mViewPager.setOnPageChangeListener(viewPagerPageChangeListener);

		mViewPager.setAdapter(mSectionsPagerAdapter);

		// SetBackButtonRunnable receives the pager, handler, text table and address. It is set up
		// and run once here.
		SetBackButtonRunnable setBackbtn = new SetBackButtonRunnable();
		boolean onPage = mViewPager.isPagingEnabled();
		System.out.println("onPage :" + onPage);
		setBackbtn.init(R.id.imageButtoasdasdn1,ReadExcel.isTabletDevice(this) ? R.drawable.back2
				: R.drawable.back, this, handler, mViewPager, resultUiString,
				passedMacAddress);
		setBackbtn.run();

	}


	/**
	 * Last packet length from a notify broadcast; 0 until one arrives.
	 */
	private int packetLength = 0;

	/**
	 * Opens with the first dot filled, matching page 0.
	 */
	private void setUiPageViewController() {


		for (int i = 0; i < dotsCount; i++) {
			dots[i].setImageResource(R.drawable.dot_e);
	
		}

		dots[0].setImageResource(R.drawable.dot_s);

	}

	/**
	 * Unbinds only when the service reports itself bound. It then blocks the main thread for one
	 * second before the normal stop.
	 */
	@Override
	public void onStop() {

		if (mServiceConnection != null && mBluetoothLeService!=null && mBluetoothLeService.bound)
			unbindService(mServiceConnection);

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();

		}

		super.onStop();
	}

	/**
	 * Counts reconnect attempts after disconnects. It is reset on each successful connect and
	 * after the pairing dialog is shown.
	 */
	private int connectionCount;

	private Display display;

	private Point size;

	/**
	 * Back with paging on, meaning no page is being edited, opens the settings screen with
	 * CLEAR_TOP and the device address. While a page is being edited nothing extra happens.
	 * super.onKeyDown is called in both cases.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (mViewPager.isPagingEnabled()) {

				startActivity(new Intent().setClass(this, SettingActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.putExtra("DEVICE_ADDRESS", passedMacAddress));

			} else
				System.out.println("really can set ");

		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Screen size from Display.getSize in onCreate. The fields are static so the pages can read
	 * them.
	 */
	static int screenHeight, screenWidth ;

}
