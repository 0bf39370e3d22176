/*
 * Shows a version dialog on a CDMA phone, built from build fields, telephony values and an ESN
 * value taken from the output of an external command. onCreate runs the command on a background
 * thread. A StreamGobbler thread reads the command's error stream, stores any value found after a
 * "[pESN]" tag in pESN, and posts task on timeout_handler, which calls show_dialog on the main
 * thread. The dialog therefore appears only after at least one line arrives on the error stream.
 * On a phone that is not CDMA the activity just finishes.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CustomVersion extends Activity {
	private final String TAG ="CustomVersion";
	private final int NV_ESN_ME_I = 5597;
	private TelephonyManager mTelephonyManager;
	private Phone mPhone;
    private int mPhoneCount;
	String pESN = null;
    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper;
     * gobbler threads post through it so show_dialog builds its views on that thread.
     */
    private Handler timeout_handler = new Handler();

    private Runnable task = new Runnable()
    {
        public void run()
        {
        // Every error line posts another copy of task; the first copy to fire removes the pending
        // ones, so lines arriving within 100 ms of each other yield one dialog.
        timeout_handler.removeCallbacks(task);

        show_dialog();
        }
    };

    void show_dialog()
    {
		mPhone = PhoneFactory.getDefaultPhone();
		if (mPhone.getPhoneName().equals("CDMA")) {
			String meid = mPhone.getMeid();
			String prl = mPhone.getCdmaPrlVersion();
                        String uimid = SystemProperties.get("ril.ruim.identity","");
                        // Empty values are shown as placeholders: "0" for PRL, MEID and ESN, and
                        // "00000000" for the UIM ID.
                        String versionInfo = getString(R.string.version_fmt,
				Build.GY_VERSION,Build.DISPLAY_HARDWARE, Build.MODEL,
                                             TextUtils.isEmpty(prl) ? "0" : prl,
					     TextUtils.isEmpty(uimid) ? "00000000" : uimid,
					     TextUtils.isEmpty(meid) ? "0" : meid,
					     TextUtils.isEmpty(pESN) ? "0" : pESN);

			TextView versionView = new TextView(this);
			versionView.setText(versionInfo);
			versionView.setTextSize(16);
			// Not cancelable, so the OK button, which finishes the activity, is the only way to
			// close the dialog.
			AlertDialog alert = new AlertDialog.Builder(this)
					.setTitle(R.string.version)
					.setView(versionView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
									finish();
								}
							}).setCancelable(false).show();

			alert.getWindow().setType(2007);
		} else {
			finish();
		}
	}

        @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	  new Thread(new Runnable() {
	      public void run() {
	          // Runs off the main thread because send_command blocks in waitFor until the process
	          // exits.
	          send_command("readwritenv 5597");
	      }
	  }).start();
		 
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

    private void send_command(String arg)
    {
    	Process proc = null;
    	Log.d(TAG, "send_command()");

    	try
    	{
    		proc = Runtime.getRuntime().exec(arg);

    		Log.d(TAG, "send command is:"+arg);

	    	StreamGobbler errorGobbler = new StreamGobbler(
	    	                    proc.getErrorStream(), "Error");

	    	// any output?
	    	StreamGobbler outputGobbler = new StreamGobbler(
	    	                    proc.getInputStream(), "Output");

	    	// kick them off
	    	errorGobbler.start();
	    	outputGobbler.start();

	    	// Waits for the process to exit; the gobbler threads keep reading on their own and are
	    	// not joined.
	    	proc.waitFor();

    	}catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }

	@Override
	protected void onPause() {
		timeout_handler.removeCallbacks(task);

		Log.d(TAG,"this is onPause");
		super.onPause();
        }

        @Override
	protected void onStop() {
		Log.d(TAG,"this is onStop");
		super.onStop();        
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
	                if(type.equals("Error")) {
	                	Log.e(TAG, line);

	                	// A line such as "[pESN]:ABC" splits into two parts and stores "ABC". With
	                	// more than one colon the split gives more than two parts and pESN is left
	                	// as it was, but the dialog is still scheduled.
	                	if(line.indexOf("[pESN]") != -1) {
	                		String[] temp = line.split(":");
	                		if(temp.length == 2) {
	                			pESN = temp[1];
	                		}
	                		timeout_handler.postDelayed(task, 100);	
	                	} else {
	                		timeout_handler.postDelayed(task, 100);	
	                	}
	                }
	                else {
	                	Log.d(TAG, line);
	                }
	            }
	        } catch (Exception ex)
	        {
	            ex.printStackTrace();
	        }
	    }
	}
}
