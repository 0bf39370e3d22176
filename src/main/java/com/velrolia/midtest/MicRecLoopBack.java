/*
 * Routes live microphone input straight to the music stream so a tester can hear it and press pass
 * or error. onCreate saves the music volume and starts a background Record thread that copies 8
 * kHz mono 16-bit PCM from an AudioRecord to an AudioTrack until mIsRecording is cleared. destroy
 * clears that flag and, while the thread is still alive, polls every 400 ms until it has released
 * its audio objects before setting the result and finishing. The two volatile flags link the UI
 * thread and the audio thread; the headset receiver only shows or clears a warning.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioSystem;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MicRecLoopBack extends Activity implements View.OnClickListener{

	TextView mHeadset; 
	
    Button mPassBtn;
    Button mErrorBtn;
    AudioManager am;
    static final String TAG="MicRecLoopBack";    
    /**
     * True from before the thread starts until the Record thread finishes its cleanup; destroy and
     * timeout_exit wait on it before finishing.
     */
    private volatile boolean mIsCreatThread=false;
    private boolean mIsHeadsetPlugged;                    // 标记是否插入耳机
    private final BroadcastReceiver mReceiver = new PhoneAppBroadcastReceiver();
    /**
     * Loop condition of the Record thread; clearing it on the UI thread ends the copy loop after
     * its current read and write.
     */
    private volatile boolean mIsRecording=false;
    /**
     * Keeps the chosen result for timeout_exit, which finishes later than the destroy call that
     * chose it.
     */
    private int mTestResult=0;
    private int mSystemVol=0;	

    @Override   
    protected void onResume() { 
       super.onResume();
	Log.d(TAG, "this is onResume"); 
	IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
	registerReceiver(mReceiver, intentFilter);
    }

    @Override    
    protected void onPause(){
	Log.d(TAG, "this is onPause"); 
	unregisterReceiver(mReceiver);
       super.onPause();  
   };

    @Override    
    protected void onStop(){   
	Log.d(TAG, "this is onStop"); 
	// Leaving the foreground ends the test with result 0 and stops the audio thread.
	destroy(0);
       super.onStop(); 
   };

    private Handler timeout_handler = new Handler();   
    // 等待录音线程退出后再结束界面
    private Runnable timeout_exit = new Runnable() {
        public void run() {   
		Log.d(TAG,"run--200 ms for thread exit");
		// Reposts itself every 400 ms until the thread clears mIsCreatThread, so this path
		// finishes only after AudioRecord and AudioTrack are released.
		if(!mIsCreatThread){
			Intent mIntent = new Intent();
			MicRecLoopBack.this.setResult(mTestResult,mIntent);
			MicRecLoopBack.this.finish(); 
		}
		else
			timeout_handler.postDelayed(timeout_exit, 400);
        }   
    };


    private void destroy(int res){		
	// Buttons are disabled first so a second click can't start another exit.
	mPassBtn.setEnabled(false);
	mErrorBtn.setEnabled(false);	
	mTestResult = res;
        am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);
	// Signals the Record loop to stop; the thread then restores volume and mode itself.
	mIsRecording=false;
	if(mIsCreatThread)
		timeout_handler.postDelayed(timeout_exit, 400);  
	else {
		Log.d(TAG,"destroy directly");
		Intent mIntent = new Intent();
		MicRecLoopBack.this.setResult(res,mIntent);
		MicRecLoopBack.this.finish(); 
	}	
 	
    }
     
    @Override
    public void onCreate(Bundle icycle){
        super.onCreate(icycle);
	 setContentView(R.layout.micphone_lb); //设置显示界面为 micphone_lb.xml
       mPassBtn = (Button) findViewById(R.id.ok_button);
        mErrorBtn = (Button) findViewById(R.id.error_button);
        TextView tv=(TextView)findViewById(R.id.info);
        tv.setText(this.getString(R.string.blow_from_mic_to_rec).toString());
	 mHeadset=(TextView)findViewById(R.id.rm_headset) ;
	 mHeadset.setText("");
        mPassBtn.setOnClickListener(this);//Pass Button的响应按钮事件
        mErrorBtn.setOnClickListener(this);//Error Button的响应按钮事件     
        
        
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);	
	 // Saved before the volume is raised; the thread and destroy both restore it.
	 mSystemVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);	
        final int vol_max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	 am.setStreamVolume(AudioManager.STREAM_MUSIC, vol_max, 0);
	 // Flags are set on the UI thread before the thread starts, so destroy treats it as alive even
	 // if run hasn't begun.
	 mIsCreatThread=false; 
	 if(!mIsCreatThread){
		mIsCreatThread=true;
		mIsRecording=true;
	 	Thread rec = new Thread(new Record());
        	rec.start(); 
	}
	else
		mIsRecording=true;	
    }
 
     
    @Override
    public void onClick(View button) {                    //添加Pass与Error按钮的事件监听
	if (!button.isEnabled()) {
		return;
	}
	switch(button.getId()){
	case R.id.ok_button:
		// Pass gives result 1, error gives -1.
		destroy(1);  		
       break;
	case R.id.error_button:
		destroy(-1); 
	      break;
	}	
   }

    
    //按键响应处理
	@Override 
	public boolean dispatchKeyEvent(KeyEvent event) { 
		switch (event.getKeyCode()) { 
            // Every listed key, home included, is consumed with no action, so only the on-screen
            // buttons or leaving the screen end the test.
            case  KeyEvent.KEYCODE_HOME:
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
                return true; 
            default: 
                return super.dispatchKeyEvent(event); 
        }
	   
}  

