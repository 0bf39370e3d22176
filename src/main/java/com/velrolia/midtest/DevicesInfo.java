/*
 * Shows device information on a screen that only its own key filter controls. onCreate reads the
 * battery manufacturer from sysfs, then runs "cat /proc/devicesinfo" as a child process. An output
 * StreamGobbler collects the lines into a styled text block, adds the battery vendor, and hands
 * the block to the main thread to display. The error gobbler only logs its lines and shows a
 * failure label when one contains "ERROR:".
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DevicesInfo extends Activity {
	static final String TAG = "Midtest-DevicesInfo";
	private TextView mDevicesInfo;
	private TextView mError;
	private final String mBatteryTypeString = "/sys/class/power_supply/battery/manufacturer";
	private FileReader mBatteryTypeReader = null;
	private String mBatteryType = null;
	private File file = null;

	/**
	 * Reads the whole file and drops its last character. For example, "ABC\n" gives "ABC". With
	 * fewer than two characters read, mBatteryType stays null and is later shown as "null".
	 */
	private void getBatteryType() {
		try {
			file = new File(mBatteryTypeString);
			mBatteryTypeReader = new FileReader(file);
			char[] buf = new char[(int) file.length()];
			int n = mBatteryTypeReader.read(buf);
			if (n>1) {
				mBatteryType = new String(buf, 0, n - 1);
			}
			Log.d(TAG, "mBatteryType = " + mBatteryType);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void destroy_2() {
		finish();
	}

	public void onResume() {
		super.onResume();

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicesinfo);
		mDevicesInfo = (TextView) findViewById(R.id.devicesinfo);
		mError = (TextView) findViewById(R.id.errorinfo);
		getBatteryType();
		// Blocks onCreate until the process exits. The gobbler threads are not joined, so the text
		// may appear after this returns.
		send_command("cat /proc/devicesinfo");
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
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
			return true; // do nothing

		default:
				return super.dispatchKeyEvent(event);
		}
	}

	private void send_command(String command) {
		Log.d(TAG, "send_command()");
		try {
			// Execute command
			Process proc = Runtime.getRuntime().exec(command);
			Log.d(TAG, "send command is:" + command);
			StreamGobbler errorGobbler = new StreamGobbler(proc
					.getErrorStream(), "Error");
			StreamGobbler outputGobbler = new StreamGobbler(proc
					.getInputStream(), "Output");
			errorGobbler.start();
			outputGobbler.start();
			proc.waitFor();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Both listeners close the activity through destroy_2.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			destroy_2();
		}
	};
	
	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) {
			destroy_2();
		}
	};

	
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
				// Built on the gobbler thread and only handed to the view through runOnUiThread.
				SpannableStringBuilder infoText = new SpannableStringBuilder();
				while ((line = br.readLine()) != null) {
					if (type.equals("Error")) {
						if (line.indexOf("ERROR:") != -1) {
							runOnUiThread(new Runnable() {
								public void run() {
									mError.setText(getString(R.string.Fail).toString());
								}
							});
						}
						Log.e(TAG, line);
						// error lines are only logged, not shown
						continue;
					} else {
						Log.d(TAG, line);
					}
					int start = infoText.length();
					infoText.append(line + "\n\n");
					int end = infoText.length();
					// Lines with "false" after their first character are colored red. A line
					// starting with "false" is not colored, since lastIndexOf returns 0 there.
					if (line.lastIndexOf("false") > 0) {
						infoText.setSpan(new ForegroundColorSpan(0xFFFF0000), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				infoText.append("Battery vendor:" + mBatteryType + "\n\n");	
				// The vendor line was just added, so this check always passes, even for the error
				// gobbler when it reaches end of stream.
				if (infoText.length()>0)	{
					// Shown from the main thread, as the view is touched only there.
					runOnUiThread(new Runnable() {
						public void run() {
							mDevicesInfo.setText(infoText);
						}
					});
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
