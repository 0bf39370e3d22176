/*
 * Runs a Wi-Fi receive test. onCreate turns framework Wi-Fi off, onStart asks init to start the
 * openwifi service, and each button runs an athtestcmd shell command through send_command.
 * send_command starts the process, reads its stderr and stdout on two StreamGobbler threads, and
 * blocks until the process exits; the threads log each line and append it to mGlobal_sb. The
 * report button clears mGlobal_sb and posts task 500 ms later, and task copies whatever has been
 * collected into mTextView. A full wake lock is held from onResume to onPause, and most hardware
 * keys are swallowed.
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

public class AE700CustomWifiRecv extends Activity {
	private WifiManager  mWifiManager = null;
	private TextView mTextView;
	PowerManager mPM = null; 
	PowerManager.WakeLock mWakeLock=null; 
	/**
	 * Shared by the UI thread, which clears and displays it, and the gobbler threads, which append
	 * to it while holding its monitor.
	 */
	StringBuilder mGlobal_sb =new StringBuilder() ;
	private TextView mHint;
	private EditText mRFreq;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ae700wifirecv);

		mTextView = (TextView)findViewById(R.id.main_textview);
		mHint = (TextView)findViewById(R.id.hint);
        
		mRFreq = (EditText)findViewById(R.id.freq2);
	
        Button exit = (Button)findViewById(R.id.exit_button);
        exit.setOnClickListener(listener);
                
        Button result = (Button)findViewById(R.id.result_button);
        result.setOnClickListener(result_listener);
        
        Button receive = (Button)findViewById(R.id.receiver_button);
        receive.setOnClickListener(receiver_listener);
        
        // initialize wifi manager
        mWifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

        mWifiManager.setWifiEnabled(false);
	}

	@Override
	public void onStart(){
		super.onStart();
		Log.e("Midtest-AE700CustomWifiRecv","++ ON START ++");
		
		//start the openwifi service
		send_command("setprop ctl.start openwifi");
        Log.d("Midtest-AE700CustomWifiRecv","setprop ctl.start openwifi");

	}
	
    @Override
	public void onPause(){
		// Releases the lock created in onResume, which always runs before onPause.
		mWakeLock.release();
		super.onPause();
	}
    
    @Override
	public void onResume(){
		super.onResume();
		
		mPM = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A new lock is created on every resume, so each resume/pause pair acquires and releases
        // its own instance.
        mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AE700CustomWifiRecv");
        mWakeLock.acquire();		
	}
	
    private void send_command(String command)
	{
		Log.d("Midtest-AE700CustomWifiRecv","send_command()");
		Process proc;
		try {
			// exec splits the string on whitespace and runs it without a shell, so quotes or pipes
			// in command are passed through as literal arguments.
			proc = Runtime.getRuntime().exec(command);
			Log.d("Midtest-AE700CustomWifiRecv","send command is:" + command);

			 //need to process the message from Output and Error stream in the Process
			StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "Error");
			StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "Output");
			errorGobbler.start();
			outputGobbler.start();
			// Blocks the caller, which is the UI thread for every caller here, until the process
			// exits. The gobbler threads are not joined, so their last lines can reach mGlobal_sb
			// after this returns.
			proc.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}   

	  View.OnClickListener receiver_listener = new View.OnClickListener() {
			
			
			// This value is kept on the listener between clicks but reset to -1 on each one, so an
			// empty box or a failed parse always fails the range check.
			int rfreq = -1;
			String temp;

			@Override
			public void onClick(View v) {
				rfreq = -1;
				if(mRFreq.getText().toString().length() > 0)
				{
					try {
						rfreq = Integer.parseInt(mRFreq.getText().toString());
					} catch (NumberFormatException e) {
						rfreq = -1;
					}
				}
				
				// Only channels 1 to 13 pass. For example, "14" parses to 14 and is rejected,
				// "abc" becomes -1 and is rejected, and "6" builds the command with --rxfreq 6.
				if(rfreq > 13 || rfreq < 1)
				{
					Toast.makeText(AE700CustomWifiRecv.this, R.string.freqout, Toast.LENGTH_LONG).show();
					mRFreq.getText().clear();
				}
				else
				{
					temp = "athtestcmd --rx promis --rxfreq " + rfreq + " --rxantenna 1 --i wlan0";

					Log.d("alden", "temp = "+ temp);
					mHint.setText("Receive: freq=" + rfreq + "!");
					send_command(temp);
				}
			}
		};

	  View.OnClickListener result_listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {				
					// Emptied before the command so the display shows only this report's output.
					mGlobal_sb.setLength(0);
					send_command("athtestcmd --rx report --i wlan0");
					// The 500 ms delay gives the gobbler threads, which send_command does not wait
					// for, time to append the report before task displays it.
					timeout_handler.postDelayed(task, 500);
				}
			};			

	  View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AE700CustomWifiRecv.this.finish();
			}
		};
			
		
     //timeout handler
	private Handler timeout_handler = new Handler();
	private Runnable task = new Runnable()
	{
		public void run() 
		{
			Log.d("Midtest-AE700CustomWifiRecv","run--20seconds exit,return fail");
			// Drops any still-pending posts of this runnable, for example from repeated report
			// clicks, so the text is set from the buffer as it is now.
			timeout_handler.removeCallbacks(task);
			mTextView.setText(mGlobal_sb);
		}

	};
	
	public boolean dispatchKeyEvent(KeyEvent event){
		int keyCode = event.getKeyCode();
		// Returning true consumes the event, so every key listed below is ignored here; all other
		// keys go to the normal dispatch.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return true;
		case KeyEvent.KEYCODE_ENTER:   //disable ENTER
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_POWER:   // disable power
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_FOCUS:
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
		    	  // The label that send_command passes in decides only the log level; both streams
		    	  // go into the same buffer.
		    	  if(type.equals("Error")){
		    		  Log.e("Midtest-AE700CustomWifiRecv",line);
		    	  }else{
		    		  Log.d("Midtest-AE700CustomWifiRecv",line);		    		  
		    	  }
		    	  synchronized (mGlobal_sb) {
		    		  // Each line is followed by a blank line. The lock keeps the two gobblers
		    		  // from appending to the builder at the same time.
		    		  mGlobal_sb.append(line + "\n\n");
		    	  }
		      }
		    } 
		    catch (Exception e)
		    {
		      e.printStackTrace();
		    }
		    finally
		    {
		      // Runs both at end of stream and after a read error.
		      try { is.close(); } catch (Exception e) { e.printStackTrace(); }
		    }
		}
	}
}
