/*
 * Reads a serial number with a shell command and shows it in a dialog. onStart deletes an earlier
 * test-result file and starts a worker thread that runs the command, with one StreamGobbler thread
 * for each output stream. When the error stream yields a line containing "S/N" with exactly one
 * colon, its value is stored in snnum and task is posted to timeout_handler, which shows the
 * dialog on the main thread. Pressing OK finishes the activity.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Sn extends Activity {
	
    private static final String TAG = "Midtest-CustomVersionSn";     
	private int count;
	private TextView mSn,mVersion,mBt,mFt;

	StringBuilder mGlobal_sb = new StringBuilder();

	private String mTestInfo = null;
	private String mBltaddr = null;
	private String  mSnNum = null;
	private String mImeiNum = null;
	private String snnum= null;

	
	private final int NV_LCTSN_SN_I = 7233;

        /**
         * Created together with the activity on the main thread, so runnables posted to it from
         * gobbler threads run on the main thread, where the dialog can be built.
         */
        private Handler timeout_handler  = new Handler();
       private Runnable task = new Runnable()
       {
               public void run()
               {
		 			// If several S/N lines arrive within the 100 ms delay, this drops the other
		 			// pending posts, so only one dialog opens for them.
		 			timeout_handler.removeCallbacks(task);
                    // A single space is shown when no serial value has been stored.
                    if(snnum == null)
                    	showInfo(" ");
                    else	
                    	showInfo(snnum);				   
               }
       };

	
	
	private void destroy(int res) {
		timeout_handler.removeCallbacks(task);
		Intent mIntent = new Intent();
		setResult(res , mIntent);
		finish();
	}



   
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
	
    void showInfo(String info)
	 {
		String snInfo = getString(R.string.sn_fmt, info);
		  TextView lists = new TextView(this);
		  lists.setText(snInfo);
		  lists.setTextSize(16);
	      AlertDialog alert = new AlertDialog.Builder(Sn.this).setTitle("SN").setView(lists)
		         .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int which) {			
					                  finish();			
					}	
			})
		         .setCancelable(false).show();
	     // Sets the window type after show() has created the dialog's window.
	     alert.getWindow().setType(WindowManager.LayoutParams.TYPE_PRIORITY_PHONE);
	 }

	
	public void onStart() {
		super.onStart();
		Log.e(TAG ,"++ ON START ++");
		File f = new File("/data/data/com.velrolia.midtest/testresult");  
		if(f.exists())
				f.delete();

		new Thread(new Runnable() {
			public void run() {
				// send_command blocks in waitFor, so it runs on its own thread and onStart does
				// not wait for the process.
				send_command("readwritenv " + NV_LCTSN_SN_I);
			}
		}).start();
		Log.d(TAG,"testnv");
               
	}
	
	private void send_command(String s) {
		Log.d(TAG, "send_command()");
		try {
			Process proc = Runtime.getRuntime().exec(s);
			Log.d(TAG, "send command is:"+s);
                        // Each stream is drained by its own thread, so the process cannot stall on
                        // a full output pipe before waitFor returns.
                        StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "Error");
			StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "Output");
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

				while ((line = br.readLine()) != null) {
                                    if (type.equals("Error"))
				    {
					Log.e("Dorian Error",line);
				        if(line.indexOf("S/N")!=-1){
                                        // Example: "S/N:ABC123" splits into two parts and sets
                                        // snnum to "ABC123"; a line with a second colon yields
                                        // three parts and is ignored.
                                        String[] temp = line.split(":");
                                            if(temp.length==2){
                                                            snnum = temp[1];
                                                            // show the serial number shortly after it was read
                                                            timeout_handler.postDelayed(task , 100);
						}					    
	                              }

				    }
					else
					    Log.d(TAG, line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
