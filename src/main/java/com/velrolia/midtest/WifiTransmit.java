/*
 * Prepares the Wi-Fi radio for a receive test and shows what the test commands print. onCreate
 * turns Wi-Fi off through WifiManager. onStart starts a service through setprop and then schedules
 * task. task runs one shell command per step, chosen by mCount, and finally shows every output
 * line collected in mGlobal_sb. send_command runs each command with two StreamGobbler threads that
 * drain its output streams.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WifiTransmit extends Activity {

	private final static String TAG = "Midtest-WifiTransmit";
	private TextView mTextView;
	private static final int REQUEST_ENABLE_BT = 2;
	private WifiManager mWifiManager = null;
	/**
	 * Collects the output and error lines of every command. StreamGobbler threads write to it
	 * while holding its lock.
	 */
	StringBuilder mGlobal_sb = new StringBuilder();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transimit);
		mTextView = (TextView) this.findViewById(R.id.main_textview);

		Button exitButton = (Button) this.findViewById(R.id.exit_button);
		exitButton.setOnClickListener(listener);

		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiManager.getWifiState();
		mWifiManager.setWifiEnabled(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "++ ON START ++");
		// onStart runs each time the screen becomes visible; resetting mCount restarts the command
		// sequence from the first step.
		send_command("setprop ctl.start openwifi");
		Log.d(TAG, "setprop ctl.start openwifi");

		mCount = 0;
		timeout_handler.postDelayed(task, 3000);
	}

	/**
	 * Both streams are drained on separate threads so that the process does not stall on a full
	 * pipe. waitFor then blocks the calling thread, which is the main thread when called from
	 * onStart or task. Exceptions are printed and the command is skipped.
	 */
	private void send_command(String command) {
		Log.d(TAG, "send_command()");
		try {
			Process p = Runtime.getRuntime().exec(command);
			Log.d(TAG, "send command is:" + command);
			StreamGobbler errorGobbler = new StreamGobbler(p.getErrorStream(),
					"Error");
			// 打开进程输出流
			StreamGobbler outputGobbler = new StreamGobbler(p.getInputStream(),
					"Output");
			errorGobbler.start();
			// 打开输出线程
			outputGobbler.start();
			// 等待该命令执行完毕
			p.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int mCount;
	private Handler timeout_handler = new Handler();

	/**
	 * When mCount is 0 it runs the receive command and runs again in 3 s. When it is 1 it runs the
	 * report command and runs again in 0.5 s. From 2 on it shows the collected text and posts
	 * nothing more. mCount is incremented after every run.
	 */
	private Runnable task = new Runnable() {
		public void run() {
			Log.d(TAG, "run--20seconds exit,return fail");
			switch (mCount) {
			case 0:
				send_command("athtestcmd --rx promis --rxfreq 1 --rxantenna 1 --i wlan0");
				Log.d(TAG, "sendcommand 2");
				timeout_handler.postDelayed(task, 3000);
				break;
			case 1:
				send_command("athtestcmd --rx report --i wlan0");
				Log.d(TAG, "sendcommand 3");
				timeout_handler.postDelayed(task, 500);
				break;
			default:
				mTextView.setText(mGlobal_sb);
				timeout_handler.removeCallbacks(task);
				break;
			}
			mCount++;
		}
	};

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int iKeyCode = event.getKeyCode();
		switch (iKeyCode) {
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
		case KeyEvent.KEYCODE_SEARCH: {
			return true;
		}
		default: {
			break;
		}

		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Reads one process stream line by line, logs each line and adds it to mGlobal_sb with a blank
	 * line after it.
	 */
	class StreamGobbler extends Thread {
		// InputStream对应相应进程的输出流
		InputStream is;
		// 输出流类型，是输出信息，还是错误信息
		String type;

		StreamGobbler(InputStream is, String type) {
			this.is = is;
			this.type = type;
		}

		public void run() {
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				isr = new InputStreamReader(is);
				br = new BufferedReader(isr);
				// readLine returns null at end of stream, which ends the thread.
				while (true) {
					String s = br.readLine();
					if (s == null)
						break;
					if (type.equals("Error"))// 错误信息
						Log.e(TAG, s);
					else
						Log.d(TAG, s);

					// Two gobblers per command append at the same time, so access to the buffer is
					// locked.
					synchronized (mGlobal_sb) {
						mGlobal_sb.append(s + "\n\n");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
