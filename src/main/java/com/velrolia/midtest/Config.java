/*
 * Holds process-wide static state and helpers: a table of up to TEST_TOTAL test entries, each with
 * a name and a class name, and a routine that resets a battery status file and force-stops the
 * com.velrolia.runintest package. It also provides an NvRAM reader. The table has no locking, and
 * Clear_testitem empties it and resets the count.
 */
package com.velrolia.midtest;

import android.app.ActivityManager;
import android.content.Context;
import android.os.ServiceManager;
import android.util.Log;

import java.io.FileWriter;

public class Config {
	private static final String TAG = "Config";
	private static final int TEST_TOTAL = 30;
	/**
	 * One row per slot: [0] is the display name and [1] is the class name.
	 */
	static String[][] testitem = new String[TEST_TOTAL][2];
	static int i;
	/**
	 * Highest slot index set so far; get_count returns it plus one, so Set_item(4, ...) alone
	 * gives a count of 5 while slots 0 to 3 stay null.
	 */
	static int count = 0;
	public static void  Clear_testitem(){
		for(i = 0; i < TEST_TOTAL; i++){
			testitem[i][0] = null;
			testitem[i][1] = null;
		}
		count = 0;
	}
	public static int  Set_item(int num, String name, String classname ){
		// Slots 30 and above are refused with -1 and leave the table unchanged.
		if(num >= TEST_TOTAL){
			return -1;
		} 
			testitem[num][0] = name;
			testitem[num][1] = classname;
			if(count < num)
			count = num;
		return num;
	}
	public static int  get_count(){
		Log.d(TAG, "get test count = " + (count + 1));
		return count + 1;
	}
	public static String  get_item_name(int num){
		return testitem[num][0];
	}
	public static String  get_item_classname(int num){
		return testitem[num][1];
	}
	
	/**
	 * Writes the status file before force-stopping the package; "activity" is the ActivityManager
	 * service name.
	 */
	public static void killRuninProcesses(Context context) {
		setBatteryTestStatus();
		ActivityManager processManager = (ActivityManager) context.getSystemService("activity");
		processManager.forceStopPackage("com.velrolia.runintest");
	}

	/**
	 * Write errors, such as a missing file, are only logged.
	 */
	public static void setBatteryTestStatus() {
		String callStateFilePath = String.format("/sys/class/power_supply/battery/device/BatteryTestStatus");
		try {
			Log.e(TAG, "setBatteryTestStatus callStateFilePath = " + callStateFilePath);
			FileWriter fw = new FileWriter(callStateFilePath);
			fw.write("0");
			fw.close();
		} catch (Exception e) {
			Log.e(TAG, "setBatteryTestStatus" + e);
		}
	}

	/**
	 * Reads NV item item (its NvRAM file of that number) through the NvRAMAgent service. Returns
	 * null when the service is missing or the read fails.
	 */
	public static byte[] readNVItems(int item) {
		try {
			NvRAMAgent agent = NvRAMAgent.Stub.asInterface(ServiceManager.getService("NvRAMAgent"));
			if (agent != null) {
				return agent.readFile(item);
			}
		} catch (Exception e) {
			Log.e(TAG, "readNVItems " + item + " " + e);
		}
		return null;
	}
}
