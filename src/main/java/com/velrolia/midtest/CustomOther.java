/*
 * Builds a preference screen of test entries and prunes the wlan send and receive entries down to
 * the pair matching Build.LCT_HARDWARE_PLATFORM. It also offers a checkbox that starts or stops
 * the diag_mdlog logging binary. onCreate seeds the checkbox from isDiagMdlogEnabled, which scans
 * ps output for the process. A click passes the new checked state to the start/stop method, which
 * either launches the binary and echoes its stdout to logcat on a background thread, or finds its
 * pid in ps output and kills it. The static diagProcess and the reader field are shared by these
 * paths and overwritten on each call.
 */
package com.velrolia.midtest;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class CustomOther extends PreferenceActivity {

	private static final String KEY_PARENT = "parent";
	private static final String KEY_WIFI_RECV = "wlanreceive";
	private static final String KEY_WIFI_SEND = "wlansend";
	private static final String KEY_WIFI_RECV_AW550 = "aw550wlanreceive";
	private static final String KEY_WIFI_SEND_AW550 = "aw550wlansend";
	private static final String KEY_WIFI_RECV_AW70 = "aw70wlanreceive";
	private static final String KEY_WIFI_SEND_AW70 = "aw70wlansend";
	private static final String KEY_FIELD_TEST = "fieldtest";
	private static final String KEY_WIFI_RECV_AE760 = "ae760wlanreceive";
	private static final String KEY_WIFI_SEND_AE760 = "ae760wlansend";
	private static final String KEY_WIFI_RECV_AW551 = "aw551wlanreceive";
	private static final String KEY_WIFI_SEND_AW551 = "aw551wlansend";

	private PreferenceScreen mParent;
	private PreferenceScreen mWifiSend;
	private PreferenceScreen mWifiRecv;

	private PreferenceScreen mWifiSendAW550;
	private PreferenceScreen mWifiRecvAW550;
	private PreferenceScreen mWifiSendAW70;
	private PreferenceScreen mWifiRecvAW70;
	
	private PreferenceScreen mFieldTest;

	private PreferenceScreen mWifiSendAE760;

	private PreferenceScreen mWifiRecvAE760;

	private PreferenceScreen mWifiSendAW551;

	private PreferenceScreen mWifiRecvAW551;

	private PreferenceScreen mWifiSendAE700;

	private PreferenceScreen mWifiRecvAE700;

	private PreferenceScreen mWifiSendAE770;

	private PreferenceScreen mWifiRecvAE770;
	
	private CheckBoxPreference mEnableQXDMLogging;
	private static final String KEY_ENABLE_LOGGING = "enable_qxdm_logging";
	BufferedReader reader;
	private static final String DIAG_LOG = "DIAG_LOG";
	boolean running;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.customother);
		mParent = (PreferenceScreen) this.findPreference(KEY_PARENT);
		mWifiSend = (PreferenceScreen) this.findPreference(KEY_WIFI_SEND);
		mWifiRecv = (PreferenceScreen) this.findPreference(KEY_WIFI_RECV);

		mWifiSendAW550 = (PreferenceScreen) this
				.findPreference(KEY_WIFI_SEND_AW550);
		mWifiRecvAW550 = (PreferenceScreen) this
				.findPreference(KEY_WIFI_RECV_AW550);

		mWifiSendAW70 = (PreferenceScreen) this
				.findPreference(KEY_WIFI_SEND_AW70);
		mWifiRecvAW70 = (PreferenceScreen) this
				.findPreference(KEY_WIFI_RECV_AW70);
		
		mFieldTest = (PreferenceScreen) this.findPreference("fieldtest");
		mWifiSendAE760 = (PreferenceScreen) this.findPreference("ae760wlansend");
		mWifiRecvAE760 = (PreferenceScreen) this.findPreference("ae760wlanreceive");
		mWifiSendAW551 = (PreferenceScreen) this.findPreference("aw551wlansend");
    	mWifiRecvAW551 = (PreferenceScreen) this.findPreference("aw551wlanreceive");
		// fieldtest is removed on every platform before the branches below pick which wlan pair
		// stays.
		mParent.removePreference(mFieldTest);
		// This test uses contains, not equals, and the branches are checked in order. Any platform
		// string holding "aw70_pcb" keeps only the aw70 pair.
		if(android.os.Build.LCT_HARDWARE_PLATFORM.contains("aw70_pcb")){
			mParent.removePreference(mWifiSend);
			mParent.removePreference(mWifiRecv);
			mParent.removePreference(mWifiSendAW550);
			mParent.removePreference(mWifiRecvAW550);
			mParent.removePreference(mWifiSendAE760);
			mParent.removePreference(mWifiRecvAE760);
			mParent.removePreference(mWifiSendAW551);
			mParent.removePreference(mWifiRecvAW551);
		}else if(android.os.Build.LCT_HARDWARE_PLATFORM.equals("ae760_pcb") ||
				android.os.Build.LCT_HARDWARE_PLATFORM.equals("ae550_pcb") ||
				android.os.Build.LCT_HARDWARE_PLATFORM.equals("ae770_pcb")){
			// The ae760, ae550 and ae770 platforms all keep the ae760 pair.
			mParent.removePreference(mWifiSend);
			mParent.removePreference(mWifiRecv);
			mParent.removePreference(mWifiSendAW550);
			mParent.removePreference(mWifiRecvAW550);
			mParent.removePreference(mWifiSendAW70);
			mParent.removePreference(mWifiRecvAW70);
			
			mParent.removePreference(mWifiSendAW551);
			mParent.removePreference(mWifiRecvAW551);
		}else if(android.os.Build.LCT_HARDWARE_PLATFORM.equals("aw551_pcb")){
			// aw551 keeps only its own pair.
			mParent.removePreference(mWifiSend);
			mParent.removePreference(mWifiRecv);
			mParent.removePreference(mWifiSendAW550);
			mParent.removePreference(mWifiRecvAW550);
			mParent.removePreference(mWifiSendAW70);
			mParent.removePreference(mWifiRecvAW70);
			mParent.removePreference(mWifiSendAE760);
			mParent.removePreference(mWifiRecvAE760);
		}else if(android.os.Build.LCT_HARDWARE_PLATFORM.equals("aw550_pcb") && android.os.Build.LCT_BUILD_TYPE.contains("CTA")){
				
			// aw550 keeps its pair only when the build type contains "CTA". A non-CTA aw550 falls
			// through to the last branch.
			mParent.removePreference(mWifiSend);
			mParent.removePreference(mWifiRecv);
			mParent.removePreference(mWifiSendAW70);
			mParent.removePreference(mWifiRecvAW70);
			mParent.removePreference(mWifiSendAE760);
			mParent.removePreference(mWifiRecvAE760);
			mParent.removePreference(mWifiSendAW551);
			mParent.removePreference(mWifiRecvAW551);
			
		}else{
			// Any other platform keeps the generic wlansend/wlanreceive pair.
			mParent.removePreference(mWifiSendAW550);
			mParent.removePreference(mWifiRecvAW550);
			mParent.removePreference(mWifiSendAW70);
			mParent.removePreference(mWifiRecvAW70);
			mParent.removePreference(mWifiSendAE760);
			mParent.removePreference(mWifiRecvAE760);
			mParent.removePreference(mWifiSendAW551);
			mParent.removePreference(mWifiRecvAW551);
		}
		// findPreference gives null when the XML has no such key, so the checkbox is optional.
		// When present, its initial tick mirrors whether the process is already running.
		mEnableQXDMLogging = (CheckBoxPreference) findPreference(KEY_ENABLE_LOGGING);
		if (mEnableQXDMLogging != null) {
			mEnableQXDMLogging.setChecked(isDiagMdlogEnabled());
		}
	}
	/**
	 * The checkbox has already toggled when this runs, so isChecked is the new state: ticked
	 * starts logging and unticked stops it. The super call still lets the framework handle the
	 * click.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			final Preference preference) {

		if (mEnableQXDMLogging != null && preference == mEnableQXDMLogging) {
			startStopQXDMLogging(mEnableQXDMLogging.isChecked());
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	/**
	 * Returns true if any line of "ps diag_mdlog" output contains the name. On an exec or read
	 * failure the exception is printed and the value of running so far is returned, which is false
	 * unless a match was already found.
	 */
	private boolean isDiagMdlogEnabled() {
		String prog = "ps diag_mdlog";
		running = false;
		try {
			diagProcess = Runtime.getRuntime().exec(prog);
			reader = new BufferedReader(new InputStreamReader(diagProcess
					.getInputStream()));
			try {
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (line.contains("diag_mdlog")) {
						running = true;
						break;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The ps process is destroyed as soon as the scan stops, which may be before all of
			// its output has been read.
			diagProcess.destroy();
			reader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return running;
	}

	Thread stdoutThread;
	/**
	 * Holds whichever process the latest call started, either a ps query or the logging binary, so
	 * each call replaces the previous handle.
	 */
	private static Process diagProcess;
	private static Process diagkillProcess;

	/**
	 * true launches /system/bin/diag_mdlog if a file exists at either path string. false looks the
	 * process up in ps output and kills every matching line.
	 */
	private void startStopQXDMLogging(boolean DiagEnabled) {
		String prog = "/system/bin/diag_mdlog";
		String killprog = "/system/bin/diag_mdlog -k";
		String line;

		if (DiagEnabled) {
			File f = new File(prog);
			File f1 = new File(killprog);

			boolean binExists = f.exists();
			boolean binExists1 = f1.exists();
			if (binExists || binExists1) {

				try {
					// Runtime.exec splits the command on whitespace and runs it without a shell.
					// The binary keeps running after this method returns.
					diagProcess = Runtime.getRuntime().exec(prog);
					final BufferedReader logReader = new BufferedReader(new InputStreamReader(
							diagProcess.getInputStream()));
					reader = logReader;

					// Drains the binary's stdout on a minimum-priority thread so its output pipe
					// does not fill. Each line is logged after a 10 ms sleep, and the loop ends
					// when the stream closes.
					stdoutThread = new Thread() {
						public void run() {
							super.setPriority(Thread.MIN_PRIORITY);
							String line;
							try {
								while ((line = logReader.readLine()) != null) {
									Thread.sleep(10);
									Log.d("QualcommSettings: DiagLog: ", line);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					};
					stdoutThread.start();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else {
			try {
				// Stopping finds the process by name in ps output instead of using the stored
				// diagProcess handle.
				diagProcess = Runtime.getRuntime().exec("ps diag_mdlog");
				reader = new BufferedReader(new InputStreamReader(
						diagProcess.getInputStream()));
				try {
					while ((line = reader.readLine()) != null) {
						if (line.contains("diag_mdlog")) {
							// The first numeric column of the ps line is the pid
							String[] values = line.split(" ");
							// Splitting on single spaces leaves empty strings for runs of spaces,
							// and these fail the digits-only test. E.g. "root  1234  1 …
							// diag_mdlog" runs "kill 1234".
							for (String one2 : values) {
								if (one2.matches("^\\d+$")) {
									diagkillProcess = Runtime.getRuntime().exec("kill " + one2);
									// waitFor blocks until kill exits. The break then leaves only
									// the token loop, so later matching lines are still killed.
									diagkillProcess.waitFor();
									diagkillProcess.destroy();
									break;
								}
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();

				}
				diagProcess.destroy();
				reader.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
