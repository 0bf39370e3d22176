/*
 * Runs a two-finger touch check that only counts while the battery reports charging or full. A
 * battery broadcast receiver, registered in onResume and unregistered in onPause, keeps mChanged
 * up to date. Each touch event updates the layout background and feeds both pointer positions to
 * myView. The ok button is enabled only after a counted two-finger touch, and destroy reports the
 * tester's verdict as the result code.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MultiPoint extends Activity {
	static final String TAG = "Midtest-MultiPoint";
	private TextView mTextView;
	private int mTestResult = 0;
	private MyView myView;
	private RelativeLayout testlayout;
	Button okButton;
	public float x1;
	public float y1;
	public float x2;
	public float y2;

	boolean mCircle1 = false;
	boolean mCircle2 = false;
	/**
	 * True only while the last battery broadcast reported charging or full. It starts false, so
	 * touches are ignored until the first broadcast arrives.
	 */
	boolean mChanged = false;
	  private IntentFilter mIntentFilter;

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
	            // The status extra falls back to BATTERY_STATUS_UNKNOWN when missing, which lands
	            // in the final else and clears the flag.
	            int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
	            if(status==BatteryManager.BATTERY_STATUS_CHARGING){		
	            	mChanged = true;
	            }else if (status==BatteryManager.BATTERY_STATUS_FULL){
	            	mChanged = true;
	            }else if (status==BatteryManager.BATTERY_STATUS_DISCHARGING){
	            	mChanged =false;
	            }else if (status==BatteryManager.BATTERY_STATUS_NOT_CHARGING){
	            	mChanged = false;
	            }else {
	            	mChanged = false;
	            }
	      	
	        }else
	        	mChanged =false;
	    }
	};


	
	/**
	 * The result is kept in mTestResult and also returned through setResult: 1 from the ok button,
	 * -1 from the error button.
	 */
	private void destroy(int res) {
		mTestResult = res;
		Log.d("Midtest-MultiPoint", "destroy directly");
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();

	}
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			destroy(1);
		}
	};
	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) {
			destroy(-1);
		}
	};

  

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multipoint);
		// Battery changed is a sticky broadcast, so registering in onResume delivers the current
		// status at once.
		mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		myView.mSetEvent(false);
		 testlayout=(RelativeLayout)findViewById(R.id.test1);
		 mTextView = (TextView) findViewById(R.id.tptext);
		 myView = (MyView) findViewById(R.id.tpview);
		 okButton = (Button) findViewById(R.id.ok_button);
		Button errorButton = (Button) findViewById(R.id.error_button);
	    mTextView.setText(getString(R.string.tp_multi_point).toString());
		okButton.setOnClickListener(listener);
		errorButton.setOnClickListener(listener2);
		// The button stays disabled until onTouchEvent sees two pointers while charging.
		okButton.setEnabled(false);
		 
	}
	  /**
	   * Registering here and unregistering in onPause keep the pair balanced, because
	   * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	   */
	  @Override
	    public void onResume() {
	        super.onResume();
	        registerReceiver(mIntentReceiver, mIntentFilter);
	    }

	    @Override
	    public void onPause() {
	        super.onPause();
	        unregisterReceiver(mIntentReceiver);
	    }


	/**
	 * Handles touches that no child view consumed. With exactly two pointers while mChanged is
	 * true, the background turns green, the coordinates go to myView and ok is enabled. With three
	 * or four pointers, the background turns black, myView's event is cleared and ok is disabled
	 * again. Anything else, such as one finger, two fingers while not charging, or five fingers,
	 * only turns the background black and leaves ok as it was.
	 */
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		
		if(event.getPointerCount() == 2 && mChanged){
			  testlayout.setBackgroundColor(Color.GREEN);
		      // Index 0 and 1 are pointer indices in this event, not pointer ids, so which finger
		      // is which can change between events.
		      x1=event.getX(0);
		      y1=event.getY(0);
		      x2=event.getX(1);
		      y2=event.getY(1);
		      myView.mSetEvevtX1(x1);
		      myView.mSetEvevtY1(y1);
		      myView.mSetEvevtX2(x2);
		      myView.mSetEvevtY2(y2);
		      Log.d(TAG, "x1y1="+x1+","+y1 + " x2y2="+x2+","+y2);
		       myView.mSetEvent(true);
		       okButton.setEnabled(true);
		}
		  else if(event.getPointerCount() == 3){
		    	 testlayout.setBackgroundColor(Color.BLACK);
		    	 myView.mSetEvent(false);
		    	 okButton.setEnabled(false);
		      }
		 else if(event.getPointerCount() == 4){
		    	 testlayout.setBackgroundColor(Color.BLACK);
		    	 myView.mSetEvent(false);
		    	 okButton.setEnabled(false);
		      }
		  else {
		    	 testlayout.setBackgroundColor(Color.BLACK);
		       }
	    // Asks myView to redraw with whatever coordinates and event state were just set.
	    myView.invalidate();
		return super.onTouchEvent(event);
	}
	

	


	/**
	 * Each listed key is consumed on both its down and up events, so the test can only be left
	 * through the buttons. Other keys go to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		boolean bKey = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_POWER:
			break;
		case KeyEvent.KEYCODE_HOME:
			break;
		case KeyEvent.KEYCODE_BACK:
			break;
		case KeyEvent.KEYCODE_CALL:
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_CAMERA:
			break;
		case KeyEvent.KEYCODE_FOCUS:
			break;
		case KeyEvent.KEYCODE_ENDCALL:
			break;
		case KeyEvent.KEYCODE_ENTER:
			break;
		case KeyEvent.KEYCODE_HEADSETHOOK:
			break;
		case KeyEvent.KEYCODE_SEARCH:
			break;
		default:
			bKey = false;
		}
		if (bKey) {
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
}
