/*
 * Drives a Wi-Fi receive test screen. After the user enters a channel and a rate index, a handler
 * chain runs six shell commands, one every 500 ms, with the buttons disabled until it ends. The
 * result button runs a counters command, and StreamGobbler threads scan its output for two counter
 * lines, storing field values in volatile fields and appending those lines to a shared builder.
 * Half a second later a runnable shows that text, moves the "new" figures into "old", and reports
 * the received share of a fixed 1000. A full wake lock is held from onResume to onPause.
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

public class AE760CustomWifiRecv extends Activity {
	private final static String TAG = "Midtest-AE760CustomWifiRecv";
	private final static int UPDATE_MSG = 1;
	private int mOldReceivedpgk;
	private int mOldTotalPkg;
	private int mNewReceivedpgk;
	private int mNewTotalPkg;
	/**
	 * Counter value at the previous result, so that each result reports only the packets received
	 * since the one before.
	 */
	private int mLastReceivedpgk;
	/**
	 * Written by gobbler threads and read on the main thread, hence volatile.
	 */
	private volatile int mReceivedpgk;
	private volatile int mTotalPkg;
	private int mRecvFreq;
	private int mRecvRate;
	
	private double mOldCredibility;
	private double mNewCredibility;
	
	private WifiManager mWifiManager = null;
	PowerManager mPM;
	PowerManager.WakeLock mWakeLock = null;
	
	Button local_exit_button;
	Button local_receiver_button;
	Button local_result_button;
	private TextView mTextView;
	private TextView mHint;
	private EditText mRFreq;
	private EditText mRate;
	
	/**
	 * Indexed by the rate field; the value is concatenated as a double, so index 3 sends
	 * "wlarm_android rate 11.0".
	 */
	private double[] mRateTable = {1, 2, 5.5, 11, 6, 9, 12, 18, 24, 36, 48, 54};
	
	private TextView mNewCre;
	private TextView mOldCre;
	
	private TextView mNewRecpkg;
	private TextView mOldRecpkg;
	
	private TextView mNewTotpkg;
	private TextView mOldTotpkg;
	
	/**
	 * Shared by the gobbler threads and the main thread, so every access locks on it.
	 */
	StringBuilder mGlobal_sb = new StringBuilder();
	
	private Handler timeout_handler = new Handler();

	/**
	 * Runs on the main thread 500 ms after the counters command and uses whatever the gobblers
	 * have stored by then.
	 */
	private Runnable task = new Runnable(){
		public void run() {
			Log.d(TAG, "run--20seconds exit,return fail");
			timeout_handler.removeCallbacks(task);
			
			synchronized (mGlobal_sb) {
				mGlobal_sb.append("" + '\n');
			}
			
			synchronized (mGlobal_sb) {
				mTextView.setText(mGlobal_sb);
			}
			
			if (mNewTotalPkg == 0) {
				mNewTotalPkg = 1000;
				mNewReceivedpgk = mReceivedpgk;
				mNewCredibility = mNewReceivedpgk * 100.0 / 1000.0;
			} else {
				// Shifts the last result into the "old" row before computing the new one.
				mOldTotalPkg = 1000;
				mOldReceivedpgk = mNewReceivedpgk;
				mOldCredibility = mNewCredibility;

				mNewTotalPkg = 1000;
				// Delta since the last result; with counters of 350 and then 800, results read 350
				// (35.0) and then 450 (45.0).
				mNewReceivedpgk = mReceivedpgk - mLastReceivedpgk;
				mLastReceivedpgk = mReceivedpgk;
				// Percentage of a fixed 1000 packets, so a delta above 1000 gives more than 100.
				mNewCredibility = mNewReceivedpgk * 100.0 / 1000.0;
			}

			DecimalFormat formatter = new DecimalFormat();
			formatter.setGroupingSize(4);

			mOldTotpkg.setText("" + mOldTotalPkg);
			mOldRecpkg.setText("" + mOldReceivedpgk);
			mOldCre.setText("" + formatter.format(mOldCredibility));

			mNewTotpkg.setText("" + mNewTotalPkg);
			mNewRecpkg.setText("" + mNewReceivedpgk);
			mNewCre.setText("" + formatter.format(mNewCredibility));
		}
	};
	
	String temp;
	int step;
	
	/**
	 * A state machine on step: each run builds the command for steps 0 to 5, shows it, sends it,
	 * increments step and reposts itself 500 ms later; at step 6 it stops and re-enables the
	 * buttons.
	 */
	private Runnable moduledtask = new Runnable(){
		public void run() {
			switch(step) {
			case 0:
				// Disabled so that neither exit nor a second run can interleave with the sequence.
				local_exit_button.setEnabled(false);
				local_result_button.setEnabled(false);
				local_receiver_button.setEnabled(false);
				
				temp = "wlarm_android disassoc";
				Log.d("jdoe", "temp = " + temp);
				break;
			
			case 1:
				temp = "wlarm_android down";
				Log.d("jdoe", "temp = " + temp);
				break;
							
			case 2:
				temp = "wlarm_android mpc 0";
				Log.d("jdoe", "temp = " + temp);
				break;
			
			case 3:
				temp = "wlarm_android up";
				Log.d("jdoe", "temp = " + temp);
				break;
				
			case 4:
				temp = "wlarm_android channel " + mRecvFreq;
				Log.d("jdoe", "temp = " + temp);
				break;
				
			case 5:
				temp = "wlarm_android rate " + mRateTable[mRecvRate];
				Log.d("jdoe", "temp = " + temp);
				break;
			
			default:
				break;
			}
			
			// send_command blocks here until the process exits, so the 500 ms gap counts from each
			// command's end.
			if (step < 6) {
				mHint.setText(temp);
				send_command(temp);
				step++;
				timeout_handler.postDelayed(moduledtask, 500);
			} else {
				mHint.setText("Over");
				local_exit_button.setEnabled(true);
				local_result_button.setEnabled(true);
				local_receiver_button.setEnabled(true);
			}
		}
	};
	
    View.OnClickListener listener = new View.OnClickListener(){
        public void onClick(View v) {
            finish();
        }
    };
    
    View.OnClickListener result_listener = new View.OnClickListener(){
		public void onClick(View v) {
			synchronized (mGlobal_sb) {
				// Cleared first so that the display shows only the lines from this counters run.
				mGlobal_sb.setLength(0);
			}
			send_command("wlarm_android counters");
			mHint.setText("wlarm_android counters");
			timeout_handler.postDelayed(task, 500);
		}
	};
	
	View.OnClickListener receiver_listener = new View.OnClickListener(){
		public void onClick(View v) {
			// Stays -1 when the channel field is empty, which the range check below then rejects.
			int freq = -1;
			if (mRFreq.getText().toString().length() > 0)
				freq = CustomWifiBase.parseField(mRFreq);
			int rate = CustomWifiBase.parseField(mRate);
			
			// The checks run in order: an empty rate, a rate outside 0 to 11, and then a channel
			// outside 1 to 13. For example, a rate of 12 shows the rate error and clears that
			// field.
			if (mRate.getText().toString().length() == 0) {
				Toast.makeText(AE760CustomWifiRecv.this, R.string.Rate_empty, Toast.LENGTH_LONG).show();
			} else if ((rate < 0) || (rate >= mRateTable.length)) {
				Toast.makeText(AE760CustomWifiRecv.this, R.string.rateout, Toast.LENGTH_LONG).show();
				mRate.getText().clear();
			} else if ((freq > 13) || (freq < 1)) {
				Toast.makeText(AE760CustomWifiRecv.this, R.string.freqout, Toast.LENGTH_LONG).show();
				mRFreq.getText().clear();
			} else {
				// Stored before the sequence starts, because steps 4 and 5 read these fields.
				mRecvFreq = freq;
				mRecvRate = rate;
				step = 0;
				timeout_handler.postDelayed(moduledtask, 500);
			}
		}
	};
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aw70customwifirecv);
        
        mTextView = (TextView)findViewById(R.id.main_textview);
        
        mHint = (TextView) findViewById(R.id.hint);
        mRFreq = (EditText) findViewById(R.id.freq2);
        mRate = (EditText) findViewById(R.id.rate);
        Log.d("RSMITH ", "AE760CustomWifiRecv");
        
        mNewCre = (TextView) findViewById(R.id.newcredibility);  
        mOldCre = (TextView) findViewById(R.id.oldcredibility);
        
        mNewRecpkg = (TextView) findViewById(R.id.newrecvpkg);
        mOldRecpkg = (TextView) findViewById(R.id.oldrecvpkg);
        
        mNewTotpkg = (TextView) findViewById(R.id.newsendpkg);
        mOldTotpkg = (TextView) findViewById(R.id.oldsendpkg);
        
        local_exit_button = (Button)findViewById(R.id.exit_button);
        local_exit_button.setOnClickListener(listener);
        local_result_button = (Button)findViewById(R.id.result_button);
        local_result_button.setOnClickListener(result_listener);
		local_receiver_button = (Button)findViewById(R.id.receiver_button);
		local_receiver_button.setOnClickListener(receiver_listener);
        
        mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        
        // Turns framework Wi-Fi off before the shell commands configure the radio.
        mWifiManager.setWifiEnabled(false);
        
        mOldReceivedpgk = 0;
    	mOldTotalPkg = 0;
    	mNewReceivedpgk = 0;
    	mNewTotalPkg = 0;
    	mOldCredibility = 0;
    	mNewCredibility = 0;
    	
    	mReceivedpgk = 0;
		mTotalPkg = 0;
		
		// Both totals are preset to 1000, so every result run takes the task's else branch.
		mNewTotalPkg = 1000;
		mOldTotalPkg = 1000;
		mOldTotpkg.setText("" + mOldTotalPkg);
		mNewTotpkg.setText("" + mNewTotalPkg);
        
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");

        // Open the driver
        send_command("setprop ctl.start openwifi");
        Log.d(TAG, "setprop ctl.start openwifi");
    }

    @Override
    public void onPause() {
    	// Pairs with the acquire in onResume, which makes a new lock on each resume.
    	mWakeLock.release();
        
        super.onPause();       
    }
    
    @Override
    public void onDestroy() {
    	// Sends the receive-stop command when the screen is destroyed.
    	send_command("wlarm_android pkteng_stop rx");
    	super.onDestroy();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	mPM = (PowerManager)getSystemService(Context.POWER_SERVICE);  
		mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AE760CustomWifiRecv"); 
		mWakeLock.acquire(); 
    }
    
    /**
     * Runtime.exec splits the string on whitespace and runs it without a shell. The two gobbler
     * threads drain stderr and stdout concurrently while waitFor blocks the caller. Exceptions are
     * printed and swallowed, so a failed command leaves the counters unchanged.
     */
    private void send_command(String command){
		Log.d(TAG, "send_command()");

		try {
			Process process = Runtime.getRuntime().exec(command);
			Log.d(TAG, "send command is:"+command);
			StreamGobbler errorGobbler = new StreamGobbler(process
					.getErrorStream(), "Error");

			StreamGobbler outputGobbler = new StreamGobbler(process
					.getInputStream(), "Output");

			errorGobbler.start();
			outputGobbler.start();
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Reads one stream of a child process line by line on its own thread, logging each line and
     * parsing counter values from it.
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
                    // Only lines containing one of the two tokens are kept. A line is split on
                    // single spaces, and only an eight-token line has its sixth token parsed. If a
                    // line contains both tokens, the rxbadplcp branch wins.
                    if((line.indexOf("rxbadplcp") != -1) || (line.indexOf("rxackucast") != -1)) {
                    	if (line.indexOf("rxbadplcp") != -1) {
                    		String []temp = line.split(" ");
                    		Log.d("Jdoe", "Jdoe line = " + line + ", temp.length = " + temp.length);
                    		if (temp.length == 8)
                    			mTotalPkg = Integer.parseInt((temp[5]));
                    	} else {
                    		String []temp = line.split(" ");
                    		Log.d("Jdoe", "Jdoe line = " + line + ", temp.length = " + temp.length);
                    		// A non-numeric field makes parseInt throw, which the outer catch
                    		// handles, and that ends reading of this stream.
                    		if (temp.length == 8)
                    			mReceivedpgk = Integer.parseInt((temp[5]));
                    	}
                    	synchronized (mGlobal_sb) {
                    		mGlobal_sb.append(line + "" + '\n');
                    	}
                    }
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
    
	/**
	 * The listed keys are consumed by returning true without reaching super, so back, volume, menu
	 * and similar keys do nothing here and only the exit button leaves the screen.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean is_do = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_POWER:		
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_MENU:
			is_do = true;
			break;
		default:
			is_do = super.dispatchKeyEvent(event);
			break;
		}
		return is_do;
	}

}
