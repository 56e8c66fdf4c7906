/*
 * Tests the main screen: the language chosen and stored on first run, and the location checks
 * before pairing. It also covers the connection and version handshake started from pairing, how
 * version replies are shown and stored, and the retry count after a lost link. connect() builds
 * MainActivity with a device's address and name and runs one second of queued work. askVersion()
 * sets the device's reply, then pauses and resumes the screen, which asks again. PairingTest calls
 * both helpers as well.
 */
package com.welnotro.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.welnotro.navigator.adapter.ReadExcel;
import com.welnotro.navigator.backend.DatabaseManager;
import com.welnotro.navigator.backend.PlayMusicIntentService;
import com.welnotro.navigator.host.NavigatorHost;
import com.welnotro.navigator.host.NovaxDeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Also used by PairingTest as the address of the device it connects.
	 */
	static final String ADDR = "00:11:22:33:44:55";
	Application app;
	List<String> en;

	@Before
	public void setUp() throws Exception {
		NavigatorHost.setUp();
		app = RuntimeEnvironment.getApplication();
		// Read from the English resource directly, so the comparison does not depend on the stored
		// language.
		en = ReadExcel.getUIString(app, R.raw.navigator_en);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String started(Intent i) {
		return i.getComponent().getClassName();
	}

	/** MainActivity as pairing starts it for dev: it binds, connects and runs the handshake. */
	static ActivityController<MainActivity> connect(NovaxDeviceStandIn dev) {
		// stands for the pairing screen having run in this process
		DatabaseManager.init(RuntimeEnvironment.getApplication());
		Intent i = new Intent().putExtra(MainActivity.EXTRAS_DEVICE_ADDRESS, dev.address).putExtra(MainActivity.EXTRAS_DEVICE_NAME, dev.name);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
		// One second lets the bind, the connect and the handshake replies run.
		NavigatorHost.idle(1000);
		return c;
	}

	/** Back in front with a link, the screen asks for the version again; the device answers firmware. */
	static void askVersion(ActivityController<MainActivity> c, NovaxDeviceStandIn dev, String firmware) {
		dev.firmware = firmware;
		// The resume is what sends the version request; the idle lets the reply arrive and be
		// handled.
		c.pause().resume();
		NavigatorHost.idle(100);
	}

	@Test
	public void mainScreenFirstRunInEnglish() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The -1 default makes a missing key fail; the first run stores 0, English.
		assertEquals(0, app.getSharedPreferences("nav", 0).getInt("novax_lang", -1));
		assertEquals(en.get(10), text(main, R.id.textView1));
		// No version is known yet, so the label shows 0.0.
		assertEquals(en.get(12) + "0.0", text(main, R.id.textView2));
		assertEquals(en.get(0), text(main, R.id.imageButton2));
		assertEquals(en.get(1), text(main, R.id.imageButton1));
		assertEquals(en.get(2) + "\n" + en.get(3), text(main, R.id.imageButton3));
		assertEquals(en.get(4) + "\n" + en.get(5), text(main, R.id.imageButton4));
		main.getActionBar().getCustomView().findViewById(R.id.imageButton).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http", web.getData().getScheme());
	}

	@Test
	@Config(qualifiers = "de")
	public void germanLocaleChosenOnFirstRunOnly() {
		List<String> de = ReadExcel.getUIString(app, R.raw.navigator_de);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(de.get(10), text(c.get(), R.id.textView1));
		assertEquals(de.get(0), text(c.get(), R.id.imageButton2));
		// The first screen is closed before the locale changes, so the second can only follow what
		// the first stored.
		c.pause().stop().destroy();
		RuntimeEnvironment.setQualifiers("en");
		MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Built under the English locale yet still German: the language is fixed on the first run.
		assertEquals(de.get(10), text(later, R.id.textView1));
		assertEquals(de.get(1), text(later, R.id.imageButton1));
	}

	@Test
	public void pairAsksForLocationFirst() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity sa = shadowOf(main);
		// With location denied, the pair button opens the app's settings page and shows a toast
		// about location.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main.findViewById(R.id.imageButton2).performClick();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, sa.getNextStartedActivity().getAction());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("location"));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With permission but GPS off, the screen asks for the location settings for a result.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		main.findViewById(R.id.imageButton2).performClick();
		ShadowActivity.IntentForResult gps = sa.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, gps.intent.getAction());
		// That one request shows up in both queues, and nothing else was started.
		assertEquals(gps.intent, sa.getNextStartedActivity());
		assertNull(sa.getNextStartedActivity());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The result arrives with GPS now on, so the screen goes on to pairing.
		sa.receiveResult(gps.intent, Activity.RESULT_OK, null);
		assertEquals(PairNewActivity.class.getName(), started(sa.getNextStartedActivity()));
	}

	@Test
	public void connectFromPairing() throws Exception {
		NovaxDeviceStandIn dev = new NovaxDeviceStandIn(ADDR, "Novax350");
		PairNewActivity pair = PairingTest.scanning(null).get();
		// Three sightings are needed before PairNewActivity lists a new device.
		for (int i = 0; i < 3; i++)
			dev.advertise(0);
		Intent tap = PairingTest.tap(pair, 0);
		assertEquals(ADDR, tap.getStringExtra(MainActivity.EXTRAS_DEVICE_ADDRESS));
		assertEquals("Novax350", tap.getStringExtra(MainActivity.EXTRAS_DEVICE_NAME));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		NavigatorHost.idle(1000);
		// the version poll starts 5.5 s after the handshake
		NavigatorHost.passRealTime(6000);
		assertEquals(en.get(11), text(main, R.id.textView1));
		assertEquals(en.get(12) + "1.16", text(main, R.id.textView2));
		// The version is also kept in the "novax" preferences under fVersion.
		assertEquals("1.16", app.getSharedPreferences("novax", 0).getString("fVersion", null));
		assertEquals("Novax350", DatabaseManager.getInstance().getDevice(ADDR).getName());
		boolean beep = false;
		// Passes if any started service is PlayMusicIntentService, whatever else was started.
		for (Intent s : shadowOf(app).getAllStartedServices())
			beep |= started(s).equals(PlayMusicIntentService.class.getName());
		assertTrue(beep);
		// the linked device goes on to the height, camera and settings screens
		for (int id : new int[] { R.id.imageButton3, R.id.imageButton4, R.id.imageButton1 }) {
			main.findViewById(id).performClick();
			assertEquals(ADDR, shadowOf(main).getNextStartedActivity().getStringExtra("DEVICE_ADDRESS"));
		}
	}

	@Test
	public void versionReplies() {
		NovaxDeviceStandIn dev = new NovaxDeviceStandIn(ADDR, "Novax350");
		ActivityController<MainActivity> c = connect(dev);
		SharedPreferences novax = app.getSharedPreferences("novax", 0);
		// 0.96 ends its reply with the space alone
		String[][] replies = { { "V00.96 ", "0.96" }, { "V01.09 \n", "1.09" }, { "V01.16 \n", "1.16" }, { "V02.00 \n", "1.0" } };
		// Each reply gets its own pause and resume; for example "V01.09 \n" is stored and shown as
		// 1.09.
		for (String[] r : replies) {
			askVersion(c, dev, r[0]);
			assertEquals(r[1], novax.getString("fVersion", null));
			assertEquals(en.get(11), text(c.get(), R.id.textView1));
			assertEquals(en.get(12) + r[1], text(c.get(), R.id.textView2));
		}
		// "enable off" and the device goes quiet: the screen connects again, which times out
		dev.inRange = false;
		askVersion(c, dev, "enable off");
		assertEquals(en.get(10), text(c.get(), R.id.textView1));
		// Cleared first, so only broadcasts from the reconnect attempt are checked.
		shadowOf(app).clearBroadcastIntents();
		NavigatorHost.idle(NovaxDeviceStandIn.CONNECT_TIMEOUT);
		List<String> sent = new ArrayList<String>();
		for (Intent b : shadowOf(app).getBroadcastIntents())
			sent.add(b.getAction());
		assertTrue(sent.contains("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"));
		// The stored version stays the last one read, 1.0.
		assertEquals("1.0", novax.getString("fVersion", null));
	}

	@Test
	public void reconnectCount() {
		NovaxDeviceStandIn dev = new NovaxDeviceStandIn(ADDR, "Novax350");
		ActivityController<MainActivity> c = connect(dev);
		// Cancel on the wait dialog: straight to pairing, no retry
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		NavigatorHost.idle(100);
		// gatt is null once the link to the device has been closed.
		assertNull(dev.gatt);
		assertEquals(PairNewActivity.class.getName(), started(shadowOf(c.get()).getNextStartedActivity()));
		c.pause().stop().destroy();
		// a lost link: three retries, then pairing
		c = connect(dev);
		ShadowActivity sa = shadowOf(c.get());
		dev.inRange = false;
		dev.dropLink();
		// Each round is 100 ms with no screen started, then one connect timeout; pairing opens
		// only after the third timeout.
		for (int i = 0; i < 3; i++) {
			NavigatorHost.idle(100);
			assertNull(sa.getNextStartedActivity());
			NavigatorHost.idle(NovaxDeviceStandIn.CONNECT_TIMEOUT);
		}
		assertEquals(PairNewActivity.class.getName(), started(sa.getNextStartedActivity()));
		// With the link lost, the status text is back to entry 10.
		assertEquals(en.get(10), text(c.get(), R.id.textView1));
	}
}
