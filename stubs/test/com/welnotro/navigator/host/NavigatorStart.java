// The start: runs the app in its host (NavigatorHost) with one Novax device in range, launches
// MainActivity as the launcher does and prints what the main screen shows.
package com.welnotro.navigator.host;

import android.content.Intent;
import android.widget.TextView;

import com.welnotro.navigator.MainActivity;
import com.welnotro.navigator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigatorStart {

	@Test
	public void start() throws Exception {
		NavigatorHost.setUp();
		new NovaxDeviceStandIn("00:11:22:33:44:55", "Novax350");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		NavigatorHost.idle(1000);
		System.out.println("== main screen ==");
		for (int id : new int[]{R.id.textView1, R.id.textView2, R.id.imageButton2, R.id.imageButton1, R.id.imageButton3, R.id.imageButton4})
			System.out.println("[" + ((TextView) main.findViewById(id)).getText().toString().replace("\n", " / ") + "]");
	}
}
