/*
 * Drives a Wi-Fi transmit test on wlan0 through shell commands. onCreate fills in defaults
 * (channel 1, rate 11, power 13, antenna 1), turns Wi-Fi off through WifiManager, and onStart
 * starts the openwifi service with setprop. The radio group sets the mode token mModule and resets
 * the power field and its limit label. The Send button parses the four fields with
 * CustomWifiBase.parseField, checks their ranges in a fixed order and builds an athtestcmd
 * transmit command. It runs the command with send_command, which waits for the process and both
 * StreamGobbler reader threads, then posts task to show the collected output. A full wake lock is
 * held from onResume to onPause, and most hardware keys are swallowed.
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

/**
 *    
 *    1. onStart use send_command("setprop ctl.start openwifi")   open wifi set.
 */
public class AW550CustomWifiSend extends Activity {

    private static final String TAG = "Midtest-AW550CustomWifiSend";
    private WifiManager mWifiManager = null;
    private TextView    mTextView;
    private EditText    mFreq;
    private EditText    mRate;
    private EditText    mPower;
    private TextView    mPowerLimit;
    private EditText    mAnt;
    private RadioGroup  mMod;
    private RadioButton mSine;
    private RadioButton mTx99;
    private RadioButton mTx100;
    private RadioButton mFrame;
    private RadioButton mOff;
    private TextView    mHint;
    /**
     * Mode token placed after --tx in the command; it keeps this value until the radio group
     * reports a change.
     */
    private String mModule = "tx99";

    PowerManager mPM ;
    PowerManager.WakeLock  mWakeLock = null;

    /**
     * Filled by the gobbler threads and cleared before each transmit command, so it holds one
     * command's output.
     */
    StringBuilder mGlobal_sb = new StringBuilder( );

    private Handler timeout_handler = new Handler();
    /**
     * Posted right after send_command returns. Because send_command joins both reader threads, the
     * buffer is complete when this copies it into the view.
     */
    private Runnable task = new  Runnable() {
        public void run() {
            Log.d(TAG, "run--20seconds exit,return fail");
            timeout_handler.removeCallbacks(task);
            mTextView.setText(mGlobal_sb);
            return;
        }
    };

