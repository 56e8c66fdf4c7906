package com.welnotro.navigator.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.welnotro.navigator.PairOldActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The app's debug log (a text file in the app's files directory, appended one line at a time)
 * and a few system helpers.
 */
public class SystemUtils {

	private static final String LOG_NAME = "navigator_debug.log";

	/**
	 * The log file, known from the first writefile on. searchString takes no Context, so until
	 * then it finds nothing.
	 */
	private static File logFile;

	/**
	 * Open on logFile from writefile until cleanup; null otherwise.
	 */
	private static FileWriter logWriter;

	/**
	 * As PairOldActivity has it: "6e0a" gives { 0x6e, 0x0a }.
	 */
	public static byte[] hexStringToByteArray(String s) {
		return PairOldActivity.hexStringToByteArray(s);
	}

	/**
	 * Appends text and a line end to the log. The writer stays open until cleanup().
	 */
	public static synchronized void writefile(Context context, String text) {
		File file = new File(context.getFilesDir(), LOG_NAME);
		try {
			// A different files path, or no open writer, closes the old writer and opens a new
			// one.
			if (logWriter == null || !file.equals(logFile)) {
				cleanup();
				logFile = file;
				// Append mode keeps the lines of earlier runs.
				logWriter = new FileWriter(file, true);
			}
			logWriter.write(text + "\n");
			// Flushed for every line, so searchString, which reads the file, sees it at once.
			logWriter.flush();
		} catch (IOException e) {
			// A failed write loses only this line.
			e.printStackTrace();
		}
	}

	/**
	 * True when a line of the log holds text; false while the log's place is not known yet.
	 */
	public static synchronized boolean searchString(String text) {
		if (logFile == null || !logFile.exists())
			return false;
		// Each call reads the file from the start. The finally block closes the reader even on an
		// early return.
		try {
			BufferedReader reader = new BufferedReader(new FileReader(logFile));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// A substring match, so text may be part of a longer line.
					if (line.contains(text))
						return true;
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static String getDeviceInfo(Context context) {
		String appVersion;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Without package info the version reads "unknown".
			appVersion = "unknown";
		}
		return "Navigator App Debug Info\n"
				+ "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
				+ "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
				+ "App: " + appVersion;
	}

	/**
	 * Prints the line and appends it to the log.
	 */
	public static void takeLog(Context context, String text) {
		System.out.println(text);
		writefile(context, text);
	}

	/**
	 * Closes the log's writer; the next writefile opens it again.
	 */
	public static synchronized void cleanup() {
		if (logWriter != null) {
			try {
				logWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Nulled even when close fails, so the next writefile opens a fresh writer.
			logWriter = null;
		}
	}

	/**
	 * 3 from Android 6.0 (API 23) on, where a BLE scan needs location turned on; 2 on Android 5
	 * (the new scanner, no location needed); 1 before.
	 */
	public static int checkOSVersionThenPairing() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return 3;
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return 2;
		return 1;
	}

}
