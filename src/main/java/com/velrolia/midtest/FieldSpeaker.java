/*
 * Plays a looping test clip through the loudspeaker at maximum music volume until the screen
 * closes. onCreate saves the current music volume, forces speaker routing and starts playback;
 * onDestroy undoes each of these steps and frees the player, so the two methods must change
 * together.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FieldSpeaker extends Activity{
    static final String TAG = "Midtest-FieldSpeaker";
    public MediaPlayer myPlayer1;
    private AlertDialog mDialog = null;
    /**
     * Music volume before the test, restored in onDestroy; it stays 0 if setup threw before it was
     * read.
     */
    private int mSystemVol = 0;
    AudioManager am;
    private TextView mTextView;
	private boolean mIsHeadsetPlugged;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fieldspeaker);
        
        mTextView = (TextView) findViewById(R.id.main_textview);
        Button local_exit_button = (Button)findViewById(R.id.exit_button);
	    local_exit_button.setOnClickListener(listener);
	    
	    //audio init
	    am = (AudioManager)getSystemService(Context.AUDIO_SERVICE); 
	    myPlayer1 = MediaPlayer.create(this, R.raw.testmusic);
	    try 
	    {       
	    	//set audio,speaker,play audio,max volume
	    	am.setSpeakerphoneOn(true);
	    	am.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_SPEAKER,AudioManager.ROUTE_ALL);
	    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	        am.setMode(AudioManager.MODE_NORMAL);
	        mSystemVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
	        int vol_max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int vol_set = vol_max;
	        // Flags of 0 set the maximum volume without showing the volume UI.
	        am.setStreamVolume(AudioManager.STREAM_MUSIC, vol_set, 0);
	        Log.d(TAG, "volume = " + vol_set);
	        
	        if(myPlayer1.isPlaying()){
	        	myPlayer1.reset();
	        }
	        // Looping keeps the sound going until onDestroy stops it.
	        myPlayer1.setLooping(true); 
			myPlayer1.start();
	        
            AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_SPEAKER); //force media output to the speaker
            
	    }catch(IllegalStateException e)
        {
            // Only IllegalStateException is caught; setup stops at the first failing call and the
            // screen stays open.
            e.printStackTrace();
        }
    }
    View.OnClickListener listener = new View.OnClickListener(){
  		public void onClick(View v){
  			destroy_2();
  		}
  			
  };
  
  private void destroy_2(){
	  finish();
  }
    
    /**
     * Restores the saved volume, speakerphone and media routing set in onCreate; the player is
     * stopped and then released, after which it must not be used.
     */
    @Override
	protected void onDestroy(){
    	Log.d(TAG, "this is onDestroy");
    	am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);
		am.setSpeakerphoneOn(false);
    	myPlayer1.stop();
    	myPlayer1.release();
        AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
		super.onDestroy();
	}
    
	/**
	 * Consumes the listed keys, volume and Back included, so the volume stays at maximum and only
	 * the exit button closes the screen.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()){
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
    
    
}
