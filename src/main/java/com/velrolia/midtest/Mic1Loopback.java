/*
 * Records from the microphone, then after three seconds plays the recording back so a tester can
 * judge it and press pass or error. onResume starts the Recorder and posts a delayed task that
 * stops recording and starts playback. Recorder reports state changes to onStateChanged, which
 * redraws buttons and text through updateUi. A headset-plug receiver aborts the cycle while a
 * headset is in and shows a Start button to rerun it once it is out. Music volume is raised to
 * maximum on create and the saved level restored in destroy and onDestroy.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Mic1Loopback extends Activity
implements View.OnClickListener, Recorder.OnStateChangedListener {

    static final String TAG = "SoundRecorder";

    TextView mMainView;
    TextView mTestAgain;
    Button mStartButton;
    Button mPassBtn;
    Button mErrorBtn;
    Recorder mRecorder;

	AudioManager am;
    /**
     * Set in onPause when the Recorder was in state 1, cleared by onStateChanged when state 1 or 2
     * is reported.
     */
    boolean mSampleInterrupted = false;
    String mErrorUiMessage = null;

    /**
     * Written only by the headset receiver; false until it delivers a plug broadcast.
     */
    private boolean mIsHeadsetPlugged;
    private BroadcastReceiver mReceiver = null;
    private int mSystemVol = 0;    

    // calls after delay ms 
    private Handler mHandler = new Handler();
    /**
     * Posted 3000 ms after recording starts; onPause, the home key and the headset receiver remove
     * it before stopping the recording early.
     */
    private Runnable task = new Runnable() {
        public void run() {
            mRecorder.stop();
            mRecorder.startPlayback();             
        }
    };

    private void destroy(int res){

        // Receiver is nulled after unregistering so onDestroy doesn't unregister it a second time.
        if(mReceiver !=null){
            unregisterReceiver(mReceiver);
            mReceiver=null;
        }
        am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);
        Intent mIntent = new Intent();
        Mic1Loopback.this.setResult(res,mIntent);
        Mic1Loopback.this.finish();           
    }

    @Override
    public void onCreate(Bundle icycle) {
        super.onCreate(icycle);
        setContentView(R.layout.micphone_rp);
        
        // The Recorder must exist before updateUi, which reads its state and sample length.
        mRecorder = new Recorder();
        mRecorder.setOnStateChangedListener(this);

        mPassBtn = (Button) findViewById(R.id.ok_button);
        mErrorBtn = (Button) findViewById(R.id.error_button);
        mStartButton= (Button)findViewById(R.id.start); 
        mMainView = (TextView) findViewById(R.id.tv);  
	 mTestAgain = (TextView)findViewById(R.id.testagain);  

        mPassBtn.setOnClickListener(this);
        mErrorBtn.setOnClickListener(this);
        mStartButton.setOnClickListener(this);
        updateUi();
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Saved before the volume is raised so destroy and onDestroy can restore it.
        mSystemVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);	
        final int vol_max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, vol_max, 0);
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver is also handed the current
        // plug state on registering.
        mReceiver  = new PhoneAppBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mReceiver, intentFilter);
        am.setParameters("ForceUseSpecificMic=1");  
        
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mic2Loopback sets its own mic before calling this.
        if (!(this instanceof Mic2Loopback)) {
            am.setParameters("ForceUseSpecificMic=1");
        }
        // Recording starts on every resume, so returning to the activity reruns the whole
        // record-then-play cycle.
        mRecorder.startRecording(this);
        // start playback after 3 seconds
        mHandler.postDelayed(task, 3000);	
       
    }

    public void onClick(View button) {
        // Buttons that updateUi disabled while recording or playing are ignored here.
        if (!button.isEnabled()) {
            return;
        }
        switch (button.getId()) {
        case R.id.ok_button:
			// The sample is deleted before finishing; pass gives result 1, error gives -1.
			mRecorder.delete();
            destroy(1);
            break;
        case R.id.error_button:
            mRecorder.delete();
            destroy(-1);
            break;
	case R.id.start:
	     // Start is honoured only while no headset is plugged; it reruns the cycle and hides
	     // itself until the receiver shows it again.
	     if(!mIsHeadsetPlugged){
                mRecorder.startRecording(this);
            // start playback after 3 seconds
            mHandler.postDelayed(task, 3000);  
            mStartButton.setVisibility(View.GONE);
	     }
                break;	
	        }
    }

    public void onStop() {
        // The Recorder is stopped here as well as in onPause.
        mRecorder.stop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        // recorder state 1: recording
        mSampleInterrupted = mRecorder.state() == 1;
        // Pending playback is cancelled so it can't fire while paused; onResume posts a fresh one.
        mHandler.removeCallbacks(task);
        mRecorder.stop();
        // ForceUseSpecificMic is set back to 0 whenever the activity leaves the foreground.
        am.setParameters("ForceUseSpecificMic=0");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters only if destroy hasn't already done so.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);
        super.onDestroy();
    }

    private void updateUi() {

    	 Resources res = getResources();

        // recorder states: 0 idle, 1 recording, 2 playing
        switch (mRecorder.state()) {
        case 0:
            if (mRecorder.sampleLength() == 0) {

                // With a headset plugged only error can be chosen; pass stays disabled in both
                // idle branches.
                if(mIsHeadsetPlugged) {
                    mPassBtn.setEnabled(false);
                    mErrorBtn.setEnabled(true);
                }
                else {
                    mPassBtn.setEnabled(true);
                    mPassBtn.setFocusable(true);
                    mErrorBtn.setEnabled(true);
                    mErrorBtn.setFocusable(true);
                    mPassBtn.requestFocus();
			// The test-again hint is shown only when idle with zero sample length and no headset;
			// every other branch clears it.
			mTestAgain.setText(res.getString(R.string.testagain));
                }
                mMainView.setText(res.getString(R.string.play_over_and_judge));
            } else {
                if(mIsHeadsetPlugged){
                    mPassBtn.setEnabled(false);
                    mErrorBtn.setEnabled(true);
                }
                else{
                    mPassBtn.setEnabled(true);
                    mPassBtn.setFocusable(true);
                    mErrorBtn.setEnabled(true);
                    mErrorBtn.setFocusable(true);
                }
                mMainView.setText(res.getString(R.string.message_recorded));
		mTestAgain.setText("");
            }
            break;
        // In states 1 and 2 both verdict buttons are disabled and unfocusable, so the tester can
        // only judge once the Recorder is back in state 0.
        case 1:
            mPassBtn.setEnabled(false);
            mPassBtn.setFocusable(false);
            mErrorBtn.setEnabled(false);
            mErrorBtn.setFocusable(false);
            mMainView.setText(res.getString(R.string.record_your_message));
	    mTestAgain.setText("");
            break;
        case 2:
            mPassBtn.setEnabled(false);
            mPassBtn.setFocusable(false);
            mErrorBtn.setEnabled(false);
            mErrorBtn.setFocusable(false);
            mMainView.setText(res.getString(R.string.record_and_play));
		mTestAgain.setText("");
            break;
        }
    }

    @Override
    public void onStateChanged(int state) {
        // A new recording or playback clears any earlier interruption flag and error text before
        // the UI is redrawn.
        if (state == 2 || state == 1) {
            mSampleInterrupted = false;
            mErrorUiMessage = null;
        } 
        updateUi();
    }

    @Override
    public void onError(int error) {
        Resources res = getResources();

        String message = null;
        // Codes 2 and 3 share one message; any code outside 1 to 4 leaves message null and shows
        // nothing.
        switch (error) {
            case 1:
                message = res.getString(R.string.error_sdcard_access);
                break;
            case 2:
            case 3:
                message = res.getString(R.string.error_app_internal);
                break;
            case 4:
                message = res.getString(R.string.error_app_unsupported);
                break;
        }
        if (message != null) {
            // The dialog can't be cancelled; its OK button only dismisses it and the activity
            // keeps running.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.micphone_test)
                    .setMessage(message)
                    .setPositiveButton(R.string.button_ok, null)
                    .setCancelable(false)
                    .show();
        }
    }


	
    //按键响应
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
	         // Home ends the test with result 2 only on key release and only while the Recorder is
	         // in state 0; otherwise it is just consumed like the keys below.
	         if((event.getAction() == KeyEvent.ACTION_UP) && (mRecorder.state() == 0)){
              	mHandler.removeCallbacks(task);
			mRecorder.stop();
	    	    	mRecorder.delete();
	    	    	destroy(2);
	    	    }  
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
	     case KeyEvent.KEYCODE_DPAD_CENTER:
	     case KeyEvent.KEYCODE_ENTER:
	     case KeyEvent.KEYCODE_CALL:
	     case KeyEvent.KEYCODE_ENDCALL:
	     case KeyEvent.KEYCODE_CAMERA:		 	
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH: 
	     case KeyEvent.KEYCODE_VOLUME_DOWN:
	     case KeyEvent.KEYCODE_VOLUME_UP:	
	     case KeyEvent.KEYCODE_FOCUS:
                // Consumed with no action, so these keys can't leave the test or change the
                // volume.
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }


    private class PhoneAppBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                          Log.d("SoundRecorder", "Macle-get lock");
                // An extra "state" of 1 means plugged; a missing extra counts as unplugged.
                mIsHeadsetPlugged = (intent.getIntExtra("state", 0) == 1);
                if (mIsHeadsetPlugged) {
			// Plugging in cancels pending playback, stops and deletes the sample and shows Start;
			// unplugging changes nothing until Start is pressed.
			mHandler.removeCallbacks(task);
			mRecorder.stop();
	              mRecorder.delete();
		    mMainView.setText(Mic1Loopback.this.getString(R.string.remove_headset_and_starttest).toString());
		     mMainView.setTextColor(0xff33ff33);
		    mStartButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }


}
