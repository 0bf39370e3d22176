/*
 * Drives a Wi-Fi transmit test by running wlarm_android commands one after another. At creation
 * the framework's Wi-Fi is switched off, and each onStart launches the openwifi service through a
 * ctl.start property. Send validates the channel, rate index and power fields, copies them into
 * the mSend fields, resets step to 0 and posts one of two Runnables on timeout_handler. Each run
 * executes one command through send_command and reposts itself until its sequence ends. The radio
 * group picks which sequence runs and enables or disables the rate and power fields to match.
 */
package com.velrolia.midtest;

import android.app.Activity;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AE760CustomWifiSend extends Activity {
	private static final String TAG = "Midtest-AE760CustomWifiSend";
	
	private static final int UPDATE_MSG = 1;
	private TextView mTextView;
	private TextView mHint;
	private EditText mFreq;
	private EditText mRate;
	private TextView mPowerLimit;
	private EditText  mPower;
	private RadioGroup mMod;
	private RadioButton mOn;
	private RadioButton mOff;
	
	Button local_exit_button;
	Button local_send_button;
	private WifiManager mWifiManager = null;
	/**
	 * 1 selects the modulated seven-command sequence and 0 the unmodulated two-command one; only
	 * onCreate and mChangeRadio set it.
	 */
	private int mModule = 1; 

	/**
	 * Acquired in onResume and released in onPause, so the screen is kept on only while this
	 * activity is in the foreground.
	 */
	PowerManager.WakeLock mWakeLock = null;

	/**
	 * Indexed by the rate field, so valid input is 0 to 11; for example the default 11 sends rate
	 * 54 and 2 sends rate 5.5.
	 */
	private double[] mRateTable = {1 , 2 , 5.5 , 11 , 6 ,9 , 12 , 18 ,24 , 36, 48 , 54};

	PowerManager mPM;
	/**
	 * Both StreamGobbler threads of a command append their lines here, so each append is
	 * synchronized on this object.
	 */
	StringBuilder mGlobal_sb = new StringBuilder();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aw70customwifisend);

		mTextView = (TextView) findViewById(R.id.main_textview);
		mHint = (TextView) findViewById(R.id.hint);

		mFreq = (EditText) findViewById(R.id.freq);
		mRate = (EditText) findViewById(R.id.rate);
		mPower = (EditText) findViewById(R.id.power);
		mPowerLimit = (TextView) findViewById(R.id.powerlimit);

		mMod = (RadioGroup) findViewById(R.id.modulate);

		mOn = (RadioButton) findViewById(R.id.on);
		mOff = (RadioButton) findViewById(R.id.off);

		mMod.setOnCheckedChangeListener(mChangeRadio);
		// The defaults fall inside the ranges Send accepts in modulated mode: channel 1, rate
		// index 11 and power 15.
		mModule = 1;
		mFreq.setText("1");
		mRate.setText("11");
		mPower.setText("15");

		local_exit_button = (Button) findViewById(R.id.exit_button);
		local_exit_button.setOnClickListener(listener);

		local_send_button = (Button) findViewById(R.id.send_button);
		local_send_button.setOnClickListener(send_listener);

		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		// Framework Wi-Fi is switched off here, before onStart launches the openwifi service.
		mWifiManager.setWifiEnabled(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "++ ON START ++");

        // Setting ctl.start asks Android's init to start the named service; this runs on every
        // onStart, including each return from the background.
        send_command("setprop ctl.start openwifi");
        Log.d(TAG, "setprop ctl.start openwifi");
	}

	@Override
	public void onPause() {
		mWakeLock.release();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mPM = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = mPM
				.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AE760CustomWifiSend");
		mWakeLock.acquire();
	}

	/**
	 * Runs the string as a process rather than through a shell, so it is split on whitespace and
	 * no shell syntax applies. Both output streams are drained on their own threads while this
	 * method blocks in waitFor, so the calling UI thread waits until the command exits. Any
	 * exception is only printed, and the caller carries on as though the command ran.
	 */
	private void send_command(String arg) {

		Log.d(TAG, "send_command()");

		try {
			Process proc = Runtime.getRuntime().exec(arg);

			Log.d(TAG, "send command is:" + arg);

			// Each stream gets its own reader so that a command filling either pipe cannot stall
			// waitFor.
			StreamGobbler errorGobbler = new StreamGobbler(
					proc.getErrorStream(), "Error");

			StreamGobbler outputGobbler = new StreamGobbler(
					proc.getInputStream(), "Output");

			errorGobbler.start();
			outputGobbler.start();

			proc.waitFor();
			proc.getOutputStream().close();
			proc.destroy();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
        
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Swallows the listed keys so that they neither leave nor navigate this screen, leaving
		// the Exit button as the way out; other keys go to normal dispatch.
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
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

    /**
     * Reads one stream line by line until end of stream, logs each line as error or debug
     * according to type, appends it to mGlobal_sb, and closes the stream when done or on failure.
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
                    synchronized (mGlobal_sb) {
                        mGlobal_sb.append(line + "\n\n");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Command chosen for the current step; both Runnables share it.
	 */
	private String temp;
	/**
	 * Position in the running sequence: send_listener resets it to 0 before posting, and each
	 * Runnable increments it after sending.
	 */
	int step;
	private int mSendFreq;
	private int mSendRate;
	private int mSendPower;
	/**
	 * Created with the activity on the UI thread, so the posted Runnables run there and may touch
	 * views directly.
	 */
	private Handler timeout_handler = new Handler();
	/**
	 * Each run sends the command for the current step, increments step and reposts itself 500 ms
	 * later. At step 7 it shows "Over" and re-enables the buttons. Field values are taken when Send
	 * was pressed, not when a step runs.
	 */
	private Runnable moduledtask = new Runnable() {
		@Override
		public void run() {
			// Step 0 disables both buttons as well; step 7 has no case, so temp keeps the last
			// command and the run falls to the else branch.
			switch (step) {
			case 0:
				local_exit_button.setEnabled(false);
				local_send_button.setEnabled(false);
				temp = "wlarm_android down";
				Log.d("kestrel" , "temp = " + temp);
				break;
			case 1:
				temp = "wlarm_android mpc 0";
				Log.d("kestrel" , "temp = " + temp);
				break;
			case 2:
				temp = "wlarm_android up";
				Log.d("kestrel" , "temp = " + temp);
				break;
			case 3:
				temp = "wlarm_android channel " + mSendFreq;
				Log.d("kestrel" , "temp = " + temp);
				break;
			case 4:
				// mSendRate has passed the 0 to 11 check in send_listener, so it is a valid index
				// into mRateTable.
				temp = "wlarm_android rate "+mRateTable[mSendRate];
				Log.d("kestrel" , "temp = " + temp);
				break;
			case 5:
				temp = "wlarm_android txpwr1 -o -d "+mSendPower;
				Log.d("kestrel" , "temp = " + temp);
				break;
			case 6:
				temp = "wlarm_android pkteng_start 00:11:22:33:44:55 tx 300 1500 0";
				Log.d("kestrel" , "temp = " + temp);
				break;
			}
			if (step < 7) {
				mHint.setText(temp);
				send_command(temp);
				step++;
				// The repost comes after send_command returns, so the 500 ms gap is counted from
				// the end of each command.
				timeout_handler.postDelayed(moduledtask,500);
			} else {
				mHint.setText("Over");
				local_exit_button.setEnabled(true);
				local_send_button.setEnabled(true);
			}
		}
	};

	/**
	 * Unmodulated variant: step 0 sends out, step 1 sends fqacurcy with the chosen channel, and
	 * step 2 shows Over and re-enables the buttons. Like moduledtask, it uses the values captured
	 * at Send time and waits 500 ms after each command.
	 */
	private Runnable unmoduledtask = new Runnable() {
		@Override
		public void run() {
			switch (step) {
			case 0:
				local_exit_button.setEnabled(false);
				local_send_button.setEnabled(false);
				temp = "wlarm_android out";
				Log.d("kestrel" , "temp = " + temp);
				break;
			case 1:
				temp = "wlarm_android fqacurcy " + mSendFreq;
				Log.d("kestrel" , "temp = " + temp);
				break;
			}
			if (step < 2) {
				mHint.setText(temp);
				send_command(temp);
				step++;
				timeout_handler.postDelayed(unmoduledtask,500);
			} else {
				mHint.setText("Over");
				local_exit_button.setEnabled(true);
				local_send_button.setEnabled(true);
			}
		}
	};

	private RadioGroup.OnCheckedChangeListener mChangeRadio = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkId) {

			// Modulated mode needs rate and power, so those fields are enabled; unmodulated mode
			// uses only the channel, so they are disabled and send_listener does not check them.
			if (checkId == mOn.getId()) {
				mPower.setEnabled(true);
				mRate.setEnabled(true);
				mModule = 1;
			} else if (checkId == mOff.getId()) {
				mModule = 0;
				mPower.setEnabled(false);
				mRate.setEnabled(false);
			}

		}
	};

	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener send_listener = new View.OnClickListener() {
		public void onClick(View v) {
			// -1 marks an empty field, and each range check that applies rejects it, so a blank
			// field is reported as out of range.
			int freq = -1 ;
			int rate = -1 ;
			int power = -1 ;
			if (mFreq.getText().toString().length() > 0){
				freq = CustomWifiBase.parseField(mFreq);
			}
			if (mRate.getText().toString().length() > 0){
				rate = CustomWifiBase.parseField(mRate);
			}
			if (mPower.getText().toString().length() > 0){
				power = CustomWifiBase.parseField(mPower);
			}

			// Unmodulated mode checks only the channel, 1 to 13; the rate and power fields are
			// ignored.
			if (mModule == 0) {
				// judge freq
				if (freq > 13 || freq < 1) {
					Toast.makeText(AE760CustomWifiSend.this, R.string.freqout,
							Toast.LENGTH_LONG).show();
					mFreq.getText().clear();
				} else {
					Log.d("Kestrel", "Kestrel , now send unmoduled command");
					local_exit_button.setEnabled(false);
					local_send_button.setEnabled(false);
					step = 0;
					mSendFreq = freq;
					timeout_handler.postDelayed(unmoduledtask,100);
				}
			} else {
				Log.d("Kestrel", "Kestrel , then judge");
				// Channel and rate are checked together, so when both are bad one toast names both
				// and both fields are cleared; otherwise only the bad field is cleared. Power, 0
				// to 15, is checked only once channel and rate pass.
				if (freq > 13 || freq < 1 || rate > 11 || rate < 0) {
					if ((freq > 13 || freq < 1) && (rate > 11 || rate < 0)) {
						Toast.makeText(AE760CustomWifiSend.this,
								R.string.rateandfreqout, Toast.LENGTH_LONG)
								.show();
						mFreq.getText().clear();
						mRate.getText().clear();
					} else {
						if (freq > 13 || freq < 1) {
							Toast.makeText(AE760CustomWifiSend.this,
									R.string.freqout, Toast.LENGTH_LONG).show();
							mFreq.getText().clear();
						} else {
							Toast.makeText(AE760CustomWifiSend.this,
									R.string.rateout, Toast.LENGTH_LONG).show();
							mRate.getText().clear();
						}
					}
               	} else {
					if ((power < 0 || power > 15)) {
						mPower.getText().clear();
						Toast.makeText(AE760CustomWifiSend.this,
								R.string.powerout, Toast.LENGTH_LONG).show();
					} else {
						Log.d("Kestrel", "Kestrel , now send moduled command");
						local_exit_button.setEnabled(false);
						local_send_button.setEnabled(false);
						// The values are copied here, so edits made while the sequence runs do not
						// change the commands it sends.
						step = 0;
						mSendFreq = freq;
						mSendRate = rate;
						mSendPower = power;
						// The first step runs 100 ms after the tap.
						timeout_handler.postDelayed(moduledtask,100);
					}
				}
			}
		}
	};

}
