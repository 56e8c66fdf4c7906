/*
 * Exercises the height screen: a VerticalSeekBar touched at computed heights, the label beside it,
 * the height frames the device object records, and the version poll across pause, resume and
 * close. device(linked) prepares NavigatorHost and DatabaseManager and, if asked, a full link.
 * open() then builds the screen with that device's address. touch() turns a bar value into a y
 * coordinate, and heightFrames() counts the recorded frames whose third byte is 'm'.
 */
package com.welnotro.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnotro.navigator.adapter.ReadExcel;
import com.welnotro.navigator.backend.BluetoothLeService;
import com.welnotro.navigator.backend.DatabaseManager;
import com.welnotro.navigator.host.NavigatorHost;
import com.welnotro.navigator.host.NovaxDeviceStandIn;
import com.welnotro.navigator.util.VerticalSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeightAdjustActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> ui = ReadExcel.getUIString(app);
	private NovaxDeviceStandIn device;
	private HeightAdjustActivity a;
	private VerticalSeekBar bar;

	/**
	 * The host and the device; DatabaseManager.init stands for the pairing screen having run. linked:
	 * the link as the main screen's handshake leaves it: connected, notifications on, write
	 * characteristic set, state 2.
	 */
	static NovaxDeviceStandIn device(boolean linked) throws Exception {
		NavigatorHost.setUp();
		DatabaseManager.init(RuntimeEnvironment.getApplication());
		NovaxDeviceStandIn d = new NovaxDeviceStandIn("00:11:22:33:44:55", "Novax350");
		if (linked)
			link(d);
		return d;
	}

	public static void link(NovaxDeviceStandIn d) {
		BluetoothLeService s = NavigatorHost.service;
		// Each step is followed by an idle so the callbacks it queues run before the next step.
		s.initialize();
		s.connect(d.address);
		NavigatorHost.idle(100);
		BluetoothLeService.getBtGatt().discoverServices();
		NavigatorHost.idle(100);
		s.setReadChar();
		s.setWriteChar();
		s.setState(2);
		NavigatorHost.idle(100);
	}

	private ActivityController<HeightAdjustActivity> open() {
		ActivityController<HeightAdjustActivity> c = Robolectric.buildActivity(HeightAdjustActivity.class,
				new Intent(app, HeightAdjustActivity.class).putExtra("DEVICE_ADDRESS", device.address)).setup();
		a = c.get();
		// Kept in fields for touch() and label().
		bar = a.findViewById(R.id.verticalBar);
		return c;
	}

	/** A finger on the bar at the height of value (the top is 40, the bottom 0). */
	private void touch(int action, int value) {
		long t = SystemClock.uptimeMillis();
		// y = height × (40.5 − value) / 40 aims at the middle of a value's step; with a height of
		// 400, value 12 gives y = 285 and value 40 gives 5.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, bar.getHeight() * (40.5f - value) / 40, 0));
	}

	private String label() {
		return ((TextView) a.findViewById(R.id.textView3)).getText().toString();
	}

	private int heightFrames() {
		int n = 0;
		for (byte[] f : device.received)
			n += f[2] == 'm' ? 1 : 0;
		return n;
	}

	@Test
	public void readsTheStoredHeightAndSendsTheRelease() throws Exception {
		device = device(true);
		device.height = 25;
		open();
		assertEquals(25, bar.getProgress());
		assertEquals("25m", label());
		assertEquals(ui.get(11), ((TextView) a.findViewById(R.id.textView1)).getText().toString());
		touch(MotionEvent.ACTION_DOWN, 12);
		touch(MotionEvent.ACTION_UP, 12);
		// Real time has to pass so the frame is sent and the device's reply comes back.
		NavigatorHost.passRealTime(100);
		assertEquals("12m", label());
		assertEquals(12, device.height);
		// Byte 2 is 109, the 'm' that heightFrames counts, and the last byte is the height sent,
		// 12.
		assertEquals("[38, 36, 109, 12]", Arrays.toString(device.received.get(device.received.size() - 1)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		((ViewGroup) a.findViewById(R.id.textView1).getParent()).getChildAt(1).performClick();
		assertEquals(ui.get(7) + "\n" + ui.get(8) + "\n" + ui.get(9), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The receiver lives from onResume to onPause: an ack missed while paused means a resend, and one after resume stops it. */
	@Test
	public void resendsUntilTheAckAcrossPauseAndResume() throws Exception {
		device = device(true);
		ActivityController<HeightAdjustActivity> c = open();
		touch(MotionEvent.ACTION_DOWN, 30);
		touch(MotionEvent.ACTION_UP, 30);
		// Paused before time passes, so the device's ack arrives while no receiver is registered.
		c.pause();
		NavigatorHost.passRealTime(100);
		assertEquals(30, device.height);
		c.resume();
		// the version poll that resuming starts (5.5 s) ends with its reply
		for (int i = 0; i < 100 && DatabaseManager.getInstance().getDevice(device.address) == null; i++)
			NavigatorHost.passRealTime(100);
		assertNotNull(DatabaseManager.getInstance().getDevice(device.address));
		assertEquals(ui.get(12) + "1.16", ((TextView) a.findViewById(R.id.textView2)).getText().toString());
		// More than one height frame means the command went out again after the missed ack.
		int sent = heightFrames();
		assertTrue(sent > 1);
		// 1600 ms with no new frame shows that the ack received after resume ended the resends.
		NavigatorHost.passRealTime(1600);
		assertEquals(sent, heightFrames());
		c.pause();
	}

	/** A screen closed while its version poll is due sends the device nothing more. */
	static void assertQuietOnceClosed(ActivityController<?> c, NovaxDeviceStandIn d) throws InterruptedException {
		// The middle resume starts the version poll the close has to cancel; 6000 ms is past its
		// 5.5 s delay.
		c.pause().resume().pause().stop().destroy();
		d.received.clear();
		NavigatorHost.passRealTime(6000);
		assertEquals(0, d.received.size());
	}

	@Test
	public void closingStopsTheVersionPoll() throws Exception {
		device = device(true);
		assertQuietOnceClosed(open(), device);
	}

	/** Values 1 to 4 snap to 0 (off); a release before the service is bound only sets the label. */
	@Test
	public void barSnapsBelowFiveAndAnUnboundReleaseOnlyLabels() throws Exception {
		device = device(false);
		// The service cannot be bound, so a release has nothing to send through.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
		open();
		touch(MotionEvent.ACTION_DOWN, 5);
		assertEquals(5, bar.getProgress());
		assertEquals("5m", label());
		// From 4 down to 1, every value below five shows as 0 with the off label.
		for (int v = 4; v > 0; v--) {
			touch(MotionEvent.ACTION_MOVE, v);
			assertEquals(0, bar.getProgress());
			assertEquals(ui.get(83), label());
		}
		touch(MotionEvent.ACTION_MOVE, 7);
		// Released at 3 after passing 7, the bar still snaps to 0 and no dialog appears.
		touch(MotionEvent.ACTION_UP, 3);
		NavigatorHost.passRealTime(100);
		assertEquals(ui.get(83), label());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
