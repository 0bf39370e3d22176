/*
 * Plays a looping test sound through the in-call audio path, and puts the phone's audio back when
 * the screen closes. onCreate saves the current audio mode and the music and voice-call volumes,
 * switches to in-call mode, raises both streams to their maximum and starts the player. onDestroy
 * undoes these steps. The exit button is the only way out, because dispatchKeyEvent swallows Back,
 * Home, volume and the other listed hardware keys; the button calls finish, which leads to
 * onDestroy.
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

public class Receive extends Activity {
    static final String TAG = "Midtest-Receive";
	
	private TextView mTextView;
	private AlertDialog mDialog = null;
	private boolean mIsHeadsetPlugged;
	public MediaPlayer myPlayer1 = null;
	AudioManager am;
	private int mSystemVol_music = 0;
	private int mSystemVol_voice = 0;
	/**
	 * Mode that was in force before onCreate switched to in-call, so onDestroy can return to it
	 * instead of a fixed mode.
	 */
	private int mPreMode = AudioManager.MODE_NORMAL;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receive);
        mTextView = (TextView) findViewById(R.id.main_textview);
        Button exit_button = (Button) findViewById(R.id.exit_button);
        exit_button.setOnClickListener(listener);
        
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		myPlayer1 = MediaPlayer.create(this, R.raw.testmusic);
		try {
			mPreMode = am.getMode();
			setVolumeControlStream(AudioManager.STREAM_RING);
			am.setMode(AudioManager.MODE_IN_CALL);
			// Each stream's volume is saved just before it is raised to its maximum. For example,
			// a music level of 7 out of 15 is stored here and written back in onDestroy.
			mSystemVol_music = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			int vol_max_music = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, vol_max_music, 0);
			mSystemVol_voice = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			int vol_max_voice = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, vol_max_voice, 0);
			if (myPlayer1.isPlaying()) {
				myPlayer1.reset();
			}
			myPlayer1.setLooping(true);
			myPlayer1.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
    }

	View.OnClickListener listener = new View.OnClickListener() { 
    	public void onClick(View v) {
    		destroy(true);
    	}
    };  
    
    @Override
    protected void onDestroy() {
    	Log.d(TAG, "Macle this is onDestroy" );
		// The player is stopped and released first. Then forced media routing is cleared, the two
		// saved volumes are restored, and the saved mode is set last.
		myPlayer1.stop();
		myPlayer1.release();
		AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mSystemVol_voice, 0);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol_music, 0);
		am.setMode(mPreMode);
    	super.onDestroy();
    }
    private void destroy(boolean res) {
    	Log.d(TAG, "Macle this is destroy" );
		finish();
	}
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Returning true marks a key as handled, so the listed keys never reach default handling;
    	// Back, for instance, does not close the screen. Keys that are not listed go through
    	// normal dispatch.
    	boolean result = false;
    	switch (event.getKeyCode()) {
    	case KeyEvent.KEYCODE_VOLUME_UP:    	
    	case KeyEvent.KEYCODE_VOLUME_DOWN:
    	case KeyEvent.KEYCODE_BACK:
    	case KeyEvent.KEYCODE_HOME:
    	case KeyEvent.KEYCODE_SEARCH:
    	case KeyEvent.KEYCODE_POWER:
    		result = true;
    		break;
    	case KeyEvent.KEYCODE_MENU:
    	case KeyEvent.KEYCODE_CALL:
    	case KeyEvent.KEYCODE_CAMERA:
    	case KeyEvent.KEYCODE_ENDCALL:
    	case KeyEvent.KEYCODE_DPAD_UP:
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    	case KeyEvent.KEYCODE_DPAD_CENTER:
    	case KeyEvent.KEYCODE_ENTER:
    	case KeyEvent.KEYCODE_HEADSETHOOK:
    	case KeyEvent.KEYCODE_FOCUS:
    		result = true;
    		break;
    	default:
    		result = super.dispatchKeyEvent(event);    		
    	}
    	return result;
    }

}
