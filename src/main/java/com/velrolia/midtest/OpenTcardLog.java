/*
 * Turns a logging service on and off through persist.service.logd properties, with an option to
 * direct logs to an external card. onCreate binds the default container service; the connection
 * stores its interface in mContainerService on connect and clears it on disconnect. The second
 * button uses that interface to check the size of /storage/sdcard1 before setting the extern flag,
 * except on the l8200_pcb platform. The exit button unbinds and finishes. A listed set of hardware
 * keys, Back and Home among them, is consumed.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.app.IMediaContainerService;

public class OpenTcardLog extends Activity {
    private TextView mtextview;
    Button mButton1;
    Button mButton2;
    Button mButton3;
    Button local_exit_button;
    public static final ComponentName DEFAULT_CONTAINER_COMPONENT = new ComponentName(
			"com.android.defcontainer",
			"com.android.defcontainer.DefaultContainerService");
	
	/**
	 * Written by the connection callbacks and read by listener2; it is null until the service
	 * connects and again after it disconnects.
	 */
	private volatile IMediaContainerService mContainerService;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opentcardlog);
        
        mtextview = (TextView) findViewById(R.id.main_textview);
        mButton1 = (Button) findViewById(R.id.scheme1_button);
        mButton2 = (Button) findViewById(R.id.scheme2_button);
        mButton3 = (Button) findViewById(R.id.scheme3_button);

        local_exit_button = (Button) findViewById(R.id.exit_button);

        
	    final Intent containerIntent = new Intent().setComponent(DEFAULT_CONTAINER_COMPONENT);
        // The service is bound here at creation and unbound in destroy_2 or onDestroy.
        bindService(containerIntent, mContainerConnection, Context.BIND_AUTO_CREATE);

        
        mButton1.setOnClickListener(listener1);
        mButton2.setOnClickListener(listener2);
        mButton3.setOnClickListener(listener3);
        local_exit_button.setOnClickListener(listener);
    }
    private ServiceConnection mContainerConnection  = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mContainerService = null;
			Log.d("Midtest-OpenTcardLog","Macle onServiceDisconnected");
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("Macle","Macle onServiceConnected");
			mContainerService = IMediaContainerService.Stub.asInterface(service);
		}
	};

    
    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick (View v) {
			destroy_2();
        }
    };
/**
 * Leaves logging disabled: the enable flag is written 1 and then 0, so its final value is 0, and
 * extern is reset to unknown.
 */
View.OnClickListener listener1 = new View.OnClickListener() {
        public void onClick (View v) {
            SystemProperties.set("persist.service.logd.enable", "1");
        	SystemProperties.set("persist.service.logd.enable", "0");
            SystemProperties.set("persist.service.logd.extern", "unknown");
            mtextview.setText(getString(R.string.tcardlog1));
            }
    };
/**
 * Leaves logging enabled: the flag is written 0 and then 1, so it ends at 1.
 */
View.OnClickListener listener2 = new View.OnClickListener() {
        public void onClick (View v) {
            SystemProperties.set("persist.service.logd.enable", "0");
            SystemProperties.set("persist.service.logd.enable", "1");
			// On the l8200_pcb platform, extern is set to unknown without querying the card.
			if(Build.LCT_HARDWARE_PLATFORM.equals("l8200_pcb")){
                SystemProperties.set("persist.service.logd.extern", "unknown");
                mtextview.setText(getString(R.string.tcardlog2));
			}else{
				 // If the service has not connected yet, the call on the null field throws and is
				 // caught below, so neither extern nor the text changes. A total size of 0 leaves
				 // extern as it was but still shows the tcardlog2 text.
				 try {
					// index 0 of the stats is the total size of the external card
					long sd1TotalSize = mContainerService.getFileSystemStats("/storage/sdcard1")[0];
					if(sd1TotalSize > 0){
						SystemProperties.set("persist.service.logd.extern", "true");
					}
					mtextview.setText(getString(R.string.tcardlog2));
  				} catch (Exception e) {
					Log.w("Problem in container service", e);
                }
			}
           }
    };
    /**
     * Disables logging and resets extern, with a single write to each property.
     */
    View.OnClickListener listener3 = new View.OnClickListener() {
        public void onClick (View v) {
			SystemProperties.set("persist.service.logd.enable", "0");
            SystemProperties.set("persist.service.logd.extern", "unknown");
            mtextview.setText(getString(R.string.tcardlog3));
            }
    };
    private void destroy_2() {
		// Setting the field to null after unbinding makes the check in onDestroy skip a second
		// unbind when the exit button finishes the activity.
		if (mContainerConnection != null) {
            unbindService(mContainerConnection);
            mContainerConnection = null;
        }
        finish();

    }
    
    @Override
    protected void onDestroy() {
        // Unbinds here only when the exit button has not already done so.
        if (mContainerConnection != null) {
            unbindService(mContainerConnection);
            mContainerConnection = null;
        }
        super.onDestroy();
    }

    /**
     * Back, Home and the other listed keys are consumed, so none of them leaves this screen; keys
     * not listed reach the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int num = event.getKeyCode();
        switch (num) {
            case KeyEvent.KEYCODE_VOLUME_UP:  
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_POWER:
        	case KeyEvent.KEYCODE_MENU:
        	case KeyEvent.KEYCODE_DPAD_CENTER:
        	case KeyEvent.KEYCODE_ENTER:
        	case KeyEvent.KEYCODE_SEARCH:
        	case KeyEvent.KEYCODE_HEADSETHOOK:
        	case KeyEvent.KEYCODE_FOCUS:
        	case KeyEvent.KEYCODE_DPAD_UP:
        	case KeyEvent.KEYCODE_DPAD_DOWN:
        	case KeyEvent.KEYCODE_DPAD_LEFT:
        	case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
