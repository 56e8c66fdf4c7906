/*
 * Tests the pairing screens: PairNewActivity with the LE scanner and PairOldActivity with the
 * older LeScanCallback. It checks how many sightings list a device, which scan records are ignored
 * and what a tapped row starts. It also checks one scan at a time across pause and resume, and
 * renaming or disconnecting the connected device's row. scanning() builds the new screen past its
 * overlay and Bluetooth request; list() and tap() read and tap its grid, and scanMessage() reads
 * the scan dialog. Devices announce themselves through advertise() with a flag of 0 or 1.
 */
package com.welnotro.navigator;

import static com.welnotro.navigator.MainActivityTest.started;
import static com.welnotro.navigator.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.welnotro.navigator.adapter.ReadExcel;
import com.welnotro.navigator.backend.DatabaseManager;
import com.welnotro.navigator.host.NavigatorHost;
import com.welnotro.navigator.host.NovaxDeviceStandIn;
import com.welnotro.navigator.model.NovaxDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

	Application app;

	@Before
	public void setUp() throws Exception {
		NavigatorHost.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	/** PairNewActivity as MainActivity.pair starts it, past the first-visit overlay and Bluetooth request: scanning. */
	static ActivityController<PairNewActivity> scanning(Intent intent) {
		ActivityController<PairNewActivity> c = Robolectric.buildActivity(PairNewActivity.class, intent).setup();
		// Removing the overlay starts a scan loop; the idles let queued steps run before and after
		// Bluetooth is allowed.
		c.get().remove(c.get().findViewById(R.id.overlay));
		NavigatorHost.idle(10);
		NavigatorHost.allowBluetooth(c.get());
		NavigatorHost.idle(10);
		return c;
	}

	static GridView list(Activity pair) {
		return (GridView) pair.findViewById(R.id.pair_gridview);
	}

	/** The user taps row pos; returns the intent the screen then starts. */
	static Intent tap(Activity pair, int pos) {
		GridView gv = list(pair);
		// getView builds a row for pos so the click has a view; the id passed is pos as well.
		gv.performItemClick(gv.getAdapter().getView(pos, null, gv), pos, pos);
		// Null if the tap started nothing.
		return shadowOf(pair).getNextStartedActivity();
	}

	static String scanMessage() {
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Null once the dialog is dismissed; the cast fails if the latest dialog is not a
		// ProgressDialog.
		return d.isShowing() ? shadowOf(d).getMessage().toString() : null;
	}

	@Test
	public void pairListsKnownAtOnceAndNewAfterSightings() {
		// one that advertises no name
		NovaxDeviceStandIn fresh = new NovaxDeviceStandIn("00:11:22:33:44:01", null);
		NovaxDeviceStandIn known = new NovaxDeviceStandIn("00:11:22:33:44:02", "Novax350");
		// stands for an earlier pairing having stored this device
		DatabaseManager.init(app);
		DatabaseManager.getInstance().addDevice(new NovaxDevice("Hawk", known.address));
		PairNewActivity pair = Robolectric.buildActivity(PairNewActivity.class).setup().get();
		// No language has been set, so the button reads NEXT.
		assertEquals("NEXT", text(pair, R.id.textView1));
		pair.remove(pair.findViewById(R.id.overlay));
		// The scan dialog shows from the start and is dismissed once the first row appears.
		assertEquals(ReadExcel.getUIString(app).get(13), scanMessage());
		NavigatorHost.idle(10);
		NavigatorHost.allowBluetooth(pair);
		NavigatorHost.idle(10);
		fresh.advertise(0);
		fresh.advertise(0);
		// Two sightings of a new device are not enough; the third lists it.
		assertEquals(0, list(pair).getAdapter().getCount());
		fresh.advertise(0);
		assertEquals(1, list(pair).getAdapter().getCount());
		// A device that advertises no name gets an empty row name.
		assertEquals("", ((TextView) list(pair).getAdapter().getView(0, null, list(pair)).findViewById(R.id.textView1)).getText().toString());
		assertNull(scanMessage());
		// A device already stored is listed on its first sighting.
		known.advertise(0);
		assertEquals(2, list(pair).getAdapter().getCount());
		// Row 1 starts MainActivity with the stored name rather than the advertised one, and sets
		// novax_pair.
		Intent open = tap(pair, 1);
		assertEquals(MainActivity.class.getName(), started(open));
		assertEquals(known.address, open.getStringExtra(MainActivity.EXTRAS_DEVICE_ADDRESS));
		assertEquals("Hawk", open.getStringExtra(MainActivity.EXTRAS_DEVICE_NAME));
		assertTrue(app.getSharedPreferences("nav", 0).getBoolean("novax_pair", false));
	}

	@Test
	public void sightingCountsAndDatalink() {
		NovaxDeviceStandIn a = new NovaxDeviceStandIn("00:11:22:33:44:01", "Novax350");
		NovaxDeviceStandIn eye = new NovaxDeviceStandIn("00:11:22:33:44:02", "RCEYE");
		PairNewActivity pair = scanning(null).get();
		// an advertiser of another service is never listed, nor one with a short or no scan record
		byte[] other = NovaxDeviceStandIn.record(0);
		// One byte of an otherwise matching record is flipped, so the record no longer matches the
		// service.
		other[5] ^= 1;
		// The scanner's registered callback, used to feed results in directly.
		ScanCallback cb = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
		BluetoothDevice stranger = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:03");
		for (int i = 0; i < 3; i++)
			cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(stranger, ScanRecord.parseFromBytes(other.clone()), -60, 0));
		// Three bytes make a short record, and the next result carries none at all.
		cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(stranger, ScanRecord.parseFromBytes(new byte[] { 2, 1, 6 }), -60, 0));
		cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(stranger, null, -60, 0));
		assertEquals(0, list(pair).getAdapter().getCount());
		a.advertise(0);
		a.advertise(0);
		assertEquals(0, list(pair).getAdapter().getCount());
		a.advertise(0);
		assertEquals(1, list(pair).getAdapter().getCount());
		// one new device is shown until a flag 1 sighting resets that
		for (int i = 0; i < 3; i++)
			eye.advertise(0);
		assertEquals(1, list(pair).getAdapter().getCount());
		// The flag 1 sighting resets the hold, and one more flag 0 sighting lists the second
		// device.
		eye.advertise(1);
		eye.advertise(0);
		assertEquals(2, list(pair).getAdapter().getCount());
		Intent open = tap(pair, 1);
		// This device is started under a fixed name, with its advertised name in
		// EXTRAS_DEVICE_NAMEX.
		assertEquals("DATALINK", open.getStringExtra(MainActivity.EXTRAS_DEVICE_NAME));
		assertEquals("RCEYE", open.getStringExtra(MainActivity.EXTRAS_DEVICE_NAMEX));
	}

	@Test
	public void oneScanAtATimeAndNoneWhilePaused() {
		ActivityController<PairNewActivity> c = scanning(null);
		ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
		// the scan loop that remove() started gives way to the one started once Bluetooth is on
		NavigatorHost.idle(400);
		assertEquals(1, scanner.getActiveScans().size());
		c.pause();
		// Pausing stops the scan; after resume and 3200 ms exactly one runs again.
		assertEquals(0, scanner.getActiveScans().size());
		c.resume();
		NavigatorHost.idle(3200);
		assertEquals(1, scanner.getActiveScans().size());
	}

	@Test
	public void pairOldCountsTenSightings() {
		// Language 1 makes the screen German: WEITER and the German strings.
		app.getSharedPreferences("nav", 0).edit().putInt("novax_lang", 1).commit();
		NovaxDeviceStandIn a = new NovaxDeviceStandIn("00:11:22:33:44:01", "Novax350");
		NovaxDeviceStandIn known = new NovaxDeviceStandIn("00:11:22:33:44:02", "Novax350");
		ActivityController<PairOldActivity> c = Robolectric.buildActivity(PairOldActivity.class).setup();
		PairOldActivity pair = c.get();
		Set<BluetoothAdapter.LeScanCallback> scans = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
		assertEquals("WEITER", text(pair, R.id.textView1));
		// stands for an earlier pairing having stored this device
		DatabaseManager.getInstance().addDevice(new NovaxDevice("Hawk", known.address));
		pair.remove(pair.findViewById(R.id.overlay));
		NavigatorHost.idle(100);
		assertEquals(ReadExcel.getUIString(app, R.raw.navigator_de).get(13), scanMessage());
		known.advertise(0);
		// a short scan record is skipped
		scans.iterator().next().onLeScan(known.device, -60, new byte[] { 2, 1, 6 });
		// 700 ms lets the list update; only the known device is listed.
		NavigatorHost.idle(700);
		assertEquals(1, list(pair).getAdapter().getCount());
		// a stopped screen does not scan, and scans again once back
		c.pause().stop();
		assertTrue(scans.isEmpty());
		c.restart().resume();
		NavigatorHost.idle(100);
		assertEquals(1, scans.size());
		// Ten flag 0 sightings, then a flag 1 that resets the count, then nine more: one short, so
		// the list stays at one until the tenth after the reset.
		for (int i = 0; i < 10; i++)
			a.advertise(0);
		a.advertise(1);
		for (int i = 0; i < 9; i++)
			a.advertise(0);
		NavigatorHost.idle(700);
		assertEquals(1, list(pair).getAdapter().getCount());
		a.advertise(0);
		NavigatorHost.idle(700);
		assertEquals(2, list(pair).getAdapter().getCount());
		Intent open = tap(pair, 1);
		assertEquals(MainActivity.class.getName(), started(open));
		assertEquals(a.address, open.getStringExtra(MainActivity.EXTRAS_DEVICE_ADDRESS));
		// picking a device ends the scan
		assertTrue(scans.isEmpty());
	}

	@Test
	public void renameAndDisconnectConnectedRow() {
		NovaxDeviceStandIn dev = new NovaxDeviceStandIn(MainActivityTest.ADDR, "Novax350");
		ActivityController<MainActivity> main = MainActivityTest.connect(dev);
		// The connected device gets its version reply before pairing opens.
		MainActivityTest.askVersion(main, dev, "V01.16 ");
		main.get().findViewById(R.id.imageButton2).performClick();
		Intent toPair = shadowOf(main.get()).getNextStartedActivity();
		// Paused as it would be behind the pairing screen.
		main.pause();
		PairNewActivity pair = Robolectric.buildActivity(PairNewActivity.class, toPair).setup().get();
		pair.remove(pair.findViewById(R.id.overlay));
		NavigatorHost.idle(10);
		GridView gv = list(pair);
		// Row 0 is the connected device, listed at once under its name.
		View row = gv.getAdapter().getView(0, null, gv);
		TextView name = (TextView) row.findViewById(R.id.textView1);
		assertEquals("Novax350", name.getText().toString());
		row.findViewById(R.id.layout1).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText in = (EditText) shadowOf(d).getView();
		in.setText("");
		// From Hawk, - and 123456789 the dash is not kept and the text stops at ten characters, so
		// Hawk123456 is stored and shown.
		in.append("Hawk");
		in.append("-");
		in.append("123456789");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		NavigatorHost.idle(10);
		assertEquals("Hawk123456", DatabaseManager.getInstance().getDevice(dev.address).getName());
		assertEquals("Hawk123456", name.getText().toString());
		// an empty name leaves the name
		row.findViewById(R.id.layout1).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		NavigatorHost.idle(10);
		assertEquals("Hawk123456", DatabaseManager.getInstance().getDevice(dev.address).getName());
		assertEquals("Hawk123456", name.getText().toString());
		// a row view of the connected device, reused for another device, offers no rename
		NavigatorHost.idle(300);
		NovaxDeviceStandIn other = new NovaxDeviceStandIn("00:11:22:33:44:05", "Novax350");
		for (int i = 0; i < 3; i++)
			other.advertise(0);
		// A view first bound to row 0 and then rebound to row 1 must not keep the rename listener;
		// performClick returns false when none is set.
		View reused = gv.getAdapter().getView(0, null, gv);
		gv.getAdapter().getView(1, reused, gv);
		assertFalse(reused.findViewById(R.id.layout1).performClick());
		// the cross drops the link
		row.findViewById(R.id.buttonCross).performClick();
		NavigatorHost.idle(10);
		// The link is closed, the service state falls to 0 and the list empties.
		assertNull(dev.gatt);
		assertEquals(0, NavigatorHost.service.getState());
		assertEquals(0, gv.getAdapter().getCount());
	}
}
