/*
 * Keeps one GATT link at a time, whose gatt and address are static and shared by every bound
 * screen, and turns the callback's events into broadcasts plus calls on the single registered
 * BLEServiceCallback. A screen calls initialize, then connect. After discovery it runs setCmdChar,
 * setReadChar and setWriteChar in turn, and the command methods reach the device only once
 * setWriteChar has found the write characteristic. Each command is either ASCII command characters
 * plus payload bytes, or an encodeData frame for setBank. write moves every frame to the main
 * thread before setting it on the write characteristic, and replies come back as
 * ACTION_DATA_NOTIFY broadcasts.
 */
package com.welnotro.navigator.backend;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.welnotro.navigator.util.SampleGattAttributes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

/**
 * Holds the Bluetooth LE link to the Novax flight controller for every screen. GATT events go
 * out as broadcasts; commands are written to the Novax write characteristic, and the device
 * answers with notifications on the read characteristic.
 */
public class BluetoothLeService extends Service {

	/**
	 * Each callback is skipped while no listener is set, and setBLEServiceCb replaces any earlier
	 * listener, so only one screen hears these calls at a time.
	 */
	public interface BLEServiceCallback {
		void displayRssi(int rssi);
		void notifyConnectedGATT();
		void notifyDisconnectedGATT();
		void displayGATTServices();
	}

	/**
	 * Returned from onBind, so a screen bound in the same process gets this service object itself
	 * and calls its methods directly.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	/**
	 * connect compares a new address with this one to choose between reusing the open link and
	 * opening a new one.
	 */
	public static String mBluetoothDeviceAddress;
	/**
	 * Static so getBtGatt can hand it out without an instance; onDestroy closes it and sets it
	 * back to null.
	 */
	private static BluetoothGatt mBluetoothGatt;
	/**
	 * True from onBind or onRebind until onUnbind.
	 */
	public boolean bound;
	private BluetoothAdapter mBluetoothAdapter;
	private BLEServiceCallback mBLEServiceCb;
	/**
	 * Null until setWriteChar finds the characteristic; while it is null, write drops every frame
	 * without a word.
	 */
	private BluetoothGattCharacteristic mWriteChar;
	/**
	 * Only stored and returned here; what the number means is up to the callers of setState.
	 */
	private int mState;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Bound to the main looper, so write can move a frame from a timer thread onto the main
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			System.out.println("gatt state " + newState + " status " + status);
			// Only the connected and disconnected states are reported; connecting and
			// disconnecting send nothing.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_CONNECTED").putExtra("android.ble.common.EXTRA_STATUS", status));
				if (mBLEServiceCb != null)
					mBLEServiceCb.notifyConnectedGATT();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED").putExtra("android.ble.common.EXTRA_STATUS", status));
				if (mBLEServiceCb != null)
					mBLEServiceCb.notifyDisconnectedGATT();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery sends nothing, so a screen waiting for SERVICES_DISCOVERED gets
			// no broadcast at all.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"));
				if (mBLEServiceCb != null)
					mBLEServiceCb.displayGATTServices();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			sendBroadcast(dataIntent("android.ble.common.ACTION_DATA_READ", characteristic, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			sendBroadcast(dataIntent("android.ble.common.ACTION_DATA_WRITE", characteristic, status));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// The value is read once, so the flag and the length below describe the same bytes
			// that dataIntent puts into EXTRA_DATA.
			byte[] value = characteristic.getValue();
			// Only a '&%' frame (NovaXCheck.encodeData) carries parameters.
			boolean param = value != null && value.length > 1 && value[0] == '&' && value[1] == '%';
			// A notification has no status of its own, so GATT_SUCCESS is always sent. For
			// example, a reply starting with '&' '%' gives EXTRA_FLOAT true, while one starting
			// with '&' '$' or a single byte gives false.
			sendBroadcast(dataIntent("android.ble.common.ACTION_DATA_NOTIFY", characteristic, BluetoothGatt.GATT_SUCCESS)
					.putExtra("android.ble.common.EXTRA_FLOAT", param)
					.putExtra("android.ble.common.EXTRA_LENGTH", value == null ? 0 : value.length));
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (mBLEServiceCb != null)
				mBLEServiceCb.displayRssi(rssi);
		}
	};

