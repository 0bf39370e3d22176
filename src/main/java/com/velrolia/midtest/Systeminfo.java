/*
 * Shows a device information screen: model, OS release, a kernel summary parsed from
 * /proc/version, several Build fields and two system properties. It also runs an external
 * readwritenv command. Output from the command is read on background StreamGobbler threads, and
 * certain error-stream lines are posted back to the UI thread to fill the efs view. The OK and
 * error buttons finish the activity with result 1 or -1, and most hardware keys are swallowed so
 * the screen stays open.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Systeminfo extends Activity {

	private TextView frimware;
	private TextView module;
	private TextView kernel;
	private TextView build;
	private TextView external;
	private TextView arm9external;
	private TextView arm9innernal;
	private TextView date;
	private TextView efs;
	private char mHardwareVersion;

	StringBuilder mGlobal_sb = new StringBuilder();
	private int count;

	static final String TAG = "Midtest-systeminfo";
	/**
	 * Appended as the only argument of the readwritenv command built in onCreate.
	 */
	private final int NV_EFS_VERSION_I = 7237;

	@Override
	public void onResume() {
		super.onResume();
		count = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.systeminfo);

		frimware = (TextView) findViewById(R.id.firmware);
		module = (TextView) findViewById(R.id.module);
		kernel = (TextView) findViewById(R.id.kernel);
		build = (TextView) findViewById(R.id.build);
		external = (TextView) findViewById(R.id.external);
		date = (TextView) findViewById(R.id.date);
		efs = (TextView) findViewById(R.id.efs);

		arm9external = (TextView) findViewById(R.id.arm9external);
		arm9innernal = (TextView) findViewById(R.id.arm9innernal);

		// customUI is always true, so the efs value, its label and the separator line are hidden,
		// yet send_command below still writes into the hidden efs view.
		boolean customUI = true;
		if (customUI) {
			efs.setVisibility(View.GONE);
			TextView efsver = (TextView) findViewById(R.id.efs_version);
			efsver.setVisibility(View.GONE);

			TextView cutoffline114 = (TextView) findViewById(R.id.cut_off_line114);
			cutoffline114.setVisibility(View.GONE);
		}

		module.setText(Build.MODEL);
		frimware.setText(Build.VERSION.RELEASE);
		kernel.setText(getFormattedKernelVersion());
		build.setText(Build.INTERNAL);
		date.setText(Build.BUILDDATE);
		external.setText(Build.EXTERNAL);

		// An unset property falls back to the empty string, leaving the field blank.
		arm9external.setText(SystemProperties.get(
				"factory.arm9.outversion", ""));
		arm9innernal.setText(SystemProperties.get(
				"factory.arm9.inversion", ""));

		// send_command waits for the process to exit, so onCreate does not return until
		// readwritenv finishes.
		String readwritenv = "readwritenv " + NV_EFS_VERSION_I;
		send_command(readwritenv); // show the efs version.

		Button local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);

	}

	/**
	 * Result 1 marks a pass and listener2's -1 a failure; destroy delivers either to the caller.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(1);
		}
	};

	View.OnClickListener listener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(-1);
		}
	};

	/**
	 * Listed keys return true without reaching super, so Back, Home, D-pad and the like cannot
	 * leave or navigate the screen; other keys get default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean return_value = false;
		int keycode = event.getKeyCode();
		switch (keycode) {
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_CALL:
			case KeyEvent.KEYCODE_ENDCALL:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH:
				return_value = true;
				break;
			default:
				return_value = super.dispatchKeyEvent(event);
		}
		return return_value;
	}

	/**
	 * setResult must come before finish for the caller to receive the code; the Intent carries no
	 * extras.
	 */
	private void destroy(int res) {
		Log.d(TAG, "destroy result : " + res);
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	private String getFormattedKernelVersion() {
		String PROC_VERSION_REGEX = "\\w+\\s+" + /* ignore: Linux */
		"\\w+\\s+" + /* ignore: version */
		"([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
		"\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /*
													 * group 2:
													 * (xxxxxx@xxxxx
													 * .constant)
													 */
		"\\(.*?(?:\\(.*?\\)).*?\\)\\s+" + /*
										 * ignore: (gcc ..)
										 */
		"([^\\s]+)\\s+" + /* group 3: #26 */
		"(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
		"(.+)"; /* group 4: date */

		String formattedVersion = "Unavailable";
		try {
			// A failure to open or read the file is caught below, and "Unavailable" is returned.
			BufferedReader reader = new BufferedReader(new FileReader(
					"/proc/version"), 256);
			try {
				String version = reader.readLine();

				Pattern p = Pattern.compile(PROC_VERSION_REGEX);
				Matcher m = p.matcher(version);
				if (!m.matches()) {
					formattedVersion = "Unavailable";
				} else if (m.groupCount() < 4) {
					formattedVersion = "Unavailable";
				} else {
					formattedVersion = (new StringBuilder(m.group(1)))
							.append("\n").append(m.group(2)).append(" ")
							.append(m.group(3)).append("\n").append(m.group(4))
							.toString();
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {

		}

		return formattedVersion;

	}

	/**
	 * Runtime.exec splits cmd_str on whitespace. Both streams are drained on their own threads so
	 * the child cannot stall on a full pipe. waitFor blocks the calling thread, which is the UI
	 * thread from onCreate, and the gobblers may still be reading after it returns. Any exception
	 * is only printed.
	 */
	private void send_command(String cmd_str) {
		Log.d(TAG, "send_command()");

		try {
			Process proc = Runtime.getRuntime().exec(cmd_str);

			Log.d(TAG, "send command is:" + cmd_str);

			// any error message?
			StreamGobbler errorGobbler = new StreamGobbler(
					proc.getErrorStream(), "Error");

			// any output?
			StreamGobbler outputGobbler = new StreamGobbler(
					proc.getInputStream(), "Output");

			// kick them off
			errorGobbler.start();
			outputGobbler.start();

			proc.waitFor();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one process stream line by line until end of stream; type selects whether lines are
	 * parsed (stderr) or only logged.
	 */
	class StreamGobbler extends Thread {
		InputStream is;
		String type;

		StreamGobbler(InputStream is, String type) {
			this.is = is;
			this.type = type;
		}

		public void run() {
			try {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				while ((line = br.readLine()) != null) {
					if (type.equals("Error")) {
						// Error message to retrieve.
						// Need it for NV read.
						if (line.indexOf("ERROR:") != -1) {
							// Any stderr line containing "ERROR:" replaces the efs text with the
							// Fail string, posted to the UI thread because views may only be
							// touched there.
							runOnUiThread(new Runnable() {
								public void run() {
									efs.setText(getString(R.string.Fail).toString());
								}
							});
						}

						// Splits on ':'; "[EFSVER]:1.2" gives two parts and shows "1.2", while
						// "[EFSVER]:" gives one part (split drops trailing empties) and a value
						// with another colon gives three, both clearing the text.
						if (line.indexOf("[EFSVER]:") != -1) {
							String temp[];
							String delim = "[:]";
							temp = line.split(delim);
							// The view is set on the main thread.
							runOnUiThread(new Runnable() {
								public void run() {
							if (temp.length == 2) {
								efs.setText(temp[1]);
							} else {
								efs.setText("");
							}
								}
							});
						}
						// Every stderr line is logged at error level, whether or not it matched
						// above.
						Log.e(TAG, line);
					} else {
						Log.d(TAG, line); // for debug
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
