/*
 * Runs a Wi-Fi receive test screen. It turns Wi-Fi off through WifiManager, asks init to start the
 * openwifi service, then lets the user start promiscuous receive with an --rxfreq value from 1 to
 * 13 and fetch a receive report. Each command runs through send_command, whose StreamGobbler
 * threads log both output streams and append every line to mGlobal_sb. The report button clears
 * that buffer, runs the report command and, 500 ms later, copies the buffer into mTextView on the
 * main thread. A full wake lock is held between onResume and onPause.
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

public class CustomWifiRecv extends Activity{
	private final static String TAG = "Midtest-CustomWifiRecv";
	PowerManager mPM;

	private WifiManager mWifiManager = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customwifirecv);

		mTextView =(TextView)findViewById(R.id.main_textview);
		mHint =(TextView)findViewById(R.id.hint);
		mRFreq =(EditText)findViewById(R.id.freq2);

		Button   local_exit_button = (Button)findViewById(R.id.exit_button);
        local_exit_button.setOnClickListener(listener);
		Button   local_result_button = (Button)findViewById(R.id.result_button);
        local_result_button.setOnClickListener(result_listener);
		Button   local_receiver_button = (Button)findViewById(R.id.receiver_button);
        local_receiver_button.setOnClickListener(receiver_listener);
		
		mWifiManager =(WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched off through the framework before onStart starts the service.
		mWifiManager.setWifiEnabled(false);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();

		Log.e(TAG, "++ ON START ++");

		// ctl.start asks init to start the named service. Like every command here, it runs on the
		// main thread and blocks until the process exits.
		String cmd = "setprop ctl.start openwifi";
		send_command(cmd);
		Log.d(TAG, cmd);
	}
	
 	@Override
	public void onPause() {
 		// Each onResume creates and acquires a new lock, so this release pairs with that acquire.
 		mWakeLock.release();
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // FULL_WAKE_LOCK keeps the screen and keyboard backlight on at full brightness while this
	    // screen is in front.
	    mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CustomWifiRecv");
	    mWakeLock.acquire();

	}
	
	PowerManager.WakeLock mWakeLock = null;
	
	private TextView mTextView;
	private TextView mHint;
	private EditText mRFreq;
	
	// output of the executed commands, shown in mTextView by task
	StringBuilder mGlobal_sb = new StringBuilder();
	
    private Handler timeout_handler = new Handler();
    
    private Runnable task = new Runnable()
    {
        public void run()
        {
		Log.d(TAG,"run--20seconds exit,return fail");
		timeout_handler.removeCallbacks(task);
		// Locks mGlobal_sb because gobbler threads may still be appending. The text is a snapshot:
		// lines appended after this point are not shown, since the next press clears the buffer
		// first.
		synchronized (mGlobal_sb) { mTextView.setText(mGlobal_sb.toString()); }
        }
    };
	
    View.OnClickListener listener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			finish();
		}
	 };
	View.OnClickListener result_listener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			// Clearing before the command starts means the report holds only this command's
			// output; task is posted only after send_command returns, then fires 500 ms later.
			synchronized (mGlobal_sb) { mGlobal_sb.setLength(0); }
			send_command("athtestcmd --rx report --i wlan0");
	        timeout_handler.postDelayed(task, 500);

		}
	 };
	View.OnClickListener receiver_listener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			int freq = -1;
			
			// An empty or non-numeric entry leaves freq at -1, which then fails the range check.
			if (mRFreq.getText().toString().length() > 0)
			{
				try {
					freq = Integer.parseInt(mRFreq.getText().toString());
				} catch (NumberFormatException e) {
					freq = -1;
				}
			}
			// For example, "0" or "14" is rejected with a toast and a cleared field, while "6"
			// builds "athtestcmd --rx promis --rxfreq 6 --rxantenna 1 --i wlan0".
			if(freq > 13 || freq < 1)
			{
				Toast.makeText(CustomWifiRecv.this, R.string.freqout, Toast.LENGTH_LONG).show();
				mRFreq.getText().clear();
				return;
			}
	        String temp = "athtestcmd --rx promis" + " --rxfreq " + freq + " --rxantenna 1 --i wlan0";

			Log.d("macle", "temp = " + temp);
			mHint.setText("Receive: freq=" + freq + "!");
        	send_command(temp);
		}
	 };

    private void send_command(String arg)
    {
        Process proc = null;
        Log.d(TAG, "send_command()");
        try
        {
            proc = Runtime.getRuntime().exec(arg);

            Log.d(TAG, "send command is:"+arg);
            StreamGobbler errorGobbler = new StreamGobbler(
                                proc.getErrorStream(), "Error");

            // any output?
            StreamGobbler outputGobbler = new StreamGobbler(
                                proc.getInputStream(), "Output");

            // kick them off
            errorGobbler.start();
            outputGobbler.start();

            proc.waitFor();
        }catch(Exception ex)
        {
              ex.printStackTrace();
        }
    }
	//disable up down left right and other operation
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		// Listed keys return true without reaching super, so BACK and the others do nothing here.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_ENTER:
			return true;

		default:
			return super.dispatchKeyEvent(event);
		}
	} 
    class StreamGobbler extends Thread
    {
        InputStream is;
        String type;

        StreamGobbler(InputStream is, String type)
        {
            this.is = is;
            this.type = type;
        }

        public void run()
        {
            try
            {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line=null;
                while ( (line = br.readLine()) != null){
                    if(type.equals("Error"))
                        Log.e(TAG, line);
                    else
                        Log.d(TAG, line);
                    // Each line is followed by a blank line in the display; the lock is shared
                    // with the main thread, which reads and clears the buffer.
                    synchronized (mGlobal_sb) { mGlobal_sb.append(line+"\n\n"); }
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
