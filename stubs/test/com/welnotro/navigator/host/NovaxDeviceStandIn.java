// Stands in for one Novax flight controller: it advertises to LE scans, takes GATT connections to
// its address and answers the frames written to it from its own state (NOTES, "The device protocol").
package com.welnotro.navigator.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.welnotro.navigator.backend.NovaXCheck;
import com.welnotro.navigator.util.SampleGattAttributes;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NovaxDeviceStandIn {

	/** Android reports a connection attempt to an absent device as failed after about 30 s. */
	public static final long CONNECT_TIMEOUT = 30000;

	public final String address, name;
	public final BluetoothDevice device;
	/** Out of range it neither advertises nor takes connections. */
	public boolean inRange = true;
	// its state
	public int height, camera, cameraAngle, rthMetres, rthMode, geoFlags, geoH, geoD;
	/** The whole version reply: text and a line end (older firmware ends it with the space alone). */
	public String firmware = "V01.16 \n";
	/**
	 * The bank profiles stored per option: the setBank payload (BluetoothLeService.setBank), whose
	 * first byte is the option; getBank(option) answers with it, nothing while none is stored.
	 */
	public final Map<Integer, byte[]> banks = new HashMap<Integer, byte[]>();
	/** Every frame written to the write characteristic, in order. */
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
	/** The connection in use, null while none. */
	public BluetoothGatt gatt;

	private final Handler main = new Handler(Looper.getMainLooper());

	public NovaxDeviceStandIn(String address, String name) {
		this.address = address;
		this.name = name;
		defaults();
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::connecting);
	}

	private void defaults() {
		height = 20;
		camera = 1;
		cameraAngle = -30;
		rthMetres = 25;
		rthMode = 0;
		geoFlags = 1;
		geoH = 20;
		geoD = 100;
		banks.clear();
	}

	/** One sighting for every active LE scan; pairingFlag 0 offers pairing, 1 resets the count. */
	public void advertise(int pairingFlag) {
		if (!inRange)
			return;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		if (scanner != null)
			for (ScanCallback cb : shadowOf(scanner).getScanCallbacks())
				cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, ScanRecord.parseFromBytes(record(pairingFlag)), -60, SystemClock.elapsedRealtimeNanos()));
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks()))
			cb.onLeScan(device, -60, record(pairingFlag));
	}

	/** The 62-byte scan record; a fresh one each time, as the screens reverse it in place. */
	public static byte[] record(int pairingFlag) {
		byte[] r = new byte[62];
		r[0] = 2;
		r[1] = 1;
		r[2] = 6;
		r[3] = 0x11;
		r[4] = 7;
		UUID u = UUID.fromString(SampleGattAttributes.NOVAX_SERVICE_V);
		ByteBuffer.wrap(r, 5, 16).order(ByteOrder.LITTLE_ENDIAN).putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits());
		r[21] = 4;
		r[22] = (byte) 0xFF;
		r[23] = (byte) pairingFlag;
		return r;
	}

	/** The link drops, as when the device leaves range (set inRange false first to keep it away). */
	public void dropLink() {
		BluetoothGatt g = gatt;
		if (g != null)
			shadowOf(g).notifyDisconnection(address);
	}

	private void connecting(BluetoothGatt g) {
		ShadowBluetoothGatt sg = shadowOf(g);
		BluetoothGattService s = new BluetoothGattService(uuid(SampleGattAttributes.NOVAX_SERVICE_V), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		s.addCharacteristic(new BluetoothGattCharacteristic(uuid(SampleGattAttributes.NOVAX_COMMAND),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(uuid(SampleGattAttributes.NOVAX_READ),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		read.addDescriptor(new BluetoothGattDescriptor(uuid(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(read);
		s.addCharacteristic(new BluetoothGattCharacteristic(uuid(SampleGattAttributes.NOVAX_WRITE),
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		sg.addDiscoverableService(s);
		sg.allowCharacteristicNotification(read);
		sg.setGattCallback(new Link(sg.getGattCallback(), read));
		main.post(() -> sg.notifyConnection(address));
	}

	private static UUID uuid(String s) {
		return UUID.fromString(s);
	}

	/** Sits between the shadow's gatt and the app's callback: sees the link's changes and the writes. */
	private class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback app;
		private final BluetoothGattCharacteristic read;

		Link(BluetoothGattCallback app, BluetoothGattCharacteristic read) {
			this.app = app;
			this.read = read;
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt g, int status, int state) {
			if (state == BluetoothProfile.STATE_CONNECTED && !inRange) {
				main.postDelayed(() -> app.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED), CONNECT_TIMEOUT);
				return;
			}
			if (state == BluetoothProfile.STATE_CONNECTED) {
				gatt = g;
			} else if (g == gatt) {
				gatt = null;
			}
			app.onConnectionStateChange(g, status, state);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] frame = c.getValue().clone();
			app.onCharacteristicWrite(g, c, status);
			if (g == gatt && c.getUuid().equals(uuid(SampleGattAttributes.NOVAX_WRITE))) {
				received.add(frame);
				final byte[] reply = answer(frame);
				if (reply != null)
					main.post(() -> notify(g, reply));
			}
		}

		private void notify(BluetoothGatt g, byte[] reply) {
			if (g != gatt)
				return;
			read.setValue(reply);
			app.onCharacteristicChanged(g, read, reply);
		}
	}

	private static ByteBuffer frame(char command, int length) {
		return ByteBuffer.allocate(4 + length).order(ByteOrder.LITTLE_ENDIAN).put((byte) '&').put((byte) '$').put((byte) command).put((byte) length);
	}

	private synchronized byte[] answer(byte[] f) {
		if (f[1] == '%' && f[4] == 'b') {
			banks.put((int) f[6], Arrays.copyOfRange(f, 6, 6 + (f[5] & 0xFF)));
			return "&$c".getBytes();
		}
		switch (f[2]) {
		case 'V':
			return firmware.getBytes();
		case 'M':
			return frame('M', 1).put((byte) height).array();
		case 'm':
			height = f[3];
			break;
		case 'E':
			return frame('E', 1).put((byte) camera).array();
		case 'e':
			camera = f[3];
			cameraAngle = f[4];
			break;
		case 'H':
			return frame('H', 5).putFloat(rthMetres * 100f).put((byte) rthMode).array();
		case 'h':
			rthMetres = Math.round(ByteBuffer.wrap(f, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat() / 100);
			rthMode = f[7];
			break;
		case 'N':
			return frame('N', 6).put((byte) geoFlags).putShort((short) geoH).putShort((short) geoD).put((byte) 0).array();
		case 'n':
			ByteBuffer n = ByteBuffer.wrap(f, 4, 4).order(ByteOrder.LITTLE_ENDIAN);
			geoFlags = f[3];
			geoH = n.getShort() & 0xFFFF;
			geoD = n.getShort() & 0xFFFF;
			break;
		case 'F':
			defaults();
			return "Set Copter to defaults\n".getBytes();
		case 'C':
			break;
		case 'b':
			byte[] bank = banks.get((int) f[3]);
			return bank == null ? null : NovaXCheck.encodeData(bank, f[3], 'b', bank.length);
		default:
			return null;
		}
		return "&$c".getBytes();
	}
}
