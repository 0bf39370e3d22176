/*
 * Runs a Wi-Fi transmit test. onCreate fills the frequency, rate, power and antenna fields with
 * defaults and turns framework Wi-Fi off, and onStart asks init to start the openwifi service.
 * Choosing a mode sets mModule and resets the power field and the limit text to that mode's
 * values. The send button parses and validates the four fields and builds one athtestcmd --tx
 * command. send_command runs it, and two StreamGobbler threads log its output and collect it in
 * mGlobal_sb, then task shows the result. A full wake lock is held while the screen is resumed,
 * and most keys are swallowed.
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

public class AE700CustomWifiSend extends Activity {
	private WifiManager  mWifiManager = null;
	private TextView mTextView;
	PowerManager mPM = null; 
	PowerManager.WakeLock mWakeLock=null; 
	StringBuilder mGlobal_sb =new StringBuilder() ;
	private EditText mFreq;
	private EditText mRate;
	private EditText mPower;
	private EditText mAnt;
	private TextView mHint;
	private RadioButton mSine;
	private RadioButton mTx99;
	private RadioButton mTx100;
	private RadioButton mFrame;
	private RadioButton mOff;
	private RadioGroup mMod;
	/**
	 * The listener fires only when the checked button changes, so this value is the one used by
	 * send until the user picks a mode.
	 */
	private String mModule = "tx99";
	private TextView mPowerLimit;

	
    // Add mModule RadioGroup listener
	private RadioGroup.OnCheckedChangeListener mChangeRadio = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// sine gets a default power of 11, which fits the tighter limit send_listener applies
			// to that mode; every other mode defaults to 15.
			if (checkedId == mSine.getId())
			{
				mModule = "sine";
				mPower.setText("11");
				mPowerLimit.setText(getString(R.string.powerlimit_unmod).toString());
			}
			else if (checkedId == mTx99.getId())
			{
				mModule = "tx99";
				mPower.setText("15");
				mPowerLimit.setText(getString(R.string.powerlimit_mod).toString());
			}
			else if (checkedId == mTx100.getId())
			{
				mModule = "tx100";
				mPower.setText("15");			
				mPowerLimit.setText(getString(R.string.powerlimit_mod).toString());
			}
			else if (checkedId == mFrame.getId())
			{
				mModule = "frame";
				mPower.setText("15");
				mPowerLimit.setText(getString(R.string.powerlimit_mod).toString());
			}
			else if (checkedId == mOff.getId())
			{
				mModule = "off";
				mPower.setText("15");
				mPowerLimit.setText(getString(R.string.powerlimit_mod).toString());
			}
		}
	};
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ae700wifisend);

		mTextView = (TextView)findViewById(R.id.main_textview);
		mHint = (TextView)findViewById(R.id.hint);
		mFreq = (EditText)findViewById(R.id.freq);
		mRate = (EditText)findViewById(R.id.rate);
		mPower = (EditText)findViewById(R.id.power);
		mPowerLimit = (TextView)findViewById(R.id.powerlimit);
		mAnt = (EditText)findViewById(R.id.antenna);
		
		mMod = (RadioGroup)findViewById(R.id.modulate);
		mSine = (RadioButton)findViewById(R.id.sine);
		mTx99 = (RadioButton)findViewById(R.id.tx99);
		mTx100 = (RadioButton)findViewById(R.id.tx100);
		mFrame = (RadioButton)findViewById(R.id.frame);
		mOff = (RadioButton)findViewById(R.id.off);
		mMod.setOnCheckedChangeListener(mChangeRadio);
		
		// These defaults pass every check in send_listener. With tx99 they build "athtestcmd --tx
		// tx99 --txfreq 1 --txrate 11 --tgtpwr 15 --txantenna 1 --i wlan0".
		mFreq.setText("1");
		mRate.setText("11");
		mPower.setText("15");
		mAnt.setText("1");
		
        Button exit = (Button)findViewById(R.id.exit_button);
        exit.setOnClickListener(listener);
        
        Button send = (Button)findViewById(R.id.send_button);
        send.setOnClickListener(send_listener);
        
     // initialize wifi manager
        mWifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

	    //disabled wifi
	    mWifiManager.setWifiEnabled(false);
	    
	}

	@Override
	public void onStart(){
		super.onStart();
		Log.e("Midtest-AE700CustomWifiSend","++ ON START ++");
		
		//start the openwifi service
		send_command("setprop ctl.start openwifi");
        Log.d("Midtest-AE700CustomWifiSend","setprop ctl.start openwifi");

	}
	
    @Override
	public void onPause(){
		// Releases the lock that onResume created, which always runs before onPause.
		mWakeLock.release();
		super.onPause();
	}
    
    @Override
	public void onResume(){
		super.onResume();
		
		mPM = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A fresh lock is made on each resume and released on the matching pause.
        mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AE700CustomWifiSend");
        mWakeLock.acquire();		
	}
	
    private void send_command(String command)
	{
		Log.d("Midtest-AE700CustomWifiSend","send_command()");
		Process proc;
		try {
			// exec splits the string on whitespace and runs it without a shell, so every token
			// becomes one literal argument.
			proc = Runtime.getRuntime().exec(command);
			Log.d("Midtest-AE700CustomWifiSend","send command is:" + command);

			 //need to process the message from Output and Error stream in the Process
			StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "Error");
			StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "Output");
			errorGobbler.start();
			outputGobbler.start();
			proc.waitFor();
			// Joining after waitFor means both streams have been read to the end before the caller
			// continues, so mGlobal_sb holds the whole output when task runs.
			errorGobbler.join();
			outputGobbler.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}   

     
	  View.OnClickListener send_listener = new View.OnClickListener() {
			
			// These are fields of the listener, reset to -1 on each click so that an empty box
			// reads as out of range.
			int tfreq;
			int trate;
			int tpower;
			int tant;
			
			String temp;

			@Override
			public void onClick(View v) {
				tfreq = -1;
				trate = -1;
				tpower = -1;
				tant = -1;
				if(mFreq.getText().toString().length() > 0)
				{
					// Whatever parseField returns for the text goes through the same range checks
					// below.
					tfreq = CustomWifiBase.parseField(mFreq);
				}
				if(mRate.getText().toString().length() > 0)
				{
					trate = CustomWifiBase.parseField(mRate);
				}
				
				if(mPower.getText().toString().length() > 0)
				{
					tpower = CustomWifiBase.parseField(mPower);
				}
				
				if(mAnt.getText().toString().length() > 0)
				{
					tant = CustomWifiBase.parseField(mAnt);
				}
				
				Log.d("Alden", "Alden , then judge");
				
				// Channel must be 1 to 13, and rate must be 0 to 11 or exactly 19. For example,
				// freq 14 with rate 12 fails both checks and clears both boxes, while freq 5 with
				// rate 19 moves on to the power check.
				if(tfreq > 13 || tfreq < 1 || ((trate > 11) && (trate != 19))|| trate < 0)
				{
					// Shows one message: both fields are out of range, only the frequency is, or
					// else only the rate.
					if((tfreq > 13 || tfreq < 1) && (((trate > 11) && (trate != 19)) || trate < 0))
					{
						Toast.makeText(AE700CustomWifiSend.this, R.string.rateandfreqout, Toast.LENGTH_LONG).show();
						mFreq.getText().clear();	
						mRate.getText().clear();	
	
					}
					else if(tfreq > 13 || tfreq < 1)
					{
						Toast.makeText(AE700CustomWifiSend.this, R.string.freqout, Toast.LENGTH_LONG).show();
						mFreq.getText().clear();	
					}
					else
					{
						Toast.makeText(AE700CustomWifiSend.this, R.string.rateout, Toast.LENGTH_LONG).show();
						mRate.getText().clear();				
					}
					
				}
				else if(tpower < 0 || (tpower > 15 || (mModule.equals("sine") && (tpower < 0 || tpower > 11))))
				{
					// Power must be 0 to 15, or 0 to 11 when mModule is sine, so 13 is accepted
					// for tx99 and rejected for sine. It is checked only after channel and rate
					// pass, so a click shows at most one error toast.
					mPower.getText().clear();
					Toast.makeText(AE700CustomWifiSend.this, R.string.powerout, Toast.LENGTH_LONG).show();
				}
				else if(tant < 0 || tant > 2)
				{
					// The antenna value must be 0, 1 or 2.
					mAnt.getText().clear();
					Toast.makeText(AE700CustomWifiSend.this, R.string.antout, Toast.LENGTH_LONG).show();
				}
				else
				{
					Log.d("Alden", "Alden , now send command");
					// For example, sine on channel 6, rate 19, power 11 and antenna 2 builds
					// "athtestcmd --tx sine --txfreq 6 --txrate 19 --tgtpwr 11 --txantenna 2 --i
					// wlan0".
					temp = "athtestcmd --tx " + mModule + " --txfreq " + tfreq + " --txrate " + trate + " --tgtpwr " + tpower + " --txantenna " +  tant + " --i wlan0";

					Log.d("alden", "temp = "+ temp);
					mHint.setText(temp);
					// Cleared before running so task shows only this command's output.
					mGlobal_sb.setLength(0);
					send_command(temp);
					// A plain post is enough because send_command has already joined both readers,
					// so the buffer is complete when task runs on a later pass of the main loop.
					timeout_handler.post(task);
				}
			} 
		};

	  View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AE700CustomWifiSend.this.finish();
			}
		};


		
     //timeout handler
	private Handler timeout_handler = new Handler();
	private Runnable task = new Runnable()
	{
		public void run() 
		{
			Log.d("Midtest-AE700CustomWifiSend","run--20seconds exit,return fail");
			// Removes any other pending posts of this runnable so the view is updated from the
			// buffer as it is now.
			timeout_handler.removeCallbacks(task);
			mTextView.setText(mGlobal_sb);
		}

	};
	
	public boolean dispatchKeyEvent(KeyEvent event){
		int keyCode = event.getKeyCode();
		// Returning true consumes the event, so the keys listed below are ignored on this screen;
		// all others go to the normal dispatch.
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
		    	  // The label passed by send_command decides only the log level; output from both
		    	  // streams goes into mGlobal_sb.
		    	  if(type.equals("Error")){
		    		  Log.e("Midtest-AE700CustomWifiSend",line);
		    	  }else{
		    		  Log.d("Midtest-AE700CustomWifiSend",line);		    		  
		    	  }
		    	  // send_listener clears the buffer before each command; each line is followed by a
		    	  // blank line.
		    	  mGlobal_sb.append(line + "\n\n");
		      }
		    } 
		    catch (Exception e)
		    {
		      e.printStackTrace();
		    }
		    finally
		    {
		      // Errors while closing are ignored.
		      try { is.close(); } catch (Exception e) { }
		    }
		}
	}
}
