/*
 * Receiver test screen: loops a test sound with the phone in in-call mode and both the music and
 * voice-call volumes at their maximum, then records whether the tester passed or failed it. A
 * system property is set to "1" while the test runs and back to "0" on exit. The OK button, the
 * error button and the Home key all go through destroy. destroy stops the player, restores the
 * saved volumes, returns to normal mode, clears the property and finishes with result 1, -1 or 2.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Receiver1 extends Activity {
    static final String TAG = "Midtest";
	
	private TextView mTextView;
	private boolean mIsHeadsetPlugged;
	public MediaPlayer myPlayer1; 
	AudioManager am;
	private int mSystemVol_music = 0;
	private int mSystemVol_voice = 0;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receive1);
        // Set before any audio change; destroy sets it back to "0" only after the audio has been
        // restored.
        SystemProperties.set("sys.midtest_receiver.vol", "1");
        mTextView = (TextView) findViewById(R.id.tv);
        TextView mInfo = (TextView) findViewById(R.id.info);
        mInfo.setText(getString(R.string.receiveinfo).toString());
        Button local_ok_button = (Button) findViewById(R.id.ok_button);
        Button local_error_button = (Button) findViewById(R.id.error_button);
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
        
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		myPlayer1 = MediaPlayer.create(this, R.raw.testmusic);
		try {

			// The volume keys would adjust the voice-call stream, but dispatchKeyEvent consumes
			// them, so the maximum set below stays in place for the whole test.
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			am.setMode(AudioManager.MODE_IN_CALL);
			// Each volume is saved just before it is raised. For example, a voice-call level of 3
			// out of 5 is stored and later written back by destroy or onDestroy.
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
    		destroy(1);
    	}
    };  
    View.OnClickListener listener2 = new View.OnClickListener() { 
    	public void onClick(View v) {
    		destroy(-1);
    	}
    };    
    
    /**
     * Audio cleanup for the three exits that call this method. onDestroy does the player, volumes
     * and mode part when the screen goes without them, e.g. when it is recreated.
     */
    private void destroy(int res) {
    	if (myPlayer1 != null) {
    		myPlayer1.stop();
    		myPlayer1.release();
    		// Setting the player to null marks it as done, so onDestroy and any later destroy call
    		// skip stopping and releasing it.
    		myPlayer1 = null;
    	}
		AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mSystemVol_voice, 0);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol_music, 0);
		// Returns to normal mode, not to whatever mode was active before onCreate.
		am.setMode(AudioManager.MODE_NORMAL);
		
		SystemProperties.set("sys.midtest_receiver.vol", "0");
    	Intent mIntent = new Intent();	
		// The result code tells the caller how the test ended: 1 from OK, -1 from error, 2 from
		// Home.
		setResult(res, mIntent);
		finish();
	}

    @Override
    protected void onDestroy() {
    	// The null check keeps this from releasing the player, or restoring the audio settings a
    	// second time, after destroy has already run.
    	if (myPlayer1 != null) {
    		myPlayer1.release();
    		myPlayer1 = null;
    		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mSystemVol_voice, 0);
    		am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol_music, 0);
    		am.setMode(AudioManager.MODE_NORMAL);
    	}
    	super.onDestroy();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean result = false;
    	switch (event.getKeyCode()) {
    	
    	case KeyEvent.KEYCODE_HOME:
    		// There is no ACTION_UP check here, so destroy runs on both the press and the release
    		// of Home; on the release the player is already null. Execution then falls through, so
    		// Home is also consumed.
    		destroy(2);    		
    	case KeyEvent.KEYCODE_VOLUME_UP:    	
    	case KeyEvent.KEYCODE_VOLUME_DOWN:
    	case KeyEvent.KEYCODE_BACK:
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
