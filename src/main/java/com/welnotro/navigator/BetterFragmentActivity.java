package com.welnotro.navigator;

import android.app.Activity;

/**
 * Base of the screens that hold android.app fragments (the flight bank's pager pages). Everything
 * they use, such as getFragmentManager and onAttachFragment, is the Activity's own.
 */
public abstract class BetterFragmentActivity extends Activity {

}
