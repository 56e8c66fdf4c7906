/*
 * Robolectric tests for CameraTiltActivity with a NovaxDeviceStandIn device. open launches the
 * activity for the device's address and picks out the camera toggle, and image tells which
 * drawable resource the toggle shows. The tests check four things: the camera state read at start
 * sets the toggle and labels; a click sends the opposite state with angle -30 and saves both in
 * the "nav" preferences; closing stops the version poll; and a reply of another kind leaves the
 * camera image alone.
 */
package com.welnotro.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnotro.navigator.adapter.ReadExcel;
import com.welnotro.navigator.host.NavigatorHost;
import com.welnotro.navigator.host.NovaxDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraTiltActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The UI strings are looked up by position, so the tests depend on the order that ReadExcel
	 * returns.
	 */
	private final List<String> ui = ReadExcel.getUIString(app);
	/**
	 * Both are set again by every open call.
	 */
	private CameraTiltActivity a;
	private ImageButton toggle;

	private ActivityController<CameraTiltActivity> open(NovaxDeviceStandIn device) {
		ActivityController<CameraTiltActivity> c = Robolectric.buildActivity(CameraTiltActivity.class,
				new Intent(app, CameraTiltActivity.class).putExtra("DEVICE_ADDRESS", device.address)).setup();
		a = c.get();
		toggle = a.findViewById(R.id.imageButton1);
		return c;
	}

	private int image() {
		return shadowOf(toggle.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void readsTheCameraStateAndTheToggleSendsIt() throws Exception {
		NovaxDeviceStandIn device = HeightAdjustActivityTest.device(true);
		// 2 is the "on" code that setCameraTilt sends, so the activity should open showing
		// camera_on.
		device.camera = 2;
		open(device);
		assertEquals(R.drawable.camera_on, image());
		assertEquals(ui.get(14), ((TextView) a.findViewById(R.id.textView3)).getText().toString());
		assertEquals(ui.get(11), ((TextView) a.findViewById(R.id.textView1)).getText().toString());
		toggle.performClick();
		// Lets 100 ms pass before the checks, so the toggle's command can reach the device.
		NavigatorHost.passRealTime(100);
		assertEquals(R.drawable.camera_off, image());
		SharedPreferences nav = app.getSharedPreferences("nav", 0);
		assertFalse(nav.getBoolean("camera", true));
		assertEquals(-30, nav.getInt("camera_angle", 0));
		// 1 is the "off" code that setCameraTilt writes.
		assertEquals(1, device.camera);
		assertEquals(-30, device.cameraAngle);
		// No dialog is showing before the info row is pressed, so the alert checked next comes
		// from that press.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		((ViewGroup) a.findViewById(R.id.textView1).getParent()).getChildAt(1).performClick();
		assertEquals(ui.get(15) + "\n" + ui.get(16), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void closingStopsTheVersionPoll() throws Exception {
		NovaxDeviceStandIn device = HeightAdjustActivityTest.device(true);
		HeightAdjustActivityTest.assertQuietOnceClosed(open(device), device);
	}

	/** A height reply (M frame) whose byte 4 reads as "on" is not taken for the camera state. */
	@Test
	public void aReplyOfAnotherKindLeavesTheCameraAlone() throws Exception {
		NovaxDeviceStandIn device = HeightAdjustActivityTest.device(true);
		device.height = 2;
		open(device);
		// Asks for the height, so the device answers with an M frame rather than a camera reply.
		NavigatorHost.service.getMH();
		NavigatorHost.idle(100);
		assertEquals(R.drawable.camera_off, image());
		toggle.performClick();
		NavigatorHost.passRealTime(100);
		// The toggle still sent "on", which shows the activity kept treating the camera as off
		// after the height reply.
		assertEquals(2, device.camera);
	}
}
