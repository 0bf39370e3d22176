/*
 * Runs a Wi-Fi transmit test. The user picks a mode with radio buttons and enters channel, rate,
 * target power and antenna, and the send button checks those values before running one athtestcmd
 * transmit command on wlan0. Choosing a mode sets mModule and resets the power field to that
 * mode's default, along with its limit text. send_command runs the command as a process and blocks
 * until two StreamGobbler threads have drained its output into mGlobal_sb; the posted task then
 * shows the buffer. Wi-Fi is disabled on creation, the openwifi service is started on each start,
 * a full wake lock spans onResume to onPause, and most hardware keys are swallowed.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AW551CustomWifiSend extends Activity {
    private static final String TAG = "Midtest-AW551CustomWifiSend";
    
    // Handles to UI widgets
    private TextView mTextView;
    /**
     * Shows the full command last sent.
     */
    private TextView mHint;
    /**
     * Channel (1 to 13), rate (0 to 11), target power (0 to 15, or 0 to 11 in sine mode) and
     * antenna (0 to 2), as checked in send_listener.
     */
    private EditText mFreq,mRate,mPower,mAnt;
    /**
     * Shows the power limit text for the current mode.
     */
    private TextView mPowerLimit;
    private RadioGroup mMod;
    private RadioButton mSine,mTx99,mTx100,mFrame,mOff;
    
    /**
     * Mode word placed after --tx in the command. It starts as tx99, which matches the default
     * power 15 set in onCreate, and changes only through mChangeRadio.
     */
    private String mModule = "tx99";
    
    private WifiManager mWifiManager = null;
    PowerManager mPM;
    PowerManager.WakeLock mWakeLock = null;
    
    StringBuilder mGlobal_sb = new StringBuilder();
    /**
     * Created with the activity, so it is bound to the main looper and task can update the
     * TextView.
     */
    private Handler  timeout_handler = new Handler();
    /**
     * Copies mGlobal_sb into the main view; removing its own pending callbacks means posts queued
     * before it runs show the text once.
     */
    private Runnable task = new Runnable() {
        public void run() {
            Log.d(TAG, "run--20seconds exit,return fail");
            timeout_handler.removeCallbacks(task);
            mTextView.setText(mGlobal_sb);
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aw551wifisend);
        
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
        
        // These defaults pass every check in send_listener, so Send with no edits builds
        // "athtestcmd --tx tx99 --txfreq 1 --txrate 11 --tgtpwr 15 --txantenna 1 --i wlan0".
        mFreq.setText("1");mRate.setText("11");mPower.setText("15");mAnt.setText("1");
        
        Button local_exit_button = (Button)findViewById(R.id.exit_button);
        local_exit_button.setOnClickListener(listener);
        
        Button local_send_button = (Button)findViewById(R.id.send_button);
        local_send_button.setOnClickListener(send_listener);
        
        // Turn the regular WiFi off for the test
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWifiManager.setWifiEnabled(false);
        
    }

    /**
     * Sets the transmit mode for the selected radio button, with its default power and power limit text.
     */
    private RadioGroup.OnCheckedChangeListener mChangeRadio = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int CheckedId) {
         // Sine is the only mode with default 11 and the unmodulated limit text. The power field
         // is overwritten on every change, so a typed power is lost when the mode is switched.
         if (CheckedId == mSine.getId()) {
             mModule = "sine";
             mPower.setText("11");
             mPowerLimit.setText(getString(R.string.powerlimit_unmod).toString());
         } else if (CheckedId == mTx99.getId()) {
             mModule = "tx99";
             mPower.setText("15");
             mPowerLimit.setText(getString(R.string.powerlimit_mod).toString());
         } else if (CheckedId == mTx100.getId()) {
             mModule = "tx100";
             mPower.setText("15");
             mPowerLimit.setText(getString(R.string.powerlimit_mod).toString());
         } else if (CheckedId == mFrame.getId()) {
             mModule = "frame";
             mPower.setText("15");
             mPowerLimit.setText(getString(R.string.powerlimit_mod).toString());
         } else if (CheckedId == mOff.getId()) {
             mModule = "off";
             mPower.setText("15");
             mPowerLimit.setText(getString(R.string.powerlimit_mod).toString());
         } 
        }
    };
    
   /**
    * Calling finish() here is how the screen is closed, since dispatchKeyEvent consumes BACK.
    */
   View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
          finish();
        }
    };
    
   View.OnClickListener send_listener = new View.OnClickListener() {
        public void onClick(View v) {
            // -1 marks an empty field and falls outside every range, so leaving only the antenna
            // blank gives the antout toast.
            int freq=-1,rate=-1,power=-1,ant=-1;
            
            if (mFreq.getText().toString().length()>0)
                freq = CustomWifiBase.parseField(mFreq);
            if (mRate.getText().toString().length()>0)
                rate = CustomWifiBase.parseField(mRate);
            if (mPower.getText().toString().length()>0)
                power = CustomWifiBase.parseField(mPower);
            if (mAnt.getText().toString().length()>0)
                ant = CustomWifiBase.parseField(mAnt);
            
            Log.d("Macle", "Macle , then judge");
            
            // Checks run in order: channel and rate first, then power, then antenna. Only the
            // first failing group is reported and cleared, so power 20 with antenna 5 reports only
            // the power.
            if(freq <= 13 && freq >= 1 && rate <= 11 && rate >= 0){
                // Power must be 0 to 15 and, in sine mode, also at most 11: sine with 13 fails,
                // while tx99 with 13 passes.
                if(power >= 0 && power <= 15 &&(!mModule.equals("sine") ||( power >= 0 && power <= 11)) ){
                    if(ant >= 0 && ant <= 2){
                        Log.d("Macle", "Macle , now send command");
                        
                        String temp="athtestcmd --tx "+mModule+" --txfreq "+freq+" --txrate "+rate+" --tgtpwr "+power+" --txantenna "+ant+" --i wlan0";
                        Log.d("macle", "temp = "+temp);
                        mHint.setText(temp);
                        // Drops earlier output so the view shows only this run.
                        mGlobal_sb.setLength(0);
                        send_command(temp);
                        // post rather than postDelayed is enough, because send_command has already
                        // returned with all output gathered.
                        timeout_handler.post(task);
                      }
                    else{
                        mAnt.getText().clear();
                        Toast.makeText(AW551CustomWifiSend.this, R.string.antout, Toast.LENGTH_LONG).show();
                        }
                  }
                else{
                    mPower.getText().clear();
                    Toast.makeText(AW551CustomWifiSend.this, R.string.powerout, Toast.LENGTH_LONG).show();
                  }
              }
            else{
                // Reached when the channel or the rate is out of range, and tells which. Channel 3
                // with rate 12 gives rateout and clears the rate; channel 14 with rate 5 gives
                // freqout and clears the channel; both bad, such as 0 and 12, give rateandfreqout
                // and clear both.
                if(freq <= 13 && freq >= 1 || rate <= 11 && rate >= 0){
                    if(freq <= 13 && freq >= 1){
                        Toast.makeText(AW551CustomWifiSend.this, R.string.rateout, Toast.LENGTH_LONG).show();
                        mRate.getText().clear();
                      }
                    else{
                        Toast.makeText(AW551CustomWifiSend.this, R.string.freqout, Toast.LENGTH_LONG).show();
                        mFreq.getText().clear();
                        }
                  }
                else{
                    Toast.makeText(AW551CustomWifiSend.this, R.string.rateandfreqout, Toast.LENGTH_LONG).show();
                    mFreq.getText().clear();mRate.getText().clear();
                  }
            }
        }
    };
        
    // Gets called when the activity is visiable even with ScreenLock
    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");
        // Runs every time the activity becomes visible, including on return from the background,
        // and blocks here until setprop exits.
        send_command("setprop ctl.start openwifi");
        Log.d(TAG, "setprop ctl.start openwifi");
    }
    
    // Gets called if the activity looses focus even the ScreenLock 
    @Override
    public void onPause() {
        // Releases the lock taken in onResume; each onResume makes a new lock, so acquire and
        // release stay paired.
        mWakeLock.release();
        super.onPause();
    }
    
    // Gets called if the activity becomes active and visable again
    @Override
    public void onResume() {
        super.onResume();
        mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on at full brightness while the test is in front.
        mWakeLock = mPM.newWakeLock(
                PowerManager.FULL_WAKE_LOCK, "AW551CustomWifiSend");
        mWakeLock.acquire();
    }
    
    /**
     * Runtime.exec splits the string on whitespace and runs it without a shell. The calling
     * thread, which is the main thread from the listeners and onStart, is blocked until the
     * process exits and both readers finish; exceptions are only printed.
     */
    private void send_command(String command){
        Log.d(TAG, "send_command()");
        Process proc;
        try {
            proc = Runtime.getRuntime().exec(command);
            Log.d(TAG, "send command is:" + command);
            StreamGobbler errorGobbler = new    
            StreamGobbler(proc.getErrorStream(), "Error");
            StreamGobbler outputGobbler = new    
             StreamGobbler(proc.getInputStream(), "Output");
            
            // Both streams are drained at the same time so neither pipe can fill up and stall the
            // process.
            errorGobbler.start();
            outputGobbler.start();
            // Here the process is awaited first and the readers are joined after; the joins still
            // wait for end of stream, so all output is in mGlobal_sb when send_command returns.
            proc.waitFor();  
            errorGobbler.join();
            outputGobbler.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    // Swallows the hardware keys while the test is running
    @Override
    public boolean dispatchKeyEvent( KeyEvent event ){
        
        // The listed keys return true without reaching super, so BACK never closes the activity;
        // other keys, such as digits typed into the fields, get normal handling.
        boolean result = true; 
        switch(event.getKeyCode()){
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
    
    
    /**
     * Thread that drains one process stream line by line into logcat and mGlobal_sb; type "Error"
     * logs at error level, any other type at debug.
     */
    class StreamGobbler extends Thread {
        InputStream is;
        String type;
        
        StreamGobbler(InputStream is, String type) {
        this.is = is;
        this.type = type;
        }
        
        @Override
        public void run() {
        try {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        while ((line = br.readLine()) != null){
            if (type.equals("Error")){
                Log.e(TAG, line);
            }
            else{
                Log.d(TAG, line);
            }
            
            // The lock is needed because the error and output readers append at the same time;
            // lines from the two streams may interleave in any order.
            synchronized (mGlobal_sb) {
                // Each line is followed by a blank line, so "abc" becomes "abc\n\n".
                mGlobal_sb.append(line+"\n\n");
            }
        }
        }
        catch (Exception e) {
        e.printStackTrace();
        }
        finally {
        try {
            // Closing in finally releases the pipe even when reading throws.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        }
        }
        }
    
}
