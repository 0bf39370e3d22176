/*
 * Shows build and component information on a test screen and returns a pass or fail result to the
 * caller. onCreate fills text views from Build fields and from the first line of several kernel
 * files, hides most of those views again, and derives a hardware string from the platform version.
 * The OK and error buttons end the activity through destroy with result codes 1 and -1.
 * dispatchKeyEvent swallows most hardware keys, so the screen is left through those buttons.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Softversion extends Activity{
	static final String TAG ="Midtest-systeminfo";
	/**
	 * Set false in onCreate; a HOME key-up calls destroy(2) only while this is true.
	 */
	private boolean mTestOver;
	StringBuilder mGlobal_sb = new StringBuilder();

	private TextView external, arm9external;
	private TextView tp, tp_version;
	private TextView lcm_info, lcm;
	private TextView hardware_version,hardware;
	private TextView camera_info,camera;

        private TextView cutoff115,area3133;
	private TextView cutoff16;
	
	private String mValuePlatformVersion;

	/**
	 * Sets the given result code with an empty intent and finishes, handing the code to a caller
	 * that started this activity for a result.
	 */
	private void destroy(int res) {
		Log.d(TAG, "destroy result : " + res);
		Intent mIntent = new Intent();
		setResult(res , mIntent);
		finish();
	}

	/**
	 * OK button: result code 1; listener2 below gives -1 for the error button.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
		    Log.d(TAG, "destroy 1");
		    destroy(1);		
		}
	};
	
	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) {
		    Log.d(TAG, "destroy -1");
		    destroy(-1);
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.softversion);
                external = (TextView)findViewById(R.id.external);
		arm9external = (TextView)findViewById(R.id.arm9external);
		external.setText(Build.EXTERNAL);
		arm9external.setText(Build.CPU_ABI);
		// The CPU ABI is written but hidden, so only the Build.EXTERNAL text shows.
		arm9external.setVisibility(TextView.GONE);

		tp = (TextView)findViewById(R.id.tp);
		tp_version = (TextView)findViewById(R.id.tp_version);

                cutoff115 = (TextView)findViewById(R.id.cut_off_line115);
		area3133 = (TextView)findViewById(R.id.area3133);
		
		// The touch panel rows start hidden, yet setTpVersion still writes the file's text into
		// tp.
		tp.setVisibility(TextView.GONE);
		tp_version.setVisibility(TextView.GONE);
		setTpVersion();

		lcm_info = (TextView)findViewById(R.id.lcm_info);
		lcm = (TextView)findViewById(R.id.lcm);
		lcm_info.setVisibility(TextView.GONE);
		lcm.setVisibility(TextView.GONE);
		setLCMInfo();
		
		camera_info = (TextView)findViewById(R.id.camera_info);
		camera = (TextView)findViewById(R.id.camera);
		camera_info.setVisibility(TextView.GONE);
		camera.setVisibility(TextView.GONE);
		setCameraInfo();

		hardware_version = (TextView)findViewById(R.id.hardware_version);
		hardware = (TextView)findViewById(R.id.hardware);
		cutoff16 = (TextView)findViewById(R.id.cut_off_line16);
				
		hardware_version.setVisibility(TextView.VISIBLE);
		hardware.setVisibility(TextView.VISIBLE);
		cutoff16.setVisibility(TextView.VISIBLE);
		// getPlatformVersion returns true even when the file is empty, in which case
		// mValuePlatformVersion stays null, so the null check is needed as well.
		if(getPlatformVersion() && mValuePlatformVersion != null){
			int temp;
			char temp2;
			String temp3;
			// The low 16 bits pick a letter by offset from 'A' (65). For example, "65537" masks to
			// 1 and appends "B", and "2" appends "C". parseInt needs the line to be a plain
			// decimal integer.
			temp = Integer.parseInt(mValuePlatformVersion) & 0x0000ffff;
			temp2 = (char)(temp + 65);
			temp3 = Character.toString(temp2);
			String str = Build.DISPLAY_HARDWARE + temp3;
			Log.d(TAG,"version="+str+"; hardwareStr="+temp3+"; offSet="+temp+"; char="+temp2);
			hardware.setText(str);
		}else
			hardware.setText(Build.LCT_HARDWARE_PLATFORM);
		// Both hardware rows are hidden again after being set, so the derived string appears only
		// in the log, while cutoff16 stays visible.
		hardware_version.setVisibility(TextView.GONE);
		hardware.setVisibility(TextView.GONE);

		Button local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		mTestOver = false;
	}

	private void setTpVersion() {
		try {
			// Reads only the first line. The finally block closes the reader even if readLine
			// throws, and any IOException, including a missing file, is logged and leaves tp
			// unchanged.
			final BufferedReader reader = new BufferedReader(new FileReader("/proc/ctp_version"),256);	
			try {	
				String tpversion = reader.readLine();	
				Log.d(TAG,"alex - tp Version = " + tpversion);
				tp.setText(tpversion);
			} finally {	
				reader.close();	
			}
		} catch (IOException e) {	
			e.printStackTrace();		
		}		
	}
	
	private void setLCMInfo() {
		try {
			// Same first-line read as setTpVersion, here for the display module text.
			final BufferedReader reader = new BufferedReader(new FileReader("/proc/lcm_info"), 256);	
			try {	
				String lcminfo = reader.readLine();	
				Log.d(TAG,"alex - lcm Version = " + lcminfo);
				lcm.setText(lcminfo);
			} finally {   
				reader.close();	
			}
		} catch (IOException e) {	
			e.printStackTrace();		
		}		
	}
    
    private void setCameraInfo() {
		try {
			// Same first-line read, here for the camera sensor text.
			final BufferedReader reader = new BufferedReader(new FileReader("/proc/driver/camsensor_info"), 256);	
			try {	
				String camerainfo = reader.readLine();	
				Log.d(TAG,"alex - camera Version = " + camerainfo);
				camera.setText(camerainfo);
			} finally {   
				reader.close();	
			}
		} catch (IOException e) {	
			e.printStackTrace();		
		}		
	}
	
	private boolean getPlatformVersion() {
		try {
			// Stores the first line in mValuePlatformVersion. The method returns true when the
			// file was opened and read, and false when an IOException was caught, which leaves the
			// field unchanged.
			final BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/soc/soc0/platform_version"), 256);	
			  try {
				mValuePlatformVersion = reader.readLine();	
				Log.d(TAG,"Platform Version = " + mValuePlatformVersion);
			  } finally {
				reader.close();
			  }
			  return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		    return false;
	}							
					
	private void send_command(String s) {
		Log.d(TAG, "send_command()");
		try {
			Process proc = Runtime.getRuntime().exec(s);
			Log.d(TAG, "send command is:"+s);
                        StreamGobbler errorGobbler = new 
					StreamGobbler(proc.getErrorStream(), "Error");
			StreamGobbler outputGobbler = new 
					StreamGobbler(proc.getInputStream(), "Output");
			errorGobbler.start();
			outputGobbler.start();
			proc.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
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
		public void run() {
			try {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = null;

				while ( (line = br.readLine()) != null) {
			            if (type.equals("Error")) {
					if(line.indexOf("[TP_VERSION]:")!=-1){
					// temp[1] is the tp version
                                        String[] temp = line.trim().split(":");
                                        if(temp.length==2) {
				        	tp.setText(temp[1]);
							tp_version.setVisibility(TextView.VISIBLE);
							tp.setVisibility(TextView.VISIBLE);
							cutoff115.setVisibility(TextView.VISIBLE);
                            area3133.setVisibility(TextView.VISIBLE);
                                        }else{
					    Log.d(TAG,"boris TP_VERSION2222");
                                            tp.setText("");
					    tp.setVisibility(TextView.GONE);
					    tp_version.setVisibility(TextView.GONE);
					    cutoff115.setVisibility(TextView.GONE);
						area3133.setVisibility(TextView.GONE);

                                        }
					}
					
					Log.e(TAG,line);
                                    }
				    else
					Log.d(TAG, line);
					
				}			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	@Override  
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true marks a listed key as handled, so it never reaches default handling; only
		// keys not listed fall through to super.
		switch (event.getKeyCode()) {		    
		// HOME is consumed on both press and release; only the release with mTestOver set ends the
		// activity with code 2.
		case KeyEvent.KEYCODE_HOME:
				if(event.getAction() == KeyEvent.ACTION_UP && mTestOver){
								Log.d(TAG, "destroy 2");
		                                          destroy(2);
					}
		                     return true;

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
			return true;

		default: return super.dispatchKeyEvent(event);
		}
	}

}
