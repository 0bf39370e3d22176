/*
 * Turns Wi-Fi off through the framework, then lets an operator enter a channel, a rate index and a
 * power level and runs a timed series of shell commands built from them. The send button checks
 * the fields according to the radio choice held in mModule, copies the accepted values into the
 * send_ fields, resets step to zero and posts one of two Runnables on timeout_handler. Each run of
 * a Runnable builds the command for the current step, executes it through send_command, advances
 * step and reposts itself 500 ms later until the series ends. Both buttons stay disabled until
 * then, because both series share step and temp.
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
import java.io.InputStream;
import java.io.InputStreamReader;

public class AW70CustomWifiSend extends Activity {
    private static final int UPDATE_MSG = 1;

    private static final String TAG = "Midtest-AW70CustomWifiSend";

    /**
     * Obtained in onCreate and used there only to switch Wi-Fi off.
     */
    private WifiManager mWifiManager = null;

    /**
     * Created and acquired anew in every onResume and released in the matching onPause, so each
     * lock is released exactly once; FULL_WAKE_LOCK keeps the screen fully on while this screen is
     * in front.
     */
    PowerManager.WakeLock mWakeLock = null;

    /**
     * 1 selects the modulated series and 0 the unmodulated one; set by mChangeRadio and read by
     * send_listener to choose both the checks and the Runnable to post.
     */
    private int mModule = 1;

    private TextView mTextView;
    private TextView mHint;
    private EditText mFreq;
    private EditText mRate;
    private EditText mPower;
    private TextView mPowerLimit;
    private RadioGroup mMod;
    private RadioButton mOn;
    private RadioButton mOff;

    PowerManager mPM;

    Button local_exit_button;
    Button local_send_button;

    // Rate values in Mbps, indexed by the number entered in the rate field
    private double sub_rate[] = {1, 2, 5.5, 11, 6, 9, 12, 18, 24, 36, 48, 54}; 

    /**
     * Appended from both gobbler threads of every command run, so output from all commands
     * collects here in arrival order.
     */
    StringBuilder mGlobal_sb = new StringBuilder();

    // Drains a process stream into the log and the global buffer
    class StreamGobbler extends Thread{
        /**
         * Process stream read until end of stream; the process closes it when it exits.
         */
        InputStream is;
        /**
         * "Error" sends each line to Log.e; any other value sends it to Log.d.
         */
        String type;
 	
        StreamGobbler(InputStream is, String type){
            this.is = is;
            this.type = type;
        }

        /**
         * Reads line by line until readLine returns null; any exception is printed and ends the
         * thread. Draining output and error streams on separate threads stops the child process
         * from stalling on a full pipe while waitFor is pending.
         */
        public void run(){
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr); 
                String line;
                while  ((line = br.readLine()) != null) {
                    if(type.equals("Error")){
                        Log.e(TAG, line);
                    }else{
                        Log.d(TAG, line);
                    }
                    // Each line is stored with two newlines, so lines are separated by a blank
                    // line in the buffer.
                    mGlobal_sb.append(line +"\n\n");
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the views, hooks the radio group and both buttons, and fills the defaults: channel 1,
     * rate index 11 (sub_rate[11] is 54) and power 15, all inside the ranges send_listener
     * accepts.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aw70customwifisend);
        mTextView = (TextView)findViewById(R.id.main_textview);
        mHint = (TextView)findViewById(R.id.hint);
         
        mFreq = (EditText)findViewById(R.id.freq);
        mRate = (EditText)findViewById(R.id.rate);
        mPower= (EditText)findViewById(R.id.power);
        mPowerLimit =(TextView)findViewById(R.id.powerlimit);
        mMod = (RadioGroup)findViewById(R.id.modulate);
        mOn= (RadioButton)findViewById(R.id.on);
        mOff= (RadioButton)findViewById(R.id.off);
        mMod.setOnCheckedChangeListener(mChangeRadio);
        // Starts on the modulated path, with rate and power enabled.
        mModule = 1;

        mFreq.setText("1");
        mRate.setText("11");
        mPower.setText("15");

        local_exit_button = (Button) findViewById(R.id.exit_button);
        local_exit_button.setOnClickListener(listener);
        local_send_button = (Button) findViewById(R.id.send_button);
        local_send_button.setOnClickListener(send_listener);

        mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        // Nothing in this class turns Wi-Fi back on.
        mWifiManager.setWifiEnabled(false);
    }

    /**
     * Runs each time the screen becomes visible, so returning to it issues the setprop command
     * again; send_command does not return until that command exits.
     */
    public void onStart()
    {
        super.onStart();
        Log.e(TAG, "++ ON START ++"); 
        //Start openwifi
        send_command("setprop ctl.start openwifi");
        Log.d(TAG, "setprop ctl.start openwifi");
    }

    public void onPause()
    {
        // Pairs with the acquire in onResume, which the lifecycle always runs before onPause.
        mWakeLock.release();
        super.onPause();
    }

    public void onResume()
    {
        super.onResume();
        mPM = (PowerManager) getSystemService(POWER_SERVICE); 
        mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AW70CustomWifiSend");
        mWakeLock.acquire();
    }

    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * The "on" button enables rate and power and selects the modulated series; "off" disables both
     * fields and selects the unmodulated one, which uses only the channel. Any other id changes
     * nothing.
     */
    private RadioGroup.OnCheckedChangeListener mChangeRadio = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == mOn.getId())
            {
                mPower.setEnabled(true);
                mRate.setEnabled(true);
                mModule = 1;
            }
            else if (checkedId == mOff.getId()) {
                mModule=0;
                mPower.setEnabled(false);
                mRate.setEnabled(false);
            }
        }
    };

    View.OnClickListener send_listener = new View.OnClickListener() {
        public void onClick(View v) {
            // A field left empty keeps -1, which lies outside every accepted range, so an empty
            // field is always rejected on the path that checks it.
            int temp_freq = -1;
            int temp_rate = -1;
            int temp_power = -1;

            if (mFreq.getText().toString().length() > 0)
            temp_freq = CustomWifiBase.parseField(mFreq);

            if (mRate.getText().toString().length() > 0)
            temp_rate = CustomWifiBase.parseField(mRate);

            if (mPower.getText().toString().length() > 0)
            temp_power = CustomWifiBase.parseField(mPower);

            // Unmodulated path checks only the channel, 1 to 13; rate and power are ignored.
            if (mModule == 0) {  //not modulate
                if (temp_freq > 13  || temp_freq < 1) {
                    Toast.makeText(AW70CustomWifiSend.this, R.string.freqout, Toast.LENGTH_LONG).show();
                    mFreq.getText().clear();
                }
                else {
                    Log.d("Macle", "Macle , now send unmoduled command");
                    // Buttons are disabled before posting so a second click cannot start another
                    // series on the same step counter.
                    local_exit_button.setEnabled(false);
                    local_send_button.setEnabled(false);
                    // The series always starts from its first command; the first step runs 100 ms
                    // after the click.
                    step = 0;
                    send_freq = temp_freq;
                    timeout_handler.postDelayed(unmoduledtask, 100);
                }
            }
            else { //judge
                Log.d("Macle", "Macle , then judge");
                // Both channel and rate out of range gives one combined toast and clears both
                // fields, e.g. channel 14 and rate 12.
                if ((temp_freq > 13  || temp_freq < 1) && (temp_rate > 11  || temp_rate < 0)) {
                    Toast.makeText(AW70CustomWifiSend.this, R.string.rateandfreqout, Toast.LENGTH_LONG).show();
                    mFreq.getText().clear();
                    mRate.getText().clear();
                }
                else if ((temp_freq > 13  || temp_freq < 1) || (temp_rate > 11  || temp_rate < 0)) {
                    if (temp_freq > 13  || temp_freq < 1){
                        Toast.makeText(AW70CustomWifiSend.this, R.string.freqout, Toast.LENGTH_LONG).show();
                        mFreq.getText().clear();
                    }
                    else {
                        Toast.makeText(AW70CustomWifiSend.this, R.string.rateout, Toast.LENGTH_LONG).show();
                        mRate.getText().clear();
                    }
                }
                else {
                    // Power is checked only after channel and rate pass; accepted range is 0 to 15
                    // inclusive.
                    if (temp_power<0 || temp_power>15) {
                        mPower.getText().clear();
                        Toast.makeText(AW70CustomWifiSend.this, R.string.powerout, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Log.d("Macle", "Macle , now send moduled command");
                        local_exit_button.setEnabled(false);
                        local_send_button.setEnabled(false);
                        step = 0;
                        // The checked values are copied so every step uses them rather than
                        // re-reading the fields.
                        send_freq = temp_freq;
                        send_rate = temp_rate;
                        send_power = temp_power;
                        timeout_handler.postDelayed(moduledtask, 100);
                    }
                }
            }
        }
    };

    /**
     * Index of the next command in the running series; shared by both Runnables and reset to 0 by
     * send_listener.
     */
    int step;
    /**
     * Command text built by the switch; the default branch leaves it unchanged, but that branch is
     * reached only once step has passed the last command, when nothing is sent.
     */
    private String temp;
    private int send_freq;
    private int send_rate;
    private int send_power;


    /**
     * Created with the activity on the main thread, so posted Runnables run there and may touch
     * the views.
     */
    private Handler timeout_handler = new Handler();
    
    // Sends the modulated test sequence one command per step
    private Runnable moduledtask = new Runnable() {
        // Steps 0 to 6 send seven commands, then step 7 shows "Over" and re-enables the buttons.
        // Example with channel 6, rate index 4 and power 12: the fourth to sixth commands are
        // "channel 6", "rate 6.0" and "txpwr1 -o -d 12".
        public void run() {
            switch(step)
            {
                case 0:
                    local_exit_button.setEnabled(false);
                    local_send_button.setEnabled(false);
                    temp="wlarm_android down";
                    Log.d("macle", "temp = " + temp);
                    break;
                case 1:
                    temp="wlarm_android mpc 0";
                    Log.d("macle", "temp = " + temp);
                    break;
                case 2:
                    temp="wlarm_android up";
                    Log.d("macle", "temp = " + temp);
                    break;
                case 3:
                    // Each command carries the values checked on click, not the field text at
                    // the moment the step runs.
                    temp="wlarm_android channel "+send_freq;
                    Log.d("macle", "temp = " + temp);
                    break;
                case 4:
                    // send_listener keeps the index in 0 to 11, inside the twelve-entry table; the
                    // double prints with a decimal point, so index 3 gives "rate 11.0" and index 2
                    // gives "rate 5.5".
                    temp="wlarm_android rate "+sub_rate[send_rate];
                    Log.d("macle", "temp = " + temp);
                    break;
                case 5:
                    temp="wlarm_android txpwr1 -o -d "+send_power;
                    Log.d("macle", "temp = " + temp);
                    break;
                case 6:
                    temp="wlarm_android pkteng_start 00:11:22:33:44:55 tx 300 1500 0";
                    Log.d("macle", "temp = " + temp);
                    break;
                default:
                    break;
            }

            // The next step is posted only after send_command returns, so the spacing is 500 ms
            // plus the time the command took.
            if(step < 7) {
                mHint.setText(temp);
                send_command(temp);
                step++;
                timeout_handler.postDelayed(moduledtask, 500);
            }
            else {
                mHint.setText("Over");
                local_exit_button.setEnabled(true);
                local_send_button.setEnabled(true);
            }
        }
    };

    // Sends the unmodulated test sequence one command per step
    private Runnable unmoduledtask = new Runnable() {
        // Sends two commands, the second carrying the checked channel, then shows "Over" and
        // re-enables the buttons at step 2.
        public void run() {
            switch(step)
            {
                case 0:
                    local_exit_button.setEnabled(false);
                    local_send_button.setEnabled(false);
                    temp="wlarm_android out";
                    Log.d("macle", "temp = " + temp);
                    break;
                case 1:
                    temp="wlarm_android fqacurcy "+send_freq;
                    Log.d("macle", "temp = " + temp);
                    break;
                default:
                    break;
            }

            if(step < 2) {
                mHint.setText(temp);
                send_command(temp);
                step++;
                timeout_handler.postDelayed(unmoduledtask, 500);
            }
            else {
                mHint.setText("Over");
                local_exit_button.setEnabled(true);
                local_send_button.setEnabled(true);
            }
        }
    };

    /**
     * Runtime.exec with a single string splits it on whitespace and starts the program directly,
     * with no shell, so quoting and pipes are not interpreted. The call waits for the process to
     * exit and for both gobblers to finish, so all its output is logged before returning. Any
     * exception is printed and swallowed, and the calling series still moves to its next step.
     */
    private void send_command(String mCommand)
    {
        Log.d(TAG, "send_command()");
        try {
            Process mProcess= Runtime.getRuntime().exec(mCommand);
            Log.d(TAG, "send command is:"+ mCommand);

            StreamGobbler errGobbler=new StreamGobbler(mProcess.getErrorStream(),"Error");
            StreamGobbler outGobbler=new StreamGobbler(mProcess.getInputStream(),"Output");
            errGobbler.start();
            outGobbler.start();
            mProcess.waitFor();            
            errGobbler.join();
            outGobbler.join();
            mProcess.destroy();
        }catch (Exception e) { 
            e.printStackTrace(); 
        } 
    }

    /**
     * The listed keys, Back included, are consumed without reaching the framework, so the exit
     * button is the usual way off this screen; every other key goes to the default dispatch.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
	boolean	result = false;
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
		    result = true;
		  	break;
		default:
			result = super.dispatchKeyEvent(event);
			break;
	}
	return result;
    }
}