	/**
	 * Packs the raw value bytes, the characteristic's UUID as a string, and the status, so one
	 * receiver can tell reads, writes and notifications apart by the action alone.
	 */
	private Intent dataIntent(String action, BluetoothGattCharacteristic characteristic, int status) {
		return new Intent(action).putExtra("com.example.bluetooth.le.EXTRA_DATA", characteristic.getValue())
				.putExtra("android.ble.common.EXTRA_UUID", characteristic.getUuid().toString())
				.putExtra("android.ble.common.EXTRA_STATUS", status);
	}

	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		bound = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind rather than onBind when a client binds
		// again.
		bound = false;
		return true;
	}

	@Override
	public void onDestroy() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		// Cleared with the link, so a command that arrives after destruction finds no write
		// characteristic and is dropped.
		mWriteChar = null;
		super.onDestroy();
	}

	public void setBLEServiceCb(BLEServiceCallback cb) {
		mBLEServiceCb = cb;
	}

	/**
	 * Must run before connect, which returns false while the adapter is null.
	 */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * The address last connected reuses its open link; another address gets a new one.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null)
			return false;
		// Same address with a link still held: the old link reconnects rather than being replaced.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null)
			return mBluetoothGatt.connect();
		// Any other address closes the old link first, so at most one link stays open.
		if (mBluetoothGatt != null)
			mBluetoothGatt.close();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBluetoothDeviceAddress = address;
		// autoConnect false asks for a direct connection now. true only means the attempt started,
		// and the outcome arrives in onConnectionStateChange.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return true;
	}

	public void disconnect() {
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}

	public static BluetoothGatt getBtGatt() {
		return mBluetoothGatt;
	}

	/**
	 * Null when there is no link, when the services have not been discovered yet, or when the
	 * characteristic is missing, so the three set*Char methods only work after discovery.
	 */
	private BluetoothGattCharacteristic novaxChar(String uuid) {
		BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(UUID.fromString(SampleGattAttributes.NOVAX_SERVICE_V));
		return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
	}

	// The handshake: command, then read (notifications on), then write characteristic.
	public void setCmdChar(String address) {
		// A different address, or a link without the command characteristic, sends no broadcast,
		// so the handshake stops at this step.
		if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equals(address)
				&& novaxChar(SampleGattAttributes.NOVAX_COMMAND) != null)
			sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_CMDC_DISCOVERED"));
	}

	public void setReadChar() {
		BluetoothGattCharacteristic readChar = novaxChar(SampleGattAttributes.NOVAX_READ);
		if (readChar == null)
			return;
		// Turning notification on locally and writing the configuration descriptor are both needed
		// before the device's notifications reach onCharacteristicChanged.
		mBluetoothGatt.setCharacteristicNotification(readChar, true);
		BluetoothGattDescriptor descriptor = readChar.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// writeDescriptor only queues the write; the broadcast below goes out at once, not when
		// the write completes.
		mBluetoothGatt.writeDescriptor(descriptor);
		sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_RXC_DISCOVERED"));
	}

	public void setWriteChar() {
		mWriteChar = novaxChar(SampleGattAttributes.NOVAX_WRITE);
		if (mWriteChar != null)
			sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_TXC_DISCOVERED"));
	}

	/**
	 * Timers call the commands from their own threads, so every write is done on the main thread.
	 */
	private void write(final byte[] frame) {
		// Off the main thread, the frame is posted and write runs again on the main thread, where
		// this check then passes.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				public void run() {
					write(frame);
				}
			});
			return;
		}
		if (mBluetoothGatt == null || mWriteChar == null)
			return;
		System.out.println("write " + frame.length + " bytes");
		// The one characteristic object is shared, so its value is set right before each write.
		mWriteChar.setValue(frame);
		mBluetoothGatt.writeCharacteristic(mWriteChar);
	}

	private void send(char[] command, byte... payload) {
		// The command characters become ASCII bytes, and the payload bytes follow them unchanged.
		write(NovaXCheck.concat(NovaXCheck.stringToBytesASCII(new String(command)), payload));
	}

	/**
	 * For example, command('E') gives sync1, sync2, 'E'.
	 */
	private static char[] command(char c) {
		return new char[]{NOVAXcommand.sync1, NOVAXcommand.sync2, c};
	}

	/**
	 * Example: 1.0f gives the bytes 00 00 80 3F.
	 */
	private static byte[] float32(float f) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(f).array();
	}

	public void getVersion() {
		send(NOVAXcommand.getVersion);
	}

	// &$M / &$m h: the height limit in metres.
	public void getMH() {
		send(NOVAXcommand.getMidstickParam);
	}

	public void setMH(int h) {
		// Only the low 8 bits of h are sent, so 300 goes out as 44.
		send(NOVAXcommand.setMidstickParam, (byte) h);
	}

	public void getCameraTilt() {
		send(command('E'));
	}

	public void setCameraTilt(boolean on, int angle) {
		// On is sent as 2 and off as 1; the angle is one signed byte, so -30 goes out as 0xE2.
		send(command('e'), (byte) (on ? 2 : 1), (byte) angle);
	}

	public void getRTH() {
		send(command('H'));
	}

	// &$h, the height (metres x 100) as float32 little endian, the return mode.
	public void setRTH(int metres, int mode) {
		// Example: 50 metres becomes 5000f, bytes 00 40 9C 45, followed by the mode byte.
		send(command('h'), NovaXCheck.concat(float32(metres * 100f), new byte[]{(byte) mode}));
	}

	public void getGeo() {
		send(command('N'));
	}

	// &$n, flags (bit0 fence, bit1 ps, bit2 isSet), height u16 LE, distance u16 LE.
	public void setGeofence(boolean fence, boolean ps, boolean isSet, int[] input) {
		// Example: fence and isSet on with ps off gives 1 | 4 = 5.
		byte flags = (byte) ((fence ? 1 : 0) | (ps ? 2 : 0) | (isSet ? 4 : 0));
		// input[0] is the height and input[1] the distance, each through intToUnsigned; input must
		// hold at least two entries.
		send(command('n'), NovaXCheck.concat(NovaXCheck.concat(new byte[]{flags}, NovaXCheck.intToUnsigned(input[0])), NovaXCheck.intToUnsigned(input[1])));
	}

	public void reset() {
		send(NOVAXcommand.reset);
	}

	public void factoryReset() {
		send(NOVAXcommand.factoryReset);
	}

	public void compass() {
		send(NOVAXcommand.callibrateCompass);
	}

	public void getBank(int option) {
		send(NOVAXcommand.getBankParam, (byte) option);
	}

	/**
	 * One NovaXCheck.encodeData frame: '&' '%' index(0) 0 'b' length payload checksum, the payload
	 * being bank[0] bank[1] (2, flight mode), the five floats as float32 little endian (angle,
	 * rotate, climb, dead band, slow-down) and the name in ASCII up to the end. The device answers
	 * getBank(option) with a frame of the same layout whose index byte is the option.
	 */
	public void setBank(byte[] bank, float[] data, String name) {
		// The payload starts as the bank array itself; each concat builds a new array, so bank is
		// not changed. Floats are appended in the order they have in data.
		byte[] payload = bank;
		for (float f : data)
			payload = NovaXCheck.concat(payload, float32(f));
		payload = NovaXCheck.concat(payload, NovaXCheck.stringToBytesASCII(name));
		write(NovaXCheck.encodeData(payload, 0, 'b', payload.length));
	}

}
