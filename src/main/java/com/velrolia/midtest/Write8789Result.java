/*
 * Handles a broadcast that records a pass or fail mark, or a main-card choice, in a fixed
 * 63-character field built from the device serial number. onReceive maps the item and MSG extras
 * to a flag. write8789Result1 reads the serial, places one mark at a fixed index and sends the
 * field in an AT command through the phone. For card changes it also stores single_standby_slot
 * and then reboots through reboot().
 */
package com.velrolia.midtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IPowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.gemini.GeminiPhone;
import com.mediatek.common.telephony.ITelephonyEx;

public class Write8789Result extends BroadcastReceiver {
	String TAG = "Write8789Result";
	Context mContext;

	@Override
	public void onReceive(Context cxt, Intent intent) {
		mContext = cxt;
		Log.v(TAG, "devlog::onReceive");
		String MSG = intent.getStringExtra("MSG");
		String item = intent.getStringExtra("item");
		init_result = intent.getBooleanExtra("init", false);

		// The item extra must be present, because it is dereferenced first. Item "89" maps to flag
		// 1, "87" to 2, "88" to 3, "86" to 4 and "change_card" to -1. For change_card, "0" means
		// true, "1" means false and "switch_sim" toggles. Any other pair writes nothing.
		if (item.equals("87") && MSG.equals("pass")) {
			write8789Result1(2, true);
		} else if (item.equals("89") && MSG.equals("pass")) {
			write8789Result1(1, true);
		} else if (item.equals("87") && MSG.equals("fail")) {
			write8789Result1(2, false);
		} else if (item.equals("89") && MSG.equals("fail")) {
			write8789Result1(1, false);
		} else if (item.equals("88") && MSG.equals("pass")) {
			write8789Result1(3, true);
		} else if (item.equals("88") && MSG.equals("fail")) {
			write8789Result1(3, false);
		} else if (item.equals("86") && MSG.equals("pass")) {
			write8789Result1(4, true);
		} else if (item.equals("86") && MSG.equals("fail")) {
			write8789Result1(4, false);
		} else if (item.equals("change_card") && MSG.equals("0")) {
			write8789Result1(-1, true);
		} else if (item.equals("change_card") && MSG.equals("1")) {
			write8789Result1(-1, false);
		} else if (item.equals("change_card") && MSG.equals("switch_sim")) {
			switch_sim = true;
			write8789Result1(-1, true);
		}
	}

	/**
	 * Index of the main-card mark inside the 63-character field.
	 */
	private final static int SINGLE_STANDBY_INDEX = 33;
	private boolean reboot = false;
	private boolean switch_sim = false;
	private boolean init_result = false;

	/**
	 * The thread waits about one second and then asks the power service to reboot. A
	 * RemoteException is ignored.
	 */
	private void reboot() {
		Thread thr = new Thread("ShutdownActivity") {
			public void run() {
				try {
					Log.v("", "tracersleepbefore:");
					sleep(1000);
				} catch (Exception e) {
					Log.v("", "tracersleeperror:");
				}
				Log.v("", "tracersleepafter:");
				IPowerManager pm = IPowerManager.Stub
						.asInterface(ServiceManager.getService("power"));
				try {
					pm.reboot(false, null, false);
				} catch (RemoteException e) {
				}
			}
		};
		thr.start();
	}
	
