/*
 * Turns Bluetooth on and, once the adapter reports it is on, runs a shell command asking init to
 * start the blueduttest service; the exit button turns Bluetooth off and closes the screen.
 * onCreate registers the state receiver. onStart then either enables the adapter, leaving the
 * receiver to send the command on STATE_ON, or sends it directly if Bluetooth is already on.
 * send_command runs the command, logs its output through two StreamGobbler threads and waits for
 * it to exit. mReceiverRegistered is shared by destroy_2 and onDestroy so the receiver is
 * unregistered once.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FieldBTDut extends Activity
{
	private static final String TAG = "Midtest-Bluetoothdut";
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
	 * registered, so only the first of destroy_2 and onDestroy releases it.
	 */
	private boolean mReceiverRegistered = false;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Start the DUT test service once the adapter is on
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{
					// A missing extra yields ERROR, which never matches STATE_ON, so no command is
					// sent.
					int mState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

					if(mState == BluetoothAdapter.STATE_ON)
					{
						// Runtime.exec(String) splits on whitespace, so the leading space is
						// dropped. This runs on the main thread and blocks there until the command
						// exits.
						send_command(" setprop ctl.start blueduttest");
						Log.d(TAG, "sendcommand 1");			
					}							
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fieldbtdut);
		Button local_exit_button = (Button) findViewById(R.id.exit_button);
		local_exit_button.setOnClickListener(listener);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.BT_not_avalible, Toast.LENGTH_LONG)
					.show();
			finish();
		}
		else
		{
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			// Registered once here and released in destroy_2, or in onDestroy otherwise.
			mReceiverRegistered = true;
			registerReceiver(mReceiver, filter);			
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "++ ON START ++");
		// enable() returns before the adapter is on; the STATE_ON broadcast later sends the
		// command from the receiver instead of here.
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
		else
		{
			send_command(" setprop ctl.start blueduttest");
			Log.d(TAG, "sendcommand 1");	
		}

	}
	private void send_command(String command)
	{
		Log.d(TAG, "send_command()");
		try 
		{
			Process	process = Runtime.getRuntime().exec(command);
			Log.d(TAG, "send command is:" + command);
			// Both streams are read on their own threads, so the child cannot stall on a full pipe
			// while waitFor blocks.
			StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "Error");
			StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "Output");
			errorGobbler.start();
			outputGobbler.start();
			// The exit code is ignored; any exception, including an interrupted wait, is only
			// printed.
			process.waitFor();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}
	private void destroy_2(){
		// Unregistering before disable() keeps the later state changes away from the receiver, and
		// clearing the flag stops onDestroy from unregistering again.
		unregisterReceiver(mReceiver);
		mReceiverRegistered = false;
		if (mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.disable();
		}	
		finish();
	}
	@Override
	protected void onDestroy() {
		if (mReceiverRegistered) {
			unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}
		super.onDestroy();
	}
	View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			destroy_2();
		}		
	};
	// Drains a process stream into the log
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
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				// readLine returns null once the process closes the stream, which ends the thread.
				while ((line = br.readLine()) != null){
					if(type.equals("Error")){
						Log.e(TAG, line);
					}else
					Log.d(TAG, line);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	// Swallow hardware keys so the test cannot be left through them
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    boolean result ;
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
	    }
	    return result;
	}
}
