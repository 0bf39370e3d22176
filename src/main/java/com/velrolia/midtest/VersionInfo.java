package com.velrolia.midtest;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Version details of the device's parts, read from the kernel's nodes.
 */
public class VersionInfo {
	private static final String TAG = "VersionInfo";

	/**
	 * The LCD panel the kernel reports in /proc/lcm_info (its first line), or "unknown" when the
	 * node cannot be read.
	 */
	public static String getLcdInfo() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/lcm_info"), 256);
			try {
				String lcminfo = reader.readLine();
				if (lcminfo != null) {
					return lcminfo;
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
		return "unknown";
	}
}
