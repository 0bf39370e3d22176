/*
 * Runs a storage check screen that binds to a media container service and reads the total and free
 * bytes for a fixed storage path. onCreate builds the views and then binds; the connection
 * callback, built in the constructor, writes a PASS or FAIL report into sb and shows it. The OK
 * button is enabled only when a nonzero total was read. Each exit path goes through destroy: OK
 * returns result 1, the error button returns -1, and HOME returns 2. destroy also releases the
 * binding once.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.app.IMediaContainerService;

import java.text.DecimalFormat;

public class TCard1 extends Activity {

	private final String TAG = "TCard";
	private TextView mMainView;
	private boolean mResult = false;
	/**
	 * Assigned in the constructor because it is final. Its callbacks run after onCreate and read
	 * mMainView, sb and local_ok_button from this activity.
	 */
	private final ServiceConnection mContainerConnection;
	Button local_ok_button;
	private volatile IMediaContainerService mContainerService;
	/**
	 * Holds what bindService returned. destroy and onDestroy both clear it after unbinding, so
	 * unbindService runs at most once.
	 */
	private boolean mBound = false;
	public static final ComponentName DEFAULT_CONTAINER_COMPONENT = new ComponentName(
			"com.android.defcontainer",
			"com.android.defcontainer.DefaultContainerService");
	/**
	 * Holds the report text. Nothing clears it, so each onServiceConnected call appends to
	 * whatever was already shown.
	 */
	StringBuilder sb = new StringBuilder();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.led);
		TextView TV = (TextView) findViewById(R.id.test);
		mMainView = (TextView) findViewById(R.id.testinfo);
		TV.setText(getString(R.string.SDCard).toString());
		TV.setTextColor(Color.RED);
		local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		
		final Intent containerIntent = new Intent().setComponent(DEFAULT_CONTAINER_COMPONENT);
		// The bind comes after the views are looked up, so the later onServiceConnected finds
		// mMainView and local_ok_button set. A false return means there is nothing to unbind.
		mBound = this.bindService(containerIntent, mContainerConnection, Context.BIND_AUTO_CREATE);
		
	}	
	
	public TCard1() {
		
		mContainerConnection = new ServiceConnection() {
	        public void onServiceConnected(ComponentName name, IBinder service) {
	            mContainerService = IMediaContainerService.Stub.asInterface(service);
	            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				   {   			    
					try 					 
					{ 
					// The returned array is read as total bytes at index 0 and free bytes at index
					// 1.
					long sizes[]=mContainerService.getFileSystemStats("/storage/sdcard0");
					long mTotalStorage =sizes[0];
					long mFreeStorage = sizes[1];
					// A zero total counts as FAIL with the unmounted text, even though the
					// external storage state said mounted.
					if(mTotalStorage == 0)
					{
			               sb.append("FAIL\n");
					 sb.append(getString(R.string.SD_INTERNAL_SDCard_unmounted).toString() + "\n");
					 mResult = false;
					}
					else
					{  
					 sb.append("PASS\n");
					 sb.append(getString(R.string.SD_INTERNAL_SDCard_mounted).toString() +"\n");
					 mResult = true;
					String tmp[]=filesize(mTotalStorage);
					String tmp1[]=filesize(mFreeStorage);
					sb.append(getString(R.string.SD_SDCard_total_size).toString() + ":\t" + tmp[0] + tmp[1] + "\n");
					sb.append(getString(R.string.SD_SDCard_available_szie).toString() + ":\t" + tmp1[0] + tmp1[1] + "\n");				
				   } 
				       // Runs after either branch, so the OK button follows mResult and is enabled
				       // only on PASS.
				       mMainView.setText(sb);
					   local_ok_button.setEnabled(mResult);
				   }catch (Exception e) {
						Log.w("Problem in container service", e);
						sb.append("FAIL\n");
						mMainView.setText(sb);
						local_ok_button.setEnabled(false);
					}
				   }  
	             else
			    {
				       sb.append("FAIL\n");
				       sb.append(getString(R.string.SD_SDCard_unmounted).toString() + "\n");
			              mMainView.setText(sb);
			              local_ok_button.setEnabled(false);
			     }
				
	        }

	        public void onServiceDisconnected(ComponentName name) {
	            // Only drops the proxy. The report and the button state stay as they were.
	            mContainerService = null;
	        }
	    };
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			destroy(1);
		}
	};
	
	View.OnClickListener listener2 = new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				destroy(-1);
			}
	};

	/**
	 * Shared exit: stores the result code for the caller, releases the binding if one is held,
	 * then closes the activity.
	 */
	private void destroy(int res) {
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		if (mBound) {
			unbindService(mContainerConnection);
			mBound = false;
		}
		super.onDestroy();
		finish();		
	}

	@Override
	protected void onDestroy() {
		if (mBound) {
			unbindService(mContainerConnection);
			mBound = false;
		}
		super.onDestroy();
	}
	

	/**
	 * Scales bytes by powers of 1024, up to GB, and returns the number and the unit. For example,
	 * 1536 gives temp 1.5 with KB, and 3221225472 gives 3 with GB. Below 1024, temp stays 0 and
	 * the unit stays empty, so 500 bytes yields "0" and "".
	 */
	String[] filesize(long size) {
		String str = "";
		double temp = 0;
		if (size >= 1024) {// 大于1K
			str = "KB";
			temp = size / 1024.0;
			size = size / 1024;
			if (size >= 1024) {// 大于1M
				str = "MB";
				temp = temp / 1024.0;
				size = size / 1024;
				if (size >= 1024) { // 大于1G
					str = "GB";
					temp = temp / 1024.0;
					size = size / 1024;
				}
			}
		}
		// Uses the device locale's default pattern, so the decimal and grouping separators follow
		// that locale.
		DecimalFormat df = new DecimalFormat();
		df.setGroupingSize(3);
		String result[] = { df.format(temp), str };
		return result;
	}

	// Swallows the hardware keys during the test; HOME ends it with result 2.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
        switch (event.getKeyCode()) {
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
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                break;
            case KeyEvent.KEYCODE_HOME:
            	// Acts only on key release, so one HOME press ends the test once instead of on
            	// both down and up.
            	if (event.getAction() == KeyEvent.ACTION_UP) {
            		Log.d(TAG,  "destroy 2");
            		destroy(2);
                }
                break;
            default:
                // Unlisted keys get normal dispatch. Listed keys reach return true and are
                // consumed.
                return super.dispatchKeyEvent(event);
        }
        return true;
	}
	
}