    /**
     * Switching mode resets power to a default inside that mode's limit: sine gets 11 and the
     * unmodulated limit text, the other four modes get 13 and the modulated limit text.
     */
    private RadioGroup.OnCheckedChangeListener mChangeRadio = new RadioGroup.OnCheckedChangeListener(){
        
        @Override
        public void onCheckedChanged(RadioGroup group, int checkId) {

            // Matched by view id; an id that matches none of the five buttons leaves mode, power
            // and label unchanged.
            if( checkId == mSine.getId() ){
                mModule = "sine";
                mPower.setText("11");
                mPowerLimit.setText( getString( R.string.powerlimit_unmod ).toString() );

            }else if( checkId == mTx99.getId() ){
                      mModule = "tx99";                     
                      mPower.setText("13");
                      mPowerLimit.setText( getString( R.string.powerlimit_mod_aw550 ).toString() );
                     
            }else if( checkId == mTx100.getId() ){
                      mModule = "tx100";                     
                      mPower.setText("13");
                      mPowerLimit.setText( getString( R.string.powerlimit_mod_aw550 ).toString() );
                      
            }else if( checkId == mFrame.getId() ){
                      mModule = "frame";                   
                      mPower.setText("13");
                      mPowerLimit.setText( getString( R.string.powerlimit_mod_aw550 ).toString() );

            }else if( checkId == mOff.getId() ){
                      mModule = "off";                     
                      mPower.setText("13");
                      mPowerLimit.setText( getString( R.string.powerlimit_mod_aw550 ).toString() );
            }
         }
    };

    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick( View v ) {
           finish(); 
        }
    };

    View.OnClickListener send_listener = new View.OnClickListener() {
        public void onClick( View v ){

            // -1 marks an empty field and falls outside every range checked below, so an empty
            // field always leads to a toast instead of a command.
            int freq = -1;
            int rate = -1;
            int power = -1;
            int ant = -1;

            if( mFreq.getText().toString().length() > 0 ){
                freq = CustomWifiBase.parseField( mFreq );
            }

            if( mRate.getText().toString().length() > 0 ){
                rate = CustomWifiBase.parseField( mRate );
            }
            if( mPower.getText().toString().length() > 0 ){
                power = CustomWifiBase.parseField( mPower );
            }
            if( mAnt.getText().toString().length() > 0 ){
                ant = CustomWifiBase.parseField( mAnt );
            }
            
            Log.d("Brant", "Brant , then judge");

            // Checks run in order: channel 1..13 and rate 0..11 first, then power, then antenna.
            // Only the first failing group is reported and cleared.
            if ( freq <= 13 && freq >= 1 && rate <= 11 && rate >= 0 ) {  // freq and rate are right
                 
                 // Power must be 0..13, and in sine mode also 0..11. For example, sine with power
                 // 12 fails here, the power field is cleared and the powerout toast is shown.
                 if ( power >= 0 && power <= 13
                      && ( !mModule.equals("sine") || ( power >= 0 && power <= 11 ) ) ){
                      // Antenna must be 0, 1 or 2.
                      if ( ant >= 0 && ant <= 2 ) {
                           Log.d("Brant", "Brant , now send command");
                           // With the onCreate defaults and mode tx99 this builds "athtestcmd --tx
                           // tx99 --txfreq 1 --txrate 11 --txpwr 13 --txantenna 1 --i wlan0".
                           String  temp = "athtestcmd --tx " + mModule + " --txfreq " + freq + " --txrate " + rate 
                                          + " --txpwr " + power + " --txantenna " + ant + " --i wlan0";
                           Log.d("brant", "temp = " + temp);
                           mHint.setText(temp);
                           // Cleared before the command starts so the view shows only this
                           // command's output.
                           mGlobal_sb.setLength(0);
                           send_command( temp );
                           // Posted instead of called directly, so the copy runs on a later turn
                           // of the UI thread's message loop.
                           timeout_handler.post(task);
                      }else{
                           mAnt.getText().clear();
                           Toast.makeText(AW550CustomWifiSend.this, R.string.antout, Toast.LENGTH_LONG).show();
                      }
                 }else{
                        mPower.getText().clear();
                        Toast.makeText(AW550CustomWifiSend.this, R.string.powerout, Toast.LENGTH_LONG).show();
                  }
                
            }else{
                 // Both values are out of range, so both fields are cleared. Otherwise exactly one
                 // of them is wrong, and the branch below picks it by testing the channel.
                 if ( ( freq > 13 || freq < 1 ) && ( rate > 11 || rate < 0 ) ) { //freq and rate not correct
                     Toast.makeText(AW550CustomWifiSend.this, R.string.rateandfreqout, Toast.LENGTH_LONG).show();
                     mFreq.getText().clear();
                     mRate.getText().clear();
                 }else {
                      // Channel is within 1..13 here, so the rate must be the field that failed.
                      if ( freq <= 13 && freq >= 1 ) {  //freq correct
                           Toast.makeText(AW550CustomWifiSend.this, R.string.rateout, Toast.LENGTH_LONG).show();
                           mRate.getText().clear();
                      }else {                         //freq not correct
                           Toast.makeText(AW550CustomWifiSend.this, R.string.freqout, Toast.LENGTH_LONG).show();
                           mFreq.getText().clear();
                      } 
                 }
            }   
        }
    };

    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        setContentView( R.layout.customwifisend );

        mTextView   = ( TextView )   findViewById( R.id.main_textview );
        mHint       = ( TextView )   findViewById( R.id.hint );
        mFreq       = ( EditText )   findViewById( R.id.freq );
        mRate       = ( EditText )   findViewById( R.id.rate );
        mPower      = ( EditText )   findViewById( R.id.power );
        mPowerLimit = ( TextView )   findViewById( R.id.powerlimit );
        mAnt        = ( EditText )   findViewById( R.id.antenna );
        mMod        = ( RadioGroup ) findViewById( R.id.modulate );
        mSine       = ( RadioButton )findViewById( R.id.sine );
        mTx99       = ( RadioButton )findViewById( R.id.tx99 );
        mTx100      = ( RadioButton )findViewById( R.id.tx100 );
        mFrame      = ( RadioButton )findViewById( R.id.frame );
        mOff        = ( RadioButton )findViewById( R.id.off );

        mMod.setOnCheckedChangeListener( mChangeRadio ); 
        // Defaults that pass every range check, so Send works without any edits in tx99 mode.
        mFreq.setText("1");
        mRate.setText("11");
        mPower.setText("13");
        mPowerLimit.setText( getString( R.string.powerlimit_mod_aw550 ).toString() );
        mAnt.setText("1");    
        
        Button local_exit_button = ( Button ) findViewById( R.id.exit_button );
        local_exit_button.setOnClickListener( listener );

        Button local_send_button = ( Button ) findViewById( R.id.send_button );
        local_send_button.setOnClickListener( send_listener );
        
        mWifiManager = ( WifiManager )getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off through the framework here; onStart then starts the openwifi
        // service directly.
        mWifiManager.setWifiEnabled( false );
    }

    public void onStart() {
	    super.onStart();
        Log.e(TAG, "++ ON START ++");
        // Runs on every onStart, including each return to this screen.
        send_command("setprop ctl.start openwifi");
        Log.d(TAG, "setprop ctl.start openwifi");
    }

    public void onPause() {
		// Pairs with the acquire in onResume, which builds a new lock each time, so each pause
		// releases the lock taken by the last resume.
		mWakeLock.release();
		super.onPause();
	}

    public void onResume() {
		super.onResume();
		mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen and CPU on while the test is in the foreground.
		mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AW550CustomWifiSend");
		mWakeLock.acquire();
	}

    // Runs a shell command and collects its output into mGlobal_sb
 	private void send_command( String s ){

		Log.d(TAG, "send_command()");
        Process proc = null;
		try{

            // Runtime.exec(String) splits the text on whitespace and runs it without a shell, so
            // the command must be plain arguments.
            proc = Runtime.getRuntime().exec(s);
			// send command		
			Log.d(TAG, "send command is:" + s);	
			// Both streams are drained on their own threads so the process cannot stall on a full
			// pipe while waitFor blocks.
			StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "Error");
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "Output");

            errorGobbler.start();
            outputGobbler.start();
            // Blocks the UI thread until the command exits. The joins then wait for both readers
            // to hit end of stream, so every output line is in mGlobal_sb when this method
            // returns.
            proc.waitFor();
            errorGobbler.join();
            outputGobbler.join();

		}catch(Exception e){
			// Any failure is only printed; the buffer then holds whatever was read before it.
			e.printStackTrace();
		}
	}

    /**
     * Reads one process stream line by line until end of stream, logs each line as an error or
     * debug message by type, and appends it to mGlobal_sb.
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

    @Override
    public void run()
    {
        try
        {
            String line;
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            while((line =  br.readLine()) != null){
                if(type.equals("Error")){
                    Log.e(TAG, line);
                }else{
                    Log.d(TAG, line);
                }
                synchronized (mGlobal_sb) {
                    // Each line is followed by a blank line in the displayed text.
                    mGlobal_sb.append(line + "\n\n");
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            try {
                // Closes the stream whether reading ended at end of stream or on an exception.
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Home, Back and the other listed keys are swallowed so only the exit button leaves the
        // screen. Other keys, such as digits typed into the fields, go through normal dispatch.
        boolean ret = true;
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
                break;
            default:
              ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

}
