/*
 * Drives a Wi-Fi transmit test by running shell commands one after another from the UI thread.
 * onCreate turns Wi-Fi off through WifiManager, and onStart runs a setprop command. The send
 * button then checks the channel, rate index and power, copies them into the send fields and
 * starts one of two Runnables. Each Runnable uses the shared step counter to pick its next
 * command, runs it through send_command and reposts itself on timeout_handler 500 ms later until
 * it is done. Both buttons stay disabled while a sequence runs. StreamGobbler threads log each
 * command's output and append it to mGlobal_sb.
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

public class AE770CustomWifiSend extends Activity {
    private WifiManager mWifiManager= null;
	private EditText mFreq,mRate,mPower;
	private TextView mTextView;
	private TextView mHint;
	private TextView mPowerLimit;
	/**
	 * A value of 1 selects the modulated sequence (moduledtask) and 0 the unmodulated one
	 * (unmoduledtask); mChangeRadio sets it and send_listener reads it.
	 */
	private int mModule = 1;
	private RadioGroup mMod;
	private RadioButton mOn;
	private RadioButton mOff;
	PowerManager mPM;
	/**
	 * Created in onResume and released in onPause, so the screen is kept on only while this
	 * activity is in the foreground.
	 */
	PowerManager.WakeLock mWakeLock = null;

	// 数据率的实际值, indexed by the rate entered by the user
	private double[] mRateTable = { 1d, 2d, 5.5d, 11d, 6d, 9d, 12d, 18d, 24d,
			36d, 48d, 54d };

	/**
	 * Collects every output and error line of every command run, each followed by a blank line;
	 * the StreamGobbler threads write to it.
	 */
	StringBuilder mGlobal_sb = new StringBuilder();
	
	Button local_exit_button;	
	Button local_send_button;
	/**
	 * Holds the command picked by the current step; it is shown in mHint and passed to
	 * send_command.
	 */
	private String  temp;
	/**
	 * Built on the thread that creates the activity, so the posted Runnables run on the UI thread,
	 * and send_command blocks that thread while each command runs.
	 */
	private Handler timeout_handler = new Handler();
	/**
	 * Index of the next command in whichever sequence is running; send_listener resets it to 0
	 * before the first post.
	 */
	int step;
	// Channel, rate index and power checked in send_listener, used by the running sequence.
	private int mSendFreq, mSendRate, mSendPower;
	/**
	 * Sends seven commands, steps 0 to 6, 500 ms apart; at step 7 it shows Over and re-enables the
	 * buttons instead of reposting.
	 */
	private Runnable moduledtask= new Runnable()
	{
		public void run()
		{
			switch(step)
			{
				case 0:
					local_exit_button.setEnabled(false);
					local_send_button.setEnabled(false);
					temp = "wlarm_android down";
					Log.d("orin","temp = " +temp);
					break;
					
				case 1:
					temp = "wlarm_android mpc 0";
					Log.d("orin","temp = " +temp);
					break;

				case 2:
					temp = "wlarm_android up";
					Log.d("orin","temp = " +temp);
					break;

				case 3:
					temp = "wlarm_android channel " + mSendFreq;
					Log.d("orin","temp = " +temp);
					break;	

				// With the default rate field of 11, the table gives 54.0, so the command is
				// "wlarm_android rate 54.0"; an index of 2 would give 5.5.
				case 4:
					// map the rate index to its actual data rate
					temp = "wlarm_android rate "
							+ mRateTable[mSendRate];
					Log.d("orin","temp = " +temp);
					break;	

				case 5:
					temp = "wlarm_android txpwr1 -o -d " +  mSendPower;
					Log.d("orin","temp = " +temp);
					break;	

				case 6:
					// The last command has fixed arguments; only channel, rate and power come from
					// the form.
					temp = "wlarm_android pkteng_start " +  "00:11:22:33:44:55 tx 300 1500 0";
					Log.d("orin","temp = " +temp);
					break;					
			}
		
			// step has just been used to pick a command, so values 0 to 6 run it and 7 ends the
			// sequence; postDelayed leaves the UI thread free between commands.
			if(step < 7)
			{
				mHint.setText(temp);
				send_command(temp);				
				step += 1;
				timeout_handler.postDelayed(moduledtask, 500);
			}
			else
			{
				mHint.setText("Over");
				local_exit_button.setEnabled(true);
				local_send_button.setEnabled(true);
			}		
		}
	};
	
	/**
	 * The unmodulated sequence sends two commands, the second carrying the checked channel, and
	 * shows Over at step 2; rate and power are not used.
	 */
	private Runnable unmoduledtask= new Runnable()
	{
		public void run()
		{
			switch(step)
			{
				case 0:
					local_exit_button.setEnabled(false);
					local_send_button.setEnabled(false);
					temp = "wlarm_android out";
					Log.d("orin","temp = " +temp);
					break;
					
				case 1:
					temp = "wlarm_android fqacurcy " +  mSendFreq;
					Log.d("orin","temp = " +temp);
					break;						
			}
			if(step < 2)
			{
				mHint.setText(temp);
				send_command(temp);				
				step += 1;
				timeout_handler.postDelayed(unmoduledtask, 500);
			}
			else
			{
				mHint.setText("Over");
				local_exit_button.setEnabled(true);
				local_send_button.setEnabled(true);
			}		
		}
	};	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ae770customwifisend);

		mTextView = (TextView)findViewById(R.id.main_textview);
		mHint = (TextView)findViewById(R.id.hint);

        mFreq= (EditText) findViewById(R.id.freq);
        mRate=(EditText) findViewById(R.id.rate);
        mPower=(EditText) findViewById(R.id.power);
        mPowerLimit = (TextView)findViewById(R.id.powerlimit);
        mMod=(RadioGroup) findViewById(R.id.modulate);
        mOn = (RadioButton) findViewById(R.id.on);
        mOff = (RadioButton) findViewById(R.id.off);
        mMod.setOnCheckedChangeListener(mChangeRadio);
        // Matches the on radio button as the starting mode; the fields are prefilled with channel
        // 1, rate index 11 and power 15.
        mModule = 1;// default value
        mFreq.setText("1");
        mRate.setText("11");
        mPower.setText("15");
        
		local_exit_button = (Button) findViewById(R.id.exit_button);
		local_exit_button.setOnClickListener(listener);
	
		local_send_button= (Button) findViewById(R.id.send_button);
		local_send_button.setOnClickListener(send_listener);

        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned off through the framework before any test command runs.
        mWifiManager.setWifiEnabled(false);
    }
	
   @Override
   public void onStart(){
		super.onStart();
		Log.e("Midtest-AE770CustomWifiSend", "++ ON START ++");
		// Runs on every start, including a return from the background, before any send.
		send_command("setprop ctl.start openwifi");
		Log.d("Midtest-AE770CustomWifiSend","setprop ctl.start openwifi");
	}

   @Override
   public void onPause(){
		// onResume always runs before onPause in the activity lifecycle, so mWakeLock is set here.
		mWakeLock.release();
		super.onPause();
   } 
  
  @Override
   public void onResume(){
		super.onResume();
		mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A new lock is made on each resume, and the release in onPause matches it.
		mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AE770CustomWifiSend");
		mWakeLock.acquire();
    }
	

	/**
	 * Runs cmd as a process without a shell, so the string is split on whitespace into a program
	 * and its arguments. Both streams are drained on their own threads before waitFor, so a full
	 * pipe does not stall the process, and waitFor then blocks the caller until the process exits.
	 * Any failure, such as a missing program, is only printed.
	 */
	private void send_command(String cmd)
	{	
		Log.d("Midtest-AE770CustomWifiSend", "send_command()");		
	    try
	    {
	      	Process proc = Runtime.getRuntime().exec(cmd);

	      	Log.d("Midtest-AE770CustomWifiSend", "send command is:" + cmd);
	        
	      	StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "Error");            
	      	// any output?
	      	StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "Output");
	                
	          // kick them off
	      	errorGobbler.start();
	      	outputGobbler.start();		        		        
	        proc.waitFor();
	        
	    }
	    catch (Exception e) 
	    {
	      	e.printStackTrace();
	    } 	
	}

	
	/**
	 * Reads one stream line by line until it ends, logging each line at error level when the type
	 * is Error and at debug level otherwise.
	 */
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
	        while ( (line = br.readLine()) != null)
			{
				if(type.equals("Error"))
					Log.e("Midtest-AE770CustomWifiSend", line);				
				else
					Log.d("Midtest-AE770CustomWifiSend", line);	
			    mGlobal_sb.append(line + "\n\n");
	        }
	        
	    } catch (Exception e) {
		e.printStackTrace();  
	    }

	   	}
	}	


	View.OnClickListener listener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			finish();
			return;
		}
	};

	View.OnClickListener send_listener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			// -1 stands for an empty field and fails every range check below.
			int f=-1,r=-1,p=-1;
			
			if(mFreq.getText().toString().length()>0)
				f=CustomWifiBase.parseField(mFreq);

			if(mRate.getText().toString().length()>0)
				r=CustomWifiBase.parseField(mRate);

			if(mPower.getText().toString().length()>0)
				p=CustomWifiBase.parseField(mPower);
			
			// Unmodulated mode checks only the channel, since the rate and power fields are
			// disabled in that mode.
			if (mModule == 0)
			{
				if((f>13)||(f<1))
				{
					Toast.makeText(AE770CustomWifiSend.this, R.string.freqout, Toast.LENGTH_LONG).show();
					mFreq.getText().clear();	
					return;
				}
				else
				{
					Log.d("Orin", "Orin , now send unmoduled command");
					mSendFreq = f;
					
					local_exit_button.setEnabled(false);
					local_send_button.setEnabled(false);
					step = 0;
					timeout_handler.postDelayed(unmoduledtask, 100);		
				}

			}
			else
			{
				Log.d("Orin", "Orin , then judge");

				// The checks run in a fixed order. If both the channel (1 to 13) and the rate
				// index (0 to 11) are wrong, both fields are cleared; if only one is wrong, just
				// that field is cleared, with the channel checked first; only then is the power (0
				// to 15) checked. For example, f=14 and r=5 shows freqout and keeps the rate.
				if (((f > 13) || (f < 1))&&((r>11)||(r<0)))
				{

					Toast.makeText(AE770CustomWifiSend.this, R.string.rateandfreqout, Toast.LENGTH_LONG).show();	
					mFreq.getText().clear();	
					mRate.getText().clear();
					return;
				}
				else if (((f > 13) || (f < 1))||((r>11)||(r<0)))
				{
					if((f > 13) || (f < 1))
					{
						Toast.makeText(AE770CustomWifiSend.this, R.string.freqout, Toast.LENGTH_LONG).show();	
						mFreq.getText().clear();	
						return;
					}
					else
					{
						Toast.makeText(AE770CustomWifiSend.this, R.string.rateout, Toast.LENGTH_LONG).show();	
						mRate.getText().clear();
						return;
					}
				}
				else if((p<0)||(p>15))
				{
					mPower.getText().clear();	
					Toast.makeText(AE770CustomWifiSend.this, R.string.powerout, Toast.LENGTH_LONG).show();	
					return;
				}
				else 
				{
					Log.d("Orin", "Orin , now send moduled command");
					mSendFreq = f;
					mSendRate = r;
					mSendPower = p;
					
					local_exit_button.setEnabled(false);
					local_send_button.setEnabled(false);
					step = 0;
					// The first command runs 100 ms later, and each later one follows 500 ms after
					// the previous one.
					timeout_handler.postDelayed(moduledtask, 100);					
				}
		
			}
			
		}
	};	
	
	/**
	 * Switching mode enables or disables the rate and power fields to match what the chosen
	 * sequence uses.
	 */
	private RadioGroup.OnCheckedChangeListener mChangeRadio = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == mOn.getId()) {                  

                        mPower.setEnabled(true);
                        mRate.setEnabled(true);
                        mModule = 1;
                } else if (checkedId == mOff.getId()) {
                        mModule = 0;
                        mPower.setEnabled(false);
                        mRate.setEnabled(false);

                }
        }
};
	/**
	 * Returning true stops the listed keys from being handled further; the exit button calls
	 * finish.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		/* swallow these keys */

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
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
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_FOCUS:
			return true;
		}


	return super.dispatchKeyEvent(event);
}


}
