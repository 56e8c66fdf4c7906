/*
 * Exercises backend classes against a linked NovaxDeviceStandIn: the command timer tasks and
 * setBank through the bound BluetoothLeService, navigation from NovaxDialog.successDialog, and
 * profile storage in DatabaseManager. setUp resets the host, builds a plain Activity to serve as
 * context, initialises the database and creates the device. link() registers a receiver that
 * collects every notified payload before it connects, so the replies can be checked in the order
 * they arrive.
 */
package com.welnotro.navigator.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import android.content.Context;

import com.welnotro.navigator.HeightAdjustActivityTest;
import com.welnotro.navigator.SettingActivity;
import com.welnotro.navigator.adapter.ReadExcel;
import com.welnotro.navigator.host.NavigatorHost;
import com.welnotro.navigator.host.NovaxDeviceStandIn;
import com.welnotro.navigator.model.FlightProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	private Activity act;
	private BluetoothLeService service;
	private NovaxDeviceStandIn device;
	/**
	 * Payloads of ACTION_DATA_NOTIFY broadcasts, appended in order of arrival by the receiver
	 * registered in link().
	 */
	private final List<byte[]> notified = new ArrayList<byte[]>();

	@Before
	public void setUp() throws Exception {
		NavigatorHost.setUp();
		act = Robolectric.buildActivity(Activity.class).setup().get();
		service = NavigatorHost.service;
		DatabaseManager.init(act);
		device = new NovaxDeviceStandIn("00:11:22:33:44:55", "Novax350");
	}

	/** The link as the screens set it up: connect, services, command, read and write characteristics. */
	private void link() {
		// Registered before connecting, so no reply broadcast is missed.
		act.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				notified.add(i.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA"));
			}
		}, new IntentFilter("android.ble.common.ACTION_DATA_NOTIFY"));
		HeightAdjustActivityTest.link(device);
	}

	// The compass and bank tasks reach the device through the service.
	@Test
	public void commandTasksReachTheDevice() {
		link();
		// run() is called directly instead of scheduling the task; the idle then delivers the
		// reply notification.
		new NovaxCompassTimerTask(act, service).run();
		NavigatorHost.idle(100);
		assertArrayEquals("&$C".getBytes(), device.received.get(device.received.size() - 1));
		assertArrayEquals("&$c".getBytes(), notified.get(notified.size() - 1));

		// The first payload byte, 2, is the option that dev files the uploaded bank under.
		service.setBank(new byte[] { 2, 4 }, new float[] { 35, 180, 250, 10, 5 }, "Fast");
		NavigatorHost.idle(100);
		byte[] upload = device.received.get(device.received.size() - 1);
		assertTrue(NovaXCheck.checkIfNovax(upload));
		new NovaxGetBankTimerTask(act, service, 2).run();
		NavigatorHost.idle(100);
		// The bank request is '&$b' followed by the option byte.
		assertArrayEquals(new byte[] { '&', '$', 'b', 2 }, device.received.get(device.received.size() - 1));
		byte[] bank = notified.get(notified.size() - 1);
		// dev answers with the stored payload encoded again as a checked frame, and byte 2 of that
		// frame holds the option.
		assertTrue(NovaXCheck.checkIfNovax(bank));
		assertEquals(2, bank[2]);
		// Everything from byte 5 up to the final checksum byte matches, so the uploaded payload
		// came back unchanged.
		assertArrayEquals(java.util.Arrays.copyOfRange(upload, 5, upload.length - 1), java.util.Arrays.copyOfRange(bank, 5, bank.length - 1));
	}

	@Test
	public void successDialogOpensTheTargetWithTheAddress() {
		ArrayList<String> strings = ReadExcel.getUIString(act);
		// The positive button, labelled with string 24, starts the target class with the address
		// under "xaddress" and finishes the calling activity.
		AlertDialog d = NovaxDialog.successDialog("done", strings, act, SettingActivity.class, device.address);
		d.show();
		assertEquals(strings.get(24), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		NavigatorHost.idle(100);
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(device.address, next.getStringExtra("xaddress"));
		assertTrue(act.isFinishing());
	}

	@Test
	public void aProfileIsCreatedOnceThenUpdated() {
		DatabaseManager db = DatabaseManager.getInstance();
		// Slot 3 starts empty because NavigatorHost.setUp cleared the database singleton.
		assertNull(db.getFlightProfile(3));
		FlightProfile p = new FlightProfile();
		p.setName("Calm");
		p.setMaxAngle(20);
		p.setFlightmode((byte) 4);
		// The first save of slot 3 creates it and shows the first message; the second save finds
		// it and shows the second.
		db.createOrUpdateProfile(3, p, "created", "updated", act);
		assertEquals("created", ShadowToast.getTextOfLatestToast());
		p.setName("Calmer");
		p.setMaxAngle(15);
		db.createOrUpdateProfile(3, p, "created", "updated", act);
		assertEquals("updated", ShadowToast.getTextOfLatestToast());
		FlightProfile stored = db.getFlightProfile(3);
		assertEquals("Calmer", stored.getName());
		assertEquals(15f, stored.getMaxAngle(), 0);
		// The flight mode given before the first save survives the update.
		assertEquals(4, stored.getFlightmode());
		assertNull(db.getFlightProfile(4));
	}
}