	public void write8789Result1(int flag, boolean result) {

		Phone phone = PhoneFactory.getDefaultPhone();
		String barcodeNumber = null;
		ITelephonyEx iTelephonyEx = null;

		iTelephonyEx = ITelephonyEx.Stub.asInterface(ServiceManager
				.getService("phoneEx"));

		// If the serial cannot be read, nothing is written and no reboot follows.
		try {
			barcodeNumber = iTelephonyEx.getSerialNumber();
		} catch (RemoteException ex) {
			Log.i(TAG, "ex: " + ex);
			return;
		}

		final String strAT = "AT+EGMR=1,";
		String strValue;
		String[] strATs = { strAT, "" };

		Log.e(TAG, "devlog::barcodeNumber=" + barcodeNumber);
		Log.v("","tracerpinit="+init_result);
		// The field is 63 spaces overlaid with the serial. A 20-character serial fills indexes 0
		// to 19 and leaves 20 to 62 blank; a longer one is cut to 63 characters, and null leaves
		// the field all spaces.
		char[] repeatedSpaces = new char[63];
		for (int i = 0; i < 63; i++) {
			repeatedSpaces[i] = ' ';
		}
		
		Log.v("","tracerclear:5");
		
		if (barcodeNumber != null) {
			
			int length = barcodeNumber.length();
			if (length > 63) {
				length = 63;
			}
			
			for (int i = 0; i < length; i++) {
				repeatedSpaces[i] = barcodeNumber.charAt(i);
			}
		}
		Log.v("","tracerclear4:");
		String str = new String(repeatedSpaces);

		switch (flag) {
		case -1:
			// For a switch, the result comes from the current mark. A '2' gives true and so writes
			// '1'; any other character writes '2'.
			if(switch_sim){
				if(str.charAt(SINGLE_STANDBY_INDEX) == '2'){
					result = true;
				}else{
					result = false;
				}
			}
			if (result) {
				// Each prefix-plus-character-plus-suffix splice replaces exactly one character, so
				// the field stays 63 long.
				str = str.substring(0, SINGLE_STANDBY_INDEX) + "1"
						+ str.substring(SINGLE_STANDBY_INDEX + 1);
				Settings.System.putInt(mContext.getContentResolver(), "single_standby_slot", 0);//main card is 0
			} else {
				str = str.substring(0, SINGLE_STANDBY_INDEX) + "2"
						+ str.substring(SINGLE_STANDBY_INDEX + 1);
				Settings.System.putInt(mContext.getContentResolver(), "single_standby_slot", 1);//main card is 1
			}
			// Card changes set reboot, so the device restarts after the command is sent.
			reboot = true;
			break;
		case 2:
			
			Log.v("","tracerclear2:");
			if (result) {
				// Flag 2 puts P or F at index 57 and blanks indexes 58 and 54.
				str = str.substring(0, 57) + "P" + str.substring(57 + 1);
			} else {
				str = str.substring(0, 57) + "F" + str.substring(57 + 1);
			}
			str = str.substring(0, 58) + " " + str.substring(58 + 1);
			str = str.substring(0, 54) + " " + str.substring(54 + 1);
			// Unless the init extra was true, both global pass settings are reset to 0; flags 1
			// and 3 do the same.
			if(!init_result){
				Log.v("","tracerclear:");
				Settings.Global.putInt(mContext.getContentResolver(),
						"midtest_sim1_pass", 0);
				Settings.Global.putInt(mContext.getContentResolver(),
						"midtest_sim2_pass", 0);
			}

			Log.v("","tracer87pass");

			break;
		case 1:
			if (result) {
				// Flag 1 puts its mark at index 59 and blanks indexes 57, 58 and 54.
				str = str.substring(0, 59) + "P" + str.substring(59 + 1);
			} else {
				str = str.substring(0, 59) + "F" + str.substring(59 + 1);
			}
			str = str.substring(0, 57) + " " + str.substring(57 + 1);
			str = str.substring(0, 58) + " " + str.substring(58 + 1);
			str = str.substring(0, 54) + " " + str.substring(54 + 1);
			if(!init_result){
				Settings.Global.putInt(mContext.getContentResolver(),
						"midtest_sim1_pass", 0);
				Settings.Global.putInt(mContext.getContentResolver(),
						"midtest_sim2_pass", 0);
			}
			Log.v("","tracer89pass");
			break;
		case 3:
			if (result) {
				// Flag 3 changes only index 58.
				str = str.substring(0, 58) + "P" + str.substring(58 + 1);
			} else {
				str = str.substring(0, 58) + "F" + str.substring(58 + 1);
			}
			if(!init_result){
				Settings.Global.putInt(mContext.getContentResolver(),
						"midtest_sim1_pass", 0);
				Settings.Global.putInt(mContext.getContentResolver(),
						"midtest_sim2_pass", 0);
			}

			Log.v("","tracer87pass");
			break;
		case 4:
			
			if (result) {
				// Flag 4 changes only index 56 and leaves the global pass settings as they are.
				str = str.substring(0, 56) + "P" + str.substring(56 + 1);
			} else {
				str = str.substring(0, 56) + "F" + str.substring(56 + 1);
			}
			break;	
		default:
			break;
		}

		String barcodeNumberString = str;
		// The command becomes AT+EGMR=1,5,"<63 characters>". The second element of strATs stays an
		// empty string.
		strValue = "5,\"" + barcodeNumberString + "\"";
		strATs[0] = strAT + strValue;
		Log.v(TAG, "barcodeString:" + strATs[0]);
		// The command is sent only when a default phone exists, but the reboot below still runs
		// without it.
		if (phone != null) {
			((GeminiPhone) phone).invokeOemRilRequestStrings(strATs, null);
		}

		if (reboot) {
			reboot();
		}
	}

}