class Record implements Runnable{  //把MIC录入的声音在听筒输出

	/**
	 * Cleanup when recording fails to start: frees both objects, restores volume and mode, and
	 * clears mIsCreatThread so a waiting timeout_exit can finish.
	 */
	private void abort(AudioRecord arec, AudioTrack atrack){
		arec.release();
		atrack.release();
		am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);
		am.setMode(AudioManager.MODE_NORMAL);
		mIsCreatThread = false;
	}

    public void run(){
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO); //设置线程优先级为紧急音频
		// One minimum buffer size serves the recorder, the track and the copy buffer, so each read
		// fits one write.
		int buffersize = AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);//获取最小buffer
		AudioRecord arec = new AudioRecord(MediaRecorder.AudioSource.MIC,8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT, buffersize);						 	
		AudioTrack atrack = new AudioTrack(AudioManager.STREAM_MUSIC,8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT, buffersize,AudioTrack.MODE_STREAM);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);		
	        am.setMode(AudioManager.MODE_NORMAL);
		final int vol_max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);/*获取媒体最大音量*/
		// A third of the maximum, rounded down: a maximum of 15 gives 5. This replaces the maximum
		// set in onCreate.
		final int vol_set = vol_max/3; 
		am.setStreamVolume(AudioManager.STREAM_MUSIC, vol_set, 0);/*把媒体音量调节为最大值的三分之一*/
		Log.d(TAG, "volume = " + vol_set);	
		am.setBluetoothScoOn(false); //disable bluetooth sco
		am.setBluetoothA2dpOn(false); 	
		am.setSpeakerphoneOn(false); //disable speaker for preventing spreading voice
		atrack.setPlaybackRate(8000);
		byte[] buffer = new byte[buffersize];
		try{
		    arec.startRecording();
		}
		catch(IllegalStateException e){
		    e.printStackTrace();  
		    abort(arec, atrack);
		    return;
		}
		catch(Exception e){
		    e.printStackTrace();
		    abort(arec, atrack);
		    return;
		}
		// Playback starts only after recording has started without an exception.
		atrack.play();
		// Forced media routing value applied for the loop and reset to FORCE_NONE after it.
		AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, 13);
		while(mIsRecording){
			// Each pass reads one buffer from the mic and writes the whole buffer to the track;
			// the blocking read paces the loop.
			arec.read(buffer,0,buffersize);
			atrack.write(buffer,0,buffer.length);
		}
		arec.stop();
		atrack.stop();
		arec.release();
		atrack.release();
		AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);//recovery system default routing

		mIsRecording = false;
		am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);/*恢复系统默认音量*/
		am.setMode(AudioManager.MODE_NORMAL);
		// Cleared last, after release and restore, so timeout_exit finishes only once all audio
		// state is back.
		mIsCreatThread = false;
	}
}	
	    
     
    private class PhoneAppBroadcastReceiver extends BroadcastReceiver {      //Receiver监听耳机插拔
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
			// An extra "state" of 1 means plugged; a missing extra counts as unplugged.
			mIsHeadsetPlugged = (intent.getIntExtra("state", 0) == 1);
			// Only the warning text changes; the loopback keeps running with the headset in.
			if (mIsHeadsetPlugged) {
				mHeadset.setText(MicRecLoopBack.this.getString(R.string.remove_earphone).toString());
				mHeadset.setTextColor(0xffff0000);
			} else {
			 	mHeadset.setText("");
			}
		}
	}
    } 
}
