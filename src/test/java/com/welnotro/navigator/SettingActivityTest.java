/*
 * Drives SettingActivity under Robolectric against the NovaxDeviceStandIn dev. The tests check
 * what the list rows show, what tapping a row sends to dev or stores in preferences, and the
 * dialogs that tapping opens. Each test starts from the fresh host and device made in setUp and
 * opens the screen with open(). It taps rows with tap() and then reads back rendered rows with
 * row(), the frames dev received with commands() and the newest dialog with dialog(). Every helper
 * that acts runs the main looper 100 ms afterwards, so posted replies and dialogs exist before the
 * assertions. The static byte helpers are checked directly on hand-built arrays.
 */
package com.welnotro.navigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welnotro.navigator.adapter.ReadExcel;
import com.welnotro.navigator.backend.DatabaseManager;
import com.welnotro.navigator.host.NavigatorHost;
import com.welnotro.navigator.host.NovaxDeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private Application app;
	private NovaxDeviceStandIn dev;
	/**
	 * The UI strings read from the English and German raw resources; assertions compare screen
	 * text with fixed indexes in these lists rather than with literal text.
	 */
	private List<String> en, de;

	/**
	 * NavigatorHost.setUp runs first because it clears the app's statics, enables Bluetooth and
	 * binds the single service, which the device constructor and later screens rely on.
	 */
	@Before
	public void setUp() throws Exception {
		NavigatorHost.setUp();
		app = RuntimeEnvironment.getApplication();
		dev = new NovaxDeviceStandIn("00:11:22:33:44:55", "Novax350");
		en = ReadExcel.getUIString(app, R.raw.navigator_en);
		de = ReadExcel.getUIString(app, R.raw.navigator_de);
	}

	/**
	 * Builds the activity with the given intent and takes it through its whole lifecycle setup,
	 * then runs 100 ms of the main looper so work posted during creation finishes before the
	 * caller asserts.
	 */
	private SettingActivity open(Intent intent) {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		NavigatorHost.idle(100);
		return a;
	}

	private SettingActivity open() {
		// Carries dev's address under DEVICE_ADDRESS; the language test checks that the relaunch
		// intent carries the same extra forward.
		return open(new Intent(app, SettingActivity.class).putExtra("DEVICE_ADDRESS", dev.address));
	}

	/**
	 * The click passes a null view, so the activity's item listener gets only the position and id;
	 * the idle lets the dialog or the writes that follow appear.
	 */
	private void tap(SettingActivity a, int row) {
		ListView list = a.findViewById(R.id.list_journal);
		list.performItemClick(null, row, row);
		NavigatorHost.idle(100);
	}

	/**
	 * Asks the adapter for a fresh view with nothing to recycle, so a row can be inspected without
	 * being laid out; callers ask again after a state change instead of reusing a view.
	 */
	private View row(SettingActivity a, int row) {
		ListView list = a.findViewById(R.id.list_journal);
		return list.getAdapter().getView(row, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The toggle image of a row: setting_tb (on) or setting_tbc (off). */
	private static int toggle(View v) {
		// Reads, through the Robolectric shadow, which resource id the row's drawable was created
		// from, so it compares directly with R.drawable ids.
		return shadowOf(((ImageView) v.findViewById(R.id.ImageView1)).getDrawable()).getCreatedFromResId();
	}

	/** The command of each frame the device received, e.g. "&$H". */
	private List<String> commands() {
		List<String> c = new ArrayList<String>();
		// Iterates a copy, because received is a synchronized list that the reply path appends to;
		// only the first three bytes of each frame are kept.
		for (byte[] f : new ArrayList<byte[]>(dev.received))
			c.add(new String(f, 0, 3));
		return c;
	}

	/**
	 * The latest dialog Robolectric recorded, whether or not it still shows, so a tap must come
	 * first.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		NavigatorHost.idle(100);
	}

	@Test
	public void listShowsVersionWebAndLanguageRowsAndTheLanguageRowsSwitchIt() {
		SettingActivity a = open();
		assertEquals(en.get(28), text(row(a, 1), R.id.list_header_title));
		assertEquals("v 1.0", text(row(a, 1), R.id.txtVersion));
		assertEquals(en.get(29), text(row(a, 2), R.id.list_header_title));
		// English chosen: English on (setting_tb), Deutsch off ("Ausge", setting_tbc)
		View english = row(a, 4), deutsch = row(a, 5);
		assertEquals(en.get(60), text(english, R.id.list_header_title));
		assertEquals(en.get(26), text(english, R.id.myImageViewText));
		assertEquals(R.drawable.setting_tb, toggle(english));
		assertEquals(en.get(61), text(deutsch, R.id.list_header_title));
		assertEquals(de.get(27), text(deutsch, R.id.myImageViewText));
		assertEquals(R.drawable.setting_tbc, toggle(deutsch));

		// Row 2 opens no screen of the app; it starts an ACTION_VIEW intent for the vendor's web
		// page.
		tap(a, 2);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://www.vendor.example/About/Who-We-Are/"), web.getData());

		// Picking a language stores its index in the "nav" preferences under novax_lang and
		// restarts SettingActivity with the same address rather than relabelling the views in
		// place; that intent is then opened to check the German texts.
		tap(a, 5);
		assertEquals(1, app.getSharedPreferences("nav", 0).getInt("novax_lang", -1));
		Intent again = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(dev.address, again.getStringExtra("DEVICE_ADDRESS"));
		SettingActivity g = open(again);
		// The title in the action bar's custom view follows the language as well.
		assertEquals(de.get(1), ((TextView) g.getActionBar().getCustomView().findViewById(R.id.title_text)).getText().toString());
		assertEquals(de.get(28), text(row(g, 1), R.id.list_header_title));
		assertEquals("v 1.0", text(row(g, 1), R.id.txtVersion));
		// German chosen: English off ("OPTED"), Deutsch on
		assertEquals(en.get(27), text(row(g, 4), R.id.myImageViewText));
		assertEquals(R.drawable.setting_tbc, toggle(row(g, 4)));
		assertEquals(de.get(26), text(row(g, 5), R.id.myImageViewText));
		assertEquals(R.drawable.setting_tb, toggle(row(g, 5)));

		// Tapping the English row stores 0 and restarts the screen once more.
		tap(g, 4);
		assertEquals(0, app.getSharedPreferences("nav", 0).getInt("novax_lang", -1));
		assertEquals(SettingActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void returnToHomeReadsTheDeviceAndSavesTheNewValuesCancelSendsNothing() {
		// the link the main screen leaves behind when Settings opens
		HeightAdjustActivityTest.link(dev);
		// dev is linked before the screen opens, so rows 7 to 10 reach the device instead of
		// offering pairing.
		SettingActivity a = open();
		// Opening the dialog first reads the current values with an H request; the pickers show
		// the reply.
		tap(a, 7);
		assertEquals(Arrays.asList("&$H"), commands());
		AlertDialog d = dialog();
		NumberPicker metres = d.findViewById(R.id.numberPicker1), mode = d.findViewById(R.id.numberPicker2);
		// the H frame's float (2500.0, little endian) over 100
		assertEquals(25, metres.getValue());
		assertEquals(0, mode.getValue());
		assertEquals(en.get(67), mode.getDisplayedValues()[0]);
		// Cancelling writes nothing, so the list still holds only the read.
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("&$H"), commands());

		// Opening again repeats the read, so a second H comes before the h write that the positive
		// button sends.
		tap(a, 7);
		d = dialog();
		((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(60);
		((NumberPicker) d.findViewById(R.id.numberPicker2)).setValue(2);
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("&$H", "&$H", "&$h"), commands());
		// dev decoded the h frame: 60 metres went out as the float 6000.0, and dev divides it by
		// 100; the mode byte carried 2.
		assertEquals(60, dev.rthMetres);
		assertEquals(2, dev.rthMode);
		assertEquals(en.get(70), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void geofenceReadsTheFlagsAndDistancesAndSavesTheFence() {
		// dev's state is set before linking, so the N reply carries flags 2, height 12 and
		// distance 300.
		dev.geoFlags = 2;
		dev.geoH = 12;
		dev.geoD = 300;
		HeightAdjustActivityTest.link(dev);
		SettingActivity a = open();
		tap(a, 8);
		assertEquals(Arrays.asList("&$N"), commands());
		AlertDialog d = dialog();
		ToggleButton fence = d.findViewById(R.id.toggleButton1), ps = d.findViewById(R.id.toggleButton2);
		NumberPicker h = d.findViewById(R.id.numberPicker1), dist = d.findViewById(R.id.numberPicker2);
		// flag bits 0 and 1; height and distance u16 little endian (300 = 0x2C 0x01)
		assertFalse(fence.isChecked());
		assertTrue(ps.isChecked());
		assertEquals(12, h.getValue());
		assertEquals(300, dist.getValue());
		fence.setChecked(true);
		h.setValue(30);
		dist.setValue(200);
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("&$N", "&$n"), commands());
		// Turning the fence on adds bit 0 to bit 1, which was already set, so the saved flags are
		// 2 | 1 = 3.
		assertEquals(3, dev.geoFlags);
		assertEquals(30, dev.geoH);
		assertEquals(200, dev.geoD);
		assertEquals(en.get(77), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void factoryResetBringsTheDefaultsBackAndRebootHandsTheLinkOnAfter7s() throws Exception {
		// stands for the pairing screen having run in this process (the version reply stores the device)
		DatabaseManager.init(app);
		// Values off dev's defaults, so the reset's effect shows: after F, dev is back at 25
		// metres and a distance of 100.
		dev.rthMetres = 60;
		dev.geoD = 250;
		HeightAdjustActivityTest.link(dev);
		SettingActivity a = open();
		tap(a, 10);
		AlertDialog d = dialog();
		assertEquals(en.get(31) + " ?", shadowOf(d).getMessage().toString());
		press(d, AlertDialog.BUTTON_POSITIVE);
		// the "Set Copter" reply reboots the device
		assertEquals(Arrays.asList("&$F", "&$R"), commands());
		assertEquals(25, dev.rthMetres);
		assertEquals(100, dev.geoD);

		// Row 9 sends a single R of its own; the handover happens only after a wait.
		tap(a, 9);
		assertEquals(Arrays.asList("&$F", "&$R", "&$R"), commands());
		// Counts the handshakes before waiting. None is added within 6.9 s, and there is a new one
		// by 7.4 s, so the handover falls between these two points.
		int handshakes = handshakes();
		NavigatorHost.idle(6900);
		assertEquals(handshakes, handshakes());
		NavigatorHost.idle(500);
		assertTrue(handshakes() > handshakes);
		// the screen polls the version again; the reply ends the wait
		NavigatorHost.passRealTime(5800);
		// Index 3 is the first frame after F, R and R. passRealTime is used here because the poll
		// runs on a java.util.Timer, which looper idling alone does not advance.
		assertEquals("&$V", commands().get(3));
		assertFalse(dialog().isShowing());
	}

	/** Handshakes completed: the write characteristic handed to the screens. */
	private int handshakes() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.example.bluetooth.le.ACTION_GATT_TXC_DISCOVERED".equals(i.getAction()))
				n++;
		return n;
	}

	@Test
	public void closingStopsTheVersionPoll() throws Exception {
		HeightAdjustActivityTest.link(dev);
		// The controller is passed rather than the activity, so the helper can close the screen
		// itself and then watch dev for further frames.
		HeightAdjustActivityTest.assertQuietOnceClosed(Robolectric.buildActivity(SettingActivity.class,
				new Intent(app, SettingActivity.class).putExtra("DEVICE_ADDRESS", dev.address)).setup(), dev);
	}

	@Test
	public void disconnectedDeviceRowsOfferPairing() {
		// Without a link, each device row from 7 to 10 answers with the same offer to pair.
		SettingActivity a = open();
		for (int row = 7; row <= 10; row++) {
			tap(a, row);
			AlertDialog d = dialog();
			assertTrue(d.isShowing());
			assertEquals(en.get(78) + ". " + en.get(79) + "?", shadowOf(d).getMessage().toString());
			// Rows 7 to 9 are declined and only row 10 is accepted, so exactly one PairNewActivity
			// start is expected and dev never receives a frame.
			press(d, row < 10 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
		}
		assertEquals(PairNewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dev.received.isEmpty());
	}

	@Test
	public void byte2FloatReadsWholeGroupsBigOrLittleEndian() {
		// Two big-endian groups of four bytes, 1000.0 and -100.0; the ninth byte makes no whole
		// group and is dropped.
		byte[] big = { 0x44, 0x7A, 0, 0, (byte) 0xC2, (byte) 0xC8, 0, 0, 9 };
		assertArrayEquals(new float[] { 1000f, -100f }, SettingActivity.byte2Float(big, false), 0f);
		// The same -100.0 with its bytes reversed is read with the little-endian flag; fewer than
		// four bytes give an empty array.
		byte[] little = { 0, 0, (byte) 0xC8, (byte) 0xC2, 7 };
		assertArrayEquals(new float[] { -100f }, SettingActivity.byte2Float(little, true), 0f);
		assertEquals(0, SettingActivity.byte2Float(new byte[] { 1, 2, 3 }, true).length);
	}

	@Test
	public void bitsToIntIsUnsignedLittleEndianAndFlagBitsCountFromZero() {
		SettingActivity a = open();
		// Two bytes from the offset, low byte first: 0x2C + 0x01 * 256 = 300. Both bytes count as
		// unsigned, so C8 FF gives 0xFFC8 = 65480 rather than a negative value.
		assertEquals(300, a.bitsToInt(new byte[] { 9, 0x2C, 0x01 }, 1));
		assertEquals(0xFFC8, a.bitsToInt(new byte[] { (byte) 0xC8, (byte) 0xFF }, 0));
		// Bit 0 is the lowest bit: 0x02 has only bit 1 set.
		assertTrue(a.isBitSet((byte) 0x02, 1));
		assertFalse(a.isBitSet((byte) 0x02, 0));
	}
}
