/*
 * Runs a Wi-Fi receive test from a screen. On creation it turns normal Wi-Fi off, and on each
 * start it asks init to start the openwifi service. Its buttons run athtestcmd commands that put
 * wlan0 into promiscuous receive on a chosen channel or fetch the receive report. Each command
 * goes through send_command, which starts a process with Runtime.exec and blocks until two
 * StreamGobbler threads have drained stdout and stderr into the shared mGlobal_sb. The task
 * Runnable later copies that buffer into the main text view. A full wake lock is held from
 * onResume to onPause, and most hardware keys are swallowed.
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

public class AW551CustomWifiRecv extends Activity {
    private static final String TAG = "Midtest-AW551CustomWifiRecv";
    
    // Handles to UI widgets
    private TextView mTextView;
    /**
     * Shows the channel last sent for receive.
     */
    private TextView mHint;
    /**
     * Channel number typed by the user; only 1 to 13 is accepted.
     */
    private EditText mRFreq;
    
    private WifiManager mWifiManager = null;
    PowerManager mPM;
    PowerManager.WakeLock mWakeLock = null;
    
    /**
     * Output of the last command, filled by the StreamGobbler threads and read by task; appends
     * from other threads must lock on this object.
     */
    StringBuilder mGlobal_sb = new StringBuilder();
    /**
     * Created with the activity, so it is bound to the main looper and task runs where the
     * TextView may be touched.
     */
    private Handler  timeout_handler = new Handler();
    /**
     * Shows whatever mGlobal_sb holds when it runs; removing its own pending copies means several
     * Result clicks within 500 ms update the view once.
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
        setContentView(R.layout.aw551wifirecv);
        
        mTextView = (TextView)findViewById(R.id.main_textview);
        mHint = (TextView)findViewById(R.id.hint);
        mRFreq = (EditText)findViewById(R.id.freq2);
        
        Button local_exit_button = (Button)findViewById(R.id.exit_button);
        local_exit_button.setOnClickListener(listener);
        
        Button local_result_button = (Button)findViewById(R.id.result_button);
        local_result_button.setOnClickListener(result_listener);
        
        Button local_receiver_button = (Button)findViewById(R.id.receiver_button);
        local_receiver_button.setOnClickListener(receiver_listener);
        
        // Turn the regular WiFi off for the test
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWifiManager.setWifiEnabled(false);
        
    }

    // Gets called when the activity is visiable even with ScreenLock
    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");
        // Runs every time the activity becomes visible, including on return from the background,
        // and blocks here until the setprop process exits.
        send_command("setprop ctl.start openwifi");
        Log.d(TAG, "setprop ctl.start openwifi");
    }
    
    // Gets called if the activity looses focus even the ScreenLock 
    @Override
    public void onPause() {
        // Releases the lock taken in onResume; each onResume creates a new lock, so acquire and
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
                PowerManager.FULL_WAKE_LOCK, "AW551AW551WifiRecv");
        mWakeLock.acquire();
    }
    
   /**
    * Calling finish() here is how the screen is closed, since dispatchKeyEvent consumes BACK.
    */
   View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
          finish();
        }
    };
    
   View.OnClickListener result_listener = new View.OnClickListener() {
        public void onClick(View v) {
            // Drops earlier output, including any from the receive command, so the view shows only
            // this report.
            mGlobal_sb.setLength(0);
            send_command("athtestcmd --rx report --i wlan0");
            // send_command has already waited for the process to exit and for the reader threads
            // to finish appending; the text is shown after a 500 ms delay.
            timeout_handler.postDelayed(task, 500);
        }
    };
    
   View.OnClickListener receiver_listener = new View.OnClickListener() {
        public void onClick(View v) {
            // -1 stands for empty or unparsable input and fails the range check below, so both ""
            // and "abc" give the freqout toast.
            int freq=-1;
            if (mRFreq.getText().toString().length()>0) {
                try {
                    freq = Integer.parseInt(mRFreq.getText().toString());
                } catch (NumberFormatException e) {
                    freq = -1;
                }
            }
            
            // Input "7" builds "athtestcmd --rx promis --rxfreq 7 --rxantenna 1 --i wlan0"; "0" or
            // "14" shows the toast and clears the field. The antenna is always 1.
            if(freq <= 13 && freq >= 1){
                String temp="athtestcmd --rx promis --rxfreq "+freq+" --rxantenna 1 --i wlan0";
                Log.d("macle", "temp = "+temp);
                mHint.setText("Receive: freq="+freq+"!");
                // The output of this command is appended to mGlobal_sb but not shown; the Result
                // button clears the buffer before fetching the report.
                send_command(temp);
            }
            else{
                Toast.makeText(AW551CustomWifiRecv.this, R.string.freqout, Toast.LENGTH_LONG).show();
                 mRFreq.getText().clear();
               }
        }
    };
    
    /**
     * Runtime.exec splits the string on whitespace and starts it without a shell, so quotes and
     * pipes are not interpreted. The caller is blocked until both readers reach end of stream and
     * the process exits; any exception is only printed.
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
            // The readers end when the process closes its streams, so once both joins return, all
            // output is already in mGlobal_sb.
            errorGobbler.join();
            outputGobbler.join();
            proc.waitFor();  
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    // Swallows the hardware keys while the test is running
    @Override
    public boolean dispatchKeyEvent( KeyEvent event ){
        
        // The listed keys return true without reaching super, so BACK never closes the activity;
        // other keys, such as digits typed into the channel field, get normal handling.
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
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
        }
        }
    
}
