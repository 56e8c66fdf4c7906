/*
 * Keeps a single SQLite helper for the process, created by init and then handed out by
 * getInstance, which returns null until init has run. The helper has two tables: paired devices
 * keyed by address, and flight-bank profiles keyed by page id. Lookups return null when no row
 * matches. createOrUpdateProfile replaces a whole profile row and shows a toast saying whether the
 * profile was new.
 */
package com.welnotro.navigator.backend;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.welnotro.navigator.model.FlightProfile;
import com.welnotro.navigator.model.NovaxDevice;

/**
 * Stores the paired devices, keyed by address, and the flight-bank profiles, keyed by page id.
 */
public class DatabaseManager extends SQLiteOpenHelper {

	/**
	 * Set once; any later init call keeps the first helper.
	 */
	private static DatabaseManager instance;

	private DatabaseManager(Context context) {
		// Schema version 1; onUpgrade does nothing, so a version bump would keep the old tables as
		// they are.
		super(context, "navigator.db", null, 1);
	}

	public static void init(Context context) {
		if (instance == null) {
			// The application context is held, so the helper outlives any single activity.
			instance = new DatabaseManager(context.getApplicationContext());
		}
	}

	public static DatabaseManager getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE device (address TEXT PRIMARY KEY, name TEXT)");
		// The five floats are stored in REAL columns, and the flight mode is stored as an INTEGER
		// that is cast back to a byte on reading.
		db.execSQL("CREATE TABLE profile (id INTEGER PRIMARY KEY, name TEXT, maxAngle REAL, maxRotate REAL, "
				+ "maxClimb REAL, midDeadBand REAL, slowDownAcc REAL, flightmode INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public NovaxDevice getDevice(String address) {
		Cursor c = getReadableDatabase().query("device", new String[] { "name" }, "address = ?",
				new String[] { address }, null, null, null);
		try {
			// The cursor is closed in the finally block even when a value is returned; a missing
			// address gives null.
			return c.moveToFirst() ? new NovaxDevice(c.getString(0), address) : null;
		} finally {
			c.close();
		}
	}

	public void addDevice(NovaxDevice device) {
		ContentValues values = new ContentValues();
		values.put("address", device.getAddress());
		values.put("name", device.getName());
		// insert reports a clash with an existing address by returning -1 and leaves the row as it
		// was, so renaming goes through updateDevice.
		getWritableDatabase().insert("device", null, values);
	}

	public void updateDevice(NovaxDevice device, String address) {
		ContentValues values = new ContentValues();
		values.put("name", device.getName());
		// The row is matched by the address argument, not by device.getAddress(); if no row
		// matches, nothing changes.
		getWritableDatabase().update("device", values, "address = ?", new String[] { address });
	}

	public FlightProfile getFlightProfile(int id) {
		Cursor c = getReadableDatabase().query("profile",
				new String[] { "name", "maxAngle", "maxRotate", "maxClimb", "midDeadBand", "slowDownAcc", "flightmode" },
				"id = ?", new String[] { String.valueOf(id) }, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			FlightProfile fp = new FlightProfile();
			fp.setId(id);
			fp.setName(c.getString(0));
			fp.setMaxAngle(c.getFloat(1));
			fp.setMaxRotate(c.getFloat(2));
			fp.setMaxClimb(c.getFloat(3));
			fp.setMidDeadBand(c.getFloat(4));
			fp.setSlowDownAcc(c.getFloat(5));
			fp.setFlightmode((byte) c.getInt(6));
			return fp;
		} finally {
			c.close();
		}
	}

	/**
	 * Stores the profile under id and shows createdMessage for a new profile, updatedMessage for
	 * an existing one.
	 */
	public void createOrUpdateProfile(int id, FlightProfile profile, String createdMessage, String updatedMessage,
			Activity act) {
		// Existence is checked before the write, because after a REPLACE the row would always be
		// found.
		boolean exists = getFlightProfile(id) != null;
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("name", profile.getName());
		values.put("maxAngle", profile.getMaxAngle());
		values.put("maxRotate", profile.getMaxRotate());
		values.put("maxClimb", profile.getMaxClimb());
		values.put("midDeadBand", profile.getMidDeadBand());
		values.put("slowDownAcc", profile.getSlowDownAcc());
		values.put("flightmode", profile.getFlightmode());
		// CONFLICT_REPLACE removes any row with the same id and inserts this one, so every column
		// is taken from profile.
		getWritableDatabase().insertWithOnConflict("profile", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		// act must still be usable for showing a toast.
		Toast.makeText(act, exists ? updatedMessage : createdMessage, Toast.LENGTH_SHORT).show();
	}

}
