/*
 * Drives the flight-profile screen under Robolectric with a device object and NavigatorHost. It
 * checks the page dots, the value pickers, saving and editing a profile in DatabaseManager, the
 * frame an upload sends, receiver registration and save validation. Each test opens the screen
 * with open(), which drains the startup queue before starting and resuming. It then reaches the
 * first page's PlaceholderFragment through page() and works it with pick, name and click. Each of
 * those lets NavigatorHost run 100 ms of queued work, so dialogs and toasts exist before the next
 * assertion.
 */
package com.welnotro.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.welnotro.navigator.FlightBankActivity.PlaceholderFragment;
import com.welnotro.navigator.adapter.ReadExcel;
import com.welnotro.navigator.backend.DatabaseManager;
import com.welnotro.navigator.backend.NovaXCheck;
import com.welnotro.navigator.host.NavigatorHost;
import com.welnotro.navigator.host.NovaxDeviceStandIn;
import com.welnotro.navigator.model.FlightProfile;
import com.welnotro.navigator.view.CustomViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FlightBankActivityTest {

	/**
	 * Sent in as the "xaddress" extra and given to the device object, so the screen and the link
	 * agree; the back key later forwards it as "DEVICE_ADDRESS".
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";
	private NovaxDeviceStandIn device;
	private ArrayList<String> ui;
	/**
	 * Set by every open(), so oneRegistrationAcrossPauseAndResume can pause and resume the screen
	 * built last.
	 */
	private ActivityController<FlightBankActivity> controller;

	@Before
	public void setUp() throws Exception {
		NavigatorHost.setUp();
		device = new NovaxDeviceStandIn(ADDRESS, "Novax350");
		// The screen's strings by index; assertions compare against entries of this list rather
		// than literal text.
		ui = ReadExcel.getUIString(RuntimeEnvironment.getApplication());
	}

	private FlightBankActivity open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FlightBankActivity.class).putExtra("xaddress", ADDRESS);
		// Only create() runs here; start, postCreate and resume wait until the queue below has
		// drained.
		ActivityController<FlightBankActivity> c = controller = Robolectric.buildActivity(FlightBankActivity.class, i).create();
		// the back button is set up once: a runnable re-posting itself would keep the looper busy for ever
		ShadowLooper l = shadowOf(Looper.getMainLooper());
		// At most 100 tasks: a queue still busy after that fails the assertion below instead of
		// looping for ever.
		for (int n = 0; n < 100 && !l.isIdle(); n++)
			l.runOneTask();
		assertTrue(l.isIdle());
		FlightBankActivity act = c.start().postCreate(null).resume().visible().get();
		NavigatorHost.idle(100);
		return act;
	}

	private static PlaceholderFragment page(FlightBankActivity act, int index) {
		// Matches fragments by their index field, not by position, so the pager's adding order
		// does not matter; gives null for a page that was never built or is gone.
		for (Fragment f : act.getFragmentManager().getFragments())
			if (f instanceof PlaceholderFragment && ((PlaceholderFragment) f).index == index)
				return (PlaceholderFragment) f;
		return null;
	}

	private static void click(View v) {
		v.performClick();
		NavigatorHost.idle(100);
	}

	/** Opens the value's picker, turns the wheel to value and confirms. */
	private static void pick(Button b, String value) {
		click(b);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		NumberPicker np = (NumberPicker) d.findViewById(R.id.myNumber);
		// The wheel's value is a position in its displayed strings, so the wanted text is turned
		// into its index; text not on the wheel gives -1.
		np.setValue(Arrays.asList(np.getDisplayedValues()).indexOf(value));
		click(d.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	private static void name(PlaceholderFragment p, String name) {
		click(p.nameBank);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		click(d.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	private static Button mode(PlaceholderFragment p) {
		return (Button) p.rootZ.findViewById(R.id.imageViewMode);
	}

	/** The page dots: only the one of page selected is lit. */
	private static void assertDots(FlightBankActivity act, int selected) {
		int[] dots = { R.id.imageViewDot1, R.id.imageView3, R.id.imageView4, R.id.imageView5, R.id.imageView6, R.id.imageView7, R.id.imageView8 };
		// Seven dots, one per page; each is compared by the drawable resource it was created from,
		// so only dot `selected` may be dot_s.
		for (int i = 0; i < 7; i++)
			assertEquals(i == selected ? R.drawable.dot_s : R.drawable.dot_e,
					shadowOf(((ImageView) act.findViewById(dots[i])).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void createEditUploadProfile() throws Exception {
		FlightBankActivity act = open();
		assertDots(act, 0);
		CustomViewPager pager = (CustomViewPager) act.findViewById(R.id.pager);
		// The pager clamps an index past the end to the last page, so 9 lands on 6.
		pager.setCurrentItem(9); // seven pages, the last is 6
		NavigatorHost.idle(500);
		assertEquals(6, pager.getCurrentItem());
		assertDots(act, 6);
		pager.setCurrentItem(0);
		NavigatorHost.idle(500);
		// the link the main screen opened; the screen handshakes until the version reply
		NavigatorHost.service.connect(ADDRESS);
		NavigatorHost.idle(500);
		// State 2 is the linked state, the same value link() in HeightAdjustActivityTest sets.
		assertEquals(2, NavigatorHost.service.getState());

		PlaceholderFragment p = page(act, 0);
		pick(p.btn1, "30");
		pick(p.btn2, "150");
		pick(p.btn3, "200");
		pick(p.btn4, "0.2");
		pick(p.btn5, "2.5");
		name(p, "Hawk1");
		// One click moves the mode from its starting text to I.R.P.C, which is stored below as
		// flight mode 4.
		click(mode(p));
		assertEquals("I.R.P.C", mode(p).getText().toString());
		click(p.btnSave);
		assertEquals("Profile : Hawk1 " + ui.get(121), ShadowToast.getTextOfLatestToast());
		FlightProfile fp = DatabaseManager.getInstance().getFlightProfile(0);
		// The picked texts are stored as floats, so "30" comes back as 30.0.
		assertEquals("Hawk1 30.0 150.0 200.0 0.2 2.5 4", fp.getName() + " " + fp.getMaxAngle() + " " + fp.getMaxRotate() + " "
				+ fp.getMaxClimb() + " " + fp.getMidDeadBand() + " " + fp.getSlowDownAcc() + " " + fp.getFlightmode());

		click(p.btnSave); // edit
		pick(p.btn1, "25");
		click(p.btnSave);
		// Saving over the existing profile gives its own message and still writes slot 0.
		assertEquals("Profile : Hawk1 " + ui.get(122), ShadowToast.getTextOfLatestToast());
		assertEquals(25f, DatabaseManager.getInstance().getFlightProfile(0).getMaxAngle(), 0);

		act = open();
		p = page(act, 0);
		// A fresh screen reads the stored profile back: values carry their units and the save
		// button shows ui.get(120).
		assertEquals("25.0° 150.0°/s 200.0cm/s 0.2 2.5m/s/s Hawk1 I.R.P.C " + ui.get(120), p.btn1.getText() + " " + p.btn2.getText() + " "
				+ p.btn3.getText() + " " + p.btn4.getText() + " " + p.btn5.getText() + " " + p.tvCustom.getText() + " "
				+ mode(p).getText() + " " + p.btnSave.getText());
		assertEquals(View.VISIBLE, p.buttonUpload.getVisibility());
		// Cleared so the first frame received is the one the upload sends.
		device.received.clear();
		click(p.buttonUpload);
		byte[] f = device.received.get(0);
		assertTrue(NovaXCheck.checkIfNovax(f));
		// The payload starts at byte 6 and leaves out the final byte; two single bytes and five
		// little-endian floats follow, so the name starts at 6 + 1 + 1 + 5 × 4 = 28.
		ByteBuffer b = ByteBuffer.wrap(f, 6, f.length - 7).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("b 2 4 25.0 150.0 200.0 0.2 2.5", (char) f[4] + " " + b.get() + " " + b.get() + " " + b.getFloat() + " "
				+ b.getFloat() + " " + b.getFloat() + " " + b.getFloat() + " " + b.getFloat());
		// The name runs from byte 28 up to, but not including, the last byte.
		assertEquals("Hawk1", new String(f, 28, f.length - 29));
		// swiped on before the page reloads, a second after the upload: the page is gone by then
		((CustomViewPager) act.findViewById(R.id.pager)).setCurrentItem(3, false);
		NavigatorHost.idle(1000);

		assertEquals(ui.get(11), ((Button) act.findViewById(R.id.imageButtoasdasdn1)).getText().toString());
		// The back key leaves for SettingActivity and passes the address on as "DEVICE_ADDRESS",
		// though it arrived as "xaddress".
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ADDRESS, next.getStringExtra("DEVICE_ADDRESS"));
	}

	/** Page 1 (I.R.P.C) is built beside page 0 (Normal): page 0 saved again keeps its own mode. */
	@Test
	public void eachPageSavesItsOwnMode() throws Exception {
		FlightBankActivity act = open();
		// Profile 0 gets mode 0 and profile 1 mode 4, both written to the database before the
		// screen is opened again.
		for (int i = 0; i < 2; i++) {
			FlightProfile fp = new FlightProfile();
			fp.setMaxAngle(30);
			fp.setMaxRotate(150);
			fp.setMaxClimb(200);
			fp.setMidDeadBand(0.2f);
			fp.setSlowDownAcc(2.5f);
			fp.setName("P" + i);
			fp.setFlightmode((byte) (4 * i));
			DatabaseManager.getInstance().createOrUpdateProfile(i, fp, "", "", act);
		}
		PlaceholderFragment p = page(open(), 0);
		assertEquals("Normal", mode(p).getText().toString());
		click(p.btnSave); // edit
		click(p.btnSave);
		// Page 0 must still store mode 0 although page 1 beside it holds mode 4.
		assertEquals(0, DatabaseManager.getInstance().getFlightProfile(0).getFlightmode());
	}

	/** Paused and resumed, the screen is registered for the link's broadcasts once. */
	@Test
	public void oneRegistrationAcrossPauseAndResume() throws Exception {
		open();
		controller.pause().resume();
		int n = 0;
		// Receivers are counted by the disconnect action, so a second registration left behind by
		// resume would make the count 2.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			n += w.getIntentFilter().hasAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED") ? 1 : 0;
		assertEquals(1, n);
	}

	/** Save reports the first value left unset, then a placeholder name, and stores nothing. */
	@Test
	public void saveChecks() throws Exception {
		FlightBankActivity act = open();
		PlaceholderFragment p = page(act, 0);
		Button[] values = { p.btn1, p.btn2, p.btn3, p.btn4, p.btn5 };
		String[] picked = { "30", "150", "200", "0.2", "2.5" };
		// Value i is the first unset one when save is tried, so the toast names entry 112 + i;
		// filling it makes the next round report i + 1.
		for (int i = 0; i < 5; i++) {
			p.updateDataElseSave();
			assertEquals(ui.get(112 + i) + " " + ui.get(63), ShadowToast.getTextOfLatestToast());
			pick(values[i], picked[i]);
		}
		// All five values are set but no name, so the check moves on to the name.
		p.updateDataElseSave();
		assertEquals("Profile " + ui.get(8) + " " + ui.get(63), ShadowToast.getTextOfLatestToast());
		// Neither refused save wrote to slot 0.
		assertNull(DatabaseManager.getInstance().getFlightProfile(0));
	}
}
