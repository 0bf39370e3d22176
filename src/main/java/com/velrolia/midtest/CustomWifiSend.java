/*
 * Runs a radio transmit test on a chosen channel, rate, power and antenna. It turns Wi-Fi off
 * through WifiManager, starts a system service, then on each Send press checks the fields and
 * builds one athtestcmd command line. It runs that line as a child process and waits for it on the
 * UI thread. Two StreamGobbler threads copy the process's output and error lines into the shared
 * buffer mGlobal_sb. A posted Runnable then shows that buffer in the main text view.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CustomWifiSend extends Activity {
	private static final String TAG = "Midtest-CustomWifiSend";
	private EditText mFreq;
	private EditText mPower;
	private EditText mRate;
	private TextView mTextView;
	private TextView mHint;
	private TextView mPowerLimit;
	private EditText mAnt;
	private RadioGroup mMod;
	private RadioButton mSine;
	private RadioButton mTx99;
	private RadioButton mTx100;
	private RadioButton mFrame;
	private RadioButton mOff;
	private WifiManager mWifiManager = null;
	private String mModule = "tx99";
	PowerManager.WakeLock mWakeLock = null;
	PowerManager mPM;
	StringBuilder mGlobal_sb = new StringBuilder();
	/**
	 * Runs task on the main thread; send_listener posts it right after send_command returns.
	 */
	private Handler timeout_handler = new Handler();
	/**
	 * Uses post rather than postDelayed, so it runs on the next main-loop turn. By then
	 * send_command has joined both gobblers, so mGlobal_sb holds all of the command's output.
	 */
	private Runnable task = new Runnable() // handler定时器
	{
		public void run() {
			Log.d(TAG, "run--20seconds exit,return fail");
			timeout_handler.removeCallbacks(task);
			mTextView.setText(mGlobal_sb);
		}
	};

	/**
	 * Defaults match the tx99 mode set in mModule: channel 1, rate 11, power 15, antenna 1. These
	 * all lie inside the ranges send_listener accepts.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customwifisend);
		mTextView = (TextView) findViewById(R.id.main_textview);
		mHint = (TextView) findViewById(R.id.hint);
		mFreq = (EditText) findViewById(R.id.freq);
		mRate = (EditText) findViewById(R.id.rate);
		mPower = (EditText) findViewById(R.id.power);
		mPowerLimit = (TextView) findViewById(R.id.powerlimit);
		mAnt = (EditText) findViewById(R.id.antenna);
		mMod = (RadioGroup) findViewById(R.id.modulate);
		mSine = (RadioButton) findViewById(R.id.sine);
		mTx99 = (RadioButton) findViewById(R.id.tx99);
		mTx100 = (RadioButton) findViewById(R.id.tx100);
		mFrame = (RadioButton) findViewById(R.id.frame);
		mOff = (RadioButton) findViewById(R.id.off);
		mMod.setOnCheckedChangeListener(mChangeRadio);
		mFreq.setText("1");
		mRate.setText("11");
		mPower.setText("15");
		mAnt.setText("1");

		Button local_exit_button = (Button) findViewById(R.id.exit_button);
		local_exit_button.setOnClickListener(listener);

		Button local_send_button = (Button) findViewById(R.id.send_button);
		local_send_button.setOnClickListener(send_listener);

		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Switches normal Wi-Fi off before onStart launches its own start command through
		// send_command.
		mWifiManager.setWifiEnabled(false);
	}

	public void onStart() {
		super.onStart();
		Log.e(TAG, "++ ON START ++");
		// Runs the command as a process and waits for it to exit, on the UI thread.
		send_command("setprop ctl.start openwifi");
		Log.d(TAG, "setprop ctl.start openwifi");
	}
	
	 public void onPause() {
         mWakeLock.release();
         super.onPause();
     }

	 public void onResume() {
		 super.onResume();
         mPM = (PowerManager)getSystemService(Context.POWER_SERVICE);
         // A full wake lock is taken in each onResume and released in onPause, keeping the screen
         // on while the test is shown.
         mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CustomWifiSend");
	     mWakeLock.acquire(); 
     }

	/**
	 * Selecting a mode also resets power to that mode's upper limit. Sine gets 11 and every other
	 * mode gets 15, matching the power check in send_listener.
	 */
	private RadioGroup.OnCheckedChangeListener mChangeRadio = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == mSine.getId()) {
				mModule = "sine";
				mPower.setText("11");
				mPowerLimit.setText(getString(R.string.powerlimit_unmod).toString());
			} else if (checkedId == mTx99.getId()) {
				mModule = "tx99";
				mPower.setText("15");
				mPowerLimit.setText(getString(R.string.powerlimit_mod).toString());
			} else if (checkedId == mTx100.getId()) {
				mModule = "tx100";
				mPower.setText("15");
				mPowerLimit.setText(getString(R.string.powerlimit_mod).toString());
			} else if (checkedId == mFrame.getId()) {
				mModule = "frame";
				mPower.setText("15");
				mPowerLimit.setText(getString(R.string.powerlimit_mod).toString());
			} else if (checkedId == mOff.getId()) {
				mModule = "off";
				mPower.setText("15");
				mPowerLimit.setText(getString(R.string.powerlimit_mod).toString());
			}
		}
	};

	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener send_listener = new View.OnClickListener() {
		// An empty field keeps -1, which is outside every accepted range, so it fails validation.
		// Valid ranges are channel 1–13, rate 0–11, power 0–15 (0–11 for sine) and antenna 0–2.
		// Checks run in that order, and only the first failing group is cleared and reported. With
		// the defaults, the command is "athtestcmd --tx tx99 --txfreq 1 --txrate 11 --txpwr 15
		// --txantenna 1 --i wlan0".
		public void onClick(View v) {
			int freq = -1;
			int rate = -1;
			int power = -1;
			int ant = -1;
			if (mFreq.getText().toString().length() > 0)
				freq = CustomWifiBase.parseField(mFreq);
			if (mRate.getText().toString().length() > 0)
				rate = CustomWifiBase.parseField(mRate);
			if (mPower.getText().toString().length() > 0)
				power = CustomWifiBase.parseField(mPower);
			if (mAnt.getText().toString().length() > 0)
				ant = CustomWifiBase.parseField(mAnt);

			Log.d("Macle", "Macle , then judge");
			if ((freq <= 13 && freq >= 1) && (rate <= 11 && rate >= 0)) {
				if (power >= 0 && power <= 15 && (!mModule.equals("sine") || (power >= 0 && power <= 11))) {
					if (ant >= 0 && ant <= 2) {
						Log.d("Macle", "Macle , now send command");
						String temp = "athtestcmd --tx " + mModule
								+ " --txfreq " + freq + " --txrate " + rate
								+ " --txpwr " + power + " --txantenna " + ant
								+ " --i wlan0";
						Log.d("macle", "temp = " + temp);
						mHint.setText(temp);
						// The buffer is emptied before the new process starts, so the view shows
						// only this run's output.
						mGlobal_sb.setLength(0);
						send_command(temp);
						timeout_handler.post(task);
					} else {
						mAnt.getText().clear();
						Toast.makeText(CustomWifiSend.this, R.string.antout,
								Toast.LENGTH_LONG).show();
					}
				} else {
					mPower.getText().clear();
					Toast.makeText(CustomWifiSend.this, R.string.powerout,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// Both channel and rate out of range, e.g. 14 and 12, clear both fields. Otherwise
				// only the one that failed is cleared.
				if ((freq > 13 || freq < 1) && (rate > 11 || rate < 0)) {
					Toast.makeText(CustomWifiSend.this,
							R.string.rateandfreqout, Toast.LENGTH_LONG)
							.show();
					mFreq.getText().clear();
					mRate.getText().clear();
				} else {
					if (rate <= 11 && rate >= 0) {
						Toast.makeText(CustomWifiSend.this, R.string.freqout,
								Toast.LENGTH_LONG).show();
						mFreq.getText().clear();
					} else {
						Toast.makeText(CustomWifiSend.this, R.string.rateout,
								Toast.LENGTH_LONG).show();
						mRate.getText().clear();
					}
				}
			}
		}
	};

	/**
	 * Runtime.exec(String) splits the command on whitespace, so arguments cannot contain spaces.
	 * Any exception is only printed, and the caller carries on.
	 */
	private void send_command(String command) {
		Log.d(TAG, "send_command()");

		try {
			// Execute command
			Process proc = Runtime.getRuntime().exec(command);
			Log.d(TAG, "send command is:" + command);

			// Consume stderr and stdout
			StreamGobbler errorGobbler = new StreamGobbler(
					proc.getErrorStream(), "Error");
			// Both streams are drained on their own threads so the child never blocks on a full
			// pipe while waitFor is waiting.
			StreamGobbler outputGobbler = new StreamGobbler(
					proc.getInputStream(), "Output");
			errorGobbler.start();
			outputGobbler.start();

			// Wait for the process to finish
			proc.waitFor();
			// Joining makes sure every line is in mGlobal_sb before the caller displays it.
			errorGobbler.join();
			outputGobbler.join();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Swallows the listed keys, Back included, so the exit button is the way to leave this screen.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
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
			return true; // do nothing
		default:
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Reads one process stream line by line until end of stream. Error lines are logged at error
	 * level and others at debug level. Both kinds go into mGlobal_sb.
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
						Log.e(TAG, line);

					} else {
						Log.d(TAG, line);
					}
					// Both gobblers append at the same time, so appends are locked on the buffer.
					// Each line is followed by a blank line.
					synchronized (mGlobal_sb) {
						mGlobal_sb.append(line + "\n\n");
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

}
