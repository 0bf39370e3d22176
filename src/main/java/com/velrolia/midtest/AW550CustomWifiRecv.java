/*
 * Drives a Wi-Fi receive test on the wlan0 interface through shell commands. onCreate turns Wi-Fi
 * off through WifiManager, and onStart then starts the openwifi service with setprop. The Receiver
 * button checks the channel and runs a promiscuous receive command. The Result button clears the
 * shared buffer, runs the report command and shows the buffer 500 ms later. Each command's stdout
 * and stderr are read by two StreamGobbler threads into mGlobal_sb, and every access to it here
 * synchronizes on it. A full wake lock is held from onResume to onPause, and most hardware keys
 * are swallowed.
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

/**
 *
 * 1.onStart  use send_command("setprop ctl.start openwifi"); open wifi 
 */

public class AW550CustomWifiRecv extends Activity {

    private static final String TAG = "Midtest-AW550CustomWifiRecv";
    private WifiManager mWifiManager = null;
    private TextView mTextView;
    private EditText  mRFreq;
    private TextView  mHint;

    PowerManager mPM ;
    PowerManager.WakeLock  mWakeLock = null;

    /**
     * Shared between the gobbler threads that append to it and the UI-thread task that reads it,
     * hence the synchronized blocks.
     */
    StringBuilder mGlobal_sb = new StringBuilder( );
    private Handler timeout_handler = new Handler();
    /**
     * Copies the buffer into the main text view once per post; removeCallbacks drops any other
     * pending copy of itself.
     */
    private Runnable task = new  Runnable() {
        public void run() {
            Log.d(TAG, "run--20seconds exit,return fail");
            timeout_handler.removeCallbacks(task);
            synchronized (mGlobal_sb) {
                mTextView.setText(mGlobal_sb.toString());
            }
            return;
        }
    };

    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick( View v ) {
           finish(); 
        }
    };

    View.OnClickListener result_listener = new View.OnClickListener() {
        public void onClick( View v ){
             synchronized (mGlobal_sb) {
                 // Cleared first so the view shows only the report command's output.
                 mGlobal_sb.setLength(0);
             }
             send_command("athtestcmd --rx report --i wlan0");
             // send_command returns once the process exits but does not wait for the reader
             // threads. The 500 ms delay gives them time to append; lines that come later appear
             // only on the next press.
             timeout_handler.postDelayed(task, 500);
        }
    };

    View.OnClickListener receiver_listener = new View.OnClickListener() {
        public void onClick( View v ) {
            // -1 marks empty or non-numeric input, which then fails the 1..13 check. For example,
            // "14" is rejected and the field cleared, while "6" runs "athtestcmd --rx promis
            // --rxfreq 6 --rxantenna 1 --i wlan0".
            int freq = -1;

            if( mRFreq.getText().toString().length() > 0 ){
                try {
                    freq = Integer.parseInt( mRFreq.getText().toString() );
                } catch (NumberFormatException e) {
                    freq = -1;
                }
            }
                if ( freq <= 13 && freq >= 1 ) {
                    String  temp = "athtestcmd --rx promis --rxfreq " + freq + " --rxantenna 1 --i wlan0";
                    Log.d("brant", "temp = " + temp);
                    mHint.setText("Receive: freq=" + freq + "!");
                    send_command( temp ); 
                } else {   //freq not correct!!!
                     Toast.makeText(AW550CustomWifiRecv.this, R.string.freqout, Toast.LENGTH_LONG).show();
                     mRFreq.getText().clear();
                } 
        }
    };

	@Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        setContentView( R.layout.customwifirecv );

        mTextView = ( TextView ) findViewById( R.id.main_textview );
        mHint = ( TextView ) findViewById( R.id.hint );
        mRFreq = ( EditText ) findViewById( R.id.freq2 );

        Button local_exit_button = ( Button ) findViewById( R.id.exit_button );
        local_exit_button.setOnClickListener( listener );

        Button local_result_button = ( Button ) findViewById( R.id.result_button );
        local_result_button.setOnClickListener( result_listener );

        Button local_receiver_button = ( Button ) findViewById( R.id.receiver_button );
        local_receiver_button.setOnClickListener( receiver_listener );
        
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
		// must release the lock taken by the last resume.
		mWakeLock.release();
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen and CPU on while the test is in the foreground.
		mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AW550CustomWifiRecv");
		mWakeLock.acquire();
	}

	// Runs a shell command and collects its output into mGlobal_sb
	private void send_command( String s ){

		Log.d(TAG, "send_command()");
         Process proc = null;
		try{

            // Runtime.exec(String) splits the text on whitespace and runs it without a shell, so
            // quoting, pipes and redirection are not interpreted.
            proc = Runtime.getRuntime().exec(s);
			// send command		
			Log.d(TAG, "send command is:" + s);	
			// Both streams are drained on their own threads so the process cannot stall on a full
			// pipe while waitFor blocks.
			StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "Error");
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "Output");

            errorGobbler.start();
            outputGobbler.start();

            // Blocks the calling UI thread until the command exits; the reader threads may still
            // be appending after this returns.
            proc.waitFor();

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (proc != null) {
				try {
					// Nothing is written to the process's stdin, so it is simply closed once the
					// command is done or has failed.
					proc.getOutputStream().close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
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
        // screen. Other keys, such as digits typed into the channel field, go through normal
        // dispatch.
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
